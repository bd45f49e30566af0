/*
 * Wraps a string as a message body whose bytes are its UTF-8 encoding, handed out either as a new
 * stream or written to an output stream.
 */
package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A body held as a string; its bytes are the string in UTF-8.
 */
public class TextBody implements Body {
    private String mBody;

    public TextBody(String body) {
        mBody = body;
    }

    private byte[] getBytes() throws UnsupportedEncodingException {
        // A null string counts as an empty body instead of failing.
        return mBody == null ? new byte[0] : mBody.getBytes("UTF-8");
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            // Each call encodes the string again and returns a separate stream positioned at its
            // start.
            return new ByteArrayInputStream(getBytes());
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("UTF-8 not supported", e);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        out.write(getBytes());
    }
}
