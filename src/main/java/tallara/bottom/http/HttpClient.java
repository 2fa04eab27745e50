/*
 * Static helpers for blocking HTTP GET and POST calls through Apache HttpClient, each returning
 * the response body as a string. Every call builds a fresh DefaultHttpClient. All methods except
 * postJson get it from getClient, so the http.timeout connection timeout applies to them. Status
 * codes are checked only in exist, so error pages come back as ordinary bodies, while transport
 * failures propagate as exceptions.
 */
package tallara.bottom.http;

import tallara.bottom.config.GGConfigurer;
import tallara.bottom.log.GGLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpClient {

	private static org.apache.http.client.HttpClient getClient() {
		org.apache.http.client.HttpClient client = new DefaultHttpClient();
		// Only the connect timeout is set, defaulting to 10000 ms; reading a slow response is not
		// bounded by this setting.
		client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, GGConfigurer.getInteger("http.timeout", 10000));
		return client;
	}

	/**
	 * 判断是否存在网页
	 */
	public static boolean exist(String url) {
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = getClient().execute(get);
			int code = response.getStatusLine().getStatusCode();
			// The body is consumed so the connection is released before the status is judged. Any
			// code other than 200 counts as absent, and any exception is logged and also yields
			// false.
			EntityUtils.consume(response.getEntity());
			if (code != 200) {
				return false;
			}
		} catch (Exception e) {
			GGLogger.error(e, url + "连接异常");
			return false;
		}
		return true;
	}

	/**
	 * GET请求
	 */
	public static String get(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpResponse response = getClient().execute(get);
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * GET请求
	 */
	public static String get(String url, Map<String, String> parameters) throws Exception {
		// Keys and values are added to the url form-encoded in UTF-8, and the url is assumed to have
		// no query string yet.
		if (parameters != null && !parameters.isEmpty()) {
			boolean first = true;
			for (Entry<String, String> en : parameters.entrySet()) {
				if (first) {
					url += "?";
				} else {
					url += "&";
				}
				// For example, {"q": "a b"} on url "base" gives "base?q=a+b". Pairs follow the
				// map's iteration order, and a null key or value throws from URLEncoder.
				url += URLEncoder.encode(en.getKey(), "UTF-8") + "=" + URLEncoder.encode(en.getValue(), "UTF-8");
				first = false;
			}
		}

		HttpGet get = new HttpGet(url);
		HttpResponse response = getClient().execute(get);
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * POST请求 固定UTF-8
	 */
	public static String post(String url, Map<String, String> parameters) throws Exception {
		HttpPost post = new HttpPost(url);

		// A null or empty map sends the POST with no body.
		if (parameters != null && !parameters.isEmpty()) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (Entry<String, String> en : parameters.entrySet()) {
				nvps.add(new BasicNameValuePair(en.getKey(), en.getValue()));
			}
			// The pairs are sent form-urlencoded in UTF-8, so callers pass keys and values
			// unencoded.
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		}

		HttpResponse response = getClient().execute(post);
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * POST请求
	 */
	public static String postJson(String url, String json) throws Exception {
		// This client is built directly rather than through getClient, so http.timeout is not
		// applied to it.
		org.apache.http.client.HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		StringEntity se = new StringEntity(json, ContentType.create("application/json", "UTF-8"));
		post.setEntity(se);
		HttpResponse response = client.execute(post);
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * POST请求 Content-Type="text/xml"
	 */
	public static String postXml(String url, String xml) throws Exception {
		HttpPost post = new HttpPost(url);
		StringEntity se = new StringEntity(xml, ContentType.create("text/xml", "UTF-8"));
		post.setEntity(se);
		HttpResponse response = getClient().execute(post);
		return EntityUtils.toString(response.getEntity());
	}

}
