package tallara.bottom.config;

import java.util.Set;

import play.Play;

/**
 * GG Framework 配置文件配置工具
 */
public class GGConfigurer {
	
	/**
	 * 获取Integer类型的配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static Integer getInteger(String key) {
		try {
			// Any parse failure, such as "12a" or a value beyond int range, is swallowed and
			// returns null, same as a missing key.
			return null == get(key) ? null : Integer.parseInt(get(key));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 获取Integer类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static int getInteger(String key, int defaultValue) {
		// Looks the key up and parses it twice; a bad or missing value yields defaultValue.
		return null == getInteger(key) ? defaultValue : getInteger(key);
	}

	/**
	 * 获取Long配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static Long getLong(String key) {
		try {
			// A missing key and an unparseable value both give null; callers cannot tell them
			// apart.
			return null == get(key) ? null : Long.parseLong(get(key));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 获取Long类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static long getLong(String key, long defaultValue) {
		return null == getLong(key) ? defaultValue : getLong(key);
	}

	/**
	 * 获取Float类型的配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static Float getFloat(String key) {
		try {
			return null == get(key) ? null : Float.parseFloat(get(key));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 获取Float类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static float getFloat(String key, float defaultValue) {
		return null == getFloat(key) ? defaultValue : getFloat(key);
	}

	/**
	 * 获取Double配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static Double getDouble(String key) {
		try {
			return null == get(key) ? null : Double.parseDouble(get(key));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 获取Double类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static double getDouble(String key, double defaultValue) {
		return null == getDouble(key) ? defaultValue : getDouble(key);
	}

	/**
	 * 获取Boolean类型的配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static Boolean getBoolean(String key) {
		try {
			// Boolean.parseBoolean never throws: anything but "true" in any case, such as "yes",
			// gives false, not null.
			return null == get(key) ? null : Boolean.parseBoolean(get(key));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 获取Boolean类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		// defaultValue applies only when the key is absent, because a present but odd value
		// already parsed to false.
		return null == getBoolean(key) ? defaultValue : getBoolean(key);
	}

	/**
	 * 获取配置项
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static String get(String key) {
		// Returns null when the key is absent.
		return Play.configuration.getProperty(key);
	}

	/**
	 * 获取String类型的配置，默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * 
	 * @return
	 */
	public static String get(String key, String defaultValue) {
		return Play.configuration.getProperty(key, defaultValue);
	}

	/**
	 * 是否有包含此配置
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public static boolean containsKey(String key) {
		return Play.configuration.containsKey(key);
	}

	/**
	 * 设置配置项的值
	 * 
	 * @param key
	 * @param value
	 *            这个值将覆盖原有值
	 */
	public static Object set(String key, String value) {
		// Returns the previous value, or null if the key was new; the change affects every later
		// reader of Play.configuration.
		return Play.configuration.setProperty(key, value);
	}

	/**
	 * 获取所有配置键
	 *
	 * @return
	 */
	public static Set<Object> keySet() {
		return Play.configuration.keySet();
	}
}
