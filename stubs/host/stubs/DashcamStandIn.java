/*
 * Stand-in for the dash camera (a device), for the tests, the README start command and a person.
 * It listens on one address (a loopback one here) and serves what the app uses of the camera:
 *  - TCP 5555: the command protocol (frame 0x55, a length byte, the command and its data):
 *    'T' sets the clock (kept, see getClock) and reports the firmware that the stand-in holds,
 *    'F' formats its SD card (deletes every recording),
 *    'C' applies an uploaded config.update or setup.update, 'W' installs an uploaded firmware
 *    file. A first byte other than 0x55 starts an RTSP session: live.ch0 (front) and live.ch1
 *    (rear), streamed by Debian's ffmpeg from its test pattern and a tone.
 *  - HTTP 80: /filelist.cgi?normal|mmc|event|parking lists that folder's recordings, and
 *    /FOLDER/NAME serves them (byte ranges too). On models 2 and 3 the recordings of mmc are the
 *    recording files at the storage root (the FTP root, where the app downloads them from): every
 *    file there but the settings and firmware files.
 *  - FTP 21: Apache FtpServer, anonymous with write access, rooted at the camera's storage.
 * Its storage folder holds normal, event, parking, mmc (model 1 only), config.dat (model type 1's
 * format) and setup.cfg (the other models' format).
 *
 * Start: java stubs.DashcamStandIn STORAGE_DIR MODEL_TYPE [ADDRESS]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DashcamStandIn {
	public static final String[] FOLDERS = { "normal", "event", "parking", "mmc" };
	/** Word counts of the two settings formats (src/main/jni/configdat.c describes them). */
	public static final int BASE_WORDS = 22;
	public static final int OEM_WORDS = 2043;
	private static final List<String> SETTINGS = Arrays.asList("config.dat", "setup.cfg", "config.update", "setup.update");
	private static final Pattern FIRMWARE = Pattern.compile("(.+)_(\\d+)\\.(\\d+)\\.(\\d+)\\.(tar|bin)");

	private final File mRoot;
	private final int mModelType;
	private final InetAddress mAddress;
	private String mFirmware;
	private LocalDateTime mClock;
	private final String mProjectName;
	private final String mModelName;

	private FtpServer mFtp;
	private HttpServer mHttp;
	private ServerSocket mCommand;
	private final List<Process> mStreams = new ArrayList<Process>();

	public DashcamStandIn(File root, int modelType, String address) throws IOException {
		mRoot = root;
		mModelType = modelType;
		mAddress = InetAddress.getByName(address);
		mFirmware = modelType == 1 ? "tcc_fw_1.2.20260101.tar" : "bb-wbf20_2.1.20260101.bin";
		mProjectName = modelType == 1 ? "wbe60" : "wbf20";
		mModelName = modelType == 1 ? "WBE-60" : "WBF-20";
	}

	public static void main(String[] args) throws Exception {
		new DashcamStandIn(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "127.0.0.2").start();
	}

	public File getRoot() {
		return mRoot;
	}

	/** The firmware the camera runs, as its file name writes it. */
	public synchronized String getFirmware() {
		return mFirmware;
	}

	/** The date and time that the last 'T' set, or null before one. */
	public synchronized LocalDateTime getClock() {
		return mClock;
	}

	/** A folder's recordings; on models 2 and 3 those of mmc are the recording files at the root. */
	private File[] recordings(String folder) {
		boolean atRoot = folder.equals("mmc") && mModelType != 1;
		File[] files = (atRoot ? mRoot : new File(mRoot, folder)).listFiles(f -> f.isFile()
				&& !(atRoot && (SETTINGS.contains(f.getName()) || FIRMWARE.matcher(f.getName()).matches())));
		return files == null ? new File[0] : files;
	}

	public void start() throws Exception {
		for (String folder : FOLDERS) {
			if (mModelType == 1 || !folder.equals("mmc")) new File(mRoot, folder).mkdirs();
		}
		File base = new File(mRoot, "config.dat");
		if (!base.exists()) {
			writeWords(base, new int[] { 1, 1, 3, 0, 4, 2, 5, 3, 1, 4, 1, 7, 0, 0, -5, 1, 40, 30, 30, 60, 40, 70 });
		}
		File oem = new File(mRoot, "setup.cfg");
		if (!oem.exists()) {
			int[] words = new int[OEM_WORDS];
			// event mode, front and rear quality, dual channel, store time, motion, impact
			// parking and driving, speaker volume and on, mic volume and on, voltage, auto
			// parking, LCD time, OSD, TV out, LED
			int[] top = { 1, 2, 1, 1, 2, 3, 1, 2, 3, 1, 2, 1, 4, 0, 2, 1, 1, 1 };
			System.arraycopy(top, 0, words, 0, top.length);
			words[37] = 3; // time zone
			words[39] = 50; // manual, auto and parking event ratios
			words[40] = 30;
			words[41] = 20;
			words[44 + 1938 + 11 + 4] = 55; // cameraInfo[0] brightness, contrast, sharpness
			words[44 + 1938 + 11 + 5] = 50;
			words[44 + 1938 + 11 + 6] = 65;
			writeWords(oem, words);
		}

		mCommand = new ServerSocket();
		mCommand.setReuseAddress(true);
		mCommand.bind(new InetSocketAddress(mAddress, 5555), 50);
		startThread(() -> {
			while (!mCommand.isClosed()) {
				Socket s = mCommand.accept();
				startThread(() -> serveCommand(s));
			}
			return null;
		});

		mHttp = HttpServer.create(new InetSocketAddress(mAddress, 80), 50);
		mHttp.createContext("/", this::serveHttp);
		mHttp.start();

		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(mAddress.getHostAddress());
		listener.setPort(21);
		server.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(mRoot.getAbsolutePath());
		anonymous.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		users.save(anonymous);
		server.setUserManager(users);
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(true);
		server.setConnectionConfig(connections.createConnectionConfig());
		mFtp = server.createServer();
		mFtp.start();
	}

	public void stop() {
		if (mFtp != null) mFtp.stop();
		if (mHttp != null) mHttp.stop(0);
		try {
			if (mCommand != null) mCommand.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (mStreams) {
			for (Process p : mStreams) p.destroy();
		}
	}

	private interface Job {
		Object run() throws Exception;
	}

	private static void startThread(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// a closed socket ends the job
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void writeWords(File file, int[] words) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int w : words) buf.putInt(w);
		Files.write(file.toPath(), buf.array());
	}

	// -- command protocol and RTSP on port 5555 ------------------------------------------------

	private Object serveCommand(Socket s) throws Exception {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int first = in.read();
			if (first != 0x55) {
				serveRtsp(first, in, out, socket);
				return null;
			}
			byte[] frame = new byte[in.readUnsignedByte()];
			in.readFully(frame);
			byte cmd = frame[0];
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(new byte[] { 0x55, 0x01, cmd });
			switch (cmd) {
			case 'T':
				// frame[1..24]: year, month, day, hour, minute, second as big-endian ints
				ByteBuffer t = ByteBuffer.wrap(frame, 1, 24);
				synchronized (this) {
					mClock = LocalDateTime.of(t.getInt(), t.getInt(), t.getInt(), t.getInt(), t.getInt(), t.getInt());
				}
				reply.write(versionReply());
				break;
			case 'F':
				for (String folder : FOLDERS) {
					for (File f : recordings(folder)) f.delete();
				}
				break;
			case 'C':
				apply("config.update", "config.dat");
				apply("setup.update", "setup.cfg");
				break;
			case 'W':
				installFirmware();
				break;
			default:
				return null;
			}
			out.write(reply.toByteArray());
			out.flush();
		}
		return null;
	}

	private synchronized byte[] versionReply() {
		Matcher m = FIRMWARE.matcher(mFirmware);
		m.matches();
		ByteBuffer buf = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(Integer.parseInt(m.group(2))).putInt(Integer.parseInt(m.group(3))).putInt(Integer.parseInt(m.group(4)));
		buf.put((byte) mModelType);
		for (String name : new String[] { mProjectName, mModelName }) {
			byte[] b = name.getBytes(StandardCharsets.US_ASCII);
			buf.put((byte) b.length).put(b);
		}
		return Arrays.copyOf(buf.array(), buf.position());
	}

	private void apply(String update, String target) throws IOException {
		File f = new File(mRoot, update);
		if (f.exists()) {
			Files.move(f.toPath(), new File(mRoot, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Installs the newest uploaded firmware file of the storage root; the upload is consumed. */
	private synchronized void installFirmware() {
		File newest = null;
		File[] files = mRoot.listFiles();
		if (files != null) for (File f : files) {
			if (f.isFile() && FIRMWARE.matcher(f.getName()).matches() && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		if (newest != null) {
			mFirmware = newest.getName();
			newest.delete();
		}
	}

	private void serveRtsp(int first, InputStream in, OutputStream out, Socket socket) throws IOException {
		Process stream = null;
		int clientPort = 0;
		String channel = "live.ch0";
		StringBuilder line = new StringBuilder().append((char) first);
		List<String> request = new ArrayList<String>();
		try {
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\r') continue;
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				if (line.length() > 0) {
					request.add(line.toString());
					line.setLength(0);
					continue;
				}
				if (request.isEmpty()) continue;
				String[] start = request.get(0).split(" ");
				String cseq = header(request, "CSeq");
				StringBuilder head = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n");
				String body = "";
				if (start[1].contains("live.ch1")) channel = "live.ch1";
				switch (start[0]) {
				case "OPTIONS":
					head.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
					break;
				case "DESCRIBE":
					body = "v=0\r\no=- 0 0 IN IP4 " + mAddress.getHostAddress() + "\r\ns=" + channel
							+ "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\nm=video 0 RTP/AVP 33\r\na=rtpmap:33 MP2T/90000\r\na=control:track0\r\n";
					head.append("Content-Base: ").append(start[1]).append("/\r\nContent-Type: application/sdp\r\n");
					break;
				case "SETUP":
					String transport = header(request, "Transport");
					Matcher m = Pattern.compile("client_port=(\\d+)").matcher(transport);
					if (m.find()) clientPort = Integer.parseInt(m.group(1));
					head.append("Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1)
							+ ";server_port=6970-6971\r\nSession: 12345678\r\n");
					break;
				case "PLAY":
					if (stream == null) stream = startLiveStream(channel, socket.getInetAddress().getHostAddress(), clientPort);
					head.append("Session: 12345678\r\n");
					break;
				case "TEARDOWN":
					break;
				default:
					head = new StringBuilder("RTSP/1.0 405 Method Not Allowed\r\nCSeq: " + cseq + "\r\n");
				}
				if (!body.isEmpty()) head.append("Content-Length: ").append(body.length()).append("\r\n");
				out.write((head + "\r\n" + body).getBytes(StandardCharsets.US_ASCII));
				out.flush();
				if (start[0].equals("TEARDOWN")) break;
				request.clear();
			}
		} finally {
			if (stream != null) {
				stream.destroy();
				synchronized (mStreams) {
					mStreams.remove(stream);
				}
			}
		}
	}

	private static String header(List<String> request, String name) {
		for (String h : request) {
			if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return h.substring(name.length() + 1).trim();
		}
		return "";
	}

	/** The camera's picture and sound: front 640x360, rear 320x240, each with a tone. */
	private Process startLiveStream(String channel, String host, int port) throws IOException {
		String size = channel.equals("live.ch1") ? "320x240" : "640x360";
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=32000", "-c:v", "mpeg2video", "-c:a", "mp2",
				"-f", "rtp_mpegts", "rtp://" + host + ":" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		synchronized (mStreams) {
			mStreams.add(p);
		}
		return p;
	}

	// -- HTTP on port 80 ----------------------------------------------------------------------

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/filelist.cgi")) {
				String folder = ex.getRequestURI().getQuery();
				if (!Arrays.asList(FOLDERS).contains(folder)) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				File[] files = recordings(folder);
				Arrays.sort(files);
				StringBuilder body = new StringBuilder();
				for (File f : files) body.append(f.getName()).append("<br>\n");
				byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				return;
			}
			int slash = path.indexOf('/', 1);
			String folder = slash < 0 ? null : path.substring(1, slash);
			String name = path.substring(slash + 1);
			File f = null;
			if (Arrays.asList(FOLDERS).contains(folder)) {
				for (File r : recordings(folder)) {
					if (r.getName().equals(name)) f = r;
				}
			}
			if (f == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			serveFile(ex, f);
		} finally {
			ex.close();
		}
	}

	/** Serves a file, or the byte range "bytes=START-[END]" of it. */
	static void serveFile(HttpExchange ex, File f) throws IOException {
		long length = f.length();
		long from = 0, to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		boolean partial = m != null && m.matches() && Long.parseLong(m.group(1)) < length;
		if (partial) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 > 0 ? to - from + 1 : -1);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(from);
			byte[] buf = new byte[65536];
			long left = to - from + 1;
			int n;
			while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			// the player closed the connection early
		}
	}
}
