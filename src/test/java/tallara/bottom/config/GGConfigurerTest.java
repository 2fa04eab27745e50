/*
 * Checks GGConfigurer's typed getters and set against a fresh Play.configuration filled before
 * each test, so values changed by set do not leak between tests.
 */
package tallara.bottom.config;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import play.Play;

public class GGConfigurerTest {

	@Before
	public void configure() {
		Play.configuration = new Properties();
		Play.configuration.setProperty("n", "12");
		Play.configuration.setProperty("bad", "12a");
		Play.configuration.setProperty("f", "2.5");
		Play.configuration.setProperty("yes", "TRUE");
		Play.configuration.setProperty("odd", "yes");
	}

	@Test
	public void typedGettersFallBackOnMissingOrBadValues() {
		assertEquals(Integer.valueOf(12), GGConfigurer.getInteger("n"));
		assertNull(GGConfigurer.getInteger("bad"));
		assertEquals(7, GGConfigurer.getInteger("bad", 7));
		assertEquals(7, GGConfigurer.getInteger("none", 7));
		assertEquals(12L, GGConfigurer.getLong("n", 1L));
		// "2.5" is not a valid long, so the default 3 comes back, while getFloat parses the same
		// value.
		assertEquals(3L, GGConfigurer.getLong("f", 3L));
		assertEquals(2.5f, GGConfigurer.getFloat("f", 0f), 0);
		assertEquals(1.5, GGConfigurer.getDouble("bad", 1.5), 0);
		assertTrue(GGConfigurer.getBoolean("yes", false));
		// Only a value reading "true" in any case gives true. "yes" gives false even with a
		// default of true, because the default applies only to a missing key.
		assertFalse(GGConfigurer.getBoolean("odd", true));
		assertTrue(GGConfigurer.getBoolean("none", true));
		assertEquals("dflt", GGConfigurer.get("none", "dflt"));
	}

	@Test
	public void setReplacesAndReturnsThePreviousValue() {
		// set returns the earlier value, or null for a new key.
		assertEquals("12", GGConfigurer.set("n", "13"));
		assertNull(GGConfigurer.set("new", "v"));
		assertEquals(Integer.valueOf(13), GGConfigurer.getInteger("n"));
		assertTrue(GGConfigurer.containsKey("new"));
		assertTrue(GGConfigurer.keySet().contains("new"));
	}
}
