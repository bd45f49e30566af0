package com.netease.rpmms.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.email.provider.AttachmentProvider;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.ArchiveManager;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.HashSet;

/**
 * Singleton controller that runs MessagingController commands on background threads and
 * fans out their results to all registered {@link Result} listeners.
 */
public class Controller {
    private static final boolean DEBUG_LOG = false;

    static Controller sInstance;
    private MessagingController mLegacyController;
    private final String TAG = "Controller";
    private Context mContext;
    /**
     * Most provider queries and saves go through this context. String resources, settings and some
     * saves use mContext.
     */
    private Context mProviderContext;
    private LegacyListener mLegacyListener = new LegacyListener();
    /**
     * Guarded by its own monitor. Every fan-out iterates this set while holding the lock and calls
     * listeners on that same thread. A listener that adds or removes listeners from inside a
     * callback changes the set in the middle of the iteration, which HashSet reports with
     * ConcurrentModificationException. Callers on other threads wait until the fan-out ends.
     */
    private HashSet<Result> mListeners = new HashSet<Result>();

    private static String[] ACCOUNTID_TO_MAINACCOUNTID_PROJECTION = new String[] {
        "_id", "belongToAccount"
    };
    
    /**
     * Index 1 matches the second projection column, belongToAccount; keep the two in step.
     */
    private static int ACCOUNTID_TO_MAINACCOUNTID_COLUMN_ACCOUNTID = 1;
    
    /**
     * Simple projection and where clause to retrieve just the account id from a message
     */
    private static String[] MESSAGEID_TO_ACCOUNTID_PROJECTION = new String[] {
        "_id", "accountKey"
    };
    /**
     * Index 1 matches accountKey in MESSAGEID_TO_ACCOUNTID_PROJECTION.
     */
    private static int MESSAGEID_TO_ACCOUNTID_COLUMN_ACCOUNTID = 1;

    //mailboxKeyOriginal列
    private static int MESSAGEID_TO_MAILBOX_KEY_ORIGINAL_COLUMN = 1;
    
    /**
     * Simple projection and where clause to retrieve the mailbox id from a message
     */
    private static String[] MESSAGEID_TO_MAILBOXID_PROJECTION = new String[] {
        "_id", "mailboxKey"
    };
    
    //构建message表中mailboxKeyOriginal数据查询
    private static String[] MESSAGEID_TO_BEFORE_MAILBOXID_PROJECTION = new String[] {
        "_id", "mailboxKeyOriginal"
    };
    
    //构建过滤删除邮件投影列
    private static String[] DELETE_MESSAGEID_TO__MAILBOXID_PROJECTION = new String[] {
        "_id", "mailboxKey",
        "accountKey", "syncServerId",
        "mainAccountKey", "mailboxKeyOriginal" };
    //邮件删除过滤列:邮箱id列
    private static int DELETE_MESSAGE_COLUMN_MAILBOX_KEY = 1;
    //邮件删除过滤列:账户id列
    private static int DELETE_MESSAGE_COLUMN_ACCOUNT_KEY = 2;
    //邮件删除过滤列:server id列
    private static int DELETE_MESSAGE_COLUMN_SERVER_ID = 3;
    // 邮件删除过滤列：主账户id列
    private static int DELETE_MESSAGE_COLUMN_MAIN_ACCOUNT_KEY = 4;
    // 邮件删除过滤列：原始文件夹id列
    private static int DELETE_MESSAGE_COLUMN_ORIGINAL_KEY = 5;

    /**
     * Index 1 matches mailboxKey in MESSAGEID_TO_MAILBOXID_PROJECTION.
     */
    private static int MESSAGEID_TO_MAILBOXID_COLUMN_MAILBOXID = 1;

    /**
     * Callback interface that a caller may use to receive results (for commands that return results other than
     * via direction URI updates).
     */
    public interface Result {
        /**
         * Callback for attachment loading.
         * 
         * @param ex
         * @param messageId
         * @param attachmentId
         * @param progress 0 == starting, 100 == complete
         */
        void loadAttachmentCallback(MessagingException ex, long messageId, long attachmentId,
                int progress);

        /**
         * Callback for message loading
         * 
         * @param ex
         * @param messageId
         * @param progress 0 == starting, 100 == complete
         */
        void loadMessageForViewCallback(MessagingException ex, long messageId, int progress);
        
        /**
         * Callback for message full body loading
         * 
         * @param ex
         * @param messageId
         * @param bodyPartId
         * @param progress 0 == starting, 100 == complete
         */
        void loadMessageFullBodyForViewCallback(MessagingException ex, long messageId, int bodyPartId, int progress);

        /**
         * Callback for mail check.
         * 
         * @param ex
         * @param accountId
         * @param mailboxId -1 when starting
         * @param progress 0 == starting, 100 == complete
         * @param tag Optional tag from calling service 
         */
        void serviceCheckMailCallback(MessagingException ex, long accountId, long mailboxId,
                int progress, long tag);

        /**
         * Callback for message sent
         * 
         * @param ex
         * @param accountId
         * @param messageId
         * @param progress
         */
        void sendMailCallback(MessagingException ex, long accountId, long messageId, int progress);

        /**
         * Callback for mailbox list load
         * 
         * @param result
         * @param accountId
         * @param progress 0 == starting, 100 == complete
         */
        void updateMailboxListCallback(MessagingException result, long accountId, int progress);

        /**
         * Callback for mailbox load
         * 
         * @param result
         * @param accountId
         * @param mailboxId
         * @param progress
         * @param numNewMessages
         */
        void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
                int progress, int numNewMessages, int unreadMessageCount, String displayMsg,
                long currentTime);
        
        /**
         * Callback for {@link Controller#proxyAccountNetOp}.
         * 
         * @param result
         * @param accountId
         * @param func
         * @param op
         * @param progress
         */
        void proxyAccountNetOpCallback(MessagingException result, long accountId, String func,
                int op, int progress);
        
        /**
         * callback for downloadContacts
         * @param result
         * @param accountId
         * @param progress
         * @param cr
         */
        void downloadContactsCallback(MessagingException result, long accountId, int progress,
                Folder.ContactResult cr);
        
        /**
         * Forwarded unchanged from MessagingController to each listener.
         */
        void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae);
    }

    /**
     * Private constructor (for singleton)
     */
    protected Controller(Context _context) {
        // Both contexts start as the same object. setProviderContext can later replace the one
        // used for provider access.
        mContext = _context;
        mProviderContext = _context;
        mLegacyController = MessagingController.getInstance(mContext);
        // The single LegacyListener is registered once here. Every command passes it, so results
        // reach all registered Result listeners, not only the listener argument of a call.
        mLegacyController.addListener(mLegacyListener);
    }
    
    /**
     * Gets or create the singleton instance of Controller.
     * @param _context Used for getting application instance
     */
    public synchronized static Controller getInstance(Context _context) {
        // The first caller's context is kept for the life of the process; later arguments are
        // ignored. Only that context's application-wide state should be relied on.
        if (sInstance == null) {
            sInstance = new Controller(_context);
        }
        return sInstance;
    }
    
    /**
     * Checks the specified listener to determine if it has been added to the active listeners list
     * @param listener listener checked
     * @return true if this listener is still active
     */
    private boolean isActiveResultCallback(Result listener) {
        synchronized (mListeners) {
            return mListeners.contains(listener);
        }
    }
    
    /**
     * Create a mailbox given the account and mailboxtype.
     */
    long createMailbox(long accountId, int type, long mainAccountId) { 
        // Invalid arguments throw here, whereas findOrCreateMailboxOfType returns -1 for them.
        if (accountId < 0 || type < 0) {
            String errMsg = "Invalid arguments " + accountId + " " + type;
            RpmmsLog.e("rpmmsapp", errMsg, 4369);
            throw new RuntimeException(errMsg);
        }
        EmailContent.Mailbox box = new EmailContent.Mailbox();
        box.mAccountKey = accountId;
        box.mType = type;
        box.mSyncInterval = -1;
        box.mFlagVisible = true;
        // A type with no known name gets an empty display name.
        box.mDisplayName = getMailboxServerName(type);
        box.mMainAccountKey = mainAccountId;
        box.save(mProviderContext);
        return box.mId;
    }

    /**
     * Find or create the default mailboxes of an account.
     *
     * @return the id of the inbox
     */
    public long createMailboxes(long accountId, long mainAccountId) {
        // Each call finds the mailbox or creates it, so calling this again adds nothing. The type
        // 1 mailbox, which getMailboxServerName names as the inbox, is done last because its id is
        // the return value.
        findOrCreateMailboxOfType(accountId, 0, mainAccountId);
        findOrCreateMailboxOfType(accountId, 5, mainAccountId);
        findOrCreateMailboxOfType(accountId, 7, mainAccountId);
        findOrCreateMailboxOfType(accountId, 6, mainAccountId);
        findOrCreateMailboxOfType(accountId, 4, mainAccountId);
        findOrCreateMailboxOfType(accountId, 9, mainAccountId);
        return findOrCreateMailboxOfType(accountId, 1, mainAccountId);
    }

    /**
     * Lookup the mainaccount id for a given account id
     */
    private long lookupMainAccountForAccount(long accountId) { 
        // Stays -1 when no account row matches the id.
        long mainAccountId = -1;
        Cursor c = mProviderContext.getContentResolver().query(EmailContent.Account.CONTENT_URI,
                ACCOUNTID_TO_MAINACCOUNTID_PROJECTION, "_id=?",
                new String[] { Long.toString(accountId) }, null);
        try {
            if (c.moveToFirst()) {
                mainAccountId = c.getLong(ACCOUNTID_TO_MAINACCOUNTID_COLUMN_ACCOUNTID);
            }
        } finally {
            c.close();
        }
        return mainAccountId;
    }
    /**
     * Lookup the account for a given message id.
     */
    private long lookupAccountForMessage(long messageId) {
        // Stays -1 when no message row matches the id.
        long accountId = -1;
        Cursor c = mProviderContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                MESSAGEID_TO_ACCOUNTID_PROJECTION, "_id=?",
                new String[] { Long.toString(messageId) }, null);
        try {
            if (c.moveToFirst()) {
                accountId = c.getLong(MESSAGEID_TO_ACCOUNTID_COLUMN_ACCOUNTID);
            }
        } finally {
            c.close();
        }
        return accountId;
    }

    /**
     * Maps status codes together into a MessagingException (or null if no error).
     */
    private MessagingException mapStatusToException(int statusCode) {
        MessagingException result = null;
        // Statuses 0 and 1 give null (no error), and 22 gives an AuthenticationFailedException.
        // Any unlisted code becomes the exception message as text, so 17 becomes "17".
        switch (statusCode) {
            case 0:
            case 1:
                break;
            case 22:
                result = new AuthenticationFailedException("");
                break;
            case 32:
                result = new MessagingException(1); 
                break;
            default:
                result = new MessagingException(String.valueOf(statusCode));
                break;
        }
        return result;
    }

    
    /**
     * Un-registers a listener.
     * 
     * @param listener the result listener to remove from the notification list
     */
    public void removeResultCallback(Result listener) {
        synchronized (mListeners) {
            // Removing a listener that was never added does nothing.
            mListeners.remove(listener);
        }
    }

    /**
     * Registers a listener for results.  In all cases when using this API, the callback will be from
     * a non-ui thread.  In most cases you should wrap the callbacks in a handler and/or an AsyncTask
     * before affecting the ui.
     *
     * If there are multiple callbacks, this can be called more than once.  To remove these callbacks,
     * call removeResultCallback().
     *
     * @param listener The callback that will be used to report results.
     */
    public void addResultCallback(Result listener) {
        synchronized (mListeners) {
            // A HashSet holds the listeners, so adding the same listener twice registers it once
            // and a single remove takes it out.
            mListeners.add(listener);
        }
    }

    /**
     * Request a remote update of mailboxes for an account.
     */
    public void updateMailboxList(final long accountId, final Result listener) {
        // Each call starts a new thread; concurrent calls for the same account are not merged.
        new Thread() {
            @Override
            public void run() {
                mLegacyController.listFolders(accountId, mLegacyListener); 
            }
        }.start();
    }

    /**
     * Request a remote update of a mailbox.
     * @param accountId account to sync
     * @param mailboxId mailbox to sync
     * @param listener results listener
     */
    public void updateMailbox(final long accountId, final long mailboxId, final Result listener) {
        new Thread(){
            @Override
            public void run(){
                // If either the account or the mailbox is missing, no sync runs and no listener is
                // called.
                EmailContent.Account account = EmailContent.Account.restoreAccountWithId(mProviderContext, accountId);
                EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(mProviderContext, mailboxId);
                if(account != null && mailbox != null){
                    mLegacyController.synchronizeMailbox(account, mailbox, mLegacyListener);
                }
            }
        }.start();
       
    }

    /**
     * Raise the visible limit of a mailbox by the configured receive count, then sync it.
     *
     * @param mailboxId the mailbox to load more messages into
     * @param listener results listener
     */
    public void loadMoreMessages(final long mailboxId, final Result listener) {
        new Thread() {
            @Override
            public void run() {
                EmailContent.Mailbox mailbox = EmailContent.Mailbox.restoreMailboxWithId(mProviderContext,
                        mailboxId);
                if (mailbox != null) {
                    EmailContent.Account account = EmailContent.Account.restoreAccountWithId(mProviderContext,
                            mailbox.mAccountKey);
                    if (account != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("field", "visibleLimit");
                        SettingActivity.EReceiveMailCount receiveMailCount =
                                SettingActivity.getReceiveMailCount(mContext);
                        cv.put("add", receiveMailCount.value());
                        Uri uri = ContentUris.withAppendedId(EmailContent.Mailbox.ADD_TO_FIELD_URI, mailboxId);
                        mProviderContext.getContentResolver().update(uri, cv, null, null);
                        // The provider adds to the stored limit, and the same amount is added to
                        // the in-memory copy so the sync uses the new limit without reading the
                        // row again. Example: a limit of 25 with a receive count of 25 gives 50 in
                        // both places.
                        mailbox.mVisibleLimit += receiveMailCount.value();
                        mLegacyController.synchronizeMailbox(account, mailbox, mLegacyListener);
                    }
                }
            }
        }.start();
    }

    /**
     * Reset the visible limit of every mailbox of every account to the configured receive count.
     */
    public void resetVisibleLimits() {
        new Thread() {
            @Override
            public void run() {
                ContentResolver resolver = mProviderContext.getContentResolver();
                Cursor c = null;
                try {
                    // An exception is printed and ends the loop, so accounts after the failing one
                    // keep their old limits.
                    c = resolver.query(EmailContent.Account.CONTENT_URI,
                            EmailContent.Account.ID_PROJECTION, null, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            long accountId = c.getLong(0);
                            // Accounts whose rows cannot be restored are skipped.
                            if (EmailContent.Account.restoreAccountWithId(mProviderContext,
                                    accountId) != null) {
                                SettingActivity.EReceiveMailCount receiveMailCount =
                                        SettingActivity.getReceiveMailCount(mContext);
                                ContentValues cv = new ContentValues();
                                // Every mailbox of the account gets the same limit, replacing any
                                // increase from loadMoreMessages.
                                cv.put("visibleLimit", receiveMailCount.value());
                                resolver.update(EmailContent.Mailbox.CONTENT_URI, cv,
                                        "accountKey=?", new String[] { Long.toString(accountId) });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Request send any pending outbound messages.  This turns into a two-stage visibility, where
     * the message is available for view in the Outbox, and then is moved to Sent.
     *
     * @param accountId the account whose outbox should be processed.
     * @param listener
     */
    public void sendPendingMessages(final long accountId, Result listener) {
        // Only an existing outbox is looked up; none is created here. Without one, nothing is sent
        // and no listener is called.
        long outboxId = EmailContent.Mailbox.findMailboxOfType(mProviderContext, accountId, 5);
        //-1代表邮箱服务找不到发件箱
        if(outboxId != -1){
            final EmailContent.Account account = EmailContent.Account.restoreAccountWithId(mProviderContext, accountId);
            //信封id
            final long mainAccountId = account.mBelongtoAccount;
            // The sent mailbox, type 6, is found or created on the calling thread; only the
            // sending itself runs in the background.
            final long sentboxId = findOrCreateMailboxOfType(accountId,
                    6, mainAccountId);
    
            new Thread() {
                @Override
                public void run() {
                    mLegacyController.sendPendingMessages(account, sentboxId, mLegacyListener);
                }
            }.start();
        }
    }

    /**
     * Process the pending actions of an account.
     * @param accountId
     */
    public void processPendingActions(final long accountId) {
        new Thread() {
            @Override
            public void run() {
                mLegacyController.processPendingActions(accountId);
            }
        }.start();
    }

    /**
     * Request a mail check of an account.
     * @param accountId The account to check
     * @param mailboxId Not used
     * @param tag Optional tag to carry through to the callback
     * @param listener The Result instance to signal results to.
     */
    public void serviceCheckMail(final long accountId, final long mailboxId, final long tag,
            final Result listener) {
        new Thread() {
            @Override
            public void run() {
                // Only the account and tag reach the check; mailboxId is not passed on.
                mLegacyController.checkMail(accountId, tag, mLegacyListener);
            }
        }.start();
    }

    /**
     * Request that an attachment (currently associated with a stored message) be loaded.
     * If the attachment file is already complete, the listeners are notified at once;
     * otherwise the download runs in the background.
     *
     * @param attachmentId The attachment to load
     * @param messageId The attachments's message
     * @param mailboxId The attachment's mailbox
     * @param accountId The attachment's account
     * @param listener The callback by which results are reported
     */
    public void loadAttachment(final long attachmentId, final long messageId, final long mailboxId,
            final long accountId, Controller.Result listener) {

        //检验是否加载过
        File saveToFile = AttachmentProvider.getAttachmentFilename(mProviderContext,
                accountId, attachmentId);
        EmailContent.Attachment attachInfo = EmailContent.Attachment.restoreAttachmentWithId(mProviderContext, attachmentId);
        boolean attachmentExist = false;
        // The attachment counts as loaded only when three things hold: the file exists, the
        // attachment has a content URI, and the file length equals the recorded size. A shorter
        // file, for example 4096 bytes against a size of 10240, is downloaded again.
        if(saveToFile!=null && saveToFile.exists()){
            if(attachInfo.mContentUri!=null &&
                    (saveToFile.length() == attachInfo.mSize)){
                attachmentExist = true;
            }
        }

        // Fast path when the file is already complete. Listeners get progress 0 and then 100 right
        // away, the same pair a download reports. Here they run on the calling thread rather than
        // a background thread.
        if(attachmentExist){
            synchronized(mListeners){
                for (Result listener2 : mListeners) {
                    listener2.loadAttachmentCallback(null, messageId, attachmentId, 0);
                }
                for (Result listener2 : mListeners) {
                    listener2.loadAttachmentCallback(null, messageId, attachmentId, 100);
                }
            }
            
        }else{
            new Thread() {
                @Override
                public void run() {
                    mLegacyController.loadAttachment(accountId, messageId, mailboxId, attachmentId,
                            mLegacyListener);
                }
            }.start();
        }
    }
    
    /**
     * 预览附件
     */
    public void loadAttachmentForPreview(final Intent previewInfo, Controller.Result listener) {
        new Thread() {
            @Override
            public void run() {
                mLegacyController.loadAttachmentForPreview(previewInfo, mLegacyListener);
            }
        }.start();
    }
    
    /**
     * Request that a message's body be loaded.
     * 
     * @param messageId The message to load
     * @param listener The callback by which results are reported
     */
    public void loadMessageForView(final long messageId, Controller.Result listener) {
        new Thread() {
            @Override
            public void run() {
                mLegacyController.loadMessageForView(messageId, mLegacyListener);
            }
        }.start();
    }
    
    /**
     * Request that a message's full body be loaded.
     * 
     * @param messageId The message to load
     * @param listener The callback by which results are reported
     */
    public void loadMessageFullBodyForView(final long messageId, final int bodyPartId, Controller.Result listener) {
        new Thread() {
            @Override
            public void run() {
                mLegacyController.loadMessageFullBodyForView(messageId, bodyPartId, mLegacyListener);
            }
        }.start();
    }

    /**
     * Find or create the Mailbox for the given account and type
     *
     * @param accountId the account whose mailbox is needed
     * @param mailboxType the numeric mailbox type
     * @return the id of the matching mailbox, or -1 if the arguments aren't valid
     */
    public long findOrCreateMailboxOfType(long accountId, int mailboxType, long mainAccountId) {
        long id = -1;
        // A mainAccountId of zero or less, or a negative account or type, returns -1 without
        // looking anything up. lookupMainAccountForAccount also returns -1 when the account row is
        // missing, so its callers then get -1 here.
        if (accountId >= 0 && mailboxType >= 0 && mainAccountId > 0) {
            id = EmailContent.Mailbox.findMailboxOfType(mProviderContext, accountId, mailboxType);
            // Looking the mailbox up before creating it keeps repeated calls from adding a second
            // mailbox of the same type.
            if (id == -1) { 
                id = createMailbox(accountId, mailboxType, mainAccountId);
            }
        }
        return id;
    }

    /**
     * Gets the name of the default mailbox for a specific server, by type, or returns empty string.
     */
    String getMailboxServerName(int typeId) { 
        int res = -1;
        switch (typeId) {
            case 1:
                res = R.string.mailbox_name_server_inbox;
                break;
            case 5:
                res = R.string.mailbox_name_server_outbox;
                break;
            case 4:
                res = R.string.mailbox_name_server_drafts;
                break;
            case 7:
                res = R.string.mailbox_name_server_trash;
                break;
            case 8:
                res = R.string.mailbox_name_server_junk;
                break;
            case 6:
                res = R.string.mailbox_name_server_sent;
                break;
            case 0:
                res = R.string.mailbox_name_server_unread;
                
                break;
            case 9:
                res = R.string.mailbox_name_server_favorite;
                break;
            // Other mailbox types have no names
        }
        // Types not listed, such as 2 or 3, yield "".
        return res == -1 ? "" : mContext.getString(res);
    }

    /**
     * Whether the account's store scheme is handled by MessagingController.
     */
    public boolean isMessagingController(EmailContent.Account account) {
        if (account == null) return false;
        Store.StoreInfo info = Store.StoreInfo.getStoreInfo(account.getStoreUri(mProviderContext),
                mContext);
        if (info == null) {
            return false;
        } else {
            String scheme = info.mScheme;
            // Only these three schemes count. Any other scheme, or a store URI without info, gives
            // false.
            return ("pop3".equals(scheme) || "imap".equals(scheme) || scheme.equals("nmmp"));
        }
    }
    
    /**
     * Request that an account's contacts be loaded.
     * 
     * @param accountId The account to load
     */
    public void downloadAccountContacts(final long accountId) {
        new Thread() {
            @Override
            public void run() {
                mLegacyController.downloadAccountContacts(accountId, mLegacyListener);
            }
        }.start();
    }

    /**
     * Deletes the specified message.  A message outside the trash is moved to the trash; a
     * message already in the trash is removed locally and a deletion record is saved.
     *
     * @param messageId The id of the message to delete.
     * @param accountId The account of the message, or -1 to look it up
     */  
    public void deleteMessage(long messageId, long accountId) {
        ContentResolver resolver = mProviderContext.getContentResolver();
        // An accountId of -1 means it is looked up from the message. If the message is not found,
        // nothing is deleted.
        if(accountId == -1){
            accountId = lookupAccountForMessage(messageId);
        }
        if (accountId != -1) {
            //获取信封id
            long mainAccountId = lookupMainAccountForAccount(accountId);
            // The trash mailbox, type 7, is created if it is missing.
            long trashMailboxId = findOrCreateMailboxOfType(accountId, 7, mainAccountId);
            Cursor c = resolver.query(EmailContent.Message.CONTENT_URI,
                        DELETE_MESSAGEID_TO__MAILBOXID_PROJECTION, "_id=?",
                        new String[] { Long.toString(messageId) }, null);
            if (c != null) {
                try {
                    long mailboxId = -1;
                    if (c.moveToFirst()) {
                        mailboxId = c.getLong(DELETE_MESSAGE_COLUMN_MAILBOX_KEY);
                    }
                    
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
                    
                    // A message already in the trash is removed for good: a deletion record is
                    // saved, then its attachment files and its row are deleted. A message anywhere
                    // else is only moved into the trash. If the message row is not found,
                    // mailboxId stays -1.
                    if (mailboxId == trashMailboxId) {
                        // 保存删除标记记录,并删除本地邮件
                        EmailContent.Message msg = new EmailContent.Message();
                        // The deletion record carries the mailbox the message had before it was
                        // trashed (mailboxKeyOriginal), not the trash id, along with its server id
                        // and main account key.
                        msg.mMailboxKey = c.getLong(DELETE_MESSAGE_COLUMN_ORIGINAL_KEY);
                        msg.mAccountKey = c.getLong(DELETE_MESSAGE_COLUMN_ACCOUNT_KEY);
                        msg.mFlagLoaded = 3;
                        msg.mFlagRead = true;
                        msg.mServerId = c.getString(DELETE_MESSAGE_COLUMN_SERVER_ID);
                        msg.mMainAccoutKey = c.getLong(DELETE_MESSAGE_COLUMN_MAIN_ACCOUNT_KEY);
                        // The record is saved before the attachments and the row are deleted. If
                        // the save throws, the message is left in place.
                        msg.save(mContext);
                        AttachmentProvider.deleteAllAttachmentFiles(mProviderContext, accountId,
                                messageId);
                        resolver.delete(uri, null, null);
                    } else {
                        //非废件箱，移动到废件箱
                        ContentValues cv = new ContentValues();
                        // The current mailbox is kept in mailboxKeyOriginal so restoreMessage can
                        // move the message back. Favorite is cleared on the way into the trash.
                        cv.put("mailboxKey", trashMailboxId);
                        cv.put("mailboxKeyOriginal", mailboxId);
                        // 取消收藏
                        cv.put("flagFavorite", 0);
                        resolver.update(uri, cv, null, null);
                    }
                    
                    
                } finally {
                    c.close();
                }
            }
        }
    }
    /**
     * The caller supplies the trash mailbox id, so a batch does not look it up once per message.
     * Unlike deleteMessage, an accountId of -1 is not looked up: nothing happens.
     */
    public void deleteMultiMessages(long messageId, long accountId, long trashMailboxId) {
        ContentResolver resolver = mProviderContext.getContentResolver();
        if (accountId != -1) {
            Cursor c = resolver.query(EmailContent.Message.CONTENT_URI,
                    DELETE_MESSAGEID_TO__MAILBOXID_PROJECTION, "_id=?",
                    new String[] { Long.toString(messageId) }, null);
            try {
                long mailboxId = -1;
                if (c.moveToFirst()) {
                    mailboxId = c.getLong(DELETE_MESSAGE_COLUMN_MAILBOX_KEY);
                }
                
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
                
                if (mailboxId == trashMailboxId) {
                    // 保存删除标记记录,并删除本地邮件
                    EmailContent.Message msg = new EmailContent.Message();
                    msg.mAccountKey = c.getLong(DELETE_MESSAGE_COLUMN_ACCOUNT_KEY);
                    // As in deleteMessage, the record keeps the mailbox the message had before it
                    // reached the trash.
                    msg.mMailboxKey = c.getLong(DELETE_MESSAGE_COLUMN_ORIGINAL_KEY);
                    msg.mFlagLoaded = 3;
                    msg.mFlagRead = true;
                    msg.mServerId = c.getString(DELETE_MESSAGE_COLUMN_SERVER_ID);
                    msg.mMainAccoutKey = c.getLong(DELETE_MESSAGE_COLUMN_MAIN_ACCOUNT_KEY);
                    msg.save(mContext);
                    AttachmentProvider.deleteAllAttachmentFiles(mProviderContext, accountId,
                            messageId);
                    resolver.delete(uri, null, null);
                } else {
                ContentValues cv = new ContentValues();
                cv.put("mailboxKey", trashMailboxId);
                cv.put("mailboxKeyOriginal", mailboxId);
                // 取消收藏
                cv.put("flagFavorite", 0);
                resolver.update(uri, cv, null, null);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Delete a message that was archived.  If the account's delete policy is 0, a deletion
     * record is saved first.
     *
     * @param messageId The message to delete
     * @param accountId The account whose attachment files are removed
     */
    public void deleteArchivedMessage(long messageId, long accountId) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message != null) {
            EmailContent.Account account = EmailContent.Account.restoreAccountWithId(mContext,
                    message.mAccountKey);
            if (account != null) {
                // Only delete policy 0 leaves a deletion record. With any other policy the message
                // is just removed locally. The record keeps the message's current mailbox.
                if (account.getDeletePolicy() == 0) {
                    EmailContent.Message msg = new EmailContent.Message();
                    msg.mAccountKey = message.mAccountKey;
                    msg.mMailboxKey = message.mMailboxKey;
                    msg.mFlagLoaded = 3;
                    msg.mFlagRead = true;
                    msg.mServerId = message.mServerId;
                    msg.mMainAccoutKey = message.mMainAccoutKey;
                    msg.save(mContext);
                }
                // Attachment files are found under the message's own account, like the policy.
                AttachmentProvider.deleteAllAttachmentFiles(mContext, message.mAccountKey, messageId);
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
                mContext.getContentResolver().delete(uri, null, null);
            }
        }
    }

    /**
     * Send a message: move it to the Outbox, then send the pending messages of its account
     * in the background.
     *
     * @param messageId The message to send.
     * @param accountId The account to send it from, or -1 to look it up
     */
    public void sendMessage(long messageId, long accountId) {
        ContentResolver resolver = mProviderContext.getContentResolver();
        if (accountId == -1) {
            accountId = lookupAccountForMessage(messageId);
        }
        if (accountId != -1) {
            //获取信封id
            long mainAccountId = lookupMainAccountForAccount(accountId);
            // 1.  Move the message to the Outbox's directory
            long outboxId = findOrCreateMailboxOfType(accountId, 5, mainAccountId);
            ContentValues values = new ContentValues();
            values.put("mailboxKey", outboxId);
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
            resolver.update(uri, values, null, null);
            final EmailContent.Account account = EmailContent.Account.restoreAccountWithId(mProviderContext, accountId);
            // The sent mailbox is found or created before the thread starts, so the background
            // send is given its id.
            final long sentboxId = findOrCreateMailboxOfType(accountId, 6, mainAccountId);
            // 2. Trigger the message to send, in the background.
            new Thread() {
                @Override
                public void run() {
                    mLegacyController.sendPendingMessages(account, sentboxId, mLegacyListener);
                }
            }.start();
        }
    }

    /**
     * Set/clear the unread status of a message
     *
     * @param messageId the message to update
     * @param isRead the new value for the isRead flag
     */
    public void setMessageRead(long messageId, boolean isRead) {
        ContentValues cv = new ContentValues();
        // Stored as a boolean flag on the message row; the same holds for flagFavorite below.
        cv.put("flagRead", isRead);
        Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        mProviderContext.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Set/clear the favorite status of a message
     *
     * @param messageId the message to update
     * @param isFavorite the new value for the isFavorite flag
     */
    public void setMessageFavorite(long messageId, boolean isFavorite) {
        ContentValues cv = new ContentValues();
        cv.put("flagFavorite", isFavorite);
        Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        mProviderContext.getContentResolver().update(uri, cv, null, null);
    }
    
    /**
     * 还原已删除邮件
     * @param messageId
     */
    public void restoreMessage(long messageId, long accountId, boolean isrestore) {
        ContentResolver resolver = mProviderContext.getContentResolver();
        if (accountId == -1) {
            accountId = lookupAccountForMessage(messageId);
        }
        if (accountId != -1) {
            long originalKey = -1;
            Cursor c = resolver.query(EmailContent.Message.CONTENT_URI,
                        MESSAGEID_TO_BEFORE_MAILBOXID_PROJECTION, "_id=?",
                        new String[] { Long.toString(messageId) }, null);
            try {
                if (c.moveToFirst()) {
                    originalKey = c.getLong(MESSAGEID_TO_MAILBOX_KEY_ORIGINAL_COLUMN);
                }
            } finally {
                c.close();
            }
            // A value of -1 means there is no earlier mailbox to return to, and nothing changes.
            // On restore the key is reset to -1, so a second restore of the same message does
            // nothing.
            if (originalKey != -1) {
                // This update goes through SYNCED_CONTENT_URI, while the other message updates in
                // this class use CONTENT_URI.
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI,
                        messageId);
                ContentValues cv = new ContentValues();
                cv.put("mailboxKey", originalKey);
                cv.put("mailboxKeyOriginal", -1);
                resolver.update(uri, cv, null, null);
            }
        }
    }

	/**
	 * Fans out a mailbox list sync status to all listeners.
	 */
	public void syncMailboxListStatus(long accountKey, int status, int progress) {
		
		// Status 0 is always reported as progress 100. For status 1, progress outside 0-99 is
		// dropped without telling anyone. Any other status passes its progress unchanged along
		// with the mapped exception. Examples: status 1 with progress 100 is dropped; status 0
		// with progress 40 is reported as 100.
		MessagingException result = mapStatusToException(status);
		// Status 0 is success; status 1 is in progress and only passes progress 0-99
        if (status == 0) {
            progress = 100;
        } else if (status == 1) {
        	if (progress < 0 || progress >= 100) return;
        }
		synchronized (mListeners) {
		    for (Result l : mListeners) {
		        l.updateMailboxListCallback(result, accountKey, progress);
		    }
        }
	}

	/**
	 * Fans out a mailbox sync status to all listeners.
	 */
	public void syncMailboxStatus(long mailboxId, int status, int progress) {
		 MessagingException result = mapStatusToException(status);
        // Status 0 is success; status 1 is in progress and only passes progress 0-99
        if (status == 0) {
            progress = 100;
        } else if (status == 1) {
        	if (progress < 0 || progress >= 100) return;
        }
        // Listeners hear nothing if the mailbox no longer exists. The account id comes from the
        // mailbox row; counts are reported as 0, the display message as null and the time as -1.
        EmailContent.Mailbox mbx;
        mbx = EmailContent.Mailbox.restoreMailboxWithId(mProviderContext, mailboxId);
        if (mbx != null) {
            long accountId = mbx.mAccountKey;
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxCallback(result, accountId, mailboxId, progress, 0, 0, null, -1);
                }
            }
        }
	}
    
    /**
     * Fans out a message send status to all listeners.
     */
    public void sendMessageStatus(long messageId, String subject,
    		int statusCode, int progress) {
		MessagingException result = mapStatusToException(statusCode);
		if (statusCode == 0) {
    		progress = 100;   		
    	} else if (statusCode == 1) {
    		if (progress < 0 || progress >= 100) { 
    			return;    			
    		}
    	}
		
		synchronized (mListeners) {
            for (Result l : mListeners) {
                // Only the message id is known here, so the account is reported as -1.
                l.sendMailCallback(result, -1, messageId, progress);
            }
        }
    }
    
	/**
	 * Runs an account network operation through MessagingController in the background.
	 * Any result will be reported via a callback.
	 */
	public void proxyAccountNetOp(final EmailContent.Account account, final int op, final Result listener) {
		new Thread() {
			@Override
			public void run() {
				mLegacyController.proxyAccountNetOp(account, op, mLegacyListener);
			}
		}.start();
	}
    /**
     * Forwards MessagingController callbacks to all registered result listeners.
     */
    private class LegacyListener extends MessagingListener {

                
        @Override
        public void listFoldersStarted(long accountId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxListCallback(null, accountId, 0);
                }
            }
        }

        @Override
        public void listFoldersFailed(long accountId, String message) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxListCallback(new MessagingException(message), accountId,  0);
                }
            }
       }

        @Override
        public void listFoldersFinished(long accountId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxListCallback(null, accountId, 100);
                }
            }
        }
        
        @Override
        public void synchronizeMailboxStarted(long accountId, long mailboxId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxCallback(null, accountId, mailboxId, 0, 0, 0, null, -1);
                }
            }
        }

        @Override
        public void synchronizeMailboxFailed(long accountId, long mailboxId,
                Exception e) {
            // Exceptions that are not a MessagingException are wrapped, keeping their toString
            // text as the message.
            MessagingException me;
            if (e instanceof MessagingException) {
                me = (MessagingException) e;
            } else {
                me = new MessagingException(e.toString());
            }
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxCallback(me, accountId, mailboxId, 0, 0, 0, null, -1);
                }
            }
        }

        @Override
        public void synchronizeMailboxFinished(long accountId, long mailboxId,
                int totalMessagesInMailbox, int newMessages, int unreadMessageCount,
                String status, long currentTime) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.updateMailboxCallback(null, accountId, mailboxId, 100, newMessages,
                            unreadMessageCount, status, currentTime);
                }
            }
        }

        /**
         * These send callbacks also lock the LegacyListener itself, always before mListeners. Any
         * new code that holds both locks must take them in that same order.
         */
        @Override
        public synchronized void sendPendingMessagesStarted(long accountId, long messageId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.sendMailCallback(null, accountId, messageId, 0);
                }
            }
        }

        @Override
        public synchronized void sendPendingMessagesCompleted(long accountId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    // Completion covers the whole batch of pending messages, so no single message
                    // id is reported (-1).
                    l.sendMailCallback(null, accountId, -1, 100);
                }
            }
        }

        @Override
        public synchronized void sendPendingMessagesFailed(long accountId, long messageId,
                Exception e) {
            MessagingException me;
            if (e instanceof MessagingException) {
                me = (MessagingException) e;
            } else {
                me = new MessagingException(e.toString());
            }
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.sendMailCallback(me, accountId, messageId, 0);
                }
            }
        }
        
        @Override
        public void checkMailStarted(Context context, long accountId, long tag) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    // The mailbox id is -1 at the start of a check; the inbox id arrives with
                    // progress 100.
                    l.serviceCheckMailCallback(null, accountId, -1, 0, tag);
                }
            }
        }
        
        @Override
        public void checkMailFinished(Context context, long accountId, long inboxId, long tag) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.serviceCheckMailCallback(null, accountId, inboxId, 100, tag);
                }
            }
        }

       
        @Override
        public void loadMessageForViewStarted(long messageId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageForViewCallback(null, messageId, 0);
                }
            }
        }

        @Override
        public void loadMessageForViewFinished(long messageId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageForViewCallback(null, messageId, 100);
                }
            }
        }

        @Override
        public void loadMessageForViewFailed(long messageId, String message) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageForViewCallback(
                            new MessagingException(message),
                            messageId, 0);
                }
            }
        }
        
        @Override
        public void loadMessageFullBodyForViewStarted(long messageId, int bodyPartId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageFullBodyForViewCallback(null, messageId, bodyPartId, 0);
                }
            }
        }

        @Override
        public void loadMessageFullBodyForViewFinished(long messageId, int bodyPartId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageFullBodyForViewCallback(null, messageId, bodyPartId, 100);
                }
            }
        }

        @Override
        public void loadMessageFullBodyForViewFailed(long messageId, int bodyPartId, String message) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadMessageFullBodyForViewCallback(
                            new MessagingException(message),
                            messageId, bodyPartId, 0);
                }
            }
        }

        
        @Override
        public void loadAttachmentStarted(
                long accountId, long messageId, long attachmentId, boolean requiresDownload) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadAttachmentCallback(null, messageId, attachmentId, 0);
                }
            }
        }

        @Override
        public void loadAttachmentFinished(
                long accountId, long messageId, long attachmentId) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadAttachmentCallback(null, messageId, attachmentId, 100);
                }
            }
        }

        @Override
        public void loadAttachmentFailed(
                long accountId, long messageId, long attachmentId, String reason) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.loadAttachmentCallback(new MessagingException(reason),
                            messageId, attachmentId, 0);
                }
            }
        }

        @Override
        public void proxyAccountNetOpStarted(long accountId, int op, String func) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    // The func string from MessagingController is not forwarded; listeners always
                    // receive null for it.
                    l.proxyAccountNetOpCallback(null, accountId, null, op, 0);
                }
            }
        }
        
        @Override
        public void proxyAccountNetOpFinished(long accountId, int op,
                String func) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.proxyAccountNetOpCallback(null, accountId, null, op, 100);
                }
            }
        }

        @Override
        public void proxyAccountNetOpFailed(long accountId, int op,
                MessagingException ex) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.proxyAccountNetOpCallback(ex, accountId, null, op, 0);
                }
            }
        }
        
        @Override
        public void downloadContactsFinished(long accountId, Folder.ContactResult cr) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.downloadContactsCallback(null, accountId, 100, cr);
                }
            }
        }

        @Override
        public void downloadContactsFailed(long accountId, MessagingException ex) {
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.downloadContactsCallback(ex, accountId, 0, null);
                }
            }
        }
        @Override
        public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae){
            synchronized (mListeners) {
                for (Result l : mListeners) {
                    l.doSpaceSortingCallback(ssm, ae);
                }
            }
        }
    }
    /**
     * 设置访问内容提供者所用的上下文
     * @param _providerContext
     */
    public void setProviderContext(Context _providerContext) {
        // Calls made afterwards use the new context. A background thread already started reads the
        // field when it runs, so it may see either context.
        mProviderContext = _providerContext;
    }
    
   
    /**
     * sd卡空间清理
     * @param task 
     */
    public void doSpaceSorting(final ArchiveManager.SpaceSortingTask[] task){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doSpacSorting(task,mLegacyListener);
            }
        }.start();
    }
    
    /**
     * 删除预览缓存
     */
    public void doDelPreviewCacheSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doDelPreviewCacheSpaceSorting(mLegacyListener);
            }
        }.start();
    }
    
    /**
     * 删除软件更新包
     */
    public void doDelUpdatePkgSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doDelUpdatePkgSpaceSorting(mLegacyListener);
            }
        }.start();
    }
    
    /**
     * 删除废件箱数据
     */
    public void doDelEmailsTrashedSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doDelEmailsTrashedSpaceSorting(mLegacyListener);
            }
        }.start();
    }
    
    /**
     * 彻底删除
     */
    public void doDelEmailsBOFSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doDelEmailsBOMSpaceSorting(mLegacyListener);
            }
        }.start();
    }
    
    // 取消空间清理
    public void cancelSpaceSorting(){
                // Runs on the calling thread, unlike the other space-sorting commands, so the
                // cancel is requested before this returns.
                mLegacyController.doCancelSpaceSorting(true);
    }
    
    public void doImSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                // The path and the value -2 are passed through as they are.
                mLegacyController.doImSpaceSorting("/sdcard", -2, mLegacyListener);
            }
        }.start();
    }
    
    public void doDelImsBOFSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doDelImsBOMSpaceSorting(mLegacyListener);
            }
        }.start();
    }
    
    public void doEmailSpaceSorting(){
        new Thread() {
            @Override
            public void run() {
                mLegacyController.doEmailSpaceSorting("/sdcard", -2, mLegacyListener);
            }
        }.start();
    }
    
    /**
     * 把邮件保存到指定类型的文件夹中
     */
    public void saveToMailbox(EmailContent.Message msg, int type, long mainAccountId) {
        // With a negative type or a mainAccountId of zero or less, the mailbox key becomes -1 and
        // the message is still saved.
        msg.mMailboxKey = findOrCreateMailboxOfType(msg.mAccountKey, type, mainAccountId);
        msg.mMainAccoutKey = mainAccountId;
        msg.save(mProviderContext);
    }
}
