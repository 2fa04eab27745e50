/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. A checked failure of the stand-in client.
 */
package com.trs.client;

public class TRSException extends Exception {

	public TRSException(String message) {
		super(message);
	}
}
