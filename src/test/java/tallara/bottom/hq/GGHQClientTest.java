/*
 * Writes quote values with plain Jedis, starts GGHQPlugin on gghq.1.url, and checks that get, mget
 * and getMap read them back, returning null for an absent key. A second test shows every call
 * returning null when no URL is configured.
 */
package tallara.bottom.hq;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import play.Play;
import redis.clients.jedis.Jedis;

/** Runs against the Redis server on 6379; the quote values are written with plain Jedis. */
public class GGHQClientTest {

	@Test
	public void readsQuotesWrittenByAnotherClient() {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.set("hq_600000", "{\"price\":10.5,\"volume\":3}");
			jedis.set("hq_600001", "9.9");
			jedis.del("hq_none");
		}
		Play.configuration = new Properties();
		Play.configuration.setProperty("gghq.1.url", "127.0.0.1:6379");
		GGHQPlugin plugin = new GGHQPlugin();
		plugin.onApplicationStart();
		try {
			assertEquals("9.9", GGHQClient.get("hq_600001"));
			assertEquals(Arrays.asList("9.9", null), GGHQClient.mget("hq_600001", "hq_none"));
			assertEquals(Double.valueOf(10.5), GGHQClient.getMap("hq_600000", Double.class).get("price"));
			assertNull(GGHQClient.getMap("hq_none", Double.class));
		} finally {
			plugin.onApplicationStop();
			// Clears the static connection pool so a later test starts without a server.
			GGHQConnectionManager.connectionPool.initCachePool(null, null);
		}
	}

	@Test
	public void withoutAUrlCallsReturnNull() {
		Play.configuration = new Properties();
		new GGHQPlugin().onApplicationStart();
		assertNull(GGHQClient.get("hq_600001"));
		assertNull(GGHQClient.mget("hq_600001"));
		assertNull(GGHQClient.getMap("hq_600001", String.class));
	}
}
