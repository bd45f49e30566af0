/*
 * Exposes one length-prefixed response from a socket stream as its own input stream. The first
 * read consumes a 4-byte big-endian length header, then reads pass through exactly that many bytes
 * before reporting end of stream. A parser can therefore read up to -1 without touching bytes that
 * follow the packet.
 */
package com.netease.rpmms.email.xml;

import com.netease.rpmms.im.service.RpmmsLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class NMMPResponseInputStream extends InputStream {
    private static final String TAG = "NMMPResponseInputStream";

    InputStream mIn;
    boolean mStartOfLine = true;
    boolean mFirst = true;
    boolean mFinished;
    int count = 0;
    int totalcount = 0;
    public NMMPResponseInputStream(InputStream in) {
        mIn = in;
    }

    /** Decodes a big-endian 4-byte packet length. */
    private int getPacketSize(byte[] b) {
        // Each byte is masked after shifting because Java bytes are signed, so 0x80 would be -128
        // and sign-extend. Example: bytes 00 00 01 2C give 256 + 44 = 300.
        return ((b[0] << 24) & 0xff000000)
                | ((b[1] << 16) & 0xff0000)
                | ((b[2] << 8) & 0x00ff00)
                | (b[3] & 0x0000ff);
    }

    @Override
    public int read() throws IOException {
        int ch;
        ch = -1;

        if (mFinished) {
            return -1;
        }
        if(mFirst) {
            mFirst = false;
            byte[] b = new byte[4];
            int n = 0;
            while (n < 4) {
                int r = mIn.read(b, n, 4 - n);
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            // A header cut short by end of stream ends the response at once instead of decoding a
            // partial length.
            if(n < 4) {
                mFinished = true;
                return -1;
            }
            totalcount = getPacketSize(b);
        }

        // With totalcount 300, reads 1 to 300 pass through and read 301 returns -1; mFinished then
        // stops any further reads.
        if(count++>=totalcount) {
            mFinished = true;
            return -1;
        }

        try {
            ch = mIn.read();

        } catch(SocketTimeoutException e) {
            e.printStackTrace();
            close();
            RpmmsLog.e(TAG, "NMMPResponseInputStream read SocketTimeoutException", 4369);
            throw new IOException("NMMPResponseInputStream read SocketTimeoutException");
        } catch (IOException e) {
            RpmmsLog.e(TAG, "NMMPResponseInputStream read IOException", 4369);
            throw new IOException("NMMPResponseInputStream read IOException");
        } catch (Exception e) {
            RpmmsLog.e(TAG, "NMMPResponseInputStream read Exception", 4369);
            throw new IOException("NMMPResponseInputStream read Exception");
        }
        return ch;

    }
}
