/*
 * Runs the MongoDB wrapper against an in-memory mongo-java-server that the class starts on a free
 * local port. The business and monitor databases share that server, and the system database is
 * configured without seeds. Collections are dropped before each test so ids, counters and shard
 * markers start fresh. The tests cover save and paged finds into maps, field renaming, sharded
 * upserts, update operators, id counters under concurrency, aggregation, bulk writes, indexes,
 * GridFS files and the secondary databases.
 */
package tallara.bottom.store.mongodb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import play.Play;
import tallara.bottom.store.mongodb.bulk.DeleteManyModel;
import tallara.bottom.store.mongodb.bulk.DeleteOneModel;
import tallara.bottom.store.mongodb.bulk.InsertOneModel;
import tallara.bottom.store.mongodb.bulk.ReplaceOneModel;
import tallara.bottom.store.mongodb.bulk.UpdateManyModel;
import tallara.bottom.store.mongodb.bulk.UpdateOneModel;
import tallara.bottom.store.mongodb.bulk.WriteModel;

/** Runs against mongo-java-server (memory backend) on 127.0.0.1, started here. */
public class GGMongoTest {
	private static MongoServer server;
	private static final GGMongoPlugin plugin = new GGMongoPlugin();
	private DBCollection people;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the OS pick a free port, which is then read back to build the seeds string.
		server.bind("127.0.0.1", 0);
		String seeds = "127.0.0.1:" + server.getLocalAddress().getPort();
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggmongodb.business.seeds", seeds);
		Play.configuration.setProperty("ggmongodb.business.name", "business");
		Play.configuration.setProperty("ggmongodb.monitor.seeds", seeds);
		Play.configuration.setProperty("ggmongodb.monitor.name", "monitor");
		// The system database gets only a name and no seeds, which the last test relies on.
		Play.configuration.setProperty("ggmongodb.system.name", "system");
		plugin.onApplicationStart();
	}

	@AfterClass
	public static void stop() {
		plugin.onApplicationStop();
		server.shutdownNow();
	}

	@Before
	public void clean() {
		// gg_ids holds the id counters and sys_shard_table the shard markers, so dropping them
		// resets newId to 1 and removes any sharding set by a test.
		for (String name : new String[] { "people", "gg_ids", "totals", "shards", "sys_shard_table" }) {
			GGMongoOperator.getGGBusinessDB().getCollection(name).drop();
		}
		people = GGMongoOperator.getDBCollection("people");
	}

	private static BasicDBObject person(int id, String name, int age) {
		return new BasicDBObject("_id", id).append("name", name).append("age", age);
	}

	@Test
	public void insertSaveAndFindPagedIntoMaps() {
		people.insert(person(1, "ann", 30), person(2, "bob", 20), person(3, "cid", 40));
		BasicDBObject kids = person(4, "dan", 50).append("kids",
				Arrays.asList(new BasicDBObject("name", "k1"), new BasicDBObject("name", "k2")));
		people.save(kids);
		// Saving _id 4 again updates age to 51, while the kids list from the first save is still
		// present, as the assertions below show. Each write also stores a _tm BSON timestamp.
		people.save(person(4, "dan", 51));
		Document stored = GGMongoOperator.getGGBusinessDB().getCollection("people").find(new Document("_id", 4)).first();
		assertEquals(51, stored.get("age"));
		assertTrue(stored.get("_tm") instanceof BsonTimestamp);
		assertEquals("k2", ((Document) ((List<?>) stored.get("kids")).get(1)).get("name"));

		List<Map<String, Object>> page2 = GGDBCursor.find(
				people.find(new BasicDBObject(), new BasicDBObject("name", 1)).sort(new BasicDBObject("age", -1)), 2, 2);
		assertEquals(2, page2.size());
		assertEquals("ann", page2.get(0).get("name"));
		assertEquals("bob", page2.get(1).get("name"));
		assertFalse(page2.get(0).containsKey("age"));

		Map<String, String> renamed = new HashMap<String, String>();
		renamed.put("name", "who");
		Map<String, Object> one = GGDBCursor.findOne(people, new BasicDBObject("_id", 2), null, renamed);
		assertEquals("bob", one.get("who"));
		assertEquals(4, people.count());
		// Only dan, at 51, is older than 45.
		assertEquals(1, people.count(new BasicDBObject("age", new BasicDBObject("$gt", 45))));

		Map<String, String> gifts = new HashMap<String, String>();
		// A dotted rename is applied segment by segment through nested lists. Each kids element
		// becomes a children element, its toys become gifts, and each toy name becomes title.
		gifts.put("kids.toys.name", "children.gifts.title");
		people.save(person(5, "eve", 9).append("kids", Arrays.asList(new BasicDBObject("toys", Arrays.asList(new BasicDBObject("name", "t1"))),
				new BasicDBObject("toys", Arrays.asList(new BasicDBObject("name", "t2"))))));
		List<?> children = (List<?>) GGDBCursor.findOne(people, new BasicDBObject("_id", 5), gifts).get("children");
		assertEquals("t2", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) children.get(1)).get("gifts")).get(0)).get("title"));
	}

	@Test
	public void shardedUpsertAndFindAndModify() {
		// A sys_shard_table entry whose _id is the collection name marks the shards collection for
		// the sharded code path.
		GGMongoOperator.getGGBusinessDB().getCollection("sys_shard_table").insertOne(new Document("_id", "shards"));
		DBCollection shards = GGMongoOperator.getDBCollection("shards");
		shards.update(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("a", 1))
				.append("$setOnInsert", new BasicDBObject("b", 2)), true, false);
		// The upsert query carries state "new" alongside the $inc. The assertion below checks that
		// the operator name is not stored as a field on the inserted document.
		shards.update(new BasicDBObject("_id", 2).append("state", "new"), new BasicDBObject("$inc", new BasicDBObject("n", 1)), true, false);
		assertEquals(2, shards.findOne(new BasicDBObject("_id", 1)).get("b"));
		assertFalse(shards.findOne(new BasicDBObject("_id", 2)).containsField("$inc"));
		shards.bulkWrite(Arrays.<WriteModel>asList(new UpdateOneModel(new BasicDBObject("_id", 3), new BasicDBObject("$set", new BasicDBObject("a", 1))
				.append("$setOnInsert", new BasicDBObject("b", 2)), true)));
		assertEquals(2, shards.findOne(new BasicDBObject("_id", 3)).get("b"));
		// findAndModify returns the document as it is after the update, so state already reads
		// "done".
		DBObject done = shards.findAndModify(new BasicDBObject("state", "new"), new BasicDBObject("$set", new BasicDBObject("state", "done")));
		assertEquals(2, done.get("_id"));
		assertEquals("done", done.get("state"));
	}

	@Test
	public void updateOperatorsTakeEveryField() {
		people.insert(person(1, "ann", 30).append("a", 1).append("b", 2).append("tags", Arrays.asList("x", "y", "z"))
				.append("n", 5).append("lo", 5).append("lo2", 5).append("hi", 5));
		BasicDBObject id = new BasicDBObject("_id", 1);
		people.update(id, new BasicDBObject("$unset", new BasicDBObject("a", "").append("b", "")));
		people.update(id, new BasicDBObject("$set", new BasicDBObject("address",
				new BasicDBObject("city", new BasicDBObject("name", "Xi'an")))).append("$inc", new BasicDBObject("age", 2)));
		people.update(id, new BasicDBObject("$push", new BasicDBObject("tags", "w"))
				.append("$addToSet", new BasicDBObject("set", new BasicDBObject("$each", Arrays.asList(1, 1, 2))))
				.append("$mul", new BasicDBObject("n", 3)).append("$min", new BasicDBObject("lo", 1).append("lo2", 9))
				.append("$max", new BasicDBObject("hi", 9)));
		// After the earlier push, tags is x,y,z,w, and $pull removes y. $addToSet with 1,1,2 gave
		// [1,2], and $pop with 1 drops the last element, leaving [1].
		people.update(id, new BasicDBObject("$pull", new BasicDBObject("tags", "y")).append("$pop", new BasicDBObject("set", 1)));
		people.update(id, new BasicDBObject("$rename", new BasicDBObject("n", "m")));
		Document doc = GGMongoOperator.getGGBusinessDB().getCollection("people").find(new Document("_id", 1)).first();
		assertFalse(doc.containsKey("a"));
		assertFalse(doc.containsKey("b"));
		assertEquals("Xi'an", ((Document) ((Document) doc.get("address")).get("city")).get("name"));
		// Age 30 plus the $inc of 2 gives 32. n becomes 5*3=15 and then moves to m. $min lowers lo
		// to 1 but leaves lo2 at 5, and $max raises hi to 9.
		assertEquals(32, doc.get("age"));
		assertEquals(Arrays.asList("x", "z", "w"), doc.get("tags"));
		assertEquals(Arrays.asList(1), doc.get("set"));
		assertEquals(15, doc.get("m"));
		assertEquals(1, doc.get("lo"));
		assertEquals(5, doc.get("lo2"));
		assertEquals(9, doc.get("hi"));

		assertEquals(1, people.remove(new BasicDBObject("_id", 1)).getN());
		assertEquals(0, people.count());
	}

	@Test
	public void idsCountUpFromOne() throws Exception {
		assertEquals(Long.valueOf(1), GGMongoOperator.newId(people));
		assertEquals(Long.valueOf(2), GGMongoOperator.newId("people"));
		// The DBCollection and its name share one counter, so the third id is 3 and newDBObject
		// puts it in _id.
		assertEquals(Long.valueOf(3), GGMongoOperator.newDBObject(people).get("_id"));
		String seeds = Play.configuration.getProperty("ggmongodb.business.seeds");
		assertEquals(Long.valueOf(1), GGMongoConnector.getCurrentId(GGMongoConnector.getDB(seeds, "business", null, null), "other"));
		assertEquals(Long.valueOf(2), GGMongoConnector.getCurrentId(GGMongoConnector.getDB(seeds, "business", null, null), "other"));

		// Eight threads wait on the latch and then all request ids for race0 to race19 at the same
		// moment. Exactly 20 counter documents afterwards means each name got one counter despite
		// the concurrent first use.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		final CountDownLatch start = new CountDownLatch(1);
		List<Future<?>> runs = new ArrayList<Future<?>>();
		for (int i = 0; i < 8; i++) {
			runs.add(pool.submit(new Callable<Object>() {
				public Object call() throws Exception {
					start.await();
					for (int n = 0; n < 20; n++) {
						GGMongoOperator.newId("race" + n);
					}
					return null;
				}
			}));
		}
		start.countDown();
		for (Future<?> run : runs) {
			run.get();
		}
		pool.shutdown();
		assertEquals(20, GGMongoOperator.getGGBusinessDB().getCollection("gg_ids").countDocuments(new Document("name", new Document("$regex", "^race"))));
	}

	@Test
	public void aggregatesWithAccumulatorExpressionsAndOut() {
		people.insert(person(1, "ann", 30).append("team", "a"), person(2, "bob", 20).append("team", "a"),
				person(3, "cid", 40).append("team", "b"));
		BasicDBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$team")
				.append("total", new BasicDBObject("$sum", new BasicDBObject("$multiply", Arrays.asList("$age", 2))))
				.append("oldest", new BasicDBObject("$max", "$age")));
		List<Map<String, Object>> rows = people.aggregate(new BasicDBObject("$match", new BasicDBObject("team", "a")), group)
				.getListMap();
		assertEquals(1, rows.size());
		// Team a holds ann 30 and bob 20, so the sum of doubled ages is 60+40=100 and the max is
		// 30.
		assertEquals(100, ((Number) rows.get(0).get("total")).intValue());
		assertEquals(30, rows.get(0).get("oldest"));

		// With $out, the results of both groups, a and b, are written to the totals collection.
		people.aggregate(group, new BasicDBObject("$out", "totals"));
		assertEquals(2, GGMongoOperator.getGGBusinessDB().getCollection("totals").countDocuments());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(people.distinct("team")));
	}

	@Test
	public void bulkWriteRunsEachModel() {
		people.insert(person(1, "ann", 30), person(2, "bob", 20), person(3, "cid", 40), person(4, "dan", 50));
		// The models run in order. Eve is inserted, ann becomes 31, and ages of 40 and over (cid,
		// dan, eve) go up by 1. Bob is replaced by a name-only document, cid is deleted, and ids
		// above 4 (eve) are deleted. That leaves ids 1, 2 and 4, with 2 deletions.
		List<WriteModel> bulk = Arrays.<WriteModel>asList(new InsertOneModel(person(5, "eve", 60)),
				new UpdateOneModel(new BasicDBObject("_id", 1), new BasicDBObject("$set", new BasicDBObject("age", 31))),
				new UpdateManyModel(new BasicDBObject("age", new BasicDBObject("$gte", 40)), new BasicDBObject("$inc", new BasicDBObject("age", 1))),
				new ReplaceOneModel(new BasicDBObject("_id", 2), new BasicDBObject("name", "bo")),
				new DeleteOneModel(new BasicDBObject("_id", 3)), new DeleteManyModel(new BasicDBObject("_id", new BasicDBObject("$gt", 4))));
		BulkWriteResult result = people.bulkWrite(bulk);
		assertEquals(1, result.getInsertedCount());
		assertEquals(2, result.getDeletedCount());
		assertEquals(3, people.count());
		assertEquals(31, people.findOne(new BasicDBObject("_id", 1)).get("age"));
		assertEquals("bo", people.findOne(new BasicDBObject("_id", 2)).get("name"));
		assertEquals(51, people.findOne(new BasicDBObject("_id", 4)).get("age"));

		// An ascending single-field index on name gets the default index name name_1.
		people.createIndex(new BasicDBObject("name", 1));
		boolean found = false;
		for (DBObject index : people.getIndexInfo()) {
			found |= "name_1".equals(index.get("name"));
		}
		assertTrue(found);
	}

	@Test
	public void gridFsStoresListsRenamesAndDeletes() throws Exception {
		File file = File.createTempFile("grid", ".txt");
		Files.write(file.toPath(), "网格 file".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("owner", "ann");
		ObjectId id = GGGridFS.upload("business", "docs", file, "a.txt", meta);
		GridFSFile stored = GGGridFS.getFile("business", "docs", id);
		assertEquals("a.txt", stored.getFilename());
		// The stored length must equal the byte size of the UTF-8 file, whose text includes
		// multi-byte characters.
		assertEquals(file.length(), stored.getLength());
		assertEquals("ann", stored.getMeta().get("owner"));
		GGGridFS.rename("business", "docs", id, "b.txt");
		List<GridFSFile> files = GGGridFS.listFiles("business", "docs", new BasicDBObject("filename", "b.txt"), null, 1, 10);
		assertEquals(1, files.size());
		File copy = GGGridFS.download("business", "docs", id, File.createTempFile("copy", ".txt"));
		assertEquals("网格 file", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		GGGridFS.delete("business", "docs", id);
		// After delete, getFile returns null rather than throwing.
		assertNull(GGGridFS.getFile("business", "docs", id));
	}

	@Test
	public void aDatabaseWithoutSeedsSharesTheBusinessClient() {
		// Writing to the system and monitor databases must work through the business client,
		// because system has no seeds of its own. Both databases are dropped at the end since the
		// per-test cleanup only covers business.
		GGMongoOperator.getGGSystemCollection("settings").insert(new BasicDBObject("_id", "k").append("v", 1));
		GGMongoOperator.getGGMonitorCollection("events").insert(new BasicDBObject("_id", "e"));
		assertTrue(GGMongoOperator.listCollectionNames("system").contains("settings"));
		assertEquals("system", GGMongoOperator.getGGSystemDB().getName());
		assertEquals(1, GGMongoOperator.getGGMonitorCollection("events").count());
		GGMongoOperator.getGGSystemDB().drop();
		GGMongoOperator.getGGMonitorDB().drop();
	}
}
