package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Multipart;
import com.netease.rpmms.email.mail.Part;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An RFC 822 message. Addresses, subject and date live in the header fields, encoded as they
 * would be sent, and are decoded when read.
 */
public class MimeMessage extends Message {
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    protected MimeHeader mHeader = new MimeHeader();
    protected Body mBody;
    protected int mSize;

    /**
     * The date as set, kept to the millisecond; the Date header holds it to the second.
     */
    private Date mSentDate;

    public MimeMessage() {
    }

    /**
     * Reads a whole message, headers and body, replacing what this message held.
     */
    protected void parse(InputStream in) throws IOException, MessagingException {
        mHeader.clear();
        mBody = null;
        mSentDate = null;
        mHeader.parse(in);
        parseBody(in, this, mHeader);
    }

    /**
     * Reads the body that follows a part's headers: a multipart into its parts, anything else
     * decoded from its Content-Transfer-Encoding into a temporary file.
     */
    static void parseBody(InputStream in, Part part, MimeHeader header) throws IOException,
            MessagingException {
        String contentType = part.getContentType();
        String mimeType = MimeUtility.getHeaderParameter(contentType, null).toLowerCase();
        if (mimeType.startsWith("multipart/")
                && MimeUtility.getHeaderParameter(contentType, "boundary") != null) {
            MimeMultipart multipart = new MimeMultipart(contentType);
            multipart.parse(in);
            part.setBody(multipart);
            return;
        }
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream out = body.getOutputStream();
        try {
            InputStream decoded = MimeUtility.getInputStreamForContentTransferEncoding(in,
                    header.getFirstHeader("Content-Transfer-Encoding"));
            IOUtils.copy(decoded, out);
        } finally {
            out.close();
        }
        part.setBody(body);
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
     * The Content-Type header unfolded; "text/plain" when there is none.
     */
    @Override
    public String getContentType() throws MessagingException {
        String contentType = mHeader.getFirstHeader("Content-Type");
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    /**
     * A multipart body sets the Content-Type (with its boundary) and MIME-Version; a TextBody
     * makes the message UTF-8 text sent base64 encoded.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        MimeBodyPart.applyBody(mHeader, body);
        if (body instanceof Multipart) {
            mHeader.setHeader("MIME-Version", "1.0");
        }
        mBody = body;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public String getSubject() throws MessagingException {
        return MimeUtility.unfoldAndDecode(mHeader.getFirstHeader("Subject"));
    }

    @Override
    public void setSubject(String subject) throws MessagingException {
        mHeader.setHeader("Subject", MimeUtility.foldAndEncode(subject, 9));
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        String list = MimeUtility.unfold(mHeader.getFirstHeader("From"));
        if (list == null || list.length() == 0) {
            list = MimeUtility.unfold(mHeader.getFirstHeader("Sender"));
        }
        return Address.parse(list);
    }

    @Override
    public void setFrom(Address from) throws MessagingException {
        if (from == null) {
            mHeader.removeHeader("From");
        } else {
            mHeader.setHeader("From", MimeUtility.fold(from.toHeader(), 6));
        }
    }

    private static String recipientHeader(RecipientType type) throws MessagingException {
        if (type == RecipientType.TO) {
            return "To";
        } else if (type == RecipientType.CC) {
            return "Cc";
        } else if (type == RecipientType.BCC) {
            return "Bcc";
        }
        throw new MessagingException("Unrecognized recipient type.");
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        return Address.parse(MimeUtility.unfold(mHeader.getFirstHeader(recipientHeader(type))));
    }

    /**
     * Null or no recipients remove the header.
     */
    @Override
    public void setRecipients(RecipientType type, Address[] addresses)
            throws MessagingException {
        String name = recipientHeader(type);
        if (addresses == null || addresses.length == 0) {
            mHeader.removeHeader(name);
        } else {
            mHeader.setHeader(name, MimeUtility.fold(Address.toHeader(addresses),
                    name.length() + 2));
        }
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        return Address.parse(MimeUtility.unfold(mHeader.getFirstHeader("Reply-To")));
    }

    @Override
    public void setReplyTo(Address[] replyTo) throws MessagingException {
        if (replyTo == null || replyTo.length == 0) {
            mHeader.removeHeader("Reply-To");
        } else {
            mHeader.setHeader("Reply-To", MimeUtility.fold(Address.toHeader(replyTo), 10));
        }
    }

    /**
     * The date set, or else the Date header; null when neither is there or the header cannot be
     * read.
     */
    @Override
    public Date getSentDate() throws MessagingException {
        if (mSentDate == null) {
            String date = MimeUtility.unfold(mHeader.getFirstHeader("Date"));
            if (date != null) {
                try {
                    mSentDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date.trim());
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return mSentDate;
    }

    @Override
    public void setSentDate(Date sentDate) throws MessagingException {
        mSentDate = sentDate;
        if (sentDate == null) {
            mHeader.removeHeader("Date");
        } else {
            mHeader.setHeader("Date",
                    new SimpleDateFormat(DATE_FORMAT, Locale.US).format(sentDate));
        }
    }

    /**
     * Messages carry no received date of their own; the store's internal date stands for it.
     */
    @Override
    public Date getReceivedDate() throws MessagingException {
        return null;
    }

    /**
     * Every change is written to the header fields as it is made, so there is nothing left to
     * save.
     */
    @Override
    public void saveChanges() throws MessagingException {
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        mHeader.writeTo(out);
        out.write(new byte[] { '\r', '\n' });
        MimeUtility.writeBody(mBody, mHeader.getFirstHeader("Content-Transfer-Encoding"), out);
        out.flush();
    }

    /**
     * The message in RFC 822 form, for use as the body of a message/rfc822 part.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException ioe) {
            throw new MessagingException("Unable to write message", ioe);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
