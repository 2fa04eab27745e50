package tallara.bottom.store.mongodb;

import tallara.bottom.config.GGConfigurer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that run queries through the legacy MongoDB Java driver types and turn the
 * resulting documents into maps or fetcher results. Most overloads fill in defaults and delegate
 * to one full-argument method per family. In the get, list and find families, "nothing found"
 * comes back as null, never as an empty list. The output and outputOne methods are instance
 * methods, so they need an instance of this class.
 */
public class GGDBCursor {

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query) {
		// A null project returns every field of the document. The map converts to null when no
		// document matches.
		return get(collection, query, null, new HashMap<String, String>());
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param fields
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final Map<String, String> fields) {
		return get(collection, query, null, fields);
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project) {
		return get(collection, query, project, new HashMap<String, String>());
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param fields
	 * @return
	 */
	@Deprecated
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project, final List<String> fields) {
		return get(collection, query, project, null, fields, null, false, false);
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy
	 * @param fields
	 * @param format
	 * @param trimNull
	 * @param trimBlank
	 * @return
	 */
	@Deprecated
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project,
			final DBObject orderBy, final List<String> fields, final String format, boolean trimNull, boolean trimBlank) {
		// orderBy picks the three-argument findOne. Without it, the driver returns whichever
		// matching document it finds first.
		DBObject dbo = null;
		if (orderBy != null) {
			dbo = collection.findOne(query, project, orderBy);
		} else {
			dbo = collection.findOne(query, project);
		}
		if (dbo != null) {
			// The deprecated field-list path converts with toMap, while the Map-based get uses
			// _toMap. Both return null when no document matches.
			return new GGDBObject(dbo).toMap(fields, format, trimNull, trimBlank);
		}
		return null;
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param fields
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project, final Map<String, String> fields) {
		return get(collection, query, project, null, fields, null, false, false);
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy
	 * @param fields
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project,
			final DBObject orderBy, final Map<String, String> fields) {
		return get(collection, query, project, orderBy, fields, null, false, false);
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy
	 * @param fields
	 * @param format
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project,
			final DBObject orderBy, final Map<String, String> fields, final String format) {
		return get(collection, query, project, orderBy, fields, format, false, false);
	}

	/**
	 * 查找单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy
	 * @param fields
	 * @param format
	 * @param trimNull
	 * @param trimBlank
	 * @return
	 */
	public static Map<String, String> get(final DBCollection collection, final DBObject query, final DBObject project,
			final DBObject orderBy, final Map<String, String> fields, final String format, boolean trimNull, boolean trimBlank) {
		DBObject dbo = null;
		if (orderBy != null) {
			dbo = collection.findOne(query, project, orderBy);
		} else {
			dbo = collection.findOne(query, project);
		}
		if (dbo != null) {
			return new GGDBObject(dbo)._toMap(fields, format, trimNull, trimBlank);
		}
		return null;
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final Integer page, final Integer rows) {
		// Uses an empty field map and the configured row cap, and closes the cursor afterwards.
		return list(cursor, new HashMap<String, String>(), page, rows);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param fields
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final Map<String, String> fields, final Integer page, final Integer rows) {
		return list(cursor, true, fields, null, false, false, page, rows, -1);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows) {
		return list(cursor, true, fields, format, page, rows, null);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param closeCursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows) {
		return list(cursor, closeCursor, fields, format, page, rows, null);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param closeCursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @param limit
	 * @return
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows, final Integer limit) {
		return list(cursor, closeCursor, fields, format, false, false, page, rows, limit);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param closeCursor
	 * @param fields
	 * @param format
	 * @param trimNull
	 * @param trimBlank
	 * @param page
	 * @param rows
	 */
	public static List<Map<String, String>> list(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, boolean trimNull, boolean trimBlank, final Integer page, final Integer rows, final Integer limit) {
		if (cursor == null) {
			return null;
		}
		// A page below 1, or null, becomes page 1. Rows that are null or negative become 20.
		// rows=0 skips the whole skip/limit block, so every document the cursor yields is read.
		// The cap from the limit argument or the config also does not apply in that case.
		Integer _page = page;
		if (_page == null || _page < 1) {
			_page = 1;
		}
		Integer _rows = rows;
		if (_rows == null || _rows < 0) {
			_rows = 20;
		}
		if (_rows != 0) {
			Integer _limit = limit;
			// A null or negative limit falls back to the configured api.result.maxSize, which
			// defaults to 2000. A limit of 0 means no cap. Example: rows=5000 with a limit of 2000
			// reads at most 2000 documents.
			if (_limit == null || _limit < 0) {
				_limit = GGConfigurer.getInteger("api.result.maxSize", 2000);
			}
			if (_limit > 0 && _rows >= _limit) {
				_rows = _limit;
			}
			// On page 1 the offset is 0, so only a limit is set. Example: page=3 and rows=20 give
			// skip 40 and limit 20.
			if ((_page - 1) * _rows <= 0) {
				cursor.limit(_rows);
			} else {
				cursor.skip((_page - 1) * _rows).limit(_rows);
			}
		}
		// The list is created only once a document exists. Documents whose map converts to null
		// are dropped. An empty outcome is returned as null.
		List<Map<String, String>> result = null;
		try {
			while (cursor.hasNext()) {
				if (result == null) {
					result = new ArrayList<Map<String,String>>();
				}
				Map<String, String> map = new GGDBObject(cursor.next())._toMap(fields, format, trimNull, trimBlank);
				if (map != null) {
					result.add(map);
				}
			}
		} finally {
			// The cursor is closed only when closeCursor is true, also when iteration or
			// conversion throws.
			if (closeCursor) {
				cursor.close();
			}
		}
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param fields
	 * @param page
	 * @param rows
	 * @return
	 */
	@Deprecated
	public static List<Map<String, String>> list(final DBCursor cursor, final List<String> fields, final Integer page, final Integer rows) {
		return list(cursor, true, fields, null, false, false, page, rows, -1);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @return
	 */
	@Deprecated
	public static List<Map<String, String>> list(final DBCursor cursor, final List<String> fields, final String format, final Integer page, final Integer rows) {
		return list(cursor, true, fields, format, false, false, page, rows, -1);
	}

	/**
	 * 将数据扫描列表
	 * @param cursor 数据扫描
	 * @param closeCursor 是否关闭扫描
	 * @param fields 返回字段
	 * @param format 时间格式
	 * @param trimBlank 加入字符串blank修整
	 * @param trimNull 加入字符串null修整
	 * @param page 页号
	 * @param rows 行数
	 * @param limit 最大限制数
	 * @return
	 */
	@Deprecated
	public static List<Map<String, String>> list(final DBCursor cursor, final boolean closeCursor, final List<String> fields, final String format, final boolean trimNull, final boolean trimBlank, final Integer page, final Integer rows, final int limit) {
		if (cursor == null) {
			return null;
		}
		Integer _page = page;
		if (_page == null || _page < 1) {
			_page = 1;
		}
		Integer _rows = rows;
		if (_rows == null || _rows < 0) {
			_rows = 20;
		}
		if (_rows != 0) {
			// The limit here is a primitive int, so only a negative value triggers the config
			// default. The paging rules are the same as in the Map-based list.
			int _limit = limit;
			if (_limit < 0) {
				_limit = GGConfigurer.getInteger("api.result.maxSize", 2000);
			}
			if (_limit > 0 && _rows >= _limit) {
				_rows = _limit;
			}
			if ((_page - 1) * _rows <= 0) {
				cursor.limit(_rows);
			} else {
				cursor.skip((_page - 1) * _rows).limit(_rows);
			}
		}
		List<Map<String, String>> result = null;
		while (cursor.hasNext()) {
			if (result == null) {
				result = new ArrayList<Map<String,String>>();
			}
			// This deprecated path converts with toMap on a field list. The Map-based list uses
			// _toMap instead.
			Map<String, String> map = new GGDBObject(cursor.next()).toMap(fields, format, trimNull, trimBlank);
			if (map != null) {
				result.add(map);
			}
		}
		if (closeCursor) {
			cursor.close();
		}
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * 从数据扫描中取第一条记录
	 * @param cursor
	 * @return
	 */
	public static DBObject findOne(final DBCursor cursor) {
		// The cursor is limited to one document, so the loop runs at most once. The result is null
		// when there is no match. The cursor is closed in every case where no exception is thrown.
		cursor.limit(1);
		DBObject result = null;
		while (cursor.hasNext()) {
			result = cursor.next();
		}
		cursor.close();
		return result;
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query) {
		return findOne(collection, query, null, null);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param fields
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final Map<String, String> fields) {
		return findOne(collection, query, null, fields);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project) {
		return findOne(collection, query, project, new HashMap<String, String>());
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param fields
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project, final Map<String, String> fields) {
		return findOne(collection, query, project, null, null, fields, null, false, false);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy
	 * @param fields
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project, final DBObject orderBy, final Map<String, String> fields) {
		return findOne(collection, query, project, orderBy, null, fields, null, false, false);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param fields
	 * @param format 时间格式
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project, final Map<String, String> fields, final String format) {
		return findOne(collection, query, project, null, null, fields, format, false, false);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param fields
	 * @param index
	 * @return
	 * @see {@link #findOne(DBCollection, DBObject, DBObject, DBObject, DBObject, Map, String, boolean, boolean)}
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project, final Map<String, String> fields, final DBObject index) {
		return findOne(collection, query, project, null, index, fields, null, false, false);
	}

	/**
	 * 根据条件查询单个数据对象
	 * @param collection
	 * @param query
	 * @param project
	 * @param orderBy 排序条件
	 * @param index 检索索引
	 * @param fields
	 * @param format 时间格式
	 * @param trimNull 加入字符串null修整
	 * @param trimBlank 加入字符串blank修整
	 * @return
	 */
	public static Map<String, Object> findOne(final DBCollection collection, final DBObject query, final DBObject project, final DBObject orderBy, final DBObject index, final Map<String, String> fields, final String format, boolean trimNull, boolean trimBlank) {
		// Asks find for page 1 with 1 row and a limit of 0. The configured maximum therefore plays
		// no part, and at most one document is read. The cursor is always closed.
		DBCursor cursor = collection.find(query, project).sort(orderBy);
		List<Map<String, Object>> list = find(cursor, true, fields, format, trimNull, trimBlank, 1, 1, 0);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor
	 * @param page
	 * @param rows
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final Integer page, final Integer rows) {
		return find(cursor, new HashMap<String, String>(), page, rows);
	}

	/**
	 * 将查询的数据的映射为Map, 返回所有记录
	 * @param cursor
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor) {
		// page=1 and rows=0 read every document the cursor yields, with no row cap.
		return find(cursor, new HashMap<String, String>(), 1, 0);
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor
	 * @param fields
	 * @param page
	 * @param rows
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final Map<String, String> fields, final Integer page, final Integer rows) {
		return find(cursor, true, fields, null, false, false, page, rows, -1);
	}

	/**
	 * 将查询的数据的映射为Map列表, 不限制最大记录数
	 * @param cursor
	 * @param fields
	 * @param page
	 * @param rows
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> findAll(final DBCursor cursor, final Map<String, String> fields, final Integer page, final Integer rows) {
		// A limit of 0 turns off the api.result.maxSize cap, while page and rows still apply.
		return find(cursor, true, fields, null, false, false, page, rows, 0);
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows) {
		return find(cursor, true, fields, format, page, rows, null);
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor
	 * @param closeCursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows) {
		return find(cursor, closeCursor, fields, format, page, rows, null);
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor
	 * @param closeCursor
	 * @param fields
	 * @param format
	 * @param page
	 * @param rows
	 * @param limit
	 * @return
	 * @see {@link #find(DBCursor, boolean, Map, String, boolean, boolean, Integer, Integer, Integer)}
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, final Integer page, final Integer rows, final Integer limit) {
		return find(cursor, closeCursor, fields, format, false, false, page, rows, limit);
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param cursor 数据扫描
	 * @param closeCursor 是否关闭扫描
	 * @param fields 返回字段
	 * @param format 时间格式
	 * @param trimBlank 加入字符串blank修整
	 * @param trimNull 加入字符串null修整
	 * @param page 页号
	 * @param rows 行数
	 * @param limit 最大限制数
	 */
	public static List<Map<String, Object>> find(final DBCursor cursor, final boolean closeCursor, final Map<String, String> fields, final String format, final boolean trimNull, final boolean trimBlank, final Integer page, final Integer rows, final Integer limit) {
		if (cursor == null) {
			return null;
		}
		Integer _page = page;
		if (_page == null || _page < 1) {
			_page = 1;
		}
		Integer _rows = rows;
		if (_rows == null || _rows < 0) {
			_rows = 20;
		}
		// Paging rules match list: rows=0 reads everything, and a null or negative limit uses
		// api.result.maxSize, which defaults to 2000.
		if (_rows != 0) {
			Integer _limit = limit;
			if (_limit == null || _limit < 0) {
				_limit = GGConfigurer.getInteger("api.result.maxSize", 2000);
			}
			if (_limit > 0 && _rows >= _limit) {
				_rows = _limit;
			}
			if ((_page - 1) * _rows <= 0) {
				cursor.limit(_rows);
			} else {
				cursor.skip((_page - 1) * _rows).limit(_rows);
			}
		}
		List<Map<String, Object>> result = null;
		while (cursor.hasNext()) {
			if (result == null) {
				result = new ArrayList<Map<String,Object>>();
			}
			// toMap works on its own copy of fields, so one map serves every document.
			DBObject dbo = cursor.next();
			Map<String, Object> map = new GGDBObject(dbo).toMap(fields, format, trimNull, trimBlank);
			if (map != null) {
				result.add(map);
			}
		}
		if (closeCursor) {
			cursor.close();
		}
		// Returns null, not an empty list, when nothing matched or every document converted to
		// null.
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * 通过fetcher处理数据扫描
	 * @param cursor
	 * @param fetcher
	 * @return
	 */
	public static <T> T find(final DBCursor cursor, GGDBCursorFetcher<T> fetcher) {
		return find(cursor, null, fetcher);
	}

	/**
	 * 通过fetcher处理数据扫描
	 * @param cursor
	 * @param t
	 * @param fetcher
	 * @return
	 */
	public static <T> T find(final DBCursor cursor, T t, GGDBCursorFetcher<T> fetcher) {
		if (cursor == null) {
			return null;
		}
		// fetcher is called even on an empty cursor, with t as its starting value, and decides what
		// to return. A null cursor returns null without calling the fetcher. The cursor is closed
		// even when the fetcher throws; any exception from close is discarded.
		try {
			return fetcher.fetch(cursor, t);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 将查询的数据的映射为Map列表,可将为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param page
	 * @param rows
	 * @param nullLast
	 * @return
	 */
	public static List<Map<String, Object>> find(final String collectionName, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, final boolean nullLast) {
		return find(collectionName, query, project, sort, field, page, rows, nullLast, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}


	public static <T> List<T> find(final String collectionName, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, final boolean nullLast, GGDBObjectFetcher<T> fetcher) {
		// The named collection is resolved through GGMongoOperator.getGGBusinessCollection. When
		// nullLast is false, field is ignored and only the sort decides order.
		if (nullLast) {
			return findNullLast(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, field, page, rows, fetcher);
		} else {
			return findNullFirst(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, field, page, rows, fetcher);
		}
	}

	/**
	 * 将查询的数据的映射为Map列表,可将为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param page
	 * @param rows
	 * @param nullLast
	 * @return
	 */
	public static List<Map<String, Object>> find(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, final boolean nullLast) {
		return find(collection, query, project, sort, field, page, rows, nullLast, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}


	public static <T> List<T> find(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, final boolean nullLast, GGDBObjectFetcher<T> fetcher) {
		if (nullLast) {
			return findNullLast(collection, query, project, sort, field, page, rows, fetcher);
		} else {
			return findNullFirst(collection, query, project, sort, field, page, rows, fetcher);
		}
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param project
	 * @param sort
	 * @param field
	 * @param page
	 * @param rows
	 * @param fetcher
	 * @return
	 */
	private static <T> List<T> findNullFirst(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, GGDBObjectFetcher<T> fetcher) {
		List<T> result = new ArrayList<T>();
		DBCursor cursor = collection.find(query, project);
		if (sort != null) {
			cursor.sort(sort);
		}
		// page is used unchecked. page=1 skips nothing. page=3 with rows=10 skips 20 and returns
		// at most 10.
		cursor.skip((page - 1) * rows).limit(rows);
		while (cursor.hasNext()) {
			result.add(fetcher.fetch(cursor.next()));
		}
		cursor.close();
		return result;
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param page
	 * @param rows
	 * @param fetcher
	 * @return
	 */
	private static <T> List<T> findNullLast(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int page, final int rows, GGDBObjectFetcher<T> fetcher) {
		// Builds the two parts for null-last ordering. The first part is documents whose field is
		// not null. The second part is documents whose field equals null, which in MongoDB also
		// matches documents where the field is missing.
		return findWithSpecial(collection, query, project, sort, new BasicDBObject(field, new BasicDBObject("$ne", null)), new BasicDBObject(field, null), page, rows, fetcher);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, Object>> findWithSpecial(final String collectionName, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int page, final int rows) {
		return findWithSpecial(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, firstRequire, lastRequire, page, rows);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param page
	 * @param rows
	 * @return
	 */
	public static List<Map<String, Object>> findWithSpecial(final DBCollection collection, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int page, final int rows) {
		return findWithSpecial(collection, query, project, sort, firstRequire, lastRequire, page, rows, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param page
	 * @param rows
	 * @return
	 */
	public static <T> List<T> findWithSpecial(final String collectionName, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int page, final int rows, GGDBObjectFetcher<T> fetcher) {
		return findWithSpecial(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, firstRequire, lastRequire, page, rows, fetcher);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param page
	 * @param rows
	 * @return
	 */
	public static <T> List<T> findWithSpecial(final DBCollection collection, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int page, final int rows, GGDBObjectFetcher<T> fetcher) {
		List<T> result = new ArrayList<T>();
		// The query is merged into the caller's firstRequire and lastRequire objects, so those
		// objects are changed by this call. If the query uses the same key, its value replaces the
		// special condition. When query is null, only the special conditions filter.
		if (query != null) {
			firstRequire.putAll(query);
			lastRequire.putAll(query);
		}
		// This count fixes where the first part ends. If documents are added or removed between
		// the count and the reads, a page can overlap its neighbours or leave a gap.
		long count = collection.count(firstRequire);
		// Two-part paging: every document matching firstRequire is ordered before every document
		// matching lastRequire, and page and rows count across both parts. Example with rows=10
		// and count=25: page 2 (20 <= 25) reads only the first part. Page 3 is the mixed case: it
		// takes the last 5 documents of the first part, then 5 from the second. Page 4 (30 > 25)
		// reads only the second part.
		if (page * rows <= count) {
			DBCursor cursor = collection.find(firstRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip((page - 1) * rows).limit(rows);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		} else if ((page - 1) * rows > count) {
			// Offset into the second part. The first-part documents already passed are subtracted.
			// Example: page=4, rows=10, count=25 gives 30 - 25 = 5.
			int skip = (int) ((page - 1) * rows - count);
			DBCursor cursor = collection.find(lastRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip(skip).limit(rows);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		} else {
			DBCursor cursor = collection.find(firstRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip((page - 1) * rows).limit(rows);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
			// Number of second-part documents needed to fill the page. Example: page=3, rows=10,
			// count=25 gives 30 - 25 = 5. The first part supplied the other 5, so the second part
			// is read from its start with no skip.
			int skip = (int) (page * rows - count);
			cursor = collection.find(lastRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.limit(skip);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		}
		return result;		
	}


	/**
	 * 将查询的数据的映射为Map列表,可将为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param from
	 * @param limit
	 * @param nullLast
	 * @return
	 */
	public static List<Map<String, Object>> find2(final String collectionName, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, final boolean nullLast) {
		return find2(collectionName, query, project, sort, field, from, limit, nullLast, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}


	public static <T> List<T> find2(final String collectionName, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, final boolean nullLast, GGDBObjectFetcher<T> fetcher) {
		if (nullLast) {
			return findNullLast2(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, field, from, limit, fetcher);
		} else {
			return findNullFirst2(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, field, from, limit, fetcher);
		}
	}

	/**
	 * 将查询的数据的映射为Map列表,可将为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param from
	 * @param limit
	 * @param nullLast
	 * @return
	 */
	public static List<Map<String, Object>> find2(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, final boolean nullLast) {
		return find2(collection, query, project, sort, field, from, limit, nullLast, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}


	public static <T> List<T> find2(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, final boolean nullLast, GGDBObjectFetcher<T> fetcher) {
		if (nullLast) {
			return findNullLast2(collection, query, project, sort, field, from, limit, fetcher);
		} else {
			return findNullFirst2(collection, query, project, sort, field, from, limit, fetcher);
		}
	}

	/**
	 * 将查询的数据的映射为Map列表
	 * @param project
	 * @param sort
	 * @param field
	 * @param from
	 * @param limit
	 * @param fetcher
	 * @return
	 */
	private static <T> List<T> findNullFirst2(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, GGDBObjectFetcher<T> fetcher) {
		List<T> result = new ArrayList<T>();
		DBCursor cursor = collection.find(query, project);
		if (sort != null) {
			cursor.sort(sort);
		}
		// from and limit go straight to the cursor without any adjustment.
		cursor.skip(from).limit(limit);
		while (cursor.hasNext()) {
			result.add(fetcher.fetch(cursor.next()));
		}
		cursor.close();
		return result;
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param field
	 * @param from
	 * @param limit
	 * @param fetcher
	 * @return
	 */
	private static <T> List<T> findNullLast2(final DBCollection collection, final DBObject query, final DBObject project, final DBObject sort, final String field, final int from, final int limit, GGDBObjectFetcher<T> fetcher) {
		// Same null-last split as findNullLast, addressed by offset and length instead of page and
		// rows.
		return findWithSpecial2(collection, query, project, sort, new BasicDBObject(field, new BasicDBObject("$ne", null)), new BasicDBObject(field, null), from, limit, fetcher);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param from
	 * @param limit
	 * @return
	 */
	public static List<Map<String, Object>> findWithSpecial2(final String collectionName, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int from, final int limit) {
		return findWithSpecial2(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, firstRequire, lastRequire, from, limit);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param from
	 * @param limit
	 * @return
	 */
	public static List<Map<String, Object>> findWithSpecial2(final DBCollection collection, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int from, final int limit) {
		return findWithSpecial2(collection, query, project, sort, firstRequire, lastRequire, from, limit, new GGDBObjectFetcher<Map<String, Object>>() {
			@Override
			public Map<String, Object> fetch(DBObject o) {
				return o.toMap();
			}});
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param from
	 * @param limit
	 * @return
	 */
	public static <T> List<T> findWithSpecial2(final String collectionName, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int from, final int limit, GGDBObjectFetcher<T> fetcher) {
		return findWithSpecial2(GGMongoOperator.getGGBusinessCollection(collectionName), query, project, sort, firstRequire, lastRequire, from, limit, fetcher);
	}

	/**
	 * 将查询的数据的映射为Map列表,为空的值放在末尾
	 * @param project
	 * @param sort
	 * @param firstRequire 优先
	 * @param lastRequire 最后
	 * @param from
	 * @param limit
	 * @return
	 */
	public static <T> List<T> findWithSpecial2(final DBCollection collection, DBObject query, DBObject project, final DBObject sort, final DBObject firstRequire, final DBObject lastRequire, final int from, final int limit, GGDBObjectFetcher<T> fetcher) {
		List<T> result = new ArrayList<T>();
		// The query is copied into the caller's firstRequire and lastRequire objects, so both are
		// modified by this call.
		if (query != null) {
			firstRequire.putAll(query);
			lastRequire.putAll(query);
		}
		long count = collection.count(firstRequire);
		// Same split as findWithSpecial, but with a raw offset and length instead of page and
		// rows. Example with count=25 and limit=10: from=10 reads only the first part. from=20
		// takes 5 from the first part and 5 from the second. from=30 reads the second part with
		// skip 5. The mixed case also covers from exactly equal to count: nothing comes from the
		// first part, then up to limit documents come from the second.
		if (from + limit <= count) {
			DBCursor cursor = collection.find(firstRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip(from).limit(limit);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		} else if (from > count) {
			// Offset into the second part. Example: from=30 and count=25 give skip 5.
			int skip = (int) (from - count);
			DBCursor cursor = collection.find(lastRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip(skip).limit(limit);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		} else {
			DBCursor cursor = collection.find(firstRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.skip(from).limit(limit);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
			// Number of second-part documents needed to fill the window. Example: from=20,
			// limit=10, count=25 give 5.
			int skip = (int) (from + limit - count);
			cursor = collection.find(lastRequire, project);
			if (sort != null) {
				cursor.sort(sort);
			}
			cursor.limit(skip);
			while (cursor.hasNext()) {
				result.add(fetcher.fetch(cursor.next()));
			}
			cursor.close();
		}
		return result;		
	}

	/**
	 * 将处理的输出映射为Map列表
	 * @param output
	 * @return
	 */
	public List<Map<String, String>> output(final AggregationOutput output) {
		return output(output, null, null, false, false);
	}

	/**
	 * 将处理的输出映射为Map列表
	 * @param output
	 * @param format
	 * @return
	 */
	public List<Map<String, String>> output(final AggregationOutput output, final String format) {
		return output(output, null, format, false, false);
	}

	/**
	 * 将处理的输出映射为Map列表
	 * @param output
	 * @param fields
	 * @return
	 */
	public List<Map<String, String>> output(final AggregationOutput output, final Map<String, String> fields) {
		return output(output, fields, null, false, false);
	}

	/**
	 * 将处理的输出映射为Map列表
	 * @param output
	 * @param fields
	 * @param format
	 * @return
	 */
	public List<Map<String, String>> output(final AggregationOutput output, final Map<String, String> fields, final String format) {
		return output(output, fields, format, false, false);
	}

	/**
	 * 将处理的输出映射为Map列表
	 * @param output
	 * @param fields
	 * @param format
	 * @param trimNull
	 * @param trimBlank
	 * @return
	 */
	public List<Map<String, String>> output(final AggregationOutput output, final Map<String, String> fields, final String format, boolean trimNull, boolean trimBlank) {
		// The result is null when the aggregation produced no documents. It can be an empty list
		// if every document converted to null.
		List<Map<String, String>> result = null;
		Iterator<DBObject> iterator = output.results().iterator();
		while (iterator.hasNext()) {
			if (result == null) {
				result = new ArrayList<Map<String,String>>();
			}
			Map<String, String> map = new GGDBObject(iterator.next())._toMap(fields, format, trimNull, trimBlank);
			if (map != null) {
				result.add(map);
			}
		}
		return result;
	}

	/**
	 * 将处理的输出映射为Map
	 * @param output
	 * @return
	 */
	public Map<String, String> outputOne(final AggregationOutput output) {
		return outputOne(output, null, null, false, false);
	}

	/**
	 * 将处理的输出映射为Map
	 * @param output
	 * @param fields
	 * @return
	 */
	public Map<String, String> outputOne(final AggregationOutput output, final Map<String, String> fields) {
		return outputOne(output, fields, null, false, false);
	}

	/**
	 * 将处理的输出映射为Map
	 * @param output
	 * @param format
	 * @return
	 */
	public Map<String, String> outputOne(final AggregationOutput output, final String format) {
		return outputOne(output, null, format, false, false);
	}

	/**
	 * 将处理的输出映射为Map
	 * @param output
	 * @param fields
	 * @param format
	 * @return
	 */
	public Map<String, String> outputOne(final AggregationOutput output, final Map<String, String> fields, final String format) {
		return outputOne(output, fields, format, false, false);
	}

	/**
	 * 将处理的输出映射为Map
	 * @param output
	 * @param fields
	 * @param format
	 * @param trimNull
	 * @param trimBlank
	 * @return
	 */
	public Map<String, String> outputOne(final AggregationOutput output, final Map<String, String> fields, final String format, final boolean trimNull, final boolean trimBlank) {
		// Only the first aggregation result is converted. The rest are not read.
		Iterator<DBObject> iterator = output.results().iterator();
		if (iterator.hasNext()) {
			return new GGDBObject(iterator.next())._toMap(fields, format, trimNull, trimBlank);
		}
		return null;
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query) {
		// Passes -1, so the count is capped at the configured maximum.
		return count(collection, query, new BasicDBObject("_id", 1), null, -1);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param maxCount
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, int maxCount) {
		return count(collection, query, new BasicDBObject("_id", 1), null, maxCount);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param indexName
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, String indexName) {
		// Routes to the cursor-based count, whose configured default is 100000.
		return count(collection, query, new BasicDBObject("_id", 1), -1, indexName);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param index
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, DBObject index) {
		return count(collection, query, new BasicDBObject("_id", 1), index, -1);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param fields
	 * @param indexName
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, DBObject fields, String indexName) {
		return count(collection, query, fields, -1, indexName);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param fields
	 * @param index
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, DBObject fields, DBObject index) {
		return count(collection, query, fields, index, -1);
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param fields
	 * @param maxCount
	 * @param indexName
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, DBObject fields, final int maxCount, String indexName) {
		// A negative maxCount uses api.result.maxSize with a default of 100000. This differs from
		// the 2000 default in the other methods. A maxCount of 0 leaves the count uncapped. The
		// cursor's count ignores its limit, so the count is capped here. The cursor is closed
		// after counting.
		int _maxCount = maxCount;
		if (_maxCount < 0) {
			_maxCount = GGConfigurer.getInteger("api.result.maxSize", 100000);
		}
		DBCursor cursor = collection.find(query, fields);
		if (_maxCount > 0) {
			cursor.limit(_maxCount);
		}
		long size = cursor.count();
		cursor.close();
		return _maxCount > 0 ? Math.min(size, _maxCount) : size;
	}

	/**
	 * 统计查询数据量
	 * @param collection
	 * @param query
	 * @param fields
	 * @param index
	 * @param maxCount
	 * @return
	 */
	public static long count(final DBCollection collection, final DBObject query, DBObject fields, DBObject index, final int maxCount) {
		// The full match count comes from collection.count. It is capped at maxCount, or at
		// api.result.maxSize (default 2000) when maxCount is negative. A maxCount of 0 returns the
		// uncapped count.
		long size = collection.count(query);
		int _maxCount = maxCount;
		if (_maxCount < 0) {
			_maxCount = GGConfigurer.getInteger("api.result.maxSize", 2000);
		}
		if (_maxCount > 0 && size > _maxCount) {
			size = _maxCount;
		}
		return size;
	}

}
