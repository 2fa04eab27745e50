/*
 * Wraps one search hit, held as a map from field name to raw value, and reads fields back as
 * strings, numbers or dates. Code in the same package builds it with the map and may later swap
 * the map or attach lists of hit points per field. The typed getters turn the stored value into
 * text with toString and then parse that text. Every getter except toMap throws
 * NullPointerException when the map is null. Getters returning objects give null for a missing or
 * unreadable value, while getters taking a default return that default instead.
 */
package tallara.bottom.search;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GGSearchResult implements Serializable {
	private static final long serialVersionUID = 8223376288156937781L;

	private Map<String, Object> result;

	/**
	 * Stays null until the first addHitPoints call, so getHitPoints returns null both before any
	 * hit points are added and for a field that has none.
	 */
	private Map<String, List<HitPoint>> hitPoints;

	protected GGSearchResult(Map<String, Object> result) {
		this.result = result;
	}

	void setResult(Map<String, Object> result) {
		this.result = result;
	}

	void addHitPoints(String hitPointField, List<HitPoint> hitPoints) {
		if (this.hitPoints == null) {
			this.hitPoints = new HashMap<String, List<HitPoint>>();
		}
		// A second call with the same field replaces the earlier list rather than merging with it.
		this.hitPoints.put(hitPointField, hitPoints);
	}

	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public String get(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		return this.result.get(name) == null ? null : this.result.get(name).toString();
	}

	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public Integer getInt(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		// Parsing goes through toString, so a stored Long 42 becomes "42" and yields 42, while
		// "4.5" throws NumberFormatException, which is caught here, and null is returned.
		try {
			return this.result.get(name) == null ? null : Integer.valueOf(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return null;
	}

	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public Float getFloat(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? null : Float.valueOf(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return null;
	}

	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public Double getDouble(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? null : Double.valueOf(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return null;
	}

	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public Long getLong(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? null : Long.valueOf(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return null;
	}

	/**
	 * 获取对应字段值,若为空则返回默认值
	 * 
	 * @param name 字段名
	 * @param defaultValue 默认值
	 * @return
	 */
	public String get(String name, String defaultValue) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		return this.result.get(name) == null ? defaultValue : this.result.get(name).toString();
	}

	/**
	 * 获取对应字段值,若为空则返回默认值
	 * 
	 * @param name 字段名
	 * @param defaultValue 默认值
	 * @return
	 */
	public int getInt(String name, int defaultValue) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		// The default covers both a missing key and unparsable text, so with default 0 a stored
		// "abc" and an absent field both give 0 and the caller cannot tell them apart.
		try {
			return this.result.get(name) == null ? defaultValue : Integer.parseInt(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return defaultValue;
	}

	/**
	 * 获取对应字段值,若为空则返回默认值
	 * 
	 * @param name 字段名
	 * @param defaultValue 默认值
	 * @return
	 */
	public float getFloat(String name, float defaultValue) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? defaultValue : Float.parseFloat(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return defaultValue;
	}

	/**
	 * 获取对应字段值,若为空则返回默认值
	 * 
	 * @param name 字段名
	 * @param defaultValue 默认值
	 * @return
	 */
	public double getDouble(String name, double defaultValue) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? defaultValue : Double.parseDouble(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return defaultValue;
	}

	/**
	 * 获取对应字段值,若为空则返回默认值
	 * 
	 * @param name 字段名
	 * @param defaultValue 默认值
	 * @return
	 */
	public long getLong(String name, long defaultValue) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		try {
			return this.result.get(name) == null ? defaultValue : Long.parseLong(this.result.get(name).toString());
		} catch (RuntimeException e) {
		}
		return defaultValue;
	}
	/**
	 * 获取对应字段值
	 * 
	 * @param name 字段名
	 * @return
	 */
	public Date getDate(String name) {
		if (this.result == null) {
			throw new NullPointerException("The resultset is null!");
		}
		// Unlike the numeric getters this casts instead of parsing, so a date kept as a String
		// throws ClassCastException, is caught and gives null.
		try {
			return this.result.get(name) == null ? null : (Date) this.result.get(name);
		} catch (RuntimeException e) {
		}
		return null;
	}
	/**
	 * Returns the held map itself, so changes a caller makes to it show up in later get calls.
	 */
	public Map<String, Object> toMap() {
		return this.result;
	}

	public List<HitPoint> getHitPoints(String hitPointField) {
		return this.hitPoints == null ? null : this.hitPoints.get(hitPointField);
	}
}
