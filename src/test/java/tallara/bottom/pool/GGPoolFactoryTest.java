/*
 * Builds a GGPoolFactory over a GGPoolBuilder that makes one commons-pool GenericObjectPool of
 * numbered StringBuilder connections, plus two URLs. It checks borrowing, releasing, invalidating,
 * rebuilding, destroying and empty keys. The made counter and closed list record what the pool
 * created and what closeConnection received.
 */
package tallara.bottom.pool;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

/** A caller's factory and builder over a commons-pool 1.6 GenericObjectPool, as the library's users write them. */
public class GGPoolFactoryTest {
	/**
	 * JUnit makes a new instance per test, so each test starts counting at zero.
	 */
	private final AtomicInteger made = new AtomicInteger();
	private final List<StringBuilder> closed = new ArrayList<StringBuilder>();

	private class Builder implements GGPoolBuilder {
		public GGPool build() {
			GGPool pool = new GGPool();
			pool.setPool(Arrays.asList(new GenericObjectPool(new BasePoolableObjectFactory() {
				public Object makeObject() {
					return new StringBuilder("connection-" + made.incrementAndGet());
				}
			})));
			pool.setUrls(Arrays.asList("10.0.0.1:9000", "10.0.0.2:9000"));
			return pool;
		}

		public void destory(GGPool pool) {
			try {
				pool.getPool().get(0).close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public GGPool rebuild(GGPool pool) {
			destory(pool);
			return build();
		}
	}

	private class Factory extends GGPoolFactory<StringBuilder> {
		public boolean validConnection(StringBuilder connection) {
			return true;
		}

		public void closeConnection(StringBuilder connection) {
			closed.add(connection);
		}
	}

	@Test
	public void borrowsReleasesAndRebuilds() throws Exception {
		Factory factory = new Factory();
		factory.init(new Builder());
		assertEquals("10.0.0.1:9000", factory.getSeed("svc"));
		StringBuilder first = factory.getConnection("svc");
		factory.releaseConnection(first, "svc");
		// A released connection goes back to the pool, so the next borrow returns the same object.
		assertSame(first, factory.getConnection("svc"));
		// A broken connection is not returned to the pool, so the next borrow has to make
		// connection-2.
		factory.releaseBrokenConnection(first, "svc");
		StringBuilder second = factory.getConnection("svc");
		assertNotSame(first, second);
		assertEquals(2, made.get());

		factory.rebuild();
		// rebuild closes the old pool and builds a new one whose factory shares the counter, so
		// numbering continues at 3.
		assertEquals("connection-3", factory.getConnection("svc").toString());
		// None of these paths called closeConnection.
		assertTrue(closed.isEmpty());
		factory.destory();
		try {
			// A closed GenericObjectPool refuses to lend, and the refusal surfaces as
			// IllegalStateException.
			factory.getConnection("svc");
			fail();
		} catch (IllegalStateException e) {
			// the pool is closed
		}
	}

	@Test
	public void anEmptyKeyBorrowsNothing() throws Exception {
		Factory factory = new Factory();
		factory.init(new Builder());
		assertNull(factory.getConnection(""));
		assertNull(factory.getConnection(null));
		assertNull(factory.getSeed(""));
		factory.releaseConnection(new StringBuilder("other"), null);
		// Nothing was ever created, because empty and null keys never reach the pool.
		assertEquals(0, made.get());
	}
}
