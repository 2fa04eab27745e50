/*
 * Builds the Redis pool at Play application start from the gghq.* settings and hands it to
 * GGHQConnectionManager, then destroys it at application stop. Only the first server entry is
 * read: gghq.1.url with its optional gghq.1.password. Without gghq.1.url no pool is created, and
 * every GGHQClient call then returns null.
 */
package tallara.bottom.hq;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import play.PlayPlugin;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class GGHQPlugin extends PlayPlugin {

	@Override
	public void onApplicationStart() {
        int nb = 1;
        if (GGConfigurer.containsKey("gghq.1.url")) {
            GGLogger.info("Connecting to gghq with " +GGConfigurer.get("gghq." + nb + ".url"));
            ConnectionInfo redisConnInfo = new ConnectionInfo(GGConfigurer.get("gghq." + nb + ".url"), GGConfigurer.get("gghq." + nb + ".password"));
            GGHQConnectionManager.connectionPool.initCachePool(redisConnInfo.getConnectionPool(), GGConfigurer.get("gghq." + nb + ".url"));
        }
	}

	@Override
	public void onApplicationStop() {
		GGHQConnectionManager.connectionPool.destory();
	}

	private static class ConnectionInfo {
		private final String host;
		private final int port;
		private final String password;

		ConnectionInfo(String url, String password) {
			// The url must be host:port, so "host:6379" gives host "host" and port 6379. A value
			// without a colon, or with a non-numeric port, throws here during startup.
			String[] info = url.split(":");
			this.host = info[0];
			this.port = Integer.parseInt(info[1]);
			this.password = password;
		}

		JedisPool getConnectionPool() {
			int timeout = GGConfigurer.getInteger("gghq.timeout", 20000);
			// Without a configured password the pool connects without authenticating.
			if (password == null) {
				return new JedisPool(initJedisPoolConfig(), this.host, this.port, timeout);
			} else {
				return new JedisPool(initJedisPoolConfig(), this.host, this.port, timeout, password);
			}
		}

		JedisPoolConfig initJedisPoolConfig() {
			JedisPoolConfig conPoolConfig = new JedisPoolConfig();
			// Some settings fall back first to an older key and then to a default: maxTotal uses
			// gghq.maxActive and then 4, and maxWaitMillis uses gghq.maxWait and then 200 ms.
			conPoolConfig.setMaxTotal(GGConfigurer.getInteger("gghq.maxTotal", GGConfigurer.getInteger("gghq.maxActive", 4)));
			conPoolConfig.setMaxIdle(GGConfigurer.getInteger("gghq.maxIdle", 4));
			conPoolConfig.setMinIdle(GGConfigurer.getInteger("gghq.minIdle", 1));
			conPoolConfig.setMaxWaitMillis(GGConfigurer.getLong("gghq.maxWaitMillis", GGConfigurer.getLong("gghq.maxWait", 200L)));
			conPoolConfig.setLifo(GGConfigurer.getBoolean("gghq.lifo", true));
			conPoolConfig.setTestOnCreate(GGConfigurer.getBoolean("gghq.testOnCreate", true));
			conPoolConfig.setTestOnBorrow(GGConfigurer.getBoolean("gghq.testOnBorrow", false));
			conPoolConfig.setTestOnReturn(GGConfigurer.getBoolean("gghq.testOnReturn", false));
			conPoolConfig.setTestWhileIdle(GGConfigurer.getBoolean("gghq.testWhileIdle", true));
			// With blocking off, a borrow fails at once when all connections are in use instead of
			// waiting, and GGHQClient then returns null.
			conPoolConfig.setBlockWhenExhausted(GGConfigurer.getBoolean("gghq.blockWhenExhausted", false));
			conPoolConfig.setFairness(GGConfigurer.getBoolean("gghq.fairness", false));
			conPoolConfig.setJmxEnabled(GGConfigurer.getBoolean("gghq.jmxEnabled", false));
			conPoolConfig.setJmxNameBase(GGConfigurer.get("gghq.jmxNameBase", "gghq"));
			conPoolConfig.setJmxNamePrefix(GGConfigurer.get("gghq.jmxNamePrefix", "gghq_"));
			// By default, idle connections older than 120 s may be evicted, with one tested per
			// eviction run every 120 s; the soft limit only evicts connections beyond minIdle.
			conPoolConfig.setMinEvictableIdleTimeMillis(GGConfigurer.getLong("gghq.minEvictableIdleTimeMillis", 120000L));
			conPoolConfig.setSoftMinEvictableIdleTimeMillis(GGConfigurer.getLong("gghq.softMinEvictableIdleTimeMillis", 120000L));
			conPoolConfig.setNumTestsPerEvictionRun(GGConfigurer.getInteger("gghq.numTestsPerEvictionRun", 1));
			conPoolConfig.setTimeBetweenEvictionRunsMillis(GGConfigurer.getLong("gghq.timeBetweenEvictionRunsMillis", 120000L));
			return conPoolConfig;
		}
	}
}
