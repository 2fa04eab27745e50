/*
 * Exercises GGFile and GGImage against an UpYunServer that stores into a temp root directory and
 * is reached as the JVM's HTTP proxy, then checks the bytes and image sizes that land on disk.
 * Files go under root/<space>/<dir>/<path>, with space and dir taken from the ggfile.* and
 * ggimage.* settings made once for the class. A second temp directory receives local copies only
 * in tests that set ggfile.local.dir. Private download links are checked by recomputing their
 * HmacSHA1 signature.
 */
package tallara.bottom.file;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Play;
import standin.upyun.UpYunServer;

/** Uploads through the UpYun SDK to the storage stand-in in stubs/standin/upyun, reached as the HTTP proxy. */
public class GGFileTest {
	/**
	 * Shared by all tests: root holds the server's storage, local the optional copies, and port
	 * the main server's proxy port.
	 */
	private static File root;
	private static File local;
	private static UpYunServer server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("upyun").toFile();
		local = Files.createTempDirectory("local").toFile();
		server = new UpYunServer(root, "operator", "secret-pass");
		port = server.start();
		// Proxy settings are read when a connection opens, which also lets a test redirect uploads
		// to another server mid-run.
		proxyTo(port);
		Play.configuration = new Properties();
		Play.configuration.setProperty("ggfile.space", "files");
		Play.configuration.setProperty("ggfile.username", "operator");
		Play.configuration.setProperty("ggfile.password", "secret-pass");
		Play.configuration.setProperty("ggfile.dir", "/docs/");
		Play.configuration.setProperty("ggimage.space", "images");
		Play.configuration.setProperty("ggimage.username", "operator");
		Play.configuration.setProperty("ggimage.password", "secret-pass");
		Play.configuration.setProperty("ggimage.secret", "s3cret");
		Play.configuration.setProperty("ggimage.dir", "/pics/");
	}

	@AfterClass
	public static void stop() {
		// Clears the proxy properties so later test classes in the same JVM connect directly.
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void noLocalCopy() {
		// Tests that want a local copy set ggfile.local.dir themselves; removing it here keeps the
		// other tests upload-only.
		Play.configuration.remove("ggfile.local.dir");
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static File text(String content) throws Exception {
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static File image(int width, int height) throws Exception {
		File file = File.createTempFile("img", ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static BufferedImage stored(String path) throws Exception {
		return ImageIO.read(new File(root, path));
	}

	@Test
	public void writesFilesWithALocalCopyAndDeletesThem() throws Exception {
		Play.configuration.setProperty("ggfile.local.dir", local.getPath() + File.separator);
		assertTrue(GGFile.writeFile(text("报告 one"), "/a/one.txt"));
		// With ggfile.dir "/docs/", the leading slash of "/a/one.txt" is not doubled: the file
		// lands at files/docs/a/one.txt, and the local copy at a/one.txt.
		assertEquals("报告 one", new String(Files.readAllBytes(new File(root, "files/docs/a/one.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("报告 one", new String(Files.readAllBytes(new File(local, "a/one.txt").toPath()), StandardCharsets.UTF_8));

		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("b/two.txt", text("two"));
		files.put("b/three.txt", text("three"));
		Map<String, Boolean> result = GGFile.writeFile(files);
		assertEquals(Boolean.TRUE, result.get("b/two.txt"));
		assertEquals(Boolean.TRUE, result.get("b/three.txt"));
		assertTrue(new File(root, "files/docs/b/three.txt").isFile());

		assertTrue(GGFile.deleteFile("a/one.txt"));
		// A second delete of the same path reports false, because nothing is left to delete.
		assertFalse(GGFile.deleteFile("a/one.txt"));
		assertTrue(GGFile.rmDir("a"));
		// rmDir refuses a directory that still holds files, so b goes only once both of its files
		// are deleted.
		assertFalse(GGFile.rmDir("b"));
		GGFile.deleteFile(Arrays.asList("b/two.txt", "b/three.txt"));
		assertTrue(GGFile.rmDir("b"));
		assertFalse(new File(root, "files/docs/b").exists());
	}

	@Test
	public void theLocalCopyKeepsEveryByte() throws Exception {
		Play.configuration.setProperty("ggfile.local.dir", local.getPath() + File.separator);
		// The 1024 bytes cycle through every value 0 to 255 four times, so any text decoding or
		// truncation of the local copy would alter them.
		byte[] bytes = new byte[1024];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), bytes);
		assertTrue(GGFile.writeFile(file, "c/all.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "c/all.bin").toPath()));
	}

	@Test
	public void uploadsAndTransformsImages() throws Exception {
		File picture = image(40, 20);
		assertTrue(GGImage.write(picture, "p.png"));
		assertEquals(40, stored("images/pics/p.png").getWidth());
		assertTrue(GGImage.writeWithGmkerl(picture, "thumb.png", 10, 8, null, null));
		assertEquals(10, stored("images/pics/thumb.png").getWidth());
		assertEquals(8, stored("images/pics/thumb.png").getHeight());
		// Rotation swaps the sides of the 40x20 picture to 20x40.
		assertTrue(GGImage.writeWithRotate(picture, "turned.png", 2));
		assertEquals(20, stored("images/pics/turned.png").getWidth());
		assertEquals(40, stored("images/pics/turned.png").getHeight());
		// The stored crop is 12x9, matching the last two arguments.
		assertTrue(GGImage.writeWithGrop(picture, "crop.png", 5, 2, 12, 9));
		assertEquals(12, stored("images/pics/crop.png").getWidth());
		assertEquals(9, stored("images/pics/crop.png").getHeight());
		assertTrue(GGImage.delete("p.png"));
		assertFalse(new File(root, "images/pics/p.png").exists());

		// Runs 32 uploads on 8 threads, each image a different width, and requires every one to
		// succeed.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> writes = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < 32; i++) {
			final File each = image(30 + i, 20);
			final String name = "each" + i + ".png";
			writes.add(pool.submit(new Callable<Boolean>() {
				public Boolean call() {
					return GGImage.write(each, name);
				}
			}));
		}
		for (Future<Boolean> write : writes) {
			assertTrue(write.get());
		}
		pool.shutdown();
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		// A second server over the same root but with a different password. Pointing the proxy at
		// it makes the configured password wrong for this upload only.
		UpYunServer other = new UpYunServer(root, "operator", "another-pass");
		proxyTo(other.start());
		try {
			assertFalse(GGFile.writeFile(text("x"), "refused.txt"));
			assertFalse(new File(root, "files/docs/refused.txt").exists());
		} finally {
			other.stop();
			// Restores the proxy to the main server for the tests that follow.
			proxyTo(port);
		}
	}

	@Test
	public void signsAPrivateDownloadLink() throws Exception {
		// Taken before the call, so the expiry must fall between now+600 and now+602, allowing for
		// seconds that tick over during the call.
		long now = System.currentTimeMillis() / 1000;
		String url = GGFile.getUrl("rptfiles", "report/a.pdf", 600);
		// The bucket becomes the host prefix before the configured download suffix. The public key
		// is URL-encoded because it holds +, / and =.
		assertTrue(url, url.startsWith("http://rptfiles.ufile.example.test/report/a.pdf?UCloudPublicKey="
				+ URLEncoder.encode("test+public/key=", "UTF-8") + "&Expires="));
		long expires = Long.parseLong(url.replaceAll(".*Expires=(\\d+).*", "$1"));
		assertTrue(expires >= now + 600 && expires <= now + 602);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("test-private-key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// Rebuilds the string to sign and its HMAC with the expected private key; the URL's
		// Signature, once URL-decoded, must equal it.
		String signature = Base64.getEncoder().encodeToString(
				mac.doFinal(("GET\n\n\n" + expires + "\n/rptfiles/report/a.pdf").getBytes(StandardCharsets.UTF_8)));
		assertEquals(signature, URLDecoder.decode(url.replaceAll(".*Signature=", ""), "UTF-8"));
		// Without a ttl, no Expires parameter is added.
		assertFalse(GGFile.getUrl("rptfiles", "report/a.pdf").contains("Expires="));
	}
}
