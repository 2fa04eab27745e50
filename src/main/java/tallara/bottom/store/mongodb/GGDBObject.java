/*
 * Wraps a DBObject and gives typed reads, writes and conversions to plain maps. Scalar getters
 * read the raw value, return null when it is missing, and either parse its toString (numbers) or
 * cast it (Boolean, Date). Date getters format with a new SimpleDateFormat per call in the JVM's
 * default zone. The array getters convert list fields element by element. The toMap overloads all
 * end in one recursive method that renames keys, formats dates and trims nulls or blanks. The
 * deprecated variants produce all-string maps with list values joined by ";".
 */
package tallara.bottom.store.mongodb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GGDBObject {
	/**
	 * Every method reads or writes this object, so put, putAll and remove change the caller's
	 * DBObject itself.
	 */
	private DBObject dbObject;
	
	public GGDBObject(DBObject dbObject) {
		// Rejecting null here lets every other method call dbObject without checks.
		if(dbObject == null) {
			throw new RuntimeException("com.mongodb.DBObject is null");
		}
		this.dbObject = dbObject;
	}
	
	public Object get(String  columnName){
		return dbObject.get(columnName);
	}
	
	public String getString(String columnName){
		return get(columnName) == null ? null : get(columnName).toString();
	}
	
	
	public Integer getInteger(String columnName){
		// Parsing the toString means a stored Long within int range works, but a Double 3.0 gives
		// "3.0" and throws NumberFormatException; a stored "12" string parses to 12.
		return get(columnName) == null ? null : Integer.parseInt(get(columnName).toString());
	}
	
	public Float getFloat(String columnName){
		return get(columnName) == null ? null : Float.parseFloat(get(columnName).toString());
	}
	
	public Double getDouble(String columnName){
		return get(columnName) == null ? null : Double.parseDouble(get(columnName).toString());
	}
	
	
	public Long getLong(String columnName){
		return get(columnName) == null ? null : Long.parseLong(get(columnName).toString());
	}
	
	
	public Boolean getBoolean(String columnName){
		// Cast, not parsed: a stored string "true" throws ClassCastException.
		return get(columnName) == null ? null : (Boolean)get(columnName);
	}
	
	public Date getDate(String columnName){
		return get(columnName) == null ? null : (Date)get(columnName);
	}
	
	public String getDate(String columnName, String format){
		// The formatter is built before the null check, so an invalid pattern throws
		// IllegalArgumentException even when the field is missing.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	public String getDateStr(String columnName){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	public String getDateTimeStr(String columnName){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	public String getTimeStr(String columnName){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	public String getFullDateTimeStr(String columnName){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	public String getFullTimeStr(String columnName){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return get(columnName) == null ? null : sdf.format((Date)get(columnName));
	}
	
	@SuppressWarnings("rawtypes")
	public Object[] getArray(String columnName){
		// The field must hold a List, and an empty list gives an empty array rather than null.
		return get(columnName) == null ? null : ((List)get(columnName)).toArray();
	}
	
	@SuppressWarnings("rawtypes")
	public String[] getStringArray(String columnName) {
		if(get(columnName) == null) {return null;}
		Object[] obj = ((List)get(columnName)).toArray();
		// Unlike getArray, an empty list yields null, and null elements stay null in the result.
		if(obj.length == 0) {return null;}
		String[] result = new String[obj.length];		
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {result[i] = obj[i].toString();}
		}
		return result;
	}	

	@SuppressWarnings("rawtypes")
	public Integer[] getIntegerArray(String columnName) {
		if(get(columnName) == null) {return null;}
		Object[] obj = ((List)get(columnName)).toArray();
		if(obj.length == 0) {return null;}
		Integer[] result = new Integer[obj.length];		
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {result[i] = Integer.parseInt(obj[i].toString());}
		}
		return result;
	}	
	
	@SuppressWarnings("rawtypes")
	public Float[] getFloatArray(String columnName) {
		if(get(columnName) == null) {return null;}
		Object[] obj = ((List)get(columnName)).toArray();
		if(obj.length == 0) {return null;}
		Float[] result = new Float[obj.length];		
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {result[i] = Float.parseFloat(obj[i].toString());}
		}
		return result;
	}		
	
	@SuppressWarnings("rawtypes")
	public Double[] getDoubleArray(String columnName) {
		if(get(columnName) == null) {return null;}
		Object[] obj = ((List)get(columnName)).toArray();
		if(obj.length == 0) {return null;}
		Double[] result = new Double[obj.length];		
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {result[i] = Double.parseDouble(obj[i].toString());}
		}
		return result;
	}	
	
	@SuppressWarnings("rawtypes")
	public Date[] getDateArray(String columnName) {
		if(get(columnName) == null) {return null;}
		Object[] obj = ((List)get(columnName)).toArray();
		if(obj.length == 0) {return null;}
		Date[] result = new Date[obj.length];		
		for(int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {result[i] = (Date)obj[i];}
		}
		return result;
	}

	public Set<String> keySet(){
		return dbObject.keySet();
	}	
	
	public boolean contains(String columnName){
		return dbObject.containsField(columnName);
	}
	
	public void put(String columnName, Object value){
		dbObject.put(columnName, value);
	}
	
	public void putAll(Map<String, String> value){
		dbObject.putAll(value);
	}
	
	public void remove(String columnName){
		dbObject.remove(columnName);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map toRawMap(){
		// Returns the wrapped object's own map form, with no renaming, date formatting or
		// trimming.
		return dbObject.toMap();
	}
	
	public Map<String, Object> toMap(){
		// Defaults are no renaming, format "yyyy-MM-dd HH:mm:ss", and keeping both null and blank
		// values.
		return toMap(null, null);
	}
	
	public Map<String, Object> toMap(String format){
		return toMap(null, format);
	}
	
	public Map<String, Object> toMap(Map<String, String> fields) {
		return toMap(fields, null);
	}
	
	public Map<String, Object> toMap(Map<String, String> fields, String format) {
		return toMap(fields, format, false, false);
	}

	public Map<String, Object> toMap(Map<String, String> fields, String format, boolean trimNull, boolean trimBlank) {
		return toMap(dbObject, fields, format, trimNull, trimBlank);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, Object> toMap(DBObject dbo, Map<String, String> fields, String format, boolean trimNull, boolean trimBlank) {
		Map<String, Object> map = dbo.toMap();
		return toMap(map, fields, format, trimNull, trimBlank);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> toMap(Map<String, Object> map, Map<String, String> fields, String format, boolean trimNull, boolean trimBlank) {
		if(map != null && !map.isEmpty()) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			if(format == null || "".equals(format)) {
				format = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Map<String, String> parentFields = new HashMap<String, String>();
			Map<String, Map<String, String>> childFields = new HashMap<String, Map<String, String>>();
			if(fields != null) {
				fields = new HashMap<String, String>(fields);
				Iterator<String> it = fields.keySet().iterator();
				while(it.hasNext()) {
				    String key = it.next();
				    int index = key.indexOf(".");
				    if(index != -1) {
				    	String[] keys = key.split("\\.", 2);
				    	String[] realKeys = fields.get(key).split("\\.", 2);
				    	// When several dotted keys share a parent with different output parents,
				    	// the one iterated last wins, and the HashMap order is unspecified.
				    	parentFields.put(keys[0], realKeys[0]);
				    	Map<String, String> cf = childFields.get(keys[0]); 
				    	if(cf == null) {
				    		cf = new HashMap<String, String>();
				    	}
				    	cf.put(keys[1], realKeys.length > 1 ? realKeys[1] : keys[1]);
				    	childFields.put(keys[0], cf);
				    	// The dotted keys are removed from a copy and the parent names added, so the
				    	// caller's fields map is left as it is.
				    	it.remove();
				    }
				}
				// Added only after iteration, because putting into fields while its iterator runs
				// would throw ConcurrentModificationException. A parent name from a dotted key
				// replaces any plain entry for the same name.
				fields.putAll(parentFields);
			}
			Set<String> keys = map.keySet();
			for (String key : keys) {
				String customizedKey = key;
				// A blank or missing output name keeps the source key.
				if(fields != null && StringUtils.isNotBlank(fields.get(key))) {
					customizedKey = fields.get(key);
				}
				Object value = map.get(key);
				if (value != null) {
					// A value whose toString is blank, such as "" or "  ", is stored as that
					// string unless trimBlank, and is never date-formatted or recursed into.
					if ("".equals(value.toString().trim())) {
						if (trimBlank == false)
							result.put(customizedKey, value.toString());
						continue;
					}
					if (value instanceof Date) {
						result.put(customizedKey, sdf.format(value));
					} else if (value instanceof List) {
						List<Object> childList = new ArrayList<Object>();
						for(Object o : (List<Object>)value) {
							if(o instanceof DBObject) {
								// The recursive call returns null for an empty or fully trimmed
								// element, and that null is kept in the list.
								childList.add(toMap((DBObject)o, childFields.get(key), format, trimNull, trimBlank));
							} else if(o instanceof Map) {
								childList.add(toMap((Map<String, Object>)o, childFields.get(key), format, trimNull, trimBlank));
							} else if (o instanceof Date) {
								childList.add(sdf.format(o));
							} else {
								childList.add(o);
							}
						}
						result.put(customizedKey, childList);
					} else {						
						result.put(customizedKey, value);
					}		
				} else {
					if (trimNull == false) {
						result.put(customizedKey, null);
					}
				}
			}
			// An object whose fields were all trimmed gives null, not an empty map.
			if (result.isEmpty()) {
				return null;
			} else {
				return result;
			}
		} else {
			return null;
		}
	}

	@Deprecated
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	Map<String, String> _toMap(Map<String, String> fields, String format, boolean trimNull, boolean trimBlank){
		Map map = dbObject.toMap();
		if(map != null && !map.isEmpty()) {
			Map<String, String> result = new LinkedHashMap<String, String>();
			if(format == null || "".equals(format)) {
				format = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Set<String> keys = dbObject.keySet();
			for (String key : keys) {
				String customizedKey = key;
				if(fields != null && StringUtils.isNotBlank(fields.get(key))) {
					customizedKey = fields.get(key);
				}
				Object value = map.get(key);
				if(value != null) {
					if("".equals(value.toString().trim())) {
						if(trimBlank == false)
							result.put(customizedKey, value.toString());
						continue;
					}
					if(value instanceof Date) {
						result.put(customizedKey, sdf.format(value));
					} else if(value instanceof List) {
						Object[] o = ((List)value).toArray();
						if(o.length == 0) {
							if(trimNull == false) {
								result.put(customizedKey, null);
							}
						} else {
							String v = "";
							for(Object obj : o) {
								if (obj != null) {
									v += obj.toString();
									v += ";";
								}
							}
							if("".equals(v)) {
								if(trimNull == false) {
									result.put(customizedKey, null);
								}
							} else {
								// Drops the trailing ";" added after the last element.
								v = v.substring(0, v.length() - 1);
								result.put(customizedKey, v);
							}
						}
					}  else {
						result.put(customizedKey, value.toString());
					}
				} else {
					if(trimNull == false) {
						result.put(customizedKey, null);	
					}
				}
			}
			if(result.isEmpty()) {
				return null;
			}
			return result;				
		} else {
			return null;
		}
	}
	
	@Deprecated
	public Map<String, String> toMap(List<String> fields, boolean trimNull, boolean trimBlank){
		return toMap(fields, null, trimNull, trimBlank);
	}
	
	@Deprecated
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	public Map<String, String> toMap(List<String> fields, String format, boolean trimNull, boolean trimBlank){
		Map map = dbObject.toMap();
		if(map != null && !map.isEmpty()) {
			Map<String, String> result = new LinkedHashMap<String, String>();
			if(format == null || "".equals(format)) {
				format = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Set<String> keys = dbObject.keySet();
			int index = 0;
			// The index advances for every key, including values later skipped as null or blank,
			// so positions always follow the object's own key order.
			for (String key : keys) {
				String customizedKey = getCustomizedKey(fields, index++, key);
				Object value = map.get(key);
				if(value != null) {
					if("".equals(value.toString().trim())) {
						if(trimBlank == false)
							result.put(customizedKey, value.toString());
						continue;
					}
					if(value instanceof Date) {
						result.put(customizedKey, sdf.format(value));
					} else if(value instanceof List) {
						Object[] o = ((List)value).toArray();
						if(o.length == 0) {
							if(trimNull == false) {
								result.put(customizedKey, null);
							}
						} else {
							String v = "";
							for(Object obj : o) {
								if (obj != null) {
									v += obj.toString();
									v += ";";
								}
							}
							// Here an all-null list always gives a null entry, whatever trimNull
							// is.
							if("".equals(v)) {
								result.put(customizedKey, null);
							} else {
								v = v.substring(0, v.length() - 1);
								result.put(customizedKey, v);
							}
						}
					}  else {
						result.put(customizedKey, value.toString());
					}
				} else {
					if(trimNull == false) {
						result.put(customizedKey, null);	
					}
				}
			}
			if(result.isEmpty()) {
				return null;
			}
			return result;				
		} else {
			return null;
		}
	}

	@Deprecated
	private String getCustomizedKey(List<String> fields, int index, String key) {
		// A position past the end of fields, or a null or empty list, keeps the original key.
		if(fields != null && !fields.isEmpty() && fields.size() > index) {
			return fields.get(index);
		}
		return key;
	}
}
