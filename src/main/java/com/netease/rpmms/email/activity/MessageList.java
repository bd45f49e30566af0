/*
 * Shows the messages of one mailbox, whose id comes in the launching intent. onCreate loads the
 * mailbox, then sets the title and a selection from its type, queries messages newest first with
 * that selection, and hands the cursor to the inner adapter. mMailboxType, mAccountId and
 * mSelection are set once in onCreate and then read by the click, menu and binding code. Taps open
 * type 4 messages in the composer and all others in the message viewer. Context menus are chosen
 * by type and send delete or restore requests through Controller.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms16.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The plain message list of the drafts, outbox, trash and favourites mailboxes. Drafts open in
 * the composer, the others in the reader; trash messages can be restored.
 */
public class MessageList extends ListActivityEx implements AdapterView.OnItemClickListener {
	private static final String EXTRA_MAILBOX_ID = "com.netease.rpmms.email.activity.MessageList.MAILBOX_ID";

	/**
	 * The order here fixes the COLUMN_ indexes below, so change both together; CursorAdapter also
	 * needs the "_id" column to supply row ids.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", "displayName", "subject", "timeStamp", "flagRead", "accountKey", "toList"
	};
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_DISPLAY_NAME = 1;
	private static final int COLUMN_SUBJECT = 2;
	private static final int COLUMN_TIMESTAMP = 3;
	private static final int COLUMN_READ = 4;
	private static final int COLUMN_ACCOUNT_KEY = 5;
	private static final int COLUMN_TO_LIST = 6;

	private long mMailboxId;
	private int mMailboxType;
	private long mAccountId;
	private String mSelection;
	private MessageListAdapter mListAdapter;

	/**
	 * onCreate reads this extra back and uses -1 when it is absent.
	 */
	public static void actionHandleMailbox(Context context, long mailboxId) {
		Intent i = new Intent(context, MessageList.class);
		i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);

		// A missing extra yields -1, and restoreMailboxWithId returning null then ends the
		// activity before any field is used.
		mMailboxId = getIntent().getLongExtra(EXTRA_MAILBOX_ID, -1);
		EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(this, mMailboxId);
		if (mailbox == null) {
			finish();
			return;
		}
		mMailboxType = mailbox.mType;
		mAccountId = mailbox.mAccountKey;
		setTitle(getMailboxName(mailbox));

		// The same messages MailboxList counts for these mailboxes.
		if (mMailboxType == 9) {
			mSelection = Utility.buildFavoriteSelection(this, mAccountId);
		} else {
			mSelection = Utility.buildMailboxIdSelection(getContentResolver(), mMailboxId, -1);
		}
		// When no selection could be built, the cursor stays null and the adapter shows an empty
		// list; managedQuery ties the cursor's lifetime to this activity.
		Cursor cursor = null;
		if (mSelection != null) {
			cursor = managedQuery(EmailContent.Message.CONTENT_URI, PROJECTION, mSelection, null,
					"timeStamp DESC");
		}
		mListAdapter = new MessageListAdapter(this, cursor);
		setListAdapter(mListAdapter);
		getListView().setOnItemClickListener(this);
		registerForContextMenu(getListView());
	}

	private String getMailboxName(EmailContent.Mailbox mailbox) {
		// The four types handled below get fixed resource titles, and any other type falls back to
		// the mailbox's stored display name.
		switch (mailbox.mType) {
		case 4:
			return getString(R.string.mailbox_name_display_drafts);
		case 5:
			return getString(R.string.mailbox_name_display_outbox);
		case 7:
			return getString(R.string.mailbox_name_display_trash);
		case 9:
			return getString(R.string.mailbox_name_display_favorite);
		}
		return mailbox.mDisplayName;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onOpenMessage(id, position);
	}

	/**
	 * messageId is the row's "_id" value. Type 4 opens the composer on the draft; every other type
	 * passes this list's selection and the row position to the viewer, together with an empty
	 * list.
	 */
	private void onOpenMessage(long messageId, int position) {
		if (mMailboxType == 4) {
			MessageCompose.actionEditDraft(this, messageId);
		} else {
			SessionMessageView.actionView(this, messageId, mMailboxId, mSelection,
					new ArrayList<String>(), position);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.message_list_options, menu);
		// Sending the outbox only makes sense in the outbox.
		menu.findItem(R.id.send).setVisible(mMailboxType == 5);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.compose:
			MessageCompose.actionCompose(this, mAccountId);
			return true;
		case R.id.send:
			// Sends the pending messages for this mailbox's account; the toast only says sending
			// has started.
			Controller.getInstance(getApplication()).sendPendingMessages(mAccountId, null);
			Toast.makeText(this, R.string.status_sending_messages, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int menuId;
		// Any type other than 4, 5 or 7, including type 9, gets the favourite menu.
		switch (mMailboxType) {
		case 4:
			menuId = R.menu.message_list_context_drafts;
			break;
		case 5:
			menuId = R.menu.message_list_context_outbox;
			break;
		case 7:
			menuId = R.menu.message_list_context_trash;
			break;
		default:
			menuId = R.menu.message_list_context_favorite;
			break;
		}
		getMenuInflater().inflate(menuId, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu is registered on the list view, so its info is an AdapterContextMenuInfo
		// carrying the pressed row's id and position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Controller controller = Controller.getInstance(getApplication());
		switch (item.getItemId()) {
		case R.id.open:
			onOpenMessage(info.id, info.position);
			return true;
		case R.id.delete:
			// The toast appears as soon as the request is made and does not wait for its result.
			controller.deleteMessage(info.id, mAccountId);
			Toast.makeText(this, R.string.message_deleted_toast, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.restore:
			controller.restoreMessage(info.id, mAccountId, true);
			Toast.makeText(this, R.string.message_restored_toast, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * One row a message: sender (recipients in drafts and outbox), subject and date; unread
	 * rows in bold.
	 */
	private class MessageListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public MessageListAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.message_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String from;
			// Types 4 and 5 show the packed toList, unpacked and made friendly, in place of the
			// sender's name.
			if (mMailboxType == 4 || mMailboxType == 5) {
				from = Address.toFriendly(Address.unpack(cursor.getString(COLUMN_TO_LIST)));
			} else {
				from = cursor.getString(COLUMN_DISPLAY_NAME);
			}
			TextView fromView = (TextView) view.findViewById(R.id.from);
			fromView.setText(from);
			// A nonzero flagRead gives normal text, and zero gives bold.
			fromView.setTypeface(null, cursor.getInt(COLUMN_READ) != 0
					? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
			((TextView) view.findViewById(R.id.subject)).setText(cursor.getString(COLUMN_SUBJECT));

			// The timestamp is read as milliseconds since the epoch. Today's messages show only
			// "HH:mm", other messages from this year show "MM-dd", and older ones show the full
			// "yyyy-MM-dd".
			Date date = new Date(cursor.getLong(COLUMN_TIMESTAMP));
			SimpleDateFormat format;
			if (Utility.isDateToday(date)) {
				format = new SimpleDateFormat("HH:mm");
			} else if (Utility.isCurrentYear(date)) {
				format = new SimpleDateFormat("MM-dd");
			} else {
				format = new SimpleDateFormat("yyyy-MM-dd");
			}
			((TextView) view.findViewById(R.id.date)).setText(format.format(date));

			// The colour chip is picked by account id modulo the array length, so each account
			// keeps one colour. With four entries, account 6 gets index 2.
			long accountId = cursor.getLong(COLUMN_ACCOUNT_KEY);
			view.findViewById(R.id.chip).setBackgroundResource(
					MessageListCommons.mColorChipResIds[(int) (accountId % MessageListCommons.mColorChipResIds.length)]);
		}
	}
}
