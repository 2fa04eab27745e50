/*
 * Holds the bucket name and object key that DownloadUrl reads to build and sign a link.
 */
package cn.selvalio.ufile;

/**
 * UFile 请求：空间名与文件 key
 */
public class UFileRequest {

	private String bucketName;
	private String key;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
