/*
 * Wraps MongoDB GridFS buckets to upload local files, look up and list stored files, download them
 * to local files, rename them and delete them. Every call builds a new bucket over the database
 * that GGMongoOperator resolves for dbName, so nothing is cached between calls. Lookups copy the
 * driver's file records into this package's GridFSFile, with metadata held as an ordered map.
 */
package tallara.bottom.store.mongodb;

import com.mongodb.Block;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.GridFSFindIterable;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import tallara.bottom.config.GGConfigurer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * 利用GGMongoDB的GridFS功能
 */
public class GGGridFS {
	/**
	 * A blank bucket name gives the driver's default bucket; any other name selects that bucket.
	 */
	private static GridFSBucket getGridFSBucket(String dbName, String bucketName) {
		if (StringUtils.isBlank(bucketName))
			return GridFSBuckets.create(GGMongoOperator.getDB(dbName));
		return GridFSBuckets.create(GGMongoOperator.getDB(dbName), bucketName);
	}

	public static ObjectId upload(String dbName, String bucketName, File file, String fileName) {
		return upload(dbName, bucketName, file, fileName, null, null);
	}

	public static ObjectId upload(String dbName, String bucketName, File file, String fileName,
			Map<String, Object> meta) {
		return upload(dbName, bucketName, file, fileName, null, meta);
	}

	/**
	 * Returns the id the bucket assigns to the uploaded content. A null chunk size keeps the
	 * driver default, and a null or empty meta map stores no metadata. The input stream is closed
	 * on every path, and an IOException, such as for a missing file, is rethrown unchecked.
	 */
	public static ObjectId upload(String dbName, String bucketName, File file, String fileName, Integer chunkSizeBytes,
			Map<String, Object> meta) {
		try (InputStream streamToUploadFrom = new FileInputStream(file)) {
			GridFSUploadOptions options = new GridFSUploadOptions();
			if (chunkSizeBytes != null)
				options.chunkSizeBytes(chunkSizeBytes);
			if (meta != null && !meta.isEmpty())
				options.metadata(new Document(meta));
			return getGridFSBucket(dbName, bucketName).uploadFromStream(fileName, streamToUploadFrom, options);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null when no record has this _id; meta stays null when the stored file has no
	 * metadata.
	 */
	public static GridFSFile getFile(String dbName, String bucketName, ObjectId id) {
		GridFSBucket bucket = getGridFSBucket(dbName, bucketName);
		com.mongodb.client.gridfs.model.GridFSFile gridFSFile = bucket
				.find(DBObject2Filters.getFilter(new BasicDBObject("_id", id))).first();
		if (gridFSFile == null)
			return null;
		GridFSFile file = new GridFSFile();
		file.setId(gridFSFile.getObjectId());
		file.setFilename(gridFSFile.getFilename());
		file.setChunkSize(gridFSFile.getChunkSize());
		file.setLength(gridFSFile.getLength());
		file.setMd5(gridFSFile.getMD5());
		file.setUploadDate(gridFSFile.getUploadDate());
		Document doc = gridFSFile.getMetadata();
		if (doc != null) {
			Map<String, Object> meta = new LinkedHashMap<>();
			for (Map.Entry<String, Object> en : doc.entrySet())
				meta.put(en.getKey(), en.getValue());
			file.setMeta(meta);
		}
		return file;
	}

	/**
	 * 获取文件信息
	 * 
	 * @param q
	 *            查询语句
	 * @param sort
	 *            排序
	 * @param page
	 *            页数
	 * @param rows
	 *            每页行数
	 * @return 返回文件信息列表
	 */
	public static List<GridFSFile> listFiles(String dbName, String bucketName, DBObject q, DBObject sort, Integer page,
			Integer rows) {
		GridFSBucket bucket = getGridFSBucket(dbName, bucketName);
		GridFSFindIterable it = null;
		// A null or empty query matches every file in the bucket.
		if (q != null && !q.isEmpty())
			it = bucket.find(DBObject2Filters.getFilter(q));
		else
			it = bucket.find();
		// A missing or non-positive page becomes 1, a missing or negative row count becomes 20,
		// and 0 rows turns paging off so all matches come back. For example, page 3 with 20 rows
		// skips 40 records and returns at most 20, while page 1 sets only the limit.
		if (page == null || page < 1)
			page = 1;
		if (rows == null || rows < 0)
			rows = 20;
		if (rows != 0) {
			if ((page - 1) * rows <= 0)
				it.limit(rows);
			else
				it.skip((page - 1) * rows).limit(rows);
		}
		if (sort != null && !sort.isEmpty())
			it.sort(DBObject2Sorts.getSort(sort));
		final List<GridFSFile> files = new ArrayList<>();
		it.forEach(new Block<com.mongodb.client.gridfs.model.GridFSFile>() {
			@Override
			public void apply(com.mongodb.client.gridfs.model.GridFSFile gridFSFile) {
				GridFSFile file = new GridFSFile();
				file.setId(gridFSFile.getObjectId());
				file.setFilename(gridFSFile.getFilename());
				file.setChunkSize(gridFSFile.getChunkSize());
				file.setLength(gridFSFile.getLength());
				file.setMd5(gridFSFile.getMD5());
				file.setUploadDate(gridFSFile.getUploadDate());
				Document doc = gridFSFile.getMetadata();
				if (doc != null) {
					Map<String, Object> meta = new LinkedHashMap<>();
					for (Map.Entry<String, Object> en : doc.entrySet())
						meta.put(en.getKey(), en.getValue());
					file.setMeta(meta);
				}
				files.add(file);
			}
		});
		return files;
	}

	public static File download(String dbName, String bucketName, ObjectId id) {
		return download(dbName, bucketName, id, null);
	}

	/**
	 * Returns null without touching the disk when no record has this id. The output stream is
	 * closed even when the download fails, and an IOException is rethrown unchecked.
	 */
	public static File download(String dbName, String bucketName, ObjectId id, File file) {
		GridFSBucket bucket = getGridFSBucket(dbName, bucketName);
		com.mongodb.client.gridfs.model.GridFSFile gridFSFile = bucket
				.find(DBObject2Filters.getFilter(new BasicDBObject("_id", id))).first();
		if (gridFSFile == null)
			return null;
		try {
			// Without a target, the path is read from the ggmongodb.grid.tmpDir setting, with the
			// JVM temp directory joined to the stored file name passed as the fallback. Any
			// existing file at that path is overwritten.
			if (file == null)
				file = new File(GGConfigurer.get("ggmongodb.grid.tmpDir",
						System.getProperty("java.io.tmpdir") + File.separator + gridFSFile.getFilename()));
			FileOutputStream os = new FileOutputStream(file);
			try {
				getGridFSBucket(dbName, bucketName).downloadToStream(id, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	public static void rename(String dbName, String bucketName, ObjectId id, String newFileName) {
		getGridFSBucket(dbName, bucketName).rename(id, newFileName);
	}

	public static void delete(String dbName, String bucketName, ObjectId id) {
		getGridFSBucket(dbName, bucketName).delete(id);
	}
}
