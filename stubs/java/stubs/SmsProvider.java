/*
 * Stand-in for the phone's message store for SMS (the telephony provider's content://sms), which
 * Robolectric lacks. It keeps the messages in an in-memory SQLite table with the provider's
 * columns (_id, thread_id, address, person, date, read, seen, status, type, subject, body) and its
 * URIs: sms and sms/# for every box, sms/inbox (type 1), sms/sent (2), sms/draft (3) and
 * sms/outbox (4) for one box; a row inserted into a box takes its type. Queries, inserts, updates
 * and deletes take selections as the provider does and notify content://sms observers. A run
 * registers it with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");

	private static final int ALL = 0;
	private static final int ONE = 5;
	private static final String[] BOXES = { null, "inbox", "sent", "draft", "outbox" };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", null, ALL);
		sMatcher.addURI("sms", "#", ONE);
		for (int type = 1; type < BOXES.length; type++) {
			sMatcher.addURI("sms", BOXES[type], type);
		}
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, person INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT)");
		return true;
	}

	/** The selection of the URI's box or row, joined with the caller's. */
	private static String where(Uri uri, String selection) {
		int match = sMatcher.match(uri);
		String own;
		if (match == ALL) {
			own = null;
		} else if (match == ONE) {
			own = "_id=" + ContentUris.parseId(uri);
		} else if (match > 0) {
			own = "type=" + match;
		} else {
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		if (own == null) {
			return selection;
		}
		return selection == null || selection.trim().length() == 0 ? own : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mDb.query("sms", projection, where(uri, selection), selectionArgs, null, null,
				sortOrder == null ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sMatcher.match(uri);
		ContentValues row = new ContentValues(values);
		if (match > 0 && match < BOXES.length) {
			row.put("type", match);
		} else if (match != ALL) {
			throw new IllegalArgumentException("cannot insert into " + uri);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = mDb.insert("sms", null, row);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mDb.update("sms", values, where(uri, selection), selectionArgs);
		if (n > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mDb.delete("sms", where(uri, selection), selectionArgs);
		if (n > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return sMatcher.match(uri) == ONE ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}
}
