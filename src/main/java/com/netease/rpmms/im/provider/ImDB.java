package com.netease.rpmms.im.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.loginex.AccountConfigEx;

public class ImDB
{

	public static final int DB_ERROR = -1;
	public static final int DB_OK = 1;
	
	/**
	 * check whether an Im row refers to the given Android system sms.
	 *
	 * @param context context
	 * @param smsId android system sms id
	 *
	 * @return true if a matching row exists, else false
	 */
	public static boolean checkAndroidSysSmsExistorNot(Context context, long smsId)
	{
		if (context == null)
		{
			return false;
		}

		final String[] PROJECTION = new String[] { 
			"_id",
		};
		final String SELECTION = "smsid=?";
	
		String[] selectionArgs = {String.valueOf(smsId)};
		Cursor cur = context.getContentResolver().query(rpmms.Im.CONTENT_URI, PROJECTION, SELECTION,
			selectionArgs, null);
		if (cur != null)
		{
			try
			{
				if (cur.moveToFirst())
				{
					return  true;
				}
			}
			finally
			{
				cur.close();
			}
		}
		return false;
	}
	
	/**
	 * insert Message to Db.
	 *
	 * @param context context
	 * @param message message
	 *
	 * @return the new row id, or DB_ERROR on failure
	 */
	public static int insertMessage(Context context, Message message)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		if (message == null)
		{
			return DB_ERROR;
		}

		ContentValues values = new ContentValues();
		values.put("msg", message.getBody());
		values.put("contenttype", message.getContentType());
		// orient 1: outgoing
		if (1 == message.getOrient())
		{
			if (message.getFrom() != null)
			{
				values.put("sessionid", message.getFrom().getFullName());
			}
			values.put("username", message.getFromName());

			if (message.getTo() != null)
			{
				values.put("peernumber", message.getTo().getFullName());
			}
			if (message.getToName() != null)
			{
				values.put("peername", message.getToName());
			}
			else
			{
				if (message.getTo() != null)
				{
					values.put("peername", message.getTo().getFullName());
				}
			}
		}
		// orient 0: incoming
		else if (0 == message.getOrient())
		{

			if (message.getTo() != null)
			{
				values.put("sessionid", message.getTo().getFullName());
			}
			values.put("username", message.getToName());

			if (message.getFrom() != null)
			{
				values.put("peernumber", message.getFrom().getFullName());
			}
			if (message.getFromName() != null)
			{
				values.put("peername", message.getFromName());
			}
			else
			{
				if (message.getFrom() != null)
				{
					values.put("peername", message.getFrom().getFullName());
				}
			}
		}

		values.put("orient", message.getOrient());

		//store transport character
		values.put("transport", message.getTransport());

		//store message Trash status;
		values.put("trash", message.getType());

		//store message isRead status;
		values.put("read", message.getIsRead());

		//store message create time
		values.put("timestamp", message.getDateTime().getTime());
        
		//store message ref sms table's id
		values.put("smsid", message.getSmsID());
		
		Uri nu = context.getContentResolver().insert(rpmms.Im.CONTENT_URI, values);
		long id = (nu == null) ? -1 : ContentUris.parseId(nu);
		if (0 >= id)
		{
			return DB_ERROR;
		}

		values.clear();
		//update the Contact's timestamp that mark the time recv Im
		String mobile = null;
		if (1 == message.getOrient())
		{
			if (message.getTo() != null)
			{
				mobile = message.getTo().getFullName();
			}
		}
		else if (0 == message.getOrient())
		{
			if (message.getFrom() != null)
			{
				mobile = message.getFrom().getFullName();
			}
		}
		if (mobile != null)
		{
			values.put(
				"mobilehotspot",
				message.getDateTime().getTime());
			String[] selectionArgs = {
				mobile,
			};
			context.getContentResolver().update(rpmms.Contact.CONTENT_URI,
									values, "_id IN (SELECT " +
									"belongtocontact FROM " +
									"mobile WHERE mobile" +
									"=?)", selectionArgs);
		}

		return (int) id;
	}

	public static int markContactAsRead(Context context, long contactID, boolean isRead)
	{
		if (context == null)
		{
			return DB_ERROR;
		}
		int readOrNot = (isRead == true) ? 1 : 0;
		
		ContentValues values = new ContentValues();
		values.put("read",Integer.toString(readOrNot));
		
	    String [] args={Long.toString(contactID)};
		int result = context.getContentResolver().update(rpmms.Im.CONTENT_URI, values,
			"peernumber in (select mobile from mobile" +
									" where " +
									"belongtocontact=?)", args);
		if (result <= 0)
		{
			return DB_ERROR;
		}
		return DB_OK;
	}

	/**
	 * high performance: get newIm sum.
	 */

	public static int getNewMessageCount(Context context)
	{
		if (context == null)
		{
			return 0;
		}

		int cnt = 0;

		final String[] FROM = new String[] { "COUNT(*)" };

		final String WHERE = "read=?";

		String[] orates = {String.valueOf(0)};
		Cursor cur = context.getContentResolver().query(rpmms.Im.CONTENT_URI, FROM, WHERE,
				orates, null);
		if (cur == null)
		{
			return cnt;
		}

		if (cur.moveToFirst())
		{
			cnt = cur.getInt(0);
		}
		cur.close();

		return cnt;
	}
	
	public static int getNewMessageCount(Context context, final String fromName)
	{
		if (context == null)
		{
			return 0;
		}

		int cnt = 0;

		final String[] FROM = new String[] { "COUNT(*)" };

		final String WHERE = "peername =?  AND read=?";

		String[] orates = {fromName, String.valueOf(0)};
		Cursor cur = context.getContentResolver().query(rpmms.Im.CONTENT_URI, FROM, WHERE,
				orates, null);
		if (cur == null)
		{
			return cnt;
		}

		if (cur.moveToFirst())
		{
			cnt = cur.getInt(0);
		}
		cur.close();

		return cnt;
	}

	public static long getMaxValueofOneColumn(final Context context, final Uri uri, final String columnName)
	{
		if (context == null)
		{
			return -1;
		}
		long cnt = -1;
		final String[] FROM = new String[]
		{
			"max(" + columnName + ")"
		};
		Cursor cur = null;
		try
		{
			cur = context.getContentResolver().query(uri, FROM, null, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return cnt;
		}
		if (cur == null)
		{
			return cnt;
		}
		try
		{
			if (cur.moveToFirst())
			{
				cnt = cur.getInt(0);
			}
		}
		finally
		{
			cur.close();
		}
		return cnt;
	}
	
	static public long getMaxAndroidSysSmsId(Context context)
	{
		if (context == null)
		{
			return 0;
		}

		final String[] PROJECTION = new String[] {
			"max(smsid)",
		};

		Cursor cur = null;

		cur = context.getContentResolver().query(rpmms.Im.CONTENT_URI, PROJECTION, null, null, null);
		if (cur == null)
		{
			return 0;
		}
		try
		{
			if (cur.moveToFirst())
			{
				return cur.getInt(0);
			}
		}
		finally
		{
			cur.close();
		}
		return 0;
	}
	
	static public Cursor queryChatMessageByTimeStamp(Context context, long contactId, long timeStamp)
	{
		if (null == context)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM ");
		sb.append("im");
		sb.append(" WHERE ");
		sb.append("peernumber");
		sb.append(" IN ( SELECT ");
		sb.append("mobile");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("belongtocontact");
		sb.append("=");
		sb.append(contactId);
		sb.append(") AND ");
		sb.append("timestamp");
		sb.append(" >= ");
		sb.append(timeStamp);
		sb.append(" AND ");
		sb.append("trash");
		sb.append(" = ");
		sb.append(2);
		if (!TextUtils.isEmpty(AccountConfigEx.getAccountNumber(context)))
		{
			sb.append(" AND ");
			sb.append("sessionid");
			sb.append(" = ");
			sb.append(AccountConfigEx.getAccountNumber(context));
		}
		sb.append(" ORDER BY ");
		sb.append("timestamp");
		sb.append(" ASC ");
		Cursor result = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
		if (null != result)
		{
			result.setNotificationUri(context.getContentResolver(), rpmms.Im.CONTENT_URI);
		}
		return result;
	}
	
	public static long getChatMessageQueryTimeStamp(Context context, long contactId)
	{
		if (null == context)
		{
			return 0;
		}
		long result = 0;
		long nowTime = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append("_id");
		sb.append(", ");
		sb.append("timestamp");
		sb.append(" FROM ");
		sb.append("im");
		sb.append(" WHERE ");
		sb.append("peernumber");
		sb.append(" IN ( SELECT ");
		sb.append("mobile");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("belongtocontact");
		sb.append("=");
		sb.append(contactId);
		sb.append(") AND ");
		sb.append("read");
		sb.append("=");
		sb.append(0);
		sb.append(" ORDER BY ");
		sb.append("timestamp");
		sb.append(" ASC ");
		
		Cursor c = null;
		c = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
		sb.delete(0, sb.length());
		if (null != c && c.getCount() > 0)
		{
			if (c.moveToFirst())
			{
				result = c.getLong(c.getColumnIndexOrThrow("timestamp"));
			}
			else
			{
				result = 0;
			}
			c.close();

			if (nowTime/(24*3600*1000) == result/(24*3600*1000))
			{
				result = (nowTime/(24*3600*1000))*(24*3600*1000);
			}
		}
		else
		{
			if (null != c)
			{
				c.close();
			}
			
			sb.append(" SELECT * FROM ");
			sb.append("im");
			sb.append(" WHERE ");
			sb.append("peernumber");
			sb.append(" IN ( SELECT ");
			sb.append("mobile");
			sb.append(" FROM ");
			sb.append("mobile");
			sb.append(" WHERE ");
			sb.append("belongtocontact");
			sb.append("=");
			sb.append(contactId);
			sb.append(") AND ROUND( ");
			sb.append("timestamp");
			sb.append("/86400000)=");
			sb.append(nowTime/(24*3600*1000));//86400000 == 24h*60m*60s*1000,这么写是为了好看一些
			sb.append(" ORDER BY ");
			sb.append("timestamp");
			sb.append(" ASC ");
			c = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
			if (null != c && c.getCount() > 0)
			{
				c.close();
				result = (nowTime/(24*3600*1000))*(24*3600*1000);
			}
			else
			{
				if (c != null)
				{
					c.close();
				}
				sb.delete(0, sb.length());
				sb.append(" SELECT * FROM ");
				sb.append("im");
				sb.append(" WHERE ");
				sb.append("peernumber");
				sb.append(" IN ( SELECT ");
				sb.append("mobile");
				sb.append(" FROM ");
				sb.append("mobile");
				sb.append(" WHERE ");
				sb.append("belongtocontact");
				sb.append("=");
				sb.append(contactId);
				sb.append(") ORDER BY ");
				sb.append("timestamp");
				sb.append(" DESC LIMIT 10 ");
				Cursor fc = null;
				fc = context.getContentResolver().query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
				if (null != fc && fc.getCount() > 0)
				{
					fc.moveToPosition(-1);
					while (fc.moveToNext())
					{
						result = fc.getLong(fc.getColumnIndexOrThrow("timestamp"));
					}
				}
				else
				{
					result = 0;
				}
				if (null != fc)
				{
					fc.close();
				}
			}
		}
		return result;
	}
}
