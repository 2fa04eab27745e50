/*
 * Builds a driver sort from an object that maps fields to directions. A value that parses as a
 * positive int sorts ascending; anything else, including -1, 0 or a non-numeric string, sorts
 * descending. Null input gives null.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.model.Sorts;

import java.util.Map;

import org.bson.conversions.Bson;

public class DBObject2Sorts {

	static Bson getSort(DBObject o) {
		if (o == null)
			return null;
		if (o.size() == 1) {
			String field = null;
			int isAsc = 0;
			for (Map.Entry<String, Object> en : o.entrySet()) {
				field = en.getKey();
				try {
					isAsc = Integer.parseInt(en.getValue().toString());
				} catch (Exception e) {
				}
			}
			if (isAsc > 0)
				return Sorts.ascending(field);
			else
				return Sorts.descending(field);
		} else {
			// Fields keep the object's iteration order, which sets their sort priority.
			Bson[] sorts = new Bson[o.size()];
			int i = 0;
			for (Map.Entry<String, Object> en : o.entrySet()) {
				int isAsc = 0;
				try {
					isAsc = Integer.parseInt(en.getValue().toString());
				} catch (Exception e) {
				}
				if (isAsc > 0)
					sorts[i] = Sorts.ascending(en.getKey());
				else
					sorts[i] = Sorts.descending(en.getKey());
				i++;
			}
			return Sorts.orderBy(sorts);
		}
	}

}
