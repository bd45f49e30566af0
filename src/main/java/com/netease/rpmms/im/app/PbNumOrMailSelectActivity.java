/*
 * A tabbed picker activity that lets the user choose phone numbers or mail addresses and hands the
 * choice back to the activity that started it. StartSelectForResult passes an initial list and a
 * selection type. onCreate resolves each initial string to a contact uid and sorts it into one of
 * two selection lists, which getSelectInfo and getSelect163Info expose. doSetResult turns both
 * lists into strings and returns them under sSelRes. When the download setting is false and the
 * enterprise flag is set, the activity offers a contacts download; its controller callback posts
 * to mHandler, which shows a toast and unregisters the callback.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.Contact163DB;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class PbNumOrMailSelectActivity extends ActivityEx {
	/**
	 * Values of the "type" extra; onCreate treats any other value as SELECT_NUM.
	 */
	public static final int	SELECT_NUM = 0;
	public static final int	SELECT_MAIL = 1;
	/**
	 * Bundle key under which doSetResult returns the selected strings.
	 */
	public static String		sSelRes = "SelectResult";
	private static final String EXTRA_INTENT_TAB_TAG = "tagOfTab";
	
	RPMMSTabHost mTabHost;
	/**
	 * Parallel to mTabIcon and mTabLayOut, so index i of all three describes one tab. Each label's
	 * string is also used as that tab's tag, and SetViewIniParam and appendTitleByViewMode find
	 * tabs by it.
	 */
	private int[] mTabLable = {R.string.tablable_hot,
								R.string.tablable_163,
								R.string.tablable_contact,
								R.string.tablable_stranger
								};
	
	private int[] mTabIcon = {
			R.drawable.tab_lately,  //recent
			R.drawable.rpmms_registered,
			R.drawable.tab_phone,
			R.drawable.rpmms_not_registered
			};
	private int[] mTabLayOut = {
			R.layout.pb_numormail_select_view,
			R.layout.pb_163_contact_view,
			R.layout.pb_numormail_select_view,
			R.layout.pb_numormail_select_view
			};

	/**
	 * mSelect163Info holds initial mail addresses matched to a 163 contact; mSelectInfo holds the
	 * rest. Both avoid duplicates through selectCatchInfo.equals.
	 */
	private ArrayList<selectCatchInfo> mSelectInfo = new ArrayList<selectCatchInfo>();
	private ArrayList<selectCatchInfo> mSelect163Info = new ArrayList<selectCatchInfo>();
	
	private int mSelType = SELECT_NUM;
	private long mAccountId = -1L;
	
	private Controller mController = Controller.getInstance(getApplication());
	private ControllerResults mControllerCallback = new ControllerResults();
	private ProgressDialog mProgress;

	/**
	 * Registers the callback before starting the download so its progress reaches
	 * ControllerResults. It then sets the download setting to true, which stops
	 * checkAndShowDownload from prompting again.
	 */
	DialogInterface.OnClickListener mDoloadListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mController.addResultCallback(mControllerCallback);
			mProgress = ProgressDialog.show(PbNumOrMailSelectActivity.this
					, null
					, getText(R.string.contact_downloading_text)
					, true
					, true);

			mController.downloadAccountContacts(RpmmsApp.getApplication(PbNumOrMailSelectActivity.this).getAccountId());
			SettingActivity.SetContactsDownload(PbNumOrMailSelectActivity.this, true);
		}
	};
	
	private final int DOWNLOAD_CONTACTS_FINISH = 101;
	public final String DOWNLOAD_TOTAL_CONTACTS = "totalCount";
	public final String DOWNLOAD_CONTACTS_SUCCESSFULLY = "success";
	
	/**
	 * Created during construction, so it handles messages on the thread that built the activity,
	 * and downloadContactsCallback's toasts are shown there. The callback is removed after every
	 * DOWNLOAD_CONTACTS_FINISH message, even when the bundle is null.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DOWNLOAD_CONTACTS_FINISH:
				Bundle b = msg.getData();
				if (b != null) {
					if (b.getBoolean(DOWNLOAD_CONTACTS_SUCCESSFULLY) == true) {
						long count = b.getLong(DOWNLOAD_TOTAL_CONTACTS);
						Toast.makeText(PbNumOrMailSelectActivity.this,
								PbNumOrMailSelectActivity.this.getString(R.string.toast_download_contact_success, count),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PbNumOrMailSelectActivity.this, 
								PbNumOrMailSelectActivity.this.getString(R.string.toast_download_contact_fail),
								Toast.LENGTH_SHORT).show();
					}
				}
				mController.removeResultCallback(mControllerCallback);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Matches the tab tag against each label string to recover the label id, then sets the tab
	 * view's mode from it. For example, a tag equal to the tablable_stranger string gives
	 * VIEW_STRANGER. A tag with no content view is ignored.
	 */
	private void SetViewIniParam(String str) {
		View v = mTabHost.getTabContentByTag(str);
		if (v == null) {
			return;
		}
		
		for (int i=0; i<mTabLable.length; i++) {
			String LabelStr = getResources().getString(mTabLable[i]);
			if (str.equals(LabelStr)) {
				if (v instanceof PbNumOrMailSelect) {
					((PbNumOrMailSelect)v).setViewMode(mSelType, getViewModeByTabLable(mTabLable[i]));
				}
				
				if (v instanceof Pb163ContactView) {
					((Pb163ContactView)v).setViewMode(mSelType, getViewModeByTabLable(mTabLable[i]));
				}
			}
		}
		}
	
	/**
	 * Packs the initial strings under "inistring" and the type under "type", the two extras
	 * onCreate reads; reqCode comes back to parentAct with the result.
	 */
	public static void StartSelectForResult(Activity parentAct, ArrayList<String> iniStr, int reqCode, int selType) {
		Intent i = new Intent(parentAct, PbNumOrMailSelectActivity.class);
		
		Bundle b = new Bundle();
		b.putStringArrayList("inistring", iniStr);
		
		b.putInt("type", selType);
		i.putExtras(b);
		
		parentAct.startActivityForResult(i, reqCode);
	}
	
	/**
	 * One selected entry: a contact uid (-1 or lower if unresolved) and the number or address.
	 * equals compares both and calls string.equals, so the receiver's string must be non-null;
	 * ArrayList.contains relies on it.
	 */
	public class selectCatchInfo {
		public long id = -1;
		public String string = null;
		
		public selectCatchInfo() {
			
		}
		
		public selectCatchInfo(long uid, String str) {
			id = uid;
			string = str;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o == null) return false;
			
			if(o instanceof selectCatchInfo) {
				selectCatchInfo obj = (selectCatchInfo)o;
				return id == obj.id && string.equals(obj.string);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * In SELECT_NUM mode the 163 tab is skipped, leaving three tabs: hot, contact and stranger.
	 * Tab indices then no longer match mTabLable indices, so the listener maps a tab back to its
	 * label through its tag.
	 */
	private void composeTabPages() {
		mTabHost.setOnTabChangedListener(new RPMMSTabWidget.OnTabEventListener() {
			
			public boolean onTabContextMenuItemClick(MenuItem item, View mTabView) {
				return false;
			}
			
			public void onTabSelectionChanged(int tabIndex, boolean clicked) {
				String tab = mTabHost.getTabTag(tabIndex);
				SetViewIniParam(tab);
			}
			
			public int getTabContextMenuResId() {
				return 0;
			}
			
			public void onCloseTabClicked(View view) {
				//do nothing.
			}
		});
		ArrayList<RPMMSTabHost.TabSpec> alTabSpec = new ArrayList<RPMMSTabHost.TabSpec>();
		for (int i=0; i<mTabLable.length; i++) {
			if(mSelType == SELECT_NUM && mTabLable[i] == R.string.tablable_163) {
				continue;
			}
			
			String tab = getResources().getString(mTabLable[i]);
			RPMMSTabHost.TabSpec ts = mTabHost.newTabSpec(tab);
			ts.setIndicator(tab, getResources().getDrawable(mTabIcon[i]));
			ts.setContent(mTabLayOut[i]);
			alTabSpec.add(ts);
		}
		
		mTabHost.addTab(alTabSpec);
	}
	
	/**
	 * Only downloadContactsCallback does anything; the other controller results are ignored.
	 */
	private class ControllerResults implements Controller.Result {
		public void proxyAccountNetOpCallback(MessagingException result,
				long accountId, String netOpId, int progress, int totalCount) {
		}

		public void updateMailboxCallback(MessagingException result,
				long accountId, long mailboxId, int progress, int tag, int numUnreadMessages,
				String extraInfo,long messageId) {
		}

		public void updateMailboxListCallback(MessagingException result,
				long accountId, int progress) {
		}

		public void loadMessageForViewCallback(MessagingException result,
				long messageId, int progress) {
		}

		public void loadMessageFullBodyForViewCallback(MessagingException result,
				long messageId, int progress,int totalSize) {
		}

		public void loadAttachmentCallback(MessagingException result,
				long messageId, long attachmentId, int progress) {
		}

		public void sendMailCallback(MessagingException result, long accountId,
				long messageId, int progress) {
		}

		public void doSpaceSortingCallback(SpaceSortingMessage ssm,
				ArchiveException exception) {
		}

		public void serviceCheckMailCallback(MessagingException result,
				long accountId, long mailboxId, int progress, long messageId) {
		}

		public void downloadContactsCallback(MessagingException result,
				long accountId, int progress,Folder.ContactResult contactResult) {
			// totalCount stays 0 when no contact result is supplied.
			long totalCount = 0;
    		boolean success = true;
    		if(contactResult != null) {
    			totalCount = contactResult.totalCount;
    		}
    		
    		// Success requires no error and progress 100, which also closes the progress dialog.
    		// Any other combination, for example a null result at progress 50, counts as a
    		// failure.
    		if (result == null && progress == 100) {
    			Utility.closeDialog(mProgress);
    			success = true;
    		} else {
    			success = false;
    		}
    		
    		// An error reported at progress 0 also closes the dialog; every call then posts its
    		// outcome through downContactsFinish.
    		if(result != null && progress == 0){
        		//that progress == 0 to make mProgress.dismiss be called once
        		Utility.closeDialog(mProgress);
        		success = false;
        	} 
    		
    		downContactsFinish(success,totalCount);
		}
	};

	/**
	 * Hands the outcome to mHandler in a bundle keyed by the two public key strings, so the toast
	 * is shown on the handler's thread.
	 */
	private void downContactsFinish(boolean success,long totalCount) {
		Message message = mHandler.obtainMessage();
		message.what = DOWNLOAD_CONTACTS_FINISH;
		Bundle bundle = new Bundle();
		bundle.putBoolean(DOWNLOAD_CONTACTS_SUCCESSFULLY, success);
		bundle.putLong(DOWNLOAD_TOTAL_CONTACTS, totalCount);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}
	
	/**
	 * Returns the "name" column of the first row whose _id matches, or null when the query yields
	 * no cursor or no row. The do-while(false) body runs exactly once.
	 */
	private String get163ContactNameById(long id) {
		String[] columns = new String[] {
                "name" };

		String select = "_id=?";
		String[] selectArgs = new String[] { Long.toString(id) };
		
		Cursor cursor = getContentResolver().query(
				rpmms.Contact163.CONTENT_URI, columns, select,
				selectArgs, null);
		
		String name = null;
		if (cursor == null) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		
		do {
			name = cursor.getString(cursor.getColumnIndex("name"));
		} while (false);
		
		cursor.close();
		return name;
	}

	/**
	 * Negative uids, such as the -1 of an unresolved entry, return null without a lookup.
	 */
	private Contact getContact(long uid) {
		if (uid < 0) {
			return null;
		}
		return RpmmsContactListManager.getContactByUID(this, uid);
	}

	/**
	 * tablable_163 and any unknown label fall through to VIEW_DEFAUL, the same as
	 * tablable_contact.
	 */
	private MsgContactListView.view_mode getViewModeByTabLable(int TabLable) {
		if (TabLable == R.string.tablable_contact) {
			return MsgContactListView.view_mode.VIEW_DEFAUL;
		}
		if (TabLable == R.string.tablable_stranger) {
			return MsgContactListView.view_mode.VIEW_STRANGER;
		}
		if (TabLable == R.string.tablable_hot) {
			return MsgContactListView.view_mode.VIEW_HOT;
		}
		return MsgContactListView.view_mode.VIEW_DEFAUL;
	}

	private long searchUidByEmail(String email) {
		if (email == null) {
			return -1;
		}
		
		long uid = ContactDB.GetUidByEmail(this, email, mAccountId);
		if (uid > 0) {
			return uid;
		}
		
		String sub[] = email.split("@");
		if (sub.length != 2) {
			return -1;
		}
		
		if (!PbNumOrMailSelect.PhoneNumberCheck.IsMobileNumber(sub[0])) {
			return -1;
		}
		
		if (!sub[1].equals("163.com")) {
			return -1;
		}
		
		return ContactDB.GetUidByMobile(this, sub[0], mAccountId);
	}
	
	/**
	 * Converts entries to result strings and skips empty or null strings. In mail mode, an entry
	 * whose uid resolves to a contact that is not CONTACT_TYPE_MSG_STRANGER becomes
	 * "Name<address>"; otherwise the bare string is kept. A null element fails isInstance and adds
	 * null.
	 */
	private ArrayList<String> dumpTab(ArrayList<selectCatchInfo> catchInfo) {
		ArrayList<String> retRes = new ArrayList<String>();
		if(catchInfo == null) {
			return retRes;
		}
		
		for (int i = 0; i < catchInfo.size(); ++i) {
			String str = null;
			if (selectCatchInfo.class.isInstance(catchInfo.get(i))) {
				str = catchInfo.get(i).string;
				if(str == null || str.length() == 0) {
					continue;
				}
				
				if(mSelType == SELECT_MAIL) {
					Contact cobj = getContact(catchInfo.get(i).id);
					if(cobj != null) {
						if(cobj.getType() != Contact.CONTACT_TYPE_MSG_STRANGER)
						{
							str = cobj.getName() + "<" + catchInfo.get(i).string + ">";
						}
					}
				}
			}
			retRes.add(str);
		}
		
		return retRes;
	}
	
	/**
	 * Cancelling still returns an intent with an empty list under sSelRes. On OK, mSelectInfo
	 * entries come first, followed by 163 entries named from the 163 contact table when a
	 * non-empty name exists.
	 */
	public void doSetResult(boolean ok) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		ArrayList<String> retRes = new ArrayList<String>();
		
		if (ok) {
			ArrayList<String> res = dumpTab(mSelectInfo);
			retRes.addAll(res);
			
			// 163 contacts are named from the 163 contact table
			for (int j = 0; j < mSelect163Info.size(); ++j) {
				String str = mSelect163Info.get(j).string;
				if (str == null || str.length() == 0) {
					continue;
				}
				String name = get163ContactNameById(mSelect163Info.get(j).id);
				if (name != null && name.length() > 0) {
					str = name + "<" + mSelect163Info.get(j).string + ">";
				}
				retRes.add(str);
			}
		}
		
		b.putStringArrayList(sSelRes, retRes);
		i.putExtras(b);
		
		if (ok) {
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED, i);
		}
		
		finish();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		int intentType = SELECT_NUM;
		super.onCreate(savedInstanceState);
		
		this.mAccountId = RpmmsApp.getApplication(this).getAccountId();
		Bundle data = getIntent().getExtras();
		// getExtras is assumed non-null, as StartSelectForResult always supplies extras.
		intentType = data.getInt("type");
		if(intentType != SELECT_NUM && intentType != SELECT_MAIL) {
			intentType = SELECT_NUM;
		}
		this.mSelType = intentType;
		// initial the selected Info
		ArrayList<String> iniStr = data.getStringArrayList("inistring");
		if (iniStr != null) {
			for (int i = 0; i < iniStr.size(); ++i) {
				selectCatchInfo sinfo = new selectCatchInfo();
				sinfo.string = iniStr.get(i);
				boolean is163Email = false;
				
				// Each initial string keeps its text even when no uid is found, so unresolved
				// numbers or addresses are still returned.
				if (intentType == SELECT_NUM) {
					sinfo.id = ContactDB.GetUidByMobile(this, sinfo.string, mAccountId);
				} else if (intentType == SELECT_MAIL) {
					sinfo.id = searchUidByEmail(sinfo.string);
					
					// try 163 form
					selectCatchInfo sinfo163 = new selectCatchInfo();
					sinfo163.string = sinfo.string;
					sinfo163.id = Contact163DB.get163ContactUIdByEmail(this, sinfo163.string, mAccountId);
					
					// A 163 match goes only into mSelect163Info. A repeated address already there
					// leaves is163Email false, so it falls through to mSelectInfo unless it is
					// already present there.
					if (sinfo163.string != null && sinfo163.id > 0) {
						if (false == mSelect163Info.contains(sinfo163)) {
							mSelect163Info.add(sinfo163);
							is163Email = true;
						}
					}
				}
				
				if (sinfo.string != null && sinfo.string.length() > 0 && is163Email == false) {
					if (false == mSelectInfo.contains(sinfo)) {
						mSelectInfo.add(sinfo);
					}
				}
			}
		}
		
		setContentView(R.layout.tabhost_template);
		setTitle(R.string.contact_select);
        
		mTabHost = (RPMMSTabHost) findViewById(R.id.tabhost);
        mTabHost.setup(1, 0);
        
        String tag = null;
        if (savedInstanceState != null) {
            tag = savedInstanceState.getString(EXTRA_INTENT_TAB_TAG);
        } 
        
        // The tabs must exist before a current tab is chosen.
        composeTabPages();
        
        if (tag != null) {
            // Restores the tab saved by onSaveInstanceState and notifies the listener, so
            // SetViewIniParam configures the restored view.
            mTabHost.setCurrentTabByTag(tag, true);		// explicitly notify listener
        } else {
            mTabHost.setCurrentTab(0);
        }
        
		checkAndShowDownload();
	}
	
	/**
	 * Saves the current tab tag, which onCreate reads back under EXTRA_INTENT_TAB_TAG.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String defaultTag = mTabHost.getCurrentTabTag();
		if (defaultTag != null) {
            outState.putString(EXTRA_INTENT_TAB_TAG, defaultTag);
        }
	}
	
	
	/**
	 * Prompts only when the download setting is false and the enterprise flag is set. "Yes" runs
	 * mDoloadListener; "No" and cancel leave the setting unchanged, so the prompt returns next
	 * time.
	 */
	public void checkAndShowDownload() {
		if (SettingActivity.GetContactsDownload(this) == false
				&& AccountConfigEx.getEnterpriseFlag(this) == true) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.menu_download_mail_contact)
			.setMessage(R.string.first_download_prompt)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, mDoloadListener)
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int which) {
					// do nothing
				}
			}).setCancelable(true).show();
		}
	}
	
	/**
	 * Sets the matching tab's title to "Label(appendStr)", for example a count of 3 on the contact
	 * tab gives its label followed by "(3)". Modes other than the three listed, and tabs without
	 * an indicator, are left unchanged.
	 */
	public void appendTitleByViewMode(MsgContactListView.view_mode mode, String appendStr) {
		int LabeId = -1;
		
		if(mode == MsgContactListView.view_mode.VIEW_DEFAUL) { //my contact
			LabeId = R.string.tablable_contact;
		} else if(mode == MsgContactListView.view_mode.VIEW_STRANGER) { //un-register
			LabeId = R.string.tablable_stranger;
		} else if(mode == MsgContactListView.view_mode.VIEW_HOT) { //recent
			LabeId = R.string.tablable_hot;
		} else { //others
			return;
		}
		
		String TabTag = getResources().getString(LabeId);
		TabIndicator ti = (TabIndicator)mTabHost.getTabIndicator(TabTag);
		if(ti != null) {
			ti.setTitle(TabTag + "(" + appendStr + ")");
		}
	}
	
	/**
	 * Return the live lists rather than copies, so changes made through them are what doSetResult
	 * later returns.
	 */
	public ArrayList<selectCatchInfo> getSelectInfo() {
		return mSelectInfo;
	}

	public ArrayList<selectCatchInfo> getSelect163Info() {
		return mSelect163Info;
	}
}
