/*
 * Stand-in for the TRS full-text server's client (com.trs.client), whose jar is not served: see
 * README. It selects, sorts and pages the records of one database read by TRSConnection, and
 * evaluates the where-expressions search.GGSearchCriteria builds: name=value, != < <= > >=,
 * "=a,b," lists, % wildcards, DATA() for an empty value, "and" binding tighter than "or",
 * parentheses.
 */
package com.trs.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRSResultSet {
	private static final Pattern CONDITION = Pattern.compile("\\s*([^!=<>()\\s]+)\\s*(!=|<=|>=|=|<|>)\\s*(DATA\\(\\)|[^()]*?)\\s*(?=$|\\)|\\s+(?i:and|or)\\s)");
	private static final Pattern AND = Pattern.compile("\\s+and\\s", Pattern.CASE_INSENSITIVE);
	private static final Pattern OR = Pattern.compile("\\s+or\\s", Pattern.CASE_INSENSITIVE);
	private final String[] names;
	private final String[] types;
	private final List<String[]> records = new ArrayList<String[]>();
	private final Map<String, Set<String>> terms = new LinkedHashMap<String, Set<String>>();
	private String[] readColumns;
	private int pageSize = 1;
	private long position;
	private List<ClassInfo> classes;
	private String where;
	private int at;

	TRSResultSet(String[] header, List<String[]> all, String where, String sort) throws TRSException {
		names = new String[header.length];
		types = new String[header.length];
		for (int i = 0; i < header.length; i++) {
			String[] parts = header[i].split(":");
			names[i] = parts[0];
			types[i] = parts.length > 1 ? parts[1] : "text";
		}
		readColumns = names;
		this.where = where == null ? "" : where.trim();
		for (String[] record : all) {
			at = 0;
			if (this.where.isEmpty() || or(record)) {
				records.add(record);
			}
		}
		if (sort != null) {
			for (String key : sort.split(";")) {
				if (key.startsWith("+") || key.startsWith("-")) {
					final int column = index(key.substring(1).replaceAll("\\(.*", ""));
					Comparator<String[]> order = (a, b) -> compare(column, a[column], b[column]);
					records.sort(key.startsWith("-") ? order.reversed() : order);
				}
			}
		}
	}

	private boolean or(String[] record) throws TRSException {
		boolean result = and(record);
		while (keyword(OR)) {
			result |= and(record);
		}
		return result;
	}

	private boolean and(String[] record) throws TRSException {
		boolean result = term(record);
		while (keyword(AND)) {
			result &= term(record);
		}
		return result;
	}

	private boolean term(String[] record) throws TRSException {
		while (at < where.length() && where.charAt(at) == ' ') {
			at++;
		}
		if (where.startsWith("(", at)) {
			at++;
			boolean result = or(record);
			if (!where.startsWith(")", at)) {
				throw new TRSException("missing ) in " + where);
			}
			at++;
			return result;
		}
		Matcher m = CONDITION.matcher(where).region(at, where.length());
		if (!m.lookingAt()) {
			throw new TRSException("bad expression at " + at + ": " + where);
		}
		at = m.end();
		return test(index(m.group(1)), m.group(2), m.group(3), record);
	}

	private boolean keyword(Pattern word) {
		Matcher m = word.matcher(where).region(at, where.length());
		if (m.lookingAt()) {
			at = m.end();
			return true;
		}
		return false;
	}

	private boolean test(int column, String op, String value, String[] record) {
		String actual = column < record.length ? record[column] : "";
		if ("DATA()".equals(value)) {
			return actual.isEmpty() == "=".equals(op);
		}
		boolean any = false;
		for (String v : value.split(",")) {
			if (v.isEmpty()) {
				continue;
			}
			if (v.contains("%") && ("=".equals(op) || "!=".equals(op))) {
				boolean match = Pattern.compile(Pattern.quote(v).replace("%", "\\E.*\\Q")).matcher(actual).matches();
				any |= "=".equals(op) == match;
				terms(column).add(v.replace("%", ""));
				continue;
			}
			int c = compare(column, actual, v);
			any |= "=".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : "<".equals(op) ? c < 0
					: "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
			if ("=".equals(op)) {
				terms(column).add(v);
			}
		}
		return any;
	}

	private Set<String> terms(int column) {
		if (!terms.containsKey(names[column])) {
			terms.put(names[column], new LinkedHashSet<String>());
		}
		return terms.get(names[column]);
	}

	private int compare(int column, String a, String b) {
		try {
			if ("number".equals(types[column])) {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			}
			if ("date".equals(types[column])) {
				return parseDate(a).compareTo(parseDate(b));
			}
		} catch (RuntimeException | ParseException e) {
			// an empty or unreadable value compares as text
		}
		return a.compareTo(b);
	}

	private static java.util.Date parseDate(String value) throws ParseException {
		String v = value.trim().replace('.', '-').replace('/', '-');
		return new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
	}

	private int index(String column) throws TRSException {
		int i = Arrays.asList(names).indexOf(column);
		if (i < 0) {
			throw new TRSException("no column " + column);
		}
		return i;
	}

	public void setReadOptions(int hitPointType, String fields, String separator) throws TRSException {
		if (fields != null && !fields.trim().isEmpty()) {
			readColumns = fields.split(separator);
			for (String f : readColumns) {
				index(f);
			}
		}
	}

	public void setPage(int page) {
		position = (long) (page - 1) * pageSize;
	}

	public void setPageSize(int size) {
		long page = position / pageSize;
		pageSize = size;
		position = page * size;
	}

	public void setBufferSize(int records, int pageRecords) {
	}

	public long getRecordCount() {
		return records.size();
	}

	public long getPosition() {
		return position;
	}

	public boolean moveNext() throws TRSException {
		return moveTo(1, 1);
	}

	public boolean movePrevious() throws TRSException {
		return moveTo(1, -1);
	}

	public boolean moveFirst() throws TRSException {
		return moveTo(0, 0);
	}

	public boolean moveLast() throws TRSException {
		return moveTo(0, records.size() - 1);
	}

	/** moveFlag 0 moves to the record count from the start, any other flag moves count from here. */
	public boolean moveTo(int moveFlag, long count) throws TRSException {
		long target = moveFlag == 0 ? count : position + count;
		position = Math.max(-1, Math.min(records.size(), target));
		return position >= 0 && position < records.size();
	}

	public int getColumnCount() throws TRSException {
		return readColumns.length;
	}

	public String getColumnName(int columnIndex) throws TRSException {
		return readColumns[columnIndex];
	}

	public int getColumnType(int columnIndex) throws TRSException {
		return getColumnType(readColumns[columnIndex]);
	}

	public int getColumnType(String columnName) throws TRSException {
		String type = types[index(columnName)];
		return "date".equals(type) ? 64 : "number".equals(type) ? 2 : 1;
	}

	public String getString(int columnIndex) throws TRSException {
		return getString(readColumns[columnIndex]);
	}

	public String getString(String columnName) throws TRSException {
		if (position < 0 || position >= records.size()) {
			throw new TRSException("no record at " + position);
		}
		String[] record = records.get((int) position);
		int i = index(columnName);
		return i < record.length ? record[i] : "";
	}

	public int getInt(int columnIndex) throws TRSException {
		return (int) getDouble(columnIndex);
	}

	public int getInt(String columnName) throws TRSException {
		return (int) getDouble(columnName);
	}

	public long getLong(int columnIndex) throws TRSException {
		return (long) getDouble(columnIndex);
	}

	public long getLong(String columnName) throws TRSException {
		return (long) getDouble(columnName);
	}

	public float getFloat(int columnIndex) throws TRSException {
		return (float) getDouble(columnIndex);
	}

	public float getFloat(String columnName) throws TRSException {
		return (float) getDouble(columnName);
	}

	public double getDouble(int columnIndex) throws TRSException {
		return getDouble(readColumns[columnIndex]);
	}

	public double getDouble(String columnName) throws TRSException {
		try {
			return Double.parseDouble(getString(columnName));
		} catch (NumberFormatException e) {
			throw new TRSException(columnName + " is not a number");
		}
	}

	public Date getDate(int columnIndex) throws TRSException {
		return getDate(readColumns[columnIndex]);
	}

	public Date getDate(String columnName) throws TRSException {
		try {
			return new Date(parseDate(getString(columnName)));
		} catch (ParseException e) {
			throw new TRSException(columnName + " is not a date");
		}
	}

	/** Each searched term of this column, found in the current record's value. */
	public TRSHitPoint[] getHitPoints(String columnName) throws TRSException {
		String text = getString(columnName);
		List<TRSHitPoint> points = new ArrayList<TRSHitPoint>();
		Set<String> wanted = terms.containsKey(columnName) ? terms.get(columnName) : new LinkedHashSet<String>();
		for (String term : wanted) {
			for (int i = term.isEmpty() ? -1 : text.indexOf(term); i >= 0; i = text.indexOf(term, i + term.length())) {
				TRSHitPoint point = new TRSHitPoint();
				point.iBeginCol = point.iCStart = point.iPosition = i;
				point.iEndCol = i + term.length();
				point.iCLength = term.length();
				points.add(point);
			}
		}
		return points.isEmpty() ? null : points.toArray(new TRSHitPoint[0]);
	}

	public int classResult(String field, String classes, int maxClasses, String option, boolean bool1, boolean bool2) throws TRSException {
		int column = index(field);
		Map<String, ClassInfo> counts = new LinkedHashMap<String, ClassInfo>();
		for (String[] record : records) {
			String value = column < record.length ? record[column] : "";
			if (!counts.containsKey(value)) {
				counts.put(value, new ClassInfo());
				counts.get(value).strValue = value;
			}
			counts.get(value).iValidNum++;
		}
		this.classes = new ArrayList<ClassInfo>(counts.values());
		return this.classes.size();
	}

	public ClassInfo getClassInfo(int index) {
		return classes.get(index);
	}

	public void close() {
		records.clear();
	}
}
