package tallara.bottom.store.objectstore;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import play.Play;

/** Runs against the Redis server on 6379 and the sentinel on 26379 that watches it as "bottom". */
public class GGObjectStoreTest {
	private final GGObjectStorePlugin plugin = new GGObjectStorePlugin();

	private void start(boolean sentinel) {
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggobjectstore.1.url", sentinel ? "127.0.0.1:26379" : "127.0.0.1:6379");
		if (sentinel) {
			// Through the sentinel, the master is looked up by this name.
			Play.configuration.setProperty("ggobjectstore.masterName", "bottom");
		}
		plugin.onApplicationStart();
		// This clears keys left by an earlier run, and ids that do not exist are passed along too.
		GGObjectStore.multiDel("ostest", "a", "b", "c", "count", "user1", "user2");
	}

	@After
	public void stop() {
		plugin.onApplicationStop();
	}

	private void roundTrip() {
		Map<String, Object> value = new LinkedHashMap<String, Object>();
		value.put("name", "Tom");
		value.put("age", 7);
		GGObjectStore.set("ostest", "a", value);
		assertTrue(GGObjectStore.exists("ostest", "a"));
		assertEquals(value, GGObjectStore.getMap("ostest", "a"));
		GGObjectStore.setex("ostest", "b", Arrays.asList(1, 2), 60);
		assertEquals(Arrays.asList(1, 2), GGObjectStore.getList("ostest", "b", Integer.class));
		assertTrue(GGObjectStore.del("ostest", "a"));
		assertFalse(GGObjectStore.exists("ostest", "a"));
		assertNull(GGObjectStore.get("ostest", "a"));
	}

	@Test
	public void roundTripOnOneServer() {
		start(false);
		roundTrip();
	}

	@Test
	public void roundTripThroughSentinels() {
		start(true);
		roundTrip();
	}

	@Test
	public void keysIncrDecrAndMultiOperations() {
		start(false);
		// incr on a missing key starts from 0: 0 + 3 = 3, then +1 = 4, then -3 = 1.
		assertEquals(3, GGObjectStore.incr("ostest", "count", 3));
		assertEquals(4, GGObjectStore.incr("ostest", "count"));
		assertEquals(1, GGObjectStore.decr("ostest", "count", 3));
		Map<String, Object> kvs = new LinkedHashMap<String, Object>();
		kvs.put("user1", "x");
		kvs.put("user2", 5);
		GGObjectStore.multiSet("ostest", kvs);
		assertEquals(new HashSet<String>(Arrays.asList("user1", "user2")),
				new HashSet<String>(GGObjectStore.keys("ostest", "user*")));
		// A missing id still gets a key in the result, mapped to null.
		Map<String, Integer> numbers = GGObjectStore.multiGet(Integer.class, "ostest", "user2", "c");
		assertEquals(Integer.valueOf(5), numbers.get("user2"));
		assertTrue(numbers.containsKey("c"));
		assertNull(numbers.get("c"));
		assertEquals("x", GGObjectStore.multiGet("ostest", "user1").get("user1"));
		// Only the two existing keys count, since c was never set.
		assertEquals(2, GGObjectStore.multiDel("ostest", "user1", "user2", "c"));
		// No match gives null, not an empty collection.
		assertNull(GGObjectStore.keys("ostest", "user*"));
	}

	@Test
	public void multiGetPairsValuesWithTheNonBlankIds() {
		start(false);
		Map<String, Object> kvs = new LinkedHashMap<String, Object>();
		kvs.put("a", 1);
		kvs.put("b", Collections.singletonMap("n", 2));
		GGObjectStore.multiSet("ostest", kvs);
		// Blank ids are left out of the result, and a still gets its own value and c maps to null.
		Map<String, Integer> numbers = GGObjectStore.multiGet(Integer.class, "ostest", "a", "", "c");
		assertEquals(Integer.valueOf(1), numbers.get("a"));
		assertTrue(numbers.containsKey("c"));
		assertFalse(numbers.containsKey(""));
		assertEquals(Collections.singletonMap("n", 2), GGObjectStore.multiGetMap("ostest", "c", " ", "b").get("b"));
	}

	@Test
	public void aBlankSpaceIsRefused() {
		start(false);
		try {
			// A blank space name throws NullPointerException with this message.
			GGObjectStore.set(" ", "a", 1);
			fail();
		} catch (NullPointerException e) {
			assertEquals("存储空间不能为空", e.getMessage());
		}
	}
}
