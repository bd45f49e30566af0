package com.netease.rpmms.email.mail;

import com.netease.rpmms.email.FixedLengthInputStream;
import com.netease.rpmms.email.xml.Primitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;

/**
 * A framed connection to the NMMP server: every packet is a 4-byte big-endian length and the
 * payload, either an XML primitive or a (possibly zlib compressed) data block.
 */
public interface Transport {
    public void setUri(URI uri, int defaultPort);

    public String getHost();

    public int getPort();

    public String[] getUserInfoParts();

    public void setSecurity(int connectionSecurity, boolean trustAllCertificates);

    public int getSecurity();

    public boolean canTrySslSecurity();

    public boolean canTryTlsSecurity();

    public boolean canTrustAllCertificates();

    public void setSoTimeout(int timeoutMilliseconds) throws SocketException;

    public String getType();

    /**
     * A new, unopened transport with the same server and user settings.
     */
    public Transport newInstanceWithConfiguration();

    public void open() throws MessagingException;

    public void reopenTls() throws MessagingException;

    public boolean isOpen();

    public void close();

    /**
     * Opens the connection if needed and logs in, unless already logged in.
     */
    public void transportLogin() throws IOException, MessagingException;

    public boolean getLoginStatus();

    public void setLoginStatus(boolean status);

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public void SendBytes(byte[] data) throws IOException;

    public void SendString(String string) throws IOException, MessagingException;

    public void SendPrimitive(Primitive primitive) throws IOException, MessagingException;

    public Primitive getPrimitive() throws IOException;

    public FixedLengthInputStream getFixedLengthInputStream() throws IOException;

    public FixedLengthInputStream getUncompressFixedLengthInputStream() throws IOException;

    public String readLine() throws IOException;

    public void writeLine(String s, String terminator) throws IOException;
}
