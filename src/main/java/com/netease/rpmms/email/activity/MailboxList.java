/*
 * Shows the visible mailboxes of one account as a list and sends the user on to message lists,
 * compose, account settings, proxy settings and a signature dialog. onCreate reads the account id
 * from the intent, then starts LoadMailboxesTask to fill MailboxListAdapter and
 * LoadAccountNameTask to set the title; a missing id or account name finishes the activity. While
 * the activity is resumed, ControllerResults receives Controller callbacks for this account and
 * turns them into progress-icon and error-banner updates. MailboxListHandler applies those updates
 * on the thread that created the activity. The adapter batches content changes with a timer, so a
 * burst of changes turns into spaced requeries.
 */
package com.netease.rpmms.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.activity.setup.AccountProxyActivity;
import com.netease.rpmms.email.activity.setup.AccountSettings;
import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ListActivityEx;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.util.Timer;
import java.util.TimerTask;

public class MailboxList extends ListActivityEx implements AdapterView.OnItemClickListener, View.OnClickListener {
    //
    // Intent extras (internal to this activity)
    //
    private static final String EXTRA_ACCOUNT_ID = "com.netease.rpmms.email.activity._ACCOUNT_ID";
    private static final String TAG = "MailboxList";

    /**
     * Limits rows to the bound account and to visible mailboxes whose type lies from 0 up to 63;
     * the single ? is filled with the account id by LoadMailboxesTask.
     */
    private static final String MAILBOX_SELECTION = "accountKey=? AND type<64 AND type>=0 AND flagVisible=1";

    /**
     * -1 means no account was passed; onCreate then finishes, and the actions that need an account
     * check for this value first.
     */
    private long mAccountId;
    private ListView mListView;
    private MailboxListAdapter mListAdapter;

    private ProgressBar mProgressIcon;
    private TextView mErrorBanner;

    /**
     * Created along with the activity, so its messages are handled on the activity's thread;
     * Controller callbacks reach the views only through this handler.
     */
    private MailboxListHandler mHandler = new MailboxListHandler();
    /**
     * Registered with Controller in onResume and removed in onPause, so results that arrive while
     * the screen is paused are not seen here.
     */
    private ControllerResults mControllerCallback = new ControllerResults();

    /**
     * Both task references are kept so onDestroy can cancel unfinished runs; onResume also
     * restarts the name task once its previous run has finished.
     */
    private LoadMailboxesTask mLoadMailboxesTask;
    private LoadAccountNameTask mLoadAccountNameTask;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance in the task and clears the
     * activities above it, instead of stacking another copy.
     */
    public static void actionHandleAccount(Context context, long accountId) {
        Intent i = new Intent(context, MailboxList.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        context.startActivity(i);
    }

    /**
     * Finishing after the account list is launched keeps this screen from staying underneath it.
     */
    private void onAccounts() {
        AccountFolderList.actionShowAccounts(this);
        finish();
    }

    private void onCompose() {
        MessageCompose.actionCompose(this, mAccountId);
    }

    private void onEditAccount() {
        AccountSettings.actionSettings(this, mAccountId);
    }

    private void onNetSetting() {
        if (mAccountId != -1) {
            AccountProxyActivity.actionEditAccountProxy(this, mAccountId);
        }
    }

    /**
     * Loads the mailbox row so the destination can be chosen by its type; an id of -1 is ignored.
     */
    private void onOpenMailbox(final long mailboxId) {
        if (mailboxId != -1) {
            EmailContent.Mailbox mb = EmailContent.Mailbox.restoreMailboxWithId(this, mailboxId);
            // Drafts, outbox, favorites and trash open in the plain message list;
            // all other mailboxes open in the session list.
            if ((mb.mType == 4) || (mb.mType == 5)
                    || (mb.mType == 9) || (mb.mType == 7)) {
                MessageList.actionHandleMailbox(this, mailboxId);
            } else {
                CustomizeSessionMessagesList.actionHandleMailbox(this, mailboxId);
            }
        }
    }

    /**
     * A non-negative id syncs just that mailbox, while a negative id, such as the -1 from the
     * refresh button and menu, refreshes the account's mailbox list. The icon is shown at once and
     * hidden later by ControllerResults when a failure or progress 100 arrives.
     */
    private void onRefresh(long mailboxId) {
        Controller controller = Controller.getInstance(getApplication());
        mHandler.progress(true);
        if (mailboxId >= 0) {
            controller.updateMailbox(mAccountId, mailboxId, mControllerCallback);
        } else {
            controller.updateMailboxList(mAccountId, mControllerCallback);
        }
    }

    /**
     * Builds a dialog prefilled from the stored account. OK writes the sender name, the signature
     * text and the enabled flag back in one update, and Cancel throws the edits away. The menu
     * item that leads here is hidden in onCreateOptionsMenu.
     */
    private void onSetAccountSignature() {
        if (mAccountId != -1) {
            final EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, mAccountId);

            View view = getLayoutInflater().inflate(R.layout.dialog_email_signature, null);
            final EditText senderName = (EditText) view.findViewById(R.id.sendername);
            final EditText signature = (EditText) view.findViewById(R.id.signature);
            final CheckBox enableSign = (CheckBox) view.findViewById(R.id.enableSignature);
            final Button okButton = (Button) view.findViewById(R.id.okbtn);
            final Button cancelButton = (Button) view.findViewById(R.id.cancelbtn);
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.email_sign_label)
                    .setView(view).create();
            okButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Sized for the three account columns written below; the checkbox state is
                    // stored as 1 or 0.
                    ContentValues cv=new ContentValues(3);
                    String signatureText=signature.getText().toString();
                    String senderNameText=senderName.getText().toString();
                    cv.put("signatureContent", signatureText);
                    cv.put("signatureEnable", enableSign.isChecked()?1:0);
                    cv.put("senderName", senderNameText);
                    // Updates the account object loaded when the dialog opened; the dialog closes
                    // only after the update call returns.
                    account.update(MailboxList.this, cv);
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Fields are filled only when the stored value is non-empty, so otherwise the layout's
            // own initial text stays.
            String senderNameText = account.mSenderName;
            if (senderNameText != null && !"".equals(senderNameText)) {
                char[] senderNameChars = senderNameText.toCharArray();
                senderName.setText(senderNameChars, 0, senderNameChars.length);
            }
            String signatureText = account.mSignatureContent;
            if (signatureText != null && !"".equals(signatureText)) {
                char[] signatureChars = signatureText.toCharArray();
                signature.setText(signatureChars, 0, signatureChars.length);
            }
            enableSign.setChecked(account.mSignatureEnable);
            dialog.show();
        }
    }

    /**
     * Update title progress according to the condition of the title progress map
     *
     * Title progress is displayed if any visible mailbox of the account
     * is in the map and hidden otherwise.
     */
    private void updateTitleProgress(long accountId) {
        Uri uri = EmailContent.Mailbox.CONTENT_URI;
        // Only ids are fetched; a null cursor leaves the progress icon exactly as it was.
        Cursor cr = getContentResolver().query(uri, EmailContent.ID_PROJECTION, "flagVisible=1 AND accountKey=?",
                new String[] {String.valueOf(accountId)}, null);
        if (cr != null) {
            boolean titleProgressFlag = false;
            try {
                while (cr.moveToNext()) {
                    if (RpmmsApp.isKeyInTitleProgressMap(cr.getLong(0))) {
                        titleProgressFlag = true;
                        break;
                    }
                }
                if (titleProgressFlag) {
                    mHandler.progress(true);
                } else {
                    mHandler.progress(false);
                }
            } finally {
                // Closed in finally so the cursor is released even if a map lookup throws.
                cr.close();
            }
        }

    }

    /**
     * Handlers for incoming messages
     */
    private class MailboxListHandler extends Handler {
        /**
         * arg1 carries 1 to show the progress icon or 0 to hide it.
         */
        private static final int MSG_PROGRESS = 1;
        /**
         * obj carries the banner text, or null to hide the banner.
         */
        private static final int MSG_ERROR_BANNER = 2;
        /**
         * Makes the adapter requery its cursor on this handler's thread.
         */
        private static final int MSG_REQUERY_LIST = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    boolean showProgressIcon = (msg.arg1 != 0);
                    if (showProgressIcon) {
                        mProgressIcon.setVisibility(View.VISIBLE);
                    } else {
                        mProgressIcon.setVisibility(View.GONE);
                    }
                    break;
                case MSG_ERROR_BANNER:
                    String message = (String) msg.obj;
                    // Checking the current visibility keeps the appear or disappear animation from
                    // replaying when the banner is already in the wanted state; a new message on a
                    // banner that is already shown only replaces the text.
                    boolean messageShown = (mErrorBanner.getVisibility() == View.VISIBLE);
                    if (message != null) {
                        mErrorBanner.setText(message);
                        if (!messageShown) {
                            mErrorBanner.setVisibility(View.VISIBLE);
                            mErrorBanner.startAnimation(AnimationUtils.loadAnimation(
                                    MailboxList.this, R.anim.header_appear));
                        }
                    } else {
                        if (messageShown) {
                            mErrorBanner.setVisibility(View.GONE);
                            mErrorBanner.startAnimation(AnimationUtils.loadAnimation(
                                    MailboxList.this, R.anim.header_disappear));
                        }
                    }
                    break;
                case MSG_REQUERY_LIST:
                    // Goes through doRequery, which skips the adapter's throttled
                    // onContentChanged.
                    mListAdapter.doRequery();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Call from any thread to start/stop progress indicator(s)
         */
        public void progress(boolean progress) {
            // Message.obtain reuses a pooled message, and posting it rather than touching the
            // views directly is what lets callers on any thread use this.
            Message msg = Message.obtain();
            msg.what = MSG_PROGRESS;
            msg.arg1 = progress ? 1 : 0;
            sendMessage(msg);
        }

        /**
         * Called from refreshList, which can run on the refresh Timer's background thread.
         */
        public void requeryList() {
            this.sendEmptyMessage(MSG_REQUERY_LIST);
        }

        public void showErrorBanner(String message) {
            Message msg = Message.obtain();
            msg.what = MSG_ERROR_BANNER;
            msg.obj = message;
            sendMessage(msg);
        }
    }

    /**
     * Callback for async Controller results
     */
    private class ControllerResults implements Controller.Result {

        /**
         * Maps a failure to a string resource: authentication and certificate failures are picked
         * by class, all others by their exception type code, and unknown codes fall back to the
         * network error text. With no failure, any progress above zero hides an earlier banner,
         * while progress 0 leaves it as it is. For example, a failure with code 2 shows the
         * TLS-required text, and a later success callback at progress 10 clears it.
         */
        private void updateBanner(MessagingException result, int progress) {
            if (result != null) {
                int id;
                if (result instanceof AuthenticationFailedException) {
                    id = R.string.account_setup_failed_dlg_auth_message;
                } else if (result instanceof CertificateValidationException) {
                    id = R.string.account_setup_failed_dlg_certificate_message;
                } else {
                    switch (result.getExceptionType()) {
                        case 1:
                            id = R.string.account_setup_failed_ioerror;
                            break;
                        case 2:
                            id = R.string.account_setup_failed_tls_required;
                            break;
                        case 3:
                            id = R.string.account_setup_failed_auth_required;
                            break;
                        case 4:
                            id = R.string.account_setup_failed_security;
                            break;
                        case 8:
                            id = R.string.flow_guage;
                            break;
                        default:
                            id = R.string.status_network_error;
                            break;
                    }
                }
                mHandler.showErrorBanner(getString(id));
            } else if (progress > 0) {
                // we have begun to make progress, so we clear the error message.
                mHandler.showErrorBanner(null);
            }
        }

        /**
         * A failure or progress 100 hides the icon and progress 0 shows it; values from 1 to 99
         * leave it unchanged, so intermediate callbacks post no UI messages.
         */
        private void updateProgress(MessagingException result, int progress) {
            if (result != null || progress == 100) {
                mHandler.progress(false);
            } else if (progress == 0) {
                mHandler.progress(true);
            }
        }

        /**
         * The message, attachment, check-mail, proxy, space-sorting and contact callbacks do
         * nothing here; only send, mailbox-list and mailbox updates affect this screen.
         */
        @Override
        public void loadMessageForViewCallback(MessagingException result, long messageId, int progress) {
        }

        @Override
        public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId, int finished, int processed) {

        }

        @Override
        public void loadAttachmentCallback(MessagingException result, long messageId, long attachmentId,
                int progress) {
        }

        @Override
        public void serviceCheckMailCallback(MessagingException result, long accountId, long mailboxId,
                int progress, long tag) {
        }

        @Override
        public void sendMailCallback(MessagingException result, long accountId, long messageId, int progress) {
            // Results for other accounts are dropped because the banner and the icon describe only
            // the account shown.
            if (accountId != mAccountId) {
                return;
            }
            updateBanner(result, progress);
            updateProgress(result, progress);
        }

        @Override
        public void updateMailboxListCallback(MessagingException result, long accountId, int progress) {
            if (accountId != mAccountId) {
                return;
            }
            updateBanner(result, progress);
            updateProgress(result, progress);
        }

        @Override
        public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                int progress, int numNewMessages, int numUnreadMessages, String mailboxName, long tag) {
            /**In the following situations,
             * we will remove the mailbox with mailboxId from title progress map.
             * 1. progress == 100 and result == null. It means that the task
             *    is completed.
             * 2. result != null. In this case, task is abort with the exception. So we should
             *    remove the mailbox from map, no matter what the progress is.
             */
            if (result != null || progress == 100) {
                RpmmsApp.removeFromTitleProgressMap(mailboxId);
            }
            // The map entry is removed before this account check, so mailboxes of other accounts
            // are also cleared from the app-wide map.
            if (accountId != mAccountId) {
                return;
            }
            updateBanner(result, progress);
            updateProgress(result, progress);
        }

        @Override
        public void proxyAccountNetOpCallback(MessagingException result, long accountId, String penddingPid,
                int failcount, int totalcount) {

        }

        @Override
        public void doSpaceSortingCallback(SpaceSortingMessage message,final ArchiveException result) {
        }

        @Override
        public void downloadContactsCallback(MessagingException result,long accountId,int progress,Folder.ContactResult contractResult){
            // Do nothing
        }
    }

    /**
     * Asynchronous task for loading the mailboxes of the current account
     */
    private class LoadMailboxesTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Fixed at construction, so the query uses the account id that was current when the task
         * was created.
         */
        private long mAccountKey;

        public LoadMailboxesTask(long accountKey) {
            mAccountKey = accountKey;
        }

        @Override
        protected Cursor doInBackground(Void... params) {

            // Rows are sorted by type, then by display name; managedQuery ties the cursor's
            // lifecycle to the activity.
            return managedQuery(EmailContent.Mailbox.CONTENT_URI, mListAdapter.PROJECTION, MAILBOX_SELECTION,
                    new String[] {
                        String.valueOf(mAccountKey)
                    }, "type,displayName");
        }

        @Override
        protected void onPostExecute(Cursor mailboxesCursor) {
            // A missing or already-closed cursor is never handed to the adapter.
            if (mailboxesCursor != null && !mailboxesCursor.isClosed()) {
                mListAdapter.changeCursor(mailboxesCursor);
            }
        }
    }

    /**
     * Asynchronous task for loading the account name for the current account
     */
    private class LoadAccountNameTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String accountName = null;
            Cursor cursor = null;
            try {
                // Looks up the account row by id; an IllegalArgumentException from the resolver is
                // printed and yields null, which onPostExecute treats as a missing account.
                Uri uri = ContentUris.withAppendedId(EmailContent.Account.CONTENT_URI, mAccountId);
                cursor = getContentResolver().query(uri, new String[] { "displayName" }, null, null, null);
                if (cursor.moveToFirst()) {
                    accountName = cursor.getString(0);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return accountName;
        }

        @Override
        protected void onPostExecute(String accountName) {
            // Skipped when onDestroy has cancelled the task.
            if (!isCancelled()) {
                // If the account name could not be loaded, close this activity
                if (accountName == null) {
                    finish();
                }
                TextView headerText = (TextView) findViewById(R.id.title_right_text);
                headerText.setText(accountName);
            }
        }

    }

    /**
     * Adapter for the mailbox list.
     */
    class MailboxListAdapter extends CursorAdapter {

        public MailboxListAdapter(Context context) {
            super(context, null);
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The column order must match the COLUMN_ indices below, which bindView reads by position;
         * LoadMailboxesTask also queries with this array.
         */
        public final String[] PROJECTION = {
            "_id", "displayName", "unreadCount",
            "type", "accountKey"
        };

        public final int COLUMN_MAILBOXKEY = 0;

        public final int COLUMN_DISPLAY_NAME = 1;

        public final int COLUMN_UNREAD_COUNT = 2;

        public final int COLUMN_TYPE = 3;

        public final int COLUMN_ACCOUNT_KEY = 4;

        Context mContext;

        private LayoutInflater mInflater;

        /**
         * Timer used to reduce disruption due to Mailbox table updates. By batching them, we
         * reduce the overall overhead.
         */
        private final RefreshTimer mRefreshTimer = new RefreshTimer();

        /**
         * Elapsed-realtime stamp of the last requery request; starting at 0 makes the first change
         * normally refresh at once.
         */
        private long mLastRefreshTime = 0;

        /**
         * Minimum spacing, in milliseconds, between requeries that come through onContentChanged.
         */
        private static final long REFRESH_INTERVAL_MS = 2500;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mInflater.inflate(R.layout.mailbox_list_item, parent, false);
            return view;
        }

        /**
         * Returns a localized name for the listed types and null for any other type, in which case
         * bindView falls back to the stored display name.
         */
        private String getMailboxText(int type) {
            String result = null;
            switch (type) {
                case 1:
                    result = getString(R.string.mailbox_name_display_inbox);
                    break;
                case 4:
                    result = getString(R.string.mailbox_name_display_drafts);
                    break;
                case 7:
                    result = getString(R.string.mailbox_name_display_trash);
                    break;
                case 6:
                    result = getString(R.string.mailbox_name_display_sent);
                    break;
                case 5:
                    result = getString(R.string.mailbox_name_display_outbox);
                    break;
                case 0:
                    result = getString(R.string.mailbox_name_display_unread);
                    break;
                case 9:
                    result = getString(R.string.mailbox_name_display_favorite);
                    break;
            }
            return result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The account key is read as a string and parsed with Long.valueOf for the per-mailbox
            // count query below.
            String accountId = cursor.getString(MailboxList.MailboxListAdapter.this.COLUMN_ACCOUNT_KEY);
            int type = cursor.getInt(MailboxList.MailboxListAdapter.this.COLUMN_TYPE);

            long rowId = cursor.getLong(MailboxList.MailboxListAdapter.this.COLUMN_MAILBOXKEY);

            String displayNameText = getMailboxText(type);
            if (displayNameText == null) {
                displayNameText = cursor.getString(MailboxList.MailboxListAdapter.this.COLUMN_DISPLAY_NAME);
            }

            TextView nameView = (TextView)view.findViewById(R.id.mailbox_name);
            if (displayNameText != null) {
                nameView.setText(displayNameText);
            }

            // No status text is produced yet, so the status view stays hidden
            TextView description = (TextView)view.findViewById(R.id.mailbox_status);
            String status = null;
            if (status != null) {
                description.setText(status);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            int imageDraw;
            // The color chip comes from the activity's account id rather than the row's, taken
            // modulo the number of chip resources; with id 7 and five chips, for example, index 2
            // is used.
            imageDraw = MessageListCommons.mColorChipResIds[(int) mAccountId
                    % MessageListCommons.mColorChipResIds.length];
            view.findViewById(R.id.chip).setBackgroundResource(imageDraw);

            ImageView folderIcon = (ImageView)view.findViewById(R.id.folder_icon);
            int unreadCount = 0;
            int mailboxType = cursor.getInt(MailboxList.MailboxListAdapter.this.COLUMN_TYPE);

            // Read as a string and parsed; a null value keeps unreadCount at 0.
            String unreadStr = cursor.getString(MailboxList.MailboxListAdapter.this.COLUMN_UNREAD_COUNT);
            if (unreadStr != null)
                unreadCount = Integer.valueOf(unreadStr);
            TextView totalView = (TextView)view.findViewById(R.id.total_message_count);
            //初始化为无法布粗信息
            nameView.setTypeface(Typeface.DEFAULT);
            //获得邮件总数
            totalView.setText(Integer.toString(NeteaseQueryManager.requeryCountByMailBoxKey(MailboxList.this, mailboxType,Long.valueOf(accountId),rowId)));

            // Type 0 rows get the unread badge background and all other rows the total badge; the
            // number shown comes from a count query that runs on every bind.
            if (type == 0) {
                totalView.setBackgroundResource(R.drawable.ind_unread);
            } else {
                totalView.setBackgroundResource(R.drawable.ind_sum);
            }
            totalView.setPadding(2, 0, 2, 0);
            Drawable icon = Utility.FolderProperties.getInstance(context).getIconIds(type);
            folderIcon.setImageDrawable(icon);
        }

        /**
         * Calls the base CursorAdapter change handling directly and skips the throttling override
         * below; it is reached through MSG_REQUERY_LIST.
         */
        public void doRequery() {
            super.onContentChanged();
        }

        /**
         * Synchronized like refreshList, so the timestamp read here and the one written there stay
         * consistent.
         */
        @Override
        protected synchronized void onContentChanged() {
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                // We cannot requery closed cursors
                return;
            }

            // Calculate the delay; a negative delay refreshes immediately
            long delay = SystemClock.elapsedRealtime() - mLastRefreshTime;
            // For example, 1000 ms after the last refresh the delay is 2500 - 1000 = 1500 ms,
            // while 3000 ms after it the delay is -500 and the refresh runs at once.
            delay = REFRESH_INTERVAL_MS - delay;

            // Schedule the requery
            mRefreshTimer.schedule(delay);
        }

        /**
         * Runs on the Timer's own thread, which is why refreshList hands the requery to the
         * handler instead of touching the adapter.
         */
        class RefreshTimerTask extends TimerTask {
            @Override
            public void run() {
                refreshList();
            }
        }

        /**
         * Timer class that batches refresh requests
         */
        class RefreshTimer extends Timer {
            /**
             * Non-null while a refresh is pending; further schedule calls are ignored until
             * refreshList clears it, so a burst of changes yields one requery.
             */
            private TimerTask timerTask = null;

            protected void clear() {
                timerTask = null;
            }

            protected synchronized void schedule(long delay) {
                if (timerTask == null) {
                    if (delay < 0) {
                        refreshList();
                    } else {
                        timerTask = new RefreshTimerTask();
                        // This is the inherited Timer.schedule(task, delay) overload, not a
                        // recursive call.
                        schedule(timerTask, delay);
                    }
                }
            }
        }

        /**
         * Posts the requery, stamps the time that onContentChanged measures from, and clears the
         * pending task so the next change can schedule again.
         */
        private synchronized void refreshList() {
            mHandler.requeryList();
            mLastRefreshTime = SystemClock.elapsedRealtime();
            mRefreshTimer.clear();
        }
    }

    /**
     * Handles the refresh and compose buttons.
     */
    @Override
    public void onClick(View view) {
        // The refresh button passes -1, so it refreshes the account's whole mailbox list rather
        // than a single mailbox.
        switch (view.getId()) {
            case R.id.button_refresh:
                onRefresh(-1);
                break;
            case R.id.button_compose:
                onCompose();
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.id is the row's _id from the cursor adapter, so both actions receive a mailbox id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.open:
                onOpenMailbox(info.id);
                break;
            case R.id.refresh:
                onRefresh(info.id);
                break;
        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The custom title must be requested before setContentView, and its layout set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.mailbox_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.list_title);

        mListView = getListView();
        mProgressIcon = (ProgressBar)findViewById(R.id.title_progress_icon);
        mErrorBanner = (TextView)findViewById(R.id.connection_error_text);

        mListView.setOnItemClickListener(this);
        mListView.setItemsCanFocus(false);
        mListAdapter = new MailboxListAdapter(this);
        setListAdapter(mListAdapter);

        mAccountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);

        // With a valid id, the mailboxes and the account name load in the background; the left
        // title is set now and the right title when the name arrives.
        if (mAccountId != -1) {
            mLoadMailboxesTask = new LoadMailboxesTask(mAccountId);
            mLoadMailboxesTask.execute();

            TextView headerText = (TextView)findViewById(R.id.title_left_text);
            headerText.setText(R.string.mailbox_list_title);

            // Asynchronously load account name
            mLoadAccountNameTask = new LoadAccountNameTask();
            mLoadAccountNameTask.execute();
        } else {
            // should never happen - but finish if it does
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The refresh and signature items exist in the shared menu resource but are hidden on this
        // screen. The network setting item is hidden for the default account and for a disabled
        // account, and it is disabled when no network is available.
        inflater.inflate(R.menu.mailbox_list_option, menu);
        // for mailbox page,hide refresh button in option menu
        MenuItem item=menu.findItem(R.id.refresh);
        item.setVisible(false);
        // for mailbox page,hide setting mail signature button in option menu
        item=menu.findItem(R.id.emailsend_signature);
        item.setVisible(false);
        //不为默认账号时show net_setting
        long sId = EmailContent.Account.getDefaultAccountId(this);
        // -1 means there is no default account, so this check then leaves the network item
        // visible.
        if (sId != -1 ) {
            if (mAccountId == sId) {
                MenuItem netOpItem = menu.findItem(R.id.net_setting);
                if (netOpItem != null) {
                    netOpItem.setVisible(false);
                }
            }
        }
        
        // 对Enable为false的账号禁用网络设置功能
        if (mAccountId != -1) {
            EmailContent.Account a = EmailContent.Account.restoreAccountWithId(this, mAccountId);
            if (a != null && !a.mIsEnable) {
                MenuItem item2 = menu.findItem(R.id.net_setting);
                if (item2 != null) {
                    item2.setVisible(false);
                }
            }
        }

        // 无网络不能设置代理服务
        final RpmmsApp application = RpmmsApp.getApplication(this);
        // Disabled rather than hidden, so the item still appears but cannot be chosen while there
        // is no network.
        if (!application.IsEnableNetwork()) {
            MenuItem item2 = menu.findItem(R.id.net_setting);
            if (item2 != null) {
                item2.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unfinished loaders are cancelled so that their results are not applied after
        // destruction.
        if (mLoadMailboxesTask != null && mLoadMailboxesTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadMailboxesTask.cancel(true);
            mLoadMailboxesTask = null;
        }
        
        if (mLoadAccountNameTask != null && mLoadAccountNameTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadAccountNameTask.cancel(true);
            mLoadAccountNameTask = null;
        }
        
        // Passing null closes the current cursor, and cancelling the timer stops any pending
        // refresh from requerying after destruction.
        mListAdapter.changeCursor(null);
        mListAdapter.mRefreshTimer.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the mailbox _id supplied by the cursor adapter.
        onOpenMailbox(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass, and its result is returned.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                onRefresh(-1);
                break;
            case R.id.compose:
                onCompose();
                break;
            case R.id.accounts:
                onAccounts();
                break;
            case R.id.account_settings:
                onEditAccount();
                break;
            case R.id.net_setting:
                onNetSetting();
                break;
            case R.id.emailsend_signature:
                onSetAccountSignature();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here and added back in onResume, so the callback is registered only while the
        // screen is in the foreground.
        Controller.getInstance(getApplication()).removeResultCallback(mControllerCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        Controller.getInstance(getApplication()).addResultCallback(mControllerCallback);

        // Title progress is recomputed from the shared map because callbacks were not received
        // while paused. The name task is restarted only when none is running, so the title reloads
        // on each return without two loads at once.
        updateTitleProgress(mAccountId);
        if (mLoadAccountNameTask == null || mLoadAccountNameTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadAccountNameTask = new LoadAccountNameTask();
            mLoadAccountNameTask.execute();
        }
    }
}
