/*
 * Stores values as JSON strings in Redis through Jedis, under keys composed as space_id by getKey.
 * Each command method borrows a pooled connection via getConnection, runs one command (or a loop
 * of them for incr and decr), and hands the connection back in a finally block through
 * returnResource. Writes serialize through GGJson before any connection is borrowed; single reads
 * parse through strToObject or GGJson, while the multi-get methods build their own ObjectMapper.
 * Store failures are logged and rethrown as RuntimeException, and missing keys read as null.
 */
package tallara.bottom.store.objectstore;

import com.fasterxml.jackson.databind.ObjectMapper;

import tallara.bottom.log.GGLogger;
import tallara.bottom.util.GGJson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;

/**
 * 建议存放key-value对象的工具类，使用get,set来存取 <br>
 * <p>(注意：空间名和id 不含特殊字符如*，_)</p>
 */
public class GGObjectStore {

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成整型，不存在时返回null
	 */
	public static Integer getInteger(String space, String id) {
		// The typed getters delegate to get(space, id, clazz), so a missing key and an unparsable
		// value both come back as null.
		return get(space, id, Integer.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成长整型，不存在时返回null
	 */
	public static Long getLong(String space, String id) {
		return get(space, id, Long.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成浮点型，不存在时返回null
	 */
	public static Float getFloat(String space, String id) {
		return get(space, id, Float.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成双精度浮点型，不存在时返回null
	 */
	public static Double getDouble(String space, String id) {
		return get(space, id, Double.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成布尔型，不存在时返回null，读取异常时返回false
	 */
	public static Boolean getBoolean(String space, String id) {
		// This catch also turns connection and store errors from getRaw, and the blank-space
		// NullPointerException from getKey, into false, so a stored false and a failed read look
		// the same to the caller.
		try {
			return get(space, id, Boolean.class);
		} catch (RuntimeException e) {
			GGLogger.warn(e, "反序列化异常");
			return false;
		}
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成字符串，不存在时返回null
	 */
	public static String get(String space, String id) {
		return get(space, id, String.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成Object，不存在时返回null
	 */
	public static Object getObject(String space, String id) {
		return get(space, id, Object.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成List，不存在时返回null
	 */
	public static List getList(String space, String id) {
		return get(space, id, List.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成List，不存在时返回null<br>
	 * 若需返回对象，用这个方法getList(space,id,Object.class)
	 */
	public static List<Map<String, Object>> getListMap(String space, String id) {
		// Unlike get, a blank stored string returns null before parsing, and a parse failure is
		// logged with the key and rethrown as RuntimeException instead of returning null; getList
		// and getMap with a class behave the same way.
		String key = getKey(space, id, 0);
		String raw = getRaw(key);
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		try {
			return GGJson.toListMap(raw);
		} catch (RuntimeException e) {
			GGLogger.warn(e, "获得对象存储" + key + "反序列化异常");
			throw new RuntimeException("对象存储反序列化异常");
		}

	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成List，不存在时返回null<br>
	 * 若需返回对象，用这个方法getList(space,id,Object.class)
	 */
	public static <T> List<T> getList(String space, String id, Class<T> clazz) {
		// clazz is checked before the key is read, so a null clazz fails without borrowing a
		// connection.
		if (clazz == null)
			throw new NullPointerException("clazz不能为空");
		String key = getKey(space, id, 0);
		String raw = getRaw(key);
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		try {
			return GGJson.toList(raw, clazz);
		} catch (RuntimeException e) {
			GGLogger.warn(e, "获得对象存储" + key + "反序列化异常");
			throw new RuntimeException("对象存储反序列化异常");
		}

	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成Map，不存在时返回null
	 */
	public static Map getMap(String space, String id) {
		// LinkedHashMap keeps the field order in which the stored JSON object is parsed.
		return get(space, id, LinkedHashMap.class);
	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成Map，不存在时返回null<br>
	 * 若需返回对象，用这个方法getMap(space,id,Object.class)
	 */
	public static <T> Map<String, T> getMap(String space, String id, Class<T> clazz) {
		if (clazz == null)
			throw new NullPointerException("clazz不能为空");
		String key = getKey(space, id, 0);
		String raw = getRaw(key);
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		try {
			return GGJson.toMap(raw, clazz);
		} catch (RuntimeException e) {
			GGLogger.warn(e, "获得对象存储" + key + "反序列化异常");
			throw new RuntimeException("对象存储反序列化异常");
		}

	}

	/**
	 * 根据存储空间ID和元素id，查找对象，并转换成其他类型（如自定义类型），不存在或解析失败时返回null<br>
	 * 如需忽略JSON中多余的字段，可在类中标上@JsonIgnoreProperties(ignoreUnknown = true)
	 */
	public static <T> T get(String space, String id, Class<T> clazz) {
		// The key is built before the clazz check, so a blank space raises its
		// NullPointerException first.
		String key = getKey(space, id, 0);
		if (clazz == null) {
			throw new NullPointerException("clazz不能为空");
		}
		// getRaw returns null for a missing key and strToObject passes it through; a parse failure
		// is logged inside strToObject and also ends as null rather than an exception.
		return strToObject(getRaw(key), clazz);
	}

	/**
	 * 存放键值对到对象存储<br>
	 * 比方A类型Demo有个成员变量name 为 Tom,可存放为set("demo","d1",demo);取时用get("demo","d1",Demo.class)<br>
	 * set底层是调用objectToStr方法，其中调用GGJson.toJsonString(obj)把对象转成字符串
	 * json存；<br>
	 * 所以存放的字符串形如： {id:0,name:"Tom"}
	 * 
	 */
	public static void set(String space, String id, Object value) {
		// Only null and the empty String are rejected; an empty collection or map is serialized
		// and stored.
		if (value == null || "".equals(value)) {
			throw new NullPointerException("value不能为空");
		}
		String key = getKey(space, id, 0);
		Jedis os = null;
		// Serialization runs before a connection is borrowed, so a failure here propagates
		// unwrapped and leaves the pool untouched.
		String v = objectToStr(value);
		try {
			os = GGObjectStore.getConnection();
			os.set(key, v);

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore set exception");
			throw new RuntimeException("ObjectStor set exception");
		} finally {
			returnResource(os);
		}
	}

	/**
	 * 存放键值对到对象存储，有效时间（秒）
	 */
	public static void setex(String space, String id, Object value, int seconds) {
		String key = getKey(space, id, 0);
		if (value == null || "".equals(value)) {
			throw new NullPointerException("value不能为空");
		}
		// A negative TTL makes the call a no-op that writes nothing; zero is passed on to the
		// server.
		if (seconds < 0)
			return;
		Jedis os = null;
		String v = objectToStr(value);
		try {
			os = GGObjectStore.getConnection();
			os.setex(key, seconds, v);

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore setex exception");
			throw new RuntimeException("ObjectStore setex exception");
		} finally {
			returnResource(os);
		}
	}

	/**
	 * 根据综合key取出原始字符串，不存在时返回null
	 */
	private static String getRaw(String key) {
		Jedis os = null;
		String result = null;
		try {
			os = GGObjectStore.getConnection();
			// Every single-key read goes through here; a Jedis failure is logged and rethrown, and
			// the finally block still returns the connection.
			result = os.get(key);

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore get exception");
			throw new RuntimeException("ObjectStore get exception");
		} finally {
			returnResource(os);
		}
		return result;
	}

	/**
	 * 查看对象元素是否存在
	 */
	public static boolean exists(String space, String id) {
		// With a blank id the composed key is the space name alone, so this then checks the key
		// named by space.
		String key = getKey(space, id, 0);
		Jedis os = null;
		boolean result = false;
		try {
			os = GGObjectStore.getConnection();
			result = os.exists(key);

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore exists exception");
			throw new RuntimeException("ObjectStore exists exception");
		} finally {
			returnResource(os);
		}
		return result;
	}

	/**
	 * 删除
	 */
	public static boolean del(String space, String id) {
		// Delegates to multiDel with one id, so a blank id throws NullPointerException; true means
		// the server reported at least one removed key.
		long result = GGObjectStore.multiDel(space, id);
		if (result > 0)
			return true;
		return false;
	}

	/**
	 * 获取指定空间下所有的keys, 支持*等通配符
	 */
	public static List<String> keys(String space, String pattern) {
		if (StringUtils.isBlank(space))
			throw new NullPointerException("存储空间不能为空");
		Jedis os = null;
		Set<String> keys = null;
		try {
			os = GGObjectStore.getConnection();
			// The pattern is appended after space_, so keys("user", "4*") matches user_4*, and a
			// blank pattern matches every user_ key.
			String key = space;
			if (StringUtils.isNotBlank(pattern)) {
				key = key + "_" + pattern;
			} else {
				key = key + "_*";
			}
			keys = os.keys(key);

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore keys exception");
			throw new RuntimeException("ObjectStore keys exception");
		} finally {
			returnResource(os);
		}
		// No match yields null, not an empty list.
		if (keys == null || keys.isEmpty())
			return null;
		List<String> ids = new ArrayList<String>();
		for (String key : keys) {
			// Example: with space user, the key user_42 gives the id 42.
			ids.add(key.split(space + "_")[1]);
		}
		return ids;
	}

	/**
	 * 整型数自增1
	 */
	public static long incr(String space, String id) {
		// Goes through the looping overload with by 1, so the result is the value after a single
		// INCR.
		return GGObjectStore.incr(space, id, 1);
	}

	/**
	 * 整型数自减1
	 */
	public static long decr(String space, String id) {
		return GGObjectStore.decr(space, id, 1);
	}

	/**
	 * 整型数自减
	 * 
	 * @param by
	 *            自减量
	 */
	public static long decr(String space, String id, long by) {
		String key = getKey(space, id, 0);
		if (StringUtils.isBlank(key))
			throw new NullPointerException("key不能为空");
		Jedis os = null;
		long value = 0;
		try {
			os = GGObjectStore.getConnection();
			// The amount is applied as by separate DECR calls on one connection; by of 0 or less
			// sends nothing and returns 0. Example: a missing key with by 3 goes -1, -2, -3 and
			// returns -3.
			for (int i = 0; i < by; i++) {
				value = os.decr(key);
			}

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore incr exception");
			throw new RuntimeException("ObjectStore incr exception");
		} finally {
			returnResource(os);
		}
		return value;
	}

	/**
	 * 整型数自增
	 * 
	 * @param by
	 *            自增量
	 */
	public static long incr(String space, String id, long by) {
		String key = getKey(space, id, 0);
		if (StringUtils.isBlank(key))
			throw new NullPointerException("key不能为空");
		Jedis os = null;
		long value = 0;
		try {
			os = GGObjectStore.getConnection();
			// Same looping scheme as decr: a missing key with by 3 goes 1, 2, 3 and returns 3; a
			// stored value that is not an integer makes the server error, which is rethrown.
			for (int i = 0; i < by; i++) {
				value = os.incr(key);
			}

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore incr exception");
			throw new RuntimeException("ObjectStore incr exception");
		} finally {
			returnResource(os);
		}
		return value;
	}

	/**
	 * 批量取值 <br>
	 * map.get(id),无值返回null
	 */
	public static Map<String, String> multiGet(String space, String... ids) {
		return multiGet(String.class, space, ids);
	}

	/**
	 * 批量获得自定义类型的对象<br>
	 * map.get(id),无值返回null
	 */
	public static <T> Map<String, T> multiGet(Class<T> clazz, String space, String... ids) {
		if (clazz == null)
			throw new NullPointerException("clazz不能为空");
		// Only the first id is checked for blankness here; later blank ids are dropped by the loop
		// below instead of throwing.
		if (ids == null || ids.length == 0 || StringUtils.isBlank(ids[0]))
			throw new NullPointerException("ids不能为空");
		Jedis os = null;
		List<String> result = null;
		List<String> keys = new ArrayList<String>();
		List<String> fetched = new ArrayList<String>();
		// Example: ids a, blank, b send keys space_a and space_b, and ids becomes [a, b].
		for (String id : ids) {
			if (StringUtils.isNotBlank(id)) {
				keys.add(getKey(space, id, 0));
				fetched.add(id);
			}
		}
		ids = fetched.toArray(new String[0]);
		try {
			os = GGObjectStore.getConnection();
			// MGET returns one entry per key in request order, with null for a missing key.
			result = os.mget(keys.toArray(new String[0]));

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore multiGet exception");
			throw new RuntimeException("ObjectStore multiGet exception");
		} finally {
			returnResource(os);
		}
		if (result != null) {
			Map<String, T> map = new LinkedHashMap<String, T>();
			ObjectMapper mapper = new ObjectMapper();
			// This mapper is built per call with its own yyyy-MM-dd HH:mm:ss date format,
			// independently of the GGJson mapper that get uses.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// ids now holds only the non-blank ids, in the order of result.
			for (int i = 0; i < ids.length; i++) {
				try {
					// Missing or blank values become explicit null entries, while a value that
					// fails to parse is logged and gets no entry at all, so containsKey tells the
					// two apart.
					if (StringUtils.isBlank(result.get(i))) {
						map.put(ids[i], null);
					} else {
						mapper.setDateFormat(sdf);
						T value = (T) mapper.readValue(result.get(i), clazz);
						map.put(ids[i], value);
					}
				} catch (Exception e) {
					GGLogger.error(e, "json解析异常 " + result.get(i));
				}
			}
			result = null;
			return map;
		}
		return null;
	}

	/**
	 * 批量获得Map类型的值<br>
	 * map.get(id),无值返回null
	 */
	public static Map<String, Map<String, Object>> multiGetMap(String space, String... ids) {
		// Same id checks, blank-id filtering and index alignment as multiGet, but each value is
		// read as a Map.
		if (ids == null || ids.length == 0 || StringUtils.isBlank(ids[0]))
			throw new NullPointerException("ids不能为空");
		Jedis os = null;
		List<String> result = null;
		List<String> keys = new ArrayList<String>();
		List<String> fetched = new ArrayList<String>();
		for (String id : ids) {
			if (StringUtils.isNotBlank(id)) {
				keys.add(getKey(space, id, 0));
				fetched.add(id);
			}
		}
		ids = fetched.toArray(new String[0]);
		try {
			os = GGObjectStore.getConnection();
			result = os.mget(keys.toArray(new String[0]));

		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore multiGet exception");
			throw new RuntimeException("ObjectStore multiGet exception");
		} finally {
			returnResource(os);
		}
		if (result != null) {
			Map<String, Map<String, Object>> map = new LinkedHashMap<String, Map<String, Object>>();
			// This plain mapper has no date format, so date strings stay strings inside the
			// returned maps.
			ObjectMapper mapper = new ObjectMapper();
			for (int i = 0; i < ids.length; i++) {
				try {
					if (StringUtils.isBlank(result.get(i))) {
						map.put(ids[i], null);
					} else {
						Map<String, Object> value = mapper.readValue(result.get(i), Map.class);
						map.put(ids[i], value);
					}
				} catch (Exception e) {
					GGLogger.error(e, "json解析异常 " + result.get(i));
				}
			}
			result = null;
			return map;
		}
		return null;
	}

	/**
	 * 批量设值，kvs 为 id 到值的映射
	 */
	public static void multiSet(String space, Map<String, Object> kvs) {
		if (kvs == null || kvs.isEmpty())
			throw new NullPointerException("kvs不能为空");

		Jedis jedis = null;
		// MSET takes alternating key and value arguments, hence twice the map size: two entries
		// give key1, value1, key2, value2.
		String[] k = new String[kvs.size() * 2];
		int i = 0;
		for (Map.Entry<String, Object> en : kvs.entrySet()) {
			// A blank map key maps to the bare space key through getKey, and every value is
			// serialized before a connection is borrowed.
			k[i++] = getKey(space, en.getKey(), 0);
			k[i++] = objectToStr(en.getValue());
		}
		try {
			jedis = GGObjectStore.getConnection();
			// MSET writes every pair in one command and sets no expiry on any of them.
			jedis.mset(k);
		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore multiSet exception");
			throw new RuntimeException("ObjectStore multiSet exception");
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 批量删除，返回删除的数量
	 */
	public static long multiDel(String space, String... ids) {
		// As in multiGet, only ids[0] is checked; later blank ids are skipped rather than sent.
		if (ids == null || ids.length == 0 || StringUtils.isBlank(ids[0]))
			throw new NullPointerException("ids不能为空");
		Jedis jedis = null;
		long count = 0;
		List<String> keys = new ArrayList<String>();
		for (String id : ids) {
			if (StringUtils.isNotBlank(id)) {
				keys.add(getKey(space, id, 0));
			}
		}
		try {
			jedis = GGObjectStore.getConnection();
			// DEL counts only keys that existed, so the result can be lower than the number of
			// ids.
			count = jedis.del(keys.toArray(new String[0]));
		} catch (Exception e) {
			GGLogger.error(e, "ObjectStore multiDel exception");
			throw new RuntimeException("ObjectStore multiDel exception");
		} finally {
			returnResource(jedis);
		}
		return count;
	}

	// ---------------下列方法暂时关闭

	/**
	 * hash 存数据
	 */
	private static void hset(String space, String id, String key, Object val) {
	}

	/**
	 * hash 删除某个key
	 */
	private static boolean hdel(String space, String id, String key) {
		return true;
	}

	/**
	 * hget 取值
	 */
	private static String hget(String space, String id, String key) {
		return null;
	}

	/**
	 * hget 取值，自定义类型的对象
	 */
	private static <T> T hget(String space, String id, String key, Class<T> clazz) {
		return null;
	}

	/**
	 * hash 是否存在
	 */
	private static boolean hexists(String space, String id, String key) {
		return false;
	}

	/**
	 * 当前hash 的key数量
	 */
	private static long hsize(String space, String id) {
		return 0;
	}

	/**
	 * hash key的int型增加；默认增加1
	 */
	private static long hincr(String space, String id, String key) {
		return hincr(space, id, key, 1);
	}

	/**
	 * hash key的int型增加
	 * 
	 * @param by
	 *            自增量
	 */
	private static long hincr(String space, String id, String key, long by) {
		return 0;
	}

	/**
	 * hash key的int型减少；默认减少1
	 */
	private static long hdecr(String space, String id, String key) {
		return hdecr(space, id, key, 1);
	}

	/**
	 * hash key的int型减少
	 * 
	 * @param by
	 *            自减量
	 */
	private static long hdecr(String space, String id, String key, long by) {
		return 0;
	}

	/**
	 * 清空
	 */
	private static long hclear(String space, String id) {
		return 0;
	}

	/**
	 * 查询hash key 之间的数据，不包括开始和结束
	 */
	private static List<String> hlist(String space, String startId, String endId, int limit) {
		return null;
	}

	/**
	 * 查询当前hash 的key
	 */
	private static List<String> hkeys(String space, String id) {
		return null;
	}

	/**
	 * 倒序查询当前hash 的key
	 */
	private static List<String> hrkeys(String space, String id) {
		return null;
	}

	/**
	 * 获得键值对
	 */
	private static Map<String, String> hscan(String space, String id) {
		return null;
	}

	/**
	 * 获得自定义类型的键值对
	 */
	private static <T> Map<String, T> hscan(String space, String id, Class<T> clazz) {
		return null;
	}

	/**
	 * 获得value
	 */
	private static List<String> hvalues(String space, String id) {
		return null;
	}

	/**
	 * 获得自定义类型的value
	 */
	private static <T> List<T> hvalues(String space, String id, Class<T> clazz) {
		return null;
	}

	/**
	 * hget map 倒序取值
	 */
	private static Map<String, String> hrscan(String space, String id) {
		return null;
	}

	/**
	 * hget map 倒序取值 ，list里是自定义类型的对象
	 */
	private static <T> Map<String, T> hrscan(String space, String id, Class<T> clazz) {
		return null;
	}

	/**
	 * hget 倒序取值
	 */
	private static List<String> hrvalues(String space, String id) {
		return hrvalues(space, id, String.class);
	}

	/**
	 * hget 倒序取值 ，自定义类型的list
	 */
	private static <T> List<T> hrvalues(String space, String id, Class<T> clazz) {
		return null;
	}

	/**
	 * hmget 批量取值 map.get(key);不存值返回null
	 */
	private static Map<String, String> multiHget(String space, String id, String... keys) {
		return multiHget(space, id, String.class, keys);
	}

	/**
	 * hmget 批量取值 自定义类型 <br>
	 * map.get(key),无值返回null
	 */
	private static <T> Map<String, T> multiHget(String space, String id, Class<T> clazz, String... keys) {
		return null;
	}

	// ---------公用工具类----------------

	/**
	 * 获得综合key，id为空时返回空间名
	 *
	 * @param space 空间
	 * @param id 键值
	 * @param type 类型，当前未使用
	 */
	private static String getKey(String space, String id, int type) {
		// A blank space throws here, before any connection is borrowed.
		if (StringUtils.isBlank(space))
			throw new NullPointerException("存储空间不能为空");
		// Example: (user, 42) gives user_42, while a blank id gives just user.
		if (StringUtils.isNotBlank(id))
			return space + "_" + id;
		else
			return space;
	}

	/**
	 * 从连接池获得连接
	 **/
	private static Jedis getConnection() {
		// A null from the pool becomes an exception here, so callers need no null check; inside
		// each caller's try it is rewrapped with that caller's message.
		Jedis jedis = GGObjectStorePool.pool.getConnection();
		if (jedis == null)
			throw new RuntimeException("没有获取到对象存储连接");
		return jedis;
	}

	/**
	 * 连接池归还链接
	 */
	private static void returnResource(Jedis jedis) {
		// The null check covers a failed getConnection, where the caller's finally block still
		// runs with no connection assigned.
		if (jedis != null)
			jedis.close();// 关闭后会归还至连接池
	}

	private static <T> T strToObject(String str, Class<T> clazz) {
		// A missing key gives null here; a Jackson parse error is an IOException, so it is logged
		// and also yields null, while a RuntimeException from the mapper propagates.
		if (str == null)
			return null;
		ObjectMapper mapper;
		T result = null;
		try {
			mapper = GGJson.getJson();
			result = mapper.readValue(str, clazz);
		} catch (IOException e) {
			GGLogger.error(e, "json解析异常");
		}
		return result;
	}

	private static String objectToStr(Object obj) {
		// set, setex and multiSet all serialize values through here.
		return GGJson.toJsonString(obj);
	}

}
