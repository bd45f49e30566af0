/*
 * Runs one TCP link to the IM server. It sends length-prefixed packets from a queue on one daemon
 * thread and reads them on another. After a successful key-exchange packet, every byte after that
 * point in each direction passes through an RC4 stream. connect() must run first: it opens the
 * socket, creates the queue and starts both threads. Incoming packets are handed to the
 * transaction manager as dispatch transactions. Read or write failures, and a failed key exchange,
 * go through onTimeout, which shuts the link down and may start a reestablish transaction. The
 * heartbeat service drives sendHeartbeat, and every received packet re-arms it.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.app.RpmmsApp;
import org.apache.commons.codec.binary.Base64;
import com.netease.rpmms.email.mail.transport.FlowGuageException;
import com.netease.rpmms.email.mail.transport.MailBufferedInputStream;
import com.netease.rpmms.email.mail.transport.MailBufferedOutputStream;
import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.engine.SystemService;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class RpmmsSocketChannel extends DataChannel implements HeartbeatService.Callback,
		AsyncCompletion {
	/**
	 * Set by shutdown and cleared by connect; the send loop stops once it is true.
	 */
	boolean mStopped;
	/**
	 * Ends the receive loop and silences its networkError reports; ReceiveThread.interrupt sets it
	 * so a deliberate shutdown is not reported as a failure.
	 */
	boolean mExit;
	Thread mSendThread;
	Thread mRevThread;

	LinkedBlockingQueue<Packet> mPacketSendQueue;
	Socket mSocket;
	private RpmmsTransactionManager mTxManager;
	InputStream mInputStream;
	OutputStream mOutputStream;
	/**
	 * True only after setRC4Key has initialised both engines; before that, packets go over the
	 * wire unencrypted.
	 */
	boolean mIsShakeHand = false;
	private RC4Engine rc4InEngine;
	private RC4Engine rc4OutEngine;
	long mLastHearttime = 0;

	public RpmmsSocketChannel(RpmmsConnection connection) {
		super(connection);
		mTxManager = connection.getTransactionManager();
		RpmmsSession session = connection.getSession();
		if (session != null) {
			mAddress = session.getTcpAddress();
			mPort = session.getTcpPort();
		}
	}

	private void clearSendQueue() {
		if (mPacketSendQueue != null)
			mPacketSendQueue.clear();
	}

	/**
	 * Clears the handshake flag and drops both engines, so a later connection starts unencrypted
	 * until a new key exchange. The finally block tries again to close any stream the try block
	 * left open after an exception.
	 */
	private void closeSocket() {
		mConnected = false;
		mIsShakeHand = false;
		rc4InEngine = null;
		rc4OutEngine = null;
		try {
			if (mSocket != null) {
				mSocket.shutdownInput();
				mSocket.close();
				mSocket = null;
			}
			if(null != mInputStream){
				mInputStream.close();
				mInputStream = null;
			}
			if(null != mOutputStream){
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (SocketException e) {
			RpmmsLog.log("RpmmsSocketChannel.closeSocket:" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mSocket = null;
			try{
				if(null != mInputStream){
					mInputStream.close();
					mInputStream = null;
				}
				if(null != mOutputStream){
					mOutputStream.close();
					mOutputStream = null;
				}
			}catch(Exception e){
				
			}
		}
		RpmmsLog.log("closeSocket");
	}

	/**
	 * Any socket still open is closed first, which also resets the RC4 state. The connect attempt
	 * times out after 10 seconds, and both streams are wrapped in 1024-byte buffers.
	 */
	private Socket connectServer() throws IOException, SocketTimeoutException {
		if (!mStopped) {
			if (mSocket != null) {
				RpmmsLog.log(" TCP CIR: close previous socket");
				closeSocket();
			}
			RpmmsLog.log("RpmmsSocketChannel Connection:" + mAddress + ":"
					+ mPort);
			mSocket = new Socket();
			InetSocketAddress addr = new InetSocketAddress(mAddress, mPort);
			mSocket.connect(addr, 10 * 1000);
			mInputStream = new MailBufferedInputStream(mSocket.getInputStream(), 1024);
			mOutputStream = new MailBufferedOutputStream(mSocket.getOutputStream(), 1024);
			mConnected = true;
			RpmmsLog.log(" RpmmsSocketChannel connect succeed");
		}
		return mSocket;
	}

	// Decodes the little-endian packet length, decrypting it first once the key is set
	private int getPacketSize(byte[] lenBuff) throws IOException {

		// The 4 length bytes are decrypted here, before the body, because RC4 is a stream cipher:
		// the keystream must be consumed in the same order the server encrypted the bytes.
		if (mIsShakeHand) {
			try {
				rc4InEngine.processBytes(lenBuff, 0, 4, lenBuff, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The value is read least significant byte first; for example, bytes 0x10,0x00,0x00,0x00
		// give 16.
		return (((int) (lenBuff[0] & 0xff) << 0)
				| ((int) (lenBuff[1] & 0xff) << 8)
				| ((int) (lenBuff[2] & 0xff) << 16) | ((int) (lenBuff[3] & 0xff) << 24));
	}

	private void notifyPacket(Packet packet) throws EOFException {
		if (packet != null && packet.getLinkFrame() != null) {
			// Any well-formed packet reschedules the heartbeat, so pings are only sent when the
			// link has been idle.
			resetHeartBeatInterval(PING_INTERVAL);
			LinkFrame lf = packet.getLinkFrame();
			if (IMProtocol.SVID_LINK == lf.m_serviceId
					&& IMProtocol.LINK_CID_HEARTBEAT == lf.m_commandId) {
				RpmmsLog.log("interval(s)"
						+ ((System.currentTimeMillis() - mLastHearttime) / 1000));
				mLastHearttime = System.currentTimeMillis();
			}

			else if (IMProtocol.SVID_LINK == lf.m_serviceId
					&& IMProtocol.LINK_CID_EXCHAGE_KEY == lf.m_commandId) {
				if (lf.m_responseCode == IMProtocol.RES_SUCCESS) {
					// The server's key-exchange payload is turned into the RC4 key before the
					// packet is dispatched. From the next read on, incoming bytes are decrypted.
					if (rsa(packet.getBytes())) {
						DespatchTransaction tx = new DespatchTransaction(mTxManager, packet);
						mTxManager.beginClientTransaction(tx);
					} else {
						onTimeout(4);
					}
				} else {
					RpmmsLog.log("EXCHAGE_KEY: notifyPacket ResponseCode"
							+ lf.m_responseCode);
					onTimeout(4);

				}
			} else if (IMProtocol.SVID_AUTH == lf.m_serviceId
					&& lf.m_commandId == IMProtocol.AUTH_CID_KICKOUT) {
				onKickOut(packet);
			} else {
				/*
				 * 将收到的包分发给各个网络处理线程
				 */
				DespatchTransaction tx = new DespatchTransaction(mTxManager, packet);
				mTxManager.beginClientTransaction(tx);
			}

		} else
			System.out.println("bad PacketRev LinkFrame:");
	}
 
	/**
	 * If the kick type cannot be read, it is treated as 1; a type outside 1 to 5 leaves errCode at
	 * 0. The channel is shut down before the connection is told, so nothing more is sent or read.
	 */
	private void onKickOut(Packet packet){
		int errCode = 0;
		int kickType = 1;
		try {
			kickType = packet.getInt();
		} catch (Exception e) {
			kickType = 1;
			e.printStackTrace();
		}
		
		switch (kickType) {
		case 1:
			errCode = -1201;
			break;
		case 2:
			errCode = -1202;
			break;
		case 3:
			errCode = -1203;
			break;
		case 4:
			errCode = -1204;
			break;
		case 5:
			errCode = -1205;
			break;
		}
		
		shutdown();
		mConnection.onKickOut(errCode);
		HeartbeatService heartService = AndroidSystemService.getInstance().getHeartbeatService();
		heartService.stopHeartbeat(this);
	}
	
	private void onTimeout(int err) {

		// A reestablish transaction starts only if this channel is still connected and is the
		// connection's current channel, so a stale channel's failure cannot restart the link. A
		// flow-limit error (-2200) passes reason 6, and anything else passes 4.
		if (mConnected && mConnection.mDataChannel != null
				&& mConnection.mDataChannel.equals(this)) {
			synchronized (this) {
				shutdown();
				clearSendQueue();
				if (err == -2200) {
					RpmmsLog.log("on flow out");
					ReestablishTransaction tx = new ReestablishTransaction(
							mTxManager, mConnection, 6);
					mTxManager.beginClientTransaction(tx);
				} else {
					RpmmsLog.log("onTimeout");
					ReestablishTransaction tx = new ReestablishTransaction(
							mTxManager, mConnection, 4);
					mTxManager.beginClientTransaction(tx);
				}
			}
		} else {
			shutdown();
			clearSendQueue();
			RpmmsLog.log("[RpmmsSocketChannel] connected:" + mConnected);
			if (mConnection.mDataChannel == null)
				RpmmsLog.log("[RpmmsSocketChannel] channel is null");
			else if (!mConnection.mDataChannel.equals(this))
				RpmmsLog.log("[RpmmsSocketChannel] channel not equals");

		}

	}

	private void paintByte(byte[] data) {
		int len = data.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append("," + data[i]);
		}
		RpmmsLog.log(sb.toString());
	}

	/**
	 * Fills a fresh array of exactly length bytes, or returns null if the stream ends first.
	 */
	private byte[] readBytes(InputStream in, int length) throws IOException {

		byte[] data = new byte[length];
		return readBytes(in, data, 0, length);

	}

	private byte[] readBytes(InputStream in, byte[] data, int offset, int length)
			throws IOException {

		// Bounds that do not fit the array return null instead of throwing, and readPacket treats
		// null as a dead link.
		if (data == null || offset < 0 || length < 0
				|| offset + length > data.length)
			return null;

		try {
			int total = 0;

			int read = in.read(data, offset, length);
			if (read == -1) {
				RpmmsLog.log("*** Data stream closed!");
				return null;
			}
			total += read;
			// A single read may return fewer bytes than asked for, so reading continues until the
			// whole range is filled.
			while (total < length) {
				read = in.read(data, offset + total, length - total);
				if (read == -1) {
					RpmmsLog.log("*** Data stream closed!");
					return null;
				}

				total += read;
				try {
					Thread.sleep(10);
				} catch (Exception ex) {

				}
			}
			return data;
		} catch (IOException e) {
			throw e;
		}
	}

	private Packet readPacket(InputStream in) throws IOException,
			InterruptedException {
		// 读入长度
		byte lenBuff[] = readBytes(in, 4);

		if (lenBuff == null)
			return null;

		int packetSize = getPacketSize(lenBuff);

		// Lengths below 0 or above 128 KB (131072) are treated as a corrupt stream, and the
		// receive loop then reports a network error.
		if (packetSize < 0 || packetSize > 128 * 1024) {
			RpmmsLog.log("packeetSize: " + packetSize);
			RpmmsLog.log("***  网络出错或服务器出错.数据包少于0或,大小超出128K. !");
			return null;
		}
		byte[] data = new byte[packetSize];
		// The decrypted length is written back into the first 4 bytes, so the packet parser sees
		// the whole frame, header included, in plaintext.
		data[0] = (byte) ((packetSize >>> 0) & 0xff);
		data[1] = (byte) ((packetSize >>> 8) & 0xff);
		data[2] = (byte) ((packetSize >>> 16) & 0xff);
		data[3] = (byte) ((packetSize >>> 24) & 0xff);

		// The length on the wire counts its own 4 bytes; a size of 16 means 12 more bytes are read
		// into positions 4 to 15.
		packetSize -= 4;

		data = readBytes(in, data, 4, packetSize);
		if (data != null) {
			/*
			 * 读入加密帧信息
			 */
			// resume key decryption
			data = decryptionRc4(data, 4, packetSize);
			Packet packet = Packet.createPacketRev(data);
			LinkFrame lf = packet.getLinkFrame();
			// remove compress stuff
			if (null != lf) {
				// Tag 2 marks a compressed body. Its first int is the uncompressed size, and the
				// rest of the array from the current offset is inflated into a buffer of that
				// size.
				if (lf.m_tag == 2)
				{
					int length = packet.getInt();
					byte[] dest = null;
					if (length >= 0) {
						try {
							dest = new byte[length];
						} catch (OutOfMemoryError e) {
							RpmmsLog.log("RpmmsSocketChannel decompression length: " + length);
							dest = null;
						}
					} else {
						RpmmsLog.log("RpmmsSocketChannel decompression length: " + length);
					}
					int ret = -1;
					if (dest != null) {
						int size = packet.array().length - packet.getOffset();
						ret = IMProtocol.getInstance().unCompress(
								packet.array(), packet.getOffset(), size, dest);
					}
					// A result of 0 counts as success; the frame is then rebuilt as untagged, with
					// the uncompressed length, around the new body. Any other result drops the
					// packet.
					if (ret == 0) {
						byte[] realDest = dest;
						lf.m_tag = 0;
						lf.m_length = length;
						packet = Packet.createPacketRev(lf, realDest);

					} else {
						RpmmsLog.log("RpmmsSocketChannel decompression  fail");
						packet = null;
					}
				}
				return packet;
			}

			return null;

		} else
			return null;
	}

	private void setRC4Key(byte[] rc4Key) {
		// strip the leading zeros
		long t1 = System.currentTimeMillis();
		RpmmsLog.log("========start setRC4Key  =============");
		byte[] tempKey = null;
		// Leading zero bytes are dropped, and the key starts at the first nonzero byte.
		for (int k = 0; k < rc4Key.length; k++) {
			if (rc4Key[k] != 0) {
				tempKey = new byte[rc4Key.length - k];
				System.arraycopy(rc4Key, k, tempKey, 0, rc4Key.length - k);
				break;
			}
		}

		// init the engines
		if (tempKey != null) {
			KeyParameter key = new KeyParameter(tempKey);
			if (rc4InEngine == null) {
				rc4InEngine = new RC4Engine();
			}
			// Both directions use the same key but separate engines, so each keeps its own
			// keystream position.
			rc4InEngine.init(true, key);
			RpmmsLog.log("========rc4InEngine.init =============");
			if (rc4OutEngine == null) {
				rc4OutEngine = new RC4Engine();
			}
			rc4OutEngine.init(true, key);
			RpmmsLog.log("========rc4OutEngine.init =============");
			mIsShakeHand = true;
			long t2 = System.currentTimeMillis();
			RpmmsLog.log("========end setRC4Key : " + (t2 - t1) + "=============");

		}
	}

	@Override
	public synchronized void connect() throws ImException {
			if (!mConnected) {
				try {
					mStopped = false;
					mExit = false;
					mSocket = connectServer();
					if (mSocket == null) {
						throw new ImException(
								-201,
								"Can't connect im Server");
					}
					if (mPacketSendQueue == null)
						mPacketSendQueue = new LinkedBlockingQueue<Packet>();
					if (mSendThread == null) {
						Runnable sendRunnable = new SendRunnable(mOutputStream,
								mPacketSendQueue);
						mSendThread = new Thread(sendRunnable,
								"RpmmsSendChannel");
						mSendThread.setDaemon(true);
						mSendThread.start();
					}
					if (mRevThread == null) {
						mRevThread = new ReceiveThread(mInputStream,
								"RpmmsRevceiveChannel");
						mRevThread.setDaemon(true);
						mRevThread.start();
					}

				} catch (IOException e) {
					RpmmsLog.log("[ERROR] Can't connect im Server");
					mSocket = null;
					throw new ImException(-201,
							"Can't connect im Server");
				} catch (Exception e) {
					e.printStackTrace();
					throw new ImException(-201,
							"Can't connect im Server");
				}
			}
	}

	/**
	 * 以RC4模式解密数据包（原地解密）
	 * 
	 * @param data
	 *            要解密的数据包
	 * 
	 * @return 解密后的数据包，出错时为null
	 */
	byte[] decryptionRc4(byte[] data, int off, int len) {
		// Works in place on the given array. Before the key exchange, the data is returned
		// unchanged.
		if (off < 0 || len < 0 || off + len > data.length) {
			throw new IndexOutOfBoundsException();
		}
		if (mIsShakeHand) {
			try {
				rc4InEngine.processBytes(data, off, len, data, off);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return data;
	}

	/**
	 * 以RC4模式加密数据包（原地加密）
	 * 
	 * @param data 要加密的数据包
	 */
	void encryptRc4(byte[] data, int off, int len) {

		// Encrypts in place and advances the outgoing keystream, so packets must be encrypted in
		// the same order they are written.
		if (mIsShakeHand) {
			try {
				rc4OutEngine.processBytes(data, off, len, data, off);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getErrString(final int errCode) {
		String strInfo;
		switch (errCode) {
		case -800:
			strInfo = "网络错误";
			break;
		case -2200:
			strInfo = "流量超限";
			break;
		default:
			strInfo = "未知错误(" + errCode + ")";
			break;
		}
		return strInfo;
	}

	public boolean isShutdown() {
		return mStopped;
	}

	@Override
	public void onComplete() {
		startHeartbeat();
	}

	@Override
	public void onError(ImErrorInfo error) {
		RpmmsLog.log("=========RpmmsSocket time out ================");
		onTimeout(4);
	}

	/**
	 * The heartbeat is restarted only if it is already running for this channel, with a period of
	 * (seconds + 10) * 1000 ms; 120 gives 130000 ms.
	 */
	@Override
	protected void resetHeartBeatInterval(int seconds) {
		PING_INTERVAL = seconds;
		HeartbeatService heartService = SystemService.getDefault()
				.getHeartbeatService();
		if (heartService.isStartHeartbeat(this)) {
			heartService.startHeartbeat(
					this,
					(PING_INTERVAL + 10) * 1000);
		}
	}

	@Override
	public void onMessage(ImMessageInfo message) {

	}

	/**
	 * The raw key-exchange packet is Base64-encoded and handed to the application's RSA routine,
	 * and the bytes it returns become the RC4 key. Any exception makes this return false, which
	 * the caller treats as a failed exchange.
	 */
	public boolean rsa(byte[] data) {
		try {
			long t1 = System.currentTimeMillis();
			RpmmsLog.log("======== start rsa =============");
			Context context = AndroidSystemService.getInstance().getContext();
			byte[] keyBuff = Base64.encodeBase64(data);

			String keyStr = new String(keyBuff, "utf-8");
			byte[] key = RpmmsApp.getApplication(context)
					.RSA_Process(keyStr);
			setRC4Key(key);
			long t2 = System.currentTimeMillis();
			RpmmsLog.log("========end rsa : " + (t2 - t1) + "=============");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			RpmmsLog.log("[ERROR]onShakeHand" + e.toString());
		}
		return false;
	}

	@Override
	public long sendHeartbeat() {
		RpmmsLog.log("send echoPack test network");
		EchoTransaction tx = new EchoTransaction(mTxManager,
				this, this);
		mTxManager.beginClientTransaction(tx);
		return 0;
	}

	@Override
	public boolean sendPacket(Packet packet) {

		// While connected, the packet is only queued, and write errors surface later on the send
		// thread. When not connected, the packet's transaction is told about the error (-800) at
		// once.
		if (mConnected) {
			mPacketSendQueue.offer(packet);
		} else {
			RpmmsLog.log("RpmmsSocketChannel sendPacket error");
			mTxManager.notifyErrorResponse(packet.getSerialID(), -800,
					RpmmsErrorInfo.getErrorInfo(-800));
			return false;
		}
		return true;
	}

	@Override
	public void shutdown() {
		// Does nothing unless connected, so a second call, or one made from onTimeout after the
		// link has already dropped, is harmless. The threads are set to null so the next connect
		// starts fresh ones.
		if (mConnected) {
			synchronized (this) {
				RpmmsLog.log("============RpmmsSocketChannel shutdown");
				mConnected = false;
				mStopped = true;
				mExit = true;
				HeartbeatService heartService = AndroidSystemService
						.getInstance().getHeartbeatService();
				heartService.stopHeartbeat(this);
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

	public void startHeartbeat() {
		HeartbeatService heartService = SystemService.getDefault()
				.getHeartbeatService();
		if (heartService != null) {
			heartService
					.startHeartbeat(this,
							(PING_INTERVAL + 10) * 1000);
		}
	}

	@Override
	public void startKeepAlive(int interval) {
		if (!mConnected || mStopped)
			throw new IllegalStateException();
		// An interval of zero or less falls back to 120 seconds.
		PING_INTERVAL = (interval <= 0) ? 120
				: interval;
		startHeartbeat();
	}

	/**
	 * Send data queue to the server
	 */
	class SendRunnable implements Runnable {
		OutputStream mOutput;
		LinkedBlockingQueue<Packet> mSendQueue;

		public SendRunnable(OutputStream output,
				LinkedBlockingQueue<Packet> packetSendQueue) {
			mOutput = output;
			mSendQueue = packetSendQueue;
		}

		@Override
		public void run() {
			Packet packet = null;
			while (!mStopped && !Thread.currentThread().isInterrupted()) {
				try {
					// Takes from the channel's shared queue and blocks until a packet arrives;
					// shutdown's interrupt wakes it.
					packet = mPacketSendQueue.take();
					if (packet != null) {

						packet.finishPacket();

						RpmmsLog.log("SendPacket:"
								+ packet.getLinkFrame().toString());

						if (mConnected) {

							// encryption before send to the server
							encryptRc4(packet.array(), 0, packet.size());
							mOutput.write(packet.array(), 0, packet.size());
							mOutput.flush();

						} else {
							RpmmsLog.log("===========sendPacket fail: not connected");
							mTxManager.notifyErrorResponse(packet.getSerialID(),
									-800,
									getErrString(-800));
						}
						packet = null;
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the loop condition sees it and the thread
					// exits.
					Thread.currentThread().interrupt();
				} catch (IOException e) {
					RpmmsLog.log("sendPacket fail: not connected IOException");
					e.printStackTrace();
					String errString = null;
					int errcode = 0;
					// A write failure caused by the flow limit is reported as -2200 and any other
					// as -800. The same code goes to the packet's transaction and to onTimeout.
					if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
						errString = getErrString(-2200);
						errcode = -2200;
					}
					else{
						errString = getErrString(-800);
						errcode = -800;
					}
					mTxManager.notifyErrorResponse(packet.getSerialID(), errcode,
							errString);
					onTimeout(errcode);
				} catch (Exception e) {
					RpmmsLog.log("[ERROR]SendChannel Exception :" + e.toString());
					e.printStackTrace();
				}
			}
			RpmmsLog.log("=======exit rpmms send thread");
		}

	}

	/**
	 * Receive data from server
	 */
	class ReceiveThread extends Thread {
		InputStream mInputStream;

		public ReceiveThread(InputStream inputstream) {
			this(inputstream, null);
		}

		public ReceiveThread(InputStream inputstream, String name) {
			super(name);
			this.mInputStream = inputstream;
		}

		private void networkError(int err) {
			if (!mExit) {
				RpmmsLog.log("networkError");
				onTimeout(err);
			}

		}

		@Override
		public void interrupt() {
			mExit = true;
			super.interrupt();
		}

		@Override
		public void run() {
			for (;;) {
				// if mExit, exit
				if (mExit) {
					break;
				}
				try {
					Packet packet = readPacket(mInputStream);

					if (packet != null) {
						RpmmsLog.log("RevPacket:"
								+ packet.getLinkFrame().toString());
						if (!mExit)
							notifyPacket(packet);
					} else {
						System.out.println("readPacket is null");
						networkError(-800);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (EOFException e) {
					e.printStackTrace();
					RpmmsLog.log("RevceiveThread IOException:" + e.toString());
					// The loop does not break here; it stops on the next pass once the shutdown
					// started by the error has set mExit.
					networkError(-800);
				} catch (IOException e) {
					e.printStackTrace();
					RpmmsLog.log("RevceiveThread IOException");
					if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
						RpmmsLog.log("rev thread FlowGuage");
						networkError(-2200);
					} else
						networkError(-800);
				} catch (Exception e) {
					RpmmsLog.log("[ERROR]RevceiveThread Exception :"
							+ e.toString());
					e.printStackTrace();
				}
			}
			RpmmsLog.log("========exit rpmms Revceive thread");
		}
	}
}
