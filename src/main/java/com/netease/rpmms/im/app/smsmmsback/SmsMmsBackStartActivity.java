/*
 * Asks the user whether to back up SMS/MMS for a session id passed in by another component, then
 * runs that backup through the remote IRpmmsXmsManager and shows its progress. onCreate gets the
 * manager from the app's connection, registers a listener and shows a yes/no dialog. Yes starts
 * the backup and keeps its task id; no or dismissal rejects the session. Listener callbacks arrive
 * on a binder thread, so they post Messages to mHandler, which updates the progress dialog, or
 * shows a toast, dismisses the dialog and finishes.
 */
package com.netease.rpmms.im.app.smsmmsback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.MyProgressDialog;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsXmsListener;
import com.netease.rpmms.im.service.aidl.IRpmmsXmsManager;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

public class SmsMmsBackStartActivity extends ActivityEx {

	/**
	 * Remote backup service; if the connection yields none, onCreate finishes at once.
	 */
	private IRpmmsXmsManager mRpmmsXmsManager;

	/**
	 * Session id taken from the "sessionId" extra and passed to the backup and reject calls.
	 */
	private String mSessionId;

	/**
	 * Static, so it is shared by every instance. While it is true, a later launch rejects its
	 * session and finishes instead of asking again. onDestroy of the instance that set it clears it.
	 */
	private static boolean mIsTaskRun = false;

	/**
	 * Created only in mClickYes; it is first shown from mHandler, when a progress message brings a
	 * new maximum.
	 */
	private MyProgressDialog mProgressDlg;
	
	/**
	 * Task id returned by doBackUpXms; stays -1 until the backup starts and is what cancel sends
	 * back.
	 */
	private int  mTaskId = -1;

	/**
	 * True only on the instance that set mIsTaskRun, so only that instance clears it in onDestroy.
	 */
	private boolean mOwnsTaskRun = false;


	/**
	 * NEW_TASK lets a non-activity context, such as a service, start this activity.
	 */
	public static void StartSmsMmsBackActivity(Context ctx, String sessionId) {
		Intent intent = new Intent(ctx, SmsMmsBackStartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle mBundle = new Bundle();
		mBundle.putString("sessionId", sessionId);
		intent.putExtras(mBundle);
		ctx.startActivity(intent);
	}

	/**
	 * Yes builds the progress dialog without showing it, then asks the service to start the
	 * backup.
	 */
	private DialogInterface.OnClickListener mClickYes = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			mProgressDlg = new MyProgressDialog(SmsMmsBackStartActivity.this);
			mProgressDlg.setTitle(R.string.sms_mms_backup_summary);
			mProgressDlg.setMessage(getResources().getString(
					R.string.sms_mms_backup_going));
			mProgressDlg.setCancelable(false);
			mProgressDlg.setIndeterminate(false);
			// Starting at max 0 means the first progress message with a nonzero max counts as a
			// change and shows the dialog.
			mProgressDlg.setMax(0);
			mProgressDlg.setProgress(0);
			mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean eat = false;
					// Back and Search are swallowed on key down; on other actions Back acts like
					// the cancel button and Search is swallowed, so neither key closes the dialog
					// directly.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_SEARCH:
							eat = true;
							break;
						}
					} else {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mClickCancle.onClick(null, 0);
							eat = true;
						} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							eat = true;
						}
					}
					return eat;
				}
			});
			mProgressDlg.setButton3(getResources().getString(
					android.R.string.cancel), mClickCancle);
			try {
				// If this remote call throws, mTaskId stays -1 and a later cancel sends -1.
				mTaskId = mRpmmsXmsManager.doBackUpXms(mSessionId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * No tells the service the session is rejected and closes the activity.
	 */
	private DialogInterface.OnClickListener mClickNo = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			try {
				mRpmmsXmsManager.doRejectBackupXms(mSessionId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			finish();
		}
	};
	
	/**
	 * Cancel only changes the text and asks the service to cancel mTaskId; the dialog stays up
	 * until the service reports cancel, success or error.
	 */
	private DialogInterface.OnClickListener mClickCancle = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			mProgressDlg.setMessage(getResources().getString(
					R.string.account_setup_check_settings_canceling_msg));
			try {
				mRpmmsXmsManager.doCancelBackUpTransaction(mTaskId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private void createQuestionDialog() {

		// A dismissal by Back goes through the cancel listener to mClickNo, so every way out of
		// the question either starts or rejects the session.
		new AlertDialog.Builder(this).setTitle(R.string.sms_mms_backup_summary)
				.setMessage(R.string.sms_mms_backup_question).setIcon(
						android.R.drawable.ic_dialog_alert).setPositiveButton(
						android.R.string.yes, mClickYes).setNegativeButton(
						android.R.string.no, mClickNo).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						mClickNo.onClick(null, 0);
					}

				}).show();
	}

	/**
	 * Each callback only posts a message, so UI work runs on mHandler's thread; keys other than
	 * the three backup codes are ignored.
	 */
	IRpmmsXmsListener mIListener = new IRpmmsXmsListener.Stub() {

		@Override
		public void onError(ImErrorInfo error) throws RemoteException {
			messageError(error.getDescription());
			RpmmsLog.e(SmsMmsBackStartActivity.class.getSimpleName(),
					error.getDescription() + "--" + error.getCode(), 4369);
		}

		@Override
		public void onMessage(int key, ImMessageInfo message)
				throws RemoteException {
			if (ImMessageInfo.CODE_XMS_BACKUPING == key) {
				messageProcess(message.getDescription());
			}
			if (ImMessageInfo.CODE_XMS_BACKUP_CANCEL == key) {
				messageCancle();
			}
			if (ImMessageInfo.CODE_XMS_BACKUP_SUCCEED == key) {
				messageSuccess();
			}
		}

	};

	private final int MESSAGE_SUCCESS = 100;

	private final int MESSAGE_PROCESS = 101;

	private final int MESSAGE_CANCLE = 102;

	private final int MESSAGE_ERROR = 103;

	/**
	 * Built during construction, so it runs on the main thread where dialogs and toasts must be
	 * touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MESSAGE_SUCCESS:
				Toast.makeText(SmsMmsBackStartActivity.this,
						R.string.sms_mms_backup_success, Toast.LENGTH_LONG)
						.show();
				break;

			case MESSAGE_PROCESS:
				
				int progress = 0;
				int max = 0;
				long flow = 0;

				// description format: "progress/max[/flow]"
				String description = (String) msg.obj;
				
				// For example "30/120/2048" gives progress 30, max 120 and flow 2048; a null or
				// one-part description leaves all three at 0.
				if(description != null){
					String[] temp = description.split("/");
					if(temp != null && temp.length >= 2 ){
						progress = Integer.parseInt(temp[0]);
						max = Integer.parseInt(temp[1]);
						
						if(temp.length > 2 ){
							flow = Long.parseLong(temp[2]);	
						}
					}
				}
				
				// For example, the first "0/120" changes max from 0 to 120 and shows the dialog;
				// later messages with the same max only move the bar.
				if (mProgressDlg.getMax() != max) {
					mProgressDlg.setMax(max);
					
					if(!mProgressDlg.isShowing()){
						mProgressDlg.show();
					}
				}
				mProgressDlg.setProgress(progress);

				// A flow of 0 or no third part clears the extra line.
				if(flow > 0){
					mProgressDlg.setOther(flow2String(flow));
				}else{
					mProgressDlg.setOther(null);
				}
				break;

			case MESSAGE_CANCLE:
				Toast.makeText(SmsMmsBackStartActivity.this,
						R.string.user_cancled, Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_ERROR:
				Toast.makeText(SmsMmsBackStartActivity.this,
						R.string.sms_mms_backup_fail, Toast.LENGTH_LONG).show();

			}
			// Every result other than progress ends the screen, whichever toast was shown.
			if (msg.what != MESSAGE_PROCESS) {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
				}
				finish();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Appends a size to the upload label: below 1024 as bytes, below 1024*1024 as KB, else MB,
	 * with two decimals made by scaling by 100 and putting a dot before the last two digits. E.g.
	 * 1536 gives 153600/1024 = 150, so "1.50 KB"; 3145728 gives 300, so "3.00 MB". Extra digits
	 * are dropped, not rounded.
	 */
	private String flow2String(long flow) {

		String str = getResources().getString(R.string.xms_back_upload);

		StringBuilder sb = new StringBuilder(str);

		long B = flow;
		long K = flow / 1024;
		long M = flow / (1024 * 1024);

		if (K < 1) {
			sb.append(B).append(" Byte");
		} else if (M < 1) {
			String sK = Long.toString(flow * 100 / 1024);
			sb.append(sK.substring(0, sK.length() - 2)).append(".").append(
					sK.substring(sK.length() - 2)).append(" KB");
		} else {
			String sM = Long.toString(flow * 100 / (1024 * 1024));
			sb.append(sM.substring(0, sM.length() - 2)).append(".").append(
					sM.substring(sM.length() - 2)).append(" MB");
		}

		return sb.toString();
	}

	/**
	 * Posts to mHandler so the toast and finish happen on its thread rather than the binder
	 * thread.
	 */
	private void messageSuccess() {
		Message.obtain(mHandler, MESSAGE_SUCCESS).sendToTarget();
	}

	private void messageProcess(String description) {
		Message msg = Message.obtain(mHandler, MESSAGE_PROCESS);
		msg.obj = description;
		msg.sendToTarget();
	}

	private void messageCancle() {
		Message.obtain(mHandler, MESSAGE_CANCLE).sendToTarget();
	}

	private void messageError(String errorInfo) {
		Message msg = Message.obtain(mHandler, MESSAGE_ERROR);
		msg.obj = errorInfo;
		msg.sendToTarget();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSessionId = getIntent().getExtras().getString("sessionId");
		RpmmsApp mApp = RpmmsApp.getApplication(this);
		IImConnection mImConnection = mApp.getConnection();
		if (mImConnection != null) {
			try {
				mRpmmsXmsManager = mImConnection.getRpmmsXmsManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Without a manager nothing can be asked or rejected, so the activity closes.
			if (mRpmmsXmsManager == null) {
				finish();
				return;
			}
			// Asks only when the backup setting is on, a session id came in and no other instance
			// is asking; the listener is registered before the dialog so progress from the started
			// backup reaches mHandler.
			if (SettingActivity.getSmsMmsBackupSetting(this)
					&& (mSessionId != null) && !mIsTaskRun) {
				try {
					mRpmmsXmsManager.registerListener(mIListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				createQuestionDialog();
				mIsTaskRun = true;
				mOwnsTaskRun = true;
			} else {

				// Even when not asking, a received session is explicitly rejected so the service
				// is not left waiting.
				if (mSessionId != null) {
					try {
						mRpmmsXmsManager.doRejectBackupXms(mSessionId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		} else {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		if (mRpmmsXmsManager != null) {
			try {
				// Stops the service calling into this activity after it is gone.
				mRpmmsXmsManager.unregisterListener(mIListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mOwnsTaskRun) {
			mIsTaskRun = false;
		}
		super.onDestroy();
	}

}
