/*
 * Stand-in for the operator's IM server (the "mim" address of the dispatch answer), on loopback,
 * speaking the app's link (ImWire): RSA key exchange then RC4, login against Accounts (MD5 of the
 * password), client info, echo and heartbeat tuning, presence, change of password, kick-out, chat
 * between its clients with acks and offline delivery through the notify service, each account's
 * phone book and blacklist with their versions, and SMS/MMS backup sessions.
 *
 * Pushes it makes, as the app reads them:
 *  - 23/7 incoming message: Property{1 sender mobile, 2 sender login id, 3 sender user id} +
 *    Property{0x170001 message id, 0x170002 type "1", 0x170004 text, 0x170015 ack "1",
 *    0x170008 time ms} + ints{1}; the app acks with 23/8 Property{1,2,3} + Property{0x170001 id}.
 *    Messages kept for an offline account go out after its 12/4 wrapped in 12/2: UTF key + the
 *    whole inner frame; the app deletes them with 12/3 UTF key.
 *  - 23/8 ack to the sender: Property{1 peer mobile} + Property{0x170021 "200"} +
 *    Property{0x170001 the sender's message id}.
 *  - 23/14 relay an SMS: UTFs to + Property{0x170001, 0x170002, 0x170004}; answered by 23/20.
 *  - 21/11 phone book change: int64 previous version + int64 version + contacts.
 *  - 28/1 backup request: Property{0x1C001F session id, 0x1C001E type, 0x1C0020..0x1C002B times};
 *    28/3 cancel: int32 type.
 *  - 25/1 new mail, 1/2 heartbeat, 2/101 kick-out (int32 type).
 * A 28/2 upload is Property{0x1C001F, 0x1C003D seq, [0x1C0040 count], [0x1C003F "1"]} followed by
 * the message Properties; an MMS Property (0x1C0009 "MMS") is followed by 0x1C000D file
 * Properties, each followed by its bytes (int32 length + bytes, or 0x1C000F bytes).
 */
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ImWire.Frame;
import stubs.ImWire.In;
import stubs.ImWire.Out;

public class ImServer {
	static final int TAG_MOBILE = 1;
	static final int TAG_LOGINID = 2;
	static final int TAG_USERID = 3;
	static final int TAG_OP = 3;
	static final int TAG_AUTH_MOBILE = 0x2000A;
	static final int TAG_AUTH_URS = 0x2000B;
	static final int TAG_AUTH_FREEMAIL = 0x2000C;
	static final int TAG_PRES_STATE = 0xA0001;
	static final int TAG_MSGID = 0x170001;
	static final int TAG_MSGTYPE = 0x170002;
	static final int TAG_MSGBODY = 0x170004;
	static final int TAG_TIME = 0x170008;
	static final int TAG_SESSION_KEEP = 0x170014;
	static final int TAG_SESSION_ACK = 0x170015;
	static final int TAG_RESPONSE_CODE = 0x170021;
	static final int CONTACTID = 0x150001;
	static final int FRIENDNAME = 0x150003;
	static final int FRIENDTEL = 0x150004;
	static final int FRIENDSTATE = 0x150006;
	static final int VERSION = 0x15000A;
	static final int VALID = 0x15000B;
	static final int EMAIL = 0x15000D;
	static final int TAG_MSG_TYPE = 0x1C0009;
	static final int TAG_FILE_COUNT = 0x1C000D;
	static final int TAG_FILE_LENGTH = 0x1C000F;
	static final int TAG_BACKUP_TYPE = 0x1C001E;
	static final int TAG_SESSIONID = 0x1C001F;
	static final int TAG_SMS_INBOX_START_TIME = 0x1C0020;
	static final int TAG_MSG_SEQ = 0x1C003D;
	static final int TAG_RES_CODE = 0x1C003E;
	static final int TAG_FINISH = 0x1C003F;
	static final int TAG_UPLOAD_NUM = 0x1C0040;
	static final int OP_ADD = 82;
	static final int OP_DELETE = 68;

	/** A chat message: sent by a client of this server, or handed in by the test (deliverMessage). */
	public static class Message {
		public final int id;
		public final String from;
		public final String fromUser;
		public final String to;
		public final String toUser;
		public final String body;
		/** The sender's own id of the message (its MSGID), -1 for one handed in by the test. */
		public final int clientMsgId;
		/** Response code the sender got (200, 703 unknown peer, 704 peer offline). */
		public volatile int code = 200;
		public volatile boolean delivered;
		public volatile boolean acked;

		Message(int id, String from, String fromUser, String to, String toUser, String body, int clientMsgId) {
			this.id = id;
			this.from = from;
			this.fromUser = fromUser;
			this.to = to;
			this.toUser = toUser;
			this.body = body;
			this.clientMsgId = clientMsgId;
		}
	}

	/** A server-side phone book entry; invalid ones are deletions kept for the changes since a version. */
	public static class Contact {
		public final long id;
		public String name;
		public List<String> tels = new ArrayList<String>();
		public List<String> emails = new ArrayList<String>();
		public long version;
		public boolean valid = true;

		Contact(long id) {
			this.id = id;
		}

		Contact copy() {
			Contact c = new Contact(id);
			c.name = name;
			c.tels = new ArrayList<String>(tels);
			c.emails = new ArrayList<String>(emails);
			c.version = version;
			c.valid = valid;
			return c;
		}
	}

	/** One SMS/MMS backup session and what the client uploaded for it. */
	public static class Backup {
		public final String sessionId;
		public final String user;
		public final int type;
		/** Count the client announced with its first upload, -1 before. */
		public volatile int expected = -1;
		public volatile boolean finished;
		/** Code the client cancelled with (28/3), or null. */
		public volatile Integer cancelCode;
		public final List<Item> items = new CopyOnWriteArrayList<Item>();

		Backup(String sessionId, String user, int type) {
			this.sessionId = sessionId;
			this.user = user;
			this.type = type;
		}
	}

	/** One uploaded SMS or MMS: its Property and, for an MMS, its files. */
	public static class Item {
		public final Map<Integer, String> props;
		public final List<Map<Integer, String>> fileProps = new ArrayList<Map<Integer, String>>();
		public final List<byte[]> files = new ArrayList<byte[]>();

		Item(Map<Integer, String> props) {
			this.props = props;
		}
	}

	private static class Book {
		long rev;
		final Map<Long, Contact> entries = new LinkedHashMap<Long, Contact>();
	}

	private static class BlackList {
		long rev;
		/** number -> {live 1/0, version} */
		final Map<String, long[]> entries = new LinkedHashMap<String, long[]>();
	}

	/** An uploaded contact: the client's id for it and its Property. */
	private static class Entry {
		final String id;
		final Map<Integer, String> props;

		Entry(String id, Map<Integer, String> props) {
			this.id = id;
			this.props = props;
		}
	}

	private ServerSocket mServer;
	private volatile boolean mStopped;
	private final SecureRandom mRandom = new SecureRandom();
	private final List<Conn> mConns = new CopyOnWriteArrayList<Conn>();
	private final Map<String, Conn> mSessions = new HashMap<String, Conn>();
	private final Map<String, Integer> mUserIds = new HashMap<String, Integer>();
	private final List<Message> mMessages = new CopyOnWriteArrayList<Message>();
	private final Map<String, List<Message>> mOffline = new HashMap<String, List<Message>>();
	private final Map<String, Book> mBooks = new HashMap<String, Book>();
	private final Map<String, BlackList> mBlackLists = new HashMap<String, BlackList>();
	private final Map<String, List<Entry>> mUploads = new HashMap<String, List<Entry>>();
	private final Map<String, String> mUploadOwners = new HashMap<String, String>();
	private final Map<String, Backup> mBackups = new LinkedHashMap<String, Backup>();
	private final List<Map<Integer, String>> mRelayAcks = new CopyOnWriteArrayList<Map<Integer, String>>();
	private volatile int mEchoes;
	private int mMaxHeartbeat = 960;
	private int mNextId = 1;
	private long mNextContactId = 1;

	public int start(int port) {
		try {
			mServer = new ServerSocket();
			mServer.setReuseAddress(true);
			mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			throw new RuntimeException("ImServer cannot listen on " + port, e);
		}
		mStopped = false;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!mStopped) {
					try {
						Socket s = mServer.accept();
						Conn c = new Conn(s);
						mConns.add(c);
						Thread t = new Thread(c, "ImServer-conn");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (mStopped) {
							break;
						}
					}
				}
			}
		}, "ImServer-accept");
		accept.setDaemon(true);
		accept.start();
		return mServer.getLocalPort();
	}

	/** The loopback port it listens on (for a second client, ImPeer). */
	public int port() {
		return mServer.getLocalPort();
	}

	public void stop() {
		mStopped = true;
		try {
			if (mServer != null) {
				mServer.close();
			}
		} catch (IOException e) {
		}
		for (Conn c : mConns) {
			c.close();
		}
		mConns.clear();
		synchronized (this) {
			mSessions.clear();
		}
	}

	// ---------------------------------------------------------------- test-facing

	/** Whether the account (or the account of a bound number) has a logged-in session. */
	public synchronized boolean isOnline(String user) {
		return mSessions.containsKey(Accounts.resolve(user));
	}

	/** Kicks the session out (2/101) with type 1..5 (1 normal, 2 unbound, 3 number changed, 4 abnormal, 5 same login). */
	public boolean kickOut(String user, int type) {
		Conn c;
		synchronized (this) {
			c = mSessions.remove(Accounts.resolve(user));
		}
		if (c == null) {
			return false;
		}
		c.kick(type);
		return true;
	}

	/** Drops the session's link without a word, as a lost network would. */
	public boolean disconnect(String user) {
		Conn c = session(user);
		if (c == null) {
			return false;
		}
		c.logout();
		c.close();
		return true;
	}

	/** Number of echoes (1/4) answered, on all links. */
	public int echoCount() {
		return mEchoes;
	}

	/** Number of echoes (1/4) answered on the session's own link (not its heartbeat-check link). */
	public int echoCount(String user) {
		Conn c = session(user);
		return c == null ? 0 : c.echoes;
	}

	/** Sends a server heartbeat (1/2) to the session. */
	public boolean heartbeat(String user) {
		Conn c = session(user);
		return c != null && c.push(new Frame(1, 2, 0));
	}

	/** Tells the session new mail has arrived (25/1). */
	public boolean pushMail(String user) {
		Conn c = session(user);
		return c != null && c.push(new Frame(25, 1, 0));
	}

	/** The largest heartbeat interval (s) the server grants on 1/3. */
	public synchronized void setMaxHeartbeat(int seconds) {
		mMaxHeartbeat = seconds;
	}

	/** The heartbeat interval (s) last granted to the session, 0 if none. */
	public int heartbeatInterval(String user) {
		Conn c = session(user);
		return c == null ? 0 : c.heartbeat;
	}

	/** Client information sent with the session's login or last change of presence (1/5 feature included under key 1). */
	public Map<Integer, String> clientInfo(String user) {
		Conn c = session(user);
		return c == null ? null : new LinkedHashMap<Integer, String>(c.clientInfo);
	}

	/** Capability keys the session announced. */
	public Set<String> capabilities(String user) {
		Conn c = session(user);
		return c == null ? null : new LinkedHashSet<String>(c.capabilities.keySet());
	}

	/** Every message seen: sent by clients and handed in by the test. */
	public List<Message> messages() {
		return new ArrayList<Message>(mMessages);
	}

	/**
	 * Hands a message from fromMobile to the account: delivered now to its session, or kept and
	 * delivered after its next login.
	 */
	public Message deliverMessage(String user, String fromMobile, String text) {
		String account = Accounts.resolve(user);
		Message m;
		synchronized (this) {
			String to = Accounts.phone(account);
			m = new Message(mNextId++, Accounts.phoneKey(fromMobile), Accounts.userByPhone(fromMobile), to != null ? to
					: user, account, text, -1);
			mMessages.add(m);
		}
		route(m);
		return m;
	}

	/** Acks the message to its sender as the recipient would (23/8). */
	public boolean acknowledge(Message m) {
		m.acked = true;
		Conn sender = m.fromUser == null ? null : session(m.fromUser);
		if (sender == null || m.clientMsgId < 0) {
			return false;
		}
		Map<Integer, String> peer = new LinkedHashMap<Integer, String>();
		peer.put(TAG_MOBILE, m.to);
		Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		result.put(TAG_RESPONSE_CODE, "200");
		Map<Integer, String> msg = new LinkedHashMap<Integer, String>();
		msg.put(TAG_MSGID, String.valueOf(m.clientMsgId));
		Frame f = new Frame(23, 8, 0);
		f.body = new Out().prop(peer).prop(result).prop(msg).bytes();
		return sender.push(f);
	}

	/** Asks the session to send an SMS for the web (23/14); the answers are in smsRelayAcks. */
	public boolean relaySms(String user, String[] to, String text) {
		Conn c = session(user);
		if (c == null) {
			return false;
		}
		Map<Integer, String> msg = new LinkedHashMap<Integer, String>();
		synchronized (this) {
			msg.put(TAG_MSGID, String.valueOf(mNextId++));
		}
		msg.put(TAG_MSGTYPE, "1");
		msg.put(TAG_MSGBODY, text);
		Frame f = new Frame(23, 14, 0);
		f.body = new Out().utfs(to).prop(msg).bytes();
		return c.push(f);
	}

	/** The 23/20 answers to relayed SMS: their Property (with key 0 = the numbers, comma-separated). */
	public List<Map<Integer, String>> smsRelayAcks() {
		return new ArrayList<Map<Integer, String>>(mRelayAcks);
	}

	/** The account's valid phone book entries (copies). */
	public synchronized List<Contact> phoneBook(String user) {
		List<Contact> r = new ArrayList<Contact>();
		for (Contact c : book(Accounts.resolve(user)).entries.values()) {
			if (c.valid) {
				r.add(c.copy());
			}
		}
		return r;
	}

	public synchronized long phoneBookVersion(String user) {
		return book(Accounts.resolve(user)).rev;
	}

	/** Adds an entry on the server side (as the web would) and pushes the change to the session. */
	public Contact addContact(String user, String name, String[] tels, String[] emails) {
		String account = Accounts.resolve(user);
		Contact c;
		long prev;
		synchronized (this) {
			Book b = book(account);
			prev = b.rev;
			c = new Contact(mNextContactId++);
			c.name = name;
			c.tels.addAll(Arrays.asList(tels));
			c.emails.addAll(Arrays.asList(emails));
			c.version = ++b.rev;
			b.entries.put(c.id, c);
		}
		pushContacts(account, prev, c);
		return c.copy();
	}

	/** Changes an entry on the server side and pushes the change; false if there is no such entry. */
	public boolean modifyContact(String user, long id, String name, String[] tels, String[] emails) {
		String account = Accounts.resolve(user);
		Contact c;
		long prev;
		synchronized (this) {
			Book b = book(account);
			c = b.entries.get(id);
			if (c == null || !c.valid) {
				return false;
			}
			prev = b.rev;
			c.name = name;
			c.tels = new ArrayList<String>(Arrays.asList(tels));
			c.emails = new ArrayList<String>(Arrays.asList(emails));
			c.version = ++b.rev;
		}
		pushContacts(account, prev, c);
		return true;
	}

	/** Deletes an entry on the server side and pushes the change; false if there is no such entry. */
	public boolean deleteContact(String user, long id) {
		String account = Accounts.resolve(user);
		Contact c;
		long prev;
		synchronized (this) {
			Book b = book(account);
			c = b.entries.get(id);
			if (c == null || !c.valid) {
				return false;
			}
			prev = b.rev;
			c.valid = false;
			c.version = ++b.rev;
		}
		pushContacts(account, prev, c);
		return true;
	}

	/** The account's blacklisted numbers. */
	public synchronized List<String> blackList(String user) {
		List<String> r = new ArrayList<String>();
		for (Map.Entry<String, long[]> e : blackList0(Accounts.resolve(user)).entries.entrySet()) {
			if (e.getValue()[0] == 1) {
				r.add(e.getKey());
			}
		}
		return r;
	}

	/** Adds or removes a number on the server side (as the web would); the app gets it at its next sync. */
	public synchronized void setBlackListed(String user, String number, boolean listed) {
		applyBlack(blackList0(Accounts.resolve(user)), number, listed ? OP_ADD : OP_DELETE);
	}

	/**
	 * Asks the session to back up its SMS/MMS (28/1). type 1 SMS, 2 MMS, else both; times are the
	 * 12 start/end times (ms) of SMS inbox, outbox, draft, then MMS inbox, outbox, draft (0 = no
	 * bound, negative = leave the box out; missing ones are 0). Returns the session id, or null.
	 */
	public String requestBackup(String user, int type, long... times) {
		String account = Accounts.resolve(user);
		Conn c = session(account);
		if (c == null) {
			return null;
		}
		Backup b;
		synchronized (this) {
			b = new Backup("bk" + (mNextId++), account, type);
			mBackups.put(b.sessionId, b);
		}
		Map<Integer, String> p = new LinkedHashMap<Integer, String>();
		p.put(TAG_SESSIONID, b.sessionId);
		p.put(TAG_BACKUP_TYPE, String.valueOf(type));
		for (int i = 0; i < 12; i++) {
			p.put(TAG_SMS_INBOX_START_TIME + i, String.valueOf(i < times.length ? times[i] : 0));
		}
		Frame f = new Frame(28, 1, 0);
		f.body = new Out().prop(p).bytes();
		return c.push(f) ? b.sessionId : null;
	}

	/** Cancels a backup from the server side (28/3) with the type (1 error, 2 user). */
	public boolean cancelBackup(String sessionId, int type) {
		Backup b = backup(sessionId);
		Conn c = b == null ? null : session(b.user);
		if (c == null) {
			return false;
		}
		Frame f = new Frame(28, 3, 0);
		f.body = new Out().i32(type).bytes();
		return c.push(f);
	}

	public synchronized Backup backup(String sessionId) {
		return mBackups.get(sessionId);
	}

	public synchronized List<Backup> backups() {
		return new ArrayList<Backup>(mBackups.values());
	}

	// ---------------------------------------------------------------- state helpers

	private synchronized Conn session(String user) {
		return mSessions.get(Accounts.resolve(user));
	}

	private Book book(String account) {
		Book b = mBooks.get(account);
		if (b == null) {
			b = new Book();
			mBooks.put(account, b);
		}
		return b;
	}

	private BlackList blackList0(String account) {
		BlackList b = mBlackLists.get(account);
		if (b == null) {
			b = new BlackList();
			mBlackLists.put(account, b);
		}
		return b;
	}

	private synchronized int userId(String account) {
		Integer id = mUserIds.get(account);
		if (id == null) {
			id = mUserIds.size() + 1;
			mUserIds.put(account, id);
		}
		return id;
	}

	private static boolean isFreeMail(String account) {
		int at = account.indexOf('@');
		return at > 0 && RegServer.isBindDomain(account.substring(at + 1));
	}

	// ---------------------------------------------------------------- messages

	/** Delivers to the recipient's session, or keeps the message for its next login. */
	private void route(Message m) {
		Conn c = session(m.toUser);
		if (c != null && c.push(sayFrame(m))) {
			m.delivered = true;
			return;
		}
		synchronized (this) {
			List<Message> list = mOffline.get(m.toUser);
			if (list == null) {
				list = new ArrayList<Message>();
				mOffline.put(m.toUser, list);
			}
			list.add(m);
		}
	}

	private Frame sayFrame(Message m) {
		Map<Integer, String> from = new LinkedHashMap<Integer, String>();
		from.put(TAG_MOBILE, m.from);
		from.put(TAG_LOGINID, String.valueOf(m.fromUser == null ? 0 : userId(m.fromUser)));
		from.put(TAG_USERID, String.valueOf(m.fromUser == null ? 0 : userId(m.fromUser)));
		Map<Integer, String> msg = new LinkedHashMap<Integer, String>();
		msg.put(TAG_MSGID, String.valueOf(m.id));
		msg.put(TAG_MSGTYPE, "1");
		msg.put(TAG_MSGBODY, m.body);
		msg.put(TAG_SESSION_ACK, "1");
		msg.put(TAG_TIME, String.valueOf(System.currentTimeMillis()));
		Frame f = new Frame(23, 7, 0);
		f.body = new Out().prop(from).prop(msg).ints(new int[] { TAG_MOBILE }).bytes();
		return f;
	}

	private void onSay(Conn c, Frame f, In in) throws IOException {
		Map<Integer, String> info = in.prop();
		Map<Integer, String> msg = in.prop();
		String peer = Accounts.phoneKey(info.get(TAG_MOBILE));
		String toUser = Accounts.userByPhone(peer);
		String fromPhone = Accounts.phone(c.account);
		Message m;
		synchronized (this) {
			m = new Message(mNextId++, fromPhone != null ? fromPhone : c.account, c.account, peer, toUser,
					msg.get(TAG_MSGBODY), parseInt(msg.get(TAG_MSGID), -1));
			mMessages.add(m);
		}
		if (toUser == null) {
			m.code = 703;
		} else if (session(toUser) == null && !"1".equals(msg.get(TAG_SESSION_KEEP))) {
			m.code = 704;
		}
		c.reply(f, m.code, null);
		if (m.code == 200) {
			route(m);
		}
	}

	private void onClientAck(Frame f, In in) throws IOException {
		in.prop();
		Map<Integer, String> msg = in.prop();
		int id = parseInt(msg.get(TAG_MSGID), -1);
		for (Message m : mMessages) {
			if (m.id == id && !m.acked) {
				acknowledge(m);
			}
		}
	}

	private void deliverOffline(Conn c) {
		List<Message> pending;
		synchronized (this) {
			pending = mOffline.get(c.account);
			pending = pending == null ? new ArrayList<Message>() : new ArrayList<Message>(pending);
		}
		for (Message m : pending) {
			Frame inner = sayFrame(m);
			inner.serial = c.nextSerial();
			Frame f = new Frame(12, 2, 0);
			f.body = new Out().utf("m" + m.id).raw(ImWire.encode(inner, false)).bytes();
			if (c.push(f)) {
				m.delivered = true;
			}
		}
	}

	private synchronized void onNotifyDelete(Conn c, In in) throws IOException {
		String key = in.utf();
		List<Message> pending = mOffline.get(c.account);
		if (pending == null || !key.startsWith("m")) {
			return;
		}
		int id = parseInt(key.substring(1), -1);
		for (int i = 0; i < pending.size(); i++) {
			if (pending.get(i).id == id) {
				pending.remove(i);
				break;
			}
		}
	}

	// ---------------------------------------------------------------- contacts

	private List<Entry> readEntries(In in) throws EOFException {
		int n = in.i32();
		if (n < 0) {
			throw new EOFException();
		}
		List<Entry> r = new ArrayList<Entry>();
		for (int i = 0; i < n; i++) {
			String id = in.utf();
			r.add(new Entry(id, in.prop()));
		}
		return r;
	}

	private static List<String> split(String s) {
		List<String> r = new ArrayList<String>();
		if (s != null) {
			for (String part : s.split(",")) {
				if (part.trim().length() > 0) {
					r.add(part.trim());
				}
			}
		}
		return r;
	}

	private static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	private Map<Integer, String> contactProp(Contact c) {
		Map<Integer, String> p = new LinkedHashMap<Integer, String>();
		p.put(CONTACTID, String.valueOf(c.id));
		p.put(FRIENDNAME, c.name == null ? "" : c.name);
		p.put(FRIENDTEL, join(c.tels));
		List<String> states = new ArrayList<String>();
		for (String tel : c.tels) {
			// a number bound to an account of this server is an IM user
			states.add(Accounts.userByPhone(tel) != null ? "1" : "0");
		}
		p.put(FRIENDSTATE, join(states));
		p.put(EMAIL, join(c.emails));
		p.put(VERSION, String.valueOf(c.version));
		p.put(VALID, c.valid ? "1" : "0");
		return p;
	}

	private Out writeContacts(Out out, List<String> ids, List<Contact> contacts) {
		out.i32(contacts.size());
		for (int i = 0; i < contacts.size(); i++) {
			out.utf(ids == null ? String.valueOf(contacts.get(i).id) : ids.get(i));
			out.prop(contactProp(contacts.get(i)));
		}
		return out;
	}

	private List<Contact> valid(Book b) {
		List<Contact> r = new ArrayList<Contact>();
		for (Contact c : b.entries.values()) {
			if (c.valid) {
				r.add(c);
			}
		}
		return r;
	}

	/**
	 * Applies uploaded contacts: one naming a server id overwrites that entry, one with the name of
	 * an entry adds its numbers and addresses to it, others are added; invalid ones delete. With
	 * replace, entries the upload leaves out are deleted. Returns the client ids and entries to echo.
	 */
	private void applyUpload(Book b, List<Entry> entries, boolean replace, List<String> ids, List<Contact> result) {
		Set<Long> touched = new LinkedHashSet<Long>();
		for (Entry e : entries) {
			boolean valid = !"0".equals(e.props.get(VALID));
			String name = e.props.get(FRIENDNAME);
			List<String> tels = split(e.props.get(FRIENDTEL));
			List<String> emails = split(e.props.get(EMAIL));
			Contact target = null;
			boolean byId = false;
			long sid = parseLong(e.props.get(CONTACTID), -1);
			if (sid > 0 && b.entries.containsKey(sid)) {
				target = b.entries.get(sid);
				byId = true;
			} else if (valid && name != null) {
				for (Contact c : b.entries.values()) {
					if (c.valid && name.equalsIgnoreCase(c.name)) {
						target = c;
						break;
					}
				}
			}
			if (!valid) {
				if (target != null && target.valid) {
					target.valid = false;
					target.version = ++b.rev;
				}
				if (target != null) {
					touched.add(target.id);
					ids.add(e.id);
					result.add(target);
				}
				continue;
			}
			if (target == null) {
				target = new Contact(mNextContactId++);
				target.name = name == null ? "" : name;
				target.tels = tels;
				target.emails = emails;
				target.version = ++b.rev;
				b.entries.put(target.id, target);
			} else if (byId) {
				if (!target.valid || !target.name.equals(name) || !target.tels.equals(tels)
						|| !target.emails.equals(emails)) {
					target.valid = true;
					target.name = name == null ? "" : name;
					target.tels = tels;
					target.emails = emails;
					target.version = ++b.rev;
				}
			} else {
				boolean changed = false;
				for (String t : tels) {
					if (!target.tels.contains(t)) {
						target.tels.add(t);
						changed = true;
					}
				}
				for (String m : emails) {
					if (!target.emails.contains(m)) {
						target.emails.add(m);
						changed = true;
					}
				}
				if (changed) {
					target.version = ++b.rev;
				}
			}
			touched.add(target.id);
			ids.add(e.id);
			result.add(target);
		}
		if (replace) {
			for (Contact c : b.entries.values()) {
				if (c.valid && !touched.contains(c.id)) {
					c.valid = false;
					c.version = ++b.rev;
				}
			}
		}
	}

	private void onContact(Conn c, Frame f, In in) throws IOException {
		Out out = new Out();
		int code = 200;
		synchronized (this) {
			Book b = book(c.account);
			switch (f.cid) {
			case 2: // get all
				writeContacts(out.i64(b.rev), null, valid(b));
				break;
			case 10: { // changes since a version
				long since = in.i64();
				if (since > b.rev) {
					code = 201;
					break;
				}
				List<Contact> changed = new ArrayList<Contact>();
				for (Contact e : b.entries.values()) {
					if (e.version > since) {
						changed.add(e);
					}
				}
				writeContacts(out.i64(since).i64(b.rev), null, changed);
				break;
			}
			case 1: // upload all
			case 27: { // batch modify
				long prev = b.rev;
				if (f.cid == 1) {
					in.i64();
				}
				List<String> ids = new ArrayList<String>();
				List<Contact> result = new ArrayList<Contact>();
				applyUpload(b, readEntries(in), false, ids, result);
				writeContacts(out.i64(prev).i64(b.rev), ids, result);
				break;
			}
			case 13: { // stream upload start
				in.i32();
				in.i64();
				String session = "up" + (mNextId++);
				List<Entry> list = new ArrayList<Entry>(readEntries(in));
				mUploads.put(session, list);
				mUploadOwners.put(session, c.account);
				out.utf(session);
				break;
			}
			case 14: // stream upload
			case 15: { // stream upload end
				String session = in.utf();
				in.i32();
				int act = f.cid == 15 ? in.i32() : 1;
				in.i64();
				List<Entry> list = mUploads.get(session);
				if (list == null || !c.account.equals(mUploadOwners.get(session))) {
					code = 214;
					break;
				}
				list.addAll(readEntries(in));
				if (f.cid == 15) {
					mUploads.remove(session);
					mUploadOwners.remove(session);
					long prev = b.rev;
					applyUpload(b, list, act == 0, new ArrayList<String>(), new ArrayList<Contact>());
					out.i64(prev).i64(b.rev);
				}
				break;
			}
			case 16: { // stream upload cancel
				String session = in.utf();
				mUploads.remove(session);
				mUploadOwners.remove(session);
				break;
			}
			case 5: { // stream download start
				int size = Math.max(in.i32(), 1);
				List<Contact> all = valid(b);
				out.i64(b.rev).i32(all.size());
				page(c, out, all, size);
				break;
			}
			case 6: { // stream download next page
				String next = in.utf();
				int size = Math.max(in.i32(), 1);
				List<Contact> rest = c.downloads.remove(next);
				if (rest == null) {
					code = 214;
					break;
				}
				page(c, out, rest, size);
				break;
			}
			default:
				code = 901;
			}
		}
		c.reply(f, code, code == 200 ? out.bytes() : null);
	}

	/** Writes UTF next ("" on the last page) and one page of contacts; keeps the rest for 21/6. */
	private void page(Conn c, Out out, List<Contact> list, int size) {
		List<Contact> now = new ArrayList<Contact>(list.subList(0, Math.min(size, list.size())));
		List<Contact> rest = new ArrayList<Contact>(list.subList(now.size(), list.size()));
		String next = "";
		if (!rest.isEmpty()) {
			next = "dl" + (mNextId++);
			c.downloads.put(next, rest);
		}
		out.utf(next);
		writeContacts(out, null, now);
	}

	private void pushContacts(String account, long prev, Contact changed) {
		Conn c = session(account);
		if (c == null) {
			return;
		}
		Frame f = new Frame(21, 11, 0);
		synchronized (this) {
			List<Contact> list = new ArrayList<Contact>();
			list.add(changed);
			f.body = writeContacts(new Out().i64(prev).i64(book(account).rev), null, list).bytes();
		}
		c.push(f);
	}

	// ---------------------------------------------------------------- blacklist

	private void applyBlack(BlackList b, String number, int op) {
		long[] e = b.entries.get(number);
		if (op == OP_ADD && (e == null || e[0] == 0)) {
			b.entries.put(number, new long[] { 1, ++b.rev });
		} else if (op == OP_DELETE && e != null && e[0] == 1) {
			b.entries.put(number, new long[] { 0, ++b.rev });
		}
	}

	private void onBlackList(Conn c, Frame f, In in) throws IOException {
		Out out = new Out();
		int code = 200;
		synchronized (this) {
			BlackList b = blackList0(c.account);
			switch (f.cid) {
			case 0: // get all
			case 1: { // changes since a version
				long since = 0;
				if (f.cid == 1) {
					since = in.i64();
					if (since > b.rev) {
						code = 201;
						break;
					}
				}
				List<Map<Integer, String>> list = new ArrayList<Map<Integer, String>>();
				for (Map.Entry<String, long[]> e : b.entries.entrySet()) {
					boolean live = e.getValue()[0] == 1;
					if (f.cid == 0 ? live : e.getValue()[1] > since) {
						Map<Integer, String> p = new LinkedHashMap<Integer, String>();
						p.put(TAG_MOBILE, e.getKey());
						p.put(TAG_OP, String.valueOf(live ? OP_ADD : OP_DELETE));
						list.add(p);
					}
				}
				out.i64(b.rev).i32(list.size());
				for (Map<Integer, String> p : list) {
					out.prop(p);
				}
				break;
			}
			case 2: { // apply the client's operations
				in.i64();
				int n = in.i32();
				for (int i = 0; i < n; i++) {
					Map<Integer, String> p = in.prop();
					if (p.get(TAG_MOBILE) != null) {
						applyBlack(b, p.get(TAG_MOBILE), parseInt(p.get(TAG_OP), 0));
					}
				}
				out.i64(b.rev).i64(b.rev);
				break;
			}
			default:
				code = 901;
			}
		}
		c.reply(f, code, code == 200 ? out.bytes() : null);
	}

	// ---------------------------------------------------------------- backup

	private void onBackup(Conn c, Frame f, In in) throws IOException {
		if (f.cid == 2) {
			Map<Integer, String> head = in.prop();
			Backup b = backup(head.get(TAG_SESSIONID));
			if (b == null || !b.user.equals(c.account)) {
				c.reply(f, 214, null);
				return;
			}
			if (head.containsKey(TAG_UPLOAD_NUM)) {
				b.expected = parseInt(head.get(TAG_UPLOAD_NUM), -1);
			}
			while (in.remaining() > 0) {
				Item item = new Item(in.prop());
				if ("MMS".equals(item.props.get(TAG_MSG_TYPE))) {
					int files = parseInt(item.props.get(TAG_FILE_COUNT), 0);
					for (int i = 0; i < files && in.remaining() > 0; i++) {
						Map<Integer, String> fp = in.prop();
						long length = parseLong(fp.get(TAG_FILE_LENGTH), 0);
						if (in.remaining() >= 4 && in.peekI32() == length) {
							in.i32();
						}
						item.fileProps.add(fp);
						item.files.add(in.bytes((int) Math.min(length, in.remaining())));
					}
				}
				b.items.add(item);
			}
			if ("1".equals(head.get(TAG_FINISH))) {
				b.finished = true;
			}
			Map<Integer, String> ack = new LinkedHashMap<Integer, String>();
			ack.put(TAG_SESSIONID, b.sessionId);
			ack.put(TAG_MSG_SEQ, head.get(TAG_MSG_SEQ) == null ? "0" : head.get(TAG_MSG_SEQ));
			ack.put(TAG_RES_CODE, "200");
			c.reply(f, 200, new Out().prop(ack).bytes());
		} else if (f.cid == 3) {
			Backup b = backup(in.utf());
			int code = in.remaining() >= 4 ? in.i32() : 0;
			if (b != null) {
				b.cancelCode = code;
			}
			c.reply(f, b == null ? 214 : 200, null);
		} else {
			c.reply(f, 901, null);
		}
	}

	// ---------------------------------------------------------------- connection

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private void handle(Conn c, Frame f) throws IOException {
		In in = new In(f.body);
		if (f.sid == 1) {
			switch (f.cid) {
			case 1:
				c.exchangeKey(f, in);
				break;
			case 3: {
				int asked = in.i32();
				int granted;
				synchronized (this) {
					granted = asked <= 0 || asked > mMaxHeartbeat ? mMaxHeartbeat : asked;
				}
				c.heartbeat = granted;
				c.reply(f, 200, new Out().i32(granted).bytes());
				break;
			}
			case 4:
				mEchoes++;
				c.echoes++;
				c.reply(f, 200, null);
				break;
			case 5:
				c.clientInfo.putAll(in.prop());
				c.reply(f, 200, null);
				break;
			default:
				c.reply(f, 901, null);
			}
			return;
		}
		if (f.sid == 2) {
			onAuth(c, f, in);
			return;
		}
		if (!c.loggedIn) {
			c.reply(f, 205, null);
			return;
		}
		switch (f.sid) {
		case 10:
			if (f.cid == 3) {
				c.clientInfo.putAll(in.prop());
				if (in.remaining() > 0) {
					c.capabilities.putAll(in.mapProp());
				}
				c.reply(f, 200, null);
			} else {
				c.reply(f, 901, null);
			}
			break;
		case 12:
			// notify service: no answers (the app drops or misreads them)
			if (f.cid == 4) {
				deliverOffline(c);
			} else if (f.cid == 3) {
				onNotifyDelete(c, in);
			}
			break;
		case 21:
			onContact(c, f, in);
			break;
		case 23:
			if (f.cid == 16) {
				onSay(c, f, in);
			} else if (f.cid == 8) {
				onClientAck(f, in);
			} else if (f.cid == 20) {
				String[] to = in.utfs();
				Map<Integer, String> p = in.prop();
				p.put(0, join(Arrays.asList(to)));
				mRelayAcks.add(p);
			} else {
				c.reply(f, 901, null);
			}
			break;
		case 27:
			onBlackList(c, f, in);
			break;
		case 28:
			onBackup(c, f, in);
			break;
		default:
			c.reply(f, 900, null);
		}
	}

	private void onAuth(Conn c, Frame f, In in) throws IOException {
		switch (f.cid) {
		case 7: // check password (main link), answer the account's data
		case 1: { // check password (heartbeat-check link)
			String md5 = in.utf();
			if (c.account == null || !Accounts.checkMd5(c.account, md5)) {
				c.reply(f, 202, null);
				return;
			}
			c.verified = true;
			if (f.cid == 1) {
				c.reply(f, 200, null);
				return;
			}
			Map<Integer, String> p = new LinkedHashMap<Integer, String>();
			String phone = Accounts.phone(c.account);
			p.put(TAG_AUTH_MOBILE, phone == null ? "" : phone);
			p.put(TAG_AUTH_URS, c.account);
			p.put(TAG_AUTH_FREEMAIL, isFreeMail(c.account) ? "1" : "0");
			c.reply(f, 200, new Out().prop(p).bytes());
			return;
		}
		case 2: { // log in
			if (!c.verified) {
				c.reply(f, 205, null);
				return;
			}
			c.clientInfo.putAll(in.prop());
			if (in.remaining() > 0) {
				c.capabilities.putAll(in.mapProp());
			}
			Conn old;
			int sessionId;
			synchronized (this) {
				old = mSessions.put(c.account, c);
				sessionId = mNextId++;
			}
			c.loggedIn = true;
			if (old != null && old != c) {
				old.kick(5);
			}
			c.reply(f, 200, new Out().i32(sessionId).u8(0).bytes());
			return;
		}
		case 3: // log out
			c.logout();
			c.reply(f, 200, null);
			return;
		case 6: { // change password
			String oldMd5 = in.utf();
			String newMd5 = in.utf();
			if (!c.loggedIn) {
				c.reply(f, 205, null);
			} else if (!Accounts.checkMd5(c.account, oldMd5)) {
				c.reply(f, 202, null);
			} else {
				Accounts.setPasswordMd5(c.account, newMd5);
				c.reply(f, 200, null);
			}
			return;
		}
		default:
			c.reply(f, 901, null);
		}
	}

	private class Conn implements Runnable {
		final Socket socket;
		InputStream in;
		OutputStream out;
		ImWire.Rc4 rcIn;
		ImWire.Rc4 rcOut;
		String account;
		volatile boolean verified;
		volatile boolean loggedIn;
		volatile int heartbeat;
		volatile int echoes;
		final Map<Integer, String> clientInfo = new LinkedHashMap<Integer, String>();
		final Map<String, Map<Integer, String>> capabilities = new LinkedHashMap<String, Map<Integer, String>>();
		final Map<String, List<Contact>> downloads = new HashMap<String, List<Contact>>();
		private int serial = 1000;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				while (!mStopped) {
					Frame f = read();
					if (f == null) {
						break;
					}
					try {
						handle(this, f);
					} catch (EOFException e) {
						// a body shorter than its command needs
						reply(f, 998, null);
					}
				}
			} catch (IOException e) {
				// link closed
			} finally {
				logout();
				close();
				mConns.remove(this);
			}
		}

		private Frame read() throws IOException {
			byte[] len = readFully(4);
			if (len == null) {
				return null;
			}
			if (rcIn != null) {
				rcIn.apply(len, 0, 4);
			}
			int total = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
			if (total < 18 || total > 1024 * 1024) {
				throw new IOException("bad frame length " + total);
			}
			byte[] rest = readFully(total - 4);
			if (rest == null) {
				return null;
			}
			if (rcIn != null) {
				rcIn.apply(rest, 0, rest.length);
			}
			return ImWire.decode(rest);
		}

		private byte[] readFully(int n) throws IOException {
			byte[] b = new byte[n];
			int got = 0;
			while (got < n) {
				int r = in.read(b, got, n - got);
				if (r < 0) {
					return null;
				}
				got += r;
			}
			return b;
		}

		synchronized int nextSerial() {
			if (serial >= 30000) {
				serial = 1000;
			}
			return serial++;
		}

		/** Sends the frame; false when the link is gone. */
		synchronized boolean send(Frame f) {
			try {
				byte[] bytes = ImWire.encode(f);
				if (rcOut != null) {
					rcOut.apply(bytes, 0, bytes.length);
				}
				out.write(bytes);
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void reply(Frame request, int code, byte[] body) {
			Frame f = new Frame(request.sid, request.cid, request.serial);
			f.code = code;
			if (body != null) {
				f.body = body;
			}
			send(f);
		}

		/** A frame the server starts, with a serial no client transaction uses (1000 and up). */
		boolean push(Frame f) {
			f.serial = nextSerial();
			return send(f);
		}

		/** 1/1: the RC4 key, raw RSA under the modulus the client sent (e = 65537), then RC4 both ways. */
		void exchangeKey(Frame f, In body) throws IOException {
			String name = body.utf();
			BigInteger n = new BigInteger(ImWire.text(body.varbin()).trim(), 16);
			byte[] key = new byte[16];
			mRandom.nextBytes(key);
			if (key[0] == 0) {
				key[0] = 1;
			}
			byte[] cipher = new BigInteger(1, key).modPow(BigInteger.valueOf(65537), n).toByteArray();
			if (cipher.length > 1 && cipher[0] == 0) {
				cipher = Arrays.copyOfRange(cipher, 1, cipher.length);
			}
			account = Accounts.resolve(name);
			synchronized (this) {
				reply(f, 200, new Out().varbin(cipher).bytes());
				rcOut = new ImWire.Rc4(key);
			}
			rcIn = new ImWire.Rc4(key);
		}

		void kick(int type) {
			Frame f = new Frame(2, 101, 0);
			f.body = new Out().i32(type).bytes();
			loggedIn = false;
			push(f);
		}

		void logout() {
			loggedIn = false;
			synchronized (ImServer.this) {
				if (account != null && mSessions.get(account) == this) {
					mSessions.remove(account);
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
