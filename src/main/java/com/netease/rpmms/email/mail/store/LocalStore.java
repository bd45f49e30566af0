package com.netease.rpmms.email.mail.store;

import android.content.Context;
import android.net.Uri;

import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The mail kept on the device. Its messages live in the email provider; this class holds the
 * body that reads a saved attachment back.
 */
public class LocalStore {
    /**
     * The content of a saved attachment, read through the ContentResolver from its content
     * URI. An attachment whose file is gone reads as empty.
     */
    public static class LocalAttachmentBody implements Body {
        private Context mContext;
        private Uri mUri;

        public LocalAttachmentBody(Uri uri, Context context) {
            mUri = uri;
            mContext = context;
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            try {
                return mContext.getContentResolver().openInputStream(mUri);
            } catch (FileNotFoundException e) {
                return new ByteArrayInputStream(new byte[0]);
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
}
