/*
 * Stand-in for the operator's NMMP mail command server (the "mail cmd" address of the dispatch
 * table, port 40004 on the real network), as the app's NMMPTransport, NMMPStore and NmmpSender
 * speak to it: 4-byte big-endian length frames carrying XML primitives or data, the stream /
 * security (RSA-wrapped RC4 key) / phone-info / auth login, message search, body fetch, file and
 * preview download, chunked attachment upload and send, POP proxy accounts and the 163 address
 * book. It keeps one inbox per mail address, the mail sent through it, uploaded files, each user's
 * proxy accounts and address book; logins are checked against stubs.Accounts.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MailServer {
	/** Bodies longer than this many characters are sent truncated with big="true". */
	public static final int BODY_LIMIT = 8192;
	/** Size of the data packets of a download. */
	private static final int CHUNK = 32768;
	private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;\"']+@[^\\s<>,;\"']+");

	/** A file held by the server: an attachment or an uploaded file. */
	public static class Attachment {
		public String name;
		public String type;
		public byte[] data;
		/** The server's file uri, set when the server takes the file in. */
		public String uri;
		/** The size the client announced for an upload. */
		long announced = -1;

		public Attachment(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	/** A mail in an inbox, or as sent by the app. */
	public static class Mail {
		public String uid;
		/** The address whose inbox holds it, or the sending user for sent mail. */
		public String owner;
		public String from;
		public String to;
		public String cc;
		public String bcc;
		public String subject;
		public String body;
		public String mailer;
		public boolean html;
		public boolean seen;
		public long received;
		public List<Attachment> attachments = new ArrayList<Attachment>();
	}

	/** A POP account that a user has the server fetch for them. */
	public static class ProxyAccount {
		public String address;
		public String password;
		public String server;
		public String port;
		public String leave = "true";
		public String ssl = "false";
		public String sync = "true";
		public String days = "-1";
		public String ignoreanti = "false";

		public ProxyAccount(String address) {
			this.address = address;
		}
	}

	private ServerSocket mServer;
	private final List<Socket> mSockets = new ArrayList<Socket>();
	private final Map<String, List<Mail>> mBoxes = new HashMap<String, List<Mail>>();
	private final List<Mail> mSent = new ArrayList<Mail>();
	private final Map<String, Attachment> mFiles = new HashMap<String, Attachment>();
	private final Map<String, List<ProxyAccount>> mProxies = new HashMap<String, List<ProxyAccount>>();
	private final Map<String, List<String[]>> mContacts = new HashMap<String, List<String[]>>();
	private int mNextId = 1;
	/** How many of the next finished uploads to answer with an error, as a full store does. */
	public volatile int refuseUploads;

	public int start(int port) {
		try {
			mServer = new ServerSocket();
			mServer.setReuseAddress(true);
			mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			throw new RuntimeException("MailServer cannot listen on " + port, e);
		}
		final ServerSocket server = mServer;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						synchronized (mSockets) {
							mSockets.add(s);
						}
						Thread c = new Thread(new Runnable() {
							public void run() {
								new Session(s).run();
							}
						}, "MailServer-session");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "MailServer");
		t.setDaemon(true);
		t.start();
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			if (mServer != null) {
				mServer.close();
			}
		} catch (IOException e) {
		}
		synchronized (mSockets) {
			for (Socket s : mSockets) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			mSockets.clear();
		}
	}

	/** Puts a mail from outside into the inbox of the address user. */
	public synchronized Mail deliver(String user, String from, String subject, String body,
			Attachment... attachments) {
		Mail m = new Mail();
		m.from = from;
		m.to = user;
		m.subject = subject;
		m.body = body;
		for (Attachment a : attachments) {
			m.attachments.add(keep(a));
		}
		return store(user, m);
	}

	/** The inbox of an address, oldest first. */
	public synchronized List<Mail> inbox(String user) {
		return new ArrayList<Mail>(box(user));
	}

	/** Every mail the app sent, in order. */
	public synchronized List<Mail> sent() {
		return new ArrayList<Mail>(mSent);
	}

	/** The proxy accounts of a user (the live list). */
	public synchronized List<ProxyAccount> proxyAccounts(String user) {
		List<ProxyAccount> list = mProxies.get(user);
		if (list == null) {
			list = new ArrayList<ProxyAccount>();
			mProxies.put(user, list);
		}
		return list;
	}

	/** Adds an entry to the user's 163 address book and returns its id. */
	public synchronized int addContact(String user, String name, String email, String mobile) {
		List<String[]> book = mContacts.get(user);
		if (book == null) {
			book = new ArrayList<String[]>();
			mContacts.put(user, book);
		}
		int id = book.size() + 1;
		book.add(new String[] { String.valueOf(id), name, email, mobile });
		return id;
	}

	private List<Mail> box(String address) {
		List<Mail> box = mBoxes.get(address);
		if (box == null) {
			box = new ArrayList<Mail>();
			mBoxes.put(address, box);
		}
		return box;
	}

	private Mail store(String address, Mail m) {
		m.uid = "m" + (mNextId++);
		m.owner = address;
		m.received = System.currentTimeMillis();
		box(address).add(m);
		return m;
	}

	private Attachment keep(Attachment a) {
		if (a.type == null) {
			a.type = type(a.name);
		}
		if (a.uri == null) {
			a.uri = "file/" + (mNextId++);
			mFiles.put(a.uri, a);
		}
		return a;
	}

	private ProxyAccount proxy(String user, String address) {
		for (ProxyAccount p : proxyAccounts(user)) {
			if (p.address.equals(address)) {
				return p;
			}
		}
		return null;
	}

	private boolean knownAddress(String address) {
		if (Accounts.exists(address) || mBoxes.containsKey(address)) {
			return true;
		}
		for (List<ProxyAccount> list : mProxies.values()) {
			for (ProxyAccount p : list) {
				if (p.address.equals(address)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The mail with that uid in the user's inbox or one of the user's proxy inboxes. */
	private Mail findMail(String user, String uid) {
		List<String> owners = new ArrayList<String>();
		owners.add(user);
		for (ProxyAccount p : proxyAccounts(user)) {
			owners.add(p.address);
		}
		for (String owner : owners) {
			for (Mail m : box(owner)) {
				if (m.uid.equals(uid)) {
					return m;
				}
			}
		}
		return null;
	}

	/** One client connection. */
	private class Session {
		private final Socket mSocket;
		private DataInputStream mIn;
		private OutputStream mOut;
		private Cipher mInCipher;
		private Cipher mOutCipher;
		private String mUser;

		Session(Socket socket) {
			mSocket = socket;
		}

		void run() {
			try {
				mIn = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
				mOut = new BufferedOutputStream(mSocket.getOutputStream());
				// the stream command comes as an open tag that is never closed
				if (!new String(read(), "UTF-8").startsWith("<st")) {
					return;
				}
				send(new Out("st").a("id", mSocket.getPort()));
				send(new Out("ft"));
				while (true) {
					Element cmd = parse(read());
					String tag = cmd.getTagName();
					if (tag.equals("stat")) {
						continue;
					} else if (tag.equals("security")) {
						security(cmd);
					} else if (tag.equals("auth")) {
						if (!auth(cmd)) {
							return;
						}
					} else if (mUser != null && tag.equals("iq")) {
						iq(cmd);
					} else {
						send(new Out("err").a("t", tag).a("code", "400"));
						return;
					}
				}
			} catch (IOException e) {
				// the client went away
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
				synchronized (mSockets) {
					mSockets.remove(mSocket);
				}
			}
		}

		private byte[] take(int n) throws IOException {
			byte[] b = new byte[n];
			mIn.readFully(b);
			if (mInCipher != null) {
				crypt(mInCipher, b);
			}
			return b;
		}

		private byte[] read() throws IOException {
			byte[] h = take(4);
			return take(((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff));
		}

		private void send(byte[] payload) throws IOException {
			int n = payload.length;
			byte[] f = new byte[4 + n];
			f[0] = (byte) (n >> 24);
			f[1] = (byte) (n >> 16);
			f[2] = (byte) (n >> 8);
			f[3] = (byte) n;
			System.arraycopy(payload, 0, f, 4, n);
			if (mOutCipher != null) {
				crypt(mOutCipher, f);
			}
			mOut.write(f);
			mOut.flush();
		}

		private void send(Out x) throws IOException {
			send(x.toString().getBytes("UTF-8"));
		}

		private void crypt(Cipher c, byte[] b) throws IOException {
			try {
				c.update(b, 0, b.length, b, 0);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		/** Wraps a fresh RC4 key with the client's RSA modulus (e = 65537, no padding). */
		private void security(Element cmd) throws Exception {
			String ck = cmd.getAttribute("ck");
			if (!"rc4".equals(cmd.getAttribute("t")) || ck.length() == 0) {
				send(new Out("security"));
				return;
			}
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			key[0] |= 1;
			BigInteger c = new BigInteger(1, key).modPow(BigInteger.valueOf(65537), new BigInteger(ck, 16));
			byte[] cb = c.toByteArray();
			if (cb.length > 1 && cb[0] == 0) {
				cb = Arrays.copyOfRange(cb, 1, cb.length);
			}
			send(new Out("security").a("sk", Base64.getEncoder().encodeToString(cb)));
			mOutCipher = Cipher.getInstance("ARCFOUR");
			mOutCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			mInCipher = Cipher.getInstance("ARCFOUR");
			mInCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		}

		private boolean auth(Element cmd) throws Exception {
			Element vr = child(cmd, "vr");
			String user = text(child(vr, "u"));
			String p = text(child(vr, "p"));
			if (p == null || !(Accounts.matches(user, p) || Accounts.checkMd5(user, p))) {
				send(new Out("err").a("t", "auth").a("code", "403"));
				return false;
			}
			mUser = user;
			Out r = new Out("auth").a("cid", mSocket.getPort());
			r.add("u").text(user);
			send(r);
			return true;
		}

		private void iq(Element cmd) throws Exception {
			String t = cmd.getAttribute("t");
			Element c = child(cmd, null);
			String tag = c == null ? "" : c.getTagName();
			String ct = c == null ? "" : c.getAttribute("t");
			if (t.equals("get") && tag.equals("qr") && ct.equals("search")) {
				send(search(c));
			} else if (t.equals("get") && tag.equals("qr") && ct.equals("POP")) {
				send(queryPop());
			} else if (t.equals("get") && tag.equals("qr") && ct.equals("contact")) {
				send(contacts(c));
			} else if (t.equals("get") && tag.equals("fetch")) {
				fetch(c);
			} else if (t.equals("si") && tag.equals("si") && ct.equals("get")) {
				download(child(c, "fl"));
			} else if (t.equals("si") && tag.equals("si") && ct.equals("ppsend")) {
				prepare(cmd.getAttribute("id"), c);
			} else if (t.equals("si") && tag.equals("si") && ct.equals("send")) {
				upload(cmd.getAttribute("id"), c);
			} else if (t.equals("set") && (tag.equals("send") || tag.equals("forward"))) {
				send(sendMail(c));
			} else if (t.equals("set") && tag.equals("act")) {
				send(act(c));
			} else {
				send(error(tag, "400", "unknown command"));
			}
		}

		private Out search(Element qr) {
			int limit = number(qr.getAttribute("limit"));
			Element flg = child(qr, "flg");
			boolean unread = flg != null && "seen".equals(flg.getAttribute("t")) && "false".equals(text(flg));
			Out r = new Out("iq").a("t", "result");
			synchronized (MailServer.this) {
				List<String> names = new ArrayList<String>();
				List<Integer> limits = new ArrayList<Integer>();
				for (Element it : children(qr, "it")) {
					String v = it.getAttribute("v");
					names.add(v.length() == 0 ? mUser : v);
					limits.add(number(it.getAttribute("limit")));
				}
				if (names.isEmpty()) {
					names.add(mUser);
					for (ProxyAccount p : proxyAccounts(mUser)) {
						names.add(p.address);
					}
				}
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					Out it = r.add("it").a("t", "ma").a("v", name);
					if (!name.equals(mUser) && proxy(mUser, name) == null) {
						it.add("err").a("t", "search").a("code", "670").add("error-mail-dao")
								.text("account does not exist");
						continue;
					}
					it.a("status", "0");
					int max = limit;
					if (i < limits.size() && limits.get(i) > 0 && (max <= 0 || limits.get(i) < max)) {
						max = limits.get(i);
					}
					List<Mail> box = box(name);
					int n = 0;
					for (int j = box.size() - 1; j >= 0 && (max <= 0 || n < max); j--) {
						Mail m = box.get(j);
						if (unread && m.seen) {
							continue;
						}
						it.add("it").a("v", m.uid).a("rt", m.received);
						n++;
					}
				}
			}
			return r;
		}

		private void fetch(Element f) throws IOException {
			String uid = child(f, "it").getAttribute("v");
			Out r;
			String text = null;
			synchronized (MailServer.this) {
				Mail m = findMail(mUser, uid);
				if (m == null) {
					r = error("fetch", "404", "no such mail");
				} else {
					if ("true".equals(f.getAttribute("seen"))) {
						m.seen = true;
					}
					r = new Out("iq").a("t", "ok");
					text = describe(r.add("it").a("v", uid).add("msg"), m);
				}
			}
			send(r);
			if (text != null) {
				send(text.getBytes("UTF-8"));
			}
		}

		/** Fills msg with the mail's headers, body part and attachments; returns the text to send. */
		private String describe(Out msg, Mail m) throws IOException {
			byte[] body = m.body.getBytes("UTF-8");
			long size = body.length;
			for (Attachment a : m.attachments) {
				size += a.data.length;
			}
			msg.a("sz", size);
			Out hdp = msg.add("hdp");
			dsc(hdp, "From", m.from);
			dsc(hdp, "To", m.to);
			dsc(hdp, "Cc", m.cc);
			dsc(hdp, "Subject", m.subject);
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			dsc(hdp, "SentDate", df.format(new Date(m.received)));
			String type = m.html ? "text/html" : "text/plain";
			Out main = msg.add("main").a("t", m.html ? "html" : "text");
			String text = m.body;
			if (m.body.length() > BODY_LIMIT) {
				text = m.body.substring(0, BODY_LIMIT);
				Attachment full = new Attachment(null, type, body);
				full.uri = "body/" + m.uid;
				mFiles.put(full.uri, full);
				main.a("big", "true").add("fl").a("sz", body.length).a("uri", full.uri).a("t", type);
			}
			// the full HTML body of a truncated HTML mail is a file of its own, typed text/html
			boolean htmlFile = m.html && m.body.length() > BODY_LIMIT;
			if (!m.attachments.isEmpty() || htmlFile) {
				Out amp = msg.add("amp");
				if (htmlFile) {
					amp.add("fl").a("t", "text/html").a("sz", body.length).a("uri", "body/" + m.uid);
				}
				for (Attachment a : m.attachments) {
					Out fl = amp.add("fl").a("n", a.name).a("sz", a.data.length).a("uri", a.uri).a("t", a.type);
					if (a.type.startsWith("text/") || a.type.startsWith("image/")) {
						fl.a("preview", "1");
					}
				}
			}
			return text;
		}

		private void dsc(Out hdp, String name, String value) {
			if (value != null && value.length() > 0) {
				hdp.add("dsc").a("n", name).text(value);
			}
		}

		/** A file download, or an attachment preview when the request carries a page (pg). */
		private void download(Element fl) throws IOException {
			String url = fl.getAttribute("url");
			Attachment a;
			synchronized (MailServer.this) {
				a = mFiles.get(url.length() > 0 ? url.substring(url.indexOf("uri=") + 4) : fl.getAttribute("uri"));
			}
			if (a == null) {
				send(error("si", "404", "no such file"));
				return;
			}
			byte[] data = a.data;
			String cs = null;
			if (child(fl, "pg") != null && url.length() == 0) {
				String page;
				if (a.type.startsWith("image/")) {
					page = "<br /><img src=\"proxy.do?uri=" + a.uri + "\" >";
				} else {
					page = "<html><body><pre>" + Out.esc(new String(a.data, "UTF-8")) + "</pre></body></html>";
				}
				data = page.getBytes("UTF-8");
				cs = "utf-8";
			} else if (a.type.startsWith("text/")) {
				cs = "utf-8";
			}
			int off = 0;
			int len = data.length;
			Element range = child(fl, "range");
			if (range != null) {
				off = Math.min(number(range.getAttribute("off")), data.length);
				len = Math.min(number(range.getAttribute("len")), data.length - off);
			}
			boolean zlib = child(fl, "tc") != null;
			Out r = new Out("iq").a("t", "si");
			Out rf = r.add("si").a("t", "ready").add("fl").a("sz", len);
			if (cs != null) {
				rf.a("cs", cs);
			}
			if (zlib) {
				rf.add("tc").a("v", "zlib");
			}
			send(r);
			int pos = off;
			do {
				int n = Math.min(CHUNK, off + len - pos);
				byte[] chunk = Arrays.copyOfRange(data, pos, pos + n);
				pos += n;
				Out tf = new Out("tf").a("rs", n);
				if (pos >= off + len) {
					tf.a("end", "true");
				}
				send(tf);
				send(zlib ? deflate(chunk) : chunk);
			} while (pos < off + len);
		}

		private void prepare(String id, Element si) throws IOException {
			Element fl = child(si, "fl");
			String name = fl.getAttribute("n");
			Attachment a = new Attachment(name, type(name), new byte[0]);
			a.announced = number(fl.getAttribute("sz"));
			synchronized (MailServer.this) {
				keep(a);
			}
			Out r = new Out("iq").a("t", "result").a("id", id);
			r.add("si").a("t", "ready").a("sid", si.getAttribute("sid")).add("fl").a("uri", a.uri);
			send(r);
		}

		private void upload(String id, Element si) throws IOException {
			Element fl = child(si, "fl");
			Attachment a;
			synchronized (MailServer.this) {
				a = mFiles.get(fl.getAttribute("uri"));
			}
			if (a == null) {
				send(new Out("iq").a("t", "err").a("id", id).add("si").a("t", "error"));
				return;
			}
			Out r = new Out("iq").a("t", "result").a("id", id);
			r.add("si").a("t", "ready").a("sid", si.getAttribute("sid")).add("fl").a("uri", a.uri);
			send(r);
			boolean zlib = child(fl, "tc") != null;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while (true) {
				Element tf = parse(read());
				byte[] chunk = read();
				data.write(zlib ? inflate(chunk) : chunk);
				if ("true".equals(tf.getAttribute("end"))) {
					break;
				}
			}
			boolean refuse;
			synchronized (MailServer.this) {
				a.data = data.toByteArray();
				refuse = refuseUploads > 0;
				refuseUploads -= refuse ? 1 : 0;
			}
			send(new Out("iq").a("t", !refuse && (a.announced < 0 || a.data.length == a.announced) ? "ok" : "error"));
		}

		private Out sendMail(Element op) throws IOException {
			Element msg = child(op, "msg");
			Mail m = new Mail();
			Element hdp = child(msg, "hdp");
			for (Element d : children(hdp, "dsc")) {
				String n = d.getAttribute("n");
				if (n.equals("From")) {
					m.from = text(d);
				} else if (n.equals("To")) {
					m.to = text(d);
				} else if (n.equals("Cc")) {
					m.cc = text(d);
				} else if (n.equals("Bcc")) {
					m.bcc = text(d);
				} else if (n.equals("Subject")) {
					m.subject = text(d);
				} else if (n.equals("X-mailer")) {
					m.mailer = text(d);
				}
			}
			m.body = text(child(msg, "bd"));
			synchronized (MailServer.this) {
				for (Element fl : children(child(msg, "amp"), "fl")) {
					Attachment a = mFiles.get(fl.getAttribute("uri"));
					if (a == null) {
						return error("send", "404", "no such file " + fl.getAttribute("uri"));
					}
					m.attachments.add(a);
				}
				if (op.getTagName().equals("forward")) {
					Mail quoted = findMail(mUser, op.getAttribute("mid"));
					if (quoted == null) {
						return error("forward", "404", "no such mail");
					}
					m.body = m.body + "\n\n----- Original Message -----\nFrom: " + quoted.from
							+ "\nSubject: " + quoted.subject + "\n\n" + quoted.body;
					m.attachments.addAll(quoted.attachments);
				}
				if (m.from == null) {
					m.from = mUser;
				}
				m.owner = mUser;
				m.received = System.currentTimeMillis();
				mSent.add(m);
				List<String> done = new ArrayList<String>();
				Matcher matcher = ADDRESS.matcher(m.to + " " + m.cc + " " + m.bcc);
				while (matcher.find()) {
					String to = matcher.group();
					if (!done.contains(to) && knownAddress(to)) {
						done.add(to);
						Mail copy = new Mail();
						copy.from = m.from;
						copy.to = m.to;
						copy.cc = m.cc;
						copy.subject = m.subject;
						copy.body = m.body;
						copy.attachments.addAll(m.attachments);
						store(to, copy);
					}
				}
			}
			return new Out("iq").a("t", "ok");
		}

		private Out act(Element act) {
			String op = act.getAttribute("t");
			Element it = child(act, "it");
			String v = it.getAttribute("v");
			synchronized (MailServer.this) {
				ProxyAccount p = proxy(mUser, v);
				if (op.equals("crPOP")) {
					if (p != null || v.equals(mUser)) {
						return error(op, "1000", "account exists");
					}
				} else if (p == null) {
					return error(op, "670", "account does not exist");
				}
				// the server logs in to the POP mailbox; of the mailboxes these stand-ins keep, it
				// knows the password
				if ((op.equals("crPOP") || op.equals("upPOP")) && Accounts.exists(v)
						&& !Accounts.matches(v, text(child(it, "p")))) {
					return error(op, "1005", "wrong password of the POP mailbox");
				}
				if (op.equals("crPOP")) {
					p = new ProxyAccount(v);
					proxyAccounts(mUser).add(p);
				} else if (op.equals("delPOP")) {
					proxyAccounts(mUser).remove(p);
				}
				if (op.equals("crPOP") || op.equals("upPOP")) {
					p.password = text(child(it, "p"));
					p.server = text(child(it, "server"));
					p.port = text(child(it, "port"));
					if (child(it, "leave") != null) {
						p.leave = text(child(it, "leave"));
						p.ssl = text(child(it, "ssl"));
						p.sync = text(child(it, "sync"));
						p.days = text(child(it, "days"));
						p.ignoreanti = text(child(it, "ignoreanti"));
					}
				}
			}
			return new Out("iq").a("t", "ok");
		}

		private Out queryPop() {
			Out r = new Out("iq").a("t", "ok");
			synchronized (MailServer.this) {
				for (ProxyAccount p : proxyAccounts(mUser)) {
					Out it = r.add("it").a("t", "ma").a("v", p.address).a("status", "0");
					it.add("server").text(p.server);
					it.add("port").text(p.port);
					it.add("leave").text(p.leave);
					it.add("sync").text(p.sync);
					it.add("ssl").text(p.ssl);
					it.add("days").text(p.days);
				}
			}
			return r;
		}

		private Out contacts(Element qr) {
			int lastId = number(qr.getAttribute("lastid"));
			int limit = number(qr.getAttribute("limit"));
			Out r = new Out("iq").a("t", "result");
			synchronized (MailServer.this) {
				List<String[]> book = mContacts.get(mUser);
				if (book == null) {
					book = new ArrayList<String[]>();
				}
				r.a("totalcount", book.size());
				int n = 0;
				for (String[] c : book) {
					if (Integer.parseInt(c[0]) <= lastId || (limit > 0 && n >= limit)) {
						continue;
					}
					Out contact = r.add("contact").a("id", c[0]);
					dsc(contact, "FN", c[1]);
					dsc(contact, "EMAIL;PREF", c[2]);
					dsc(contact, "TEL;CELL", c[3]);
					n++;
				}
			}
			return r;
		}

		private Out error(String t, String code, String desc) {
			Out r = new Out("iq").a("t", "error");
			r.add("err").a("t", t).a("code", code).add("error-mail-dao").text(desc);
			return r;
		}
	}

	private static Element parse(byte[] xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad primitive: " + new String(xml, "UTF-8"), e);
		}
	}

	/** The first child element with that tag (any tag when null), or null. */
	private static Element child(Element e, String tag) {
		List<Element> list = children(e, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		if (e != null) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String type(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type == null ? "application/octet-stream" : type;
	}

	private static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bos);
		out.write(data);
		out.close();
		return bos.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** An element to send: attributes in order, then text or children. */
	private static class Out {
		private final String mTag;
		private final StringBuilder mAttrs = new StringBuilder();
		private final List<Out> mChildren = new ArrayList<Out>();
		private String mText;

		Out(String tag) {
			mTag = tag;
		}

		Out a(String name, Object value) {
			mAttrs.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
			return this;
		}

		Out add(String tag) {
			Out child = new Out(tag);
			mChildren.add(child);
			return child;
		}

		Out text(String text) {
			mText = text;
			return this;
		}

		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("<").append(mTag).append(mAttrs);
			if (mChildren.isEmpty() && mText == null) {
				return sb.append("/>").toString();
			}
			sb.append('>');
			if (mText != null) {
				sb.append(esc(mText));
			}
			for (Out c : mChildren) {
				sb.append(c);
			}
			return sb.append("</").append(mTag).append('>').toString();
		}
	}
}
