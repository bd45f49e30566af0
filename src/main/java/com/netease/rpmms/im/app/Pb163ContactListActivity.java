/*
 * Shows the current account's downloaded mail contacts as a searchable list with alphabetical
 * section headers, per-row check marks and a footer panel that appears while anything is checked.
 * Each search edit builds a new Contact163DB cursor and hands it to both the adapter and the
 * AlphabetIndexer. The checked-id list is shared by the row check marks, the select-all buttons
 * and the send-mail actions. The download menu item shows a progress dialog and starts a
 * Controller download. The Controller callback is registered only between onResume and onPause,
 * and it passes the result to the adapter's handler, which shows a toast and reloads the list on
 * the UI thread.
 */
package com.netease.rpmms.im.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.Contact163DB;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Pb163ContactListActivity extends ListActivityEx {
	private static final int MENU_CONTEXT_SEND_MAIL = Menu.FIRST;
	/**
	 * Holds -1 until onCreate reads the application's account id, so anything that queries,
	 * composes or downloads must run after onCreate.
	 */
	private long mAccountId = -1;

	private static final int MENU_OPTION_SEND_MAIL = Menu.FIRST + 10;
	private static final int MENU_OPTION_DOWNLOAD = Menu.FIRST + 11;

	/**
	 * Row ids from the cursor's "_id" column, boxed as Long, so contains and remove match by
	 * value; the order of the ids is the order in which they were checked.
	 */
	ArrayList<Long> mCheckedList = new ArrayList<Long>();
	private Cursor mCursor = null;
	private EditText mSearchEdit = null;

	private AlphabetIndexer mAlphaIndex;

	// For Controller
	private Controller mController = Controller.getInstance(getApplication());
	/**
	 * Added to the Controller in onResume and removed in onPause, so download results reach this
	 * screen only while it is in the foreground.
	 */
	private ControllerResults mControllerCallback = new ControllerResults();

	private View mMultiSelectPanel;
	private ProgressDialog mProgress;

	/**
	 * A null cursor counts as zero rows. With zero rows the list is hidden and the label picks its
	 * text from the search box: a filter such as "ab" with no matches shows search_no_match, while
	 * an empty box shows the download prompt.
	 */
	private void CheckShowPrompt(Cursor cursorTmp) {
		int nCount = 0;

		if (cursorTmp != null) {
			nCount = cursorTmp.getCount();
		}

		ListView list = getListView();
		TextView labelContactList = (TextView) findViewById(R.id.listprompt);

		if (nCount == 0) {
			list.setVisibility(View.GONE);
			labelContactList.setVisibility(View.VISIBLE);
			
			Editable text = null;
			if (mSearchEdit != null) {
				text = (Editable) mSearchEdit.getText();
			}			
			
			if (text != null && text.length() > 0) {
				labelContactList.setText(R.string.search_no_match);
			} else {
				labelContactList.setText(R.string.prompt_download_mail_contact);
			}
		} else {
			list.setVisibility(View.VISIBLE);
			labelContactList.setVisibility(View.GONE);
		}
	}

	/**
	 * The old cursor is released from activity management before it is closed, so the activity
	 * never tries to requery a closed cursor. The new cursor is only stored here; the caller must
	 * still pass it to SetViewCursor (or the adapter constructor) before the list shows it.
	 */
	private Cursor CreateCursor(String szFilter) {
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = Contact163DB.Get163Contact(this, szFilter, mAccountId);
		startManagingCursor(mCursor);

		CheckShowPrompt(mCursor);

		return mCursor;
	}

	/**
	 * Makes one "Name<address>" recipient for each email address of each checked contact, so a
	 * contact with two addresses adds two entries. A toast appears when nothing is checked or when
	 * no checked contact has an address.
	 */
	private void SendMail() {
		if (mCheckedList.size() > 0) {
			ArrayList<String> listUserAndAddress = new ArrayList<String>();
			for (int i = 0; i < mCheckedList.size(); i++) {
				Contact contact = Contact163DB.get163ContactByUId(this,
						mCheckedList.get(i));
				if (contact != null) {
					for (int x = 0; x < contact.getEmailAddress().size(); x++) {
						listUserAndAddress.add(contact.getName() + "<"
								+ ((Address) contact.getEmailAddress().get(x)).getFullName()
								+ ">");
					}
				}
			}

			if (listUserAndAddress.size() > 0) {
				MessageCompose.actionPrivateCompose(this, listUserAndAddress,
						null, mAccountId);
			} else {
				Toast.makeText(this, R.string.toast_no_select,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The buttons are looked up inside the footer panel, so this must run after mMultiSelectPanel
	 * is found in onCreate.
	 */
	private void SetMultiPanelAction() {
		if (mMultiSelectPanel != null) {
			mMultiSelectPanel.findViewById(R.id.btn_select_all)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Select-all walks the current, possibly filtered, cursor from its
							// first row and replaces the checked list with every visible _id; rows
							// hidden by the filter are dropped from the selection.
							if (mCursor != null) {
								if (mCursor.moveToFirst()) {
									mCheckedList.clear();
									do {
										Long nTmpName = mCursor.getLong(mCursor
												.getColumnIndex("_id"));
										mCheckedList.add(nTmpName);
									} while (mCursor.moveToNext());
								}
							}
							((ContactListAdapter) getListAdapter())
									.notifyDataSetChanged();
						}
					});

			mMultiSelectPanel.findViewById(R.id.btn_disselect_all)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Emptying the list and then calling showMultiPanel slides the footer
							// away.
							mCheckedList.clear();
							((ContactListAdapter) getListAdapter())
									.notifyDataSetChanged();
							showMultiPanel();
						}
					});
		}
	}

	/**
	 * The adapter and the indexer must always hold the same cursor, because bindView compares
	 * indexer section positions against the adapter's row positions; a null cursor empties both.
	 */
	private void SetViewCursor(Cursor cursorTmp) {
		((ContactListAdapter) getListAdapter()).changeCursor(cursorTmp);
		mAlphaIndex.setCursor(cursorTmp);
	}

	private boolean itemIsChecked(Long nindex) {
		return mCheckedList.contains(nindex);
	}

	/**
	 * Show or hide the info panel according to whether something is selected.
	 */
	private void showMultiPanel() {
		// Visibility changes only when the checked state differs from what is shown, so each
		// appear or disappear animation plays once per transition rather than on every click.
		boolean hasChecked = false;

		if (mMultiSelectPanel != null) {
			if (mCheckedList.size() > 0) {
				hasChecked = true;
			}

			if (hasChecked && mMultiSelectPanel.getVisibility() != View.VISIBLE) {
				mMultiSelectPanel.setVisibility(View.VISIBLE);
				mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.footer_appear));
			} else if (!hasChecked
					&& mMultiSelectPanel.getVisibility() != View.GONE) {
				mMultiSelectPanel.setVisibility(View.GONE);
				mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.footer_disappear));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false without acting when the menu info does not come from an adapter view.
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return handled;
		}

		// Reads the long-pressed row by its adapter position and builds the same "Name<address>"
		// recipients as SendMail, but for that one contact; a missing contact leaves handled
		// false.
		Cursor cursor = (Cursor) getListAdapter().getItem(menuInfo.position);
		switch (item.getItemId()) {
		case MENU_CONTEXT_SEND_MAIL: {
			ArrayList<String> listUserAndAddress = new ArrayList<String>();

			Long cindex = cursor.getLong(cursor.getColumnIndex("_id"));
			Contact contact = Contact163DB.get163ContactByUId(this, cindex);
			if (contact == null) {
				break;
			}

			for (int i = 0; i < contact.getEmailAddress().size(); i++) {
				listUserAndAddress.add(contact.getName() + "<"
						+ ((Address) contact.getEmailAddress().get(i)).getFullName() + ">");
			}

			MessageCompose.actionPrivateCompose(this, listUserAndAddress,
					null, mAccountId);
			handled = true;
		}
			break;
		}

		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The account id must be read before CreateCursor, because the contact query is filtered
		// by it.
		mAccountId = (RpmmsApp.getApplication(this)).getAccountId();

		setContentView(R.layout.pb_list);

		// Called while nothing is checked, so showMultiPanel hides the footer at start.
		mMultiSelectPanel = findViewById(R.id.footer_organize);
		showMultiPanel();
		SetMultiPanelAction();

		Cursor cursorBox = CreateCursor(null);
		setListAdapter(new ContactListAdapter(this, cursorBox));

		// The indexer reads the "pinyin" column, and its alphabet begins with a space section.
		// bindView depends on it, so it is created before the list lays out any rows after
		// onCreate returns.
		mAlphaIndex = new AlphabetIndexer(cursorBox,
				cursorBox.getColumnIndexOrThrow("pinyin"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the detail screen for the tapped row's _id, which is read from the cursor
				// at that adapter position.
				Cursor cursor = (Cursor) getListAdapter().getItem(position);
				int indexOfUserId = cursor.getColumnIndex("_id");
				long nUserID = cursor.getLong(indexOfUserId);
				MsgContactDetailActivity.StartContactDetailActivity(
						Pb163ContactListActivity.this, nUserID, true);
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo lmenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

				String emailAddresses = null;

				Cursor cursor = (Cursor) ((ContactListAdapter) getListAdapter())
						.getItem(lmenuInfo.position);
				int indexOfEmails = cursor.getColumnIndex("emails");
				emailAddresses = cursor.getString(indexOfEmails);

				// The context menu gets the send item only when the row's "emails" column is
				// non-empty, so long-pressing a contact with no address shows an empty menu.
				if (emailAddresses != null && emailAddresses.length() > 0) {
					menu.add(0, MENU_CONTEXT_SEND_MAIL, 0,
							R.string.menu_send_mail);
				}
			}
		});

		mSearchEdit = (EditText) findViewById(R.id.pbSearchEdit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The whole box text is re-queried on every edit. If building or attaching the
				// cursor throws, the list is cleared instead of keeping stale rows.
				String szParam = s.toString();
				Cursor cursor;
				try {
					cursor = CreateCursor(szParam);
					SetViewCursor(cursor);
				} catch (Exception e) {
					SetViewCursor(null);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items so the menu can open; onPrepareOptionsMenu fills it each
		// time.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTION_SEND_MAIL:
			SendMail();
			break;
		case MENU_OPTION_DOWNLOAD:
			// The dialog is indeterminate and cancelable; downloadContactsCallback closes it.
			mProgress = ProgressDialog.show(Pb163ContactListActivity.this,
					null, getText(R.string.contact_downloading_text), true,
					true);
			mController.downloadAccountContacts(mAccountId);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mController.removeResultCallback(mControllerCallback);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops any scheduled reload task, and removing queued RELOAD_CONTACT
		// messages stops a reload from running against a destroyed activity.
		ContactListAdapter adapter = (ContactListAdapter) getListAdapter();
		if (adapter != null) {
			adapter.mReloadTimer.cancel();
			adapter.mHandler.removeMessages(adapter.RELOAD_CONTACT);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared first so that repeated openings do not add duplicate items.
		menu.clear();
		MenuItem sendMailMenu = menu.add(0, MENU_OPTION_SEND_MAIL, 0,
				R.string.menu_send_mail);
		sendMailMenu.setIcon(R.drawable.ic_menu_compose);

		MenuItem sendDownLoadMenu = menu.add(0, MENU_OPTION_DOWNLOAD, 0,
				R.string.menu_download_mail_contact);
		sendDownLoadMenu.setIcon(R.drawable.menu_built);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.addResultCallback(mControllerCallback);
		// The prompt is checked again because the cursor's row count may have changed while the
		// screen was paused.
		CheckShowPrompt(mCursor);
	}

	/**
	 * Binds contact rows with section headers and check marks, and debounces content changes: each
	 * change restarts a one-second timer, and only the handler's reload message (or a finished
	 * download) passes the change on to CursorAdapter.
	 */
	class ContactListAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		private final long mDelayTime = 1000;
		private Timer mReloadTimer = new Timer();
		private TimerTask mTimetask = null;
		/**
		 * True only during the handler's own calls to onContentChanged, so that those calls take
		 * the immediate-reload path instead of rescheduling.
		 */
		private boolean mbDelayReload = false;
		Context mContext;

		private final int RELOAD_CONTACT = 100;
		private final int DOWNLOAD_CONTACTS_FINISH = 101;
		public final String DOWNLOAD_TOTAL_CONTACTS = "totalCount";
		public final String DOWNLOAD_CONTACTS_SUCCESSFULLY = "success";

		@SuppressWarnings("deprecation")
		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Each change cancels the pending task and schedules a new one 1000 ms later. For example,
		 * changes at 0, 400 and 900 ms give a single reload at about 1900 ms. The task runs on the
		 * Timer thread, so it only posts a message to the handler.
		 */
		private void runReloadContactTimer() {
			if (mTimetask != null) {
				mTimetask.cancel();
			}
			mTimetask = null;
			mTimetask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(RELOAD_CONTACT);
				}
			};
			mReloadTimer.schedule(mTimetask, mDelayTime);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// A header is shown only on the first row of its section. For example, with "A" rows
			// at positions 0 to 2 and "B" starting at 3, position 3 maps back to 3 and shows "B",
			// while position 4 maps back to 3 and shows no header.
			int sectionIndex = mAlphaIndex.getSectionForPosition(cursor
					.getPosition());
			int nPosition = mAlphaIndex.getPositionForSection(sectionIndex);

			RelativeLayout rlt = (RelativeLayout) view
					.findViewById(R.id.msg_contact_head);
			TextView nText = (TextView) view
					.findViewById(R.id.msg_contact_head_txt);
			// Rows that fall in the leading space section trim to an empty string and never get a
			// header.
			String szText = mAlphaIndex.getSections()[sectionIndex].toString()
					.trim();

			if (nPosition == cursor.getPosition() && szText.length() > 0
					&& szText != " ") {
				rlt.setVisibility(View.VISIBLE);
				nText.setText(mAlphaIndex.getSections()[sectionIndex]
						.toString().trim());
			} else {
				rlt.setVisibility(View.GONE);
			}

			int indexOfUserId = cursor.getColumnIndex("_id");
			Long cindex = cursor.getLong(indexOfUserId);

			String lName = null;
			lName = cursor.getString(cursor.getColumnIndex("name"));
			if (lName != null) {
				((TextView) view.findViewById(R.id.pb_name))
						.setText(lName);
			}

			((ImageView) view.findViewById(R.id.pb_img))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_unregister));

			ImageView checkbox = (ImageView) view.findViewById(R.id.pb_chb);
			// The tag carries the id of the row currently bound to this recycled view, so the
			// click handler toggles the right contact even after the view is reused.
			checkbox.setTag(cindex);
			if (itemIsChecked(cindex)) {
				checkbox.setImageResource(R.drawable.file_select);
			} else {
				checkbox.setImageResource(R.drawable.file_un_select);
			}
			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Long cindex = (Long) v.getTag();
					if (!itemIsChecked(cindex)) {
						mCheckedList.add(cindex);
					} else {
						// cindex is a Long, so this calls remove(Object) and removes by value, not
						// by index.
						mCheckedList.remove(cindex);
					}
					// The footer is updated before the icon so that it appears on the first check
					// and hides when the last check is removed.
					showMultiPanel();

					if (itemIsChecked(cindex)) {
						((ImageView) v)
								.setImageResource(R.drawable.file_select);
					} else {
						((ImageView) v)
								.setImageResource(R.drawable.file_un_select);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.pb_list_item, parent, false);
		}

		@Override
		protected void onContentChanged() {
			// A real reload re-runs CursorAdapter's change handling and then refreshes the empty
			// prompt against the activity's current cursor.
			if (mbDelayReload) {
				super.onContentChanged();
				CheckShowPrompt(Pb163ContactListActivity.this.mCursor);
			} else {
				runReloadContactTimer();
			}
		}

		/**
		 * Created while the adapter is built in onCreate on the main thread, so its messages are
		 * handled on the UI thread that the views need.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RELOAD_CONTACT: {
					// The flag is set around the call so that onContentChanged reloads now rather
					// than starting the timer again.
					mbDelayReload = true;
					onContentChanged();
					mbDelayReload = false;
					break;
				}
				case DOWNLOAD_CONTACTS_FINISH: {
					Bundle data = msg.getData();
					if (data != null) {
						boolean success = data
								.getBoolean(DOWNLOAD_CONTACTS_SUCCESSFULLY);
						if (success) {
							long totalCount = data
									.getLong(DOWNLOAD_TOTAL_CONTACTS);
							Toast.makeText(
									mContext,
									getString(
											R.string.toast_download_contact_success,
											totalCount), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(mContext, 
									getString(R.string.toast_download_contact_fail), 
									Toast.LENGTH_SHORT).show();
						}
					}

					// A finished download reloads immediately instead of waiting for the debounce
					// timer.
					mbDelayReload = true;
					onContentChanged();
					mbDelayReload = false;
					break;
				}
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * The result is sent to the handler as a Bundle under the two key constants, so the toast
		 * and reload run on the UI thread.
		 */
		public void downContactsFinish(boolean success, long totalCount) {
			// Do msg content change in ui handler
			Message msgNotifyView = mHandler.obtainMessage();
			msgNotifyView.what = DOWNLOAD_CONTACTS_FINISH;
			Bundle bundleData = new Bundle();
			bundleData.putBoolean(DOWNLOAD_CONTACTS_SUCCESSFULLY, success);
			bundleData.putLong(DOWNLOAD_TOTAL_CONTACTS, totalCount);
			msgNotifyView.setData(bundleData);
			mHandler.sendMessage(msgNotifyView);
		}
	}

	/**
	 * Only downloadContactsCallback does anything; the other Controller results are ignored by
	 * this screen.
	 */
	private class ControllerResults implements Controller.Result {

		@Override
		public void loadMessageForViewCallback(MessagingException exception,
				long messageId, int progress) {

		}

		@Override
		public void loadMessageFullBodyForViewCallback(
				MessagingException exception, long result, int progress,
				int bodySize) {
		}

		@Override
		public void loadAttachmentCallback(MessagingException exception,
				long messageId, long attachmentId, int progress) {
		}

		@Override
		public void serviceCheckMailCallback(MessagingException exception,
				long accountId, long startTag, int progress,
				long newCount) {
		}

		@Override
		public void sendMailCallback(MessagingException exception,
				long accountId, long messageId, int progress) {
		}

		@Override
		public void downloadContactsCallback(MessagingException exception, long accountId,
				int progress, Folder.ContactResult contact) {
			// Just for download contacts result
			long totalCount = 0;
			// success becomes true only when there is no exception and progress is 100. An
			// exception at progress 0 also closes the dialog, but as a failure. The adapter is
			// notified on every call, whatever the progress value.
			boolean success = false;
			if (contact != null) {
				totalCount = contact.totalCount;
			}
			if (exception == null && progress == 100) {
				Utility.closeDialog(mProgress);
				success = true;
			}
			if (exception != null && progress == 0) {
				Utility.closeDialog(mProgress);
				success = false;
			}
			
			/*
			 * Call handler to show toast and notify content changed in UI thread
			 */
			ContactListAdapter listAdapter = (ContactListAdapter)getListAdapter();
			if (listAdapter != null) {
				listAdapter.downContactsFinish(success, totalCount);				
			}
		}

		@Override
		public void updateMailboxCallback(MessagingException exception, long accountId,
				long mailboxId, int progress, int totalCount, int unreadCount,
				String confNewPlusId, long totalSize) {
		}

		@Override
		public void updateMailboxListCallback(MessagingException exception,
				long accountId, int progress) {
		}

		@Override
		public void proxyAccountNetOpCallback(MessagingException exception,
				long accountId, String info, int progress, int progress2) {
		}

		@Override
		public void doSpaceSortingCallback(
				SpaceSortingMessage sortingMsg, ArchiveException ae) {			
		}
	}
}
