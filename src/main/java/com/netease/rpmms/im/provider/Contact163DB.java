/*
 * Looks up contacts stored in the contact163 table for one account and turns rows into Contact
 * objects. Two methods write a complete select statement and pass it as the selection to
 * rpmms.CONTENT_URI_RAW, doubling single quotes in user text. The others query
 * rpmms.Contact163.CONTENT_URI with bound arguments. Emails and mobiles are each stored in one
 * column as comma-joined text and are split back into separate addresses, skipping blank pieces.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.netease.rpmms.im.engine.Contact;

import java.util.LinkedList;
import java.util.List;

public class Contact163DB {
	
	/**
	 * The returned cursor is filtered on the account and sorted by name. When namePart is given, a
	 * row matches if name, pinyin or firstletter contains it anywhere.
	 */
	static public Cursor Get163Contact(Context context,String namePart, long accountId){
		String filter = "select * from contact163 where ";
		if (namePart != null && namePart.length() > 0) {
			String condition = null;
			// Doubling quotes keeps user text inside the SQL string literal: "o'b" becomes "o''b",
			// giving name LIKE '%o''b%'.
			namePart = namePart.replaceAll("'", "''");
			condition = "(name LIKE '%" + namePart + "%'";
			condition = condition + (" OR pinyin LIKE '%" + namePart + "%'"+
									" OR firstletter LIKE '%" + namePart + "%' ) AND ");
			filter = filter + condition;
		}
		String whereClause = filter + 
		"belongtoaccount" + " = " + Long.toString(accountId);
		whereClause = whereClause + " order by name ASC ";		

		Cursor cursor = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, 
				null, whereClause, null, null); 
		if (cursor != null) {
			// Registers the cursor for change notifications on Contact163.CONTENT_URI, so the
			// raw-query cursor is told when contact163 data changes through that URI.
			cursor.setNotificationUri(context.getContentResolver(),
				rpmms.Contact163.CONTENT_URI);
		}		
		return cursor;
	}
	
	/**
	 * Returns the contact with that _id, or null when context is null, the query returns no
	 * cursor, or no row exists.
	 */
	static public Contact get163ContactByUId(Context context, long uid) {
		
		if(context == null) {
			return null;
		}
		String[] PROJECTION = { BaseColumns._ID,
				 "name", "emails",
				"mobiles","belongtoaccount" };
		ContentResolver cr = context.getContentResolver();
		String whereCont = BaseColumns._ID + "=?";
		String[] whereArgs = {Long.toString(uid)};
		Cursor cursor = cr.query(rpmms.Contact163.CONTENT_URI, PROJECTION, whereCont,
				whereArgs, null);
		if(cursor == null) {
			return null;
		}

		Contact contact = null;
		if(cursor.moveToFirst()) {
			contact = new Contact();
			if(contact == null) {
				cursor.close();
				return null;
			}

			contact.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
			contact.setName(cursor.getString(cursor.getColumnIndex("name")));
			String emailKey = cursor.getString(cursor.getColumnIndex("emails"));
			// "e1, ,e2" splits into three pieces; the blank middle piece is skipped, while the
			// kept pieces are added untrimmed.
			String[] emails = emailKey.split(",");
			for(int i =0;i<emails.length;i++){
				if(emails[i].trim().length()>0){
				contact.addEmailAddress(emails[i]);
				}
			}
			String mobileKey = cursor.getString(cursor.getColumnIndex("mobiles"));
			String[] mobiles = mobileKey.split(",");				
			for(int i =0;i<mobiles.length;i++){
				if(mobiles[i].trim().length()>0){
					contact.addMobileAddress(mobiles[i], (byte) 0);
				}
			}
			contact.setAccountId(cursor.getLong(cursor.getColumnIndex("belongtoaccount")));
		} else {
			cursor.close();
			return null;
		}
		cursor.close();
		return contact;
	}
	
	/**
	 * Compares the whole emails column with email, so a contact whose column holds several
	 * comma-joined addresses matches only when the given string equals that full text. Returns the
	 * first matching _id, or -1 for a null or empty email or when nothing matches.
	 */
	static public long get163ContactUIdByEmail(Context context,String email, long accountId ){
		if(email == null || email.length() == 0)
			return -1;
		String filter = "select * from contact163 where ";
		String condition = "emails  = '"+email.replaceAll("'", "''")+"'";
		condition = condition + " AND " ;
		filter = filter + condition;
		String whereClause = filter + 
		"belongtoaccount" + " = " + Long.toString(accountId);	
		Cursor cursor = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, 
				null, whereClause, null, null); 
		long uid = -1;
		if(cursor.moveToFirst())
			uid = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		cursor.close();
		return uid;
	}
	
	/**
	 * Copies every contact163 row of the account into a Contact, splitting emails and mobiles as
	 * get163ContactByUId does. An empty list means no rows or a null cursor.
	 */
	static public List<Contact> get163ContactsByAccountId(Context context, long accountId){
		if(context == null)
			return null;
		List<Contact> list = new LinkedList<Contact>();
		if(list == null)
			return null;
		
		String[] PROJECTION = { BaseColumns._ID, "name", "emails",
				"mobiles", 
				"belongtoaccount"};
		
		ContentResolver cr = context.getContentResolver();
		String whereCont = "belongtoaccount" + "=?";
		String[] whereArgs = { Long.toString(accountId) };
		Cursor cursor = cr.query(rpmms.Contact163.CONTENT_URI, PROJECTION, whereCont,whereArgs, null);
		if(cursor != null){
			while(cursor.moveToNext()) {
				Contact contact = new Contact();
				if (contact == null) {
					break;
				}

				contact.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
				contact.setName(cursor.getString(cursor.getColumnIndex("name")));
				String emailKey = cursor.getString(cursor.getColumnIndex("emails"));
				String[] emails = emailKey.split(",");
				
				for(int i =0;i<emails.length;i++){
					if(emails[i].trim().length()>0){
						contact.addEmailAddress(emails[i]);
					}
				}
				String mobileKey = cursor.getString(cursor.getColumnIndex("mobiles"));
				String[] mobiles = mobileKey.split(",");				
				for(int i =0;i<mobiles.length;i++){
					if(mobiles[i].trim().length()>0){
						contact.addMobileAddress(mobiles[i], (byte) 0);
					}
				}
				contact.setAccountId(cursor.getLong(cursor.getColumnIndex("belongtoaccount")));						
				list.add(contact);
			}
			cursor.close();
		}
		return list;
	}	
}
