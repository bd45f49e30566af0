package com.netease.rpmms.email.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME entity: headers and a body.
 */
public interface Part {
    public void addHeader(String name, String value) throws MessagingException;

    public void setHeader(String name, String value) throws MessagingException;

    /**
     * All values of the header, or null when the part has none.
     */
    public String[] getHeader(String name) throws MessagingException;

    public void removeHeader(String name) throws MessagingException;

    public String getContentType() throws MessagingException;

    public boolean isMimeType(String mimeType) throws MessagingException;

    public Body getBody() throws MessagingException;

    public void setBody(Body body) throws MessagingException;

    /**
     * The size in bytes as known before the body is fetched, or -1.
     */
    public int getSize();

    /**
     * Writes the part (headers and encoded body) in RFC 822 form.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException;
}
