/*
 * Shows one message-center message on its own screen and offers reply, copy, forward, delete, save
 * and link actions on it. The static launchers pack the content, peer name, timestamp, row id and
 * peer number into an Intent. Each launcher sets its own action string, and that action picks the
 * source session, system or favorite. On creation, iniActivity copies those extras into fields
 * and, for system messages, marks matching rows read before the layout is built. The menu
 * callbacks then read the same fields to act on the message's content-provider row or to open
 * other activities.
 */
package com.netease.rpmms.im.app.messagecenter;

import static com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.MESSAGE_STATUS_READ;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.NewChatActivity;
import com.netease.rpmms.im.app.RetrieveNumberAndUrlActivity;
import com.netease.rpmms.im.app.SendMessageActivity;
import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant.TMessageCenterActivityType;
import com.netease.rpmms.im.app.messagecenter.MessageCenterCustomAdapter.TCursorAdapterType;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

public class MessageCenterItemActivity extends ActivityEx {
	
	/// Attribute
    private Long mTime = 0L;
    /**
     * Row id of the message under rpmms.Im.CONTENT_URI. The delete and save actions append it to
     * that URI, and it is 0 when the extra is missing.
     */
    private  Long mID = 0L;
    private String mPeerName = null;
    private String mContent = null;
    private MessageCenterItemView mView;
    private String mPeerNumber = null;
    /**
     * Stays null when the launching action matches neither session action. In that case the title
     * is left unchanged, and the menus take the non-system branch.
     */
    TMessageCenterActivityType mFromActivity;

    /**
     * Packs the message into extras for the favorite-session action. The extras match the ones
     * actionFromSystemSession sets, so only the action tells the two sources apart in iniActivity.
     */
    static void actionFromFavoriteSession(
    		Context androidContext,
            String peerName,
            String content,
            long time, long id, String peerNumber) {
    	Intent i = new Intent(androidContext, MessageCenterItemActivity.class);
    	i.setAction(MessageCenterConstant.ACTION_FROM_SESION_FAVORITE);
    	i.putExtra(MessageCenterConstant.EXTRA_CONTENT, content);
    	i.putExtra(MessageCenterConstant.EXTRA_PEERNAME, peerName);
    	i.putExtra(MessageCenterConstant.EXTRA_TIMESTAMP, time);
    	i.putExtra(MessageCenterConstant.EXTRA_ID, id);
    	i.putExtra(MessageCenterConstant.EXTRA_PEERNUMBER, peerNumber);
    	androidContext.startActivity(i);
    }

    public static void actionFromSystemSession(
            Context androidContext,
            String peerName,
            String content,
            long time, long id, String peerNumber) {
        Intent i = new Intent(androidContext, MessageCenterItemActivity.class);
        i.setAction(MessageCenterConstant.ACTION_FROM_SESION_SYSTEM);
        i.putExtra(MessageCenterConstant.EXTRA_CONTENT, content);
        i.putExtra(MessageCenterConstant.EXTRA_PEERNAME, peerName);
        i.putExtra(MessageCenterConstant.EXTRA_TIMESTAMP, time);
        i.putExtra(MessageCenterConstant.EXTRA_ID, id);
        i.putExtra(MessageCenterConstant.EXTRA_PEERNUMBER, peerNumber);
        androidContext.startActivity(i);
    }

    /**
     * Finds a contact id for the peer, trying in order the name lookup, then the mobile-number
     * query, then appendStrange when no row matches the number. It then opens a chat, but
     * doReply2Contact ignores ids of 0 or less, so a failed lookup does nothing visible.
     */
    void onMenuItemReplyClicked() {
    	long contactId = MessageCenterUtil.contactIdByName(this, mPeerName);
    	if (contactId > 0) {
    		doReply2Contact(contactId, mPeerNumber);
    	} else {
    		Cursor c =  MessageCenterUtil.queryContactByMobile(this, mPeerNumber);
    		if (c == null || c.getCount() == 0) {
    			contactId = RpmmsContactListManager.appendStrange(this, mPeerNumber,
    					2, null,
    					new String[]{mPeerNumber},
    					RpmmsApp.getApplication(this).getAccountId()); 
    		} else {
    			// The contact id is read from the "belongtocontact" column of the first matching
    			// row.
    			int columnIndex = c.getColumnIndex("belongtocontact");
    			if (columnIndex <= 0) {
    				RpmmsLog.e("onMenuItemReplyClicked", "get contactid failed", 0x1111);
    			}
    			c.moveToFirst();
    			contactId = c.getLong(columnIndex);
    		}
    		// Runs for both branches, so a contact created by appendStrange is replied to at once.
    		doReply2Contact(contactId, mPeerNumber);
    		if (c != null) {
    			c.close();
    		}
    	}
    }

    void onMenuItemForwardClicked() {
    	SendMessageActivity.actionHandleSendMessageActivity(this, null, mContent);
    }

    void onMenuItemPasetCopyClicked() {
    	MessageCenterUtil.Copy2Clipboard(this, mContent);
    }


    /**
     * Closes the screen only when exactly one row was deleted. A result of 0 leaves the activity
     * open on the message.
     */
    void onMenuItemDeleteClicked() {
    	Uri uri = ContentUris.withAppendedId(rpmms.Im.CONTENT_URI, mID);
    	if (1 == getContentResolver().delete(uri, null, null)) {
    		this.finish();
    	}
    }

    /**
     * Writes MESSAGE_NORMAL to the row's "trash" column. For favorites, onPrepareOptionsMenu
     * relabels this item as cancel-favorite, and the screen closes only if exactly one row
     * changed.
     */
    void onMenuItemSaveClicked() {
		ContentValues v = new ContentValues();
		v.put("trash", MessageCenterConstant.MESSAGE_NORMAL);
		
		Uri uri = ContentUris.withAppendedId(rpmms.Im.CONTENT_URI, mID);
		if (1 == getContentResolver().update(uri, v, null, null)) {
			this.finish();
		}
    }

    void onMenuItemLinkClicked() {
    	if (mView != null && mView.getUrlSpan() != null) {
    		RetrieveNumberAndUrlActivity.actionHandleRetrieveNumberAndUrlActivity(this, mView.getUrlSpan());
    	}
    }
    
	/**
	 * Opens a chat under the current account only for a positive contact id.
	 */
	void doReply2Contact(long toContactId, String toNumber) {
		if (toContactId > 0) {
			NewChatActivity.actionHandleNewChatActivity(
					MessageCenterItemActivity.this,
					RpmmsApp.getApplication(MessageCenterItemActivity.this).getAccountId(), 
					toContactId, mPeerName, toNumber);
		}
	}

    /// Callback for activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must run before the view setup below, because that setup reads mTime, mPeerName,
    	// mContent and mFromActivity, which iniActivity fills.
    	iniActivity();
    	setContentView(R.layout.message_center_activity_item);
    	mView = (MessageCenterItemView)findViewById(R.id.message_item);
    	if (mView != null) {
    		mView.setTime(mTime, TCursorAdapterType.EItemAll);
    		mView.setTitle(mPeerName);
    		// Passing the read status gives the content the default, non-bold typeface.
    		mView.setContent(mContent, MESSAGE_STATUS_READ); // not bold
    		// The selection box is used in list rows and is hidden on this single-item screen.
    		mView.getSelectView().setVisibility(View.GONE);
    		
    		// set the item icon
    		if (MessageCenterConstant.TMessageCenterActivityType.ESessionFavorite == mFromActivity) {
    			mView.setStatusIcon(0, MessageCenterConstant.TMessageCenterIconType.EIconFavorite);
    		}
    	}

    	// A long press on the item view opens the same menu as the options menu, built in
    	// onCreateContextMenu.
    	registerForContextMenu(mView);
    	setTitle();
    }
    
    /**
     * Builds "<app label> - <source>" for system or favorite sources. With no known source, the
     * window keeps its default title.
     */
    void setTitle() {
    	String title = getString(R.string.main_interface_label);
    	String actType = null;
    	if (mFromActivity == TMessageCenterActivityType.ESessionSystem) {
    		actType = getString(R.string.view_message_center_system);
		} else if (mFromActivity == TMessageCenterActivityType.ESessionFavorite) {
			actType = getString(R.string.view_message_center_favorite);
		}
    	
    	if (actType != null)
    		setTitle(title + " - " + actType);
    }

    /**
     * Reads the launching Intent's action and extras into the fields. System messages are also
     * marked read here, so they show as read when the caller's list is next queried.
     */
    void iniActivity() {
    	Intent i = getIntent();
        
        if (MessageCenterConstant.ACTION_FROM_SESION_SYSTEM.equals(i.getAction()))
        	mFromActivity = TMessageCenterActivityType.ESessionSystem;
        else if (MessageCenterConstant.ACTION_FROM_SESION_FAVORITE.equals(i.getAction())) 
        	mFromActivity = TMessageCenterActivityType.ESessionFavorite;
        
        mTime = i.getLongExtra(MessageCenterConstant.EXTRA_TIMESTAMP, 0);
        mPeerName = i.getStringExtra(MessageCenterConstant.EXTRA_PEERNAME);
        mContent = i.getStringExtra(MessageCenterConstant.EXTRA_CONTENT);
        mID = i.getLongExtra(MessageCenterConstant.EXTRA_ID, 0);
        mPeerNumber = i.getStringExtra(MessageCenterConstant.EXTRA_PEERNUMBER);
        if (mFromActivity == TMessageCenterActivityType.ESessionSystem) {
        	// change read status to read
        	ContentValues v = new ContentValues();
        	v.put("read", MESSAGE_STATUS_READ);
        	
        	// The filter matches by timestamp rather than by mID. For example, account number
        	// "123" and mTime 1000 give "sessionid = ? AND timestamp = 1000" with args {"123"}.
        	// With no account number, the filter is just "timestamp = 1000" with null args.
        	String where = "";
        	String[] whereArgs = null;
        	String selfNumber = AccountConfigEx.getAccountNumber(this);
        	if (selfNumber != null) {
        		where = "sessionid = ? AND ";
        		whereArgs = new String[]{selfNumber};
        	}
        	where += "timestamp = " + mTime;
        	getContentResolver().update(rpmms.Im.CONTENT_URI, v, where, whereArgs);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_center_record_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// System messages hide reply and save, and favorites keep save but relabel it.
		// onCreateContextMenu repeats these rules, so the two menus have to be changed together.
		if (TMessageCenterActivityType.ESessionSystem
					== mFromActivity) {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_reply);
			item.setVisible(false);
			
			item = menu
				.findItem(R.id.menu_id_message_center_save);
			item.setVisible(false);
		} else {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_save);
			item.setTitle(R.string.menu_message_center_cancel_favorite);
		}
		
		// link
		if (mView.isUriLink() == false) {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_link);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_center_record_menu, menu);
		// Same visibility rules as onPrepareOptionsMenu, applied to the freshly inflated context
		// menu.
		if (TMessageCenterActivityType.ESessionSystem
				== mFromActivity) {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_reply);
			item.setVisible(false);
			
			item = menu
				.findItem(R.id.menu_id_message_center_save);
			item.setVisible(false);
		} else {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_save);
			item.setTitle(R.string.menu_message_center_cancel_favorite);
		}
		
		// link
		if (mView.isUriLink() == false) {
			MenuItem item = menu
				.findItem(R.id.menu_id_message_center_link);
			item.setVisible(false);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Dispatches exactly as onOptionsItemSelected does. The superclass result is returned even
    	// when an action ran here.
    	switch (item.getItemId()) {
		case R.id.menu_id_message_center_reply:
			onMenuItemReplyClicked();
			break;
		case R.id.menu_id_message_center_pastecopy:
			onMenuItemPasetCopyClicked();
			break;
		case R.id.menu_id_message_center_forward:
			onMenuItemForwardClicked();
			break;
		case R.id.menu_id_message_center_delete:
			onMenuItemDeleteClicked();
			break;
		case R.id.menu_id_message_center_save:
			onMenuItemSaveClicked();
			break;
		case R.id.menu_id_message_center_link:
			onMenuItemLinkClicked();
			break;
		default: break;
		}
		return super.onContextItemSelected(item);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Shares its dispatch with onContextItemSelected, so both menus trigger the same handlers.
    	switch (item.getItemId()) {
		case R.id.menu_id_message_center_reply:
			onMenuItemReplyClicked();
			break;
		case R.id.menu_id_message_center_pastecopy:
			onMenuItemPasetCopyClicked();
			break;
		case R.id.menu_id_message_center_forward:
			onMenuItemForwardClicked();
			break;
		case R.id.menu_id_message_center_delete:
			onMenuItemDeleteClicked();
			break;
		case R.id.menu_id_message_center_save:
			onMenuItemSaveClicked();
			break;
		case R.id.menu_id_message_center_link:
			onMenuItemLinkClicked();
			break;
		default: break;
		}
		return super.onOptionsItemSelected(item);
	}
}
