/*
 * Lets the user browse external storage, tick .vcf or .csv files and import their contacts through
 * a remote contact-list manager. onCreate fetches the manager from the application's connection
 * and lists the storage root, and list clicks either move between directories or toggle a file's
 * check mark. doImport gathers the checked paths, shows a spinner, registers a listener and starts
 * the remote import, keeping the returned task id for cancellation. Listener callbacks post
 * messages to mHandler, so dialog updates and the final toast, contact sync, unregister and finish
 * run on the UI thread.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PbImportActivity extends ListActivityEx {
	/**
	 * Starts at the external storage root; browseTo moves it, and getCheckedFile and
	 * onListItemClick join it with entry names to build absolute paths.
	 */
	private File currentDirectory = new File(Environment
			.getExternalStorageDirectory().toString() + "/");
	/**
	 * The same list instance is handed to the adapter, so list positions index it directly and
	 * toggled check marks show through without copying.
	 */
	private List<PbFileItemInfo> directoryEntries = new ArrayList<PbFileItemInfo>();
	private IRpmmsContactListManager mContactMgrAdapter;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Holds the id returned by doImportFileContact; -1 means there is no task to cancel, and the
	 * back-key handler resets it after cancelling so a second press does nothing more.
	 */
	private int mTaskId = -1;
	private List<String> mfileList = null;

	/**
	 * Registered only in doImport; every callback goes through endProgressDialog or
	 * setProgressDialog instead of touching the dialog, because binder callbacks may run off the
	 * UI thread.
	 */
	IRpmmsContactListListener mIListener = new IRpmmsContactListListener.Stub() {
		@Override
		public void onError(ImErrorInfo info) throws RemoteException {
			endProgressDialog(info.getDescription());

		}

		@Override
		public void onMessage(int categoryId, ImMessageInfo msg)
				throws RemoteException {
			// 1016: import failed, 1020: import finished
			if (ImMessageInfo.CODE_IMPORT_CANCEL == categoryId) {
				endProgressDialog(msg.getDescription());
			} else if (ImMessageInfo.CODE_IMPORT_FINISH == categoryId) {
				endProgressDialog(getResources().getString(
						R.string.import_success));
			} else {
				// progressDialog
				setProgressDialog(null, msg.getDescription());
			}
		}
	};

	/**
	 * Rows reuse a PbExImFileView passed back as convertView and rebind it to the item at the new
	 * position.
	 */
	private class fileListAdapter extends BaseAdapter {
		private Context mContext;
		private List<PbFileItemInfo> mItems = new ArrayList<PbFileItemInfo>();

		public fileListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PbExImFileView fileView;
			if (convertView == null) {
				fileView = new PbExImFileView(mContext, mItems.get(position));
			} else {
				fileView = (PbExImFileView) convertView;
				fileView.setItemInfo(mItems.get(position));
			}

			return fileView;
		}

		public void setListItems(List<PbFileItemInfo> list) {
			mItems = list;
		}
	}

	/**
	 * Case-insensitive suffix test, e.g. "Book.VCF" has length 8, so the region starts at 4 and
	 * matches ".vcf"; a name shorter than the extension gives a negative offset, for which
	 * regionMatches returns false.
	 */
	private boolean IsValidContactFile(String fileName) {
		if (null == fileName) {
			return false;
		}

		final String VCFFILEEXTENSION = ".vcf";
		final String CSVFILEEXTENSION = ".csv";

		return fileName.regionMatches(true, fileName.length()
				- VCFFILEEXTENSION.length(), VCFFILEEXTENSION, 0,
				VCFFILEEXTENSION.length())
				|| fileName.regionMatches(true, fileName.length()
						- CSVFILEEXTENSION.length(), CSVFILEEXTENSION, 0,
						CSVFILEEXTENSION.length());

	}

	public static void StartImportActivity(Activity father) {
		Intent intent = new Intent(father, PbImportActivity.class);
		father.startActivity(intent);
	}

	/**
	 * The path label is updated for any argument, but only a directory becomes currentDirectory
	 * and refills the list.
	 */
	private void browseTo(final File fileName) {
		((TextView) findViewById(R.id.path)).setText(getResources().getString(
				R.string.path_prompt)
				+ fileName.getAbsolutePath());
		if (fileName.isDirectory()) {
			currentDirectory = fileName;
			// listFiles can return null for an unreadable directory; fill then lists at most the
			// up entry.
			fill(fileName.listFiles());
		}
	}

	private final int MESSAGE_END = 100;
	private final int MESSAGE_DOING = MESSAGE_END + 1;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Terminal step of an import: dismiss, show the text, trigger contact sync, drop the
			// listener and close the activity.
			case MESSAGE_END:
				mProgressDlg.dismiss();
				String text = (String) msg.obj;
				Toast toast = Toast.makeText(PbImportActivity.this, text,
						Toast.LENGTH_LONG);
				toast.show();
				ContactDB.DoContactSyncAuto(PbImportActivity.this);

				try {
					mContactMgrAdapter
							.unregisterContactListListener(mIListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				PbImportActivity.this.finish();
				break;
			case MESSAGE_DOING: {
				// Index 0 carries the title and index 1 the message; a null slot keeps that part
				// of the dialog as it is.
				String[] doingInfo = (String[]) msg.obj;
				if (null != doingInfo[0]) {
					mProgressDlg.setTitle(doingInfo[0]);
				}
				if (null != doingInfo[1]) {
					mProgressDlg.setMessage(doingInfo[1]);
				}
				break;
			}
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Posting through the handler lets this be called from any thread.
	 */
	private void endProgressDialog(String info) {
		Message msg = Message.obtain(mHandler, MESSAGE_END);
		msg.obj = info;
		msg.sendToTarget();
	}

	/**
	 * Entry types used across the class: 1 is the up entry, 2 a directory, 3 a contact file. For
	 * /mnt/sdcard the parent /mnt earns an up entry; for /mnt the parent "/" does not.
	 */
	private void fill(File[] files) {
		directoryEntries.clear();

		// Add the "up one level" entry unless the parent is the root
		final String parent = currentDirectory.getParent();
		if (parent != null && !parent.equals("/")) {
			PbFileItemInfo item = new PbFileItemInfo(
					1, getString(R.string.up_one_level),
					false);
			directoryEntries.add(item);
		}

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					PbFileItemInfo item = new PbFileItemInfo(
							2, file.getName(), false);
					directoryEntries.add(item);
				} else if (file.isFile() && IsValidContactFile(file.getName())) {
					PbFileItemInfo item = new PbFileItemInfo(
							3, file.getName(), false);
					directoryEntries.add(item);
				}
			}
		}

		// Ordering comes from PbFileItemInfo's own comparison, and happens before the adapter is
		// attached so positions match the sorted list.
		Collections.sort(directoryEntries);
		fileListAdapter adapterFile = new fileListAdapter(this);
		adapterFile.setListItems(directoryEntries);
		setListAdapter(adapterFile);
	}

	/**
	 * Only checked type-3 entries of the current directory count; fill clears the list, so checks
	 * made before leaving a directory are lost.
	 */
	private List<String> getCheckedFile() {
		List<String> fileList = new ArrayList<String>();
		for (int i = 0; i < directoryEntries.size(); ++i) {
			PbFileItemInfo item = directoryEntries.get(i);
			if (item.mType == 3
					&& item.mbChecked) {
				fileList.add(currentDirectory.getAbsolutePath() + "/"
						+ item.mFilePath);
			}
		}

		return fileList;
	}

	private boolean hasStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Either argument may be null to leave that part of the dialog untouched.
	 */
	private void setProgressDialog(String title, String message) {
		Message msg = Message.obtain(mHandler, MESSAGE_DOING);
		msg.what = MESSAGE_DOING;
		String[] doingInfo = { null, null };
		if (null != title) {
			doingInfo[0] = title;
		}
		if (null != message) {
			doingInfo[1] = message;
		}
		msg.obj = doingInfo;
		msg.sendToTarget();
	}

	/**
	 * Uses the same guard as fill, so this only acts when the up entry is actually shown.
	 */
	private void upOneLevel() {
		final String parent = currentDirectory.getParent();
		if (parent != null && !parent.equals("/")) {
			File parentFile = currentDirectory.getParentFile();
			browseTo(parentFile);
		}
	}

	protected void doImport() {

		mfileList = getCheckedFile();
		if (null == mfileList || 0 == mfileList.size()) {
			Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG)
					.show();
			return;
		}

		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setTitle(R.string.menu_import);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg
				.setMessage(getResources().getString(R.string.importing)
						+ ","
						+ getResources().getString(R.string.please_wait));
		// Not cancelable, so the key listener decides: key-down of back or search is swallowed,
		// and only the back key's non-down event cancels a running task.
		mProgressDlg.setCancelable(false);
		mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						return true;
					default:
						break;
					}
				} else {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// No task yet, or already cancelled; swallow the key without another
						// remote call.
						if (-1 == mTaskId) {
							return true;
						}
						// cancel task
						try {
							mContactMgrAdapter.cancelTransaction(mTaskId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						mTaskId = -1;
						mProgressDlg.setMessage(getResources().getString(
								R.string.account_setup_check_settings_canceling_msg));
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
				}
				return false;
			}
		});

		// Shown before registering; if registration fails the dialog is dismissed and no import is
		// started.
		mProgressDlg.show();
		try {
			mContactMgrAdapter.registerContactListListener(mIListener);
		} catch (RemoteException e1) {
			e1.printStackTrace();
			mProgressDlg.dismiss();
			return;
		}

		// The remote call takes a String array, so the checked paths are copied into one.
		String[] fileArray = new String[mfileList.size()];
		mfileList.toArray(fileArray);

		try {
			// If this throws, the dialog is closed and the failure shown.
			mTaskId = mContactMgrAdapter.doImportFileContact(fileArray);
		} catch (RemoteException e) {
			e.printStackTrace();
			endProgressDialog(getString(R.string.import_contact_fail));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_export_import_activity);
		setTitle(R.string.menu_import);
		// Without mounted storage only the placeholder view is shown and the list stays empty.
		if (!hasStorage()) {
			findViewById(R.id.no_sdcard_view).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_sdcard_view).setVisibility(View.GONE);
			browseTo(currentDirectory);
			setSelection(0);
		}
		Button btn_ok = ((Button) findViewById(R.id.btn_done));
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doImport();
			}
		});

		Button btn_cancle = ((Button) findViewById(R.id.btn_cancle));
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PbImportActivity.this.finish();
			}
		});

		// Without a connection or a contact-list manager the activity closes, since imports need
		// the manager.
		RpmmsApp app = (RpmmsApp) RpmmsApp.getApplication(this);
		IImConnection conn = app.getConnection();
		if (null != conn) {
			try {
				mContactMgrAdapter = (IRpmmsContactListManager) conn
						.getRpmmsContactListManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}

		if (null == mContactMgrAdapter) {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages keeps a late MESSAGE_END from touching the dialog or finishing
		// after destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (null != mProgressDlg && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
		if (null != mContactMgrAdapter) {
			try {
				mContactMgrAdapter.unregisterContactListListener(mIListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	protected void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// Ignores clicks at positions the entry list doesn't cover.
		if (position >= directoryEntries.size()) {
			return;
		}
		PbFileItemInfo item = directoryEntries.get(position);
		if (item.mType == 1) {
			upOneLevel();
		} else if (item.mType == 2) {
			File file = new File(currentDirectory.getAbsolutePath() + "/"
					+ item.mFilePath);
			browseTo(file);
		} else if (item.mType == 3) {
			// Toggles in place and rebinds the clicked row directly, so the adapter needs no
			// refresh.
			item.mbChecked = !item.mbChecked;
			((PbExImFileView) v).setItemInfo(item);
		}
	}
}
