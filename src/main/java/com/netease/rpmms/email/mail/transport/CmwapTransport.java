/*
 * Carries length-prefixed XML primitives over an HttpSocket connection to a server whose host and
 * port setUri picks, using the push or command endpoint according to the type string given at
 * construction. open wraps the socket in 1024-byte buffered streams. transportLogin opens the
 * connection if needed and runs a fixed request/response login sequence, which may install RC4
 * engines on both streams partway through; it then sets the login flag. Every send goes through
 * SendBytes, which writes a 4-byte big-endian length and then the payload. Reads take the 4-byte
 * header first and wrap the body in a FixedLengthInputStream, which is then parsed as XML,
 * returned raw, or inflated. Most I/O failures call close, which also clears the login and RC4
 * state, so the next send logs in again.
 */
package com.netease.rpmms.email.mail.transport;

import android.content.Context;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.FixedLengthInputStream;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Transport;
import com.netease.rpmms.email.mail.store.NMMPStore;
import com.netease.rpmms.email.xml.ParserException;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.email.xml.XmlPrimitiveParser;
import com.netease.rpmms.im.service.HttpSocket;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.util.Helpers;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

import org.xml.sax.SAXException;

/**
 * 通过HttpSocket与NMMP服务器通信的Transport，每个数据包前带4字节长度；
 * 登录握手后输入输出流使用RC4加密。
 */
public class CmwapTransport implements Transport
{
    private final static String TAG = "CmwapTransport";
    private final static boolean DEBUG_LOG = false;

    /**
     * 是否支持RC4加密
     */
    public final static boolean SUPPORT_RC4 = true;

    /**
     * 登录应答中返回的cid
     */
    private static String m_cid = "";

    private String mDebugLabel;
    /**
     * Holds the same string as the debug label; "NMMP_PUSH" selects the push server in setUri and
     * makes some read timeouts and parse errors non-fatal.
     */
    private String mType;
    private HttpSocket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private String mHost;
    private int mPort;
    /**
     * User info from the URI, split at the first ':'; element 0 has "@" and a host appended in
     * setUri.
     */
    private String[] mUserInfoParts;
    /**
     * Compared against 1 by canTrySslSecurity and against 2 by canTryTlsSecurity; only setSecurity
     * assigns it.
     */
    private int mConnectionSecurity;
    private boolean mTrustCertificates;
    private String mUsername;
    private String mPassword;

    /**
     * 登录标志
     */
    private boolean mLoginStatus = false;

    /**
     * RC4 engin, 用于对有效负载进行加密
     */
    private RC4Engine mRc4InEngine;

    /**
     * Created lazily by setRC4Key and cleared by close, like mRc4InEngine.
     */
    private RC4Engine mRc4OutEngine;

    /**
     * RC4握手成功标志，在setRC4Key中设置
     */
    private boolean mIsShakeHand = false;

    /** 用户各信息 */
    private String mUserAccount;// 用户通行证

    /**
     * Used for the server-info lookup, the account number and the device details sent during
     * login.
     */
    private Context mContext;

    /**
     * The debug label doubles as the type, so a label of "NMMP_PUSH" gives push behaviour
     * everywhere mType is checked.
     */
    public CmwapTransport(String debugLabel, Context context)
    {
        mDebugLabel = debugLabel;
        mType = debugLabel;
        mContext = context;
        this.mRc4InEngine = null;
        this.mRc4OutEngine = null;
        this.mIsShakeHand = false;
    }

    // 获取收到的字节总数
    private int getPacketSize(byte[] head) {
        // Combines the four header bytes big-endian, and each mask removes the sign extension of a
        // negative byte. Example: {0x00,0x00,0x01,0x2C} gives 256 + 44 = 300. A first byte of 0x80
        // or more gives a negative int, which getPrimitive rejects.
        int totalcount = 0;
        totalcount += (head[0] << 24) & 0xFF000000;
        totalcount += (head[1] << 16) & 0xFF0000;
        totalcount += (head[2] << 8) & 0xFF00;
        totalcount += head[3] & 0xFF;
        return totalcount;
    }

    /**
     * Null or empty data sends nothing. If the connection is not open, mOut is null, and the
     * resulting exception is reported as an IOException after close.
     */
    public void SendBytes(byte[] data) throws IOException {
        if (null == data || data.length <= 0)
            return;

        if (mIsShakeHand) {

        }
        /*
         * 先写4个字节的长度信息，后写实际的消息字节序列
         */
        int thislen = data.length;
        // Big-endian length, the same layout getPacketSize reads back. For example, 300 becomes 00
        // 00 01 2C.
        byte[] lensByte = new byte[4];
        lensByte[0] = (byte) ((thislen & 0xFF000000) >> 24);
        lensByte[1] = (byte) ((thislen & 0x00FF0000) >> 16);
        lensByte[2] = (byte) ((thislen & 0x0000FF00) >> 8);
        lensByte[3] = (byte) (thislen & 0x000000FF);

        try {
            OutputStream os = getOutputStream();
            os.write(lensByte);
            os.write(data);
            // mOut buffers up to 1024 bytes, so the flush is what puts the whole frame on the
            // wire.
            os.flush();
        } catch (IOException e) {
            RpmmsLog.e(TAG, "SendBytes IOException", 4369);
            // Closing also resets login and RC4 state, so the next transportLogin starts a full
            // new session.
            close();
            // An IOException whose message equals the flow-gauge marker is rethrown as
            // FlowGuageException so callers can tell it apart. Any other IOException becomes a
            // generic one.
            if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                FlowGuageException.throwOverFlowException();
            } else {
                throw new IOException("CmwapTransport SendBytes IOException");
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            RpmmsLog.e(TAG, "SendBytes Exception", 4369);
            throw new IOException("CmwapTransport SendBytes Exception");
        }
    }

    /**
     * Logs in first, which does nothing when already logged in, then sends the UTF-8 bytes of the
     * primitive's text as one frame. SendString below works the same way for a plain string.
     */
    public void SendPrimitive(Primitive prim) throws IOException, MessagingException {
        if (null == prim)
            return;

        transportLogin();

        try {
            SendBytes(prim.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    public void SendString(String str) throws IOException, MessagingException {
        if (null == str)
            return;

        transportLogin();
        try {
            SendBytes(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean canTrustAllCertificates() {
        return mTrustCertificates;
    }

    public boolean canTrySslSecurity() {
        return mConnectionSecurity == 1;
    }

    public boolean canTryTlsSecurity() {
        return mConnectionSecurity == 2;
    }

    /**
     * Closes each stream and the socket in its own try block, so a failure on one still lets the
     * others close.
     */
    public void close() {
        try
        {
            if (mIn != null)
            {
                mIn.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            if (mOut != null)
            {
                mOut.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            RpmmsLog.e(TAG, "close exception" + e.toString(), 4369);

        }
        
        // Nulling all three makes isOpen return false, so transportLogin reopens the connection.
        mIn = null;
        mOut = null;
        mSocket = null;

        // A new connection is unauthenticated and unencrypted, so the login flag and both RC4
        // engines must be reset with it.
        mLoginStatus = false;
        this.mRc4InEngine = null;
        this.mRc4OutEngine = null;
        this.mIsShakeHand = false;
    }

    /**
     * Reads one header and returns a stream limited to that many bytes of mIn. The caller must
     * consume the whole body before the next header read, because that read starts wherever mIn is
     * positioned.
     */
    public FixedLengthInputStream getFixedLengthInputStream() throws IOException {
        InputStream in = null;
        byte[] head = new byte[4];

        try {
            in = mIn;
            new DataInputStream(in).readFully(head, 0, 4);
        } catch (SocketTimeoutException e1) {
            // On the push connection a header-read timeout means no data yet, so null is returned
            // and the connection is kept. Other types close and throw.
            if (mType.equals("NMMP_PUSH")) {
                return null;
            } else {
                e1.printStackTrace();
                close();
                throw new IOException("CmwapTransport getFixedLengthInputStream SocketTimeoutException");
            }
        }
        // Unlike getPrimitive, this size is not range-checked.
        int totalcount = getPacketSize(head);
        return new FixedLengthInputStream(in, totalcount);
    }

    public String getHost() {
        return mHost;
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public boolean getLoginStatus() {
        return mLoginStatus;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Reads one frame and parses its body into a Primitive. Every failure closes the connection
     * and throws, except a parse error on the push connection.
     */
    public Primitive getPrimitive() throws IOException {
        Primitive prim = null;
        InputStream in = null;
        int totalcount = 0;
        byte[] head = new byte[4];

        try {
            in = mIn;
            new DataInputStream(in).readFully(head, 0, 4);
        } catch (SocketTimeoutException e2) {
            e2.printStackTrace();
            close();
            RpmmsLog.e(TAG, "getPrimitive SocketTimeoutException", 4369);
            throw new IOException("CmwapTransport getPrimitive SocketTimeoutException");
        } catch (IOException e) {
            close();
            RpmmsLog.e(TAG, "getPrimitive IOException", 4369);
            if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                FlowGuageException.throwOverFlowException();
            } else {
                throw new IOException("CmwapTransport getPrimitive IOException");
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            RpmmsLog.e(TAG, "getPrimitive Exception", 4369);
            throw new IOException("CmwapTransport getPrimitive IOException");
        }
        // Besides the 128K limit (131072 bytes), a header whose first byte is 0x80 or above yields
        // a negative count and fails this check.
        totalcount = getPacketSize(head);
        // 包的大小应在0-128K之间,如果不是说明网络出现了问题,服务器返回错误
        if (totalcount < 0 || totalcount > 128 * 1024) { 
            RpmmsLog.e(TAG, "getPrimitive totalcount: " + totalcount, 4369);
            RpmmsLog.e(TAG, "getPrimitive 网络出错或服务器出错.数据包少于0或,大小超出128K. !", 4369);
            throw new IOException("CmwapTransport getPacketSize IOException");
        }

        // Limiting the stream to the frame body keeps the parser from reading into the next frame.
        FixedLengthInputStream inputStream = new FixedLengthInputStream(in, totalcount);

        XmlPrimitiveParser mPrimParser = null;
        try {
            mPrimParser = new XmlPrimitiveParser();
        } catch (SAXException e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitive SAXException", 4369);
            close();
            throw new IOException("CmwapTransport getPrimitive SAXException");
        }

        try {
            prim = mPrimParser.parse(inputStream);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            close();
            RpmmsLog.e(TAG, "getPrimitive parse SocketTimeoutException", 4369);
            throw new IOException("CmwapTransport getPrimitive parse SocketTimeoutException");
        } catch (IOException e) {
            RpmmsLog.e(TAG, "getPrimitive parse IOException", 4369);
            close();
            if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                FlowGuageException.throwOverFlowException();
            } else {
                throw new IOException("CmwapTransport getPrimitive parse IOException");
            }
        } catch (ParserException e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitive ParserException", 4369);
            if (!mType.equals("NMMP_PUSH")) {
                close();
                throw new IOException("CmwapTransport getPrimitive ParserException");
            }
            RpmmsLog.e(TAG, "getPrimitive NMMPTYPE_PUSH ParserException", 4369);
            // For push, the rest of the frame body is drained so the next header read stays
            // aligned, and prim stays null. Only the connection survives a bad frame.
            byte[] skipBuf = new byte[1024];
            while (inputStream.read(skipBuf, 0, skipBuf.length) != -1) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitive Exception", 4369);
            close();
            throw new IOException("CmwapTransport getPrimitive Exception");
        }
        // Null here means a push frame that failed to parse, or a null result from the parser.
        return prim;
    }

    public int getSecurity() {
        return mConnectionSecurity;
    }

    public String getType() {
        return mType;
    }

    /**
     * Reads one frame, inflates its body with InflaterInputStream, and collects the decompressed
     * bytes in memory. It then returns a stream over that copy whose length is the decompressed
     * size. The returned stream no longer depends on the socket.
     */
    public FixedLengthInputStream getUncompressFixedLengthInputStream() throws IOException {
        FixedLengthInputStream inputStream = null;
        InflaterInputStream zipinput = null;
        InputStream in = null;
        int totalcount = 0;
        byte[] head = new byte[4];
        ByteArrayOutputStream out = null;
        ByteArrayInputStream bis = null;
        try {
            in = mIn;
            new DataInputStream(in).readFully(head, 0, 4);
            totalcount = getPacketSize(head);
            inputStream = new FixedLengthInputStream(in, totalcount);
            zipinput = new InflaterInputStream(inputStream);
            out = new ByteArrayOutputStream();
            // Inflated output is copied in 8 KiB chunks until the inflater reports end of stream.
            final int BUFF_SIZE = 8 * 1024;
            final byte[] buffer = new byte[BUFF_SIZE];
            while (true) {
                int byteread = zipinput.read(buffer);
                // 流结束
                if (-1 == byteread) {
                    break;
                }
                out.write(buffer, 0, byteread);
            }
            out.flush();
            bis = new ByteArrayInputStream(out.toByteArray());
            return new FixedLengthInputStream(bis, out.size());
        } catch (SocketTimeoutException e1) {
            if (mType.equals("NMMP_PUSH")) {
                return null;
            } else {
                e1.printStackTrace();
                close();
                throw new IOException("CmwapTransport getFixedLengthInputStream SocketTimeoutException");
            }
        } catch (IOException e) {
            // Logs the compressed frame length together with how many bytes were inflated before
            // the failure.
            RpmmsLog.e(TAG, "getUncompressFixedLengthInputStream error. total len:" + totalcount + " unzip len:" + (out != null ? out.size() : 0), 4369);
            e.printStackTrace();
            close();
            // throwOverFlowException always throws, so the generic IOException below is reached
            // only for other errors.
            if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                FlowGuageException.throwOverFlowException();
            }
            throw new IOException("CmwapTransport getUncompressFixedLengthInputStream IOException");
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != zipinput) {
                zipinput.close();
            }
            if (null != out) {
                out.close();
            }
            if (null != bis) {
                bis.close();
            }
        }
    }

    public String getUserAccount() {
        return mUserAccount;
    }

    public String[] getUserInfoParts() {
        return mUserInfoParts;
    }

    public String getUserName() {
        return mUsername;
    }

    /**
     * open sets all three and close clears all three together.
     */
    public boolean isOpen() {
        return mIn != null && mOut != null && mSocket != null;
    }

    /**
     * Copies connection settings and credentials only. The copy starts with no socket, no streams,
     * no login and no RC4 keys. Cloning the user-info array keeps later edits to one instance out
     * of the other.
     */
    public Transport newInstanceWithConfiguration() {
        CmwapTransport cmwapTransport = new CmwapTransport(mDebugLabel, mContext);
        cmwapTransport.mDebugLabel = mDebugLabel;
        cmwapTransport.mHost = mHost;
        cmwapTransport.mPort = mPort;
        if (mUserInfoParts != null) {
            cmwapTransport.mUserInfoParts = mUserInfoParts.clone();
        }
        cmwapTransport.mConnectionSecurity = mConnectionSecurity;
        cmwapTransport.mTrustCertificates = mTrustCertificates;
        cmwapTransport.mUsername = mUsername;
        cmwapTransport.mPassword = mPassword;
        return (Transport) cmwapTransport;
    }

    /**
     * Each call creates a new HttpSocket and new buffered streams. The RC4 engines are attached to
     * these streams later by setRC4Key.
     */
    public void open() throws MessagingException, CertificateValidationException {

        try {
            mSocket = new HttpSocket();

            mSocket.connect(getHost(), getPort(), 0);

            mIn = new MailBufferedInputStream(mSocket.getInputStream(), 1024);
            mOut = new MailBufferedOutputStream(mSocket.getOutputStream(), 1024);
            // A fresh connection has not been authenticated, so the next transportLogin runs the
            // full sequence.
            mLoginStatus = false;

        } catch (SSLException e) {
        } catch (IOException ioe) {
            // An IOException while connecting is reported as a MessagingException with code 1.
            throw new MessagingException(1, ioe.toString());
        }
    }

    /**
     * Reads byte by byte, maps each byte to a char with value 0-255, and drops every '\r'. It
     * returns at '\n' without including it, and at end of stream returns whatever was collected,
     * possibly empty. Example: "AB\r\nC" yields "AB", then "C".
     */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream in = getInputStream();
        int b;
        while ((b = in.read()) != -1) {
            char c = (char) b;
            if (c == '\r') {
                continue;
            } else {
                if (c != '\n') {
                    sb.append(c);
                } else {
                    return sb.toString();
                }
            }
        }
        return sb.toString();
    }

    public void reopenTls() throws MessagingException {

    }

    /**
     * Setting false makes the next transportLogin run the full login sequence on the current
     * connection.
     */
    public void setLoginStatus(boolean newstaus) {
        mLoginStatus = newstaus;
    }

    /**
     * 去掉前导的0字节后作为RC4密钥，为输入输出流设置RC4引擎并标记握手成功。
     */
    public void setRC4Key(byte[] b) {
        // Leading zero bytes are stripped before the rest is used as the key, so {0,0,5,7} gives
        // the key {5,7}. Both casts require the streams created by open, so this must run after
        // open.
        if (null != b) {
            byte[] key = null;
            int start = 0;
            System.currentTimeMillis();
            for (start = 0; start < b.length; start++) {
                if (b[start] != 0) {
                    key = new byte[b.length - start];
                    System.arraycopy(b, start, key, 0, b.length - start);
                    break;
                }
            }
            if (null != key) {
                // Both directions get their own engine initialised from the same key, so each
                // keystream advances independently with the bytes it processes.
                KeyParameter p = new KeyParameter(key);
                if (null == mRc4InEngine) {
                    this.mRc4InEngine = new RC4Engine();
                }
                this.mRc4InEngine.init(true, p);
                ((MailBufferedInputStream)this.mIn).setRC4Engine(this.mRc4InEngine);

                if (null == mRc4OutEngine) {
                    this.mRc4OutEngine = new RC4Engine();
                }
                this.mRc4OutEngine.init(true, p);
                ((MailBufferedOutputStream)this.mOut).setRC4Engine(this.mRc4OutEngine);

                // Set only after both engines are attached; close clears it.
                this.mIsShakeHand = true;
            }
        }
    }

    /**
     * Only stores the values; open does not read them.
     */
    public void setSecurity(int connectionSecurity, boolean trustAllCertificates) {
        mConnectionSecurity = connectionSecurity;
        mTrustCertificates = trustAllCertificates;
    }

    public void setSoTimeout(int timeoutMilliseconds) throws SocketException {
    }

    /**
     * The split at the first ':' lets a password contain colons. Example: user info "bob:pa:ss"
     * with host h gives the username "bob@h" and the password "pa:ss". The URI host only forms the
     * username; the server address comes from Helpers.
     */
    public void setUri(URI uri, int defaultPort) {
        String mTrustedHost = uri.getHost();
        if (uri.getUserInfo() != null) {
            mUserInfoParts = uri.getUserInfo().split(":", 2);
            if (mTrustedHost != null) {
                mUserInfoParts[0] = (mUserInfoParts[0] + "@" + mTrustedHost);
            } else {
                mUserInfoParts[0] = (mUserInfoParts[0] + "@163.com");
            }
            mUsername = mUserInfoParts[0];
            if (mUserInfoParts.length > 1) {
                mPassword = mUserInfoParts[1];
            }
        }
        
        // Server info is fetched once, or again when no command address is known. The username
        // passed in is null if the URI had no user info.
        if (!Helpers.hasGotServerInfo() || Helpers.getNmmpCmdAddress() == null) {
            Helpers.doGetServerInfo(mContext, mUsername);
        }
        
        // 根据类型选择服务器地址和端口
        if (mType.equals("NMMP_PUSH")) {
            // Push endpoint: uses the fetched address or the getFixedHost fallback. The port falls
            // back to 41000 when it is absent or not numeric.
            if (Helpers.getNmmpPushAddress() != null) {
                mHost = Helpers.getNmmpPushAddress();
            } else {
                mHost = Helpers.getFixedHost("203.0.113.10"); // HERE IS THE SERVER
                                                   // ADDRESS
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
            // Command endpoint: the same fallback scheme, with port 40004.
            if (Helpers.getNmmpCmdAddress() != null) {
                mHost = Helpers.getNmmpCmdAddress();
            } else {
                mHost = Helpers.getFixedHost("203.0.113.11"); // HERE IS THE SERVER
                                                   // ADDRESS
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

    public void setUserAccount(String account) {
        mUserAccount = account;
    }

    /**
     * Without credentials it returns silently, without opening anything. Any step that fails
     * throws and leaves the login flag false, so the next call repeats the whole sequence.
     */
    public void transportLogin() throws IOException, MessagingException {
        /** 登陆步骤：login-stream、安全密钥交换、发送手机信息、登录认证 */
        if (getUserName() == null || getPassword() == null) {
            RpmmsLog.e(TAG, "Username or  Password is null", 4369);
            return;
        }
        if (!isOpen()) {
            open();
        }

        if(getLoginStatus() == false)
        {
            // 登录长连接
            String mEmail = AccountConfigEx.getAccountNumber(mContext);
            Primitive loginStreamCmd = NMMPStore.getLoginStreamCmd(true, mEmail);
            String strLogin = loginStreamCmd.toString();
            // Cuts the text at the first "/>" and appends ">", so a self-closing "<a x='1'/>" is
            // sent as "<a x='1'>". The command text must contain "/>", or substring throws.
            String strLogin1 = strLogin.substring(0, strLogin.indexOf("/>")) + ">";
            // Sent through SendBytes rather than SendString, because SendString would call
            // transportLogin again.
            SendBytes(strLogin1.getBytes("UTF-8"));

            Primitive prim = getPrimitive();
            if (prim == null) {
                RpmmsLog.e(TAG, "transportLogin Login response is null", 4369);
                throw new IOException("Login in error");
            }
            String inputTag = prim.getContentElement().getTagName();
            if (inputTag == null) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            if (inputTag.equals(NMMPStore.getNmmpWord("error"))) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            // This second response is only checked for null; its content is not inspected.
            prim = getPrimitive();
            if (prim == null) {
                throw new IOException("Login in error");
            }

            /* 握手过程 */
            SendBytes(NMMPStore.getSecurityCmd().toString().getBytes("UTF-8"));

            prim = getPrimitive();
            if (prim == null) {
                RpmmsLog.e(TAG, "transportLogin Security response is null", 4369);
                throw new IOException("Security error");
            }
            inputTag = prim.getContentElement().getTagName();
            if (inputTag == null) {
                RpmmsLog.e(TAG, "transportLogin Security response is error", 4369);
                throw new MessagingException(prim.toString());
            }
            if (inputTag.equals(NMMPStore.getNmmpWord("error"))) {
                RpmmsLog.e(TAG, "transportLogin Security response is error", 4369);
                throw new MessagingException(prim.toString());
            }
            // A non-empty "sk" attribute is decrypted by the application's RSA_Process and
            // installed as the RC4 key. From then on, all traffic in both directions passes
            // through the RC4 engines.
            if (prim.getAttributes() != null) {
                String rc4Key = prim.getAttributes().get("sk");
                if (rc4Key != null && rc4Key.equals("") == false) {
                    if (SUPPORT_RC4) {
                        // 用RSA解出RC4密钥
                        RpmmsApp app = RpmmsApp.getApplication(mContext);
                        if (app != null) {
                            setRC4Key(app.RSA_Process(rc4Key));
                        }
                    }
                }
            }
            /* 发送手机硬件信息 暂不接收回应数据 */
            String imei = Helpers.getPhoneIMEI(mContext);
            String swVersion = Helpers.getSwVersion(mContext);
            Primitive phoneinfo = NMMPStore.getPhoneInformation(mEmail, imei, swVersion);
            // No reply is read for the phone information; the next read waits for the
            // authentication response.
            SendBytes(phoneinfo.toString().getBytes("UTF-8"));

            /* 登陆验证信息 */
            Primitive loginAuthCmd = NMMPStore.getRc4LoginAuthCmd(getUserName(), getPassword(), mEmail);
            SendBytes(loginAuthCmd.toString().getBytes("UTF-8"));
            prim = getPrimitive();
            if (prim == null) {
                throw new IOException("Authentication error");
            }
            String checktag = prim.getContentElement().getTagName();
            if (checktag == null) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            if (checktag.equals(NMMPStore.getNmmpWord("error"))) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            checktag = prim.getContentElement().getTagName();
            if (checktag == null) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            if (checktag.equals(NMMPStore.getNmmpWord("error"))) {
                RpmmsLog.e(TAG, "transportLogin Login response prim is error", 4369);
                throw new MessagingException(prim.toString());
            }
            // The cid is stored in a static field shared by all instances. A missing or empty cid
            // keeps the previous value.
            if (prim.getAttributes() != null) {
                String cid = prim.getAttributes().get("cid");
                if (cid != null && cid.equals("") == false) {
                    m_cid = cid;
                }
            }
            /** 以上登陆过程完成，从登陆返回消息中取用户帐号 */
            PrimitiveElement user = prim.getElement(NMMPStore.getNmmpWord("user"));
            if (user != null) {
                mUserAccount = user.getContents();
            }
            // Set only after every step has succeeded.
            mLoginStatus = true;
        }
    }

    /**
     * Writes raw text and CRLF with no length prefix, unlike SendBytes. getBytes uses the platform
     * default charset.
     */
    public void writeLine(String str, String extension) throws IOException {
        OutputStream out = getOutputStream();
        out.write(str.getBytes());
        out.write('\r');
        out.write('\n');
        out.flush();
    }

}
