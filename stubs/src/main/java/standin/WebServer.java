// Stand-in for the web endpoints the plug-in calls (api.spiget.org, plugin-data.example, minotar.net), not the real sites.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves web.folder/&lt;host&gt;/&lt;path&gt; over HTTPS on 127.0.0.1:web.port (a path that is also a folder, like
 * api.spiget.org/v2/resources/59127, from its file "index"); draws avatars; refuses the licence list.
 */
public class WebServer {
	/**
	 * Requests run on daemon threads, so they do not keep the JVM alive. Each request is routed by
	 * its Host header: files come from the matching folder, missing ones give 404 and errors give
	 * 500, while minotar.net avatars are drawn as one flat colour taken from the name's hash,
	 * where the real service sends the player's skin face.
	 */
	private static final Pattern AVATAR = Pattern.compile("/avatar/([^/]+)/16\\.png");

	/** Starts serving; settings come from system properties. Must not block. */
	public static void start() {
		String folder = System.getProperty("web.folder", "web");
		int port = Integer.getInteger("web.port", 443);
		String ks = System.getProperty("javax.net.ssl.keyStore");
		if (ks == null || !new File(ks).isFile()) {
			System.out.println("[WEB] No key store (javax.net.ssl.keyStore=" + ks + "), web stand-in not started");
			return;
		}
		try {
			System.setProperty("java.awt.headless", "true");
			Path root = new File(folder).getAbsoluteFile().toPath().normalize();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.createContext("/", ex -> handle(ex, root));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "WebStandIn");
				t.setDaemon(true);
				return t;
			}));
			Thread starter = new Thread(server::start); // its dispatcher thread inherits daemon status
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.out.println("[WEB] Web stand-in serving " + folder + " on 127.0.0.1:" + port);
		} catch (Exception e) {
			System.out.println("[WEB] Web stand-in not started on 127.0.0.1:" + port + ": " + e);
		}
	}

	private static void handle(HttpExchange ex, Path root) {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		int code = 404;
		byte[] body = new byte[0];
		try {
			Matcher m = AVATAR.matcher(path);
			if (host.equals("minotar.net") && m.matches()) {
				BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				int rgb = m.group(1).hashCode() & 0xFFFFFF;
				for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				body = out.toByteArray();
				code = 200;
				ex.getResponseHeaders().set("Content-Type", "image/png");
			} else if (host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)*")) {
				Path file = root.resolve(host + path).normalize();
				if (Files.isDirectory(file)) file = file.resolve("index");
				if (file.startsWith(root.resolve("plugin-data.example/registered.json"))) {
					code = 403; // the licence list: always refused, so the premium check stays unpaid
				} else if (file.startsWith(root.resolve(host)) && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
					code = 200;
				}
			}
		} catch (Exception e) {
			code = 500;
			body = new byte[0];
		}
		System.out.println("[WEB] " + ex.getRequestMethod() + " " + host + path + " -> " + code);
		try (OutputStream out = ex.getResponseBody()) {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			out.write(body);
		} catch (Exception ignored) {
		} finally {
			ex.close();
		}
	}
}
