package tallara.bottom.store.mongodb;

/**
 * Turns one fetched DBObject into a result of type T.
 */
public interface GGDBObjectFetcher<T> {
	//convert a fetched database object into a result.
	T fetch(DBObject dbObject);
}
