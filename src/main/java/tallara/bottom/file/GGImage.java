package tallara.bottom.file;

import main.java.com.UpYun;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片模块主要提供上传图片和删除图片服务功能
 */
public class GGImage {

	/** 服务名 */
	private static final String BUCKET_NAME = GGConfigurer.get(
			"ggimage.space");
	/** 用户名 */
	private static final String OPERATOR_NAME = GGConfigurer.get(
			"ggimage.username");
	/** 密码 */
	private static final String OPERATOR_PWD = GGConfigurer.get(
			"ggimage.password");
	/** 密钥 */
	private static final String SECRET = GGConfigurer.get(
			"ggimage.secret");
	/** 文件上传目录 */
	private static final String DIR_ROOT = GGConfigurer
			.get("ggimage.dir");

	/** 共享的上传客户端 */
	private static UpYun upyun = new UpYun(
			BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);

	/**
	 * 根据图片名删除图片，不是完整的图片路径
	 *
	 * @param fileName
	 * @return
	 */
	public static boolean delete(String fileName) {
		// The other static methods share one UpYun; none of them sets a timeout, MD5 or secret
		// on it.
		return upyun.deleteFile(DIR_ROOT + fileName);
	}

	/**
	 * 根据图片名删除图片，不是完整的图片路径
	 *
	 * @param homeDir
	 * @param fileName
	 * @return
	 */
	public static boolean delete(String homeDir, String fileName) {
		return upyun.deleteFile(homeDir + fileName);
	}

	/**
	 * 上传文件
	 *
	 * @param file
	 * @param fileName
	 * @return
	 */
	public static boolean write(File file, String fileName) {
		return write(file, DIR_ROOT, fileName);
	}

	/**
	 * 上传文件
	 *
	 * @param file
	 * @param homeDir
	 * @param fileName
	 * @return
	 */
	public static boolean write(File file, String homeDir, String fileName) {
		if (null == file) {
			return false;
		}

		// 配置空间目录和上传目录
		String filePath = homeDir + fileName;

		// Each upload gets its own client, so the timeout, MD5 and secret set here do not reach
		// another call.
		UpYun upyun = new UpYun(
				BUCKET_NAME, OPERATOR_NAME, OPERATOR_PWD);
		upyun.setTimeout(120);
		try {
			// If the MD5 cannot be computed, the upload still goes ahead without one.
			upyun.setContentMD5(UpYun.md5(file));
		} catch (IOException e) {
			GGLogger.error(e, "图片上传签名异常");
		}
		upyun.setFileSecret(SECRET);
		try {
			return upyun.writeFile(filePath, file, true);
		} catch (IOException e) {
			GGLogger.error(e, "图片上传异常");
			return false;
		}
	}

	/**
	 * 制作图片缩略图
	 *
	 * @param file
	 * @param fileName
	 * @param width
	 * @param height
	 * @param quality
	 * @param unsharp
	 * @return
	 */
	public static boolean writeWithGmkerl(File file, String fileName, int width, int height, Integer quality, Boolean unsharp) {
		// 配置空间目录和上传目录
		String filePath = DIR_ROOT + fileName;
		Map<String, String> params = new HashMap<String, String>();
		// Fixed-both sizing to width x height, for example 200 and 100 give "200x100".
		params.put(UpYun.PARAMS.KEY_X_GMKERL_TYPE.getValue(), UpYun.PARAMS.VALUE_FIX_BOTH.getValue());
		params.put(UpYun.PARAMS.KEY_X_GMKERL_VALUE.getValue(), width + "x" + height);
		// When quality is null it is sent as 95, and when unsharp is null it is sent as true.
		params.put(UpYun.PARAMS.KEY_X_GMKERL_QUALITY.getValue(), null == quality ? "95" : String.valueOf(quality));
		params.put(UpYun.PARAMS.KEY_X_GMKERL_UNSHARP.getValue(), null == unsharp ? "true" : unsharp.toString());
		params.put(UpYun.PARAMS.KEY_X_GMKERL_THUMBNAIL.getValue(), "small");

		try {
			// This upload sets no MD5 itself.
			return upyun.writeFile(filePath, file, true, params);
		} catch (IOException e) {
			GGLogger.error(e, "制作图片缩略图异常");
			return false;
		}
	}

	/**
	 * 图片旋转
	 *
	 * @param file
	 * @param fileName
	 * @param type
	 * @return
	 */
	public static boolean writeWithRotate(File file, String fileName, int type) {
		// 配置空间目录和上传目录
		String filePath = DIR_ROOT + fileName;
		Map<String, String> params = new HashMap<String, String>();
		// Type 1 and any value other than 2, 3 or 4 both use automatic rotation.
		if (type == 1) { // 自动
			params.put(UpYun.PARAMS.KEY_X_GMKERL_ROTATE.getValue(), UpYun.PARAMS.VALUE_ROTATE_AUTO.getValue());
		} else if (type == 2) { // 90度
			params.put(UpYun.PARAMS.KEY_X_GMKERL_ROTATE.getValue(), UpYun.PARAMS.VALUE_ROTATE_90.getValue());
		} else if (type == 3) { // 180度
			params.put(UpYun.PARAMS.KEY_X_GMKERL_ROTATE.getValue(), UpYun.PARAMS.VALUE_ROTATE_180.getValue());
		} else if (type == 4) { // 270度
			params.put(UpYun.PARAMS.KEY_X_GMKERL_ROTATE.getValue(), UpYun.PARAMS.VALUE_ROTATE_270.getValue());
		} else { // 自动
			params.put(UpYun.PARAMS.KEY_X_GMKERL_ROTATE.getValue(), UpYun.PARAMS.VALUE_ROTATE_AUTO.getValue());
		}

		try {
			return upyun.writeFile(filePath, file, true, params);
		} catch (IOException e) {
			GGLogger.error(e, "图片旋转异常");
			return false;
		}
	}

	/**
	 * 图片裁剪
	 *
	 * @param file
	 * @param fileName
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return
	 */
	public static boolean writeWithGrop(File file, String fileName, int x, int y, int width, int height) {
		// 配置空间目录和上传目录
		String filePath = DIR_ROOT + fileName;
		Map<String, String> params = new HashMap<String, String>();
		// The crop is sent as "x,y,width,height", for example 10,20,300,200 gives "10,20,300,200".
		params.put(UpYun.PARAMS.KEY_X_GMKERL_CROP.getValue(), x + "," + y + "," + width + "," + height);
		try {
			return upyun.writeFile(filePath, file, true, params);
		} catch (IOException e) {
			GGLogger.error(e, "图片裁剪异常");
			return false;
		}
	}
}
