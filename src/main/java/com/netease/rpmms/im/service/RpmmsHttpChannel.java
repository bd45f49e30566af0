/*
 * Runs a framed packet link to the IM server over an HttpSocket, with one daemon thread writing
 * queued packets and another reading and dispatching incoming ones. connect opens the socket and
 * starts both threads; sendPacket only enqueues, and the send thread encrypts and writes. The
 * receive thread reads a 4-byte little-endian length and then the body, decrypts and optionally
 * decompresses it, and routes it through notifyPacket. A successful key-exchange reply turns on
 * RC4 for both directions. Read failures, write failures or a failed exchange call onTimeout,
 * which shuts down and, if this is still the current channel, starts a reconnection transaction.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.app.RpmmsApp;
import org.apache.commons.codec.binary.Base64;
import com.netease.rpmms.email.mail.transport.FlowGuageException;
import com.netease.rpmms.email.mail.transport.MailBufferedInputStream;
import com.netease.rpmms.email.mail.transport.MailBufferedOutputStream;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class RpmmsHttpChannel extends DataChannel {

	private static final String TAG = "RpmmsHttpChannel";
	HttpSocket mSocket;
	InputStream mInputStream;
	OutputStream mOutputStream;

	Thread mSendThread;
	Thread mRevThread;
	/**
	 * Ends the receive loop; set by shutdown and ReceiveThread.interrupt, cleared again by
	 * connect.
	 */
	boolean mExit;

	/**
	 * Created once and kept across reconnects, so onTimeout clears it to drop packets queued for
	 * the old link.
	 */
	LinkedBlockingQueue<Packet> mPacketSendQueue;

	private RpmmsTransactionManager mTxManager;

	/**
	 * Ends the send loop and makes connectServer do nothing; set by shutdown, cleared by connect.
	 */
	private boolean mStopped;

	/**
	 * True once setRC4Key has keyed both engines; until then traffic is unencrypted. closeSocket
	 * resets it, so each new connection starts plain until the next key exchange.
	 */
	boolean mIsShakeHand = false;
	private RC4Engine rc4InEngine;
	private RC4Engine rc4OutEngine;

	public RpmmsHttpChannel(RpmmsConnection connection) {
		super(connection);
		mTxManager = connection.getTransactionManager();
		RpmmsSession session = connection.getSession();
		if (session != null) {
			mAddress = session.getTcpAddress();
			mPort = session.getTcpPort();
		}
	}

	private void clearSendQueue() {
		if (mPacketSendQueue != null) {
			mPacketSendQueue.clear();
		}
	}

	/**
	 * Drops the handshake state and both RC4 engines before closing, so a later connection never
	 * continues old keystream. The finally block retries closing the streams when closing the
	 * socket threw first.
	 */
	private void closeSocket() {
		mConnected = false;
		mIsShakeHand = false;
		rc4InEngine = null;
		rc4OutEngine = null;
		try {
			if (mSocket != null) {
				mSocket.close(); // 关闭socket
				mSocket = null;
			}
			if (null != mInputStream) {
				mInputStream.close();
				mInputStream = null;
			}
			if (null != mOutputStream) {
				mOutputStream.close();
				mOutputStream = null;
			}

		} catch (Exception e1) {
			RpmmsLog.log("[ERROR] in RpmmsHttpChannel, exception thrown in closeSocket method: "
					+ e1.toString());
		} finally {
			mSocket = null;
			try {
				if (null != mInputStream) {
					mInputStream.close();
					mInputStream = null;
				}
				if (null != mOutputStream) {
					mOutputStream.close();
					mOutputStream = null;
				}
			} catch (Exception e1) {
			}
		}
		RpmmsLog.log("[RpmmsHttpChannel] closeSocket");
	}

	/**
	 * When stopped, opens nothing and returns the current mSocket, which connect then checks for
	 * null. Otherwise it replaces any old socket and wraps both streams in 1024-byte mail buffers;
	 * failures pass up to connect.
	 */
	private HttpSocket connectServer() throws IllegalArgumentException,
			SocketTimeoutException, IOException {
		if (!mStopped) {
			if (mSocket != null) {
				closeSocket();
			}
			RpmmsLog.log("connect server with " + mAddress + ":" + mPort);
			mSocket = new HttpSocket();
			try {
				mSocket.connect(mAddress, mPort, 10000);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}

			mInputStream = mSocket.getInputStream();
			mInputStream = new MailBufferedInputStream(mInputStream, 1024);
			mOutputStream = mSocket.getOutputStream();
			mOutputStream = new MailBufferedOutputStream(mOutputStream, 1024);
			mConnected = true;
			RpmmsLog.log("RpmmsHttpChannel connect succeed");
		}
		return mSocket;
	}

	/**
	 * Decrypts the 4 header bytes in place once RC4 is on, then decodes them little-endian. This
	 * uses 4 bytes of inbound keystream, so the body must be decrypted right after, starting at
	 * offset 4. Example: 0x10 0x00 0x00 0x00 gives 16.
	 */
	private int getPacketSize(byte[] temp) throws IOException {
		int hi = 0;
		int lo = 0;

		if (mIsShakeHand) {
			try {
				rc4InEngine.processBytes(temp, 0, 4, temp, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// little-endian 32-bit length
		hi = (((temp[0] & 0xFF) << 0) + ((temp[1] & 0xFF) << 8));
		lo = (((temp[2] & 0xFF) << 16) + ((temp[3] & 0xFF) << 24));
		return hi + lo;

	}

	/**
	 * Heartbeats are dropped, a successful key-exchange reply keys RC4 before being dispatched,
	 * and a kick-out ends the session. A failed exchange, by response code or by rsa, goes to
	 * onTimeout(4), which builds a reconnection with 4.
	 */
	private void notifyPacket(Packet packet) throws EOFException {
		if ((packet != null) && (packet.getLinkFrame() != null)) {
			LinkFrame lf = packet.getLinkFrame();
			if ((IMProtocol.SVID_LINK == lf.m_serviceId)
					&& (IMProtocol.LINK_CID_HEARTBEAT == lf.m_commandId)) {

			} else if ((IMProtocol.SVID_LINK == lf.m_serviceId)
					&& (IMProtocol.LINK_CID_EXCHAGE_KEY == lf.m_commandId)) {
				RpmmsLog.log("received exchange key packet, lf.m_responseCode == "
						+ lf.m_responseCode);
				if (lf.m_responseCode == IMProtocol.RES_SUCCESS) {
					if (rsa(packet.getBytes())) {
						DespatchTransaction dt = new DespatchTransaction(mTxManager,
								packet);
						mTxManager.beginClientTransaction(dt);
					} else {
						onTimeout(4);
					}
				} else {
					RpmmsLog.log("EXCHAGE_KEY: notifyPacket ResponseCode"
							+ lf.m_responseCode);
					onTimeout(4);
				}
			} else if ((IMProtocol.SVID_AUTH == lf.m_serviceId)
					&& (lf.m_commandId == IMProtocol.AUTH_CID_KICKOUT)) {
				onKickOut(packet);
			} else {
				DespatchTransaction dt = new DespatchTransaction(mTxManager,
						packet);
				mTxManager.beginClientTransaction(dt);
			}
		} else {
			RpmmsLog.log("[ERROR] bad PacketRev LinkFrame:");
		}
	}

	/**
	 * Maps reason codes 1 to 5 onto -1201 to -1205; any other code, or a failed read, leaves 0.
	 * Example: code 3 becomes -1203.
	 */
	private void onKickOut(Packet packet) {
		int error = 0;
		int code = 0;
		try {
			code = packet.getInt();
		} catch (Exception e) {
		}
		switch (code) {
		case 1:
			error = -1201;
			break;
		case 2:
			error = -1202;
			break;
		case 3:
			error = -1203;
			break;
		case 4:
			error = -1204;
			break;
		case 5:
			error = -1205;
			break;
		}
		shutdown();
		mConnection.onKickOut(error);
	}

	/**
	 * Checks mConnected before calling shutdown, because shutdown clears it. A stale or
	 * disconnected channel only shuts down and logs why. Code -2200 builds a
	 * ReestablishTransaction with 6, every other code with 4.
	 */
	private void onTimeout(int errCode) {
		if (mConnected
				&& mConnection.mDataChannel != null
				&& mConnection.mDataChannel.equals(RpmmsHttpChannel.this)) {
			synchronized (RpmmsHttpChannel.this) {
				shutdown();
				clearSendQueue();

				// 建立一个重连接的事务
				ReestablishTransaction rt;
				if (errCode == -2200) {
					RpmmsLog.log("[ERROR] on flow out");
					rt = new ReestablishTransaction(mTxManager, mConnection,
							6);
				} else {
					RpmmsLog.log("[ERROR] onTimeout");
					rt = new ReestablishTransaction(mTxManager, mConnection,
							4);
				}

				mTxManager.beginClientTransaction(rt);
			}
		} else {
			shutdown();
			clearSendQueue();

			RpmmsLog.log("[RpmmsHttpChannel] connected:" + mConnected);
			if (mConnection.mDataChannel == null)
				RpmmsLog.log("[ERROR] [RpmmsHttpChannel] channel is null");
			else if (mConnection.mDataChannel.equals(RpmmsHttpChannel.this) == false)
				RpmmsLog.log("[RpmmsHttpChannel] channel not equals this");
		}
	}

	private byte[] readBytes(InputStream in, int size) throws IOException {
		byte[] ret = new byte[size];
		ret = readBytes(in, ret, 0, size);
		return ret;
	}

	/**
	 * Loops over partial reads, pausing 10 ms between them, until size bytes sit at buff[offset].
	 * Returns null for bad bounds (a negative size included) or end of stream, otherwise the same
	 * buff.
	 */
	private byte[] readBytes(InputStream in, byte[] buff, int offset, int size)
			throws IOException {
		if (buff == null || offset < 0 || size < 0 || offset + size > buff.length) {
			return null;
		}

		int readLength = 0;
		try {
			readLength = in.read(buff, offset, size);
			RpmmsLog.log("readLength == " + readLength + ", size to read == " + size);
			if (readLength == -1) {
				RpmmsLog.log("*** Data stream closed!");
				return null;
			}

			while (readLength < size) {
				int rLen = in
						.read(buff, offset + readLength, size - readLength);
				if (rLen == -1) {
					RpmmsLog.log("*** Data stream closed!");
					return null;
				}
				readLength += rLen;
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		} catch (IOException e) {
			throw e;
		}
		return buff;
	}

	/**
	 * A null result makes the receive thread call onTimeout(-800) and stop. The length counts its
	 * own 4 header bytes, so the body read is packetSize - 4.
	 */
	private Packet readPacket(InputStream in) throws IOException,
			InterruptedException {
		byte[] temp = readBytes(in, 4);
		if (temp != null) {
			int packetSize = getPacketSize(temp);
			Packet pckt = null;
			RpmmsLog.log("packetSize == " + packetSize);
			// Lengths below 0 or above 131072 (128 KB) are treated as a corrupt stream.
			if (packetSize < 0 || packetSize > 131072) {
				RpmmsLog.log("packeetSize: " + packetSize);
				RpmmsLog.log("***  网络出错或服务器出错.数据包少于0或,大小超出128K. !");
				return null;
			}

			// Writes the decrypted length back so Packet.createPacketRev sees a plain header.
			byte[] packet = new byte[packetSize];
			packet[0] = (byte) (packetSize >>> 0 & 0xFF);
			packet[1] = (byte) (packetSize >>> 8 & 0xFF);
			packet[2] = (byte) (packetSize >>> 16 & 0xFF);
			packet[3] = (byte) (packetSize >>> 24 & 0xFF);

			temp = readBytes(in, packet, 4, packetSize - 4);
			if (temp != null) {
				packet = decryptionRc4(packet, 4, packetSize - 4);
				pckt = Packet.createPacketRev(packet);

				LinkFrame lf = pckt.getLinkFrame();
				if (lf != null) {
					// 如果需要解压缩
					if (lf.m_tag == 2) {
						int unCompLength = pckt.getInt();
						if (unCompLength < 0) {
							RpmmsLog.log("RpmmsHttpChannel decompression  fail, length: " + unCompLength);
							return null;
						}
						byte[] packetNew = new byte[unCompLength];
						int packLength = (pckt.array().length) - pckt.getOffset();
						int res = IMProtocol.getInstance().unCompress(
								pckt.array(), pckt.getOffset(), packLength, packetNew);
						if (res == 0) {
							lf.m_tag = 0;
							lf.m_length = unCompLength;
							pckt = Packet.createPacketRev(lf, packetNew);
						} else {
							pckt = null;
							RpmmsLog.log("RpmmsHttpChannel decompression  fail");
						}
					}
					return pckt;
				}
			}
		}

		return null;
	}

	/**
	 * Keys both engines with the same bytes, taken from the first non-zero byte onward. If no byte
	 * is non-zero, nothing is keyed and encryption stays off.
	 */
	private void setRC4Key(byte[] bytes) {
		long time = System.currentTimeMillis();

		RpmmsLog.log("========start setRC4Key  =============");

		// key starts at the first non-zero byte
		byte[] keyBytes = null;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != 0) {
				keyBytes = new byte[bytes.length - i];
				System.arraycopy(bytes, i, keyBytes, 0, bytes.length - i);

				break;
			}
		}

		if (keyBytes != null) {
			KeyParameter keyParam = new KeyParameter(keyBytes);
			if (rc4InEngine == null) {
				rc4InEngine = new RC4Engine();
			}
			rc4InEngine.init(true, keyParam);
			RpmmsLog.log("========rc4InEngine.init =============");

			if (rc4OutEngine == null) {
				rc4OutEngine = new RC4Engine();
			}
			rc4OutEngine.init(true, keyParam);

			RpmmsLog.log("========rc4OutEngine.init =============");

			mIsShakeHand = true;
			time = System.currentTimeMillis() - time;
			RpmmsLog.log("========end setRC4Key : " + time + "=============");
		}
	}

	/**
	 * Does nothing while connected. Clears the stop flags left by shutdown, and starts each worker
	 * only if none exists; shutdown nulls the thread fields, so a reconnect gets fresh threads
	 * bound to the new streams. Any connection failure becomes ImException -201.
	 */
	@Override
	public synchronized void connect() throws ImException {
		if (!mConnected) {
			mStopped = false;
			mExit = false;
			try {
				mSocket = connectServer();
			} catch (SocketTimeoutException e) {
				RpmmsLog.log("[ERROR] SocketTimeoutException thrown");
				throw new ImException(-201,"Can't connect im Server");
			} catch (IllegalArgumentException e) {
				RpmmsLog.log("[ERROR] IllegalArgumentException thrown");
				throw new ImException(-201,"Can't connect im Server");
			} catch (IOException e) {
				RpmmsLog.log("[ERROR] IOException thrown");
				throw new ImException(-201,"Can't connect im Server");
			}
			
			if (mPacketSendQueue == null) {
				mPacketSendQueue = new LinkedBlockingQueue<Packet>();
			}

			if (mSocket == null) {
				RpmmsLog.log("[ERROR] in RpmmsHttpChannel, mSocket is null");
				throw new ImException(-201,"Can't connect im Server");
			}
			if (mSendThread == null) {
				SendRunnable sendRunnable = new SendRunnable(mOutputStream,
						mPacketSendQueue);
				mSendThread = new Thread(sendRunnable, "RpmmsSendChannel");
				mSendThread.setDaemon(true);
				mSendThread.start();
			}
			if (mRevThread == null) {
				mRevThread = new ReceiveThread(mInputStream,
						"RpmmsRevceiveChannel");
				mRevThread.setDaemon(true);
				mRevThread.start();
			}
		}
	}

	/**
	 * Bounds are checked even when RC4 is off; returns the same array, or null if the engine
	 * throws.
	 */
	byte[] decryptionRc4(byte[] date, int offset, int len) {
		if (offset < 0 || len < 0 || offset + len > date.length) {
			throw new IndexOutOfBoundsException();
		}
		byte[] ret = date;
		if (mIsShakeHand) {
			try {
				rc4InEngine.processBytes(date, offset, len, ret, offset);
			} catch (Exception e) {
				ret = null;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * The send thread passes the whole packet, header included, matching how the reader decrypts
	 * header then body.
	 */
	void encryptRc4(byte[] date, int offset, int len) {
		if (mIsShakeHand) {
			try {
				rc4OutEngine.processBytes(date, offset, len, date, offset);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any code other than -2200 (flow limit) or -800 (network error) yields an unknown-error text
	 * carrying the number.
	 */
	public String getErrString(int errCode) {
		String str = null;
		switch (errCode) {
		case -2200:
			str = "流量超限";
			break;
		case -800:
			str = "网络错误";
			break;
		default:
			str = "未知错误(" + errCode + ")";
			break;
		}
		return str;
	}

	@Override
	protected void resetHeartBeatInterval(int interval) {
	}

	/**
	 * Base64-encodes the whole exchange packet for the application's RSA_Process and uses the
	 * result as the RC4 key; false on any exception.
	 */
	public boolean rsa(byte[] date) {
		try {
			long time = System.currentTimeMillis();
			RpmmsLog.log("======== start rsa =============");
			Context context = AndroidSystemService.getInstance().getContext();
			String key = new String(Base64.encodeBase64(date), "utf-8");
			byte[] bytes = RpmmsApp.getApplication(context).RSA_Process(key);
			setRC4Key(bytes);
			time = System.currentTimeMillis() - time;
			RpmmsLog.log("========end rsa : " + time + "=============");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			RpmmsLog.log("[ERROR]onShakeHand" + e.toString());
		}
		return false;
	}

	/**
	 * True only means queued; when disconnected the transaction fails at once with -800.
	 */
	@Override
	public boolean sendPacket(Packet pckt) {
		if (mConnected) {
			mPacketSendQueue.offer(pckt);
			return true;
		} else {
			RpmmsLog.log("RpmmsHttpChannel sendPacket error");
			mTxManager.notifyErrorResponse(pckt.getSerialID(),
					-800,
					RpmmsErrorInfo.getErrorInfo(-800));
			return false;
		}
	}

	/**
	 * Acts only while connected, so repeated calls do nothing. Nulling the thread fields makes
	 * both worker loops fail their identity checks and exit.
	 */
	@Override
	public void shutdown() {
		if (mConnected) {
			synchronized (this) {
				RpmmsLog.log("============RpmmsHttpChannel shutdown");
				mConnected = false;
				mStopped = true;
				mExit = true;
				closeSocket();
				if (mSendThread != null) {
					mSendThread.interrupt();
					mSendThread = null;
				}
				if (mRevThread != null) {
					mRevThread.interrupt();
					mRevThread = null;
				}
			}
		}
	}

	@Override
	public void startKeepAlive(int interval) {
	}

	class ReceiveThread extends Thread {
		InputStream mInputStream;

		public ReceiveThread(InputStream in) {
			this(in, null);
		}

		public ReceiveThread(InputStream in, String name) {
			super(name);
			this.mInputStream = in;
		}

		/**
		 * Only the current, non-exiting thread reports, so reads broken by shutdown closing the
		 * socket start no further reconnect.
		 */
		private void networkError(int errCode) {
			if (mExit == false && mRevThread == this) {
				RpmmsLog.log("[ERROR] networkError");
				onTimeout(errCode);
			}
		}

		@Override
		public void interrupt() {
			mExit = true;
			super.interrupt();
		}

		@Override
		public void run() {
			while (!mExit && mRevThread == this) {
				try {
					Packet packet = readPacket(mInputStream);
					if (packet != null) {
						RpmmsLog.log("RevPacket:" + packet.getLinkFrame().toString());
						if (!mExit) {
							notifyPacket(packet);
						}
					} else {
						RpmmsLog.log("[ERROR] readPacket is null");
						if (mRevThread == this) {
							onTimeout(-800);
						}
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (java.io.EOFException e) {
					e.printStackTrace();
					RpmmsLog.log("[ERROR] RevceiveThread IOException:" + e.toString());
					networkError(-800);
				} catch (IOException e) {
					e.printStackTrace();
					RpmmsLog.log("[ERROR] RevceiveThread IOException");
					if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
						RpmmsLog.log("rev thread FlowGuage");
						networkError(-2200);
					} else {
						networkError(-800);
					}
				} catch (Exception e) {
					// Other exceptions are logged and the loop keeps reading.
					RpmmsLog.log("[ERROR] RevceiveThread Exception :" + e.toString());
					e.printStackTrace();
				}
			}
			RpmmsLog.log("========exit rpmms Revceive thread");
		}
	}

	class SendRunnable implements Runnable {

		OutputStream mOutput;
		LinkedBlockingQueue<Packet> mSendQueue;

		public SendRunnable(OutputStream out, LinkedBlockingQueue<Packet> queue) {
			mOutput = out;
			mSendQueue = queue;
		}

		@Override
		public void run() {
			Packet packet = null;
			while (!mStopped && mSendThread == Thread.currentThread()) {
				try {
					packet = mSendQueue.take();
					if (packet == null) {
						continue;
					}
					// A thread replaced while blocked in take puts the packet back for its
					// successor.
					if (mSendThread != Thread.currentThread()) {
						mSendQueue.offer(packet);
						break;
					}
					packet.finishPacket();
					RpmmsLog.log("SendPacket:" + packet.getLinkFrame().toString());
					if (mConnected) {
						encryptRc4(packet.array(), 0, packet.size());
						mOutput.write(packet.array(), 0, packet.size());
						mOutput.flush();
					} else {
						RpmmsLog.log("[ERROR] ===========sendPacket fail: not connected");
						mTxManager.notifyErrorResponse(packet.getSerialID(),
								-800,
								getErrString(-800));
					}
					packet = null;
				} catch (InterruptedException ex) {
					continue;
				} catch (IOException ex) {
					RpmmsLog.log("[ERROR] sendPacket fail: not connected IOException");
					ex.printStackTrace();

					String str;
					int code;
					// The failed packet's transaction gets -2200 for a flow-limit error, else
					// -800; only the current send thread then reconnects.
					if (FlowGuageException.IsFlowGuageException(ex.getMessage())) {
						code = -2200;
						str = getErrString(-2200);
					} else {
						code = -800;
						str = getErrString(-800);
					}
					mTxManager.notifyErrorResponse(packet.getSerialID(), code,
							str);

					if (mSendThread == Thread.currentThread()) {
						onTimeout(code);
					}
				} catch (Exception e) {
					RpmmsLog.log("[ERROR] SendChannel Exception :" + e.toString());
					e.printStackTrace();
				}

			}
			RpmmsLog.log("=======exit rpmms send thread");
		}
	}
}
