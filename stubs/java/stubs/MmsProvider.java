/*
 * Stand-in for the phone's message store for MMS (the telephony provider's content://mms), which
 * Robolectric lacks. It keeps what is put into it in an in-memory SQLite database: the messages
 * (content://mms: _id, date in seconds, read, msg_box), their addresses (content://mms/#/addr:
 * msg_id, address, type 0x89 from or 0x97 to) and their parts (inserted at content://mms/#/part,
 * queried at content://mms/part: mid, ct, cl, text, and _data, the path of the part's file), and
 * serves a part's file through content://mms/part/# (openFile, read only). Queries take selections
 * as the provider does. A run registers it with Robolectric.setupContentProvider(MmsProvider.class,
 * "mms").
 */
package stubs;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class MmsProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://mms");

	private static final int MESSAGES = 0;
	private static final int ADDRESSES = 1;
	private static final int MESSAGE_PARTS = 2;
	private static final int PARTS = 3;
	private static final int PART = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("mms", null, MESSAGES);
		sMatcher.addURI("mms", "#/addr", ADDRESSES);
		sMatcher.addURI("mms", "#/part", MESSAGE_PARTS);
		sMatcher.addURI("mms", "part", PARTS);
		sMatcher.addURI("mms", "part/#", PART);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
				+ " read INTEGER DEFAULT 0, msg_box INTEGER)");
		mDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
				+ " address TEXT, type INTEGER)");
		mDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT,"
				+ " cl TEXT, text TEXT, _data TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		switch (sMatcher.match(uri)) {
		case MESSAGES:
			table = "pdu";
			break;
		case ADDRESSES:
			table = "addr";
			String own = "msg_id=" + uri.getPathSegments().get(0);
			selection = selection == null || selection.trim().length() == 0 ? own : own + " AND (" + selection + ")";
			break;
		case PARTS:
			table = "part";
			break;
		default:
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		switch (sMatcher.match(uri)) {
		case MESSAGES:
			return ContentUris.withAppendedId(CONTENT_URI, mDb.insert("pdu", null, row));
		case ADDRESSES:
			row.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
			return ContentUris.withAppendedId(uri, mDb.insert("addr", null, row));
		case MESSAGE_PARTS:
			row.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
			return ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, "part"),
					mDb.insert("part", null, row));
		default:
			throw new IllegalArgumentException("cannot insert into " + uri);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sMatcher.match(uri) != PART) {
			throw new FileNotFoundException("no file at " + uri);
		}
		Cursor c = mDb.query("part", new String[] { "_data" }, "_id=?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				throw new FileNotFoundException("no file at " + uri);
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not change MMS");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not delete MMS");
	}

	@Override
	public String getType(Uri uri) {
		return sMatcher.match(uri) == PART ? "application/octet-stream" : "vnd.android.cursor.dir/mms";
	}
}
