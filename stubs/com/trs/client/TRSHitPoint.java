/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. Where a searched term stands in a column's text (one line, so rows are 0).
 */
package com.trs.client;

public class TRSHitPoint {
	public int iBeginRow;
	public int iBeginCol;
	public int iEndRow;
	public int iEndCol;
	public int iCStart;
	public int iCLength;
	public int iPosition;
	public int iSegment;
	public int iSentence;
}
