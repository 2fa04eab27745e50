package tallara.bottom.store.cache;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;
import tallara.bottom.util.GGJson;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisCluster;

/**
 * <p>分布式缓存 基于Redis</p>
 */
public class GGCache {

    private static final String GGCACHE_SPACE = "os_ggcache";

    public static Integer getInteger(String businessCode, String key) {
        return get(businessCode, key, Integer.class);
    }

    public static Long getLong(String businessCode, String key) {
        return get(businessCode, key, Long.class);
    }

    public static Float getFloat(String businessCode, String key) {
        return get(businessCode, key, Float.class);
    }

    public static Double getDouble(String businessCode, String key) {
        return get(businessCode, key, Double.class);
    }

    public static Boolean getBoolean(String businessCode, String key) {
        return get(businessCode, key, Boolean.class);
    }

    public static String get(String businessCode, String key) {
        return get(businessCode, key, String.class);
    }

    /**
     * 按List解析缓存的值，解析失败返回null
     *
     * @param businessCode
     * @param key
     * @return
     */
    public static List getList(String businessCode, String key) {
        return get(businessCode, key, List.class);
    }

    public static List<Map<String, Object>> getListMap(String businessCode, String key) {
        try {
            String value = outputRawValue(businessCode, key);
            if (!StringUtils.isNotBlank(value)) {
                return null;
            } else {
                try {
                    return GGJson.toListMap(value);
                } catch (Exception e) {//List<Map<String, Object>> vs List<String> ? 有可能类型不一致，这里非常危险
                    GGLogger.warn(e, "GGCache get(%s, %s, class) exception", businessCode, key);
                    return null;
                }
            }
        } catch (Exception e) {
            GGLogger.warn(e, "GGCache get(%s, %s) exception", businessCode, key);
            return null;
        }
    }

    public static <T> List<T> getList(String businessCode, String key, Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        String value = outputRawValue(businessCode, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                return GGJson.toList(value, clazz);
            } catch (Exception e) {//List<Map<String, Object>> vs List<String> ? 有可能类型不一致，这里非常危险
                GGLogger.warn(e, "GGCache get(%s, %s, class) exception", businessCode, key);
                return null;
            }
        } else {
            return null;
        }
    }

    public static Map<String, Object> getMap(String businessCode, String key) {
        try {
            String value = outputRawValue(businessCode, key);
            if (!StringUtils.isNotBlank(value)) {
                return null;
            } else {
                try {
                    return GGJson.toMap(value);
                } catch (Exception e) {//Map<String, Object> vs List<String> ? 有可能类型不一致，这里非常危险
                    GGLogger.warn(e, "GGCache get(%s, %s, class) exception", businessCode, key);
                    return null;
                }
            }
        } catch (Exception e) {
            GGLogger.warn(e, "GGCache get(%s, %s) exception", businessCode, key);
            return null;
        }
    }

    public static <T> Map<String, T> getMap(String businessCode, String key, Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        String value = outputRawValue(businessCode, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                return GGJson.toMap(value, clazz);
            } catch (Exception e) {//Map<String, String> vs List<String> ? 有可能类型不一致，这里非常危险
                GGLogger.warn(e, "GGCache get(%s, %s, class) exception", businessCode, key);
                return null;
            }
        } else {
            return null;
        }
    }

    public static <T> T get(String businessCode, String key, Class<T> clazz) {
        String value = outputRawValue(businessCode, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                return GGJson.parse(value, clazz);
            } catch (Exception e) {//XXX vs xxx ? 有可能类型不一致，这里非常危险
                GGLogger.warn(e, "GGCache get(%s, %s, class) exception", businessCode, key);
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * @return Redis的回复；值为空、缓存没有开启或异常时返回null
     */
    public static String set(String businessCode, String key, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        String realKey = getKey(businessCode, key);
        if (realKey == null) {
            return null;
        }
        String v = inputValue(value);
        String result = null;
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return null;
            }
            result = jedis.set(realKey, v);
        } catch (Exception e) {
            GGLogger.error(e, "cache set exception");
        }
        return result;
    }


    public static String setex(String businessCode, String key, int seconds, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        String realKey = getKey(businessCode, key);
        if (realKey == null) {
            return null;
        }
        String v = inputValue(value);
        String result = null;
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return null;
            }
            result = jedis.setex(realKey, seconds, v);
        } catch (Exception e) {
            GGLogger.error(e, "cache setex exception");
        }
        return result;
    }

    /**
     * @return 1插入成功，0插入失败（已经存在了）；值为空、缓存没有开启或异常时返回null
     */
    public static Long setnx(String businessCode, String key, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        String realKey = getKey(businessCode, key);
        if (realKey == null) {
            return null;
        }
        String v = inputValue(value);
        Long result = null;
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return null;
            }
            result = jedis.setnx(realKey, v);
        } catch (Exception e) {
            GGLogger.error(e, "cache setnx exception");
        }
        return result;
    }

    public static Long del(String businessCode, String... key) {
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return null;
            }
            long result = 0;
            for (String k : key) {
                String realKey = getKey(businessCode, k);
                if (realKey == null) {
                    continue;
                }
                result += jedis.del(realKey);
            }
            return result;
        } catch (Exception e) {
            GGLogger.error(e, "cache del exception");
        }
        return null;
    }

    private static String getKey(String businessCode, String key) {
        if (isClosed(key)) {
            GGLogger.info("缓存没有开启");
            return null;
        }
        if (!GGConfigurer.getBoolean("ggcache", true)) {
            GGLogger.info("缓存没有开启");
            return null;
        }
        if (StringUtils.isBlank(key)) {
            throw new RuntimeException("The key can not be null");
        }
        if (StringUtils.isBlank(businessCode)) {
            throw new RuntimeException("The businessCode can not be null");
        }
        if (businessCode.length() != 8 || businessCode.startsWith("0")) {
            throw new RuntimeException("The businessCode is wrong");
        }
        try {
            Integer.parseInt(businessCode);
        } catch (RuntimeException e) {
            throw new RuntimeException("The businessCode is wrong");
        }
        return businessCode + "_" + key;
    }

    /**
     * 10000000_ggcacheclosed = true，缓存失效
     */
    private static boolean isClosed(String key) {
        if ("ggcacheclosed".equals(key)) {
            return false;
        }
        String realKey = "10000000_ggcacheclosed";
        String result = null;
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return true;
            }
            result = jedis.get(realKey);
        } catch (Exception e) {
            GGLogger.error(e, "cache get exception");
        }
        try {
            return Boolean.parseBoolean(result);
        } catch (RuntimeException e) {
            GGLogger.warn(e, "缓存开关解析异常");
            return false;
        }
    }

    private static String inputValue(Object value) {
        return GGJson.toJsonString(value);
    }

    public static String outputRawValue(String businessCode, String key) {
        String realKey = getKey(businessCode, key);
        if (realKey == null) {
            return null;
        }
        try {
            JedisCluster jedis = getConnection();
            if (jedis == null) {
                return null;
            }
            return jedis.get(realKey);
        } catch (Exception e) {
            GGLogger.error(e, "cache get exception");
        }
        return null;
    }

    private static JedisCluster getConnection() {
        return GGCacheConnectionManager.connectionPool.getConnection();
    }
}
