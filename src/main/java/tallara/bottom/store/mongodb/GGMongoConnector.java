package tallara.bottom.store.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import tallara.bottom.alarm.GGAlarmChannel;
import tallara.bottom.log.GGLogger;

import org.apache.commons.lang3.StringUtils;

public class GGMongoConnector {
	/**
	 * 获取一个Mongodb客户端连接
	 * @param seeds
	 *            mongodb连接地址
	 */
	private static MongoClient getClient(String seeds) {
		return GGMongoClients.pool.getClient(seeds);
	}
	/**
	 * 获取MongoDB数据库
	 * @param seeds
	 *            mongodb连接地址
	 * @param dbName
	 *            数据库名称
	 * @return DB 连接
	 * @throws Exception
	 */
	public static DB getDB(String seeds, String dbName, String username, String password) throws Exception {
		if (StringUtils.isBlank(seeds))
			throw new Exception("获取MongoDB数据库，数据库地址不能为空");
		if (StringUtils.isBlank(dbName))
			throw new Exception("获取MongoDB数据库，数据库名称不能为空");

		MongoClient client = getClient(seeds);
		// A missing pooled client gives null rather than an exception, so callers must check for
		// null.
		if (client == null)
			return null;

		try {
			return client.getDB(dbName);
		} catch (RuntimeException e) {
			GGLogger.error(e, "获取%s的DB:%s异常", seeds, dbName);
			GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "MongoDB数据库（"+seeds+"/"+dbName+"）连接失败 ");
			throw e;
		}
	}

	/**
	 * 获取MongoDB集合
	 * @param seeds
	 *            mongodb连接地址
	 * @param dbName
	 *            数据库名称
	 * @param dbCollection
	 *            集合名称
	 * @return DBCollection 集合
	 * @throws Exception
	 */
	public static DBCollection getDBCollection(String seeds, String dbName, String username, String password, String dbCollection)
			throws Exception {
		if (StringUtils.isBlank(dbCollection))
			throw new Exception("获取MongoDB集合，集合名称不能为空");

		// A null DB is passed on as null before any collection is looked up.
		DB db = getDB(seeds, dbName, username, password);
		if (db == null)
			return null;

		try {
			return db.getCollection(dbCollection);
		} catch (RuntimeException e) {
			GGLogger.error(e, "获取%s的%s的MongoDB集合%s异常", seeds, dbName, dbCollection);
			GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "MongoDB数据库（"+seeds+"/"+dbName+"/"+dbCollection+"）连接失败 ");
			throw e;
		}
	}

	/**
	 * 获取当前ID
	 * 
	 * @param db
	 *            MongoDB数据库
	 * @param collectionName
	 *            MongoDB集合名称
	 * @return id
	 * @throws Exception
	 */
	public static Long getCurrentId(DB db, String collectionName) throws Exception {
		if (db == null)
			throw new Exception("获取当前最大ID，DB不能为空");
		if (StringUtils.isBlank(collectionName))
			throw new Exception("获取当前最大ID，MongoDB集合不能为空");

		DBCollection ids = db.getCollection("gg_ids");
		DBObject id = ids.findAndModify(new BasicDBObject("name", collectionName),
				new BasicDBObject("$inc", new BasicDBObject("id", 1L)));
		// A null result means no counter document exists yet for this collection name in gg_ids.
		if (id == null) {
			ids.update(new BasicDBObject("_id", collectionName), new BasicDBObject("$setOnInsert",
					new BasicDBObject("name", collectionName).append("id", 1L)), true, false);
			id = ids.findAndModify(new BasicDBObject("name", collectionName),
					new BasicDBObject("$inc", new BasicDBObject("id", 1L)));
		}

		// findAndModify without returnNew yields the document as it was before $inc, so each call
		// returns the stored value and leaves it one higher. On a first call the counter is
		// upserted as 1, the retry returns 1 and stores 2, so the sequence starts at 1.
		return Long.valueOf(id.get("id").toString());
	}
}
