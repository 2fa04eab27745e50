/*
 * Exercises the Hibernate session wrapper against two MariaDB databases, configured with schema
 * creation and entity packages for each data source. Sessions are looked up by data source name.
 * Each test reloads five people aged 20 to 24 into the main database, so page contents and counts
 * can be traced by hand. The tests cover entity CRUD, HQL, criteria and native SQL queries mapped
 * into beans or maps, transaction rollback, isolation between data sources, and concurrent holder
 * lookups.
 */
package tallara.bottom.store.rdb;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Play;
import tallara.bottom.store.rdb.entity.Person;

/** Runs against the MariaDB server that .ci/services starts (databases bottom and bottom2). */
public class GGSessionTest {
	private static final GGRDBPlugin plugin = new GGRDBPlugin();
	private GGSession session;

	@BeforeClass
	public static void start() {
		// Production mode is set before the plugin starts. The ghost data source is listed but
		// given no url, and the last test relies on that.
		Play.mode = Play.Mode.PROD;
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggrdb.dataSource", "main, second, ghost");
		Play.configuration.setProperty("ggrdb.main.url", "jdbc:mysql://127.0.0.1:3306/bottom?useSSL=false");
		Play.configuration.setProperty("ggrdb.second.url", "jdbc:mysql://127.0.0.1:3306/bottom2?useSSL=false");
		Play.configuration.setProperty("ggrdb.username", "bottom");
		Play.configuration.setProperty("ggrdb.password", "bottom");
		Play.configuration.setProperty("ggrdb.hbm2ddl.auto", "create");
		Play.configuration.setProperty("ggrdb.main.entity.packages", "tallara.bottom.store.rdb.entity");
		// The second data source lists a package with no entities ahead of the real one, and
		// Person is still mapped there.
		Play.configuration.setProperty("ggrdb.second.entity.packages", "tallara.bottom.none, tallara.bottom.store.rdb.entity");
		plugin.onApplicationStart();
	}

	@AfterClass
	public static void stop() {
		plugin.onApplicationStop();
	}

	@Before
	public void fill() {
		session = GGSessionHolder.getGGSession("main");
		session.bulkUpdate("delete from Person");
		for (String name : new String[] { "ann", "bob", "cid", "dan", "eve" }) {
			// The age is the offset of the first letter from 'a' plus 20, so ann is 20, bob 21,
			// cid 22, dan 23 and eve 24.
			session.save(new Person(name, name.charAt(0) - 'a' + 20));
		}
	}

	@Test
	public void savesGetsUpdatesAndDeletesAnEntity() {
		Person p = new Person("zed", 99);
		Long id = (Long) session.save(p);
		p.setAge(100);
		session.update(p);
		assertEquals(Integer.valueOf(100), session.get(Person.class, id).getAge());
		session.delete(session.get(Person.class, id));
		assertNull(session.get(Person.class, id));
	}

	@Test
	public void findsPagesIntoBeansAndRenamedMaps() {
		// The selected columns are copied into new Person beans. Page 2 of size 2 in age order
		// gives cid 22 and dan 23.
		List<?> beans = session.find("select p.name, p.age from Person p order by p.age", new Person(), 2, 2);
		assertEquals(2, beans.size());
		assertEquals("cid", ((Person) beans.get(0)).getName());
		assertEquals(Integer.valueOf(23), ((Person) beans.get(1)).getAge());
		Map<String, String> renamed = new HashMap<String, String>();
		renamed.put("name", "who");
		Map<?, ?> row = (Map<?, ?>) session.find("select p.name, p.age from Person p where p.age = :age",
				java.util.Collections.<String, Object>singletonMap("age", 24), renamed).get(0);
		assertEquals("eve", row.get("who"));
		// Only name is renamed, so age keeps its own key.
		assertEquals(24, row.get("age"));
		assertEquals(5, session.count("select count(*) from Person"));
		// Ann (20) and bob (21) are under 22. The count query after it returns a Long.
		assertEquals(2, session.bulkUpdate("update Person set age = 0 where age < 22"));
		assertEquals(Long.valueOf(2), session.findOne("select count(*) from Person where age = 0"));
	}

	@Test
	public void iteratesOutsideAManualTransaction() {
		// Page 1 of size 2 in age order is ann and bob. The next query, with an empty rename map,
		// returns only eve, the one person older than 23.
		List<?> people = session.iterate("from Person p order by p.age", 1, 2);
		assertEquals(Arrays.asList("ann", "bob"), Arrays.asList(((Person) people.get(0)).getName(), ((Person) people.get(1)).getName()));
		List<?> rows = session.iterate("select p.name, p.age from Person p where p.age > 23", new HashMap<String, String>());
		assertEquals("eve", ((Map<?, ?>) rows.get(0)).get("name"));
	}

	@Test
	public void criteriaWithAndWithoutFields() {
		DetachedCriteria young = DetachedCriteria.forClass(Person.class).add(Restrictions.lt("age", 22)).addOrder(Order.asc("age"));
		assertEquals("bob", ((Person) session.find(young).get(1)).getName());
		DetachedCriteria names = DetachedCriteria.forClass(Person.class).add(Restrictions.gt("age", 22)).addOrder(Order.asc("age"))
				.setProjection(Projections.projectionList().add(Projections.property("name")).add(Projections.property("age")));
		// The projected columns are stored under the given names in order. The rows over 22 are
		// dan and eve, so the second row's age is 24.
		List<?> rows = session.find(names, Arrays.asList("name", "age"));
		assertEquals("dan", ((Map<?, ?>) rows.get(0)).get("name"));
		assertEquals(24, ((Map<?, ?>) rows.get(1)).get("age"));
		List<?> prepared = session.find(new CriteriaPreparer() {
			public org.hibernate.Criteria prepareCriteria(Session s) {
				return s.createCriteria(Person.class).add(Restrictions.eq("name", "cid"))
						.setProjection(Projections.projectionList().add(Projections.property("name")).add(Projections.property("age")));
			}
		}, Arrays.asList("name", "age"));
		assertEquals(22, ((Map<?, ?>) prepared.get(0)).get("age"));
	}

	@Test
	public void nativeSqlTakesParameters() {
		Map<String, Object> older = java.util.Collections.<String, Object>singletonMap("age", 22);
		List<?> rows = session.findBySql("select name, age from gg_person where age > :age order by age", older);
		assertEquals(2, rows.size());
		assertEquals("dan", ((Map<?, ?>) rows.get(0)).get("name"));
		// countBySql takes only the from-and-where part of the statement. The update adds 10 to
		// dan and eve, making eve 34 for the query below.
		assertEquals(2, session.countBySql("from gg_person where age > :age", older));
		assertEquals(2, session.updateBySql("update gg_person set age = age + 10 where age > :age", older));
		assertEquals("eve", ((Map<?, ?>) session.findOneBySql("select name from gg_person where age = 34", Arrays.asList("name"))).get("name"));
		assertEquals(2, ((Number) session.findOneBySql("select 1 + 1")).intValue());
	}

	@Test
	public void executeRollsBackOnAnException() {
		try {
			session.execute(new GGRDBCallback<Object>() {
				public Object doInTransaction(Session s) throws HibernateException, SQLException {
					s.save(new Person("lost", 1));
					s.flush();
					// The entity is flushed before the exception, so it reached the database. The
					// unchanged count of 5 shows that execute rolled the transaction back and
					// rethrew the SQLException wrapped in a RuntimeException.
					throw new SQLException("stop");
				}
			});
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		assertEquals(5, session.count("select count(*) from Person"));

		// With a manually begun transaction, both saves are kept once it commits, giving 7.
		session.getSession().beginTransaction();
		session.save(new Person("kept", 2));
		session.save(new Person("kept", 3));
		session.getSession().getTransaction().commit();
		assertEquals(7, session.count("select count(*) from Person"));
	}

	@Test
	public void eachDataSourceHasItsOwnDatabase() throws Exception {
		GGSession second = GGSessionHolder.getGGSession("second");
		second.bulkUpdate("delete from Person");
		second.save(new Person("solo", 1));
		assertEquals(1, second.count("select count(*) from Person"));
		assertEquals(5, session.count("select count(*) from Person"));
		try {
			// Looking up ghost returns a session object, and the failure comes only when
			// getSession needs its missing configuration.
			GGSessionHolder.getGGSession("ghost").getSession();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not found the dataSource ghost !", e.getMessage());
		}

		// Eight threads released together each request 20000 names. assertSame per index shows
		// that the holder hands out one GGSession per name even when threads ask for it at the
		// same time.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		final CountDownLatch start = new CountDownLatch(1);
		List<Future<List<GGSession>>> runs = new ArrayList<Future<List<GGSession>>>();
		for (int i = 0; i < 8; i++) {
			runs.add(pool.submit(new Callable<List<GGSession>>() {
				public List<GGSession> call() throws Exception {
					start.await();
					List<GGSession> sessions = new ArrayList<GGSession>();
					for (int n = 0; n < 20000; n++) {
						sessions.add(GGSessionHolder.getGGSession("ds" + n));
					}
					return sessions;
				}
			}));
		}
		start.countDown();
		List<GGSession> first = runs.get(0).get();
		for (Future<List<GGSession>> run : runs) {
			for (int n = 0; n < 20000; n++) {
				assertSame(first.get(n), run.get().get(n));
			}
		}
		pool.shutdown();
	}
}
