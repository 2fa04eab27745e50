/*
 * Converts a projection object into a driver Bson projection, or returns null for empty input.
 * Only when it is the sole field may a field use {$slice: n} or {$slice: [skip, limit]}. Otherwise
 * every value is judged by its string form: one that parses as a positive int includes the field,
 * zero or negative excludes it, and anything else becomes a computed field with that string as its
 * expression.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.model.Projections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.bson.conversions.Bson;

public class DBObject2Projections {

	@SuppressWarnings("unchecked")
	static Bson getProjection(DBObject o) {
		if (o == null || o.isEmpty()) {
			return null;
		} else {
			if (o.size() == 1) {
				String field = o.getKey();
				Object value = o.get(field);
				if (value instanceof DBObject) {
					// Any other operator object in the single-field case throws.
					if ("$slice".equals(((DBObject) value).getKey())) {
						Object sv = ((DBObject) value).get(((DBObject) value).getKey());
						if (sv instanceof Number) {
							return Projections.slice(field, ((Number) sv).intValue());
						} else if (sv instanceof Collection) {
							Iterator<Object> it = ((Collection<Object>)sv).iterator();
							// At most two elements are read: one gives slice(field, n) and two
							// give slice(field, skip, limit). For example, [5, 10] skips 5 and
							// returns 10.
							int skip = 0;
							int limit = 1;
							int i = 0;
							for (; it.hasNext();) {
								if (i==0) {
									skip = Integer.parseInt(it.next().toString());
								} else if (i==1){
									limit = Integer.parseInt(it.next().toString());
								} else {
									break;
								}
								i++;
							}
							if (i==1) {
								return Projections.slice(field, skip);
							} else {
								return Projections.slice(field, skip, limit);
							}
						} else if (sv instanceof int[]) {
							if (((int[])sv).length == 1) {
								return Projections.slice(field, ((int[])sv)[0]);
							} else if (((int[])sv).length >= 2) {
								return Projections.slice(field, ((int[])sv)[0], ((int[])sv)[1]);
							}
						} else if (sv instanceof long[]) {
							if (((long[])sv).length == 1) {
								// long values pass through String.valueOf and parseInt, so values
								// outside int range throw NumberFormatException.
								return Projections.slice(field, Integer.parseInt(String.valueOf(((long[])sv)[0])));
							} else if (((long[])sv).length >= 2) {
								return Projections.slice(field, Integer.parseInt(String.valueOf(((long[])sv)[0])), Integer.parseInt(String.valueOf(((long[])sv)[1])));
							}
						} else if (sv instanceof Object[]) {
							if (((Object[])sv).length == 1) {
								return Projections.slice(field, Integer.parseInt(((Object[])sv)[0].toString()));
							} else if (((Object[])sv).length >= 2) {
								return Projections.slice(field, Integer.parseInt(((Object[])sv)[0].toString()), Integer.parseInt(((Object[])sv)[1].toString()));
							}
						}
					} else {
						throw new RuntimeException("未知操作符 " + o);
					}
				}
				// A value that does not parse, such as "$price" in {total: "$price"}, becomes
				// computed("total", "$price").
				Integer isInclude = null;
				try {
					isInclude = Integer.parseInt(value.toString());
				} catch (Exception e) {
				}
				if (isInclude==null) {
					return Projections.computed(field, value.toString());
				} else if (isInclude > 0) {
					return Projections.include(field);
				} else {
					return Projections.exclude(field);
				}
			} else {
				Bson[] projections = new Bson[o.size()];
				int i = 0;
				for (Map.Entry<String, Object> en : o.entrySet()) {
					// Applies the single-field rule to each entry; a failed parse is caught and
					// turned into a computed field.
					int isInclude = 0;
					try {
						isInclude = Integer.parseInt(en.getValue().toString());
						if (isInclude > 0) {
							projections[i] =  Projections.include(en.getKey());
						} else {
							projections[i] =  Projections.exclude(en.getKey());
						}
					} catch (Exception e) {
						projections[i] =  Projections.computed(en.getKey(), en.getValue().toString());
					}
					i++;
				}
				return Projections.fields(projections);
			}
		}
	}

}
