/*
 * Tunnels a byte-stream socket through HTTP requests to a relay server and exposes it as an
 * InputStream and OutputStream pair. connect sends an open request naming the target host and
 * port, and keeps the connection id the server returns. A ReadThread then keeps issuing read
 * requests that carry mSeqDown and copies each response body into an 8192-byte ring buffer, which
 * getInputStream callers drain. Written bytes collect in a 32768-byte buffer and are posted with
 * mSeqUp on flush or when the buffer fills. mSeqUp then advances to the byte count the server
 * reports. A heartbeat-service callback bounds read waits, and close shuts the output side first
 * and the read side after it.
 */
package com.netease.rpmms.im.service;

import android.text.TextUtils;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.xml.ParserException;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.email.xml.XmlPrimitiveParser;
import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.SystemService;
import com.netease.rpmms.util.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.SAXException;

public class HttpSocket {

	private static final String SOHP_ADDRESS = "http://sohp.example";
	
	
	public static final String SOHPSVR_HTTP_IP_PORT = "http://203.0.113.19:9091";
	public static final String TEST_SOHPSVR_HTTP_IP_PORT = "http://203.0.113.132:9090";

	public static final String SOHPSVR_IP = "203.0.113.19";
	public static final int SOHPSVR_PORT = 9091;

	public static final String TEST_SOHPSVR_IP = "203.0.113.132";
	public static final int TEST_SOHPSVR_PORT = 9090;

	private static final int MBUFF_SIZE = 128;
	/**
	 * Both clients get this value when they are built. connect also restores it on the downlink
	 * once open succeeds, so a timeout passed to connect applies only to the open request.
	 */
	private static final int DEFAULT_TIMEOUT = 28 * 1000; // default connection
															// timeout &
															// socket timeout
	private static final int MAX_WAIT_TIME = 130000;
	
	/**
	 * The target host and port are only forwarded to the server inside the open request URL. Every
	 * HTTP request itself goes to mSOHPSVRAddr.
	 */
	private String mIp;;
	private int mPort;

	/**
	 * The number of uplink bytes the server has acknowledged, sent as seq on each write request.
	 * openAction sets it to 0 and close sets it to -1.
	 */
	private  long mSeqUp;
	/**
	 * The number of downlink bytes stored into the input buffer, sent as seq on each read request
	 * so the server resumes from there. openAction sets it to 0 and closeRead sets it to -1.
	 */
	private  long mSeqDown;

	/**
	 * These codes are compared both with the rescode response header and with HTTP status codes.
	 * ERR_INVALID_SEQ is the same value as ERR_INVALID_READ_SEQ, so the write and read paths react
	 * to one code, 553.
	 */
	private static final int ERR_INVALID_ARGUMENT = 551;
	private static final int ERR_HOST_CAN_NOT_CONNECT = 552;
	private static final int ERR_INVALID_READ_SEQ = 553;
	private static final int ERR_INVALID_SEQ = ERR_INVALID_READ_SEQ;
	private static final int ERR_CONNECTION_ID_NOT_EXIST = 554;
	private static final int ERR_REMOTE_SERVER_REJECT_CONNECT = 555;
	private static final int ERR_WRITE_REQUEST_REPLACED = 556;
	private static final int ERR_SOCKET_CLOSED = 557;
	private static final int ERR_IO = 559;
	private static final int ERR_UNKNOWN = 599;

	/**
	 * Each string is both the XML tag searched for in an info response and the key under which its
	 * numeric value is stored in mInfoMap.
	 */
	private static final String INFO_WRITE_BYTES = "writeBytes";
	private static final String INFO_READ_BYTES_FROM = "readBytesFrom";
	private static final String INFO_READ_BYTES_TO = "readBytesTo";

	private static final String TAG = "HttpSocket";

	/**
	 * The body text of a successful open response. It is appended to every read, write, info and
	 * close URL, and closeAction clears it only when the server confirms the close.
	 */
	private String mConnectionId;

	private String mSOHPSVRAddr;

	/**
	 * openAction sets this only after a successful open, and close clears it first. Volatile so
	 * the read thread and stream callers see the change without locking.
	 */
	private volatile boolean mIsConnected;

	/**
	 * Writes and info queries use the uplink client while the read thread keeps the downlink busy
	 * with long read requests. Each client is shut down and rebuilt on its own.
	 */
	private HttpClient mHttpClientUpLink;
	private HttpClient mHttpClientDownLink;
	private HashMap<String, Long> mInfoMap;

	private Thread mReadThread;
	/**
	 * True until readAction starts the thread. ReadThread loops while it is false, and closeRead
	 * sets it back to true to end the loop.
	 */
	private volatile boolean mReadStopped;

	private HttpInputStream mHttpInputStream;
	private HttpOutputStream mHttpOutputStream;

	private Boolean mIsGetData;

	/**
	 * Created on first use in getPrimitive and reused for later info responses.
	 */
	private XmlPrimitiveParser mXmlParser;

	public boolean DEBUG_LOG;

	/**
	 * The count of incoming bytes to drop before storing resumes. Each dropped byte decrements it
	 * without advancing mSeqDown. handleInvalidReadSeq sets it when mSeqDown is beyond the range
	 * the server still holds.
	 */
	private long mReadByteToSkip;

	/**
	 * The read-wait timeout in milliseconds, passed to startTimeoutControl whenever a reader finds
	 * the buffer empty.
	 */
	private int mSoTimeout;

	/**
	 * Once setSoTimeout gets a positive value, an expired read throws SocketTimeoutException
	 * instead of marking the input stream closed. Arriving data also stops postponing the timer.
	 */
	private boolean mUseOuterTimeout;
	private Boolean mIsSoTimeout;
	private TimeoutController mSoTimeoutController;
	/**
	 * Whether the controller is currently registered with the heartbeat service; read and written
	 * only under the mSoTimeoutController lock.
	 */
	private boolean mIsStartTimeoutControl;

	public HttpSocket() {
		DEBUG_LOG = false;

        mSoTimeout = MAX_WAIT_TIME;
		mUseOuterTimeout = false;

		mSOHPSVRAddr = String.format("http://%s:%s", Helpers.getSohpAddress(),
				Helpers.getSohpPort());

		// Both clients are built eagerly here, and connect rebuilds any that close has nulled, so
		// one HttpSocket can be reconnected.
		mHttpClientUpLink = buildHttpClient(true);
		mHttpClientDownLink = buildHttpClient(true);

		mIsConnected = false;

		mReadStopped = true;

		mHttpInputStream = new HttpInputStream();
		mHttpOutputStream = new HttpOutputStream();

		mIsSoTimeout = new Boolean(false);
		// The controller's repeat interval is fixed here from mSoTimeout (130000 ms at this
		// point). A later setSoTimeout changes only the value passed when the timer is started.
		mSoTimeoutController = new TimeoutController(mSoTimeout);
		mIsStartTimeoutControl = false;
	}

	/**
	 * socket timeout controller
	 */
	private class TimeoutController implements
			HeartbeatService.Callback {

		/**
		 * The interval sendHeartbeat returns for the next expiry.
		 */
		private int _timeoutValue;

		/**
		 * A negative timeout falls back to the socket's current mSoTimeout.
		 */
		public TimeoutController(int timeout) {
			if (timeout < 0) {
				_timeoutValue = mSoTimeout;
			} else {
				_timeoutValue = timeout;
			}
		}

		/**
		 * Called by the heartbeat service when the read deadline passes. It does not end the read
		 * itself; it only raises the flag that a reader checks after waking.
		 */
		@Override
		public long sendHeartbeat() {
			long timeoutValue = 0;

			if (null == mHttpInputStream) {
				// httpInputStream may be null if the socket is closing while
				// sendHeartbeat is called.
				
				// timeoutValue = 0 means stop the heartbeat
			} else {

				// set socket timeout indicator
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "socket timeout expires!", 1);
				}

				// The flag is set and notifyAll issued under the same lock readers wait on. A
				// reader blocked in wait() therefore wakes and finds the flag set on its next
				// check.
				synchronized (mHttpInputStream.buff) {
					setSoTimeoutIndicator(true);
					mHttpInputStream.buff.notifyAll();
				}
				
				// return next time-out value
				timeoutValue = _timeoutValue;
			}

			return timeoutValue;
		}

	}

	/**
	 * ring buffer filled by the read thread and drained by the socket reader
	 */
	private class HttpInputStream extends InputStream {

		/**
		 * Holds at most 8191 bytes, because one slot always stays empty to tell a full buffer from
		 * an empty one.
		 */
		private static final int BUFF_SIZE = 8192;

		private byte[] buff;

		/**
		 * nh is the next slot to read and ne the next slot to write. Volatile so available() can
		 * read them without the lock.
		 */
		private volatile int nh, ne;

		private boolean isClosed;

		public HttpInputStream() {
			buff = new byte[BUFF_SIZE];
			nh = ne = 0;
			isClosed = false;
		}

		/**
		 * The unbounded copy used for chunked bodies. readV is the first byte, already read by the
		 * caller. Copying goes on until the source returns -1, blocking whenever the ring buffer
		 * is full.
		 */
		private void getData(InputStream in, int readV) throws IOException,
				InterruptedException {
			if (in == null || -1 == readV) {
				return;
			}

			while (-1 != readV) {
				synchronized (buff) {
					// Ring buffer with nh as the read index and ne as the write index. One slot always
					// stays empty, so nh == ne means empty and free space is (nh - ne - 1 + BUFF_SIZE)
					// % BUFF_SIZE. For example, nh = 0 and ne = 8191 gives 0 free, and nh = 100 and ne
					// = 100 gives 8191 free.
					// Wait until the reader frees a slot. buff.wait() releases the lock so the
					// reader can take bytes.
					while ((ne + 1) % BUFF_SIZE == nh) {
						buff.notify();
						buff.wait();
					}

					int il = (nh - ne - 1 + BUFF_SIZE) % BUFF_SIZE;

					// Bytes owed to mReadByteToSkip are dropped here before anything is stored.
					// They do not use a free slot and do not advance mSeqDown.
					if (mReadByteToSkip > 0) {
						--mReadByteToSkip;
					} else {
						buff[ne] = (byte) readV;
						ne = (ne + 1) % BUFF_SIZE;
						--il;
						++mSeqDown;
					}

					// Fill only the free slots, and only with bytes already available, so the
					// lock is not held across a blocking read.
					while (il > 0 && in.available() > 0 && (readV = in.read()) >= 0) {
						if (mReadByteToSkip > 0) {
							--mReadByteToSkip;
						} else {
							buff[ne] = (byte) readV;
							ne = (ne + 1) % BUFF_SIZE;
							--il;
							++mSeqDown;
						}
					}

					buff.notify();
				}
						
				// The next byte is read outside the lock. -1 means end of stream.
				if (-1 != readV) {
					readV = in.read();
				}
			}
		}
		
		/**
		 * The bounded copy used for a Content-Length body, storing exactly getLenMax bytes
		 * starting with readV. Example with an empty buffer and getLenMax 10000: il is 8191, the
		 * first byte leaves 8190, and the loop stores 8190 more. That ends with i = 1809, so after
		 * waiting for space it recurses with 1809 and a freshly read first byte. A -1 before the
		 * count is reached throws IOException.
		 */
		private void getData(InputStream in, int getLenMax, int readV) throws InterruptedException, IOException {
			if (in == null || getLenMax <= 0 || -1 == readV) {
				return;
			}
			
			synchronized (buff) {
				int il = (nh - ne - 1 + BUFF_SIZE) % BUFF_SIZE;
				if (il > 0) {
					if (mReadByteToSkip > 0) {
						--mReadByteToSkip;
					} else {
						buff[ne] = (byte) readV;
						ne = (ne + 1) % BUFF_SIZE;
						--il;
						++mSeqDown;
					}
					
					// i counts the bytes still owed after readV. Skipped bytes also reduce it,
					// because they are part of the declared length.
					int i = getLenMax - 1;
					
					while (il > 0 && i > 0) {
						readV = in.read();
						
						if (-1 == readV) {
							throw new IOException("in getData(InputStream, int), error occurs when reading data");
						}
						
						if (mReadByteToSkip > 0) {
							--mReadByteToSkip;
						} else {
							buff[ne] = (byte) readV;
							ne = (ne + 1) % BUFF_SIZE;
							--il;
							++mSeqDown;
						}
						
						--i;
					}
					
					if (i <= 0) {
						buff.notify();
					} else if (i > 0) {// il <= 0
						buff.notify();
						
						// Waits with the lock released until the reader frees a slot, then
						// continues with the i bytes still owed. The recursive call re-enters the
						// same lock, which Java allows.
						while (true) {
							if ((ne + 1) % BUFF_SIZE != nh) {
								getData(in, i, in.read());
								break;
							} else {
								buff.wait();
							}
						}
					}
				} else {// il <= 0
					// No slot was free for readV at all, so after a slot opens the call repeats
					// with the same length and byte.
					buff.notify();
					
					while (true) {
						if ((ne + 1) % BUFF_SIZE != nh) {
							getData(in, getLenMax, readV);
							break;
						} else {
							buff.wait();
						}
					}
				}
			}
		}

		/**
		 * Stores a single byte, waiting while the buffer is full. It does not touch mSeqDown;
		 * readData advances it after each call.
		 */
		private void write(byte b) throws InterruptedException {
			try {
				synchronized (buff) {
					while (true) {
						if ((ne + 1) % BUFF_SIZE == nh) {
							buff.wait();
						} else {
							buff[ne] = b;
							ne = (ne + 1) % BUFF_SIZE;

							buff.notify();
							break;
						}
					}
				}
			} catch (InterruptedException e) {
				if (DEBUG_LOG) {
					RpmmsLog.i(TAG, "HttpInputStream: write(byte) exits as catch InterrupttedException!", 1);
				}
				throw e;
			}
		}

		/**
		 * Blocks for the first body byte before choosing a copy mode. A getLenMax of 0 or less
		 * (getChunkData passes -1) copies to end of stream, and a positive value copies exactly
		 * that many bytes. A Content-Length of 0 takes the unbounded path, which returns at once
		 * because the first read gives -1.
		 */
		private void write(InputStream in, int getLenMax)
				throws InterruptedException, IOException {
			if (in == null) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "invalid input for HttpInputStream.write(InputStream, int)", 1);
				}

				return;
			}

			int readV = in.read();

			// The arrival of data shows the link is alive, so a running read deadline is pushed
			// back. This is skipped when the caller set its own timeout.
			if (!mUseOuterTimeout) {
				reSetTimeoutControl(mSoTimeout);
			}

			if (getLenMax <= 0) {
				getData(in, readV);
			} else if (getLenMax >= 1) {
				getData(in, getLenMax, readV);
			}
		}

		@Override
		public int available() throws IOException {
			if (isClosed) {
				throw new IOException("HttpInputStream is closed.");
			}

			// Example: nh = 8000 and ne = 100 give (100 - 8000 + 8192) % 8192 = 292 bytes ready.
			int retVal = (ne - nh + BUFF_SIZE) % BUFF_SIZE;

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "HttpInputStream.available == " + retVal, 1);
			}

			return (retVal);
		}

		/**
		 * Wakes every waiting reader and writer. A reader then sees isClosed and throws
		 * IOException.
		 */
		@Override
		public void close() throws IOException {
			isClosed = true;

			synchronized (buff) {
				buff.notifyAll();
			}
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		/**
		 * Blocks until a byte is buffered. The first empty wait starts the timeout controller, and
		 * taking a byte stops it. On the default timeout the stream is marked closed and -1 is
		 * returned, and an interrupt also returns -1.
		 */
		@Override
		public int read() throws IOException {
			if (!mIsConnected) {
				throw new IOException(
						"in HttpInputStream read(), not connected");
			}

			if (isClosed) {
				throw new IOException("HttpInputStream is closed.");
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "HttpInputStream.read() called", 1);
			}

			int c = -1;
			
			try {
				synchronized (buff) {
					while (true) {
						if (nh != ne) {
							stopTimeoutControl();

							// Masking returns 0..255, so a stored 0xFF byte cannot be mistaken for
							// the -1 end marker.
							c = buff[nh] & 0xff;
							nh = (nh + 1) % BUFF_SIZE;
							// Wakes a copier that may be waiting for a free slot.
							buff.notify();

							break;
						} else {
							startTimeoutControl(mSoTimeout);
							buff.wait();

							// A wake-up can come from close(), so this check must run before the
							// slot indices are trusted again.
							if (!mIsConnected || isClosed) {
								if (DEBUG_LOG) {
									RpmmsLog.w(TAG, "in HttpInputStream read(), about to throw IOException", 1);
								}

								throw new IOException(
										"not connected or http input stream is closed.");
							}

							// set by the timeout controller
							if (getSoTimeoutIndicator()) {
								setSoTimeoutIndicator(false);
								if (mUseOuterTimeout) {
									if (DEBUG_LOG) {
										RpmmsLog.e(TAG, "HttpInputStream.Read() outer-set time-out", 1);
									}

									throw new SocketTimeoutException(
											"read() timeout");
								} else {
									// indicate that this input stream is
									// closed
									isClosed = true;

									if (DEBUG_LOG) {
										RpmmsLog.e(TAG, "HttpInputStream.Read() default time-out", 1);
									}

									break;
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				if (DEBUG_LOG) {
					RpmmsLog.i(TAG, "HttpInputStream: read() exits as catch InterrupttedException!", 1);
				}
			}

			return c;
		}

		/**
		 * Returns as soon as any bytes are buffered, copying at most len and never waiting to fill
		 * the array. Example: 300 bytes held and len 1024 return 300. The blocking, timeout and
		 * interrupt handling match read(), except that expiry and interrupt return -1 directly.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (!mIsConnected) {
				throw new IOException(
						"in HttpInputStream read(byte b[], int off, int len), not connected");
			}

			if (isClosed) {
				throw new IOException("HttpInputStream is closed.");
			}

			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || len > b.length - off) {
				throw new IndexOutOfBoundsException();
			}

			if (len == 0) {
				return 0;
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "HttpInputStream.read(b, " + off + ", " + len
						+ ")", 1);
			}

			int c = 0;

			try {
				synchronized (buff) {
					while (true) {
						if (nh != ne) {
							stopTimeoutControl();

							int il = (ne - nh + BUFF_SIZE) % BUFF_SIZE;

							while (il > 0 && c < len) {
								b[off + c] = buff[nh];
								nh = (nh + 1) % BUFF_SIZE;
								--il;
								++c;
							}

							if (c == len) {
								buff.notify();
								break;
							} else {// il <= 0
								buff.notify();
								break;
							}
						} else {
							startTimeoutControl(mSoTimeout);
							buff.wait();

							if (!mIsConnected || isClosed) {
								if (DEBUG_LOG) {
									RpmmsLog.w(
											TAG,
											"in HttpInputStream read(byte[], int, int), about to throw IOException",
											1);
								}

								throw new IOException(
										"not connected or http input stream is closed.");
							}

							// set by the timeout controller
							if (getSoTimeoutIndicator()) {
								setSoTimeoutIndicator(false);
								if (mUseOuterTimeout) {
									if (DEBUG_LOG) {
										RpmmsLog.e(TAG, "HttpInputStream.Read(byte[], int, int) outer-set time-out", 1);
									}

									throw new SocketTimeoutException(
											"read(byte[], int, int) timeout");
								} else {
									// indicate that this input stream is
									// closed
									isClosed = true;

									if (DEBUG_LOG) {
										RpmmsLog.e(TAG, "HttpInputStream.Read(byte[], int, int) default time-out", 1);
									}

									return -1;
								}
							}

						}
					}
				}
			} catch (InterruptedException e) {
				if (DEBUG_LOG) {
					RpmmsLog.i(TAG,
							"HttpInputStream: read(byte b[], int off, int len) exits as catch InterrupttedException!", 1);
				}

				return -1;
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "read(byte[], int, int) return " + c, 1);
			}

			return (c);
		}
	}

	/**
	 * Batches caller writes in memory. Nothing reaches the server until flush() or until the
	 * 32768-byte buffer fills, and the server's acknowledged count decides how far each send has
	 * progressed.
	 */
	private class HttpOutputStream extends OutputStream {
		private static final int _MAX_HTTP_PACKET_LEN = 32768;
		private byte[] _buff;
		private int _len;
		private boolean _isClosed;

		public HttpOutputStream() {
			_buff = new byte[_MAX_HTTP_PACKET_LEN];
			_len = 0;
			_isClosed = false;
		}

		/**
		 * Adds the uplink bytes just acknowledged to the application flow gauge. When
		 * RpmmsApp.addCurrFlow reports an overflow the stream is closed, so later write and flush
		 * calls throw. Non-positive deltas are not counted, such as the -1 writeData passes after
		 * the server moved backwards.
		 */
		private void checkWriteOverflow(long delta) throws IOException {
			try {
				if (delta > 0) {
					boolean is_overflow = RpmmsApp.addCurrFlow(delta);

					if (is_overflow) {
						close();

						if (DEBUG_LOG) {
							RpmmsLog.d(TAG, "flow gauge overflow in http output stream", 1);
						}
					}
				}
			} catch (IOException e) {
				throw e;
			}
		}

		/**
		 * Asks the server, through infoAction, how many uplink bytes it holds after a write timed
		 * out. Each timeout-type failure is followed by a 5-minute sleep, including the fifth, and
		 * after five failures IOException is thrown. Other IOExceptions propagate at once. The map
		 * entry is removed so a later call cannot reuse a stale count, and -1 is returned when the
		 * reply had none.
		 */
		private long getInfoWriteBytes() throws IOException {
			boolean isSuccess = true;

			int retryCount = 0;

			do {
				++retryCount;

				try {
					infoAction();

					isSuccess = true;
				} catch (IOException e) {
					if ((e instanceof org.apache.http.NoHttpResponseException)
							|| e instanceof ConnectTimeoutException
							|| e instanceof SocketTimeoutException) {
						isSuccess = false;
					} else {
						throw e;
					}
				}

				if (!isSuccess) {
					try {
						// An interrupt only shortens the sleep; the retry loop still continues.
						Thread.sleep(5 * 60 * 1000);
					} catch (InterruptedException e) {
						if (DEBUG_LOG) {
							RpmmsLog.w(TAG,
									"callInfoMethod: thread was interrupted when sleeping", 1);
						}
					}

				} else {
					break;
				}

			} while (retryCount < 5);

			if (false == isSuccess) {
				throw new IOException(
						"infoAction: re-try 5 times every 5 minutes but still can't response");
			}

			long writeBytes = -1;

			if (mInfoMap != null && mInfoMap.containsKey(INFO_WRITE_BYTES)) {
				writeBytes = mInfoMap.remove(INFO_WRITE_BYTES);
			}

			return writeBytes;
		}

		/**
		 * Sends _buff[0.._len) by posting from index i with the current mSeqUp, then moves i by
		 * how far the server's returned count differs from mSeqUp. Example: mSeqUp 1000 and _len
		 * 500 with a reply of 1300 move i to 300. A reply of 900 moves i back by 100, and going
		 * below 0 throws because those bytes are gone. A reply equal to mSeqUp makes no progress
		 * and posts the same slice again.
		 */
		private void writeData() throws IOException {
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "writeData() with write-len ==  " + _len, 1);
			}

			int i = 0;
			long writeRetV;
			boolean isSuccess;
			int retryCount = 0;

			while (i < _len) {
				// _buff never holds more than 32768 bytes, so this is always the remainder _len -
				// i.
				int writeLen = Math.min(_len - i, _MAX_HTTP_PACKET_LEN);

				retryCount = 0;
				do {
					++retryCount;
					isSuccess = true;

					try {
						writeRetV = writeAction(_buff, i, writeLen, mSeqUp);
					} catch (IllegalArgumentException e) {
						// return directly on invalid arguments
						if (DEBUG_LOG) {
							RpmmsLog.e(TAG, "IllegalArgumentException caught when calling writeAction", 1);
						}

						return;

					} catch (IOException e) {
						if ((e instanceof org.apache.http.NoHttpResponseException)
								|| e instanceof ConnectTimeoutException
								|| e instanceof SocketTimeoutException) {
							isSuccess = false;
							writeRetV = -1;
						} else {
							throw e;
						}
					}

					// Only timeout-type failures fall back to an info query. writeAction can also
					// return -1 directly, for an unrecognised error code, and such attempts are
					// simply retried, up to three per slice.
					if (false == isSuccess) {
						try {
							writeRetV = getInfoWriteBytes();
						} catch (IOException e) {
							throw e;
						}
					}
				} while (-1 == writeRetV && retryCount < 3);

				if (-1 == writeRetV) {
					throw new IOException(
							"can't send data to sohp and try 3 times failed.");
				}

				long curUpFlow = -1;
				if (writeRetV > mSeqUp) {
					curUpFlow = writeRetV - mSeqUp;
					i += curUpFlow;
					mSeqUp = writeRetV;
				} else {
					i -= mSeqUp - writeRetV;
					if (i < 0) {
						throw new IOException("can't move back");
					}
					mSeqUp = writeRetV;
				}

				checkWriteOverflow(curUpFlow);
			}
		}

		/**
		 * Only marks the stream closed; buffered bytes are not sent.
		 */
		@Override
		public void close() throws IOException {
			_isClosed = true;
		}

		/**
		 * _len is cleared only after writeData returns. If sending throws, the buffered bytes stay
		 * and a later flush or write sends them again.
		 */
		@Override
		public void flush() throws IOException {
			if (!mIsConnected) {
				throw new IOException("output stream flush: not connected.");
			}

			if (_isClosed) {
				throw new IOException("http output stream is Closed.");
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "outputstream flush() called", 1);
			}

			if (0 == _len) {
				return;
			}

			try {
				writeData();
			} catch (IOException e) {
				throw e;
			}

			_len = 0;
		}

		@Override
		public void write(int oneByte) throws IOException {
			if (!mIsConnected) {
				throw new IOException("output stream write: not connected.");
			}

			if (_isClosed) {
				throw new IOException("http output stream is Closed.");
			}

			// The byte that makes the buffer exactly full triggers a send. If that send throws, _buff
			// stays full and the next write(int) sends it again before storing its byte.
			if (_len + 1 == _buff.length) {
				_buff[_len] = (byte) oneByte;
				++_len;

				try {
					writeData();
				} catch (IOException e) {
					throw e;
				}

				_len = 0;
			} else if (_len + 1 < _buff.length) {
				_buff[_len] = (byte) oneByte;
				++_len;
			} else {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "should not see this error information", 1);
				}

				// A failed send left the buffer full. It is sent again before the byte is stored.
				writeData();

				_len = 0;
				_buff[_len] = (byte) oneByte;
				++_len;
			}
		}

		/**
		 * Copies into the free buffer space, sends each time the buffer becomes exactly full, and
		 * leaves any remainder buffered until flush. Example: _len 30000 and len 5000 first copy
		 * 2768 bytes, which fill the buffer and are sent. The other 2232 bytes are then held with
		 * _len 2232.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (!mIsConnected) {
				throw new IOException("output stream write: not connected.");
			}

			if (_isClosed) {
				throw new IOException("http output stream is Closed.");
			}

			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || off > b.length || len < 0
					|| off + len > b.length || off + len < 0) {
				throw new IndexOutOfBoundsException();
			}

			if (len == 0) {
				return;
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "write(b" + ", " + off + ", " + len + " )", 1);
			}

			while (len > 0) {
				int enableBytes = Math.min(_buff.length - _len, len);
				System.arraycopy(b, off, _buff, _len, enableBytes);
				// A buffer left full by a failed send gives enableBytes 0 and still matches here,
				// so it is sent again before any new bytes are copied.
				if (_buff.length == _len + enableBytes) {
					_len += enableBytes;
				} else {
					_len += enableBytes;
					len -= enableBytes;

					// A partial fill means all remaining len was copied, so len is now 0 and off
					// need not advance.
					continue;
				}

				try {
					writeData();
				} catch (IOException e) {
					throw e;
				}

				_len = 0;
				off += enableBytes;
				len -= enableBytes;
			}

		}
	}

	/**
	 * Runs once per connection, since a second call finds mIsConnected already false. Clearing the
	 * flag first makes stream calls fail at once. closeRead sends the close request before
	 * shutting the downlink, because closeAction uses that client.
	 */
	public synchronized void close() throws IOException {
		if (mIsConnected) {
			mIsConnected = false;
		} else {
			return;
		}

		if (mHttpOutputStream != null) {
			try {
				mHttpOutputStream.close();
			} catch (IOException e) {

			}
			mHttpOutputStream = null;
		}
		closeUpLink();
		mSeqUp = -1;

		closeRead();
	}

	/**
	 * Sends action=close for the current connection id over the downlink. Success needs HTTP 200
	 * and either no rescode header or a rescode of 200, and only then is the id cleared. Every
	 * other outcome is only logged.
	 */
	protected synchronized void closeAction() throws IOException {

		if (mConnectionId != null) {
			String url = mSOHPSVRAddr + "/sohp?action=close&id="
					+ mConnectionId;

			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = execMethod(httpGet, mHttpClientDownLink);

			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();

				switch (responseCode) {
				case HttpStatus.SC_OK: {
					Header errHeader = response.getFirstHeader("rescode");

					if (errHeader != null) {
						int errorCode = Integer.valueOf(errHeader.getValue());

						if (200 == errorCode) {
							if (DEBUG_LOG) {
								RpmmsLog.i(TAG, "close connection SUCESS : "
										+ mConnectionId, 1);
							} else {
								RpmmsLog.log("close connection SUCESS : "
										+ mConnectionId);
							}

							mConnectionId = null;
						} else {
							if (DEBUG_LOG) {
								RpmmsLog.i(TAG,
										"close connection FAILED, error code: "
												+ errorCode, 1);
							} else {
								RpmmsLog.log("[ERROR] close connection FAILED, error code: "
										+ errorCode);
							}
						}
					} else {
						if (DEBUG_LOG) {
							RpmmsLog.i(TAG, "close connection SUCESS :"
									+ mConnectionId, 1);
						} else {
							RpmmsLog.log("close connection SUCESS : "
									+ mConnectionId);
						}

						mConnectionId = null;
					}
					break;
				}
				default: {
					if (DEBUG_LOG) {
						RpmmsLog.i(TAG, "close connection FAILED, error code: "
								+ responseCode, 1);
					} else {
						RpmmsLog.log("[ERROR] close connection FAILED, error code: "
								+ responseCode);
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * host and port name the remote endpoint the server should connect to, not the HTTP server
	 * itself. A non-negative timeout governs only the open request, and a negative one uses
	 * DEFAULT_TIMEOUT. If the server answers open with a non-200 status, connect returns normally
	 * with mIsConnected still false and no read thread started.
	 */
	public synchronized void connect(String host, int port, int timeout)
			throws IllegalArgumentException, IOException {
		if (TextUtils.isEmpty(host) || port < 0) {
			throw new IllegalArgumentException(
					"host address is empty or port is negativenegative");
		}

		if (mIsConnected) {
			throw new IOException("socket already connected");
		}

		// close() nulls these objects, so each one is rebuilt here before the socket can be
		// reopened.
		if (mHttpClientUpLink == null) {
			mHttpClientUpLink = buildHttpClient(true);
		}
		if (mHttpClientDownLink == null) {
			mHttpClientDownLink = buildHttpClient(true);
		}
		if (mHttpInputStream == null) {
			mHttpInputStream = new HttpInputStream();
		}
		if (mHttpOutputStream == null) {
			mHttpOutputStream = new HttpOutputStream();
		}

		mIp = host;
		mPort = port;

		HttpClient httpClient = mHttpClientDownLink;

		HttpParams params = httpClient.getParams();
		if (timeout >= 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		}

		openAction();

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "mIsConnected == " + mIsConnected, 1);
		} else {
			RpmmsLog.log("[HttpSocket] mIsConnected == " + mIsConnected);
		}

		// After a successful open the downlink goes back to the default timeouts, because its
		// later read requests are long polls.
		if (mIsConnected) {
			// reset timeouts to the default value
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);

			try {
				// A failure to start reading is only logged; connect still returns with the socket
				// marked connected.
				readAction();
			} catch (IOException e) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "IOException thrown from read action, message: "
							+ e.getMessage(), 1);
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when either argument is null or execute throws
	 * NullPointerException. IOExceptions from execute propagate to the caller.
	 */
	private HttpResponse execMethod(HttpUriRequest httpMethod,
			HttpClient httpClient) throws IOException {
		HttpResponse httpResponse = null;

		if (httpMethod != null && httpClient != null) {
			try {
				httpResponse = httpClient.execute(httpMethod);
			} catch (NullPointerException e22) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "[execMethod] NullPointerException", 1);
				}
			}
		} else {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "httpMethod or httpClient is null", 1);
			}
		}

		return httpResponse;
	}

	/**
	 * Copies a chunked body into the input buffer until its end, passing -1 to select the
	 * unbounded copy.
	 */
	private void getChunkData(InputStream httpIn)
			throws IOException, InterruptedException {
		if (null == httpIn) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "inputstream is null when getting data from chunk", 1);
			}

			return;
		}

		try {
			mHttpInputStream.write(httpIn, -1);
		} catch (InterruptedException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void setDataIndicator(boolean indicator) {
		synchronized (mIsGetData) {
			mIsGetData = indicator;
		}
	}

	private boolean getDataIndicator() {
		synchronized (mIsGetData) {
			return mIsGetData;
		}
	}

	private void setSoTimeoutIndicator(boolean indicator) {
		synchronized (mIsSoTimeout) {
			mIsSoTimeout = indicator;
		}
	}

	private boolean getSoTimeoutIndicator() {
		synchronized (mIsSoTimeout) {
			return mIsSoTimeout;
		}
	}

	/**
	 * Searches from the message's content element; see the element overload.
	 */
	private String getElemContent(Primitive result, String nodeName) {
		if (result == null || TextUtils.isEmpty(nodeName)) {
			return null;
		}

		PrimitiveElement element = result.getContentElement();

		return (getElemContent(element, nodeName));
	}

	/**
	 * Depth-first search in document order that tests the element itself before its children. It
	 * returns the contents of the first element whose tag matches exactly, or null when none does.
	 */
	private String getElemContent(PrimitiveElement element, String nodeName) {
		if (element == null || TextUtils.isEmpty(nodeName)) {
			return null;
		}

		if (element.getTagName().equals(nodeName)) {
			return element.getContents();
		} else {// not equals
			if (element.getChildCount() > 0) {
				String text;
				Iterator<PrimitiveElement> it = element.getChildren()
						.iterator();
				PrimitiveElement tmpElement;

				while (it.hasNext()) {
					tmpElement = it.next();
					text = getElemContent(tmpElement, nodeName);

					if (text != null) {
						return (text);
					}
				}
			}
		}

		return null;
	}

	/**
	 * get HttpResponse's content
	 * 
	 * @param response
	 * @return
	 */
	private InputStream getResponseContent(HttpResponse response) {
		if (response == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid input for getResponseInputStream", 1);
			}

			return null;
		}

		InputStream inputStream = null;

		try {
			inputStream = response.getEntity().getContent();
		} catch (IllegalStateException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"in handleNormal, IllegalStateException thrown when getting inputstream from response. HttpResponse missing.", 1);
			}
		} catch (IOException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"in handleNormal, IOException thrown when getting inputstream from response. HttpResponse missing.", 1);
			}
		}

		return inputStream;
	}

	/**
	 * Converts one hex digit to its value, for example 'B' to 11 and '7' to 7. Any other byte
	 * gives -1.
	 */
	private int getIntValue(byte b) {
		if (!isAscii(b)) {
			return (-1);
		}

		if ('0' <= b && b <= '9') {
			return (b - '0');
		} else if ('a' <= b && b <= 'f') {
			return (b - 'a' + 10);
		} else if ('A' <= b && b <= 'F') {
			return (b - 'A' + 10);
		}

		return -1;
	}

	/**
	 * Returns null when the parser cannot be created or the body fails to parse. IOExceptions from
	 * reading the stream propagate.
	 */
	private Primitive getPrimitive(InputStream in) throws IOException {
		if (mXmlParser == null) {
			try {
				mXmlParser = new XmlPrimitiveParser();
			} catch (SAXException e) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "failed to create xml parser", 1);
				}

				return null;
			}
		}

		Primitive result = null;

		try {
			result = mXmlParser.parse(in);
		} catch (IllegalStateException e) {

			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"IllegalStateException thrown when parsing info http response inputstream", 1);
			}

		} catch (ParserException e) {

			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"ParserException thrown when parsing info http response inputstream", 1);
			}

		}

		return result;
	}

	/**
	 * calculate and return return-seq from http response
	 * 
	 * @param writeResponse
	 * @return
	 * @throws IOException
	 */
	private long getReturnSeq(HttpResponse writeResponse) throws IOException {
		long returnSeq = -1;

		if (writeResponse == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid input for getReturnSeq", 1);
			}

			return returnSeq;
		}

		InputStream inputStream = null;
		try {
			inputStream = writeResponse.getEntity().getContent();
		} catch (IllegalStateException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"IllegalStateException thrown when create inputstream from write response", 1);
			}

			return returnSeq;
		} catch (IOException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"IOException thrown when create inputstream from write response", 1);
			}

			throw e;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[128];
		int validLen;
		while ((validLen = inputStream.read(buf, 0, 128)) > 0) {
			baos.write(buf, 0, validLen);
		}

		String returnValStr = baos.toString();

		try {
			returnSeq = Long.valueOf(returnValStr).longValue();
		} catch (NumberFormatException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "NumberFormatException thrown when try to get long value from: "
						+ returnValStr, 1);
			}

			return (-1);
		}

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "writeAction, returned seq == " + returnSeq, 1);
		}

		return returnSeq;
	}

	/**
	 * minSeq..maxSeq is the range of downlink bytes the server can still serve. If curSeq is below
	 * it the data is gone, and reading stops through closeRead. If it is above, mSeqDown is
	 * rewound to maxSeq and the overlap is dropped: curSeq 1000 with maxSeq 900 sets 100 bytes to
	 * skip. Negative values or an inverted range are ignored.
	 */
	private void handleInvalidReadSeq(long curSeq, long minSeq, long maxSeq) {
		if (curSeq < 0 || minSeq < 0 || maxSeq < 0 || minSeq > maxSeq) {
			return;
		}

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "curSeq == " + curSeq + ", minSeq == " + minSeq
					+ ", maxSeq == " + maxSeq, 1);
		}

		if (curSeq < minSeq) {
			closeRead();
		} else if (curSeq > maxSeq) {
			mReadByteToSkip = curSeq - maxSeq;

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "byte to skip is: " + mReadByteToSkip, 1);
			}

			setCurrentReadSeq(maxSeq);
		} else {
			if (DEBUG_LOG) {
				RpmmsLog.w(TAG, "handleInvalidReadSeq: minSeq <= curSeq && curSeq <= maxSeq", 1);
			}
		}
	}

	/**
	 * curSeq: used to judge the readByteToSkip; minSeq and maxSeq are
	 * extracted from the http-response's content ("minSeq~maxSeq")
	 * 
	 * @param curSeq
	 * @param response
	 */
	private void handleInvalidReadSeq(long curSeq, HttpResponse response) {

		if (response == null) {
			return;
		}

		if (curSeq < 0) {
			return;
		}

		InputStream inputStream = null;

		try {
			inputStream = response.getEntity().getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (inputStream == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "input-stream is null when get content from http-response", 1);
			}

			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[128];

		try {
			int validLen = 0;
			while ((validLen = inputStream.read(buf, 0, 128)) > 0) {
				baos.write(buf, 0, validLen);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		String seqMsg = baos.toString();

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "server returned seq: " + seqMsg, 1);
		}

		int index = seqMsg.indexOf("~");

		if (-1 == index) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "string got from http response doesn't contain character: ~", 1);
			}

			return;
		}

		String minSeqStr = seqMsg.substring(0, index).trim();
		String maxSeqStr = seqMsg.substring(index + 1, seqMsg.length());

		if (TextUtils.isEmpty(minSeqStr) || TextUtils.isEmpty(maxSeqStr)) {
			if (DEBUG_LOG) {
				RpmmsLog.w(TAG, "http response contain invalid seq range for read.", 1);
			}

			return;
		}

		long minSeq = Long.valueOf(minSeqStr).longValue();
		long maxSeq = Long.valueOf(maxSeqStr).longValue();

		handleInvalidReadSeq(curSeq, minSeq, maxSeq);
	}

	/**
	 * 
	 * @return -1 will be returned if the given argument is invalid or error
	 *         occurs, sequence number get from sohp otherwise
	 * @throws IOException
	 */
	private long handleWriteError(int errCode, HttpResponse response)
			throws IOException {
		if (errCode < 0 || response == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid input for handleWriteError", 1);
			}

			return (-1);
		}

		long retval = -1;

		switch (errCode) {
		case ERR_INVALID_SEQ: {
			// fetch seq from http response and return it to caller
			retval = getReturnSeq(response);
			break;
		}
		case ERR_CONNECTION_ID_NOT_EXIST: {
			throw new IOException("connection not exist.");
		}
		case ERR_SOCKET_CLOSED: {
			throw new IOException("socket closed");
		}
		case ERR_IO: {
			throw new IOException("exception occurs with error code : "
					+ errCode);
		}
		case ERR_UNKNOWN: {
			throw new IOException("exception occurs with error code : "
					+ errCode);
		}
		default: {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "[ERROR] error code for write: " + errCode, 1);
			} else {
				RpmmsLog.log("[ERROR] error code for write: " + errCode);
			}

			break;
		}
		}

		return retval;
	}

	/**
	 * @return seq number get from sohp
	 */
	private long handleWriteResponse(HttpResponse response) throws IOException {
		if (response == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid input for handleWriteResponse", 1);
			}

			return (-1);
		}

		long retVal = -1;

		String value;
		Header headerElem = response.getFirstHeader("content-type");
		if (headerElem != null) {
			value = headerElem.getValue();
		} else {
			value = null;
		}
		if (value != null && "vnd.wap.wml".equals(value)) {

			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "vnd.wap.wal page received", 1);
			}

			reBuildUpLink();
			return mSeqUp;
		}

		headerElem = response.getFirstHeader("rescode");
		if (headerElem != null) {
			int errCode = Integer.valueOf(headerElem.getValue()).intValue();

			if (HttpStatus.SC_OK == errCode) {// write success
				// return seq number
				retVal = getReturnSeq(response);
			} else {
				// error occurs
				retVal = handleWriteError(errCode, response);
			}
		} else {// no rescode found
			retVal = getReturnSeq(response);
		}

		return retVal;
	}

	/**
	 * Non-positive increments are ignored.
	 */
	private void increaseDownSeq(int inc) {
		if (inc > 0) {
			mSeqDown += inc;
		}
	}

	private void decreaseDownSeq(int dec) {
		if (dec > 0) {
			mSeqDown -= dec;
		}
	}

	/**
	 * True only for the characters 0-9, a-f and A-F, judged on the low 8 bits of c.
	 */
	private boolean isAscii(int c) {
		byte b = (byte) (c & 0xff);

		return ((('0' <= b && b <= '9') || ('a' <= b && b <= 'f') || ('A' <= b && b <= 'F')));
	}

	private boolean isCR(byte b) {
		return (b == (byte) '\r');
	}

	private boolean isLF(byte b) {
		return (b == (byte) '\n');
	}

	/**
	 * skip bytes up to and including the next CR-LF
	 */
	private void skipExtensionAndCRLF(boolean isCRFound, InputStream in)
			throws IOException {
		if (in == null) {
			return;
		}

		byte b;
		while ((b = (byte) in.read()) >= 0) {
			if (isCR(b)) {
				isCRFound = true;
				continue;
			}

			if (isLF(b) && isCRFound) {
				return;
			}

			isCRFound = false;
		}
	}

	/**
	 * Locks the socket so the swap cannot interleave with the other client-changing methods, which
	 * are synchronized on the same object.
	 */
	private void reBuildDownLink() {
		synchronized (this) {
			closeDownLink();

			mHttpClientDownLink = buildHttpClient(true);
		}

	}

	private void reBuildUpLink() {
		synchronized (this) {
			if (DEBUG_LOG) {
				RpmmsLog.w(TAG, "re-build up-httpLink", 1);
			}

			closeUpLink();

			mHttpClientUpLink = buildHttpClient(true);
		}
	}

	/**
	 * Shutting down the connection manager closes its pooled connections. The field is nulled so
	 * that connect knows to build a new client.
	 */
	private synchronized void closeDownLink() {
		if (mHttpClientDownLink != null) {
			mHttpClientDownLink.getConnectionManager().shutdown();
			mHttpClientDownLink = null;
		}
	}

	private synchronized void closeUpLink() {
		if (mHttpClientUpLink != null) {
			mHttpClientUpLink.getConnectionManager().shutdown();
			mHttpClientUpLink = null;
		}
	}

	/**
	 * Builds a client for HTTP/1.1 with expect-continue, UTF-8 content, no redirect following and
	 * best-match cookies. It registers only the plain http scheme on port 80 and uses a
	 * thread-safe connection manager. Every request goes through a default proxy whose host comes
	 * from Helpers.getFixedHost, on port 80. With useTimeout set, both timeouts are
	 * DEFAULT_TIMEOUT.
	 */
	private HttpClient buildHttpClient(boolean useTimeout) {
		BasicHttpParams params = new BasicHttpParams();
		if (useTimeout) {
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		}
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpClientParams.setRedirecting(params, false);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		HttpClient netConn = new DefaultHttpClient(conMgr, params);
		String proxyAddr = Helpers.getFixedHost("10.0.0.172");
		int proxyPort = 80;
		HttpHost proxy = new HttpHost(proxyAddr, proxyPort);
		netConn.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				proxy);

		netConn.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BEST_MATCH);

		return netConn;
	}

	/**
	 * Runs on the read thread and blocks while the input buffer is full. A chunked body is copied
	 * to its end, and a body with Content-Length is copied exactly that many bytes. A body with
	 * neither is dropped. Interruption and SocketTimeoutException are rethrown, other IOExceptions
	 * are only logged, and the body stream is always closed.
	 */
	protected void handleNormal(HttpResponse response)
			throws InterruptedException, SocketTimeoutException {
		if (response == null) {
			return;
		}

		InputStream inputStream = getResponseContent(response);

		if (inputStream == null) {
			return;
		}

		boolean isChunk = response.getEntity().isChunked();
		Header headerElem = response.getFirstHeader("Content-Length");

		if (mHttpInputStream == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "in handleNormal, httpInputStream is null", 1);
			}

			return;
		}

		try {
			if (isChunk) {
				getChunkData(inputStream);
			} else if (headerElem != null) {
				int contentLen = Integer.valueOf(headerElem.getValue())
						.intValue();
				mHttpInputStream.write(inputStream, contentLen);
			} else {
				// discard for now
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "not-chunk http response doesn't contain Content-Length header. Discard!", 1);
				}
			}
		} catch (InterruptedException e) {
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "in handleContent, InterruptedException thrown.", 1);
			}

			throw e;
		} catch (SocketTimeoutException e) {
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "in handleContent, SocketTimeoutException thrown.", 1);
			}

			throw e;
		} catch (IOException e) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"IOException thrown when reading bytes from InputStream. HttpResponse missing.", 1);
			}
		} finally {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				// do nothing
			}
		}
	}

	/**
	 * handle error codes returned by the read action
	 * 
	 * @param errCode
	 * @param response
	 */
	protected void handleReadError(int errCode, HttpResponse response,
			long curSeq) {
		if (errCode == HttpStatus.SC_OK || response == null || curSeq < 0) {
			return;
		}

		switch (errCode) {
		case ERR_INVALID_READ_SEQ: {
			if (!mUseOuterTimeout) {
				reSetTimeoutControl(mSoTimeout);
			}

			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "error: invalid seq.", 1);
			} else {
				RpmmsLog.log("[ERROR] in HttpSocket, invalid seq");
			}

			handleInvalidReadSeq(curSeq, response);

			break;
		}
		case ERR_CONNECTION_ID_NOT_EXIST: {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "error: connection id not exist.", 1);
			} else {
				RpmmsLog.log("[ERROR] in HttpSocket, connection id not exist.");
			}

			try {
				close();
			} catch (IOException ioe) {
				// do nothing
			}

			break;
		}
		default: {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"error code returned from read action, code: "
								+ errCode, 1);
			} else {
				RpmmsLog.log("error code returned from read action, code: "
						+ errCode);
			}

			break;
		}
		}
	}

	/**
	 * query the connection info and store it in the info map
	 * 
	 * @throws IOException
	 */
	protected void infoAction() throws IOException {
		if (!mIsConnected) {
			throw new IOException("infoAction: not connected");
		}

		String url = mSOHPSVRAddr + "/sohp?action=info&id="
				+ mConnectionId;

		HttpGet httpGet = new HttpGet(url);
		HttpResponse response;
		try {
			response = execMethod(httpGet, mHttpClientUpLink);
		} catch (IOException e) {
			throw e;
		}

		int responseCode = response.getStatusLine().getStatusCode();

		try {
		switch (responseCode) {
		case HttpStatus.SC_OK: {
			Primitive primitive;
			try {
				primitive = getPrimitive(response.getEntity().getContent());
			} catch (IOException e) {
				throw e;
			}

			// write info
			writeToInfoMap(primitive);

			break;
		}
		case ERR_CONNECTION_ID_NOT_EXIST: {
			throw new IOException("connection not exists.");
		}
		case ERR_SOCKET_CLOSED: {
			throw new IOException("socket closed");
		}
		case ERR_IO: {
			throw new IOException("exception occurs with error code: "
					+ responseCode);
		}
		case ERR_UNKNOWN: {
			throw new IOException("exception occurs with error code: "
					+ responseCode);
		}
		default: {

			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "infoAction: error occurs with error code: "
						+ responseCode, 1);
			}

			break;
		}
		}
		} finally {
			try {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} catch (IOException ioe) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG,
							"IOException thrown when consume info http response content", 1);
				}
			}
		}
	}

	/**
	 * Sends action=open for mIp:mPort over the downlink. On HTTP 200 the whole body, read as
	 * ASCII, becomes the connection id, and only then are the connected flag and both sequences
	 * set. A non-200 status consumes the body and returns without connecting, and a null response
	 * also returns.
	 */
	protected synchronized void openAction()
			throws IllegalArgumentException, IOException {
		if (TextUtils.isEmpty(mIp) || mPort < 0) {
			throw new IllegalArgumentException(
					"host address is empty or port is negativenegative");
		}
		// default: GET method
		HttpGet httpGet = new HttpGet(mSOHPSVRAddr
				+ "/sohp?action=open&host=" + mIp + ":" + mPort);
		httpGet.addHeader("Connection", "Keep-Alive");
		HttpResponse response;
		try {
			response = execMethod(httpGet, mHttpClientDownLink);
		} catch (IOException e) {
			throw e;
		}

		if (response == null) {
			return;
		}

		int responseCode = response.getStatusLine().getStatusCode();

		switch (responseCode) {
		case HttpStatus.SC_OK: {

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "in openAction, is chunked: "
						+ response.getEntity().isChunked(), 1);
			}

			try {
				InputStream in = response.getEntity().getContent();
				byte[] buf = new byte[128];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int validLen;
				while ((validLen = in.read(buf, 0, 128)) > 0) {
					baos.write(buf, 0, validLen);
				}
				mConnectionId = baos.toString("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "failed to encode as ascii", 1);
				}
				break;
			} catch (IOException e) {
				throw e;
			}

			// check for an error code returned in place of the connection id
			{
				String phrase = mConnectionId;
				int blankIndex = phrase.indexOf(" ");
				boolean isFailed = false;

				// Only a body containing a space is checked. A leading 5xx code such as "555
				// reject" is taken as a refusal, while an id like "abc123" is kept.
				if (-1 != blankIndex) {
					phrase = phrase.substring(0, blankIndex).trim();

					isFailed = phrase.matches("5\\d\\d");
				}

				if (isFailed) {
					if (DEBUG_LOG) {
						RpmmsLog.e(TAG, "error occurs when connect to server, error: "
								+ mConnectionId + ", server: "
								+ mIp + ":" + mPort, 1);
					}

					throw new IOException("Failed connect to server: " + mIp
							+ ":" + mPort);
				}
			}

			mIsConnected = true;
			mSeqUp = 0;
			mSeqDown = 0;
			mReadByteToSkip = 0;

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "connect SUCCESS, connection id == "
						+ mConnectionId, 1);
			}

			break;
		}
		default: {
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "failed to connect to sohp server. open response code is: "
						+ responseCode, 1);
			}

			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}

			break;
		}
		}
	}

	/**
	 * Returns the same ring-buffer stream on every call while connected; after close the call
	 * throws.
	 */
	public InputStream getInputStream() throws IOException {
		if (!mIsConnected) {
			throw new IOException("not connect");
		}

		return mHttpInputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (!mIsConnected) {
			throw new IOException("not connect");
		}

		return mHttpOutputStream;
	}

	/**
	 * Starts the read thread only if it is not already running. closeRead nulls mReadThread, so a
	 * reconnect creates a fresh thread instead of restarting a finished one.
	 */
	protected synchronized void readAction() throws IOException {
		if (!mIsConnected) {
			throw new IOException("not connect");
		}

		if (mReadStopped) {
			if (mReadThread == null) {
				mReadThread = new ReadThread("socket read thread");
			}

			mReadStopped = false;

			mReadThread.start();

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "[HttpSocket] read thread start", 1);
			} else {
				RpmmsLog.log("[HttpSocket] read thread start");
			}
		}
	}

	/**
	 * Long-polls the server for downlink data until mReadStopped is set.
	 */
	private class ReadThread extends Thread {
		ReadThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			int failCount = 0;
			HttpGet httpGet = new HttpGet();
			httpGet.addHeader("Connection", "Keep-Alive");
			HttpResponse response = null;

			// Each pass rebuilds the URL with the current mSeqDown, so after any failure the
			// server resends from the last stored byte. One HttpGet is reused with a new URI each
			// time.
			while (!mReadStopped) {
				String curUri = mSOHPSVRAddr + "/sohp?action=read&id="
						+ mConnectionId + "&seq=" + mSeqDown;

				httpGet.setURI(URI.create(curUri));

				response = null;

				try {
					response = execMethod(httpGet, mHttpClientDownLink);

					if (response != null) {
						int responseCode = response.getStatusLine()
								.getStatusCode();

						switch (responseCode) {
						case HttpStatus.SC_OK: {
							handleResponse(response);

							break;
						}
						default: {
							if (DEBUG_LOG) {
								RpmmsLog.e(TAG, "in ReadThread, response code is: " + responseCode, 1);
							} else {
								RpmmsLog.log(
										"[ERROR]HttpSocket, in ReadThread, response code is: "
												+ responseCode);
							}

							break;
						}
						}
					}
				} catch (InterruptedException interruptException) {
					if (DEBUG_LOG) {
						RpmmsLog.w(TAG, "Interrupted when waitting for interruptible IO.", 1);
					}
				} catch (ClientProtocolException e) {
					if (DEBUG_LOG) {
						RpmmsLog.e(TAG, "ClientProtocolException thrown!", 1);
					}
				} catch (IOException e) {

					// Timeout-type failures are expected on long polls and do not count. Any other
					// IOException counts, and every third one rebuilds the downlink client. Both
					// kinds pause 5 seconds before the next request.
					if ((e instanceof org.apache.http.NoHttpResponseException)
							|| e instanceof ConnectTimeoutException
							|| e instanceof SocketTimeoutException) {
						if (DEBUG_LOG) {
							RpmmsLog.e(TAG, "time-out exception is thrown when read", 1);
						}
					} else {
						if (DEBUG_LOG) {
							RpmmsLog.e(TAG, "IOException thrown when read", 1);
						}

						++failCount;

						if (failCount >= 3) {
							reBuildDownLink();
							if (DEBUG_LOG) {
								RpmmsLog.i(TAG, "re-build http down connection", 1);
							}

							failCount = 0;
						}
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException ie) {
						if (DEBUG_LOG) {
							RpmmsLog.w(TAG, "thread sleeping is interrupted", 1);
						}
					}
				} catch (Exception e) {
					if (DEBUG_LOG) {
						RpmmsLog.e(TAG, "read thread: Exception thrown! " + e.toString(), 1);
					}
					e.printStackTrace(System.out);
				} finally {
					// Consuming the entity releases the downlink connection for the next poll.
					if (response != null) {
						try {
							response.getEntity().consumeContent();
						} catch (IOException ioe) {
							if (DEBUG_LOG) {
								RpmmsLog.e(TAG,
										"IOException thrown when consume http response content", 1);
							}
						}
					}
				}
			}

			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "socket ReadThread exits!", 1);
			}

			return;
		}
	}

	/**
	 * caution that the function may block
	 * 
	 * @param response
	 * @throws InterruptedException
	 * @throws SocketTimeoutException
	 */
	private void handleResponse(HttpResponse response)
			throws InterruptedException, SocketTimeoutException {
		if (response == null) {
			return;
		}

		boolean isStop = false;

		// handle wap-wml type
		{
			Header headerElem = response.getFirstHeader("Content-Type");

			if (headerElem != null && headerElem.getValue().trim().contains("vnd.wap.wml")) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "vnd.wap.wml page received", 1);
				}

				reBuildDownLink();

				isStop = true;
			}
		}

		if (isStop) {
			return;
		}

		// handle heart beat
		{
			Header headerElem = response.getFirstHeader("mode");

			if (headerElem != null && headerElem.getValue().trim().contains("fake")) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG, "heart beat response received", 1);
				} else {
					RpmmsLog.log("heart beat response received");
				}

				consumeHeartBeatResponse(response);

				isStop = true;
			}
		}

		if (isStop) {
			return;
		}

		// handle other types of http response
		do {

			// get RESCODE
			Header headerElem = response.getFirstHeader("rescode");

			if (null != headerElem) {

				int errorCode;
				errorCode = Integer.valueOf(headerElem.getValue()).intValue();

				if (HttpStatus.SC_OK == errorCode) {// read fetch data
					handleNormal(response);
				} else {// error occurs
					handleReadError(errorCode, response, mSeqDown);
				}

				isStop = true;

			} else {// no rescode found
				if (DEBUG_LOG) {
					RpmmsLog.i(TAG, "rescode header is null", 1);
				}

				handleNormal(response);

				isStop = true;
			}

		} while (false);

		if (isStop) {
			return;
		}
	}

	/**
	 * Reads and discards up to Content-Length bytes of a heartbeat body, stopping earlier at end
	 * of stream. Each byte read pushes back the read deadline unless the caller set its own
	 * timeout. A reply without Content-Length is left unread.
	 */
	private void consumeHeartBeatResponse(HttpResponse response) {
		if (response == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid input for consumeHeartBeatResponse", 1);
			}

			return;
		}

		Header headerElem = response.getFirstHeader("Content-Length");
		if (headerElem == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG, "invalid heartBeat response, no content length header", 1);
			}

			return;
		}

		InputStream inputStream = getResponseContent(response);

		if (inputStream == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"in consumeHeartBeatResponse, failed to get inputstream from response", 1);
			}

			return;
		}

		int contentLen = Integer.valueOf(headerElem.getValue()).intValue();
		int readedLen = 0;
		int value;

		try {
			while ((value = inputStream.read()) >= 0) {
				++readedLen;

				if (!mUseOuterTimeout) {
					reSetTimeoutControl(mSoTimeout);
				}

				if (readedLen >= contentLen) {
					break;
				}

				if (DEBUG_LOG) {
					RpmmsLog.d(TAG, "received heart beat data from sohp", 1);
				}
			}
		} catch (IOException ioException) {
			if (DEBUG_LOG) {
				RpmmsLog.w(TAG,
						"IOException thrown when reading from heart-beat response", 1);
			}
		}
	}

	/**
	 * set user-set socket timeout
	 * 
	 * @throws SocketException
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		if (timeout < 0) {
			throw new SocketException("invalid timeout value");
		}

		if (timeout > 0) {
			mSoTimeout = timeout;
			mUseOuterTimeout = true;
		} else {
			mSoTimeout = MAX_WAIT_TIME;
		}
	}

	/**
	 * Posts dataToWrite[offset..offset+dataLen) with action=write, the connection id and writeSeq,
	 * and returns the sequence the server reports. Argument checks come before the connection
	 * check, so bad arguments throw IllegalArgumentException even when disconnected. An HTTP 200
	 * goes through handleWriteResponse, and other statuses go through handleWriteError.
	 */
	protected long writeAction(byte[] dataToWrite, int offset, int dataLen,
			long writeSeq) throws IllegalArgumentException, IOException {
		if (dataToWrite == null || offset < 0 || dataLen < 0
				|| offset + dataLen > dataToWrite.length || writeSeq < 0) {
			throw new IllegalArgumentException(
					"writeAction: input argument invalid.");
		}

		if (!mIsConnected) {
			throw new IOException("not connect");
		}

		String url = mSOHPSVRAddr + "/sohp?action=write&id="
				+ mConnectionId + "&seq=" + writeSeq;
		HttpPost httpPost = new HttpPost(url);

		// create request entity
		byte[] buff = new byte[dataLen];
		// The slice is copied so the entity holds exactly dataLen bytes, independent of the
		// caller's offset.
		System.arraycopy(dataToWrite, offset, buff, 0, dataLen);
		ByteArrayEntity httpEntity = new ByteArrayEntity(buff);
		httpPost.setEntity(httpEntity);

		HttpResponse writeResponse;

		try {
			writeResponse = execMethod(httpPost, mHttpClientUpLink);
		} catch (IOException e) {
			e.printStackTrace(System.out);
			throw e;
		}

		// consume request entity's content
		{
			httpEntity.consumeContent();
		}

		int responseCode = writeResponse.getStatusLine().getStatusCode();
		long writeSeqReturned;

		try {
			switch (responseCode) {
			case HttpStatus.SC_OK: {
				writeSeqReturned = handleWriteResponse(writeResponse);
				break;
			}
			default: {
				writeSeqReturned = handleWriteError(responseCode, writeResponse);
				break;
			}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				// Consuming the reply releases the uplink connection whether the handlers returned
				// or threw.
				writeResponse.getEntity().consumeContent();
			} catch (IOException ioe) {
				if (DEBUG_LOG) {
					RpmmsLog.e(TAG,
							"IOException thrown when consume write http response content", 1);
				}
			}
		}

		return writeSeqReturned;
	}

	/**
	 * Byte-at-a-time copy into the input buffer that honours mReadByteToSkip and advances mSeqDown
	 * only for stored bytes. It blocks in write(byte) while the buffer is full.
	 */
	private void readData(InputStream httpIn)
			throws IOException, InterruptedException {
		if (httpIn == null || mHttpInputStream == null) {
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"invalid input for readData or httpInputStream is null.", 1);
			}

			return;
		}

		int readV;

		while ((readV = httpIn.read()) >= 0) {

			{
				if (mReadByteToSkip > 0) {
					--mReadByteToSkip;
					continue;
				}
			}

			mHttpInputStream.write((byte) readV);
			increaseDownSeq(1);
		}

		if (DEBUG_LOG) {
			RpmmsLog.d(TAG, "readData exit!, last readValue == " + readV, 1);
		}
	}

	/**
	 * Runs once, guarded by mReadStopped; if the thread was never started it returns before
	 * sending close or shutting the downlink. Setting the flag and interrupting the thread end the
	 * poll loop. Closing the input stream wakes blocked readers, which then throw. The close
	 * request is sent before the downlink client it uses is shut down.
	 */
	private synchronized void closeRead() {

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "close Read", 1);
		} else {
			RpmmsLog.log("[HttpSocket], close Read");
		}

		if (mReadStopped) {
			return;
		} else {
			mReadStopped = true;
		}

		if (mReadThread != null) {
			mReadThread.interrupt();
			mReadThread = null;
		}

		stopTimeoutControl();

		if (mHttpInputStream != null) {
			try {
				mHttpInputStream.close();
			} catch (IOException ioe) {
				// do nothing
			}
			mHttpInputStream = null;
		}

		try {
			closeAction();
		} catch (IOException e) {
			// ignore
		}

		closeDownLink();

		mSeqDown = -1;
	}

	/**
	 * Stores each of the three counters that appears non-empty in the reply. Counters missing from
	 * this reply keep any earlier values, and the map is created on first use.
	 */
	private void writeToInfoMap(Primitive primitive) {
		if (primitive == null) {
			return;
		}

		if (mInfoMap == null) {
			mInfoMap = new HashMap<String, Long>(3);
		}

		// write bytes
		{
			String info = getElemContent(primitive, INFO_WRITE_BYTES);
			if (!TextUtils.isEmpty(info)) {
				mInfoMap.put(INFO_WRITE_BYTES, Long.valueOf(info));
			}
		}

		// read bytes from
		{
			String info = getElemContent(primitive, INFO_READ_BYTES_FROM);
			if (!TextUtils.isEmpty(info)) {
				mInfoMap.put(INFO_READ_BYTES_FROM, Long.valueOf(info));
			}
		}

		// read bytes to
		{
			String info = getElemContent(primitive, INFO_READ_BYTES_TO);
			if (!TextUtils.isEmpty(info)) {
				mInfoMap.put(INFO_READ_BYTES_TO, Long.valueOf(info));
			}
		}

		return;
	}

	/**
	 * start controller
	 */
	private void startTimeoutControl(int timeout) {
		if (null == mSoTimeoutController || timeout < 0) {
			return;
		}
		
		synchronized (mSoTimeoutController) {
			if (mIsStartTimeoutControl) {
				return;
			}
			
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "start timeout control", 1);
			}
			
			HeartbeatService heartbeatService = SystemService.getDefault().getHeartbeatService();
			
			if (null != heartbeatService) {
				heartbeatService.startHeartbeat(mSoTimeoutController, timeout);
				
				mIsStartTimeoutControl = true;
			}
		}
	}

	/**
	 * postpone the running controller
	 */
	private void reSetTimeoutControl(int timeout) {
		if (timeout < 0) {
			return;
		}
		
		synchronized (mSoTimeoutController) {
			if (!mIsStartTimeoutControl) {
				return;
			}
			
			if (DEBUG_LOG) {
				RpmmsLog.e(TAG,
						"postpone timeout controller, threadName == " + Thread.currentThread().getName() + ", thread.toString: " + Thread.currentThread().toString(), 1);
			}

			HeartbeatService heartbeatService = SystemService.getDefault()
					.getHeartbeatService();
			if (null != heartbeatService) {
				heartbeatService.startHeartbeat(mSoTimeoutController, timeout);
			}
		}

	}

	/**
	 * stop controller
	 */
	private void stopTimeoutControl() {
		if (null == mSoTimeoutController) {
			return;
		}

		synchronized (mSoTimeoutController) {
			if (!mIsStartTimeoutControl) {
				return;
			}
			
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "stop timeout control", 1);
			}

			HeartbeatService heartbeatService = SystemService.getDefault()
					.getHeartbeatService();
			if (null != heartbeatService) {
				heartbeatService.stopHeartbeat(mSoTimeoutController);
				
				mIsStartTimeoutControl = false;
			}
		}

	}

	/**
	 * set the current read sequence if it is not negative
	 */
	private void setCurrentReadSeq(long curSeq) {
		// Used by handleInvalidReadSeq to rewind mSeqDown to the server's maxSeq.
		if (curSeq >= 0) {
			mSeqDown = curSeq;
		}
	}

}
