/*
 * Sends requests from HttpClient to a JDK HttpServer on an ephemeral port of 127.0.0.1. Its /echo
 * handler answers with the method, raw query, Content-Type header list and body, separated by
 * spaces. Each assertion compares that echo, which checks the method, URL encoding, content type
 * and charset HttpClient chose.
 */
package tallara.bottom.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import play.Play;

/** Runs against a JDK HttpServer on 127.0.0.1 that echoes the method, query, content types and body. */
public class HttpClientTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		Play.configuration = new Properties();
		Play.configuration.setProperty("http.timeout", "2000");
		// Port 0 lets the OS pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			// A missing query or header prints as null, and a header prints as a list, hence the
			// brackets.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().get("Content-Type") + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getsWithAndWithoutParameters() throws Exception {
		// The trailing space comes from the empty body of a GET.
		assertEquals("GET a=1 null ", HttpClient.get(base + "/echo?a=1"));
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("x", "1");
		params.put("y", "two & 三");
		// Form encoding turns spaces into +, & into %26, and 三 into its three UTF-8 bytes.
		assertEquals("GET x=1&y=two+%26+%E4%B8%89 null ", HttpClient.get(base + "/echo", params));
	}

	@Test
	public void postsFormJsonAndXml() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "张三");
		params.put("n", "1");
		assertEquals("POST null [application/x-www-form-urlencoded; charset=UTF-8] name=%E5%BC%A0%E4%B8%89&n=1",
				HttpClient.post(base + "/echo", params));
		assertEquals("POST null [application/json; charset=UTF-8] {\"name\":\"张三\"}",
				HttpClient.postJson(base + "/echo", "{\"name\":\"张三\"}"));
		assertEquals("POST null [text/xml; charset=UTF-8] <a>1</a>", HttpClient.postXml(base + "/echo", "<a>1</a>"));
	}

	@Test
	public void existsOnlyForA200() throws Exception {
		assertTrue(HttpClient.exist(base + "/echo"));
		// No context matches /missing, so the server answers 404 and exist gives false.
		assertFalse(HttpClient.exist(base + "/missing"));
		int closed;
		// Binding to port 0 and closing at once yields a port nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertFalse(HttpClient.exist("http://127.0.0.1:" + closed + "/"));
	}
}
