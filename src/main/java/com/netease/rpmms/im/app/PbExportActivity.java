/*
 * Lets the user pick a folder on external storage and export into it the contacts whose UIDs
 * arrive in the launching intent. Browsing keeps currentDirectory and directoryEntries in step:
 * browseTo changes the folder, fill rebuilds the sorted entry list and a new adapter, and list
 * clicks call back into browseTo or upOneLevel. The done button offers export formats; a worker
 * thread then loads each contact through RpmmsContactListManager and hands the data to VCard.
 * Progress and the final toast go through mHandler, which updates the ProgressDialog on the UI
 * thread and finishes the activity.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.utils.vcard.VCard;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PbExportActivity extends ListActivityEx {
	
	/**
	 * UIDs read from the "uidList" extra in onCreate; null when the activity was started without
	 * that extra.
	 */
	long[] mUidList = null;
	
	/**
	 * Export target and browse position; starts at the external storage root and is replaced only
	 * by browseTo, and only with a directory.
	 */
	private File currentDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/");
    private List<PbFileItemInfo> directoryEntries = new ArrayList<PbFileItemInfo>();
    private ProgressDialog mProgressDlg = null;
    /**
     * Set by the dialog key listener on the UI thread and read by the worker thread between
     * contacts.
     */
    private boolean mbCancle = false;
    private final int MESSAGE_END = 100;
    private final int MESSAGE_DOING = 101;
    
    /**
     * Returns without launching anything when no UIDs are given.
     */
    public static void StartExportActivity(Activity a, long[] uidList) {
    	if (uidList == null || uidList.length == 0)
    		return;
    	
		Intent intent = new Intent(a, PbExportActivity.class);
		intent.putExtra("uidList", uidList);
		a.startActivity(intent);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        mUidList = intent.getLongArrayExtra("uidList");
        
        setContentView(R.layout.pb_export_import_activity);
        
        this.setTitle(R.string.menu_export);
        
        // Without mounted storage the warning view is shown and the list stays unfilled, though
        // both buttons are still wired below.
        if( !hasStorage() ) {
        	this.findViewById(R.id.no_sdcard_view).setVisibility(View.VISIBLE);
        } else {
        	this.findViewById(R.id.no_sdcard_view).setVisibility(View.GONE);
        	
            browseTo(currentDirectory);
            setSelection(0);
        }
        
        Button btn_done = (Button)this.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportFormatSelect();
			}
		});
        Button btn_cancle = (Button)this.findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PbExportActivity.this.finish();				
			}
		});
    }
    
	/**
	 * Created as a field while the activity is built on the UI thread, so it is bound to that
	 * thread's looper and lets worker threads update the dialog safely.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Final message: closes the dialog, shows the text from msg.obj and ends the activity,
			// so every export run closes the screen whether it finished or was cancelled.
			case MESSAGE_END:
				mProgressDlg.dismiss();
				String toast = (String)msg.obj;
				Toast.makeText(PbExportActivity.this,toast,Toast.LENGTH_LONG).show();
				PbExportActivity.this.finish();
				break;
			case MESSAGE_DOING:
				// A null entry leaves that part of the dialog unchanged; every call to
				// setProgressDialog here passes a null title, so only the message line changes
				// during an export.
				String[] data = (String[])msg.obj;
				if (data[0] != null) {
					mProgressDlg.setTitle(data[0]);
				}
				if (data[1] != null) {
					mProgressDlg.setMessage(data[1]);
				}
				break;
				
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Called from worker threads; packs title and message, in that order, into the two-element
	 * array read by MESSAGE_DOING.
	 */
	private void setProgressDialog(String title,String message) {
		Message msg = Message.obtain(mHandler,MESSAGE_DOING);
		msg.what = MESSAGE_DOING;
		
		String[] data = new String[2];
		data[0] = data[1] = null;
		if (title != null) {
			data[0] = title;
		}
		if (message != null) {
			data[1] = message;
		}
		msg.obj = data;
		msg.sendToTarget();		
	}
	
	private void endProgressDialog(String toast) {
		Message msg = Message.obtain(mHandler,MESSAGE_END);
		msg.obj = toast;
		msg.sendToTarget();	
	}
	
    private void ExportFormatSelect() {
        // The second item list is used only when more than one UID is selected; with exactly one,
        // items1 is shown.
        int itemResId = R.array.export_select_dialog_items1;
        
        if (mUidList != null && mUidList.length > 1) {
        	itemResId = R.array.export_select_dialog_items2;
        }
        
        final String[] ItemStr = this.getResources().getStringArray(itemResId);
        new AlertDialog.Builder(this).setTitle(R.string.menu_export)
                .setItems(ItemStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String item = ItemStr[which];
                        // The choice is matched by comparing the chosen text to string resources:
                        // export_csv writes one CSV file, export_one_vcard writes one combined
                        // vCard file, and any other entry goes to the per-contact export.
                        if (item.equals(getResources().getString(R.string.export_csv))) {
                        	doExportCsvOrVcard("csv");
                        } else if (item.equals(getResources().getString(R.string.export_one_vcard))) {
                        	doExportCsvOrVcard("vcard");
                        } else {
                        	doExportVcard();
                        }
                    }
                }).show();
    } 
    
	protected void doExportCsvOrVcard(final String type) {
		if (mUidList == null || mUidList.length == 0) {
			Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();
			return;
		}
		
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setTitle(R.string.menu_export);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so back does not dismiss the dialog; the key listener below decides what
		// back does.
		mProgressDlg.setCancelable(false);
		mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int i,
					KeyEvent keyEvent) {
				boolean result = false;
				// Back and search are consumed on key down; on any other action back sets mbCancle
				// and shows the canceling message, so a cancel is requested when the key is
				// released.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (i) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					default:
						break;
					}
				} else {
					switch (i) {
					case KeyEvent.KEYCODE_BACK:
						mbCancle = true;
						mProgressDlg.setMessage(getResources().getString(R.string.account_setup_check_settings_canceling_msg));
						result = true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					default:
						break;
					}
				}
				return result;
			}
		});
		mProgressDlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared when the worker starts, so a back press made before this
				// point is dropped.
				mbCancle = false;
				VCard v = VCard.newInstance();
				// Three parallel vectors: the n-th name, phone array and email array belong to the
				// same contact, and a UID with no contact adds to none of them, which keeps the
				// indexes aligned.
				Vector<String[]> emails = new Vector<String[]>();
				Vector<String[]> phones = new Vector<String[]>();
				Vector<String> names = new Vector<String>();
				for (int i = 0; i < mUidList.length; ++i) {
					// Cancellation is checked only here, once per UID, so a contact already being
					// read and the file writing after the loop run to completion.
					if (mbCancle) {
						endProgressDialog(getResources().getString(R.string.user_cancled));
						return;
					}
					Contact contact = RpmmsContactListManager.getContactByUID(PbExportActivity.this, mUidList[i]);
					if (contact != null){
						setProgressDialog(null, getResources().getString(R.string.menu_export) 
								+ ":" + contact.getName());
						// Arrays are sized from the address lists so the loops below fill every
						// slot; a contact with no mobiles or emails yields a zero-length array.
						int size = contact.getMobileAddress().size();
						String[] mobiles = new String[size];
						size = contact.getEmailAddress().size();
						String[] sEmails = new String[size];
						// write mobiles
						for (int j = 0; j < contact.getMobileAddress().size(); j++) {
							Address a = contact.getMobileAddress().get(j);
							mobiles[j] = a.getFullName();
						}
						// write emails
						for (int j = 0; j < contact.getEmailAddress().size(); j++) {
							Address a = contact.getEmailAddress().get(j);
							sEmails[j] = a.getFullName();
						}
						names.add(contact.getName());
						phones.add(mobiles);
						emails.add(sEmails);
					}
				}
				String accountnum = AccountConfigEx
						.getAccountNumber(PbExportActivity.this);
				// A null or empty account number falls back to "rpmms", so a CSV export then
				// writes rpmms.csv into currentDirectory.
				if (accountnum == null || accountnum.length() == 0) {
					accountnum = "rpmms";
				}
				String file_name = null;
				if (type.equals("vcard")) {
					file_name = accountnum + ".vcf";
				} else {
					file_name = accountnum + ".csv";
				}
				setProgressDialog(null, getResources().getString(R.string.writing_file) + file_name);
				if (type.equals("vcard")) {
					v.exportVcardOneFile(emails, phones, names, currentDirectory.getAbsolutePath() + "/" + file_name);
				} else {
					v.exportCSV(emails, phones, names, currentDirectory.getAbsolutePath() + "/" +file_name);
				}
				String toast = getResources().getString(R.string.export_success) + mUidList.length + getResources().getString(R.string.item);
				endProgressDialog(toast);
			}
		}).start();
	}
    
	/**
	 * Uses the same dialog, cancel handling and progress messages as doExportCsvOrVcard, but calls
	 * VCard.exportVCF once per found contact with the folder path ending in a slash, and builds no
	 * account-based file name.
	 */
	protected void doExportVcard() {
		if (mUidList == null || mUidList.length == 0) {
			Toast.makeText(this, R.string.toast_no_select, Toast.LENGTH_LONG).show();
			return;
		}
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setTitle(R.string.menu_export);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setCancelable(false);
		mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int i,
					KeyEvent keyEvent) {
				boolean result = false;
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (i) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					default:
						break;
					}
				} else {
					switch (i) {
					case KeyEvent.KEYCODE_BACK:
						mbCancle = true;
						mProgressDlg.setMessage(getResources().getString(R.string.account_setup_check_settings_canceling_msg));
						result = true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					default:
						break;
					}
				}
				return result;
			}
		});
		mProgressDlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mbCancle = false;
				VCard v = VCard.newInstance();
				for (int i = 0; i < mUidList.length; ++i) {
					if (mbCancle) {
						endProgressDialog(getResources().getString(R.string.user_cancled));
						return;
					}
					Contact contact = RpmmsContactListManager.getContactByUID(PbExportActivity.this, mUidList[i]);
					if (contact != null) {
						setProgressDialog(null, getResources().getString(R.string.menu_export) 
								+ ":" + contact.getName());
						Vector<String> emails = new Vector<String>();
						Vector<String> phones = new Vector<String>();
						
						// write emails
						for (int j = 0; j < contact.getEmailAddress().size(); j++) {
							Address a = contact.getEmailAddress().get(j);
							emails.add(a.getFullName());
						}
						// write mobiles
						for (int j = 0; j < contact.getMobileAddress().size(); j++) {
							Address a = contact.getMobileAddress().get(j);
							phones.add(a.getFullName());
						}
						
						v.exportVCF(emails, phones, contact.getName(), 
								currentDirectory.getAbsolutePath() + "/");
					}
				}
				String toast = getResources().getString(R.string.export_success) + mUidList.length 
						+ getResources().getString(R.string.item);
				endProgressDialog(toast);
			}
		}).start();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The bound check guards against positions past the entry list; file rows do nothing here,
        // and fill only adds up-level and folder rows.
        if (position < directoryEntries.size()) {
        	PbFileItemInfo item = directoryEntries.get(position);
            if (item.mType == PbExImFileView.FILE_TYPE_UPLEVEL) {
                upOneLevel();
            } else if (item.mType == PbExImFileView.FILE_TYPE_FOLDER){
                File clickedFile = null;
                // The row stores only the folder name, so the full path is rebuilt from
                // currentDirectory.
                clickedFile = new File(currentDirectory.getAbsolutePath()
                        + "/" + directoryEntries.get(position).mFilePath);
                browseTo(clickedFile);
            }
        }
    }   
    
    /**
     * Moves up only when the parent is not the root, the same rule fill uses to show the up-level
     * row: from /mnt/sdcard it moves to /mnt, but at /mnt, whose parent is /, it stays.
     */
    private void upOneLevel() {
    	String parent = currentDirectory.getParent();
        if (parent != null && !parent.equals("/")) {
            this.browseTo(currentDirectory.getParentFile());
        }
    }

    /**
     * The path label is updated even when aDirectory is not a directory, but currentDirectory and
     * the list change only when it is.
     */
    private void browseTo(final File aDirectory) {
        TextView t = (TextView) findViewById(R.id.path);
        t.setText(getResources().getString(R.string.path_prompt) + aDirectory.getAbsolutePath());
        if (aDirectory.isDirectory()) {
            this.currentDirectory = aDirectory;
            fill(aDirectory.listFiles());
        }
    }

    private void fill(File[] files) {
        this.directoryEntries.clear(); 
        String parent = currentDirectory.getParent();
        if (parent != null && !parent.equals("/")) {
        	PbFileItemInfo item = new PbFileItemInfo(
        			PbExImFileView.FILE_TYPE_UPLEVEL,getString(R.string.up_one_level),false);
            this.directoryEntries.add(item);
        }

        // listFiles gives null when the folder cannot be read; the empty array then leaves just
        // the up-level row, if any.
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            // Only directories become rows; plain files are skipped.
            if (file.isDirectory()) {
            	PbFileItemInfo item = new PbFileItemInfo(
            			PbExImFileView.FILE_TYPE_FOLDER,file.getName(),false);
                this.directoryEntries.add(item);
            }
        }

        // PbFileItemInfo.compareTo keeps the up-level row first, since its type value is lowest,
        // followed by folders in name order.
        Collections.sort(directoryEntries);
        // A new adapter is set on each browse, and it holds directoryEntries itself rather than a
        // copy.
        fileListAdapter pal = new fileListAdapter(this);
        pal.setListItems(this.directoryEntries);
        this.setListAdapter(pal);
    }
    
    private boolean hasStorage() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private class fileListAdapter extends BaseAdapter {
        private Context mContext;
        private List<PbFileItemInfo> mItems = new ArrayList<PbFileItemInfo>();

        public fileListAdapter(Context context) {
            mContext = context;
        }
        
        @Override
        public int getCount() {
            return this.mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView by casting it, relying on this adapter producing only PbExImFileView
         * rows, then refreshes it with setItemInfo.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PbExImFileView fsView;
            if (convertView == null) {
                fsView = new PbExImFileView(this.mContext, 
                		this.mItems.get(position));
            } else {
                fsView = (PbExImFileView) convertView;
                fsView.setItemInfo(this.mItems.get(position));
            }
            return fsView;
        }

        public void setListItems(List<PbFileItemInfo> items) {
            this.mItems = items;
        }
    }
}
