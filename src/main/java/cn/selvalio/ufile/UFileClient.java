/*
 * Loads the account's public key, private key and download domain suffix once, at construction,
 * from ufile.properties on the classpath, and exposes them read-only to DownloadUrl.
 */
package cn.selvalio.ufile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.client.HttpClient;

/**
 * UFile 客户端：账号的公钥、私钥和下载域名后缀，从 classpath 上的 ufile.properties 读取
 */
public class UFileClient {

	private HttpClient httpClient;
	private String publicKey;
	private String privateKey;
	private String downloadProxySuffix;

	public UFileClient() {
		Properties properties = new Properties();
		// A missing resource gives a null stream, so loading is skipped and all three values stay
		// null; only a read error fails construction.
		try (InputStream in = UFileClient.class.getClassLoader().getResourceAsStream("ufile.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new RuntimeException("ufile.properties 读取失败", e);
		}
		publicKey = properties.getProperty("UCloudPublicKey");
		privateKey = properties.getProperty("UCloudPrivateKey");
		downloadProxySuffix = properties.getProperty("DownloadProxySuffix");
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getDownloadProxySuffix() {
		return downloadProxySuffix;
	}
}
