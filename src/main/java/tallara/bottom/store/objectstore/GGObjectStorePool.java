/*
 * Single-instance holder for the Redis pool chosen by GGObjectStorePlugin: initCachePool sets it
 * at start, destory tears it down at stop, and callers borrow Jedis connections through
 * getConnection in between. The sentinel flag decides which of the two pool fields every call
 * uses.
 */
package tallara.bottom.store.objectstore;

import tallara.bottom.log.GGLogger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;

public enum GGObjectStorePool {

	pool;
	
	private boolean sentinel = false;
	private JedisPool redisPool = null;
	private JedisSentinelPool redisSentinelPool = null;
	private String redisUrl = null;
	
	/**
	 * Package-private so that only the plugin in this package sets the fields; all four are
	 * replaced together.
	 */
	void initCachePool(boolean sentinel, JedisPool redisPool, JedisSentinelPool redisSentinelPool, String redisUrl) {
		this.sentinel = sentinel;
		this.redisPool = redisPool;
		this.redisSentinelPool = redisSentinelPool;
		this.redisUrl = redisUrl;
	}
	
	/**
	 * Throws a RuntimeException when the pool for the current mode is null, whether never
	 * initialized or already destroyed; a failed borrow is logged with redisUrl and rethrown.
	 */
	public Jedis getConnection() {
		if (sentinel) {
			if (redisSentinelPool == null) {
				throw new RuntimeException("对象存储连接失败");
			} else if (redisSentinelPool != null) {
				try {
					return redisSentinelPool.getResource();
				} catch (RuntimeException e) {
					GGLogger.error(e, "对象存储（" + redisUrl + "）连接失败");
					throw e;
				}
			} else {
				GGLogger.error("没有对象存储连接可用");
				return null;
			}
		} else {
			if (redisPool == null) {
				throw new RuntimeException("对象存储连接失败");
			} else if (redisPool != null) {
				try {
					return redisPool.getResource();
				} catch (RuntimeException e) {
					GGLogger.error(e, "对象存储（" + redisUrl + "）连接失败");
					throw e;
				}
			} else {
				GGLogger.error("没有对象存储连接可用");
				return null;
			}
		}
	}
	
	/**
	 * Destroys and nulls only the pool for the current mode, so any later getConnection throws; a
	 * second call does nothing further.
	 */
	void destory() {
		if (sentinel) {
			if (redisSentinelPool != null) {
				redisSentinelPool.destroy();
			}
			redisSentinelPool = null;
		} else {
			if (redisPool != null) {
				redisPool.destroy();
			}
			redisPool = null;
		}
	}

}
