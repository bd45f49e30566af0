package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import java.util.ArrayList;

/**
 * The contact list of the message screens (root of message_contact_list_view): a search field
 * over a list of the account's contacts, which rows depend on the view mode. A tap on a contact
 * chats with it; in VIEW_SELECT it opens the editor on that contact with the numbers and mails
 * the host activity was started with, and the host finishes once they are saved.
 */
public class MsgContactListView extends LinearLayout {
	public enum view_mode {
		VIEW_DEFAUL, // phone contacts
		VIEW_STRANGER, // numbers and mails that are no contact
		VIEW_HOT, // recent chats
		VIEW_SELECT // pick a phone contact to add numbers or mails to
	}

	private static final int REQUEST_EDIT = 1;

	private view_mode mMode = view_mode.VIEW_DEFAUL;
	private long mAccountId = -1;
	private EditText mSearchEdit;
	private ListView mListView;
	private TextView mPrompt;
	private ContactListAdapter mAdapter;
	private AlphabetIndexer mAlphaIndex;

	public MsgContactListView(Context context) {
		super(context);
	}

	public MsgContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSearchEdit = (EditText) findViewById(R.id.msgSearchEdit);
		mListView = (ListView) findViewById(R.id.msgContactListId);
		mPrompt = (TextView) findViewById(R.id.listprompt);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (mAdapter != null) {
					SetCursor(CreateCursor(s.toString()));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) mAdapter.getItem(position);
				OnContactClick(c.getLong(c.getColumnIndex("_id")));
			}
		});
	}

	/**
	 * Chooses which contacts are listed and loads them. Called by the host once the layout is
	 * set.
	 */
	public void SetViewMode(view_mode mode) {
		mMode = mode;
		mAccountId = RpmmsApp.getApplication(getContext()).getAccountId();
		Cursor cursor = CreateCursor(mSearchEdit.getText().toString());
		if (mAdapter == null) {
			mAdapter = new ContactListAdapter(getContext(), cursor);
			mListView.setAdapter(mAdapter);
		}
		SetCursor(cursor);
	}

	/**
	 * Results of the activities this view started, forwarded by the host activity. A contact
	 * saved from VIEW_SELECT ends the host with the editor's result.
	 */
	public void onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (mMode == view_mode.VIEW_SELECT && requestCode == REQUEST_EDIT
				&& resultCode == Activity.RESULT_OK) {
			Activity host = (Activity) getContext();
			host.setResult(Activity.RESULT_OK, data);
			host.finish();
		}
	}

	/**
	 * The cursor is closed while the view is off screen and loaded again when it comes back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAdapter != null && mAdapter.getCursor() == null) {
			SetCursor(CreateCursor(mSearchEdit.getText().toString()));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}

	private Cursor CreateCursor(String filter) {
		Context context = getContext();
		switch (mMode) {
		case VIEW_STRANGER:
			return ContactDB.GetStrangerContact(context, filter, mAccountId, true, true);
		case VIEW_HOT:
			return ContactDB.GetMobileHotContact(context, filter, mAccountId);
		case VIEW_SELECT:
			return ContactDB.GetPbContact(context, filter, mAccountId, false, false);
		default:
			return ContactDB.GetMsgContact(context, filter, mAccountId);
		}
	}

	/**
	 * The letter headers follow pinyin order, so the recent list, sorted by time, has none.
	 */
	private void SetCursor(Cursor cursor) {
		mAlphaIndex = null;
		if (cursor != null && mMode != view_mode.VIEW_HOT) {
			mAlphaIndex = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow("pinyin"),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		mAdapter.changeCursor(cursor);
		CheckShowPrompt(cursor);
	}

	private void CheckShowPrompt(Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mPrompt.setVisibility(View.GONE);
			return;
		}
		mListView.setVisibility(View.GONE);
		mPrompt.setVisibility(View.VISIBLE);
		if (mSearchEdit.getText().length() > 0) {
			mPrompt.setText(R.string.search_no_match);
		} else {
			mPrompt.setText(R.string.empty_contact_list);
		}
	}

	private void OnContactClick(long uid) {
		Activity activity = (Activity) getContext();
		if (mMode == view_mode.VIEW_SELECT) {
			Intent intent = activity.getIntent();
			ArrayList<String> numbers = intent.getStringArrayListExtra("number");
			ArrayList<String> mails = intent.getStringArrayListExtra("email");
			MsgContactEditActivity.StartEditActivityForResult(activity, uid, null, numbers, mails,
					REQUEST_EDIT);
			return;
		}
		Contact contact = RpmmsContactListManager.getContactByUID(activity, uid);
		if (contact == null) {
			return;
		}
		if (contact.getMobileAddress().size() == 0) {
			// A contact with mails only has nothing to chat with.
			MsgContactDetailActivity.StartContactDetailActivity(activity, uid, false);
			return;
		}
		doChat(activity, contact);
	}

	/**
	 * One number opens straight away; several numbers show a chooser first. The messaging setting
	 * decides between the in-app chat and the system SMS app.
	 */
	private void doChat(final Activity activity, Contact contact) {
		final CharSequence items[] = new CharSequence[contact.getMobileAddress().size()];
		final long uid = contact.getId();
		final String name = contact.getName();
		for (int i = 0; i < items.length; i++) {
			items[i] = contact.getMobileAddress().get(i).getFullName();
		}
		if (items.length == 1) {
			chatWith(activity, uid, name, items[0].toString());
		} else {
			new AlertDialog.Builder(activity).setTitle(name)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						chatWith(activity, uid, name, items[which].toString());
					}
				}).show();
		}
	}

	private void chatWith(Activity activity, long uid, String name, String number) {
		if (SettingActivity.getEnbaleMsgSetting(activity)) {
			NewChatActivity.actionHandleNewChatActivity(activity, mAccountId, uid, name, number);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("smsto", number, null)));
		}
	}

	class ContactListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.message_contact_list_item, parent, false);
		}

		/**
		 * A letter header shows on the first row of its section only; rows whose pinyin sorts
		 * before 'A' have none. The icon tells an IM user from a phone number and marks blocked
		 * contacts; the second icon marks unread messages from the contact.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cr) {
			RelativeLayout head = (RelativeLayout) view.findViewById(R.id.msg_contact_head);
			TextView headTxt = (TextView) view.findViewById(R.id.msg_contact_head_txt);
			head.setVisibility(View.GONE);
			if (mAlphaIndex != null) {
				int section = mAlphaIndex.getSectionForPosition(cr.getPosition());
				String key = mAlphaIndex.getSections()[section].toString().trim();
				if (mAlphaIndex.getPositionForSection(section) == cr.getPosition()
						&& key.length() > 0) {
					head.setVisibility(View.VISIBLE);
					headTxt.setText(key);
				}
			}

			String name = cr.getString(cr.getColumnIndex("name"));
			((TextView) view.findViewById(R.id.msg_contact_name)).setText(name);

			boolean isRpmms = cr.getLong(cr.getColumnIndex("state")) != 0;
			boolean isBlack = cr.getLong(cr.getColumnIndex("blackbelong")) != 0;
			int icon;
			if (isRpmms) {
				icon = isBlack ? R.drawable.ic_reg_black : R.drawable.ic_register;
			} else {
				icon = isBlack ? R.drawable.ic_unreg_black : R.drawable.ic_unregister;
			}
			((ImageView) view.findViewById(R.id.msg_contact_icon)).setImageResource(icon);

			View coming = view.findViewById(R.id.msg_coming_icon);
			if (name != null && ImDB.getNewMessageCount(context, name) > 0) {
				coming.setVisibility(View.VISIBLE);
			} else {
				coming.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
			CheckShowPrompt(getCursor());
		}
	}
}
