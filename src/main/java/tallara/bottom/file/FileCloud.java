package tallara.bottom.file;

import main.java.com.UpYun;

/**
 * 又拍云存储客户端（UpYun SDK）
 */
public class FileCloud extends UpYun {

	public FileCloud(String bucketName, String userName, String password) {
		super(bucketName, userName, password);
	}
}
