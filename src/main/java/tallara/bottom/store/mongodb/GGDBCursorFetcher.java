/*
 * Callback that reads a DBCursor, taking a prior total and returning a T result.
 */
package tallara.bottom.store.mongodb;

public interface GGDBCursorFetcher<T> {
    T fetch(DBCursor cursor, T total);
}
