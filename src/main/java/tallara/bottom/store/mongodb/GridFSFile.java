/*
 * Snapshot of one GridFS file's attributes as filled by GGGridFS. The setters are package-private,
 * so code outside this package can only read them.
 */
package tallara.bottom.store.mongodb;

import java.util.Date;
import java.util.Map;

import org.bson.types.ObjectId;

public class GridFSFile {
	private ObjectId id;
	private String filename;
	private long length;
	private int chunkSize;
	private Date uploadDate;
	private String md5;
	/**
	 * Copy of the stored metadata in its original key order, or null when the file has none.
	 */
	private Map<String, Object> meta;

	public ObjectId getId() {
		return id;
	}

	void setId(ObjectId id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	void setFilename(String filename) {
		this.filename = filename;
	}

	public long getLength() {
		return length;
	}

	void setLength(long length) {
		this.length = length;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public String getMd5() {
		return md5;
	}

	void setMd5(String md5) {
		this.md5 = md5;
	}

	public Map<String, Object> getMeta() {
		return meta;
	}

	void setMeta(Map<String, Object> meta) {
		this.meta = meta;
	}

	/**
	 * Prints the id in hex, so the id must already be set.
	 */
	@Override
	public String toString() {
		return getId().toHexString();
	}
}
