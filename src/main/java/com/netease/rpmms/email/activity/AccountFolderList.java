/*
 * Builds the mail home list: a title row, the five combined folders with message counts for the
 * default account, a second title, then the accounts with the unread count of each account's
 * type-1 mailbox. Only that default account and the accounts whose belongToAccount points at it
 * are listed, or every account when there is no default (-1). loadRows rebuilds the whole row list
 * from the content provider and hands it to AccountsAdapter, which draws title rows and item rows
 * as two view types. The list is rebuilt on every resume, and again on the UI thread through
 * mHandler when a refresh started from the context menu ends or fails. The Controller callback is
 * registered only between onResume and onPause.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.setup.AccountProxyActivity;
import com.netease.rpmms.email.activity.setup.AccountProxyNetChecking;
import com.netease.rpmms.email.activity.setup.AccountSettings;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.ArrayList;

/**
 * The mail home: the combined folders of the default main account (inbox, unread, starred,
 * drafts, outbox) and its accounts, the main one and its proxied mailboxes. A folder opens the
 * conversation list, an account its mailboxes.
 */
public class AccountFolderList extends ListActivityEx implements AdapterView.OnItemClickListener {
    /**
     * Column order matters: loadRows reads these by index 0 to 4 as id, name, address, enabled
     * flag and main-account flag.
     */
    private static final String[] ACCOUNT_PROJECTION = new String[] {
        "_id", "displayName", "emailAddress", "isEnable", "isMainAccount"
    };

    /** The combined folders, by id, with their names. */
    private static final long[] SMART_FOLDER_IDS = new long[] { -2, -3, -4, -5, -6 };
    /**
     * Parallel to SMART_FOLDER_IDS: entry i names folder i, so both arrays must keep the same
     * length and order.
     */
    private static final int[] SMART_FOLDER_NAMES = new int[] {
        R.string.account_folder_list_summary_inbox,
        R.string.account_folder_list_summary_unread,
        R.string.account_folder_list_summary_starred,
        R.string.account_folder_list_summary_drafts,
        R.string.account_folder_list_summary_outbox
    };

    /**
     * Row kinds; the adapter maps ROW_SEPARATOR to view type 0 and both other kinds to view type
     * 1.
     */
    private static final int ROW_SEPARATOR = 0;
    private static final int ROW_FOLDER = 1;
    private static final int ROW_ACCOUNT = 2;

    /**
     * Read again by each loadRows; -1 when there is no default account, which lists every account
     * and makes the add-account menu item do nothing.
     */
    private long mMainAccountId;
    private AccountsAdapter mListAdapter;
    private Controller mController;
    private ControllerResults mControllerCallback = new ControllerResults();
    private Handler mHandler = new Handler();

    /**
     * CLEAR_TOP brings an existing instance of this list forward and closes the activities above
     * it in the task, instead of stacking another copy.
     */
    public static void actionShowAccounts(Context context) {
        Intent i = new Intent(context, AccountFolderList.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * One list row: a section title, a combined folder or an account.
     */
    private static class Row {
        /**
         * One of ROW_SEPARATOR, ROW_FOLDER or ROW_ACCOUNT; it decides click handling, the context
         * menu and which layout getView uses.
         */
        int mType;
        /**
         * Combined-folder id (negative) or account row id; title rows keep 0, which getItemId
         * returns for them.
         */
        long mId;
        String mName;
        String mSummary;
        /**
         * Count shown on the row; getView hides it when it is zero.
         */
        int mCount;
        /**
         * Only account rows set these two, from the isEnable and isMainAccount columns; the
         * context menu uses them to choose which items to show.
         */
        boolean mEnabled = true;
        boolean mMainAccount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; it lets onRefresh show the title-bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.account_folder_list);
        mController = Controller.getInstance(getApplication());
        mListAdapter = new AccountsAdapter(this);
        setListAdapter(mListAdapter);
        getListView().setOnItemClickListener(this);
        // Long presses go to onCreateContextMenu, which builds a menu only for account rows.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results are heard only while the list is visible; the loadRows that follows picks up
        // anything that changed while it was paused.
        mController.addResultCallback(mControllerCallback);
        loadRows();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next resume, refresh results neither reload the list nor hide the
        // spinner.
        mController.removeResultCallback(mControllerCallback);
    }

    private void loadRows() {
        // Taken again on every call, so a change of default account shows after the next resume.
        mMainAccountId = EmailContent.Account.getDefaultAccountId(this);
        ArrayList<Row> rows = new ArrayList<Row>();

        rows.add(separator(R.string.account_folder_list_separator_mailbox));
        for (int i = 0; i < SMART_FOLDER_IDS.length; i++) {
            Row row = new Row();
            row.mType = ROW_FOLDER;
            row.mId = SMART_FOLDER_IDS[i];
            row.mName = getString(SMART_FOLDER_NAMES[i]);
            // The selection built for this combined folder id and the default account goes
            // straight into the message query; count() returns how many rows match.
            String selection = Utility.buildMailboxIdSelection(getContentResolver(), row.mId,
                    mMainAccountId);
            // The combined inbox counts its unread messages, the other folders all of theirs.
            if (row.mId == -2) {
                selection += " AND flagRead=0";
            }
            row.mCount = count(selection, null);
            rows.add(row);
        }

        rows.add(separator(R.string.account_folder_list_separator_accounts));
        String selection = null;
        String[] selectionArgs = null;
        // Without a default account (-1), selection stays null and every account row is listed.
        if (mMainAccountId != -1) {
            selection = "_id=? OR belongToAccount=?";
            selectionArgs = new String[] { Long.toString(mMainAccountId), Long.toString(mMainAccountId) };
        }
        Cursor c = getContentResolver().query(EmailContent.Account.CONTENT_URI,
                ACCOUNT_PROJECTION, selection, selectionArgs, "isMainAccount DESC, _id");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Row row = new Row();
                    row.mType = ROW_ACCOUNT;
                    row.mId = c.getLong(0);
                    row.mName = c.getString(1);
                    row.mSummary = c.getString(2);
                    // Falls back to the address when the display name is null or empty.
                    if (row.mName == null || row.mName.length() == 0) {
                        row.mName = row.mSummary;
                    }
                    row.mEnabled = c.getInt(3) != 0;
                    row.mMainAccount = c.getInt(4) != 0;
                    // Unread count of the account's type-1 mailbox; the id found is put into the
                    // count query as given.
                    long inboxId = EmailContent.Mailbox.findMailboxOfType(this, row.mId, 1);
                    row.mCount = count("mailboxKey=? AND flagRead=0",
                            new String[] { Long.toString(inboxId) });
                    rows.add(row);
                }
            } finally {
                c.close();
            }
        }
        // Replaces the adapter's list in one step and redraws it.
        mListAdapter.setRows(rows);
    }

    /**
     * Title rows carry only a name; their id and count stay 0.
     */
    private Row separator(int nameId) {
        Row row = new Row();
        row.mType = ROW_SEPARATOR;
        row.mName = getString(nameId);
        return row;
    }

    /**
     * Counts matching messages by fetching only their ids; a null cursor counts as 0, and the
     * cursor is closed on every path.
     */
    private int count(String selection, String[] selectionArgs) {
        Cursor c = getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, selection, selectionArgs, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Title rows never arrive here, because isEnabled returns false for them.
        Row row = (Row) mListAdapter.getItem(position);
        if (row.mType == ROW_FOLDER) {
            // A combined folder opens by its negative id; an account row opens that account's
            // mailbox list.
            CustomizeSessionMessagesList.actionHandleMailbox(this, row.mId);
        } else if (row.mType == ROW_ACCOUNT) {
            MailboxList.actionHandleAccount(this, row.mId);
        }
    }

    /**
     * Syncs the inbox of an account.
     */
    private void onRefresh(long accountId) {
        // The spinner is shown only when a mailbox is found; ControllerResults hides it and
        // reloads the counts when the update reports 100% or an error.
        long inboxId = EmailContent.Mailbox.findMailboxOfType(this, accountId, 1);
        if (inboxId != -1) {
            setProgressBarIndeterminateVisibility(true);
            mController.updateMailbox(accountId, inboxId, mControllerCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.account_folder_list_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.compose:
                // mMainAccountId may be -1; MessageCompose then falls back to the default account
                // itself.
                MessageCompose.actionCompose(this, mMainAccountId);
                return true;
            case R.id.add_new_account:
                // Proxied mailboxes are added under the main account, so nothing happens without
                // one.
                if (mMainAccountId != -1) {
                    AccountProxyActivity.actionNewAccountProxy(this, mMainAccountId);
                }
                return true;
            case R.id.account_mgr:
                AccountMgrActivity.actionAccountMgrActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Row row = (Row) mListAdapter.getItem(info.position);
        // Title rows and combined folders get no context menu.
        if (row.mType != ROW_ACCOUNT) {
            return;
        }
        menu.setHeaderTitle(row.mName);
        getMenuInflater().inflate(R.menu.account_folder_list_context, menu);
        // A disabled proxied mailbox can only be started again; the main account is not deleted
        // here.
        menu.findItem(R.id.refresh_account).setVisible(row.mEnabled);
        // Example: a disabled proxied mailbox shows start but neither refresh nor delete; an
        // enabled main account shows refresh but not delete.
        menu.findItem(R.id.start_account).setVisible(!row.mEnabled && !row.mMainAccount);
        menu.findItem(R.id.delete_account).setVisible(row.mEnabled && !row.mMainAccount);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row is looked up again by position in the adapter's current list.
        Row row = (Row) mListAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.open_folder:
                MailboxList.actionHandleAccount(this, row.mId);
                return true;
            case R.id.refresh_account:
                onRefresh(row.mId);
                return true;
            case R.id.edit_account:
                AccountSettings.actionSettings(this, row.mId);
                return true;
            case R.id.start_account:
                AccountProxyActivity.actionStartAccountProxy(this, row.mId);
                return true;
            case R.id.delete_account:
                // The validation screen needs the full account record; nothing happens if the
                // account no longer exists.
                EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, row.mId);
                if (account != null) {
                    // Operation 2 removes the proxied mailbox on the server and disables it here.
                    AccountProxyNetChecking.actionValidateSettings(this, account, 2, false);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Holds the row list built by loadRows; the positions passed in by the list view and the menus
     * index straight into it.
     */
    private class AccountsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<Row> mRows = new ArrayList<Row>();

        public AccountsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setRows(ArrayList<Row> rows) {
            // The list is kept as passed, not copied, so loadRows builds a fresh one on each call.
            mRows = rows;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mRows.size();
        }

        public Object getItem(int position) {
            return mRows.get(position);
        }

        public long getItemId(int position) {
            return mRows.get(position).mId;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because title rows are not clickable; this makes the ListView ask isEnabled
            // for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return mRows.get(position).mType != ROW_SEPARATOR;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, so a recycled view only comes back for a row of the same kind;
            // otherwise a title view could reach the item code and findViewById would find none of
            // its views.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).mType == ROW_SEPARATOR ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = mRows.get(position);
            if (row.mType == ROW_SEPARATOR) {
                View view = convertView != null ? convertView
                        : mInflater.inflate(R.layout.list_separator, parent, false);
                ((TextView) view.findViewById(R.id.folder_separator)).setText(row.mName);
                return view;
            }
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.account_folder_list_item, parent, false);
            ((TextView) view.findViewById(R.id.name)).setText(row.mName);
            TextView summary = (TextView) view.findViewById(R.id.description1);
            summary.setText(row.mSummary);
            // Folder rows have no summary, so the second line is hidden for them.
            summary.setVisibility(row.mSummary != null ? View.VISIBLE : View.GONE);
            TextView count = (TextView) view.findViewById(R.id.new_message_count);
            count.setText(Integer.toString(row.mCount));
            count.setVisibility(row.mCount > 0 ? View.VISIBLE : View.GONE);
            View chip = view.findViewById(R.id.chip);
            if (row.mType == ROW_ACCOUNT) {
                // The colour is the account id modulo the number of chips, e.g. id 7 with 4 chips
                // uses chip 3, so an account keeps the same colour across reloads.
                chip.setBackgroundResource(MessageListCommons.mColorChipResIds[
                        (int) (row.mId % MessageListCommons.mColorChipResIds.length)]);
                chip.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the chip's space, so folder names line up with account names.
                chip.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    /**
     * Stops the title progress when a refresh ends and shows the new counts.
     */
    private class ControllerResults implements Controller.Result {
        /**
         * Reached for refreshes started in onRefresh; it acts only when the update fails (result
         * not null) or reaches 100%.
         */
        public void updateMailboxCallback(MessagingException result, long accountId,
                long mailboxId, int progress, int numNewMessages, int unreadMessageCount,
                String displayMsg, long currentTime) {
            if (result != null || progress == 100) {
                // Posted to the Handler created with the activity, so the spinner and the adapter
                // are touched on the UI thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        loadRows();
                    }
                });
            }
        }

        /**
         * The remaining callbacks are not used by this list and do nothing.
         */
        public void loadAttachmentCallback(MessagingException result, long messageId,
                long attachmentId, int progress) {
        }

        public void loadMessageForViewCallback(MessagingException result, long messageId,
                int progress) {
        }

        public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId,
                int bodyPartId, int progress) {
        }

        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long mailboxId, int progress, long tag) {
        }

        public void sendMailCallback(MessagingException result, long accountId, long messageId,
                int progress) {
        }

        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {
        }

        public void proxyAccountNetOpCallback(MessagingException result, long accountId,
                String func, int op, int progress) {
        }

        public void downloadContactsCallback(MessagingException result, long accountId,
                int progress, Folder.ContactResult cr) {
        }

        public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae) {
        }
    }
}
