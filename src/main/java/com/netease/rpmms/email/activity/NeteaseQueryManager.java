/*
 * Counts and collects message rows from the email content provider for a mailbox or a virtual view
 * of one. Each static method builds a SQL where clause, either directly or through Utility
 * selection builders. It then queries Message.CONTENT_URI, or Mailbox.CONTENT_URI for an unread
 * count, and reduces the cursor to a count or a set of ids. No state is kept between calls.
 */
package com.netease.rpmms.email.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.provider.EmailContent;

import java.util.HashSet;

public class NeteaseQueryManager {
	
	public static final String ACOUNT_NMMP_TYPE = "com.netease.nmmp";
	public static final String NMMP_PROTOCOL = "nmmp";
	
	/**
	 * Returns the unread count of the type-1 mailbox when mailBoxType is 0. Otherwise it returns
	 * the number of rows in mailbox opMBoxKey whose flagLoaded is not 3. It returns -1 when the
	 * provider gives no cursor. mBoxDisplayName must hold a number, because Long.valueOf throws
	 * NumberFormatException otherwise.
	 */
	public static int requeryMessageByMailBoxKey(Activity activity, int mailBoxType, String mBoxDisplayName, long opMBoxKey) {		
		int count = -1;		
		Cursor c = null;
		
		if (mailBoxType == 0) {
			String inBoxIDWhere = "_id=" + EmailContent.Mailbox.findMailboxOfType(activity, Long.valueOf(mBoxDisplayName), 1);
			// managedQuery hands this cursor to the activity's lifecycle, so it is not closed
			// here.
			Cursor mFindCursor = activity.managedQuery(EmailContent.Mailbox.CONTENT_URI, new String[]{"_id", "displayName", "unreadCount"}, inBoxIDWhere,null,null);
			if (mFindCursor != null) {
				// Index 2 is unreadCount in the projection above; an empty cursor counts 0.
				count = mFindCursor.moveToFirst() ? mFindCursor.getInt(2) : 0;
			}
		} else {
			String whereClause = "mailboxKey=" + opMBoxKey + " AND flagLoaded !=3";		
			c = activity.managedQuery(EmailContent.Message.CONTENT_URI, null, whereClause, null, "timeStamp DESC");
			if (c != null) {
				c.moveToFirst();
				count = c.getCount();
				// Releases the cursor from activity management before closing it, so the activity
				// does not later requery or close a cursor already closed here.
				activity.stopManagingCursor(c);
				c.close();
			}
		}
		return count;
	}
	
	/**
	 * Counts messages for the view chosen by mailBoxType: 0, 1 and 6 use a session selection, 4, 5
	 * and 7 a mailbox-id selection, and 9 a favorites selection. It returns 0 for other types or
	 * when no selection can be built, and -1 when a query returns a null cursor.
	 */
	public static int requeryCountByMailBoxKey(Context context, int mailBoxType, long mailBoxKey,long mailBoxID) {		
		int count = 0;
		StringBuilder where = new StringBuilder();
		ContentResolver cr = context.getContentResolver();
		switch (mailBoxType) {
			case 0:
			case 6:
			case 1:
				String[] inBoxArgs = null;
				
				if (mailBoxType == 0) {
					// For type 0 the real mailbox is the type-1 one under mailBoxKey; -1 means
					// there is none, giving 0.
					long  undealInBoxId = EmailContent.Mailbox.findMailboxOfType(context, mailBoxKey, 1);
					if(undealInBoxId == -1)
						return count;
					inBoxArgs = Utility.buildSessionSelection(context, undealInBoxId, mailBoxKey, "sessionSubject", true, -1);
					
				} else {
					inBoxArgs = Utility.buildSessionSelection(context, mailBoxID, mailBoxKey, "sessionSubject", false, -1);
				}
				if (inBoxArgs == null ) {
					return count;
				}
				where.append(inBoxArgs[0]);
				Cursor inBoxCursor = cr.query(EmailContent.Message.CONTENT_URI, new String[]{"_id"},
						where.toString(), null, "timeStamp DESC");			
				
				if (inBoxCursor != null) {
					try {
						// Returning inside try still runs finally, so the cursor is closed after
						// getCount.
						return inBoxCursor.getCount();
					} finally {	
						inBoxCursor.close();					
					}
				}
				break;
			
			case 5:
			case 4:
			case 7:
				where.append(Utility.buildMailboxIdSelection(context.getContentResolver(), mailBoxID, -1));
				Cursor opBoxCursor = cr.query(EmailContent.Message.CONTENT_URI, new String[]{"_id"},
						where.toString(), null, "timeStamp DESC");			
				
				if (opBoxCursor != null) {
					try {
						return opBoxCursor.getCount();
					} finally {	
						opBoxCursor.close();
					}
				}
				break;
			case 9:
				String favWhere = Utility.buildFavoriteSelection(context, mailBoxKey);
				if(null == favWhere )
					return count;
				
				where.append(favWhere);
				Cursor c = cr.query(EmailContent.Message.CONTENT_URI, new String[]{"_id"},
						where.toString(), null, "timeStamp DESC");
				if (c != null) {
					try {
						return c.getCount();
					} finally {
						c.close();
					}
				}
				break;
			default:
				return count;
		}		
		return -1;
	}
	
	/**
	 * Collects the _id of each matching message, newest first, or returns null when nothing
	 * matches. With filterType 2, it keeps contact messages whose fromList or toList contains
	 * filter. Otherwise unreadOnly takes precedence over mSelectionKey, which takes precedence
	 * over the plain mailbox selection.
	 */
	public static HashSet<Long> requeryMessagesByMailboxKey(Context context, long MessageID,
			boolean unreadOnly, int filterType, String filter, String mSelectionKey,
			int loadScope, long time,long mailBoxKey) {
		HashSet<Long> ret = new HashSet<Long>();
		StringBuilder where = new StringBuilder();

		if (filterType == 2) {
			String mailContactsWhere = Utility.buildMailContactsSelection(
					context, MessageID, loadScope, time);
			where.append(mailContactsWhere);

			// sqlEscapeString quotes and escapes the pattern, so a filter of bob becomes '%bob%',
			// and a quote inside filter cannot end the literal.
			filter = DatabaseUtils.sqlEscapeString('%' + filter + '%');
			where.append(" AND (");
			where.append("fromList").append(" LIKE ")
					.append(filter);
			where.append(" OR ");
			where.append("toList").append(" LIKE ").append(filter);
			where.append(")");

		} else {
			if (unreadOnly) {
				String inboxNew = Utility.buildMailboxIdSelection(context
						.getContentResolver(), MessageID, mailBoxKey);
				where.append(inboxNew);
				where.append(" AND ").append("flagRead=0");
			} else if (mSelectionKey != null) {
				// List just the selected items if in selection mode
				String selection = Utility.buildSelectAllSelection(context,
						context.getContentResolver(), MessageID, mSelectionKey, mailBoxKey);

				where.append(selection);
			} else {
				String mailboxWhere = Utility.buildMailboxIdSelection(context
						.getContentResolver(), MessageID, mailBoxKey);
				where.append(mailboxWhere);
			}

		}

		Cursor c = context.getContentResolver().query(
				EmailContent.Message.CONTENT_URI, new String[]{"_id"},
				where.toString(), null, "timeStamp DESC");

		try {
			// Starts before the first row, so the first moveToNext lands on row 0.
			c.moveToPosition( -1);
			while (c.moveToNext()) {
				long id = c.getLong(0);
				ret.add(id);
			}
		} finally {
			c.close();
		}

		// Callers must check for null, not for an empty set.
		if (ret.size() == 0) {
			ret = null;
		}

		return ret;
		
	}

}
