/*
 * Exposes the app's SQLite tables (contact, mobile, email, contact163, im, mmaccount, blacklist,
 * property, preview) as a ContentProvider under the authority rpmms16, mapping each URI pattern to
 * a table through one static UriMatcher. Item URIs of the form table/# add an _id equality to the
 * caller's selection and then fall through to the table-wide case, so one code path serves both.
 * Writes run in a transaction on the writable database of the DatabaseHelper created in onCreate,
 * and successful writes notify content observers. Preview rows have <id>.html files on external
 * storage or in the internal cache; openFile serves them and delete removes them with their rows.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.utils.pinyin.PinYin1;
import com.netease.rpmms.utils.pinyin.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Match codes are grouped by tens per table, with the collection code ending in 0 and the item
 * code in 1, e.g. mobile is 20 and mobile/# is 21; each public method switches on the code
 * returned by sUriMatcher.
 */
public class RpmmsProvider extends ContentProvider {
    /**
     * Tag passed to RpmmsLog.e when openFile fails.
     */
    private static final String LOG_TAG = "rpmmsProvider";
    private static final boolean DBG = false;
    /**
     * rawquery has no table: query runs the caller's selection argument as the whole SQL
     * statement, with whereArgs as its bindings.
     */
    private static final int MATCH_RAW = 0;
    private static final int MATCH_CONTACT = 10;
    private static final int MATCH_CONTACT_ID = 11;
    /**
     * contact/limit/<n> is handled only by query, where segment 2 becomes the LIMIT; delete,
     * update and getType throw for it.
     */
    private static final int MATCH_CONTACT_LIMIT = 12;
    private static final int MATCH_MOBILE = 20;
    private static final int MATCH_MOBILE_ID = 21;
    private static final int MATCH_EMAIL = 30;
    private static final int MATCH_EMAIL_ID = 31;
    private static final int MATCH_CONTACT163 = 40;
    private static final int MATCH_CONTACT163_ID = 41;
    private static final int MATCH_IM = 50;
    private static final int MATCH_IM_ID = 51;
    /**
     * im/filter is handled only by query, which joins im with im_filter and renames columns
     * through sImJoinImFilterProjectionMap.
     */
    private static final int MATCH_IM_JOIN_FILTER = 52;
    private static final int MATCH_IM_LIMIT = 53;
    /**
     * im/group/<column>/<n>: query uses segment 2 as the GROUP BY column and segment 3 as the
     * LIMIT.
     */
    private static final int MATCH_IM_GROUP_LIMIT = 54;
    private static final int MATCH_IM_GROUP_ONE = 55;
    private static final int MATCH_IM_GROUP_TWO = 56;
    private static final int MATCH_MMACCOUNT = 70;
    private static final int MATCH_MMACCOUNT_ID = 71;
    private static final int MATCH_BLACKLIST = 160;
    private static final int MATCH_BLACKLIST_ID = 161;
    private static final int MATCH_PROPERTY = 170;
    private static final int MATCH_PROPERTY_ID = 171;
    private static final int MATCH_PREVIEW = 180;
    private static final int MATCH_PREVIEW_ID = 181;
    /**
     * rpmms/compress/<statement> is handled only by update, which executes path segment 2
     * directly.
     */
    private static final int MATCH_COMPRESS_RPMMS = 190;
    
    /**
     * Filled once in the static block below; unknown URIs return NO_MATCH (-1), which getType,
     * insert, delete and update send to a default case that throws, while query has no default and
     * leaves its builder without tables.
     */
    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sImProjectionMap;
    
    /**
     * Maps each bare column a caller may request to the im-qualified column of the im LEFT OUTER
     * JOIN im_filter query, so names present in both tables, such as peernumber and peername, are
     * not ambiguous; with a null projection every mapped column is returned.
     */
    private static HashMap<String, String> sImJoinImFilterProjectionMap = new HashMap<String, String>();
    
    static {
        sImJoinImFilterProjectionMap.put("_id", "im._id AS _id");
        sImJoinImFilterProjectionMap.put("sessionid", "im.sessionid AS sessionid");
        sImJoinImFilterProjectionMap.put("username", "im.username AS username");
        sImJoinImFilterProjectionMap.put("peernumber", "im.peernumber AS peernumber");
        sImJoinImFilterProjectionMap.put("peername", "im.peername AS peername");
        sImJoinImFilterProjectionMap.put("timestamp", "im.timestamp AS timestamp");
        sImJoinImFilterProjectionMap.put("orient", "im.orient AS orient");
        sImJoinImFilterProjectionMap.put("contenttype", "im.contenttype AS contenttype");
        sImJoinImFilterProjectionMap.put("read", "im.read AS read");
        sImJoinImFilterProjectionMap.put("trash", "im.trash AS trash");
        sImJoinImFilterProjectionMap.put("transport", "im.transport AS transport");
        sImJoinImFilterProjectionMap.put("msg", "im.msg AS msg");
    }
    
    static {  
        // UriMatcher tries a node's children in the order they were added and takes the first that
        // fits, so registration order decides between # and * wildcards at the same level.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
        // The rawquery path carries no SQL itself; the statement arrives in the selection argument
        // of query.
        sUriMatcher.addURI("rpmms16", "rawquery", MATCH_RAW);  
        sUriMatcher.addURI("rpmms16", "contact", MATCH_CONTACT);  
        sUriMatcher.addURI("rpmms16", "contact/#", MATCH_CONTACT_ID); 
        sUriMatcher.addURI("rpmms16", "contact/limit/#", MATCH_CONTACT_LIMIT);
        sUriMatcher.addURI("rpmms16", "mobile", MATCH_MOBILE);  
        sUriMatcher.addURI("rpmms16", "mobile/#", MATCH_MOBILE_ID);
        sUriMatcher.addURI("rpmms16", "email", MATCH_EMAIL);  
        sUriMatcher.addURI("rpmms16", "email/#", MATCH_EMAIL_ID);
        sUriMatcher.addURI("rpmms16", "contact163", MATCH_CONTACT163);  
        sUriMatcher.addURI("rpmms16", "contact163/#", MATCH_CONTACT163_ID);  
        sUriMatcher.addURI("rpmms16", "im", MATCH_IM);  
        sUriMatcher.addURI("rpmms16", "im/#", MATCH_IM_ID);
        sUriMatcher.addURI("rpmms16", "im/filter", MATCH_IM_JOIN_FILTER); 
        sUriMatcher.addURI("rpmms16", "im/limit/#", MATCH_IM_LIMIT);
        sUriMatcher.addURI("rpmms16", "im/group/*/#", MATCH_IM_GROUP_LIMIT);
        sUriMatcher.addURI("rpmms16", "im/group/*", MATCH_IM_GROUP_ONE);
        sUriMatcher.addURI("rpmms16", "im/group/*/*", MATCH_IM_GROUP_TWO);
        sUriMatcher.addURI("rpmms16", "mmaccount", MATCH_MMACCOUNT);
        sUriMatcher.addURI("rpmms16", "mmaccount/#", MATCH_MMACCOUNT_ID);
        sUriMatcher.addURI("rpmms16", "blacklist", MATCH_BLACKLIST);
        sUriMatcher.addURI("rpmms16", "blacklist/#", MATCH_BLACKLIST_ID);
        sUriMatcher.addURI("rpmms16", "property", MATCH_PROPERTY);
        sUriMatcher.addURI("rpmms16", "property/#", MATCH_PROPERTY_ID);
        sUriMatcher.addURI("rpmms16", "preview", MATCH_PREVIEW);
        sUriMatcher.addURI("rpmms16", "preview/#", MATCH_PREVIEW_ID);
        // Segments are rpmms, compress and the statement, so the statement sits at index 2 of
        // getPathSegments().
        sUriMatcher.addURI("rpmms16", "rpmms/compress/*", MATCH_COMPRESS_RPMMS);
    }

    /**
     * Set in onCreate and reset to null there when opening the database throws; the normal paths
     * then return -1 from delete and update and null from insert and query.
     */
    private DatabaseHelper mOpenHelper;
    
    /**
     * Convenience method to append the specified column, operator and value to a
     * {@link StringBuilder} that will be used as the WHERE clause in a SQL
     * query.
     *
     * @param where The {@link StringBuilder} to append to
     * @param column The name of the column
     * @param op The comparison operator
     * @param value The desired value
     */
    private static void appendWhere(StringBuilder where, String column, String op, Object value) {
        // Joins onto any existing clause with AND, so a caller selection read=0 plus id 5 becomes
        // read=0 AND _id='5'.
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(column).append(op);
        if (null != value) {
            // DatabaseUtils.appendValueToSql quotes and escapes string values, so a path segment 5
            // is written as '5'; with a null value only the column and operator are appended.
            DatabaseUtils.appendValueToSql(where, value);
        }
    }
    
	/**
	 * Deletes rows of the matched table and returns the count: -1 when no database can be
	 * obtained, 0 when a SQLiteException interrupts the delete, and the rows removed otherwise.
	 */
	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
        StringBuilder where = new StringBuilder();

        // Appends the user's WHERE clause, if one was specified
        if (null != whereClause) {
            where.append(whereClause);
        }
        
        SQLiteDatabase db = null;
        // -1 marks that no database was reached, as distinct from 0 rows deleted.
        int ret = -1;
        Cursor cursor = null;

        try{
            if (mOpenHelper == null) {
            	return ret;
            }
            
            // A SQLiteException thrown while opening is caught below; ret has not yet been set to
            // 0 at that point, so -1 is returned.
            db = mOpenHelper.getWritableDatabase();
            if (db == null) {
        		return ret;
        	}
            // Reset before the switch so any later SQLiteException returns 0, not -1.
            ret = 0;
            // Covers the whole case, including the preview file cleanup; setTransactionSuccessful
            // is reached only when the switch completes, and finally ends the transaction either
            // way, rolling it back on an exception.
            db.beginTransaction();
            switch (sUriMatcher.match(uri)) {
                case MATCH_CONTACT_ID:
                {
                    // Segment 1 of contact/<id> is the row id; the case then falls into
                    // MATCH_CONTACT, so the table delete uses the combined clause, and the other
                    // item cases below follow the same pattern.
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_CONTACT:
                {
                	// With contact alone and a null whereClause the clause is empty, and
                	// SQLiteDatabase.delete removes every row of the table.
                	ret = db.delete("contact", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_MOBILE_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_MOBILE:
                {
                	ret = db.delete("mobile", where.toString(), whereArgs);
                    break;
                }

                case MATCH_EMAIL_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_EMAIL:
                {
                	ret = db.delete("email", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_CONTACT163_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_CONTACT163:
                {
                	ret = db.delete("contact163", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_IM_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_IM:
                {
                	ret = db.delete("im", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_MMACCOUNT_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_MMACCOUNT:
                {
                	ret = db.delete("mmaccount", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_BLACKLIST_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_BLACKLIST:
                {
                	ret = db.delete("blacklist", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_PROPERTY_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_PROPERTY:
                {
                	ret = db.delete("property", where.toString(), whereArgs);
                    break;
                }
                
                case MATCH_PREVIEW_ID:
                {
                    appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                }

                // Fall through
                case MATCH_PREVIEW:
                {
                	// Reads the ids the same clause selects before the rows are removed, because
                	// each id names a preview file that must be deleted and the ids are gone once
                	// db.delete runs.
                	cursor = db.query("preview", new String[]{
                			"_id"
                	}, where.toString(), whereArgs, null, null, null);
                	String fileDirString = null;
                	if (cursor != null) {
                		try {
                			// The same directory rule as openFile: the storage path from
                			// SettingActivity with /cache/preview/ appended when
                			// AndroidUtil.hasStorage() is true, otherwise the app's internal cache
                			// directory.
                			if(AndroidUtil.hasStorage()){
                				fileDirString = SettingActivity.getRpmmsStoragePath() + "/cache" +"/preview/";
                				
                			}else{
                				fileDirString = getContext().getCacheDir().toString();
                			}
							while(cursor.moveToNext()) {
								long id = cursor.getLong(0);
								// Row id 42 maps to file 42.html in the chosen directory.
								String fileNamString = String.valueOf(id) + ".html";
								File fileDir = new File(fileDirString, fileNamString);
								if (fileDir.exists()) {
									// The result of File.delete is not checked, so a file that
									// stays on disk does not stop the row delete.
									fileDir.delete();
								}
							}
						} finally {
							// Closed in finally so the cursor is released even if a file operation
							// throws.
							cursor.close();
						}
                	}

                	ret = db.delete("preview", where.toString(), whereArgs);
                    break;
                }

                default:
                {
                    // Unmatched patterns, such as rawquery, limit, filter, group and compress,
                    // throw here; this is not a SQLiteException, so it propagates after finally
                    // rolls back the transaction.
                    throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
                }
            }
        	
        	db.setTransactionSuccessful();
        } catch(SQLiteException e){
        	e.printStackTrace();
        } finally{
        	if(db != null){
        		db.endTransaction();
        	}
        }

        // If the delete succeeded, tell content observers
        if (ret > 0) {
            // Only the URI passed in is notified, so a delete through contact/5 reaches observers
            // of contact/5, and observers of contact only if they registered with
            // notifyForDescendants.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;		
	}

	/**
	 * Returns a directory MIME type for table URIs and an item type for table/# URIs; limit,
	 * filter, group, raw, compress and unknown URIs throw IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		// Every case either assigns a type or throws, so this empty string is never returned.
		String type = "";
		switch (sUriMatcher.match(uri)) {  
        case MATCH_CONTACT:  
        	type = "vnd.netease.cursor.dir/contact";
            break; 
        case MATCH_CONTACT_ID:  
        	type = "vnd.netease.cursor.item/contact";
            break;  
        case MATCH_MOBILE:  
        	type = "vnd.netease.cursor.dir/mobile";
            break;  
        case MATCH_MOBILE_ID:  
        	type = "vnd.netease.cursor.item/mobile";
            break;
        case MATCH_EMAIL:  
        	type = "vnd.netease.cursor.dir/email";
            break;  
        case MATCH_EMAIL_ID:  
        	type = "vnd.netease.cursor.item/email";
            break;
        case MATCH_CONTACT163:  
        	type = "vnd.netease.cursor.dir/contact163";
            break; 
        case MATCH_CONTACT163_ID:  
        	type = "vnd.netease.cursor.item/contact163";
            break;
        case MATCH_IM:  
        	type = "vnd.netease.cursor.dir/im";
            break;  
        case MATCH_IM_ID:  
        	type = "vnd.netease.cursor.item/im";
            break;  
        case MATCH_MMACCOUNT:  
        	type = "vnd.netease.cursor.dir/mmaccount";
            break;  
        case MATCH_MMACCOUNT_ID:  
        	type = "vnd.netease.cursor.item/mmaccount";
            break;
        case MATCH_BLACKLIST:  
        	type = "vnd.netease.cursor.dir/blacklist";
            break;  
        case MATCH_BLACKLIST_ID:  
        	type = "vnd.android.cursor.item/blacklist";
            break;
        case MATCH_PROPERTY:  
        	type = "vnd.netease.cursor.dir/property";
            break;  
        case MATCH_PROPERTY_ID:  
        	type = "vnd.android.cursor.item/property";
            break;
        case MATCH_PREVIEW:  
        	type = "vnd.netease.cursor.dir/preview";
            break;  
        case MATCH_PREVIEW_ID:
        	type = "vnd.android.cursor.item/preview";
            break;
        default:  
            throw new IllegalArgumentException("Unknown URI " + uri);  
      }
		return type;
	}

    /**
     * Inserts values into the table of a collection URI and returns that table's CONTENT_URI with
     * the new id appended; it returns null when there is no database, when the insert fails or
     * when SQLite throws, and item URIs throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = null;
        Uri ret = null;

        try {
        	if (mOpenHelper == null) {
        		return ret;
        	}
            
            // A SQLiteException from opening is caught below and leaves the result null.
            db = mOpenHelper.getWritableDatabase();
            if (db == null) {
        		return ret;
        	}
            
            db.beginTransaction();
            switch (sUriMatcher.match(uri)) {
                case MATCH_MOBILE:
                {
                    // The second argument is SQLiteDatabase's nullColumnHack: when values is
                    // empty, the mobile column is written as NULL so the INSERT still names a
                    // column; each table below passes its own column.
                    long id = db.insert("mobile", "mobile", values);
                    // db.insert returns -1 on failure, so only a positive id builds a result, e.g.
                    // id 7 gives the Mobile CONTENT_URI followed by /7.
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Mobile.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                case MATCH_EMAIL:
                {
                    long id = db.insert("email", "email", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Email.CONTENT_URI + "/" + id);
                    }
                    break;
                }

                case MATCH_CONTACT163:
                {
                    long id = db.insert("contact163", "name", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Contact163.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                case MATCH_CONTACT:
                {
                	// Contact rows get pinyin and firstletter derived from the name before insert;
                	// each is filled only when the caller did not supply it, so explicit values
                	// win.
                	if (values.containsKey("name")) {
    					// Index 0 of the returned array becomes pinyin and index 1 firstletter; a
    					// null result leaves both as empty strings.
    					String[] result = PinYin1.getInstance().getPinYin(values.getAsString("name"));
    					String pinYinString = "";
    					String pinYinHeadChar = "";
    					if (null != result) {
    						pinYinString = result[0];
    						pinYinHeadChar = result[1];
    					}

    					// When Util.containChsCharacter is true for the name, pinyin comes from
    					// getPinYin; otherwise it is the lowercased name, e.g. Alice gives alice.
    					if (Util.containChsCharacter(values.getAsString("name"))) {
    						if (!values.containsKey("pinyin")) {
    							values.put("pinyin", pinYinString);
    						}
    					} else {
    						if (!values.containsKey("pinyin")) {
    							values.put("pinyin", values.getAsString("name").toLowerCase());
    						}
    					}

    					// firstletter always comes from index 1 of getPinYin, whichever pinyin
    					// branch ran, and is empty when getPinYin returned null.
    					if (!values.containsKey("firstletter")) {
    						values.put("firstletter", pinYinHeadChar);
    					}
    				}
                	long id = db.insert("contact", "name", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Contact.CONTENT_URI + "/" + id);
                    }
                    break;
                }

                case MATCH_IM:
                {
                    long id = db.insert("im", "msg", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Im.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                case MATCH_MMACCOUNT:
                {
                    long id = db.insert("mmaccount", "name", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Mmaccount.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                case MATCH_BLACKLIST:
                {
                    long id = db.insert("blacklist", "mobile", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Blacklist.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                case MATCH_PROPERTY:
                {
                    long id = db.insert("property", "name", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Property.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                case MATCH_PREVIEW:
                {
                    long id = db.insert("preview", "uri", values);
                    if (0 < id) {
                        ret = Uri.parse(rpmms.Preview.CONTENT_URI + "/" + id);
                    }
                    break;
                }
                
                default:
                {
                    throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
                }
            }
            
            // Commits only when the switch completes without throwing; the default case skips it,
            // so finally rolls back.
            db.setTransactionSuccessful();
        } catch(SQLiteException e){
        	e.printStackTrace();
        } finally{
        	if(db != null) {
        		db.endTransaction();	
        	}
        }

        // If the insert succeeded, tell content observers
        if (null != ret) {
            ContentResolver cr = getContext().getContentResolver();

            // Observers are notified on the table's CONTENT_URI, not on the returned row URI,
            // chosen by matching the request URI again.
            switch (sUriMatcher.match(uri)) {
            	case MATCH_CONTACT:  
            		cr.notifyChange(rpmms.Contact.CONTENT_URI, null);
                    break;
                case MATCH_CONTACT_ID:  
                    break;
                case MATCH_MOBILE:  
                    cr.notifyChange(rpmms.Mobile.CONTENT_URI, null);
                    break;
                case MATCH_MOBILE_ID:  
                    break;
                case MATCH_EMAIL:
                	cr.notifyChange(rpmms.Email.CONTENT_URI, null);
                    break;
                case MATCH_EMAIL_ID:
                    break;
                case MATCH_CONTACT163:  
                	cr.notifyChange(rpmms.Contact163.CONTENT_URI, null);
                    break;
                case MATCH_CONTACT163_ID:
                    break;
                case MATCH_IM:
                	cr.notifyChange(rpmms.Im.CONTENT_URI, null);
                    break;
                case MATCH_IM_ID:
                    break;
                case MATCH_MMACCOUNT:
                	cr.notifyChange(rpmms.Mmaccount.CONTENT_URI, null);
                    break;
                case MATCH_MMACCOUNT_ID:
                    break;
                case MATCH_BLACKLIST:
                	cr.notifyChange(rpmms.Blacklist.CONTENT_URI, null);
                    break;
                case MATCH_BLACKLIST_ID:
                    break;
                case MATCH_PROPERTY:
                	cr.notifyChange(rpmms.Property.CONTENT_URI, null);
                	// Preview observers are notified as well
                	cr.notifyChange(rpmms.Preview.CONTENT_URI, null);
                    break;
                case MATCH_PROPERTY_ID:
                    break;
                case MATCH_PREVIEW:
                	cr.notifyChange(rpmms.Preview.CONTENT_URI, null);
                    break;
                case MATCH_PREVIEW_ID:
                    break;

                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Creates the helper and opens the writable database at once, so a failure to open shows up
     * here rather than on the first request; on SQLiteException the helper is closed and set to
     * null. It returns true either way, so the provider loads even without a database.
     */
    @Override
    public boolean onCreate() {
        try{
            mOpenHelper = new DatabaseHelper(getContext());
            mOpenHelper.getWritableDatabase();
        } catch(SQLiteException e){
        	e.printStackTrace();
        	mOpenHelper.close();
        	mOpenHelper = null;
        }
        
        return true;
    }

    /**
     * Opens the <id>.html file of a preview row as a ParcelFileDescriptor: mode r opens read-only,
     * and any mode starting with rw opens read-write after creating an empty file if needed.
     * Failures are logged and null is returned instead of a thrown FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;
        // Null arguments return null without logging.
        if (uri == null || mode == null) {
        	return pfd;
        }
        
        try {
            String fileDirString = null;
            String fileNamString = null;
            switch (sUriMatcher.match(uri)) {
            	case MATCH_PREVIEW_ID: {
            		// Segment 1 of preview/<id> names the file, so preview/42 opens 42.html.
            		String id = uri.getPathSegments().get(1);
            		
            		// Same directory rule as the preview cleanup in delete.
            		if(AndroidUtil.hasStorage()){
            			fileDirString = SettingActivity.getRpmmsStoragePath() + "/cache" +"/preview/";
        				
        			}else{
        				fileDirString = getContext().getCacheDir().toString();
        			}
            		fileNamString = id + ".html";
            		File fileDir = new File(fileDirString, fileNamString);
            		
            		// Only the exact mode r reads; modes such as w or wt reach the last branch and
            		// fail.
            		if ("r".equals(mode)) {
            			// Fall back to the internal cache when the file is not on external storage
            			if (!fileDir.exists() && AndroidUtil.hasStorage()) {
            				fileDirString = getContext().getCacheDir().toString();
                			
                			fileDir = new File(fileDirString, fileNamString);
                			if (!fileDir.exists()) {
            					throw new FileNotFoundException(" openFile not exist the file");
            				}
            			}
            			
            			// When no storage is present the first path is already the cache
            			// directory, so no second lookup happens, and a missing file makes
            			// ParcelFileDescriptor.open throw FileNotFoundException, which is logged
            			// below.
            			pfd = ParcelFileDescriptor.open(fileDir, ParcelFileDescriptor.MODE_READ_ONLY);
            		} else if (mode.startsWith("rw")) {
            			// MODE_READ_WRITE alone does not create a file, so an empty one is written
            			// first; an existing file is opened as it is, not truncated, and a missing
            			// directory makes FileOutputStream throw FileNotFoundException.
            			if (!fileDir.exists()) {
            				FileOutputStream fos = new FileOutputStream(fileDir);
                			if (fos != null) {
                				fos.close();
                			}
            			}
            			
            			pfd = ParcelFileDescriptor.open(fileDir, ParcelFileDescriptor.MODE_READ_WRITE);
            		} else {
            			throw new FileNotFoundException(" openFilecan not match the mode");
            		}
                	break;
                }
                default: {
                	throw new FileNotFoundException(" openFile can not match the uri");
                }
            }
        } catch(FileNotFoundException e) {
        	// Both catches log the uri and mode and then the exception text, and let the method
        	// return null.
        	RpmmsLog.e(LOG_TAG, "openFile uri="+ uri + " mode=" + mode, 4369);
            RpmmsLog.e(LOG_TAG, e.toString(), 4369);
        } catch (IOException e) {
        	RpmmsLog.e(LOG_TAG, "openFile uri="+ uri + " mode=" + mode, 4369);
            RpmmsLog.e(LOG_TAG, e.toString(), 4369);
        }

        return pfd;
    }

    /**
     * Builds a SELECT for the matched table with SQLiteQueryBuilder, adding _id from item URIs,
     * LIMIT from limit URIs and GROUP BY from group URIs, or runs the caller's SQL for rawquery.
     * The cursor is registered for change notifications on the request URI, and null is returned
     * when no database is available or SQLite throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String whereClause, 
            String[] whereArgs, String sortOrder) {
    	// Stays empty unless a group URI matched; SQLiteQueryBuilder leaves out a GROUP BY clause
    	// for an empty string.
    	StringBuilder groupBy = new StringBuilder();
    	// null means no LIMIT clause.
    	String limit = null;
        StringBuilder where = new StringBuilder();
     // Appends the user's WHERE clause, if one was specified
        if (null != whereClause) {
            where.append(whereClause);
        }

        Cursor ret = null;
        try{
        	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        	
        	boolean isRawQuery = false;
        	switch (sUriMatcher.match(uri)) {
        		case MATCH_RAW:
        		{
        			// The builder is unused on this path; the selection text becomes the full
        			// statement and whereArgs its bindings.
        			isRawQuery = true;
        			break;
        		}
        		case MATCH_CONTACT_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_CONTACT: {
        			qb.setTables("contact");
        			break;
        		}
        		case MATCH_CONTACT_LIMIT: {
        			// contact/limit/20 has segments contact, limit and 20, so index 2 is the row
        			// count.
        			limit = uri.getPathSegments().get(2);
        			qb.setTables("contact");
        			break;
        		}
        		case MATCH_MOBILE_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_MOBILE: {
        			qb.setTables("mobile");
        			break;
        		}
        		case MATCH_EMAIL_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_EMAIL: {
        			qb.setTables("email");
        			break;
        		}
        		case MATCH_CONTACT163_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_CONTACT163: {
        			qb.setTables("contact163");
        			break;
        		}
        		case MATCH_IM_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_IM: {
        			qb.setTables("im");
        			break;
        		}
        		case MATCH_IM_JOIN_FILTER: {
        			// LEFT OUTER JOIN keeps every im row even without a matching im_filter row;
        			// rows match only when both peernumber and peername are equal.
        			qb.setTables("im LEFT OUTER JOIN im_filter " +
        				    "ON (im.peernumber = im_filter.peernumber " +
        				    "AND im.peername = im_filter.peername)");
        			qb.setProjectionMap(sImJoinImFilterProjectionMap);
        			break;
        		}
        		case MATCH_IM_LIMIT: {
        			limit = uri.getPathSegments().get(2);
        			qb.setTables("im");
        			break;
        		}
        		case MATCH_IM_GROUP_LIMIT: {
        			// im/group/peernumber/20 groups by peernumber and returns at most 20 grouped
        			// rows.
        			groupBy.append(uri.getPathSegments().get(2));
        			limit = uri.getPathSegments().get(3);
        			qb.setTables("im");
        			break;
        		}
        		case MATCH_IM_GROUP_ONE: {
        			if(uri.getPathSegments().get(2) != null) {
        				groupBy.append(uri.getPathSegments().get(2));
        			}
        			qb.setTables("im");
        			break;
        		}
        		case MATCH_IM_GROUP_TWO: {
        			// Two columns are joined with a comma: im/group/peernumber/peername gives
        			// GROUP BY peernumber,peername.
        			if(uri.getPathSegments().get(2) != null) {
        				groupBy.append(uri.getPathSegments().get(2));
        				if(uri.getPathSegments().get(3) != null) {
        					groupBy.append(",");
        				}
        			}
        			if(uri.getPathSegments().get(3) != null) {
        				groupBy.append(uri.getPathSegments().get(3));
        			}
        			qb.setTables("im");
        			qb.setProjectionMap(sImProjectionMap);
        			break;
        		}
        		case MATCH_MMACCOUNT_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_MMACCOUNT: {
        			qb.setTables("mmaccount");
        			break;
        		}
        		case MATCH_BLACKLIST_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_BLACKLIST: {
        			qb.setTables("blacklist");
        			break;
        		}
        		case MATCH_PROPERTY_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_PROPERTY: {
        			qb.setTables("property");
        			break;
        		}
        		case MATCH_PREVIEW_ID:
        		{
        			appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
        			// Fall through
        		}
        		case MATCH_PREVIEW: {
        			qb.setTables("preview");
        			break;
        		}
            }

        	// With no helper or no database the method returns null rather than an empty cursor.
        	if (mOpenHelper != null) {
        		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        		if (db != null) {
        			if (isRawQuery) {
        				ret = db.rawQuery(where.toString(), whereArgs);
        			} else {
        				// A null projectionIn selects all columns, or every mapped column for the
        				// im/filter join; the having argument is always null.
        				ret = qb.query(db, projectionIn, where.toString(), whereArgs, groupBy.toString(), null, sortOrder, limit);
        			}
        			
        			if (ret != null) {
        				// Lets the cursor learn of changes that writes to this URI announce
        				// through notifyChange.
        				ret.setNotificationUri(getContext().getContentResolver(), uri);
        			}
        		}
        	}
        } catch(SQLiteException e){
        	e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * Updates rows of the matched table and returns the count; the compress URI instead executes
     * path segment 2 as a statement and returns 0. Contact updates fill pinyin and firstletter
     * from a new name the same way insert does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereClause,
            String[] whereArgs) {
        StringBuilder where = new StringBuilder();
        // Matched once for the outer switch; the inner switch below matches the same URI again and
        // gets the same code.
        int match = sUriMatcher.match(uri);
        // Appends the user's WHERE clause, if one was specified
        if (null != whereClause) {
            where.append(whereClause);
        }
        // Stays 0 for the compress path, so no observers are notified after it.
        int ret = 0;
        switch (match) {
            case MATCH_COMPRESS_RPMMS: 
            {
            	 // Runs outside any transaction; execSQL is meant for a single statement that
            	 // returns no rows.
            	 mOpenHelper.getWritableDatabase().execSQL(uri.getPathSegments().get(2));
            	 break;
            }
            default:
            {
             SQLiteDatabase db = null;

             try {
            	 	// -1 marks that no database was reached, as distinct from 0 rows updated.
            	 	if (mOpenHelper == null) {
            	 	ret = -1;
             		return ret;
             	}

             	db = mOpenHelper.getWritableDatabase();
             	if (db == null) {
             		ret = -1;
             		return ret;
             	}
                 db.beginTransaction();
                 switch (sUriMatcher.match(uri)) {
                 
                    case MATCH_CONTACT_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_CONTACT:
                    {
                    	// Only applies when the update sets name; updates to other columns leave
                    	// the stored pinyin and firstletter unchanged.
                    	if (values.containsKey("name")) {
                            String[] result = PinYin1.getInstance().getPinYin(values.getAsString("name"));
                            String pinYinString = "";
                            String pinYinHeadChar = "";
                            if (null != result) {
                            	pinYinString = result[0];
                            	pinYinHeadChar = result[1];
                            }
        					if (Util.containChsCharacter(values.getAsString("name"))){
        						if (!values.containsKey("pinyin")) {
        							values.put("pinyin", pinYinString);
        						} 
        					} else {
        						if (!values.containsKey("pinyin")) {
        							values.put("pinyin", values.getAsString("name").toLowerCase());
        						}
        					}
        					
        					if (!values.containsKey("firstletter")) {
        						values.put("firstletter", pinYinHeadChar);
        					}
        				}
                    	
                    	// With contact/<id> the combined clause limits the update to that row;
                    	// with contact alone and a null whereClause the clause is empty, so every
                    	// row is updated.
                    	ret = db.update("contact", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_MOBILE_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_MOBILE:
                    {
                    	ret = db.update("mobile", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_EMAIL_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_EMAIL:
                    {
                    	ret = db.update("email", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_CONTACT163_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_CONTACT163:
                    {
                    	ret = db.update("contact163", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_IM_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_IM:
                    {
                    	ret = db.update("im", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_MMACCOUNT_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_MMACCOUNT:
                    {
                    	ret = db.update("mmaccount", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_BLACKLIST_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_BLACKLIST:
                    {
                    	ret = db.update("blacklist", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_PROPERTY_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_PROPERTY:
                    {
                    	ret = db.update("property", values, where.toString(), whereArgs);
                        break;
                    }
                    
                    case MATCH_PREVIEW_ID:
                    {
                        appendWhere(where, "_id", "=", uri.getPathSegments().get(1));
                    }

                    // Fall through
                    case MATCH_PREVIEW:
                    {
                    	ret = db.update("preview", values, where.toString(), whereArgs);
                        break;
                    }
                    

                    default:
                    {
                        // Unmatched patterns throw here; the exception is not a SQLiteException,
                        // so it propagates after finally rolls back the transaction.
                        throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
                    }
                }
                db.setTransactionSuccessful();
            } catch(SQLiteException e){
            	e.printStackTrace();
            } finally{
            	if(db != null){
            		db.endTransaction();
            	}
            }

            // If the update succeeded, tell content observers
            if (ret > 0) {
                // Notifies the request URI only, like delete.
                getContext().getContentResolver().notifyChange(uri, null);
            }
            }
        }

        // -1 without a database, 0 after a SQLiteException or for the compress path, otherwise the
        // number of rows changed.
        return ret;
    }
}
