/*
 * Offers, on a first-run screen, to copy the phone's contacts through the remote contact list
 * manager, then moves on to the main screen. onCreate gets the manager from the app's IM
 * connection, and Done either starts the import or skips straight ahead. Import progress arrives
 * through the AIDL listener, off the main thread, and is forwarded as messages to mHandler. The
 * handler updates or closes the progress dialog and, at the end, opens the main screen and
 * finishes. A shared-preferences flag records that the offer was shown, and StartActivitySelect
 * reads it to choose between this screen and the main screen.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

public class PbFirstCopyFrom extends ActivityEx {
	public static final String FIRST_RUN_CONFIG = "first_run_config";
	public static final String CONTACTS_COPYED = "contact_copyed";

	private IRpmmsContactListManager mContactMgrAdapter = null;
	/**
	 * Id returned by doImportPhoneContact; -1 means no import is held, so there is nothing to
	 * cancel.
	 */
	private int mTaskId = -1;
	private long mAccountId = -1;
	private ProgressDialog mProgressDlg = null;
	
    /**
     * Both end callbacks unregister the listener so later service events no longer reach this
     * activity, and all UI work goes through messages because these callbacks run off the main
     * thread.
     */
    IRpmmsContactListListener mIListener = new IRpmmsContactListListener.Stub(){
 		@Override
 		public void onError(ImErrorInfo errInfo) throws RemoteException {
 			//show error message
 			endProgressDialog(errInfo.getDescription());
			mContactMgrAdapter.unregisterContactListListener(mIListener);
 		}

 		@Override
 		public void onMessage(int messageType, ImMessageInfo msgInfo)throws RemoteException {
 			if(1016 == messageType){ //transaction ended
 				endProgressDialog(msgInfo.getDescription());
 				mContactMgrAdapter.unregisterContactListListener(mIListener);
 			}else if(1020 == messageType){ //success
 				endProgressDialog(getResources().getString(R.string.copy_complete));
 				mContactMgrAdapter.unregisterContactListListener(mIListener);
 			}else{//running
 				// Any other type counts as progress and replaces only the dialog message; the
 				// title stays as it is.
 				setProgressDialog(null,msgInfo.getDescription());
 			}
 		}
    };
    
    private final int MESSAGE_END = 100;
    private final int MESSAGE_DOING = 101;
    /**
     * Runs on the main thread, where the dialog and toast are touched.
     */
    private Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MESSAGE_END:
    			if(mProgressDlg != null){
    				mProgressDlg.dismiss();
    				mProgressDlg = null;
    			}
    			// The text to show is the error, the service's description or the completion
    			// string.
    			String info = (String)msg.obj;
    			Toast.makeText(PbFirstCopyFrom.this,info,Toast.LENGTH_LONG).show();
    			
		        //finish this and go to next
		        StartActivitySelect(PbFirstCopyFrom.this, mAccountId, true);
		        // The call above passes true, so the main screen opens whatever the stored flag
		        // says.
		        finish();
    			break;
    		case MESSAGE_DOING:
    			String[] texts = (String[])msg.obj;
    			if(mProgressDlg != null){
    				// A null entry leaves that part of the dialog unchanged.
    				if(texts[0] != null)
    					mProgressDlg.setTitle(texts[0]);
    				if(texts[1] != null)
    					mProgressDlg.setMessage(texts[1]);
    			}
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_first_copy_from);
        
        Button done = (Button)findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
	    		doNextClick();
			}
        });
        
        RpmmsApp app = RpmmsApp.getApplication(this);
        // Kept for the hand-off to the next screen.
        mAccountId = app.getAccountId();
        IImConnection conn = app.getConnection();
		if(conn != null){
			try {
				mContactMgrAdapter = conn.getRpmmsContactListManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			// With no manager, doCopyFromPhone does nothing, so a checked box leaves the user on
			// this screen.
			mContactMgrAdapter = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Runs on every destroy, whether the user copied, skipped or left, so the offer is not
		// shown again.
		super.onDestroy();
		//mark check has performed
		PbFirstCopyFrom.SetContactsCopyed(this,true);
	}
	
	private void doNextClick(){
		CheckBox check = (CheckBox)findViewById(R.id.check);
		// An unchecked or missing box skips the import.
		if(check != null && check.isChecked()){
			//do copy from phone
			doCopyFromPhone();
		}else{
	        //finish this and go to next
	        StartActivitySelect(this, mAccountId, true);
	        finish();
		}
	}
	
	private void doCopyFromPhone(){
		if(mContactMgrAdapter != null){
			// Indeterminate and not cancelable, so leaving it depends on the Back handling below.
			mProgressDlg = ProgressDialog.show(
					PbFirstCopyFrom.this,
					getResources().getString(R.string.menu_copy),
					getResources().getString(R.string.copying) + "," + 
							getResources().getString(R.string.please_wait),
					true, false);
			mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    boolean result;
				    // Key-down events for Back and Search are swallowed, and the cancel runs on
				    // Back's key-up so it happens once per press.
				    if (event.getAction() == KeyEvent.ACTION_DOWN) {
				    	switch (keyCode) {
					    	case KeyEvent.KEYCODE_BACK:
					    	case KeyEvent.KEYCODE_SEARCH:
					    		result = true;
					    		break;
					    	default:
					    		result = false;
					    		break;
				    	}
				    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
				        // Cancels only while an import id is held; resetting to -1 stops a second
				        // press from cancelling again, and the dialog stays up until the service
				        // reports the end.
				        if (mTaskId != -1) {
				        	try {
								mContactMgrAdapter.cancelTransaction(mTaskId);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
				        }
				        mTaskId = -1;
		
				        if (mProgressDlg != null)
				        {
				        	mProgressDlg.setMessage(
				        			getResources().getString(R.string.account_setup_check_settings_canceling_msg));
				        }
				        result = true;
				    } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
				        result = true;
				    } else {
				        result = false;
				    }
				    
				    return result;
				}
			});
			try {
				// Registered before the import starts so early progress and end events are not
				// missed.
				mContactMgrAdapter.registerContactListListener(mIListener);
			} catch (RemoteException e) {
				e.printStackTrace();
				endProgressDialog(e.toString());
				return;
			}
			try {
				// If this call throws, mTaskId stays -1 and the dialog is ended with the error.
				mTaskId = mContactMgrAdapter.doImportPhoneContact(null);
			} catch (RemoteException e) {
				e.printStackTrace();
				try {
					mContactMgrAdapter.unregisterContactListListener(mIListener);
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}
				endProgressDialog(e.toString());
			}
		}
	}

	/**
	 * Hands the text to the main thread, where the handler closes the dialog, shows the text and
	 * moves to the next screen.
	 */
	private void endProgressDialog(String description){
		Message msg = Message.obtain(mHandler,MESSAGE_END);
		msg.obj = description;
		msg.sendToTarget();
	}
	
    private void setProgressDialog(String title, String message){
    	Message msg = Message.obtain(mHandler,MESSAGE_DOING);
    	msg.what = MESSAGE_DOING;
    	// Slot 0 is the title and slot 1 the message; the handler leaves null slots unchanged.
    	String[] texts = new String[]{null,null};
    	if(title != null)
    		texts[0] = title;
    	if(message != null)
    		texts[1] = message;
    	msg.obj = texts;
    	msg.sendToTarget();
    }
    
    public static synchronized boolean GetContactsCopyed(Context context) {
    	// Private preferences file first_run_config; the flag reads false until it is first
    	// written.
    	SharedPreferences prefs = context.getSharedPreferences(FIRST_RUN_CONFIG, 0);
    	return prefs.getBoolean(CONTACTS_COPYED, false);
    }

    public static synchronized void SetContactsCopyed(Context context,boolean copyed) {
    	SharedPreferences prefs = context.getSharedPreferences(FIRST_RUN_CONFIG, 0);
    	// commit writes synchronously, so the flag is stored when this returns.
    	prefs.edit().putBoolean(CONTACTS_COPYED, copyed).commit();
    }

    /**
     * With isManualCopy false and no stored flag, this screen opens instead, so passing false
     * offers the copy until the flag is set.
     */
    static void StartActivitySelect(Context context, long accountId, boolean isManualCopy) {
        // Go to the main screen once copying was done manually or already performed before
        if (isManualCopy || true == GetContactsCopyed(context)) {
            Intent intent = new Intent(context, MainInterface.class); 
            intent.setAction("firstloginname");
            context.startActivity(intent);
        } else {
        	Intent intent = new Intent(context, PbFirstCopyFrom.class); 
	        context.startActivity(intent);
        }
    }

}
