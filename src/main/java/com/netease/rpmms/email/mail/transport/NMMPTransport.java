/*
 * Carries a length-framed protocol over a plain or TLS socket, with optional RC4 encryption inside
 * the buffered streams. Each outgoing payload gets a 4-byte big-endian length prefix. Each
 * incoming packet is read the same way: first the 4 header bytes, then the body as a
 * FixedLengthInputStream of that size, which is optionally inflated or parsed into an XML
 * Primitive. The call order is setUri (host, port and credentials), then open, then
 * transportLogin, which runs a multi-packet handshake, may install an RC4 key and sets
 * mLoginStatus. Most send and read failures call close, which resets that state, so the next
 * SendPrimitive or SendString reconnects and logs in again.
 */
package com.netease.rpmms.email.mail.transport;

import android.content.Context;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.FixedLengthInputStream;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Transport;
import com.netease.rpmms.email.mail.store.NMMPStore;
import com.netease.rpmms.email.mail.store.TrustManagerFactory;
import com.netease.rpmms.email.xml.ParserException;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.email.xml.XmlPrimitiveParser;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.util.Helpers;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.xml.sax.SAXException;

public class NMMPTransport implements Transport {
	/**
	 * Buffered wrappers made by open or reopenTls; they are null after close, and isOpen needs
	 * both set.
	 */
	private InputStream mIn;
	private OutputStream mOut;
	private Socket mSocket;
	private String mHost;
	private int mPort;
	private String[] mUserInfoParts;
	/**
	 * Set by setSecurity: 1 makes open wrap the connection in TLS from the start, and 2 is
	 * reported by canTryTlsSecurity.
	 */
	private int mConnectionSecurity;
	private boolean mTrustCertificates;
	private String mDebugLabel;
	private String mUserAccount;
	private String mUsername;
	private String mPassword;
	/**
	 * Created lazily by setRC4Key and installed into the buffered streams, one engine per
	 * direction so each keeps its own keystream position; close drops both.
	 */
	private RC4Engine mRc4InEngine;
	private RC4Engine mRc4OutEngine;
	/**
	 * False after open, reopenTls and close; only the end of a successful transportLogin sets it
	 * true, and it gates the whole handshake.
	 */
	private boolean mLoginStatus = false;
	private Context mContext;

	private boolean mIsShakeHand = false;
	/**
	 * Taken from the debug label; "NMMP_PUSH" picks the push address and port, turns read timeouts
	 * into null returns, and drains unparseable packets instead of closing.
	 */
	private String mType;

	private static final boolean DEBUG_LOG = false;
	private static final String TAG = "NMMPTransport";

	public static final boolean SUPPORT_RC4 = true;

	/**
	 * Milliseconds: 30 s for connect, 90 s reapplied before every packet header read.
	 */
	public static final int SOCKET_CONNECT_TIMEOUT = 30000;
	public static final int SOCKET_READ_TIMEOUT = 90000;
	/**
	 * Static, so the cid from the latest successful login is shared by every instance.
	 */
	private static String m_cid = "";

	@Override
	public void SendBytes(byte[] commonString) throws IOException {

		// Null or empty payloads are silently ignored and nothing is written.
		if (commonString != null && commonString.length > 0) {
			if (SUPPORT_RC4 && mIsShakeHand) {
			}

			// Big-endian length prefix; for 300 bytes (0x12C) the header is 0x00 0x00 0x01 0x2C,
			// and the byte casts keep only the low 8 bits of each shifted value.
			int length = commonString.length;
			byte buflen[] = new byte[4];
			buflen[0] = (byte) ((~0x00FFFFFF & length) >> 24);
			buflen[1] = (byte) ((0x00FF0000 & length) >> 16);
			buflen[2] = (byte) ((0x0000FF00 & length) >> 8);
			buflen[3] = (byte) ((0x000000FF & length));
			try {
				// Before open, mOut is null, and the resulting exception is handled by the generic
				// branch below.
				OutputStream out = getOutputStream();
				out.write(buflen);
				out.write(commonString);
				out.flush();
			} catch (IOException e) {
				RpmmsLog.e(TAG, "SendBytes IOException", 4369);
				// The connection is closed before rethrowing, so the login state resets and the
				// next send reconnects. Messages recognised by FlowGuageException go to its
				// overflow path instead of the plain IOException.
				close();
				if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
					FlowGuageException.throwOverFlowException();
				}else {
					throw new IOException("NmmpTransport SendBytes IOException");
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				close();
				RpmmsLog.e(TAG, "SendBytes Exception", 4369);
				throw new IOException("NmmpTransport SendBytes Exception");
			}

		}
	}

	@Override
	public void SendPrimitive(Primitive prim) throws IOException,
			MessagingException {
		if (prim != null) {
			// Ensures the connection is open and logged in first; when no credentials are set,
			// transportLogin only logs and the send still goes ahead.
			transportLogin();
			try {
				SendBytes(prim.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void SendString(String string) throws IOException, MessagingException {
		if (string != null) {
			transportLogin();
			try {
				SendBytes(string.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 4字节的缓冲 处理成int packetSize
	 */
	private int getPacketSize(byte[] packetSize4) {
		// Inverse of the SendBytes header: each byte is masked after shifting to strip sign
		// extension, so 0x00 0x00 0x01 0x2C gives 300. A first byte of 0x80 or higher yields a
		// negative size, which getPrimitive rejects.
		int sizeTmp1 = 0, sizeTmp2 = 0, sizeTmp3 = 0, sizeTmp4 = 0;
		sizeTmp1 = packetSize4[0] << 24 & 0xFF000000;
		sizeTmp2 = packetSize4[1] << 16 & 0x00FF0000;
		sizeTmp3 = packetSize4[2] << 8 & 0x0000FF00;
		sizeTmp4 = packetSize4[3] & 0xFF;
		int packetSize = (sizeTmp1 | sizeTmp2 | sizeTmp3 | sizeTmp4);
		return packetSize;
	}

	private void readPacketHeader(byte[] header) throws IOException {
		int offset = 0;
		// A read may return fewer bytes than asked, so this loops until the header is full; end of
		// stream before then raises IOException.
		while (offset < header.length) {
			int count = mIn.read(header, offset, header.length - offset);
			if (count < 0) {
				throw new IOException("NmmpTransport end of stream");
			}
			offset += count;
		}
	}

	/**
	 * Host, port and credentials stay unset until setUri; without the Context, setUri and
	 * transportLogin have no context to pass to Helpers and AccountConfigEx.
	 */
	public NMMPTransport(String debugLabel) {
		mDebugLabel = debugLabel;
		mType = debugLabel;
		mRc4InEngine = null;
		mRc4OutEngine = null;
		mIsShakeHand = false;
	}

	/**
	 * 带context的构造函数
	 */
	public NMMPTransport(String debugLabel, Context mContext) {
		mDebugLabel = debugLabel;
		mType = debugLabel;
		this.mContext = mContext;
		mRc4InEngine = null;
		mRc4OutEngine = null;
		mIsShakeHand = false;
	}

	@Override
	public boolean canTrustAllCertificates() {
		return mTrustCertificates;
	}

	@Override
	public boolean canTrySslSecurity() {
		return mConnectionSecurity == 1;
	}

	@Override
	public boolean canTryTlsSecurity() {
		return mConnectionSecurity == 2;
	}

	@Override
	public void close() {
		// Each step has its own try so that one failure cannot skip the rest; input is shut down
		// before the streams and the socket are closed.
		try {
			if (mSocket != null) {
				mSocket.shutdownInput();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mIn != null) {
				mIn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mOut != null) {
				mOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			RpmmsLog.e(TAG, "close exception" + e.toString(), 4369);
		}
		// Clearing these makes isOpen false and mLoginStatus false, so the next transportLogin
		// reconnects and repeats the handshake on an unencrypted connection.
		mIn = null;
		mOut = null;
		mSocket = null;
		mLoginStatus = false;
		mRc4InEngine = null;
		mRc4OutEngine = null;
		mIsShakeHand = false;
	}

	@Override
	public FixedLengthInputStream getFixedLengthInputStream() throws IOException {
		byte packetSize[] = new byte[4];
		try {
			mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
			readPacketHeader(packetSize);
		}catch (SocketTimeoutException e) {
			// A push connection treats a timeout as "no data yet" and returns null without
			// closing, so the caller can poll again. Other IOExceptions propagate without close.
			if (mType.equals("NMMP_PUSH")) {
				return null;
			} else {
				e.printStackTrace();
				close();
				throw new IOException("NmmpTransport getFixedLengthInputStream SocketTimeoutException");
			}
		}
		int size = getPacketSize(packetSize);
		// The returned stream reads from the shared mIn, so the next header read starts wherever
		// the caller stopped reading this body.
		return new FixedLengthInputStream(mIn, size);
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public InputStream getInputStream() {
		return mIn;
	}

	@Override
	public boolean getLoginStatus() {
		return mLoginStatus;
	}

	@Override
	public OutputStream getOutputStream() {
		return mOut;
	}

	public String getPassword() {
		return mPassword;
	}

	@Override
	public int getPort() {
		return mPort;
	}

	@Override
	public Primitive getPrimitive() throws IOException {

		Primitive prim = null;
		byte packetSize[] = new byte[4];
		try {
			mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
			readPacketHeader(packetSize);
		}catch (SocketTimeoutException e) {
			e.printStackTrace();
			close();
			RpmmsLog.e(TAG, "NmmpTransport getPrimitive SocketTimeoutException", 4369);
			throw new IOException("NmmpTransport getPrimitive SocketTimeoutException");
		} catch (IOException e) {
			close();
			RpmmsLog.e(TAG, "NmmpTransport getPrimitive IOException", 4369);
			if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
				FlowGuageException.throwOverFlowException();
			}else {
				throw new IOException("NmmpTransport getPrimitive IOException");
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
			RpmmsLog.e(TAG, "NmmpTransport getPrimitive Exception", 4369);
			throw new IOException("NmmpTransport getPrimitive IOException");
		}
		int totalcount = getPacketSize(packetSize);
		// An empty packet yields null without parsing; transportLogin treats a null response as a
		// failure.
		if (totalcount == 0) {
			return null;
		} else if (totalcount < 0) {
			RpmmsLog.e(TAG, "getPrimitive totalcount: "+totalcount, 4369);
			RpmmsLog.e(TAG, "getPrimitive 网络出错或服务器出错.数据包少于0!", 4369);
			throw new IOException("NmmpTransport getPacketSize IOException");
		} else {
			FixedLengthInputStream infixLength = new FixedLengthInputStream(mIn, totalcount);
			XmlPrimitiveParser primitiveParser;
			try {
				primitiveParser = new XmlPrimitiveParser();
			} catch (SAXException e1) {
				e1.printStackTrace();
				RpmmsLog.e(TAG, "getPrimitive SAXException", 4369);
				close();
				throw new IOException("NmmpTransport getPrimitive SAXException");
			}
			// Every parse failure closes the connection except a ParserException on a push
			// connection.
			try {
				prim = primitiveParser.parse(infixLength);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				close();
				RpmmsLog.e(TAG, "NmmpTransport getPrimitive parse SocketTimeoutException", 4369);
				throw new IOException("NmmpTransport getPrimitive parse SocketTimeoutException");
			} catch (IOException e) {
				RpmmsLog.e(TAG, "NmmpTransport getPrimitive parse IOException", 4369);
				close();
				if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
					FlowGuageException.throwOverFlowException();
				}else {
					throw new IOException("NmmpTransport getPrimitive parse IOException");
				}
			} catch (ParserException e) {
				e.printStackTrace();
				RpmmsLog.e(TAG, "getPrimitive ParserException", 4369);
				if (!mType.equals("NMMP_PUSH")) {
					close();
					throw new IOException("NmmpTransport getPrimitive ParserException");
				}
				RpmmsLog.e(TAG, "getPrimitive NMMPTYPE_PUSH ParserException", 4369);
				// On a push connection the rest of the bad packet is drained so the next header
				// read stays aligned; prim stays null and is returned as null.
				byte[] skipBuf = new byte[1024];
				while (infixLength.read(skipBuf, 0, skipBuf.length) != -1) {
				}
			} catch (Exception e) {
				e.printStackTrace();
				RpmmsLog.e(TAG, "getPrimitive Exception", 4369);
				close();
				throw new IOException("NmmpTransport getPrimitive Exception");
			}
		}
		return prim;
	}

	@Override
	public int getSecurity() {
		return mConnectionSecurity;
	}

	@Override
	public String getType() {
		return mType;
	}

	/**
	 * 读取一个压缩的数据包,返回解压后的全部数据
	 */
	@Override
	public FixedLengthInputStream getUncompressFixedLengthInputStream() throws IOException {
		byte buf[] = new byte[8192];

		FixedLengthInputStream gzipin = null;
		InflaterInputStream infin = null; 
		ByteArrayOutputStream output = null;
		ByteArrayInputStream input = null;
		int read;
		int packetSize = 0;
		try {
			byte packetSizeBuf[] = new byte[4];
			mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
			readPacketHeader(packetSizeBuf);
			packetSize = getPacketSize(packetSizeBuf);
			// The body is zlib-format deflate data, which InflaterInputStream decodes with its
			// default Inflater.
			gzipin = new FixedLengthInputStream(mIn, packetSize);
			infin = new InflaterInputStream(gzipin);

			output = new ByteArrayOutputStream();
			// The whole packet is inflated into memory, so the returned stream's length is the
			// uncompressed size rather than the wire size.
			while ((read = infin.read(buf)) != -1) {
				output.write(buf, 0, read);
			}
			output.flush();
			input = new ByteArrayInputStream(output.toByteArray());
			return new FixedLengthInputStream(input, output.size());
		} catch (SocketTimeoutException e) {
			if (mType.equals("NMMP_PUSH")) {
				return null;
			} else {
				e.printStackTrace();
				close();
				throw new IOException("NmmpTransport getFixedLengthInputStream SocketTimeoutException");
			}
		} catch (IOException e) {
			// Logs the wire length and how many bytes were inflated before the failure.
			RpmmsLog.e(TAG, "getUncompressFixedLengthInputStream error. total len:" + packetSize + " unzip len:" + (output != null ? output.size() : 0), 4369);
			e.printStackTrace();
			close();
			if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
				FlowGuageException.throwOverFlowException();
			}
			throw new IOException("NmmpTransport getUncompressFixedLengthInputStream IOException");
		} finally {
			if (gzipin != null) {
				gzipin.close();
			}
			if (infin != null) {
				infin.close();
			}
			if (output != null) {
				output.close();
			}
			// Closing a ByteArrayInputStream has no effect, so the returned stream stays readable
			// after this finally block.
			if (input != null) {
				input.close();
			}
		}
	}

	public String getUserAccount() {
		return mUserAccount;
	}

	@Override
	public String[] getUserInfoParts() {
		return mUserInfoParts;
	}

	public String getUserName() {
		return mUsername;
	}

	@Override
	public boolean isOpen() {
		return mIn != null && mOut != null && mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	@Override
	public Transport newInstanceWithConfiguration() {
		// Copies only configuration and credentials; socket, login status, RC4 engines and user
		// account are not copied, so the copy must open and log in itself.
		NMMPTransport newTransport = new NMMPTransport(mDebugLabel, mContext);
		newTransport.mDebugLabel = mDebugLabel;
		newTransport.mHost = mHost;
		newTransport.mPort = mPort;
		if (mUserInfoParts != null) {
			// Cloned so that edits to the copy's array cannot alter this instance's.
			newTransport.mUserInfoParts = mUserInfoParts.clone();
		}
		newTransport.mConnectionSecurity = mConnectionSecurity;
		newTransport.mTrustCertificates = mTrustCertificates;
		newTransport.mUsername = mUsername;
		newTransport.mPassword = mPassword;
		return newTransport;
	}

	@Override
	public void open() throws MessagingException {
		try {
			InetSocketAddress socketAddress = new InetSocketAddress(getHost(), getPort());
			// With security 1, TLS wraps the connection from the start; trusting all certificates
			// passes secure=false to the trust manager factory.
			if (canTrySslSecurity()) {

				SSLContext sslContext = SSLContext.getInstance("TLS");
				boolean secure = !canTrustAllCertificates();
				sslContext.init(null, new TrustManager[] { TrustManagerFactory.get(getHost(), secure) }, new SecureRandom());

				mSocket = sslContext.getSocketFactory().createSocket();
			} else {
				mSocket = new Socket();
			}
			// The connect timeout applies only to connect, so the read timeout is set once
			// connected, before the 1024-byte buffered streams are built over the socket.
			mSocket.setTcpNoDelay(true);
			mSocket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
			mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
			mIn = new MailBufferedInputStream(mSocket.getInputStream(), 1024);
			mOut = new MailBufferedOutputStream(mSocket.getOutputStream(), 1024);
			// A fresh connection has not logged in, so the next transportLogin runs the full
			// handshake.
			mLoginStatus = false;
		} catch (SSLException e) {
			// SSL failures become CertificateValidationException, other security failures code 4
			// and I/O failures code 1.
			throw new CertificateValidationException(e.getMessage(), e);
		} catch (GeneralSecurityException gse) {
			throw new MessagingException(4, gse.toString());
		} catch (IOException ioe) {
			throw new MessagingException(1, ioe.toString());
		}
	}

	@Override
	public String readLine() throws IOException {

		StringBuffer sb = new StringBuffer();
		InputStream in = getInputStream();
		int d;

		// Reads byte by byte: CR is dropped, LF or end of stream ends the line, and each byte
		// becomes one char, so multi-byte characters are not decoded. Immediate end of stream
		// returns "".
		while ((d = in.read()) != -1) {
			if (((char) d) == '\r') {
				continue;
			} else if (((char) d) == '\n') {
				break;
			} else {
				sb.append((char) d);
			}
		}
		return sb.toString();
	}

	@Override
	public void reopenTls() throws MessagingException {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			boolean secure = !canTrustAllCertificates();
			sslContext.init(null, new TrustManager[] { TrustManagerFactory.get(getHost(), secure) }, new SecureRandom());

			// Layers TLS over the already connected socket; autoClose=true makes closing the TLS
			// socket close the underlying one too.
			mSocket = sslContext.getSocketFactory().createSocket(mSocket, getHost(), getPort(), true);
			// The streams are rebuilt so that later reads and writes go through TLS.
			mIn = new MailBufferedInputStream(mSocket.getInputStream(), 1024);
			mOut = new MailBufferedOutputStream(mSocket.getOutputStream(), 1024);
			mSocket.setTcpNoDelay(true);
			mLoginStatus = false;
		} catch (SSLException e) {
			throw new CertificateValidationException(e.getMessage(), e);
		} catch (GeneralSecurityException gse) {
			throw new MessagingException(4, gse.toString());
		} catch (IOException ioe) {
			throw new MessagingException(1, ioe.toString());
		}
	}

	@Override
	public void setLoginStatus(boolean status) {
		mLoginStatus = status;
	}

	public void setRC4Key(byte[] rc4Key) {
		if (SUPPORT_RC4 && rc4Key != null) {
			// 去掉密钥开头的0字节
			byte[] realKey = null;
			long time = System.currentTimeMillis();
			// Strips leading zero bytes, so {0,0,5,7} becomes {5,7}. If no non-zero byte exists,
			// realKey stays null and encryption is not enabled.
			for (int i = 0; i < rc4Key.length; ++i) {
				if (rc4Key[i] != 0) {
					realKey = new byte[rc4Key.length - i];
					System.arraycopy(rc4Key, i, realKey, 0, rc4Key.length - i);
					break;
				}
			}
			if (realKey != null) {
				KeyParameter key = new KeyParameter(realKey);
				// Engines are reused across calls and re-initialised with the new key.
				if (mRc4InEngine == null) {

					mRc4InEngine = new RC4Engine();
				}
				// RC4 is a symmetric stream cipher, so initialising for encryption also gives the
				// keystream that decrypts. The casts need the buffered stream types that open
				// creates, so this must run after open.
				mRc4InEngine.init(true, key);
				((MailBufferedInputStream) mIn).setRC4Engine(mRc4InEngine);

				if (mRc4OutEngine == null) {

					mRc4OutEngine = new RC4Engine();
				}
				mRc4OutEngine.init(true, key);
				((MailBufferedOutputStream) mOut).setRC4Engine(mRc4OutEngine);

				// Marks the connection as encrypted from this point on.
				mIsShakeHand = true;
			}
		}
	}

	@Override
	public void setSecurity(int security, boolean trustCertificates) {
		mConnectionSecurity = security;
		mTrustCertificates = trustCertificates;
	}

	@Override
	public void setSoTimeout(int timeoutMilliseconds) throws SocketException {
		// Needs an open socket; before open, mSocket is null.
		mSocket.setSoTimeout(timeoutMilliseconds);
	}

	@Override
	public void setUri(URI uri, int defaultPort) {
		String deHost = uri.getHost();
		if (uri.getUserInfo() != null) {
			mUserInfoParts = uri.getUserInfo().split(":", 2);
			if (deHost != null) {
				mUserInfoParts[0] += "@" + deHost;
			} else {
				mUserInfoParts[0] += "@163.com";
			}
			mUsername = mUserInfoParts[0];
			// With no colon, mPassword keeps its earlier value.
			if (mUserInfoParts.length > 1) {
				mPassword = mUserInfoParts[1];
			}
		}

		// Server info is fetched only when it is missing; the fetch uses mUsername, so the user
		// info must be parsed first.
		if (!Helpers.hasGotServerInfo() || Helpers.getNmmpCmdAddress() == null) {
			// 获取服务器地址
			Helpers.doGetServerInfo(mContext, mUsername);
		}
		// Push and command connections take different address and port keys; a missing or
		// unparseable port falls back to 41000 or 40004.
		if (mType.equals("NMMP_PUSH")) {
			if (Helpers.getNmmpPushAddress() != null) {
				mHost = Helpers.getNmmpPushAddress();
			} else {
				mHost = Helpers.getFixedHost("203.0.113.1");
			}
			if (Helpers.getNmmpPushPort() != null) {
				try {
					mPort = Integer.parseInt(Helpers.getNmmpPushPort());
				} catch (NumberFormatException e) {
					mPort = 41000;
				}
			} else {
				mPort = 41000;
			}
		} else {
			if (Helpers.getNmmpCmdAddress() != null) {
				mHost = Helpers.getNmmpCmdAddress();
			} else {
				mHost = Helpers.getFixedHost("203.0.113.2");
			}
			if (Helpers.getNmmpCmdPort() != null) {
				try {
					mPort = Integer.parseInt(Helpers.getNmmpCmdPort());
				} catch (NumberFormatException e) {
					mPort = 40004;
				}
			} else {
				mPort = 40004;
			}
		}
	}

	public void setUserAccount(String userAccount) {
		mUserAccount = userAccount;
	}

	@Override
	public void transportLogin() throws IOException, MessagingException {
		Primitive prim = null;
		// Without both credentials this only logs and returns; it throws nothing.
		if (getUserName() != null && getPassword() != null) {
			if (!isOpen()) {
				open();
			}
			// The handshake runs once per connection, until close or open clears mLoginStatus.
			if (!getLoginStatus()) {
				String accountNum = AccountConfigEx.getAccountNumber(mContext);
				String keycmdOld = null;
				String keycmdNew = null;
				keycmdOld = NMMPStore.getLoginStreamCmd(SUPPORT_RC4, accountNum).toString();
				// The self-closing "/>" of the stream command becomes ">", so an opening tag is
				// sent; for example <s a="1"/> becomes <s a="1">.
				keycmdNew = keycmdOld.substring(0, keycmdOld.indexOf("/>")) + ">";
				SendBytes(keycmdNew.getBytes("UTF-8"));
				// The first reply must be non-null and not carry the error tag.
				prim = getPrimitive();
				if (prim == null) {
					RpmmsLog.e(TAG, "transportLogin Login response is null", 4369);
					throw new IOException("Login in error");
				}
				String tag = prim.getContentElement().getTagName();
				if (tag == null || tag.equals(NMMPStore.getNmmpWord("error"))) {
					RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
					throw new MessagingException(prim.toString());
				}

				// A second reply is read here and checked only for being non-null.
				if (getPrimitive() == null) {
					throw new IOException("Login in error");
				}
				byte[] commonString;
				if (SUPPORT_RC4) {
					// Security exchange: the reply's sk attribute goes through RSA_Process, and
					// the result becomes the RC4 key, which encrypts both streams from then on.
					commonString = NMMPStore.getSecurityCmd().toString().getBytes("UTF-8");
					SendBytes(commonString);
					Primitive securityPrim = getPrimitive();
					if (securityPrim == null) {
						RpmmsLog.e(TAG, "transportLogin Security response is null", 4369);
						throw new IOException("Security error");
					}
					tag = securityPrim.getContentElement().getTagName();
					if (tag == null || tag.equals(NMMPStore.getNmmpWord("error"))) {
						RpmmsLog.e(TAG, "transportLogin Security response is error", 4369);
						throw new MessagingException(securityPrim.toString());
					}
					if (securityPrim.getAttributes() != null) {
						String sk = securityPrim.getAttributes().get("sk");
						if (sk != null && !sk.equals("")) {//如果返回的key为空，则不设置key，不对流进行加密
							RpmmsApp application = RpmmsApp.getApplication(mContext);
							if (application != null) {
								setRC4Key(application.RSA_Process(sk));
							}
						}
					}
				}
				// Phone information is sent without reading a reply, then the authentication
				// command is sent, and only its reply is read.
				commonString = NMMPStore.getPhoneInformation(accountNum, Helpers.getPhoneIMEI(mContext), Helpers.getSwVersion(mContext)).toString().getBytes("UTF-8");
				SendBytes(commonString);
				commonString = NMMPStore.getRc4LoginAuthCmd(getUserName(), getPassword(), accountNum).toString().getBytes("UTF-8");
				SendBytes(commonString);
				prim = getPrimitive();
				if (prim == null) {
					throw new IOException("Authentication error");
				}
				tag = prim.getContentElement().getTagName();
				if (tag == null || tag.equals(NMMPStore.getNmmpWord("error"))) {
					RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
					throw new MessagingException(prim.toString());
				}
				tag = prim.getContentElement().getTagName();
				if (tag == null || tag.equals(NMMPStore.getNmmpWord("error"))) {
					RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
					throw new MessagingException(prim.toString());
				}
				if (prim.getAttributes() != null) {
					//保存服务器分配的cid
					String temp = prim.getAttributes().get("cid");
					if (temp != null && !temp.equals("")) {
						m_cid = temp;
					}
				}
				// The user element's contents, when present, become mUserAccount.
				PrimitiveElement userElement = prim.getElement(NMMPStore.getNmmpWord("user"));
				if (userElement != null) {
					mUserAccount = userElement.getContents();
				}
				// Set only after every step above has succeeded; any earlier exception leaves it
				// false.
				mLoginStatus = true;
			}
		} else {
			RpmmsLog.e(TAG, "Username or  Password is null", 4369);
		}
	}

	@Override
	public void writeLine(String s, String terminator) throws IOException {
		OutputStream out = getOutputStream();
		// Writes raw bytes in the platform default charset, then CR LF, then flushes, with no
		// length prefix, so this bypasses the packet framing that SendBytes uses.
		out.write(s.getBytes());
		out.write('\r');
		out.write('\n');
		out.flush();
	}

}
