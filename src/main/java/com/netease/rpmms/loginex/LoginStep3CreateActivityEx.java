/*
 * Registration screen that checks an email, a password and its confirmation, then creates and
 * binds an account on a background thread. The worker thread and the UI thread share
 * mThreadRunning, mErrorCode and mLoginInfo. The worker posts its result to the UI thread through
 * CreateRegisterHandler only while mThreadRunning and its own mActive flag are both set.
 * Cancelling the progress dialog or starting a new request clears those flags, so a late result is
 * dropped. On success the new credentials are written to the account config, the other managed
 * activities are finished and the bind screen is opened.
 */
package com.netease.rpmms.loginex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.login.AccountInfo;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginStep3CreateActivityEx extends ActivityEx implements View.OnClickListener, TextWatcher {
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_PROCESS = 1;

	AutoCompleteTextView mEditEmail = null;
	EditText mEditPassword = null;
	EditText mEditPasswordCheck = null;

	private ArrayAdapter<String> mEmaiAdapter = null;
	/**
	 * Backing list for the email suggestions, rebuilt by onTextChanged on every edit of the email
	 * field.
	 */
	private ArrayList<String> mEmailDisplayList = new ArrayList<String>();

	View mBottomBar;

	Button mButtonRegister;
	Button mButtonBack;

	private LoginInfo mLoginInfo;

	private CreateRegisterHandler mHandler = new CreateRegisterHandler();

	/**
	 * Written by the worker thread before it posts MSG_ERROR, then read on the UI thread by
	 * onMessageError.
	 */
	private int mErrorCode = 0;

	CreateThread mCreateThread = null;
	/**
	 * Set just before a worker starts, and cleared by cancelling the dialog or by
	 * CreateThread.interrupt. A worker posts its result only while this is true.
	 */
	AtomicBoolean mThreadRunning = new AtomicBoolean();

	@Override
	public void afterTextChanged(Editable s) {
		showBottomBar();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		if (mEmaiAdapter != null) {
			mEmaiAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancelling the dialog only clears mThreadRunning. The request already in progress still runs
	 * to the end, but its result is then not posted.
	 */
	Dialog createProcessDialog() {
		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mThreadRunning.set(false);
			}
		});
		dialog.setTitle(R.string.login_step_process_register_title);
		dialog.setMessage(this.getText(R.string.login_step_process_register_message));

		return dialog;
	}

	/**
	 * Checks run in this order: email rules, then that the two passwords match, then password
	 * rules. The first failure shows a toast and returns before any thread starts. Result values
	 * not listed in a switch fall through to the next check.
	 */
	void onAccountRegister() {
		String email = mEditEmail.getText().toString();

		switch (AccountValidCheckEx.CheckAccountEMail(email)) {
		case ECheckAccountEMailTypeInvalidLetter:
			Toast.makeText(this, R.string.login_error_email_letter, Toast.LENGTH_LONG).show();
			return;
		case ECheckAccountEMailTypeLengthLowerMin:
		case ECheckAccountEMailTypeLengthUpperMax:
			Toast.makeText(this, R.string.login_error_email_length, Toast.LENGTH_LONG).show();
			return;
		case ECheckAccountEMailTypeInvalidStartLetter:
			Toast.makeText(this, R.string.login_error_email_start, Toast.LENGTH_LONG).show();
			return;
		case ECheckAccountEMailTypeInvalidFormat:
			Toast.makeText(this, R.string.login_error_email_length, Toast.LENGTH_LONG).show();
			return;
		case ECheckAccountEMailTypeInvalidDomain:
			Toast.makeText(this, R.string.login_note_text_email_domain, Toast.LENGTH_LONG).show();
			return;
		}

		String password = mEditPassword.getText().toString();
		String password_check = mEditPasswordCheck.getText().toString();
		// compareTo returns 0 only for identical strings, so "abc" and "abc " count as different
		// passwords.
		if (password.compareTo(password_check) != 0) {
			Toast.makeText(this, R.string.login_error_password_same, Toast.LENGTH_LONG).show();
			return;
		}

		switch (AccountValidCheckEx.CheckAccountPWD(password)) {
		case ECheckAccountPWDTypeInvalidLetter:
		case ECheckAccountPWDTypeLengthLowerMin:
		case ECheckAccountPWDTypeLengthUpperMax:
		case ECheckAccountPWDTypeFail:
			Toast.makeText(this, R.string.login_error_password_length, Toast.LENGTH_LONG).show();
			return;
		}

		if (startCreateThead() == false) {
			sendCustomMessage(mHandler.MSG_ERROR);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_step3create_id_back:
			finish();
			break;
		case R.id.login_step3create_id_register:
			onAccountRegister();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_step3_create);

		mEditEmail = (AutoCompleteTextView) findViewById(R.id.login_step3create_id_email);
		mEditEmail.addTextChangedListener(this);
		mEmaiAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_dropdown_item_1line,
				mEmailDisplayList);
		mEditEmail.setAdapter(mEmaiAdapter);
		mEditEmail.invalidate();

		// 注册
		mBottomBar = findViewById(R.id.login_step3create_id_bottombar);

		mButtonRegister = (Button) findViewById(R.id.login_step3create_id_register);
		mButtonRegister.setOnClickListener(this);

		mButtonBack = (Button) findViewById(R.id.login_step3create_id_back);
		mButtonBack.setOnClickListener(this);

		mEditPassword = (EditText) findViewById(R.id.login_step3create_id_password);
		mEditPasswordCheck = (EditText) findViewById(R.id.login_step3create_id_check_pw);

		TextWatcher passwordWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				showBottomBar();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		mEditPassword.addTextChangedListener(passwordWatcher);
		mEditPasswordCheck.addTextChangedListener(passwordWatcher);

		// finish() does not end onCreate, so showBottomBar below still runs when the extra is
		// missing.
		mLoginInfo = getIntent().getParcelableExtra(LoginInfo.INTENT_FLAG);
		if (mLoginInfo == null) {
			finish();
		}
		
		showBottomBar();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROCESS:
			dialog = createProcessDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	void onMessageError() {
		dismissDialog(DIALOG_PROCESS);
		AccountLoginNoteEx.noteRegsiterError(this, mErrorCode);
	}

	/**
	 * Uses the email and password that the worker copied into mLoginInfo just before it posted
	 * MSG_OK. The stored account config is deleted first and then rewritten from those values.
	 */
	void onMessageOk() {
		dismissDialog(DIALOG_PROCESS);

		LoginInfo loginInfo = mLoginInfo;

		AccountConfigEx.DeleteExistAccountConfig(this);

		AccountConfigEx.SetAccountNumber(this, loginInfo.phoneNumber());
		AccountConfigEx.SetAccountEMail(this, loginInfo.email());
		AccountConfigEx.SetAccountPassword(this, loginInfo.password());
		
		AccountConfigEx.SetAccountEMailService(this, loginInfo.email());
		AccountConfigEx.SetAccountNumberService(this, loginInfo.phoneNumber());

		// Every other managed activity is finished before the bind screen starts, so only that
		// screen remains after this one finishes.
		FrameworkActivityManager.getInstance().popAndFinishAllActivityExceptOne(this);

		Intent intent = new Intent(this, LoginBindActivityEx.class);
		startActivity(intent);

		finish();
	}

	void onMessageStart() {
		showDialog(DIALOG_PROCESS);
	}

	// 实现文本框输入邮箱地址后方自动填充补全的部分
	@Override
	public void onTextChanged(CharSequence s, int start, 
			int before, int count) {
		// With no "@", every domain is appended to the whole text. With an "@", the text is split
		// at the first one, e.g. "bob@x" gives prefix "bob" and text "x". Only domains containing
		// "x" are kept, each joined to "bob".
		mEmailDisplayList.clear();
		String str = s.toString();
		if(str.indexOf("@")==-1){

			for(String domain :AccountValidCheckEx.mDomain){
				mEmailDisplayList.add(str + domain);
			}
		}
		else if (str.indexOf(str.length()-1)==64){
			for(String domain :AccountValidCheckEx.mDomain){
				mEmailDisplayList.add(str + domain);
			}			
		}else{
			int pos =str.indexOf("@");
			String text = str.substring(pos+1);
			String prefix = str.substring(0, pos);
			for (String domain : AccountValidCheckEx.mDomain) {
				if (domain.indexOf(text) != -1) {
					mEmailDisplayList.add(prefix + domain);
				}
			}
		}
		// A new adapter is set on every change, using simple_list_item_1 rather than the dropdown
		// layout set in onCreate.
		mEmaiAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_1,
				mEmailDisplayList);
		mEditEmail.setAdapter(mEmaiAdapter);
		mEditEmail.invalidate();
	}

	void sendCustomMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	void showBottomBar() {
		// Covers watcher calls that arrive before onCreate has looked up the bar.
		if (mBottomBar == null)
			return;

		// The appear animation plays only on the first change from hidden to visible. Later calls
		// only update the button.
		if (mBottomBar.getVisibility() != View.VISIBLE) {
			mBottomBar.setVisibility(View.VISIBLE);
			mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
		}
		// Lengths are not trimmed, so a field holding only spaces still enables the button.
		if (mEditEmail.length() > 0
				&& mEditPassword.length() > 0
				&& mEditPasswordCheck.length() > 0) {
			mButtonRegister.setEnabled(true);
		} else {
			mButtonRegister.setEnabled(false);
		}
	}

	boolean startCreateThead() {
		// The handler runs on this same thread, so the dialog appears only after this method
		// returns.
		sendCustomMessage(mHandler.MSG_START);

		if (mCreateThread != null) {
			// The overridden interrupt clears the old thread's mActive, so its result is dropped.
			// mThreadRunning is set again below for the new thread.
			mCreateThread.interrupt();
			mCreateThread = null;
		}

		AccountInfo accountInfo =  new AccountInfo();
		
		accountInfo.setAuthCode(mLoginInfo.authCode());

		accountInfo.setNumber(mLoginInfo.phoneNumber());
		// The email is trimmed here, while onAccountRegister checked the untrimmed text. The
		// password is used exactly as typed.
		String email = mEditEmail.getText().toString().trim();
		String password = mEditPassword.getText().toString();
		accountInfo.setEmail(email);
		accountInfo.setPassword(password);

		mCreateThread = new CreateThread(accountInfo);
		// These are copied into mLoginInfo on success, and onMessageOk then stores them.
		mCreateThread.mEmail = email;
		mCreateThread.mPassword = password;
		mThreadRunning.set(true);
		mCreateThread.start();

		return true;
	}

	/**
	 * Created as a field, so it is tied to the looper of the thread that builds the activity,
	 * which is the main thread. handleMessage therefore runs there.
	 */
	private class CreateRegisterHandler extends Handler {
		public final int MSG_OK = 1;
		public final int MSG_ERROR = 3;
		public final int MSG_START = 2;

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_OK:
				onMessageOk();
				break;
			case MSG_START:
				onMessageStart();
				break;
			case MSG_ERROR:
				onMessageError();
				break;
			}
		}
	}

	class CreateThread extends Thread {
		AccountInfo mAccountInfo = null;
		String mEmail = null;
		String mPassword = null;
		final AtomicBoolean mActive = new AtomicBoolean(true);

		public CreateThread(AccountInfo accountInfo) {
			mAccountInfo = accountInfo;
		}

		/**
		 * Besides interrupting the thread, this marks it inactive and clears the shared flag, so
		 * neither result branch in run will post.
		 */
		public void interrupt() {
			super.interrupt();
			mActive.set(false);
			mThreadRunning.set(false);
		}

		@Override
		public void run() {
			// Blocking call. On failure its error code is read from mAccountInfo.
			boolean ret = Helpers.requestCreateAndBindAccount(mAccountInfo, LoginStep3CreateActivityEx.this);

			// mThreadRunning is cleared when the dialog is cancelled, and mActive is cleared when
			// this thread is replaced. Either one stops the post.
			if (mThreadRunning.get() && mActive.get()) {
				if (ret) {
					mLoginInfo.setEmail(mEmail);
					mLoginInfo.setPassword(mPassword);
					sendCustomMessage(mHandler.MSG_OK);
				} else {
					mErrorCode = mAccountInfo.getErrorCode();
					sendCustomMessage(mHandler.MSG_ERROR);
				}
			}

			// A replaced thread leaves the flag alone, because by then the flag belongs to the
			// thread that replaced it.
			if (mActive.get()) {
				mThreadRunning.set(false);
			}
		}
	};
}
