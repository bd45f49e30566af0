/*
 * Runs the wait screen that takes a login request from the launching intent and carries it through
 * an optional default-account restore, an optional bind or auto-register step, and signing in
 * through the application. A background thread and the application's login callbacks never touch
 * the UI directly. They post message ids to LoginFlowHandler, which runs each step method on the
 * main thread in the order the messages arrive. The step methods share mLoginInfo, the error code
 * and error string, and two flags. The flags decide whether an account row inserted here is
 * deleted on failure or on destroy. Success ends in the main interface or account setup, and
 * failure returns to LoginBindActivityEx.
 */
package com.netease.rpmms.loginex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.app.UIConnectionManager;
import com.netease.rpmms.email.AccountBackupRestore;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.email.activity.setup.AccountSetupOptions;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.service.RpmmsErrorInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AccountInfo;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.util.phone.PhoneUtil;
import com.netease.rpmms16.R;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class LoginActivityEx extends ActivityEx implements UIConnectionManager.LoginListener{

	private static final String TAG = "LoginActivityEx";
	private boolean DEBUG = true;
	private static final int TIMER_INT = 1000;
	
	private TextView mNoteText = null;
	private TextView mStepText = null;
	private LoginFlowHandler mHandler = new LoginFlowHandler();
	

	/**
	 * Static, so the rotation of wait notes carries on across instances of this activity.
	 */
	static int noteIndex = 0;
	/**
	 * Read only in onCreate; when true, onCreate first asks AccountBackupRestore whether the
	 * default account needs adjusting before starting the login flow.
	 */
	private static boolean CHECK_DEFAULT_ACCOUNT = true;
	/**
	 * Set by BindThread from the failed request; a nonzero value makes onNoteBindError use a
	 * specific title instead of the generic one.
	 */
	private long mErrorCode = 0;
	/**
	 * Together with mFlagStartLogin, decides whether deleteIfNotExistAccount removes the row: it
	 * deletes only when a row was inserted here and never kept.
	 */
	private boolean mFlagAccountExist = false;
	private boolean mFlagStartLogin = false;
	/**
	 * Filled by onLoginEvent from the error code, if one was given; onNoteLoginError prefers it
	 * over the generic title.
	 */
	private String mErrorString = null;

	LoginInfo mLoginInfo;
	
	private RpmmsApp mApp;
	ProgressDialog mProgressDialog = null;
	
	/**
	 * Message ids handled by LoginFlowHandler; each must stay distinct, and removeUnHandlerMessage
	 * has to list every one of them.
	 */
	public final int MSG_NOTE = 1;
	private final int MSG_STEP_BIND_OK = 4;
	private final int MSG_STEP_BIND_ERROR = 5;
	private final int MSG_STEP_LOGIN_OK = 6;
	private final int MSG_STEP_LOGIN_ERROR = 7;
	private final int MSG_STEP_LOGIN_START = 8;
	private final int MSG_STEP_BIND_START = 9;
	private final int MSG_STEP_START = 10;
	private final int MSG_STEP_WAP = 11;
	
	private final static int MSG_ACCOUNT_RESTORE = 12;
	private final static int MSG_DIALOG_DISMISS = 13;
	private static final int MSG_ACCOUNT = 14;
	
	/**
	 * Cleared by onDestroy while holding its own lock; postIfRunning checks it under the same
	 * lock, so once onDestroy has cleared it no bind result is posted.
	 */
	private AtomicBoolean mBindThreadRunning = new AtomicBoolean();
	private BindThread mBindThread = null;


	class BindThread extends Thread{
		AccountInfo mAccountInfo = null;

		public BindThread(AccountInfo ai){
			mAccountInfo = ai;
		}

		@Override
		public void run(){
			boolean bindok = false;

			// The create flag picks the auto-register request; otherwise an existing mailbox is
			// bound with the given email and password.
			if(mAccountInfo.IsCreateFlag()){
				bindok = Helpers.requestAutoRegister(mAccountInfo, LoginActivityEx.this);
			}
			else{
				bindok = Helpers.requestBindAccount(mAccountInfo, LoginActivityEx.this);
			}

			// The request may take long; if the activity was destroyed meanwhile, the result is
			// dropped.
			if(mBindThreadRunning.get()){
				if(bindok){
					// For auto-register, the email and password held in mAccountInfo after the
					// request are copied back, so the later sign-in uses them.
					if(mLoginInfo.type() == LoginInfo.TYPE_AUTO_REGISTER){					
						mLoginInfo.setEmail(mAccountInfo.getEmail());
						mLoginInfo.setPassword(mAccountInfo.getPassword());
					}
					
					// After a successful bind the phone number becomes the login account, which
					// onMessageStartBinded requires to be non-empty.
					mLoginInfo.setLoginAccount(mLoginInfo.phoneNumber());
					AccountConfigEx.SetLoginSection(LoginActivityEx.this, mLoginInfo.phoneNumber());
					postIfRunning(MSG_STEP_BIND_OK);
				}
				else{
					mErrorCode = mAccountInfo.getErrorCode();
					postIfRunning(MSG_STEP_BIND_ERROR);
				}
			}

			// Cleared whether or not a result was posted, marking this thread as finished.
			mBindThreadRunning.set(false);
		}

		/**
		 * Checking the flag and posting under one lock stops onDestroy from clearing it between
		 * the check and the post.
		 */
		private void postIfRunning(int msgId){
			synchronized(mBindThreadRunning){
				if(mBindThreadRunning.get()){
					mHandler.customMessage(msgId, false);
				}
			}
		}

	}
	
	/**
	 * Waits TIMER_INT (1000 ms) before checking the default account's mailbox; the finally block
	 * posts the dismiss message even on an exception, so the progress dialog always closes and the
	 * flow continues.
	 */
	class RestoreThread extends Thread{
		@Override
		public void run()
		{
			super.run();
			try {
				sleep(TIMER_INT);
				AccountBackupRestore.checkDefaultAccountMailboxId(LoginActivityEx.this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				mHandler.customMessage(MSG_DIALOG_DISMISS, false);
			}		
		}
	}
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity; every step method therefore runs on the main thread.
	 */
	private class LoginFlowHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTE:
				onMessageNote();
				break;
			case MSG_STEP_BIND_OK:
				onMessageBindOk();
				break;
			case MSG_STEP_BIND_ERROR:
				onMessageBindError();
				break;
			case MSG_STEP_LOGIN_OK:
				onMessageLoginOk();
				break;
			case MSG_STEP_LOGIN_ERROR:
				onMessageLoginError();
				break;
			case MSG_STEP_LOGIN_START:
				onMessageLoginStart();
				break;
			case MSG_STEP_BIND_START:
				onMessageBindStart();
				break;
			case MSG_STEP_START:
				onMessageStart();
				break;
			case MSG_STEP_WAP:
				onMessageWAP();
				break;
			case MSG_ACCOUNT_RESTORE:
				onMessageAccountRestore();
				break;
			case MSG_DIALOG_DISMISS:
				onMessageDismiss();
				break;
			case MSG_ACCOUNT:
				showAccountAdjustDialog();
				break;
			default:
				break;
			}
		
			super.handleMessage(msg);
		}
		
		/**
		 * With delay true the message arrives after TIMER_INT, 1000 ms; otherwise it is queued at
		 * once.
		 */
		void customMessage(int msgId, boolean delay){
			if(delay){
				sendEmptyMessageDelayed(msgId, TIMER_INT);
			}
			else{
				sendEmptyMessage(msgId);
			}
		}
	}

	public void afterRestoreAccount(){
		// When a WAP connection is active, the user is shown the WAP notice instead, and login
		// never starts.
		if (PhoneUtil.isWAPTypeActivie_2(this)) {    	
			mHandler.customMessage(MSG_STEP_WAP, false);   	
		}	
		else{
			mHandler.customMessage(MSG_STEP_START, false);   	
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.account_login_wait);

    	mStepText = (TextView)findViewById(R.id.account_login_wait_step);
    	mNoteText = (TextView)findViewById(R.id.account_login_wait_note);


    	// The first note shown; onMessageNote then cycles through note2, note3 and back to note1.
    	mNoteText.setText(R.string.account_activitystring_wait_note1);

    	// Restore backed-up accounts if needed
		if (AccountBackupRestore.restoreAccountsIfNeeded(this)) {
			RpmmsLog.e(TAG, "LoginActivityEx onCreate  restored Accounts", 4369);
		}
		
    	// If the intent carried no LoginInfo, onIniAccountData has already started the bind screen
    	// and finished; mApp is still set and registered, because onDestroy uses it.
    	onIniAccountData();
    	if(mLoginInfo == null){
    		mApp = RpmmsApp.getApplication(this);
    		mApp.registerLoginLisenter(this);
    		return;
    	}
    	
    	if(CHECK_DEFAULT_ACCOUNT){
    		// A true result shows the adjust dialog, and its buttons decide whether restore runs
    		// before afterRestoreAccount.
    		if(AccountBackupRestore.adjustDefaultAccountIfNeeded(this)){
    			//弹出处理激活
    			mHandler.customMessage(MSG_ACCOUNT, false);
    		}
    		else{
    			afterRestoreAccount();
    		}
    	}
    	else{
    		afterRestoreAccount();
    	}
  
    	mApp =  RpmmsApp.getApplication(this);
    	mApp.registerLoginLisenter(this);
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		synchronized(mBindThreadRunning){
			mBindThreadRunning.set(false);
		}
		mApp.unRegisterLoginListener(this);
		
		// Drops queued steps, including the self-reposting note message, so no step runs on a
		// destroyed activity.
		removeUnHandlerMessage();
		
		// Removes an account row inserted by this attempt if login never completed.
		deleteIfNotExistAccount();
	}

	/**
	 * Deletes only a row inserted here with a positive id; it then sets the flag and resets the id
	 * to -1, so a second call, such as onDestroy after a login error, does nothing.
	 */
	void deleteIfNotExistAccount(){
		if(!mFlagAccountExist
				&& mFlagStartLogin
				&& mLoginInfo != null
				&& mLoginInfo.getAccountId() > 0){

			Uri uri = ContentUris.withAppendedId(EmailContent.Account.CONTENT_URI, mLoginInfo.getAccountId());
			if(DEBUG)
				RpmmsLog.i(TAG, "accountId to delete is:" + mLoginInfo.getAccountId(), 4369);

			getContentResolver().delete(uri, null, null);
			mFlagAccountExist = true;
			mLoginInfo.setAccountId(-1);
		}
	}
	
	void onIniAccountData(){
		// Null when the activity was started without the LoginInfo extra; that case sends the user
		// back to the bind screen.
		mLoginInfo =  (LoginInfo) getIntent().getParcelableExtra(LoginInfo.INTENT_FLAG);
		
		if(mLoginInfo == null){
			onBindErrorEx();
			return;
		}
		
		Assert.assertTrue(mLoginInfo.type() != LoginInfo.TYPE_CREATE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back logs out every connection, clears the other framework activities and returns to the
		// bind screen instead of the previous activity.
		if(KeyEvent.KEYCODE_BACK==keyCode){
			try {
				mApp.logoutAll();
			} 
			catch (RemoteException e) {
				e.printStackTrace();
			}
			FrameworkActivityManager.getInstance().popAndFinishAllActivityExceptOne(this);
			startActivity(new Intent(this, LoginBindActivityEx.class));
			finish();			
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	void onMessageNote(){
		// Pre-increments and wraps at 3: 0 becomes 1 and shows note2, 2 becomes 0 and shows note1;
		// the handler then reposts MSG_NOTE every 1000 ms until onDestroy removes it.
		switch (noteIndex=++noteIndex%3) {
		case 0:
			onMessageNote1();
			break;
			
		case 1:
			onMessageNote2();
			break;
			
		case 2:
			onMessageNote3();
			break;
		default:
			break;
		}
		
		mHandler.customMessage(MSG_NOTE, true);
	}	
	
	void onMessageNote1(){
		mNoteText.setText(getText(R.string.account_activitystring_wait_note1));
	}
	
	void onMessageNote2(){
		mNoteText.setText(getText(R.string.account_activitystring_wait_note2));
	}
	
	void onMessageNote3(){
		mNoteText.setText(getText(R.string.account_activitystring_wait_note3));
	}
	
	void onMessageBindStart(){
		mStepText.setText(R.string.account_activitystring_wait_step_bind);
	}
	
	void onMessageBindOk(){
		AccountConfigEx.DeleteExistAccountConfig(this);
		if (mLoginInfo.type() == LoginInfo.TYPE_AUTO_REGISTER) {
			String email = mLoginInfo.email();
			if (! email.contains("@")) {
				mLoginInfo.setEmail(mLoginInfo.email().concat("@163.com"));
			}
		}
		
		AccountConfigEx.DeleteExistAccountConfig(this);
		mLoginInfo.wriete2ConfigFile(this);
		onMessageStartBinded();
	}
	
	void onMessageBindError(){
		onNoteBindError();

	}
	
	void onMessageLoginStart(){
		mStepText.setText(R.string.account_activitystring_wait_step_login);
	}
	
	void onMessageLoginOk(){
		// onLoginEvent checks isFinishing() on the connection's thread, so a second login event
		// can pass that check while the first is being handled here; only the first goes on.
		if(isFinishing()){
			return;
		}
	
		// Records that this account came from auto-register before doLoginOk writes the config.
		if(mLoginInfo.type() == LoginInfo.TYPE_AUTO_REGISTER){
			mLoginInfo.setAutoRegister(LoginInfo.ACCOUNT_AUTO_REGISTER_YES);
		}
	
		doLoginOk();
	}
	
	void onMessageLoginError(){
		deleteIfNotExistAccount();
		onNoteLoginError();
	}

	void onMessageStart(){
		// Starts the note rotation, then dispatches on the request type: 0 signs in directly, 1
		// binds entered credentials, 2 auto-registers; other values leave the screen waiting.
		mHandler.customMessage(MSG_NOTE, true);
		switch (mLoginInfo.type()) {
		case 0:
			onMessageStartBinded();
			break;
			
		case 1:
			onMessageStartInput();
			break;
			
		case 2:
			onMessageStartCreate();
			break;
			
		default:
			break;
		}
	}
	
	void onMessageStartBinded(){		
		// Signing in needs a login account; without one the user goes back to the bind screen.
		if(TextUtils.isEmpty(mLoginInfo.getLoginAccount())){
			//连接重新注册
			onLoginErrorEx();
			return;
		}
		
		int interfaceType = 0;
		long bindAccountId;
		String phoneNumber = null;
		String email = mLoginInfo.email();
		
		
		phoneNumber = mLoginInfo.phoneNumber();
		
		if(TextUtils.isEmpty(mLoginInfo.email())){
			if(mLoginInfo.isEmaiInput()){
				email = mLoginInfo.getLoginAccount();
			}
			else{
				email = mLoginInfo.getLoginAccount() + "@163.com";
			}
		}

			
		// For non-email input with no phone number, the login account is taken as the phone
		// number.
		if(!mLoginInfo.isEmaiInput()){
			if(TextUtils.isEmpty(phoneNumber)){
				phoneNumber = mLoginInfo.getLoginAccount();	
			}
		}

		bindAccountId = queryAccountId(phoneNumber, email);
		if(DEBUG)
			RpmmsLog.i(TAG, "mAccountId  after query is:" + bindAccountId, 4369);
		
		// No matching row: one is inserted and mFlagStartLogin is set, so a failed login or
		// destroy deletes it; an existing row is never deleted.
		if(bindAccountId == -1){
			mFlagAccountExist = false;
			bindAccountId = insertAccountId(phoneNumber, email);	
			mFlagStartLogin = true;
		}
		else{
			mFlagAccountExist = true;
		}
		
		// Maps the network type to the interface type passed to signAccount: 1 gives 3, 2 gives 2,
		// anything else 0.
		if(mLoginInfo.netType() == 1){
			interfaceType = 3;
		}
		else if(mLoginInfo.netType() == 2){
			interfaceType = 2;
		}

		mLoginInfo.setAccountId(bindAccountId);//set in memory.
		// A false return fails at once; otherwise the result arrives later through onLoginEvent.
		boolean signok = mApp.signAccount(bindAccountId, mLoginInfo.getLoginAccount(), mLoginInfo.password(), interfaceType);
		if(!signok){
			mHandler.customMessage(MSG_STEP_LOGIN_ERROR, false);
		}
	}

	void onMessageStartCreate(){
		// Auto-register needs only the phone number and auth code; the create flag makes
		// BindThread send the register request.
		AccountInfo ai = new AccountInfo();
			
		ai.setNumber(mLoginInfo.phoneNumber());
		ai.setAuthCode(mLoginInfo.authCode());
		ai.setCreateFlag(true);

		boolean startok = startBindThread(ai);
		if(!startok) {
			mHandler.customMessage(MSG_STEP_BIND_ERROR, false);
		}
	}
	
	void onMessageStartInput(){
		// Binding sends the typed email and password with the phone number and auth code; the
		// create flag is false, so BindThread sends the bind request.
		AccountInfo ai = new AccountInfo();

		ai.setNumber(mLoginInfo.phoneNumber());
		ai.setAuthCode(mLoginInfo.authCode());

		ai.setEmail(mLoginInfo.email());
		ai.setPassword(mLoginInfo.password());
		ai.setCreateFlag(false);

		boolean startok = startBindThread(ai);
		if(!startok){
			mHandler.customMessage(MSG_STEP_BIND_ERROR, false);
		}
	}
	
	void removeUnHandlerMessage(){
		mHandler.removeMessages(MSG_NOTE);
		mHandler.removeMessages(MSG_STEP_BIND_ERROR);
		mHandler.removeMessages(MSG_STEP_BIND_OK);
		mHandler.removeMessages(MSG_STEP_BIND_START);
		mHandler.removeMessages(MSG_STEP_LOGIN_ERROR);
		mHandler.removeMessages(MSG_STEP_LOGIN_OK);
		mHandler.removeMessages(MSG_STEP_LOGIN_START);
		mHandler.removeMessages(MSG_STEP_START);
		mHandler.removeMessages(MSG_STEP_WAP);
		mHandler.removeMessages(MSG_ACCOUNT_RESTORE);
		mHandler.removeMessages(MSG_DIALOG_DISMISS);
		mHandler.removeMessages(MSG_ACCOUNT);		
	}
	
	/**
	 * Returns false only for a null AccountInfo; any previous bind thread is interrupted and
	 * replaced before the new one starts with the running flag set.
	 */
	boolean startBindThread(AccountInfo ai){
		if(ai == null){
			return false;
		}

		mHandler.customMessage(MSG_STEP_BIND_START, false);

		if(mBindThread != null){
			mBindThread.interrupt();
			mBindThread = null;
		}

		mBindThread = new BindThread(ai);
		mBindThreadRunning.set(true);
		mBindThread.start();

		return true;
	}
	
	void onNoteBindError(){
		String title = getString(R.string.account_bind_failure);
		// The error code is narrowed to int to look up a registration error message.
		if(mErrorCode != 0){
			title = AccountLoginNoteEx.getRegisterErrorString(this, (int)mErrorCode);
		}
		
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(getText(R.string.account_failure_tryagain))
		.setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//重新进去注册页面。
				onBindErrorEx();
			}
		}
		)
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}
	
	void onNoteLoginError(){
		String title = getString(R.string.account_login_failure);
		if(mErrorString != null){
			title = mErrorString;
		}
		
		// Not cancelable, so leaving this screen goes through the OK button and back to the bind
		// screen.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(getText(R.string.account_failure_tryagain))
		.setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//重新进去注册页面。
				onLoginErrorEx();
			}
		}
		)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false)
		.show();
	}
	
	void onBindErrorEx(){
		// Finishes every other framework activity, opens the bind screen and finishes this one.
		FrameworkActivityManager.getInstance().popAndFinishAllActivityExceptOne(this);
		startActivity(new Intent(this, LoginBindActivityEx.class));
		finish();
	}

	void doLoginOk(){
		// A true result means the bound email changed; the user is logged out, the stored config
		// is deleted, and the flow returns to the bind screen.
		boolean bcheckFailed = AndroidUtil.checkBoundEMailChange(this, mLoginInfo.getLoginAccount(), mLoginInfo.phoneNumber());
		if(bcheckFailed){
			RpmmsApp.getApplication(this).dismissUnReadMsgMonitor();
			
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.qtn_login_connection_status_error_boundchanged))
			.setMessage(getText(R.string.account_failure_tryagain))
			.setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						RpmmsApp.getApplication(LoginActivityEx.this).logoutAll();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					AccountConfigEx.DeleteExistAccountConfig(LoginActivityEx.this);
					//重新进去注册页面。
					onLoginErrorEx();
				}
			}
			)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(false)
			.show();
		}
		else{
			// Success path: marks the login, syncs the account row with the service, and clears
			// the other activities before opening the next screen.
			AccountConfigEx.SetAccountLoginStatus(this, true);

			updateAccount2DB();
			
			FrameworkActivityManager.getInstance().popAndFinishAllActivityExceptOne(this);
			
			// For an account already set up, the stored receive and send passwords are overwritten
			// when they differ from the one just used; otherwise a new email account is created
			// and setup options open.
			if(mLoginInfo.accountIsSetup(this)){
                                //更新一下帐号密码
				if(mLoginInfo.getAccountId() > 0){
					EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, mLoginInfo.getAccountId());
					if(account != null){
						account.mHostAuthRecv = EmailContent.HostAuth.restoreHostAuthWithId(this, account.mHostAuthKeyRecv);
						if(account.mHostAuthRecv != null && account.mHostAuthRecv.mPassword != null
								&& !account.mHostAuthRecv.mPassword.equals(mLoginInfo.password())){
							account.mHostAuthRecv.mPassword = mLoginInfo.password();
							ContentValues cv = new ContentValues();
							// The receive side writes only the password column, while the send
							// side writes all of its values.
							cv.put("password", account.mHostAuthRecv.mPassword);
							account.mHostAuthRecv.update(this, cv);
						}	
						account.mHostAuthSend = EmailContent.HostAuth.restoreHostAuthWithId(this, account.mHostAuthKeySend);
						if(account.mHostAuthSend != null && account.mHostAuthSend.mPassword != null
								&& !account.mHostAuthSend.mPassword.equals(mLoginInfo.password()) ){
							account.mHostAuthSend.mPassword = mLoginInfo.password();
							account.mHostAuthSend.update(this, account.mHostAuthSend.toContentValues());
						}
					}
				}
				
				MainInterface.actionHandleMainInterface(this);
			}
			else{
				EmailContent.Account account = AndroidUtil.createEMailAccount(this, 
						mLoginInfo.email(), mLoginInfo.password(), mLoginInfo.phoneNumber());

				AccountSetupOptions.actionOptions(this, account, true, false);
			}

			// The config is written after the next screen is started, then this activity finishes.
			mLoginInfo.wriete2ConfigFile(this);
			finish();
		}
	}
	
	/**
	 * Replaces the row's email and phone with the service's values, then collapses duplicate rows.
	 * With rows 5, 7 and 9 matching and 7 current, 5 is kept, 7 and 9 are deleted, and the
	 * connection and mLoginInfo move from 7 to 5.
	 */
	void updateAccount2DB(){
		boolean dealed = false;
		ContentValues cv = new ContentValues();
		String s = AccountConfigEx.getAccountEMailService(this);
		mLoginInfo.setEmail(s);
		mLoginInfo.setPhoneNumber(AccountConfigEx.getAccountNumberService(this));
		cv.put("emailAddress", s);
		cv.put("bindedPhonemailAddress", mLoginInfo.phoneNumber());
		Uri uri = ContentUris.withAppendedId(EmailContent.Account.CONTENT_URI, mLoginInfo.getAccountId());
		getContentResolver().update(uri, cv, null, null);

		//开始处理多个的逻辑。
		Cursor c = queryAccountByEmail(mLoginInfo.phoneNumber(), mLoginInfo.email());
		if(c != null && c.getCount() > 1){
			long tmpAccountId = -1;
			long accountId;
			if(DEBUG)
				RpmmsLog.i(TAG, "number of account after quert is:" + c.getCount(), 4369);

			// Positions before the first row, so the first moveToNext lands on row 0.
			c.moveToPosition(-1);
			// Captured before the id changes, because updateConnetionId needs both the new and old
			// ids.
			long oldAccountId = mLoginInfo.getAccountId();
			while(c.moveToNext()){
				accountId = c.getLong(c.getColumnIndex("_id"));
				if(accountId==mLoginInfo.getAccountId()){
					deleteAccountById(accountId);
					mFlagAccountExist = true;			
				}
				else if(dealed){
					deleteAccountById(accountId);
				}
				else{
					tmpAccountId = accountId;
					dealed = true;
				}

			}
			
			try{
				// Reaching here means more than one row matched, so another row besides the
				// current one is expected to be kept.
				if(tmpAccountId <= 0){
					Assert.assertTrue(false);
				}
				else if(mApp.getConnection() != null){
					mApp.getConnection().SetAccountId(tmpAccountId);
					mApp.updateConnetionId(tmpAccountId, oldAccountId);
					mLoginInfo.setAccountId(tmpAccountId);
				}
			}
			catch(RemoteException e){
				e.printStackTrace();
			}
		}
		
		if(c!=null){
			c.close();
		}
		
		AccountConfigEx.SetAccountEMail(this, s);
		// Set so onDestroy does not delete the row now in use.
		mFlagAccountExist = true;
	}
	
	//此处为激活弹出对话框
	void showAccountAdjustDialog(){
		// OK posts MSG_ACCOUNT_RESTORE to run the restore first, No continues straight to
		// afterRestoreAccount; a BadTokenException from a gone window is caught and printed.
		try{
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.account_activitystring_account))
			.setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					mHandler.customMessage(MSG_ACCOUNT_RESTORE, false);
				}
			}
			)
			.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					afterRestoreAccount();
				}
			}
			)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(false)
			.show();
		}
		catch(WindowManager.BadTokenException e){
			e.printStackTrace();
		}
	}
	
	void onMessageAccountRestore(){
		// Not cancelable; it stays up until RestoreThread posts MSG_DIALOG_DISMISS.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.account_activitystring_wait), "");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		//线程来设置
		new RestoreThread().start();
	}
	
	void onMessageDismiss(){	
		// Dismissing first, then continuing to afterRestoreAccount, resumes the normal flow after
		// the restore.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		
    	afterRestoreAccount();
	}
	
	@Override
	public void onLoginEvent(int event, int errorCode) {
		
		if(isFinishing()){
			return;
		}
		
		switch (event) {
		case 200:
		case 203:
		case 207:
		case 208:
			if(errorCode != 0){
				mErrorString = RpmmsErrorInfo.getErrorInfo(errorCode);
			}
			
			mHandler.customMessage(MSG_STEP_LOGIN_ERROR, false);
			break;

		case 206:
			// No break: after the assertion, 206 is handled like 202 and 209.
			Assert.assertTrue(mLoginInfo.netType() == 1);
		case 202:
		case 209:
			
			// A sign-in that did not go through onMessageStartBinded has no id yet, so it is read
			// from the connection.
			if(mLoginInfo.getAccountId() <= 0){
				if(mApp.getConnection() != null){
					try{
						mLoginInfo.setAccountId(mApp.getConnection().getAccountId());
					}
					catch(RemoteException e){
						e.printStackTrace();
					}
				}
				else{
					Assert.assertTrue(false);
				}
			}

			mApp.setAccountId(mLoginInfo.getAccountId());
			mHandler.customMessage(MSG_STEP_LOGIN_OK, false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * A login error leads to the same bind screen as a bind error.
	 */
	void onLoginErrorEx(){
		onBindErrorEx();
	}
	
	void onMessageWAP()
	{
		try{
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.account_activity_alertdialog_title))
			.setMessage(R.string.login_note_netwap)
			.setPositiveButton(getText(R.string.details_ok_btn_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					// Returns to the bind screen, then opens the system APN settings on top.
					onBindErrorEx();
					
					ComponentName componetName = new ComponentName(
							"com.android.settings", "com.android.settings.ApnSettings");
					Intent intent = new Intent();
					intent.setComponent(componetName);
					startActivity(intent);
				}
			}
			)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(false)
			.show();
		}
		catch(WindowManager.BadTokenException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a case-insensitive match on email, plus phone when one is given; the argument order
	 * follows the placeholders. With an empty phone the selection is just the email clause with
	 * one argument. A null email is passed as the text "null". The caller closes the cursor.
	 */
	Cursor queryAccountByEmail(String phone, String email){
		String s = "";
		String[] args;
		if(!TextUtils.isEmpty(phone)){
			s = "bindedPhonemailAddress = ?  collate nocase AND ";
			args = new String[] { phone, String.valueOf(email) };
		}
		else{
			args = new String[] { String.valueOf(email) };
		}
		
		s = s + "emailAddress=? collate nocase";
		if(DEBUG){
			RpmmsLog.i(TAG, "queryAccountByEmail select is:" + s, 4369);
		}
		String[] proj = new String[] { "_id" ,"emailAddress", "bindedPhonemailAddress"};
		Cursor c = getContentResolver().query(EmailContent.Account.CONTENT_URI, 
				proj, s, args, null);

		return c;
	}

	/**
	 * Returns the first matching row's id, or -1 for a null email, no cursor, no rows or a
	 * non-positive id.
	 */
	long queryAccountId(String phone, String email){
		if (email == null) {
			return -1;
		}
		
		long accountId = -1;
		Cursor cursor = queryAccountByEmail(phone, email);
		if(cursor == null){
			return accountId;
		}	

		if(cursor.getCount() <= 0){
			cursor.close();
			return accountId;
		}
		cursor.moveToFirst();
		accountId =cursor.getLong(cursor.getColumnIndex("_id"));
		cursor.close();
		if(accountId <= 0){
			accountId = -1;
		}

		return accountId;
	}

	void deleteAccountById(long id){
		Uri uri = ContentUris.withAppendedId(EmailContent.Account.CONTENT_URI,id);
		
		getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Stores the phone column only when non-empty and returns the new row's id, parsed from the
	 * URI the insert returns.
	 */
	long insertAccountId(String phone, String email){
		ContentValues cv = new ContentValues();
		cv.put("emailAddress", email);

		if(!TextUtils.isEmpty(phone)){
			cv.put("bindedPhonemailAddress", phone);
		}
		
		if(DEBUG){
			RpmmsLog.i(TAG, "insertAccountId cv to update is : " + cv.toString(), 4369);
		}
		
		Uri uri = getContentResolver().insert(EmailContent.Account.CONTENT_URI, cv);
	  
		return ContentUris.parseId(uri);
	}
	
}
