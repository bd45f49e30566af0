package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Multipart;
import com.netease.rpmms.email.mail.Part;
import com.netease.rpmms.im.service.RpmmsLog;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIME helpers: header unfolding, folding and RFC 2047 encoded words, header parameters, body
 * transfer encodings, and the split of a message into viewable text and attachments.
 */
public class MimeUtility {
    private static final String TAG = "MimeUtility";

    /**
     * Longest header line written, in characters.
     */
    private static final int MAX_LINE_LENGTH = 76;

    /**
     * The characters of "=?UTF-8?B?" and "?=" around the base64 text of an encoded word.
     */
    private static final int ENCODED_WORD_OVERHEAD = 12;

    private static final Pattern ENCODED_WORD = Pattern
            .compile("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=");

    /**
     * Removes the line breaks of a folded header; the whitespace after each break stays.
     */
    public static String unfold(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("\r?\n(?=[ \t])", "").replaceAll("\r?\n", "");
    }

    /**
     * Decodes the RFC 2047 encoded words in a header value. Whitespace between two encoded words
     * is dropped, and adjacent words in the same charset are joined before decoding, so a
     * character split across two words comes out whole. Words in a charset that Java does not
     * know stay as they are.
     */
    public static String decode(String s) {
        if (s == null || s.indexOf("=?") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = ENCODED_WORD.matcher(s);
        int last = 0;
        // the run of adjacent encoded words not yet decoded, in one charset
        String runCharset = null;
        ByteArrayOutputStream runBytes = new ByteArrayOutputStream();
        StringBuilder runText = new StringBuilder();
        while (m.find()) {
            String between = s.substring(last, m.start());
            boolean afterWord = runCharset != null && between.trim().length() == 0;
            String charset = m.group(1);
            int star = charset.indexOf('*');
            if (star >= 0) {
                // RFC 2231 language suffix, e.g. "utf-8*en"
                charset = charset.substring(0, star);
            }
            byte[] bytes = decodeWordText(m.group(2), m.group(3));
            if (!afterWord || !charset.equalsIgnoreCase(runCharset)) {
                if (runCharset != null) {
                    sb.append(decodeRun(runBytes, runCharset, runText));
                    runCharset = null;
                }
                if (!afterWord) {
                    sb.append(between);
                }
                runCharset = charset;
            }
            runBytes.write(bytes, 0, bytes.length);
            runText.append(m.group());
            last = m.end();
        }
        if (runCharset != null) {
            sb.append(decodeRun(runBytes, runCharset, runText));
        }
        sb.append(s.substring(last));
        return sb.toString();
    }

    /**
     * Decodes the bytes of a run of encoded words; with an unknown charset the words stay as
     * they were.
     */
    private static String decodeRun(ByteArrayOutputStream bytes, String charset,
            StringBuilder words) {
        String text;
        try {
            text = new String(bytes.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            text = words.toString();
        }
        bytes.reset();
        words.setLength(0);
        return text;
    }

    private static byte[] decodeWordText(String encoding, String text) {
        byte[] ascii = text.getBytes(Charset.forName("US-ASCII"));
        if (encoding.equalsIgnoreCase("B")) {
            return Base64.decodeBase64(ascii);
        }
        return decodeQuotedPrintable(ascii, true);
    }

    /**
     * Decodes quoted-printable bytes. Soft line breaks ("=" at the end of a line) are removed,
     * hard line breaks are kept. In an encoded word (underscore true) "_" stands for a space.
     * A "=" not followed by two hex digits is kept as it is.
     */
    static byte[] decodeQuotedPrintable(byte[] in, boolean underscore) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int b = in[i];
            if (b == '=') {
                int j = i + 1;
                while (j < in.length && (in[j] == ' ' || in[j] == '\t')) {
                    j++;
                }
                if (j < in.length && in[j] == '\r' && j + 1 < in.length && in[j + 1] == '\n') {
                    i = j + 1;
                    continue;
                }
                if (j < in.length && in[j] == '\n') {
                    i = j;
                    continue;
                }
                if (j >= in.length && j > i + 1) {
                    break;
                }
                if (i + 2 < in.length) {
                    int hi = Character.digit(in[i + 1], 16);
                    int lo = Character.digit(in[i + 2], 16);
                    if (hi >= 0 && lo >= 0) {
                        out.write((hi << 4) | lo);
                        i += 2;
                        continue;
                    }
                }
                out.write(b);
            } else if (b == '_' && underscore) {
                out.write(' ');
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    /**
     * Encodes a header value as RFC 2047 "B" words in UTF-8, one word a line, when it holds
     * anything but printable ASCII, and folds it so no line exceeds 76 characters. usedCharacters is the length of
     * what precedes the value on its first line (the header name and ": ").
     */
    public static String foldAndEncode(String s, int usedCharacters) {
        if (s == null) {
            return null;
        }
        if (isPrintableAscii(s)) {
            return fold(s, usedCharacters);
        }
        StringBuilder sb = new StringBuilder();
        int used = usedCharacters;
        int i = 0;
        while (i < s.length()) {
            // each line holds one word; 4 base64 characters carry 3 bytes
            int maxBytes = Math.max(3, (MAX_LINE_LENGTH - used - ENCODED_WORD_OVERHEAD) / 4 * 3);
            int end = i;
            int bytes = 0;
            while (end < s.length()) {
                int cp = s.codePointAt(end);
                int n = new String(Character.toChars(cp)).getBytes(Charset.forName("UTF-8")).length;
                if (bytes + n > maxBytes && end > i) {
                    break;
                }
                bytes += n;
                end += Character.charCount(cp);
            }
            if (sb.length() > 0) {
                sb.append("\r\n ");
            }
            byte[] chunk = s.substring(i, end).getBytes(Charset.forName("UTF-8"));
            sb.append("=?UTF-8?B?").append(Base64.encodeBase64String(chunk)).append("?=");
            used = 1;
            i = end;
        }
        return sb.toString();
    }

    static boolean isPrintableAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 0x20 || c > 0x7e) && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds a header value at whitespace so that its lines, the first counting usedCharacters
     * already written, stay within 76 characters where a break is possible. A break is a CRLF
     * put before the whitespace.
     */
    public static String fold(String s, int usedCharacters) {
        int length = s.length();
        if (usedCharacters + length <= MAX_LINE_LENGTH) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int lineStart = 0;
        int lineUsed = usedCharacters;
        int breakAt = -1;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                // already folded here
                sb.append(s, lineStart, i + 1);
                lineStart = i + 1;
                lineUsed = 0;
                breakAt = -1;
                continue;
            }
            if ((c == ' ' || c == '\t') && i > lineStart) {
                breakAt = i;
            }
            if (lineUsed + (i - lineStart) >= MAX_LINE_LENGTH && breakAt > lineStart) {
                sb.append(s, lineStart, breakAt).append("\r\n");
                lineStart = breakAt;
                lineUsed = 0;
                breakAt = -1;
            }
        }
        sb.append(s.substring(lineStart));
        return sb.toString();
    }

    /**
     * A parameter of a structured header such as Content-Type, with quotes removed, or null.
     * A null name gives the value before the first ";", e.g. "text/plain" of
     * "text/plain; charset=utf-8".
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        ArrayList<String> parts = splitParameters(unfold(header));
        if (name == null) {
            return parts.get(0).trim();
        }
        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            if (part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Splits at the ";" that are not inside double quotes.
     */
    private static ArrayList<String> splitParameters(String header) {
        ArrayList<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                parts.add(header.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(header.substring(start));
        return parts;
    }

    /**
     * The MIME type of a part, lower case, e.g. "text/plain".
     */
    static String getMimeType(Part part) throws MessagingException {
        String type = getHeaderParameter(part.getContentType(), null);
        return type == null ? null : type.toLowerCase();
    }

    private static boolean isTextPart(Part part) throws MessagingException {
        String type = getMimeType(part);
        return type != null && type.startsWith("text/");
    }

    /**
     * The charset named in the part's Content-Type, or UTF-8 when none is named or Java does
     * not know it.
     */
    private static String getCharset(Part part) throws MessagingException {
        String charset = getHeaderParameter(part.getContentType(), "charset");
        if (charset != null) {
            try {
                if (Charset.isSupported(charset)) {
                    return charset;
                }
            } catch (IllegalArgumentException e) {
                // an illegal name falls back below
            }
        }
        return "UTF-8";
    }

    /**
     * The text of a text part decoded with its charset, or null when the part is not text, has
     * no body, or cannot be read.
     */
    public static String getTextFromPart(Part part) {
        try {
            if (part != null && part.getBody() != null && isTextPart(part)) {
                InputStream in = part.getBody().getInputStream();
                try {
                    byte[] bytes = IOUtils.toByteArray(in);
                    return new String(bytes, getCharset(part));
                } finally {
                    in.close();
                }
            }
        } catch (OutOfMemoryError oom) {
            RpmmsLog.e(TAG, "getTextFromPart out of memory", 4369);
        } catch (Exception e) {
            RpmmsLog.e(TAG, "getTextFromPart " + e.toString(), 4369);
        }
        return null;
    }

    /**
     * A reader over the text of a text part, decoded with its charset; null when the part is
     * not text or has no body.
     */
    public static BufferedReader getBufferedReaderFromPart(Part part) throws MessagingException {
        if (part == null || part.getBody() == null || !isTextPart(part)) {
            return null;
        }
        InputStream in = part.getBody().getInputStream();
        try {
            return new BufferedReader(new InputStreamReader(in, getCharset(part)));
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("getBufferedReaderFromPart", e);
        }
    }

    /**
     * Walks a part and its sub parts. Plain text and HTML parts that are not marked as
     * attachments go to viewables; every other leaf part goes to attachments.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart mp = (Multipart) body;
            for (int i = 0; i < mp.getCount(); i++) {
                collectParts(mp.getBodyPart(i), viewables, attachments);
            }
            return;
        }
        if (body instanceof Message) {
            collectParts((Message) body, viewables, attachments);
            return;
        }
        boolean attachment = false;
        String[] disposition = part.getHeader("Content-Disposition");
        if (disposition != null) {
            String type = getHeaderParameter(disposition[0], null);
            String filename = getHeaderParameter(disposition[0], "filename");
            attachment = "attachment".equalsIgnoreCase(type)
                    || (filename != null && !"inline".equalsIgnoreCase(type));
        }
        String mimeType = getMimeType(part);
        if (!attachment && ("text/plain".equals(mimeType) || "text/html".equals(mimeType))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /**
     * Writes a body the way its part declares: a multipart or message as it is, anything else in
     * the part's Content-Transfer-Encoding (base64, quoted-printable, or unchanged).
     */
    static void writeBody(Body body, String transferEncoding, OutputStream out)
            throws IOException, MessagingException {
        if (body == null) {
            return;
        }
        String encoding = transferEncoding == null ? "" : unfold(transferEncoding).trim();
        if (body instanceof Multipart || body instanceof Message) {
            body.writeTo(out);
        } else if (encoding.equalsIgnoreCase("base64")) {
            Base64OutputStream b64 = new Base64OutputStream(CloseShieldOutputStream.wrap(out),
                    true, MAX_LINE_LENGTH, new byte[] { '\r', '\n' });
            body.writeTo(b64);
            b64.close();
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            body.writeTo(raw);
            out.write(new QuotedPrintableCodec(true).encode(raw.toByteArray()));
            out.write(new byte[] { '\r', '\n' });
        } else {
            body.writeTo(out);
        }
    }

    /**
     * Opens the decoded content of an encoded body stream.
     */
    static InputStream getInputStreamForContentTransferEncoding(InputStream in,
            String transferEncoding) throws IOException {
        String encoding = transferEncoding == null ? "" : unfold(transferEncoding).trim();
        if (encoding.equalsIgnoreCase("base64")) {
            return new Base64InputStream(in);
        }
        if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new ByteArrayInputStream(
                    decodeQuotedPrintable(IOUtils.toByteArray(in), false));
        }
        return in;
    }
}
