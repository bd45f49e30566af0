/*
 * Shows the details of an update passed in the starting intent's extras and, on confirmation,
 * downloads the package into the download folder and hands it to the system package installer.
 * onCreate reads the extras and builds the info text. The confirm button runs onUpdate, whose
 * checkExist either schedules an install of an existing file with a matching MD5 or calls
 * update(), which resumes any partial file in DownloadThread. The worker posts integer codes to
 * mHandler, which shows dialogs, progress and the install on the UI thread. Many codes are string
 * resource ids that double as dialog ids.
 */
package com.netease.rpmms.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.email.mail.transport.FlowGuageException;
import com.netease.rpmms.email.mail.transport.MailBufferedInputStream;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.utils.pinyin.Util;
import com.netease.rpmms16.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class UpdateConfirm extends ActivityEx implements View.OnClickListener{

	private static String TAG = "UpdateConfirm";
	private static boolean DEBUG_LOG = false;
	private ProgressDialog downloadProgress;
	
	private Button btnNo;
	private Button btnOk;
	
	private final static int START_INSTALL = 0x0;
	/**
	 * 0xFFFFFFFF is the int value -1; the handler treats it as the signal to run update().
	 */
	private final static int TO_DOWNLOAD_NEW_PACKAGE = 0xFFFFFFFF;
	private static final int SHOW_DOWNLOAD_DIALOG = 0x1;
	private static final int DOWNLOAD_PROGRESS_UPDATE = 0x2;
	private static final int DISMISS_DOWNLOAD_DIALOG = 0x3;
	private static final int DOWNLOAD_CANCEL = 0x4;
	
	private Bundle extras;	// bundle data passed by UpdateService
	private String packagePath;	// full path of package file
	private Thread mDownloadThread;
	/**
	 * Set when a download begins and cleared on cancel. onUpdate ignores taps while it is true,
	 * and the progress dialog's back key cancels only while it is true.
	 */
	private boolean isStartUpdate = false;
	
	/**
	 * Runs on the UI thread from the dialog's negative button or a DOWNLOAD_CANCEL message, and
	 * re-enables the "no" button so the user can leave. It needs mDownloadThread to have been
	 * created by downloadNewPacakge.
	 */
	private void cancelDownload() {
		cancelDownloadThread();
		isStartUpdate = false;
		btnNo.setEnabled(true);
	}
	
	private void cancelDownloadThread() {
		// DownloadThread.interrupt also sets its own flag, which saveData checks between reads.
		mDownloadThread.interrupt();
	}

	private void checkExist(){
		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "checkExist: packagePath == " + packagePath, 4369);
		}

		// Posted to mHandler so that the MD5 check and its outcome run on the UI thread. The
		// result comes back either as the "already exists" string id, which schedules an install,
		// or as TO_DOWNLOAD_NEW_PACKAGE.
		mHandler.post(new Runnable() {
			public void run() {
				String md5;

				md5 = extras.getString("md5");
				if (fileExist(packagePath, md5)) {
					if (DEBUG_LOG) {
						RpmmsLog.i(TAG, "new package already exists and has correct md5 value, no need to download again.",
								256);
					}
					mHandler.sendEmptyMessage(R.string.package_already_exist_install_directly);		
				} else {				
					mHandler.sendEmptyMessage(TO_DOWNLOAD_NEW_PACKAGE);	
				}
			}
		});			
	}
	
	/**
	 * Every error dialog uses this builder: it has a single button that closes the whole activity,
	 * so any error ends the update flow.
	 */
	private Dialog createAlertDialog(int msgId) {
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		alertDlgBuilder
				.setMessage(this.getResources().getText(msgId))
				.setPositiveButton(
						this.getResources().getText(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								UpdateConfirm.this.finish();
							}
						});

		return alertDlgBuilder.create();						
	}
	
	private void deleteOldPackage() {
		if (!TextUtils.isEmpty(packagePath)) {
			File file = new File(packagePath);
			file.delete();
		}
	}
	
	/**
	 * Each call starts a new worker and replaces mDownloadThread, so cancelDownload interrupts the
	 * latest one.
	 */
	private void downloadNewPacakge(String location, String fileDir, String md5, 
			long oldFileSize, long size){
		mDownloadThread = new DownloadThread(location, fileDir, md5, oldFileSize, size);
		mDownloadThread.start();
	}
		
   	private boolean enoughExternalStorage(long fileSize){
    	File pathFile = new File(Environment.getExternalStorageDirectory().getPath());
    	StatFs hStatFs = new StatFs(pathFile.getPath());
    	long blockSize = hStatFs.getBlockSize();
    	// Eight blocks are subtracted from the available count before converting to bytes. For
    	// example, 1000 free blocks of 4096 bytes gives 992 × 4096 = 4,063,232 bytes, and the file
    	// fits only if it is strictly smaller than that.
    	long freeSpace = (hStatFs.getAvailableBlocks()-8)*blockSize;
    	
    	return freeSpace > fileSize;
	}
   	
	/**
	 * Returns true only if the file opens and its MD5, computed by Helpers and normalized, equals
	 * md5 as a string. A missing file, an empty path or a null md5 gives false. It is also used
	 * after a download to verify the result.
	 */
	private boolean fileExist(String fileDir, String md5){
		if (TextUtils.isEmpty(fileDir) || (null == md5)) {
			return false;
		}
		
		File pkgFile = new File(fileDir);
		FileInputStream is;
		try {
			// try to open the file
			is = new FileInputStream(pkgFile);
		} catch (FileNotFoundException e) {			
			RpmmsLog.i(TAG, "file not exist at " + fileDir, 256);
			return false;
		}
				
		// file exists
		boolean isMd5Correct = false;
		
		// Calculate the downloaded package md5 value
		String digestStr = Helpers.getMD5(is);
		// Because the digest is normalized with getTrimed0Md5 before comparing, the expected md5
		// must be in the same normalized form.
		digestStr = Helpers.getTrimed0Md5(digestStr);

		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "computed-md5==" + digestStr, 1);
		}

		if (digestStr.equals(md5)) {
			isMd5Correct = true;
		}
				
		try {
			is.close();
		} catch (IOException e) {
			RpmmsLog.w(TAG, "failed to close file input stream of file " + fileDir, 256);
			e.printStackTrace();
		}
		return isMd5Correct;
	}
	
	/**
	 * If any of the five keys is missing, this shows a toast and calls finish(). It returns early
	 * only when extras itself is null, so the rest still runs with whatever keys exist.
	 */
	private void getData() {
		Intent intent = getIntent();
		extras = intent.getExtras();
		Toast toast = null;
		if (null == extras 
				|| !extras.containsKey("location")
				|| !extras.containsKey("size")
				|| !extras.containsKey("name")
				|| !extras.containsKey("md5")
				|| !extras.containsKey("version")) {
			toast = Toast.makeText(this, 
					R.string.unable_to_fetch_new_package,
					Toast.LENGTH_LONG);
			toast.show();
			finish();
			if (null == extras) {
				return;
			}
		}
		
		String pkgName = extras.getString("name");
		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "getData: pkgName == " + pkgName, 4369);
		}
		
		File storagePath = SettingActivity.getRpmmsStoragePath();
		if (null == storagePath) {
			showDialog(R.string.no_sd_card_update_failed);
		} else {
			// The file name comes from the "name" extra; it is joined to the download folder and
			// checked against that folder below.
			packagePath = storagePath.getPath() + "/download/" + pkgName;
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "packagePath==" + packagePath, 4369);
			}
			
			// matches must cover the whole string, so ".apk" is appended unless the path already
			// ends with it; for example, "rpmms_2" becomes "rpmms_2.apk".
			if (!packagePath.matches(".*\\.apk")) {
				packagePath += ".apk";
			}	
			
			// Rejects names that resolve outside the download folder, such as ones containing
			// "../". packagePath is nulled so that startInstall refuses the install and update
			// throws.
			if (!isInsideFolder(new File(storagePath, "download"), packagePath)) {
				RpmmsLog.e(TAG, "package name does not denote a file in the download folder: " + pkgName, 256);
				packagePath = null;
				Toast.makeText(this, 
						R.string.unable_to_fetch_new_package,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, String filePath) {
		try {
			// The trailing separator means only real children pass: "/x/download2/a.apk" does not
			// start with "/x/download/". An IOException while resolving counts as outside.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void initControls() {
		btnNo = (Button) findViewById(R.id.update_confirm_no);
		btnNo.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.update_confirm_yes);
		btnOk.setOnClickListener(this);
	}
	
	private void onProgressChanged(int countProgress) {
		// arg1 carries the percentage and arg2 is unused. This is called from the worker thread,
		// so the value reaches the dialog through handleMessage.
		Message msg = mHandler.obtainMessage(DOWNLOAD_PROGRESS_UPDATE, countProgress, -1);
		mHandler.sendMessage(msg);
		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "send message to handler to update download dialog, count == " + countProgress, 
					4369);
		}
	}
	
	/**
	 * Checks run in order. A running update is ignored. A missing mounted external storage or a
	 * missing network each shows an error dialog. Only when both pass is the "no" button disabled
	 * and the existence check started.
	 */
	private void onUpdate(){
		if (isStartUpdate) {
			return;
			
		} else {
			// check whether there is available sd card
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showDialog(R.string.no_sd_card_update_failed);

			} else if (!Helpers.isNetworkAvailable(this)) {
				// net not available			
				showDialog(R.string.net_disconnected_retry_later);

			} else {
				if (null != btnNo) {
					btnNo.setEnabled(false);
				}
				isStartUpdate = true;
				checkExist();
			}
		}
	}
	
	private void reportNewPackageDownload() {
		// Strips everything after the first space, so "1.6.2 beta" is reported as "1.6.2". A
		// version with no space, or one starting with a space, is sent unchanged.
		String fullVersion = extras.getString("version");
		String version = fullVersion;
		if (!TextUtils.isEmpty(fullVersion)) {
			int pos = fullVersion.indexOf(" ");
			if (pos > 0) {
				version = fullVersion.substring(0, pos);
			}
		}		
		Helpers.reportNewUpdate(version, null, this);		
	}
	
	private void setProgressDialogMessage(int msgId) {
		if (null != downloadProgress) {
			downloadProgress.setMessage((CharSequence)getResources().getText(msgId));
		}
	}
	
	/**
	 * Builds the text as version, then size, then the optional function, bugfix and others lists.
	 * Each list section is added only when its list is non-empty.
	 */
	private void setUpdateInfo(){
		
		if(extras != null){
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("\n");
			stringBuilder.append(this.getText(R.string.update_confirm_info_title));
			stringBuilder.append("\n\n");
			stringBuilder.append(this.getText(R.string.version_number));
			stringBuilder.append("\n" + extras.getString("version"));
			stringBuilder.append("\n\n");
			stringBuilder.append(this.getText(R.string.size));
			// The "size" extra is a string of bytes, and Long.valueOf throws NumberFormatException
			// if it is not numeric.
			stringBuilder.append("  " + (Util.getFileSizeString(Long.valueOf(extras.getString("size")))));
			
			if(extras.containsKey("function")){

				ArrayList<String> functions = extras.getStringArrayList("function");
				if(functions != null && functions.size() > 0){
					stringBuilder.append("\n\n");
					stringBuilder.append(this.getText(R.string.function));
					for(String string : functions){
						stringBuilder.append("\n" + string);					
					}
				}
			}	
			
			if(extras.containsKey("bugfix")){

				ArrayList<String> functions = extras.getStringArrayList("bugfix");
				if(functions != null && functions.size() > 0){
					stringBuilder.append("\n\n");
					stringBuilder.append(this.getText(R.string.bug_fix));
					for(String string : functions){
						stringBuilder.append("\n" + string);					
					}
				}
			}	
						
			if(extras.containsKey("others")){

				ArrayList<String> functions = extras.getStringArrayList("others");
				if(functions != null && functions.size() > 0){
					stringBuilder.append("\n\n");
					stringBuilder.append(this.getText(R.string.others));
					for(String string : functions){
						stringBuilder.append("\n" + string);					
					}
				}
			}				
			
			TextView textView  = (TextView) findViewById(R.id.update_confirm_info);
			textView.setText(stringBuilder.toString());
		}		
	}
	
	private void startInstall() {		
		if (null == packagePath) {
			Toast toast = Toast.makeText(this,
					R.string.no_new_package_in_sd_card_install_cancel,
					Toast.LENGTH_LONG);
			toast.show();
			finish();
			return;
		}

		File packageFile = new File(packagePath);
		if (!packageFile.exists()) {
			Toast toast = Toast.makeText(this,
					R.string.no_new_package_in_sd_card_install_cancel,
					Toast.LENGTH_LONG);
			toast.show();
			finish();
			return;
		}

		Uri packageURI = Uri.parse("file://" + packagePath);
		Intent intent = new Intent(Intent.ACTION_VIEW, packageURI);
		intent.setDataAndType(packageURI,
				"application/vnd.android.package-archive");
		intent.setClassName("com.android.packageinstaller",
				"com.android.packageinstaller.PackageInstallerActivity");
		
		startActivity(intent);
		finish();				
	}
	
	/**
	 * Runs on the UI thread via TO_DOWNLOAD_NEW_PACKAGE after checkExist found no valid file, so
	 * getData must already have set packagePath.
	 */
	private void update() {		
		String location = extras.getString("location");
		String size = extras.getString("size");
		long packageSize = 0;	//	total size of new package
		long localFileSize = 0;	//	size of downloaded part of new package
		
		if (TextUtils.isEmpty(packagePath)) {
			throw new RuntimeException("packagePath is null or empty when calling onUpdate()!");
		}

		File pkgFile = new File(packagePath);
		// If local cache reaches or exceeds packet size, delete it and download from 0.
		if (pkgFile.length() >= Long.valueOf(size)) {
			localFileSize = 0;
			pkgFile.delete();
		} else {
			// A shorter file is resumed. For example, with size 5,000,000 and 2,000,000 bytes on
			// disk, the download starts at offset 2,000,000 and needs free room for the other
			// 3,000,000 bytes.
			if (!enoughExternalStorage(Long.valueOf(size) - pkgFile.length())) {
				showDialog(R.string.sd_card_not_enough_space);
				return;
			}
			localFileSize = pkgFile.length();
		}
		 
		packageSize = Long.valueOf(size);
		if (DEBUG_LOG) {
			RpmmsLog.i(TAG, "be about to update. Size of package to download is: " + size + ", old packet size is: " 
					+ localFileSize, 256);
		}
		// localFileSize serves as both the resume offset for the request and the base for the
		// progress percentages.
		downloadNewPacakge(location, packagePath, extras.getString("md5"), localFileSize, packageSize);
	}
		
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_confirm_yes:
			onUpdate();
			break;

		case R.id.update_confirm_no:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_confirm_dialog);
		initControls();
		getData();
		setUpdateInfo();
	}
	
	/**
	 * SHOW_DOWNLOAD_DIALOG builds the progress dialog. Each listed string id maps to an error
	 * dialog with that text, so a new error code must be added both here and in handleMessage.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		
		case SHOW_DOWNLOAD_DIALOG:
			downloadProgress = new ProgressDialog(this) {
				@Override  
			    public boolean onKeyUp(int keyCode, KeyEvent event){
					if (DEBUG_LOG) {
						RpmmsLog.i(TAG, "onKeyUp called, isStartUpdate == " + isStartUpdate +
								", keyCode == " + keyCode , 1);
					}
					
					if (isStartUpdate && KeyEvent.KEYCODE_BACK == keyCode) {
						if (DEBUG_LOG) {
							RpmmsLog.i(TAG, "enter dismiss dialog paragraph", 1);
						}
						
						mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
						setProgress(0);
					} 
					
					return super.onKeyUp(keyCode, event);  
			    }
			};			
			downloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgress.setMessage((CharSequence) getText(R.string.start_connect));
			downloadProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, (CharSequence) getResources().getText(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancelDownload();
							downloadProgress.setProgress(0);
						}
					});

			dialog = downloadProgress;
			break;
			
		case R.string.no_sd_card_update_failed:
		case R.string.sd_card_not_enough_space:
		case R.string.sd_card_save_failed_install_cancel:
		case R.string.sd_card_save_failed_as_stream_exceed:
		case R.string.net_disconnected_retry_later:
		case R.string.download_fail_retry_later:
		case R.string.net_not_available_download_fail:
		case R.string.new_package_download_md5_error:
		case R.string.network_time_out:
			dialog = createAlertDialog(id);
			break;
			
		default:
			break;
		}
		return dialog;
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		
		case SHOW_DOWNLOAD_DIALOG :
			downloadProgress = (ProgressDialog) dialog;
			downloadProgress.setMessage((CharSequence) getText(R.string.start_connect));
			break;
			
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	
	/**
	 * Created on the UI thread, this is the only place where worker results become UI changes.
	 * msg.what is either one of the constants above or a string resource id that is then shown as
	 * a toast or a dialog.
	 */
	private  Handler mHandler = new Handler(){
		
		private Message thisMsg = null;
			
		public void handleMessage(Message msg) {	
			switch (msg.what) {
			
			case DISMISS_DOWNLOAD_DIALOG:
				dismissDialog(SHOW_DOWNLOAD_DIALOG);
				break;
			
			case DOWNLOAD_CANCEL:
				cancelDownload();
				break;
			
			case START_INSTALL:
				startInstall();
				break;
				
			case R.string.sd_card_save_failed_as_stream_exceed:
			case R.string.download_fail_retry_later:
			case R.string.net_not_available_download_fail:
			case R.string.new_package_download_md5_error:
			case R.string.network_time_out:
				showDialog(msg.what);
				break;

			case R.string.package_already_exist_install_directly:
				Toast.makeText(UpdateConfirm.this, msg.what, Toast.LENGTH_LONG).show();
				
				// Waits three seconds so the toast can be read before the installer screen
				// replaces this activity.
				thisMsg = mHandler.obtainMessage(START_INSTALL);
				mHandler.sendMessageDelayed(thisMsg, 3000);
				
				break;
				
			case R.string.sd_card_save_ok_start_install:
				Toast.makeText(UpdateConfirm.this, msg.what, Toast.LENGTH_LONG).show();
				
				thisMsg = mHandler.obtainMessage(START_INSTALL);
				mHandler.sendMessageDelayed(thisMsg, 3000);
				
				break;
			
			case R.string.sd_card_save_failed_install_cancel:
				
				// arg1 is the resume offset sent by the worker. A positive value means the
				// rejected file included earlier data, so it is deleted to force a full download
				// next time. The generic IOException path sends -1, which keeps the file.
				if (msg.arg1 > 0) {
					deleteOldPackage(); 
				}
				showDialog(msg.what);
				break;
			
			case DOWNLOAD_PROGRESS_UPDATE:				
				setUpdateDownloadProgress(msg.arg1);
				break;
			
			case R.string.new_package_downloading:
				setProgressDialogMessage(msg.what);
				break;
			
			case TO_DOWNLOAD_NEW_PACKAGE:
				update();					
				break;
				
			case SHOW_DOWNLOAD_DIALOG:
				showDialog(SHOW_DOWNLOAD_DIALOG);
				break;
				
			default:
				break;
			}   
		}

	};
	
	protected void setUpdateDownloadProgress(int progress) {
		// Zero and negative values are ignored, so the cancel paths reset the bar to zero on the
		// dialog directly instead of through here.
		if (0 < progress && null != downloadProgress) {
			downloadProgress.setProgress(progress);
			if (DEBUG_LOG) {
				RpmmsLog.i(TAG, "set download dialog progress, count == " + progress, 4369);
			}
		}
	}
	

	/**
	 * Runs one download attempt off the UI thread. It opens the stream at the resume offset,
	 * appends to the file, verifies the MD5 and reports the outcome to mHandler as message codes.
	 * Each attempt uses a new instance.
	 */
	private class DownloadThread extends Thread {
		
		private static final int BUFF_SIZE = 1024;	// Size of buffer when downloading files from server.
		
		private String _location;
		private String _fileDir;
		private String _md5;
		private long _oldFileSize;
		private long _size;
		/**
		 * Set by interrupt. It is checked in saveData between buffer reads and in run before any
		 * result is reported.
		 */
		private boolean _isInterrupted;
		
		
		DownloadThread(String location, String fileDir, String md5, long oldFileSize, long size) {
			_location = location;
			_fileDir = fileDir;
			_oldFileSize = oldFileSize;
			_size = size;
			_md5 = md5;
			_isInterrupted = false; 
		}
					
		private void initializeProgressDialog(long total, long current) {
			if (0 > total || 0 > current) {
				RpmmsLog.e(TAG, "initializeProgressDialog: invalid input", 4369);
				return;
			}
			
			// For example, 2,000,000 of 5,000,000 bytes gives 40, which is shown before the first
			// new byte arrives.
			int progress = (int) (current * 100 / total);
			onProgressChanged(progress);
		}
		
		@Override
		public void interrupt() {
			_isInterrupted = true;
			super.interrupt();
		}
		
		@Override
		public void run() {
			boolean getThisOne = false;
			boolean isMd5Correct = true;
			
			MailBufferedInputStream mbis = null;
			
			// do/while(false) lets the null-stream and flow-limit cases break to the shared stream
			// close below. The timeout and unknown-error cases return early and skip it.
			do {
				// Must send SHOW_DOWNLOAD_DIALOG message to mHandler instead of directly call showDialog() here,
				// because what is showing in a ui thread must be done in its thread context
				mHandler.sendEmptyMessage(SHOW_DOWNLOAD_DIALOG);
				
				try {
					mbis = Helpers.getPackageContent(_location, _oldFileSize, UpdateConfirm.this);
					
					if (null == mbis) {
						mHandler.sendEmptyMessage(DISMISS_DOWNLOAD_DIALOG);
						mHandler.sendEmptyMessage(R.string.download_fail_retry_later);
						break;
					}
					
					mHandler.sendEmptyMessage(R.string.new_package_downloading);
					initializeProgressDialog(_size, _oldFileSize);
					getThisOne = saveData(_fileDir, mbis, _size, _oldFileSize);
										
					// A cancelled download reports nothing: the cancel path has already reset the
					// UI, and the partial file stays for a later resume.
					if (!_isInterrupted) {	// download was not cancelled
						
						// Dismiss the dialog
						mHandler.sendEmptyMessage(DISMISS_DOWNLOAD_DIALOG);
						
						// Calculate the downloaded package md5 value
						isMd5Correct = fileExist(_fileDir, _md5);
						if (DEBUG_LOG) {
							RpmmsLog.i(TAG, "_md5 ==" + _md5, 1);
						}
	
						if (getThisOne && isMd5Correct) {
							mHandler.sendEmptyMessage(R.string.sd_card_save_ok_start_install);
							reportNewPackageDownload();
						} else {
							if (!getThisOne) {
								RpmmsLog.e(TAG, "save data failed when download package from net.", 4369);
							}
							if (!isMd5Correct) {
								RpmmsLog.e(TAG, "md5 check failed.", 4369);
							}
							
							// Passing the resume offset as arg1 tells the handler whether to
							// delete the file.
							Message msg = mHandler.obtainMessage(R.string.sd_card_save_failed_install_cancel, (int)_oldFileSize, -1);
							mHandler.sendMessage(msg);						
						}
					}
				} catch (IOException e) {
					// Dismiss the dialog
					mHandler.sendEmptyMessage(DISMISS_DOWNLOAD_DIALOG);
					
					// No-response and timeouts map to the timeout dialog. A flow-limit message,
					// detected from the exception text, maps to its own dialog. An
					// InterruptedIOException falls through to the stream close. Anything else
					// reports a save failure with arg1 set to -1, so the partial file is kept.
					if (e instanceof NoHttpResponseException 
							|| e instanceof ConnectTimeoutException
							|| e instanceof SocketTimeoutException) {
						
						mHandler.sendEmptyMessage(R.string.network_time_out);
						return;
					} else if(FlowGuageException.IsFlowGuageException(e.getMessage())){
						
						mHandler.sendEmptyMessage(R.string.sd_card_save_failed_as_stream_exceed);
						break;
					} else if (e instanceof InterruptedIOException) {
						// Raised when the user cancels the download; nothing to report.
						RpmmsLog.w(TAG, "A blocking I/O operation has been interrupted. Ignore this exception.", 4369);
					} else {
						RpmmsLog.e(TAG, "Unknown IOException: " + e.toString(), 4369);
	
						Message msg = mHandler.obtainMessage(R.string.sd_card_save_failed_install_cancel, -1, -1);
						mHandler.sendMessage(msg);						
						return;
					}
				}
			} while (false);
			
			if (null != mbis) {
				try {
					mbis.close();
				} catch (IOException e) {
					RpmmsLog.i(TAG, "failed to close input stream", 256);
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Appends the stream to fileDir starting at the file's current length, so a resumed
		 * download continues where the last one stopped. It returns true when the stream ends or
		 * the cancel flag stops the loop. Invalid arguments or a failed directory creation return
		 * false, and read or write errors are rethrown to run.
		 */
		boolean saveData(
				String fileDir, 
				MailBufferedInputStream is, 
				long size,
				long oldFileSize) 
				throws IOException {
			boolean success = false;
			
			if (TextUtils.isEmpty(fileDir) || null == is || 0 > size || 0 > oldFileSize) {
				RpmmsLog.e(TAG, "saveDataToSDCard invalid input.", 256);
				return false;
			}

			// If directory does not exist, create it.
			String pathStr = fileDir.substring(0, fileDir.lastIndexOf("/") + 1);
			File path = new File(pathStr);
			if (!path.exists()) {
				try{
					path.mkdirs();
				}catch(SecurityException e){
					RpmmsLog.e(TAG, "unable to create directory required to save file: " + fileDir, 256);
					e.printStackTrace();
					
					return false;
				}			
			}
			
			File pkgFile = new File(fileDir);
			// Open file with read & write access, using random access mode for download function.
			RandomAccessFile localFile = new RandomAccessFile(fileDir, "rw");
			
			// Locate to end of file, aimed at resume broken download
			localFile.seek(pkgFile.length());
			byte[] data = new byte[BUFF_SIZE];
			
			// Download file from URL
			int countRead = 0;
			int countLastProgress = 0;
			// Progress is reported roughly every 2% of the total. For size 5,000,000 the step is
			// 100,000 bytes, and each report computes (bytes this session + resume offset) × 100 /
			// size. A size under 50 gives a step of 0, so every read reports.
			long progressStep = (size / 50);
			try{
				while (true) {
					if (_isInterrupted) {
						break;
					}
					
					int nbyte = is.read(data, 0, BUFF_SIZE);
					if (nbyte <= 0) {
						break;
					}
				
					localFile.write(data, 0, nbyte);
					countRead += nbyte;
					
					if ((countRead - countLastProgress) >= progressStep) {
						int progress = (int) ((countRead + oldFileSize) * 100 / size);
						onProgressChanged(progress);
						countLastProgress = countRead;
					}
				}
				
				if (DEBUG_LOG) {
					RpmmsLog.i(TAG, "Totally download bytes: " + countRead, 4369);
				}
				success = true;
	
			} catch (FileNotFoundException e) {
				RpmmsLog.e(TAG, "could not open file: " + fileDir, 4369);
	
				success = false;
			} catch (IOException e) {
				RpmmsLog.e(TAG, "saveData: IOException thrown" + e.getMessage(), 4369);
				throw e;
			} finally {

				// Close random-access-file object
				if (null != localFile) {
					try {
						localFile.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return success;
		}
		
	}
}
