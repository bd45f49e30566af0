/*
 * Shows the account's normal (non-trash) messages grouped into one list row per peer name and
 * calendar day, with an option to narrow the list to unread messages. Both list queries pass the
 * grouping as two path segments on the group content URI: the peer name column and the day index
 * round(timestamp/86400000), where 86400000 is the number of milliseconds in a day. mFlagUnread
 * records which query currently backs mCursor and mCursorAdapter. onMenuItemUnreadOnly swaps the
 * query and flips the flag, and both menus read the flag to label the toggle. The delete handlers
 * remove rows through the plain content URI, using the same account and trash filters.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

/**
 * Message center session history list view.<br>
 */
public class MessageCenterSessionHistoryActivityEx extends
		MessageCenterSessionActivity {

	/**
	 * The identity of menu item in context and option menu.
	 */
	private static final int MENU_UNREAD_ONLY = 11;

	// flag of unread only or all
	private boolean mFlagUnread =  false;

	// change to unread mode
	void chang2UnreadMode() {

		// select unread messages
		String selection2 = "";

		// When an account number is known, rows are limited to that session; when it is null the
		// filter is dropped and rows of every session match.
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection2 = "sessionid = '" + accountNumber + "' AND ";
		}
		// The trash and read states go in as bound arguments, in the same order as the two
		// placeholders.
		selection2= selection2 + "trash=? AND read=?";
		String[] selectArg2 = {Integer.toString(MessageCenterConstant.MESSAGE_NORMAL), Integer.toString(MessageCenterConstant.MESSAGE_STATUS_UNREAD) };
		
		String orderBy = "timestamp DESC";
		
		// group by peer name and day
		Uri.Builder uriBuilder = rpmms.Im.CONTENT_URI_GROUP.buildUpon();
		// Each appended path segment becomes a grouping term, so rows collapse to one per peer and
		// day; a message at 90000000 ms lands in day index 1.
		uriBuilder.appendPath("peername");
		uriBuilder.appendPath("round(timestamp/86400000)");
		
		// managedQuery ties the cursor to the activity lifecycle; the unread projection is a
		// different one from the all-messages projection in getListDataCursor.
		mCursor= managedQuery(uriBuilder.build(),
				MessageCenterCustomAdapter.PROJECTION_SESSION_HISTORY_UNREAD,
				selection2, selectArg2, orderBy);
		
		mCursorAdapter = null;
		// A fresh adapter over the new cursor replaces the old one, and setAdapter followed by
		// invalidate redraws the list with the unread groups.
		mCursorAdapter = new MessageCenterCursorAdapter(this, mCursor,
				MessageCenterCustomAdapter.TCursorAdapterType.ESessionHistory, 0, this);
		mListview.setAdapter(mCursorAdapter);
		mListview.invalidate();

	}

	// change to all mode
	void change2AllMode() {		
		// Reuses the query the list starts with, so all mode matches the initial view;
		// onItemChange runs only after the new adapter is attached.
		mCursor = getListDataCursor();	
		mCursorAdapter = null;
		mCursorAdapter = new MessageCenterCursorAdapter(this, mCursor,
				MessageCenterCustomAdapter.TCursorAdapterType.ESessionHistory,  0, this);
		mListview.setAdapter(mCursorAdapter);
		mListview.invalidate();
		
		onItemChange();
	}
	
	@Override
	void deleteItemById(Cursor mPopupCursor) {
		// The popup cursor must still be open and positioned on the row the user picked; otherwise
		// nothing is deleted.
		if (mPopupCursor == null || mPopupCursor.isClosed()) 
			return;
		ContentResolver resolver = getContentResolver();
		// The row's title and time columns identify its group: the peer name and the day the group
		// falls on.
		String senderName = mPopupCursor.getString(mCursorAdapter.mTitleColumnsIndex);
		long timeStamp = mPopupCursor.getLong(mCursorAdapter.mTimeColumnsIndex);
		String selection =  "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}
		// The day index is computed in Java with integer division and compared to the same
		// expression the grouping uses, so every normal message from that peer on that day is
		// removed. For example, a time of 172900000 gives day 2. The peer name is bound as an
		// argument rather than pasted into the text.
		selection = selection + "trash=" + MessageCenterConstant.MESSAGE_NORMAL 
				+ " AND peername=? AND round(timestamp/86400000)="
				+ Long.toString(timeStamp / 86400000L);
		resolver.delete(rpmms.Im.CONTENT_URI, selection, new String[] { String.valueOf(senderName) });
	}

	@Override
	void onMessageItemDeleteALLClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		selection = selection + "trash=" + MessageCenterConstant.MESSAGE_NORMAL;
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
		// requery refreshes whichever cursor currently backs the list, unread or all.
		mCursor.requery();
	}

	@Override
	void onMessageItemDeleteWeekClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Deletes normal messages whose day index is below today's index minus NUMBER_DAYS_WEEK.
		// With today at day T, day T minus NUMBER_DAYS_WEEK is kept and every earlier day is
		// deleted.
		selection = selection + "trash=" + MessageCenterConstant.MESSAGE_NORMAL
				+ " AND  ( round(timestamp/86400000)  ) "
				+ " <  ( round(" + System.currentTimeMillis() / 86400000L + ") - "
				+ Integer.toString(MessageCenterConstant.NUMBER_DAYS_WEEK) + " ) ";
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	@Override
	void onMessageItemDeleteMonthClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Same cutoff as the week case, but with NUMBER_DAYS_MONTH days subtracted from today's
		// day index.
		selection = selection + "trash=" + MessageCenterConstant.MESSAGE_NORMAL
				+ " AND  ( round(timestamp/86400000)   ) "
				+ "<  ( round("
				+ System.currentTimeMillis()
				/ 86400000L + ") - "
				+ MessageCenterConstant.NUMBER_DAYS_MONTH + " ) ";
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	/**
	 * Call back while item clicked, you can implement your own actions by derived from
	 * MessageCenterSessionActivity. <br>
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item at a position is the cursor moved to that row, so its title and time
		// give the peer and day of the group to open.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		
		MessageCenterListHistoryActivityEx.actionIntentFromHistorySession(
				this,
				cursor.getString(mCursorAdapter.mTitleColumnsIndex),
				cursor.getLong(mCursorAdapter.mTimeColumnsIndex));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The list type is set before super.onCreate so it is already in place while the base
		// class sets up the screen.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.ESessionHistory;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Create context menu.<br>
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// add menu item.
		if( mFlagUnread == true){
			// The toggle is labelled with the mode it switches to: in unread mode it offers all,
			// otherwise it offers unread.
			menu.add(0, MENU_UNREAD_ONLY, 0, R.string.menu_message_center_all);
		}else {
			menu.add(0, MENU_UNREAD_ONLY, 0, R.string.menu_message_center_unread);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * When context menu item selected.<br>
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both menus use MENU_UNREAD_ONLY, so the context toggle and the option toggle run the
		// same handler; every item still reaches the base class afterwards.
		case MENU_UNREAD_ONLY: {
			onMenuItemUnreadOnly();
			break;
		}
		}
		return super.onContextItemSelected(item);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The item is added with the unread label; onPrepareOptionsMenu corrects its title and
		// icon before each showing.
		menu.add(0, MENU_UNREAD_ONLY, 0, R.string.menu_message_center_unread);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When option menu item selected.<br>
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_UNREAD_ONLY: {
			onMenuItemUnreadOnly();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Option menu item call back while user select display unread only.<br>
	 */
	void onMenuItemUnreadOnly() {
		
		// The mode is switched first and the flag flipped afterwards, so once this returns the
		// flag names the query now backing the list.
		if (mFlagUnread == true) {
			change2AllMode();
			mFlagUnread = false;
		} else{
			// change to unread mode
			chang2UnreadMode();
			mFlagUnread = true;
		}
	}
	
	/**
	 * Updates the unread/all menu item to the current mode. <br>
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if( mFlagUnread == true){
			// findItem relies on onCreateOptionsMenu having added MENU_UNREAD_ONLY to this menu.
			MenuItem item = menu.findItem(MENU_UNREAD_ONLY);
			item.setTitle(R.string.menu_message_center_all).setIcon(R.drawable.ic_menu_display_all);
		}else {
			MenuItem item = menu.findItem(MENU_UNREAD_ONLY);
			item.setTitle(R.string.menu_message_center_unread).setIcon(R.drawable.i_menu_display_unread);
		}

		return super.onPrepareOptionsMenu(menu);
		
	}

	/**
	 * Queries the history sessions grouped by peer name and day. <br>
	 */
	@Override
	Cursor getListDataCursor() {
		
		// select all
		String selection2 = "";

		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection2 = "sessionid = '" + accountNumber + "' AND ";
		}

		// Only the trash state filters here, so read and unread messages are grouped together,
		// using the same grouping URI as chang2UnreadMode.
		selection2 = selection2 + "trash=?";
		String[] selectArg2 = { Integer.toString(MessageCenterConstant.MESSAGE_NORMAL) };
		
		String orderBy = "timestamp DESC";

		Uri.Builder uriBuilder = rpmms.Im.CONTENT_URI_GROUP.buildUpon();
		uriBuilder.appendPath("peername");
		uriBuilder.appendPath("round(timestamp/86400000)");
				
		return managedQuery(uriBuilder.build(), MessageCenterCustomAdapter.PROJECTION_SESSION_HISTORY_ALL,
				selection2, selectArg2, orderBy);
	}

}
