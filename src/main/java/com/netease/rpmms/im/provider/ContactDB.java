/*
 * Reads and updates the local contact store through a content resolver: contact rows with their
 * mobile and email child rows, grouped per account by belongtoaccount and classed by serveruid.
 * The cursor-returning list queries start from s_select, append filter and category clauses, run
 * the whole statement through the raw URI and register for change notices on the contact URI, so a
 * list can refresh whenever a change is posted there. Contact-building queries fill Contact
 * objects in one of two ways: with one mobile query and one email query per contact, or through
 * getEmailAndMobileByContact, which walks the sorted address tables alongside the contact cursor.
 * DoContactSyncAuto starts a remote sync and shares the static mbIsSyncing flag with the listener
 * it registers.
 */
package com.netease.rpmms.im.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IChatSessionManager;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.tools.SettingActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static members. The two non-final static fields below are the only mutable shared
 * state, and only DoContactSyncAuto and its listener use them.
 */
public class ContactDB
{
	/**
	 * Status codes returned by clearAllChattingContacts and clearChattingContactByContactIds and
	 * by no other method here. DB_ERROR comes only from a null argument, never from the result of
	 * the update.
	 */
	public static final int DB_OK = 1;
	public static final int DB_ERROR = -1;
	
	/**
	 * Prefix shared by the cursor-returning list queries. It ends with "where ", so each caller
	 * must append at least one condition. Besides every contact column it adds three computed
	 * columns: state, taken from a mobile row of the contact whose state is above zero; numcounts,
	 * the number of mobile rows the contact owns; and blackbelong, which is the contact's own _id
	 * when one of its numbers has a blacklist row of the same account whose op differs from 68,
	 * and null otherwise.
	 */
	static final String s_select = "select *, " +
			" (select state from mobile where contact._id = mobile.belongtocontact and mobile.state > 0) as state, " +
			" (select count(*) from mobile where contact._id = mobile.belongtocontact) as numcounts, "
			+" (select belongtocontact from mobile " +
			" left outer join blacklist where mobile.mobile = blacklist.mobile " +
			" and belongtocontact = contact._id " +
			" and blacklist.op != 68 and blacklist.belongtoaccount = contact.belongtoaccount) as blackbelong " +
			" from contact where ";
	
	/**
	 * Contact list manager taken from the IM connection on the first call that reaches it, then
	 * kept for later calls. The listener is registered only in the call that fills this field. A
	 * RemoteException during lookup or registration puts the field back to null, so the next call
	 * repeats both steps.
	 */
	static IRpmmsContactListManager mContactMgrAdapter = null;
	/**
	 * Set to true just before a doSyncContactAuto request is sent, and cleared again if the request
	 * throws. Cleared by the listener on an error or
	 * on one of the ending message codes. While it is true, DoContactSyncAuto does nothing.
	 */
	static Boolean mbIsSyncing = false;

	/**
	 * Starts an automatic contact sync through the remote contact list manager unless the sync
	 * setting is off or a sync is already running. The listener keeps the context passed in on the
	 * call that registered it and posts its change notices through that context's resolver,
	 * whatever context later calls pass.
	 */
	public static void DoContactSyncAuto(final Context context)
	{
		if (false == SettingActivity.getPBSyncSetting(context))
		{
			return;
		}
		if (mbIsSyncing)
		{
			return;
		}
		RpmmsApp.getApplication(context).getAccountId();
		// Lazy setup that runs only while no manager is cached. When the connection or the manager
		// is missing, the method returns with mbIsSyncing still false, so a later call can try
		// again.
		if (null == mContactMgrAdapter)
		{
			try
			{
				IImConnection imcon = RpmmsApp.getApplication(context).getConnection();
				if (null == imcon)
				{
					return;
				}
				mContactMgrAdapter = imcon.getRpmmsContactListManager();
				if (null == mContactMgrAdapter)
				{
					return;
				}
				// Once doSyncContactAuto has returned normally, this listener is the only path
				// that clears mbIsSyncing. Each time it clears the flag it also posts a change on
				// the contact URI, which reaches every cursor the Get...Contact methods registered
				// with setNotificationUri.
				mContactMgrAdapter.registerContactListListener(new IRpmmsContactListListener.Stub(){

					@Override
					public void onError(ImErrorInfo error) throws RemoteException
					{
						RpmmsLog.i("DoContactSyncAuto", error.getDescription()+ 
								"----error:" + error.getCode(), 1);
						synchronized (ContactDB.class)
						{
							mbIsSyncing = false;
							// The change is posted on error too, so cursors watching the contact
							// URI requery even after a failed sync.
							context.getContentResolver().notifyChange(rpmms.Contact.CONTENT_URI, null);
						}
					}

					@Override
					public void onMessage(int msgcode, ImMessageInfo message)
							throws RemoteException 
					{
						// Every message is logged, but only the finish and cancel codes listed
						// below end the sync. Any other code leaves mbIsSyncing set.
						RpmmsLog.i("DoContactSyncAuto", message.getDescription()+ 
								"----msg:" + msgcode, 1);
						// these message codes end a running sync
						if (ImMessageInfo.CODE_SYNC_CONTACT_FINISH == msgcode
								||ImMessageInfo.CODE_SYNC_CONTACT_CANCEL == msgcode
								||ImMessageInfo.CODE_STREAM_UPLOAD_CONTACT_CANCEL == msgcode 
								||ImMessageInfo.CODE_STREAM_DOWNLOAD_CONTACT_CANCEL == msgcode 
								||ImMessageInfo.CODE_STREAM_MERGE_CONTACT_CANCEL == msgcode 
								||ImMessageInfo.CODE_STREAM_UPLOAD_CONTACT_FINISH == msgcode
								||ImMessageInfo.CODE_STREAM_MERGE_CONTACT_FINISH == msgcode
								||ImMessageInfo.CODE_STREAM_DOWNLOAD_CONTACT_FINISH == msgcode
								||ImMessageInfo.CODE_PUSH_CONTACT_FINISH == msgcode
								||ImMessageInfo.CODE_PUSH_BLACKLIST_FINISH == msgcode
								)
						{
							// Takes the same ContactDB.class lock that DoContactSyncAuto uses when
							// it sets the flag.
							synchronized (ContactDB.class)
							{
								mbIsSyncing = false;
								context.getContentResolver().notifyChange(rpmms.Contact.CONTENT_URI, null);
							}
						}
					}
				});
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				// Dropping the half-set-up manager makes the next call fetch it again and register
				// a fresh listener.
				mContactMgrAdapter = null;
			}
		}
		// Reached both when an earlier call cached the manager and when the setup above has just
		// filled it.
		if (null != mContactMgrAdapter)
		{
			try
			{
				// The flag is set before the request is sent, so the listener cannot clear it
				// first. If the request throws, the flag is cleared and the next call tries again.
				synchronized (ContactDB.class)
				{
					mbIsSyncing = true;
				}
				mContactMgrAdapter.doSyncContactAuto();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				synchronized (ContactDB.class)
				{
					mbIsSyncing = false;
				}
			}

		}
	}	
	
	/**
	 * Returns a cursor over the valid contacts of the account whose chattingmobile is non-empty,
	 * ordered by pinyin and optionally narrowed by a substring filter. The caller owns the cursor
	 * and must close it. A null from the resolver is passed back as is.
	 */
	public static Cursor GetChatingContact(Context context, String filter, long accountId)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			// Single quotes are doubled so the filter stays inside its SQL literal: O'Neil becomes
			// O''Neil. The filter is matched as a substring of name, pinyin or firstletter, and
			// the trailing AND joins the group to the account clause appended next.
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " + 
		          	"AND ";
		}
		// With filter li and account 7 the statement ends: (name LIKE '%li%' OR pinyin LIKE '%li%'
		// OR firstletter LIKE '%li%' ) AND belongtoaccount = 7 AND chattingmobile != '' AND valid
		// = 1 order by pinyin ASC. A null or empty filter leaves out the first group.
		select = select + "belongtoaccount = " + Long.toString(accountId) + " AND ";
		select = select + "chattingmobile != ''";
		select = select + " AND valid = 1";
		select = select + " order by pinyin ASC ";
		ContentResolver cr = context.getContentResolver();
		// The complete SELECT statement goes in as the selection argument of the raw URI, with no
		// projection, selection arguments or sort order.
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			// The query went through the raw URI, but registering on the contact URI makes the
			// cursor observe changes posted there, such as those from the sync listener above.
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}
	
	/**
	 * Returns the _id, read with getInt and so narrowed to int, of an e-mail stranger of the
	 * account that has the smallest emailhotspot. A null context or a null cursor also gives -1.
	 */
	public static int GetEmailStrangeIdHaveMinEmailHotspot(Context context, long accountId)
	{
		if (null == context)
		{
			return -1;
		}
		String[] projection = { "_id" };
		// Finds the contact with the lowest emailhotspot among e-mail strangers of this account.
		// Both the MIN subquery and the outer filter are limited to e-mail strangers of the
		// account. If none exists, -1 is returned. On ties, the first row returned wins.
		String strSelection = "serveruid=? AND belongtoaccount=? AND emailhotspot IN (SELECT MIN(emailhotspot) FROM contact WHERE serveruid=? AND belongtoaccount=?)";
		// serveruid -4 marks e-mail strangers
		String[] selectionArgs = new String[] { Long.toString(-4L), Long.toString(accountId), Long.toString(-4L), Long.toString(accountId) };
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (contactCursor == null)
		{
			return -1;
		}
		int contactId = -1;

		if (contactCursor.moveToFirst())
		{
			contactId = contactCursor.getInt(0);
		}

		if (contactCursor != null)
		{
			contactCursor.close();
		}
		return contactId;
	}

	/**
	 * Uses the same filter handling as GetChatingContact but lists the valid contacts of the
	 * account with a positive emailhotspot, highest first. Contacts whose emailhotspot is 0 or
	 * below never appear.
	 */
	public static Cursor GetMailHotContact(Context context, String filter, long accountId)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " + 
		          	"AND ";
		}
		select = select + "belongtoaccount = " + Long.toString(accountId) + " AND ";
		select = select + "emailhotspot > 0 ";
		select = select + " AND valid = 1";
		select = select + " order by emailhotspot DESC ";
		// The list stops after 40 rows: with 50 matching contacts, only the 40 with the largest
		// emailhotspot come back.
		select = select + " limit 40 ";
		ContentResolver cr = context.getContentResolver();
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}
	
	/**
	 * Mirror of GetMailHotContact on mobilehotspot, the column that setContactChattingStatus with
	 * a long reopen writes. The same 40-row cap applies.
	 */
	public static Cursor GetMobileHotContact(Context context, String filter, long accountId)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " + 
		          	"AND ";
		}
		select = select + "belongtoaccount = " + Long.toString(accountId) + " AND ";
		select = select + "mobilehotspot > 0 ";
		select = select + " AND valid = 1";
		select = select + " order by mobilehotspot DESC ";
		select = select + " limit 40 ";
		ContentResolver cr = context.getContentResolver();
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}
	
	/**
	 * Lists the valid contacts of the account except those with serveruid -4, -6 or 0, so e-mail
	 * strangers, message strangers and rows with serveruid 0 are left out. Results are ordered by
	 * pinyin.
	 */
	public static Cursor GetMsgContact(Context context, String filter, long accountId)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " + 
		          	"AND ";
		}
		select = select + "belongtoaccount = " + Long.toString(accountId);
		select = select + " AND valid = 1";
		select = select + " AND serveruid != -4";
		select = select + " AND serveruid != -6";
		select = select + " AND serveruid != 0";
		select = select + " order by pinyin ASC ";
		ContentResolver cr = context.getContentResolver();
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}
	
	/**
	 * Without allWithMobile this lists the same rows as GetMsgContact, with the serveruid
	 * exclusions written in a different order. With allWithMobile it keeps only contacts that own
	 * at least one mobile row.
	 */
	public static Cursor GetPbContact(Context context, String filter, long accountId,
			boolean allWithMobile, boolean allWithoutMSG)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " +
		          "AND ";
		}
		select = select + "belongtoaccount = " + Long.toString(accountId);
		select = select + " AND valid = 1";
		if (allWithMobile)
		{
			// numcounts is the computed column from s_select, and it can be used here because the
			// condition sits in the same statement that defines it.
			select = select + " AND numcounts > 0 ";
		}
		select = select + " AND serveruid != -6";
		select = select + " AND serveruid != -4";
		select = select + " AND serveruid != 0";
		select = select + " order by pinyin ASC ";
		ContentResolver cr = context.getContentResolver();
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}

	/**
	 * Lists the valid contacts of the account selected by the two flags. The flags build an OR
	 * group over serveruid that is ANDed onto the account and valid clauses.
	 */
	public static Cursor GetStrangerContact(Context context, String filter, long accountId,
			boolean hasMSG, boolean hasEMAIL)
	{
		String select = s_select;
		if ((null != filter) && (filter.length() > 0))
		{
			filter = filter.replaceAll("'", "''");
			select = select + 
					"(name LIKE '%" + filter + "%' " +
					"OR pinyin LIKE '%" + filter + "%' " +
		          "OR firstletter LIKE '%" + filter + "%' ) " + 
		          	"AND ";
		}
		select = select + "belongtoaccount = " + Long.toString(accountId);
		select = select + " AND valid = 1";
		String strangerWhere = "";
		if (hasMSG)
		{
			strangerWhere = strangerWhere + "serveruid = -6";
		}
		if (hasEMAIL)
		{
			if (strangerWhere.length() > 0)
			{
				strangerWhere = strangerWhere + " OR ";
			}
			strangerWhere = strangerWhere + "serveruid = -4";
		}
		// Rows with serveruid 0 are added only when both flags are set. hasMSG alone gives
		// (serveruid = -6), hasEMAIL alone gives (serveruid = -4), and both give (serveruid = -6
		// OR serveruid = -4 OR serveruid = 0).
		if (hasMSG && hasEMAIL)
		{
			if (strangerWhere.length() > 0)
			{
				strangerWhere = strangerWhere + " OR ";
			}
			strangerWhere = strangerWhere + "serveruid = 0";
		}
		// When both flags are false the group stays empty and no serveruid condition is added, so
		// every valid contact of the account is listed rather than none.
		if (strangerWhere.length() > 0)
		{
			select = select + " AND (" + strangerWhere + ")";
		}
		select = select + " order by pinyin ASC ";
		ContentResolver cr = context.getContentResolver();
		Cursor retCursor = cr.query(rpmms.CONTENT_URI_RAW, null, select, null, null);
		if(retCursor!=null){
			retCursor.setNotificationUri(context.getContentResolver(), rpmms.Contact.CONTENT_URI); 
		}
		return retCursor;
	}
	
	/**
	 * Returns the local _id, read through Contact.getId, of the first valid contact of the account
	 * that owns this email. It returns -1 when no contact matches or when getValidContactByEmail
	 * returns null for a null argument. No sort is given, so when several contacts share the
	 * address, the query's row order decides which one is returned.
	 */
	public static long GetUidByEmail(final Context context, String email, long accountId)
	{
		List<Contact> lv = getValidContactByEmail(context, email, accountId);
		if (lv != null && lv.size() > 0)
		{
			return lv.get(0).getId();
		}
		return -1;
	}
	
	/**
	 * Mobile counterpart of GetUidByEmail, with the same -1 cases, built on
	 * getValidContactByMobile.
	 */
	public static long GetUidByMobile(final Context context, String mobile, long accountId)
	{
		List<Contact> lv = getValidContactByMobile(context, mobile, accountId);
		if (lv != null && lv.size() > 0)
		{
			return lv.get(0).getId();
		}
		return -1;
	}

	/**
	 * Forwards a contact change and its block list to the remote chat session manager. It does
	 * nothing when the app has no connection or the connection has no session manager. A
	 * RemoteException is printed and swallowed, so the caller gets no sign of failure.
	 */
	public static void NotifyContactChanged(final Context context, int id, long[] blockList)
	{
		IImConnection connection = RpmmsApp.getApplication(context).getConnection();
		try {
			if (null != connection)
			{
				IChatSessionManager imMgr = connection.getChatSessionManager();
				if (null != imMgr)
				{
					imMgr.processContactChanged(id, blockList);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties chattingmobile on every contact row of every account, since no selection is passed.
	 * Afterwards GetChatingContact lists nothing until a status is set again.
	 */
	public static int clearAllChattingContacts(final Context context)
	{
		if (null == context)
		{
			return DB_ERROR;
		}
		ContentValues values = new ContentValues();
		values.put("chattingmobile", "");
		ContentResolver cr = context.getContentResolver();
		// Returns DB_OK whatever number of rows the update reports.
		cr.update(rpmms.Contact.CONTENT_URI, values, null, null);
		return DB_OK;
	}
	
	/**
	 * Empties chattingmobile for the contacts whose _id is listed. A null context or list gives
	 * DB_ERROR. An empty list gives DB_OK without running an update. Otherwise DB_OK is returned
	 * whatever number of rows changed.
	 */
	public static int clearChattingContactByContactIds(final Context context, String[] blockList)
	{
		if ((null == context) || (null == blockList))
		{
			return DB_ERROR;
		}
		if (0 == blockList.length)
		{
			return DB_OK;
		}
		ContentValues values = new ContentValues();
		values.put("chattingmobile", "");
		StringBuilder sb = new StringBuilder();
		sb.append("_id");
		sb.append(" IN ( ");
		// The ids are written into the clause unquoted, so each entry must be a numeric id: {"4",
		// "9"} yields _id IN ( 4,9 );
		for (int i = 0; i < blockList.length; i++) {
			if (i != blockList.length-1) {
				sb.append(blockList[i]);
				sb.append(",");
			} else {
				sb.append(blockList[i]);
			}
		}
		sb.append(" );");
		ContentResolver cr = context.getContentResolver();
		cr.update(rpmms.Contact.CONTENT_URI, values, sb.toString(), null);
		return DB_OK;
	}
	
	/**
	 * Loads every contact of the account, valid or not, with its email and mobile addresses
	 * attached. It returns null only for a null context. A null cursor gives an empty list.
	 */
	public static List<Contact> getAllContacts(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=?";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			// getEmailAndMobileByContact reads and then closes contactCursor. No sort order is
			// given here, so the cursor's own row order is what the walk in that method steps
			// through.
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	
	/**
	 * Loads the valid contacts of the account with serveruid 0 or -4. Rows with serveruid 0 are
	 * also returned by getAllMobileStrangeContacts and are counted by both stranger counts.
	 */
	public static List<Contact> getAllEmailStrangeContacts(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND valid=1 AND (serveruid=0 OR serveruid=-4)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}

	/**
	 * Loads the valid contacts of the account with serveruid 0 or -6, built the same way as
	 * getAllEmailStrangeContacts.
	 */
	public static List<Contact> getAllMobileStrangeContacts(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND valid=1 AND (serveruid=0 OR serveruid=-6)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	
	/**
	 * Loads the contacts of the account whose serveruid is above zero or equal to -1, including
	 * rows with valid 0. getAllValidPhoneContacts is the valid-only variant.
	 */
	public static List<Contact> getAllPhoneContacts(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND (serveruid>0 OR serveruid=-1)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	
	/**
	 * Loads the valid phone contacts of the account, using the same serveruid rule as
	 * getAllPhoneContacts, and orders them by _id.
	 */
	public static List<Contact> getAllValidPhoneContacts(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND valid=1 AND (serveruid>0 OR serveruid=-1)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		String strOrder = "";
		// Ascending _id matches the order in which getEmailAndMobileByContact steps through its
		// email and mobile cursors, which are sorted by owner id ascending.
		strOrder += "_id ASC ";
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, strOrder);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	/**
	 * Loads every contact of the account, valid or not, that owns a mobile row with exactly this
	 * number, each with all its mobile numbers and emails. A null context or mobile gives null. A
	 * null cursor gives an empty list.
	 */
	public static List<Contact> getContactsByMobile(final Context context, final String mobile, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == mobile)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		Contact cont = null;
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		// The number is bound as an argument, but the account id is appended as a decimal literal,
		// for example belongtoaccount=7.
		strSelection += "_id IN (SELECT belongtocontact FROM mobile WHERE mobile=?)"
				+ " AND belongtoaccount=" + accountId;
		String[] selectionArgs = new String[] {mobile};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return lv;
		}
		// Rewinds before the first row so that the moveToNext loop starts at row 0.
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			cont = new Contact();
			if (null != cont)
			{
				long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				cont.setAccountId(contactCursor.getLong(contactCursor.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(contactCursor.getLong(contactCursor.getColumnIndex("emailhotspot")));
				cont.setId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
				// islog and valid are stored as numbers, and any value above zero counts as true.
				cont.setIsLog(contactCursor.getLong(contactCursor.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(contactCursor.getLong(contactCursor.getColumnIndex("mobilehotspot")));
				cont.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
				cont.setPinyin(contactCursor.getString(contactCursor.getColumnIndex("pinyin")));
				cont.setServerId(contactCursor.getLong(contactCursor.getColumnIndex("serveruid")));
				cont.setValid(contactCursor.getInt(contactCursor.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(contactCursor.getLong(contactCursor.getColumnIndex("version")));
				cont.setFirstLetter(contactCursor.getString(contactCursor.getColumnIndex("firstletter")));
				long cont_id = id;
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(cont_id)};
				ContentResolver cr_mobile = context.getContentResolver();
				// Each contact costs two more queries, one for its mobile rows and one for its
				// email rows, so n matching contacts take 2n + 1 queries in all.
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					// state is read as a short and cast to byte, which keeps only its low 8 bits.
					cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(cont_id)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
				lv.add(cont);	
			}
			else
			{
				break;
			}
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}	
		return lv;
	}

	/**
	 * Maps each number to an array of {contact _id as text, name, number}. Numbers that no contact
	 * owns get {"-1", null, number}. Null arguments give null, and an empty list gives an empty
	 * table without a query.
	 */
	public static Hashtable<String, String[]> getContactsByMobiles(final Context context, final ArrayList<String> mobiles)
	{
		if (null == context)
		{
			return null;
		}
		if (null == mobiles)
		{
			return null;
		}
		Hashtable<String, String[]> table = new Hashtable<String, String[]>();
		if (0 == mobiles.size())
		{
			return table;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("contact");
		sb.append(".");
		sb.append("_id");
		sb.append(" AS ");
		sb.append("_id");
		sb.append(",");
		sb.append("name");
		sb.append(",");
		sb.append("mobile");
		sb.append(" FROM ");
		sb.append("contact");
		sb.append(",");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("contact");
		sb.append(".");
		sb.append("_id");
		sb.append("=");
		sb.append("mobile");
		sb.append(".");
		sb.append("belongtocontact");
		sb.append(" AND ");
		sb.append("mobile");
		sb.append(".");
		sb.append("belongtocontact");
		// The subquery picks every contact that owns one of the numbers, and the outer join
		// returns all mobile rows of those contacts, so the table can gain keys for numbers that
		// were not asked for. For example, when asked for A where contact 3 owns both A and B, the
		// table maps both A and B to contact 3.
		sb.append(" IN ( SELECT ");
		sb.append("belongtocontact");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("mobile");
		sb.append(" IN ( ");
		for (int i = 0; i < mobiles.size(); i++) {
			// numbers are quoted as SQL string literals
			String quoted = "'" + String.valueOf(mobiles.get(i)).replace("'", "''") + "'";
			if (i != mobiles.size() - 1) {
				sb.append(quoted+",");
			}else{
				sb.append(quoted);
			}
		}
		sb.append(" ))");
		sb.append(" ORDER BY ");
		// Rows are sorted by the result column _id, which is the contact id.
		sb.append("_id");				
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
		// If the query fails, every requested number is reported as unowned instead of the method
		// returning null.
		if (null == cursor)
		{
			for (String mobile : mobiles)
			{
				String[] contact = new String[]{"-1", null, mobile};
				table.put(contact[2], contact);
			}
			return table;
		}
		int idIndex = cursor.getColumnIndex("_id");	
		int nameIndex = cursor.getColumnIndex("name");
		int mobileIndex = cursor.getColumnIndex("mobile");	
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
		{
			String[] contact = new String[]{"" + cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getString(mobileIndex)};
			// Only the first row for each number is kept, which, given the _id sort, is the owner
			// with the lowest contact id.
			if (!table.containsKey(contact[2]))
			{
				table.put(contact[2], contact);
			}
		}
		cursor.close();
		
		// A second pass adds each requested number that no row matched: when asked for A and C
		// where only A is owned, C gets {"-1", null, C}.
		for (String mobile : mobiles)
		{
			if (!table.containsKey(mobile))
			{
				String[] contact = new String[]{"-1", null, mobile};
				table.put(contact[2], contact);
			}
		}
		
		return table;
	}
	
	/**
	 * Turns every row of cu into a Contact appended to lv. Instead of querying per contact, it
	 * attaches addresses by walking the whole email and mobile tables, each sorted by owner,
	 * alongside cu. Owners in those tables are compared with cu's _id, so every address reaches
	 * its contact only when cu comes in ascending _id order. The method closes cu as well as the
	 * two cursors it opens.
	 */
	public static void getEmailAndMobileByContact(final Context context, Cursor cu, List<Contact> lv)
	{
		Contact cont = null;
		cu.moveToPosition(-1);
		String[] emailProjection = new String[]   
                {  
                "_id",  
                "belongtocontact",
                "block",
                "email",
                };   
		ContentResolver emailResolver = context.getContentResolver();
		// There is no selection, so email rows of all contacts in all accounts are read. Rows
		// whose owner is not in cu are passed over during the walk.
		final Cursor emailCur = emailResolver.query(rpmms.Email.CONTENT_URI, emailProjection, null, null, "belongtocontact ASC");
		if (emailCur != null)
		{
			emailCur.moveToPosition(-1);
		}
		final String[] projection_mobile = 
		{
			"_id",
			"belongtocontact",
			"block",
			"mobile",
			"state"
		};
		ContentResolver cr_mobile = context.getContentResolver();
		final Cursor mobileCur = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, null, null, "belongtocontact ASC");
		if (mobileCur != null)
		{
			mobileCur.moveToPosition(-1);
		}
		// email and mobile rows are sorted by owner; walk them alongside the contacts,
		// skipping rows of lower owner ids and stepping back at the first higher one
		while (cu.moveToNext())
		{
			cont = new Contact();
			if (null != cont)
			{
				cont.setAccountId(cu.getLong(cu.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(cu.getLong(cu.getColumnIndex("emailhotspot")));
				cont.setId(cu.getLong(cu.getColumnIndex("_id")));
				cont.setIsLog(cu.getLong(cu.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(cu.getLong(cu.getColumnIndex("mobilehotspot")));
				cont.setName(cu.getString(cu.getColumnIndex("name")));
				cont.setPinyin(cu.getString(cu.getColumnIndex("pinyin")));
				cont.setServerId(cu.getLong(cu.getColumnIndex("serveruid")));
				cont.setValid(cu.getInt(cu.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(cu.getLong(cu.getColumnIndex("version")));
				cont.setFirstLetter(cu.getString(cu.getColumnIndex("firstletter")));
				long cont_id = cu.getLong(cu.getColumnIndex("_id"));
			
				// Example: contacts 3 then 5 against email owners 1, 3, 3, 7. For 3 the walk skips
				// 1, adds both rows of 3, reads 7, steps back and stops. For 5 it reads 7 again,
				// steps back and adds nothing, leaving 7 for a later contact.
				if (emailCur != null)
				{
					while (emailCur.moveToNext())
					{
						long email_belongto = emailCur.getLong(emailCur.getColumnIndex("belongtocontact"));
						if (cont_id == email_belongto)
						{
							cont.addEmailAddress(emailCur.getString(emailCur.getColumnIndex("email")));
						}
						else if (cont_id < email_belongto)
						{
							// Stepping back leaves the higher owner's row unread, so the next
							// contact's loop starts on it.
							emailCur.moveToPrevious();
							break;
						}
					}
						
				}
			
				// Runs the same walk over the mobile rows, adding each number with its state
				// narrowed to byte.
				if (mobileCur != null)
				{
					while(mobileCur.moveToNext())
					{
						long mobile_belongto = mobileCur.getLong(mobileCur.getColumnIndex("belongtocontact"));
						if (cont_id == mobile_belongto)
						{
			
							cont.addMobileAddress(mobileCur.getString(mobileCur.getColumnIndex("mobile")), (byte)(mobileCur.getShort(mobileCur.getColumnIndex("state"))));						
						}
						else if (cont_id < mobile_belongto)
						{
							mobileCur.moveToPrevious();
							break;
						}
					}
				}
				lv.add(cont);		
			}
			else
			{
				break;
			}
		}
		// cu is closed here, so callers must not use it after this call.
		if (cu != null)
		{
			cu.close();
		}
		if (emailCur != null)
		{
			emailCur.close();
		}
		if (mobileCur != null)
		{
			mobileCur.close();
		}
	}
	
	/**
	 * Counts the rows of the account with serveruid -4 or 0, valid or not. A null context or
	 * cursor yields 0 here, while getMSGStrangeCount returns -1 in that case, so a 0 from this
	 * method can also mean the query did not run.
	 */
	public static int getEmailStrangeCount(final Context context, final long accountId)
	{
		if (null == context)
		{
			return 0;
		}
		final String[] projection = 
			{
				"_id",
				"name",
				"belongtoaccount"
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND (serveruid=-4 OR serveruid=0)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return 0;
		}
		// Only the row count is used. The three projected columns are never read.
		int count = contactCursor.getCount();
		contactCursor.close();
		return count;
	}

	/**
	 * Returns the _id of each contact of the account whose serveruid is above zero, valid or not.
	 * An empty match returns null rather than an empty array, and so do a null context and a null
	 * cursor.
	 */
	public static long[] getHaveServerIdContactIdsByAccountId(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		
		long[] result = null;
		List<Long> lv = new ArrayList<Long>();
		String[] projection = 
			{
				"_id"
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND serveruid>0";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return null;
		}
		// A cursor that comes back already closed is treated as no result.
		if (contactCursor.isClosed())
		{
			contactCursor.close();
			return result;
		}
		if (contactCursor.getCount() <= 0)
		{
			contactCursor.close();
			return result;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			lv.add(new Long(contactCursor.getLong(contactCursor.getColumnIndexOrThrow("_id"))));
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}
		
		// Copies the boxed ids into a primitive array in cursor order.
		int size = lv.size();
		result = new long[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = Long.valueOf(lv.get(i));
		}
		return result;
	}

	/**
	 * Counts the rows of the account with serveruid -6 or 0, valid or not. It returns -1 for a
	 * null context or a null cursor.
	 */
	public static int getMSGStrangeCount(final Context context, final long accountId)
	{
		if (null == context)
		{
			return -1;
		}
		final String[] projection = 
			{
				"_id",
				"name",
				"belongtoaccount"
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND (serveruid=-6 OR serveruid=0)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return -1;
		}
		int count = contactCursor.getCount();
		contactCursor.close();
		return count;
	}
	
	/**
	 * Returns the _id, narrowed to int, of a message stranger with the smallest mobilehotspot. A
	 * null context or a null cursor gives -1.
	 */
	public static int getMSGStrangeIdHaveMinMSGHotspot(final Context context, final long accountId)
	{
		if (null == context)
		{
			return -1;
		}
		String[] projection = 
			{
				"_id"
			};
		String strSelection = "";
		// Works like the e-mail variant. The minimum mobilehotspot is taken over the message
		// strangers of this account, and only such a stranger can match.
		strSelection += "serveruid=? AND belongtoaccount=? AND mobilehotspot IN (SELECT MIN(mobilehotspot) FROM contact WHERE serveruid=? AND belongtoaccount=?)";
		// serveruid -6 marks message strangers
		String[] selectionArgs = new String[] {Long.toString(-6L), Long.toString(accountId), Long.toString(-6L), Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return -1;
		}
		int contactId = -1;
		
		if (contactCursor.moveToFirst())
		{
			contactId = contactCursor.getInt(0);
		}
		
		if( contactCursor != null){
			contactCursor.close();
		}
		return contactId;
	}
	
	/**
	 * The ids in blockList are matched against belongtocontact, so the result maps each contact
	 * id, as text, to a table of that contact's mobile numbers and their states. Null arguments
	 * are logged and give null, and a null cursor also gives null.
	 */
	public static Hashtable<String, Hashtable<String, Byte>> getMobileAndStateByAccountIds(final Context context, final String[] blockList)
	{
		if ((null == context) || (null == blockList))
		{
			Log.e("ContactDB", "invalid input");
			return null;
		}
		Hashtable<String, Hashtable<String, Byte>> result = null;

		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append("belongtocontact");
		sb.append(", ");
		sb.append("mobile");
		sb.append(", ");
		sb.append("state");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("belongtocontact");
		// The ids are spliced in unquoted, as in clearChattingContactByContactIds: {"4", "9"}
		// gives belongtocontact IN ( 4,9 );
		sb.append(" IN ( ");
		for (int i = 0; i < blockList.length; i++) {
			if (i != blockList.length-1) {
				sb.append(blockList[i]);
				sb.append(",");
			} else {
				sb.append(blockList[i]);
			}
		}
		sb.append(" );");
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
		if (null == cursor)
		{
			return null;
		}
		int contactIndex = cursor.getColumnIndexOrThrow("belongtocontact");
		int mobileIndex = cursor.getColumnIndexOrThrow("mobile");
		int stateIndex = cursor.getColumnIndexOrThrow("state");
		result = new Hashtable<String, Hashtable<String, Byte>>();
		String key;
		String value;
		byte state;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
		{
			key = String.valueOf(cursor.getLong(contactIndex));
			value = cursor.getString(mobileIndex);
			state = (byte)cursor.getInt(stateIndex);
			// Rows are grouped by owner: rows (4, A, 1), (4, B, 0) and (9, C, 2) give {"4": {A: 1,
			// B: 0}, "9": {C: 2}}. A number repeated under one contact keeps the state of its last
			// row.
			if (result.containsKey(key))
			{
				result.get(key).put(value, state);
			}
			else
			{
				Hashtable<String, Byte> hashtable = new Hashtable<String, Byte>();
				hashtable.put(value, state);
				result.put(key, hashtable);
			}
		}
		if (null != cursor)
		{
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Loads the contacts of the account whose serveruid is zero or below, valid or not. This takes
	 * in the strangers and the serveruid -1 rows, and getAllPhoneContacts also returns those -1
	 * rows.
	 */
	public static List<Contact> getNotServerContactsByAccountId(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? And serveruid<=0";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	
	/**
	 * Counts the valid contacts of the account whose serveruid is -1 or above zero, using COUNT(*)
	 * as the projection. It returns -1 for a null context, a null cursor or a cursor without a
	 * row.
	 */
	public static int getPhoneContactCount(final Context context, final long accountId)
	{
		if (null == context)
		{
			return -1;
		}
		String[] projection=
			{
				"COUNT(*)"				
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND valid=1 AND (serveruid=-1 OR serveruid>0)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return -1;
		}
		int count = -1;
		if (contactCursor.moveToFirst())
		{
			// The value is looked up by the literal column name COUNT(*), which is the name the
			// projection entry takes in the result.
			count = contactCursor.getInt(contactCursor.getColumnIndex("COUNT(*)"));
		}
		contactCursor.close();
		return count;
	}
	
	/**
	 * Loads the phone contacts of the account, those with serveruid -1 or above zero, that have
	 * islog = 1, valid or not.
	 */
	public static List<Contact> getPhoneContactsHaveLog(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "islog=1 AND belongtoaccount=? AND (serveruid=-1 OR serveruid>0)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			getEmailAndMobileByContact(context, contactCursor, lv);
		}
		return lv;
	}
	
	/**
	 * Records a status for each listed contact that owns mobile rows, derived from the highest
	 * state among those rows. Contacts without mobile rows get no entry. Null arguments or a null
	 * cursor give null.
	 */
	public static Hashtable<Long, Integer> getRpmmsRegisterStatusForContacts(final Context context, final long[] blockList)
	{
		if (null == context)
		{
			return null;
		}
		if (null == blockList)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ");
		sb.append("belongtocontact");
		sb.append(", ");
		sb.append("MAX(");
		sb.append("state");
		sb.append(") AS ");
		sb.append("state");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("belongtocontact");
		sb.append(" IN ( ");
		for (int i = 0; i < blockList.length; i++) {
			if (i != blockList.length-1) {
				sb.append(blockList[i]);
				sb.append(",");
			} else {
				sb.append(blockList[i]);
			}
		}
		sb.append(" )");
		sb.append(" GROUP BY ");
		sb.append("belongtocontact");
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(rpmms.CONTENT_URI_RAW, null, sb.toString(), null, null);
		if (null == cursor)
		{
			return null;
		}
		Hashtable<Long, Integer> result = new Hashtable<Long, Integer>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
		{
			// A highest state above zero maps to 0, and zero or below maps to 1. Contact 4 with
			// states 0 and 2 has MAX 2, so 4 maps to 0. Contact 9 with only state 0 maps to 1.
			if (cursor.getInt(1) > 0)
			{
				result.put(new Long(cursor.getLong(0)), new Integer(0));
			}
			else
			{
				result.put(new Long(cursor.getLong(0)), new Integer(1));
			}
		}
		if (null != cursor)
		{
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the _id of each stranger of the account, meaning serveruid 0, -6 or -4, that owns
	 * any of the given emails, valid or not. Null arguments, a null cursor and an empty match all
	 * give null.
	 */
	public static long[]getStrangeByEmails(final Context context, final String[] emailArray, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == emailArray)
		{
			return null;
		}
		long[] result = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(" ( ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(0);
		sb.append(" OR ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(-6);
		sb.append(" OR ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(-4);
		sb.append(" ) AND ");
		sb.append("_id");
		sb.append(" IN ( SELECT ");
		sb.append("belongtocontact");
		sb.append(" FROM ");
		sb.append("email");
		sb.append(" WHERE ");
		sb.append("email");
		sb.append(" IN ( ");
		// There is one placeholder per email plus one for the account, so the array has length n +
		// 1 with the account in the last slot. For {a, b} and account 7 the clause ends email IN (
		// ?,? )) AND belongtoaccount=? with args {a, b, "7"}.
		String[] emailArgs = new String[emailArray.length + 1];
		for (int i = 0; i < emailArray.length; i++) {
			if (i != emailArray.length-1) {
				sb.append("?,");
			} else {
				sb.append("?");
			}
			// String.valueOf turns a null entry into the text null rather than a null argument.
			emailArgs[i] = String.valueOf(emailArray[i]);
		}
		sb.append(" ))");
		sb.append(" AND belongtoaccount=?");
		emailArgs[emailArray.length] = Long.toString(accountId);
		List<Long> lv = new ArrayList<Long>();
		String[] projection = 
			{
				"_id"
			};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, sb.toString(), emailArgs, null);
		if (null == contactCursor)
		{
			return null;
		}
		if (contactCursor.isClosed())
		{
			contactCursor.close();
			return result;
		}
		if (contactCursor.getCount() <= 0)
		{
			contactCursor.close();
			return result;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			lv.add(new Long(contactCursor.getLong(contactCursor.getColumnIndexOrThrow("_id"))));
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}
		
		int size = lv.size();
		result = new long[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = Long.valueOf(lv.get(i));
		}
		return result;
	}
	
	/**
	 * Mobile counterpart of getStrangeByEmails. It matches the mobile table and uses the same
	 * placeholder layout and the same null results.
	 */
	public static long[]getStrangeByNumbers(final Context context, final String[] numArray, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == numArray)
		{
			return null;
		}
		long[] result = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(" ( ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(0);
		sb.append(" OR ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(-6);
		sb.append(" OR ");
		sb.append("serveruid");
		sb.append("=");
		sb.append(-4);
		sb.append(" ) AND ");
		sb.append("_id");
		sb.append(" IN ( SELECT ");
		sb.append("belongtocontact");
		sb.append(" FROM ");
		sb.append("mobile");
		sb.append(" WHERE ");
		sb.append("mobile");
		sb.append(" IN ( ");
		String[] numArgs = new String[numArray.length + 1];
		for (int i = 0; i < numArray.length; i++) {
			if (i != numArray.length-1) {
				sb.append("?,");
			} else {
				sb.append("?");
			}
			numArgs[i] = String.valueOf(numArray[i]);
		}
		sb.append(" ))");
		sb.append(" AND belongtoaccount=?");
		numArgs[numArray.length] = Long.toString(accountId);
		List<Long> lv = new ArrayList<Long>();
		String[] projection = 
			{
				"_id"
			};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, sb.toString(), numArgs, null);
		if (null == contactCursor)
		{
			return null;
		}
		if (contactCursor.isClosed())
		{
			contactCursor.close();
			return result;
		}
		if (contactCursor.getCount() <= 0)
		{
			contactCursor.close();
			return result;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			lv.add(new Long(contactCursor.getLong(contactCursor.getColumnIndexOrThrow("_id"))));
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}
		
		int size = lv.size();
		result = new long[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = Long.valueOf(lv.get(i));
		}
		return result;
	}
	
	/**
	 * Counts the contacts of the account with serveruid 0, -4 or -6, valid or not. The result
	 * equals getEmailStrangeCount plus the rows with serveruid -6. It returns -1 for a null
	 * context, a null cursor or no row.
	 */
	public static int getStrangeContactCount(final Context context, final long accountId)
	{
		if (null == context)
		{
			return -1;
		}
		final String[] projection =
			{
				"COUNT(*)"
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND (serveruid=0 OR serveruid=-4 OR serveruid=-6)";
		String[] selectionArgs = new String[] {Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return -1;
		}
		int count = -1;
		if (contactCursor.moveToFirst())
		{
			count = contactCursor.getInt(contactCursor.getColumnIndex("COUNT(*)"));
		}
		contactCursor.close();
		return count;
	}
	
	/**
	 * Returns the _id of each contact of the account with valid = 0. The result is null when there
	 * are none, when the context is null or when the query returns no cursor.
	 */
	public static long[] getUnValidContactByAccountId(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		
		long[] result = null;
		List<Long> lv = new ArrayList<Long>();
		String[] projection = 
			{
				"_id"
			};
		String strSelection = "";
		strSelection += "belongtoaccount=?" + " AND " + "valid=?";
		String[] selectionArgs = new String[] {Long.toString(accountId), Long.toString(0)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return null;
		}
		if (contactCursor.isClosed())
		{
			contactCursor.close();
			return result;
		}
		if (contactCursor.getCount() <= 0)
		{
			contactCursor.close();
			return result;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			lv.add(new Long(contactCursor.getLong(contactCursor.getColumnIndexOrThrow("_id"))));
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}
		
		int size = lv.size();
		result = new long[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = Long.valueOf(lv.get(i));
		}
		return result;
	}
	
	/**
	 * Loads contacts the same way as getContactsByMobile but matches on the email table and keeps
	 * only valid contacts of the account. No sort order is given.
	 */
	public static List<Contact> getValidContactByEmail(final Context context, final String email, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == email)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		Contact cont = null;
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		// The email is bound as an argument, while the account id and valid = 1 are written into
		// the clause as literals.
		strSelection += "_id IN (SELECT belongtocontact FROM email WHERE email=?)"
				+ " AND belongtoaccount=" + accountId + " AND valid=1";
		String[] selectionArgs = new String[] {email};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return lv;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			cont = new Contact();
			if (null != cont)
			{
				long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				cont.setAccountId(contactCursor.getLong(contactCursor.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(contactCursor.getLong(contactCursor.getColumnIndex("emailhotspot")));
				cont.setId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
				cont.setIsLog(contactCursor.getLong(contactCursor.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(contactCursor.getLong(contactCursor.getColumnIndex("mobilehotspot")));
				cont.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
				cont.setPinyin(contactCursor.getString(contactCursor.getColumnIndex("pinyin")));
				cont.setServerId(contactCursor.getLong(contactCursor.getColumnIndex("serveruid")));
				cont.setValid(contactCursor.getInt(contactCursor.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(contactCursor.getLong(contactCursor.getColumnIndex("version")));
				cont.setFirstLetter(contactCursor.getString(contactCursor.getColumnIndex("firstletter")));
				long cont_id = id;
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(cont_id)};
				ContentResolver cr_mobile = context.getContentResolver();
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(cont_id)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
				lv.add(cont);	
			}
			else
			{
				break;
			}
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}	
		return lv;
	}
	
	/**
	 * Works like getContactsByMobile but keeps only valid contacts. GetUidByMobile takes the first
	 * entry of this list.
	 */
	public static List<Contact> getValidContactByMobile(final Context context, final String mobile, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == mobile)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		Contact cont = null;
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "_id IN (SELECT belongtocontact FROM mobile WHERE mobile=?)"
				+ " AND belongtoaccount=" + accountId  + " AND valid=1";
		String[] selectionArgs = new String[] {mobile};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return lv;
		}
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			cont = new Contact();
			if (null != cont)
			{
				long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				cont.setAccountId(contactCursor.getLong(contactCursor.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(contactCursor.getLong(contactCursor.getColumnIndex("emailhotspot")));
				cont.setId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
				cont.setIsLog(contactCursor.getLong(contactCursor.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(contactCursor.getLong(contactCursor.getColumnIndex("mobilehotspot")));
				cont.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
				cont.setPinyin(contactCursor.getString(contactCursor.getColumnIndex("pinyin")));
				cont.setServerId(contactCursor.getLong(contactCursor.getColumnIndex("serveruid")));
				cont.setValid(contactCursor.getInt(contactCursor.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(contactCursor.getLong(contactCursor.getColumnIndex("version")));
				cont.setFirstLetter(contactCursor.getString(contactCursor.getColumnIndex("firstletter")));
				long cont_id = id;
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(cont_id)};
				ContentResolver cr_mobile = context.getContentResolver();
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(cont_id)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
				lv.add(cont);	
			}
			else
			{
				break;
			}
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}	
		return lv;
	}
	
	/**
	 * Loads the valid contacts of the account whose name equals the given name exactly, each with
	 * its numbers and emails. A null context or name gives null.
	 */
	public static List<Contact> getValidContactByName(final Context context, final String name, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		if (null == name)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		Contact cont = null;
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		strSelection += "name=? AND belongtoaccount=?" + " AND " + "valid=?";
		String[] selectionArgs = new String[] {name, Long.toString(accountId), Long.toString(1)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return lv;
		}
		if(contactCursor.moveToPosition(-1))
		{
			contactCursor.close();
			return lv;
		}
		while (contactCursor.moveToNext())
		{
			cont = new Contact();
			if (null != cont)
			{
				long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				cont.setAccountId(contactCursor.getLong(contactCursor.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(contactCursor.getLong(contactCursor.getColumnIndex("emailhotspot")));
				cont.setId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
				cont.setIsLog(contactCursor.getLong(contactCursor.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(contactCursor.getLong(contactCursor.getColumnIndex("mobilehotspot")));
				cont.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
				cont.setPinyin(contactCursor.getString(contactCursor.getColumnIndex("pinyin")));
				cont.setServerId(contactCursor.getLong(contactCursor.getColumnIndex("serveruid")));
				cont.setValid(contactCursor.getInt(contactCursor.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(contactCursor.getLong(contactCursor.getColumnIndex("version")));
				cont.setFirstLetter(contactCursor.getString(contactCursor.getColumnIndex("firstletter")));
				long cont_id = id;
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(cont_id)};
				ContentResolver cr_mobile = context.getContentResolver();
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(cont_id)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
				lv.add(cont);	
			}
			else
			{
				break;
			}
		}
		if (contactCursor != null)
		{
			contactCursor.close();
		}	
		return lv;
	}
	
	/**
	 * Maps the _id of every valid contact of the account to its name. A null cursor gives an empty
	 * table, and a null context gives null.
	 */
	public static Hashtable<Long, String> getValidContactIdsAndNames(final Context context, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		Hashtable<Long, String> result = new Hashtable<Long, String>();
		
		String[] projection = 
			{
				"_id",
				"name",
			};
		String strSelection = "";
		strSelection += "belongtoaccount=? AND valid=?";
		String[] selectionArgs = new String[] {Long.toString(accountId), Long.toString(1)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null == contactCursor)
		{
			return result;
		}
		
		contactCursor.moveToPosition(-1);
		while (contactCursor.moveToNext())
		{
			// Columns are read by position, following the projection order: 0 is _id and 1 is
			// name.
			result.put(new Long(contactCursor.getLong(0)), contactCursor.getString(1));
		}
		
		
		if (null != contactCursor)
		{
			contactCursor.close();
		}
		return result;
	}
	
	/**
	 * Loads all contacts of the account whose serveruid equals sid, valid or not, each with its
	 * numbers and emails. A null cursor gives an empty list.
	 */
	public static List<Contact> queryContactBySID(final Context context, final long sid, final long accountId)
	{
		if (null == context)
		{
			return null;
		}
		List<Contact> lv = new LinkedList<Contact>();
		Contact cont = null;
		if (null == lv)
		{
			return null;
		}
		String[] projection = 
			{
				"_id",
				"belongtoaccount",
				"emailhotspot",
				"firstletter",
				"islog",
				"mobiledefault",
				"mobilehotspot",
				"chattingmobile",
				"name",
				"pinyin",
				"serveruid",
				"valid",
				"version"	
			};
		String strSelection = "";
		// Both the sid and the account are bound as arguments.
		strSelection += "serveruid=?" + " AND " + "belongtoaccount=?";
		String[] selectionArgs = new String[] {Long.toString(sid), Long.toString(accountId)};
		ContentResolver resolver = context.getContentResolver();
		Cursor contactCursor = resolver.query(rpmms.Contact.CONTENT_URI, projection, strSelection, selectionArgs, null);
		if (null != contactCursor)
		{
			contactCursor.moveToPosition(-1);
			while (contactCursor.moveToNext())
			{
				cont = new Contact();
				if (null == cont)
				{
					break;
				}
				long id = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				cont.setAccountId(contactCursor.getLong(contactCursor.getColumnIndex("belongtoaccount")));
				cont.setEmailHotspot(contactCursor.getLong(contactCursor.getColumnIndex("emailhotspot")));
				cont.setId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
				cont.setIsLog(contactCursor.getLong(contactCursor.getColumnIndex("islog")) > 0 ? true : false);
				cont.setMobileHotspot(contactCursor.getLong(contactCursor.getColumnIndex("mobilehotspot")));
				cont.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
				cont.setPinyin(contactCursor.getString(contactCursor.getColumnIndex("pinyin")));
				cont.setServerId(contactCursor.getLong(contactCursor.getColumnIndex("serveruid")));
				cont.setValid(contactCursor.getInt(contactCursor.getColumnIndex("valid")) > 0 ? true : false);
				cont.setVersion(contactCursor.getLong(contactCursor.getColumnIndex("version")));
				cont.setFirstLetter(contactCursor.getString(contactCursor.getColumnIndex("firstletter")));
				long cont_id = id;
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(cont_id)};
				ContentResolver cr_mobile = context.getContentResolver();
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						cont.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(cont_id)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						cont.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
				lv.add(cont);	
			}
			
			if (contactCursor != null)
			{
				contactCursor.close();
			}	
		}
		return lv;
	}
			
	/**
	 * Loads the contact whose local _id is uid, from any account, with its numbers and emails. It
	 * returns null when the context is null, the query fails or no row matches.
	 */
	public static Contact queryContactByUID(final Context context, final long uid)
	{
		if (null == context)
		{
			return null;
		}
		Contact result = null;
		
		String[] projection = 
		{
			"belongtoaccount",
			"emailhotspot",
			"firstletter",
			"islog",
			"mobiledefault",
			"mobilehotspot",
			"chattingmobile",
			"name",
			"pinyin",
			"serveruid",
			"valid",
			"version"	
		};
		// _id is not in the projection, so the id is set from uid itself below.
		String strQuery = "_id=?";
		String[] selectionArgs = new String[] {Long.toString(uid)};
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(rpmms.Contact.CONTENT_URI, projection, strQuery, selectionArgs, null);
		if (null == c)
		{
			return null;
		}
		if (c.moveToFirst())
		{
			result = new Contact();
			if (result != null)
			{
				result.setAccountId(c.getLong(c.getColumnIndex("belongtoaccount")));
				result.setEmailHotspot(c.getLong(c.getColumnIndex("emailhotspot")));
				result.setId(uid);
				result.setIsLog(c.getLong(c.getColumnIndex("islog")) > 0 ? true : false);
				result.setMobileHotspot(c.getLong(c.getColumnIndex("mobilehotspot")));
				result.setName(c.getString(c.getColumnIndex("name")));
				result.setPinyin(c.getString(c.getColumnIndex("pinyin")));
				result.setServerId(c.getLong(c.getColumnIndex("serveruid")));
				result.setValid(c.getInt(c.getColumnIndex("valid")) > 0 ? true : false);
				result.setVersion(c.getLong(c.getColumnIndex("version")));
				result.setFirstLetter(c.getString(c.getColumnIndex("firstletter")));
				// The contact cursor is closed as soon as its row has been copied, before the
				// address queries start.
				if (c != null)
				{
					c.close();
				}
				final String[] projection_mobile = 
				{
					"_id",
					"block",
					"mobile",
					"state"
				};
				String strQuery_mobile = "belongtocontact=?";
				String[] selectionArgs_mobile = new String[] {Long.toString(uid)};
				ContentResolver cr_mobile = context.getContentResolver();
				Cursor mobile_c = cr_mobile.query(rpmms.Mobile.CONTENT_URI, projection_mobile, strQuery_mobile, selectionArgs_mobile, null);
				if (mobile_c != null && mobile_c.moveToFirst())
				{
					result.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					while(mobile_c.moveToNext())
					{
						result.addMobileAddress(mobile_c.getString(mobile_c.getColumnIndex("mobile")), (byte)(mobile_c.getShort(mobile_c.getColumnIndex("state"))));
					}
				}
				if (mobile_c != null)
				{
					mobile_c.close();
				}
				final String[] projection_email = 
				{
					"_id",
					"block",
					"email"
				};
				String strQuery_email = "belongtocontact=?";
				String[] selectionArgs_email = new String[] {Long.toString(uid)};
				ContentResolver cr_email = context.getContentResolver();
				Cursor email_c2 = cr_email.query(rpmms.Email.CONTENT_URI, projection_email, strQuery_email, selectionArgs_email, null);
				if (email_c2 != null && email_c2.moveToFirst())
				{
					result.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					while(email_c2.moveToNext())
					{
						result.addEmailAddress(email_c2.getString(email_c2.getColumnIndex("email")));
					}
				}
				if (email_c2 != null)
				{
					email_c2.close();
				}	
			}
		}
		else
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * For contact uid, sets chattingmobile to mobile and stores reopen in mobilehotspot, the
	 * column GetMobileHotContact sorts by. It always returns 0, whatever the update affects.
	 */
	public static int setContactChattingStatus(final Context context, final long uid, final String mobile, final long reopen)
	{
		ContentValues values = new ContentValues();
		String strWhere = "_id=?";
		String[] selectionArgs_contact = new String[] {Long.toString(uid)};
		values.put("mobilehotspot", Long.valueOf(reopen));
		values.put("chattingmobile", mobile);
		context.getContentResolver().update(
		rpmms.Contact.CONTENT_URI,
		values,
		strWhere,
		selectionArgs_contact);
		return 0;
	}
	
	/**
	 * This overload takes a flag: true writes mobile into chattingmobile, and false empties it,
	 * which drops the contact from the GetChatingContact list. mobilehotspot is left unchanged,
	 * and 0 is returned in both cases.
	 */
	public static int setContactChattingStatus(final Context context, final long uid, final String mobile, final boolean chatting)
	{	
		ContentValues values = new ContentValues();
		String strWhere = "_id=?";
		String[] selectionArgs_contact = new String[] {Long.toString(uid)};
		if (chatting)
		{
			values.put("chattingmobile", mobile);
			context.getContentResolver().update(
			rpmms.Contact.CONTENT_URI,
			values,
			strWhere,
			selectionArgs_contact);
		}
		else
		{
			values.put("chattingmobile", "");
			context.getContentResolver().update(
			rpmms.Contact.CONTENT_URI,
			values,
			strWhere,
			selectionArgs_contact);
		}
		return 0;
	}
}
