/*
 * Presents a three-row list of contact sync actions (upload, download and merge) and runs the
 * chosen one through the remote contact list manager taken from the application's connection. A
 * row click stores its index in mSelecteAction and shows a confirmation dialog. On OK, BeginSync
 * opens a non-cancelable progress dialog, starts the remote task and keeps its id. The service
 * reports back through the registered listener off the UI thread, and SyncToast and
 * ProgressMessage pass those reports to myHandler, which updates or closes the dialog on the UI
 * thread. Releasing Back while a task runs asks the manager to cancel it by id.
 */
package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

public class PbSync extends ListActivityEx {

    /**
     * Row labels. Indices 0, 1 and 2 match the action indices used by mSelecteAction,
     * CreateProgressDialog and BeginSync, and the array length sets the row count.
     */
    private final int[] DATA_STRING = { R.string.sync_upload, R.string.sync_download,
            R.string.sync_merger };
    /**
     * Row icons, kept parallel to DATA_STRING by index.
     */
    private final int[] DATA_IMAGE = { R.drawable.upload, R.drawable.download, R.drawable.merger };
    /**
     * Index of the last clicked row. The dialog callbacks read it later to choose the title, icon
     * and remote call.
     */
    private int mSelecteAction = 0;
    private ProgressDialog mProgressDialog = null;
    /**
     * Id returned by the remote start call. A value of -1 means no task is running, which lets
     * Back fall through to default handling.
     */
    private int mSyncTaskId = -1;
    private IRpmmsContactListManager mContactMgrAdapter;

    /**
     * Callbacks from the service arrive off the UI thread, so they touch no views and only post
     * messages.
     */
    private IRpmmsContactListListener mContactLinst = new IRpmmsContactListListener.Stub() {
        public void onError(ImErrorInfo info) {
            String msg = info.getDescription();
            // An error ends the sync, because SyncToast's handler path closes the progress dialog
            // before showing the text.
            SyncToast(msg);

            RpmmsLog.e("PbSync", "Error:" + info.getCode() + "----" + info.getDescription(), 4369);
        };

        public void onMessage(int messageCode, ImMessageInfo message) {
            // Finish and cancel codes end the sync with a toast, and blacklist codes are ignored.
            // Any other code is treated as a progress update for the open dialog.
            if (ImMessageInfo.CODE_STREAM_MERGE_CONTACT_FINISH == messageCode) {
                SyncToast(getResources().getString(R.string.sync_merger_over));
            } else if (ImMessageInfo.CODE_STREAM_DOWNLOAD_CONTACT_FINISH == messageCode) {
                SyncToast(getResources().getString(R.string.sync_download_over));
            } else if (ImMessageInfo.CODE_STREAM_UPLOAD_CONTACT_FINISH == messageCode) {
                SyncToast(getResources().getString(R.string.sync_upload_over));
            } else if (ImMessageInfo.CODE_STREAM_UPLOAD_CONTACT_CANCEL == messageCode
                    || ImMessageInfo.CODE_STREAM_DOWNLOAD_CONTACT_CANCEL == messageCode
                    || ImMessageInfo.CODE_STREAM_MERGE_CONTACT_CANCEL == messageCode) {
                SyncToast(message.getDescription());
            } else if (ImMessageInfo.CODE_SYNC_BLACKLIST_CANCEL == messageCode
                    || ImMessageInfo.CODE_SYNC_BLACKLIST_FINISH == messageCode
                    || ImMessageInfo.CODE_PUSH_BLACKLIST_FINISH == messageCode) {
                // these codes do not update the progress text
            } else {
                ProgressMessage(message.getDescription());
            }

            RpmmsLog.e("PbSync", "msgCode:" + messageCode + "----" + message.getDescription(), 4369);
        };
    };

    /**
     * Runs on the thread that created the activity, so dialog and toast calls happen on the UI
     * thread. The what values 1 and 2 must match the ones sent by SyncToast and ProgressMessage.
     */
    Handler myHandler = new Handler() {
        private final int MESSAGE_TOAST_MESSAGE = 1;
        private final int MESSAGE_PROGRESS_MESSAGE = 2;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TOAST_MESSAGE: {
                    // A toast message marks the end of a task, so the dialog is closed and the
                    // task id cleared first.
                    EndSync();
                    String text = (String)msg.obj;
                    Toast.makeText(PbSync.this, text, Toast.LENGTH_LONG).show();
                    break;
                }
                case MESSAGE_PROGRESS_MESSAGE: {
                    String text = (String)msg.obj;
                    // Progress can arrive after EndSync has cleared the dialog, and such updates
                    // are dropped.
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage(text);
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the rows from DATA_STRING and DATA_IMAGE. Recycled views are reused through a
     * ViewHolder tag, so findViewById runs only when a row is first inflated.
     */
    private class ItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return DATA_STRING.length;
        }

        public Object getItem(int position) {
            // The position itself serves as the item, since there is no separate data object.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pb_sync_activity_item, null);

                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.Text);
                holder.icon = (ImageView)convertView.findViewById(R.id.Image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.text.setText(DATA_STRING[position]);
            holder.icon.setImageResource(DATA_IMAGE[position]);
            return convertView;
        }

        class ViewHolder {
            TextView text;
            ImageView icon;
        }
    }

    /**
     * Launch helper for other screens in this package.
     */
    static void StartPbSync(Activity activity) {
        Intent it = new Intent(activity, PbSync.class);
        activity.startActivity(it);
    }

    /**
     * The title and first message follow mSelecteAction, so 1 gives the download title and the
     * downloading text. The dialog cannot be canceled directly, and keys are handled by the
     * listener below.
     */
    private void CreateProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(DATA_STRING[mSelecteAction]);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On key down, Back and Search are consumed so neither one closes the dialog. The
                // cancel action runs on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SEARCH:
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // If there is no dialog, no manager or no running task id, Back is left to
                        // default handling.
                        if (mProgressDialog == null || mContactMgrAdapter == null
                                || mSyncTaskId == -1) {
                            return false;
                        }
                        // The dialog stays open with a canceling text. It closes when the service
                        // reports a cancel code, which goes through SyncToast.
                        mProgressDialog.setMessage(getResources().getString(
                                R.string.account_setup_check_settings_canceling_msg));
                        try {
                            mContactMgrAdapter.cancelTransaction(mSyncTaskId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                }

                return false;
            }
        });

        // Any other index leaves the dialog with no message.
        switch (mSelecteAction) {
            case 0:
                mProgressDialog.setMessage(getResources().getString(R.string.sync_uploading));
                break;
            case 1:
                mProgressDialog.setMessage(getResources().getString(R.string.sync_downloading));
                break;
            case 2:
                mProgressDialog.setMessage(getResources().getString(R.string.sync_mergering));
                break;
            default:
                break;
        }
        mProgressDialog.show();
    }

    /**
     * Starts the selected action and keeps its task id for cancellation. If the remote call
     * throws, the dialog is closed and mSyncTaskId reset to -1.
     */
    private void BeginSync() {
        // The dialog is shown before the remote call, so progress is visible at once.
        CreateProgressDialog();

        switch (mSelecteAction) {
            case 0:
                try {
                    mSyncTaskId = mContactMgrAdapter.doUploadContact();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    EndSync();
                }
                break;
            case 1:
                try {
                    mSyncTaskId = mContactMgrAdapter.doDownloadContact();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    EndSync();
                }
                break;
            case 2:
                try {
                    mSyncTaskId = mContactMgrAdapter.doSyncContact();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    EndSync();
                }
                break;
        }

        try {
            // Requested after every action, whichever row was chosen. The listener ignores its
            // finish and cancel codes.
            mContactMgrAdapter.doSyncBlackList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called more than once: the null check means later calls only reset the fields.
     */
    private void EndSync() {
        mSyncTaskId = -1;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private void SyncToast(String msg) {
        // What value 1 selects the toast case of myHandler. A null or empty text is replaced by a
        // fixed fallback string, so the toast is never blank.
        Message toastMsg = Message.obtain(myHandler, 1);
        if (msg != null && msg.length() > 0) {
            toastMsg.obj = msg;
        } else {
            toastMsg.obj = new String("未知原因");
        }
        toastMsg.sendToTarget();
    }

    private void ProgressMessage(String msg) {
        // What value 2 selects the progress case of myHandler, with the same fallback for empty
        // text.
        Message toastMsg = Message.obtain(myHandler, 2);
        if (msg != null && msg.length() > 0) {
            toastMsg.obj = msg;
        } else {
            toastMsg.obj = new String("未知原因");
        }
        toastMsg.sendToTarget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ItemAdapter ai = new ItemAdapter(this);
        setListAdapter(ai);

        setTitle(R.string.menu_sync);

        try {
            // Every action needs the manager, so the screen closes when there is no connection or
            // the remote lookup throws.
            IImConnection conn = RpmmsApp.getApplication(this).getConnection();
            if (conn != null) {
                mContactMgrAdapter = conn.getRpmmsContactListManager();
                mContactMgrAdapter.registerContactListListener(mContactLinst);
            } else {
                finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog so it does not outlive the activity. The listener is
        // then detached so the service stops calling into this instance.
        EndSync();
        super.onDestroy();
        try {
            if (mContactMgrAdapter != null) {
                mContactMgrAdapter.unregisterContactListListener(mContactLinst);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Stored before any dialog is shown, so later callbacks act on this row.
        mSelecteAction = position;
        if (position == 0) {
            // An upload with no stored contacts for the current account is refused with an
            // information dialog instead of a confirmation. The cursor is used only for its count
            // and is closed right away.
            Cursor c = ContactDB.GetPbContact(this, null, RpmmsApp.getApplication(this)
                    .getAccountId(), false, false);
            boolean empty = c == null || c.getCount() == 0;
            if (c != null) {
                c.close();
            }
            if (empty) {
                new AlertDialog.Builder(this).setTitle(DATA_STRING[mSelecteAction]).setIcon(
                        DATA_IMAGE[mSelecteAction]).setMessage(
                        getResources().getString(R.string.upload_no_contact)).setNegativeButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                            }
                        }).show();
                return;
            }
        }

        // OK starts the action through BeginSync, and Cancel only closes the dialog.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle(
                DATA_STRING[mSelecteAction]).setIcon(DATA_IMAGE[mSelecteAction]).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        BeginSync();
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                    }
                });
        // Only the message differs per row. Positions outside 0 to 2 show nothing.
        switch (position) {
            case 0:
                dlg.setMessage(getResources().getString(R.string.upload_prompt)).show();
                break;
            case 1:
                dlg.setMessage(getResources().getString(R.string.download_prompt)).show();
                break;
            case 2:
                dlg.setMessage(getResources().getString(R.string.merger_prompt)).show();
                break;
        }
    }
}
