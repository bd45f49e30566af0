/*
 * Shows the current account's phone-book contacts from ContactDB in a searchable list with
 * alphabetical section headers and a check box on each row. It offers actions on one contact
 * (edit, delete, call, chat or SMS, mail, share as text or vCard) and on the checked set (delete,
 * copy to or from the device contacts, import, export, sync). CreateCursor builds the cursor that
 * feeds both ContactListAdapter and the AlphabetIndexer, and each search edit swaps a new cursor
 * into both through SetViewCursor. mCheckedList holds the checked row ids and is shared by the
 * check boxes, the select panel and the bulk operations. Long operations run in the contact-list
 * service or on a worker thread and report through helpers that post to mHandler, which updates
 * the shared progress dialog and then schedules a delayed list reload.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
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
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.MonitorContacts;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.utils.vcard.VCard;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PbContactListActivity extends ListActivityEx {
	/**
	 * Context-menu item ids, matched in onContextItemSelected; the options-menu ids below use a
	 * separate range starting at 11.
	 */
	private static final int MENU_CONTEXT_EDIT = 1;
	private static final int MENU_CONTEXT_DELETE = 2;
	private static final int MENU_CONTEXT_CALL = 3;
	private static final int MENU_CONTEXT_SEND_MSG = 4;
	private static final int MENU_CONTEXT_SEND_MAIL = 5;
	private static final int MENU_CONTEXT_SEND_CONTACT_BY_IM = 6;
	private static final int MENU_CONTEXT_SEND_CONTACT_BY_MAIL = 7;
	
	private static final int MENU_OPTION_NEW = 11;
	private static final int MENU_OPTION_DELETE = 12;
	private static final int MENU_OPTION_COPY = 13;
	private static final int MENU_OPTION_COPY_TO = 14;
	private static final int MENU_OPTION_IMPORT = 15;
	private static final int MENU_OPTION_EXPORT = 16;
	private static final int MENU_OPTION_SYNC = 17;
	private static final int MENU_OPTION_IMEX = 18;
	
	/**
	 * Stays -1 until onCreate reads the account id, which the contact query needs and which is
	 * passed on to the chat and compose screens.
	 */
	private long mAccoutId = -1;
	/**
	 * Row _id values of the checked contacts, in the order they were checked; ArrayList, so
	 * contains and remove scan the whole list.
	 */
	ArrayList<Long> mCheckedList = new ArrayList<Long>();
	/**
	 * Current query cursor; CreateCursor closes the previous one before replacing it.
	 */
	private Cursor mCursor = null;
	private AlphabetIndexer mAlphaIndex;

	private EditText mSearchEdit = null;
	/**
	 * Stays null when the app has no connection or the service call fails, and then
	 * copy-from-phone and delete do nothing.
	 */
	private IRpmmsContactListManager mContactMgrAdapter = null;
	/**
	 * Task id returned by the service for a running import or delete; -1 means no task id is
	 * known, and the back-key handlers use this to choose between cancelling and dismissing.
	 */
	private int mTaskId = -1;
	
	/**
	 * Because this is true, onPrepareOptionsMenu goes past its early return and can add the sync
	 * item.
	 */
	private final boolean NOT_HIDE_IM = true; 
	
	/**
	 * Switches between the list and the prompt text view: a null or empty cursor counts as zero
	 * rows. With zero rows, a non-empty search box gives the no-match text; otherwise the download
	 * prompt is chosen by the enterprise flag.
	 */
	private void CheckShowPrompt(Cursor cr) {
		int nCount = 0;
		if(cr != null) {
			nCount = cr.getCount();
		}
		
		ListView lv = getListView();
		TextView tv = (TextView)findViewById(R.id.listprompt);
		if (nCount == 0) {
			lv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			Editable ed = null;
			if (mSearchEdit != null){
				ed = mSearchEdit.getText();
			}
			if (ed != null && ed.length() > 0) {
				tv.setText(R.string.search_no_match);
			}
			else {
				if (AccountConfigEx.getEnterpriseFlag(this)) {
					tv.setText(R.string.prompt_download_phone_contact_company);
				} else {
				tv.setText(R.string.prompt_download_phone_contact);
				}
			}
		} else {
			lv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops managing and closes the old cursor before querying again, so each cursor is closed
	 * once; a null filter queries all contacts. The title shows the row count, e.g. the phone-book
	 * label followed by "(12)". Except in onCreate, callers must then pass the cursor to
	 * SetViewCursor, since the adapter still holds the closed one.
	 */
	private Cursor CreateCursor(String filter) {
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = ContactDB.GetPbContact(this, filter, mAccoutId, false, false);
		startManagingCursor(mCursor);
		setTitle(getResources().getString(R.string.phone_book)+"("+mCursor.getCount()+")");
		CheckShowPrompt(mCursor);
		
		return mCursor;
	}
	
	/**
	 * Starts this list from any activity; no extras are sent.
	 */
	public static void StartPbContactListActivity (Activity activity)
	{		
		Intent request = new Intent(activity, PbContactListActivity.class);
		activity.startActivity(request);
	}

	/**
	 * Starts from a copy of the contact's email addresses so the contact is not changed. Each
	 * mobile number that passes IsMobileNumber after RemovePlus86 becomes "<number>@" plus a fixed
	 * mail domain and is added unless an equal address is already in the list. The result decides
	 * whether the send-mail item appears and which choices onMenuSendMail offers.
	 */
	private List<Address> GetEmailList(Contact contact){
		// 获取一个合并的邮箱提供发送邮箱时选择
		List<Address> ret = new LinkedList<Address>(contact.getEmailAddress());
		for (int i = 0; i < contact.getMobileAddress().size(); i++){
			String number = PbNumOrMailSelect.PhoneNumberCheck.RemovePlus86(contact.getMobileAddress().get(i).getFullName());
			if (PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(number)) {
				String email = number.trim() + "@163.com";
				RpmmsEmailAddress addr = new RpmmsEmailAddress(email);
				if (!ret.contains(addr))
					ret.add(addr);
			}
		}
		
		return ret;
	}

	/**
	 * The indexer has to be pointed at the same cursor, or the section lookups in bindView would
	 * use rows from the old query.
	 */
	private void SetViewCursor(Cursor cursor) {
		((ContactListAdapter)getListAdapter()).changeCursor(cursor);
		// 获取索引
		mAlphaIndex.setCursor(cursor);
	}
	/**
	 * Binds contact rows and batches content-change reloads: each change restarts a one-second
	 * timer, and only the timer's message really requeries.
	 */
	class ContactListAdapter extends CursorAdapter {
		private final long mDelayTime = 1000;
		/**
		 * One timer thread per adapter; onDestroy cancels it.
		 */
		private Timer mReloadTimer = new Timer();
		private TimerTask mTimetask = null;
		/**
		 * True only while the RELOAD_CONTACT message is being handled, so that onContentChanged
		 * does the real reload there and schedules one everywhere else.
		 */
		private boolean mbDelayReload = false;
		private LayoutInflater mInflater;
		Context mContext = null;
		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Cancels any pending task before scheduling a new one, so a burst of changes gives one
		 * reload. Example: changes at 0, 400 and 900 ms lead to a single reload at about 1900 ms.
		 * The task runs on the timer thread, so it only posts to mHandler to get back to the main
		 * thread.
		 */
		private void runReloadContactTimer() {
			if (mTimetask != null)
				mTimetask.cancel();
			mTimetask = null;
			mTimetask = new TimerTask() {

				@Override
				public void run() {
					ContactListAdapter.this.mHandler
							.sendEmptyMessage(RELOAD_CONTACT);
				}
			};
			mReloadTimer.schedule(mTimetask, mDelayTime);
		}

		/**
		 * Same value as the activity's MESSAGE_END, but it is delivered to the adapter's own
		 * handler, so the two codes never meet.
		 */
		private final int RELOAD_CONTACT = 100;
		
		
		/**
		 * Shows a section header only on the first row of its section. Example: if section "B"
		 * starts at position 3, row 3 shows "B" and rows 4 and after hide the header. The leading
		 * blank section trims to an empty key and never gets a header. AlphabetIndexer's binary
		 * search expects rows ordered by the pinyin column.
		 */
		@Override
		public void bindView(View view, Context context, final Cursor cr) {
			// 如果索引的项不是第一个，则隐藏title
			int section = mAlphaIndex.getSectionForPosition(cr.getPosition());
			int nextSecPosition = mAlphaIndex.getPositionForSection(section);
			
			RelativeLayout head_layout = (RelativeLayout)view.findViewById(R.id.msg_contact_head);
			TextView head_layout_title = (TextView)view.findViewById(R.id.msg_contact_head_txt);
			String key = mAlphaIndex.getSections()[section].toString().trim();
			
			if (nextSecPosition == cr.getPosition() && key.length() > 0 && key!=" ") {
				head_layout.setVisibility(View.VISIBLE);
				head_layout_title.setText(mAlphaIndex.getSections()[section].toString().trim());
			} else {
				head_layout.setVisibility(View.GONE);
			}
			// The _id is both the tag on the check box and the key in mCheckedList.
			Long uid = cr.getLong(cr.getColumnIndex("_id"));
			String name = cr.getString(cr.getColumnIndex("name"));
			if (name != null) {
				TextView badgeTv = (TextView) view.findViewById(R.id.pb_name);
				badgeTv.setText(name);
			}
			// 设置帐号类型
			ImageView img = (ImageView)view.findViewById(R.id.pb_img);
			// The two flags give four combinations, and each combination matches exactly one of
			// the icon branches below.
			boolean isCommonRpmms = cr.getLong(cr
					.getColumnIndex("state"))!=0;
			boolean isBlack = cr.getLong(cr.getColumnIndex("blackbelong"))!=0;
			boolean isComRpmmsAndBlack = isCommonRpmms && isBlack ? true : false;
			boolean onlyRpmms = isCommonRpmms && !isBlack ? true : false;
			boolean onlyBlack = !isCommonRpmms && isBlack ? true : false;
			boolean onlyPhone = !isCommonRpmms && !isBlack ? true : false;
			if (onlyRpmms) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_register));
			}
			else if (onlyPhone) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_unregister));
			}
			else if (isComRpmmsAndBlack) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_reg_black));
			}
			else if (onlyBlack) {
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_unreg_black));
			}
			
		    // Row views are recycled, so the tag and the check image are reset on every bind; the
		    // click handler reads the id from the tag, not from the cursor, which will have moved
		    // on by then.
		    ImageView check = (ImageView) view.findViewById (R.id.pb_chb);
			check.setTag(uid);
			if (itemIsChecked(uid))
				check.setImageResource(R.drawable.file_select);
			else
				check.setImageResource(R.drawable.file_un_select);
			check.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// uid is a Long, so remove(Object) is chosen and the matching id is removed
					// rather than the element at an index.
					Long uid = (Long)v.getTag();
					if (!itemIsChecked(uid))
						mCheckedList.add(uid);
					else mCheckedList.remove(uid);

					// Called after each toggle so the panel appears with the first check and hides
					// when the last one is cleared.
					showMultiPanel();
					if (itemIsChecked(uid))
						((ImageView)v).setImageResource(R.drawable.file_select);
					else ((ImageView)v).setImageResource(R.drawable.file_un_select);
				}
				
			});
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows are inflated once here and filled in later by bindView.
			return mInflater.inflate(R.layout.pb_list_item, parent, false);
		}

		/**
		 * Created while the adapter is built in onCreate, so timer reloads run on the main thread.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RELOAD_CONTACT:
					// The flag brackets the call so this single call takes the real-reload path of
					// onContentChanged.
					mbDelayReload = true;
					onContentChanged();
					mbDelayReload = false;
					break;
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Reached both from the cursor's content observer and from the activity's handler after
		 * bulk operations. Outside the timer message it only restarts the delay timer. The title
		 * count and the empty prompt are read from mCursor, which matches the adapter's cursor
		 * once SetViewCursor has run after CreateCursor.
		 */
		@Override
		protected void onContentChanged() {
			// 如果该标志为真，则刷新界面，否则延时去刷新界面
			if (mbDelayReload) {
				super.onContentChanged();
				setTitle(getResources().getString(R.string.phone_book)+"("+mCursor.getCount()+")");
				CheckShowPrompt(mCursor);
			} else {
				runReloadContactTimer();
			}

		}

	}
	
	/**
	 * Returns early when the layout has no footer panel.
	 */
	private void SetMultiPanelAction(){
		if (mMultiSelectPanel == null)
			return;
		mMultiSelectPanel.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {					
				// Clears first so ids are not duplicated, then collects every row of the current,
				// possibly filtered, cursor; contacts hidden by the search are not selected.
				if (mCursor != null && mCursor.moveToFirst()) {
					mCheckedList.clear();
					do {
						Long uid = mCursor.getLong(mCursor.getColumnIndex("_id"));
						mCheckedList.add(uid);
					} while (mCursor.moveToNext());
				}

				((ContactListAdapter)getListAdapter()).notifyDataSetChanged();
			}
			
		});	
		
		// Clearing the selection also hides the panel through showMultiPanel.
		mMultiSelectPanel.findViewById(R.id.btn_disselect_all).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mCheckedList.clear();
				((ContactListAdapter)getListAdapter()).notifyDataSetChanged();
				showMultiPanel();
			}
			
		});	
	}
	
	private boolean itemIsChecked (Long id){
		return mCheckedList.contains(id);
	}
	
	
    /**
     * Footer with the select-all and deselect-all buttons; it is shown only while at least one row
     * is checked.
     */
    private View mMultiSelectPanel;
	
	/**
	 * Changes visibility and plays the animation only when the state actually changes, so repeated
	 * calls do not replay the animation.
	 */
	private void showMultiPanel () {
		if (mMultiSelectPanel == null) 
			return;
		boolean show = mCheckedList.size()>0;
		if (show&&mMultiSelectPanel.getVisibility()!=View.VISIBLE) {
			mMultiSelectPanel.setVisibility(View.VISIBLE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
		} else if (show==false&&mMultiSelectPanel.getVisibility()!=View.GONE){
			mMultiSelectPanel.setVisibility(View.GONE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The account id is read before CreateCursor because the query is filtered by it.
		super.onCreate(savedInstanceState);
		RpmmsApp app = RpmmsApp.getApplication(this);
		mAccoutId = app.getAccountId();
		setContentView(R.layout.pb_list);
		mMultiSelectPanel = findViewById(R.id.footer_organize);
		showMultiPanel();
		SetMultiPanelAction();
		Cursor contactCursor = CreateCursor(null);
		// The indexer is created after the adapter is set but before the first layout pass runs
		// bindView, which needs it.
		setListAdapter(new ContactListAdapter(this, contactCursor));
		// 获取索引
		mAlphaIndex = new AlphabetIndexer(contactCursor, contactCursor
				.getColumnIndexOrThrow("pinyin"),
				" ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		ListView listview = getListView();
		// Opens the detail screen for the clicked row's _id.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor contactCursor = (Cursor) getListAdapter().getItem(position);
				long uid = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				MsgContactDetailActivity.StartContactDetailActivity(
						PbContactListActivity.this, uid, false);
			}
		}); // 设置点击事件
		// Builds the long-press menu from the full contact record; if the id no longer resolves to
		// a contact, the menu gets neither a title nor items.
		listview.setOnCreateContextMenuListener(
				// 长按联系人列表
				new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View v, ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;            
						Cursor cursor = (Cursor) ((ContactListAdapter)getListAdapter()).getItem(info.position);
						
						Long uid = cursor.getLong(cursor.getColumnIndex("_id"));
						
						Contact contact = RpmmsContactListManager.getContactByUID(PbContactListActivity.this, uid); 
						if (contact == null)
							return;
						
						String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						menu.setHeaderTitle(name);
						
						menu.add(0, MENU_CONTEXT_EDIT, 0, R.string.edit);
						menu.add(0, MENU_CONTEXT_DELETE, 0, R.string.delete);
						// Call and send-message need at least one mobile number. Send-mail only
						// needs a non-empty GetEmailList, so a contact whose only data is a mobile
						// number can still get it through the derived address.
						if (contact.getMobileAddress().size()>0)
							menu.add(0, MENU_CONTEXT_CALL, 0 , R.string.menu_msg_call);
						if (contact.getMobileAddress().size()>0)
							menu.add(0, MENU_CONTEXT_SEND_MSG, 0 , R.string.menu_send_msg);
						
						List<Address> sendAddrList = GetEmailList(contact);
						if (sendAddrList.size()>0){
							menu.add(0, MENU_CONTEXT_SEND_MAIL, 0 , R.string.menu_send_mail);						}
						 menu.add(0, MENU_CONTEXT_SEND_CONTACT_BY_IM, 0 , R.string.send_contact_im);
						 menu.add(0, MENU_CONTEXT_SEND_CONTACT_BY_MAIL, 0 , R.string.send_contact_mail);
					}
				});
		
		// Each text change queries the database again on the main thread.
		mSearchEdit = (EditText) findViewById(R.id.pbSearchEdit);
		mSearchEdit.addTextChangedListener(
				// 搜索联系人界面文本改变时，监视用户的输入
				new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						try {
							Cursor contactCursor = CreateCursor(s.toString());
							SetViewCursor(contactCursor);
						} catch (Exception e) {
							// On any failure while querying, the list is shown empty instead of
							// crashing.
							SetViewCursor(null);
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
					}
				});
		
		// Without a connection, mContactMgrAdapter stays null.
		IImConnection conn = app.getConnection();
		if (null != conn) {
			try {
				mContactMgrAdapter = conn.getRpmmsContactListManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
     	}
	}

	
	/**
	 * getItem moves the adapter's cursor to the long-pressed row, so c reads that row until
	 * something else moves the cursor.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		final Cursor c = (Cursor) getListAdapter().getItem(info.position);

		switch (item.getItemId()) {
		case MENU_CONTEXT_EDIT:
			MsgContactEditActivity.StartEditActivityForResult(this, c.getLong(c.getColumnIndex("_id")) ,null,null,null,-1);
			return true;
		case MENU_CONTEXT_DELETE:
		{
			// The id is captured now because c is the adapter's shared cursor and may be moved or
			// requeried before OK is pressed.
			final Long UID = c.getLong(c.getColumnIndex("_id"));
			new AlertDialog.Builder(this)
				.setTitle(c.getString(c.getColumnIndex("name")))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.menu_remove_contact)
				.setPositiveButton(android.R.string.ok
						, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// A non-null array makes doDeleteMulti delete just this contact
								// and leave the rest of the selection alone; the id is then
								// dropped from the selection.
								long uids[] = {UID};
								doDeleteMulti(uids);
								mCheckedList.remove(UID);
							}
				})
				.setNegativeButton(android.R.string.cancel
						, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
	
							}
				})
				.show();
			return true;
		}
		case MENU_CONTEXT_CALL:
		{
			onMenuCall(c);
			return true;
		}
		case MENU_CONTEXT_SEND_MSG:
		{
			if (c != null) {
				Contact contact = RpmmsContactListManager.getContactByUID(this, c.getLong(c.getColumnIndex("_id"))); 
				if (contact != null)
					doChat(contact);
			}
			return true;
		}
		case MENU_CONTEXT_SEND_MAIL:
		{
			onMenuSendMail(c);
			return true;
		}
		case MENU_CONTEXT_SEND_CONTACT_BY_IM:
		{
			onMenuSendContactByIm(c);
			return true;
		}
		case MENU_CONTEXT_SEND_CONTACT_BY_MAIL:
		{
			onMenuSendContactByMail(c);
			break;
		}
		}

		return false;
	}
	
	/**
	 * With no number nothing happens, with one number the action starts at once, and with several
	 * a chooser dialog lists them. The message setting decides between the in-app chat and the
	 * system SMS composer.
	 */
	private void doChat(Contact contact) {
		// 获取到全部的号码
		final CharSequence items[] = new CharSequence[contact.getMobileAddress().size()];
		final long uid = contact.getId();
		final String name = contact.getName();
		
		for (int i = 0; i < contact.getMobileAddress().size(); i++){
			items[i] = contact.getMobileAddress().get(i).getFullName();
		}
		if (items.length==0) {
			return;
		}
		if (items.length==1) {
			if (SettingActivity.getEnbaleMsgSetting(this))
				NewChatActivity.actionHandleNewChatActivity(this, mAccoutId, uid, name, items[0].toString());
			else 
				sendSms(items[0].toString(), null);
		} else {
			new AlertDialog.Builder(this).setTitle(contact.getName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (SettingActivity.getEnbaleMsgSetting(PbContactListActivity.this))
							NewChatActivity.actionHandleNewChatActivity(PbContactListActivity.this, mAccoutId, uid, name, items[id].toString());
						else sendSms(items[id].toString(), null);
					}
				}).show();
		}
	}

	/**
	 * ACTION_CALL dials the number right away, without a dial pad, and the number is put raw after
	 * "tel:". Several numbers give a chooser.
	 */
	private void onMenuCall(final Cursor c) {
		Contact contact = RpmmsContactListManager.getContactByUID(this, c.getLong(c.getColumnIndex("_id"))); 
		if (contact == null)
			return;
		final CharSequence items[] = new CharSequence[contact.getMobileAddress().size()];
		for (int i = 0; i < contact.getMobileAddress().size(); i++){
			items[i] = contact.getMobileAddress().get(i).getFullName();
		}

		if (items.length==0) {
			return;
		}
		if (items.length==1) {
			Uri telUri = Uri.parse("tel:" + items[0]);
			Intent intent = new Intent(Intent.ACTION_CALL, telUri);
			startActivity(intent);
		} else
			new AlertDialog.Builder(this).setTitle(contact.getName())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri telUri = Uri.parse("tel:" + items[which]);
						Intent intent = new Intent(Intent.ACTION_CALL, telUri);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * Recipients use the "Name<address>" form. One address composes at once; several open a
	 * multi-choice dialog with nothing preselected; none does nothing.
	 */
	private void onMenuSendMail(final Cursor c) {
		Contact contact = RpmmsContactListManager.getContactByUID(this, c.getLong(c.getColumnIndex("_id"))); 
		if (contact == null)
			return;
		List<Address> sendAddrList = GetEmailList(contact);
		final CharSequence items[] = new CharSequence[sendAddrList.size()];
		final boolean selectedItems[] = new boolean[sendAddrList.size()];

		final String name = contact.getName();
		for (int i = 0; i < sendAddrList.size(); i++){
			items[i] = sendAddrList.get(i).getFullName();
			selectedItems[i] = false;
		}
		
		if (items.length==1) {
			ArrayList<String> toList = new ArrayList<String>();
			toList.add(name+"<"+items[0].toString()+">");
			MessageCompose.actionPrivateCompose(this, toList, null, mAccoutId);
		}else if (items.length>1){
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_menu_compose)
				.setTitle(R.string.menu_send_mail)
				.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position, boolean checked) {
						// The array is the live checked state read by the OK handler.
						selectedItems[position] = checked;
					}
				}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ArrayList<String> toList = new ArrayList<String>();
								for (int i = 0; i < selectedItems.length; i++) {
									// Returns the boolean value of position
									if (selectedItems[i]) {
										toList.add(name+"<"+items[i].toString()+">");
									}
								}

								// Pressing OK with nothing checked opens no compose screen.
								if (toList.size() > 0)
									MessageCompose.actionPrivateCompose(PbContactListActivity.this, toList, null, mAccoutId);
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
		}
	}

	/**
	 * Builds a plain-text card with one "label: value" line for the name and for each number and
	 * email. It is sent through the in-app screen when messaging is enabled, otherwise through the
	 * SMS composer with no recipient.
	 */
	private void onMenuSendContactByIm(final Cursor c) {
		Contact contact = RpmmsContactListManager.getContactByUID(this, c.getLong(c.getColumnIndex("_id"))); 
		if (contact == null)
			return;
		StringBuilder info = new StringBuilder();
		info.append(getResources().getString(
				R.string.edit_name)
				+ ": " + contact.getName() + "\n");
		for (int i = 0; i < contact.getMobileAddress().size(); i++) {
			info.append(getResources().getString(
					R.string.edit_number)
					+ ": "
					+ contact.getMobileAddress().get(i).getFullName()
					+ "\n");
		}
		for (int i = 0; i < contact.getEmailAddress().size(); i++) {
			info.append(getResources().getString(
					R.string.edit_mail)
					+ ": "
					+ contact.getEmailAddress().get(i).getFullName()
					+ "\n");
		}
		if (SettingActivity.getEnbaleMsgSetting(this))
			SendMessageActivity.actionHandleSendMessageActivity(this, null,
			info.toString());
		else
			sendSms(null, info.toString());
	}
	
	/**
	 * Builds the same text card and also writes a vCard file to external storage, or to the app
	 * path when storage is not mounted. The file is attached as EXTRA_STREAM to a compose intent
	 * with the name as subject and the text as body. If exportVCF returns null, nothing is sent.
	 */
	private void onMenuSendContactByMail(final Cursor c) {
		Contact contact = RpmmsContactListManager.getContactByUID(this, c.getLong(c.getColumnIndex("_id"))); 
		if (contact == null)
			return;
		
		Vector<String> emails = new Vector<String>();
		Vector<String> mobiles = new Vector<String>();
		
		StringBuilder info = new StringBuilder();
		info.append(getResources().getString(
				R.string.edit_name)
				+ ": " + contact.getName() + "\n");
		for (int i = 0; i < contact.getMobileAddress().size(); i++) {
			info.append(getResources().getString(
					R.string.edit_number)
					+ ": "
					+ contact.getMobileAddress().get(i).getFullName()
					+ "\n");
			mobiles.add(contact.getMobileAddress().get(i).getFullName());
		}
		for (int i = 0; i < contact.getEmailAddress().size(); i++) {
			info.append(getResources().getString(
					R.string.edit_mail)
					+ ": "
					+ contact.getEmailAddress().get(i).getFullName()
					+ "\n");
			emails.add(contact.getEmailAddress().get(i).getFullName());
		}
		
		VCard vcard = VCard.newInstance();
		String root;
		if(hasStorage()) {
	        File directory = Environment.getExternalStorageDirectory();
			root = directory.toString()+"/";
		}
		else {
			root = RpmmsLog.getAppPath();
		}
        String result = vcard.exportVCF(emails, mobiles, contact.getName(), root);

        Intent intent = new Intent(this, MessageCompose.class);
        if(result != null) {
        	Uri uri = Uri.fromFile(new File(result));
        	intent.setAction(Intent.ACTION_SEND);
        	intent.setType(uri.toString());
        	intent.putExtra(Intent.EXTRA_STREAM, uri);
        	intent.putExtra(Intent.EXTRA_SUBJECT, contact.getName());
        	intent.putExtra(Intent.EXTRA_TEXT, info.toString());
        	startActivity(intent);
        }
	}
	
	/**
	 * True only for MEDIA_MOUNTED, so read-only storage counts as absent.
	 */
	private boolean hasStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With a number, ACTION_SENDTO on an smsto: URI addresses the message; with none, the
	 * messaging app opens through the mms-sms type. The body goes in the "sms_body" extra only
	 * when it is non-empty.
	 */
	private void sendSms(String number, String body) {
		Intent intent = new Intent();
		if (number != null && number.length() > 0) {
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.fromParts("smsto", number, null));
		} else {
			// 没有号码时打开短信程序
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
		}
		if (body != null && body.length() > 0) {
			intent.putExtra("sms_body", body);
		}
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu show; its items are built in onPrepareOptionsMenu.
		return true;
	}
	
	private boolean isLogIn() {
		RpmmsApp app = RpmmsApp.getApplication(this);		
		boolean isLogIn;
		// No application object counts as logged out.
		if (null == app) {
		    isLogIn = false;
		} else {
		    int status = app.getConnectionStatus();
		    // 状态 205、206 视为未登录
		    isLogIn = (205 != status) && (206 != status);
		}
		
		return isLogIn;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt each time the menu opens, so the sync item's enabled state follows
		// the current login and overflow state.
		menu.clear();
		menu.add(0, MENU_OPTION_NEW, 0, R.string.menu_new).setIcon(
				R.drawable.menu_built);
		menu.add(0, MENU_OPTION_DELETE, 0, R.string.delete).setIcon(
				R.drawable.menu_contact_delete);
		menu.add(0, MENU_OPTION_COPY, 0, R.string.menu_copy).setIcon(
				R.drawable.menu_copyfrom);
		menu.add(0, MENU_OPTION_COPY_TO, 0, R.string.menu_copy_to).setIcon(
				R.drawable.menu_copy_to);
		SubMenu subMenu = menu.addSubMenu(0, MENU_OPTION_IMEX, 0, getResources().getString(
			R.string.menu_import)+"/"+getResources().getString(R.string.menu_export));
		subMenu.setIcon(R.drawable.menu_import);
		subMenu.add(0, MENU_OPTION_IMPORT, 0, R.string.menu_import).setIcon(
				R.drawable.menu_import);
		subMenu.add(0, MENU_OPTION_EXPORT, 0, R.string.menu_export).setIcon(
				R.drawable.menu_export);
		
		if (!NOT_HIDE_IM) {
			return true;
		}
		
		// Sync is offered only for non-enterprise accounts and is greyed out when logged out or
		// when IsOverFlow is true.
		if (!AccountConfigEx.getEnterpriseFlag(this)) {		
			MenuItem syncItem = menu.add(0, MENU_OPTION_SYNC, 0, R.string.menu_sync).setIcon(R.drawable.menu_sync);		
			if (!isLogIn() || RpmmsApp.IsOverFlow()) {
				syncItem.setEnabled(false);
			}
		}

		return true;
	}
	
	/**
	 * Service callbacks arrive on a binder thread, so UI changes go through the posting helpers.
	 * Each final event (error, import cancel or finish, delete finish or cancel) unregisters the
	 * listener; any other message only updates the progress text.
	 */
	IRpmmsContactListListener mIListener = new IRpmmsContactListListener.Stub() {

		@Override
		public void onError(ImErrorInfo error) throws RemoteException {
			
			endProgressDialog(error.getDescription());
			mContactMgrAdapter.unregisterContactListListener(mIListener);
		}

		@Override
		public void onMessage(int type, ImMessageInfo description) throws RemoteException {
			if(ImMessageInfo.CODE_IMPORT_CANCEL == type)
			{
				endProgressDialog(description.getDescription());
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			}
			else if(ImMessageInfo.CODE_IMPORT_FINISH == type)
			{
				String str = getResources().getString(R.string.copy_complete);
				endProgressDialog(str);
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			}
			else if(ImMessageInfo.CODE_DELETE_CONTACT_FINISH == type)
			{
				String str = getResources().getString(R.string.delete_complete);
				endDeleteProgressDialog(str);
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			}
			else if(ImMessageInfo.CODE_DELETE_CONTACT_CANCEL == type)
			{
				String str = getResources().getString(R.string.user_cancled);
				endDeleteProgressDialog(str);
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			}
			else
			{
				setProgressDialog(null, description.getDescription());	
			}
		}
		
	};
	
	/**
	 * One dialog is shared by copy-from, copy-to and delete, so only one of them can show progress
	 * at a time.
	 */
	private ProgressDialog mProgressDlg = null;

	private void doCopyFromPhone() {
		if (this.mContactMgrAdapter != null) {
			// Reset before the dialog opens so a back press that comes before the task id arrives
			// dismisses the dialog instead of cancelling an unknown task.
			mTaskId = -1;
			mProgressDlg = ProgressDialog.show(this, getResources().getString(
					R.string.menu_copy), getResources().getString(
					R.string.copying)
					+ ","
					+ getResources().getString(R.string.please_wait), true,
					false);
			mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back and search key-downs are consumed so the dialog cannot be closed; the
					// real handling is on key-up.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: {
							result = true;
						}
							break;
						case KeyEvent.KEYCODE_SEARCH:
							result = true;
							break;
						}
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						// With a known task, the dialog stays open showing the cancelling text
						// until the service reports CODE_IMPORT_CANCEL.
						if (mTaskId != -1) {
							try {
								mContactMgrAdapter.cancelTransaction(mTaskId);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							mProgressDlg.dismiss();
						}
						mProgressDlg
								.setMessage(getResources()
										.getString(
												R.string.account_setup_check_settings_canceling_msg));
						result = true;
					} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						result = true;
					}
					return result;
				}
			});
			
			try {
				// Registered before the import starts so that no progress or finish event is
				// missed.
				mContactMgrAdapter.registerContactListListener(mIListener);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}	
			
			try {
				mTaskId = mContactMgrAdapter.doImportPhoneContact(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Cancel request set by the back-key handlers and checked by the copy-to-phone worker thread
	 * and by doDeleteMulti.
	 */
	private boolean mbCancle = false;
	/**
	 * Needs a non-empty selection. A worker thread copies each checked contact into the device
	 * contacts provider, checking the cancel flag before each one, so a contact already being
	 * copied is always finished. setDoNotMix(true) is held during the copy and reset on both the
	 * cancel and normal exits.
	 */
	private void doCopyToPhone() {
		if (mCheckedList == null || mCheckedList.size() == 0) {
			Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG).show();
			return;
		}

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setTitle(R.string.menu_copy_to);
		
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so only the key listener below can request a cancel.
		mProgressDlg.setCancelable(false);
		
		mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: // 返回键
					{
						result = true;
					}
						break;
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					}
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					mbCancle = true;
					mProgressDlg
							.setMessage(getResources()
									.getString(
											R.string.account_setup_check_settings_canceling_msg));
					
					// 如果正在拷贝联系人任务中，取消该任务
					result = true;
				} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					result = true;
				}
				return result;
			}
		});
		
		mProgressDlg.show();
		/**@brief 拷贝过程中禁止混合*/
		new Thread(new Runnable() {
		    public void run() {
    			// Clears any earlier cancel request before the loop starts.
    			mbCancle = false;
    			MonitorContacts.getInstance().setDoNotMix(true);
    			
    			PowerManager pm = (PowerManager) PbContactListActivity.this.getSystemService(Context.POWER_SERVICE); 
				PowerManager.WakeLock localWakeLock = null; 
				try {
    				localWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Copy Contacts to phone"); 
    		        // A partial wake lock keeps the CPU running during a long copy; the finally
    		        // block releases it even if an insert throws.
    		        localWakeLock.acquire(); 
    				for (int i = 0; i < mCheckedList.size(); i++) {
    					if (mbCancle) {
    						String str = getResources().getString( R.string.user_cancled);
    						endProgressDialog(str);
    						MonitorContacts.getInstance().setDoNotMix(false);
    						return;
    					}
    					Long uid = mCheckedList.get(i);
    					Contact contact = RpmmsContactListManager.getContactByUID(PbContactListActivity.this, uid);
    					if (contact != null) {
    						setProgressDialog(null, getResources().getString( R.string.copying)+":"+contact.getName());
    						
    						// 名字
    						ContentValues values = new ContentValues();
    						values.put(Contacts.People.NAME, contact.getName());
    						values.put(Contacts.People.STARRED, 0);
    						
    						// The returned person URI is the parent under which the phone numbers
    						// and email methods are inserted.
    						Uri uri = getContentResolver().insert(Contacts.People.CONTENT_URI, values);
    						// 号码
    						for (int j = 0; j < contact.getMobileAddress().size(); j++) {
    							values.clear();
    							values.put(Contacts.People.Phones.NUMBER, contact.getMobileAddress().get(j).getFullName());
    							// Every number is stored as a mobile number, and each email below
    							// as a home contact method.
    							values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
    							Uri phoneUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
    							getContentResolver().insert(phoneUri, values);
    						}
    						
    						// 邮箱
    						for (int j = 0; j < contact.getEmailAddress().size(); j++) {
    							values.clear();
    							values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
    							values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
    							values.put(Contacts.ContactMethods.DATA, contact.getEmailAddress().get(j).getFullName());
    							Uri methodUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
    							getContentResolver().insert(methodUri, values);
    						}
    					}
    				}
				} finally {
				    if (localWakeLock != null )
				    	localWakeLock.release();
				}

					// Through MESSAGE_END this also dismisses the dialog, starts a sync and
					// schedules a list reload.
					String str = getResources().getString(R.string.maybe_change_contact_display_setting);
					endProgressDialog(str);	
					MonitorContacts.getInstance().setDoNotMix(false);					
				}
		}).start();
	}
	
	/**
	 * Single entry point from the options menu.
	 */
	private void handleCopyToPhone() {
		doCopyToPhone();
	}
	
	/**
	 * A null argument takes every checked id and clears the selection first; a given array is
	 * deleted as is. An empty set gives a toast. Otherwise it shows the progress dialog, registers
	 * the listener and starts the service delete, keeping its task id so the back key can cancel
	 * it.
	 */
	private void doDeleteMulti(long uids[]) {
		if (this.mContactMgrAdapter != null) {
			// Used only to tell the two calling modes apart.
			final long mul_uid[] = (uids != null)? uids: null;
			mbCancle = false;
			if (mul_uid == null) {
				uids = new long[mCheckedList.size()];
				for (int i = 0; i < mCheckedList.size(); i++) {
					if (mbCancle) {
						String str = getResources().getString(
								R.string.user_cancled);
						endDeleteProgressDialog(str);
						return;
					}
					Long uid = mCheckedList.get(i);
					uids[i] = uid;
				}
				mCheckedList.clear();
			}
			
			if (uids == null || uids.length == 0) {
				Toast.makeText(this, R.string.no_selected, Toast.LENGTH_LONG).show();
				return;
			}
			
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setTitle(R.string.menu_delete);
			mProgressDlg.setMessage(getResources().getString(R.string.deleteing));
			
			mProgressDlg.setCancelable(false);
			
			mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK: // 返回键
						{
							result = true;
						}
							break;
						case KeyEvent.KEYCODE_SEARCH:
							result = true;
							break;
						}
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						mbCancle = true;
						mProgressDlg
								.setMessage(getResources()
										.getString(
												R.string.account_setup_check_settings_canceling_msg));

						// 如果正在删除联系人任务中，取消该任务
						if (mTaskId != -1) {
							try {
								mContactMgrAdapter.cancelTransaction(mTaskId);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							mTaskId = -1;
						}
						result = true;
					} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						result = true;
					}
					return result;
				}
			});
			mProgressDlg.show();
			
			try {
				mContactMgrAdapter.registerContactListListener(mIListener);
			} catch (RemoteException e1) {
				e1.printStackTrace();
				// Without a listener no finish event would arrive, so the dialog is closed here.
				mProgressDlg.dismiss();
				return;
			}	
			
			try {
				mTaskId = mContactMgrAdapter.doDeleteContacts(uids);
			} catch (RemoteException e) {
				e.printStackTrace();
				// Reports the failure through the same path a finished delete uses.
				endDeleteProgressDialog(getString(R.string.delete_contact_fail));
			}
		}
	}
	
    /**
     * Can be called from any thread. Title and message go into a two-slot array, and a null slot
     * leaves that part of the dialog unchanged.
     */
    private void setProgressDialog(String title, String msg)
	{
		final String title_sub = title;
		final String msg_sub = msg;
		Message m = Message.obtain(mHandler, MESSAGE_DOING);
		m.what = MESSAGE_DOING;
		String strDlg[] = {null, null};
		if (title_sub != null)
		{
			strDlg[0] = title_sub;
		}
		if (msg_sub != null)
		{
			strDlg[1] = msg_sub;
		}
		m.obj = strDlg;
		m.sendToTarget();
	}

    
	private void endProgressDialog(String msg)
	{
		Message m = Message.obtain(mHandler, MESSAGE_END);
		m.obj = msg;
		m.sendToTarget();
	}

	/**
	 * Shows a toast only; the dialog is left as it is.
	 */
	private void extPromptMessage(String msg)
	{
		Message m = Message.obtain(mHandler, MESSAGE_EXT_PROMPT);
		m.obj = msg;
		m.sendToTarget();
	}

	/**
	 * Like endProgressDialog, but the handler also updates the select panel, since the selection
	 * may have been cleared.
	 */
	private void endDeleteProgressDialog(String msg)
	{
		Message m = Message.obtain(mHandler, MESSAGE_DELETE_END);
		m.obj = msg;
		m.sendToTarget();
	}
	
	// -------for progress dialog------------------------
	private final int MESSAGE_END = 100;
	private final int MESSAGE_DOING = 101;
	private final int MESSAGE_DELETE_END = 102;
	private final int MESSAGE_EXT_PROMPT = 103;
	/**
	 * Created while the activity is built on the main thread, so the dialog and toast changes
	 * requested from binder and worker threads run there.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) 
		{
			String str;
			switch (msg.what) {
			case MESSAGE_END:
				mProgressDlg.dismiss();
				str = (String)msg.obj;
				Toast.makeText(PbContactListActivity.this, str, Toast.LENGTH_LONG).show();
				
				// The adapter's onContentChanged is reached with the flag off, so the list reloads
				// about one second later.
				ContactDB.DoContactSyncAuto(PbContactListActivity.this);
				((ContactListAdapter)getListAdapter()).onContentChanged();
				break;
			case MESSAGE_DELETE_END:
				mProgressDlg.dismiss();
				str = (String)msg.obj;
				Toast.makeText(PbContactListActivity.this, str, Toast.LENGTH_LONG).show();
				showMultiPanel();   // 判断多选删除按钮是不是要隐藏
				
				ContactDB.DoContactSyncAuto(PbContactListActivity.this);
				((ContactListAdapter)getListAdapter()).onContentChanged();
				break;
				
			case MESSAGE_EXT_PROMPT:
				str = (String)msg.obj;
				Toast.makeText(PbContactListActivity.this, str, Toast.LENGTH_LONG).show();
				break;
				
			case MESSAGE_DOING:
				// Array built by setProgressDialog: slot 0 is the title, slot 1 the message.
				String str_sub[] = (String[])msg.obj;
				if (str_sub[0] != null)
				{
					mProgressDlg.setTitle(str_sub[0]);
				}
				if (str_sub[1] != null)
				{
					mProgressDlg.setMessage(str_sub[1]);
				}
				break;
			}
			super.handleMessage(msg);
		}		
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPTION_DELETE:{
			// Asks for confirmation, then deletes the whole selection through doDeleteMulti(null).
			if (mCheckedList.size() > 0) {
				new AlertDialog.Builder(this).setTitle(R.string.softkey_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.delete_mail_ornot) // 提示是否要删除
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 确认后删除选中的联系人
							doDeleteMulti(null);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			} else { //选择为空，提示选择联系人
				Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();
			}
			break;
		}
			
		case MENU_OPTION_NEW:{
			// -1 opens the editor for a new contact.
			MsgContactEditActivity.StartEditActivityForResult(this, -1 ,null,null,null,-1);
			break;
		}
		case MENU_OPTION_COPY:
			doCopyFromPhone();
			break;
		case MENU_OPTION_COPY_TO:
			handleCopyToPhone();
			break;
		case MENU_OPTION_IMPORT:{
			/**@brief 导入操作*/
			PbImportActivity.StartImportActivity(this);
			break;
		}
		case MENU_OPTION_EXPORT:
		{
			// The selected ids are copied into a long array for the export screen; the selection
			// itself is kept.
			if(mCheckedList.size() == 0) {
				Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();
				return true;
			}
			
			long[] uids = new long[mCheckedList.size()];
			for(int i = 0; i < mCheckedList.size(); i++) {
				uids[i] = mCheckedList.get(i);
			}

			PbExportActivity.StartExportActivity(this, uids);
			break;
		}
		case MENU_OPTION_SYNC: {
			PbSync.StartPbSync(this);
			break;
		}
			
		}

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The row count can change while the screen is hidden, so the prompt is checked again.
		CheckShowPrompt(mCursor); // 检验是否显示无联系人提示
	}

	@Override
	protected void onDestroy() {
		if (getListAdapter() != null)
			((ContactListAdapter)getListAdapter()).mReloadTimer.cancel();
		super.onDestroy();
	}

}
