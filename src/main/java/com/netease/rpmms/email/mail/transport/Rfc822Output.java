package com.netease.rpmms.email.mail.transport;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

/**
 * Builds the text of outgoing mail.
 */
public class Rfc822Output {
    /**
     * Message flag bits: a forward that quotes the original, and a reply that quotes it.
     */
    private static final int FLAG_QUOTE_RESEND = 1;
    private static final int FLAG_REPLY_QUOTE = 2;

    /**
     * The plain-text body of an outgoing message: its own text, and, when appendQuote is set and
     * the message quotes another one (flag bits above, original found by its server id), the
     * original after an intro line. A reply quotes the original's lines with "> ", a forward
     * gives the original's headers and its text as it is. The original's HTML, stripped of its
     * tags, stands in when it has no plain text.
     */
    public static String buildBodyText(Context context, EmailContent.Message message,
            boolean appendQuote) {
        String text = EmailContent.Body.restoreBodyTextWithMessageId(context, message.mId);
        if (text == null) {
            text = "";
        }
        boolean resend = (message.mFlags & FLAG_QUOTE_RESEND) != 0;
        boolean reply = (message.mFlags & FLAG_REPLY_QUOTE) != 0;
        if (!appendQuote || !(resend || reply)) {
            return text;
        }
        EmailContent.Message original = findQuotedMessage(context, message);
        if (original == null) {
            return text;
        }
        String quoted = EmailContent.Body.restoreBodyTextWithMessageId(context, original.mId);
        if (quoted == null) {
            String html = EmailContent.Body.restoreBodyHtmlWithMessageId(context, original.mId);
            quoted = html == null ? "" : Html.fromHtml(html).toString();
        }
        StringBuilder sb = new StringBuilder(text);
        if (reply) {
            sb.append(String.format(context.getString(R.string.message_compose_reply_header_fmt),
                    Address.toFriendly(Address.unpack(original.mFrom))));
            String[] lines = quoted.split("\r?\n");
            for (String line : lines) {
                sb.append("> ").append(line).append("\n");
            }
        } else {
            sb.append(String.format(context.getString(R.string.message_compose_fwd_header_fmt),
                    original.mSubject == null ? "" : original.mSubject,
                    Address.toString(Address.unpack(original.mFrom)),
                    Address.toString(Address.unpack(original.mTo)),
                    Address.toString(Address.unpack(original.mCc))));
            sb.append(quoted);
        }
        return sb.toString();
    }

    /**
     * The local copy of the message that message quotes, found by its server id, or null.
     */
    private static EmailContent.Message findQuotedMessage(Context context,
            EmailContent.Message message) {
        String serverId = message.mQuoteMailServerId;
        if (serverId == null || serverId.length() == 0) {
            return null;
        }
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.ID_PROJECTION, "syncServerId=? AND _id<>?",
                new String[] { serverId, Long.toString(message.mId) }, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
            }
        } finally {
            c.close();
        }
        return null;
    }
}
