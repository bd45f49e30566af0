/*
 * A body part keeps its header fields in a MimeHeader and routes each body change through
 * applyBody, so the Content-Type and Content-Transfer-Encoding headers follow the body. writeTo
 * then writes the headers and lets MimeUtility encode the body by that transfer encoding.
 */
package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.BodyPart;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME body part: headers, a body, and the size the server reported for it.
 */
public class MimeBodyPart extends BodyPart {
    protected MimeHeader mHeader = new MimeHeader();
    protected Body mBody;
    protected int mSize;

    public MimeBodyPart() {
        this(null);
    }

    public MimeBodyPart(Body body) {
        this(body, null);
    }

    /**
     * The mime type is set before applyBody runs, so a TextBody keeps it. For example, "text/html"
     * becomes "text/html;\n charset=utf-8" with base64 transfer encoding.
     */
    public MimeBodyPart(Body body, String mimeType) {
        if (mimeType != null) {
            mHeader.setHeader("Content-Type", mimeType);
        }
        applyBody(mHeader, body);
        mBody = body;
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        mHeader.removeHeader(name);
    }

    /**
     * The Content-Type header unfolded; "text/plain" when there is none, as RFC 2045 says.
     */
    @Override
    public String getContentType() throws MessagingException {
        String contentType = mHeader.getFirstHeader("Content-Type");
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        // The comparison ignores case, so "TEXT/PLAIN" matches a part whose type is text/plain.
        return mimeType.equalsIgnoreCase(MimeUtility.getMimeType(this));
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    /**
     * A multipart body sets the Content-Type (with its boundary). A TextBody is UTF-8 text, so
     * the Content-Type gets that charset and the body is sent base64 encoded.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        applyBody(mHeader, body);
        mBody = body;
    }

    /**
     * MimeMessage.setBody reuses this method, so both kinds of part get the same header rules.
     */
    static void applyBody(MimeHeader header, Body body) {
        if (body instanceof Multipart) {
            try {
                header.setHeader("Content-Type", ((Multipart) body).getContentType());
            } catch (MessagingException e) {
                // MimeMultipart always knows its content type
            }
        } else if (body instanceof TextBody) {
            // Only the leading type and the name parameter survive. "text/plain;
            // charset=iso-8859-1; name=\"a.txt\"" becomes "text/plain;\n charset=utf-8;\n
            // name=\"a.txt\"", because the text is stored as UTF-8.
            String current = header.getFirstHeader("Content-Type");
            String mimeType = current == null ? "text/plain"
                    : MimeUtility.getHeaderParameter(current, null);
            String contentType = mimeType + ";\n charset=utf-8";
            String name = MimeUtility.getHeaderParameter(current, "name");
            if (name != null) {
                contentType += ";\n name=\"" + name + "\"";
            }
            header.setHeader("Content-Type", contentType);
            header.setHeader("Content-Transfer-Encoding", "base64");
        }
    }

    public void setSize(int size) {
        mSize = size;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        mHeader.writeTo(out);
        // The empty CRLF line marks the end of the header fields; without it, readers would take
        // the body as more headers.
        out.write(new byte[] { '\r', '\n' });
        // The body is written by the part's current Content-Transfer-Encoding, which is base64 for
        // a TextBody.
        MimeUtility.writeBody(mBody, mHeader.getFirstHeader("Content-Transfer-Encoding"), out);
    }
}
