/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. One value of a classResult column and the number of records that hold it.
 */
package com.trs.client;

public class ClassInfo {
	public String strValue;
	public int iValidNum;
}
