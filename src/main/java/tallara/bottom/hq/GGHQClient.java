/*
 * Reads string values from a Redis server through the pool held by GGHQConnectionManager. Each
 * call borrows one connection and closes it in a finally block, which returns it to the pool. A
 * null key, a missing pool and any failure are all logged or turned into null, so callers cannot
 * tell a missing key from an unavailable server.
 */
package tallara.bottom.hq;

import tallara.bottom.log.GGLogger;
import tallara.bottom.util.GGJson;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;

public class GGHQClient {

    /**
     * Returns null for a null type or a blank stored value; otherwise the string read by get is
     * handed to GGJson.toMap.
     */
    public static <T> Map<String, T> getMap(String key, Class<T> type) {
        if (type == null) {
            return null;
        }
        String value = get(key);
        if (StringUtils.isNotBlank(value)) {
            return GGJson.toMap(value, type);
        }
        return null;
    }

    public static String get(String key) {
        if (key == null) {
            return null;
        }
        Jedis connection = null;
        String result = null;
        try {
            connection = getConnection();
            if (connection == null) {
                return null;
            }
            result = connection.get(key);
        } catch (Exception e) {
            GGLogger.error(e, "GGHQ get异常");
        } finally {
            returnResource(connection);
        }
        return result;
    }

    public static List<String> mget(String... key) {
        if (key == null) {
            return null;
        }
        Jedis connection = null;
        List<String> result = null;
        try {
            connection = getConnection();
            if (connection == null) {
                return null;
            }
            result = connection.mget(key);
        } catch (Exception e) {
            GGLogger.error(e, "GGHQ mget异常");
        } finally {
            returnResource(connection);
        }
        return result;
    }

    /**
     * When the pool is exhausted or failing, the manager throws; catching that here turns it into
     * a null connection, and the public methods then return null.
     */
    private static Jedis getConnection() {
        try {
            return GGHQConnectionManager.connectionPool.getConnection();
        } catch (Exception e) {
            GGLogger.error("GGHQ获取连接异常");
            return null;
        }
    }

    private static void returnResource(Jedis connection) {
        if (connection != null) {
            connection.close();
        }
    }
}
