/*
 * Wraps one MongoDB driver collection of Documents and offers counting, distinct values, cursors,
 * paged and single-document queries, geo queries, aggregation, find-and-modify, bulk writes,
 * inserts, saves, updates, replaces, deletes and index calls in terms of the package's DBObject
 * type. Query, projection, sort and update objects are turned into driver Bson by
 * DBObject2Filters, DBObject2Projections, DBObject2Sorts and DBObject2Updates, and results come
 * back as BasicDBObject or as maps. The shard flag fixed at construction changes the writes:
 * single-document updates and deletes become multi-document ones, upserts are done as a find
 * followed by an insert or an update, and replace models in a bulk write are rejected. Paged reads
 * treat a page below 1 as page 1 and skip (page - 1) * rows documents.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.MongoWriteException;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.geojson.Point;
import com.mongodb.client.model.geojson.Position;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import tallara.bottom.store.mongodb.bulk.DeleteManyModel;
import tallara.bottom.store.mongodb.bulk.DeleteOneModel;
import tallara.bottom.store.mongodb.bulk.InsertOneModel;
import tallara.bottom.store.mongodb.bulk.ReplaceOneModel;
import tallara.bottom.store.mongodb.bulk.UpdateManyModel;
import tallara.bottom.store.mongodb.bulk.UpdateOneModel;
import tallara.bottom.store.mongodb.bulk.WriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.BSONTimestamp;

/**
 * mongodb 操作实体
 * 
 * 
 */
public class DBCollection {
	/**
	 * Handed out by getDB; no other method here reads it.
	 */
	private MongoDatabase db;
	/**
	 * The driver collection that every count, query and write in this class runs against.
	 */
	private MongoCollection<Document> collection = null;
	/**
	 * Read through isShard by findAndModify, bulkWrite, deleteOne and update, where it switches
	 * each of them to its sharded path.
	 */
	private boolean shard = false;

	/**
	 * Package-private, so instances are created only by code in this package, which supplies the
	 * database, the collection and the shard flag together.
	 */
	DBCollection(MongoDatabase db, MongoCollection<Document> collection,
			boolean shard) {
		this.db = db;
		this.collection = collection;
		this.shard = shard;
	}

	/**
	 * 获取MongoDatabase
	 * 
	 * @return
	 */
	public MongoDatabase getDB() {
		return this.db;
	}

	/**
	 * 获取当前表名
	 * 
	 * @return
	 */
	public String getName() {
		// The collection name taken from the driver namespace; bulkWrite also puts it in the
		// message it throws for replace models on a sharded collection.
		return this.collection.getNamespace().getCollectionName();
	}

	/**
	 * 是否为分片表
	 * 
	 * @return
	 */
	private boolean isShard() {
		return this.shard;
	}

	/**
	 * 获取所有数量
	 * 
	 * @return
	 */
	public long count() {
		// Counts every document, with no filter.
		return this.collection.count();
	}

	/**
	 * 根据条件获取数量
	 * 
	 * @param query
	 * @return
	 */
	public long count(DBObject query) {
		// When getFilter yields null for this query, the whole collection is counted instead of
		// passing a null filter to the driver.
		Bson filter = DBObject2Filters.getFilter(query);
		if (filter == null) {
			return this.collection.count();
		}
		return this.collection.count(filter);
	}

	/**
	 * 建索引
	 * 
	 * @param keys
	 */
	public void ensureIndex(DBObject keys) {
		// The keys object's own document is the index spec, and the index is built in the
		// background so the build does not block other operations.
		collection.createIndex(keys.getDocument(),
				new IndexOptions().background(true));
	}

	/**
	 * 去除重复数据(字符串)
	 * 
	 * @param fieldName
	 * @return
	 */
	public List<String> distinct(String fieldName) {
		// Defaults to String values with no query, through the three-argument form.
		return distinct(fieldName, null, String.class);
	}

	/**
	 * 去除重复数据(字符串)
	 * 
	 * @param fieldName
	 * @param query
	 * @return
	 */
	public List<String> distinct(String fieldName, DBObject query) {
		return distinct(fieldName, query, String.class);
	}

	/**
	 * 去除重复数据
	 * 
	 * @param fieldName
	 * @param clazz
	 *            String.class,Long.class,Integer.class,Double.class等
	 * @return
	 */
	public <T> List<T> distinct(String fieldName, Class<T> clazz) {
		return distinct(fieldName, null, clazz);
	}

	/**
	 * 去除重复数据
	 * 
	 * @param fieldName
	 * @param query
	 * @param clazz
	 *            String.class,Long.class,Integer.class,Float.class,Double.
	 *            class,Boolean.class等 如为List，则需先聚合再筛选去重(distinctByGroup(...)),效率低
	 * @return
	 */
	public <T> List<T> distinct(String fieldName, DBObject query, Class<T> clazz) {
		// A null or empty query takes the driver's unfiltered distinct. Values are decoded as
		// clazz while the loop below reads them, so a value of another BSON type, such as an
		// array, surfaces as BsonInvalidOperationException in the catch.
		try {
			DistinctIterable<T> ts = null;
			if (query != null && !query.isEmpty()) {
				ts = this.collection.distinct(fieldName,
						DBObject2Filters.getFilter(query), clazz);
			} else {
				ts = this.collection.distinct(fieldName, clazz);
			}
			// Kept as a null return rather than an empty list when the driver gives no iterable.
			if (ts == null) {
				return null;
			}
			List<T> list = new ArrayList<T>();
			for (T t : ts) {
				list.add(t);
			}
			return list;
		} catch (BsonInvalidOperationException e) {
			// Only the six boxed scalar types fall back to the aggregation path, which converts
			// values from their text; any other clazz gets the exception back.
			if (clazz == String.class || clazz == Integer.class
					|| clazz == Long.class || clazz == Float.class
					|| clazz == Double.class || clazz == Boolean.class) {
				return distinctByGroup(query, fieldName, clazz);
			} else {
				throw e;
			}
		}
	}

	/**
	 * 聚合后，系统筛选方式去重(无法尽量转化类型),效率低
	 * 
	 * @param <T>
	 * @param query
	 * @param fieldName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> distinctByGroup(DBObject query, String fieldName,
			Class<T> clazz) {
		// Builds a pipeline of an optional $match on the query and a $group whose _id is "$" +
		// fieldName, so each group holds one distinct value of the field. Arrays are not unwound,
		// so an array value arrives as a List and its elements are flattened below. For example,
		// documents with tags ["a","b"] and "a" give groups ["a","b"] and "a", which flatten to
		// [a, b].
		AggregateIterable<Document> ai = null;
		if (query != null && !query.isEmpty()) {
			ai = this.collection.aggregate(DBObject2Aggregates.getAggregate(
					new BasicDBObject("$match", query),
					new BasicDBObject("$group", new BasicDBObject("_id", "$"
							+ fieldName))));
		} else {
			ai = this.collection.aggregate(DBObject2Aggregates
					.getAggregate(new BasicDBObject("$group",
							new BasicDBObject("_id", "$" + fieldName))));
		}
		List<T> list = new ArrayList<T>();
		MongoCursor<Document> cursor = ai.iterator();
		while (cursor.hasNext()) {
			Document o = cursor.next();
			// Groups whose value is null, from documents with a null or missing field, add nothing
			// to the result.
			if (o.get("_id") == null) {
				continue;
			}
			// Each branch turns a value into text and parses it with the target type's valueOf.
			// For example, a stored 3.0 asked for as Integer becomes "3.0", and Integer.valueOf
			// throws NumberFormatException. Boolean.valueOf gives false for any text other than
			// "true" in any case.
			if (clazz == String.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) i.toString();
						// The contains check is needed because an element of an array group can
						// equal a scalar group or an element of another array group; it scans the
						// list on each add.
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) o.get("_id").toString();
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			} else if (clazz == Integer.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) Integer.valueOf(i.toString());
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) Integer.valueOf(o.get("_id").toString());
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			} else if (clazz == Long.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) Long.valueOf(i.toString());
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) Long.valueOf(o.get("_id").toString());
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			} else if (clazz == Double.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) Double.valueOf(i.toString());
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) Double.valueOf(o.get("_id").toString());
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			} else if (clazz == Float.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) Float.valueOf(i.toString());
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) Float.valueOf(o.get("_id").toString());
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			} else if (clazz == Boolean.class) {
				if (o.get("_id") instanceof List) {
					for (Object i : ((List) o.get("_id"))) {
						if (i == null) {
							continue;
						}
						T t = (T) Boolean.valueOf(i.toString());
						if (!list.contains(t)) {
							list.add(t);
						}
					}
				} else {
					T t = (T) Boolean.valueOf(o.get("_id").toString());
					if (!list.contains(t)) {
						list.add(t);
					}
				}
			}
		}
		// Closed once every group has been read.
		cursor.close();
		return list;
	}

	/**
	 * 
	 * @param firstOp
	 * @param additionalOps
	 * @return
	 */
	public AggregationOutput aggregate(DBObject firstOp,
			DBObject... additionalOps) {
		// Only an explicit null array reaches this; a call with no extra stages passes an empty
		// array, and then the pipeline is firstOp alone.
		if (additionalOps == null) {
			return null;
		}
		// The pipeline is firstOp followed by additionalOps, in order.
		AggregateIterable<Document> ai = this.collection
				.aggregate(DBObject2Aggregates.getAggregate(firstOp,
						additionalOps));
		// The driver runs a pipeline only when it is read, so one ending in $out is run here.
		if ((additionalOps.length == 0 ? firstOp : additionalOps[additionalOps.length - 1]).get("$out") != null) {
			// The last stage is firstOp when additionalOps is empty, otherwise its final element,
			// and only a non-null $out key in that stage triggers this run.
			ai.toCollection();
		}
		return new AggregationOutput(ai);
	}

	/**
	 * 地理位置聚合查询
	 *
	 * 
	 * @param query // 查询条件
	 * @param keys // 要查询的字段
	 * @param fieldName // 坐标字段
	 * @param minDistance // 最小距离 单位：米
	 * @param maxDistance // 最大距离 单位：米
	 * @param page // 页码
	 * @param rows  // 每页条数
	 * @return
	 */
	public List<Map<String, Object>> near(DBObject query, DBObject keys,
			String fieldName, double longitude, double latitude,
			Double maxDistance, Double minDistance, int page, int rows) {
		// The point is built as longitude then latitude, the order GeoJSON positions use.
		// maxDistance comes before minDistance in the parameter list, and either may be null to
		// leave that bound out.
		return geo(query, keys, Filters.near(fieldName, new Point(new Position(
				longitude, latitude)), maxDistance, minDistance), page, rows);
	}

	/**
	 * Same as near, with spherical geometry on the point and distances.
	 */
	public List<Map<String, Object>> nearSphere(DBObject query, DBObject keys,
			String fieldName, double longitude, double latitude,
			Double maxDistance, Double minDistance, int page, int rows) {
		return geo(query, keys,
				Filters.nearSphere(fieldName, new Point(new Position(longitude,
						latitude)), maxDistance, minDistance), page, rows);
	}

	/**
	 * A box in the field's coordinates, given by its lower-left and upper-right corners.
	 */
	public List<Map<String, Object>> geoWithinBox(DBObject query,
			DBObject keys, String fieldName, double lowerLeftX,
			double lowerLeftY, double upperRightX, double upperRightY,
			int page, int rows) {
		return geo(
				query,
				keys,
				Filters.geoWithinBox(fieldName, lowerLeftX, lowerLeftY,
						upperRightX, upperRightY), page, rows);
	}

	/**
	 * 6378137.0 is the WGS84 equatorial radius in meters, so the quotient is an angle in radians.
	 * For example, a radius of 111319.49 m gives about 0.017453 radians, which Math.toDegrees
	 * turns into 1 degree.
	 */
	public List<Map<String, Object>> geoWithinCenter(DBObject query,
			DBObject keys, String fieldName, double longitude, double latitude,
			double radius, int page, int rows) {
		// The radius in meters becomes degrees, the coordinates' units that $center takes.
		return geo(query, keys, Filters.geoWithinCenter(fieldName, longitude,
				latitude, Math.toDegrees(radius / 6378137.0)), page, rows);
	}

	/**
	 * $centerSphere takes its radius in radians, so meters divided by the earth radius are passed
	 * with no degree conversion; for example, 6378.137 m becomes 0.001.
	 */
	public List<Map<String, Object>> geoWithinCenterSphere(DBObject query,
			DBObject keys, String fieldName, double longitude, double latitude,
			double radius, int page, int rows) {
		return geo(query, keys,
				Filters.geoWithinCenterSphere(fieldName, longitude, latitude,
						radius / 6378137.0), page, rows);
	}

	/**
	 * Each inner list is one vertex of the polygon, as its x and y coordinates.
	 */
	public List<Map<String, Object>> geoWithinPolygon(DBObject query,
			DBObject keys, String fieldName, List<List<Double>> polygons,
			int page, int rows) {
		return geo(query, keys,
				Filters.geoWithinPolygon(fieldName, polygons), page, rows);
	}

	/**
	 * 地理位置组合查询
	 * 
	 * @param query
	 * @param keys
	 * @param filter
	 * @param page
	 * @param rows
	 * @return
	 */
	private List<Map<String, Object>> geo(DBObject query, DBObject keys,
			Bson filter, int page, int rows) {
		// The query and the geo filter both go to DBObject2Filters.getFilter, which builds the
		// single filter the find runs with.
		FindIterable<Document> it = this.collection.find(DBObject2Filters
				.getFilter(query, filter));
		if (keys != null && !keys.isEmpty()) {
			it = it.projection(DBObject2Projections.getProjection(keys));
		}
		// Paging here differs from the paged find methods: rows of zero or less returns every
		// match instead of a default of 20. For example, page 3 with rows 10 skips 20 documents
		// and returns at most 10.
		if (page < 1) {
			page = 1;
		}
		if (rows > 0) {
			it.skip((page - 1) * rows).limit(rows);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		MongoCursor<Document> cursor = it.iterator();
		while (cursor.hasNext()) {
			list.add(new BasicDBObject(cursor.next()).toMap());
		}
		cursor.close();
		// No matches give null rather than an empty list, so callers must check for null.
		if (list.isEmpty()) {
			return null;
		}
		return list;
	}

	/**
	 * 查找所有数据
	 * 
	 * @return
	 */
	public DBCursor find() {
		// A cursor over every document, with no filter and no projection.
		return find(null, null);
	}

	/**
	 * 当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * 
	 * @param ref //筛选条件
	 * @return
	 */
	public DBCursor find(DBObject ref) {
		return find(ref, null);
	}

	/**
	 * 
	 * @param ref  // key=Filters.xxx()调用 ,value调用DBObject2Filters.XXX(...)返回的DBObject
	 * @param keys  //DBObject2Projections里面的方法返回
	 * @return
	 */
	public DBCursor find(DBObject ref, DBObject keys) {
		// A null filter from getFilter means the whole collection is read, and that null is what
		// DBCursor receives along with the collection and the iterable.
		Bson filter = DBObject2Filters.getFilter(ref);
		FindIterable<Document> it = null;
		if (filter == null) {
			it = this.collection.find();
		} else {
			it = this.collection.find(filter);
		}
		if (keys != null && !keys.isEmpty()) {
			it = it.projection(DBObject2Projections.getProjection(keys));
		}
		return new DBCursor(this.collection, filter, it);
	}

	/**
	 * 组合查询 //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * 
	 * @param query
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, Integer page,
			Integer rows) {
		// An empty mapping leaves both parent and child mappings null in the six-argument find, so
		// documents come back with their own field names.
		return find(query, null, null, new HashMap<String, String>(), page,
				rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param fields
	 *            // 源字段需遵循关系{key1=XXX,key2=XXX,...keyX=XXX.XXX},目标字段则不遵循{key2=XXX,key3
	 *            =XXX.XXX,...keyX=XXX.XXX}
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query,
			Map<String, String> fields, Integer page, Integer rows) {
		return find(query, null, null, fields, page, rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			Integer page, Integer rows) {
		return find(query, project, null, new HashMap<String, String>(), page,
				rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param orderBy
	 *            // 排序参数{key1=1/-1}
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			DBObject orderBy, Integer page, Integer rows) {
		return find(query, project, orderBy, new HashMap<String, String>(),
				page, rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param fields
	 *            // 源字段需遵循关系{key1=XXX,key2=XXX,...keyX=XXX.XXX}
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			Map<String, String> fields, Integer page, Integer rows) {
		return find(query, project, null, fields, page, rows);
	}

	/**
	 * 
	 * @param query  //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections .XXX(keys)返回的DBObject
	 * @param orderBy // 排序参数{key1=1/-1,...}
	 * @param fields //
	 *            源字段和目标字段各自需遵循关系{key1=XXX[.XXX],key2=XXX[.XXX],...}
	 * @param page //从第1页开始
	 * @param rows //每页条数，为空或负数时取20，为0时不分页
	 * @return null:没查到数据或转换失败
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			DBObject orderBy, Map<String, String> fields, Integer page,
			Integer rows) {
		// Builds the find from the query, then applies the projection and the sort only when they
		// are non-null and non-empty.
		Bson filter = DBObject2Filters.getFilter(query);
		FindIterable<Document> it = null;
		if (filter == null) {
			it = this.collection.find();
		} else {
			it = this.collection.find(filter);
		}
		if (project != null && !project.isEmpty()) {
			it = it.projection(DBObject2Projections.getProjection(project));
		}

		if (orderBy != null && !orderBy.isEmpty()) {
			it = it.sort(DBObject2Sorts.getSort(orderBy));
		}

		// A null or negative rows becomes 20, and rows of 0 leaves the find unlimited. For
		// example, page null with rows null reads the first 20 documents, and page 2 with rows 20
		// skips 20 documents and returns the next 20.
		if (page == null || page < 1) {
			page = 1;
		}
		if (rows == null || rows < 0) {
			rows = 20;
		}
		if (rows != 0) {
			// The product is zero for page 1, so only a limit is set; a product that overflows int
			// to a negative value also takes this branch.
			if (((page - 1) * rows) <= 0) {
				it.limit(rows);
			} else {
				it.skip((page - 1) * rows).limit(rows);
			}
		}

		Map<String, String> parentFields = null;
		Map<String, Map<String, String>> childFields = null;
		// Dotted mapping keys are split at the first dot into a parent mapping and a per-parent
		// child mapping. For example, {"a.b":"x.y"} gives a→x and, under a, b→y; {"a.b":"x"}
		// gives a→x and keeps b.
		if (fields != null && !fields.isEmpty()) {
			parentFields = new HashMap<String, String>();
			childFields = new HashMap<String, Map<String, String>>();
			Iterator<String> ki = fields.keySet().iterator();
			while (ki.hasNext()) {
				String key = ki.next();
				int index = key.indexOf(".");
				if (index != -1) {
					String[] keys = key.split("\\.", 2);
					String[] realKeys = fields.get(key).split("\\.", 2);
					parentFields.put(keys[0], realKeys[0]);
					// Several dotted keys with the same parent share one child map. Their parent
					// targets all go into parentFields under that parent, and whichever key the
					// map yields last decides the target there.
					Map<String, String> cf = childFields.get(keys[0]);
					if (cf == null) {
						cf = new HashMap<String, String>();
					}
					// A target with no dot, such as "x" for key "a.b", leaves the child field
					// under its own name.
					cf.put(keys[1], realKeys.length > 1 ? realKeys[1] : keys[1]);
					childFields.put(keys[0], cf);
				} else {
					parentFields.put(key, fields.get(key));
				}
			}
		}
		// result stays null until the first document is read, so an empty page returns null.
		MongoCursor<Document> mc = it.iterator();
		List<Map<String, Object>> result = null;
		while (mc.hasNext()) {
			if (result == null) {
				result = new ArrayList<Map<String, Object>>();
			}
			result.add(new BasicDBObject(mc.next()).toMap(parentFields,
					childFields));
		}
		mc.close();
		if (result == null) {
			return null;
		}
		return result;
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param parser
	 *            // DBObject解析器
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return null:没查到数据或转换失败
	 */
	public List<Map<String, Object>> find(DBObject query, DBObjectParser parser,
			Integer page, Integer rows) {
		// Delegates with no projection and no sort to the six-argument parser find.
		return find(query, null, null, parser, page, rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param parser
	 *            // DBObject解析器
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			DBObjectParser parser, Integer page, Integer rows) {
		return find(query, project, null, parser, page, rows);
	}

	/**
	 * 
	 * @param query
	 *            //未设置映射关系，即{key=xxx,mold=key(*?%)}
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param orderBy
	 *            // 排序参数{key1=1/-1}
	 * @param parser
	 *            // DBObject解析器
	 * @param page
	 *            // 从第1页开始
	 * @param rows
	 *            //每页条数，为空或负数时取20，为0时不分页
	 * @return
	 */
	public List<Map<String, Object>> find(DBObject query, DBObject project,
			DBObject orderBy, DBObjectParser parser, Integer page, Integer rows) {
		// Filter, projection, sort and paging follow the same rules as the six-argument find with
		// a field mapping.
		Bson filter = DBObject2Filters.getFilter(query);
		FindIterable<Document> it = null;
		if (filter == null) {
			it = this.collection.find();
		} else {
			it = this.collection.find(filter);
		}
		if (project != null && !project.isEmpty()) {
			it = it.projection(DBObject2Projections.getProjection(project));
		}

		if (orderBy != null && !orderBy.isEmpty()) {
			it = it.sort(DBObject2Sorts.getSort(orderBy));
		}

		if (page == null || page < 1) {
			page = 1;
		}
		if (rows == null || rows < 0) {
			rows = 20;
		}
		if (rows != 0) {
			if (((page - 1) * rows) <= 0) {
				it.limit(rows);
			} else {
				it.skip((page - 1) * rows).limit(rows);
			}
		}

		MongoCursor<Document> mc = it.iterator();
		List<Map<String, Object>> result = null;
		while (mc.hasNext()) {
			if (result == null) {
				result = new ArrayList<Map<String, Object>>();
			}
			// With no parser, each document is turned into a plain map. A parser that returns null
			// drops that document, so a page can hold fewer than rows entries, and if it drops
			// them all the result is an empty list rather than null, since the list is created
			// before parsing.
			if (parser == null) {
				result.add(new BasicDBObject(mc.next()).toMap());
			} else {
				Map<String, Object> m = parser.parse(new BasicDBObject(mc
						.next()));
				if (m != null) {
					result.add(m);
				}
			}
		}
		mc.close();
		if (result == null) {
			return null;
		}
		return result;
	}

	/**
	 * 
	 * @param query
	 *            // 遵循关系{key1=\/^XXX/,key2=.*XXX.*,key3=
	 *            XXX,...keyX=XXX}源字段需遵循关系
	 * @param fields
	 *            // 源字段和目标字段各自需遵循关系{key1=XXX[.XXX],key2=XXX[.XXX],...}
	 * @return
	 */
	public Map<String, Object> findOne(DBObject query,
			Map<String, String> fields) {
		// Delegates with no projection and no sort.
		return findOne(query, null, fields);
	}

	/**
	 * 
	 * @param query
	 *            // 遵循关系{key1=\/^XXX/,key2=.*XXX.*,key3=
	 *            XXX,...keyX=XXX}源字段需遵循关系
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param fields
	 *            // 源字段和目标字段各自需遵循关系{key1=XXX[.XXX],key2=XXX[.XXX],...}
	 * @return
	 */
	public Map<String, Object> findOne(DBObject query, DBObject project,
			Map<String, String> fields) {
		return findOne(query, project, null, fields);
	}

	/**
	 * 
	 * @param query
	 *            // 遵循关系{key1=\/^XXX/,key2=.*XXX.*,key3=
	 *            XXX,...keyX=XXX}源字段需遵循关系
	 * @param project
	 *            // 遵循关系{key1 = Projections.xxx(...)} or
	 *            Projections.xxx(...),key2=DBObject2Projections
	 *            .XXX(keys)返回的DBObject
	 * @param orderBy
	 *            // 排序参数{key1=1/-1,...}
	 * @param fields
	 *            // 源字段和目标字段各自需遵循关系{key1=XXX[.XXX],key2=XXX[.XXX],...}
	 * @return null:未查到数据
	 */
	public Map<String, Object> findOne(DBObject query, DBObject project,
			DBObject orderBy, Map<String, String> fields) {
		// The three-argument findOne does the query, and the field mapping is split afterwards
		// only when a document was found.
		DBObject r = findOne(query, project, orderBy);
		if (r == null) {
			return null;
		}

		Map<String, String> parentFields = null;
		Map<String, Map<String, String>> childFields = null;
		// Splits dotted mapping keys at the first dot into a parent mapping and per-parent child
		// mappings, by the same rules as the six-argument paged find.
		if (fields != null && !fields.isEmpty()) {
			parentFields = new HashMap<String, String>();
			childFields = new HashMap<String, Map<String, String>>();
			Iterator<String> ki = fields.keySet().iterator();
			while (ki.hasNext()) {
				String key = ki.next();
				int index = key.indexOf(".");
				if (index != -1) {
					String[] keys = key.split("\\.", 2);
					String[] realKeys = fields.get(key).split("\\.", 2);
					parentFields.put(keys[0], realKeys[0]);
					Map<String, String> cf = childFields.get(keys[0]);
					if (cf == null) {
						cf = new HashMap<String, String>();
					}
					cf.put(keys[1], realKeys.length > 1 ? realKeys[1] : keys[1]);
					childFields.put(keys[0], cf);
				} else {
					parentFields.put(key, fields.get(key));
				}
			}
		}

		// The cast holds because the three-argument findOne only ever returns a BasicDBObject or
		// null.
		return ((BasicDBObject) r).toMap(parentFields, childFields);
	}

	/**
	 * 
	 * @return //null：未查询到数据
	 */
	public DBObject findOne() {
		// The empty projection is skipped by the isEmpty check, so the first document comes back
		// with all its fields.
		return findOne(null, new BasicDBObject());
	}

	/**
	 * 
	 * @param ref  // 遵循关系{key1 = Filters.xxx() or DBOject ,key2 = t2,...}
	 * @return null:未查到数据
	 */
	public DBObject findOne(DBObject ref) {
		// The empty object fills the sort slot and is skipped by the isEmpty check, so the order
		// is whatever the server returns.
		return findOne(ref, null, new BasicDBObject());
	}

	/**
	 * 
	 * @param ref // 需要查询的条件,当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @param keys
	 *            // 遵循关系{key1=true/false,key2=true/false,...}
	 * @return null:未查到数据
	 */
	public DBObject findOne(DBObject ref, DBObject keys) {
		return findOne(ref, keys, new BasicDBObject());
	}

	/**
	 * 
	 * @param ref //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @param keys // DBObject2Projections里面的方法返回
	 * @param orderBy  //排序参数{key1=1/-1,...}
	 * @return null:未查到数据
	 */
	public DBObject findOne(DBObject ref, DBObject keys, DBObject orderBy) {
		Bson filter = DBObject2Filters.getFilter(ref);
		FindIterable<Document> it = null;
		if (filter == null) {
			it = this.collection.find();
		} else {
			it = this.collection.find(filter);
		}
		if (keys != null && !keys.isEmpty()) {
			it = it.projection(DBObject2Projections.getProjection(keys));
		}

		if (orderBy != null && !orderBy.isEmpty()) {
			it = it.sort(DBObject2Sorts.getSort(orderBy));
		}
		// first() gives the first document under the sort, or null when nothing matches.
		Document doc = it.first();
		if (doc == null) {
			return null;
		}
		return new BasicDBObject(doc);
	}

	/**
	 * 更新信息
	 * 
	 * @param q
	 *            //需要查询的条件 //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @param o   // DBObject2Updates里面的方法返回
	 * @return //分片表返回修改后重新查询的值，非分片表返回修改前的值
	 */
	public DBObject findAndModify(DBObject q, DBObject o) {
		Bson filter = DBObject2Filters.getFilter(q);
		// A sharded collection gets a find, an update and a re-read instead of findOneAndUpdate,
		// and returns the document as it is after the update. The other path returns the document
		// as it was before the update, which is the driver's default return document.
		if (isShard()) {
			FindIterable<Document> it = null;
			if (filter == null) {
				// With no filter, the first document of the collection is the one checked.
				it = this.collection.find().limit(1);
			} else {
				it = this.collection.find(filter).limit(1);
			}
			Document doc = it.first();
			if (doc != null) {
				// update(q, o) runs with multi forced to true on a sharded collection, so every
				// document matching q is updated, not just the one found. The found document is
				// read again by its _id, as the update may change the fields q matches on.
				update(q, o);
				it = this.collection.find(new Document("_id", doc.get("_id"))).limit(1);
				doc = it.first();
				if (doc != null) {
					return new BasicDBObject(doc);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		// upsert(false) means a missing match returns null here instead of creating a document.
		// A null filter matches every document.
		Document doc = this.collection.findOneAndUpdate(filter == null ? new Document() : filter,
				DBObject2Updates.getUpdate(o),
				new FindOneAndUpdateOptions().upsert(false));
		if (doc != null) {
			return new BasicDBObject(doc);
		}
		return null;
	}

	/**
	 * Translates each package model into a driver model of the same kind, with the sharded
	 * variants noted below. A model of any other class adds nothing to the batch.
	 */
	public BulkWriteResult bulkWrite(List<WriteModel> bulk) {
		List<com.mongodb.client.model.WriteModel<Document>> list = new ArrayList<com.mongodb.client.model.WriteModel<Document>>();
		for (WriteModel wm : bulk) {
			// The document goes in as it is; unlike insert and save, no timestamp field is
			// appended here.
			if (wm instanceof InsertOneModel) {
				list.add(new com.mongodb.client.model.InsertOneModel<Document>(
						((InsertOneModel) wm).get().getDocument()));
			} else if (wm instanceof DeleteOneModel) {
				// On a sharded collection a delete-one is sent as delete-many, so every document
				// matching the filter is removed.
				if (isShard()) {
					list.add(new com.mongodb.client.model.DeleteManyModel<Document>(
							DBObject2Filters
									.getFilterUpdate(((DeleteOneModel) wm)
											.get())));
				} else {
					list.add(new com.mongodb.client.model.DeleteOneModel<Document>(
							DBObject2Filters
									.getFilterUpdate(((DeleteOneModel) wm)
											.get())));
				}
			} else if (wm instanceof DeleteManyModel) {
				list.add(new com.mongodb.client.model.DeleteManyModel<Document>(
						DBObject2Filters
								.getFilterUpdate(((DeleteManyModel) wm).get())));
			} else if (wm instanceof UpdateOneModel) {
				if (isShard()) {
					// The existence check runs now, while the list is being built, before any
					// model in the batch has been written. For example, an insert earlier in the
					// same list of a document matching the filter is not seen, so an insert of the
					// upsert document is also queued.
					if (((UpdateOneModel) wm).isUpsert()) {
						DBObject q = ((UpdateOneModel) wm).getFilter();
						DBObject o = ((UpdateOneModel) wm).getUpdate();
						FindIterable<Document> fi = this.collection
								.find(DBObject2Filters.getFilterUpdate(q))
								.limit(1);
						Document doc = fi.first();
						if (doc == null) {
							list.add(new com.mongodb.client.model.InsertOneModel<Document>(
									upsertDocument(q, o).getDocument()));
						}else{
							// A match exists, so an update-many without upsert is sent, updating
							// every match and never inserting.
							list.add(new com.mongodb.client.model.UpdateManyModel<Document>(
									DBObject2Filters.getFilterUpdate(((UpdateOneModel) wm)
											.getFilter()),
											DBObject2Updates.getUpdate(((UpdateOneModel) wm)
													.getUpdate()),
											new UpdateOptions()
											.upsert(false)));
						}
					} else {
						// Without upsert, a sharded update-one becomes an update-many over every
						// match.
						list.add(new com.mongodb.client.model.UpdateManyModel<Document>(
								DBObject2Filters
										.getFilterUpdate(((UpdateOneModel) wm)
												.getFilter()),
								DBObject2Updates
										.getUpdate(((UpdateOneModel) wm)
												.getUpdate()),
								new UpdateOptions()
										.upsert(false)));
					}
				} else {
					list.add(new com.mongodb.client.model.UpdateOneModel<Document>(
							DBObject2Filters
									.getFilterUpdate(((UpdateOneModel) wm)
											.getFilter()),
							DBObject2Updates.getUpdate(((UpdateOneModel) wm)
									.getUpdate()),
							new UpdateOptions()
									.upsert(((UpdateOneModel) wm).isUpsert())));
				}
			} else if (wm instanceof UpdateManyModel) {
				list.add(new com.mongodb.client.model.UpdateManyModel<Document>(
						DBObject2Filters
								.getFilterUpdate(((UpdateManyModel) wm)
										.getFilter()),
						DBObject2Updates.getUpdate(((UpdateManyModel) wm)
								.getUpdate()),
						new UpdateOptions()
								.upsert(((UpdateManyModel) wm).isUpsert())));
			} else if (wm instanceof ReplaceOneModel) {
				// Thrown while the list is being built, so nothing in the batch is written.
				if (isShard()) {
					throw new RuntimeException(
							getName() + "表为分片表，不支持replaceOneModel!");
				}
				list.add(new com.mongodb.client.model.ReplaceOneModel<Document>(
						DBObject2Filters
								.getFilterUpdate(((ReplaceOneModel) wm)
										.getFilter()),
						((ReplaceOneModel) wm).getUpdate().getDocument(),
						new UpdateOptions()
								.upsert(((ReplaceOneModel) wm).isUpsert())));
			}
		}
		// An ordered bulk write runs the models in list order and stops at the first one that
		// fails.
		com.mongodb.bulk.BulkWriteResult bwr = this.collection.bulkWrite(list,
				new BulkWriteOptions().ordered(true));
		return new BulkWriteResult(bwr);
	}

	/**
	 * 删除指定数据
	 * 
	 * @param query
	 *            //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @return 删除数量
	 */
	public WriteResult remove(DBObject query) {
		// Removes every document that matches the query.
		return deleteMany(query);
	}

	/**
	 * 删除指定数据的单个对象
	 * 
	 * @param query
	 *            //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @return 删除数量
	 */
	public WriteResult removeOne(DBObject query) {
		// On a sharded collection this removes every match, since deleteOne falls back to
		// deleteMany.
		return deleteOne(query);
	}

	/**
	 * 删除指定数据
	 * 
	 * @param query
	 *            //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @return 删除数量
	 */
	private WriteResult deleteMany(DBObject query) {
		DeleteResult r = this.collection.deleteMany(DBObject2Filters
				.getFilterUpdate(query));
		// The count of documents actually deleted is what the result carries.
		return new WriteResult(r.getDeletedCount());
	}

	/**
	 * 删除指定数据的单个对象
	 * 
	 * @param query
	 *            //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @return 删除数量
	 */
	private WriteResult deleteOne(DBObject query) {
		// Sharded collections skip the single delete and remove all matches.
		if (isShard()) {
			return deleteMany(query);
		}
		DeleteResult r = this.collection.deleteOne(DBObject2Filters
				.getFilterUpdate(query));
		return new WriteResult(r.getDeletedCount());
	}

	/**
	 * 新增数据，如果_id主键存在，则修改，其他主键的不会变
	 * 
	 * @param jo
	 *            //如果无_id，会随机生成;ADD_TMSTAMP=true时,会加入时间戳{_tm=BSONTimestamp}，用来数据备份
	 * @return WriteResult 修改时为UpdateResult返回的修改信息
	 */
	public WriteResult save(DBObject jo) {
		// Insert first and fall back to an update only when the insert fails with a write error
		// and the document has an _id. Any other write error is thrown.
		try {
			if (jo != null) {
				// With ADD_TMSTAMP set, a BSONTimestamp is appended under TMSTAMP_FIELD before the
				// insert.
				if (DBConstant.ADD_TMSTAMP) {
					this.collection.insertOne(jo.getDocument().append(DBConstant.TMSTAMP_FIELD,
							new BSONTimestamp()));
				} else {
					this.collection.insertOne(jo.getDocument());
				}
			}
		} catch (MongoWriteException e) {
			// A failed insert with an _id, such as a duplicate key, becomes an upsert of {_id}
			// with $set of the whole object. For example, saving {_id:5, name:"b"} over an
			// existing _id 5 sets name to "b" and keeps the document's other fields.
			if (jo.get("_id") != null) {
				return update(
						new BasicDBObject("_id", jo.get("_id")),
						new BasicDBObject("$set", jo), true, false);
			}
			throw e;
		}
		// A successful insert reports 1; a null jo skips the insert and also reports 1.
		return new WriteResult(1L);
	}

	/**
	 * 
	 * @param list
	 *            //ADD_TMSTAMP=true时,会加入时间戳{_tm=BSONTimestamp}，用来数据备份
	 * @return WriteResult不会做判断
	 */
	public WriteResult insert(DBObject... list) {
		// Empty or null input writes nothing and returns a count of 0.
		if (list == null || list.length == 0) {
			return new WriteResult(0L);
		}
		List<Document> docs = new ArrayList<Document>();
		// With ADD_TMSTAMP set, each document gets its own BSONTimestamp under TMSTAMP_FIELD.
		if (DBConstant.ADD_TMSTAMP) {
			for (DBObject o : list) {
				docs.add(o.getDocument().append(
						DBConstant.TMSTAMP_FIELD, new BSONTimestamp()));
			}
		} else {
			for (DBObject o : list) {
				docs.add(o.getDocument());
			}
		}
		this.collection.insertMany(docs);
		// The count is 0 whatever was inserted.
		return new WriteResult(0L);
	}

	/**
	 * 
	 * @param list
	 *            //ADD_TMSTAMP=true时,会加入时间戳{_tm=BSONTimestamp}，用来数据备份
	 * @return WriteResult不会做判断
	 */
	public WriteResult insert(List<DBObject> list) {
		// Empty or null input writes nothing and returns a count of 0.
		if (list == null || list.isEmpty()) {
			return new WriteResult(0L);
		}
		List<Document> docs = new ArrayList<Document>();
		// With ADD_TMSTAMP set, each document gets its own BSONTimestamp under TMSTAMP_FIELD.
		if (DBConstant.ADD_TMSTAMP) {
			for (DBObject o : list) {
				docs.add(o.getDocument().append(
						DBConstant.TMSTAMP_FIELD, new BSONTimestamp()));
			}
		} else {
			for (DBObject o : list) {
				docs.add(o.getDocument());
			}
		}
		this.collection.insertMany(docs);
		// The count is 0 whatever was inserted.
		return new WriteResult(0L);
	}

	/**
	 * 
	 * @param q
	 *            //需要查询的条件
	 * @param o
	 *            //替换后的完整内容
	 * @return WriteResult UpdateResult返回修改信息
	 */
	public WriteResult replace(DBObject q, DBObject o) {
		Document doc = o.getDocument();
		doc.remove("_id");// 不可更新
		// The timestamp field is taken out with _id, so a replacement does not carry a stale one.
		doc.remove(DBConstant.TMSTAMP_FIELD);
		// upsert is false, so a query with no match writes nothing and reports a matched count of
		// 0.
		UpdateResult r = this.collection.replaceOne(
				DBObject2Filters.getFilterUpdate(q), doc,
				new UpdateOptions().upsert(false));
		WriteResult wr = null;
		try {
			// The modified count comes first; when the driver cannot supply it, the catch falls
			// back to the matched count alone.
			wr = new WriteResult(r.getModifiedCount(), r.getMatchedCount());
		} catch (Exception e) {
			wr = new WriteResult(r.getMatchedCount());// 不支持MODIFIED_COUNT_NOT_AVAILABLE
		}
		return wr;
	}

	/**
	 * 默认不upsert,不multi
	 * 
	 * @param q
	 * @param o
	 * @return WriteResult UpdateResult返回修改信息
	 * @see #update(DBObject, DBObject, boolean, boolean)
	 */
	public WriteResult update(DBObject q, DBObject o) {
		// Updates at most one document and never inserts, except on a sharded collection, where
		// update forces multi on.
		return update(q, o, false, false);
	}

	/**
	 * 
	 * @param q
	 *            //需要查询的条件
	 *            //当条件很复杂时，可用Filters.xxx(...)的params1，再转换为DBObject
	 * @param o
	 *            //新的内容//遵循关系{key1=DBObject2Updates.XXX(...),key2=
	 *            DBObject>>$Op类型,key3=XXX}源字段需遵循关系
	 * @param upsert
	 *            //原记录不存在时是否新增
	 * @param multi
	 *            //true,可以更新多个，upsert=true时也可以
	 * @return WriteResult UpdateResult返回修改信息 *.分片表 1).不可修改当初分片时所带的字段 2).multi =
	 *         true，upsert=true无效(自动加入upsert=false)，upsert优先 3).multi = false，可多执行
	 */
	public WriteResult update(DBObject q, DBObject o, boolean upsert,
			boolean multi) {
		// A sharded upsert is done by hand: when one match exists the update runs without upsert,
		// and when none exists the upsert document is saved instead. For example, q {uid:7} with o
		// {$set:{n:1}} and no match inserts {uid:7, n:1}. multi is then forced on, so every match
		// is updated.
		if (isShard()) {
			if (upsert) {
				FindIterable<Document> fi = this.collection
						.find(DBObject2Filters.getFilterUpdate(q)).limit(1);
				Document doc = fi.first();
				if (doc == null) {
					return save(upsertDocument(q, o));
				} else {
					upsert = false;
				}
			}
			if (!multi) {
				multi = true;
			}
		}
		UpdateResult r = null;
		// multi selects updateMany, otherwise updateOne, both using the filter and update
		// converted for writes.
		if (multi) {
			r = this.collection.updateMany(
					DBObject2Filters.getFilterUpdate(q),
					DBObject2Updates.getUpdate(o),
					new UpdateOptions().upsert(upsert));
		} else {
			r = this.collection.updateOne(
					DBObject2Filters.getFilterUpdate(q),
					DBObject2Updates.getUpdate(o),
					new UpdateOptions().upsert(upsert));
		}
		WriteResult wr = null;
		try {
			// The modified count comes first; when the driver cannot supply it, the catch falls
			// back to the matched count alone.
			wr = new WriteResult(r.getModifiedCount(), r.getMatchedCount());
		} catch (Exception e) {
			wr = new WriteResult(r.getMatchedCount());
		}
		return wr;
	}

	/**
	 * 创建索引
	 * 
	 * @param index
	 */
	public void createIndex(DBObject index) {
		// Unlike ensureIndex, the spec is a new Document built from the object's map form; the
		// index is also built in the background.
		this.collection.createIndex(new Document(index.toMap()),
				new IndexOptions().background(true));
	}

	/**
	 * 获取索引基本信息
	 */
	public List<DBObject> getIndexInfo() {
		// Each index description is wrapped as a BasicDBObject, and the cursor is closed after the
		// last one is read.
		MongoCursor<Document> cur = this.collection.listIndexes().iterator();
		List<DBObject> list = new ArrayList<DBObject>();
		while (cur.hasNext()) {
			list.add(new BasicDBObject(cur.next()));
		}
		cur.close();
		return list;
	}

	/**
	 * The document an emulated upsert on a sharded collection inserts: the query fields plus the
	 * contents of $set and of $setOnInsert, or the update's plain fields when neither is present.
	 * Other operators are not applied to it.
	 */
	private static DBObject upsertDocument(DBObject q, DBObject o) {
		// q's entries go in first and are copied as they stand, operator values included. $set and
		// then $setOnInsert are added on top, so a later key overwrites an earlier one. For
		// example, q {a:1} with o {$set:{a:2,b:3}} gives {a:2, b:3}.
		DBObject n = new BasicDBObject();
		n.putAll(q);
		if (o.get("$set") == null && o.get("$setOnInsert") == null) {
			for (String key : o.keySet()) {
				if (!key.startsWith("$")) {
					n.put(key, o.get(key));
				}
			}
		}
		if (o.get("$set") != null) {
			n.putAll((DBObject) o.get("$set"));
		}
		if (o.get("$setOnInsert") != null) {
			n.putAll((DBObject) o.get("$setOnInsert"));
		}
		return n;
	}

	@Override
	public String toString() {
		// Delegates to the driver collection's own text.
		return this.collection.toString();
	}
}
