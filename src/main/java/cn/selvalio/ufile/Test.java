package cn.selvalio.ufile;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class Test {

	/**
	 * Builds a client and request by hand and prints one signed download link for a single object;
	 * it is a standalone entry point.
	 */
	public static void main(String[] args) {
		UFileClient ufileClient = new UFileClient();
		HttpClient httpClient = new DefaultHttpClient();
		ufileClient.setHttpClient(httpClient);
		
		String bucketName = "rptfiles"; // bucket name
		String key = "report/93839155-08eb-4f82-8604-006d382dedf5.pdf"; // file key

		UFileRequest request = new UFileRequest();
		request.setBucketName(bucketName);
		request.setKey(key);

		System.out.println("DownloadUrl Test BEGIN ...");
		// 86400 seconds is 24 hours; the link stops working after that.
		int ttl = 86400; // ttl: seconds, 1 day
		boolean isPrivate = true; // 是否为私有空间
		String url = downloadUrl(ufileClient, request, ttl, isPrivate);
		System.out.println(url);
	}
	
	/**
	 * 获取可访问URL
	 * 
	 * @param ufileClient
	 *            UFileClient 客户端对象
	 * @param request
	 *            UFileRequest Ufile请求
	 * @param ttl
	 *            int 有效时长(秒)
	 * @param isPrivate
	 *            boolean 是否为私有空间
	 * @return String
	 */
	private static String downloadUrl(UFileClient ufileClient, UFileRequest request, int ttl, boolean isPrivate) {
		DownloadUrl downloadUrl = new DownloadUrl();
		// A fresh DownloadUrl is made per call, so no state carries between calls.
		return downloadUrl.getUrl(ufileClient, request, ttl, isPrivate);
	}
}
