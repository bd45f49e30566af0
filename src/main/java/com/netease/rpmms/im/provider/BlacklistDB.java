/*
 * Reads and writes per-account blacklist rows through the content provider at
 * rpmms.Blacklist.CONTENT_URI. Each row has an _id, a mobile number, an op flag and the owning
 * account in belongtoaccount. Every method is static and uses its Context only to reach a
 * ContentResolver, so no state is kept between calls. Writers report DB_OK or DB_ERROR.
 * getBlackListByAccountId hands back an open Cursor that the caller must close, while the list
 * readers copy each row into a BlackList and close their own cursor.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.netease.rpmms.im.engine.BlackList;

import java.util.LinkedList;
import java.util.List;

public class BlacklistDB {
	/**
	 * Status codes returned by the insert, update and delete helpers, which report success or
	 * failure through these rather than through row counts.
	 */
	public static final int DB_OK = 1;
	public static final int DB_ERROR = -1;
	
	/**
	 * Returns DB_OK whenever context is non-null, even if no row had that _id, because the count
	 * returned by delete is not checked.
	 */
	static public int deleteBlackList(Context context, long id) {
		int ret = DB_OK;
		
		if(context == null) {
			return DB_ERROR;
		}
		
		ContentResolver cr = context.getContentResolver();
		String whereCont = BaseColumns._ID + "=? ";
		String[] whereArgs = { Long.toString(id) };
		cr.delete(rpmms.Blacklist.CONTENT_URI, whereCont,whereArgs);
		
		return ret;
	}
	
	/**
	 * Removes every row of one account whose op equals operate; the int is bound as its decimal
	 * string, so operate 2 binds as "2". Like deleteBlackList, it reports DB_OK without looking at
	 * the deleted count.
	 */
	static public int deleteBlackListByOp(Context context, long accountId, int operate) {
		int ret = DB_OK;
		
		if(context == null) {
			return DB_ERROR;
		}
		
		ContentResolver cr = context.getContentResolver();
		String whereCont = "belongtoaccount" + "=? AND " + "op" + "=?";
		String[] whereArgs = { Long.toString(accountId), Long.toString(operate) };
		cr.delete(rpmms.Blacklist.CONTENT_URI, whereCont,whereArgs);
		
		return ret;
	}
	
	/**
	 * Returns the live Cursor with _id, mobile and op for one account, or null when context is
	 * null; closing it is the caller's job.
	 */
	static public Cursor getBlackListByAccountId(Context context, long accountId) {
		
		if(context == null) {
			return null;
		}
		String[] PROJECTION = { BaseColumns._ID, "mobile",
				"op"};
		ContentResolver cr = context.getContentResolver();
		String whereCont = "belongtoaccount" + "=?";
		String[] whereArgs = {Long.toString(accountId)};
		Cursor c = cr.query(rpmms.Blacklist.CONTENT_URI, PROJECTION, whereCont,
				whereArgs, null);
		
		return c;
	}

	/**
	 * Matches rows on both the account and the exact mobile string, so several rows come back if
	 * the same number was stored more than once. An empty list means no match or a null cursor.
	 * belongtoaccount is projected but not copied into the BlackList.
	 */
	static public List<BlackList> getBlackListByNumber(Context context, String number, long accountId) {
		if(context == null)
			return null;
		
		List<BlackList> list = new LinkedList<BlackList>();
		if(list == null)
			return null;
		
		String[] PROJECTION = { BaseColumns._ID, "mobile",
				"op","belongtoaccount" };
		ContentResolver cr = context.getContentResolver();
		String whereCont = "belongtoaccount" + "=? AND " + "mobile" + "=?";
		String[] whereArgs = { Long.toString(accountId), number };
		Cursor cursor = cr.query(rpmms.Blacklist.CONTENT_URI, PROJECTION, whereCont, whereArgs, null);
		
		if(cursor != null){
			while(cursor.moveToNext()) {
				BlackList black = new BlackList();
				if(black == null) {
					break;
				}
				black.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				black.setNumber(cursor.getString(cursor.getColumnIndex("mobile")));
				black.setOperate(cursor.getInt(cursor.getColumnIndex("op")));
				list.add(black);
			}
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Uses the same row-to-BlackList mapping as getBlackListByNumber, but selects the account's
	 * rows whose op differs from BlackList.NO_OPERATE.
	 */
	static public List<BlackList> getBlackListOPIsNotN(Context context, long accountId){
		if(context == null)
			return null;
		List<BlackList> list = new LinkedList<BlackList>();
		if(list == null)
			return null;		
		
		String[] PROJECTION = { BaseColumns._ID, "mobile",
				"op","belongtoaccount"};
		ContentResolver cr = context.getContentResolver();
		String whereCont = "belongtoaccount" + "=? AND " +
		"op" + "!=?";
		// 78 is the 'N' operate flag
		String[] whereArgs = {Long.toString(accountId), Long.toString(BlackList.NO_OPERATE) };
		Cursor cursor = cr.query(rpmms.Blacklist.CONTENT_URI, PROJECTION, whereCont, whereArgs, null);
		
		if(cursor != null){
			while(cursor.moveToNext()) {
				BlackList black = new BlackList();
				if(black == null) {
					break;
				}
				black.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				black.setNumber(cursor.getString(cursor.getColumnIndex("mobile")));
				black.setOperate(cursor.getInt(cursor.getColumnIndex("op")));
				list.add(black);
			}
			cursor.close();
		}
		return list;
	}
	
	static public int insertBlackList(Context context, BlackList blackList, long accountId) {
		if(context == null)
			return DB_ERROR;
		
		ContentValues values = new ContentValues();
		values.put("mobile", blackList.getNumber());
		values.put("op", blackList.getOperate());
		values.put("belongtoaccount", accountId);
		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(rpmms.Blacklist.CONTENT_URI, values);
		// A null URI, or a parsed id of zero or below, counts as a failed insert.
		if(uri != null && 0 < ContentUris.parseId(uri)){
			return 	DB_OK;
		}
		return DB_ERROR;
	}	
	
	/**
	 * set blacklist operate for the given ids
	 */
	static public int setBlackListOPByIds(Context context, long[] ids, int op){
		if(context == null)
			return DB_ERROR;
		if(ids == null)
			return DB_ERROR;
		// Builds a literal IN clause from the ids with no bind arguments. For ids {3, 5, 9} the
		// loop writes "_id IN ( 3,5,9 )", with a comma after every id except the last.
		StringBuilder sb = new StringBuilder();
		sb.append(BaseColumns._ID)
		  .append(" IN ( ");
		for(int i = 0; i< ids.length; i++){					
				if(i != ids.length -1){
					sb.append(ids[i] + ",");
				}else{
					sb.append(ids[i]);
				}
		}
		sb.append(" )");	
		
		ContentValues values = new ContentValues();
		values.put("op", new Integer(op));
		ContentResolver cr = context.getContentResolver();
		int result = cr.update(rpmms.Blacklist.CONTENT_URI, values, sb.toString(), null);
		// Returns DB_ERROR when no row was changed, for instance when none of the ids exist.
		if (result <= 0) {
			return  DB_ERROR;
		}		
		return DB_OK;
	}	
	/**
	 * set black list operate for all entries of the given account
	 */
	static public int setBlackListOp(Context context, long id, int operate){
		if(context == null)
			return DB_ERROR;
		
		ContentValues values = new ContentValues();
		values.put("op", new Integer(operate));
		// id is matched against belongtoaccount, not _id, so every blacklist row of that account
		// gets the new op.
		String whereCont = "belongtoaccount" + "=?";
		String[] whereArgs = { Long.toString(id) };
		ContentResolver cr = context.getContentResolver();
		int result = cr.update(rpmms.Blacklist.CONTENT_URI, values, whereCont, whereArgs);
		if (result <= 0) {
			return  DB_ERROR;
		}		
		return DB_OK;		
	}

	/**
	 * Rewrites mobile and op of the row whose _id equals blackList.getId(), leaving
	 * belongtoaccount unchanged; returns DB_ERROR if no row carries that id.
	 */
	static public int updateBlackList(Context context, BlackList blackList){
		
		if(context == null)
			return DB_ERROR;
		
		ContentValues values = new ContentValues();
		values.put("mobile", blackList.getNumber());
		values.put("op", blackList.getOperate());
		
		String whereCont = BaseColumns._ID + "=?";
		String[] whereArgs = { Long.toString(blackList.getId()) };
		ContentResolver cr = context.getContentResolver();
		int result = cr.update(rpmms.Blacklist.CONTENT_URI, values, whereCont, whereArgs);
		if (result <= 0) {
			return  DB_ERROR;
		}
		return DB_OK;
	}
}
