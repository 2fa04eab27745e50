/*
 * Formats and parses dates in the Elasticsearch UTC pattern, and formats them in any caller
 * pattern using the JVM's default zone; null in gives null out.
 */
package tallara.bottom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具：Elasticsearch 的 UTC 时间格式与按格式输出
 */
public class GGDateUtil {

	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static String toUTC(Date date) {
		return null == date ? null : utc().format(date);
	}

	public static Date parseUTC(String value) {
		try {
			return null == value ? null : utc().parse(value);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public static String dateToString(Date date, String format) {
		return null == date ? null : new SimpleDateFormat(format).format(date);
	}

	/**
	 * Creates a new formatter per call, because SimpleDateFormat is not thread-safe and these
	 * methods are static.
	 */
	private static SimpleDateFormat utc() {
		SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
