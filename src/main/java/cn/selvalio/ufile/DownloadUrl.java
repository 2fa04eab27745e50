/*
 * Builds a download URL from the bucket, the client's proxy suffix and the key. Public links are
 * returned bare; private ones get the public key, an optional Expires time and an HmacSHA1
 * signature made with the client's private key.
 */
package cn.selvalio.ufile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 生成文件的下载链接；私有空间的链接带公钥、过期时间和签名
 */
public class DownloadUrl {

	public String getUrl(UFileClient ufileClient, UFileRequest request, Integer ttl, boolean isPrivate) {
		String bucket = request.getBucketName();
		String key = request.getKey();
		String url = "http://" + bucket + ufileClient.getDownloadProxySuffix() + "/" + key;
		if (!isPrivate) {
			return url;
		}
		// Expires is epoch seconds plus ttl: at 1000 s with ttl 600 it is "1600". With no ttl it
		// stays empty, both in the signed string and in the URL.
		String expires = null == ttl ? "" : String.valueOf(System.currentTimeMillis() / 1000 + ttl);
		// The signed string keeps empty lines between GET and the expiry, then ends with
		// /bucket/key.
		String stringToSign = "GET\n\n\n" + expires + "\n/" + bucket + "/" + key;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(ufileClient.getPrivateKey().getBytes("UTF-8"), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")));
			return url + "?UCloudPublicKey=" + URLEncoder.encode(ufileClient.getPublicKey(), "UTF-8")
					+ (null == ttl ? "" : "&Expires=" + expires)
					+ "&Signature=" + URLEncoder.encode(signature, "UTF-8");
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new RuntimeException("下载链接签名失败", e);
		}
	}
}
