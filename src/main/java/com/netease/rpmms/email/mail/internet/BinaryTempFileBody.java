package com.netease.rpmms.email.mail.internet;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body kept in a temporary file, for downloads too big to hold in memory. The file is made in
 * the system temporary directory (the app's cache directory on a device) when getOutputStream
 * is called. It can be read any number of times and is removed when the process exits.
 */
public class BinaryTempFileBody implements Body {
    private File mFile;

    public BinaryTempFileBody() {
    }

    /**
     * A stream that fills the body; each call starts a new, empty file.
     */
    public OutputStream getOutputStream() throws IOException {
        mFile = File.createTempFile("body", null);
        mFile.deleteOnExit();
        return new FileOutputStream(mFile);
    }

    /**
     * The content written so far; empty when nothing was written.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        if (mFile == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        try {
            return new FileInputStream(mFile);
        } catch (IOException ioe) {
            throw new MessagingException("Unable to open body", ioe);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
        }
    }
}
