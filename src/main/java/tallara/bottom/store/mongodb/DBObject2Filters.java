/*
 * Translates shell-style query objects into driver Bson filters, recursing through nested
 * operators. A top-level object with several fields becomes an AND of per-field filters. Each
 * field is one of three things: a logical or special operator ($and, $or, $nor, $where, $text), an
 * operator object such as {$gt: 5} handled by transferOperator, or a plain equality. Numeric
 * values on the DBConstant.TMSTAMP_FIELD field go through Timestamp.transfer first. An empty query
 * gives null for find-style callers, or an _id-exists match for updates.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.TextSearchOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BsonType;
import org.bson.conversions.Bson;

public class DBObject2Filters {

	/**
	 * Null means no filter at all; callers must handle it, as DBObject2Aggregates does by dropping
	 * the $match stage.
	 */
	static Bson getFilter(DBObject o) {
		if (o == null || o.isEmpty()) {
			return null;
		} else {
			return transfer(o);
		}
	}
	
	/**
	 * 所有记录的查询语句 db.col_name.find({"_id":{"$exists":true}})
	 */
	private static Bson getNullFilter() {
		return Filters.exists("_id");
	}
	
	/**
	 * Unlike getFilter, this never returns null: an empty object gives exists(_id), which every
	 * stored document matches.
	 */
	static Bson getFilterUpdate(DBObject o) {
		if (o == null || o.size() == 0)
			return getNullFilter();
		else
			return transfer(o);
	}

	/**
	 * ANDs the caller's query with an extra filter. If either side is empty the other is returned
	 * alone, so the result is null only when both are empty.
	 */
	static Bson getFilter(DBObject o, Bson filter) {
		if (o == null || o.isEmpty()) {
			return filter;
		} else {
			if (filter == null) {
				return transfer(o);
			} else {
				if (o.size() == 1) {
					return Filters.and(transferItem(o), filter);
				} else {
					// Example: {a: 1, b: 2} with filter f gives and(eq(a,1), eq(b,2), f); the
					// extra last slot holds f.
					Bson[] filters = new Bson[o.size() + 1];
					int i = 0;
					for (Map.Entry<String, Object> en : o.entrySet()) {
						filters[i] = transferItem(en.getKey(), en.getValue());
						i++;
					}
					filters[i] = filter;
					return Filters.and(filters);
				}
			}
		}
	}

	private static Bson transfer(DBObject o) {
		// A single field is returned bare instead of inside a one-element AND.
		if (o.size() == 1) {
			return transferItem(o);
		} else {
			Bson[] filters = new Bson[o.size()];
			int i = 0;
			for (Map.Entry<String, Object> en : o.entrySet()) {
				filters[i] = transferItem(en.getKey(), en.getValue());
				i++;
			}
			return Filters.and(filters);
		}
	}

	private static Bson transferItem(DBObject dbo) {
		// Valid only for one-entry objects, where getKey names that entry.
		String key = dbo.getKey();
		Object value = dbo.get(key);
		return transferItem(key, value);
	}

	@SuppressWarnings("unchecked")
	private static Bson transferItem(String key, Object value) {
		Object v = value;
		// Only numeric values are converted here; an operator object on this field is converted
		// later in transferOperator.
		if (DBConstant.TMSTAMP_FIELD.equals(key) && value instanceof Number) {
			v = Timestamp.transfer(Long.parseLong(value.toString()));
		}
		if ("$where".equals(key)) {
			// The JavaScript source for $where is taken from the value's string form.
			return Filters.where(v.toString());
		} else if ("$text".equals(key)) {
			// $search is required in both forms; the case and diacritic flags and the language are
			// set only when present.
			if (v instanceof DBObject) {
				DBObject dv = (DBObject) v;
				TextSearchOptions tso = new TextSearchOptions();
				if (dv.containsField("$caseSensitive")) {
					tso.caseSensitive(dv.getBoolean("$caseSensitive"));
				}
				if (dv.containsField("$language")) {
					tso.language(dv.getString("$language"));
				}
				if (dv.containsField("$diacriticSensitive")) {
					tso.diacriticSensitive(dv.getBoolean("$diacriticSensitive"));
				}
				return Filters.text(dv.get("$search").toString(), tso);
			} else if (v instanceof Map) {
				// Plain maps are read loosely: flags are parsed from their string form, so "true"
				// and true both work, and null entries are skipped.
				Map<?, ?> dv = (Map<?, ?>) v;
				TextSearchOptions tso = new TextSearchOptions();
				if (dv.containsKey("$caseSensitive") && dv.get("$caseSensitive") != null) {
					tso.caseSensitive(Boolean.parseBoolean(dv.get("$caseSensitive").toString()));
				}
				if (dv.containsKey("$language") && dv.get("$language") != null) {
					tso.language(dv.get("$language").toString());
				}
				if (dv.containsKey("$diacriticSensitive") && dv.get("$diacriticSensitive") != null) {
					tso.diacriticSensitive(Boolean.parseBoolean(dv.get("$diacriticSensitive").toString()));
				}
				return Filters.text(dv.get("$search").toString(), tso);
			} else {
				// Any other value type, including null, is rejected.
				throw new RuntimeException(value + " $search can not be null");
			}
		} else if ("$and".equals(key)) {
			// Each list element is a full sub-query converted with transfer, so it may hold
			// several fields or nested logical operators.
			List<DBObject> con = (List<DBObject>) v;
			List<Bson> con2 = new ArrayList<>();
			for (DBObject o:con) {
				con2.add(transfer(o));
			}
			return Filters.and(con2);
		} else if ("$nor".equals(key)) {
			List<DBObject> con = (List<DBObject>) v;
			List<Bson> con2 = new ArrayList<>();
			for (DBObject o:con) {
				con2.add(transfer(o));
			}
			return Filters.nor(con2);
		} else if ("$or".equals(key)) {
			List<DBObject> con = (List<DBObject>) v;
			List<Bson> con2 = new ArrayList<>();
			for (DBObject o:con) {
				con2.add(transfer(o));
			}
			return Filters.or(con2);
		} else {
			// Operator objects are dispatched on getKey. For example, {age: {$not: {$gt: 5}}}
			// becomes not(gt("age", 5)).
			if (v instanceof DBObject) {
				DBObject dv = (DBObject) v;
				String k = dv.getKey();
				if ("$elemMatch".equals(k)) {
					return Projections.elemMatch(key, getFilter((DBObject) dv.get(k)));
				} else if ("$not".equals(k)) {
					return Filters.not(transferDBObject(key, (DBObject) dv.get(k)));
				} else {
					return transferDBObject(key, dv);
				}
			} else {
				// Any non-object value, including a list or null, becomes an equality match.
				return Filters.eq(key, v);
			}
		}
	}

	private static Bson transferDBObject(String key, DBObject value) {
		String operator = value.getKey();
		// Several operators on one field are ANDed, so {$gte: 1, $lt: 9} gives and(gte, lt). When
		// getKey returns $regex, only that entry is converted.
		if (value.size() == 1) {
			Object v = value.get(operator);
			return transferOperator(key, operator, v);
		} else if ("$regex".equals(operator)) {// $regex 和 $options 一组搜索
			Object v = value.get(operator);
			return transferOperator(key, operator, v);
		} else {
			Bson[] filters = new Bson[value.size()];
			int i = 0;
			for (Map.Entry<String, Object> en : value.entrySet()) {
				filters[i] = transferOperator(key, en.getKey(), en.getValue());
				i++;
			}
			return Filters.and(filters);
		}
	}

	@SuppressWarnings("unchecked")
	private static Bson transferOperator(final String key, final String operator, Object value) {
		Object v = value;
		// Repeated here because operator values never pass through the conversion in transferItem.
		if (DBConstant.TMSTAMP_FIELD.equals(key) && value instanceof Number) {
			v = Timestamp.transfer(Long.parseLong(value.toString()));
		}
		// An unknown operator falls to the default and becomes an equality on its value, so {$foo:
		// 3} matches key == 3.
		switch (operator) {
		case "$gt":
			return Filters.gt(key, v);
		case "$gte":
			return Filters.gte(key, v);
		case "$lt":
			return Filters.lt(key, v);
		case "$lte":
			return Filters.lte(key, v);
		case "$in":
			// $in, $nin and $all accept a Collection, an int, long, float or double array, or an
			// Object array. Primitive arrays are boxed into a list because they cannot be cast to
			// Object[].
			if (v instanceof Collection) {
				return Filters.in(key, ((Collection<?>) v).toArray());
			} else if (v instanceof int[]) {
				List<Integer> list = new ArrayList<>();
				for (int i:(int[])v) {
					list.add(i);
				}
				return Filters.in(key, list);
			} else if (v instanceof long[]) {
				List<Long> list = new ArrayList<>();
				for (long i:(long[])v) {
					list.add(i);
				}
				return Filters.in(key, list);
			} else if (v instanceof float[]) {
				List<Float> list = new ArrayList<>();
				for (float i:(float[])v) {
					list.add(i);
				}
				return Filters.in(key, list);
			} else if (v instanceof double[]) {
				List<Double> list = new ArrayList<>();
				for (double i:(double[])v) {
					list.add(i);
				}
				return Filters.in(key, list);
			} else {
				return Filters.in(key, (Object[]) v);
			}
		case "$nin":
			if (v instanceof Collection) {
				return Filters.nin(key, ((Collection<?>) v).toArray());
			} else if (v instanceof int[]) {
				List<Integer> list = new ArrayList<>();
				for (int i:(int[])v) {
					list.add(i);
				}
				return Filters.nin(key, list);
			} else if (v instanceof long[]) {
				List<Long> list = new ArrayList<>();
				for (long i:(long[])v) {
					list.add(i);
				}
				return Filters.nin(key, list);
			} else if (v instanceof float[]) {
				List<Float> list = new ArrayList<>();
				for (float i:(float[])v) {
					list.add(i);
				}
				return Filters.nin(key, list);
			} else if (v instanceof double[]) {
				List<Double> list = new ArrayList<>();
				for (double i:(double[])v) {
					list.add(i);
				}
				return Filters.nin(key, list);
			} else {
				return Filters.nin(key, (Object[]) v);
			}
		case "$all":
			if (v instanceof Collection) {
				return Filters.all(key, ((Collection<?>) v).toArray());
			} else if (v instanceof int[]) {
				List<Integer> list = new ArrayList<>();
				for (int i:(int[])v) {
					list.add(i);
				}
				return Filters.all(key, list);
			} else if (v instanceof long[]) {
				List<Long> list = new ArrayList<>();
				for (long i:(long[])v) {
					list.add(i);
				}
				return Filters.all(key, list);
			} else if (v instanceof float[]) {
				List<Float> list = new ArrayList<>();
				for (float i:(float[])v) {
					list.add(i);
				}
				return Filters.all(key, list);
			} else if (v instanceof double[]) {
				List<Double> list = new ArrayList<>();
				for (double i:(double[])v) {
					list.add(i);
				}
				return Filters.all(key, list);
			} else {
				return Filters.all(key, (Object[]) v);
			}
		case "$size":
			// The size is parsed from the value's string form, so both 3 and "3" work.
			return Filters.size(key, Integer.parseInt(v.toString()));
		case "$mod":
			// $mod takes [divisor, remainder] as a Collection, an int or long array, or an Object
			// array, with elements read through toString. For example, [4, 1] gives mod(key, 4,
			// 1).
			Object[] mod = null;
			if (v instanceof Collection) {
				mod = ((Collection<Object>)v).toArray();
			} else if (v instanceof int[]) {
				mod = new Object[((int[])v).length];
				for (int i=0; i<((int[])v).length; i++) {
					mod[i] = String.valueOf(((int[])v)[i]);
				}
			} else if (v instanceof long[]) {
				mod = new Object[((long[])v).length];
				for (int i=0; i<((long[])v).length; i++) {
					mod[i] = String.valueOf(((long[])v)[i]);
				}
			} else if (v instanceof Object[]) {
				mod = (Object[])v;
			}
			return Filters.mod(key, Long.parseLong(mod[0].toString()), Long.parseLong(mod[1].toString()));
		case "$ne":
			return Filters.ne(key, v);
		case "$eq":
			return Filters.eq(key, v);
		case "$exists":
			// The value must be a non-null Boolean; the cast fails for anything else.
			return Filters.exists(key, (boolean) v);
		case "$regex":
			if (v instanceof Pattern) {
				return Filters.regex(key, (Pattern) v);
			} else {
				// String patterns are always compiled case-insensitive; pass a Pattern to choose
				// other flags.
				return Filters.regex(key, Pattern.compile(v.toString(), Pattern.CASE_INSENSITIVE));
			}
		case "$type":
			// A BsonType is used directly; any other value goes through its string form as a type
			// alias such as "string".
			if (v instanceof BsonType) {
				return Filters.type(key, (BsonType)v);
			} else {
				return Filters.type(key, v.toString());
			}
		default:
			return Filters.eq(key, v);
		}
	}

}
