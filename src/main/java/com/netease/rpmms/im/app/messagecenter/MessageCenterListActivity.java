/*
 * Shows one peer's message records in a list whose cursor comes from a subclass, and lets the user
 * reply, copy, forward, delete, save or open links from the rows. The subclass hooks are called in
 * a fixed order in onCreate: iniActivity first sets mPeerName and related fields, then
 * getListDataCursor builds the query from them. Context-menu and options-menu handlers both pass a
 * row position into the same onMenuItem* methods, which read columns through indexes held by
 * mCursorAdapter. Provider changes reach onItemChange through a content observer registered on the
 * list cursor, which swaps between the list and a no-data note and scrolls to the last row.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.NewChatActivity;
import com.netease.rpmms.im.app.RetrieveNumberAndUrlActivity;
import com.netease.rpmms.im.app.SendMessageActivity;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

public abstract class MessageCenterListActivity extends ActivityEx implements AdapterView.OnItemClickListener
{
	private ListView mListview;
	private Cursor mCursor;
	private MessageCenterCursorAdapter mCursorAdapter;
	private TextView mTextview;
	private View mNoDataNoteView;
	/**
	 * Formatted by MessageCenterUtil.changeTime2Session into the session title text in onCreate.
	 */
	protected long mTimeStamp = 0;
	/**
	 * Peer whose records are listed; set by the subclass in iniActivity and used for the title,
	 * the reply lookup and the new chat.
	 */
	protected String mPeerName = null;
	
	private long mAccountId = -1;
	/**
	 * Must be set before onCreate runs, since onCreate passes it to the adapter and compares it
	 * with EItemAll, and setCustomTitle switches on it.
	 */
	protected MessageCenterCustomAdapter.TCursorAdapterType mType;
	protected MessageCenterConstant.TMessageCenterActivityType mActicityFrom;
	
	/**
	 * Created with the activity, so it binds to the thread that constructs the activity and
	 * observer callbacks are delivered on that thread, where list views can be touched.
	 */
	private ListHandler mHandler = new ListHandler();
	
	private class ListHandler extends Handler
	{}
	
	/**
	 * Forwards every change reported for the list cursor to onItemChange.
	 */
	private class ListContentObserver extends ContentObserver
	{
		public ListContentObserver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			
			onItemChange();
		}
	}
	
	/**
	 * Called once from onCreate after iniActivity, so implementations may rely on the fields
	 * iniActivity sets.
	 */
	abstract Cursor getListDataCursor();
	
	abstract void iniActivity();

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the adapter position of the long-pressed row and is handed unchanged to
		// each handler.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId())
		{
			case R.id.menu_id_message_center_reply:
			{
				onMenuItemReplyClicked(info.position);
				
			} break;
			
			case R.id.menu_id_message_center_pastecopy:
			{
				onMenuItemPasetCopyClicked(info.position);
				
			} break;
			
			case R.id.menu_id_message_center_forward:
			{
				onMenuItemForwardClicked(info.position);
				
			} break;
			
			case R.id.menu_id_message_center_delete:
			{
				onMenuItemDeleteClicked(info.position);
				
			} break;
			
			case R.id.menu_id_message_center_save:
			{
				onMenuItemSaveClicked(info.position);
				
			} break;
			
			case R.id.menu_id_message_center_link:
			{
				onMenuItemLinkClicked(info.position);
				
			} break;
		}
		// The superclass result is returned whether or not an item id matched.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center_activity_list);
		
		// Runs before the query so subclass state such as mPeerName is ready for
		// getListDataCursor.
		iniActivity();
		mAccountId = RpmmsApp.getApplication(this).getAccountId();
		
		//init the message list view with expected query data from the content provider
		mCursor = getListDataCursor();
		
		// The returned count is passed as an argument to the adapter constructor.
		int resultAccountID = MessageCenterUtil.countOfUserMobile(this, mPeerName);
		
		mCursorAdapter = new MessageCenterCursorAdapter(this, mCursor, mType, resultAccountID, null);
		
		mListview = (ListView) this.findViewById(R.id.message_list);
		mListview.setAdapter(mCursorAdapter);
		mListview.setOnItemClickListener(this);
		
		// Register Context Menu For List Item Long Click
		registerForContextMenu(mListview);
		
		mTextview = (TextView) this.findViewById(R.id.message_sessiontitle);
		mTextview.setText(MessageCenterUtil.changeTime2Session(mTimeStamp));
		
		mNoDataNoteView = this.findViewById(R.id.message_center_list_nodata_note);
		
		// The all-record view hides the session time title.
		if (mType == MessageCenterCustomAdapter.TCursorAdapterType.EItemAll)
		{
			mTextview.setVisibility(View.GONE);
		}
		
		// Without this registration, inserts, deletes and updates made by the menu actions would
		// not refresh the empty-note or scroll state.
		mCursor.registerContentObserver(new ListContentObserver(mHandler));
		
		setCustomTitle();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message_center_record_menu, menu);
		
		// Only visible rows have child views, so the position is shifted by the first visible one;
		// for position 12 with first visible 10 the child index is 2, and an off-screen row gives
		// null and leaves the link item as inflated.
		MessageCenterItemView itemView = (MessageCenterItemView) mListview.getChildAt(info.position
				- mListview.getFirstVisiblePosition());
		if (itemView != null)
		{
			if (false == itemView.isUriLink())
			{
				MenuItem itemLink = menu.findItem(R.id.menu_id_message_center_link);
				if (itemLink != null)
				{
					itemLink.setVisible(false);
				}
			}
		}
		
		Cursor itemData = (Cursor) mCursorAdapter.getItem(info.position);
		if ((null != itemData) && !itemData.isClosed())
		{
			// Rows marked as rubbish do not offer save; when the row cannot be read, save stays
			// visible.
			int trash = itemData.getInt(mCursorAdapter.mTrashColumnsIndex);
			if (trash == MessageCenterConstant.MESSAGE_RUBBLISH)
			{
				menu.findItem(R.id.menu_id_message_center_save).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.menu_id_message_center_save).setVisible(true);
			}
		}
		else
		{
			menu.findItem(R.id.menu_id_message_center_save).setVisible(true);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.message_center_record_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Runs on each content change; with rows it shows the list and scrolls to the last one, with a
	 * null or empty cursor it shows only the no-data note.
	 */
	void onItemChange()
	{
		if ((null != mCursor) && (mCursor.getCount() > 0))
		{
			mListview.setVisibility(View.VISIBLE);
			mNoDataNoteView.setVisibility(View.GONE);
			updateListView2Bottom();
		}
		else
		{
			mListview.setVisibility(View.GONE);
			mNoDataNoteView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id)
	{
		// A tap only acts when the tapped row view carries a URL span, which opens the number and
		// URL activity.
		if (null != v)
		{
			MessageCenterItemView mv = (MessageCenterItemView) v;
			if (null != mv.getUrlSpan())
			{
				RetrieveNumberAndUrlActivity.actionHandleRetrieveNumberAndUrlActivity(this, mv.getUrlSpan());
			}
		}
	}
	
	void onMenuItemDeleteClicked(int id)
	{
		// The row is read at this adapter position; a null or closed cursor means nothing is
		// deleted.
		Cursor itemData = (Cursor) mListview.getItemAtPosition(id);
		
		if (null != itemData && !itemData.isClosed())
		{
			// we could delete the item with the item of the id
			this.getContentResolver().delete(
					ContentUris.withAppendedId(rpmms.Im.CONTENT_URI,
							itemData.getLong(mCursorAdapter.mIDColumnsIndex)), null, null);
		}
	}
	
	void onMenuItemForwardClicked(int id)
	{
		// -1 arrives from the options menu when no row is selected and is ignored.
		if (-1 != id)
		{
			Cursor itemData = (Cursor) mListview.getItemAtPosition(id);
			
			if (null != itemData && !itemData.isClosed())
			{
				// Opens the send screen with the message body and no recipient.
				SendMessageActivity.actionHandleSendMessageActivity(this, null, itemData
						.getString(mCursorAdapter.mContentColumnsIndex));
			}
		}
	}
	
	void onMenuItemLinkClicked(int id)
	{
		if (-1 != id)
		{
			// The link is taken from the row's view, not the cursor, so it works only while the
			// row is on screen.
			MessageCenterItemView itemView = (MessageCenterItemView) mListview.getChildAt(id
					- mListview.getFirstVisiblePosition());
			if (itemView != null && itemView.getUrlSpan() != null)
			{
				RetrieveNumberAndUrlActivity.actionHandleRetrieveNumberAndUrlActivity(this, itemView.getUrlSpan());
			}
		}
	}
	
	void onMenuItemPasetCopyClicked(int id)
	{
		Cursor itemData = (Cursor) mListview.getItemAtPosition(id);
		
		if (null != itemData && !itemData.isClosed())
		{
			// Copies the message body column to the clipboard.
			MessageCenterUtil.Copy2Clipboard(this, itemData.getString(mCursorAdapter.mContentColumnsIndex));
		}
	}
	
	void onMenuItemReplyClicked(int id)
	{
		if (-1 != id)
		{
			Cursor itemData = (Cursor) mListview.getItemAtPosition(id);
			if ((null != itemData) && !itemData.isClosed())
			{
				// Tries the contact first by mPeerName; only when no positive id comes back does
				// it fall back to the peer number on the row.
				long contactId = MessageCenterUtil.contactIdByName(this, mPeerName);
				if (contactId > 0)
				{
					doReply2Contact(contactId, itemData.getString(mCursorAdapter.mPeerNumberColumnsIndex));
				}
				else
				{
					// maybe this item has a local contact id.
					Cursor contacts = MessageCenterUtil.queryContactByMobile(this, itemData
							.getString(mCursorAdapter.mPeerNumberColumnsIndex));
					
					// A matching local contact row supplies its belongtocontact column as the
					// contact id.
					if ((null != contacts) && (contacts.getCount() != 0))
					{
						int contactColumnIndex = contacts.getColumnIndex("belongtocontact");
						
						// show a debug level error infor
						if (contactColumnIndex <= 0)
						{
							// Only logs; the code goes on and reads whatever index was returned.
							RpmmsLog.e("onMenuItemReplyClicked", "get contactid failed", 4369);
						}
						
						// move to the first item
						contacts.moveToFirst();
						
						// we have get the contact id, we could jump to the
						// "NewChatActivity" directely.
						doReply2Contact(contacts.getLong(contactColumnIndex), mCursor.getString(mCursorAdapter.mPeerNumberColumnsIndex));
					}
					// in this case, append a "Stange" and jump to the
					// "NewChatActivity"
					else
					{
						// With no matching contact, the number is added through
						// RpmmsContactListManager.appendStrange and the returned id is used for
						// the reply.
						String tel = mCursor.getString(mCursorAdapter.mPeerNumberColumnsIndex);
						long contactid = RpmmsContactListManager.appendStrange(this, tel, 2, null,
								new String[] { tel }, RpmmsApp.getApplication(this).getAccountId());
						doReply2Contact(contactid, tel);
					}
					
					// release the cursor resource
					if (null != contacts)
					{
						contacts.close();
						contacts = null;
					}
				}
			}
		}
	}
	
	void onMenuItemSaveClicked(int id)
	{
		Cursor itemData = (Cursor) mListview.getItemAtPosition(id);
		
		if (null != itemData && !itemData.isClosed())
		{
			// we could update the item with the item of the id
			ContentValues values = new ContentValues();
			// Marks the row as favorite by rewriting its trash column instead of inserting a copy.
			values.put("trash", Integer.valueOf(MessageCenterConstant.MESSAGE_FAVORITE));
			
			this.getContentResolver().update(
					ContentUris.withAppendedId(rpmms.Im.CONTENT_URI,
							itemData.getLong(mCursorAdapter.mIDColumnsIndex)), values, null, null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_id_message_center_reply:
			{
				// Uses the selected row, which is -1 when nothing is selected, for example in
				// touch mode.
				onMenuItemReplyClicked(mListview.getSelectedItemPosition());
				
			} break;
			
			case R.id.menu_id_message_center_pastecopy:
			{
				onMenuItemPasetCopyClicked(mListview.getSelectedItemPosition());
				
			} break;
			
			case R.id.menu_id_message_center_forward:
			{
				onMenuItemForwardClicked(mListview.getSelectedItemPosition());
				
			} break;
			
			case R.id.menu_id_message_center_delete:
			{
				onMenuItemDeleteClicked(mListview.getSelectedItemPosition());
				
			} break;
			
			case R.id.menu_id_message_center_save:
			{
				onMenuItemSaveClicked(mListview.getSelectedItemPosition());
				
			} break;
			
			case R.id.menu_id_message_center_link:
			{
				onMenuItemLinkClicked(mListview.getSelectedItemPosition());
				
			} break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// With no selected row every record action is hidden; otherwise the link and save items
		// follow the same rules as the context menu.
		if (-1 == mListview.getSelectedItemPosition())
		{
			menu.findItem(R.id.menu_id_message_center_delete).setVisible(false);
			menu.findItem(R.id.menu_id_message_center_pastecopy).setVisible(false);
			menu.findItem(R.id.menu_id_message_center_forward).setVisible(false);
			menu.findItem(R.id.menu_id_message_center_save).setVisible(false);
			menu.findItem(R.id.menu_id_message_center_link).setVisible(false);
			menu.findItem(R.id.menu_id_message_center_reply).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.menu_id_message_center_delete).setVisible(true);
			menu.findItem(R.id.menu_id_message_center_pastecopy).setVisible(true);
			menu.findItem(R.id.menu_id_message_center_forward).setVisible(true);
			menu.findItem(R.id.menu_id_message_center_save).setVisible(true);
			menu.findItem(R.id.menu_id_message_center_reply).setVisible(true);
			
			MessageCenterItemView itemView = (MessageCenterItemView) mListview.getChildAt(mListview
					.getSelectedItemPosition()
					- mListview.getFirstVisiblePosition());
			if (itemView != null)
			{
				if (false == itemView.isUriLink())
				{
					MenuItem linkItem = menu.findItem(R.id.menu_id_message_center_link);
					if (linkItem != null)
					{
						linkItem.setVisible(false);
					}
				}
				else
				{
					menu.findItem(R.id.menu_id_message_center_link).setVisible(true);
				}
			}
			else
			{
				menu.findItem(R.id.menu_id_message_center_link).setVisible(false);
			}
			
			Cursor itemData = (Cursor) mCursorAdapter.getItem(mListview.getSelectedItemPosition());
			if ((null != itemData) && !itemData.isClosed())
			{
				int trash = itemData.getInt(mCursorAdapter.mTrashColumnsIndex);
				if (trash == MessageCenterConstant.MESSAGE_RUBBLISH)
				{
					menu.findItem(R.id.menu_id_message_center_save).setVisible(false);
				}
				else
				{
					menu.findItem(R.id.menu_id_message_center_save).setVisible(true);
				}
			}
			else
			{
				menu.findItem(R.id.menu_id_message_center_save).setVisible(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Each return to the activity scrolls to the last row.
		updateListView2Bottom();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	void setCustomTitle()
	{
		// Only EItemAll and EItemHistory set a title, giving the form "<label> - <peer>"; other
		// types keep the existing title.
		String title = null;
		
		switch (mType)
		{
			case EItemAll:
			{
				title = this.getString(R.string.menu_message_center_history_allrecord);
				
			} break;
			
			case EItemHistory:
			{
				title = this.getString(R.string.view_message_center_history);
				
			} break;
			
			default:
				break;
		}
		
		if (null != title)
		{
			setTitle(title + " - " + mPeerName);
		}
	}
	
	void updateListView2Bottom()
	{
		// For 5 rows this selects index 4, the last row of the cursor.
		if ((null != mListview) && (mListview.getCount() > 0))
		{
			mListview.setSelection(mListview.getCount() - 1);
		}
	}

	void doReply2Contact(long contactid, String tel)
	{
		// A non-positive id launches nothing, so a failed lookup or append ends the reply
		// silently.
		if (contactid > 0)
		{
			NewChatActivity.actionHandleNewChatActivity(this, mAccountId, contactid, mPeerName, tel);
		}
	}

	/**
	 * Returns the sender when the cursor has an orientation-count column, otherwise the title
	 * column; an index of -1 means the column is absent, giving null, as does a null or closed
	 * cursor.
	 */
	String getTitleStringFromCursor(Cursor cur)
	{
		String title = null;
		
		if (null == cur || cur.isClosed())
		{
			return null;
		}
		
		if (mCursorAdapter.mOrientionCountColumnsIndex != -1)
		{
			if (mCursorAdapter.mSenderColumnsIndex != -1)
			{
				title = cur.getString(mCursorAdapter.mSenderColumnsIndex);
			}
		}
		else
		{
			if((mCursorAdapter.mTitleColumnsIndex != -1))
			{
				title = cur.getString(mCursorAdapter.mTitleColumnsIndex);
			}
		}
		
		return title;
	}
}
