/*
 * Lists the account's rubbish messages (trash state MESSAGE_RUBBLISH) grouped into one row per
 * peer name and day. The user can delete them by group, all at once or by age, or mark them all
 * read. getListDataCursor builds the grouped query by passing the peer name and the day index
 * round(timestamp/86400000) as path segments on the group URI. Each handler builds its own
 * selection, limited to the account's session when an account number is available, and acts on the
 * plain content URI. Opening a group hands its peer name and time to the history list activity.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentResolver;
import android.content.ContentValues;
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
 * Message center session rubblish list view.<br>
 */
public class MessageCenterSessionRubblishActivityEx extends
		MessageCenterSessionActivity {

	/**
	 * The identity of menu item in option menu.
	 */
	private static final int MENU_SET_READ_ALL_ = 11;

	@Override
	void deleteItemById(Cursor mPopupCursor) {
		// A closed or missing popup cursor means there is no selected row to act on, so nothing is
		// deleted.
		if (mPopupCursor == null || mPopupCursor.isClosed()) {return;}
		long timeStamp = mPopupCursor.getLong(mCursorAdapter.mTimeColumnsIndex);
		ContentResolver resolver = getContentResolver();

		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// A group is matched by peer name, which is bound as an argument, and by the day index
		// computed in Java. A row with time 259300000 belongs to day 3, so every rubbish message
		// from that peer on day 3 is removed.
		selection = selection + "trash = "
				+ MessageCenterConstant.MESSAGE_RUBBLISH + " AND "
				+ "peername =?"
				+ " AND round(timestamp/86400000)=" + Long.toString(timeStamp / 86400000L);

		resolver.delete(rpmms.Im.CONTENT_URI, selection,
				new String[] { String.valueOf(mPopupCursor.getString(mCursorAdapter.mTitleColumnsIndex)) });
	}

	@Override
	void onMessageItemDeleteALLClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Every rubbish row of the account is removed; with no account number, rubbish rows of all
		// sessions match.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_RUBBLISH);
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	/**
	 * Calling back while week menu item clicked. <br>
	 */
	void onMessageItemDeleteWeekClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Rows whose day index is below today's index minus NUMBER_DAYS_WEEK are deleted; today's
		// index is fixed in Java when the string is built.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_RUBBLISH)
				+ " AND" + " round(timestamp"
				+ "/86400000) < " + System.currentTimeMillis() / 86400000L
				+ " - " + MessageCenterConstant.NUMBER_DAYS_WEEK;
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	/**
	 * Calling back while month menu item clicked. <br>
	 */
	void onMessageItemDeleteMonthClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Same test as the week case, with NUMBER_DAYS_MONTH as the window.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_RUBBLISH)
				+ " AND" + " round(timestamp"
				+ "/86400000) < " + System.currentTimeMillis() / 86400000L
				+ " - " + MessageCenterConstant.NUMBER_DAYS_MONTH;
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class sees the rubbish list type while it sets up.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.ESessionRubblish;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Call back while item clicked, you can implement your own actions by derived from
	 * MessageCenterSessionActivity. <br>
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is the cursor at the clicked row; its title and time give the peer and
		// day passed to the history list's rubbish entry point.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		
		MessageCenterListHistoryActivityEx.actionIntentFromRubblishSession(
				this,
				cursor.getString(mCursorAdapter.mTitleColumnsIndex),
				cursor.getLong(mCursorAdapter.mTimeColumnsIndex));
	}

	/**
	 * Create context menu.<br>
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No extra items are added; the context menu comes entirely from the base class.
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * When context menu item selected.<br>
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Create option menu.<br>
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// The mark-all-read item is added before the base class adds its own option items.
		MenuItem item = menu.add(0, MENU_SET_READ_ALL_, 0,
				R.string.menu_message_center_set_read_all);
		item.setIcon(R.drawable.ic_menu_mark_readall);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When option menu item selected.<br>
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SET_READ_ALL_: {
			onMenuItemSetReadAllClicked();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Option menu item call back while user select set read all.<br>
	 */
	void onMenuItemSetReadAllClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Sets read to MESSAGE_STATUS_READ on every rubbish row of the account, whether already
		// read or not, and leaves rows in other trash states untouched.
		selection = selection + "trash = "
				+ Integer.toString(MessageCenterConstant.MESSAGE_RUBBLISH);
		ContentValues values = new ContentValues();
		values.put("read",
				Integer.valueOf(MessageCenterConstant.MESSAGE_STATUS_READ));
		ContentResolver resolver = getContentResolver();
		resolver.update(rpmms.Im.CONTENT_URI, values, selection,
				null);
	}

	@Override
	Cursor getListDataCursor() {
		
		// select all
		String selection = "";

		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// The trash state is bound as an argument, and the grouped URI collapses rows to one per
		// peer and day, newest first.
		selection = selection + "trash=?";
		String[] selectArg = { Integer.toString(MessageCenterConstant.MESSAGE_RUBBLISH) };
		
		String orderBy = "timestamp DESC";

		Uri.Builder uriBuilder = rpmms.Im.CONTENT_URI_GROUP.buildUpon();
		uriBuilder.appendPath("peername");
		uriBuilder.appendPath("round(timestamp/86400000)");


		return managedQuery(uriBuilder.build(), MessageCenterCustomAdapter.PROJECTION_RUBBLIST,
				selection, selectArg, orderBy);
	}
}
