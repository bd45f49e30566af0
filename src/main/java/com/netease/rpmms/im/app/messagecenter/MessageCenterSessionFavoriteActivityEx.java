/*
 * Favorites list that shows the current account's rows whose trash column equals MESSAGE_FAVORITE,
 * newest first. It supplies the base class's delete hooks as provider deletes filtered on the same
 * account and favorite state. It adds a cancel-favorite action that sets trash back to
 * MESSAGE_NORMAL, either for the selected rows or for one chosen row. Tapping a row opens it in
 * MessageCenterItemActivity. When no account number is returned, the sessionid clause is left out
 * and the filters rely on trash alone.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import java.util.Set;

public class MessageCenterSessionFavoriteActivityEx extends MessageCenterSessionActivity {
	private static final int MENU_CANCEL_FAVORITE = 11;

	/**
	 * Matches on timestamp, not id, so every favorite in this session sharing that timestamp is
	 * deleted together; a null or closed cursor does nothing.
	 */
	void deleteItemById(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			String me = AccountConfigEx.getAccountNumber(this);
			String selection = "";
			if (me != null) {
				// The trailing AND joins the trash clause appended next; when me is null, the
				// selection starts at trash instead.
				selection = "sessionid" + " = '" + me + "'" + " AND ";
			}

			selection = selection + "trash" + " = " + Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE)
					+ " AND " + "timestamp" + " = "
					+ Long.toString(cursor.getLong(mCursorAdapter.mTimeColumnsIndex));
			getContentResolver().delete(rpmms.Im.CONTENT_URI, selection, null);
		}
	}

	/**
	 * Uses the same timestamp match as deleteItemById, but updates trash to MESSAGE_NORMAL, which
	 * takes the row out of this list's query.
	 */
	void cancelFavoriteById(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			String me = AccountConfigEx.getAccountNumber(this);
			String selection = "";
			if (me != null) {
				selection = "sessionid" + " = '" + me + "'" + " AND ";
			}

			selection = selection + "trash" + " = " + Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE)
					+ " AND " + "timestamp" + " = "
					+ Long.toString(cursor.getLong(mCursorAdapter.mTimeColumnsIndex));
			ContentValues values = new ContentValues();
			values.put("trash", Integer.valueOf(MessageCenterConstant.MESSAGE_NORMAL));
			getContentResolver().update(rpmms.Im.CONTENT_URI, values, selection, null);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which reads it to build the adapter and the title.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.ESessionFavorite;
		super.onCreate(savedInstanceState);
	}

	Cursor getListDataCursor() {
		String me = AccountConfigEx.getAccountNumber(this);
		String selection = "";
		if (me != null) {
			selection = "sessionid" + " = '" + me + "'" + " AND ";
		}
		// The favorite value is bound here as a selection argument, while the delete and update
		// methods inline it in the string.
		selection = selection + "trash" + "=?";
		String[] selectionArgs = new String[] { Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE), };

		return managedQuery(rpmms.Im.CONTENT_URI, MessageCenterCustomAdapter.PROJECTION_FAVORITE, selection,
				selectionArgs, "timestamp DESC");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CANCEL_FAVORITE, 0, R.string.menu_message_center_cancel_favorite).setIcon(
				R.drawable.ic_menu_record_delete);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		// Cancel-favorite is offered only while something is selected.
		if (mCursorAdapter.selectSize() > 0) {
			menu.findItem(MENU_CANCEL_FAVORITE).setVisible(true);
		} else {
			menu.findItem(MENU_CANCEL_FAVORITE).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menu) {
		switch (menu.getItemId()) {
		case MENU_CANCEL_FAVORITE:
			// No focused row gives -1, which routes to the selection branch of
			// onMenuItemCancelFavoriteClicked.
			onMenuItemCancelFavoriteClicked(mListview.getSelectedItemPosition());
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(menu);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_CANCEL_FAVORITE, 0, R.string.menu_message_center_cancel_favorite);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_CANCEL_FAVORITE:
			onMenuItemCancelFavoriteClicked(minfo.position);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	void onMenuItemCancelFavoriteClicked(int position) {
		// Same position/selection rule as the base delete. With a selection, it walks the list
		// cursor and cancels each row whose id is selected. It then clears the selection and
		// requeries, so the cancelled rows leave the list.
		if (position != -1 || (position == -1 && mCursorAdapter.selectSize() > 0)) {
			if (mCursorAdapter.selectSize() > 0) {
				Set<Long> set = mCursorAdapter.selectItems();
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					if (set.contains(mCursor.getLong(mCursorAdapter.mIDColumnsIndex))) {
						cancelFavoriteById(mCursor);
					}
					mCursor.moveToNext();
				}

			} else {
				Cursor cursor = (Cursor) mListview.getItemAtPosition(position);
				cancelFavoriteById(cursor);
			}
			mCursorAdapter.clearSelect();
			mCursor.requery();
		}
	}

	void onMessageItemDeleteALLClicked() {
		String me = AccountConfigEx.getAccountNumber(this);
		String selection = "";
		if (me != null) {
			selection = "sessionid" + " = '" + me + "'" + " AND ";
		}
		// Removes every favorite for the account in one provider call, with no progress dialog.
		selection = selection + "trash" + " = " + Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE);
		getContentResolver().delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	void onMessageItemDeleteWeekClicked() {
		String me = AccountConfigEx.getAccountNumber(this);
		String selection = "";
		if (me != null) {
			selection = "sessionid" + " = '" + me + "'" + " AND ";
		}

		long currentTime = System.currentTimeMillis();
		// Converts now to whole days since the epoch; in SQL, the timestamp is divided by the same
		// 86400000 ms per day. Example: with today at day 20000 and a limit of 7, a row at day
		// 19992 is deleted and one at day 19993 is kept.
		currentTime = currentTime / (1000 * 60 * 60 * 24);
		selection = selection + "trash" + " = " + Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE) + " AND "
				+ "round(" + "timestamp" + "/" + 86400000 + " ) < " + currentTime + " - "
				+ MessageCenterConstant.NUMBER_DAYS_WEEK;

		getContentResolver().delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	void onMessageItemDeleteMonthClicked() {
		String me = AccountConfigEx.getAccountNumber(this);
		String selection = "";
		if (me != null) {
			selection = "sessionid" + " = '" + me + "'" + " AND ";
		}

		long currentTime = System.currentTimeMillis();
		currentTime = currentTime / (1000 * 60 * 60 * 24);
		// Same day arithmetic as the week delete, with NUMBER_DAYS_MONTH as the cutoff.
		selection = selection + "trash" + " = " + Integer.toString(MessageCenterConstant.MESSAGE_FAVORITE) + " AND "
				+ "round(" + "timestamp" + "/" + 86400000 + " ) < " + currentTime + " - "
				+ MessageCenterConstant.NUMBER_DAYS_MONTH;
		getContentResolver().delete(rpmms.Im.CONTENT_URI, selection, null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		String partener = null;
		// The partner comes from the sender column when the adapter has one, and otherwise from
		// the receiver column; -1 marks an absent column, and if both are absent the partner stays
		// null.
		if (mCursorAdapter.mSenderColumnsIndex != -1) {
			partener = cursor.getString(mCursorAdapter.mSenderColumnsIndex);
		} else if (mCursorAdapter.mReceiverColumnsIndex != -1) {
			partener = cursor.getString(mCursorAdapter.mReceiverColumnsIndex);
		}
		MessageCenterItemActivity.actionFromFavoriteSession(this, partener, cursor
				.getString(mCursorAdapter.mContentColumnsIndex), cursor
				.getLong(mCursorAdapter.mTimeColumnsIndex), cursor.getLong(mCursorAdapter.mIDColumnsIndex), cursor
				.getString(mCursorAdapter.mPeerNumberColumnsIndex));
	}
}
