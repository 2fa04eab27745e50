/*
 * Wraps a driver FindIterable so callers can chain limit, skip and sort and then read results as
 * DBObject values. The driver cursor opens on the first hasNext call, so any chaining after that
 * no longer changes what is iterated.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import org.bson.Document;
import org.bson.conversions.Bson;

public class DBCursor {
	private MongoCollection<Document> collection;
	private Bson filter;
	private FindIterable<Document> it;
	private MongoCursor<Document> mc;

	DBCursor(MongoCollection<Document> collection, Bson filter, FindIterable<Document> it) {
		this.collection = collection;
		this.filter = filter;
		this.it = it;
	}

	public DBCursor limit(int n) {
		it = it.limit(n);
		return this;
	}

	public DBCursor skip(int n) {
		it = it.skip(n);
		return this;
	}

	public DBCursor sort(DBObject sort) {
		it = it.sort(DBObject2Sorts.getSort(sort));
		return this;
	}

	public boolean hasNext() {
		if (mc == null) {
			mc = it.iterator();
		}
		return mc.hasNext();
	}

	/**
	 * Expects hasNext to have opened the cursor already; each raw Document is wrapped in a new
	 * BasicDBObject.
	 */
	public DBObject next() {
		return new BasicDBObject(mc.next());
	}

	public void close() {
		if (null != mc) {
			mc.close();
			mc = null;
		}
		filter = null;
		collection = null;
	}

	/**
	 * Counts through the collection with the stored filter rather than the iterable, so limit and
	 * skip are not applied to the count.
	 */
	public long count() {
		if (filter == null) {
			return collection.count();
		} else {
			return collection.count(filter);
		}
	}

	@Override
	public String toString() {
		return it.toString();
	}

}
