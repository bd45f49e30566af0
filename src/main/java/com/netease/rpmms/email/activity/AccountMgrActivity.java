/*
 * Lists the user's non-default main accounts as expandable groups whose children are the accounts
 * linked to them, and offers two actions through a long-press menu on a group: delete or activate.
 * The group cursor comes from onCreate, and MyExpandableListAdapter queries each group's children
 * on demand. Both actions read the main account id from the group cursor using groupIdColumnIndex.
 * Deleting removes each linked account's store and provider row, then shows the empty-state note
 * once the main account count reaches zero. Activating logs out and hands the account's address
 * and stored password to the rebind login screen.
 */
package com.netease.rpmms.email.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.SimpleCursorTreeAdapter;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ExpandableListActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms16.R;

import java.net.URI;
import java.net.URISyntaxException;

public class AccountMgrActivity extends ExpandableListActivityEx 
{
	/**
	 * Held as the interface type; onDestroy casts it back to MyExpandableListAdapter to release
	 * its cursors.
	 */
	private ExpandableListAdapter cursorTreeAdapter;
	/**
	 * Index of "_id" in EmailContent.Account.CONTENT_PROJECTION, read from the group cursor. It is
	 * reused on child and delete cursors because every query here uses that same projection.
	 */
	private int groupIdColumnIndex;

	private ExpandableListView mExpandableListView;
	/**
	 * Main accounts shown. It drops by one after a fully successful delete, and the list switches
	 * to the empty-state note at zero.
	 */
	private int mAllMainAccountCount = 0;
	private View mNoDataNoteView;
	
    public static void actionAccountMgrActivity(Context context) 
    {
        Intent i = new Intent(context, AccountMgrActivity.class); 
        context.startActivity(i); 
    }

	public class MyExpandableListAdapter extends SimpleCursorTreeAdapter 
	{
    	public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout,
				int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom,
				int[] childrenTo) 
    	{
    		super(context, cursor, groupLayout, groupFrom, groupTo, 
    				childLayout, childrenFrom, childrenTo);
    	}

		@Override
    	protected Cursor getChildrenCursor(Cursor groupCursor) 
		{
			// The adapter passes groupCursor already positioned on the group being expanded, so
			// this is that group's main account id.
			Long mainAccountId = groupCursor.getLong(groupIdColumnIndex);
    		
            // Children are non-main accounts linked to this main account. The adapter owns the
            // returned cursor and closes it when the group collapses.
            return getContentResolver().query(EmailContent.Account.CONTENT_URI,
    				EmailContent.Account.CONTENT_PROJECTION, 
    				"belongToAccount=? AND isMainAccount =0", 
    				new String[] { String.valueOf(mainAccountId) }, null);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_mgr_list);

        mNoDataNoteView = findViewById(R.id.account_mgr_list_nodata_note);

		// managedQuery ties the cursor to the activity lifecycle. Groups are main accounts that
		// are not the default account.
		Cursor cursor = managedQuery(EmailContent.Account.CONTENT_URI, 
			EmailContent.Account.CONTENT_PROJECTION, 
			"isDefault =0 AND isMainAccount =1", null, null);

    	groupIdColumnIndex = cursor.getColumnIndexOrThrow("_id");
    	
    	// Group rows show emailAddress and bindedPhonemailAddress in text1 and text2. Child rows
    	// show only emailAddress in the platform's simple expandable item.
    	cursorTreeAdapter = 
    		new MyExpandableListAdapter(
        			cursor,
        			this,
        			R.layout.account_mgr_mainacc_item,
        			android.R.layout.simple_expandable_list_item_1,
        			new String[] { "emailAddress",
            					   "bindedPhonemailAddress"},
            		new int[] { R.id.text1, R.id.text2},
        			new String[] { "emailAddress"}, 
        			new int[] { android.R.id.text1 }
        			);
    	
    	setListAdapter(cursorTreeAdapter);
    	mExpandableListView = this.getExpandableListView();
        registerForContextMenu(mExpandableListView);

        // With no matching main account, the list is hidden and the note view is shown instead.
        mAllMainAccountCount = cursor.getCount();
        if( mAllMainAccountCount <= 0)
        {
        	mExpandableListView.setVisibility(View.GONE);
        	mNoDataNoteView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	// Releases the child cursors of groups still expanded.
    	((MyExpandableListAdapter) cursorTreeAdapter).changeCursor(null);
    	super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

		int itemType = ExpandableListView.getPackedPositionType(info.packedPosition);

		// Only group rows get a menu, so every menu item handled in onContextItemSelected refers
		// to a main account.
		if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.account_mgr_group_context, menu);
		}
    }
    
    private void deleteMainAndChildAccount(final Long mainAccountId)
    {
		DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// BUTTON1 is the positive (OK) button. Cancel also reaches this callback but does
				// nothing.
				if (whichButton == DialogInterface.BUTTON1) 
				{
		        	// Selects every account whose belongToAccount equals this main account id.
		        	Cursor c = managedQuery(EmailContent.Account.CONTENT_URI, 
		        		EmailContent.Account.CONTENT_PROJECTION,
		        		"belongToAccount=?", 
		        		new String[] { String.valueOf(mainAccountId) }, null);
		        	
		        	boolean allDeleted = true;
		        	while(c.moveToNext())
		        	{
		    			Long currentAccountId = c.getLong(groupIdColumnIndex);
		    			EmailContent.Account account
		    				= EmailContent.Account.restoreAccountWithId(AccountMgrActivity.this, 
		    						currentAccountId);
		    			// The store is deleted and its cached instance dropped before the provider
		    			// row goes. An exception skips the remaining steps for that account only
		    			// and marks the batch incomplete, and the loop continues.
		    			try
		    			{
		                    Store store = Store.getInstance(
		                    		account.getStoreOwnUri(AccountMgrActivity.this), 
		                    		getApplication(), null);
		                    store.delete();
		                    Store.removeInstance(account.getStoreOwnUri(AccountMgrActivity.this));
		                    Uri uri = ContentUris.withAppendedId(
		                    		EmailContent.Account.CONTENT_URI, account.mId);
		                    getContentResolver().delete(uri, null, null);		                 
		    			}
		    			catch(Exception e)
		    			{
		    				allDeleted = false;
		    				e.printStackTrace();
		    			}
		        	}
					// Runs once per confirmed delete, whether or not every account was removed.
					RpmmsApp.setServicesEnabled(AccountMgrActivity.this);
					
					// Counts one main account as removed only when every individual deletion
					// succeeded.
					if (allDeleted)
					{
						mAllMainAccountCount--;
					}

					if( mAllMainAccountCount <= 0)
					{
						mExpandableListView.setVisibility(View.GONE);
						mNoDataNoteView.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.account_delete_dlg_title)
        .setMessage(R.string.delete_accounts)
        .setPositiveButton(R.string.okay_action, dialogCallback)
        .setNegativeButton(R.string.cancel_action, dialogCallback)
        .create().show();
    }

    /**
     * Does nothing if the account no longer exists. Otherwise it closes every other activity and
     * logs out, printing any failure, then extracts the password, starts the rebind login and
     * finishes this screen.
     */
    private void activateAccount(Long mainAccountId)
    {
    	EmailContent.Account account 
			= EmailContent.Account.restoreAccountWithId(this, mainAccountId);
    	if(account != null)
    	{

        	try 
        	{
        		FrameworkActivityManager.getInstance().popAndFinishAllActivityExceptOne(this);
        	    RpmmsApp app = RpmmsApp.getApplication(this);
        	    app.logout();
			} 
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
    		String passwd = null;
    		try 
    		{				
				URI uri = new URI(account.getStoreOwnUri(AccountMgrActivity.this));
	    		if (uri.getUserInfo() != null) 
	    		{
	    			// Splits at the first colon only, so user info "u:p:q" gives password "p:q".
	    			// Without user info or a colon, passwd stays null.
	    			String[] userInfoParts = uri.getUserInfo().split(":", 2);
	    			if (userInfoParts.length > 1) 
	    			{
	    				passwd = userInfoParts[1];
	    			}
	    		}
			} 
    		catch (URISyntaxException e) 
    		{
                // A malformed stored URI is rethrown as an Error, which nothing here catches.
                throw new Error(e);
			}
    		
        	LoginBindActivityEx.onRebindAccount(this, account.mEmailAddress, passwd);
        	this.finish();
        }	
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) 
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		 	// getGroup moves the group cursor to groupPos and returns it, so the id read next
		 	// belongs to the long-pressed row.
		 	Cursor tmp =(Cursor) cursorTreeAdapter.getGroup(groupPos); 
			Long mainAccountId = tmp.getLong(groupIdColumnIndex);

			switch (item.getItemId())
			{
				case R.id.delete_account:
				{
					deleteMainAndChildAccount(mainAccountId);
				}
				break;

				case R.id.activate_account:
					activateAccount(mainAccountId);
				break;
			}
		}

		return super.onContextItemSelected(item);
	}
}
