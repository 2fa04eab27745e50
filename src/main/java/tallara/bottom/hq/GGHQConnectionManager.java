/*
 * Enum singleton holding the one JedisPool that GGHQPlugin installs at startup and destroys at
 * shutdown, and from which GGHQClient borrows connections.
 */
package tallara.bottom.hq;

import tallara.bottom.log.GGLogger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public enum GGHQConnectionManager {

    connectionPool;

    JedisPool redisPool = null;

    /**
     * Init the Jedis connection pool.
     */
    void initCachePool(JedisPool redisPoolParam, String redisUrl) {
        // A null argument clears any pool already set, after which getConnection returns null.
        if (redisPoolParam == null) {
            if (redisPool != null) {
                redisPool = null;
            }
        } else {
            redisPool = redisPoolParam;
        }
    }

    /**
     * For redis service.
     */
    public Jedis getConnection() {
        if (redisPool != null) {
            try {
                // Borrow errors are logged and rethrown, and GGHQClient turns them into null.
                return redisPool.getResource();
            } catch (RuntimeException e) {
                GGLogger.info(e, "获取行情连接资源异常");
                throw e;
            }
        } else {
            GGLogger.error("没有行情连接可用");
            return null;
        }
    }

    /**
     * Destroy the current connection pool
     */
    void destory() {
        if (redisPool != null) {
            redisPool.destroy();
        }
    }

}
