/*
 * Declares a string-keyed document with map-style mutators, typed getters and access to its BSON
 * Document. Most getters come in pairs, one returning a boxed value and one taking a primitive or
 * other default. The converters in this package read queries, stages, projections and sorts only
 * through this interface.
 */
package tallara.bottom.store.mongodb;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

public interface DBObject {

	/**
	 * @param key
	 *            字段
	 * @param value
	 *            值
	 */
	DBObject append(String key, Object value);

	void put(String name, Object value);

	void putAll(Map<String, ?> m);

	void putAll(DBObject o);

	Object get(String key);

	void clear();

	boolean isEmpty();

	Map<String, Object> toMap();

	Object remove(String key);

	boolean containsField(String key);

	Set<String> keySet();

	int size();

	Set<Map.Entry<String, Object>> entrySet();

	/**
	 * DBObject2Aggregates calls this to hand nested values to the driver as plain Documents.
	 */
	Document getDocument();

	/**
	 * The converters call this on single-entry objects, such as {$gt: 5}, to get the field or
	 * operator name before calling get.
	 */
	String getKey();

	ObjectId getObjectId(String key);

	Timestamp getTimestamp();

	Timestamp getTimestamp(String key);

	String getString(String key);

	String getString(String key, String def);

	Integer getInteger(String key);

	int getInteger(String key, int def);

	Float getFloat(String key);

	float getFloat(String key, float def);

	Double getDouble(String key);

	double getDouble(String key, double def);

	Long getLong(String key);

	long getLong(String key, long def);

	Boolean getBoolean(String key);

	boolean getBoolean(String key, boolean def);

	Date getDate(String key);

	/**
	 * Unlike its overloads, this one takes a format and returns a String.
	 */
	String getDate(String key, String dateFormat);

	Date getDate(String key, Date def);

	List<DBObject> getList(String key);

	<T> List<T> getList(String key, Class<T> clazz);

	Map<String, Object> getMap(String key);

	List<Map<String, Object>> getListMap(String key);

}
