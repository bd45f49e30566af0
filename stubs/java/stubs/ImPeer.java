/*
 * Stand-in for the other party of a chat: another user's IM client, logged in to the stand-in IM
 * server (ImServer) over loopback with the app's link (ImWire: RSA key exchange, then RC4; 2/7
 * password check and 2/2 login). It keeps the messages pushed to it (23/7, or wrapped in 12/2
 * while it was away), acknowledges each (23/8) unless told not to, and says messages of its own
 * (23/16) to a mobile number.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ImWire.Frame;
import stubs.ImWire.In;
import stubs.ImWire.Out;

public class ImPeer {
	private final String mUser;
	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private ImWire.Rc4 mRcIn;
	private ImWire.Rc4 mRcOut;
	private int mSerial = 1;
	private int mNextMsgId = 1;
	private volatile boolean mAck = true;
	private volatile boolean mLoggedIn;
	private final List<String> mReceived = new CopyOnWriteArrayList<String>();

	public ImPeer(String user) {
		mUser = user;
	}

	/** Logs the account in to the IM server on this port; true once the server took the login. */
	public boolean login(int port, String password) throws IOException {
		mSocket = new Socket(InetAddress.getByName("127.0.0.1"), port);
		mIn = mSocket.getInputStream();
		mOut = mSocket.getOutputStream();

		// raw RSA: the server sends the RC4 key to the power 65537 under our modulus
		SecureRandom random = new SecureRandom();
		BigInteger e = BigInteger.valueOf(65537);
		BigInteger p, q, n, d;
		do {
			p = BigInteger.probablePrime(256, random);
			q = BigInteger.probablePrime(256, random);
			n = p.multiply(q);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			d = phi.gcd(e).equals(BigInteger.ONE) ? e.modInverse(phi) : null;
		} while (d == null);
		Frame key = call(1, 1, new Out().utf(mUser).varbin(ImWire.bytes(n.toString(16))).bytes());
		byte[] rc4 = new BigInteger(1, new In(key.body).varbin()).modPow(d, n).toByteArray();
		byte[] k = new byte[16];
		int len = Math.min(rc4.length, 16);
		System.arraycopy(rc4, rc4.length - len, k, 16 - len, len);
		mRcOut = new ImWire.Rc4(k);
		mRcIn = new ImWire.Rc4(k);

		if (call(2, 7, new Out().utf(Accounts.md5(password)).bytes()).code != 200) {
			return false;
		}
		if (call(2, 2, new Out().prop(new LinkedHashMap<Integer, String>()).bytes()).code != 200) {
			return false;
		}
		mLoggedIn = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "ImPeer-" + mUser);
		t.setDaemon(true);
		t.start();
		// ask for what was kept while away
		send(new Frame(12, 4, mSerial++));
		return true;
	}

	/** Whether the messages pushed from now on are acknowledged (they are by default). */
	public void setAcknowledge(boolean ack) {
		mAck = ack;
	}

	/** The texts pushed to this client so far. */
	public List<String> received() {
		return new ArrayList<String>(mReceived);
	}

	/** Says a text to the user of this mobile number (23/16). */
	public void say(String toMobile, String text) throws IOException {
		Map<Integer, String> to = new LinkedHashMap<Integer, String>();
		to.put(ImServer.TAG_MOBILE, toMobile);
		Map<Integer, String> msg = new LinkedHashMap<Integer, String>();
		msg.put(ImServer.TAG_MSGID, String.valueOf(mNextMsgId++));
		msg.put(ImServer.TAG_MSGTYPE, "1");
		msg.put(ImServer.TAG_SESSION_KEEP, "1");
		msg.put(ImServer.TAG_SESSION_ACK, "1");
		msg.put(ImServer.TAG_MSGBODY, text);
		Frame f = new Frame(23, 16, mSerial++);
		f.body = new Out().prop(to).prop(msg).ints(new int[] { ImServer.TAG_MOBILE }).bytes();
		send(f);
	}

	public void logout() {
		mLoggedIn = false;
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
		}
	}

	/** Sends a request and reads frames until its answer (nothing else arrives before login). */
	private Frame call(int sid, int cid, byte[] body) throws IOException {
		Frame f = new Frame(sid, cid, mSerial++);
		f.body = body;
		send(f);
		while (true) {
			Frame r = read();
			if (r == null) {
				throw new IOException("link closed");
			}
			if (r.sid == sid && r.cid == cid && r.serial == f.serial) {
				return r;
			}
		}
	}

	private void readLoop() {
		try {
			Frame f;
			while (mLoggedIn && (f = read()) != null) {
				if (f.sid == 12 && f.cid == 2) {
					In in = new In(f.body);
					String key = in.utf();
					byte[] inner = in.rest();
					// the inner frame: int32 length, then the rest
					onPush(ImWire.decode(java.util.Arrays.copyOfRange(inner, 4, inner.length)));
					send(new Frame(12, 3, mSerial++), new Out().utf(key).bytes());
				} else {
					onPush(f);
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}

	private void onPush(Frame f) throws IOException {
		if (f.sid != 23 || f.cid != 7) {
			return;
		}
		In in = new In(f.body);
		Map<Integer, String> from = in.prop();
		Map<Integer, String> msg = in.prop();
		mReceived.add(msg.get(ImServer.TAG_MSGBODY));
		if (mAck && "1".equals(msg.get(ImServer.TAG_SESSION_ACK))) {
			Map<Integer, String> id = new LinkedHashMap<Integer, String>();
			id.put(ImServer.TAG_MSGID, msg.get(ImServer.TAG_MSGID));
			send(new Frame(23, 8, mSerial++), new Out().prop(from).prop(id).bytes());
		}
	}

	private void send(Frame f, byte[] body) throws IOException {
		f.body = body;
		send(f);
	}

	private synchronized void send(Frame f) throws IOException {
		byte[] bytes = ImWire.encode(f);
		if (mRcOut != null) {
			mRcOut.apply(bytes, 0, bytes.length);
		}
		mOut.write(bytes);
		mOut.flush();
	}

	private Frame read() throws IOException {
		byte[] len = readFully(4);
		if (len == null) {
			return null;
		}
		if (mRcIn != null) {
			mRcIn.apply(len, 0, 4);
		}
		int total = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
		byte[] rest = readFully(total - 4);
		if (rest == null) {
			return null;
		}
		if (mRcIn != null) {
			mRcIn.apply(rest, 0, rest.length);
		}
		return ImWire.decode(rest);
	}

	private byte[] readFully(int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = mIn.read(b, got, n - got);
			if (r < 0) {
				return null;
			}
			got += r;
		}
		return b;
	}
}
