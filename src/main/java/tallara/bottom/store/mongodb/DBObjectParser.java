/*
 * Contract for converting a BasicDBObject into a plain map of its fields.
 */
package tallara.bottom.store.mongodb;

import java.util.Map;

public interface DBObjectParser {
    Map<String, Object> parse(BasicDBObject doc);
}
