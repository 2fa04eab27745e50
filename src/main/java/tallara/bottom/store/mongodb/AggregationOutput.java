package tallara.bottom.store.mongodb;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * <p>聚合结果集</p>
 *
 */
public class AggregationOutput {
    private AggregateIterable<Document> ai;

    AggregationOutput(AggregateIterable<Document> ai) {
        this.ai = ai;
    }

    public Iterable<DBObject> results() {
        return getList();
    }

    public List<DBObject> getList() {
        if (ai == null) {
            return null;
        }

        List<DBObject> list = new ArrayList<DBObject>();

        MongoCursor<Document> cursor = ai.iterator();
        try {
            for (; cursor.hasNext(); ) {
                list.add(new BasicDBObject(cursor.next()));
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    public List<Map<String, Object>> getListMap() {
        if (ai == null) {
            return null;
        }

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        MongoCursor<Document> cursor = ai.iterator();
        try {
            for (; cursor.hasNext(); ) {
                list.add(new BasicDBObject(cursor.next()).toMap());
            }
        } finally {
            cursor.close();
        }

        return list;
    }

}
