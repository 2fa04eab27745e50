/*
 * Exercises the cache wrapper against a three-node Redis cluster that one plugin instance starts
 * once for the class. Every key belongs to an eight-digit business code. The tests check typed,
 * map and list round trips, set-if-absent, rejection of malformed codes, and two ways of switching
 * the cache off. One is a cache key under code 10000000, the other a configuration setting.
 */
package tallara.bottom.store.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Play;

/** Runs against the three-node Redis cluster that .ci/services starts on 7001-7003. */
public class GGCacheTest {
	/**
	 * A single static plugin is shared by the class-level start and stop hooks.
	 */
	private static final GGCachePlugin plugin = new GGCachePlugin();

	@BeforeClass
	public static void start() {
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggcache.1.url", "127.0.0.1:7001");
		Play.configuration.setProperty("ggcache.2.url", "127.0.0.1:7002");
		Play.configuration.setProperty("ggcache.3.url", "127.0.0.1:7003");
		plugin.onApplicationStart();
	}

	@AfterClass
	public static void stop() {
		plugin.onApplicationStop();
	}

	@Before
	public void clean() {
		// Removing the closed switch and all test keys before each test keeps one test's switch or
		// leftover values from affecting another.
		GGCache.del("10000000", "ggcacheclosed");
		GGCache.del("12345678", "n", "m", "l", "once");
	}

	@Test
	public void roundTripsTypedValuesMapsAndLists() {
		assertEquals("OK", GGCache.set("12345678", "n", 42));
		assertEquals(Integer.valueOf(42), GGCache.get("12345678", "n", Integer.class));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", 1);
		map.put("b", "x");
		GGCache.setex("12345678", "m", 60, map);
		assertEquals(map, GGCache.getMap("12345678", "m"));
		assertEquals(Integer.valueOf(1), GGCache.getMap("12345678", "m", Object.class).get("a"));
		GGCache.set("12345678", "l", Arrays.asList(map, map));
		List<Map<String, Object>> list = GGCache.getListMap("12345678", "l");
		assertEquals(2, list.size());
		assertEquals("x", list.get(1).get("b"));
		// del returns how many of the named keys existed, here n and m.
		assertEquals(Long.valueOf(2), GGCache.del("12345678", "n", "m"));
		// A plain get with no target class returns the stored text. The later assertion of "1"
		// relies on this.
		assertNull(GGCache.get("12345678", "n"));
	}

	@Test
	public void setnxKeepsTheFirstValue() {
		assertEquals(Long.valueOf(1), GGCache.setnx("12345678", "once", "first"));
		// setnx returns 1 only when it created the key. The second call returns 0 and leaves
		// "first" in place.
		assertEquals(Long.valueOf(0), GGCache.setnx("12345678", "once", "second"));
		assertEquals("first", GGCache.get("12345678", "once"));
	}

	@Test
	public void closedSwitchAndSettingTurnTheCacheOff() {
		GGCache.set("12345678", "n", 1);
		GGCache.set("10000000", "ggcacheclosed", true);
		// While the ggcacheclosed key under code 10000000 is true, get and set both return null.
		assertNull(GGCache.get("12345678", "n"));
		assertNull(GGCache.set("12345678", "n", 2));
		GGCache.del("10000000", "ggcacheclosed");
		assertEquals("1", GGCache.get("12345678", "n"));
		// Setting ggcache to false in the configuration also makes get return null. The finally
		// block removes it so later tests run with the cache on.
		Play.configuration.setProperty("ggcache", "false");
		try {
			assertNull(GGCache.get("12345678", "n"));
		} finally {
			Play.configuration.remove("ggcache");
		}
	}

	@Test
	public void rejectsAWrongBusinessCode() {
		// A leading zero, seven digits and a non-digit character are each rejected with the same
		// message.
		for (String code : new String[] { "01234567", "1234567", "1234567a" }) {
			try {
				GGCache.set(code, "n", 1);
				fail(code);
			} catch (RuntimeException e) {
				assertEquals("The businessCode is wrong", e.getMessage());
			}
		}
	}
}
