/*
 * Turns an update object whose top-level keys are MongoDB operators ($set, $push and so on) into a
 * driver Updates Bson. getUpdate walks the operators in order. Object-valued operators like $unset
 * or $push are split by each() into single-field objects and handed to a helper per operator.
 * $set, $setOnInsert, $inc, $rename and $currentDate are read field by field inline. Nested
 * DBObject and Map values become Documents through getDocument, new Document or getValue. The
 * collected updates are returned alone when there is one, otherwise combined.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.model.PushOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

public class DBObject2Updates {

	/**
	 * Only the field name is used; whatever value the operator gave, such as "" or 1, is ignored.
	 */
	static Bson unset(DBObject o) {
		return Updates.unset(o.getKey());
	}
	
	static Bson addToSet(DBObject o) {
		String key = o.getKey();
		Object value = o.get(key);
		// A DBObject value must be an {$each: [...]} wrapper, and any other first key throws. A
		// Map value is not checked here and goes to plain addToSet as one element.
		if(value instanceof DBObject) {
			String k = ((DBObject)value).getKey();
			if("$each".equals(k)) {
				List<?> v = (List<?>)(((DBObject)value).get(k));
				// A null or empty $each list is passed through unchanged. Only a non-empty list
				// has its Map and DBObject elements converted to Documents.
				if(v != null && !v.isEmpty()) {
					List<Object> lm = new ArrayList<Object>();
					for(Object obj : v){
						if(obj instanceof Map) {
							lm.add(new Document((Map)obj));
						} else if(obj instanceof DBObject) {
							lm.add(((DBObject)obj).getDocument());
						} else {
							lm.add(obj);
						}
					}
					return Updates.addEachToSet(key, lm);
				} else {
					return Updates.addEachToSet(key, v);
				}
			} else {
				throw new RuntimeException(o + "addToSet - $each unknown value type");
			}
		} else {		
			return Updates.addToSet(key, value);	
		}
	}
	
	/**
	 * The value is read as an int through toString, and only exactly 1 pops the last element. For
	 * example, 1 or "1" gives popLast, while -1, 1.0 (which fails parseInt as "1.0") or a missing
	 * value (the exception is swallowed) leave -1 and pop the first.
	 */
	static Bson pop(DBObject o) {
		String key = o.getKey();
		int value = -1;
		try {
			value = Integer.parseInt(o.get(key).toString());
		} catch(Exception e) {}
		if(value == 1) {
			return Updates.popLast(key);	
		} else {
			return Updates.popFirst(key);	
		}
	}
	
	static Bson min(DBObject o) {
		String key = o.getKey();
		return Updates.min(key, o.get(key));
	}

	static Bson max(DBObject o) {
		String key = o.getKey();
		return Updates.max(key, o.get(key));
	}
	
	static Bson mul(DBObject o) {
		String key = o.getKey();
		// The value must already be a Number, or the cast throws ClassCastException.
		return Updates.mul(key, (Number)o.get(key));
	}
	
	static Bson pullAll(DBObject o) {
		String key = o.getKey();		
		Object value = o.get(key);
		// A missing or non-list value is handed to pull, so it removes matches of that single
		// value instead.
		if(value == null || (!(value instanceof List))) {
			return pull(o);
		} else {
			List<Object> list = new ArrayList<Object>();
			for(Object obj : (List<?>)value) {
				if(obj instanceof DBObject) {
					list.add(((DBObject)obj).getDocument());
				} else if(obj instanceof Map) {
					list.add(new Document((Map)obj));
				} else {
					list.add(obj);
				}
			}
			return Updates.pullAll(key, list);
		}
	}
	
	static Bson pull(DBObject o) {
		String key = o.getKey();
		Object value = o.get(key);
		// Object values become a condition Document, so the pull removes array elements matching
		// it. Scalars remove equal elements.
		if(value instanceof DBObject) {
			return Updates.pull(key, ((DBObject)value).getDocument());
		} else if(value instanceof Map) {
			return Updates.pull(key, new Document((Map)value));
		} else {
			return Updates.pull(key, value);
		}
	}
	
	/**
	 * A DBObject value is scanned for the modifiers $each, $slice, $position and $sort. If any is
	 * present, the result is pushEach with the gathered $each items and options; if none is, the
	 * object itself is pushed as one Document. For example, {$each:[a,b], $slice:-5} becomes
	 * pushEach(key, [a,b], slice -5). $slice or $position given without $each pushes an empty list
	 * with those options.
	 */
	@SuppressWarnings("unchecked")
	static Bson push(DBObject o) {
		String key = o.getKey();
		Object value = o.get(key);
		if(value instanceof DBObject) {
			List<Object> v = new ArrayList<Object>();
			PushOptions opt = new PushOptions();
			boolean isOpt = false;
			for(Map.Entry<String, Object> en : ((DBObject)value).entrySet()) {
				String operator = en.getKey();
				if("$each".equals(operator)) {
					List<?> l = (List<?>)en.getValue();
					for(Object obj : l){
						if(obj instanceof Map) {
							v.add(new Document((Map)obj));
						} else if(obj instanceof DBObject) {
							v.add(((DBObject)obj).getDocument());
						} else {
							v.add(obj);
						}
					}
					isOpt = true;
				} else if("$slice".equals(operator)) {
					// Numbers go through toString and parseInt, so -5 or "-5" works but 5.0 throws
					// NumberFormatException.
					opt.slice(Integer.parseInt(en.getValue().toString()));
					isOpt = true;
				} else if("$position".equals(operator)) {
					opt.position(Integer.parseInt(en.getValue().toString()));
					isOpt = true;
				} else if("$sort".equals(operator)) {
					// An object $sort becomes a sort document through DBObject2Sorts.getSort. A
					// scalar $sort is read as an int direction such as 1 or -1.
					if(en.getValue() instanceof DBObject) {
						opt.sortDocument(DBObject2Sorts.getSort((DBObject)en.getValue()));	
					} else {
						opt.sort(Integer.parseInt(en.getValue().toString()));
					}
					isOpt = true;
				} 
			}
			if(isOpt) {
				return Updates.pushEach(key, v, opt);
			} else {
				return Updates.push(key, ((DBObject)value).getDocument());
			}		
		} else {		
			return Updates.push(key, value);
		}
	}

	/**
	 * Returns null for a null or empty object. Operator keys not listed in the switch are skipped
	 * without error, and each operator's body must be a DBObject or the cast throws.
	 */
	@SuppressWarnings("unchecked")
	static Bson getUpdate(DBObject o) {
		if(o == null || o.isEmpty()) {
			return null;
		}
		List<Bson> bsons = new ArrayList<Bson>();
		for(Map.Entry<String, Object> en : o.entrySet()) {
			switch(en.getKey()) {	
			case "$set":{	
				for(Map.Entry<String, Object> e : ((DBObject)(en.getValue())).entrySet()) {
					// _id is never set (MongoDB rejects changing it). The timestamp field is left
					// to the ADD_TMSTAMP step at the end.
					if (!"_id".equals(e.getKey()) && !DBConstant.TMSTAMP_FIELD.equals(e.getKey())) {
						bsons.add(Updates.set(e.getKey(), getValue(e.getValue())));
					}
				}
				break;
			}
			case "$setOnInsert":{	
				for(Map.Entry<String, Object> e : ((DBObject)(en.getValue())).entrySet())
					if(!"_id".equals(e.getKey())  && !DBConstant.TMSTAMP_FIELD.equals(e.getKey())) {
						bsons.add(Updates.setOnInsert(e.getKey(), getValue(e.getValue())));
					} 
				break;
			}
			case "$unset":{	
				for(DBObject e : each(en.getValue())) {
					bsons.add(unset(e));
				}
				break;
			}
			case "$addToSet":{	
				for(DBObject e : each(en.getValue())) {
					bsons.add(addToSet(e));
				}
				break;
			}
			case "$pop":{
				for(DBObject e : each(en.getValue())) {
					bsons.add(pop(e));
				}
				break;
			}
			case "$pull":{
				for(DBObject e : each(en.getValue())) {
					bsons.add(pull(e));
				}
				break;
			}
			case "$pullAll":{
				for(DBObject e : each(en.getValue())) {
					bsons.add(pullAll(e));
				}
				break;
			}
			case "$push":{
				for(DBObject e : each(en.getValue())) {
					bsons.add(push(e));
				}
				break;
			}
			case "$inc":{	
				for(Map.Entry<String, Object> e : ((DBObject)(en.getValue())).entrySet())	{
					// Increment amounts must be Numbers, or the cast throws.
					bsons.add(Updates.inc(e.getKey(), (Number)(e.getValue())));
				}
				break;
			}
			case "$rename":{	
				for(Map.Entry<String, Object> e : ((DBObject)(en.getValue())).entrySet())	{
					bsons.add(Updates.rename(e.getKey(), e.getValue().toString()));
				}
				break;
			}
			case "$min":{	
				for(DBObject e : each(en.getValue())) {
					bsons.add(min(e));
				}
				break;
			}
			case "$max":{	
				for(DBObject e : each(en.getValue())) {
					bsons.add(max(e));
				}
				break;
			}
			case "$mul":{	
				for(DBObject e : each(en.getValue())) {
					bsons.add(mul(e));
				}
				break;
			}
			case "$currentDate":{	
				for(Map.Entry<String, Object> e : ((DBObject)(en.getValue())).entrySet())	{
					// Only {$type: "timestamp"} gives a timestamp. Other forms, such as true or
					// {$type: "date"}, set a date.
					if(e.getValue() instanceof DBObject) {
						DBObject v = (DBObject)e.getValue();
						if("$type".equals(v.getKey()) && "timestamp".equals(v.getString("$type"))) {
							bsons.add(Updates.currentTimestamp(e.getKey()));
						} else {
							bsons.add(Updates.currentDate(e.getKey()));
						}
					} else {
						bsons.add(Updates.currentDate(e.getKey()));
					}
				}
				break;
			}
			}
		}
		
		// When nothing was collected, each top-level key is treated as a field to $set. A plain
		// {name: "x"} then becomes set("name", "x"). This also happens when $set held only _id and
		// the timestamp, which then sets a field literally named "$set".
		if(bsons.isEmpty()) {
			for(Map.Entry<String, Object> en : o.entrySet()) {
				if (!"_id".equals(en.getKey()) && !DBConstant.TMSTAMP_FIELD.equals(en.getKey())) {
					bsons.add(Updates.set(en.getKey(), getValue(en.getValue())));
				}
			}
		}
		// Appended after the fallback as well, so a timestamp update is present in every result
		// while the flag is on.
		if (DBConstant.ADD_TMSTAMP) {
			bsons.add(Updates.currentTimestamp(DBConstant.TMSTAMP_FIELD));
		}
		
		if(bsons.size() == 1) {
			return bsons.get(0);
		} else {
			return Updates.combine(bsons);
		}
	}
	
	/**
	 * Splits an operator's object into one single-field object per field, in order.
	 */
	private static List<DBObject> each(Object o) {
		List<DBObject> list = new ArrayList<DBObject>();
		// The argument must be a DBObject, and the new objects keep the original field order.
		for(Map.Entry<String, Object> e : ((DBObject)o).entrySet()) {
			list.add(new BasicDBObject(e.getKey(), e.getValue()));
		}
		return list;
	}

	/**
	 * Nulls, Maps and DBObjects are converted directly. A non-empty list is converted by the type
	 * of its first element only, so every element must share that type or a cast fails. Empty
	 * lists and lists of other element types are returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static Object getValue(Object v){
		if(v == null) {
			return null;
		} else if(v instanceof Map) {
			return new Document((Map<String, Object>)v);
		} else if(v instanceof DBObject) {
			return ((DBObject)v).getDocument();
		} else if((v instanceof List) && !((List<Object>)v).isEmpty()){
			List<Document> list = new ArrayList<Document>();
			if(((List<Object>)v).get(0) instanceof DBObject) {
				for(Object o : ((List<Object>)v)) {
					list.add(((DBObject)o).getDocument());
				}
				return list;
			} else if(((List<Object>)v).get(0) instanceof Map) {
				for(Object o : ((List<Object>)v)) {
					list.add(new Document((Map<String, Object>)o));
				}
				return list;
			} else {
				return v;
			}
		} else {
			return v;
		}
	}
}
