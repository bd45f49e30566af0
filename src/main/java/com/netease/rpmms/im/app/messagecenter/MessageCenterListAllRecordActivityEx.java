/*
 * Lists every record with one peer, either the normal ones or the rubbish ones depending on a
 * boolean intent extra, and lets the user delete them all at once. Both factory methods start this
 * activity with the peer name and that flag; iniActivity turns the flag into mActicityFrom.
 * getListDataCursor and onMenuItemClearAllClicked build the same selection: an optional session
 * clause for the current account number, then the peer name as a bound argument and a trash value
 * matching the mode. Clear-all therefore deletes exactly the rows this list can show, and the base
 * class observer then switches to the no-data note. The clear-all item is added to both the
 * context and options menus ahead of the inherited record items.
 */
package com.netease.rpmms.im.app.messagecenter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

public class MessageCenterListAllRecordActivityEx extends MessageCenterListActivity
{	
	/**
	 * Item id placed after Menu.FIRST so it is kept apart from the inherited menu resource ids.
	 */
	private final static int MENU_CLEAR_ALL = Menu.FIRST + 6;
	
	public static void actionGetAllRecord(Context context, String peername)
	{
		Intent intent = new Intent(context, MessageCenterListAllRecordActivityEx.class);
		intent.setAction(MessageCenterConstant.ACTION_FROM_LIST_HISTORY);
		intent.putExtra(MessageCenterConstant.EXTRA_PEERNAME, peername);
		// This form always opens the normal, non-rubbish records.
		intent.putExtra(MessageCenterConstant.EXTRA_ACTIVITY_FROM, false);
		context.startActivity(intent);
	}
	
	public static void actionGetAllRecord(Context context, String peername, boolean fromSessionRubblish)
	{
		Intent intent = new Intent(context, MessageCenterListAllRecordActivityEx.class);
		intent.setAction(MessageCenterConstant.ACTION_FROM_LIST_HISTORY);
		intent.putExtra(MessageCenterConstant.EXTRA_PEERNAME, peername);
		intent.putExtra(MessageCenterConstant.EXTRA_ACTIVITY_FROM, fromSessionRubblish);
		context.startActivity(intent);
	}
	
	@Override
	Cursor getListDataCursor()
	{
		String selection = new String();
		
		String sessionId = null;
		sessionId = AccountConfigEx.getAccountNumber(this);
		if (null != sessionId)
		{
			// The session clause is added only when an account number is known; otherwise the
			// query covers all sessions for the peer.
			selection += ("sessionid = '" + sessionId + "' AND ");
		}
		
		if (mActicityFrom == MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish)
		{
			selection += ("peername=? AND trash = "
					+ MessageCenterConstant.MESSAGE_RUBBLISH);
		}
		else
		{
			selection += ("peername=? AND trash = "
					+ MessageCenterConstant.MESSAGE_NORMAL);
		}
		
		// String.valueOf turns a null peer name into the text "null" rather than passing null as
		// an argument.
		String[] selectionArgs = new String[] { String.valueOf(mPeerName) };
		
		// Oldest first, so the base class scrolling to the last row shows the newest record.
		String orderBy = "timestamp ASC";
		
		// managedQuery hands the cursor's lifecycle to the activity.
		return managedQuery(rpmms.Im.CONTENT_URI, MessageCenterCustomAdapter.PROJECTION_ALL, selection, selectionArgs, orderBy);
	}
	
	@Override
	void iniActivity()
	{
		Intent intent = getIntent();
		mPeerName = intent.getStringExtra(MessageCenterConstant.EXTRA_PEERNAME);
		// A missing extra reads as false, giving the normal-record mode.
		if (intent.getBooleanExtra(MessageCenterConstant.EXTRA_ACTIVITY_FROM, false))
		{
			mActicityFrom = MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish;
		}
		else
		{
			mActicityFrom = MessageCenterConstant.TMessageCenterActivityType.EListAllRecord;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_CLEAR_ALL:
			{
				onMenuItemClearAllClicked();
				
			} break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate because the base onCreate reads mType for the adapter, the
		// title and hiding the session header.
		mType = MessageCenterCustomAdapter.TCursorAdapterType.EItemAll;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Adding the item first puts clear-all above the inherited record items.
		menu.add(0, MENU_CLEAR_ALL, 0, R.string.menu_message_center_allrecord_clear);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_CLEAR_ALL, 0, R.string.menu_message_center_allrecord_clear).setIcon(
				R.drawable.message_center_allrecord_clear);
		return super.onCreateOptionsMenu(menu);
	}
	
	void onMenuItemClearAllClicked()
	{
		String selection = new String();
		
		String sessionId = null;
		sessionId = AccountConfigEx.getAccountNumber(this);
		if (null != sessionId)
		{
			selection += ("sessionid = '" + sessionId + "' AND ");
		}
		
		if (mActicityFrom == MessageCenterConstant.TMessageCenterActivityType.ESessionRubblish)
		{
			selection += ("peername=? AND trash = "
					+ MessageCenterConstant.MESSAGE_RUBBLISH);
		}
		else
		{
			selection += ("peername=? AND trash = "
					+ MessageCenterConstant.MESSAGE_NORMAL);
		}
		
		String[] selectionArgs = new String[] { String.valueOf(mPeerName) };
		
		// Must use the same selection as getListDataCursor so it never removes rows outside the
		// current mode.
		getContentResolver().delete(rpmms.Im.CONTENT_URI, selection, selectionArgs);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_CLEAR_ALL:
			{
				onMenuItemClearAllClicked();
				
			} break;
		}
		return super.onOptionsItemSelected(item);
	}
}
