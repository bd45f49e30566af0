/*
 * Shows the message blacklist held by a content provider and lets the user add numbers, tick
 * entries and delete them. On create it takes the account id and, if a connection exists, the
 * remote contact list manager. It builds the adapter and then starts LoadMsgBlackTask, which
 * queries in the background and hands the cursor to the adapter. Adding goes through a
 * typed-number dialog or a number-selection activity whose result arrives in onActivityResult. The
 * shared fields mCheckedList, mCheckboxList and mBlackListCount tie the adapter, menu, buttons and
 * view switching together, and each add or delete asks the remote manager to sync the blacklist.
 */
package com.netease.rpmms.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.app.PbNumOrMailSelectActivity;
import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms16.R;

import java.util.ArrayList;

public class MsgBlackListActivity extends ActivityEx {

    /**
     * 用户每次进入此模块,都会去查询黑名单列表数据
     */
    private LoadMsgBlackTask mLoadMsgBlackTask = null;

    /**
     * Created in onCreate with no cursor; it gets rows only when LoadMsgBlackTask finishes.
     */
    private MsgBlackListAdapter mListAdapter;

    private ListView mMsgBlkList;

    private Button mNewButton;
    private Button mDelButton;
    
    /**
     * Shown instead of mMsgBlkList when mBlackListCount is zero; sWithchView toggles the two.
     */
    private View mNoDataNoteView;

    /**
     * Account id from the application, passed to every lookup and append; stays -1 until onCreate
     * runs.
     */
    private long mAccoutId = -1;

    /**
     * Row _id values of the ticked entries. Checkbox listeners and select-all fill it, the delete
     * button and onPrepareOptionsMenu read it, and itemIsChecked guards against adding an id
     * twice.
     */
    private ArrayList<Integer> mCheckedList = new ArrayList<Integer>();

    /**
     * Remote manager taken from the app connection; stays null when there is no connection, and
     * then adds and deletes skip the sync call.
     */
    private IRpmmsContactListManager mContactMgrAdapter = null;

    /**
     * Starts as the cursor row count, then rises by one per appended number and falls by one per
     * deleted id. It decides whether the list or the empty note shows and which menu item is
     * offered.
     */
    private int mBlackListCount = 0;

    // Menu id 定义
    /** Menu item: Select all */
    private static final int MENU_OPTION_SELECT_ALL = Menu.FIRST + 1;

    /** Menu item: UnSelect all */
    private static final int MENU_OPTION_SELECT_CANCEL = Menu.FIRST + 2;

    /**
     * The column order matters: bindView and select-all read index 0 as the row id and index 1 as
     * the number.
     */
    private static final String[] PROJECTION = new String[] { "_id",
            "mobile" };

    /**
     * Every checkbox handed out by bindView. Because views are recycled, the same checkbox can
     * appear more than once, and the select loops only call setChecked when the state differs.
     * Cleared whenever the rows change.
     */
    private ArrayList<CheckBox> mCheckboxList = new ArrayList<CheckBox>();

    /**
     * Set by the background query so select-all can collect ids from every row, not only from rows
     * that have been bound.
     */
    private Cursor mCursor = null;

    private static final String TAG = "MsgBlackListActivity";

    /**
     * Passed to the number-selection activity and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_SELECT_NUMBER = 100; // 选择号码

    /**
     * Positions in the select_dialog_items list: position 0 leads to manualAddBlackNumber and
     * position 1 to the selection activity.
     */
    private static final int BLKLIST_MANUAL_ADD = 0;
    private static final int BLKLIST_SELECT_ADD = 1;

    /**
     * Registered with the remote manager in onCreate and unregistered in onDestroy; both callbacks
     * have empty bodies.
     */
    private IRpmmsContactListListener mContactLinst = new IRpmmsContactListListener.Stub() {

        @Override
        public void onError(ImErrorInfo error) {
        }

        @Override
        public void onMessage(int messageType, ImMessageInfo msg) {
        }
    };

    /**
     * Runs the blacklist query off the UI thread and binds the result on the UI thread in
     * onPostExecute.
     */
    private class LoadMsgBlackTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... unused) {
            Cursor cursor = null;
            // Keeps only rows whose op column is not 68, so rows with that value never reach the
            // list.
            String clause = "op!="
                    + Long.toString(68L);
            // managedQuery lets the activity manage this cursor over its lifecycle.
            cursor = managedQuery(rpmms.Blacklist.CONTENT_URI, PROJECTION,
                    clause, null, null);
            mCursor = cursor;
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // A null or closed cursor leaves the adapter, count and visible views unchanged.
            if ((result == null) || (result.isClosed())) {
                return;
            }
            // Old checkbox references belong to the previous binding and are dropped before
            // changeCursor, which also closes the previous cursor.
            mCheckboxList.clear();
            mListAdapter.changeCursor(result);
            // This is where the local count is seeded; later adds and deletes adjust it without
            // re-querying.
            mBlackListCount = result.getCount();
            sWithchView();
        }
    }

    /**
     * Shows a dialog with a text field. On OK, non-empty input is checked for an existing valid
     * entry under this account; a new number is appended and synced, and a duplicate produces an
     * alert instead.
     */
    private void manualAddBlackNumber() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(
                R.layout.new_msgblacklist_dialog_entry, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_blacklist);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // textEntryView is final so this listener can read the field when the
                        // button is pressed.
                        EditText editText = (EditText) (textEntryView
                                .findViewById(R.id.msg_blacklist_edit));
                        String number = editText.getText().toString();
                        // Empty input closes the dialog with no change and no message.
                        if (number != null && number.length() > 0) {
                            BlackList mBlackList = RpmmsContactListManager
                                    .getValidBlackListByNumber(
                                            MsgBlackListActivity.this, number,
                                            mAccoutId);
                            // Null means no valid entry exists for this number and account, so the
                            // number may be added.
                            if (mBlackList == null) {
                                BlackList blacklist = new BlackList();
                                blacklist.setNumber(number);
                                blacklist.setOperate(82);
                                RpmmsContactListManager.appendBlackList(
                                        MsgBlackListActivity.this, blacklist,
                                        mAccoutId);
                                // The count changes locally so the empty note hides at once; for
                                // example, going from 0 to 1 switches to the list.
                                mBlackListCount++;
                                mCheckboxList.clear();
                                sWithchView();
                                // The sync runs after the local append, and a RemoteException is
                                // only printed, so the appended entry stays either way.
                                try {
                                    if (mContactMgrAdapter != null) {
                                        mContactMgrAdapter.doSyncBlackList();
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The alert text is the number, a space and the repeat message.
                                String meg = number
                                        + " "
                                        + MsgBlackListActivity.this.getString(
                                                R.string.number_repeat)
                                                .toString();
                                new AlertDialog.Builder(
                                        MsgBlackListActivity.this)
                                        .setTitle(
                                                MsgBlackListActivity.this
                                                        .getString(
                                                                R.string.account_activity_alertdialog_title)
                                                        .toString())
                                        .setMessage(meg)
                                        .setPositiveButton(
                                                MsgBlackListActivity.this
                                                        .getText(R.string.details_ok_btn_text),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {

                                                    }
                                                }).show();
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the list when mBlackListCount is above zero and the empty note otherwise; for example,
     * deleting the last 2 of 2 entries takes the count to 0 and shows the note.
     */
    private void sWithchView() {
        if (mBlackListCount > 0) {
            mNoDataNoteView.setVisibility(View.GONE);
            mMsgBlkList.setVisibility(View.VISIBLE);
        } else {
            mMsgBlkList.setVisibility(View.GONE);
            mNoDataNoteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each row's number and a checkbox whose ticked state is read from mCheckedList by row
     * id, so the state follows the row rather than a recycled view.
     */
    class MsgBlackListAdapter extends CursorAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public MsgBlackListAdapter(Context context) {
            // Starts without a cursor; LoadMsgBlackTask supplies one through changeCursor.
            super(context, null);
            mContext = context;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 0 is _id and column 1 is mobile, as listed in PROJECTION.
            Integer index = cursor.getInt(0);
            String phoneNum = cursor.getString(1);
            if (phoneNum != null) {
                TextView number = (TextView) view
                        .findViewById(R.id.black_number);
                number.setText(phoneNum);
            }
            CheckBox cb = (CheckBox) view.findViewById(R.id.blacklist_cb);
            // The tag is set before setChecked. If a listener from an earlier binding of this
            // recycled view fires, it reads this row's id and only confirms the state just taken
            // from mCheckedList.
            cb.setTag(index);
            if (itemIsChecked(index)) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            // Each binding adds the checkbox again so select-all and cancel can reach the visible
            // boxes.
            mCheckboxList.add(cb);
            // Replaces any earlier listener and keeps mCheckedList in step with the box, adding or
            // removing this row's id once.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton btn,
                        boolean isChecked) {
                    Integer index = (Integer) btn.getTag();
                    if (isChecked) {
                        if (!itemIsChecked(index)) {
                            mCheckedList.add(index);
                        }
                    } else {
                        if (itemIsChecked(index)) {
                            // index is an Integer, so remove(Object) takes out that id value, not
                            // the element at that position.
                            mCheckedList.remove(index);
                        }
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.msg_blacklist_item, parent,
                    false);
            return v;
        }
    }

    /**
     * Linear scan using equals, because Integer ids outside the small cached range are separate
     * objects and == would compare references.
     */
    public boolean itemIsChecked(Integer id) {
        boolean isChecked = false;
        for (int i = 0; i < mCheckedList.size(); i++) {
            if (mCheckedList.get(i).equals(id)) {
                isChecked = true;
                break;
            }
        }
        return isChecked;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Results other than RESULT_OK are ignored, as are unknown request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_FOR_SELECT_NUMBER: {
                if (intent == null) {
                    return;
                }
                // The selection activity returns a list of strings under sSelRes; each entry goes
                // through the same duplicate check as a typed number.
                ArrayList<String> list = intent.getExtras().getStringArrayList(
                        PbNumOrMailSelectActivity.sSelRes);
                int size = list.size();
                // An empty result list changes nothing and does not sync.
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        String number = list.get(i);
                        if (number != null && number.length() > 0) {
                            BlackList mBlackList = RpmmsContactListManager
                                    .getValidBlackListByNumber(
                                            MsgBlackListActivity.this, number,
                                            mAccoutId);
                            // A duplicate shows its own alert, so several duplicates in one result
                            // open several alerts.
                            if (mBlackList == null) {
                                BlackList blacklist = new BlackList();
                                blacklist.setNumber(number);
                                blacklist.setOperate(82);
                                RpmmsContactListManager.appendBlackList(
                                        MsgBlackListActivity.this, blacklist,
                                        mAccoutId);
                                mBlackListCount++;
                            } else {
                                String meg = number
                                        + " "
                                        + MsgBlackListActivity.this.getString(
                                                R.string.number_repeat)
                                                .toString();
                                new AlertDialog.Builder(
                                        MsgBlackListActivity.this)
                                        .setTitle(
                                                MsgBlackListActivity.this
                                                        .getString(
                                                                R.string.account_activity_alertdialog_title)
                                                        .toString())
                                        .setMessage(meg)
                                        .setPositiveButton(
                                                MsgBlackListActivity.this
                                                        .getText(R.string.details_ok_btn_text),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {

                                                    }
                                                }).show();
                            }
                        }
                    }
                    // The view switch and the sync happen once for the whole batch, after the
                    // loop.
                    mCheckboxList.clear();
                    sWithchView();
                    try {
                        if (mContactMgrAdapter != null) {
                            mContactMgrAdapter.doSyncBlackList();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }
                break;
            }
        }
    }

    /**
     * Called with the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_blacklist);
        // Read first because every add below passes this account id.
        mAccoutId = RpmmsApp.getApplication(this).getAccountId();
        // If the connection or manager is missing, mContactMgrAdapter stays null and later sync
        // calls are skipped.
        try {
            IImConnection conn = RpmmsApp.getApplication(this).getConnection();
            if (conn != null) {
                mContactMgrAdapter = conn.getRpmmsContactListManager();
                if (mContactMgrAdapter != null) {
                    mContactMgrAdapter.registerContactListListener(mContactLinst);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mMsgBlkList = (ListView) findViewById(R.id.msg_black_list);
        mNewButton = (Button) findViewById(R.id.btnNew);
        mDelButton = (Button) findViewById(R.id.btnDelete);
        mNoDataNoteView = findViewById(R.id.msg_blacklist_nodata_note);

        // The adapter must exist before LoadMsgBlackTask runs, because onPostExecute calls
        // changeCursor on it.
        mListAdapter = new MsgBlackListAdapter(this);
        mMsgBlkList.setAdapter(mListAdapter);

        mNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MsgBlackListActivity.this)
                        .setTitle(R.string.new_blacklist)
                        .setItems(R.array.select_dialog_items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // which is the position of the tapped item in
                                        // select_dialog_items.
                                        switch (which) {
                                        case BLKLIST_MANUAL_ADD:
                                            manualAddBlackNumber();
                                            break;
                                        case BLKLIST_SELECT_ADD:
                                            // 选择联系人的号码
                                            PbNumOrMailSelectActivity
                                                    .StartSelectForResult(
                                                            MsgBlackListActivity.this,
                                                            null,
                                                            REQUEST_CODE_FOR_SELECT_NUMBER,
                                                            0);
                                            break;
                                        }
                                    }
                                }).create().show();
            }
        });
        mDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is taken when the button is pressed; the confirm callback copies that
                // many ids from mCheckedList.
                final int delSize = mCheckedList.size();
                // With nothing ticked, the button does nothing and no dialog opens.
                if (delSize > 0) {
                    new AlertDialog.Builder(MsgBlackListActivity.this)
                            .setTitle(R.string.account_activity_alertdialog_title)
                            .setMessage(R.string.delete_mail_ornot)
                            .setPositiveButton(
                                    R.string.add_attachment_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // Copies the Integer ids into a long array and lowers
                                            // the count once per id; for example, 3 ticked of 5
                                            // leaves a count of 2.
                                            long[] bls_id = new long[delSize];
                                            for (int i = 0; i < delSize; i++) {
                                                bls_id[i] = mCheckedList
                                                        .get(i);
                                                mBlackListCount--;
                                            }
                                            // The selection and checkbox references are cleared
                                            // before the rows are removed.
                                            mCheckedList.clear();
                                            mCheckboxList.clear();
                                            // Deletes by row id locally, then updates the view and
                                            // asks the remote manager to sync.
                                            RpmmsContactListManager
                                                    .delBlackList(
                                                            MsgBlackListActivity.this,
                                                            bls_id);
                                            sWithchView();
                                            try {
                                                if (mContactMgrAdapter != null) {
                                                    mContactMgrAdapter.doSyncBlackList();
                                                }
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton(
                                    R.string.add_attachment_dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    }).show();
                }
            }
        });

        // Started last, after the views, adapter and listeners are set up, since onPostExecute
        // uses them.
        mLoadMsgBlackTask = new LoadMsgBlackTask();
        mLoadMsgBlackTask.execute();
    }

    /**
     * Returns true with no items; the items are added each time in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) on an unfinished task stops onPostExecute from running after the activity
        // is destroyed.
        if (mLoadMsgBlackTask != null
                && mLoadMsgBlackTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadMsgBlackTask.cancel(true);
            mLoadMsgBlackTask = null;
        }
        // Undoes the registration made in onCreate.
        try {
            if (mContactMgrAdapter != null) {
                mContactMgrAdapter.unregisterContactListListener(mContactLinst);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        // Ids come from the full cursor, not only from bound rows. Ticking each box then fires its
        // listener, which finds the id already present and adds nothing.
        case MENU_OPTION_SELECT_ALL:
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    mCheckedList.clear();
                    do {
                        int id = mCursor.getInt(0);
                        mCheckedList.add(id);
                    } while (mCursor.moveToNext());
                }
            }
            for (int i = 0; i < mCheckboxList.size(); i++) {
                CheckBox cb = mCheckboxList.get(i);
                if (!cb.isChecked())
                    cb.setChecked(true);
            }

            break;
        // The list is cleared first, so listeners fired by unticking find their ids already
        // absent.
        case MENU_OPTION_SELECT_CANCEL:
            mCheckedList.clear();
            for (int i = 0; i < mCheckboxList.size(); i++) {
                CheckBox cb = mCheckboxList.get(i);
                if (cb.isChecked())
                    cb.setChecked(false);
            }
            break;

        // Any other item only drops the checkbox references and still reports the item as handled.
        default:
            mCheckboxList.clear();
            break;
        }

        return true;
    }

    /**
     * Rebuilt before each display: fewer ticked than mBlackListCount offers select-all, otherwise
     * deselect. For example, 2 of 5 offers select-all and 5 of 5 offers deselect; with 0 of 0 the
     * deselect item appears.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        if (mCheckedList.size() < mBlackListCount) {
            menu.add(0, MENU_OPTION_SELECT_ALL, 0,
                    R.string.select_all_menu_label).setIcon(
                    R.drawable.ic_menu_selectall);
        } else {
            menu.add(0, MENU_OPTION_SELECT_CANCEL, 0,
                    R.string.deselect_all_action).setIcon(
                    R.drawable.ic_menu_email_deselect_mail);
        }
        return true;
    }

}
