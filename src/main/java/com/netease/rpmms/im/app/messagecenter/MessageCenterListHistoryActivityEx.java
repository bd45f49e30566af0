/*
 * Shows one peer's messages from a single day. Three static launchers put the peer name and a
 * timestamp into the intent. iniActivity reads the intent action back into mPeerName, mTimeStamp
 * and mActicityFrom, and getListDataCursor turns them into a query on the message provider. The
 * origin decides whether rubbish or normal messages are listed. Each resume marks the matching
 * messages as read and clears the peer's chat notification, and an options and a context menu
 * entry both open the full record for the peer.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

public class MessageCenterListHistoryActivityEx extends MessageCenterListActivity {
	/**
	 * Menu id used by both the options menu and the context menu, and matched in both selection
	 * handlers.
	 */
	private static final int MENU_RECORD_ALL = Menu.FIRST + 6;

	 /**
	  * The three launchers differ only in the action they set, which iniActivity later maps to the
	  * origin; the timestamp chooses which day is listed.
	  */
	 static void actionIntentFromHistorySession(Context context, String strPeerName, Long lTimestamp) {
		Intent intent = new Intent(context, MessageCenterListHistoryActivityEx.class);

		intent.setAction(MessageCenterConstant.ACTION_FROM_SESION_HISTORY);
		intent.putExtra(MessageCenterConstant.EXTRA_PEERNAME, strPeerName);
		intent.putExtra(MessageCenterConstant.EXTRA_TIMESTAMP, lTimestamp);

		context.startActivity(intent);
	}
	
	 static void actionIntentFromRubblishSession(Context context, String strPeerName, Long lTimestamp) {
		Intent intent = new Intent(context, MessageCenterListHistoryActivityEx.class);

		intent.setAction(MessageCenterConstant.ACTION_FROM_SESION_RUBBLISH);
		intent.putExtra(MessageCenterConstant.EXTRA_PEERNAME, strPeerName);
		intent.putExtra(MessageCenterConstant.EXTRA_TIMESTAMP, lTimestamp);

		context.startActivity(intent);
	}
	 static void actionIntentFromUnreadSession(Context context, String strPeerName, Long lTimestamp) {
			Intent intent = new Intent(context, MessageCenterListHistoryActivityEx.class);

			intent.setAction(MessageCenterConstant.ACTION_FROM_SESION_UNREAD);
			intent.putExtra(MessageCenterConstant.EXTRA_PEERNAME, strPeerName);
			intent.putExtra(MessageCenterConstant.EXTRA_TIMESTAMP, lTimestamp);

			context.startActivity(intent);
		}
	 /**
	  * Builds the selection from the login account (when one is configured), the peer, the trash
	  * flag and the day. The day test divides milliseconds by 86400000, so a timestamp of 90000000
	  * gives day index 1 and only messages falling in that same day match. Rows come back oldest
	  * first through managedQuery, which ties the cursor to this activity's lifecycle.
	  */
	 Cursor getListDataCursor(){
		String selection = "";
		String strLoginAccount = AccountConfigEx.getAccountNumber(this);
		
		if (strLoginAccount != null) {
			// The trailing AND is completed by the clause appended next, so with no account the
			// selection simply starts with that clause.
			selection = "sessionid = " + DatabaseUtils.sqlEscapeString(strLoginAccount) + " AND ";
		}
		// Only the rubbish origin lists trashed messages; the history and unread origins both take
		// the else branch and list normal ones.
		if(mActicityFrom == MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish){
			selection += "peername=" + DatabaseUtils.sqlEscapeString(String.valueOf(mPeerName)) + " AND " + "trash=" + MessageCenterConstant.MESSAGE_RUBBLISH + " AND " +
				"round(timestamp/86400000)="+Long.toString(Math.round(mTimeStamp/(24*60*60*1000))) + 
				      "";
		}else{
			selection += "trash=" + MessageCenterConstant.MESSAGE_NORMAL + " AND " + "peername=" + DatabaseUtils.sqlEscapeString(String.valueOf(mPeerName)) + " AND " +
			"round(timestamp/86400000)="+Long.toString(Math.round(mTimeStamp/(24*60*60*1000))) + "";
		}
		
		Cursor cursor = managedQuery(rpmms.Im.CONTENT_URI, MessageCenterCustomAdapter.PROJECTION_HISTORY, selection, null, "timestamp ASC");
		
		return cursor;
		
	}
	 /**
	  * Copies peer name, timestamp and origin from the launch intent, and a missing timestamp
	  * extra reads as 0. An unrecognised action only logs an error and leaves the three fields as
	  * they were.
	  */
	 void iniActivity() {
		Intent intent = getIntent();

		if (MessageCenterConstant.ACTION_FROM_SESION_HISTORY.equals(intent.getAction())) {

			mPeerName = intent.getStringExtra(MessageCenterConstant.EXTRA_PEERNAME);
			mTimeStamp = intent.getLongExtra(MessageCenterConstant.EXTRA_TIMESTAMP, 0);
			mActicityFrom = MessageCenterConstant.TMessageCenterActivityType.ESessionHistory;
		} else if (MessageCenterConstant.ACTION_FROM_SESION_UNREAD.equals(intent.getAction())) {

			mPeerName = intent.getStringExtra(MessageCenterConstant.EXTRA_PEERNAME);
			mTimeStamp = intent.getLongExtra(MessageCenterConstant.EXTRA_TIMESTAMP, 0);
			mActicityFrom = MessageCenterConstant.TMessageCenterActivityType.ESessionUnread;
		} else if(MessageCenterConstant.ACTION_FROM_SESION_RUBBLISH.equals(intent.getAction())){
			mPeerName = intent.getStringExtra(MessageCenterConstant.EXTRA_PEERNAME);
			mTimeStamp = intent.getLongExtra(MessageCenterConstant.EXTRA_TIMESTAMP, 0);
			mActicityFrom = MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish;
		}else {
			RpmmsLog.e("History Acitivity", "which activity call this activity", 4369);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_RECORD_ALL:
			onMenuItemRecordALLClicked();
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the history adapter type is already in place while the base
		// class creates the activity.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.EItemHistory;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_RECORD_ALL, 0, R.string.menu_message_center_history_allrecord);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_RECORD_ALL, 0, R.string.menu_message_center_history_allrecord).setIcon(R.drawable.ic_menu_record);

		return super.onCreateOptionsMenu(menu);
	}
	
	 void onMenuItemRecordALLClicked() {
		// The full record shows trashed messages only for the rubbish origin; the history and
		// unread origins ask for normal ones.
		boolean bRubblish = mActicityFrom == MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish;
		MessageCenterListAllRecordActivityEx.actionGetAllRecord(this, mPeerName, bRubblish);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_RECORD_ALL:
			onMenuItemRecordALLClicked();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume and rebuilds the peer, trash and day filter of getListDataCursor,
		// but takes the day index by plain division of mTimeStamp instead of through Math.round.
		// Every message that matches is then marked read.
		String selection = "";
		String strLoginAccount = AccountConfigEx.getAccountNumber(this);
		
		if (strLoginAccount != null) {
			selection = "sessionid = " + DatabaseUtils.sqlEscapeString(strLoginAccount) + " AND ";
		}
		if(mActicityFrom == MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish){
			selection += "peername=" + DatabaseUtils.sqlEscapeString(String.valueOf(mPeerName)) + " AND " + "trash=" + MessageCenterConstant.MESSAGE_RUBBLISH + " AND " +
				"round(timestamp/86400000)="+ mTimeStamp/(24*60*60*1000)+ 
				      "";
		}else{
			selection += "peername=" + DatabaseUtils.sqlEscapeString(String.valueOf(mPeerName)) + " AND " + "trash=" + MessageCenterConstant.MESSAGE_NORMAL + " AND " +
			"round(timestamp/86400000)="+ mTimeStamp/(24*60*60*1000) + "";
		}
		

		ContentValues contentValues = new ContentValues();
		contentValues.put("read", MessageCenterConstant.MESSAGE_STATUS_READ);

		ContentResolver contentResolver = getContentResolver();
		
		contentResolver.update(rpmms.Im.CONTENT_URI, contentValues, selection, null);
		
		// Clears this peer's chat notification once its messages for the day are marked read.
		RpmmsApp.getApplication(this).dismissChatNotification(mPeerName);
	}

}
