/*
 * Serves the email tables of one SQLite database through a single ContentProvider. Each URI is
 * matched to a code; tableFor turns the code into a table and notificationUriFor into the URI that
 * observers watch, and query, insert, update and delete each branch on the code. ID URIs take the
 * row id from a path segment and put it ahead of the caller's selection and arguments through
 * whereWithId and argsWithFirst. Writes through the plain message URIs first snapshot the affected
 * rows with recordMessages in the same transaction, while triggers created by DatabaseHelper keep
 * unread counts and cascade deletes. Inserts, updates and deletes, except a failed insert or a
 * VACUUM, end in notifyChange so cursors returned by query are told to reload.
 */
package com.netease.rpmms.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.rpmms.im.service.RpmmsLog;

/**
 * The provider behind {@link EmailContent#AUTHORITY}: accounts, host auths, mailboxes, messages,
 * attachments and bodies in one SQLite database.
 *
 * Rules the callers rely on:
 * - An update or delete through Message.CONTENT_URI (with or without an id) is recorded first:
 *   an update copies each row, as it was before its first recorded change, into Message_Updates;
 *   a delete copies the row into Message_Deletes. Message.SYNCED_CONTENT_URI changes rows
 *   without a record.
 * - Mailbox.unreadCount is the number of messages with flagRead=0 in the mailbox, kept by
 *   triggers.
 * - Deleting a message deletes its body and attachment rows; deleting a mailbox deletes its
 *   messages; deleting an account deletes its host auths and mailboxes.
 */
public class EmailProvider extends ContentProvider {
    private static final String TAG = "EmailProvider";

    static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * Handed to DatabaseHelper; the schema is built only in DatabaseHelper.onCreate, which runs
     * when the database file is first created.
     */
    static final int DATABASE_VERSION = 1;

    /**
     * Match codes returned by sURIMatcher. tableFor, getType and each operation switch on them, so
     * a new URI falls to each switch's default unless it is added to that switch's cases.
     */
    private static final int ACCOUNT = 0;
    private static final int ACCOUNT_ID = 1;
    private static final int HOSTAUTH = 2;
    private static final int HOSTAUTH_ID = 3;
    private static final int MAILBOX = 4;
    private static final int MAILBOX_ID = 5;
    private static final int MAILBOX_ID_ADD_TO_FIELD = 6;
    private static final int MESSAGE = 7;
    private static final int MESSAGE_ID = 8;
    private static final int SYNCED_MESSAGE_ID = 9;
    private static final int UPDATED_MESSAGE = 10;
    private static final int UPDATED_MESSAGE_ID = 11;
    private static final int DELETED_MESSAGE = 12;
    private static final int DELETED_MESSAGE_ID = 13;
    private static final int MESSAGE_GROUP_SUBJECT = 14;
    private static final int MESSAGE_GROUP_DISPLAYNAME = 15;
    private static final int MESSAGE_GROUP_TIME = 16;
    private static final int ATTACHMENT = 17;
    private static final int ATTACHMENT_ID = 18;
    private static final int ATTACHMENTS_MESSAGE_ID = 19;
    private static final int BODY = 20;
    private static final int BODY_ID = 21;
    private static final int VACUUM_PROVIDER = 22;
    private static final int VACUUM_BODY = 23;

    /**
     * Rooted at NO_MATCH, so a URI matching no pattern yields -1, which findMatch turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        UriMatcher matcher = sURIMatcher;
        String a = EmailContent.AUTHORITY;
        // "#" matches only a numeric segment, so "account/abc" matches nothing; an ID URI such as
        // ".../account/12" has path segments ["account", "12"], and query, update and delete read
        // the id as segment 1.
        matcher.addURI(a, "account", ACCOUNT);
        matcher.addURI(a, "account/#", ACCOUNT_ID);
        matcher.addURI(a, "hostauth", HOSTAUTH);
        matcher.addURI(a, "hostauth/#", HOSTAUTH_ID);
        matcher.addURI(a, "mailbox", MAILBOX);
        matcher.addURI(a, "mailbox/#", MAILBOX_ID);
        // There is no collection form of this URI, and only update handles it; the other
        // operations reject it or send it to their default case.
        matcher.addURI(a, "mailboxIdAddToField/#", MAILBOX_ID_ADD_TO_FIELD);
        matcher.addURI(a, "message", MESSAGE);
        matcher.addURI(a, "message/#", MESSAGE_ID);
        // Only an ID form exists; query, update and delete treat it like message/# but without
        // writing a Message_Updates or Message_Deletes record.
        matcher.addURI(a, "syncedMessage/#", SYNCED_MESSAGE_ID);
        matcher.addURI(a, "updatedMessage", UPDATED_MESSAGE);
        matcher.addURI(a, "updatedMessage/#", UPDATED_MESSAGE_ID);
        matcher.addURI(a, "deletedMessage", DELETED_MESSAGE);
        matcher.addURI(a, "deletedMessage/#", DELETED_MESSAGE_ID);
        matcher.addURI(a, "messageGroupSubject", MESSAGE_GROUP_SUBJECT);
        matcher.addURI(a, "messageGroupDisplayName", MESSAGE_GROUP_DISPLAYNAME);
        matcher.addURI(a, "messageGroupTime", MESSAGE_GROUP_TIME);
        matcher.addURI(a, "attachment", ATTACHMENT);
        matcher.addURI(a, "attachment/#", ATTACHMENT_ID);
        // The message id here is path segment 2: ".../attachment/message/7" gives ["attachment",
        // "message", "7"].
        matcher.addURI(a, "attachment/message/#", ATTACHMENTS_MESSAGE_ID);
        matcher.addURI(a, "body", BODY);
        matcher.addURI(a, "body/#", BODY_ID);
        // Both compress URIs do the same thing, running VACUUM on this provider's one database,
        // and only through update; query rejects them.
        matcher.addURI(a, "compress/emailprovider/VACUUM", VACUUM_PROVIDER);
        matcher.addURI(a, "compress/emailbody/VACUUM", VACUUM_BODY);
    }

    /** Columns of Message, Message_Updates and Message_Deletes after _id, in table order. */
    private static final String MESSAGE_COLUMNS_DEFINITION =
        "displayName text, timeStamp integer, subject text, sessionSubject text, "
        + "flagRead integer default 0, flagLoaded integer default 0, "
        + "flagFavorite integer default 0, flagAttachment integer default 0, "
        + "flags integer default 0, flagBigBody integer default 0, clientId text, "
        + "messageId text, mailboxKey integer, mailboxKeyOriginal integer default -1, "
        + "accountKey integer, mainAccountKey integer default 0, fromList text, toList text, "
        + "ccList text, bccList text, replyToList text, syncServerId text, "
        + "syncServerTimeStamp integer default 0, bodySize integer default -1, bodyUri text, "
        + "htmlBodySize integer default -1, htmlBodyUri text, attrib integer default 0, "
        + "quoteMailServerId text";

    /**
     * The same columns as MESSAGE_COLUMNS_DEFINITION, in the same order and with _id first.
     * recordMessages uses this list on both sides of INSERT ... SELECT, so a column added to the
     * definition but not here would be left at its default in every copy.
     */
    private static final String MESSAGE_COLUMN_LIST =
        "_id, displayName, timeStamp, subject, sessionSubject, flagRead, flagLoaded, "
        + "flagFavorite, flagAttachment, flags, flagBigBody, clientId, messageId, mailboxKey, "
        + "mailboxKeyOriginal, accountKey, mainAccountKey, fromList, toList, ccList, bccList, "
        + "replyToList, syncServerId, syncServerTimeStamp, bodySize, bodyUri, htmlBodySize, "
        + "htmlBodyUri, attrib, quoteMailServerId";

    /** Mailbox columns that ADD_TO_FIELD_URI may add to. */
    private static final String[] MAILBOX_ADDABLE_FIELDS = new String[] {
        "visibleLimit", "syncInterval", "unreadCount", "flags"
    };

    /**
     * No WHERE clause here: each trigger appends " WHERE _id=..." so only the affected mailboxes
     * are recounted. Recounting with count(*), instead of adding or subtracting one, keeps the
     * value right however many rows a statement changes.
     */
    private static final String UNREAD_COUNT_REFRESH =
        "UPDATE Mailbox SET unreadCount=(SELECT count(*) FROM Message"
        + " WHERE Message.mailboxKey=Mailbox._id AND Message.flagRead=0)";

    /**
     * Set in onCreate; the database behind it is opened lazily by getDatabase.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Builds the whole schema in onCreate; onUpgrade does nothing.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // hostAuthKeyRecv and hostAuthKeySend hold HostAuth row ids; the account_delete
            // trigger removes those rows along with the account.
            db.execSQL("CREATE TABLE Account (_id integer primary key autoincrement, "
                    + "displayName text, emailAddress text, syncInterval integer default -1, "
                    + "flags integer default 0, isDefault integer default 0, "
                    + "hostAuthKeyRecv integer default 0, hostAuthKeySend integer default 0, "
                    + "senderName text, ringtoneUri text, newMessageCount integer default 0, "
                    + "signatureEnable integer default 0, signatureContent text, "
                    + "belongToAccount integer default 0, isMainAccount integer default 0, "
                    + "isEnable integer default 1, Status integer default 0, "
                    + "bindedPhonemailAddress text, recvNum integer default 0)");
            db.execSQL("CREATE TABLE HostAuth (_id integer primary key autoincrement, "
                    + "protocol text, address text, port integer default -1, "
                    + "flags integer default 0, login text, password text, domain text, "
                    + "accountKey integer default 0)");
            db.execSQL("CREATE TABLE Mailbox (_id integer primary key autoincrement, "
                    + "displayName text, accountKey integer, mainAccountKey integer default 0, "
                    + "type integer, flagVisible integer default 1, "
                    + "syncInterval integer default -1, visibleLimit integer default 0, "
                    + "unreadCount integer default 0, flags integer default 0)");
            db.execSQL("CREATE TABLE Message (_id integer primary key autoincrement, "
                    + MESSAGE_COLUMNS_DEFINITION + ")");
            // Both record tables use a plain "integer primary key" without autoincrement, so a
            // copied row keeps the message's own _id. A second copy of the same message therefore
            // collides on _id, which the INSERT OR IGNORE and INSERT OR REPLACE in update and
            // delete resolve in opposite ways.
            db.execSQL("CREATE TABLE Message_Updates (_id integer primary key, "
                    + MESSAGE_COLUMNS_DEFINITION + ")");
            db.execSQL("CREATE TABLE Message_Deletes (_id integer primary key, "
                    + MESSAGE_COLUMNS_DEFINITION + ")");
            db.execSQL("CREATE TABLE Attachment (_id integer primary key autoincrement, "
                    + "fileName text, mimeType text, size integer default 0, contentId text, "
                    + "contentUri text, messageKey integer, location text, encoding text, "
                    + "preview text)");
            db.execSQL("CREATE TABLE Body (_id integer primary key autoincrement, "
                    + "messageKey integer, textContent text, htmlContent text)");

            // These indexes cover the columns that the triggers and the per-mailbox, per-account
            // and per-message lookups filter on.
            db.execSQL("CREATE INDEX message_mailboxKey ON Message (mailboxKey)");
            db.execSQL("CREATE INDEX message_accountKey ON Message (accountKey)");
            db.execSQL("CREATE INDEX message_syncServerId ON Message (syncServerId)");
            db.execSQL("CREATE INDEX mailbox_accountKey ON Mailbox (accountKey)");
            db.execSQL("CREATE INDEX attachment_messageKey ON Attachment (messageKey)");
            db.execSQL("CREATE INDEX body_messageKey ON Body (messageKey)");

            // Deleting the mailboxes here fires mailbox_delete, which deletes messages and so
            // fires message_delete. Removing one account in one statement therefore also removes
            // its mailboxes, messages, bodies and attachments.
            db.execSQL("CREATE TRIGGER account_delete AFTER DELETE ON Account BEGIN "
                    + "DELETE FROM HostAuth WHERE _id=old.hostAuthKeyRecv"
                    + " OR _id=old.hostAuthKeySend; "
                    + "DELETE FROM Mailbox WHERE accountKey=old._id; END");
            // The recorded updates and deletes of the mailbox's messages are dropped as well.
            // Messages removed by this trigger get no Message_Deletes copy, because recordMessages
            // runs only in the provider's own delete.
            db.execSQL("CREATE TRIGGER mailbox_delete AFTER DELETE ON Mailbox BEGIN "
                    + "DELETE FROM Message WHERE mailboxKey=old._id; "
                    + "DELETE FROM Message_Updates WHERE mailboxKey=old._id; "
                    + "DELETE FROM Message_Deletes WHERE mailboxKey=old._id; END");
            // Recounts only the mailbox the deleted message was in; deleting one unread message
            // from mailbox 3 takes mailbox 3's unreadCount from, say, 4 to 3.
            db.execSQL("CREATE TRIGGER message_delete AFTER DELETE ON Message BEGIN "
                    + "DELETE FROM Body WHERE messageKey=old._id; "
                    + "DELETE FROM Attachment WHERE messageKey=old._id; "
                    + UNREAD_COUNT_REFRESH + " WHERE _id=old.mailboxKey; END");
            // Recounts the new message's mailbox; an insert with flagRead left at its default 0
            // raises that mailbox's unreadCount by one.
            db.execSQL("CREATE TRIGGER message_insert AFTER INSERT ON Message BEGIN "
                    + UNREAD_COUNT_REFRESH + " WHERE _id=new.mailboxKey; END");
            // UPDATE OF means this fires only when flagRead or mailboxKey is among the columns
            // set. Both the old and the new mailbox are recounted: moving an unread message from
            // mailbox 3 to 5 lowers 3's count and raises 5's.
            db.execSQL("CREATE TRIGGER message_update AFTER UPDATE OF flagRead, mailboxKey"
                    + " ON Message BEGIN "
                    + UNREAD_COUNT_REFRESH + " WHERE _id=old.mailboxKey OR _id=new.mailboxKey;"
                    + " END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; the first getDatabase call does, creating
        // the schema if the file is new.
        mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
        return true;
    }

    private SQLiteDatabase getDatabase() {
        // All operations, including queries, share the one writable database from the helper.
        return mOpenHelper.getWritableDatabase();
    }

    private static int findMatch(Uri uri, String methodName) {
        // Matches against the static table; methodName plays no part in the result.
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    /**
     * The default case covers MESSAGE, MESSAGE_ID, SYNCED_MESSAGE_ID, the three group codes and
     * both VACUUM codes, all of which read or write the Message table.
     */
    private static String tableFor(int match) {
        switch (match) {
            case ACCOUNT:
            case ACCOUNT_ID:
                return EmailContent.Account.TABLE_NAME;
            case HOSTAUTH:
            case HOSTAUTH_ID:
                return EmailContent.HostAuth.TABLE_NAME;
            case MAILBOX:
            case MAILBOX_ID:
            case MAILBOX_ID_ADD_TO_FIELD:
                return EmailContent.Mailbox.TABLE_NAME;
            case UPDATED_MESSAGE:
            case UPDATED_MESSAGE_ID:
                return EmailContent.Message.UPDATED_TABLE_NAME;
            case DELETED_MESSAGE:
            case DELETED_MESSAGE_ID:
                return EmailContent.Message.DELETED_TABLE_NAME;
            case ATTACHMENT:
            case ATTACHMENT_ID:
            case ATTACHMENTS_MESSAGE_ID:
                return EmailContent.Attachment.TABLE_NAME;
            case BODY:
            case BODY_ID:
                return EmailContent.Body.TABLE_NAME;
            default:
                return EmailContent.Message.TABLE_NAME;
        }
    }

    /** The URI whose observers hear about changes to the table of this match. */
    private static Uri notificationUriFor(int match) {
        // Chosen by table, so a collection URI and its ID URIs share one observer URI; message/42,
        // syncedMessage/42 and messageGroupTime all notify Message.CONTENT_URI.
        String table = tableFor(match);
        if (EmailContent.Account.TABLE_NAME.equals(table)) {
            return EmailContent.Account.CONTENT_URI;
        } else if (EmailContent.HostAuth.TABLE_NAME.equals(table)) {
            return EmailContent.HostAuth.CONTENT_URI;
        } else if (EmailContent.Mailbox.TABLE_NAME.equals(table)) {
            return EmailContent.Mailbox.CONTENT_URI;
        } else if (EmailContent.Attachment.TABLE_NAME.equals(table)) {
            return EmailContent.Attachment.CONTENT_URI;
        } else if (EmailContent.Body.TABLE_NAME.equals(table)) {
            return EmailContent.Body.CONTENT_URI;
        } else if (EmailContent.Message.UPDATED_TABLE_NAME.equals(table)) {
            return EmailContent.Message.UPDATED_CONTENT_URI;
        } else if (EmailContent.Message.DELETED_TABLE_NAME.equals(table)) {
            return EmailContent.Message.DELETED_CONTENT_URI;
        }
        return EmailContent.Message.CONTENT_URI;
    }

    private void notifyChange(int match) {
        Uri uri = notificationUriFor(match);
        getContext().getContentResolver().notifyChange(uri, null);
        // Mailbox observers are told too, because the message triggers may have rewritten
        // Mailbox.unreadCount.
        if (uri.equals(EmailContent.Message.CONTENT_URI)) {
            // unreadCount of the mailboxes follows the messages
            getContext().getContentResolver().notifyChange(EmailContent.Mailbox.CONTENT_URI, null);
        }
    }

    /** "_id=? AND (selection)", with the id as the first argument. */
    private static String whereWithId(String selection) {
        // The parentheses keep an OR in the caller's selection under the id test: "flagRead=0 OR
        // flagFavorite=1" becomes "_id=? AND (flagRead=0 OR flagFavorite=1)", not a match on every
        // favorite.
        if (TextUtils.isEmpty(selection)) {
            return "_id=?";
        }
        return "_id=? AND (" + selection + ")";
    }

    private static String[] argsWithFirst(String first, String[] selectionArgs) {
        // The id goes first because "_id=?" or "messageKey=?" is the first placeholder: id "42"
        // with caller arguments {"1"} gives {"42", "1"}; null caller arguments give {"42"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = first;
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    /**
     * Same wrapping as whereWithId but for any leading clause, here "messageKey=?".
     */
    private static String whereWith(String clause, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return clause;
        }
        return clause + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An unmatched URI throws before the database is opened.
        int match = findMatch(uri, "query");
        SQLiteDatabase db = getDatabase();
        String table = tableFor(match);
        Cursor c;
        switch (match) {
            case ACCOUNT_ID:
            case HOSTAUTH_ID:
            case MAILBOX_ID:
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
            case ATTACHMENT_ID:
            case BODY_ID:
                // The id comes from path segment 1, so ".../message/42" reads only row 42, further
                // narrowed by any selection.
                c = db.query(table, projection, whereWithId(selection),
                        argsWithFirst(uri.getPathSegments().get(1), selectionArgs), null, null,
                        sortOrder);
                break;
            case ATTACHMENTS_MESSAGE_ID:
                // Segment 2 is the message id, so ".../attachment/message/7" returns the
                // attachments whose messageKey is 7.
                c = db.query(table, projection, whereWith("messageKey=?", selection),
                        argsWithFirst(uri.getPathSegments().get(2), selectionArgs), null, null,
                        sortOrder);
                break;
            case MESSAGE_GROUP_SUBJECT:
                // Groups Message rows by sessionSubject, one result row per group; the caller's
                // projection decides which values or aggregates each group returns.
                c = db.query(table, projection, selection, selectionArgs, "sessionSubject", null,
                        sortOrder);
                break;
            case MESSAGE_GROUP_DISPLAYNAME:
                // One result row per distinct displayName.
                c = db.query(table, projection, selection, selectionArgs, "displayName", null,
                        sortOrder);
                break;
            case MESSAGE_GROUP_TIME:
                // TIMESESSION is the day bucket the caller computes in its projection
                c = db.query(table, projection, selection, selectionArgs, "TIMESESSION", null,
                        sortOrder);
                break;
            // VACUUM URIs have no rows to read.
            case VACUUM_PROVIDER:
            case VACUUM_BODY:
                throw new IllegalArgumentException("Unknown uri: " + uri);
            default:
                // Collection URIs pass selection, arguments and sort order through unchanged.
                c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        if (c != null) {
            // The cursor watches the table's observer URI, so any change announced by notifyChange
            // to that table reaches it, whatever URI was queried.
            c.setNotificationUri(getContext().getContentResolver(), notificationUriFor(match));
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI throws instead of returning null.
        int match = findMatch(uri, "getType");
        switch (match) {
            case ACCOUNT:
                return "vnd.android.cursor.dir/email-account";
            case ACCOUNT_ID:
                return "vnd.android.cursor.item/email-account";
            case HOSTAUTH:
                return "vnd.android.cursor.dir/email-hostauth";
            case HOSTAUTH_ID:
                return "vnd.android.cursor.item/email-hostauth";
            case MAILBOX:
                return "vnd.android.cursor.dir/email-mailbox";
            case MAILBOX_ID:
                return "vnd.android.cursor.item/email-mailbox";
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
                return "vnd.android.cursor.item/email-message";
            case ATTACHMENT_ID:
                return "vnd.android.cursor.item/email-attachment";
            case ATTACHMENT:
            case ATTACHMENTS_MESSAGE_ID:
                return "vnd.android.cursor.dir/email-attachment";
            case BODY_ID:
                return "vnd.android.cursor.item/email-body";
            case BODY:
                return "vnd.android.cursor.dir/email-body";
            // Reached by MESSAGE, the three group URIs, MAILBOX_ID_ADD_TO_FIELD, UPDATED_MESSAGE,
            // DELETED_MESSAGE and both VACUUM URIs.
            default:
                return "vnd.android.cursor.dir/email-message";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = findMatch(uri, "insert");
        SQLiteDatabase db = getDatabase();
        Uri baseUri;
        // Works on a copy, so the sessionSubject or messageKey added below never shows up in the
        // caller's ContentValues.
        ContentValues cv = new ContentValues(values);
        switch (match) {
            case ACCOUNT:
                baseUri = EmailContent.Account.CONTENT_URI;
                break;
            case HOSTAUTH:
                baseUri = EmailContent.HostAuth.CONTENT_URI;
                break;
            case MAILBOX:
                baseUri = EmailContent.Mailbox.CONTENT_URI;
                break;
            case MESSAGE:
                baseUri = EmailContent.Message.CONTENT_URI;
                // Only message inserts get a derived sessionSubject; the message_insert trigger
                // then recounts the mailbox's unread messages.
                fillSessionSubject(cv);
                break;
            case ATTACHMENT:
                baseUri = EmailContent.Attachment.CONTENT_URI;
                break;
            case ATTACHMENTS_MESSAGE_ID:
                baseUri = EmailContent.Attachment.CONTENT_URI;
                // The message id in the URI overrides any messageKey the caller put in the values.
                cv.put("messageKey", Long.parseLong(uri.getPathSegments().get(2)));
                break;
            case BODY:
                baseUri = EmailContent.Body.CONTENT_URI;
                break;
            default:
                // ID URIs, the record tables and the group URIs cannot be inserted into.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // "_id" as the null-column hack lets empty values still insert a row of defaults.
        long id = db.insert(tableFor(match), "_id", cv);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no observer
        // is notified.
        if (id < 0) {
            RpmmsLog.e(TAG, "insert failed: " + uri, 4369);
            return null;
        }
        notifyChange(match);
        // The new row's URI is always built on the collection URI: an insert through
        // ".../attachment/message/7" returns ".../attachment/<new id>".
        return ContentUris.withAppendedId(baseUri, id);
    }

    /** A message whose subject is written without sessionSubject gets it derived. */
    private static void fillSessionSubject(ContentValues cv) {
        // A sessionSubject the caller supplies is kept as given; without a subject in the values,
        // nothing is derived.
        if (cv.containsKey("subject") && !cv.containsKey("sessionSubject")) {
            cv.put("sessionSubject",
                    EmailContent.Message.getSessionSubject(cv.getAsString("subject")));
        }
    }

    /**
     * Copies the Message rows matching the selection into Message_Updates (keeping a row's first
     * snapshot) or Message_Deletes.
     */
    private static void recordMessages(SQLiteDatabase db, String verb, String table,
            String where, String[] args) {
        // For an update this produces "INSERT OR IGNORE INTO Message_Updates (_id, displayName,
        // ...) SELECT _id, displayName, ... FROM Message WHERE <where>", copying the rows about to
        // change as they still are.
        String sql = verb + " INTO " + table + " (" + MESSAGE_COLUMN_LIST + ") SELECT "
                + MESSAGE_COLUMN_LIST + " FROM Message";
        // An empty where copies every Message row, matching an update or delete that has no
        // selection.
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }
        // The arguments bind to the "?" placeholders of where, in the same order the following
        // update or delete uses them; null becomes an empty array.
        db.execSQL(sql, args == null ? new Object[0] : args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = findMatch(uri, "update");
        SQLiteDatabase db = getDatabase();
        String table = tableFor(match);
        int result;
        switch (match) {
            case VACUUM_PROVIDER:
            case VACUUM_BODY:
                // VACUUM rebuilds the database file; it changes no rows, so the method returns 0
                // before notifyChange.
                db.execSQL("VACUUM");
                return 0;
            case MAILBOX_ID_ADD_TO_FIELD: {
                // The caller passes the column name under "field" and the signed amount under
                // "add".
                String field = values.getAsString("field");
                Long add = values.getAsLong("add");
                boolean known = false;
                for (String f : MAILBOX_ADDABLE_FIELDS) {
                    if (f.equals(field)) {
                        known = true;
                    }
                }
                // The field name is pasted into the SQL as a column name, so only the four listed
                // names get through; add is bound as an argument.
                if (!known || add == null) {
                    throw new IllegalArgumentException("No field/add specified " + uri);
                }
                String id = uri.getPathSegments().get(1);
                // For field "unreadCount", add -1 and ".../mailboxIdAddToField/9" this runs
                // "UPDATE Mailbox SET unreadCount=unreadCount+? WHERE _id=?" with (-1, "9").
                db.execSQL("UPDATE Mailbox SET " + field + "=" + field + "+? WHERE _id=?",
                        new Object[] { add, id });
                // Reports how many rows carry that id, 1 or 0, since execSQL returns no count.
                result = count(db, table, "_id=?", new String[] { id });
                break;
            }
            case MESSAGE:
            case MESSAGE_ID: {
                // A copy, so the caller's values are not changed by fillSessionSubject.
                ContentValues cv = new ContentValues(values);
                fillSessionSubject(cv);
                String where = selection;
                String[] args = selectionArgs;
                if (match == MESSAGE_ID) {
                    where = whereWithId(selection);
                    args = argsWithFirst(uri.getPathSegments().get(1), selectionArgs);
                }
                // The snapshot and the change run in one transaction, so either both are kept or
                // neither is.
                db.beginTransaction();
                try {
                    // OR IGNORE keeps a message's first snapshot: if its subject goes A, then B,
                    // then C, Message_Updates still holds A until that record is deleted.
                    recordMessages(db, "INSERT OR IGNORE", EmailContent.Message.UPDATED_TABLE_NAME,
                            where, args);
                    result = db.update(table, cv, where, args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            // Changes the row without a Message_Updates record; the message_update trigger still
            // recounts unread messages.
            case SYNCED_MESSAGE_ID: {
                ContentValues cv = new ContentValues(values);
                fillSessionSubject(cv);
                result = db.update(table, cv, whereWithId(selection),
                        argsWithFirst(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case ACCOUNT_ID:
            case HOSTAUTH_ID:
            case MAILBOX_ID:
            case ATTACHMENT_ID:
            case BODY_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
                // These tables have no derived columns, so the caller's values go to the database
                // unchanged.
                result = db.update(table, values, whereWithId(selection),
                        argsWithFirst(uri.getPathSegments().get(1), selectionArgs));
                break;
            case ACCOUNT:
            case HOSTAUTH:
            case MAILBOX:
            case ATTACHMENT:
            case BODY:
            case UPDATED_MESSAGE:
            case DELETED_MESSAGE:
                // Without a selection every row of the table is updated.
                result = db.update(table, values, selection, selectionArgs);
                break;
            default:
                // Reached by the three group URIs; ATTACHMENTS_MESSAGE_ID is not handled by update
                // either.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // After MAILBOX_ID_ADD_TO_FIELD this notifies Mailbox observers; after any message update,
        // Message and Mailbox observers.
        notifyChange(match);
        return result;
    }

    private static int count(SQLiteDatabase db, String table, String where, String[] args) {
        Cursor c = db.query(table, new String[] { "count(*)" }, where, args, null, null, null);
        try {
            // A count(*) query yields one row, so the 0 fallback applies only if the cursor is
            // empty.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An unmatched URI throws before anything is deleted.
        int match = findMatch(uri, "delete");
        SQLiteDatabase db = getDatabase();
        String table = tableFor(match);
        int result;
        switch (match) {
            case MESSAGE:
            case MESSAGE_ID: {
                String where = selection;
                String[] args = selectionArgs;
                if (match == MESSAGE_ID) {
                    where = whereWithId(selection);
                    args = argsWithFirst(uri.getPathSegments().get(1), selectionArgs);
                }
                db.beginTransaction();
                try {
                    // OR REPLACE lets the copy go in even when Message_Deletes already holds a row
                    // with that _id; the newer copy replaces the older one.
                    recordMessages(db, "INSERT OR REPLACE", EmailContent.Message.DELETED_TABLE_NAME,
                            where, args);
                    // The message_delete trigger then removes bodies and attachments and recounts
                    // unread messages, inside the same transaction.
                    result = db.delete(table, where, args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case ACCOUNT_ID:
            case HOSTAUTH_ID:
            case MAILBOX_ID:
            // A synced delete removes the message without a Message_Deletes copy.
            case SYNCED_MESSAGE_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
            case ATTACHMENT_ID:
            case BODY_ID:
                result = db.delete(table, whereWithId(selection),
                        argsWithFirst(uri.getPathSegments().get(1), selectionArgs));
                break;
            case ATTACHMENTS_MESSAGE_ID:
                // Deletes every attachment of the message in segment 2, narrowed by any selection.
                result = db.delete(table, whereWith("messageKey=?", selection),
                        argsWithFirst(uri.getPathSegments().get(2), selectionArgs));
                break;
            case ACCOUNT:
            case HOSTAUTH:
            case MAILBOX:
            case UPDATED_MESSAGE:
            case DELETED_MESSAGE:
            case ATTACHMENT:
            case BODY:
                // Without a selection every row of the table goes; for ACCOUNT or MAILBOX the
                // triggers then cascade to everything under them.
                result = db.delete(table, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        notifyChange(match);
        // For ACCOUNT, notifyChange above told only Account observers, so the Mailbox and Message
        // observers are notified here.
        if (match == ACCOUNT || match == ACCOUNT_ID || match == MAILBOX || match == MAILBOX_ID) {
            // the triggers removed mailboxes and messages as well
            getContext().getContentResolver().notifyChange(EmailContent.Mailbox.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(EmailContent.Message.CONTENT_URI, null);
        }
        return result;
    }
}
