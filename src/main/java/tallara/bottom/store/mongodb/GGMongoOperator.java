/*
 * Resolves logical database names to MongoDB databases through configuration and hands out
 * collections wrapped in DBCollection. A name N uses the client registered in GGMongoClients under
 * the ggmongodb.N.seeds setting and the database named by ggmongodb.N.name. A blank name, or one
 * without its own seeds setting, falls back to the business client. Wrapping a collection also
 * checks sys_shard_table, and newId draws sequential Long ids from per-collection counter
 * documents in gg_ids.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class GGMongoOperator {
	/**
	 * 获取MongoClient
	 * 
	 * @return
	 */
	private static MongoClient getClient() {
		return GGMongoClients.pool.getClient(GGConfigurer.get("ggmongodb.business.seeds"));
	}

	/**
	 * For example, if monitor has a name setting but no seeds setting, getDB("monitor") opens the
	 * monitor database name on the business cluster.
	 */
	private static MongoClient getClient(String db) {
		if (StringUtils.isNotBlank(db) && GGConfigurer.containsKey("ggmongodb." + db + ".seeds")) {
			return GGMongoClients.pool.getClient(GGConfigurer.get("ggmongodb." + db + ".seeds"));
		}
		return getClient();
	}

	/**
	 * 获取DB对象
	 * 
	 * @return
	 */
	private static MongoDatabase getDB() {
		MongoClient client = getClient();
		// Returns null instead of failing when the pool has no client for the business seeds, such
		// as before initPool or after destory.
		if (client == null)
			return null;
		return client.getDatabase(GGConfigurer.get("ggmongodb.business.name"));
	}

	static MongoDatabase getDB(String dbName) {
		if (StringUtils.isBlank(dbName))
			return getDB();
		MongoClient client = getClient(dbName);
		if (client == null)
			return null;
		// A failure to open the database is logged with the configured seeds and name, then
		// rethrown unchanged.
		try {
			return client.getDatabase(GGConfigurer.get("ggmongodb." + dbName + ".name"));
		} catch (RuntimeException e) {
			GGLogger.error(e, "获取" + GGConfigurer.get("ggmongodb." + dbName + ".seeds") + "的DB:"
					+ GGConfigurer.get("ggmongodb." + dbName + ".name") + "异常");
			throw e;
		}
	}

	/**
	 * 列出所有集
	 * 
	 * @return
	 */
	public static Set<String> listCollectionNames() {
		return listCollectionNames(null);
	}

	public static Set<String> listCollectionNames(String dbName) {
		// A null name resolves to the business database, and the cursor is closed in finally even
		// if iteration fails.
		MongoCursor<String> cursor = getDB(dbName).listCollectionNames().iterator();
		Set<String> names = new HashSet<>();
		try {
			while (cursor.hasNext())
				names.add(cursor.next());
		} finally {
			cursor.close();
		}
		return names;
	}

	public static DBCollection getDBCollection(String dbCollection) {
		// Resolves the same database as a blank name would, but through the ggmongodb.business
		// settings.
		return getDBCollection("business", dbCollection);
	}

	/**
	 * 发现MongoDB集
	 * 
	 * @param dbCollection
	 * @return
	 */
	public static DBCollection getDBCollection(String dbName, String dbCollection) {
		// Returns null when no client is available. The shard lookup runs again on every call, so
		// changes to sys_shard_table apply to the next wrapper.
		MongoDatabase db = getDB(dbName);
		if (db == null)
			return null;
		try {
			// 如果是分片表就设置获取全部
			return new DBCollection(db, db.getCollection(dbCollection), isShard(db, dbCollection));
		} catch (RuntimeException e) {
			GGLogger.error(e,
					"获取" + GGConfigurer.get("ggmongodb." + dbName + ".seeds") + "的"
							+ GGConfigurer.get("ggmongodb." + dbName + ".name")
							+ "的MongoDB集" + dbCollection + "异常");
			throw e;
		}
	}

	/**
	 * 获取GG业务库DB
	 * 
	 * @return
	 */
	public static MongoDatabase getGGBusinessDB(String db) {
		return getDB(db);
	}

	public static MongoDatabase getGGBusinessDB() {
		return getDB("business");
	}

	/**
	 * 获取GG业务库集合
	 * 
	 * @param collectionName
	 *            集合名
	 * @return
	 */
	public static DBCollection getGGBusinessCollection(String db, String collectionName) {
		return getDBCollection(db, collectionName);
	}

	public static DBCollection getGGBusinessCollection(String collectionName) {
		return getDBCollection(collectionName);
	}

	/**
	 * 获取GG业务库DB，用户名和密码不再使用
	 * 
	 * @return
	 */
	@Deprecated
	public static MongoDatabase getGGBusinessDB(String db, String userName, String password) {
		return getDB(db);
	}

	/**
	 * 获取GG业务库集合，用户名和密码不再使用
	 * 
	 * @param collectionName
	 *            集合名
	 * @return
	 */
	@Deprecated
	public static DBCollection getGGBusinessCollection(String db, String userName, String password,
			String collectionName) {
		return getGGBusinessCollection(db, collectionName);
	}

	/**
	 * 获取GG监控库DB
	 * 
	 * @return
	 */
	public static MongoDatabase getGGMonitorDB() {
		return getDB("monitor");
	}

	/**
	 * 获取GG监控库集合
	 * 
	 * @param collectionName
	 *            集合名
	 * @return
	 */
	public static DBCollection getGGMonitorCollection(String collectionName) {
		return getGGBusinessCollection("monitor", collectionName);
	}

	/**
	 * 获取GG系统库DB
	 * 
	 * @return
	 */
	public static MongoDatabase getGGSystemDB() {
		return getDB("system");
	}

	/**
	 * 获取GG系统库集合
	 * 
	 * @param collectionName
	 *            集合名
	 * @return
	 */
	public static DBCollection getGGSystemCollection(String collectionName) {
		return getGGBusinessCollection("system", collectionName);
	}

	/**
	 * 创建BasicDBObject对象
	 * 
	 * @param dbCollection
	 * @return 带新_id的BasicDBObject
	 */
	public static BasicDBObject newDBObject(DBCollection dbCollection) {
		// The new document carries only an _id taken from the collection's counter in gg_ids.
		if (dbCollection == null) {
			return null;
		}
		return new BasicDBObject("_id", newId(dbCollection));
	}

	/**
	 * 获取新的ID
	 * 
	 * @param collection
	 * @return
	 */
	public static Long newId(DBCollection collection) {
		return newId(collection.getDB(), collection.getName());
	}

	/**
	 * 获取新的ID
	 * 
	 * @param collectionName
	 * @return
	 */
	public static Long newId(String collectionName) {
		// Counters for this overload always live in the business database.
		return newId(getDB("business"), collectionName);
	}

	/**
	 * 在db的gg_ids中为collectionName取下一个ID
	 */
	private static Long newId(MongoDatabase db, String collectionName) {
		DBCollection ids = new DBCollection(db, db.getCollection("gg_ids"), false);

		// 用findAndModify的方式即可串行操作
		DBObject id = ids.findAndModify(new BasicDBObject("name", collectionName),
				new BasicDBObject("$inc", new BasicDBObject("id", 1L)));
		// The starting document is upserted with the name as its _id, so callers that both find
		// no counter leave one counter document.
		if (id == null) { // 初始插入数
			// $setOnInsert writes name and id only when the upsert actually inserts, so a counter
			// created concurrently is left unchanged. The increment is then retried, leaving a
			// stored id of 2 after the first call for a new name.
			ids.update(new BasicDBObject("_id", collectionName), new BasicDBObject("$setOnInsert",
					new BasicDBObject("name", collectionName).append("id", 1L)), true, false);
			id = ids.findAndModify(new BasicDBObject("name", collectionName),
					new BasicDBObject("$inc", new BasicDBObject("id", 1L)));
		}
		// Parsing through toString accepts the counter whether it is stored as a 32-bit or 64-bit
		// number.
		return Long.valueOf(id.get("id").toString());
	}

	/**
	 * 判断是否是分片集
	 * 
	 * @param db
	 * @param dbCollection
	 * @return
	 */
	private static boolean isShard(MongoDatabase db, String dbCollection) {
		// A collection counts as sharded when sys_shard_table holds a document whose _id is the
		// collection name; only existence is checked.
		MongoCollection<Document> col = db.getCollection("sys_shard_table");
		FindIterable<Document> fi = col.find(Filters.eq("_id", dbCollection));
		MongoCursor<Document> cursor = fi.iterator();
		boolean isShard = false;
		if (cursor.hasNext())
			isShard = true;
		cursor.close();
		return isShard;
	}
}
