package com.netease.rpmms.email.mail.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The header fields of a MIME entity, in order. Names compare without case; values are kept as
 * set (folded and encoded).
 */
class MimeHeader {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final ArrayList<String[]> mFields = new ArrayList<String[]>();

    void addHeader(String name, String value) {
        mFields.add(new String[] { name, value });
    }

    void setHeader(String name, String value) {
        removeHeader(name);
        addHeader(name, value);
    }

    void removeHeader(String name) {
        for (int i = mFields.size() - 1; i >= 0; i--) {
            if (mFields.get(i)[0].equalsIgnoreCase(name)) {
                mFields.remove(i);
            }
        }
    }

    /**
     * All values of the field, or null when there is none.
     */
    String[] getHeader(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        if (values.size() == 0) {
            return null;
        }
        return values.toArray(new String[values.size()]);
    }

    String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values == null ? null : values[0];
    }

    void clear() {
        mFields.clear();
    }

    /**
     * Writes "Name: value" lines ending in CRLF; line breaks inside a folded value become CRLF.
     */
    void writeTo(OutputStream out) throws IOException {
        for (String[] field : mFields) {
            String value = field[1] == null ? "" : field[1].replaceAll("\r?\n", "\r\n");
            out.write((field[0] + ": " + value + "\r\n").getBytes(UTF_8));
        }
    }

    /**
     * Reads header lines up to and including the empty line that ends them. A line starting
     * with whitespace continues the field before it; the line break is kept, so values stay
     * folded as received. Raw 8-bit text is read as UTF-8.
     */
    void parse(InputStream in) throws IOException {
        String[] current = null;
        byte[] line;
        while ((line = readLine(in)) != null) {
            String text = new String(line, UTF_8);
            text = stripLineEnd(text);
            if (text.length() == 0) {
                break;
            }
            char first = text.charAt(0);
            if ((first == ' ' || first == '\t') && current != null) {
                current[1] = current[1] + "\r\n" + text;
                continue;
            }
            int colon = text.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            current = new String[] { text.substring(0, colon).trim(),
                    text.substring(colon + 1).trim() };
            mFields.add(current);
        }
    }

    static String stripLineEnd(String text) {
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * The next line with its line end, or null at the end of the stream.
     */
    static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toByteArray();
    }
}
