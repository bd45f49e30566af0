/*
 * Converts mail fetched from a server into the rows the email provider stores, and turns a saved
 * message back into a MIME message. During a sync, updateMessageFields fills an
 * EmailContent.Message, updateBodyFields fills its body row from the viewable parts, and
 * updateAttachments writes its attachment rows. Attachment rows are first matched against existing
 * rows through a provider query, so a re-fetch updates them instead of adding more; matching only
 * happens once the message has a row id. saveAttachmentBody later streams a downloaded part into
 * the attachment's file, continuing a partial file, and records the content URI once the file is
 * complete. makeMessage goes the other way, reading the stored body and attachment rows into a
 * multipart/mixed MimeMessage.
 */
package com.netease.rpmms.email;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.Flag;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Part;
import com.netease.rpmms.email.mail.internet.MimeBodyPart;
import com.netease.rpmms.email.mail.internet.MimeMessage;
import com.netease.rpmms.email.mail.internet.MimeMultipart;
import com.netease.rpmms.email.mail.internet.MimeUtility;
import com.netease.rpmms.email.mail.internet.TextBody;
import com.netease.rpmms.email.mail.store.LocalStore;
import com.netease.rpmms.email.provider.AttachmentProvider;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.util.Helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Conversions between fetched mail (email.mail.Message and its parts) and the provider rows
 * (EmailContent.Message, Body, Attachment), and back for uploads.
 */
public class LegacyConversions {
    /**
     * Log tag of the missing-file error in saveAttachmentBody.
     */
    private static final String TAG = "LegacyConversions";

    /**
     * Copies the fields of a fetched message into a provider message. The account, mailbox and
     * main account keys come from the fetched message when it carries them (mail routed to a
     * sub-account), else from the given ids; they and the read/favorite flags are set only on a
     * message not yet saved, so a local move or flag change is kept.
     */
    public static boolean updateMessageFields(Context context, EmailContent.Message localMessage,
            Message message, long accountId, long mailboxId, boolean isAppAccount)
            throws MessagingException {
        // Any of these headers may be null or empty when the fetch did not carry it; the steps
        // below then keep the stored value instead of clearing it.
        Address[] from = message.getFrom();
        Address[] to = message.getRecipients(Message.RecipientType.TO);
        Address[] cc = message.getRecipients(Message.RecipientType.CC);
        Address[] bcc = message.getRecipients(Message.RecipientType.BCC);
        Address[] replyTo = message.getReplyTo();
        String subject = message.getSubject();
        Date sentDate = message.getSentDate();
        Date internalDate = message.getInternalDate();

        if (from != null && from.length > 0) {
            localMessage.mDisplayName = from[0].toFriendlyName();
        }
        // The Date header wins, then the server's internal date. The current time is used only
        // when both are missing and nothing is stored yet, so a later fetch without dates keeps
        // the first timestamp.
        if (sentDate != null) {
            localMessage.mTimeStamp = sentDate.getTime();
        } else if (internalDate != null) {
            localMessage.mTimeStamp = internalDate.getTime();
        } else if (localMessage.mTimeStamp == 0) {
            localMessage.mTimeStamp = System.currentTimeMillis();
        }
        if (subject != null) {
            localMessage.mSubject = subject;
        }

        if (!localMessage.isSaved()) {
            localMessage.mFlagRead = message.isSet(Flag.SEEN);
            localMessage.mFlagFavorite = message.isSet(Flag.FLAGGED);

            // A positive id carried by the fetched message beats the caller's id; e.g.
            // getAccountId() 12 with accountId 3 stores accountKey 12. Without a carried main
            // account key, it is read from the chosen account's mBelongtoAccount; if that account
            // row is missing, the field is left unchanged.
            long account = message.getAccountId() > 0 ? message.getAccountId() : accountId;
            long mailbox = message.getInboxId() > 0 ? message.getInboxId() : mailboxId;
            localMessage.mAccountKey = account;
            localMessage.mMailboxKey = mailbox;
            if (message.getMainAccountKey() > 0) {
                localMessage.mMainAccoutKey = message.getMainAccountKey();
            } else {
                EmailContent.Account owner =
                    EmailContent.Account.restoreAccountWithId(context, account);
                if (owner != null) {
                    localMessage.mMainAccoutKey = owner.mBelongtoAccount;
                }
            }
        }

        // From here on, fields are overwritten on every call, whether or not the message is saved.
        localMessage.mServerId = message.getUid();
        if (internalDate != null) {
            localMessage.mServerTimeStamp = internalDate.getTime();
        }
        // Only the first Message-ID value is kept.
        String[] messageId = message.getHeader("Message-ID");
        if (messageId != null && messageId.length > 0) {
            localMessage.mMessageId = messageId[0];
        }

        localMessage.mBodyUri = message.getBodyUri();
        localMessage.mBodySize = message.getBodySize();
        localMessage.mHtmlBodyUri = message.getHtmlBodyUri();
        localMessage.mHtmlBodySize = message.getHtmlBodySize();
        localMessage.mAttrib = message.getAttrib();
        localMessage.mFlagBigBody = message.getFlagBigBody();

        // a fetch that has no headers (an envelope pass without network) keeps what is stored
        localMessage.mFrom = pack(from, localMessage.mFrom);
        localMessage.mTo = pack(to, localMessage.mTo);
        localMessage.mCc = pack(cc, localMessage.mCc);
        localMessage.mBcc = pack(bcc, localMessage.mBcc);
        localMessage.mReplyTo = pack(replyTo, localMessage.mReplyTo);
        // Returns true on every path; failures surface only as MessagingException.
        return true;
    }

    /**
     * A null or empty array returns the stored string untouched, so a fetch without a To list
     * never clears a stored one.
     */
    private static String pack(Address[] addresses, String stored) {
        if (addresses == null || addresses.length == 0) {
            return stored;
        }
        return Address.pack(addresses);
    }

    /**
     * Gives an empty array rather than null, so makeMessage can pass the result straight to
     * setRecipients and test its length.
     */
    private static Address[] unpack(String packed) {
        if (packed == null || packed.length() == 0) {
            return new Address[0];
        }
        return Address.unpack(packed);
    }

    /**
     * Fills the body row from the viewable parts: text/html parts make the HTML content, the
     * others the text content. A kind with no part keeps what the body had.
     */
    public static void updateBodyFields(EmailContent.Body body, EmailContent.Message localMessage,
            ArrayList<Part> viewables) throws MessagingException {
        // Copies the message's current mId, so the message needs its row id before the body row is
        // saved.
        body.mMessageKey = localMessage.mId;
        StringBuffer sbHtml = new StringBuffer();
        StringBuffer sbText = new StringBuffer();
        // Texts are joined in list order with no separator, and a part with no extractable text is
        // skipped. E.g. [text/plain "a", text/html "<b>b</b>", text/plain "c"] gives text "ac" and
        // HTML "<b>b</b>".
        for (Part viewable : viewables) {
            String text = MimeUtility.getTextFromPart(viewable);
            if (text == null) {
                continue;
            }
            if (viewable.isMimeType("text/html")) {
                sbHtml.append(text);
            } else {
                sbText.append(text);
            }
        }
        // Only a non-empty result overwrites, so a pass with no HTML part keeps the existing HTML
        // content.
        if (sbText.length() > 0) {
            body.mTextContent = sbText.toString();
        }
        if (sbHtml.length() > 0) {
            body.mHtmlContent = sbHtml.toString();
        }
    }

    /**
     * Creates or updates the Attachment rows of a message from its attachment parts and sets the
     * message's flagAttachment.
     */
    public static void updateAttachments(Context context, EmailContent.Message localMessage,
            ArrayList<Part> attachments) throws MessagingException, IOException {
        // Each part is written to the provider as it is converted. The flag is only ever set here,
        // never cleared by an empty list.
        for (Part part : attachments) {
            updateAttachment(context, localMessage, part);
        }
        if (attachments.size() > 0) {
            localMessage.mFlagAttachment = true;
        }
    }

    /**
     * One attachment part to a row: name from the Content-Type name (or the Content-Disposition
     * filename), size from the Content-Disposition size, server location from
     * X-Android-Attachment-StoreData, plus Content-ID and RpmmsPreview. A row of the same message
     * with the same location (or, without one, the same name and content id) is updated.
     */
    private static void updateAttachment(Context context, EmailContent.Message localMessage,
            Part part) throws MessagingException, IOException {
        String contentType = part.getContentType();
        String[] disposition = part.getHeader("Content-Disposition");
        String dispositionValue = (disposition != null && disposition.length > 0)
                ? disposition[0] : null;

        // Name lookup falls back to the disposition's filename only when Content-Type has no name
        // parameter.
        String name = getHeaderParameter(contentType, "name");
        if (name == null) {
            name = getHeaderParameter(dispositionValue, "filename");
        }
        // E.g. a disposition of attachment; filename="a.pdf"; size=2048 gives 2048. A missing,
        // non-numeric or non-positive value falls back to part.getSize() when that is positive;
        // otherwise the size stays 0.
        long size = 0;
        String sizeString = getHeaderParameter(dispositionValue, "size");
        if (sizeString != null) {
            try {
                size = Long.parseLong(sizeString.trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        if (size <= 0 && part.getSize() > 0) {
            size = part.getSize();
        }
        String mimeType = inferMimeType(name, contentType);
        String location = firstHeader(part, "X-Android-Attachment-StoreData");
        // Angle brackets are removed only when both are present: "<img1@x>" becomes "img1@x",
        // while "img1@x" is kept as is.
        String contentId = firstHeader(part, "Content-ID");
        if (contentId != null) {
            contentId = contentId.trim();
            if (contentId.startsWith("<") && contentId.endsWith(">")) {
                contentId = contentId.substring(1, contentId.length() - 1);
            }
        }
        String preview = firstHeader(part, "RpmmsPreview");

        // A message without a row id never matches here, so its parts always get new rows.
        EmailContent.Attachment attachment = findAttachment(context, localMessage.mId, location,
                name, contentId);
        if (attachment == null) {
            attachment = new EmailContent.Attachment();
        }
        attachment.mFileName = name;
        attachment.mMimeType = mimeType;
        attachment.mSize = size;
        attachment.mContentId = contentId;
        attachment.mMessageKey = localMessage.mId;
        attachment.mLocation = location;
        attachment.mPreview = preview;
        attachment.mEncoding = "B";
        // An existing row is rewritten with all of its values; a new one is inserted.
        if (attachment.isSaved()) {
            attachment.update(context, attachment.toContentValues());
        } else {
            attachment.save(context);
        }
    }

    /**
     * With a server location, only location equality counts. Without one, a row matches only if it
     * also lacks a location and has the same name and content id, where null equals null. The
     * first match in cursor order is returned, and the cursor is closed even on that early return.
     */
    private static EmailContent.Attachment findAttachment(Context context, long messageId,
            String location, String name, String contentId) {
        if (messageId <= 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI,
                Long.toString(messageId));
        Cursor c = context.getContentResolver().query(uri,
                EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                EmailContent.Attachment a =
                    EmailContent.getContent(c, EmailContent.Attachment.class);
                if (location != null) {
                    if (location.equals(a.mLocation)) {
                        return a;
                    }
                } else if (a.mLocation == null && equalStrings(name, a.mFileName)
                        && equalStrings(contentId, a.mContentId)) {
                    return a;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * First value of the header, or null when it is absent.
     */
    private static String firstHeader(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        if (values == null || values.length == 0) {
            return null;
        }
        return values[0];
    }

    /**
     * The value of a ';'-separated parameter such as name="a.pdf" in a header value, or null.
     */
    static String getHeaderParameter(String header, String parameter) {
        // CR and LF are removed first, so folded values such as text/plain;\r\n name="a.pdf"
        // parse. A segment with no '=' or starting with '=' (like the leading type) is skipped,
        // keys are compared ignoring case, and surrounding quotes are stripped. E.g. attachment;
        // filename="a b.pdf"; size=10 gives "a b.pdf" for filename and "10" for size.
        if (header == null) {
            return null;
        }
        String[] parts = header.replace("\r", "").replace("\n", "").split(";");
        for (String p : parts) {
            int eq = p.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = p.substring(0, eq).trim();
            if (key.equalsIgnoreCase(parameter)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * The base type of the Content-Type; for application/octet-stream (or none) the type the
     * file name's extension names, when known.
     */
    static String inferMimeType(String fileName, String contentType) {
        // Parameters are dropped and the type lowercased: Image/JPEG; name=x becomes image/jpeg.
        String type = null;
        if (contentType != null) {
            type = contentType.split(";")[0].trim().toLowerCase();
        }
        if (type == null || type.length() == 0 || "application/octet-stream".equals(type)) {
            if (fileName != null) {
                int dot = fileName.lastIndexOf('.');
                // Requires at least one character after the last dot: "report.PDF" looks up "pdf",
                // while "a." or "a" falls through to application/octet-stream, as does an unknown
                // extension.
                if (dot >= 0 && dot < fileName.length() - 1) {
                    String extension = fileName.substring(dot + 1).toLowerCase();
                    String byExtension =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (byExtension != null) {
                        return byExtension;
                    }
                }
            }
            return "application/octet-stream";
        }
        return type;
    }

    /**
     * Writes a downloaded attachment part into the attachment's file. A file shorter than the
     * attachment is continued (the part then holds the rest); the md5 sidecar is rewritten after
     * each write. When the server marked the download ended (header isend) or the file reached
     * the attachment size, the row gets its contentUri (and the file's size). Returns false when
     * there was nothing to write and the file is not complete.
     */
    public static boolean saveAttachmentBody(Context context, Part part,
            EmailContent.Attachment attachment, long accountId)
            throws MessagingException, IOException {
        // The path depends on the account and attachment ids; the parent directory is created when
        // absent.
        File saveTo = AttachmentProvider.getAttachmentFilename(context, accountId,
                attachment.mId);
        Body body = part.getBody();
        if (body != null) {
            InputStream in = body.getInputStream();
            if (in != null) {
                File dir = saveTo.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // E.g. with mSize 1000 and a 400-byte file the part is appended; an empty file, or
                // one already at 1000 bytes or more, is overwritten. With mSize 0 the file is
                // never appended to.
                boolean append = saveTo.exists() && saveTo.length() > 0
                        && saveTo.length() < attachment.mSize;
                OutputStream out;
                // If the file cannot be opened, the input is closed before rethrowing.
                try {
                    out = new FileOutputStream(saveTo, append);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The digest covers the whole file, so after an append it reflects the combined
                // contents.
                writeMd5(saveTo);
            }
        }
        // Also reached when the part had no body or stream; a file left by an earlier load still
        // goes on to the completeness check.
        if (!saveTo.exists()) {
            RpmmsLog.e(TAG, "saveAttachmentBody no file for attachment " + attachment.mId, 4369);
            return false;
        }

        // isend must be exactly "true". E.g. mSize 1000 and a 1000-byte file is complete; with
        // mSize 0 and no isend it never is.
        String isEnd = firstHeader(part, "isend");
        boolean complete = "true".equals(isEnd)
                || (attachment.mSize > 0 && saveTo.length() >= attachment.mSize);
        if (!complete) {
            // a partial file: the next load continues it
            return false;
        }
        // mSize is replaced by the real file length, and only the contentUri and size columns are
        // written.
        attachment.mContentUri =
            AttachmentProvider.getAttachmentUri(accountId, attachment.mId).toString();
        attachment.mSize = saveTo.length();
        ContentValues cv = new ContentValues();
        cv.put("contentUri", attachment.mContentUri);
        cv.put("size", attachment.mSize);
        attachment.update(context, cv);
        return true;
    }

    /**
     * Reads the whole file and writes its digest, as shaped by Helpers, plus a newline into
     * <path>.md5 as UTF-8, replacing earlier contents. A null digest writes just the newline.
     */
    private static void writeMd5(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        String md5;
        try {
            md5 = Helpers.getTrimed0Md5(Helpers.getMD5(in));
        } finally {
            in.close();
        }
        OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(new File(file.getPath() + ".md5")), "UTF-8");
        try {
            writer.write(md5 != null ? md5 : "");
            writer.write("\n");
        } finally {
            writer.close();
        }
    }

    /**
     * Builds a MIME message from a provider message, its body and its attachments (for
     * uploading a local message).
     */
    public static Message makeMessage(Context context, EmailContent.Message localMessage)
            throws MessagingException {
        // A null subject becomes "", and only the first packed from address is used.
        MimeMessage message = new MimeMessage();

        message.setSubject(localMessage.mSubject == null ? "" : localMessage.mSubject);
        Address[] from = unpack(localMessage.mFrom);
        if (from != null && from.length > 0) {
            message.setFrom(from[0]);
        }
        message.setSentDate(new Date(localMessage.mTimeStamp));
        message.setUid(localMessage.mServerId);
        message.setRecipients(Message.RecipientType.TO, unpack(localMessage.mTo));
        message.setRecipients(Message.RecipientType.CC, unpack(localMessage.mCc));
        message.setRecipients(Message.RecipientType.BCC, unpack(localMessage.mBcc));
        message.setReplyTo(unpack(localMessage.mReplyTo));
        message.setInternalDate(new Date(localMessage.mServerTimeStamp));
        if (localMessage.mMessageId != null) {
            message.setHeader("Message-ID", localMessage.mMessageId);
        }
        message.setFlag(Flag.SEEN, localMessage.mFlagRead);
        message.setFlag(Flag.FLAGGED, localMessage.mFlagFavorite);

        // The body is always multipart/mixed, even with no text and no attachments.
        MimeMultipart mp = new MimeMultipart();
        mp.setSubType("mixed");
        message.setHeader("Content-Type", "multipart/mixed");
        message.setBody(mp);

        // Plain text comes before HTML, and each is added only when non-null; without a body row
        // the message gets no text parts.
        EmailContent.Body body =
            EmailContent.Body.restoreBodyWithMessageId(context, localMessage.mId);
        if (body != null) {
            if (body.mTextContent != null) {
                mp.addBodyPart(new MimeBodyPart(new TextBody(body.mTextContent),
                        "text/plain;\n charset=\"UTF-8\""));
            }
            if (body.mHtmlContent != null) {
                mp.addBodyPart(new MimeBodyPart(new TextBody(body.mHtmlContent),
                        "text/html;\n charset=\"UTF-8\""));
            }
        }

        // Rows come in cursor order. Only rows with a content URI get data, read through
        // LocalAttachmentBody and marked base64; the others become parts that have headers only.
        Uri uri = Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI,
                Long.toString(localMessage.mId));
        Cursor c = context.getContentResolver().query(uri,
                EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    EmailContent.Attachment att =
                        EmailContent.getContent(c, EmailContent.Attachment.class);
                    MimeBodyPart bp;
                    if (att.mContentUri != null) {
                        bp = new MimeBodyPart(new LocalStore.LocalAttachmentBody(
                                Uri.parse(att.mContentUri), context), att.mMimeType);
                        bp.setHeader("Content-Transfer-Encoding", "base64");
                    } else {
                        bp = new MimeBodyPart();
                    }
                    // These headers are the ones updateAttachment reads back: name in
                    // Content-Type, filename and size in Content-Disposition, plus location and
                    // content id.
                    bp.setHeader("Content-Type", String.format("%s;\n name=\"%s\"",
                            att.mMimeType, att.mFileName));
                    bp.setHeader("Content-Disposition", String.format(
                            "attachment;\n filename=\"%s\";\n size=%d", att.mFileName, att.mSize));
                    if (att.mLocation != null) {
                        bp.setHeader("X-Android-Attachment-StoreData", att.mLocation);
                    }
                    if (att.mContentId != null) {
                        bp.setHeader("Content-ID", att.mContentId);
                    }
                    mp.addBodyPart(bp);
                }
            } finally {
                c.close();
            }
        }
        return message;
    }
}
