/*
 * Hosts two tabs that each run an embedded activity, the phone contact list and the 163 contact
 * list, with the order reversed when the enterprise flag is set. The selected tab is saved by tag
 * and restored when the activity is recreated, and option-menu calls are forwarded to the current
 * tab's activity. On creation, an enterprise account that has not yet downloaded contacts is asked
 * whether to do so; on yes, the Controller download runs behind a progress dialog, the callback
 * reports the outcome and the Handler then unregisters the callback.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.framework.ActivityGroupEx;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class PbContactMgrActivity extends ActivityGroupEx{
    /**
     * Bundle key under which onSaveInstanceState stores the current tab tag.
     */
    private final String EXTRA_INTENT_TAB_TAG = "tagOfTab";
 
    private RPMMSTabHost mTabHost;
    private Intent[] mTabIntent;
    /**
     * Parallel to mTabIcon and mTabIntent: index i of each array forms one tab.
     */
    private int[] mTabLable = {R.string.tablable_contact, R.string.tablable_163};
    private int[] mTabIcon = {R.drawable.tab_phone, R.drawable.rpmms_registered};
    
    public static void StartPbContactMgrActivity(Activity parent) {
        Intent i = new Intent(parent, PbContactMgrActivity.class);
        parent.startActivity(i);
    }
    
    public PbContactMgrActivity() {
        super(false);
    }
    
    public PbContactMgrActivity(boolean z) {
        super(false);
    }
    
	/**
	 * Needs mTabHost set up and mTabIntent filled, which onCreate does first. With the enterprise
	 * flag the loop runs from the last index down, so the 163 tab comes first, and the tabs are
	 * added in one call.
	 */
	private void composeTabPages() {
		// Add the tab pages
		ArrayList<RPMMSTabHost.TabSpec> pages = new ArrayList<RPMMSTabHost.TabSpec>();

		if(AccountConfigEx.getEnterpriseFlag(this))
		{
			for (int i = mTabLable.length - 1; i >= 0; --i) {
				String label = getResources().getString(mTabLable[i]);
				RPMMSTabHost.TabSpec tab = mTabHost.newTabSpec(label);
				tab.setIndicator(label, getResources().getDrawable(mTabIcon[i]));
				tab.setContent(mTabIntent[i]);
				pages.add(tab);
			}
		}else
			for (int i = 0; i < mTabLable.length; ++i) {
				String label = getResources().getString(mTabLable[i]);
				RPMMSTabHost.TabSpec tab = mTabHost.newTabSpec(label);
				tab.setIndicator(label, getResources().getDrawable(mTabIcon[i]));
				tab.setContent(mTabIntent[i]);
				pages.add(tab);
			}

		// add all tabs at once
		mTabHost.addTab(pages);
	}
    
    @Override
    protected void onCreate(Bundle icicle){
    	super.onCreate(icicle);
        
         // Built before composeTabPages reads them; the order matches the label and icon arrays.
         mTabIntent = new Intent[] {new Intent(this, PbContactListActivity.class),
        		                    new Intent(this, Pb163ContactListActivity.class)};
         
         
         // Android requires window features to be requested before setContentView.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.tabhost_template);
         
        mTabHost = (RPMMSTabHost) findViewById(R.id.tabhost);
        // Gives the tab host the local activity manager so that tab intents start as embedded
        // activities.
        mTabHost.setup(getLocalActivityManager());

        String tag = null;
        if (icicle != null) {
            tag = icicle.getString(EXTRA_INTENT_TAB_TAG);
        }
        
        composeTabPages();

        // A tag saved by onSaveInstanceState wins; otherwise tab 0 is shown, which is the 163 tab
        // for enterprise accounts.
        if (tag != null) {
            mTabHost.setCurrentTabByTag(tag, true);
        } else {
            mTabHost.setCurrentTab(0);
        }
        
        checkAndShowDownload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentTabTag = mTabHost.getCurrentTabTag();
        if (currentTabTag != null) {
            outState.putString(EXTRA_INTENT_TAB_TAG, currentTabTag);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops controller results from reaching this destroyed activity.
        mController.removeResultCallback(mControllerCallback);
        super.onDestroy();
    }
    
    /**
     * Looks up the embedded activity whose id is the current tab tag; returns null when there is
     * no manager or no match.
     */
    private Activity getWorkActivity(){
    	Activity activity = null;
    	LocalActivityManager manager = getLocalActivityManager();
    	if(manager != null){
    		String key = mTabHost.getCurrentTabTag();
    		activity = manager.getActivity(key);
    	}
    	
    	return activity;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//双tab，分别为联系人menu和163 menu
		Activity activity = getWorkActivity();
		if(activity != null){
			// The current tab's activity decides the outcome; false when there is none.
			return activity.onOptionsItemSelected(item);
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//双tab，分别为联系人menu和163 menu
		Activity activity = getWorkActivity();
		if(activity != null){
			// The tab's activity fills the menu, but the return value comes from the superclass.
			activity.onPrepareOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Packs the outcome into a message so that it is handled by mHandler's handleMessage instead
	 * of inside the controller callback.
	 */
	private void downContactsFinish(boolean success, long totalCount)
	{
		// post a message to update the hint view
		Message msg = mHandler.obtainMessage();
		msg.what = DOWNLOAD_CONTACTS_FINISH;

		Bundle bundle = new Bundle();
		bundle.putBoolean(DOWNLOAD_CONTACTS_SUCCESSFULLY, success);
		bundle.putLong(DOWNLOAD_TOTAL_CONTACTS, totalCount);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	    
    /**
     * The callback is registered before the download starts so its progress reports are received,
     * and the downloaded flag is saved at once, which stops checkAndShowDownload from prompting
     * again.
     */
    DialogInterface.OnClickListener mDoloadListener = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		// Click Yes to download contacts
    		mController.addResultCallback(mControllerCallback);
    		mProgress = ProgressDialog.show(PbContactMgrActivity.this, null,
    				getText(R.string.contact_downloading_text), true, true);
    		
    		mController.downloadAccountContacts(RpmmsApp.getApplication(PbContactMgrActivity.this).getAccountId());
    		
    		SettingActivity.SetContactsDownload(PbContactMgrActivity.this,true);
    	}
    };
    
    public void checkAndShowDownload() {
    	boolean contactsDownloaded = SettingActivity.GetContactsDownload(this);
    	// The prompt appears only for enterprise accounts whose downloaded flag is still false.
    	if(!contactsDownloaded && AccountConfigEx.getEnterpriseFlag(this)) {
    		new AlertDialog.Builder(this)
    		.setTitle(R.string.menu_download_mail_contact)
    		.setMessage(R.string.first_download_prompt)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setPositiveButton(android.R.string.yes, mDoloadListener)
    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Click No, do nothing
						}
					}).setCancelable(true).show();
    	}
    }
    
    private Controller mController = Controller.getInstance(getApplication());
    private ControllerResults mControllerCallback = new ControllerResults();
    
    private ProgressDialog mProgress;
    
    /**
     * Only downloadContactsCallback acts; every other result callback is empty.
     */
    private class ControllerResults implements Controller.Result{
		public void loadAttachmentCallback(MessagingException result,
				long accountId, long attachmentId, int progress) {
		}

		public void loadMessageForViewCallback(MessagingException result,
				long messageId, int progress) {
		}

		public void loadMessageFullBodyForViewCallback(
				MessagingException result, long messageId, int progress, int type) {
		}

		public void updateMailboxCallback(MessagingException result,
				long accountId, long mailboxId, int progress, int numNewMessages,
				int totalMessages, String tableName, long msgid) {
		}
		
		

		public void updateMailboxListCallback(MessagingException result,
				long accountId, int progress) {
		}

		public void serviceCheckMailCallback(MessagingException result,
				long accountId, long mailboxId, int progress, long tag) {

		}

		/**
		 * The count defaults to 0 when no result object arrives. Example: result null at progress
		 * 100 closes the dialog with success true; an error at progress 0 closes it with success
		 * false.
		 */
		public void downloadContactsCallback(MessagingException result,
				long accountId, int progress, Folder.ContactResult resultPara) {
			long totalCount = 0;
			if(resultPara != null){
				totalCount = resultPara.totalCount;
			}
			boolean success = false;
			if ((result == null) && (progress == 100)) {
				Utility.closeDialog(mProgress);
				success = true;
			}
			// close the dialog if an exception happens
			if((result != null) &&(progress==0)){
				Utility.closeDialog(mProgress);
				success = false;
			}
			downContactsFinish(success, totalCount);
		}

		public void proxyAccountNetOpCallback(MessagingException result,
				long accountid, String operate, int available, int cmcccount) {
		}

		public void doSpaceSortingCallback(SpaceSortingMessage message,
				ArchiveException exception) {
		}

		public void sendMailCallback(MessagingException result, long accountId,
				long messageId, int numLeft){
		}
    }

	/**
	 * Message code that mHandler matches to unregister the controller callback.
	 */
	private final int DOWNLOAD_CONTACTS_FINISH = 101;
	public final String DOWNLOAD_TOTAL_CONTACTS = "totalCount";
	public final String DOWNLOAD_CONTACTS_SUCCESSFULLY = "success";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_CONTACTS_FINISH:
				// Once the download has finished, this activity stops receiving controller
				// results.
				mController.removeResultCallback(mControllerCallback);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
