/*
 * Reads the ggobjectstore.* configuration at application start and builds one Redis connection
 * pool, then hands it to the GGObjectStorePool singleton; at stop it asks that singleton to
 * destroy the pool. If a master name is configured, every consecutively numbered URL is gathered
 * into a Jedis sentinel pool; otherwise URL 1, given as "host:port", becomes a single-host
 * JedisPool. The two helper classes build the same pool configuration from the same keys and
 * defaults, so any pool setting applies in either mode.
 */
package tallara.bottom.store.objectstore;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import play.PlayPlugin;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class GGObjectStorePlugin extends PlayPlugin {

	
	@Override
	public void onApplicationStart() {
		
		// 1-based index into the ggobjectstore.<n>.url keys; the scan below stops at the first
		// gap, so with keys 1, 2 and 4 only 1 and 2 are used.
		int nb = 1;
		
		boolean sentinel = false;
		JedisPool redisPool = null;
		JedisSentinelPool redisSentinelPool = null;
		String redisUrl = null;
		// Without ggobjectstore.1.url nothing is initialized, the singleton keeps its null pools,
		// and GGObjectStorePool.getConnection throws.
		if (GGConfigurer.containsKey("ggobjectstore.1.url")) {
			// The presence of a master name alone selects sentinel mode.
			if (GGConfigurer.containsKey("ggobjectstore.masterName")) {
				sentinel = true;
				// A HashSet collapses duplicate URLs and does not keep their configured order.
				Set<String> urls = new HashSet<String>();
				while (GGConfigurer.containsKey("ggobjectstore." + nb + ".url")) {
					urls.add(GGConfigurer.get("ggobjectstore." + nb + ".url"));
					nb++;
				}
				SentinelConnectionInfo redisConnInfo = new SentinelConnectionInfo(GGConfigurer.get("ggobjectstore.masterName"), urls, GGConfigurer.get("ggobjectstore.password"));
				redisSentinelPool = redisConnInfo.getConnectionPool();
				// The set's toString, for example "[h1:26379, h2:26379]", is kept only for log and
				// error messages.
				redisUrl = urls.toString();
				GGLogger.info("Connecting to sentinel ggobjectstore with " + redisUrl);
			} else if (GGConfigurer.containsKey("ggobjectstore." + nb + ".url")) {
				ConnectionInfo redisConnInfo = new ConnectionInfo(GGConfigurer.get("ggobjectstore." + nb + ".url"), GGConfigurer.get("ggobjectstore.password"));
				redisPool = redisConnInfo.getConnectionPool();
				redisUrl = GGConfigurer.get("ggobjectstore." + nb + ".url");
				GGLogger.info("Connecting to ggobjectstore with " + redisUrl);
				nb++;
			}
			// Each branch fills exactly one of the two pools, and the sentinel flag tells the
			// singleton which one getConnection should borrow from.
			GGObjectStorePool.pool.initCachePool(sentinel, redisPool, redisSentinelPool, redisUrl);
		}
	}

	@Override
	public void onApplicationStop() {
		// Runs even if start initialized nothing; the singleton then only nulls its pool field.
		GGObjectStorePool.pool.destory();
	}

	
	/**
	 * Holds the settings for sentinel mode: a master name, the set of sentinel "host:port"
	 * addresses, and an optional password.
	 */
	private static class SentinelConnectionInfo {
		private final Set<String> urls;
		private final String masterName;
		private final String password;

		SentinelConnectionInfo(String masterName, Set<String> urls, String password) {
			this.masterName = masterName;
			this.urls = urls;
			this.password = password;
		}
		
		/**
		 * A blank password (null, empty or whitespace) selects the constructor without
		 * authentication.
		 */
		JedisSentinelPool getConnectionPool() {
			
			// The timeout is in milliseconds and defaults to 2000.
			int timeout = GGConfigurer.getInteger("ggobjectstore.timeout", 2000);
			if (StringUtils.isNotBlank(password)) {
				return new JedisSentinelPool(masterName, urls, initJedisPoolConfig(), timeout, password);
			} else {
				return new JedisSentinelPool(masterName, urls, initJedisPoolConfig(), timeout);
			}
			
		}
		
		/**
		 * Every key is read again from GGConfigurer on each call, so the pool reflects the
		 * configuration as it is at the moment it is built.
		 */
		JedisPoolConfig initJedisPoolConfig() {
			
			JedisPoolConfig config = new JedisPoolConfig();
			
			// The total falls back to the older maxActive key and then to 4; with only maxActive=8
			// set, the limit is 8.
			config.setMaxTotal(GGConfigurer.getInteger("ggobjectstore.maxTotal", 
					GGConfigurer.getInteger("ggobjectstore.maxActive", 4)));
			config.setMaxIdle(GGConfigurer.getInteger("ggobjectstore.maxIdle", 4));
			config.setMinIdle(GGConfigurer.getInteger("ggobjectstore.minIdle", 1));
			
			// Same fallback chain: maxWaitMillis, then maxWait, then 500 ms.
			config.setMaxWaitMillis(GGConfigurer.getLong("ggobjectstore.maxWaitMillis", GGConfigurer.getLong("ggobjectstore.maxWait", 500L)));
			
			config.setLifo(GGConfigurer.getBoolean("ggobjectstore.lifo", true));
			// With the default of true, connections are validated when created, borrowed, returned
			// and while idle.
			config.setTestOnCreate(GGConfigurer.getBoolean("ggobjectstore.testOnCreate", true));
			config.setTestOnBorrow(GGConfigurer.getBoolean("ggobjectstore.testOnBorrow", true));
			config.setTestOnReturn(GGConfigurer.getBoolean("ggobjectstore.testOnReturn", true));
			config.setTestWhileIdle(GGConfigurer.getBoolean("ggobjectstore.testWhileIdle", true));
			// With the default of false, a borrow fails at once when all maxTotal connections are
			// in use, instead of waiting up to maxWaitMillis.
			config.setBlockWhenExhausted(GGConfigurer.getBoolean("ggobjectstore.blockWhenExhausted", false));
			
			config.setFairness(GGConfigurer.getBoolean("ggobjectstore.fairness", false));
			config.setJmxEnabled(GGConfigurer.getBoolean("ggobjectstore.jmxEnabled", false));
			
			config.setJmxNameBase(GGConfigurer.get("ggobjectstore.jmxNameBase", "ggobjectstore"));
			config.setJmxNamePrefix(GGConfigurer.get("ggobjectstore.jmxNamePrefix", "ggobjectstore_"));
			
			// With the defaults, an evictor runs every 120000 ms (2 minutes), checks one idle
			// connection per run, and removes those idle for at least 2 minutes.
			config.setMinEvictableIdleTimeMillis(GGConfigurer.getLong("ggobjectstore.minEvictableIdleTimeMillis", 120000L));
			config.setSoftMinEvictableIdleTimeMillis(GGConfigurer.getLong("ggobjectstore.softMinEvictableIdleTimeMillis", 120000L));
			config.setNumTestsPerEvictionRun(GGConfigurer.getInteger("ggobjectstore.numTestsPerEvictionRun", 1));
			config.setTimeBetweenEvictionRunsMillis(GGConfigurer.getLong("ggobjectstore.timeBetweenEvictionRunsMillis", 120000L));
			
			return config;
			
		}
		
	}
	
	
	/**
	 * Holds the settings for single-host mode, parsed from one "host:port" URL plus an optional
	 * password.
	 */
	private static class ConnectionInfo {
		private final String host;
		private final int port;
		private final String password;

		// url is expected as "host:port"
		ConnectionInfo(String url, String password) {
			// "localhost:6379" gives host "localhost" and port 6379; a URL without a colon throws
			// ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException,
			// and either escapes onApplicationStart.
			String[] info = url.split(":");
			host = info[0];
			port = Integer.parseInt(info[1]);
			this.password = password;
		}
		
		JedisPool getConnectionPool() {
			
			int timeout = GGConfigurer.getInteger("ggobjectstore.timeout", 2000);
			// Only null counts as "no password" here; a blank string is passed on to JedisPool
			// unchanged.
			if (password == null) {
				return new JedisPool(initJedisPoolConfig(), host, port, timeout);
			} else {
				return new JedisPool(initJedisPoolConfig(), host, port, timeout, password);
			}
			
		}
		
		/**
		 * Identical to the sentinel version, so a change to one should be made in both.
		 */
		JedisPoolConfig initJedisPoolConfig() {
			
			JedisPoolConfig config = new JedisPoolConfig();
			
			config.setMaxTotal(GGConfigurer.getInteger("ggobjectstore.maxTotal", 
					GGConfigurer.getInteger("ggobjectstore.maxActive", 4)));
			config.setMaxIdle(GGConfigurer.getInteger("ggobjectstore.maxIdle", 4));
			config.setMinIdle(GGConfigurer.getInteger("ggobjectstore.minIdle", 1));
			
			config.setMaxWaitMillis(GGConfigurer.getLong("ggobjectstore.maxWaitMillis", GGConfigurer.getLong("ggobjectstore.maxWait", 500L)));
			
			config.setLifo(GGConfigurer.getBoolean("ggobjectstore.lifo", true));
			config.setTestOnCreate(GGConfigurer.getBoolean("ggobjectstore.testOnCreate", true));
			config.setTestOnBorrow(GGConfigurer.getBoolean("ggobjectstore.testOnBorrow", true));
			config.setTestOnReturn(GGConfigurer.getBoolean("ggobjectstore.testOnReturn", true));
			config.setTestWhileIdle(GGConfigurer.getBoolean("ggobjectstore.testWhileIdle", true));
			config.setBlockWhenExhausted(GGConfigurer.getBoolean("ggobjectstore.blockWhenExhausted", false));
			
			config.setFairness(GGConfigurer.getBoolean("ggobjectstore.fairness", false));
			config.setJmxEnabled(GGConfigurer.getBoolean("ggobjectstore.jmxEnabled", false));
			
			config.setJmxNameBase(GGConfigurer.get("ggobjectstore.jmxNameBase", "ggobjectstore"));
			config.setJmxNamePrefix(GGConfigurer.get("ggobjectstore.jmxNamePrefix", "ggobjectstore_"));
			
			config.setMinEvictableIdleTimeMillis(GGConfigurer.getLong("ggobjectstore.minEvictableIdleTimeMillis", 120000L));
			config.setSoftMinEvictableIdleTimeMillis(GGConfigurer.getLong("ggobjectstore.softMinEvictableIdleTimeMillis", 120000L));
			config.setNumTestsPerEvictionRun(GGConfigurer.getInteger("ggobjectstore.numTestsPerEvictionRun", 1));
			config.setTimeBetweenEvictionRunsMillis(GGConfigurer.getLong("ggobjectstore.timeBetweenEvictionRunsMillis", 120000L));
			
			return config;
			
		}
		
	}


}
