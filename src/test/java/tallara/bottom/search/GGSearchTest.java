/*
 * Tests the search client against a small news table written to a temporary directory before each
 * test. The setup writes 14 rows and points both the data directory system property and a fresh
 * Play configuration at them. The rows follow a fixed pattern, so each expected id list can be
 * traced by hand. The tests cover filters, sort direction, paging caps, single results, field
 * selection and renaming, grouped counts, hit positions and connection failures.
 */
package tallara.bottom.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.Play;

/** Runs through the TRS client stand-in in stubs/com/trs/client, on a database written here. */
public class GGSearchTest {
	/**
	 * Row i gets CATEGORIES[i % 3], so ids divisible by 3 are finance, ids with remainder 1 are
	 * sport and ids with remainder 2 are tech.
	 */
	private static final String[] CATEGORIES = { "finance", "sport", "tech" };

	@Before
	public void writeDatabase() throws Exception {
		// The header line types id and price as numbers and pubdate as a date. Row i has price
		// i*5, a pubdate on day i of January at 08:30, and a title of "Market news i" when i is
		// even or "Bond report i" when it is odd.
		File dir = Files.createTempDirectory("trs").toFile();
		List<String> lines = new ArrayList<String>();
		lines.add("id:number\ttitle\tprice:number\tpubdate:date\tcategory");
		for (int i = 1; i <= 14; i++) {
			lines.add(i + "\t" + (i % 2 == 0 ? "Market news " : "Bond report ") + i + "\t" + (i * 5) + "\t2024-01-"
					+ (i < 10 ? "0" + i : i) + " 08:30:00\t" + CATEGORIES[i % 3]);
		}
		Files.write(new File(dir, "news.tsv").toPath(), lines, StandardCharsets.UTF_8);
		System.setProperty("trs.data.dir", dir.getPath());
		// A new Properties object per test means settings a test changes, such as
		// api.result.maxSize or a removed url, do not carry over to the next test.
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggsearch.1.url", "127.0.0.1:8888");
		Play.configuration.setProperty("ggsearch.1.username", "admin");
		Play.configuration.setProperty("ggsearch.1.password", "trsadmin");
	}

	@After
	public void clear() {
		// Only the system property is cleared, so no later test class sees this data directory.
		System.clearProperty("trs.data.dir");
	}

	private static List<String> ids(List<GGSearchResult> results) {
		List<String> ids = new ArrayList<String>();
		for (GGSearchResult r : results) {
			ids.add(r.get("id"));
		}
		return ids;
	}

	@Test
	public void findsWithAnExpressionAndASort() {
		GGSearchCriteria criteria = new GGSearchCriteria("news").in("category", new HashSet<String>(Arrays.asList("finance", "sport")))
				.and(new GGSearchCriteria().gt("price", "50").orLike("title", "Market")).lt("pubdate", "2024-01-14")
				.sort("price", 0).rows(0);
		// Finance or sport leaves 1,3,4,6,7,9,10,12,13. Price over 50 or a Market title keeps
		// 4,6,10,12,13, and all of these are dated before the 14th. Sort direction 0 orders them
		// by price descending.
		assertEquals(Arrays.asList("13", "12", "10", "6", "4"), ids(GGSearch.find(criteria)));
		// Ids below 7 that are not sport (1 and 4 are sport) give 2,3,5,6, and direction 1 sorts
		// them ascending.
		assertEquals(Arrays.asList("2", "3", "5", "6"),
				ids(GGSearch.find(new GGSearchCriteria("news").isNotNull("title").neq("category", "sport").lt("id", "7").sort("id", 1))));
	}

	@Test
	public void pagesStopAtTheLimit() {
		GGSearchCriteria criteria = new GGSearchCriteria("news").sort("id", 1).rows(10);
		assertEquals(10, GGSearch.find(criteria.page(1)).size());
		assertEquals(Arrays.asList("11", "12", "13", "14"), ids(GGSearch.find(criteria.page(2))));
		// The limit of 12 cuts page 2, which covers rows 11 to 20, down to ids 11 and 12. Page 3
		// starts past the limit, so the next call returns null.
		assertEquals(Arrays.asList("11", "12"), ids(GGSearch.find(criteria.page(2).limit(12))));
		assertNull(GGSearch.find(criteria.page(3).limit(12)));
		Play.configuration.setProperty("api.result.maxSize", "4");
		// With maxSize 4, page 2 of 3 rows would cover positions 4 to 6, but only position 4 is
		// within the cap.
		assertEquals(Arrays.asList("4"), ids(GGSearch.find(new GGSearchCriteria("news").sort("id", 1).rows(3).page(2))));
		assertEquals(4, GGSearch.count(new GGSearchCriteria("news")));
		// The one-argument count is capped at maxSize 4. Passing 0 gives the full 14, and the
		// %news% pattern matches the 7 even-numbered titles.
		assertEquals(14, GGSearch.count(new GGSearchCriteria("news"), 0));
		assertEquals(7, GGSearch.count(new GGSearchCriteria("news").eq("title", "%news%"), 0));
	}

	@Test
	public void findOneIgnoresAnEarlierPage() {
		GGSearchCriteria criteria = new GGSearchCriteria("news").sort("id", 1).rows(2).page(3);
		assertEquals("5", GGSearch.find(criteria).get(0).get("id"));
		// Page 3 of 2 rows starts at id 5, yet findOne returns id 1 because it ignores the page
		// that was set.
		assertEquals("1", GGSearch.findOne(criteria).get("id"));
	}

	@Test
	public void selectsRenamesAndFormatsFields() {
		GGSearchCriteria criteria = new GGSearchCriteria("news").addField("title").addField("pubdate").eq("id", "3");
		GGSearchResult one = GGSearch.findOne(criteria, Collections.singletonMap("title", "headline"), "yyyy/MM/dd HH:mm");
		assertEquals(Arrays.asList("headline", "pubdate"), new ArrayList<String>(one.toMap().keySet()));
		assertEquals("Bond report 3", one.get("headline"));
		assertEquals("2024/01/03 08:30", one.get("pubdate"));
	}

	@Test
	public void countsRecordsPerValue() {
		// Ids 4 to 14 split into finance 6,9,12, sport 4,7,10,13 and tech 5,8,11,14.
		Map<String, Integer> counts = GGSearch.classResult(new GGSearchCriteria("news").groupBy("category").gt("id", "3"));
		assertEquals(Integer.valueOf(3), counts.get("finance"));
		assertEquals(Integer.valueOf(4), counts.get("sport"));
		assertEquals(Integer.valueOf(4), counts.get("tech"));
		try {
			GGSearch.classResult(new GGSearchCriteria("news"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("分组列不能为空", e.getMessage());
		}
	}

	@Test
	public void givesHitPointsForAMatchedTerm() {
		GGSearchResult one = GGSearch.findOne(new GGSearchCriteria("news").like("title", "news").addHitPointField("title"));
		HitPoint point = one.getHitPoints("title").get(0);
		// The first match is "Market news 2", where "news" starts after the 7 characters of
		// "Market " and runs 4 characters.
		assertEquals(7, point.getStartPoint());
		assertEquals(4, point.getPointLength());
	}

	@Test
	public void failsWithoutAUrlOrAServer() {
		Play.configuration.remove("ggsearch.1.url");
		try {
			GGSearch.find(new GGSearchCriteria("news"));
			fail();
		} catch (NullPointerException e) {
			assertEquals("Can not find any ggsearch connection...", e.getMessage());
		}
		Play.configuration.setProperty("ggsearch.1.url", "127.0.0.1:8888");
		// With the url restored but the data directory property cleared, the call fails with a
		// RuntimeException whose message names the configured address.
		System.clearProperty("trs.data.dir");
		try {
			GGSearch.count(new GGSearchCriteria("news"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("GGSearch异常（127.0.0.1:8888）...", e.getMessage());
		}
	}
}
