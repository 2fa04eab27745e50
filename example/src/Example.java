/*
 * Runs one call of each library part end to end on one machine. An in-memory MongoDB server and an
 * UpYunServer over a temp directory come up first, then Play is initialised and started on the app
 * directory. Each step then writes its input, calls the library and prints the result. The
 * UpYunServer is reached as the JVM's HTTP proxy, so uploads land in the temp directory, where
 * later steps read them back. Redis on 6379 is written to directly with Jedis and must already be
 * running, and everything started here is stopped in reverse order in a finally block.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.bson.types.ObjectId;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import play.Play;
import redis.clients.jedis.Jedis;
import standin.upyun.UpYunServer;
import tallara.bottom.file.GGFile;
import tallara.bottom.file.GGImage;
import tallara.bottom.hq.GGHQClient;
import tallara.bottom.message.GGMessage;
import tallara.bottom.search.GGSearch;
import tallara.bottom.search.GGSearchCriteria;
import tallara.bottom.store.cache.GGCache;
import tallara.bottom.store.mongodb.BasicDBObject;
import tallara.bottom.store.mongodb.DBCollection;
import tallara.bottom.store.mongodb.GGDBCursor;
import tallara.bottom.store.mongodb.GGGridFS;
import tallara.bottom.store.mongodb.GGMongoOperator;
import tallara.bottom.store.objectstore.GGObjectStore;
import tallara.bottom.store.rdb.GGSession;
import tallara.bottom.store.rdb.GGSessionHolder;

/**
 * Starts the stand-ins, then the real host: Play loads play.plugins and starts each plugin of the
 * library; one job of each part then runs on input made here.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// With no argument the app directory is "example", relative to the working directory.
		File app = new File(args.length > 0 ? args[0] : "example");
		MongoServer mongo = new MongoServer(new MemoryBackend());
		// Binds the default MongoDB port, which GGMongoPlugin also uses for any seed written
		// without a port.
		mongo.bind("127.0.0.1", 27017);
		File storage = Files.createTempDirectory("storage").toFile();
		UpYunServer upyun = new UpYunServer(storage, "operator", "operator-password");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// start() returns the port the UpYunServer listens on. The standard http.proxy* properties
		// route HttpURLConnection traffic there, so they must be set before any upload.
		System.setProperty("http.proxyPort", String.valueOf(upyun.start()));

		Play.init(app, "example");
		// Resolves the configured trs.data.dir against the app directory and publishes it as a
		// system property before Play.start(), so anything that reads it while the plugins start
		// sees the full path.
		System.setProperty("trs.data.dir", new File(app, Play.configuration.getProperty("trs.data.dir")).getPath());
		Play.start();
		try {
			GGCache.set("12345678", "greeting", "hello");
			print("cache", GGCache.get("12345678", "greeting"));

			// Deleting first makes the printed value this run's increment of 3 alone, not a total
			// carried over from earlier runs.
			GGObjectStore.del("example", "visits");
			GGObjectStore.incr("example", "visits", 3);
			print("object store", GGObjectStore.getLong("example", "visits"));

			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.set("hq_600000", "{\"price\":10.5}");
			}
			// The quote is written with raw Jedis and read back through GGHQClient, which parses
			// the JSON into a map with Double values.
			print("quote feed", GGHQClient.getMap("hq_600000", Double.class));

			GGMessage.publish("example.queue", "hello rabbit");
			print("publish", "sent to exchange example.queue");

			DBCollection notes = GGMongoOperator.getDBCollection("notes");
			notes.insert(new BasicDBObject("_id", GGMongoOperator.newId(notes)).append("text", "first"),
					new BasicDBObject("_id", GGMongoOperator.newId(notes)).append("text", "second"));
			// Sorting by _id keeps the page contents the same from run to run.
			print("mongo page 1", GGDBCursor.find(notes.find().sort(new BasicDBObject("_id", 1)), 1, 1));

			File text = File.createTempFile("example", ".txt");
			Files.write(text.toPath(), "grid content".getBytes(StandardCharsets.UTF_8));
			ObjectId id = GGGridFS.upload("business", null, text, "example.txt");
			print("gridfs", GGGridFS.getFile("business", null, id).getFilename() + ", "
					+ new String(Files.readAllBytes(GGGridFS.download("business", null, id).toPath()), StandardCharsets.UTF_8));

			GGSession session = GGSessionHolder.getGGSession("example");
			// Note lives in the app directory that Play compiles, so it is loaded through
			// Play.classloader and filled in by reflection rather than referenced directly.
			Object note = Play.classloader.loadClass("models.Note").newInstance();
			note.getClass().getMethod("setText", String.class).invoke(note, "saved by Hibernate");
			Object noteId = session.save(note);
			print("rdb save", noteId);
			// The id returned by save is bound to the :id named parameter.
			print("rdb sql", session.findBySql("select id, text from example_note where id = :id",
					Collections.<String, Object>singletonMap("id", noteId)));

			// get(0) expects at least one finance news record in the search data.
			print("trs find", GGSearch.find(new GGSearchCriteria("news").eq("category", "finance").sort("id", 1)).get(0).toMap());
			print("trs classResult", GGSearch.classResult(new GGSearchCriteria("news").groupBy("category")));

			// "grid content" is 12 UTF-8 bytes, so 12 is printed when the upload reaches the
			// storage directory, and 0 when the file is absent there.
			print("file upload", GGFile.writeFile(text, "notes/example.txt") + ", stored "
					+ new File(storage, "files/example/notes/example.txt").length() + " bytes");
			File image = File.createTempFile("example", ".png");
			ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", image);
			GGImage.write(image, "photo.png");
			// The thumbnail is read back only when the write reports success; otherwise null is
			// printed.
			BufferedImage thumb = GGImage.writeWithGmkerl(image, "thumb.png", 16, 8, null, null)
					? ImageIO.read(new File(storage, "images/example/thumb.png")) : null;
			print("image thumbnail", thumb == null ? null : thumb.getWidth() + "x" + thumb.getHeight());

			print("signed link", GGFile.getUrl("rptfiles", "report/example.pdf", 3600));
		} finally {
			// Stops everything in the reverse order of starting, and runs even when a step above
			// throws.
			Play.stop();
			upyun.stop();
			mongo.shutdownNow();
		}
		// Ends the process regardless of any threads the client libraries still run. It is skipped
		// when a step throws, because the exception leaves main first.
		System.exit(0);
	}

	/**
	 * Prints one line per step as "[job] result".
	 */
	private static void print(String job, Object result) {
		System.out.println("[" + job + "] " + result);
	}
}
