/*
 * Wraps an output stream and turns each bare LF into CRLF, remembering the last byte written so an
 * LF already preceded by CR passes through unchanged. flush completes a trailing CR with LF.
 */
package com.netease.rpmms.email.mail.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a simple FilterOutputStream that replaces newlines with carriage return/line feed pairs.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    int lastChar;

    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void flush() throws IOException {

        if(lastChar == '\r') {
            super.write('\n');
            lastChar = '\n';
        }
        super.flush();
    }
    @Override
    public void write(int oneChar) throws IOException {

        // Example: "a\nb" is written as "a\r\nb".
        if(oneChar == '\n' && lastChar != '\r') {
            super.write('\r');
        }
        super.write(oneChar);
        lastChar = oneChar;
    }
}
