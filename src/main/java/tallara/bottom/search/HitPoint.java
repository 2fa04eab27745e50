/*
 * Holds the location of one search hit, copied field by field from a TRS hit point by
 * GGSearchResultSet.getHitPoints: begin and end row and column, start and length, position,
 * segment and sentence. The setters are package-private, so only code in this package fills an
 * instance, and outside callers can only read it.
 */
package tallara.bottom.search;

import java.io.Serializable;

public class HitPoint implements Serializable{

	private static final long serialVersionUID = 564255156259685956L;

	private int beginCol;
	
	private int endCol;
	
	private int beginRow;
	
	private int endRow;
	
	/**
	 * Filled from the TRS hit point's iCLength.
	 */
	private int pointLength;

	/**
	 * Filled from the TRS hit point's iCStart.
	 */
	private int startPoint;
	
	private int position;
	
	private int segment;
	
	private int sentence;

	public int getBeginCol() {
		return beginCol;
	}

	void setBeginCol(int beginCol) {
		this.beginCol = beginCol;
	}

	public int getEndCol() {
		return endCol;
	}

	void setEndCol(int endCol) {
		this.endCol = endCol;
	}

	public int getBeginRow() {
		return beginRow;
	}

	void setBeginRow(int beginRow) {
		this.beginRow = beginRow;
	}

	public int getEndRow() {
		return endRow;
	}

	void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public int getPointLength() {
		return pointLength;
	}

	void setPointLength(int pointLength) {
		this.pointLength = pointLength;
	}

	public int getStartPoint() {
		return startPoint;
	}

	void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}

	public int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	public int getSegment() {
		return segment;
	}

	void setSegment(int segment) {
		this.segment = segment;
	}

	public int getSentence() {
		return sentence;
	}

	void setSentence(int sentence) {
		this.sentence = sentence;
	}
}
