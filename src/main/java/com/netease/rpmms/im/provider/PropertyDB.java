package com.netease.rpmms.im.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PropertyDB
{
	private static final String VERSION = "version";
	private static final String BLACKVERSION = "blackversion";

	public static final int DB_ERROR = -1;
	public static final int DB_OK = 1;
	
	/**
	 * get contact version of an account from Db.
	 *
	 * @param context context
	 * @param accId accId
	 *
	 * @return the stored version, or -1 if none
	 */
	public static long getContactVersionByAccountId(Context context, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		
		final String[] COLUMNS = new String[] {
			"value",
		};

		final String WHERE = "belongtoaccount=? AND name=?";
		String[] orates = {
			Long.toString(accId), VERSION
		};

		Cursor cur = context.getContentResolver().query(rpmms.Property.CONTENT_URI, COLUMNS,
				WHERE, orates, null);

		long version = -1;
		if (cur != null && cur.moveToFirst())
		{
			final String v = cur.getString(cur.getColumnIndex("value"));
			version = Long.parseLong(v);
		}
		if (cur != null)
		{
			cur.close();
		}
		return version;
	}
	
	/**
	 * get black list version of an account from Db.
	 *
	 * @param context context
	 * @param accId accId
	 *
	 * @return the stored version, or -1 if none
	 */
	public static long getBlackListVersion(Context context, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		
		final String[] COLUMNS = new String[] {
			"value",
		};

		final String WHERE = "belongtoaccount=? AND name=?";
		String[] orates = {
			Long.toString(accId), BLACKVERSION
		};

		Cursor cur = context.getContentResolver().query(rpmms.Property.CONTENT_URI, COLUMNS,
				WHERE, orates, null);

		long version = -1;
		if (cur != null && cur.moveToFirst())
		{
			final String v = cur.getString(cur.getColumnIndex("value"));
			version = Long.parseLong(v);
		}
		if (cur != null)
		{
			cur.close();
		}
		return version;
	}

	public static int insertContactVersion(Context context, long newIndex, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}

		ContentValues values = new ContentValues();

		//store property name
		values.put("name", VERSION);

		//store contact version
		values.put("value", Long.toString(newIndex));

		//store contact belongToAccount
		values.put("belongtoaccount", accId);

		Uri nu = context.getContentResolver().insert(rpmms.Property.CONTENT_URI,
				values);
		long id = (nu == null) ? -1 : ContentUris.parseId(nu);
		if (0 >= id)
		{
			return DB_ERROR;
		}
		else
		{
			return DB_OK;
		}
	}
	
	public static int insertBlackListVersion(Context context, long newIndex, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}

		ContentValues values = new ContentValues();

		//store property name
		values.put("name", BLACKVERSION);

		//store black list version
		values.put("value", Long.toString(newIndex));

		//store contact belongToAccount
		values.put("belongtoaccount", accId);

		Uri nu = context.getContentResolver().insert(rpmms.Property.CONTENT_URI,
				values);
		long id = (nu == null) ? -1 : ContentUris.parseId(nu);
		if (0 >= id)
		{
			return DB_ERROR;
		}
		else
		{
			return DB_OK;
		}
	}
	
	/**
	 * update version code to  Db.
	 *
	 * @param context context
	 * @param newIndex newIndex
	 * @param accId accId
	 *
	 * @return DB_OK if update OK, DB_ERROR if update error
	 */
	public static int updateContactVersion(Context context, long newIndex, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		
		ContentValues values = new ContentValues();
		values.put("value",Long.toString(newIndex));
        
	    String [] args={Long.toString(accId),VERSION};
		int result = context.getContentResolver().update(rpmms.Property.CONTENT_URI, values,
													"belongtoaccount=? AND name=?", args);
		if (result <= 0)
		{
			return DB_ERROR;
		}
		else
		{
			return DB_OK;
		}
	}
	
	public static int updateBlackListVersion(Context context, long newIndex, long accId)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		
		ContentValues values = new ContentValues();
		values.put("value",Long.toString(newIndex));
        
	    String [] args={Long.toString(accId),BLACKVERSION};
		int result = context.getContentResolver().update(rpmms.Property.CONTENT_URI, values,
													"belongtoaccount=? AND name=?", args);
		if (result <= 0)
		{
			return DB_ERROR;
		}
		else
		{
			return DB_OK;
		}
	}
}
