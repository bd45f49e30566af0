/*
 * Stand-in for the carrier's WAP gateway (the HTTP proxy 10.0.0.172:80 that the app's HTTP goes
 * through while the active network is the carrier's WAP access point, PhoneUtil.isWAPTypeActivie)
 * and for the SOHP server behind it, the tunnel end that carries the IM link (RpmmsHttpChannel)
 * and the mail link (CmwapTransport) over HTTP (im.service.HttpSocket) to the IM and mail servers.
 *
 * The gateway listens on ADDRESS, where the setting rpmms.gateway.host points the app's fixed
 * gateway address (port 80 as the app names it, which RegServer holds on 127.0.0.1), and relays
 * each request to the server its absolute URL names, on this machine only: the registration and
 * dispatch server, or the SOHP end. The SOHP end listens on 127.0.0.1 (sohpPort(), the "sohp"
 * entry of the dispatch answer) and serves /sohp?action=
 *  - open&host=H:P: opens a TCP connection to H:P; the body is the connection id ("552 ..." when
 *    it cannot connect);
 *  - write&id=&seq= (POST): the bytes from stream offset seq on go to the connection; the body is
 *    the offset taken up to;
 *  - read&id=&seq=: long poll for the connection's bytes from offset seq on; a "mode: fake"
 *    heartbeat after a while without any;
 *  - info&id=: the offsets as XML; close&id=: closes the connection.
 * Errors are the rescode header: 553 an offset out of range (body: the offset taken up to, or
 * "min~max" of what a read can have), 554 no such connection (also once the far end closed and all
 * its bytes went out), 557 the far end's socket is closed.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WapGateway {
	/** The loopback address the gateway listens on; rpmms.gateway.host points the app there. */
	public static final String ADDRESS = "127.0.0.3";
	/** How long a read poll waits for bytes before it answers with a heartbeat. */
	static final long POLL_WAIT = 10000;
	/** Headers that belong to one hop and are not relayed. */
	private static final List<String> HOP = Arrays.asList("connection", "proxy-connection", "keep-alive",
			"transfer-encoding", "content-length", "expect", "host", "te", "upgrade");

	private HttpServer mGateway;
	private HttpServer mSohp;
	private ExecutorService mThreads;
	private volatile boolean mStopped;
	private int mNextId = 1;
	private final Map<String, Tunnel> mTunnels = new HashMap<String, Tunnel>();
	private final List<String> mRelayed = new CopyOnWriteArrayList<String>();
	private final List<String> mOpened = new CopyOnWriteArrayList<String>();

	/** Starts the gateway on ADDRESS:port and the SOHP end on a free loopback port. */
	public int start(int port) {
		mStopped = false;
		mThreads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WapGateway");
			t.setDaemon(true);
			return t;
		});
		mGateway = listen(ADDRESS, port, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					relay(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mSohp = listen("127.0.0.1", 0, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					sohp(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		return mGateway.getAddress().getPort();
	}

	/** The port of the SOHP end on 127.0.0.1. */
	public int sohpPort() {
		return mSohp.getAddress().getPort();
	}

	public void stop() {
		mStopped = true;
		List<Tunnel> open;
		synchronized (this) {
			open = new ArrayList<Tunnel>(mTunnels.values());
			mTunnels.clear();
		}
		for (Tunnel t : open) {
			t.close();
		}
		if (mGateway != null) {
			mGateway.stop(0);
			mSohp.stop(0);
			mThreads.shutdownNow();
			mGateway = null;
		}
	}

	/** The requests the gateway relayed: method and absolute URL. */
	public List<String> relayed() {
		return mRelayed;
	}

	/** The host:port of each connection the SOHP end opened, in order. */
	public List<String> tunnels() {
		return mOpened;
	}

	private HttpServer listen(String address, int port, HttpHandler handler) {
		final HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		} catch (IOException e) {
			throw new RuntimeException("WapGateway cannot listen on " + address + ":" + port, e);
		}
		server.createContext("/", handler);
		server.setExecutor(mThreads);
		RegServer.startAsDaemon(server, "WapGateway");
		return server;
	}

	// ---------------------------------------------------------------- the gateway

	private void relay(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (uri.getHost() == null || !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
			// a proxy request names its server; none off this machine is reached
			answer(exchange, 502, null, "text/plain", new byte[0]);
			return;
		}
		mRelayed.add(exchange.getRequestMethod() + " " + uri);
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
		c.setInstanceFollowRedirects(false);
		c.setUseCaches(false);
		c.setRequestMethod(exchange.getRequestMethod());
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			if (!HOP.contains(h.getKey().toLowerCase())) {
				for (String v : h.getValue()) {
					c.addRequestProperty(h.getKey(), v);
				}
			}
		}
		int code;
		InputStream in;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(body.length);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			code = c.getResponseCode();
			in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		} catch (IOException e) {
			answer(exchange, 502, null, "text/plain", new byte[0]);
			return;
		}
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if (h.getKey() != null && !HOP.contains(h.getKey().toLowerCase())) {
				exchange.getResponseHeaders().put(h.getKey(), h.getValue());
			}
		}
		long length = c.getContentLengthLong();
		exchange.sendResponseHeaders(code, length == 0 || in == null ? -1 : (length > 0 ? length : 0));
		if (in != null) {
			OutputStream out = exchange.getResponseBody();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
			in.close();
			out.close();
		}
	}

	// ---------------------------------------------------------------- the SOHP end

	/** One connection of the tunnel: the bytes the app wrote so far, and the far end's not yet read. */
	private class Tunnel implements Runnable {
		final String id;
		final Socket socket;
		/** Stream offset up to which the app's bytes were taken. */
		long up;
		/** Stream offset of down[0]; the bytes before it the app has read. */
		long base;
		byte[] down = new byte[8192];
		int count;
		boolean ended;
		final Object writeLock = new Object();

		Tunnel(String id, Socket socket) {
			this.id = id;
			this.socket = socket;
		}

		public void run() {
			byte[] buf = new byte[8192];
			try {
				InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0) {
					synchronized (this) {
						if (count + n > down.length) {
							down = Arrays.copyOf(down, Math.max(down.length * 2, count + n));
						}
						System.arraycopy(buf, 0, down, count, n);
						count += n;
						notifyAll();
					}
				}
			} catch (IOException e) {
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			synchronized (this) {
				ended = true;
				notifyAll();
			}
		}
	}

	private void sohp(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String action = query.get("action");
		if ("open".equals(action)) {
			open(exchange, query.get("host"));
			return;
		}
		Tunnel t;
		synchronized (this) {
			t = mTunnels.get(query.get("id"));
		}
		if (t == null) {
			answer(exchange, 200, "554", "text/plain", bytes("554 connection not exist"));
		} else if ("write".equals(action)) {
			write(exchange, t, Long.parseLong(query.get("seq")), body);
		} else if ("read".equals(action)) {
			read(exchange, t, Long.parseLong(query.get("seq")));
		} else if ("info".equals(action)) {
			String info;
			synchronized (t) {
				info = "<info><writeBytes>" + t.up + "</writeBytes><readBytesFrom>" + t.base
						+ "</readBytesFrom><readBytesTo>" + (t.base + t.count) + "</readBytesTo></info>";
			}
			answer(exchange, 200, "200", "text/xml", bytes(info));
		} else if ("close".equals(action)) {
			synchronized (this) {
				mTunnels.remove(t.id);
			}
			t.close();
			answer(exchange, 200, "200", "text/plain", new byte[0]);
		} else {
			answer(exchange, 400, null, "text/plain", new byte[0]);
		}
	}

	private void open(HttpExchange exchange, String hostPort) throws IOException {
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		Socket s = new Socket();
		try {
			InetAddress host = InetAddress.getByName(hostPort.substring(0, colon));
			// the SOHP end reaches the servers on this machine only
			if (!host.isLoopbackAddress()) {
				throw new IOException("not on this machine: " + hostPort);
			}
			s.connect(new InetSocketAddress(host, Integer.parseInt(hostPort.substring(colon + 1))), 10000);
		} catch (IOException | RuntimeException e) {
			s.close();
			answer(exchange, 200, null, "text/plain", bytes("552 can not connect to " + hostPort));
			return;
		}
		Tunnel t;
		synchronized (this) {
			t = new Tunnel("c" + (mNextId++), s);
			mTunnels.put(t.id, t);
		}
		mOpened.add(hostPort);
		Thread reader = new Thread(t, "WapGateway-tunnel");
		reader.setDaemon(true);
		reader.start();
		answer(exchange, 200, null, "text/plain", bytes(t.id));
	}

	private void write(HttpExchange exchange, Tunnel t, long seq, byte[] data) throws IOException {
		long taken;
		synchronized (t.writeLock) {
			if (seq > t.up) {
				answer(exchange, 200, "553", "text/plain", bytes(String.valueOf(t.up)));
				return;
			}
			// a resend: what was taken already is skipped
			int skip = (int) (t.up - seq);
			if (skip < data.length) {
				try {
					OutputStream out = t.socket.getOutputStream();
					out.write(data, skip, data.length - skip);
					out.flush();
				} catch (IOException e) {
					answer(exchange, 200, "557", "text/plain", bytes("557 socket closed"));
					return;
				}
				t.up += data.length - skip;
			}
			taken = t.up;
		}
		answer(exchange, 200, "200", "text/plain", bytes(String.valueOf(taken)));
	}

	private void read(HttpExchange exchange, Tunnel t, long seq) throws IOException {
		byte[] data = null;
		boolean gone = false;
		synchronized (t) {
			if (seq < t.base || seq > t.base + t.count) {
				String range = t.base + "~" + (t.base + t.count);
				answer(exchange, 200, "553", "text/plain", bytes(range));
				return;
			}
			// the app asks from seq on: it has what came before
			int done = (int) (seq - t.base);
			System.arraycopy(t.down, done, t.down, 0, t.count - done);
			t.count -= done;
			t.base = seq;
			long end = System.currentTimeMillis() + POLL_WAIT;
			long left;
			while (t.count == 0 && !t.ended && !mStopped && (left = end - System.currentTimeMillis()) > 0) {
				try {
					t.wait(left);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (t.count > 0) {
				data = Arrays.copyOf(t.down, t.count);
			} else if (t.ended) {
				gone = true;
			}
		}
		if (data != null) {
			answer(exchange, 200, "200", "application/octet-stream", data);
		} else if (gone) {
			synchronized (this) {
				mTunnels.remove(t.id);
			}
			answer(exchange, 200, "554", "text/plain", bytes("554 connection not exist"));
		} else {
			exchange.getResponseHeaders().set("mode", "fake");
			answer(exchange, 200, null, "text/plain", bytes(" "));
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static void answer(HttpExchange exchange, int status, String rescode, String type, byte[] body)
			throws IOException {
		if (rescode != null) {
			exchange.getResponseHeaders().set("rescode", rescode);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return out;
	}
}
