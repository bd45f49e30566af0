/*
 * Lists the account's system messages (trash state MESSAGE_SYSTEM) one row per message, newest
 * first, with no grouping. Messages can be deleted one at a time, all together or by age. Each
 * handler adds a session filter when an account number is known, then deletes through the plain
 * content URI. Tapping a row opens the single-message view with its title, content, time, id and
 * peer number.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;

/**
 * Message center session system list view.<br>
 */
public class MessageCenterSessionSystemActivityEx extends MessageCenterSessionActivity {

	
	@Override
	void deleteItemById(Cursor mPopupCursor) {
		if (mPopupCursor == null || mPopupCursor.isClosed()) {return;}
		long timeStamp = mPopupCursor.getLong(mCursorAdapter.mTimeColumnsIndex);
		ContentResolver resolver = getContentResolver();

		String selection = "";

		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// A message is picked by its exact timestamp rather than by peer and day, because this
		// list is not grouped; the trash state is compared as a quoted string. All system rows of
		// the account sharing that exact timestamp are removed.
		selection = selection + "trash ='"
				+ Integer.toString(MessageCenterConstant.MESSAGE_SYSTEM) + "' AND " 
				+ "timestamp = " + Long.toString(timeStamp);
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	@Override
	void onMessageItemDeleteALLClicked() {
		String selection = "";
		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		// Clears every system message of the account, or of all sessions when no account number is
		// known.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_SYSTEM);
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

		// Rows whose day index is below today's index minus NUMBER_DAYS_WEEK are deleted. With
		// today at day T, day T minus NUMBER_DAYS_WEEK survives and earlier days go.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_SYSTEM)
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

		// As in the week case, with NUMBER_DAYS_MONTH days as the window.
		selection = selection + "trash =  "
				+ Integer.toString(MessageCenterConstant.MESSAGE_SYSTEM)
				+ " AND" + " round(timestamp"
				+ "/86400000) < " + System.currentTimeMillis() / 86400000L
				+ " - " + MessageCenterConstant.NUMBER_DAYS_MONTH;
		ContentResolver resolver = getContentResolver();
		resolver.delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate so the base setup sees the system list type.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.ESessionSystem;
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Call back while item clicked, you can implement your own actions by derived from
	 * MessageCenterSessionActivity. <br>
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cursor at the clicked row supplies all five values, so PROJECTION_SYSTEM has to
		// include the title, content, time, id and peer number columns the adapter indexes.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		
		/* MessageCenterItemActivity */
		MessageCenterItemActivity.actionFromSystemSession(
				this,
				cursor.getString(mCursorAdapter.mTitleColumnsIndex),
				cursor.getString(mCursorAdapter.mContentColumnsIndex),
				cursor.getLong(mCursorAdapter.mTimeColumnsIndex),
				cursor.getLong(mCursorAdapter.mIDColumnsIndex),
				cursor.getString(mCursorAdapter.mPeerNumberColumnsIndex));
	}

	@Override
	Cursor getListDataCursor() {
		
		// select all
		String selection = "";

		String accountNumber = AccountConfigEx.getAccountNumber(this);
		if (null != accountNumber) {
			selection = "sessionid = '" + accountNumber + "' AND ";
		}

		selection = selection + "trash=?";
		String[] selectArg = { Integer.toString(MessageCenterConstant.MESSAGE_SYSTEM) };
		
		String orderBy = "timestamp DESC";
				
		// Queries the plain content URI rather than the group URI, so each message stays its own
		// row.
		return managedQuery(rpmms.Im.CONTENT_URI, MessageCenterCustomAdapter.PROJECTION_SYSTEM,
				selection, selectArg, orderBy);
	}
}
