package tallara.bottom.store.cache;

import tallara.bottom.log.GGLogger;

import java.io.IOException;

import redis.clients.jedis.JedisCluster;

/**
 * <p>库连接池</p>
 */
public enum GGCacheConnectionManager {

    connectionPool;

    private JedisCluster jedisCluster = null;

    void initCachePool(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;

    }

    public JedisCluster getConnection() {
        return jedisCluster;
    }

    void destory() {
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
            } catch (IOException e) {
                GGLogger.error(e, "关闭缓存连接异常");
            }
        }

    }
}
