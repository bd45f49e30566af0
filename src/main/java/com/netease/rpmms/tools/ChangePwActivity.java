/*
 * Screen for changing the account password. Save checks the three fields locally, then
 * sendToServer asks the IM connection to change the password while a non-cancelable progress
 * dialog is shown. The reply arrives in MyConnectionListener.onHandle, which removes the dialog.
 * On success it stores the new password in the account config and posts MESSAGE_SET_STOREURI so
 * setStoreUri copies it into the mail host records; in every case it posts an alert through
 * myHandler. The listener is registered at creation or at the first send, and it is unregistered
 * in onDestroy.
 */
package com.netease.rpmms.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.SimpleAlertHandler;
import com.netease.rpmms.im.app.adapter.ConnectionListenerAdapter;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IConnectionListener;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

/**
 * <p>
 * 管理页面中的设置密码选择界面
 * 
 */

public class ChangePwActivity extends ActivityEx
{

	private SimpleAlertHandler mConnectHandler;
	private IConnectionListener mListener;
	/**
	 * This is the connection the listener was last registered on. It is compared by reference so
	 * that sendToServer registers only once per connection object.
	 */
	private IImConnection mRegisteredConn;
	private Button mButtonSave;
	private Button mButtonCancel;
	private EditText mPasswordOld, mPasswordNew, mPasswordConfirm;
	private TextView mUseraccountView;
	/**
	 * This is the only dialog id: onCreateDialog builds it, and it is removed when the reply
	 * arrives or when sending throws.
	 */
	private final int mDialogId = 101;
	private EmailContent.Account mAccount;
	private RpmmsApp mApp;
	final private int MESSAGE_TOAST_MESSAGE = 1;
	final private int MESSAGE_SET_STOREURI = 2;

	/**
	 * A Handler built without a looper uses the thread that creates it, so the listener's messages
	 * are handled on the activity's thread.
	 */
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
				case MESSAGE_TOAST_MESSAGE:
				{

					String str = (String) msg.obj;
					// An arg1 of 1 marks success, and pressing OK then closes the activity. Any
					// other value leaves the form open so the user can try again.
					final int which = msg.arg1;
					new AlertDialog.Builder(ChangePwActivity.this)
							.setTitle(
									getString(R.string.account_activity_alertdialog_title)
											.toString())
							.setMessage(str)
							.setPositiveButton(getText(R.string.details_ok_btn_text),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											if (1 == which)
												finish();
										}
									}).show();
				}
					break;
				case MESSAGE_SET_STOREURI:
					setStoreUri();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Despite its name, this shows an alert dialog through MESSAGE_TOAST_MESSAGE, not a toast.
	 * Null or empty text is replaced with a fixed fallback message.
	 */
	private void SyncToast(String str, int which)
	{

		Message msg = Message.obtain(myHandler, MESSAGE_TOAST_MESSAGE);
		if (str != null && str.length() > 0)
			msg.obj = str;
		else
			msg.obj = new String("未知原因");

		msg.arg1 = which;
		msg.sendToTarget();
	}

	private void sendToServer(String oldPass, String newPass)
	{
		IImConnection conn = null;
		try
		{
			conn = mApp.getConnection();
			if (conn != null)
			{
				// If the app's connection object has changed since creation, or there was none
				// then, the listener is registered on the current one before the request so the
				// reply is not missed.
				if (conn != mRegisteredConn)
				{
					conn.registerConnectionListener(mListener);
					mRegisteredConn = conn;
				}
				// The dialog is shown before the call so it covers the wait; onHandle removes it.
				showDialog(mDialogId);
				conn.changePassword(oldPass, newPass);
			}
			else
			{
				// Without a connection nothing is sent, and only this explanatory alert appears.
				new AlertDialog.Builder(this)
						.setTitle(
								getString(
										R.string.account_activity_alertdialog_title)
										.toString())
						.setMessage(R.string.change_no_connection)
						.setPositiveButton(getText(R.string.details_ok_btn_text),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}
								}).show();
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a RemoteException from the connection, removes the progress
			// dialog so the screen is not left blocked.
			removeDialog(mDialogId);
			e.printStackTrace();
		}
	}

	/**
	 * This runs both at creation and in onPrepareDialog, so a dialog shown again gets the same
	 * title, message and non-cancelable setting.
	 */
	private void setDialogInfo(ProgressDialog dialog)
	{
		dialog.setTitle(getString(R.string.account_activity_alertdialog_title)
				.toString());
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(getResources().getString(R.string.wait_for_change));

	}

	private final class MyConnectionListener extends
			ConnectionListenerAdapter
	{

		MyConnectionListener(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onHandle(IImConnection conn, int what, ImErrorInfo error)
				throws RemoteException
		{

			int isAlertSucess = 0;
			String strMessage = null;
			// The dialog is removed first, whatever the outcome.
			removeDialog(mDialogId);

			// 1001: password changed, 1002: change failed
			if (what == 1001)
			{
				isAlertSucess = 1;
				// On success the field's text goes to the account config, and the host record
				// update is posted to myHandler instead of running here.
				String password = mPasswordNew.getText().toString();
				AccountConfigEx.SetAccountPassword(ChangePwActivity.this,
						password);
				setUri();
				strMessage = getString(R.string.change_cuscess).toString();
			}
			else if (what == 1002)
			{
				RpmmsLog.log("ChangePwActivity:change pw error");
				// When error is null, or when what is neither 1001 nor 1002, strMessage stays null
				// and isAlertSucess stays 0. SyncToast then shows the fallback text and keeps the
				// form open.
				if (error != null)
				{
					String msg = error.getDescription();
					// Codes 205 and 202 replace the server description with local messages, while
					// other codes keep getDescription(). Either way the result is prefixed with
					// the change_error text.
					switch (error.getCode())
					{
						case 205:
							msg = getString(R.string.change_error_access);

							break;
						case 202:
							msg = getString(R.string.change_error_password);
							break;
						default:
							break;
					}
					strMessage = getString(R.string.change_error).toString()
							+ msg;
				}
			}

			// The alert is posted to myHandler so the dialog is built on the handler's thread.
			SyncToast(strMessage, isAlertSucess);

			super.onHandle(conn, what, error);
		}

	}

	private void setSkin()
	{
		ScrollView view = (ScrollView) findViewById(R.id.changepw);
		// The background comes from getSkinDrawable, so it follows the current skin.
		view.setBackgroundDrawable(getSkinDrawable(R.drawable.background));
	}

	/**
	 * The receive record is reloaded from the database before comparing. Both records are written
	 * only when the stored receive password differs from the new one. The send record is
	 * updated only if it already has a password.
	 */
	private void setStoreUri()
	{
		if (mAccount != null)
		{
			mAccount.mHostAuthRecv = EmailContent.HostAuth
					.restoreHostAuthWithId(this, mAccount.mHostAuthKeyRecv);
			// for receive host
			if (mAccount.mHostAuthRecv != null
					&& mAccount.mHostAuthRecv.mPassword != null)
			{
				// This runs on myHandler and reads the new-password field at that time.
				String pw = mPasswordNew.getText().toString();
				if (!mAccount.mHostAuthRecv.mPassword.equals(pw))
				{
					mAccount.mHostAuthRecv.mPassword = pw;
					mAccount.mHostAuthRecv.update(this,
							mAccount.mHostAuthRecv.toContentValues());
					// The send record is also reloaded from the database before it is written.
					mAccount.mHostAuthSend = EmailContent.HostAuth
							.restoreHostAuthWithId(this,
									mAccount.mHostAuthKeySend);
					if (mAccount.mHostAuthSend != null
							&& mAccount.mHostAuthSend.mPassword != null)
					{
						mAccount.mHostAuthSend.mPassword = pw;
						mAccount.mHostAuthSend.update(
								this,
								mAccount.mHostAuthSend
										.toContentValues());
					}
				}
				else
				{
					RpmmsLog.i(
							"RPMMS",
							"changepw update account same password ",
							4369);
				}
			}
		}
	}

	private void setUri()
	{
		// The update is posted instead of called directly, so setStoreUri runs later on
		// myHandler's thread.
		Message msg = Message.obtain(myHandler,
				MESSAGE_SET_STOREURI);
		msg.sendToTarget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_password);

		mUseraccountView = (TextView) findViewById(R.id.account_mailadd);

		mButtonSave = (Button) findViewById(R.id.btnSave);
		mButtonCancel = (Button) findViewById(R.id.btnCancel);

		mPasswordOld = ((EditText) findViewById(R.id.old_password));
		mPasswordNew = ((EditText) findViewById(R.id.new_password));
		mPasswordConfirm = ((EditText) findViewById(R.id.new_password_confirm));

		mApp = RpmmsApp.getApplication(this);

		mAccount = EmailContent.Account.restoreAccountWithId(this,
				mApp.getAccountId());
		// If no stored account matches the app's account id, the screen closes before the buttons
		// or listener are set up.
		if (mAccount == null)
		{
			finish();
			return;
		}
		mConnectHandler = new SimpleAlertHandler(this);
		mListener = new MyConnectionListener(mConnectHandler);
		String account = AccountConfigEx.getAccountEMail(this);
		mUseraccountView.setText(account);
		mButtonSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Check the validity of the form
				String str = "";
				String oldpw = mPasswordOld.getText().toString();
				String newpw = mPasswordNew.getText().toString();
				String newpwc = mPasswordConfirm.getText().toString();
				// The checks run in order and only the first failure is reported. For example, an
				// empty old password with mismatched new ones shows only the input_old_pw message.
				if (oldpw == null || oldpw != null && oldpw.length() == 0)
				{
					str = getString(R.string.input_old_pw).toString();
				}
				else if (newpw == null || newpw != null && newpw.length() == 0)
				{
					str = getString(R.string.input_new_pw).toString();
				}
				else if (newpwc == null || newpwc != null && newpwc.length() == 0)
				{
					str = getString(R.string.input_new_confirm).toString();
				}
				else if (!newpw.equals(newpwc))
				{
					str = getString(R.string.new_inconformity_with_confirm)
							.toString();
				}
				else
				{
					// The return skips the validation alert below.
					sendToServer(oldpw, newpw);
					return;
				}
				new AlertDialog.Builder(ChangePwActivity.this)
						.setTitle(
								getString(
										R.string.account_activity_alertdialog_title)
										.toString())
						.setMessage(str)
						.setPositiveButton(getText(R.string.details_ok_btn_text),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}
								}).show();
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// Registered here, or when sending if there is no connection at creation, and removed in
		// onDestroy.
		try
		{
			// Failures here are only printed; sendToServer registers again whenever
			// mRegisteredConn differs from the current connection.
			IImConnection conn = mApp.getConnection();
			if (conn != null)
			{
				conn.registerConnectionListener(mListener);
				mRegisteredConn = conn;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Every id gets this progress dialog, and only mDialogId is requested in this class.
		ProgressDialog progressDialog = new ProgressDialog(this);
		setDialogInfo(progressDialog);
		return progressDialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// This unregisters from the connection current at destroy time, which may not be the
			// same object as mRegisteredConn.
			IImConnection conn = mApp.getConnection();
			if (conn != null)
				conn.unregisterConnectionListener(mListener);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		setDialogInfo((ProgressDialog) dialog);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSkinChanged()
	{
		// Reapplies the skinned background through setSkin.
		setSkin();
	}
}
