/*
 * Stand-in for the phone's own legacy contacts provider (authority "contacts",
 * android.provider.Contacts), which Robolectric lacks. It keeps people, their phone numbers and
 * their contact methods (e-mail) in an in-memory SQLite database, with the URIs and columns the
 * app reads and writes: People (query, insert), People/#/phones and People/#/contact_methods
 * (insert), Phones (query) and ContactMethods' e-mail URI (query). A run registers it with
 * Robolectric.setupContentProvider(ContactsProvider.class, "contacts").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Contacts;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ContactsProvider extends ContentProvider {
	private static final int PEOPLE = 1;
	private static final int PEOPLE_ID = 2;
	private static final int PEOPLE_PHONES = 3;
	private static final int PEOPLE_CONTACT_METHODS = 4;
	private static final int PHONES = 5;
	private static final int CONTACT_METHODS_EMAIL = 6;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("contacts", "people", PEOPLE);
		sMatcher.addURI("contacts", "people/#", PEOPLE_ID);
		sMatcher.addURI("contacts", "people/#/phones", PEOPLE_PHONES);
		sMatcher.addURI("contacts", "people/#/contact_methods", PEOPLE_CONTACT_METHODS);
		sMatcher.addURI("contacts", "phones", PHONES);
		sMatcher.addURI("contacts", "contact_methods/email", CONTACT_METHODS_EMAIL);
	}

	/** People rows carry their name also as display_name, as the phone's provider shows them. */
	private static final HashMap<String, String> sPeopleColumns = new HashMap<String, String>();
	static {
		sPeopleColumns.put(Contacts.People._ID, "people._id AS _id");
		sPeopleColumns.put(Contacts.People.NAME, "name");
		sPeopleColumns.put(Contacts.People.DISPLAY_NAME, "name AS display_name");
		sPeopleColumns.put(Contacts.People.STARRED, "starred");
		sPeopleColumns.put(Contacts.People.PRIMARY_PHONE_ID, "primary_phone");
		sPeopleColumns.put(Contacts.People.PRIMARY_EMAIL_ID, "primary_email");
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " starred INTEGER NOT NULL DEFAULT 0, primary_phone INTEGER, primary_email INTEGER)");
		mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
				+ " type INTEGER, number TEXT, label TEXT)");
		mDb.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " person INTEGER, kind INTEGER, type INTEGER, data TEXT, label TEXT)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Only the People list, one person, Phones and e-mail contact methods can be read here. A
		// query on people/#/phones or people/#/contact_methods reaches the default case and
		// throws, whereas the phone's provider returns those rows.
		switch (sMatcher.match(uri)) {
		case PEOPLE:
			qb.setTables("people");
			qb.setProjectionMap(sPeopleColumns);
			break;
		case PEOPLE_ID:
			qb.setTables("people");
			qb.setProjectionMap(sPeopleColumns);
			qb.appendWhere("people._id = " + ContentUris.parseId(uri));
			break;
		case PHONES:
			qb.setTables("phones");
			break;
		case CONTACT_METHODS_EMAIL:
			qb.setTables("contact_methods");
			qb.appendWhere("kind = " + Contacts.KIND_EMAIL);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (sMatcher.match(uri)) {
		case PEOPLE: {
			ContentValues v = new ContentValues();
			v.put("name", values.getAsString(Contacts.People.NAME));
			Integer starred = values.getAsInteger(Contacts.People.STARRED);
			v.put("starred", starred == null ? 0 : starred);
			result = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
					mDb.insert("people", null, v));
			break;
		}
		case PEOPLE_PHONES: {
			String person = uri.getPathSegments().get(1);
			ContentValues v = new ContentValues();
			v.put("person", Long.parseLong(person));
			v.put("type", values.getAsInteger(Contacts.Phones.TYPE));
			v.put("number", values.getAsString(Contacts.Phones.NUMBER));
			v.put("label", values.getAsString(Contacts.Phones.LABEL));
			long id = mDb.insert("phones", null, v);
			// The first number of a person becomes the primary one.
			mDb.execSQL("UPDATE people SET primary_phone = ? WHERE _id = ? AND primary_phone IS NULL",
					new Object[] { id, person });
			result = ContentUris.withAppendedId(uri, id);
			break;
		}
		case PEOPLE_CONTACT_METHODS: {
			String person = uri.getPathSegments().get(1);
			ContentValues v = new ContentValues();
			v.put("person", Long.parseLong(person));
			Integer kind = values.getAsInteger(Contacts.ContactMethods.KIND);
			v.put("kind", kind);
			v.put("type", values.getAsInteger(Contacts.ContactMethods.TYPE));
			v.put("data", values.getAsString(Contacts.ContactMethods.DATA));
			v.put("label", values.getAsString(Contacts.ContactMethods.LABEL));
			long id = mDb.insert("contact_methods", null, v);
			if (kind != null && kind == Contacts.KIND_EMAIL) {
				mDb.execSQL("UPDATE people SET primary_email = ? WHERE _id = ? AND primary_email IS NULL",
						new Object[] { id, person });
			}
			result = ContentUris.withAppendedId(uri, id);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case PEOPLE:
			return Contacts.People.CONTENT_TYPE;
		case PEOPLE_ID:
			return Contacts.People.CONTENT_ITEM_TYPE;
		case PEOPLE_PHONES:
		case PHONES:
			return Contacts.Phones.CONTENT_TYPE;
		case PEOPLE_CONTACT_METHODS:
			return Contacts.ContactMethods.CONTENT_TYPE;
		case CONTACT_METHODS_EMAIL:
			return Contacts.ContactMethods.CONTENT_EMAIL_TYPE;
		default:
			return null;
		}
	}

	/** The app never updates the phone's contacts. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	/** The app never deletes the phone's contacts. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}
}
