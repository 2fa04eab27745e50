/*
 * Uploads, deletes and removes directories in an UpYun bucket, and builds download URLs through
 * the UFile client. The bucket name, operator name, password and default root come from
 * configuration, read once when the class loads. Every remote path is homeDir joined directly to
 * the file name, and the shorter overloads pass the configured root as homeDir. Each call builds a
 * fresh UpYun or UFileClient, so no client state carries between calls. Uploads also keep a local
 * copy when ggfile.local.dir is set.
 */
package tallara.bottom.file;

import cn.selvalio.ufile.DownloadUrl;
import cn.selvalio.ufile.UFileClient;
import cn.selvalio.ufile.UFileRequest;

import main.java.com.UpYun;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 文件模块主要用来上传和管理文件
 */
public class GGFile {

	/** 服务名 */
	private static final String BUCKET_NAME = GGConfigurer.get(
			"ggfile.space");
	/** 用户名 */
	private static final String OPERATOR_NAME = GGConfigurer.get(
			"ggfile.username");
	/** 密码 */
	private static final String OPERATOR_PWD = GGConfigurer.get(
			"ggfile.password");

	/** 文件上传目录 */
	private static final String DIR_ROOT = GGConfigurer
			.get("ggfile.dir");

	/**
	 * 上传文件
	 * 
	 * @param file 文件
	 * @param fileName
	 * @return
	 */
	public static boolean writeFile(File file, String fileName) {
		return writeFile(file, DIR_ROOT, fileName);
	}

	/**
	 * 上传文件
	 * 
	 * @param file       文件
	 * @param homeDir    路径的默认前缀
	 * @param fileName
	 * @return
	 */
	public static boolean writeFile(File file, String homeDir,
	        String fileName) {
		// 得到UpYun对象
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

		// 上传文件，输入文件路径相对于bucket.
		if (fileName.startsWith("/")) {
			// Only one leading slash is removed, so "/a/b.pdf" under "files/" becomes
			// "files/a/b.pdf", while "//a" keeps a slash.
			fileName = fileName.substring(1);
		}
		// No separator is inserted, so homeDir must end with its own slash: "files" plus "a.pdf"
		// gives "filesa.pdf".
		String filePath = homeDir + fileName;

		boolean isSuccess = false;
		try {
			// If the MD5 read fails, the IOException skips both the local copy and the upload, and
			// false is returned.
			upyun.setContentMD5(UpYun.md5(file));
			// The local copy is written before the remote write, so it can exist even when the
			// upload reports false.
			saveLocalFile(file, fileName);
			isSuccess = upyun.writeFile(filePath, file, true);
		} catch (IOException e) {
			GGLogger.error(e, "上传文件失败 - filename: " + fileName);
		}
		return isSuccess;
	}

	/**
	 * 配置了本地目录时，同时保存一份本地副本
	 */
	private static void saveLocalFile(File file, String fileName) {
		String localDir = GGConfigurer.get("ggfile.local.dir");
		// An unset or whitespace-only setting means no local copy is made.
		if (null == localDir || "".equals(localDir.trim())) {
			return;
		}

		// The "ggfile" default never applies here, because the check above already returned when
		// the key is missing.
		String path = GGConfigurer.get("ggfile.local.dir", "ggfile") + fileName;
		// Cuts at the last File.separator to get the parent folder: "/data/up/" plus "a/b.pdf"
		// gives "/data/up/a". The joined path must contain a separator, since a -1 index makes
		// substring throw, and that runtime exception is not caught by the IOException handlers.
		path = path.substring(0, path.lastIndexOf(File.separator));
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		FileInputStream reader = null;
		FileOutputStream writer = null;
		try {
			File target = new File(GGConfigurer.get("ggfile.local.dir", "ggfile") + fileName);
			reader = new FileInputStream(file);

			// Copies in 1 KB chunks until read returns -1.
			byte[] bytes = new byte[1024];
			writer = new FileOutputStream(target);
			int len;
			while ((len = reader.read(bytes)) != -1) {
				writer.write(bytes, 0, len);
			}
		} catch (IOException e) {
			// A copy failure is only logged, so the caller still goes on to the remote upload.
			GGLogger.error(e, "上传文件时保存为本地文件异常");
		} finally {
			// The finally block flushes and closes the writer, then closes the reader, whether or
			// not the copy succeeded.
			try {
				if (null != writer) {
					writer.flush();
					writer.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/*
	 * 上传文件
	 * 
	 * @param files       文件集合
	 *                    Map<fileName, file>
	 * @return
	 */
	public static Map<String, Boolean> writeFile(Map<String, File> files) {
		return writeFile(files, DIR_ROOT);
	}

	/*
	 * 上传文件
	 * 
	 * @param files       文件集合
	 *                    Map<fileName, file>
	 * @param homeDir    路径的默认前缀
	 * @return
	 */
	public static Map<String, Boolean> writeFile(Map<String, File> files,
	        String homeDir) {

		// An empty or null map yields null, not an empty map, so callers must check for null.
		if (null == files || files.isEmpty()) {
			return null;
		}
		// 得到UpYun对象
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

		Map<String, Boolean> result = new HashMap<String, Boolean>();
		for (Map.Entry<String, File> en : files.entrySet()) {
			// 上传文件，输入文件路径相对于bucket.
			String fileName = en.getKey();
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			String filePath = homeDir + fileName;

			boolean isSuccess = false;
			try {
				// One UpYun is reused for all entries, and its MD5 is reset before each
				// upload.
				upyun.setContentMD5(UpYun.md5(en.getValue()));
				saveLocalFile(en.getValue(), fileName);
				isSuccess = upyun.writeFile(filePath, en.getValue(), true);
				// This is reached only when no IOException was thrown, so a failed entry is
				// missing from the map rather than mapped to false. Keys are the stripped names,
				// so "/a.png" and "a.png" share one result.
				result.put(fileName, isSuccess);
			} catch (IOException e) {
				GGLogger.error(e, "上传文件失败 - filename: " + fileName);
			}
		}
		return result;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean deleteFile(String fileName) {
		return deleteFile(DIR_ROOT, fileName);
	}
	
	/**
	 * 删除文件
	 * 
	 * @param homeDir
	 * @param fileName
	 * @return
	 */
	public static boolean deleteFile(String homeDir, String fileName) {
		// 得到UpYun对象
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

		// 输入文件路径相对于 bucket.
		String filePath = homeDir + fileName;
		// Unlike the upload, a leading slash on fileName is kept here.
		return upyun.deleteFile(filePath);
	}

	/**
	 * 批量删除文件
	 * 
	 * @param fileNames 文件名称集合
	 */
	public static void deleteFile(List<String> fileNames) {
		deleteFile(DIR_ROOT, fileNames);
	}
	
	/**
	 * 批量删除文件
	 * 
	 * @param homeDir
	 * @param fileNames
	 */
	public static void deleteFile(String homeDir, List<String> fileNames) {
		
		// Returns before creating any client when there is nothing to delete.
		if (null == fileNames || fileNames.isEmpty()) {
			return;
		}
		// 得到UpYun对象
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

		// 输入文件路径相对于 bucket.
		for (String fileName : fileNames) {
			String filePath = homeDir + fileName;
			// Each delete's result is not collected, so callers cannot tell which names failed.
			upyun.deleteFile(filePath);
		}
	}
	
	/**
	 * 删除文件夹
	 * 
	 * @param path 路径
	 */
	public static boolean rmDir(String path) {
		return rmDir(DIR_ROOT, path);
	}
	
	/**
	 * 删除文件夹
	 * 
	 * @param homeDir
	 * @param path
	 */
	public static boolean rmDir(String homeDir, String path) {
		// 得到UpYun对象
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

		// 输入文件路径相对于 bucket.
		String dirPath = homeDir + path;
		return upyun.rmDir(dirPath);
	}

	/**
	 * 根据key获取访问的url
	 *
	 * @param bucketName
	 * @param name
	 * @return
	 */
	public static String getUrl(String bucketName, String name) {
		// Passes a null ttl.
		return getUrl(bucketName, name, null);
	}

	/**
	 * 根据key获取访问的url
	 *
	 * @param bucketName
	 * @param name
	 * @param ttl        单位:s (私有配置空间使用)
	 * @return
	 */
	public static String getUrl(String bucketName, String name, Integer ttl) {
		UFileClient ufileClient = new UFileClient();
		HttpClient httpClient = new DefaultHttpClient();
		ufileClient.setHttpClient(httpClient);

		UFileRequest request = new UFileRequest();
		request.setBucketName(bucketName);
		request.setKey(name);

		// The bucket is always treated as private, whatever bucketName names.
		boolean isPrivate = true;
		DownloadUrl downloadUrl = new DownloadUrl();
		// bucketName comes from the caller, not from the configured UpYun bucket.
		return downloadUrl.getUrl(ufileClient, request, ttl, isPrivate);
	}
}
