package com.netease.rpmms.im.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.rpmms.im.service.RpmmsLog;

/**
 * Opens rpmms.db and creates the tables behind the rpmms16 provider: contact, mobile, email,
 * contact163, im, im_filter, mmaccount, blacklist, property and preview. RpmmsProvider keeps one
 * instance; ContactDBTransaction opens its own for each batch.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "DatabaseHelper";

    public DatabaseHelper(Context context) {
        super(context, rpmms.DATABASE_NAME, null, rpmms.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RpmmsLog.i(LOG_TAG, "create " + rpmms.DATABASE_NAME + " version " + rpmms.DATABASE_VERSION, 4369);

        // Flags, counters, ids and times are INTEGER so that values written as strings ("1")
        // are stored as numbers and compare with both 1 and '1'. Flags and counters that some
        // writers leave out default to 0, the value a cursor's getInt shows for them, so that
        // SQL tests such as read=0 or block=0 agree with what the screens show.
        // chattingmobile '' means "not chatting"; the chat queries test chattingmobile != ''.
        db.execSQL("CREATE TABLE contact ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "pinyin TEXT,"
                + "firstletter TEXT,"
                + "unreadcount INTEGER DEFAULT 0,"
                + "islog INTEGER DEFAULT 0,"
                + "valid INTEGER,"
                + "chattingmobile TEXT DEFAULT '',"
                + "emailhotspot INTEGER DEFAULT 0,"
                + "mobilehotspot INTEGER DEFAULT 0,"
                + "mobiledefault TEXT,"
                + "serveruid INTEGER,"
                + "belongtoaccount INTEGER,"
                + "version INTEGER DEFAULT 0"
                + ");");

        // state holds the Mobile.STATE_* bits; block is the black list status.
        db.execSQL("CREATE TABLE mobile ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mobile TEXT,"
                + "state INTEGER DEFAULT 0,"
                + "belongtocontact INTEGER,"
                + "block INTEGER DEFAULT 0"
                + ");");

        db.execSQL("CREATE TABLE email ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "email TEXT,"
                + "belongtocontact INTEGER,"
                + "block INTEGER DEFAULT 0"
                + ");");

        // mobiles and emails are comma separated lists (ContactDBAuto.save163Contact).
        db.execSQL("CREATE TABLE contact163 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "email TEXT,"
                + "pinyin TEXT,"
                + "firstletter TEXT,"
                + "belongtoaccount INTEGER,"
                + "mobiles TEXT,"
                + "emails TEXT"
                + ");");

        // sessionid is the own account number as text: some queries compare it quoted, others
        // unquoted, and TEXT affinity makes both match. timestamp is in ms, so the day number
        // round(timestamp/86400000) is an integer division. trash holds the Im.MSG_PERMIT_* bits.
        db.execSQL("CREATE TABLE im ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sessionid TEXT,"
                + "username TEXT,"
                + "peernumber TEXT,"
                + "peername TEXT,"
                + "orient INTEGER DEFAULT 0,"
                + "msg TEXT,"
                + "contenttype INTEGER,"
                + "timestamp INTEGER,"
                + "read INTEGER DEFAULT 0,"
                + "transport INTEGER DEFAULT 0,"
                + "smsid INTEGER DEFAULT 0,"
                + "trash INTEGER"
                + ");");

        db.execSQL("CREATE TABLE im_filter ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "peernumber TEXT,"
                + "peername TEXT,"
                + "status INTEGER"
                + ");");

        db.execSQL("CREATE TABLE mmaccount ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "provider TEXT,"
                + "username TEXT,"
                + "pw TEXT,"
                + "keep_signed_in INTEGER,"
                + "last_login_state INTEGER,"
                + "active INTEGER,"
                + "locked INTEGER"
                + ");");

        // op is the ASCII code of the pending operation: 'N' 78 synced, 'R' 82 add, 'D' 68 delete.
        db.execSQL("CREATE TABLE blacklist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "op INTEGER,"
                + "mobile TEXT,"
                + "belongtoaccount INTEGER"
                + ");");

        // value holds numbers written as strings ("version", "blackversion").
        db.execSQL("CREATE TABLE property ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "value TEXT,"
                + "belongtoaccount INTEGER"
                + ");");

        db.execSQL("CREATE TABLE preview ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri TEXT,"
                + "timestamp INTEGER,"
                + "belongtoattach INTEGER,"
                + "belongtomessage INTEGER,"
                + "belongtoaccount INTEGER"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RpmmsLog.i(LOG_TAG, "upgrade " + rpmms.DATABASE_NAME + " from " + oldVersion + " to " + newVersion, 4369);

        db.execSQL("DROP TABLE IF EXISTS contact");
        db.execSQL("DROP TABLE IF EXISTS mobile");
        db.execSQL("DROP TABLE IF EXISTS email");
        db.execSQL("DROP TABLE IF EXISTS contact163");
        db.execSQL("DROP TABLE IF EXISTS im");
        db.execSQL("DROP TABLE IF EXISTS im_filter");
        db.execSQL("DROP TABLE IF EXISTS mmaccount");
        db.execSQL("DROP TABLE IF EXISTS blacklist");
        db.execSQL("DROP TABLE IF EXISTS property");
        db.execSQL("DROP TABLE IF EXISTS preview");
        onCreate(db);
    }
}
