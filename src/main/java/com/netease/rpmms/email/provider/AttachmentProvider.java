package com.netease.rpmms.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Downloaded attachment files. Each account has a directory; a file is named by its
 * attachment id, with the md5 sidecar "<id>.md5" next to it. The files are served as
 * content://com.netease.rpmms16.attachmentprovider/<accountId>/<attachmentId>/RAW.
 */
public class AttachmentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.netease.rpmms16.attachmentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String FORMAT_RAW = "RAW";

    private static final String[] MIME_TYPE_PROJECTION = new String[] { "_id", "mimeType" };
    private static final String[] ID_PROJECTION = new String[] { "_id" };
    private static final String[] DEFAULT_PROJECTION = new String[] {
        "_id", "_size", "_display_name"
    };

    /**
     * The URI under which the attachment's file is served.
     */
    public static Uri getAttachmentUri(long accountId, long id) {
        return CONTENT_URI.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(Long.toString(id))
                .appendPath(FORMAT_RAW)
                .build();
    }

    /**
     * The directory holding an account's attachment files.
     */
    public static File getAttachmentDirectory(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    /**
     * The file of one attachment (it may not exist yet).
     */
    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    private static void deleteAttachmentFile(Context context, long accountId, long attachmentId) {
        File file = getAttachmentFilename(context, accountId, attachmentId);
        file.delete();
        new File(file.getPath() + ".md5").delete();
    }

    /**
     * Deletes the files (and md5 sidecars) of all attachments of a message. The rows stay.
     */
    public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
        Uri uri = Uri.withAppendedPath(EmailContent.Attachment.MESSAGE_ID_URI,
                Long.toString(messageId));
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                deleteAttachmentFile(context, accountId, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Deletes the attachment files of every message in a mailbox.
     */
    public static void deleteAllMailboxAttachmentFiles(Context context, long accountId,
            long mailboxId) {
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.ID_COLUMN_PROJECTION, "mailboxKey=?",
                new String[] { Long.toString(mailboxId) }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                deleteAllAttachmentFiles(context, accountId, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Path segments: accountId, attachmentId, format. */
    private static long[] parse(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return new long[] { Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1)) };
        } catch (NumberFormatException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            long[] ids = parse(uri);
            Uri attachmentUri = Uri.withAppendedPath(EmailContent.Attachment.CONTENT_URI,
                    Long.toString(ids[1]));
            Cursor c = getContext().getContentResolver().query(attachmentUri,
                    MIME_TYPE_PROJECTION, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(1);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (FileNotFoundException e) {
            // unknown uri
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long[] ids = parse(uri);
        File file = getAttachmentFilename(getContext(), ids[0], ids[1]);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the OpenableColumns (_size, _display_name) of an attachment file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        long[] ids;
        try {
            ids = parse(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        EmailContent.Attachment attachment =
            EmailContent.Attachment.restoreAttachmentWithId(getContext(), ids[1]);
        if (attachment == null) {
            return null;
        }
        File file = getAttachmentFilename(getContext(), ids[0], ids[1]);
        MatrixCursor ret = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if ("_id".equals(column)) {
                values[i] = ids[1];
            } else if ("_size".equals(column)) {
                values[i] = file.exists() ? file.length() : attachment.mSize;
            } else if ("_display_name".equals(column)) {
                values[i] = attachment.mFileName;
            }
        }
        ret.addRow(values);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
