/*
 * Checks the Lucene query strings built by the Elasticsearch-side criteria, along with its sort
 * builders, paging setters and the UTC date helpers. No search client runs. Clauses join with AND
 * by default. Or-variants join with OR and wrap negations in their own parentheses, and nested
 * criteria are added as a parenthesised group.
 */
package tallara.bottom.search2;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

import org.elasticsearch.search.sort.SortBuilder;
import org.junit.Test;

import tallara.bottom.util.GGDateUtil;

/** The Lucene query strings that search2.GGSearchCriteria builds (no Elasticsearch client runs here). */
public class GGSearchCriteriaTest {
	/**
	 * This instant is the one printed as 2024-03-01T08:00:00.000Z, as the parseUTC assertion below
	 * confirms.
	 */
	private static final Date DAY = new Date(1709280000000L);

	@Test
	public void buildsMatchRangeAndNullClauses() {
		// String values are quoted while numbers stay bare, and neq adds NOT in front of the
		// clause.
		assertEquals("(a:\"x y\" AND NOT b:\"z\" AND n:3 AND NOT m:4)",
				new GGSearchCriteria().eq("a", "x y").neq("b", "z").eq("n", 3).neq("m", 4).getCondition());
		assertEquals("(c:(\"x\" \"y\" ) AND NOT d:(\"z\" ) AND n:(1 2 ))",
				new GGSearchCriteria().in("c", "x", "y").notIn("d", Arrays.asList("z")).in("n", 1, 2).getCondition());
		assertEquals("(p:<1 AND q:<=2.5 AND r:>3 AND s:>=4)", new GGSearchCriteria().lt("p", 1).lte("q", 2.5).gt("r", 3).gte("s", 4).getCondition());
		assertEquals("(_missing_:x AND _exists_:y)", new GGSearchCriteria().isNull("x").isNotNull("y").getCondition());
		assertEquals("(t:\"abc\" AND r:a.* AND a.raw:\"x\\\"y\")",
				new GGSearchCriteria().like("t", "abc").regex("r", "a.*").eqRaw("a", "x\"y").getCondition());
		// A blank field name adds no clause, so the condition stays null.
		assertNull(new GGSearchCriteria().eq(" ", "x").getCondition());
		// In and not-in calls given empty arrays, or no values at all, add nothing, which leaves
		// only the single eq clause.
		assertEquals("(a:\"1\")", new GGSearchCriteria().eq("a", "1").in("c", new String[0]).inRaw("c").notIn("d", new String[0]).notInRaw("d").in("n", new Integer[0]).getCondition());
	}

	@Test
	public void aCloneKeepsItsOwnCondition() {
		GGSearchCriteria criteria = new GGSearchCriteria("db").eq("a", "1");
		// Clauses added after the clone go only to the object they were called on, so each
		// condition keeps its own list.
		GGSearchCriteria copy = criteria.clone().eq("b", "2");
		criteria.eq("c", "3");
		assertEquals("(a:\"1\" AND b:\"2\")", copy.getCondition());
		assertEquals("(a:\"1\" AND c:\"3\")", criteria.getCondition());
	}

	@Test
	public void writesDatesInUtcAndLeavesOpenEndsOpen() {
		// A square bracket marks an inclusive bound and a curly brace an exclusive one. A null
		// bound becomes *, and Date values are written in UTC with milliseconds.
		assertEquals("(d:[2024-03-01T08:00:00.000Z TO *] AND e:[* TO 2024-03-01T08:00:00.000Z}"
				+ " AND f:[2024-03-01T08:00:00.000Z TO *} AND g:[* TO 2024-03-01T08:00:00.000Z} AND h:{a TO b])",
				new GGSearchCriteria().gte("d", DAY).lt("e", DAY).between("f", DAY, true, null, false)
						.between("g", null, true, DAY, false).between("h", "a", false, "b", true).getCondition());
		assertEquals("1970-01-01T00:00:00.000Z", GGDateUtil.toUTC(new Date(0)));
		assertEquals(DAY, GGDateUtil.parseUTC("2024-03-01T08:00:00.000Z"));
		assertNull(GGDateUtil.toUTC(null));
		assertNull(GGDateUtil.parseUTC(null));
	}

	@Test
	public void negatedOrClausesStandAsTheirOwnGroup() {
		assertEquals("(a:\"1\" OR (NOT b:\"2\") OR (NOT c:(\"3\" \"4\" )) OR (NOT d:5*) OR (NOT e:6) OR (NOT f.raw:\"7\"))",
				new GGSearchCriteria().eq("a", "1").orNeq("b", "2").orNotIn("c", new LinkedHashSet<String>(Arrays.asList("3", "4")))
						.orNotLike("d", "5*").orNeq("e", 6).orNeqRaw("f", "7").getCondition());
		// A nested criteria added with and() is wrapped in an extra pair of parentheses, while one
		// added with or() is joined as a single parenthesised group.
		assertEquals("(a:\"1\" AND ((b:\"2\" OR c:\"3\")) OR (d:>4 OR e:<5))",
				new GGSearchCriteria().eq("a", "1").and(new GGSearchCriteria().eq("b", "2").orEq("c", "3"))
						.or(new GGSearchCriteria().gt("d", 4).orLt("e", 5)).getCondition());
		assertEquals("(a:\"1\" OR _missing_:z OR _exists_:w)", new GGSearchCriteria().eq("a", "1").orIsNull("z").orIsNotNull("w").getCondition());
	}

	@Test
	public void sortsInOrderAndIgnoresBadPaging() {
		// Sort direction 0 gives descending and 1 ascending, kept in call order. The later
		// rows(-1) is ignored, so rows stays 10.
		GGSearchCriteria criteria = new GGSearchCriteria("db", "t1").sort("time", 0).sort("other", 1).page(3).rows(10).rows(-1);
		assertEquals(2, criteria.getSort().size());
		SortBuilder sort = criteria.getSort().get(0);
		assertTrue(sort.toString().contains("\"time\"") && sort.toString().contains("desc"));
		assertTrue(criteria.getSort().get(1).toString().contains("asc"));
		assertEquals(3, criteria.getPage());
		assertEquals(10, criteria.getRows());
	}
}
