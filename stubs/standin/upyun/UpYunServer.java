/*
 * Stand-in for the UpYun storage service's REST API, which cannot be reached here: see README.
 * A JDK HttpServer on 127.0.0.1 that the UpYun SDK reaches through the JVM's http.proxyHost and
 * http.proxyPort. It checks each request's "Authorization: UPYUN <operator>:<signature>", stores
 * a PUT body under <root>/<bucket>/<path>, deletes a file or an empty folder on DELETE, and
 * applies the x-gmkerl-* thumbnail (fix_both), rotation and crop to a stored image.
 */
package standin.upyun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class UpYunServer {
	private final File root;
	private final String operator;
	private final String password;
	private HttpServer server;

	public UpYunServer(File root, String operator, String password) {
		this.root = root;
		this.operator = operator;
		this.password = password;
	}

	/** Starts on a free port of 127.0.0.1 and returns it. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				int status = handle(exchange);
				exchange.sendResponseHeaders(status, -1);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private int handle(HttpExchange exchange) throws IOException, GeneralSecurityException {
		String method = exchange.getRequestMethod();
		String uri = exchange.getRequestURI().getRawPath();
		byte[] body = readAll(exchange.getRequestBody());
		String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
		String toSign = method + "&" + uri + "&" + exchange.getRequestHeaders().getFirst("Date")
				+ (contentMd5 == null ? "" : "&" + contentMd5);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(md5(password.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = "UPYUN " + operator + ":" + Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			return 401;
		}
		File file = new File(root, exchange.getRequestURI().getPath());
		if ("DELETE".equals(method)) {
			String[] children = file.list();
			if (!file.exists() || (children != null && children.length > 0)) {
				return 404;
			}
			return file.delete() ? 200 : 500;
		}
		// This stub answers 405 to any method other than PUT and DELETE. UpYun's REST API instead
		// returns a file or a folder listing on GET, file information on HEAD, and creates a
		// folder on a POST whose folder header is true.
		if (!"PUT".equals(method)) {
			return 405;
		}
		if (contentMd5 != null && !contentMd5.equalsIgnoreCase(md5(body))) {
			return 406;
		}
		if (!file.getParentFile().isDirectory() && !("true".equals(exchange.getRequestHeaders().getFirst("mkdir"))
				&& file.getParentFile().mkdirs())) {
			return 404;
		}
		Files.write(file.toPath(), transform(exchange, body));
		return 200;
	}

	private static byte[] transform(HttpExchange exchange, byte[] body) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("x-gmkerl-type");
		String rotate = exchange.getRequestHeaders().getFirst("x-gmkerl-rotate");
		String crop = exchange.getRequestHeaders().getFirst("x-gmkerl-crop");
		if (type == null && rotate == null && crop == null) {
			return body;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		// Only fix_both changes the size in this stub. UpYun also takes other x-gmkerl-type
		// values, such as fix_width and fix_max, which this stub leaves unscaled.
		if ("fix_both".equals(type)) {
			String[] size = exchange.getRequestHeaders().getFirst("x-gmkerl-value").split("x");
			image = draw(image, Integer.parseInt(size[0]), Integer.parseInt(size[1]), 0);
		}
		// This stub leaves an image unturned when rotate is auto, while UpYun turns it by its EXIF
		// orientation.
		if (rotate != null && !"auto".equals(rotate)) {
			int turns = Integer.parseInt(rotate) / 90;
			image = draw(image, turns % 2 == 0 ? image.getWidth() : image.getHeight(),
					turns % 2 == 0 ? image.getHeight() : image.getWidth(), turns);
		}
		if (crop != null) {
			String[] c = crop.split(",");
			image = image.getSubimage(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Draws the image scaled into width x height, turned by quarter turns clockwise. */
	private static BufferedImage draw(BufferedImage image, int width, int height, int turns) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.translate(width / 2.0, height / 2.0);
		g.rotate(Math.PI / 2 * turns);
		int w = turns % 2 == 0 ? width : height;
		int h = turns % 2 == 0 ? height : width;
		g.drawImage(image, -w / 2, -h / 2, w, h, null);
		g.dispose();
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) throws IOException {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
