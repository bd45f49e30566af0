/*
 * Shows the messages of one mailbox as an expandable list, or of a combined mailbox given by a
 * negative id. Group rows are conversations, keyed by session subject, by sender display name or
 * by a today/earlier time bucket, and child rows are single messages. onCreate works out the
 * mailbox from the intent and starts an AsyncTask that queries the email provider; its
 * onPostExecute hands the group cursor to SessionsListAdapter, which queries each expanded group's
 * children itself with the same filter. Every reorder, unread filter or select-all first cancels
 * all running tasks and then starts one new loader. Checks live in the adapter as message ids plus
 * per-group states, and they drive the multi-select panel. Controller callbacks, the refresh timer
 * and worker threads report back through MessageListHandler.
 */
package com.netease.rpmms.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.setup.AccountProxyActivity;
import com.netease.rpmms.email.activity.setup.AccountSettings;
import com.netease.rpmms.email.customizeView.CustomizeExpandableListActivity;
import com.netease.rpmms.email.customizeView.ExpandableListView;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for child clicks, for plain item clicks (which only matter for the
 * footer row) and for the buttons of the multi-select panel.
 */
public class CustomizeSessionMessagesList extends CustomizeExpandableListActivity implements
		ExpandableListView.OnChildClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Bundle keys for the list position; onSaveInstanceState writes it and onRestoreInstanceState
	 * reads it back.
	 */
	private static final String STATE_SELECTED_POSITION = "com.netease.rpmms.email.activity.SessionMessagesList.selectedPosition";
	private static final String STATE_SELECTED_ITEM_TOP = "com.netease.rpmms.email.activity.SessionMessagesList.selectedItemTop";
	/**
	 * Intent extra keys; createIntent and the static action helpers write them and onCreate reads
	 * them.
	 */
	private static final String EXTRA_ACCOUNT_ID = "com.netease.rpmms.email.activity._ACCOUNT_ID";
	private static final String EXTRA_MAILBOX_TYPE = "com.netease.rpmms.email.activity.MAILBOX_TYPE";
	private static final String EXTRA_MAILBOX_ID = "com.netease.rpmms.email.activity.MAILBOX_ID";
	private static final String EXTRA_ENTER_AFTER_ACCOUNT_SETUP = "com.netease.rpmms.email.activity.MAILBOX_ENTER_AFTER_ACCOUNT_SETUP";
	private static final String EXTRA_MAILBOX_PICK_MODE = "com.netease.rpmms.email.activity.MAILBOX_PICK_MODE";
	private static final String EXTRA_MAILBOX_PICK_MODE_FILTER = "com.netease.rpmms.email.activity.MAILBOX_PICK_MODE_FILTER";
	private static final String EXTRA_PUSHMAIL_ARRIVAL = "com.netease.rpmms.email.activity.PUSHMAIL_ARRIVAL";
	/**
	 * Column order matters: index 0 is displayName, which SetTitleTask reads through
	 * MAILBOX_NAME_COLUMN_ID as the fallback mailbox title when the type has no localized name.
	 */
	private static final String[] MAILBOX_NAME_PROJECTION = new String[] {
			"displayName", "accountKey", "type" };
	private static final int MAILBOX_NAME_COLUMN_ID = 0;
	private static final int MAILBOX_NAME_COLUMN_ACCOUNT_KEY = 1;
	private static final int MAILBOX_NAME_COLUMN_TYPE = 2;
	private static final int ACCOUNT_DISPLAY_NAME_COLUMN_ID = 0;
	private static final String[] ACCOUNT_NAME_PROJECTION = new String[] { "displayName" };
	/**
	 * Used by SetFooterTask, which reads accountKey from column 0 and type from column 1.
	 */
	private static final String[] MAILBOX_ACCOUNT_AND_TYPE_PROJECTION = new String[] {
			"accountKey", "type" };
	private static final String ID_SELECTION = "_id=?";
	private static final String TAG = "CustomizeSessionMessagesList";
	public static final int MAILBOX_MAILSCONTACTS_PICKMODE = 2;
	public static final String[] MAILBOX_FIND_INBOX_PROJECTION = new String[] {
			"_id", "type", "flagVisible" };

	/**
	 * Created together with the activity, so its messages run on the UI thread; background threads
	 * and the adapter's refresh timer post through it to reach the views.
	 */
	private MessageListHandler mHandler = new MessageListHandler();
	private Controller mController = Controller
			.getInstance(getApplication());
	/**
	 * Registered with the controller in onResume and removed in onPause, so controller results are
	 * only handled while the activity is in front; onResume recreates it if it is null.
	 */
	private ControllerResults mControllerCallback = new ControllerResults();
	private ExpandableListView mListView;
	private SessionsListAdapter mListAdapter;
	private View mMultiSelectPanel;
	private Button mReadButton;
	private Button mUnreadButton;
	private Button mFavoriteButton;
	private Button mDeleteButton;
	private ProgressBar mProgressIcon;
	private TextView mLeftTitle;
	private TextView mRightTitle;
	private TextView mSessionTitle;
	/**
	 * Mailbox being shown: zero or more for a real mailbox, -1 while still unknown, and other
	 * negative values for combined mailboxes such as -2, -3, -5 and -6, which several methods
	 * check by value.
	 */
	private long mMailboxId;
	private LoadMessagesTask mLoadMessagesTask;
	private FindMailboxTask mFindMailboxTask;
	private SetTitleTask mSetTitleTask;
	private SetFooterTask mSetFooterTask;
	private ContentResolver mResolver;
	private TextView mErrorBanner;
	private boolean mConfigChanged = false;
	private static final int LIST_FOOTER_MODE_NONE = 0;
	private static final int LIST_FOOTER_MODE_REFRESH = 1;
	private static final int LIST_FOOTER_MODE_MORE = 2;
	private static final int LIST_FOOTER_MODE_SEND = 3;
	/**
	 * Holds one of the LIST_FOOTER_MODE_ constants; set by finishFooterView and read by
	 * setListFooterText, doFooterClick and sendMailCallback.
	 */
	private int mListFooterMode;
	private View mListFooterView;
	private TextView mListFooterText;
	private View mListFooterProgress;
	/**
	 * Keeps onLoadMoreMessages from starting a second request; it is set there and cleared when
	 * MSG_LOAD_MORE_FINISHED is handled.
	 */
	private boolean mBIsLoadMore = false;
	/**
	 * Last state from onScrollStateChanged and last first-visible row seen by onScroll; together
	 * they tell a downward drag from an upward one or from a list that moved without a scroll
	 * gesture.
	 */
	private int mscrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int mLastFirst = -1;
	/**
	 * The scroll listener that loads more mail at the end of the list is attached in onCreate only
	 * when this flag is true.
	 */
	private boolean mBEnableDynimicLoadMail = false;
	/**
	 * Bundle key under which onSaveInstanceState stores mMailboxId after a configuration change.
	 */
	private final String MIALBOXKEY_VALUE = "mailboxid";
	private int mSavedItemTop = 0;
	/**
	 * A value of -1 means no saved position; restoreListPosition applies a saved position once and
	 * then resets this field and mSavedItemTop.
	 */
	private int mSavedItemPosition = -1;
	private ProgressDialog mProgressDialog;
	/**
	 * Account of the mailbox shown, -1 when it is not known or when a combined mailbox is shown.
	 */
	private long mAccountkey;
	/**
	 * Type of the mailbox shown, or -1 for combined mailboxes; SetTitleTask names type 1 inbox, 4
	 * drafts, 5 outbox, 6 sent, 7 trash, 8 junk and 0 unread.
	 */
	private int mGMailboxType;
	/**
	 * Id of the default account, looked up in onCreate and passed to the Utility selection
	 * builders.
	 */
	private long mMainAccountKey =-1l;
	/**
	 * True while only unread messages are listed; the loaders then add flagRead=0 or ask
	 * buildSessionSelection for unread rows.
	 */
	private boolean mDisplayOnlyUnread = false;
	/**
	 * Set after select-all succeeds; it hides the select-all menu entry until a check is removed,
	 * the checks are cleared or the view is reloaded.
	 */
	private boolean mSelectallShow = false;
	private ContentResolver mContentResolver;
	private DeleteMessagesTask mDeleteMessagesTask;
	/**
	 * Set when the intent named a mailbox of type 0; the list then shows the unread mails of that
	 * account's type-1 mailbox and hides both display toggles.
	 */
	private boolean mIsUnreadMailbox = false;
	/**
	 * Filled by SetFooterTask from the account's sync interval; it stays null until that task has
	 * restored an account.
	 */
	private Boolean mPushModeMailbox = null;
	private Boolean mPushEmailArrival = null;
	/**
	 * When true, the first finished LoadMessagesTask starts one refresh from the server and clears
	 * the flag.
	 */
	private boolean mEnterAfterAccountSetup = false;
	private SelectAllAsyncTask mSelectAllTask;
	/**
	 * Separate handles for each loader, so cancelAllTask can stop whichever one is running.
	 */
	private LoadMessagesDisplayAllTask mDisplayAllTask;
	private LoadMessagesOrderBySenderTask mDisplayOrderBySenderTask;
	private LoadMessagesUnreadTask mDisplayUnreadTask;
	private LoadMessagesOrderBySubjectTask mDisplayOrderBySubjectTask;
	private LoadMessagesOrderByTimeTask mDisplayOrderByTimeTask;
	// 1 = by subject, 2 = by sender, 3 = by time
	private int mLastSelectedOrderType = 1;

	private final int MAILBOX_NORMAL_PICKMODE = 1;
	/**
	 * MAILBOX_MAILSCONTACTS_PICKMODE switches every query to the contact filter built from
	 * mFilterString and removes the bulk delete menu.
	 */
	private int mPickMode = MAILBOX_NORMAL_PICKMODE;
	/**
	 * The value 1 marks a start from a notification; onKeyDown then sends Back to the main screen
	 * when no other activity is tracked.
	 */
	private int mCalledbyNotitication = -1;
	private String mFilterString = null;

	/**
	 * Opens the list for a mailbox, including the combined (smart) folders.
	 * @param context
	 * @param mailboxId
	 */
	public static void actionHandleMailbox(Context context, long mailboxId) {
		// With no account extra, onCreate takes the mailbox branch and finds the account from the
		// mailbox row itself.
		Intent intent = new Intent(context, CustomizeSessionMessagesList.class);
		intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
		context.startActivity(intent);
	}
	
	/**
	 * Same as actionHandleMailbox plus a pick mode and a filter string; onCreate reads the filter
	 * only when the mode is MAILBOX_MAILSCONTACTS_PICKMODE.
	 */
	public static void actionHandleMailboxPickMode(Context context,
			long mailboxId, int mode, String filter) {
		Intent intent = new Intent(context, CustomizeSessionMessagesList.class);
		intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
		intent.putExtra(EXTRA_MAILBOX_PICK_MODE, mode);
		intent.putExtra(EXTRA_MAILBOX_PICK_MODE_FILTER, filter);
		context.startActivity(intent);
	}

	/**
	 * Passes -1 as mailbox, so onCreate looks the mailbox up by account and type, and marks the
	 * launch so that the first finished load refreshes from the server.
	 */
	public static void actionHandleAccountAfterSetup(Context context, long accountId, int type) {
		Intent i = createIntent(context, accountId, -1, type);
		i.putExtra(EXTRA_ENTER_AFTER_ACCOUNT_SETUP, true);
		context.startActivity(i);
	}

	public static Intent actionHandleAccountIntent(Context context, long accountId, long mailboxId, int type) {
		return createIntent(context, accountId, mailboxId, type);
	}
	
	/**
	 * Same intent as createIntent plus the push-arrival flag, which onCreate stores in
	 * mPushEmailArrival.
	 */
	public static Intent actionHandlePushEmailAccountIntent(Context context, long accountId,
			long mailboxId, int type) {
		Intent i = createIntent(context, accountId,mailboxId, type);
		i.putExtra(EXTRA_PUSHMAIL_ARRIVAL, true);
		return i;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of this list and drops the
	 * activities above it. A mailbox id of -1 is left out, so onCreate falls into its
	 * account-and-type branch and finds the mailbox itself.
	 */
	public static Intent createIntent(Context context, long accountId,long mailboxId, int type) {
		Intent intent = new Intent(context, CustomizeSessionMessagesList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_MAILBOX_TYPE, type);
		if (mailboxId !=-1) {
			intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
		}
		return intent;
	}
	 
	/**
	 * Picks the footer mode. Combined inbox, unread and starred, drafts and the outbox get fixed
	 * modes at once; any other mailbox is handed to SetFooterTask, which looks up the account in
	 * the background and ends in finishFooterView.
	 */
	private void addFooterView(long mMailboxId, long accountId, int mailboxType) {
		// Combined inboxes, unread and starred
		if (mMailboxId == -2L
				|| mMailboxId == -3L
				|| mMailboxId == -4L) {
			finishFooterView(LIST_FOOTER_MODE_NONE);
			return;
		}

		// Drafts
		if (mMailboxId == -5L || mailboxType == 4) {
			finishFooterView(LIST_FOOTER_MODE_NONE);
			return;
		}

		// Outbox
		if (mMailboxId == -6L || mailboxType == 5) {
			finishFooterView(LIST_FOOTER_MODE_SEND);
			return;
		}

		mSetFooterTask = new SetFooterTask();
		// The mailbox id and the account id travel as params[0] and params[1].
		mSetFooterTask.execute(new Long[] { mMailboxId, accountId });
	}

	/**
	 * Runs once after account setup, at the end of a finished LoadMessagesTask, because onRefresh
	 * needs a known non-negative mailbox id.
	 */
	private void autoRefreshStaleMailbox() {
		if (mEnterAfterAccountSetup) {
			mEnterAfterAccountSetup = false;
			onRefresh();
		}
	}

	/**
	 * Shows the title spinner if a refresh is still running for this mailbox, using the
	 * application's title progress map, which updateMailboxCallback empties when a refresh
	 * finishes.
	 */
	private void autoUpdateTitleProgress(long mailboxId) {
		if (mailboxId == -1)
			return;

		if (mailboxId >= 0) {
			if (RpmmsApp.isKeyInTitleProgressMap(mailboxId))
				mHandler.progress(true);
			else
				mHandler.progress(false);
		} else if (mailboxId == -2L
				|| mailboxId == -3L) {
			// For the combined inbox and unread views, the spinner shows if any visible type-1
			// mailbox of the default account is still refreshing; other negative ids leave the
			// spinner unchanged.
			Cursor cursor = getContentResolver()
					.query(EmailContent.Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
							"type=? AND flagVisible=1 and mainAccountKey=?", new String[] {
									Integer.toString(1),
									String.valueOf(mMainAccountKey) }, null);
			try {
				boolean showProgress = false;
				while (cursor.moveToNext()) {
					long mbId = cursor.getLong(0);
					if (RpmmsApp.isKeyInTitleProgressMap(mbId)) {
						showProgress = true;
						break;
					}
				}

				if (showProgress)
					mHandler.progress(true);
				else
					mHandler.progress(false);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Opens a message: drafts go to the composer, everything else to the session view.
	 */
	private void onOpenMessageByCursor(long messageId, long mailboxId,Cursor cursor , int pos) {
		// Combined mailbox ids are negative, so only rows that belong to a real mailbox can be
		// opened.
		if(mailboxId > -1){
			EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(CustomizeSessionMessagesList.this, mailboxId);
			if(mailbox != null){
				// Drafts open in the composer. Other messages open in the session viewer, which
				// gets a selection that repeats the list's own filter plus the group key, so that
				// it covers the same conversation as the tapped row.
				if (mailbox.mType == 4) {
					MessageCompose.actionEditDraft(CustomizeSessionMessagesList.this, messageId);
				}else{
					StringBuilder selection = new StringBuilder();
					ArrayList<String> selectionArgs = new ArrayList<String>();
					if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
						selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxId, mGMailboxType,mAccountkey));
					}
					else if(mLastSelectedOrderType == 3 || mLastSelectedOrderType == 2)
					{
						selection.append(Utility.buildMailboxIdSelection(mResolver,mMailboxId,mMainAccountKey));
					}
					
					else{
						selection.append(Utility.buildChildrenSessionSelection(CustomizeSessionMessagesList.this, mResolver,mailboxId, mGMailboxType,mailbox.mAccountKey,mMainAccountKey));
					}
					// Example: ordered by sender, the selection ends in " AND displayName=?" with
					// the sender as its only argument; ordered by time it ends in "TIMESESSION=1"
					// or "TIMESESSION=0" and has no argument.
					selection.append(" AND ");
					switch(mLastSelectedOrderType){
					case 1:
						selection.append("sessionSubject=?");
						selectionArgs.add(cursor.getString(SessionsListAdapter.COLUMN_SESSION_SUBJECT));
						break;
					case 2:
						selection.append("displayName=?");
						selectionArgs.add(cursor.getString(SessionsListAdapter.COLUMN_DISPLAY_NAME));
						break;
					case 3:
						// Time buckets are integers computed in SQL, so the value is written into
						// the text rather than bound as an argument.
						selection.append("TIMESESSION=" + String.valueOf(cursor.getInt(SessionsListAdapter.COLUMN_CHILD_TIMESSION)));
						break;
					}
					SessionMessageView.actionView(this, messageId, mailboxId,selection.toString(), selectionArgs, -1);
					if(selectionArgs != null){
						selectionArgs.clear();
					}
				}
			}
		}
	}

	/**
	 * Handle a click from a message list item.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) { 
		// Columns 0 and 1 of the child projections are _id and mailboxKey.
		Cursor cse = mListAdapter.getChild(groupPosition, childPosition);
		long messageId = cse.getLong(0);
		long mailboxId = cse.getLong(1);
		onOpenMessageByCursor(messageId,mailboxId,cse,groupPosition);
		// Returning true marks the click as handled, so the list does no default handling.
		return true;

	}

	/**
	 * Handle a click from a button outside of the standard list view framework.
	 * 
	 * @param view
	 */
	public void onClick(View view) {
		// Each action reads the adapter's live set of checked message ids. Read, unread and
		// favorite clear the checks right after starting; delete leaves them to the delete flow
		// and its handler messages.
		switch (view.getId()) {
		case R.id.btn_read_action:

			// false means mark as read, because onMultipleReadUnread treats this flag as the
			// wanted unread state.
			onMultiToggleRead(mListAdapter.getSelectedSet(), false);
			clearAdapterAllSelectedSet();
			break;
		case R.id.btn_unread_action:

			onMultiToggleRead(mListAdapter.getSelectedSet(), true);
			clearAdapterAllSelectedSet();
			break;
		case R.id.btn_multi_favorite:

			showMultiPanel(false);
			onMultiToggleFavorite(mListAdapter.getSelectedSet());
			clearAdapterAllSelectedSet();
			break;
		case R.id.btn_multi_delete:

			onMultiDelete(mListAdapter.getSelectedSet());
			break;
		}
		mSelectallShow = false;
	}

	/**
	 * Implements ListView.OnItemClickListener
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Plain item clicks only matter for the footer row; message rows arrive through
		// onChildClick.
		if (view == mListFooterView) {
			doFooterClick();
		}
	}

	/**
	 * Sets the footer mode and adds the footer view when it is shown.
	 * 
	 * @param mode
	 *            One of the LIST_FOOTER_MODE_xxx constants.
	 */
	private void finishFooterView(int mode) {
		// The mode is stored first and then lowered to NONE when there is no account, when the
		// account is disabled or when there is no network; the footer view is inflated only for a
		// mode that survives these checks.
		mListFooterMode = mode;

		// No footer without an account, for a disabled account or without network.
		if (mListFooterMode != LIST_FOOTER_MODE_NONE) {
			if (mAccountkey == -1) {
				mListFooterMode = LIST_FOOTER_MODE_NONE;
			} else {
				EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, mAccountkey);
				// An account that cannot be restored does not block the footer; only an account
				// marked as disabled does.
				if (account != null && !account.mIsEnable) {
					mListFooterMode = LIST_FOOTER_MODE_NONE;
				} else {
					if (!RpmmsApp.getApplication(this).IsEnableNetwork())
						mListFooterMode = LIST_FOOTER_MODE_NONE;
					else {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mListFooterView = inflater.inflate(R.layout.customize_message_list_item_footer, mListView, false);
						// The adapter is set again after the footer is added, because a ListView
						// on older platforms accepts footers only before setAdapter.
						getExpandableListView().addFooterView(mListFooterView);
						setListAdapter(mListAdapter);

						mListFooterProgress = mListFooterView.findViewById(R.id.progress);
						mListFooterText = (TextView) mListFooterView.findViewById(R.id.main_text);
						setListFooterText(false);
					}
				}
			}
		}
	}

	/**
	 * Picks the footer text for the current mode and switches to a busy text while progress is
	 * true; MSG_PROGRESS calls it with the spinner state.
	 */
	private void setListFooterText(boolean progress) {
		if (mListFooterMode == LIST_FOOTER_MODE_NONE)
			return;
		int resId = 0;
		switch (mListFooterMode) {
		case LIST_FOOTER_MODE_REFRESH:
			resId = progress ? R.string.status_loading_more : R.string.refresh_action;
			break;
		case LIST_FOOTER_MODE_MORE:
			resId = progress ? R.string.status_loading_more
					: R.string.message_list_load_more_messages_action;
			break;
		case LIST_FOOTER_MODE_SEND:
			resId = progress ? R.string.status_sending_messages
					: R.string.message_list_send_pending_messages_action;
			break;
		}
		if (mListFooterText != null)
			mListFooterText.setText(resId);
	}

	/**
	 * Runs the action that matches the footer mode; NONE does nothing.
	 */
	private void doFooterClick() {
		switch (mListFooterMode) {
		case LIST_FOOTER_MODE_REFRESH:
			onRefresh();
			break;
		case LIST_FOOTER_MODE_MORE:
			onLoadMoreMessages();
			break;
		case LIST_FOOTER_MODE_SEND:
			onSendPendingMessages();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Makes onSaveInstanceState store the mailbox id, so the recreated activity can find it
		// again.
		mConfigChanged = true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		final int type = ExpandableListView.getPackedPositionType(menuInfo.packedPosition);
		// 1 = child, 0 = group
		if (type == 1) {
			// Child rows act on one message; getChild positions the child cursor on that row
			// before its columns are read.
			int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
			Cursor cursor = mListAdapter.getChild(groupPos, childPos);
			long messageId = cursor.getLong(SessionsListAdapter.COLUMN_ID);
			long mailboxId = cursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY);
			long accountId = cursor.getLong(SessionsListAdapter.COLUMN_ACCOUNT_KEY);
			boolean messageRead = (cursor.getInt(SessionsListAdapter.COLUMN_READ) != 0);

			switch (item.getItemId()) {
			case R.id.open:
				// menuInfo.id is the child row id, which CursorTreeAdapter takes from the _id
				// column, so it is the message id.
				onOpenMessageByCursor(menuInfo.id, mailboxId, cursor, groupPos);
				break;
			case R.id.delete:
				onDelete(messageId, accountId);
				break;
			case R.id.reply:
				onReply(messageId);
				break;
			case R.id.reply_all:
				onReplyAll(messageId);
				break;
			case R.id.forward:
				onForward(messageId);
				break;
			case R.id.mark_as_read:
				// Passes the opposite of the current read flag, so the same entry toggles between
				// read and unread.
				onSetMessageRead(menuInfo.id, !messageRead);
				break;
			}
		} else if (type == 0) {
			// Group rows act on every message of the conversation, collected by
			// OnContextHandleSession with the list's current filter.
			int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
			Cursor cursor = mListAdapter.getGroup(groupPos);
			switch (item.getItemId()) {
			
			case R.id.delete:
				onMultiDelete(OnContextHandleSession(cursor));
				break;
			case R.id.set_read_action:
				onMultiToggleRead(OnContextHandleSession(cursor), false);
				break;
			case R.id.set_unread_action:
				onMultiToggleRead(OnContextHandleSession(cursor), true);
				break;
			}
			mSelectallShow = false;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.customize_sessions_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.list_title);
		mContentResolver = getContentResolver();
		mListView = (ExpandableListView) findViewById(R.id.list);
		mMultiSelectPanel = findViewById(R.id.footer_organize);
		mReadButton = (Button) findViewById(R.id.btn_read_action);
		mUnreadButton = (Button) findViewById(R.id.btn_unread_action);
		mFavoriteButton = (Button) findViewById(R.id.btn_multi_favorite);
		mDeleteButton = (Button) findViewById(R.id.btn_multi_delete);
		mLeftTitle = (TextView) findViewById(R.id.title_left_text);
		mRightTitle = (TextView) findViewById(R.id.title_right_text);
		mSessionTitle = (TextView) findViewById(R.id.session_type_text);
		mProgressIcon = (ProgressBar) findViewById(R.id.title_progress_icon);
		mErrorBanner = (TextView) findViewById(R.id.connection_error_text);

		mReadButton.setOnClickListener(this);
		mUnreadButton.setOnClickListener(this);
		mFavoriteButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);

		// Child clicks open messages; plain item clicks only reach the footer.
		mListView.setOnChildClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Column 10 of a group row is count(*), so 1 means a conversation with one
				// message, which opens at once instead of expanding.
				Cursor cursor = mListAdapter.getGroup(groupPosition);
				if(cursor.getInt(SessionsListAdapter.COLUMN_CHILD_FROM) == 1){
					//one message
					onOpenMessageByCursor(cursor.getLong(SessionsListAdapter.COLUMN_ID), cursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY), cursor, groupPosition);
				}else{
					mListView.expandGroup(groupPosition);
				}
				// Consuming the click means a tap only ever expands a group and never collapses
				// it.
				return true;
			}
		});
		mListView.setItemsCanFocus(false);
		registerForContextMenu(mListView);
		// The adapter starts without a cursor; the first loader's onPostExecute supplies one
		// through changeCursor.
		mListAdapter = new SessionsListAdapter(this,
				null, 
				R.layout.simple_expandable_list_item_1,R.layout.message_list_item,
				this);
		setListAdapter(mListAdapter);
		mResolver = getContentResolver();
		Intent intent = getIntent();
		mCalledbyNotitication = intent.getIntExtra("comefromnofity", -1);
		mMailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
		mPushEmailArrival = intent.getBooleanExtra(EXTRA_PUSHMAIL_ARRIVAL, false);
		mEnterAfterAccountSetup = intent.getBooleanExtra(EXTRA_ENTER_AFTER_ACCOUNT_SETUP, false);
		mMainAccountKey = EmailContent.Account.getDefaultAccountId(this);
		// Opening the list dismisses the mail notification; onResume does so again on every
		// return.
		int notifyId = AccountConfigEx.getEmailNotificationId(this);
		NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancel(notifyId);
		
		// First branch: the intent names a mailbox directly, either a real one or a combined one.
		if (mMailboxId != -1) {
			mPickMode = intent.getIntExtra(EXTRA_MAILBOX_PICK_MODE, MAILBOX_NORMAL_PICKMODE);
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				mFilterString = intent.getStringExtra(EXTRA_MAILBOX_PICK_MODE_FILTER);
			}

			mSetTitleTask = new SetTitleTask(mMailboxId, mPickMode);
			mSetTitleTask.execute();
			if ( mMailboxId >= 0) {
				EmailContent.Mailbox mb = EmailContent.Mailbox.restoreMailboxWithId(CustomizeSessionMessagesList.this, mMailboxId);
				// Type 0 is the unread mailbox: show the unread mails of the inbox
				if (mb.mType == 0) {
					// Switches the activity to the account's type-1 mailbox, so that later
					// queries, the title and the menus use that mailbox while mIsUnreadMailbox
					// keeps the unread-only view.
					mDisplayOnlyUnread = true;
					mIsUnreadMailbox = true; 
					mMailboxId = EmailContent.Mailbox.findMailboxOfType(this, mb.mAccountKey, 1);
					mGMailboxType = 1;
					mAccountkey = mb.mAccountKey;
					mDisplayUnreadTask = new LoadMessagesUnreadTask(mMailboxId);
					mDisplayUnreadTask.execute();
				} else {
					mAccountkey = mb.mAccountKey;
					mGMailboxType = mb.mType;
					mLoadMessagesTask = new LoadMessagesTask(mMailboxId, mAccountkey);
					mLoadMessagesTask.execute();
				}
				// With -1 as account and type, addFooterView goes by the mailbox id alone; for a
				// real mailbox SetFooterTask reads the account and the type itself.
				addFooterView(mMailboxId, -1, -1);
			}else { 
				// Combined mailboxes have no single type or account.
				mGMailboxType = -1;
				mLoadMessagesTask = new LoadMessagesTask(mMailboxId, -1);
				mLoadMessagesTask.execute();
				addFooterView(mMailboxId, -1, -1);
			}

		} else {
			// Second branch: only an account and a mailbox type are known; after a configuration
			// change the saved mailbox id is read back first.
			if (savedInstanceState != null) {
				mMailboxId = savedInstanceState.getLong(MIALBOXKEY_VALUE, -1);
			}

			int mailboxType = intent.getIntExtra(EXTRA_MAILBOX_TYPE, 1);
			Uri uri = intent.getData();
			long accountId = -1;
			// A content URI from this provider carries the account id as its second path segment;
			// a path of the form /x/5 gives account 5.
			if (uri != null && "content".equals(uri.getScheme())
					&& "com.netease.rpmms16.email.provider".equals(uri.getAuthority())) {
				String attachPath = uri.getPathSegments().get(1);
				if (attachPath != null) {
					accountId = Long.parseLong(attachPath);
				}

				mGMailboxType = mailboxType;
				mAccountkey = accountId;
				// Recursion is off here, so a mailbox that is not stored yet is not fetched from
				// the server.
				mFindMailboxTask = new FindMailboxTask(accountId, mailboxType, false);
				mFindMailboxTask.execute();
			} else {
				accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
				mGMailboxType = mailboxType;
				mAccountkey = accountId;
				// With recursion on, FindMailboxTask asks the controller for the mailbox list when
				// the mailbox is not stored yet, and updateMailboxListCallback triggers a second
				// lookup.
				mFindMailboxTask = new FindMailboxTask(accountId, mailboxType, true);
				mFindMailboxTask.execute();
			}

			// Mailbox id -1 makes SetFooterTask skip the mailbox lookup, so the account decides
			// the footer.
			addFooterView(-1, accountId, mailboxType);
		}

		// Loading more mail at the end of the list applies only to mailbox types 1 and 0.
		if (mBEnableDynimicLoadMail && (mGMailboxType == 1 || mGMailboxType == 0)) {
			// Load more mails when the list is scrolled to its end
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					if (!RpmmsApp.getApplication(CustomizeSessionMessagesList.this).IsEnableNetwork())
						return;

					if (totalItemCount > 0) {
						// The idle state means the list moved without a drag or fling, for example
						// after a data change, so nothing is loaded.
						boolean moveFirst = (mscrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
						if (moveFirst)
							return;
						
						// Scrolling up only records the new first row.
						if (mLastFirst > firstVisibleItem) {
							mLastFirst = firstVisibleItem;
						} else if (mLastFirst == firstVisibleItem
								&& mscrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
							return;
						} else {
							// Example: first row 20, 5 rows visible, 25 rows in total: 20+5-1 = 24
							// reaches the last index 24, so more mail is requested, and
							// mBIsLoadMore keeps later scroll events from asking again.
							mLastFirst = firstVisibleItem;
							// When is last item show...
							if (!mBIsLoadMore && firstVisibleItem + visibleItemCount - 1 >= totalItemCount - 1) {
								onLoadMoreMessages();
							}
						}
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mscrollState = scrollState;
				}

			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Only rows of the expandable list get a menu, and the footer row gets none.
		if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
			return;
		}
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		if (info.targetView == mListFooterView) {
			return;
		}
		 
		// Group rows: the header shows the group key for the current order, and the read/unread
		// entries are removed where marking is not offered.
		if (info.targetView instanceof CustomizeSessionGroupListItem) {
			String title = null;
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			Cursor cursor = mListAdapter.getGroup(groupPos);
			switch(mLastSelectedOrderType){
			case 1:
						
						title = cursor.getString(SessionsListAdapter.COLUMN_SESSION_SUBJECT);
						break;
			case 2:
						title = cursor.getString(SessionsListAdapter.COLUMN_DISPLAY_NAME);
						break;
			case 3:
				int timeGroup = cursor.getInt(SessionsListAdapter.COLUMN_GROUP_TIMESSION);
				title = mListAdapter.getTimeTypeText(timeGroup);
				break;
			}
			
			menu.setHeaderTitle(title);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.session_group_list_context, menu);
			// Real mailboxes keep the read/unread entries only for type 1; combined outbox,
			// drafts, inbox and unread drop them, while other combined ids keep them.
			if(mMailboxId >= 0){
				if(mGMailboxType != 1){
					menu.removeItem(R.id.set_read_unread);
					menu.removeItem(R.id.set_read_action);
					menu.removeItem(R.id.set_unread_action);
				}
			}else if(mMailboxId == -6L || mMailboxId == -5L ||
					mMailboxId == -2L || mMailboxId == -3L){
				menu.removeItem(R.id.set_read_unread);
				menu.removeItem(R.id.set_read_action);
				menu.removeItem(R.id.set_unread_action);
			}			 
		} else if (info.targetView instanceof CustomizeSessionChildListItem) {

			// Child rows: the menu depends on the type of the message's own mailbox, which can
			// differ from the one shown when a combined mailbox is listed.
			CustomizeSessionChildListItem sci = (CustomizeSessionChildListItem) (info.targetView);

			menu.setHeaderTitle(mListAdapter.getChild(ExpandableListView.getPackedPositionGroup(info.packedPosition), ExpandableListView.getPackedPositionChild(info.packedPosition)).
					getString(SessionsListAdapter.COLUMN_SUBJECT));
			EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(CustomizeSessionMessagesList.this, sci.mMailboxId);
			if(mailbox != null){
				switch (mailbox.mType) {
				case 4:
					getMenuInflater().inflate(R.menu.session_message_list_context_drafts, menu);
					menu.removeItem(R.id.mark_as_read); // Can't mark Drafts (you can't even open the message view)
					break;
				case 5:
					getMenuInflater().inflate(R.menu.session_message_list_context_outbox, menu);
					menu.removeItem(R.id.mark_as_read);
					break;
				case 7:
					getMenuInflater().inflate(R.menu.session_message_list_context_trash, menu);
					break;
				default:
					getMenuInflater().inflate(R.menu.session_message_list_context, menu);
					// For a read message the toggle entry is shown as mark-unread.
					if (sci.mRead) {
						menu.findItem(R.id.mark_as_read).setTitle(R.string.mark_as_unread_action);
					} 
					// Outside type 1 the toggle is removed altogether.
					if ((mailbox.mType != 1) && (menu.findItem(R.id.mark_as_read) != null)) {
						menu.removeItem(R.id.mark_as_read);
					}
					break;
				}
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Negative ids are combined mailboxes, which use their own option menu.
		if (mMailboxId < 0) {
			inflater.inflate(R.menu.session_message_list_option_smart_folder, menu);
		} else {
			inflater.inflate(R.menu.session_message_list_option, menu);
		}
		
		// The unread mailbox always lists unread mail only, so both display toggles are hidden.
		if(mIsUnreadMailbox){
			MenuItem menuItem = menu.findItem(R.id.displayUnread);
			if(menuItem != null){
				menuItem.setVisible(false);
			}
			menuItem = menu.findItem(R.id.displayAll);
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
		
		if (mMailboxId >= 0) {
			if(mGMailboxType != 1){
				menu.removeItem(R.id.displayUnread);
				menu.removeItem(R.id.displayAll);
			}
			// Bulk delete by age is added as a submenu for a type-1 mailbox outside the unread
			// view and for type 6, never in contact pick mode.
			if(mPickMode != MAILBOX_MAILSCONTACTS_PICKMODE && (((mGMailboxType == 1) && (!mIsUnreadMailbox)) ||
					(mGMailboxType == 6))){
				 
				SubMenu subMenu  = menu.addSubMenu(getString(R.string.menu_delete)).setIcon(R.drawable.ic_menu_delete);
				MenuInflater deleteInflater = getMenuInflater();
				deleteInflater.inflate(R.menu.session_delete_option, subMenu);
			}
			
			// The net setting entry edits a proxy per account; it is hidden for the default
			// account.
			if(mAccountkey == mMainAccountKey){
				MenuItem menuItem = menu.findItem(R.id.net_setting);
				if(menuItem != null){
					menuItem.setVisible(false);
				}
			}
			
			// Refresh is hidden for type 6.
			if(mGMailboxType == 6){
				MenuItem menuItem = menu.findItem(R.id.refresh);
				if(menuItem != null){
					menuItem.setVisible(false);
				}
				
			}
		}
		
		// The combined inbox and unread views also get the bulk delete submenu.
		if(mPickMode != MAILBOX_MAILSCONTACTS_PICKMODE && (mMailboxId == -2L
				|| mMailboxId == -3L)){
			SubMenu subMenu  = menu.addSubMenu(getString(R.string.menu_delete)).setIcon(R.drawable.ic_menu_delete);
			MenuInflater deleteInflater = getMenuInflater();
			deleteInflater.inflate(R.menu.session_delete_option, subMenu);
		}
		
		// Without network refresh stays visible but is disabled.
		if (!RpmmsApp.getApplication(this).IsEnableNetwork()) {
			MenuItem menuItem = menu.findItem(R.id.refresh);
			if (menuItem != null)
				menuItem.setEnabled(false);
		}

		if (mAccountkey != -1) {
			EmailContent.Account account = EmailContent.Account.restoreAccountWithId(CustomizeSessionMessagesList.this, mAccountkey);

			// An account that cannot be restored counts as enabled; only a disabled account hides
			// refresh and net setting.
			if (account == null || account.mIsEnable)
				;
			else {
				MenuItem menuItem = menu.findItem(R.id.refresh);

				if (menuItem != null)
					menuItem.setVisible(false);

				menuItem = menu.findItem(R.id.net_setting);
				if (menuItem != null)
					menuItem.setVisible(false);
			}
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utility.closeDialog(mProgressDialog);
		cancelAllTask();
		// changeCursor(null) runs before the adapter's onDestroy, which stops the refresh timer
		// and drops the checks and the link back to this activity.
		mListAdapter.changeCursor(null);
		mListAdapter.onDestroy();
		this.setListAdapter(null);
		mListAdapter = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back after a start from a notification, with no other activity tracked by
		// FrameworkActivityManager, opens the main screen instead of leaving the app.
		if(KeyEvent.KEYCODE_BACK == keyCode && mCalledbyNotitication == 1){
			if(FrameworkActivityManager.getInstance().sizeOfActivity() <= 1){
				finish();
				MainInterface.actionHandleMainInterface(CustomizeSessionMessagesList.this);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.compose:
			onCompose();
			return true;
		case R.id.refresh:
			onRefresh();
			return true;
		case R.id.accounts:
			onAccounts();
			return true;
		case R.id.account_settings:
			onEditAccount();
			return true;
		case R.id.net_setting:
			onNetSetting();
			return true;
		case R.id.selectall:
			OnSelectAll();
			return true;
			
		case R.id.deselect_all:
			onDeselectAll();
			return true;
		case R.id.del_oneWeek:
			// These numeric codes go unchanged through onMenuDeleteItems to
			// MessageListCommons.getDelMessages.
			onMenuDeleteItems(203);
			return true;
		case R.id.del_oneMonth:
			onMenuDeleteItems(204);
			return true;
		case R.id.del_All:
			onMenuDeleteItems(205);
			return true;
		case R.id.displayUnread:
			OnDisplayUnread();
			return true;
		case R.id.displayAll:
			OnDisplayAll();
			return true;
		case R.id.orderby_sub:
			OnDisplayOrderBySubject();
			return true;
		case R.id.orderby_from:
			OnDisplayOrderBySender();
			return true;
		case R.id.orderby_time:
			OnDisplayOrderByTime();
			return true;
		}
		return super.onOptionsItemSelected(item);
	} 

	/**
	 * Asks for confirmation, then collects the matching message ids of the current mailbox. An
	 * empty result only shows a toast, and a null result does nothing.
	 */
	private void onMenuDeleteItems(final int subItemId){
		new AlertDialog.Builder(this)
		.setTitle(R.string.account_activity_alertdialog_title)
	    .setMessage(R.string.delete_mail_ornot)
	    .setPositiveButton(R.string.add_attachment_dialog_ok, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	        	HashSet<Long> mSelectedSet = MessageListCommons.getDelMessages(mResolver, mMailboxId, mMainAccountKey, subItemId);
	        	if(mSelectedSet != null && mSelectedSet.size() == 0){
	        		Toast.makeText(CustomizeSessionMessagesList.this, getString(R.string.no_item_selected_error_text), Toast.LENGTH_SHORT).show();
	        	}
				if (mSelectedSet != null && mSelectedSet.size() > 0) {
					// Stops automatic requeries while deleting; MSG_HIDE_FOOTLAYOUT turns them
					// back on and closes this dialog.
					createProgressDialog(getString(R.string.menu_delete), mSelectedSet.size());
	                mListAdapter.setCursorCanRef(false);
					mDeleteMessagesTask = new DeleteMessagesTask(mController, CustomizeSessionMessagesList.this, mSelectedSet, mMailboxId, mAccountkey, mHandler);
				}
	        }  
	    })
	    .setNegativeButton(R.string.add_attachment_dialog_cancel, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	            // Do nothing.  
	        }  
	    }).show();		
	}
	
	/**
	 * Select-all replaces whatever is running, including the title and footer tasks, which
	 * onResume rebuilds.
	 */
	private void OnSelectAll() {
		cancelAllTask();
		mSelectAllTask = new SelectAllAsyncTask(this);
		mSelectAllTask.execute();
	}

	private void OnDisplayAll() {
		mDisplayOnlyUnread = false;
		mSelectallShow = false;
		clearAdapterAllSelectedSet();
		// The checks were cleared just before, so this hides the panel; clearing first keeps ids
		// of rows that the new cursor may not show out of later bulk actions.
		showMultiPanel(mListAdapter.getCheckedSize());
		cancelAllTask();
		mDisplayAllTask = new LoadMessagesDisplayAllTask(mMailboxId);
		mDisplayAllTask.execute();
	}
	
	private void OnDisplayUnread(){
		mDisplayOnlyUnread = true;
		mSelectallShow = false;
		clearAdapterAllSelectedSet();
		showMultiPanel(mListAdapter.getCheckedSize());
		cancelAllTask();
		mDisplayUnreadTask = new LoadMessagesUnreadTask(mMailboxId);
		mDisplayUnreadTask.execute();
		
		
	} 
	
	private void OnDisplayOrderBySubject(){
		// The unread filter stays on only in the unread mailbox while it is filtering; anywhere
		// else a new order lists all mail.
		if(!mIsUnreadMailbox || mDisplayOnlyUnread == false){
			mDisplayOnlyUnread = false;
		}
		mSelectallShow = false;
		clearAdapterAllSelectedSet();
		cancelAllTask();
		showMultiPanel(mListAdapter.getCheckedSize());
		// The order type is set before the task runs, because doInBackground, setSessionTitle and
		// the adapter's bind and children queries all read it.
		mLastSelectedOrderType = 1;
		mDisplayOrderBySubjectTask = new LoadMessagesOrderBySubjectTask(mMailboxId);
		mDisplayOrderBySubjectTask.execute();
	}
	
	private void OnDisplayOrderBySender(){
		if(!mIsUnreadMailbox || mDisplayOnlyUnread == false){
			mDisplayOnlyUnread = false;
		}
		mSelectallShow = false;
		clearAdapterAllSelectedSet();
		cancelAllTask();
		showMultiPanel(mListAdapter.getCheckedSize());
		mLastSelectedOrderType = 2;
		mDisplayOrderBySenderTask = new LoadMessagesOrderBySenderTask(mMailboxId);
		mDisplayOrderBySenderTask.execute();
	}
	
	private void OnDisplayOrderByTime(){
		if(!mIsUnreadMailbox || mDisplayOnlyUnread == false){
			mDisplayOnlyUnread = false;
		}
		mSelectallShow = false;
		clearAdapterAllSelectedSet();
		cancelAllTask();
		showMultiPanel(mListAdapter.getCheckedSize());
		mLastSelectedOrderType = 3;
		mDisplayOrderByTimeTask = new LoadMessagesOrderByTimeTask(mMailboxId);
		mDisplayOrderByTimeTask.execute();
	}

	/**
	 * The Runnable captures the set and reads it only after the user confirms; the progress
	 * dialog's maximum is its size at that moment.
	 */
	private void onMultiDelete(final Set<Long> selectedSet) {
	    // Alert user
		Utility.confirmAction(this, getString(R.string.account_activity_alertdialog_title),
				getString(R.string.delete_mail_ornot), new Runnable() {
					public void run() {
						createProgressDialog(getString(R.string.menu_delete), selectedSet.size());
	                    mListAdapter.setCursorCanRef(false);
						mDeleteMessagesTask = new DeleteMessagesTask(mController, CustomizeSessionMessagesList.this, selectedSet, mMailboxId, mAccountkey, mHandler);
					}
				});
	}

	private void onNetSetting() {
		if (mAccountkey != -1) {
			AccountProxyActivity.actionEditAccountProxy(this, mAccountkey);
		}
	}

	/**
	 * Uses toggleMultiple: if every checked message shown is already a favorite, all of them are
	 * cleared, otherwise all of them become favorites.
	 */
	private void onMultiToggleFavorite(Set<Long> selectedSet) {
		toggleMultiple(selectedSet, false, new MultiToggleHelper() {
			public boolean getField(long messageId, Cursor c) {
				return c.getInt(SessionsListAdapter.COLUMN_FAVORITE) != 0;
			}

			public boolean setField(long messageId, Cursor c, boolean newValue) {
				boolean changed = false;
				if (getField(messageId, c) != newValue) {
					onSetMessageFavorite(messageId, newValue);
					changed = true;
				}
				return changed;
			}
		});
	}
	
	/**
	 * Closes any open dialog and replaces it with a horizontal progress bar whose maximum is the
	 * number of messages. Back cannot dismiss it; its cancel button stops the delete task and
	 * clears the checks. showDelProgress moves the bar.
	 */
	private void createProgressDialog(String title,int totalCount){
		Utility.closeDialog(mProgressDialog);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mDeleteMessagesTask != null){
					mDeleteMessagesTask.cancel();
					clearAdapterAllSelectedSet();
					mSelectallShow = false;
				}
			}
		});
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(title); 
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(totalCount);
		mProgressDialog.setProgress(0);
	    mProgressDialog.show();	
	}

	private void clearAdapterAllSelectedSet(){
		mListAdapter.clearGroupSelectedSet();
		mListAdapter.clearChildSelectedSet();
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The worker thread copies the set, so the caller may clear the checks right after this
	 * returns; MSG_HIDE_FOOTLAYOUT_FOR_MARK closes this spinner when the thread ends.
	 */
	private void onMultiToggleRead(Set<Long> selectedSet, boolean mReadOrUnread) {
		mProgressDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.mark_as_read_unread_text), true, false);
		MarkReadUnreadThread mTask = new MarkReadUnreadThread(CustomizeSessionMessagesList.this,
				selectedSet, mReadOrUnread);
		mTask.start();
	}

	/**
	 * Walks every message of the shown mailbox, newest first, and applies smtHelper.setField to
	 * those in selectedSet, skipping messages in sent boxes when asked. It returns how many were
	 * changed, or -1 without a usable cursor. Runs on the worker thread, with a plain query that
	 * it closes itself.
	 */
	private int onMultipleReadUnread(Set<Long> selectedSet, boolean excludeSentBox,
			boolean mReadOrUnread, MultiToggleHelper smtHelper) {
		StringBuilder ids = new StringBuilder();
		if(mDisplayOnlyUnread){
			ids.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId, mMainAccountKey));
		}else{
			ids.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId, mMainAccountKey));
		}
		HashSet<Long> sentBoxIdSet;
		if (excludeSentBox)
			sentBoxIdSet = Utility.getSentBoxes(this, mMailboxId, mMainAccountKey);
		else
			sentBoxIdSet = new HashSet<Long>();
		// The selection only limits rows to the mailbox; whether a row is checked is tested in
		// Java for each row.
		Cursor cursor = getContentResolver().query(EmailContent.Message.CONTENT_URI,mListAdapter.CHILD_PROJECTION, ids.toString(), null,
				"timeStamp DESC");
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.moveToPosition(-1);
				int resultCount = 0;
				while (cursor.moveToNext()) {
					long messageId = (long) (cursor.getInt(SessionsListAdapter.COLUMN_ID));
					if (selectedSet.contains(messageId)) {
						if (!sentBoxIdSet.contains(cursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY)))
							if (smtHelper.setField(messageId, cursor, mReadOrUnread))
								resultCount++;
					}
				}
				return resultCount;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return -1;
	}

	/**
	 * Two passes over one cursor. The first finds whether any checked message is shown and whether
	 * all of them already have the flag; the second writes the opposite of that "all set" result.
	 * Example: three checked messages, two of them favorites: allSet is false, so all must be
	 * favorites, only one actually changes, and 1 is returned.
	 */
	private int toggleMultiple(Set<Long> selectedSet, boolean excludeSentBox,
			MultiToggleHelper smtHelper) {
		// Check if all are set; this determines what we actually do
		StringBuilder ids = new StringBuilder();
		if(mDisplayOnlyUnread){
			ids.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId, mMainAccountKey));
		}else{
			ids.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId, mMainAccountKey));
		}
		HashSet<Long> sentBoxIdSet;
		if (excludeSentBox)
			sentBoxIdSet = Utility.getSentBoxes(this, mMailboxId, mMainAccountKey);
		else
			sentBoxIdSet = new HashSet<Long>();

		// The cursor is closed at the end, once both passes are done.
		Cursor cursor = managedQuery(EmailContent.Message.CONTENT_URI,mListAdapter.CHILD_PROJECTION, ids.toString(), null,
				"timeStamp DESC");
		if (cursor == null || cursor.isClosed()) {
			return -1;
		} else {
			cursor.moveToPosition(-1);
			boolean anySet = false;
			boolean allSet = true;

			// First walk through the selected messages; stop at the first one that is not set
			while (cursor.moveToNext()) {
				long id = (long) (cursor.getInt(SessionsListAdapter.COLUMN_ID));
				// Ids that the shown mailbox does not contain never affect the result.
				if (!selectedSet.contains(id)) {
					continue;
				}
				anySet = true;
				// A single message without the flag is enough to decide "set all", so the scan
				// stops there.
				if (!smtHelper.getField(id, cursor)) {
					allSet = false;
					break;
				}
			}
			int resultCount = 0;
			// Now walk through messages that we care about, and toggle their state
			if (anySet) {
				// If all are set, clear them. Otherwise set them.
				boolean newValue = !allSet;

				// Rewinds the cursor for the writing pass.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					long id = (long) (cursor.getInt(SessionsListAdapter.COLUMN_ID));

					if (!selectedSet.contains(id)) {
						continue;
					}

					if (!sentBoxIdSet.contains(cursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY)))
						if (smtHelper.setField(id, cursor, newValue))
							resultCount++;
				}
			}
			sentBoxIdSet.clear();

			if (cursor != null)
				cursor.close();

			return resultCount;
		}
	}

	/**
	 * Reads and writes one boolean flag of a message row; setField returns whether it had to
	 * change anything, and the callers count those changes.
	 */
	private interface MultiToggleHelper {
		public boolean getField(long messageId, Cursor c);

		public boolean setField(long messageId, Cursor c, boolean newValue);
	}

	@Override
	public void onPause() {
		// Stops controller results and cursor change notices while hidden; onResume adds both back
		// and requeries.
		super.onPause();
		mController.removeResultCallback(mControllerCallback);
		mListAdapter.unRegisterContentObserver(); 
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The deselect-all group is shown only while at least one message is checked.
		menu.setGroupVisible(R.id.deselect_all_group, (mListAdapter.getSelectedSet().size() > 0) ? true : false);
		updateDisplayOrSelectItemMenu(menu,mDisplayOnlyUnread,mIsUnreadMailbox,mSelectallShow);
		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// The position read here is applied by restoreListPosition once a LoadMessagesTask has
		// delivered its cursor.
		mSavedItemTop = state.getInt(STATE_SELECTED_ITEM_TOP, 0);
		mSavedItemPosition = state.getInt(STATE_SELECTED_POSITION, -1);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mControllerCallback == null)
			mControllerCallback = new ControllerResults();

		mController.addResultCallback(mControllerCallback);
		int notifyId = AccountConfigEx.getEmailNotificationId(this);
		NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancel(notifyId);
		// Brings the title spinner back in line with refreshes that may have ended while the
		// activity was paused.
		autoUpdateTitleProgress(mMailboxId);
	 
		// Requeries the cursor to pick up changes missed while paused, then listens for changes
		// again.
		mListAdapter.reRegisterContentObserver();
		
		// The title is rebuilt on every resume unless a title task is still running.
		if(mSetTitleTask == null || mSetTitleTask.getStatus() == AsyncTask.Status.FINISHED){
			mSetTitleTask = new SetTitleTask(mMailboxId, mPickMode);
			mSetTitleTask.execute();
		}

	}
	
	/**
	 * Shows whichever of display-all and display-unread is the other mode, except in the unread
	 * mailbox, whose entries onCreateOptionsMenu hid; select-all is hidden once everything has
	 * been selected.
	 */
	private void updateDisplayOrSelectItemMenu(Menu menu,boolean mDisplayOnlyUnread,boolean isUnreadMailbox,boolean mSelectallShow){
		if(!isUnreadMailbox){
			if(mDisplayOnlyUnread){
				MenuItem menuItem = menu.findItem(R.id.displayAll);
				if(menuItem != null){
					menuItem.setVisible(true);
				}
				menuItem = menu.findItem(R.id.displayUnread);
				if(menuItem != null){
					menuItem.setVisible(false);
				}
			}else{
				MenuItem menuItem = menu.findItem(R.id.displayUnread);
				if(menuItem != null){
					menuItem.setVisible(true);
				}
				menuItem = menu.findItem(R.id.displayAll);
				if(menuItem != null){
					menuItem.setVisible(false);
				}
			}
		}
		if(mSelectallShow){
			MenuItem menuItem = menu.findItem(R.id.selectall);
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}else{
			MenuItem menuItem = menu.findItem(R.id.selectall);
			if(menuItem != null){
				menuItem.setVisible(true);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 
		saveListPosition();

		outState.putInt(STATE_SELECTED_POSITION, mSavedItemPosition);
		outState.putInt(STATE_SELECTED_ITEM_TOP, mSavedItemTop);
		// The mailbox id is saved only after a configuration change; onCreate reads it only when
		// the intent names no mailbox.
		if (mConfigChanged)
			outState.putLong(MIALBOXKEY_VALUE, mMailboxId);
	}

	private void restoreListPosition() {
		// Restore previous reading position
		if (mSavedItemPosition >= 0) {
			getExpandableListView().setSelectionFromTop(mSavedItemPosition, mSavedItemTop);
			mSavedItemPosition = -1;
			mSavedItemTop = 0;
		}
	}

	/**
	 * Saves the selected row and its top offset or, with no selection, the first visible row and
	 * its offset, so the list reopens near the same place.
	 */
	private void saveListPosition() {
		mSavedItemPosition = getExpandableListView().getSelectedItemPosition();
		if (mSavedItemPosition >= 0) {
			mSavedItemTop = getExpandableListView().getSelectedView().getTop();
		} else {
			// Record the first visible message, so if the user rotates, we
			// can still be viewing messages in the same general area.
			mSavedItemPosition = getExpandableListView().getFirstVisiblePosition();
			if (mSavedItemPosition >= 0) {
				mSavedItemTop = 0;
				View view = getExpandableListView().getChildAt(0);
				if (view != null) {
					mSavedItemTop = view.getTop();
				}
			}
		}
	}
 
	/**
	 * Collects the ids of all messages in the session of the given group row.
	 */
	private HashSet<Long> OnContextHandleSession(Cursor bigcursor) { 
		// Builds the filter the adapter uses for this group's children and returns all their ids;
		// an empty group gives an empty set. Subject and sender groups bind their key as an
		// argument, while time groups write the bucket into the text and use the time child
		// projection.
		HashSet<Long> selectedSet = new HashSet<Long>();
		StringBuilder selection = new StringBuilder();
		
		long mailboxId = bigcursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY);
		long accountId = bigcursor.getLong(SessionsListAdapter.COLUMN_ACCOUNT_KEY);
		String[] selectionArgs = null;
		
		String[] projection = null;
		if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
			selection.append(Utility.buildMailContactsSelection(this, mMailboxId, mGMailboxType,mAccountkey));
			selection.append(buildMailsContactsModeSelection());
		}else if(mLastSelectedOrderType == 3 || mLastSelectedOrderType == 2)
		{
			selection.append(Utility.buildMailboxIdSelection(mResolver,mMailboxId,mMainAccountKey));
		}
		else{
			selection.append(Utility.buildChildrenSessionSelection(this, mResolver, mailboxId, mGMailboxType, accountId,mMainAccountKey));
		}
		switch(mLastSelectedOrderType){
					case 1:
								selection.append(" AND sessionSubject=?");
								selectionArgs = new String[]{bigcursor.getString(SessionsListAdapter.COLUMN_SESSION_SUBJECT)};
								projection = mListAdapter.CHILD_PROJECTION;
								break;
					case 2:
								selection.append(" AND displayName=?");
								selectionArgs = new String[]{bigcursor.getString(SessionsListAdapter.COLUMN_DISPLAY_NAME)};
								projection  = mListAdapter.CHILD_PROJECTION;
								break;
					case 3:
								selection.append(" AND TIMESESSION=" + String.valueOf(bigcursor.getInt(SessionsListAdapter.COLUMN_GROUP_TIMESSION)));
								projection  = mListAdapter.TIME_CHILD_PROJECTION;
								break;
		}
		
		
		// The cursor is taken out of the activity's management before it is closed, so the
		// activity does not requery or close it again later.
		Cursor cursor = managedQuery(EmailContent.Message.CONTENT_URI, projection, selection.toString(), selectionArgs, "timeStamp DESC");
		 
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			   		try{
		    			while (cursor.moveToNext()) {  
		    				selectedSet.add(cursor.getLong(SessionsListAdapter.COLUMN_ID));
		    			}
		    		}finally{
		    			if(cursor != null){
		    				stopManagingCursor(cursor);
		    				cursor.close();
		    			}
		    		}   		
		}
		return selectedSet;
	}

	private void onSetMessageFavorite(long messageId, boolean newFavorite) {
		mController.setMessageFavorite(messageId, newFavorite);
	}
	
	/**
	 * Receives controller progress for mailbox refreshes, mailbox list loads and sends; view
	 * changes here go through mHandler rather than touching views directly.
	 */
	private class ControllerResults implements Controller.Result {
		MessagingException mSendMessageException;
		/**
		 * Mailbox type that FindMailboxTask is waiting for; set before updateMailboxList starts
		 * and used when that list load reaches 100.
		 */
		int mWaitForMailboxType = -1;

		// Update the progress cursor in the title bar
		private void updateProgress(MessagingException result, int progress) {
			// Progress 0 shows the spinner, while 100 or an error hides it; values in between
			// leave it as it is.
			if (result != null || progress == 100) {
				mHandler.progress(false);
			} else if (progress == 0) {
				mHandler.progress(true);
				 
			}
		}

		// Update the error banner in the title bar
		private void updateBanner(MessagingException result, int progress, long mailboxId) {
			// Only for the mailbox being shown
			if (mailboxId == mMailboxId) {
				// An error picks its message by exception class and then by exception type; any
				// other type keeps the generic network error text.
				if (result != null) {
					int id = R.string.status_network_error;
					if (result instanceof AuthenticationFailedException) {
						id = R.string.account_setup_failed_dlg_auth_message;
					} else if (result instanceof CertificateValidationException) {
						id = R.string.account_setup_failed_dlg_certificate_message;
					} else {
						switch (result.getExceptionType()) {
						case 1:
							id = R.string.account_setup_failed_ioerror;
							break;
						case 2:
							id = R.string.account_setup_failed_tls_required;
							break;
						case 3:
							id = R.string.account_setup_failed_auth_required;
							break;
						case 4:
							id = R.string.account_setup_failed_security;
							break;
						case 8:
							id = R.string.flow_guage;
							break;

						}
					}
					mHandler.showErrorBanner(getString(id));
				}
				// Without an error, clear the banner once progress is reported
				else if (progress > 0) {
					mHandler.showErrorBanner(null);
				}
			}
		}

		public void updateMailboxCallback(MessagingException result, long accountId,
				long mailboxId, int progress, int numNewMessages, int numTotalMessages,
				String additionalInfo, long timestamp) {
			// Handles results for this account, or any result while a combined mailbox is shown,
			// whose ids are below -1.
			if (accountId == mAccountkey || mMailboxId < -1) {
				updateBanner(result, progress, mailboxId);
				if (result != null || progress == 100) {
					// On finish or error the refresh time is recorded, the mailbox leaves the
					// title progress map and the load-more guard is released.
					RpmmsApp.updateMailboxRefreshTime(mMailboxId);
					RpmmsApp.removeFromTitleProgressMap(mailboxId);
					mHandler.loadFinished();
				}

			}
			// The spinner follows every refresh, including those of other accounts.
			updateProgress(result, progress);
		}

		public synchronized void updateMailboxListCallback(MessagingException result, long accountId,
				int progress) {
			// When this account's mailbox list is loaded, a new FindMailboxTask runs without
			// recursion, so a mailbox that is still missing does not start another load.
			if (accountId == mAccountkey) {
				updateProgress(result, progress);
				if (progress == 100)
					mHandler.lookupMailboxType(accountId, mWaitForMailboxType);
			}
		}

		public void loadMessageForViewCallback(MessagingException result, long messageId,
				int progress) {
		}

		public void loadMessageFullBodyForViewCallback(MessagingException result,
				long messageId, int progress, int result_code) {
		}

		public void loadAttachmentCallback(MessagingException result, long accountId,
				long attachmentId, int progress) {
		}

		public void sendMailCallback(MessagingException result, long accountId, long mailboxId,
				int progress) {
			// Only handle sends while the footer is in send mode.
			if (mListFooterMode == LIST_FOOTER_MODE_SEND) {
				// Get start of send
				if (mailboxId == -1 && result == null && progress == 0) {
					// Mailbox id -1 with progress 0 and no error marks the start of a whole send,
					// so the remembered error is reset.
					mSendMessageException = null;
				}
				// Save the first error we encounter
				if (result != null && mSendMessageException == null) {
					mSendMessageException = result;
				}
				// Get end of send
				if (mailboxId == -1 && progress == 100) {
					// Display the first error we saw
					updateBanner(mSendMessageException, progress, mMailboxId);
				}
				updateProgress(result, progress);
			}
		}

		public void serviceCheckMailCallback(MessagingException result, long accountId,
				long mailboxId, int progress, long tag) {
		}

		public void doSpaceSortingCallback(SpaceSortingMessage message, ArchiveException ad) {

		}

		public void downloadContactsCallback(MessagingException e, long proxyAccountId,
				int total, Folder.ContactResult result) {

		}

		public void proxyAccountNetOpCallback(MessagingException result, long accountId,
				String opName, int opPhrase, int total) {

		}
	}

	/**
	 * Async task for loading the session groups of a mailbox.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void, Cursor> {

		private long mMailboxKey;
		private long mAccountKey;
		 
		/**
		 * Also records the mailbox and account on the activity.
		 */
		public LoadMessagesTask(long mailboxKey, long accountKey) {
			mMailboxKey = mailboxKey;
			mAccountKey = accountKey;
			mAccountkey = accountKey;
			mMailboxId = mailboxKey;
		}

		@Override
		protected Cursor doInBackground(Void... params) {

			Cursor message = null;
			Uri uri = null;
			StringBuilder selection = new StringBuilder();
			// Contact pick mode always groups by subject over the contact filter.
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				uri = EmailContent.Message.SUBJECTGROUP_URI; 
			}
			else{
				// The combined unread view (-3) asks for unread rows only.
				boolean unread = (mMailboxKey == -3L);
				// buildSessionSelection returns the WHERE text and a code: 1 picks the
				// subject-grouped URI, 2 the plain message URI, and anything else stops the load.
				String[] result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountKey,"sessionSubject",unread,mMainAccountKey);
				if(result == null ){
					return null;
				}
				selection.append(result[0]);
				 
				switch (Integer.valueOf(result[1])) {
				case -1:
					return null;
				case 1:
					uri = EmailContent.Message.SUBJECTGROUP_URI;
					break;
				case 2:
					uri = EmailContent.Message.CONTENT_URI;
					break;
				default:
					return null;
				}
			}
			
			
		 
			if (uri == null) {
				return null;
			} else {
				// Groups come newest first, sorted by the GROUPTIMESTAMP alias defined in
				// PROJECTION.
				message = mContentResolver.query(uri, SessionsListAdapter.PROJECTION, selection.toString(), null, "GROUPTIMESTAMP DESC");
				selection.delete(0, selection.length() -1);
			}

			return message;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// A null cursor leaves the list as it was.
			if (cursor == null || cursor.isClosed())
				return;

			setSessionTitle();
			// An empty mailbox other than inbox and outbox shows the no-message view;
			// updateListView turns it back when rows appear after a requery.
			if (cursor.getCount() == 0 && mGMailboxType != 1 && mGMailboxType != 5) {
				findViewById(R.id.no_message_view).setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			mListAdapter.changeCursor(cursor);
			autoUpdateTitleProgress(mMailboxId);
			// The saved position is applied after the cursor, so there are rows to scroll to.
			restoreListPosition();
			autoRefreshStaleMailbox();
			// The combined inbox clears the new-mail count of all accounts (-1); a real mailbox
			// clears only its own account's count.
			if (mMailboxKey == -2L)
     			MailService.resetNewMessageCount(CustomizeSessionMessagesList.this, -1);
			else if (mMailboxKey >= 0 && mAccountKey != -1)
				MailService.resetNewMessageCount(CustomizeSessionMessagesList.this, mAccountKey);

		}
	}

	/**
	 * Reloads with the unread filter off for the current order type; unlike the other loaders it
	 * leaves the order title alone.
	 */
	private class LoadMessagesDisplayAllTask extends AsyncTask<Void, Void, Cursor>{

		private long mMailboxKey;
		 
		LoadMessagesDisplayAllTask(long mailboxKey) {
			mMailboxKey = mailboxKey; 
		}
		@Override
		protected Cursor doInBackground(Void... params) {
			StringBuilder selection = new StringBuilder();
			String[] projection = null;
			Uri uri = null;
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				// Contact mode picks the grouped URI for the order type; time grouping needs
				// TIME_PROJECTION for its TIMESESSION column.
				switch(mLastSelectedOrderType)
				{
				case 1:
						uri = EmailContent.Message.SUBJECTGROUP_URI;
						projection = SessionsListAdapter.PROJECTION;
						break;
				case 2:
						uri = EmailContent.Message.DISPLAYNAMEGROUP_URI;
						projection = SessionsListAdapter.PROJECTION;
						break;
				case 3:
						uri = EmailContent.Message.TIMEGROUP_URI;
						projection = mListAdapter.TIME_PROJECTION;
						break;
				}
			}
			else
			{	
				switch(mLastSelectedOrderType)
				{
					case 1:
									String[] result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountkey,"sessionSubject",false,mMainAccountKey);
									if(result  == null){
										return null;
									}
									
									selection.append(result[0]);
									 
									switch (Integer.valueOf(result[1])) {
									case -1:
										return null;
									case 1:
										uri = EmailContent.Message.SUBJECTGROUP_URI;
										break;
									case 2:
										uri = EmailContent.Message.CONTENT_URI;
										break;
									default:
										return null;
									}
									projection = SessionsListAdapter.PROJECTION;
									break;
								case 2:
									result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountkey,"displayName",false,mMainAccountKey);
									
									selection.append(result[0]);
									 
									switch (Integer.valueOf(result[1])) {
									case -1:
										return null;
									case 1:
										uri = EmailContent.Message.DISPLAYNAMEGROUP_URI;
										break;
									case 2:
										uri = EmailContent.Message.CONTENT_URI;
										break;
									default:
										return null;
									}
									projection = SessionsListAdapter.PROJECTION;
									break;
								case 3:
												uri = EmailContent.Message.TIMEGROUP_URI;
												projection = mListAdapter.TIME_PROJECTION;
												// Time order always uses the plain mailbox filter.
												selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxKey, mMainAccountKey));
												break;
				}
			}
	 	 
			
		return  mContentResolver.query(uri, projection, selection.toString(), null,"GROUPTIMESTAMP DESC");
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if(result == null || result.isClosed()) return;
			mListAdapter.changeCursor(result);
			 
		}
		
	}
 
	
	/**
	 * Like LoadMessagesDisplayAllTask but unread only: flagRead=0 is added directly for contact
	 * and time queries and requested through buildSessionSelection for subject and sender.
	 */
	private class LoadMessagesUnreadTask extends AsyncTask<Void, Void, Cursor>{

		private long mMailboxKey;
		 
		LoadMessagesUnreadTask(long mailboxKey) {
			mMailboxKey = mailboxKey; 
		}
		@Override
		protected Cursor doInBackground(Void... params) {
			StringBuilder selection = new StringBuilder();
			String[] projection = null;
			Uri uri = null;
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				selection.append(" AND flagRead=0");
				switch(mLastSelectedOrderType)
				{
				case 1:
									
									uri = EmailContent.Message.SUBJECTGROUP_URI;
									projection = SessionsListAdapter.PROJECTION;
									break;
				case 2:
									uri = EmailContent.Message.DISPLAYNAMEGROUP_URI;
									projection = SessionsListAdapter.PROJECTION;
									break;
				case 3:
									uri = EmailContent.Message.TIMEGROUP_URI;
									projection = mListAdapter.TIME_PROJECTION;
									break;
				}
			}
			else
			{	
				
				switch(mLastSelectedOrderType)
				{
						case 1:
										String[] result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountkey,"sessionSubject",true,mMainAccountKey);
										
										if(result  == null){
											return null;
										}
										
										selection.append(result[0]);
										 
										switch (Integer.valueOf(result[1])) {
										case -1:
											return null;
										case 1:
											uri = EmailContent.Message.SUBJECTGROUP_URI;
											break;
										case 2:
											uri = EmailContent.Message.CONTENT_URI;
											break;
										default:
											return null;
										}
										projection = SessionsListAdapter.PROJECTION;
										break;
					case 2:
										result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountkey,"displayName",true,mMainAccountKey);
										
										if(result == null){
											return null;
										}
										
										selection.append(result[0]);
										 
										switch (Integer.valueOf(result[1])) {
										case -1:
											return null;
										case 1:
											uri = EmailContent.Message.DISPLAYNAMEGROUP_URI;
											break;
										case 2:
											uri = EmailContent.Message.CONTENT_URI;
											break;
										default:
											return null;
										}
										projection = SessionsListAdapter.PROJECTION;
										break;
					case 3:
										uri = EmailContent.Message.TIMEGROUP_URI;
										selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxKey, mMainAccountKey));
										selection.append(" AND flagRead=0");
										projection = mListAdapter.TIME_PROJECTION;
										break;
				}
			}
	 
			return mContentResolver.query(uri, projection, selection.toString(), null,
					"GROUPTIMESTAMP DESC");
		}
		@Override
		protected void onPostExecute(Cursor result) {
			if(result == null || result.isClosed()) return;
			setSessionTitle();
			mListAdapter.changeCursor(result);
		}
		
	}
	/**
	 * Groups into today and earlier buckets through TIMEGROUP_URI; the unread filter is kept if it
	 * is on.
	 */
	private class LoadMessagesOrderByTimeTask extends AsyncTask<Void, Void, Cursor>{
		
		private long mMailboxKey;
		 
		LoadMessagesOrderByTimeTask(long mailboxKey) {
			mMailboxKey = mailboxKey; 
		}
		@Override
		protected Cursor doInBackground(Void... params) {
			StringBuilder selection = new StringBuilder();
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				 
			}
			else
			{	
				selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxKey, mMainAccountKey));
			}
	 
			if(mDisplayOnlyUnread){
				selection.append(" AND flagRead=0");
			}
			return mContentResolver.query(EmailContent.Message.TIMEGROUP_URI, mListAdapter.TIME_PROJECTION, selection.toString(), null,"GROUPTIMESTAMP DESC"); 
		} 
		
		@Override
		protected void onPostExecute(Cursor result) {
			if(result == null || result.isClosed()) return;
			setSessionTitle();
			mListAdapter.changeCursor(result);
		}
		
	}
 
	/**
	 * Groups by sender display name; the unread filter is kept if it is on.
	 */
	private class LoadMessagesOrderBySenderTask extends AsyncTask<Void, Void, Cursor>{
		
		private long mMailboxKey;
		 
		LoadMessagesOrderBySenderTask(long mailboxKey) { 
			mMailboxKey = mailboxKey; 
		}
		@Override
		protected Cursor doInBackground(Void... params) {
			StringBuilder selection = new StringBuilder();
			Uri uri = null;
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				if (mDisplayOnlyUnread) {
					selection.append(" AND flagRead=0");
				}
				uri = EmailContent.Message.DISPLAYNAMEGROUP_URI; 
			}
			else
			{	
				selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxKey, mMainAccountKey));
				if (mDisplayOnlyUnread) {
					selection.append(" AND flagRead=0");
				}
				uri = EmailContent.Message.DISPLAYNAMEGROUP_URI;
			}
			Cursor cursor = mContentResolver.query(uri,SessionsListAdapter.PROJECTION, selection.toString(), null,
					"GROUPTIMESTAMP DESC");
			selection.delete(0, selection.length() -1);
			return cursor;
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if(result == null || result.isClosed()) return;
			setSessionTitle();
			 
			mListAdapter.changeCursor(result);
		}
		
		
	}

	/**
	 * Shows the current order in the title; an unknown order type is reset to subject order.
	 */
	private void setSessionTitle() {
		String textViewText = null;
		switch (mLastSelectedOrderType) {
		case 1:
			textViewText = getString(R.string.orderby_submenu_subject_label);
			break;
		case 2:
			textViewText = getString(R.string.orderby_submenu_from_label);
			break;
		case 3:
			textViewText = getString(R.string.orderby_submenu_time_label);
			break;
		default:
			if (RpmmsApp.DEBUG)
				Log.v("setSessionTitle", "mLastSelectedOrderType="
						+ mLastSelectedOrderType);
			mLastSelectedOrderType = 1;
			textViewText = getString(R.string.orderby_submenu_subject_label);
			break;
		}
		mSessionTitle.setText(textViewText);
	}

	/**
	 * Groups by session subject; mDisplayOnlyUnread is passed on, so buildSessionSelection can
	 * limit the rows to unread mail.
	 */
	private class LoadMessagesOrderBySubjectTask extends AsyncTask<Void, Void, Cursor>{

		private long mMailboxKey;
		 
		LoadMessagesOrderBySubjectTask(long mailboxKey) {
			mMailboxKey = mailboxKey; 
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			StringBuilder selection = new StringBuilder();
			Uri uri = null;
			if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this, mMailboxKey, mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				if(mDisplayOnlyUnread){
					selection.append(" AND flagRead=0");
				}
				uri = EmailContent.Message.SUBJECTGROUP_URI;
			}
			else{
				String[] result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxKey,mAccountkey,"sessionSubject",mDisplayOnlyUnread,mMainAccountKey);
				if(result == null){
					return null;
				}
				
				selection.append(result[0]);
				 
				switch (Integer.valueOf(result[1])) {
				case -1:
					return null;
				case 1:
					uri = EmailContent.Message.SUBJECTGROUP_URI;
					break;
				case 2:
					uri = EmailContent.Message.CONTENT_URI;
					break;
				default:
					return null;
				}
			}
			
			return mContentResolver.query(uri,SessionsListAdapter.PROJECTION, selection.toString(), null,
					"GROUPTIMESTAMP DESC");
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if(result == null || result.isClosed()) return;
			setSessionTitle();
			 
			mListAdapter.changeCursor(result);
		}
		
	}
	/**
	 * Turns an account and a mailbox type into a mailbox id, then starts the title and message
	 * loads for it. When nothing is found it stops there, after asking the controller for the
	 * mailbox list if recursion is allowed.
	 */
	private class FindMailboxTask extends AsyncTask<Void, Void, Long> {

		private long mAccountId;
		private int mMailboxType;
		private boolean mOkToRecurse;

		public FindMailboxTask(long accountId, int mailboxType, boolean okToRecurse) {
			mAccountId = accountId;
			mMailboxType = mailboxType;
			mOkToRecurse = okToRecurse;
		}

		@Override
		protected Long doInBackground(Void... params) {
			long mailboxId = EmailContent.Mailbox.findMailboxOfType(CustomizeSessionMessagesList.this,
					mAccountId, mMailboxType);
			// Mailbox not found yet: refresh the mailbox list and look again when it is done
			if (mailboxId == -1L && mOkToRecurse) {
				// The wanted type is stored first, so updateMailboxListCallback knows what to look
				// up when the list arrives.
				mControllerCallback.mWaitForMailboxType = mMailboxType;
				mController.updateMailboxList(mAccountId, mControllerCallback);
			}
			return mailboxId;
		}

		@Override
		protected void onPostExecute(Long mailboxId) {
			// A result of -1 leaves the list empty until updateMailboxListCallback triggers a
			// second lookup.
			if (mailboxId == null || mailboxId == -1L)
				return;
			mMailboxId = mailboxId;
			mSetTitleTask = new SetTitleTask(mMailboxId, mPickMode);
			mSetTitleTask.execute();
			mLoadMessagesTask = new LoadMessagesTask(mMailboxId, mAccountId);
			mLoadMessagesTask.execute();

		}
	}

	/**
	 * Async task for working out the footer mode of a mailbox.
	 */
	private class SetFooterTask extends AsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(Long... params) {
			// The mailbox row overrides the passed account id when it exists; a bad mailbox URI
			// gives 0, which is LIST_FOOTER_MODE_NONE.
			long mailboxId = params[0];
			long accountId = params[1];
			int mailboxType = -1;
			// Get the account and type of the mailbox in question
			if (mailboxId != -1L)
				try {
					Uri uri = ContentUris.withAppendedId(EmailContent.Mailbox.CONTENT_URI, mailboxId);
					Cursor c = mResolver.query(uri, MAILBOX_ACCOUNT_AND_TYPE_PROJECTION, null,
							null, null);
					try {
						if (c.moveToFirst()) {
							accountId = c.getLong(0);
							mailboxType = c.getInt(1);
						}
					} finally {
						c.close();
					}
				} catch (IllegalArgumentException e) {
					return 0;
				}
			// Type -1, meaning no mailbox row, falls through to the account checks.
			switch (mailboxType) {
			// Outbox
			case 5:
				return LIST_FOOTER_MODE_SEND;
			// Drafts, sent and trash
			case 4:
			case 6:
			case 7:
				return LIST_FOOTER_MODE_NONE;
			}

			// If account does not exist yet, exit immediately.
			if (accountId == -1) {
				return LIST_FOOTER_MODE_NONE;
			}

			EmailContent.Account account = EmailContent.Account.restoreAccountWithId(CustomizeSessionMessagesList.this,
					accountId);
			// A sync interval of -2 marks push mode; the flag is written from the background
			// thread.
			if (account == null)
				return LIST_FOOTER_MODE_NONE;
			// Save account push mode mailbox flag
			mPushModeMailbox = (account.mSyncInterval == -2);

			// Offer loading more mails only for accounts handled by the messaging controller.
			if (mController.isMessagingController(account)) {
				return LIST_FOOTER_MODE_MORE;
			} else {
				return LIST_FOOTER_MODE_NONE;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != null) {
				finishFooterView(result);
			}
		}
	}

	/**
	 * Builds the two title texts in the background: the account name for the right side and the
	 * mailbox name for the left.
	 */
	private class SetTitleTask extends AsyncTask<Void, Void, String[]> {

		private long mMailboxKey;
		private int mMode;

		public SetTitleTask(long mailboxKey, int mode) {
			mMailboxKey = mailboxKey;
			mMode = mode;
		}

		/**
		 * Known mailbox types get a localized name; any other type returns null, so the stored
		 * display name is used.
		 */
		private String getMailboxText(int type) {
			String title = null;

			switch (type) {
			case 1:
				title = getString(R.string.mailbox_name_display_inbox);
				break;
			case 5:
				title = getString(R.string.mailbox_name_display_outbox);
				break;
			case 6:
				title = getString(R.string.mailbox_name_display_sent);
				break;
			case 7:
				title = getString(R.string.mailbox_name_display_trash);
				break;
			case 4:
				title = getString(R.string.mailbox_name_display_drafts);
				break;
			case 8:
				title = getString(R.string.mailbox_name_display_junk);
				break;
			case 0:
				title = getString(R.string.mailbox_name_display_unread);
				break;

			}
			return title;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String accountName = null;
			String mailboxName = null;
			String message = null;
			// Combined mailboxes get fixed titles and no account name.
			if (mMailboxKey == -2L) {
				message = getString(R.string.account_folder_list_summary_inbox);
			} else if (mMailboxKey == -3L) {
				message = getString(R.string.mailbox_name_display_all_unread);
			} else if (mMailboxKey == -4L) {
				message = getString(R.string.account_folder_list_summary_starred);
			} else if (mMailboxKey == -5L) {
				message = getString(R.string.account_folder_list_summary_drafts);
			} else if (mMailboxKey == -6L) {
				message = getString(R.string.account_folder_list_summary_outbox);
			} else {
				Cursor mailboxCursor = mResolver.query(EmailContent.Mailbox.CONTENT_URI, MAILBOX_NAME_PROJECTION,
						ID_SELECTION, new String[] { Long.toString(mMailboxKey) }, null);
				String accountKey = null;
				try {
					if (mailboxCursor.moveToFirst()) {
						int type = mailboxCursor.getInt(MAILBOX_NAME_COLUMN_TYPE);

						mailboxName = getMailboxText(type);
						if (mailboxName == null) {
							mailboxName = mailboxCursor
									.getString(MAILBOX_NAME_COLUMN_ID);
						}

						accountKey = mailboxCursor
								.getString(MAILBOX_NAME_COLUMN_ACCOUNT_KEY);
					}
				} finally {
					mailboxCursor.close();
				}

				// Contact pick mode and the unread mailbox replace the mailbox name.
				if (mMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
					mailboxName = getString(R.string.message_view_mails_contacts);
				}

				if (mIsUnreadMailbox) {
					mailboxName = getMailboxText(0);
				}

				if (accountKey != null) {
					Cursor accountCursor = mResolver.query(EmailContent.Account.CONTENT_URI,
							ACCOUNT_NAME_PROJECTION, ID_SELECTION,
							new String[] { accountKey }, null);
					try {
						if (accountCursor.moveToFirst()) {
							accountName = accountCursor
									.getString(ACCOUNT_DISPLAY_NAME_COLUMN_ID);
						}
					} finally {
						accountCursor.close();
					}
				}
			}
			// A real mailbox name wins, since message is only set for combined ids; onPostExecute
			// skips null entries and leaves that title text unchanged.
			String[] texts = new String[] { accountName, mailboxName != null ? mailboxName : message };
			return texts;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (result != null) {
				if (result[0] != null) {
					mRightTitle.setText(result[0]);
				}
				if (result[1] != null) {
					mLeftTitle.setText(result[1]);
				}
			}
		}

	}

	/**
	 * Stops every loader and helper task through Utility and drops the handles, so the next start
	 * always creates a new task; SetTitleTask is stopped too and onResume rebuilds it.
	 */
	private void cancelAllTask() {
		Utility.cancelTaskInterrupt(mLoadMessagesTask);
		mLoadMessagesTask = null;
		Utility.cancelTaskInterrupt(mFindMailboxTask);
		mFindMailboxTask = null;
		Utility.cancelTaskInterrupt(mSetTitleTask);
		mSetTitleTask = null;
		Utility.cancelTaskInterrupt(mSetFooterTask);
		mSetFooterTask = null;
		
		Utility.cancelTaskInterrupt(mDisplayOrderBySubjectTask);
		mDisplayOrderBySubjectTask = null;
		Utility.cancelTaskInterrupt(mDisplayOrderBySenderTask);
		mDisplayOrderBySenderTask = null;
		Utility.cancelTaskInterrupt(mDisplayAllTask);
		mDisplayAllTask = null;
		Utility.cancelTaskInterrupt(mDisplayUnreadTask);
		mDisplayUnreadTask = null;
		Utility.cancelTaskInterrupt(mDisplayOrderByTimeTask);
		mDisplayOrderByTimeTask = null;
		Utility.cancelTaskInterrupt(mSelectAllTask);
		mSelectAllTask = null;
	}

	/**
	 * Its messages run on the UI thread; the helper methods below wrap requests as messages, so
	 * callers on other threads can use them.
	 */
	class MessageListHandler extends Handler {
		private static final int MSG_PROGRESS = 1;
		private static final int MSG_LOOKUP_MAILBOX_TYPE = 2;
		private static final int MSG_ERROR_BANNER = 3;
		private static final int MSG_REQUERY_LIST = 4;
		private static final int MSG_HIDE_FOOTLAYOUT = 5;
		private static final int MSG_UPDATE_DELETE_PROGRESS = 6;
		private static final int MSG_HIDE_FOOTLAYOUT_FOR_MARK = 7;
		private static final int MSG_LOAD_MORE_FINISHED = 8;
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// The flag shows or hides both the title spinner and the footer spinner and
				// switches the footer text.
				boolean showProgressIcon = (msg.arg1 != 0);
				if (showProgressIcon) {
					mProgressIcon.setVisibility(View.VISIBLE);
				} else {
					mProgressIcon.setVisibility(View.GONE);
				}
				if (mListFooterProgress != null) {
					mListFooterProgress.setVisibility(showProgressIcon ? View.VISIBLE : View.GONE);
				}
				setListFooterText(showProgressIcon);
				break;
			case MSG_LOOKUP_MAILBOX_TYPE:
				// Any unfinished lookup is cancelled first, so only one FindMailboxTask is active.
				if (mFindMailboxTask != null
						&& mFindMailboxTask.getStatus() != AsyncTask.Status.FINISHED) {
					mFindMailboxTask.cancel(true);
					mFindMailboxTask = null;
				}
				long accountId = (Long) msg.obj;
				int mailboxType = msg.arg1;
				mFindMailboxTask = new FindMailboxTask(accountId, mailboxType, false);
				mFindMailboxTask.execute();
				
				break;
			case MSG_ERROR_BANNER:
				String message = (String) msg.obj;
				// The banner is animated only when its visibility actually changes; a new error
				// text on a visible banner just replaces the text.
				boolean bannerIsVisible = (mErrorBanner.getVisibility() == View.VISIBLE);
				if (message != null) {
					mErrorBanner.setText(message);
					if (!bannerIsVisible) {
						mErrorBanner.setVisibility(View.VISIBLE);
						mErrorBanner.startAnimation(AnimationUtils.loadAnimation(
								CustomizeSessionMessagesList.this, R.anim.header_appear));
					}
				} else {
					if (bannerIsVisible) {
						mErrorBanner.setVisibility(View.GONE);
						mErrorBanner.startAnimation(AnimationUtils.loadAnimation(
								CustomizeSessionMessagesList.this, R.anim.header_disappear));
					}
				}
				break;
			case MSG_REQUERY_LIST:
				if (mListAdapter != null) {
					mListAdapter.doRequery();
				}
				break;
			// After marking read or unread: clears the checks, hides the panel, requeries and
			// closes the spinner opened by onMultiToggleRead.
			case MSG_HIDE_FOOTLAYOUT_FOR_MARK:
				clearAdapterAllSelectedSet();
				showMultiPanel(mListAdapter.getCheckedSize());
				if (mListAdapter != null) {
					mListAdapter.doRequery();
				}
				Utility.closeDialog(mProgressDialog);
				break;
			// After a delete the same steps run, and automatic requeries, turned off when the
			// delete started, are allowed again.
			case MSG_HIDE_FOOTLAYOUT:
				clearAdapterAllSelectedSet();
				showMultiPanel(mListAdapter.getCheckedSize());
				if (mListAdapter != null) {
					mListAdapter.setCursorCanRef(true);
					mListAdapter.doRequery();
				}
				Utility.closeDialog(mProgressDialog);
				RpmmsLog.v(TAG, "schedule can be continue: " +mListAdapter.mCursorCanRef, 4369);
				break;
			case MSG_UPDATE_DELETE_PROGRESS:
				if (mProgressDialog != null)
					mProgressDialog.setProgress(msg.arg1);
				break;
			// Releases the guard set by onLoadMoreMessages.
			case MSG_LOAD_MORE_FINISHED:
				mBIsLoadMore = false;
				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * arg1 is 1 to show the spinner and 0 to hide it.
		 */
		public void progress(boolean progress) {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_PROGRESS;
			msg.arg1 = progress ? 1 : 0;
			sendMessage(msg);
		}

		/**
		 * The account id travels as the message object and the type in arg1.
		 */
		public void lookupMailboxType(long accountId, int mailboxType) {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_LOOKUP_MAILBOX_TYPE;
			msg.arg1 = mailboxType;
			msg.obj = accountId;
			sendMessage(msg);
		}

		public void showErrorBanner(String message) {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_ERROR_BANNER;
			msg.obj = message;
			sendMessage(msg);
		}

		public void requeryList() {
			sendEmptyMessage(MSG_REQUERY_LIST);
		}

		public void hideFootlayout() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_HIDE_FOOTLAYOUT;
			sendMessage(msg);
		}
		
		public void hideFootLayoutForMark() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_HIDE_FOOTLAYOUT_FOR_MARK;
			sendMessage(msg);
		}
		
		public void showDelProgress(int position) {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_UPDATE_DELETE_PROGRESS;
			msg.arg1 = position;
			sendMessage(msg);
		}
		
		public void loadFinished() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = MSG_LOAD_MORE_FINISHED;
			sendMessage(msg);
		}
	}

	/**
	 * Checks every group and every message of the current view. The queries run in the background
	 * and collect the checks; onPostExecute fills the adapter's check sets and redraws the list.
	 */
	private class SelectAllAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Context mContext;
		private ProgressDialog mProgressDialog;
		/**
		 * Group keys and their accounts are parallel lists, entry i of one matching entry i of the
		 * other; onPostExecute turns each pair into an ALL_SELECTED group.
		 */
		private ArrayList<String> mGroupNames = new ArrayList<String>();
		private ArrayList<Long> mGroupAccounts = new ArrayList<Long>();
		private HashSet<Long> mChecked = new HashSet<Long>();

		public SelectAllAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() { 
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.selecting_all_wait_text));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean returnResult = true;
			
			Cursor cursor = null;
			Uri  message = null;
			int index = 0;
			String[] projection = null;
			StringBuilder selection = new StringBuilder();
			// The group query mirrors what the loaders show, so selection covers the groups on
			// screen; index is the column that holds the group key.
			if(mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE){
				selection.append(Utility.buildMailContactsSelection(CustomizeSessionMessagesList.this,mMailboxId,mGMailboxType,mAccountkey));
				selection.append(buildMailsContactsModeSelection());
				if (mDisplayOnlyUnread) {
					selection.append(" AND flagRead=0");
				}
				switch(mLastSelectedOrderType){
				case 1:
						 message = EmailContent.Message.SUBJECTGROUP_URI;
						 projection = SessionsListAdapter.PROJECTION;
						 index = SessionsListAdapter.COLUMN_SESSION_SUBJECT;
						break;
				case 2:
						message = EmailContent.Message.DISPLAYNAMEGROUP_URI;
						projection = SessionsListAdapter.PROJECTION;
						index = SessionsListAdapter.COLUMN_DISPLAY_NAME;
						break;
				case 3:
						message = EmailContent.Message.TIMEGROUP_URI;
						projection = mListAdapter.TIME_PROJECTION;
						index = SessionsListAdapter.COLUMN_GROUP_TIMESSION;
						break;
				}
			}else{
				switch(mLastSelectedOrderType){
				case 1:
							String[] result = Utility.buildSessionSelection(CustomizeSessionMessagesList.this,mMailboxId,mAccountkey,"sessionSubject",mDisplayOnlyUnread,mMainAccountKey);
							if(result == null){
								return false;
							}
							selection.append(result[0]);
							 
							switch (Integer.valueOf(result[1])) {
							case -1:
								return false;
							case 1:
								message = EmailContent.Message.SUBJECTGROUP_URI;
								break;
							case 2:
								message = EmailContent.Message.CONTENT_URI;
								break;
							default:
								return false;
							}
							projection = SessionsListAdapter.PROJECTION;
							index = SessionsListAdapter.COLUMN_SESSION_SUBJECT;
							break;
				case 2:
						 selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId,mMainAccountKey));
						 if (mDisplayOnlyUnread) {
							 selection.append(" AND flagRead=0");
						 }
						 message = EmailContent.Message.DISPLAYNAMEGROUP_URI;
				         projection = SessionsListAdapter.PROJECTION;
				         index = SessionsListAdapter.COLUMN_DISPLAY_NAME;
				         break;
				case 3:
					selection.append(Utility.buildMailboxIdSelection(mResolver, mMailboxId,mMainAccountKey));
					if (mDisplayOnlyUnread) {
						selection.append(" AND flagRead=0");
					}
					message = EmailContent.Message.TIMEGROUP_URI;
			         projection = mListAdapter.TIME_PROJECTION;
			         index = SessionsListAdapter.COLUMN_GROUP_TIMESSION;
			         break;
				}
				
				
			}

			// Zero groups count as failure and end in a toast.
			cursor = mContentResolver.query(message, projection, selection.toString(), null, "timeStamp DESC");
			if (cursor == null) {
				return false;
			} else if (cursor.getCount() == 0) {
				cursor.close();
				return false;
			} else {
				// Time groups store the localized bucket text, the same text bindGroupView uses as
				// group name, so the later GroupCheckedItem lookups match.
				if (mLastSelectedOrderType == 3) {
					try{
						cursor.moveToPosition(-1);
				    	while (cursor.moveToNext()) {
				    		String timeName = mListAdapter.getTimeTypeText(cursor.getInt(index));
				    		mGroupNames.add(timeName);
				    		mGroupAccounts.add(Long.valueOf(cursor.getInt(SessionsListAdapter.COLUMN_ACCOUNT_KEY)));
				    		// A group with one message adds its own id; a larger group queries its
				    		// children and adds theirs.
				    		boolean isOne = cursor.getInt(SessionsListAdapter.COLUMN_CHILD_FROM) == 1;
				    		if(isOne){
				    			mChecked.add(cursor.getLong(SessionsListAdapter.COLUMN_ID));
				    		}else{
				    			Cursor cso = getAllChildrenCursor(cursor);
				    			if(cso != null){
				    				try{
				    					cso.moveToPosition(-1);
				    					while (cso.moveToNext()) {  
				    						mChecked.add(cso.getLong(SessionsListAdapter.COLUMN_ID));
				    	    			}
				    		    	}finally{
				    		    		cso.close();
				    		    	}
				    			}
				    			
				    		}
						}
					}finally{
						if(cursor != null){
							cursor.close();
						}
					}
				}else{
					try{
						cursor.moveToPosition(-1);
						boolean isOne = false;
				    	while (cursor.moveToNext()) {
				    		isOne = cursor.getInt(SessionsListAdapter.COLUMN_CHILD_FROM) == 1;
				    		String name = cursor.getString(index);
				    		mGroupNames.add(name);
				    		mGroupAccounts.add(Long.valueOf(cursor.getInt(SessionsListAdapter.COLUMN_ACCOUNT_KEY)));
						    if(isOne){
						    	mChecked.add(cursor.getLong(SessionsListAdapter.COLUMN_ID));
				    		}else{
				    			Cursor cso = getAllChildrenCursor(cursor);
				    			if(cso != null){
				    				try{
				    					cso.moveToPosition(-1);
				    					while (cso.moveToNext()) {  
				    						mChecked.add(cso.getLong(SessionsListAdapter.COLUMN_ID));
				    	    			}
				    		    	}finally{
				    		    		cso.close();
				    		    	}
				    			}
				    		}
						}
					}finally{
						if(cursor != null){
							cursor.close();
						}
					}
				} 
			}
			 
			returnResult = true;
			return returnResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the adapter's check sets are only changed here and not
			// during the background queries.
			if (result) {
				for (int i = 0; i < mGroupNames.size(); i++) {
					mListAdapter.addToGroupChecked(mGroupNames.get(i), mGroupAccounts.get(i));
				}
				for (Long id : mChecked) {
					mListAdapter.addToChecked(id);
				}
				mListAdapter.notifyDataSetInvalidated();
				mSelectallShow = true;
				showMultiPanel(true);
			} else {
				Toast.makeText(CustomizeSessionMessagesList.this, getString(R.string.no_item_selected_error_text), Toast.LENGTH_SHORT).show();
			}
			Utility.closeDialog(mProgressDialog);
			mContext = null;
		}
	}
	
	/**
	 * Feeds the expandable list. The group cursor comes from the activity's loaders, each group's
	 * child cursor is queried in getChildrenCursor with the same filter, and checks are kept as
	 * message ids plus group states. A content observer on the group cursor schedules requeries
	 * through the activity's handler, spaced at least 2.5 seconds apart.
	 */
	public static class SessionsListAdapter extends CursorTreeAdapter {
		/**
		 * Column indexes shared by group and child cursors. Some share an index: 10 is count(*) in
		 * PROJECTION and TIME_PROJECTION, fromList in CHILD_PROJECTION and TIMESESSION in
		 * TIME_CHILD_PROJECTION; 12 is GROUPTIMESTAMP in PROJECTION and TIMESESSION in
		 * TIME_PROJECTION.
		 */
		public static final int COLUMN_ID = 0;
		public static final int COLUMN_MAILBOX_KEY = 1;
		public static final int COLUMN_ACCOUNT_KEY = 2;
		public static final int COLUMN_DISPLAY_NAME = 3;
		public static final int COLUMN_SUBJECT = 4;
		public static final int COLUMN_DATE = 5;
		public static final int COLUMN_READ = 6;
		public static final int COLUMN_FAVORITE = 7;
		public static final int COLUMN_ATTACHMENTS = 8;
		public static final int COLUMN_SESSION_SUBJECT = 9;
		public static final int COLUMN_CHILD_FROM = 10;
		public static final int COLUMN_CHILD_TIMESSION = 10;
		public static final int COLUMN_COUNT = 10;
		public static final int COLUMN_SESSION_READFLAGSUM = 11;
		public static final int COLUMN_SESSION_MAXTIMESTAMP = 12;
		public static final int COLUMN_GROUP_TIMESSION = 12;
		public static final int COLUMN_TIMEGROUP_MAXTIMESTAMP = 13;
		/**
		 * Smallest gap between two requeries triggered by content changes.
		 */
		private static final long REFRESH_INTERVAL_MS = 2500;
		
		
		/**
		 * Group projection; the count, sum and max aggregates rely on the grouped URIs grouping
		 * the rows, and GROUPTIMESTAMP is also the sort key of the loaders.
		 */
		public static final String[] PROJECTION = new String[] { "_id", "mailboxKey",
			"accountKey", "displayName", "subject", "timeStamp",
			"flagRead", "flagFavorite", "flagAttachment", "sessionSubject" ,"count(*) as TCOUNT" ,"sum(flagRead) AS ALLREAD","max(timeStamp) AS GROUPTIMESTAMP"};
		
		/**
		 * Instance arrays, because the constructor writes the TIMESESSION entry with today's
		 * midnight, so each adapter's buckets are based on the day it was created.
		 */
		public final String[] TIME_PROJECTION = new String[] { "_id", "mailboxKey",
			"accountKey", "displayName", "subject", "timeStamp",
			"flagRead", "flagFavorite", "flagAttachment", "sessionSubject" ,"count(*)" ,"sum(flagRead)","timeStamp AS TIMESESSION","max(timeStamp) AS GROUPTIMESTAMP"};
		public final String[] CHILD_PROJECTION = new String[] { "_id", "mailboxKey",
			"accountKey", "displayName", "subject", "timeStamp",
			"flagRead", "flagFavorite", "flagAttachment", "sessionSubject", "fromList" };
		
		public final String[] TIME_CHILD_PROJECTION = new String[] { "_id", "mailboxKey",
			"accountKey", "displayName", "subject", "timeStamp",
			"flagRead", "flagFavorite", "flagAttachment", "sessionSubject", "timeStamp AS TIMESESSION"};
		
		protected Cursor mCursor;
		Drawable mAttachmentIcon;
		Drawable mFavoriteIconOn;
		Drawable mFavoriteIconOff;
		Drawable mSelectedIconOn;
		Drawable mSelectedIconOff;
		Drawable mSelectedIonPartial;
		private Resources resources;
		private ColorStateList mTextColorPrimary;
		private ColorStateList mTextColorSecondary;
		private SimpleDateFormat mSDateFormat;
		private SimpleDateFormat mSCurYearDateFormat;
		private SimpleDateFormat mSTimeFormat;
		private String text;
		
		/**
		 * Tracks whether mContentObserver is registered on the current cursor, so
		 * reRegisterContentObserver does not register it twice.
		 */
		private boolean mCursorHasRegister = false;
		private final RefreshTimer mRefreshTimer = new RefreshTimer();
		private long mLastRefreshTime = 0;
		/**
		 * Checked message ids, the source of every bulk action.
		 */
		private HashSet<Long> mChildChecked = new HashSet<Long>();
		/**
		 * Per-group check states as ALL_SELECTED or PARTIAL_SELECTED entries; a group with no
		 * entry is unchecked.
		 */
		private HashSet<GroupCheckedItem> mGroupChecked = new HashSet<GroupCheckedItem>();
		private CustomizeSessionMessagesList mActivity;
		private LayoutInflater mInflater;
		/**
		 * When false, content changes schedule no requery; it is changed under the refresh timer's
		 * lock.
		 */
		private boolean mCursorCanRef = true;
		
		/**
		 * Scratch references that bindGroupView reuses for each row.
		 */
		private GroupViewHolder gVh = null;
		private CustomizeSessionGroupListItem gItemView = null;
		
		private Date date = null;
		
		/**
		 * Scratch state for getChildrenCursor, cleared after each query.
		 */
		private String where  = null;
		private String[] projection  = null;
		private String[] selectionParameter = null;
		private StringBuilder selection = null;
		private boolean mDataValid = false;
		
		/**
		 * Holds the views of a group row; newGroupView stores it as the row's tag.
		 */
		static class GroupViewHolder {
			public TextView nameView;
			public TextView countView;
			public TextView fromView;
			public TextView timeView;
			public ImageView favoriteView;
			public ImageView selectedView;
		}
		
		static class ChildViewHolder {
			public TextView fromView;
			public View chipView;
			public TextView dateView;
			public TextView subjectView;
			public ImageView favoriteView;
			public ImageView selectedView;
		}
		
		MyContentObserver mContentObserver ;

		public SessionsListAdapter(Activity context, Cursor cursor, int groupLayout, int childLayout,
				CustomizeSessionMessagesList activity) {
			// false turns off the base class's automatic requery; requeries come from the content
			// observer and the refresh timer instead.
			super(cursor, context, false);
			mActivity = activity;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = context.getResources();
			mAttachmentIcon = resources.getDrawable(R.drawable.ic_mms_attachment_small);
			mFavoriteIconOn = resources.getDrawable(R.drawable.btn_star_big_buttonless_dark_on);
			mFavoriteIconOff = resources.getDrawable(R.drawable.btn_star_big_buttonless_dark_off);
			mSelectedIconOn = resources.getDrawable(R.drawable.btn_check_buttonless_dark_on);
			mSelectedIconOff = resources.getDrawable(R.drawable.btn_check_buttonless_dark_off);
			mSelectedIonPartial = resources.getDrawable(R.drawable.btn_check_buttonless_partial_sel);
			Resources.Theme theme = context.getTheme();
			TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
			mTextColorPrimary = resources.getColorStateList(array.getResourceId(0, 0));
			TypedArray array1 = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
			mTextColorSecondary = resources.getColorStateList(array1.getResourceId(0, 0));
			mSDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			mSCurYearDateFormat = new SimpleDateFormat("MM-dd HH:mm");
			mSTimeFormat = new SimpleDateFormat("HH:mm");
			// Today's midnight: dividing a timestamp by it gives 1 for today and 0 for earlier
			Date today = new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);
			String midnight = Long.toString(Long.valueOf(today.getTime()).longValue());
			// Example: if midnight were 1000, a stamp of 1500 would give bucket 1 and a stamp of
			// 900 bucket 0; getTimeTypeText turns these into the today and earlier labels.
			TIME_PROJECTION[12] = "timeStamp / " + midnight + " AS TIMESESSION";
			TIME_CHILD_PROJECTION[10] = "timeStamp / " + midnight + " AS TIMESESSION";
			mContentObserver = new MyContentObserver(new Handler());
		}

		private class MyContentObserver extends ContentObserver {
			/**
			 * Creates a content observer.
			 * 
			 * @param handler
			 *            The handler to run {@link #onChange} on, or null if none.
			 */
			public MyContentObserver(Handler handler) {
				super(handler);
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Ignores changes once the cursor is gone.
				Cursor cursor = getCursor();
				if (cursor == null || cursor.isClosed()) {
					return;
				}
				// Example: a last refresh 1000 ms ago gives a delay of 1500 ms; one 3000 ms ago
				// gives -500, which refreshes at once.
				long now = SystemClock.elapsedRealtime();
				long sinceRefresh = now - mLastRefreshTime;
				mRefreshTimer.schedule(REFRESH_INTERVAL_MS - sinceRefresh);
			}

		}
		
		/**
		 * Locks on the timer, so the flag cannot change while schedule is deciding.
		 */
		private void setCursorCanRef(boolean bflag){
			if(mRefreshTimer != null){
				synchronized (mRefreshTimer) {
					mCursorCanRef = bflag;
				}
			}
		}

		/**
		 * Defines refresh timer for a loader
		 */
		class RefreshTimerTask extends TimerTask {
			@Override
			public void run() {
				refreshList();
			}
		}

		/**
		 * Timer class for setting/resetting the cursor refresh
		 */
		class RefreshTimer extends Timer {
			private TimerTask timerTask = null;

			/**
			 * Drops the pending task, so the next change can schedule a new one.
			 */
			protected void clear() {
				if (timerTask != null) {
					timerTask.cancel();
				}
				timerTask = null;
			}

			/**
			 * Schedule a reload.
			 */
			synchronized protected void schedule(long delay) {
				// Only one refresh is pending at a time; further changes are dropped until
				// refreshList clears it, and nothing is scheduled while mCursorCanRef is false.
				if (timerTask == null) {
					RpmmsLog.v(TAG, "schedule can be continue: " + mCursorCanRef, 4369);
					if(mCursorCanRef){
						if (delay < 0) {
							refreshList();
						} else {
							timerTask = new RefreshTimerTask();
							schedule(timerTask, delay);
						}
					}
				}
			}
		}

		/**
		 * Refresh the list in the UI thread.
		 */
		synchronized private void refreshList() {
			// May run on the timer thread, so it only posts a requery to the activity's handler
			// and then records the time used for the next delay.
			if(mActivity != null && mActivity.mHandler != null){
				mActivity.mHandler.requeryList();
			}
			mLastRefreshTime = SystemClock.elapsedRealtime();
			mRefreshTimer.clear();
		}

		/**
		 * Updates the star at once and sends the change for that message to the controller.
		 */
		public void updateFavorite(CustomizeSessionChildListItem clv, boolean newValue) {
			ImageView view = (ImageView) clv.findViewById(R.id.favorite);
			view.setImageDrawable(newValue ? mFavoriteIconOn : mFavoriteIconOff);
			mActivity.onSetMessageFavorite(clv.mMessageId, newValue);
		}
		
		public void updateFavorite(CustomizeSessionGroupListItem gsv, boolean newValue) {
			ImageView view = (ImageView) gsv.findViewById(R.id.favorite);
			view.setImageDrawable(newValue ? mFavoriteIconOn : mFavoriteIconOff);
			mActivity.onSetMessageFavorite(gsv.mMessageId, newValue);
		}
		
		/**
		 * Toggles one message, then recomputes its group's state by querying every message of the
		 * group.
		 */
		public void updateSelected(CustomizeSessionChildListItem clv, boolean newValue) {
			ImageView view = (ImageView) clv.findViewById(R.id.selected);
			view.setImageDrawable(newValue ? mSelectedIconOn : mSelectedIconOff);
			long msgId = clv.mMessageId;
			if (newValue){
				mChildChecked.add(msgId);
			}else{
				mChildChecked.remove(msgId);
				mActivity.mSelectallShow = false;
			}
			String subject = null;
			String where = null;
			String[] projection = null;
			String[] selectionArgs= null;
			// The group key depends on the order: the session subject, the sender, or the time
			// text mapped back to its bucket number.
			switch(mActivity.mLastSelectedOrderType){
			case 1:
					 subject = clv.mSessionSubject;
					 where ="sessionSubject=?";
					 selectionArgs =  new String[]{subject};
					 projection = CHILD_PROJECTION;
					 break;
			case 2:
					 subject =  clv.mName;
					 where = "displayName=?";
					 selectionArgs =  new String[]{subject};
					 projection = CHILD_PROJECTION;
					 break;
			case 3:
					subject = clv.mTime;
					where = "TIMESESSION=" + String.valueOf(returnTimeTypeByText(subject));
					projection = TIME_CHILD_PROJECTION;
					break;
			}
			
			
			StringBuilder selection = new StringBuilder();
			// Same choice of filter as getChildrenCursor, so the query covers the group's
			// children.
			if (mActivity.mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(mActivity,mActivity.mMailboxId, mActivity.mGMailboxType,
						mActivity.mAccountkey));
				selection.append(mActivity.buildMailsContactsModeSelection());
			}
			else if(mActivity.mDisplayOnlyUnread){
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, clv.mMailboxId,mActivity.mGMailboxType,clv.mAccountId,mActivity.mMainAccountKey));
			}
			else if(mActivity.mLastSelectedOrderType == 3 || mActivity.mLastSelectedOrderType == 2)
			{
				selection.append(Utility.buildMailboxIdSelection(mActivity.mResolver,mActivity.mMailboxId,mActivity.mMainAccountKey));
			}
			
			else{
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, clv.mMailboxId,
						mActivity.mGMailboxType,clv.mAccountId,mActivity.mMainAccountKey));
			}
			selection.append(" AND " + where);
			Cursor csor =  mActivity.managedQuery(EmailContent.Message.CONTENT_URI, projection, selection.toString(), selectionArgs, null);
		
				if (csor != null && !csor.isClosed() && csor.getCount() > 0) {
					csor.moveToPosition(-1);
			    	// The scan stops at the first unchecked message after a checked one. Example:
			    	// children a, b, c with a and c checked: a sets hasOne, b clears hasAll and
			    	// ends the loop, so the group becomes PARTIAL.
			    	int checkedState = 0;//1 check all
			    	boolean hasAll = true;
			    	boolean hasOne = false;
			    try{
					while (csor.moveToNext()) {
						long id = csor.getLong(COLUMN_ID);
						if(mChildChecked.contains(id)){
							checkedState = 1;
							hasOne = true;
						}else{
							hasAll = false;
							if(checkedState == 1){
								break;
							}
						}
					
					}
			    }finally{
			    	if(csor != null){
			    		csor.close();
			    	}
			    }
					
				 
				// All checked gives ALL, some checked gives PARTIAL, none checked removes both
				// states.
				if(hasAll == true){
					mGroupChecked.add(new GroupCheckedItem(subject,GroupCheckedItem.ALL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
					mGroupChecked.remove(new GroupCheckedItem(subject,GroupCheckedItem.PARTIAL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
				}else if(!hasAll && hasOne){
					mGroupChecked.add(new GroupCheckedItem(subject,GroupCheckedItem.PARTIAL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
					mGroupChecked.remove(new GroupCheckedItem(subject,GroupCheckedItem.ALL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
				}else if(!hasAll && !hasOne){
					mGroupChecked.remove(new GroupCheckedItem(subject,GroupCheckedItem.ALL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
					mGroupChecked.remove(new GroupCheckedItem(subject,GroupCheckedItem.PARTIAL_SELECTED,clv.mAccountId,mActivity.mMailboxId,mActivity.mLastSelectedOrderType));
				}
				
			}
			notifyDataSetChanged();
			int count = mChildChecked.size();
			// The panel follows whether any message at all is checked.
			mActivity.showMultiPanel(count > 0);

		}

		/**
		 * Checking a group adds ALL and checks all its messages; unchecking removes both states
		 * and unchecks all its messages.
		 */
		public void updateSelected(CustomizeSessionGroupListItem gsv, boolean newValue) {
			ImageView view = (ImageView) gsv.findViewById(R.id.selected);
			view.setImageDrawable(newValue ? mSelectedIconOn : mSelectedIconOff);
			String name = gsv.mName;
			if (newValue) {
				mGroupChecked.add(new GroupCheckedItem(name, GroupCheckedItem.ALL_SELECTED, gsv.mAccountKey,
						mActivity.mMailboxId, mActivity.mLastSelectedOrderType));
			} else {
				mGroupChecked.remove(new GroupCheckedItem(name, GroupCheckedItem.ALL_SELECTED, gsv.mAccountKey,
						mActivity.mMailboxId, mActivity.mLastSelectedOrderType));
				mGroupChecked.remove(new GroupCheckedItem(name, GroupCheckedItem.PARTIAL_SELECTED, gsv.mAccountKey,
						mActivity.mMailboxId, mActivity.mLastSelectedOrderType));
				mActivity.mSelectallShow = false;
			}
			String[] selectionArgs= null;
			String[] projection = null;
			String where = null;
			switch(mActivity.mLastSelectedOrderType){
			case 1:
							selectionArgs =  new String[]{gsv.mName};
							projection = CHILD_PROJECTION;
							where = "sessionSubject=?";
							break;
			case 2:
							selectionArgs =  new String[]{gsv.mName};
							projection = CHILD_PROJECTION;
							where = "displayName=?";
							break;
			case 3:
					where = "TIMESESSION="+String.valueOf(returnTimeTypeByText(name));
					projection = TIME_CHILD_PROJECTION;
					break;
			}
			
			StringBuilder selection = new StringBuilder();
			if(mActivity.mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE){
				selection.append(Utility.buildMailContactsSelection(mActivity, mActivity.mMailboxId, mActivity.mGMailboxType,mActivity.mAccountkey));
				selection.append(mActivity.buildMailsContactsModeSelection());
			}
			else if (mActivity.mDisplayOnlyUnread) {
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, gsv.mMailBoxId, mActivity.mGMailboxType, gsv.mAccountKey, mActivity.mMainAccountKey));	
			}
			else if(mActivity.mLastSelectedOrderType == 3 || mActivity.mLastSelectedOrderType == 2)
			{
				selection.append(Utility.buildMailboxIdSelection(mActivity.mResolver,mActivity.mMailboxId,mActivity.mMainAccountKey));
			}
			else{	
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, gsv.mMailBoxId,mActivity.mGMailboxType,gsv.mAccountKey,-1));
			}
			selection.append(" AND " + where);
			Cursor cursor = mActivity.managedQuery(EmailContent.Message.CONTENT_URI, projection, selection.toString(), selectionArgs, null);
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				cursor.moveToPosition(-1);
				try{
					if (newValue) {
						while (cursor.moveToNext()) {
							long tempId = cursor.getLong(COLUMN_ID);
							mChildChecked.add(tempId);
						}
					} else {
		
						while (cursor.moveToNext()) {
							long tempId = cursor.getLong(COLUMN_ID);
							mChildChecked.remove(tempId);
						}
					}
					notifyDataSetChanged();
				}finally{
					if(cursor != null){
						mActivity.stopManagingCursor(cursor);
						cursor.close();
					}
				}
			}
			int count = mChildChecked.size();
			mActivity.showMultiPanel(count > 0);
		}

		/**
		 * Swaps the list and the no-message view for empty and non-empty results, except for inbox
		 * and outbox, which always show the list.
		 */
		private void updateListView(int count) {
			if (count > 0) {
				if(mActivity.mGMailboxType != 1 && mActivity.mGMailboxType != 5){
					mActivity.mListView.setVisibility(View.VISIBLE);
					View noMessage = mActivity.findViewById(R.id.no_message_view);
					noMessage.setVisibility(View.GONE);
				}
				return;
			}
			if (count == 0) {
				if(mActivity.mGMailboxType != 1 && mActivity.mGMailboxType != 5){
					mActivity.mListView.setVisibility(View.GONE);
					View noMessage = mActivity.findViewById(R.id.no_message_view);
					noMessage.setVisibility(View.VISIBLE);
				}
				return;
			}
		}

		/**
		 * Registers the content observer on the new cursor; a null cursor leaves nothing
		 * registered.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			if (getCursor()!= null){
				if (cursor != getCursor()){
					getCursor().unregisterContentObserver(mContentObserver);
					getCursor().close();
					mCursorHasRegister= false;
				}
			}
			if(getCursor() != null){
				// Watch for changes to the cursor data
				cursor.registerContentObserver(mContentObserver);
				mCursorHasRegister = true;
			}	
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
				// The views come from newChildView, which stored the holder as the row's tag.
				ChildViewHolder cVh = (ChildViewHolder) view.getTag();
				CustomizeSessionChildListItem cItemView = (CustomizeSessionChildListItem) view;
				cItemView.bindViewInit(this, true);
			
				cItemView.mMessageId = cursor.getLong(COLUMN_ID);
				cItemView.mMailboxId = cursor.getLong(COLUMN_MAILBOX_KEY);
				cItemView.mAccountId =  cursor.getLong(COLUMN_ACCOUNT_KEY);
				cItemView.mRead = (cursor.getInt(COLUMN_READ) != 0);
				cItemView.mFavorite = (cursor.getInt(COLUMN_FAVORITE) != 0);
				cItemView.mSelected = mChildChecked.contains(cItemView.mMessageId);
				
				cItemView.mSubject = cursor.getString(COLUMN_SUBJECT);
				cItemView.mSessionSubject = cursor.getString(COLUMN_SESSION_SUBJECT);
				// Sender and time order show displayName and the time label; subject order unpacks
				// fromList, column 10, into a readable sender.
				if(mActivity.mLastSelectedOrderType == 3 || mActivity.mLastSelectedOrderType == 2)
				{
					cItemView.mTime = getTimeTypeText(cursor.getInt(COLUMN_CHILD_TIMESSION));
					cItemView.mName = cursor.getString(COLUMN_DISPLAY_NAME);
				}
				else{
					cItemView.mName = Address.toFriendly(Address.unpack(cursor.getString(COLUMN_CHILD_FROM)));
				}
			
				
				
				// The account id picks a color chip, wrapping round the list; with 4 chips,
				// account 6 takes the chip at index 2.
				int chipColor = MessageListCommons.mColorChipResIds[((int) cItemView.mAccountId) % MessageListCommons.mColorChipResIds.length];
				cVh.chipView.setBackgroundResource(chipColor);

				cVh.fromView.setText(cItemView.mName);
				cVh.subjectView.setText(cItemView.mSubject);

				boolean hasAttachments = cursor.getInt(COLUMN_ATTACHMENTS) != 0;
				cVh.subjectView.setCompoundDrawablesWithIntrinsicBounds(null, null, hasAttachments ? mAttachmentIcon : null, null);

				Date date = new Date(cursor.getLong(COLUMN_DATE));
				
				// Today shows the time only, this year month, day and time, older dates the full
				// date.
				String text = Utility.isDateToday(date) ? mSTimeFormat.format(date) :
							Utility.isCurrentYear(date) ? mSCurYearDateFormat.format(date) : mSDateFormat.format(date);
				
				cVh.dateView.setText(text);
				

				if (cItemView.mRead) {
					cVh.subjectView.setTypeface(Typeface.DEFAULT);
					cVh.fromView.setTypeface(Typeface.DEFAULT);
					cVh.fromView.setTextColor(mTextColorSecondary);
					view.setBackgroundDrawable(resources.getDrawable(R.drawable.message_list_item_background_read));
				} else {
					cVh.subjectView.setTypeface(Typeface.DEFAULT_BOLD);
					cVh.fromView.setTypeface(Typeface.DEFAULT_BOLD);
					cVh.fromView.setTextColor(mTextColorPrimary);
					view.setBackgroundDrawable(resources.getDrawable(R.drawable.message_list_item_background_unread));
				}
				cVh.selectedView.setImageDrawable(cItemView.mSelected ? mSelectedIconOn : mSelectedIconOff);
				cVh.favoriteView.setImageDrawable(cItemView.mFavorite ? mFavoriteIconOn : mFavoriteIconOff);
		}
		
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
 
			gVh = (GroupViewHolder) view.getTag();

			gItemView = (CustomizeSessionGroupListItem) view;
			gItemView.bindViewInit(this, true);
			
			String name = null;
			long timestamp = 0;
			// The group name is the ordering key: the session subject, the sender, or the
			// today/earlier label for time groups, which also hide the time view.
			switch (mActivity.mLastSelectedOrderType) {
			case 1: 
							timestamp = cursor.getLong(COLUMN_SESSION_MAXTIMESTAMP);
							name = cursor.getString(COLUMN_SESSION_SUBJECT);
							gItemView.mName = name;
							gVh.fromView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
							break;
			case 2:

							timestamp = cursor.getLong(COLUMN_SESSION_MAXTIMESTAMP);
							name = cursor.getString(COLUMN_DISPLAY_NAME);
							gItemView.mName = name;
							break;
			case 3:
					timestamp = 0;
					int timeGroupType = cursor.getInt(COLUMN_GROUP_TIMESSION);
					name = getTimeTypeText(timeGroupType);
					gItemView.mName = name;
					break;
			 
			}
			gItemView.mAccountKey = cursor.getLong(COLUMN_ACCOUNT_KEY);
			gItemView.mMessageId = cursor.getLong(COLUMN_ID);
			gItemView.mMailBoxId = cursor.getLong(COLUMN_MAILBOX_KEY);
			// count(*) of the group, that is its number of messages.
			gItemView.mChildrenCount = cursor.getInt(COLUMN_COUNT);
			gItemView.mPosition = cursor.getPosition();
			gItemView.mFavorite = (cursor.getInt(COLUMN_FAVORITE) != 0);
			
			gItemView.mSelected = mGroupChecked.contains(new GroupCheckedItem(gItemView.mName,
					GroupCheckedItem.ALL_SELECTED,gItemView.mAccountKey,mActivity.mMailboxId, mActivity.mLastSelectedOrderType));
			
			gVh.nameView.setText(gItemView.mName);
			date = new Date(timestamp);
			
			text = Utility.isDateToday(date) ? mSTimeFormat.format(date) : 
						Utility.isCurrentYear(date) ? mSCurYearDateFormat.format(date) : mSDateFormat.format(date);
					
			gVh.timeView.setText(text);
					
			// Groups with one message stay collapsed and show the favorite star; larger ones show
			// their count in parentheses.
			if (gItemView.mChildrenCount == 1) {
				if(mActivity.mLastSelectedOrderType == 1){
					gVh.fromView.setVisibility(View.VISIBLE);
				}else{
					gVh.fromView.setVisibility(View.GONE);
				}
				gVh.favoriteView.setVisibility(View.VISIBLE);
				gVh.countView.setVisibility(View.GONE);
				if (mActivity.mListView != null)
					mActivity.mListView.collapseGroup(gItemView.mPosition);
			}else{
				gVh.fromView.setVisibility(View.GONE);
				gVh.favoriteView.setVisibility(View.GONE);
				gVh.countView.setVisibility(View.VISIBLE);
				gVh.countView.setText("(" + gItemView.mChildrenCount + ") ");
			}
			if(mActivity.mLastSelectedOrderType == 3)
			{
				gVh.timeView.setVisibility(View.GONE);
			}else{
				gVh.timeView.setVisibility(View.VISIBLE);
			}
			
			// sum(flagRead) equal to the count means every message is read. Example: 3 messages
			// with 2 read give a sum of 2, so the group stays bold.
			int count = cursor.getInt(COLUMN_SESSION_READFLAGSUM);
			if (count == gItemView.mChildrenCount) {
				gVh.nameView.setTypeface(Typeface.DEFAULT);
				gVh.countView.setTypeface(Typeface.DEFAULT);
				gVh.nameView.setTextColor(mTextColorSecondary);
				
				gVh.fromView.setTypeface(Typeface.DEFAULT);
				gVh.fromView.setTextColor(mTextColorSecondary);
				view.setBackgroundDrawable(resources.getDrawable(R.drawable.message_list_item_background_read));
			} else {
				gVh.nameView.setTypeface(Typeface.DEFAULT_BOLD);
				gVh.countView.setTypeface(Typeface.DEFAULT_BOLD);
				gVh.fromView.setTypeface(Typeface.DEFAULT_BOLD);
				
				gVh.nameView.setTextColor(mTextColorPrimary);
				gVh.fromView.setTextColor(mTextColorPrimary);
				view.setBackgroundDrawable(resources.getDrawable(R.drawable.message_list_item_background_unread));
			}
			
			// Check icon: on for ALL_SELECTED, partial for PARTIAL_SELECTED, off otherwise.
			Drawable tempnewImg = gItemView.mSelected ? mSelectedIconOn :
				(mGroupChecked.contains(new GroupCheckedItem(gItemView.mName,GroupCheckedItem.PARTIAL_SELECTED,gItemView.mAccountKey,mActivity.mMailboxId, mActivity.mLastSelectedOrderType))) ? mSelectedIonPartial : mSelectedIconOff;
			gVh.selectedView.setImageDrawable(tempnewImg);
			gVh.favoriteView.setImageDrawable(gItemView.mFavorite ? mFavoriteIconOn : mFavoriteIconOff);

			 
		} 

		/**
		 * Called by CursorTreeAdapter for a group's children; the filter repeats the list's own,
		 * so the children match the group row's count, and the key is read from the group row.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			switch (mActivity.mLastSelectedOrderType) {
			case 1:
				where = "sessionSubject=?";
				selectionParameter = new String[] { groupCursor.getString(COLUMN_SESSION_SUBJECT) };
				projection = CHILD_PROJECTION;
				break;
			case 2:
				where = "displayName=?";
				selectionParameter = new String[] { groupCursor.getString(COLUMN_DISPLAY_NAME) };
				projection = CHILD_PROJECTION;
				break;
			case 3:
				where = "TIMESESSION=" + String.valueOf(groupCursor.getLong(COLUMN_GROUP_TIMESSION));
				projection = TIME_CHILD_PROJECTION;
				break;
			}
			long mailboxId = groupCursor.getLong(COLUMN_MAILBOX_KEY);
			long accountId = groupCursor.getLong(COLUMN_ACCOUNT_KEY);
			selection = new StringBuilder();
			if (mActivity.mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
				selection.append(Utility.buildMailContactsSelection(mActivity, mActivity.mMailboxId,
						mActivity.mGMailboxType, mActivity.mAccountkey));
				selection.append(mActivity.buildMailsContactsModeSelection());
			} else if (mActivity.mDisplayOnlyUnread) {
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, mailboxId,
						mActivity.mGMailboxType, accountId, mActivity.mMainAccountKey));
			} else if (mActivity.mLastSelectedOrderType == 3 || mActivity.mLastSelectedOrderType == 2) {
				selection.append(Utility.buildMailboxIdSelection(mActivity.mResolver, mActivity.mMailboxId,
						mActivity.mMainAccountKey));
			} else {
				selection.append(Utility.buildChildrenSessionSelection(mActivity, mActivity.mResolver, mailboxId,
						mActivity.mGMailboxType, accountId, mActivity.mMainAccountKey));
			}
			selection.append(" AND " + where);
			Cursor childCursor = mActivity.getContentResolver().query(EmailContent.Message.CONTENT_URI, projection,
					selection.toString(), selectionParameter, "timeStamp DESC");
			// The shared fields are cleared, so the next group does not reuse them.
			projection = null;
			selection = null;
			selectionParameter = null;
			return childCursor;
		}

		@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild,
				ViewGroup parent) {
			LayoutInflater inflate = mInflater; 
			View view = inflate.inflate(R.layout.customize_sessions_list_child_item, parent, false);
			
			ChildViewHolder holder = new ChildViewHolder();
			holder.fromView = (TextView) view.findViewById(R.id.from);
			holder.dateView = (TextView) view.findViewById(R.id.date);
			holder.favoriteView = (ImageView) view.findViewById(R.id.favorite);
			holder.selectedView = (ImageView) view.findViewById(R.id.selected);
			holder.subjectView = (TextView) view.findViewById(R.id.subject);
			holder.chipView = view.findViewById(R.id.chip);

			view.setTag(holder);
			return view;
		}

		@Override
		public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			LayoutInflater inflate = mInflater; 
			View view = inflate.inflate(R.layout.customize_sessions_list_group_item, parent, false);
			
			GroupViewHolder holder = new GroupViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.header);
			holder.countView = (TextView) view.findViewById(R.id.count);
			holder.fromView = (TextView) view.findViewById(R.id.from_text);
			holder.timeView = (TextView) view.findViewById(R.id.latest_time);
			
			holder.selectedView = (ImageView) view.findViewById(R.id.selected);
			holder.favoriteView = (ImageView) view.findViewById(R.id.favorite);
			view.setTag(holder);
 
			return view;
		}
		
		/**
		 * Requeries the group cursor in place; MSG_REQUERY_LIST is the usual caller.
		 */
		public void doRequery() {
			Cursor cursor = getCursor();
			if ((cursor == null) || (cursor.isClosed()))
				return;
			else{
				mDataValid = cursor.requery();
				if (mDataValid)
					updateListView(cursor.getCount());
				notifyDataSetChanged();
			}
		}
		
		public boolean removeFromChildCheckedById(long mId){
			return mChildChecked.remove(mId);
		}
		
		/**
		 * Returns the live set, not a copy; a caller that keeps it past a clear needs its own
		 * copy, as MarkReadUnreadThread makes.
		 */
		public HashSet<Long> getSelectedSet() {
			return mChildChecked;
		}
		
		/**
		 * Maps a TIMESESSION bucket to its label: 1 is today, 0 earlier, any other value null.
		 */
		public String getTimeTypeText(int timeType) {
			String text = null;
			switch (timeType) {
			case 0:
				text = mActivity.getString(R.string.before_text);
				break;
			case 1:
				text = mActivity.getString(R.string.today_text);
				break;
			default:
				text = null;
				break;
			}
			return text;
		}
		
		/**
		 * Inverse of getTimeTypeText; any other text gives -1.
		 */
		public int returnTimeTypeByText(String name) {
			int type = -1;
			if (name.equals(mActivity.getString(R.string.today_text)))
				type = 1;
			else if (name.equals(mActivity.getString(R.string.before_text))) {
				type = 0;
			}
			return type;
		}
		public boolean addToGroupChecked(String name, long accountId) {
			return mGroupChecked.add(new GroupCheckedItem(name,GroupCheckedItem.ALL_SELECTED,accountId, mActivity.mMailboxId, mActivity.mLastSelectedOrderType));
		}
		
		/**
		 * Returns true when at least one message is checked.
		 */
		public boolean getCheckedSize() {
			int count = mChildChecked.size();
			return count > 0 ? true : false;
		}
		
		public boolean addToChecked(long mMessageID) {
			return mChildChecked.add(mMessageID);
		}
		
		public void clearGroupSelectedSet() {
			mGroupChecked.clear();
		}
		
		public void clearChildSelectedSet() {
			mChildChecked.clear();
		}
		
		/**
		 * Requeries first, then registers the observer only if unRegisterContentObserver left it
		 * unregistered.
		 */
		public void reRegisterContentObserver() {
			Cursor cursor = getCursor();
			if (cursor != null){
				cursor.requery();
				if(mContentObserver == null){
					mContentObserver = new MyContentObserver(new Handler()); 
				}
			if (mCursorHasRegister == false){
				cursor.registerContentObserver(mContentObserver);
				}
			}
		}
		

		public void unRegisterContentObserver() {
			Cursor cursor = getCursor();
			if (cursor != null) {
				if (mContentObserver != null){
					cursor.unregisterContentObserver(mContentObserver);
	 				mCursorHasRegister = false;
				}

			}
		}
		
		

		/**
		 * Stops the timer thread and drops references; the adapter is not used after this.
		 */
		public void onDestroy() {
			if (mRefreshTimer != null) {
				mRefreshTimer.clear();
				mRefreshTimer.cancel();
			}
			mChildChecked.clear();
			mChildChecked = null;
			mGroupChecked.clear();
			mGroupChecked = null;
			resources = null;
			mActivity = null;
			mContentObserver = null;
			
		}
		
		/**
		 * Key for the check state of one group.
		 */
		private class GroupCheckedItem {
			public static final byte UN_SELECTED = 0;
			public static final byte PARTIAL_SELECTED = 1;
			public static final byte ALL_SELECTED = 2;
			private String mName;
			private byte mState;
			private long mAccountKey;
			private long mMailboxId;
			private int mOrderType;

			public GroupCheckedItem(String name, byte state,
					long accountKey, long mailboxId, int orderType) {
				mName = name;
				mState = state; 
				mAccountKey = accountKey;
				mMailboxId = mailboxId;
				mOrderType = orderType;
			}
			
			/**
			 * The state is not compared. In a combined mailbox ordered by time or sender only the
			 * name counts, since one group there spans accounts; otherwise the name and the
			 * account must both match.
			 */
			@Override
			public boolean equals(Object obj) {
				if (obj == null)
					return false;
				if (!(obj instanceof GroupCheckedItem))
					return false;
				// Combined mailboxes grouped by time or sender ignore the account
				if (mMailboxId < 0 && (mOrderType == 3 || mOrderType == 2))
				{
					return this.mName.equals(((GroupCheckedItem) obj).mName);
				}
				else
				{
					return  (this.mName.equals(((GroupCheckedItem) obj).mName) 
							&& (this.mAccountKey == ((GroupCheckedItem) obj).mAccountKey ));
				}
			}

			@Override
			public int hashCode() {
				// Example: name hash 10 and state 2 give 10+2+10 = 22, and account key 3 makes it
				// 25. The state is part of the hash, so the ALL and PARTIAL entries of one group
				// normally fall into different buckets and are looked up separately.
				int hashCode = 0;
				if (this.mName == null)
					hashCode = 0;
				else
					hashCode = this.mName.hashCode();
				hashCode += this.mState + hashCode;
				if (mMailboxId < 0 && (mOrderType == 3 || mOrderType == 2))
				{
					return hashCode;
				}
				else
				{
					return (int) (hashCode + this.mAccountKey) ;
				}
			}
		}
	}

	/**
	 * Marks messages read or unread off the UI thread and ends by posting
	 * MSG_HIDE_FOOTLAYOUT_FOR_MARK.
	 */
	private class MarkReadUnreadThread extends Thread {
		private Context mContext;
		private HashSet<Long> mSelected;
		private boolean mReadOrUnread;

		public MarkReadUnreadThread(Context ctx, Set<Long> selectedSet, boolean readOrUnread) {
			mContext = ctx;
			// A copy, because onClick clears the adapter's set right after starting this thread.
			mSelected = new HashSet<Long>(selectedSet);
			mReadOrUnread = readOrUnread;
		}

		@Override
		public void run() {
			// Background priority keeps the batch from slowing the UI, and the partial wake lock
			// keeps the CPU running while the screen is off; the lock is released in finally.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = null;
			try {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MarkReadUnreadThread");
				wl.acquire();
				// Sent boxes are skipped. getField reports unread, and setField writes read =
				// !newValue only when the state differs. Example: the unread button passes true,
				// so a read message, whose getField is false, is set to read=false.
				onMultipleReadUnread(mSelected, true, mReadOrUnread, new MultiToggleHelper() {
					public boolean getField(long messageId, Cursor c) {
						return c.getInt(SessionsListAdapter.COLUMN_READ) == 0;
					}

					public boolean setField(long messageId, Cursor c, boolean newValue) {
						boolean changed = false;
						if (getField(messageId, c) != newValue) {
							onSetMessageRead(messageId, !newValue);
							changed = true;
						}
						return changed;
					}
				});
				if (mSelected != null) {
					mSelected.clear();
					mSelected = null;
				}
			} finally {
				if (wl != null)
					wl.release();
			}
			mHandler.hideFootLayoutForMark();
		}
	}
	
	private void onSetMessageRead(long messageId, boolean newRead) {
		mController.setMessageRead(messageId, newRead);
	}
	
	/**
	 * Selection restricting mails to those whose sender or recipients match the filter string.
	 */
	private String buildMailsContactsModeSelection() {

		// Example: the filter abc gives " AND (fromList LIKE '%abc%' OR toList LIKE '%abc%')";
		// sqlEscapeString quotes the pattern and doubles any single quote in the filter.
		String subFilter = DatabaseUtils.sqlEscapeString("%" + mFilterString
				+ "%");
		String selection = " AND (";
		selection += ("fromList" + " LIKE "
				+ subFilter);
		selection += " OR ";
		selection += ("toList" + " LIKE " + subFilter);
		selection += ")";
		return selection;

	}
	
	// Children of a group row, newest first
	private Cursor getAllChildrenCursor(Cursor cursor) {
		// The caller must close the returned cursor; the filter follows the same choice as
		// SessionsListAdapter.getChildrenCursor.
		Cursor childrenCursor = null;
		String[] projection = null;
		String where = null;
		String[] whereArgs = null;
		StringBuilder selection = new StringBuilder();
		switch (mLastSelectedOrderType) {
		case 1:
			whereArgs = new String[] { cursor
					.getString(SessionsListAdapter.COLUMN_SESSION_SUBJECT) };
			projection = mListAdapter.CHILD_PROJECTION;
			where = "sessionSubject" + "=?";
			break;
		case 2:
			whereArgs = new String[] { cursor
					.getString(SessionsListAdapter.COLUMN_DISPLAY_NAME) };
			projection = mListAdapter.CHILD_PROJECTION;
			where = "displayName" + "=?";
			break;
		case 3:
			where = "TIMESESSION" + "="
					+ String.valueOf(cursor.getLong(SessionsListAdapter.COLUMN_GROUP_TIMESSION));
			projection = mListAdapter.TIME_CHILD_PROJECTION;
			break;
		}

		if (mPickMode == MAILBOX_MAILSCONTACTS_PICKMODE) {
			selection.append(Utility.buildMailContactsSelection(this,
					mMailboxId, mGMailboxType, mAccountkey));
			selection.append(buildMailsContactsModeSelection());
		} else {
			long cMId = cursor.getLong(SessionsListAdapter.COLUMN_MAILBOX_KEY);
			long cAId = cursor.getLong(SessionsListAdapter.COLUMN_ACCOUNT_KEY);
			if(mDisplayOnlyUnread){
				selection.append(Utility.buildChildrenSessionSelection(this,
						mResolver, cMId, mGMailboxType, cAId, mMainAccountKey));
			}else{
				if(mLastSelectedOrderType == 3 || mLastSelectedOrderType == 2){
					selection.append(Utility.buildMailboxIdSelection(mResolver,
							mMailboxId, mMainAccountKey));
				}else{
					selection.append(Utility.buildChildrenSessionSelection(this,
							mResolver, cMId, mGMailboxType, cAId, mMainAccountKey));	
				}
			}
			
		}
		selection.append(" AND " + where);
		childrenCursor = mContentResolver.query(EmailContent.Message.CONTENT_URI,
				projection, selection.toString(), whereArgs,
				"timeStamp DESC");
		return childrenCursor;
	}
 
	private void onLoadMoreMessages() {
		// Only real mailboxes can load more mail, and only one request runs at a time.
		if (mMailboxId < 0)
			return;

		if (mBIsLoadMore)
			return;

		mBIsLoadMore = true;
		mController.loadMoreMessages(mMailboxId, mControllerCallback);
	}
	
	/**
	 * Animates only on an actual change of visibility; the read and unread buttons are hidden for
	 * mailboxes other than type 1 and for the combined outbox and drafts.
	 */
	private void showMultiPanel(boolean show) {
		if ((show) && (mMultiSelectPanel.getVisibility() != View.VISIBLE)) 
			{
				mMultiSelectPanel.setVisibility(View.VISIBLE);
				mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
				if (mMailboxId >= 0) {
					EmailContent.Mailbox mb = EmailContent.Mailbox.restoreMailboxWithId(CustomizeSessionMessagesList.this,
							mMailboxId);
					// Read/unread only applies to the inbox
					if (mb.mType != 1) {

						mReadButton.setVisibility(View.GONE);
						mUnreadButton.setVisibility(View.GONE);

					}
				}else if (mMailboxId == -6L || mMailboxId == -5L) {

					mReadButton.setVisibility(View.GONE);
					mUnreadButton.setVisibility(View.GONE);

				}
			} else if ((!show) && (mMultiSelectPanel.getVisibility() != View.GONE)) {
				mMultiSelectPanel.setVisibility(View.GONE);
				mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.footer_disappear));
	         }
    }

	private void onAccounts() {
		AccountFolderList.actionShowAccounts(this);
	}

	private void onCompose() {
		// lookupAccountIdFromMailboxId gives -1 for combined mailboxes, which still opens the
		// composer, and -2 for an unknown mailbox, which closes the list.
		long accountId = lookupAccountIdFromMailboxId(mMailboxId);
		if (accountId > -2L) {
			MessageCompose.actionCompose(this, accountId);
		} else {
			// This shouldn't happen, but just in case, don't do anything.
			finish();
		}
	}

	private long lookupAccountIdFromMailboxId(long mailboxId) {
		if (mailboxId < 0) {
			// Combined mailbox: no single account
			return -1L;
		} else {
			EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(this, mailboxId);
			if (mailbox != null) {
				return mailbox.mAccountKey;
			}
		}
		// The mailbox id is bogus.
		return -2L;
	}

	/**
	 * invalidateViews redraws the rows, so the check icons clear without a requery.
	 */
	private void onDeselectAll() {
		mListAdapter.clearChildSelectedSet();
		mListAdapter.clearGroupSelectedSet();
		mListView.invalidateViews();
		mSelectallShow = false;
		showMultiPanel(false);

	}

	private void onDelete(final long messageId, long accountId) {
		Utility.confirmAction(this, getString(R.string.account_activity_alertdialog_title),
				getString(R.string.delete_mail_ornot), new Runnable() {
					public void run() {
						// Deletes through the controller and drops the id from the checks, so
						// later bulk actions skip it.
						mController.deleteMessage(messageId, -1);
						mListAdapter.removeFromChildCheckedById(messageId);
						Toast.makeText(CustomizeSessionMessagesList.this, R.string.message_deleted_toast, Toast.LENGTH_SHORT).show();
					}
				});
	}
		
	private void onForward(long messageId) {
		MessageCompose.actionForward(this, messageId);
	}

	private void onReply(long messageId) {
		MessageCompose.actionReply(this, messageId, false);
	}

	private void onReplyAll(long messageId) {
		MessageCompose.actionReply(this, messageId, true);
	}

	private void onEditAccount() {
		long accountId = lookupAccountIdFromMailboxId(mMailboxId);
		if (accountId > -2L) {
			AccountSettings.actionSettings(this, accountId);
		} else {
			// This shouldn't happen, but just in case, don't do anything.
			finish();
		}
	}

	private void onFolders() {
		if (mMailboxId >= 0) {
			MailboxList.actionHandleAccount(this, mAccountkey);
		}
	}

	/**
	 * Refresh progress and errors come back through mControllerCallback; combined mailboxes are
	 * not refreshed here.
	 */
	private void onRefresh() {
		if (mMailboxId >= 0) {
			EmailContent.Mailbox mbox = EmailContent.Mailbox.restoreMailboxWithId(CustomizeSessionMessagesList.this,
					mMailboxId);
			if (mbox == null)
				return;
			mController.updateMailbox(mbox.mAccountKey, mMailboxId, mControllerCallback);
		}
	}

	private void onSendPendingMessages() {
		// Combined outbox: send for every account
		if (mMailboxId == -6L) {
			// The combined outbox sends the pending mail of every stored account.
			Cursor c = mResolver.query(EmailContent.Account.CONTENT_URI, EmailContent.Account.ID_PROJECTION, null, null,
					null);
			try {
				while (c.moveToNext()) {
					long accountId = c.getLong(0);
					mController.sendPendingMessages(accountId, mControllerCallback);
				}
			} finally {
				c.close();
			}
		} else {
			long accountId = lookupAccountIdFromMailboxId(mMailboxId);
			if (accountId > -2L) {
				mController.sendPendingMessages(accountId, mControllerCallback);
			} else {
				// This shouldn't happen, but just in case, don't do anything.
				finish();
			}
		}
	}
}
