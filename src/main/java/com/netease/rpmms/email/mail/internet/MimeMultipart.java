/*
 * Holds a multipart MIME body: its subtype and boundary, kept in step with the Content-Type, plus
 * its list of body parts. Writing puts each part between boundary lines, and getInputStream
 * replays that output from memory. Parsing runs the other way: it splits a stream at boundary
 * lines and turns each chunk into a MimeBodyPart through the header and body parsers of MimeHeader
 * and MimeMessage.
 */
package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.BodyPart;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * A multipart body: parts separated by "--boundary" lines and closed by "--boundary--".
 */
public class MimeMultipart extends Multipart {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    protected String mBoundary;
    protected String mSubType;

    /**
     * A multipart/mixed body with a new boundary.
     */
    public MimeMultipart() {
        // The boundary has to be set before setSubType, because setSubType writes it into the
        // Content-Type.
        mBoundary = generateBoundary();
        setSubType("mixed");
    }

    /**
     * A multipart body of the given Content-Type, which must name the boundary.
     */
    public MimeMultipart(String contentType) throws MessagingException {
        mContentType = contentType;
        String mimeType = MimeUtility.getHeaderParameter(contentType, null);
        int slash = mimeType.indexOf('/');
        // For example "multipart/alternative; boundary=x" gives "alternative", and a type without
        // "/" falls back to "mixed".
        mSubType = slash < 0 ? "mixed" : mimeType.substring(slash + 1).trim();
        mBoundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        if (mBoundary == null) {
            throw new MessagingException("MultiPart does not contain boundary: " + contentType);
        }
    }

    /**
     * Builds "----" plus 30 random characters from 0-9 and A-Z, 34 characters in all.
     */
    private static String generateBoundary() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder("----");
        for (int i = 0; i < 30; i++) {
            sb.append(Integer.toString(random.nextInt(36), 36).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Changes the subtype, e.g. "mixed" or "alternative"; the boundary stays.
     */
    public void setSubType(String subType) {
        mSubType = subType;
        // The boundary is quoted and goes on a folded continuation line.
        mContentType = "multipart/" + subType + ";\n boundary=\"" + mBoundary + "\"";
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] crlf = new byte[] { '\r', '\n' };
        // Each part is framed as "--boundary" CRLF, the part, then CRLF. With no parts, only the
        // closing line is written.
        for (int i = 0; i < getCount(); i++) {
            out.write(("--" + mBoundary).getBytes(ISO_8859_1));
            out.write(crlf);
            getBodyPart(i).writeTo(out);
            out.write(crlf);
        }
        out.write(("--" + mBoundary + "--").getBytes(ISO_8859_1));
        out.write(crlf);
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        // The whole multipart is written into memory before the stream is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException ioe) {
            throw new MessagingException("Unable to write multipart", ioe);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Reads the parts of an encoded multipart body. Text before the first boundary line and
     * after the closing one is skipped.
     */
    void parse(InputStream in) throws IOException, MessagingException {
        String delimiter = "--" + mBoundary;
        ByteArrayOutputStream part = null;
        byte[] line;
        while ((line = MimeHeader.readLine(in)) != null) {
            // Trimming lets a boundary line with trailing whitespace still match, while the raw
            // line, line end included, is what gets stored.
            String text = MimeHeader.stripLineEnd(new String(line, ISO_8859_1)).trim();
            if (text.equals(delimiter) || text.equals(delimiter + "--")) {
                // A boundary line ends the part collected so far. Lines before the first boundary
                // leave part null and are dropped.
                if (part != null) {
                    addBodyPart(parsePart(part.toByteArray()));
                }
                // Only the closing "--boundary--" stops reading, so anything after it is skipped.
                if (text.endsWith("--") && !text.equals(delimiter)) {
                    return;
                }
                part = new ByteArrayOutputStream();
                continue;
            }
            if (part != null) {
                part.write(line, 0, line.length);
            }
        }
        // A body cut off before its closing line still keeps its last part.
        if (part != null) {
            addBodyPart(parsePart(part.toByteArray()));
        }
    }

    /**
     * One part's bytes, less the line end that belongs to the boundary line after it.
     */
    private static BodyPart parsePart(byte[] bytes) throws IOException, MessagingException {
        int length = bytes.length;
        // For example "X: y\r\n\r\nhi\r\n" becomes "X: y\r\n\r\nhi", since only one LF or CRLF is
        // removed.
        if (length > 0 && bytes[length - 1] == '\n') {
            length--;
            if (length > 0 && bytes[length - 1] == '\r') {
                length--;
            }
        }
        InputStream in = new ByteArrayInputStream(bytes, 0, length);
        MimeBodyPart bodyPart = new MimeBodyPart();
        // The header is read first, and parseBody continues from where it stopped in the same
        // stream, so these two calls must stay in this order.
        bodyPart.mHeader.parse(in);
        MimeMessage.parseBody(in, bodyPart, bodyPart.mHeader);
        return bodyPart;
    }
}
