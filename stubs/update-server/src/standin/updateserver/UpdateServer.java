// Stand-in for the app's update and feedback server (JDK HttpServer on 127.0.0.1). The app reaches
// it through http.proxyHost/http.proxyPort, so requests carry absolute URLs; it serves by path.
// Its release folder holds <appid>.json per app id ({appid, en, zh_CN, versionname, versioncode,
// versionpath, size}) and the files they name (a firmware file, for the camera stand-in, holds its
// version as text); feedback is appended to feedback.txt there.
package standin.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	private static final String CHECK_PATH = "/version/lastest/";
	private static final String FEEDBACK_PATH = "/version/feedback/";
	private static final String JSON = "application/json; charset=utf-8";

	private final File releaseDir;
	private final HttpServer server;

	private UpdateServer(File releaseDir, int port) throws IOException {
		this.releaseDir = releaseDir.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CHECK_PATH, this::check);
		server.createContext(FEEDBACK_PATH, this::feedback);
		server.start();
	}

	/** Serves releaseDir on a free port of 127.0.0.1. */
	public static UpdateServer start(File releaseDir) throws IOException {
		return new UpdateServer(releaseDir, 0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** POST: the release JSON of the form's appid; GET <versionpath>: that file. */
	private void check(HttpExchange ex) throws IOException {
		File file = null;
		if ("POST".equals(ex.getRequestMethod())) {
			String appid = form(ex).get("appid");
			if (appid != null && appid.matches("\\w+")) {
				file = new File(releaseDir, appid + ".json");
			}
		} else {
			file = new File(releaseDir, ex.getRequestURI().getPath().substring(CHECK_PATH.length())).getCanonicalFile();
			if (!file.toPath().startsWith(releaseDir.toPath())) {
				file = null;
			}
		}
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, file.getName().endsWith(".json") ? JSON : "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	/** Appends "versionname (versioncode) appid: feedback" to feedback.txt. */
	private void feedback(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		String text = f.get("feedback");
		if (!"POST".equals(ex.getRequestMethod()) || text == null || text.isEmpty()) {
			send(ex, 400, JSON, "{\"result\":0}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (this) {
			try (Writer w = new FileWriter(new File(releaseDir, "feedback.txt"), StandardCharsets.UTF_8, true)) {
				w.write(f.get("versionname") + " (" + f.get("versioncode") + ") " + f.get("appid") + ": "
						+ text.replace('\n', ' ') + "\n");
			}
		}
		send(ex, 200, JSON, "{\"result\":1}".getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the server: UpdateServer <release folder> [port]. */
	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Update server on 127.0.0.1:" + s.port() + " serving " + s.releaseDir
				+ "; point http.proxyHost/http.proxyPort at it");
	}
}
