/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. A date column's value, as TRS writes its date and time parts.
 */
package com.trs.client;

import java.text.SimpleDateFormat;

public class Date {
	private final java.util.Date value;

	Date(java.util.Date value) {
		this.value = value;
	}

	public String getFullDate() {
		return new SimpleDateFormat("yyyy年MM月dd日").format(value);
	}

	public String getFullTime() {
		return new SimpleDateFormat("HH时mm分ss秒").format(value);
	}
}
