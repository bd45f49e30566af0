/*
 * Stand-in for the operator's update server (UPS): the version file the app checks
 * (GET /app/m/rpmmsUpdate.xml, util/Helpers.checkUpdate) and the download of the new package that
 * update/UpdateConfirm saves to the SD card, resuming with an HTTP Range request after a cut
 * connection and checking the MD5 the version file gives. The app takes this server's address and
 * port from the dispatch answer (RegServer: setPort("update", port)); without a dispatch answer it
 * asks reg-host.example:80, the registration server. Listens on 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	/** Where the app asks for the version file. */
	public static final String CHECK_PATH = "/app/m/rpmmsUpdate.xml";
	/** Where the version file lives when the server moves the check (setMoved). */
	public static final String MOVED_PATH = "/app/m/android/rpmmsUpdate.xml";
	/** Folder of the packages. */
	public static final String PACKAGE_PATH = "/app/m/package/";
	/** Answer of the server when it has no package for the client that asks. */
	public static final int NOT_MATCH = 604;

	private static final Pattern RANGE = Pattern.compile("bytes\\s*=\\s*(\\d+)\\s*-\\s*(\\d*)");

	private HttpServer mServer;
	private int mPort;

	private String mVersion;
	private String mName;
	private byte[] mPackage;
	private final List<String> mFunctions = new ArrayList<String>();
	private final List<String> mBugfixes = new ArrayList<String>();
	private final List<String> mOthers = new ArrayList<String>();
	private boolean mMoved;
	private long mCutAfter = -1;
	private final List<Map<String, String>> mRequests = new ArrayList<Map<String, String>>();

	public int start(int port) {
		final HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new RuntimeException("UpdateServer cannot listen on " + port, e);
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		RegServer.startAsDaemon(server, "UpdateServer");
		mServer = server;
		mPort = server.getAddress().getPort();
		return mPort;
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/**
	 * Offers a new version: the version file names it, its size and MD5, and where to download
	 * bytes. The package file is called rpmms_<version>.apk. Notes added before stay.
	 */
	public synchronized void publish(String version, byte[] bytes) {
		mVersion = version;
		mPackage = bytes.clone();
		mName = "rpmms_" + version.trim().replaceAll("[^\\w.-]", "_") + ".apk";
	}

	/** Takes the offered version back: the version file is not found (404) from then on. */
	public synchronized void withdraw() {
		mVersion = null;
		mPackage = null;
		mName = null;
	}

	/** Adds a line to the notes of the version file: kind is "function", "bugfix" or "others". */
	public synchronized void addNote(String kind, String text) {
		if (kind.equals("function")) {
			mFunctions.add(text);
		} else if (kind.equals("bugfix")) {
			mBugfixes.add(text);
		} else if (kind.equals("others")) {
			mOthers.add(text);
		} else {
			throw new IllegalArgumentException("no such note kind: " + kind);
		}
	}

	/** Moved: the check URL answers 302 with the version file's new location. */
	public synchronized void setMoved(boolean moved) {
		mMoved = moved;
	}

	/**
	 * The next package download breaks off after this many bytes of its body: the server announces
	 * the whole length, sends that much and closes the connection.
	 */
	public synchronized void cutAfter(long bytes) {
		mCutAfter = bytes;
	}

	/** Lower-case hex MD5 of the published package, as the version file gives it. */
	public synchronized String md5() {
		return mPackage == null ? null : md5(mPackage);
	}

	/** Path of the published package on this server, or null. */
	public synchronized String packagePath() {
		return mName == null ? null : PACKAGE_PATH + mName;
	}

	/**
	 * Requests received, in order: "method", "path", "range" (the Range header, if any),
	 * "user-agent", "status" (the answer's status code) and "sent" (body bytes sent).
	 */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(mRequests);
	}

	private void route(HttpExchange exchange) throws IOException {
		drain(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("method", exchange.getRequestMethod());
		request.put("path", path);
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			request.put("range", range);
		}
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		if (agent != null) {
			request.put("user-agent", agent);
		}
		synchronized (this) {
			mRequests.add(request);
		}
		if (path.equals(CHECK_PATH) || path.equals(MOVED_PATH)) {
			onCheck(exchange, request, path.equals(MOVED_PATH));
		} else if (path.startsWith(PACKAGE_PATH)) {
			onPackage(exchange, request, path.substring(PACKAGE_PATH.length()));
		} else {
			answer(exchange, request, 404, null, null);
		}
	}

	private void onCheck(HttpExchange exchange, Map<String, String> request, boolean moved)
			throws IOException {
		String version;
		String name;
		byte[] pkg;
		boolean move;
		List<String> functions;
		List<String> bugfixes;
		List<String> others;
		synchronized (this) {
			version = mVersion;
			name = mName;
			pkg = mPackage;
			move = mMoved && !moved;
			functions = new ArrayList<String>(mFunctions);
			bugfixes = new ArrayList<String>(mBugfixes);
			others = new ArrayList<String>(mOthers);
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + mPort;
		}
		if (move) {
			exchange.getResponseHeaders().set("Location", "http://" + host + MOVED_PATH);
			answer(exchange, request, 302, null, null);
			return;
		}
		// the server keeps packages of the Android client only
		String agent = request.get("user-agent");
		if (agent == null || !agent.startsWith("RPMMS/") || !agent.contains("(Android/")) {
			answer(exchange, request, NOT_MATCH, null, null);
			return;
		}
		if (version == null) {
			answer(exchange, request, 404, null, null);
			return;
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
		element(xml, "version", version);
		element(xml, "name", name);
		element(xml, "location", "http://" + host + PACKAGE_PATH + name);
		element(xml, "size", String.valueOf(pkg.length));
		element(xml, "md5", md5(pkg));
		list(xml, "function", functions);
		list(xml, "bugfix", bugfixes);
		list(xml, "others", others);
		xml.append("</update>\n");
		answer(exchange, request, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}

	private void onPackage(HttpExchange exchange, Map<String, String> request, String name)
			throws IOException {
		byte[] pkg;
		long cut;
		synchronized (this) {
			pkg = name.equals(mName) ? mPackage : null;
			cut = pkg != null ? mCutAfter : -1;
			if (pkg != null) {
				mCutAfter = -1;
			}
		}
		if (pkg == null) {
			answer(exchange, request, 404, null, null);
			return;
		}
		int from = 0;
		int to = pkg.length - 1;
		boolean partial = false;
		String range = request.get("range");
		if (range != null) {
			Matcher m = RANGE.matcher(range);
			if (m.matches()) {
				long first = Long.parseLong(m.group(1));
				long last = m.group(2).length() > 0 ? Long.parseLong(m.group(2)) : pkg.length - 1;
				if (first >= pkg.length || last < first) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + pkg.length);
					answer(exchange, request, 416, null, null);
					return;
				}
				from = (int) first;
				to = (int) Math.min(last, pkg.length - 1);
				partial = true;
			}
		}
		int length = to - from + 1;
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (partial) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + to + "/" + pkg.length);
		}
		int status = partial ? 206 : 200;
		exchange.sendResponseHeaders(status, length);
		int send = cut >= 0 && cut < length ? (int) cut : length;
		OutputStream out = exchange.getResponseBody();
		out.write(pkg, from, send);
		out.flush();
		synchronized (this) {
			request.put("status", String.valueOf(status));
			request.put("sent", String.valueOf(send));
		}
		if (send < length) {
			// a handler that fails short of the announced length makes the server drop the connection
			throw new IOException("connection cut after " + send + " of " + length + " bytes");
		}
	}

	private void answer(HttpExchange exchange, Map<String, String> request, int status, String type,
			byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		synchronized (this) {
			request.put("status", String.valueOf(status));
			request.put("sent", String.valueOf(body == null ? 0 : body.length));
		}
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.flush();
	}

	private static void element(StringBuilder xml, String tag, String text) {
		xml.append("  <").append(tag).append('>').append(escape(text)).append("</").append(tag).append(">\n");
	}

	private static void list(StringBuilder xml, String tag, List<String> items) {
		if (items.isEmpty()) {
			return;
		}
		xml.append("  <").append(tag).append(">\n");
		for (String item : items) {
			xml.append("  ");
			element(xml, "item", item);
		}
		xml.append("  </").append(tag).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buf = new byte[1024];
		while (in.read(buf) > 0) {
		}
	}
}
