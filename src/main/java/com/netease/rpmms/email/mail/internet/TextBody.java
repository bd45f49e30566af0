package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A body held as a string; its bytes are the string in UTF-8.
 */
public class TextBody implements Body {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String mBody;

    public TextBody(String body) {
        mBody = body;
    }

    private byte[] getBytes() {
        return mBody == null ? new byte[0] : mBody.getBytes(UTF_8);
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        return new ByteArrayInputStream(getBytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        out.write(getBytes());
    }
}
