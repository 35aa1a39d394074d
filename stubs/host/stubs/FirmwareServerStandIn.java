/*
 * Stand-in for the firmware download server (a server that can't be had here), and for the
 * reachability check that the start screen makes first (http://m.google.com). An HTTP server on a
 * loopback address, which the JVM's hosts file names download-server.example and m.google.com.
 * It serves, from a folder of firmware files that it holds, for every project and language:
 *   /download/wifi/PROJECT/LANGUAGE/last_fw_info.html  whose fourth line names the newest file
 *   /download/wifi/PROJECT/LANGUAGE/NAME                the file itself
 * and answers any other request with a short page. The project is empty before a camera was
 * connected, so the URL then holds "//", which the HTTP client sends as one "/"; both name the
 * same folder.
 *
 * Start: java stubs.FirmwareServerStandIn FIRMWARE_DIR [ADDRESS]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServerStandIn {
	private static final Pattern PATH = Pattern.compile("/download/wifi/(?:[^/]*/)?[^/]+/([^/]+)");
	private static final Pattern VERSION = Pattern.compile(".*_(\\d+)\\.(\\d+)\\.(\\d+)\\.[^.]+");

	private final File mFolder;
	private final HttpServer mServer;

	public FirmwareServerStandIn(File folder, String address) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 50);
		mServer.createContext("/", this::serve);
	}

	public static void main(String[] args) throws IOException {
		new FirmwareServerStandIn(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.3").start();
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The newest firmware file of the folder by the version its name gives, or null. */
	private String newest() {
		String best = null;
		long bestVersion = -1;
		String[] names = mFolder.list();
		if (names != null) for (String name : names) {
			Matcher m = VERSION.matcher(name);
			if (!m.matches()) continue;
			long v = Long.parseLong(m.group(1)) * 1_000_000_000_000L + Long.parseLong(m.group(2)) * 100_000_000L + Long.parseLong(m.group(3));
			if (v > bestVersion) {
				bestVersion = v;
				best = name;
			}
		}
		return best;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Matcher m = PATH.matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, 200, "<html><body>ok</body></html>\n");
			} else if (m.group(1).equals("last_fw_info.html")) {
				String name = newest();
				if (name == null) send(ex, 404, "no firmware\n");
				else send(ex, 200, "<html>\n<body>\nLatest firmware<br>\n" + name + "<br>\n</body>\n</html>\n");
			} else {
				File f = new File(mFolder, m.group(1));
				if (f.isFile()) DashcamStandIn.serveFile(ex, f);
				else send(ex, 404, "not found\n");
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
