/*
 * Base screen for a message-center list, where a subclass sets mType, supplies the cursor, and
 * implements the delete hooks. This class wires up the list, the options and context menus, the
 * selection bottom bar and the no-data note. Every delete action first shows a confirmation
 * dialog, and its OK button posts a message to ListHandler, which calls the matching hook on the
 * UI thread. Deleting a multi-selection shows a progress dialog sized to the selection and starts
 * DeleteThread. That thread posts one MSG_ITEM per item and then MSG_DIALOG_DIEMISS, which closes
 * the dialog and clears the selection. A content observer on the cursor re-runs onItemChange, so
 * the list and the no-data note swap as rows appear or vanish.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.ManagerWakeLocker.ThreadEx;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms16.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Passes itself to the adapter as the selection observer in onCreate, so selectChanged can keep
 * the bottom bar in step with the selection.
 */
public abstract class MessageCenterSessionActivity extends ActivityEx implements AdapterView.OnItemClickListener,
		MessageCenterCursorAdapter.MessageSelectObserver {
	protected static final int MENU_SELECT = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DISSELECT_ALL = Menu.FIRST + 2;
	/**
	 * Group ids rather than item ids: onPrepareOptionsMenu shows or hides the whole select and
	 * batch-delete groups through them.
	 */
	protected static final int MENU_GROUP_SELECT = 0x1;
	protected static final int MENU_GROUP_DELETE = 0x2;
	protected static final int MENU_DELETE_ITEM = Menu.FIRST + 3;
	protected static final int MENU_DELETE_WEEK = Menu.FIRST + 4;
	protected static final int MENU_DELETE_MONTH = Menu.FIRST + 5;
	protected static final int MENU_DELETE_ALL = Menu.FIRST + 6;
	protected static final int MENU_DELETE = Menu.FIRST + 7;

	/**
	 * Must be set by the subclass before calling super.onCreate, because the adapter constructor
	 * and setCustomTitle both read it there.
	 */
	public MessageCenterCustomAdapter.TCursorAdapterType mType;
	protected MessageCenterCursorAdapter mCursorAdapter;
	protected Cursor mCursor;
	protected ListView mListview;
	private ProgressDialog mProgressDialog = null;
	private View mBottomBar;
	/**
	 * Created while the activity is built, so it runs on the UI thread's looper; DeleteThread's
	 * messages are handled there rather than on the worker.
	 */
	private ListHandler mHandler = new ListHandler();
	private View mNoDataNoteView;

	static final int MSG_DELETE_IMTE = 100;
	static final int MSG_DIALOG_DIEMISS = 101;
	static final int MSG_ITEM = 102;
	static final int MSG_CLEAR_SELECt = 103;
	static final int MSG_DELTE_WEEK = 104;
	static final int MSG_DELTE_MONTH = 105;
	static final int MSG_DELTE_ALL = 106;
	static final int MSG_DELTE_ITEM_MENU = 107;

	/**
	 * Turns queued message codes into calls on the UI thread. Confirmation dialogs and
	 * DeleteThread both reach the activity only through this handler.
	 */
	private class ListHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_IMTE:
				onMessageDeleteItem();
				break;
			case MSG_DIALOG_DIEMISS:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Messages from DeleteThread queue in order, so this runs after every MSG_ITEM
				// step; the selection is cleared only once the whole loop is done.
				mCursorAdapter.clearSelect();
				break;
			case MSG_ITEM:
				onDeleteMessageById();
				break;
			case MSG_DELTE_WEEK:
				onMessageItemDeleteWeekClicked();
				break;
			case MSG_DELTE_MONTH:
				onMessageItemDeleteMonthClicked();
				break;
			case MSG_DELTE_ALL:
				onMessageItemDeleteALLClicked();
				break;
			case MSG_DELTE_ITEM_MENU:
				onMessageItemDeleteItemClicked(msg.arg1);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Built with mHandler, so onChange and onItemChange run on the UI thread even when the
	 * provider change comes from elsewhere.
	 */
	private class ListContentObserver extends ContentObserver {
		public ListContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			onItemChange();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center_activity_session);
		mBottomBar = findViewById(R.id.message_center_session_select);
		findViewById(R.id.message_center_session_disselect_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuItemDisSelectALLClicked();
			}
		});
		findViewById(R.id.message_center_session_select_all).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMenuItemSelectALLClicked();
			}
		});
		findViewById(R.id.message_center_session_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMenuItemDeleteItemClicked(-1);
			}
		});
		// Subclass hook; mType is already set here, and the adapter is built on this same cursor,
		// whose column indexes later code reads.
		mCursor = getListDataCursor();
		mCursorAdapter = new MessageCenterCursorAdapter(this, mCursor, mType, 0, this);
		mListview = (ListView) findViewById(R.id.message_list_session);
		mListview.setAdapter(mCursorAdapter);
		registerForContextMenu(mListview);
		mListview.setOnItemClickListener(this);

		setCustomTitle();
		mListview.setEmptyView(findViewById(android.R.id.empty));

		// Ties provider changes to onItemChange, so the empty-state view updates without a resume.
		mCursor.registerContentObserver(new ListContentObserver(mHandler));

		mNoDataNoteView = findViewById(R.id.message_center_session_nodata_note);
		// Sets the bar's starting visibility from the adapter's current selection size.
		showBottomBar();
	}

	abstract Cursor getListDataCursor();

	protected void onResume() {
		super.onResume();

		// Checked again on each resume, because rows may have changed while the screen was hidden.
		onItemChange();
	}

	void onItemChange() {
		// A null cursor counts as empty: the list hides and the no-data note shows.
		if (mCursor != null && mCursor.getCount() > 0) {
			mListview.setVisibility(View.VISIBLE);
			mNoDataNoteView.setVisibility(View.GONE);

		} else {
			mListview.setVisibility(View.GONE);
			mNoDataNoteView.setVisibility(View.VISIBLE);
		}
	}

	protected void onRestart() {
		super.onRestart();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu selectSubMenu = menu.addSubMenu(MENU_GROUP_SELECT, MENU_SELECT, 0, R.string.menu_message_center_select);
		selectSubMenu.setIcon(R.drawable.ic_menu_select);
		selectSubMenu.add(MENU_GROUP_SELECT, MENU_DISSELECT_ALL, 0, R.string.menu_message_center_disselect_all);
		selectSubMenu.add(MENU_GROUP_SELECT, MENU_SELECT_ALL, 0, R.string.menu_message_center_select_all);

		SubMenu deleteSubMenu = menu.addSubMenu(MENU_GROUP_DELETE, Menu.NONE, 1,
				R.string.menu_message_center_delete_batch);
		deleteSubMenu.setIcon(R.drawable.ic_menu_delete);
		deleteSubMenu.add(MENU_GROUP_DELETE, MENU_DELETE_WEEK, 0, R.string.menu_message_center_delete_week);
		deleteSubMenu.add(MENU_GROUP_DELETE, MENU_DELETE_MONTH, 0, R.string.menu_message_center_delete_month);
		deleteSubMenu.add(MENU_GROUP_DELETE, MENU_DELETE_ALL, 0, R.string.menu_message_center_delete_all);

		// Group id -1 keeps this item out of both groups, so setGroupVisible never touches it; it
		// starts hidden and only onPrepareOptionsMenu shows it.
		menu.add(-1, MENU_DELETE, 0, R.string.menu_message_center_delete).setIcon(R.drawable.ic_menu_delete)
				.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The selection check runs last; with nothing selected it shows the batch delete group only
	 * when the list has rows.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mCursor.getCount() <= 0) {
			menu.setGroupVisible(MENU_GROUP_DELETE, false);
			menu.findItem(MENU_DELETE).setVisible(false);
			menu.setGroupVisible(MENU_GROUP_SELECT, false);
		} else {

			menu.setGroupVisible(MENU_GROUP_DELETE, true);
			menu.setGroupVisible(MENU_GROUP_SELECT, true);
		}

		// Example: with 5 rows and 2 selected, the select group and MENU_DELETE show and the batch
		// group hides; with 0 rows, everything stays hidden.
		if (mCursorAdapter.selectSize() > 0) {
			menu.setGroupVisible(MENU_GROUP_DELETE, false);
			menu.findItem(MENU_DELETE).setVisible(true);
		} else {
			menu.setGroupVisible(MENU_GROUP_DELETE, mCursor.getCount() > 0);
			menu.findItem(MENU_DELETE).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menu) {
		switch (menu.getItemId()) {
		case MENU_SELECT_ALL:
			onMenuItemSelectALLClicked();
			break;
		case MENU_DISSELECT_ALL:
			onMenuItemDisSelectALLClicked();
			break;
		case MENU_DELETE_WEEK:
			onMenuItemDeleteWeekClicked();
			break;
		case MENU_DELETE_MONTH:
			onMenuItemDeleteMonthClicked();
			break;
		case MENU_DELETE_ALL:
			onMenuItemDeleteAllClicked();
			break;
		case MENU_DELETE:
			if (mCursorAdapter.selectSize() > 0) {
				// getSelectedItemPosition is -1 when no row has focus, which
				// onMessageItemDeleteItemClicked treats as "delete the selection"; returns false
				// without calling super.
				onMenuItemDeleteItemClicked(mListview.getSelectedItemPosition());
				return false;
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(menu);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(MENU_GROUP_DELETE, MENU_DELETE_ITEM, 0, R.string.menu_message_center_delete);
		menu.add(MENU_GROUP_DELETE, MENU_DELETE_WEEK, 0, R.string.menu_message_center_delete_week);
		menu.add(MENU_GROUP_DELETE, MENU_DELETE_MONTH, 0, R.string.menu_message_center_delete_month);
		menu.add(MENU_GROUP_DELETE, MENU_DELETE_ALL, 0, R.string.menu_message_center_delete_all);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Read only for MENU_DELETE_ITEM, which needs the long-pressed row's position.
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_SELECT_ALL:
			onMenuItemSelectALLClicked();
			break;
		case MENU_DISSELECT_ALL:
			onMenuItemDisSelectALLClicked();
			break;
		case MENU_DELETE_ITEM:
			onMenuItemDeleteItemClicked(minfo.position);
			break;
		case MENU_DELETE_WEEK:
			onMenuItemDeleteWeekClicked();
			break;
		case MENU_DELETE_MONTH:
			onMenuItemDeleteMonthClicked();
			break;
		case MENU_DELETE_ALL:
			onMenuItemDeleteAllClicked();
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Confirms first; on OK, posts MSG_DELTE_ALL so the subclass delete runs from the handler.
	 */
	void onMenuItemDeleteAllClicked() {
		createDeleteDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				msg.what = MSG_DELTE_ALL;
				customMessage(msg, false);
			}
		}).show();
	}

	public void selectChanged() {
		showBottomBar();
	}

	/**
	 * Changes visibility and plays an animation only when the state really flips, so repeated
	 * selection callbacks don't replay it. The null-adapter branch also guards mBottomBar, which
	 * the other two branches assume is set.
	 */
	void showBottomBar() {
		if (mCursorAdapter == null) {
			if (mBottomBar != null && mBottomBar.getVisibility() != View.GONE) {
				mBottomBar.setVisibility(View.GONE);
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
			}
		} else if (mCursorAdapter.selectSize() > 0) {
			if (mBottomBar.getVisibility() != View.VISIBLE) {
				mBottomBar.setVisibility(View.VISIBLE);
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
			}
		} else {
			if (mBottomBar.getVisibility() != View.GONE) {
				mBottomBar.setVisibility(View.GONE);
				mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
			}
		}
	}

	/**
	 * A position of -1 (from the bottom bar's delete button) means "the current selection"; the
	 * position is carried to the handler in arg1.
	 */
	void onMenuItemDeleteItemClicked(final int position) {
		createDeleteDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				msg.what = MSG_DELTE_ITEM_MENU;
				msg.arg1 = position;
				customMessage(msg, false);
			}
		}).show();
	}

	abstract void onMessageItemDeleteMonthClicked();

	abstract void onMessageItemDeleteWeekClicked();

	void onMenuItemDeleteMonthClicked() {
		createDeleteDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				msg.what = MSG_DELTE_MONTH;
				customMessage(msg, false);
			}
		}).show();
	}

	void onMenuItemDeleteWeekClicked() {
		createDeleteDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Message msg = Message.obtain();
				msg.what = MSG_DELTE_WEEK;
				customMessage(msg, false);
			}
		}).show();
	}

	void onMenuItemDisSelectALLClicked() {
		// The requery makes the list rebind, so rows redraw without their selection marks.
		mCursorAdapter.clearSelect();
		mCursor.requery();
	}

	void onMenuItemSelectALLClicked() {
		// Walks every row and maps each row id to 1, then hands the whole map to the adapter; an
		// empty cursor yields an empty map.
		Map<Long, Integer> selectItems = new HashMap<Long, Integer>();
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			selectItems.put(mCursor.getLong(mCursorAdapter.mIDColumnsIndex), 1);
			mCursor.moveToNext();
		}
		mCursorAdapter.selectAll(selectItems);
		mCursor.requery();
	}

	abstract void onMessageItemDeleteALLClicked();

	void setCustomTitle() {
		String app_title = getString(R.string.main_interface_label);
		String title = null;

		// Types not listed keep the activity's default title, because title stays null.
		switch (mType) {
		case ESessionFavorite:
			title = getString(R.string.view_message_center_favorite);
			break;
		case ESessionHistory:
			title = getString(R.string.view_message_center_history);
			break;
		case ESessionRubblish:
			title = getString(R.string.view_message_center_rubblish);
			break;
		case ESessionSystem:
			title = getString(R.string.view_message_center_system);
			break;
		case ESessionUnread:
			title = getString(R.string.view_message_center_unread);
			break;
		default:
			break;
		}

		if (title != null) {
			setTitle(app_title + " - " + title);
		}
	}

	AlertDialog createDeleteDialog(DialogInterface.OnClickListener oklistener) {
		AlertDialog dialog = null;
		dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.account_activity_alertdialog_title);
		dialog.setMessage(getString(R.string.delete_mail_ornot));
		dialog.setButton(getString(R.string.ok), oklistener);
		// The No button only closes the dialog; nothing is posted.
		dialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		return dialog;
	}

	ProgressDialog createProcessDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.delete));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so it stays up until MSG_DIALOG_DIEMISS arrives from DeleteThread.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * With delay true, the message is posted 10 ms later; every caller here passes false.
	 */
	void customMessage(Message msg, boolean delay) {
		if (delay) {
			mHandler.sendMessageDelayed(msg, 1 * 10);
		} else {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * For each selected id, re-reads that row by id with the list cursor's column names and passes
	 * it to deleteItemById. It posts MSG_ITEM after every id, even when the row is not found, so
	 * the bar still reaches its max of selectSize().
	 */
	class DeleteThread extends ThreadEx {
		@Override
		public void runWithWakeLocker() {
			Set<Long> set = mCursorAdapter.selectItems();
			for (long itemId : set) {
				Message msg = Message.obtain();
				msg.what = MSG_ITEM;

				/* query item id */
				Cursor c = getContentResolver().query(ContentUris.withAppendedId(rpmms.Im.CONTENT_URI, itemId),
						mCursor.getColumnNames(), null, null, null);
				if (c != null && c.moveToFirst()) {
					deleteItemById(c);
				}
				if (c != null) {
					c.close();
				}
				customMessage(msg, false);
				try {
					// A 5 ms pause between items spaces out the progress updates; an interrupt is
					// only printed and the loop goes on.
					ThreadEx.sleep(1 * 5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Posted after the loop, so it lands behind all MSG_ITEM steps.
			Message msg = Message.obtain();
			msg.what = MSG_DIALOG_DIEMISS;
			customMessage(msg, false);
		}
	}

	/**
	 * No-op if there is no progress dialog or it is no longer showing, as when a stray MSG_ITEM
	 * arrives after dismissal.
	 */
	void onDeleteMessageById() {
		if (mProgressDialog == null) {
			return;
		}

		if (mProgressDialog.isShowing()) {
			mProgressDialog.incrementProgressBy(1);
		}
	}

	void onMessageItemDeleteItemClicked(int position) {
		// A position of -1 with nothing selected does nothing. Any selection wins over the
		// position and goes through the progress path. Otherwise the single row is deleted right
		// here on the UI thread; for example, position 3 with 0 selected deletes row 3.
		if (position != -1 || (position == -1 && mCursorAdapter.selectSize() > 0)) {
			if (mCursorAdapter.selectSize() > 0) {
				Message msg = Message.obtain();
				msg.what = MSG_DELETE_IMTE;
				customMessage(msg, false);
			} else {
				Cursor cursor = (Cursor) mListview.getItemAtPosition(position);
				deleteItemById(cursor);
			}
		}
	}

	void onMessageDeleteItem() {
		// Drops any earlier progress dialog, so only one is tracked at a time.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialog = createProcessDialog();
		// One step per selected id, matching DeleteThread's one MSG_ITEM per id.
		mProgressDialog.setMax(mCursorAdapter.selectSize());
		mProgressDialog.show();
		/* delete the selected items on a worker thread */
		Thread thread = new DeleteThread();
		thread.start();
	}

	/**
	 * Gets a cursor positioned on one row: from the UI thread for a single delete, and from
	 * DeleteThread for a selection.
	 */
	abstract void deleteItemById(Cursor cursor);
}
