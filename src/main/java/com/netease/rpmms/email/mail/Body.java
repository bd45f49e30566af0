package com.netease.rpmms.email.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a Part. getInputStream and writeTo give the decoded content bytes; the
 * enclosing part applies its Content-Transfer-Encoding when it is written out.
 */
public interface Body {
    public InputStream getInputStream() throws MessagingException;

    public void writeTo(OutputStream out) throws IOException, MessagingException;
}
