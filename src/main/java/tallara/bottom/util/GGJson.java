/*
 * Converts between JSON text and Java values through one static ObjectMapper. Every typed reader
 * builds a Jackson JavaType and goes through read, which turns IOException into an unchecked
 * RuntimeException.
 */
package tallara.bottom.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * JSON 工具，共用一个 ObjectMapper；解析失败抛出 RuntimeException
 */
public class GGJson {

	private static final ObjectMapper json = new ObjectMapper();

	/**
	 * Returns the shared mapper itself, so any configuration change made on it applies to every
	 * method here.
	 */
	public static ObjectMapper getJson() {
		return json;
	}

	public static String toJsonString(Object value) {
		try {
			return json.writeValueAsString(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T parse(String value, Class<T> clazz) {
		return read(value, json.getTypeFactory().constructType(clazz));
	}

	public static Map<String, Object> toMap(String value) {
		return toMap(value, Object.class);
	}

	public static <T> Map<String, T> toMap(String value, Class<T> clazz) {
		// Builds Map<String, T>, so each value is converted to clazz. toMap(String) passes Object,
		// leaving nested values as Jackson's default maps, lists, strings and numbers.
		return read(value, json.getTypeFactory().constructMapType(Map.class, String.class, clazz));
	}

	public static <T> List<T> toList(String value, Class<T> clazz) {
		return read(value, json.getTypeFactory().constructCollectionType(List.class, clazz));
	}

	/**
	 * Reads a JSON array of objects into a list of such untyped maps.
	 */
	public static List<Map<String, Object>> toListMap(String value) {
		return read(value, json.getTypeFactory().constructCollectionType(List.class,
				json.getTypeFactory().constructMapType(Map.class, String.class, Object.class)));
	}

	private static <T> T read(String value, JavaType type) {
		try {
			return json.readValue(value, type);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
