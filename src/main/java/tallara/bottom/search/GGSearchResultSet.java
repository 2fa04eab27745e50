/*
 * Wraps a TRS result set so callers can walk one page of records and read typed column values
 * without handling TRSException. The paging state (page, rows, limit, first) lives in the wrapper.
 * hasNext and next work as a pair through getPosition, which adds one to the raw cursor after the
 * first paged next, so that hasNext checks the record still to be read. Cursor moves and value
 * reads log a failure and return a fallback value, while getHitPoints rethrows instead. Hit points
 * are copied into HitPoint objects.
 */
package tallara.bottom.search;

import com.trs.client.TRSException;
import com.trs.client.TRSHitPoint;
import com.trs.client.TRSResultSet;

import tallara.bottom.log.GGLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GGSearchResultSet {
	private TRSResultSet resultSet = null;
	private int page = 1;
	/**
	 * A value of -1 means unpaged: hasNext then stops only at the record count or the limit, and
	 * next always moves the cursor.
	 */
	private int rows = -1;
	/**
	 * Stays true until the first next call in paged mode; in unpaged mode it never flips, so
	 * getPosition reports the raw cursor.
	 */
	private boolean first = true;
	/**
	 * Zero or less means no cap.
	 */
	private int limit = 0;
	
	
	GGSearchResultSet(TRSResultSet resultSet) {
		this.resultSet = resultSet;
	}
	
	/**
	 * A page or rows value of zero or less keeps the default, so rows 0 gives an unpaged set.
	 */
	GGSearchResultSet(TRSResultSet resultSet, int page, int rows) {
		this.resultSet = resultSet;
		if(page > 0)
			this.page = page;
		if(rows > 0) {
			this.rows = rows;
		}
	}
	
	/**
	 * A positive limit ends the set at that record, whatever the page.
	 */
	GGSearchResultSet(TRSResultSet resultSet, int page, int rows, int limit) {
		this(resultSet, page, rows);
		this.limit = limit;
	}

	public long getRecordCount() {
		return resultSet.getRecordCount();
	}
	
	/**
	 * With page 2 and rows 10 the window is positions 10 to 19. If the cursor sits at 10 before
	 * the first next, getPosition gives 10 and hasNext is true. After that next it gives 11. When
	 * the cursor reaches 19 it gives 20 and hasNext turns false, so ten records are read.
	 */
	public boolean hasNext() {
		if(this.getPosition() >= resultSet.getRecordCount())
			return false;
		if(limit > 0 && this.getPosition() >= limit)
			return false;
		if(rows <= 0)
			return true;
		if((this.getPosition() >= (this.getPage() - 1) * this.getRows()) &&
				this.getPosition() < this.getPage() * this.getRows())
			return true;
		
		return false;
	}
	
	/**
	 * In paged mode the first call returns true without moving, so the record the cursor already
	 * sits on is read first. Every later call advances, and a TRSException reads as the end of the
	 * data.
	 */
	public boolean next() {
		if (this.rows > 0 && this.first == true) {
			this.first = false;
			return true;
		}
		try {
			return this.resultSet.moveNext();
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return false;
		}
	}

	public boolean prefix() {
		try {
			return this.resultSet.movePrevious();
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return false;
		}
	}
	
	public boolean moveToFirst() {
		try {
			return this.resultSet.moveFirst();
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return false;
		}
	}

	public boolean moveToLast() {
		try {
			return this.resultSet.moveLast();
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return false;
		}
	}

	public boolean moveTo(int moveFlag, long count) {
		try {
			return this.resultSet.moveTo(moveFlag, count);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return false;
		}
	}

	public int getColumnCount(){
		try {
			return this.resultSet.getColumnCount();
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0;
		}
	}
	
	public void close() {
		this.resultSet.close();
	}
	
	
	public String getColumnName(int columnIndex) {
		try {
			return this.resultSet.getColumnName(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	/**
	 * Returns -1 on failure, whereas the name-based overload returns 0.
	 */
	public int getColumnType(int columnIndex) {
		try {
			return this.resultSet.getColumnType(columnIndex);
		}catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return -1;
		}
	}
	
	public int getColumnType(String columnName) {
		try {
			return this.resultSet.getColumnType(columnName);
		}catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0;
		}
	}

	/**
	 * Returns the same value as getRecordCount.
	 */
	public long count() {
		return this.resultSet.getRecordCount();
	}
	
	public int getPage() {
		return this.page;
	}

	public int getRows() {
		return this.rows;
	}
	
	/**
	 * Uses the raw cursor, not getPosition: with page 2 and rows 10, raw position 13 gives index
	 * 3. An unpaged set on page 1 returns the raw position.
	 */
	public int getIndex() {
		return (int) (this.resultSet.getPosition() - (this.getPage() - 1) * this.getRows());
	}

	/**
	 * Each value getter returns null or a zero of its type when TRS throws, so a failed read looks
	 * the same as a stored zero or a missing value.
	 */
	public String getString(int columnIndex) {
		try {
			return this.resultSet.getString(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	public String getString(String columnName) {
		try {
			return this.resultSet.getString(columnName);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}

	public int getInt(int columnIndex) {
		try {
			return this.resultSet.getInt(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0;
		}
	}

	public int getInt(String columnName) {
		try {
			return this.resultSet.getInt(columnName);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0;
		}
	}
	
	public long getLong(int columnIndex) {
		try {
			return this.resultSet.getLong(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0L;
		}
	}
	
	public long getLong(String columnName) {
		try {
			return this.resultSet.getLong(columnName);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0L;
		}
	}
	
	public float getFloat(int columnIndex) {
		try {
			return this.resultSet.getFloat(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0F;
		}
	}
	
	public float getFloat(String columnName) {
		try {
			return this.resultSet.getFloat(columnName);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0F;
		}
	}
	
	public double getDouble(int columnIndex) {
		try {
			return this.resultSet.getDouble(columnIndex);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0D;
		}
	}
	
	public double getDouble(String columnName) {
		try {
			return this.resultSet.getDouble(columnName);
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			return 0D;
		}
	}
	
	/**
	 * The TRS date's full date and time text is parsed with a fixed pattern of year, month, day,
	 * hour, minute and second units. Any exception, including a null date or text in another
	 * shape, yields null.
	 */
	public Date getDate(int columnIndex) {
		// SimpleDateFormat keeps mutable parse state, so each call builds its own instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
		try {
			com.trs.client.Date date = this.resultSet.getDate(columnIndex);
			return sdf.parse(date.getFullDate() + " " + date.getFullTime());
		} catch (Exception e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	public Date getDate(String columnName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
		try {
			com.trs.client.Date date = this.resultSet.getDate(columnName);
			return sdf.parse(date.getFullDate() + " " + date.getFullTime());
		} catch (Exception e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	/**
	 * Parses as getDate does, then reformats with the caller's pattern. That pattern is compiled
	 * before the try, so an invalid pattern throws IllegalArgumentException instead of returning
	 * null.
	 */
	public String getDate(int columnIndex, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
		SimpleDateFormat sdf2 = new SimpleDateFormat(format);
		try {
			com.trs.client.Date date = this.resultSet.getDate(columnIndex);
			return sdf2.format(sdf.parse(date.getFullDate() + " " + date.getFullTime()));
		} catch (Exception e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	public String getDate(String columnName, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
		SimpleDateFormat sdf2 = new SimpleDateFormat(format);
		try {
			com.trs.client.Date date = this.resultSet.getDate(columnName);
			return sdf2.format(sdf.parse(date.getFullDate() + " " + date.getFullTime()));
		} catch (Exception e) {
			GGLogger.warn(e, "获取数据异常");
			return null;
		}
	}
	
	/**
	 * After the first paged next, the raw cursor sits on the record just read, so adding one gives
	 * the position hasNext must test.
	 */
	private long getPosition() {
		if(this.first == false) {
			return this.resultSet.getPosition() + 1;
		} else {
			return this.resultSet.getPosition();
		}
	}
	
	@SuppressWarnings("deprecation")
	public List<HitPoint> getHitPoints(String columnName) {
		// A blank name returns null before TRS is queried.
		if(StringUtils.isBlank(columnName))
			return null;
		List<HitPoint> hps = null;
		try {
			TRSHitPoint[] hitPoints = this.resultSet.getHitPoints(columnName);
			// When TRS reports no hit points, the method also returns null rather than an empty
			// list.
			if(hitPoints != null && hitPoints.length > 0) {
				hps = new ArrayList<HitPoint>();
				HitPoint hp;
				for(TRSHitPoint thp : hitPoints) {
					hp = new HitPoint();
					hp.setBeginCol(thp.iBeginCol);
					hp.setBeginRow(thp.iBeginRow);
					hp.setEndCol(thp.iEndCol);
					hp.setEndRow(thp.iEndRow);
					hp.setPointLength(thp.iCLength);
					hp.setStartPoint(thp.iCStart);
					hp.setPosition(thp.iPosition);
					hp.setSegment(thp.iSegment);
					hp.setSentence(thp.iSentence);
					hps.add(hp);
				}
			}
			return hps;
		} catch (TRSException e) {
			GGLogger.warn(e, "获取数据异常");
			throw new RuntimeException("获取" + columnName + "命中点信息异常");
		}
	}
}
