/*
 * Runs remote-mail work for the email accounts one command at a time on a single background
 * thread. Each public entry point reports a start to the listener group, wraps its work in a
 * Command and queues it; run() takes the commands in order and skips any whose listener has since
 * been removed. An inbox sync first pushes pending local deletes, uploads and flag changes, then
 * either hands off to the store's own synchronizer or runs the generic download, which for
 * NMMPStore accounts also reconciles the sub-account list with the server. Other commands load
 * bodies and attachments, send the outbox, download contacts and run space-sorting tasks that
 * archive or delete mail and instant messages; the listener group, the folder-name map and the
 * volatile cancel flag are shared across commands.
 */
package com.netease.rpmms.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.netease.rpmms.app.RpmmsApp;
import org.apache.commons.io.IOUtils;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.FetchProfile;
import com.netease.rpmms.email.mail.Flag;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessageRetrievalListener;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Part;
import com.netease.rpmms.email.mail.SearchAccountItem;
import com.netease.rpmms.email.mail.Sender;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.email.mail.StoreSynchronizer;
import com.netease.rpmms.email.mail.internet.MimeBodyPart;
import com.netease.rpmms.email.mail.internet.MimeMultipart;
import com.netease.rpmms.email.mail.internet.MimeUtility;
import com.netease.rpmms.email.mail.store.NMMPStore;
import com.netease.rpmms.email.provider.AttachmentProvider;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.provider.EmailContent.Account;
import com.netease.rpmms.email.provider.EmailContent.HostAuth;
import com.netease.rpmms.email.provider.EmailContent.Mailbox;
import com.netease.rpmms.framework.ManagerWakeLocker.ManagerWakeLocker;
import com.netease.rpmms.im.app.messagecenter.MessageCenterConstant;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.ArchiveManager;
import com.netease.rpmms.tools.archive.ImArchiveUtils;
import com.netease.rpmms.tools.archive.MailArchiveUtils;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms.util.Helpers;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import com.netease.rpmms16.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Starts a long running (application) Thread that will run through commands
 * that require remote mailbox access. This class is used to serialize and
 * prioritize these commands. Each method that will submit a command requires a
 * MessagingListener instance to be provided. It is expected that that listener
 * has also been added as a registered listener using addListener(). When a
 * command is to be executed, if the listener that was provided with the command
 * is no longer registered the command is skipped. The design idea for the above
 * is that when an Activity starts it registers as a listener. When it is paused
 * it removes itself. Thus, any commands that that activity submitted are
 * removed from the queue once the activity is no longer active.
 */
public class MessagingController implements Runnable
{
    /**
     * Size threshold in bytes, here 25 * 1024 = 25600, that splits unsynced messages in
     * synchronizeMailboxGeneric. A 30000-byte message goes to the large list and gets its
     * structure, or a sane partial body, fetched. A 20000-byte message goes to the small list and
     * is downloaded in full.
     */
    private static final int MAX_SMALL_MESSAGE_SIZE = 25 * 1024;
    /**
     * processPendingAppend gives this prefix plus the local row id, for example "Local-42", to a
     * message whose remote folder cannot be created. processPendingFlagChange and
     * processPendingMoveToTrash both return early for ids that start with it, so such messages
     * never reach the server.
     */
    public static final String LOCAL_SERVERID_PREFIX = "Local-";
    /**
     * Projection used by pruneCachedAttachments to read the location column of one attachment row.
     */
    private static String[] PRUNE_ATTACHMENT_PROJECTION = new String[] { "location" };
    /**
     * Shared values for every prune update. The static block below sets contentUri to null once,
     * so each update that uses it only clears that one column.
     */
    private static ContentValues PRUNE_ATTACHMENT_CV = new ContentValues();

    static
    {
        PRUNE_ATTACHMENT_CV.putNull("contentUri");
    }

    /**
     * Lazily created singleton returned by getInstance; injectMockController can replace it.
     */
    private static MessagingController inst = null;
    /**
     * Unbounded queue that joins the callers' threads to the worker. add never waits, and take in
     * run() blocks while the queue is empty.
     */
    private BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
    /**
     * The worker thread that the constructor starts. It drains mCommands for the whole life of the
     * process because run() never leaves its loop.
     */
    private Thread mThread;

    private static final boolean DEBUG_LOG = false;

    static String TAG = "MessagingController";

    /**
     * Every progress, success and failure callback in this class goes through this group. run()
     * also asks it whether the listener a command was queued with is still registered.
     */
    private GroupMessagingListener mListeners = new GroupMessagingListener();

    // lower-cased server folder name -> local mailbox type
    private final HashMap<String, Integer> mServerMailboxNames = new HashMap<>();
    private Context mContext;
    /**
     * Set from other threads through doCancelSpaceSorting and polled by the space-sorting loops
     * running on the worker. Being volatile, a write from the UI thread becomes visible to the
     * worker without any locking.
     */
    private volatile boolean mCancelSpaceSorting = false;

    /**
     * When true, run() holds a partial wake lock around each command so the device does not sleep
     * while it runs.
     */
    public static boolean enableLocker = false;

    /**
     * One queued unit of work: the code to run, the listener that gates it and a label returned by
     * toString.
     */
    private static class Command
    {
        public Runnable runnable;
        /**
         * Null means the command runs no matter which listeners are registered. checkMail's
         * listFolders call, processArchiveDeleteAction and processPendingActions all queue with
         * null.
         */
        public MessagingListener listener;
        public String description;

        @Override
        public String toString()
        {
            return description;
        }
    }

    /**
     * Accessor for obtaining a singleton instance of the MessagingController.
     * 
     * @param context
     *            The context for the controller.
     */
    public static synchronized MessagingController getInstance(Context context)
    {
        // The synchronized method makes sure racing callers build only one controller, and so only
        // one worker thread.
        if (inst == null)
        {
            inst = new MessagingController(context);
        }
        return inst;
    }

    // replaces the singleton instance
    public static void injectMockController(MessagingController mockController)
    {
        // Later getInstance calls return this object instead of building one. The thread of any
        // controller built earlier keeps running its own queue.
        inst = mockController;
    }

    /**
     * True while the worker is inside command.runnable.run(). It is reset after each command
     * whether or not the command threw, and isBusy returns it.
     */
    private boolean mBusy;

    /**
     * The constructor is protected and each construction starts its own worker thread, so a
     * subclass instance gets a separate queue and thread.
     */
    protected MessagingController(Context context)
    {
        // The map is keyed by the lowercased localized server folder names from resources, so
        // inferMailboxTypeFromName matches names without regard to case.
        mContext = context;

        // inbox
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_inbox).toLowerCase(), 1);
        // outbox
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_outbox).toLowerCase(), 5);
        // drafts
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_drafts).toLowerCase(), 4);
        // trash
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_trash).toLowerCase(), 7);
        // sent
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_sent).toLowerCase(), 6);
        // junk
        mServerMailboxNames.put(mContext.getString(R.string.mailbox_name_server_junk).toLowerCase(), 8);
        // The worker starts only after the name map is filled, so a command that calls
        // inferMailboxTypeFromName always sees the full map.
        mThread = new Thread(this, "MessageingQueueThread");
        mThread.start();
    }

    public void addListener(MessagingListener listener)
    {
        mListeners.addListener(listener);
    }

    public void removeListener(MessagingListener listener)
    {
        mListeners.removeListener(listener);
    }

    /**
     * run() uses this check to drop commands whose listener was removed, for example after the
     * activity that queued them paused.
     */
    private boolean isActiveListener(MessagingListener listener)
    {
        return mListeners.isActiveListener(listener);
    }

    void debugThread(Thread t)
    {
        Thread.State state = t.getState();
        switch (state)
        {
        case BLOCKED:
            break;
        case RUNNABLE:
            break;
        case WAITING:
            break;
        case TERMINATED:
            break;

        case TIMED_WAITING:
            break;

        default:
            break;
        }
    }

    /**
     * The worker loop never exits. Each pass takes one command, may hold a wake lock, runs the
     * command if its listener is still active, then reports completion and clears mBusy.
     */
    @Override
    public void run()
    {
        // Background priority keeps syncing and archiving from competing with the UI thread for
        // CPU time.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true)
        {
            Command command;
            try
            {
                // Blocks until a command is queued. An interrupt is logged and the loop waits
                // again, so interrupting the thread never stops it.
                command = mCommands.take();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                continue; // re-test the condition on the eclosing while
            }

            PowerManager.WakeLock locker = null;
            // Failure to create or acquire the lock is only logged, and the command still runs
            // without it.
            if (enableLocker)
            {
                try
                {
                    PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    locker = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
                    // With reference counting off, the single release in the finally block frees
                    // the lock. The timeout on acquire also frees it after DURATION_LOCKED_LONG if
                    // a command runs that long.
                    locker.setReferenceCounted(false);
                    locker.acquire(ManagerWakeLocker.DURATION_LOCKED_LONG);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // A command is skipped, not retried, when its listener was removed before it
                // reached the head of the queue.
                if (command.listener == null || isActiveListener(command.listener))
                {
                    mBusy = true;
                    command.runnable.run();
                    // The flag tells listeners whether more commands are still waiting, so they
                    // can tell the last one of a burst from the others.
                    mListeners.controllerCommandCompleted(mCommands.size() > 0);
                }

            }
            catch (Exception e)
            {
                // Any exception thrown by a command is only printed, so one failing command cannot
                // kill the worker thread or the commands behind it.
                e.printStackTrace();
            }
            finally
            {
                if (enableLocker && locker != null)
                {
                    locker.release();
                }
            }
            // Runs after the finally block for every command taken, including skipped ones and
            // ones that threw.
            mBusy = false;
        }
    }

    /**
     * Queues a command without waiting. add on a LinkedBlockingQueue throws IllegalStateException
     * only when the queue is full, and this queue is built without a capacity bound.
     */
    private void put(String description, MessagingListener listener, Runnable runnable)
    {
        try
        {
            Command command = new Command();
            command.listener = listener;
            command.runnable = runnable;
            command.description = description;
            mCommands.add(command);
        }
        catch (IllegalStateException ie)
        {
            ie.printStackTrace();
        }
    }

    /**
     * Synchronizes the local mailbox list with the server folders (not for nmmp accounts).
     */
    public void listFolders(final long accountId, MessagingListener listener)
    {
        // The account and its receive host auth are read on the caller's thread, before anything
        // is queued.
        final Account account = Account.restoreAccountWithId(mContext, accountId);

        HostAuth ha = account == null ? null
                : HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);

        // With no host auth or the nmmp protocol, started and finished are reported at once and
        // nothing is queued, so callers still get a matching pair of callbacks.
        if (ha == null || "nmmp".equals(ha.mProtocol))
        {
            mListeners.listFoldersStarted(accountId);
            mListeners.listFoldersFinished(accountId);
            return;
        }

        // Started is reported right away on the caller's thread. Finished or failed comes later
        // from the worker.
        mListeners.listFoldersStarted(accountId);
        put("listFolders", listener, new Runnable()
        {
            @Override
            public void run()
            {
                Cursor localFolderCursor = null;
                try
                {
                    // Get remote folders
                    Store store = Store.getInstance(account.getStoreUri(mContext), mContext, null);
                    // Only the names of the remote personal-namespace folders are compared with
                    // the local mailboxes.
                    Folder[] remoteFolders = store.getPersonalNamespaces();

                    HashSet<String> remoteFolderNames = new HashSet<String>();
                    for (Folder folder : remoteFolders)
                    {
                        remoteFolderNames.add(folder.getName());
                    }

                    // Get local folders
                    HashMap<String, LocalMailboxInfo> localFolders = new HashMap<String, LocalMailboxInfo>();
                    HashSet<String> localFolderNames = new HashSet<String>();
                    // Local mailboxes of this account are keyed by display name. If two share a
                    // name, the later row replaces the earlier one in the map.
                    localFolderCursor = mContext.getContentResolver().query(
                            EmailContent.Mailbox.CONTENT_URI,
                            LocalMailboxInfo.PROJECTION,
                            "accountKey=?",
                            new String[] { String.valueOf(account.mId) }, null);

                    while (localFolderCursor.moveToNext())
                    {
                        LocalMailboxInfo localFolder = new LocalMailboxInfo(localFolderCursor);
                        localFolders.put(localFolder.mDisplayName, localFolder);
                        localFolderNames.add(localFolder.mDisplayName);
                    }
                    localFolderCursor.close();
                    localFolderCursor = null;

                    // Short-circuit the rest if the sets are the same (the
                    // usual case)
                    if (!remoteFolderNames.equals(localFolderNames))
                    {
                        // Local names minus remote names leaves the mailboxes that no longer exist
                        // on the server.
                        HashSet<String> obsoleteFolders = new HashSet<String>(
                                localFolderNames);
                        obsoleteFolders.removeAll(remoteFolderNames);

                        for (String tag : obsoleteFolders)
                        {
                            LocalMailboxInfo mailbox = localFolders.get(tag);
                            // Types 0, 1, 4, 5, 6, 7 and 9 are kept even when the server lacks
                            // them. Any other type, such as 2 or junk's 8, has its attachment
                            // files removed before its mailbox row is deleted.
                            switch (mailbox.mType)
                            {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                                break;

                            default:
                                AttachmentProvider.deleteAllMailboxAttachmentFiles(
                                        mContext, accountId, mailbox.mId);
                                Uri uri = ContentUris.withAppendedId(
                                        EmailContent.Mailbox.CONTENT_URI, mailbox.mId);
                                mContext.getContentResolver().delete(uri, null, null);
                                break;
                            }
                        }

                        // Also add any folders we don't know about
                        remoteFolderNames.removeAll(localFolderNames);
                        // After the removal, the set holds remote names with no local mailbox. A
                        // server folder named "Archive" with no local match gets a new visible
                        // mailbox whose type comes from the name map.
                        for (String name : remoteFolderNames)
                        {
                            Mailbox newNailboxy = new Mailbox();
                            newNailboxy.mDisplayName = name;
                            newNailboxy.mAccountKey = account.mId;
                            newNailboxy.mType = inferMailboxTypeFromName(account, name);
                            newNailboxy.mFlagVisible = true;
                            // synchronizeMailboxGeneric uses this limit as the number of recent
                            // messages to fetch unless the sync was started by checkMail.
                            newNailboxy.mVisibleLimit = 25;
                            newNailboxy.save(mContext);
                        }
                    }

                    mListeners.listFoldersFinished(accountId);
                }
                catch (Exception e)
                {
                    // Every exception, including store and provider failures, ends in the same
                    // failed callback with an empty message.
                    mListeners.listFoldersFailed(accountId, "");
                }
                finally
                {
                    // The cursor is set to null after the normal close, so this close only runs
                    // when an exception was thrown while it was open.
                    if (localFolderCursor != null)
                    {
                        localFolderCursor.close();
                    }
                }
            }
        });
    }

    /**
     * Returns 2 for a null, empty or unknown name. Otherwise it returns the type mapped from the
     * lowercased name, so a server folder whose name matches the localized trash name in any case
     * gives 7.
     */
    public int inferMailboxTypeFromName(EmailContent.Account account, String mailboxName)
    {
        if (mailboxName == null || mailboxName.length() == 0)
        {
            return 2;
        }
        mailboxName = mailboxName.toLowerCase();
        Integer mailboxId = mServerMailboxNames.get(mailboxName);
        if (mailboxId != null)
        {
            return mailboxId.intValue();
        }
        return 2;
    }

    private long lookupAccountForMessage(long messageId)
    {
        Cursor c =
                mContext.getContentResolver().query(
                        EmailContent.Message.CONTENT_URI,
                        new String[] { "_id", "accountKey" },
                        "_id=?",
                        new String[] { Long.toString(messageId) }, null);
        try
        {
            // Column 1 of the projection is accountKey. A message id with no row gives -1.
            return c.moveToFirst() ? c.getLong(1) : -1;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Pushes pending local deletes, uploads and updates of an account to the server.
     */
    private void processPendingActionsSynchronous(Account account) throws MessagingException
    {
        // The three passes run in this order, and each one reads its own table of pending changes
        // filtered by this account id. Each pass catches its own MessagingException, so a failure
        // in one still lets the next pass run.
        ContentResolver resolver = mContext.getContentResolver();
        String[] accountIdArgs = new String[] { Long.toString(account.mId) };
        processPendingDeletesSynchronous(account, resolver, accountIdArgs);
        processPendingUploadsSynchronous(account, resolver, accountIdArgs);
        processPendingUpdatesSynchronous(account, resolver, accountIdArgs);
    }

    private void processPendingDeletesSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs)
    {
        // Sorting by mailboxKey puts rows of the same mailbox next to each other, so the mailbox
        // below is restored once per run of rows instead of once per message.
        Cursor deletes = resolver.query(EmailContent.Message.DELETED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "accountKey=?", accountIdArgs, "mailboxKey");
        try
        {
            Mailbox mailbox = null;
            Store remoteStore = null;
            while (deletes.moveToNext())
            {
                EmailContent.Message oldMessage = EmailContent.getContent(deletes, EmailContent.Message.class);
                long messageId = oldMessage.mId;
                boolean deleteFromTrash = false;
                if (oldMessage != null)
                {
                    // The cached mailbox is reused as long as consecutive deleted rows share its
                    // id.
                    if (mailbox == null || mailbox.mId != oldMessage.mMailboxKey)
                    {
                        mailbox = Mailbox.restoreMailboxWithId(mContext, oldMessage.mMailboxKey);
                    }
                    // trash
                    deleteFromTrash = mailbox.mType == 7;
                }
                // The remote store is created lazily, so an account with no pending trash deletes
                // never contacts the server in this pass.
                if (remoteStore == null && deleteFromTrash)
                {
                    remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext, null);
                }
                if (deleteFromTrash)
                {
                    processPendingDeleteFromTrash(remoteStore, account, mailbox, oldMessage);
                }
                // The pending-delete row is removed whether or not the server was touched. Only
                // deletes from trash are pushed; other local deletes just clear their record here.
                resolver.delete(ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI,
                        oldMessage.mId), null, null);
            }
        }
        catch (MessagingException me)
        {
            // A MessagingException ends the pass. Rows not yet reached stay in the deleted table
            // and are tried again on the next sync.
            return;
        }
        finally
        {
            deletes.close();
        }
    }

    private void processPendingUploadsSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs) throws MessagingException
    {
        // sent mailboxes of the account
        Cursor mailboxes = resolver.query(EmailContent.Mailbox.CONTENT_URI, EmailContent.Mailbox.ID_PROJECTION,
                "accountKey=? and type=6", accountIdArgs, null);
        // One store is shared by every sent mailbox of the account and is created only once a
        // message actually needs uploading.
        Store remoteStore = null;
        try
        {
            // Each sent-type mailbox gets two passes: messages that never got a server id, then
            // messages recorded in the updated table.
            while (mailboxes.moveToNext())
            {
                long mailboxId = mailboxes.getLong(0);
                String[] mailboxKeyArgs = new String[] { Long.toString(mailboxId) };
                // messages never uploaded
                Cursor upsyncs1 = resolver.query(EmailContent.Message.CONTENT_URI,
                        EmailContent.Message.ID_PROJECTION,
                        "mailboxKey=? and (syncServerId is null or syncServerId='')", mailboxKeyArgs, null);
                // The mailbox object is restored on first use and reused by both passes of this
                // mailbox.
                Mailbox mailbox = null;
                try
                {
                    while (upsyncs1.moveToNext())
                    {
                        if (remoteStore == null)
                        {
                            remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext, null);
                        }
                        if (mailbox == null)
                        {
                            mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                        }
                        processUploadMessage(resolver, remoteStore, account, mailbox, upsyncs1.getLong(0));
                    }
                }
                finally
                {
                    if (upsyncs1 != null)
                    {
                        upsyncs1.close();
                    }
                }
                // messages updated since the last upload
                Cursor upsyncs2 = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                        EmailContent.Message.ID_PROJECTION, "mailboxKey=?", mailboxKeyArgs, null);
                // The same message can be uploaded by both passes if it has no server id and also
                // has an updated row.
                try
                {
                    while (upsyncs2.moveToNext())
                    {
                        if (remoteStore == null)
                        {
                            remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext, null);
                        }
                        if (mailbox == null)
                        {
                            mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                        }
                        processUploadMessage(resolver, remoteStore, account, mailbox, upsyncs2.getLong(0));
                    }
                }
                finally
                {
                    if (upsyncs2 != null)
                    {
                        upsyncs2.close();
                    }
                }
            }
        }
        catch (MessagingException me)
        {
        }
        finally
        {
            // A MessagingException in either pass skips the remaining sent mailboxes without
            // reporting, and the mailbox cursor is still closed.
            if (mailboxes != null)
            {
                mailboxes.close();
            }
        }
    }

    private void processUploadMessage(ContentResolver resolver, Store remoteStore, Account account,
            Mailbox mailbox, long messageId) throws MessagingException
    {
        // The outcome decides whether the pending-update row for this id is removed. A message
        // that no longer exists always has its row removed.
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        boolean deleteUpdate;
        if (message == null)
        {
            deleteUpdate = true;
        }
        else if (mailbox.mType == 4)
        {
            // drafts
            deleteUpdate = false;
        }
        else if (mailbox.mType == 5)
        {
            // outbox
            deleteUpdate = false;
        }
        else if (mailbox.mType == 7)
        {
            RpmmsLog.d("rpmmsapp", "Upsync skipped for mailbox=trash, id=" + messageId, 4369);
            deleteUpdate = false;
        }
        else
        {
            // processPendingAppend returns false when the remote folder could not be created or
            // opened read-write. The updated row then stays and the upload is retried later.
            deleteUpdate = processPendingAppend(remoteStore, account, mailbox, message);
        }
        // For drafts, outbox and trash the row is kept, and uploads only run for sent mailboxes,
        // so those rows stay until the update pass removes them.
        if (deleteUpdate)
        {
            resolver.delete(ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, messageId),
                    null, null);
        }
    }

    private void processPendingUpdatesSynchronous(Account account, ContentResolver resolver,
            String[] accountIdArgs)
    {
        // Rows in the updated table are snapshots of messages taken before a local change.
        // Comparing each snapshot with the current row shows which change was made.
        Cursor updates = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "accountKey=?", accountIdArgs, "mailboxKey");
        try
        {
            Store remoteStore = null;
            Mailbox mailbox = null;
            while (updates.moveToNext())
            {
                EmailContent.Message oldMessage = EmailContent.getContent(updates, EmailContent.Message.class);
                long messageId = oldMessage.mId;
                EmailContent.Message newMessage = EmailContent.Message.restoreMessageWithId(mContext,
                        oldMessage.mId);
                boolean changeMoveToTrash = false;
                boolean changeRead = false;
                boolean changeFavorite = false;
                // When the current message is gone, all three change flags stay false, so nothing
                // is sent and the snapshot row is simply dropped.
                if (newMessage != null)
                {
                    if (mailbox == null || mailbox.mId != newMessage.mMailboxKey)
                    {
                        mailbox = Mailbox.restoreMailboxWithId(mContext, newMessage.mMailboxKey);
                    }
                    // A move to trash means the mailbox key changed and the new mailbox is trash.
                    // A move into any other mailbox is not pushed to the server.
                    changeMoveToTrash = oldMessage.mMailboxKey != newMessage.mMailboxKey && mailbox.mType == 7;
                    changeRead = oldMessage.mFlagRead != newMessage.mFlagRead;
                    changeFavorite = oldMessage.mFlagFavorite != newMessage.mFlagFavorite;
                }
                // The store is opened only for a change that will be pushed, so purely local edits
                // never connect.
                if (remoteStore == null && (changeMoveToTrash || changeRead || changeFavorite))
                {
                    remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext, null);
                }
                // A move to trash wins over flag changes made in the same update. Flag changes are
                // never pushed for NMMPStore accounts.
                if (changeMoveToTrash)
                {
                    processPendingMoveToTrash(remoteStore, account, mailbox, oldMessage, newMessage);
                }
                else if ((changeRead || changeFavorite) && !(remoteStore instanceof NMMPStore))
                {
                    processPendingFlagChange(remoteStore, mailbox, changeRead, changeFavorite, newMessage);
                }
                // The snapshot row is deleted whether the remote step ran, did nothing or returned
                // early, so each recorded change is attempted once.
                resolver.delete(ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI,
                        oldMessage.mId), null, null);
            }
        }
        catch (MessagingException me)
        {
            // A MessagingException ends the pass, and the remaining snapshot rows are kept for a
            // later run.
            return;
        }
        finally
        {
            updates.close();
        }
    }

    /**
     * Uploads a single message to the remote folder of its mailbox.
     */
    private boolean processPendingAppend(Store remoteStore, Account account,
            Mailbox remoteMailbox,
            EmailContent.Message updateMessage) throws MessagingException
    {
        // A true return tells processUploadMessage the pending row may be dropped. It is returned
        // after an upload, after deleting the local copy, and when the message is given a
        // local-only id.
        boolean deleteLocalMessage = false;
        boolean updateLocalMessage = false;
        boolean uploaded = false;
        boolean destinationExists = true;
        // The remote folder is looked up by the local mailbox's display name, so names must match
        // the server exactly.
        Folder remoteFolder = remoteStore.getFolder(remoteMailbox.mDisplayName);
        // If the folder is missing and cannot be created, the message gets a local-only id and
        // true is returned, so it is never retried.
        if (!remoteFolder.exists())
        {
            if (remoteFolder.canCreate(Folder.FolderType.HOLDS_MESSAGES))
            {
                destinationExists = remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES);
            }
            else
            {
                if (updateMessage.mServerId == null
                        || updateMessage.mServerId.length() == 0)
                {
                    // A message with local id 42 and no server id gets "Local-42". It is written
                    // to the provider straight away so later passes see the prefix and skip the
                    // message.
                    updateMessage.mServerId = LOCAL_SERVERID_PREFIX + updateMessage.mId;
                    Uri uri = ContentUris.withAppendedId(
                            EmailContent.Message.CONTENT_URI, updateMessage.mId);
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", updateMessage.mServerId);
                    mContext.getContentResolver().update(uri, cv, null, null);
                }
                return true;
            }
        }
        // A failed create returns false, which keeps the pending row for another attempt.
        if (!destinationExists)
        {
            return false;
        }
        // Opening read-only does not throw, so the mode is checked after opening and a read-only
        // folder returns false.
        remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE)
        {
            return false;
        }

        Message remoteMessage = null;
        // The remote copy is looked up only when the message already has a server id, so new
        // messages go straight to append.
        if (updateMessage.mServerId != null && updateMessage.mServerId.length() > 0)
        {
            remoteMessage = remoteFolder.getMessage(updateMessage.mServerId);
        }

        // For a message with no remote copy, the appended message's uid becomes the new server id.
        if (remoteMessage == null)
        {
            // If the message does not exist remotely we just upload it and
            // then
            // update our local(message) copy with the new server id.
            Message message = LegacyConversions.makeMessage(mContext, updateMessage);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);

            remoteFolder.appendMessages(new Message[]
                { message });

            updateMessage.mServerId = message.getUid();
            uploaded = true;
            updateLocalMessage = true;
        }
        else
        {
            // The message exists on the server.
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            remoteFolder.fetch(new Message[]
                { remoteMessage }, fp, null);
            // mServerTimeStamp holds the server's internal date saved after the last upload. The
            // two dates decide which copy is newer.
            Date localSentDate = new Date(updateMessage.mServerTimeStamp);
            Date remoteSentDate = remoteMessage.getInternalDate();

            // A remote internal date later than the saved one means the server copy changed since
            // the upload.
            if (remoteSentDate.compareTo(localSentDate) > 0)
            {
                // the message was edited remotely; drop the local copy
                deleteLocalMessage = true;
            }
            else
            {
                // upload the local copy again and mark the old remote one as deleted
                Message message = LegacyConversions.makeMessage(mContext, updateMessage);

                // The local copy is appended as a new message, and the old remote copy is only
                // flagged DELETED here. Nothing in this method expunges it.
                fp.clear();
                fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);

                remoteFolder.appendMessages(new Message[]
                    { message });
                updateMessage.mServerId = message.getUid();
                // mark the message as deleted
                remoteMessage.setFlag(Flag.DELETED, true);
                uploaded = true;
                updateLocalMessage = true;
            }
        }
        // Copy our new internalDate to our local(message) copy.
        if (uploaded && updateMessage.mServerId != null)
        {
            // After an upload, the new message is fetched back for its server internal date, which
            // becomes the baseline for the next comparison above. A failure here is ignored
            // because the upload itself succeeded and the new server id is still saved below.
            try
            {
                Message messageForInternalDate = remoteFolder.getMessage(updateMessage.mServerId);
                if (messageForInternalDate != null)
                {
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.ENVELOPE);
                    remoteFolder.fetch(new Message[]
                        { messageForInternalDate }, fp, null);
                    updateMessage.mServerTimeStamp = messageForInternalDate
                            .getInternalDate().getTime();
                    updateLocalMessage = true;
                }
            }
            catch (MessagingException e)
            {
                // Ignore this
            }
        }
        // Either upload or uid copy/update may have told us that we need
        // to fix up the local
        // message. If that's the case, we do that here in one fell swoop.
        if (deleteLocalMessage || updateLocalMessage)
        {
            // A single provider write finishes the local side: the delete branch takes priority,
            // otherwise the new server id and timestamp are stored together.
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                    updateMessage.mId);
            ContentResolver resolver = mContext.getContentResolver();
            if (deleteLocalMessage)
            {
                resolver.delete(uri, null, null);
            }
            else if (updateLocalMessage)
            {
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", updateMessage.mServerId);
                cv.put("syncServerTimeStamp", updateMessage.mServerTimeStamp);
                resolver.update(uri, cv, null, null);
            }
        }
        return true;
    }

    /**
     * Processes a pending deletion of a single message.
     */
    private void processPendingDeleteFromTrash(Store remoteStore, Account account,
            Mailbox remoteMailbox,
            EmailContent.Message updateMessage) throws MessagingException
    {
        // trash
        if (remoteMailbox.mType == 7)
        {
            // Only trash messages reach the server. The message is flagged DELETED and the folder
            // expunged, so it is removed permanently rather than moved. Every early return after
            // the folder is opened closes it first, and a missing folder or message is skipped
            // without error.
            Folder remoteFolder = remoteStore.getFolder(remoteMailbox.mDisplayName);
            if (!remoteFolder.exists())
            {
                return;
            }
            remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
            if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE)
            {
                remoteFolder.close(false);
                return;
            }
            Message remoteMessage = remoteFolder.getMessage(updateMessage.mServerId);
            if (remoteMessage == null)
            {
                remoteFolder.close(false);
                return;
            }
            remoteMessage.setFlag(Flag.DELETED, true);
            remoteFolder.expunge();
            remoteFolder.close(false);
        }
    }

    /**
     * Single-element flag arrays passed to setFlags, built once instead of on every change.
     */
    private static Flag[] FLAG_LIST_SEEN = new Flag[]
    { Flag.SEEN };
    private static Flag[] FLAG_LIST_FLAGGED = new Flag[]
    { Flag.FLAGGED };

    /**
     * Processes a pending change (pending update) to a single message.
     */
    private void processPendingFlagChange(Store remoteStore,
            Mailbox remoteMailbox,
            boolean changeRead, boolean changeFavorite,
            EmailContent.Message updateMessage) throws MessagingException
    {
        // 1. No remote update if the message is local-only
        if (updateMessage.mServerId == null || updateMessage.mServerId.equals("")
                || updateMessage.mServerId.startsWith(LOCAL_SERVERID_PREFIX))
        {
            // Local-only messages, with no server id or a "Local-" id, have nothing on the server
            // to update.
            return;
        }

        // 2. No remote update for DRAFTS or OUTBOX
        if (remoteMailbox.mType == 4
                || remoteMailbox.mType == 5)
        {
            return;
        }

        // 3. Open the remote folder.
        Folder remoteFolder = remoteStore.getFolder(remoteMailbox.mDisplayName);
        // A missing remote folder or a read-only open ends silently. The caller still deletes the
        // pending row, so the flag change is not retried.
        if (!remoteFolder.exists())
        {
            return;
        }
        remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE)
        {
            return;
        }

        // 4. Finally, apply the changes to the message
        Message remoteMessage = remoteFolder.getMessage(updateMessage.mServerId);
        if (remoteMessage == null)
        {
            return;
        }
        Message[] messages = new Message[]
            { remoteMessage };
        // Only the flags that changed are written, each set to the message's current local value;
        // unchanged flags are left as the server has them.
        if (changeRead)
        {
            remoteFolder.setFlags(messages, FLAG_LIST_SEEN, updateMessage.mFlagRead);
        }
        if (changeFavorite)
        {
            remoteFolder.setFlags(messages, FLAG_LIST_FLAGGED,
                    updateMessage.mFlagFavorite);
        }
    }

    /**
     * Processes a pending trash message command.
     * 
     * @param remoteStore
     *            the remote store we're working in
     * @param account
     *            the account being pushed to
     * @param newMailbox
     *            the local trash mailbox
     * @param updateMessage
     *            the message as it was before being trashed
     * @param newMessage
     *            the message we are trashing
     */
    private void processPendingMoveToTrash(Store remoteStore,
            Account account, Mailbox newMailbox,
            EmailContent.Message updateMessage, final EmailContent.Message newMessage)
            throws MessagingException
    {

        // 0. No remote move if the message is local-only
        if (newMessage.mServerId == null || newMessage.mServerId.equals("")
                || newMessage.mServerId.startsWith(LOCAL_SERVERID_PREFIX))
        {
            // The check uses the trashed message's server id, which matches the id in the pre-move
            // snapshot.
            return;
        }

        // The old mailbox comes from the pre-move snapshot. If it is gone, or was already trash,
        // there is nothing to move on the server.
        Mailbox oldMailbox = Mailbox.restoreMailboxWithId(mContext,
                updateMessage.mMailboxKey);
        if (oldMailbox == null || oldMailbox.mType == 7)
        {
            return;
        }

        // With delete policy 0 the server copy is left in its folder. The placeholder saved below
        // keeps the old mailbox key and server id with flagLoaded 3, and synchronizeMailboxGeneric
        // only fetches unknown ids or ones with flagLoaded 0 or 2, so the next sync skips that
        // server message.
        if (account.getDeletePolicy() == 0)
        {
            // keep a "deleting" placeholder so the message is not synced again
            EmailContent.Message generaterTrashedMessage = new EmailContent.Message();
            generaterTrashedMessage.mAccountKey = updateMessage.mAccountKey;
            generaterTrashedMessage.mMailboxKey = updateMessage.mMailboxKey;
            generaterTrashedMessage.mFlagLoaded = 3;
            generaterTrashedMessage.mFlagRead = true;
            generaterTrashedMessage.mServerId = updateMessage.mServerId;
            generaterTrashedMessage.mMainAccoutKey = updateMessage.mMainAccoutKey;
            generaterTrashedMessage.save(mContext);

            return;
        }

        // 1: Get remote folders
        Folder remoteSourceFolder = remoteStore.getFolder(oldMailbox.mDisplayName);
        // A missing source folder, read-only access or an unknown message all end without changes;
        // folders already opened are closed before returning.
        if (!remoteSourceFolder.exists())
        {
            return;
        }
        remoteSourceFolder.open(Folder.OpenMode.READ_WRITE, null);
        if (remoteSourceFolder.getMode() != Folder.OpenMode.READ_WRITE)
        {
            remoteSourceFolder.close(false);
            return;
        }
        Message remoteMessage = remoteSourceFolder.getMessage(updateMessage.mServerId);
        if (remoteMessage == null)
        {
            remoteSourceFolder.close(false);
            return;
        }
        // A missing trash folder is created first. If creation fails, the copy is skipped, but the
        // original is still flagged deleted and expunged below.
        Folder remoteDestFolder = remoteStore.getFolder(newMailbox.mDisplayName);
        if (!remoteDestFolder.exists())
        {
            remoteDestFolder.create(Folder.FolderType.HOLDS_MESSAGES);
        }
        if (remoteDestFolder.exists())
        {
            remoteDestFolder.open(Folder.OpenMode.READ_WRITE, null);
            if (remoteDestFolder.getMode() != Folder.OpenMode.READ_WRITE)
            {
                remoteSourceFolder.close(false);
                remoteDestFolder.close(false);
                return;
            }

            // Copy callbacks keep the local trash row in step. A message missing on the server
            // deletes the local trashed row, and a new uid in the trash folder becomes its server
            // id.
            remoteSourceFolder.copyMessages(new Message[]
                { remoteMessage }, remoteDestFolder,
                    new Folder.MessageUpdateCallbacks()
                    {
                        @Override
                        public void onMessageNotFound(Message message)
                        {
                            // The message didn't exist on the server.
                            mContext.getContentResolver().delete(newMessage.getUri(), null,
                                    null);
                        }

                        @Override
                        public void onMessageUidChange(Message message,
                                String newUid)
                        {
                            ContentValues cv = new ContentValues();
                            cv.put("syncServerId", newUid);
                            mContext.getContentResolver().update(newMessage.getUri(), cv,
                                    null, null);
                        }
                    });
            remoteDestFolder.close(false);
        }
        // Delete remote original message
        remoteMessage.setFlag(Flag.DELETED, true);
        // Expunge after the DELETED flag removes the original from the source folder, so only the
        // copy in the remote trash remains.
        remoteSourceFolder.expunge();
        remoteSourceFolder.close(false);
    }

    /**
     * Turns one server-side proxy account record into a saved local sub-account of
     * myMainAccountId, with the same proxy URI used for both receiving and sending. Returns null,
     * saving nothing, when the URI cannot be built.
     */
    private EmailContent.Account saveAccountFromRemoteAccount(SearchAccountItem remoteAccount,
            long myMainAccountId, boolean isEnable)
    {
        EmailContent.Account account = new EmailContent.Account();

        String address = remoteAccount.getAccountName();
        account.setEmailAddress(address);

        // The sender name is the part of the address before the at sign, while the full address
        // becomes the display name.
        String sndName = getEmailName(address);
        account.setDisplayName(address);
        account.setSenderName(sndName);
        account.mIsMainAccount = false;
        account.mBelongtoAccount = myMainAccountId;
        account.mIsEnable = true;

        // A record with no server falls back to "proxy.nmmp", and a port of zero or less falls
        // back to 110.
        String protoServer = remoteAccount.getServer();
        if (protoServer == null)
        {
            protoServer = "proxy.nmmp";
        }

        int port = remoteAccount.getPort();
        if (port <= 0)
        {
            port = 110;
        }
        try
        {
            // The URI has scheme nmmp+proxypop, user info made of the sender name followed by a
            // colon, and the server and port from above. A record with local part "user", no
            // server and port 0 gives user info "user:", host proxy.nmmp and port 110.
            URI uri = new URI("nmmp+proxypop", sndName + ":",
                    protoServer, port, null, null, null);

            account.setStoreUri(mContext, uri.toString());
            account.setSenderUri(mContext, uri.toString());
            account.mSignatureEnable = false;
            account.mSignatureContent = account.getDisplayName();
            // isEnable overrides the true set earlier, so records the server reports with an error
            // are saved disabled.
            account.mIsEnable = isEnable;
            account.save(mContext);
            // The account set is backed up only after a successful save. A URISyntaxException
            // skips both the save and the backup.
            AccountBackupRestore.backupAccounts(mContext);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            account = null;
        }
        return account;
    }

    /**
     * Returns the text before the first at sign. An input with no at sign comes back whole. An
     * empty input gives "". The input "@" splits into an empty array, so it also comes back
     * unchanged as "@".
     */
    private String getEmailName(String emailAddress)
    {
        if (emailAddress == null || emailAddress.length() == 0)
        {
            return "";
        }
        String[] arrays = emailAddress.split("@");
        if (arrays != null && arrays.length > 0)
        {
            return arrays[0];
        }

        return emailAddress;
    }

    /**
     * A light copy of one local mailbox row, used by listFolders to compare local and remote
     * folders.
     */
    private static class LocalMailboxInfo
    {
        long mId;
        String mDisplayName;
        long mAccountKey;
        int mType;

        public LocalMailboxInfo(Cursor c)
        {
            mId = c.getLong(COLUMN_ID);
            mDisplayName = c.getString(COLUMN_DISPLAY_NAME);
            mAccountKey = c.getLong(COLUMN_ACCOUNT_KEY);
            mType = c.getInt(COLUMN_TYPE);
        }

        /**
         * Column order must match the COLUMN_ constants below, which the constructor reads by
         * index.
         */
        private static final String[] PROJECTION = new String[]
            { "_id", "displayName", "accountKey", "type" };

        private static final int COLUMN_ID = 0;
        private static final int COLUMN_DISPLAY_NAME = 1;
        private static final int COLUMN_ACCOUNT_KEY = 2;
        private static final int COLUMN_TYPE = 3;
    }

    /**
     * A light copy of one local message row. synchronizeMailboxGeneric keys these by server id to
     * decide which remote messages still need downloading.
     */
    private static class LocalMessageInfo
    {
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_FLAG_READ = 1;
        private static final int COLUMN_FLAG_FAVORITE = 2;
        private static final int COLUMN_FLAG_LOADED = 3;
        private static final int COLUMN_SERVER_ID = 4;
        private static final int COLUMN_ACCOUNTKEY_ID = 5;
        /**
         * Column order must match the COLUMN_ constants above.
         */
        private static final String[] PROJECTION = new String[]
            { "_id", "flagRead", "flagFavorite", "flagLoaded", "syncServerId", "accountKey" };

        long mId;
        int mCursorIndex;
        boolean mFlagRead;
        boolean mFlagFavorite;
        int mFlagLoaded;
        String mServerId;
        long mAccountKey;

        public LocalMessageInfo(Cursor c)
        {
            // The cursor position is recorded here before any column is read.
            mCursorIndex = c.getPosition();
            mId = c.getLong(COLUMN_ID);
            mFlagRead = c.getInt(COLUMN_FLAG_READ) != 0;
            mFlagFavorite = c.getInt(COLUMN_FLAG_FAVORITE) != 0;
            mFlagLoaded = c.getInt(COLUMN_FLAG_LOADED);
            mServerId = c.getString(COLUMN_SERVER_ID);
            mAccountKey = c.getLong(COLUMN_ACCOUNTKEY_ID);
        }
    }

    /**
     * Downloads an attachment of a message into the attachment file.
     * Callbacks will be made to the provided listener.
     */
    public void loadAttachment(final long accountId, final long messageId,
            final long mailboxId,
            final long attachmentId, MessagingListener listener)
    {
        // Started is reported on the caller's thread before queuing, so the UI can show progress
        // even while earlier commands are still running.
        mListeners.loadAttachmentStarted(accountId, messageId, attachmentId, true);

        put("loadAttachment", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Account account = Account.restoreAccountWithId(mContext, accountId);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    EmailContent.Attachment attachment = EmailContent.Attachment
                            .restoreAttachmentWithId(mContext, attachmentId);
                    // Any missing row fails the load at once with one combined message, before any
                    // connection is made.
                    if (account == null || mailbox == null || message == null
                            || attachment == null)
                    {
                        mListeners.loadAttachmentFailed(accountId, messageId, attachmentId,
                                "Account, mailbox, message or attachment are null");
                        return;
                    }
                    Store remoteStore = Store.getInstance(account.getStoreUri(mContext),
                            mContext,
                            null);
                    Folder remoteFolder = remoteStore.getFolder(mailbox.mDisplayName);

                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    // createMessage builds a stub for the server id instead of fetching the
                    // message, because only the attachment part is downloaded.
                    Message remoteMessage = remoteFolder.createMessage(message.mServerId);
                    File saveTo = AttachmentProvider.getAttachmentFilename(mContext,
                            accountId, attachmentId);

                    // An attachment file already on disk must match the MD5 saved beside it in the
                    // ".md5" file. A mismatch or a missing ".md5" file fails the load. When no
                    // attachment file exists, FileNotFoundException skips the check and the
                    // download goes ahead.
                    try
                    {
                        // check md5 value 
                        FileInputStream fd = new FileInputStream(saveTo);
                        String incomeMD5;
                        try
                        {
                            incomeMD5 = Helpers.getTrimed0Md5(Helpers.getMD5(fd));
                        }
                        finally
                        {
                            fd.close();
                        }
                        // The sidecar's first line is compared with the processed hash of the
                        // current file contents.
                        File fdMd5 = new File(saveTo.getPath() + ".md5");
                        if (fdMd5.exists())
                        {
                            FileInputStream md5fd = new FileInputStream(fdMd5);
                            BufferedReader md5buf = new BufferedReader(new InputStreamReader(
                                    md5fd));
                            String localMD5;
                            try
                            {
                                localMD5 = md5buf.readLine();
                            }
                            finally
                            {
                                md5buf.close();
                                md5fd.close();
                            }
                            if (!incomeMD5.equals(localMD5))
                            {
                                throw new MessagingException("loadAttachment md5 compare failed.");
                            }
                        }
                        else
                        {
                            throw new MessagingException("loadAttachment fdMd5 not exist.");
                        }
                    } catch (FileNotFoundException fnfe)
                    {
                        //Attachment not existed.
                    }

                    // The body size is the current length of the file, which java.io.File reports
                    // as 0 when the file does not exist.
                    remoteMessage.setBodySize(saveTo.length());

                    // A synthetic part stands in for the attachment. Its store-data header carries
                    // the saved location, and its size, type and base64 encoding describe what the
                    // fetch should fill.
                    MimeBodyPart bp = new MimeBodyPart();
                    bp.setSize((int) (attachment.mSize));
                    bp.setHeader("X-Android-Attachment-StoreData",
                            attachment.mLocation);
                    bp.setHeader("Content-Type",
                            String.format("%s;\n name=\"%s\"", attachment.mMimeType,
                                    attachment.mFileName));
                    bp.setHeader("Content-Transfer-Encoding", "base64");

                    MimeMultipart mp = new MimeMultipart();
                    mp.setSubType("mixed");
                    mp.addBodyPart(bp);

                    // Wrapping the part in a multipart/mixed body lets the folder fetch a single
                    // part of a message that was never downloaded whole.
                    remoteMessage.setHeader("Content-Type", "multipart/mixed");
                    remoteMessage.setBody(mp);

                    // Adding the part itself to the fetch profile asks the folder for just that
                    // part's content.
                    FetchProfile fp = new FetchProfile();
                    fp.add(bp);

                    remoteFolder.fetch(new Message[]
                        { remoteMessage }, fp, null);
                    // A false result means the body could not be written to the attachment file,
                    // and it is turned into a MessagingException so the failure path below reports
                    // it.
                    boolean success = LegacyConversions.saveAttachmentBody(mContext, bp,
                            attachment,
                            accountId);
                    if (!success)
                    {
                        throw new MessagingException("loadAttachment failed.");
                    }

                    mListeners.loadAttachmentFinished(accountId, messageId, attachmentId);
                }
                catch (MessagingException me)
                {
                    // Each exception type is reported differently. MessagingException passes its
                    // own text on, IOException uses a localized "not saved" string, and anything
                    // else passes its message on.
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId,
                            me.getMessage());
                    RpmmsLog.v(TAG, me.toString(), 4369);
                }
                catch (IOException ioe)
                {
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId,
                            mContext.getString(R.string.message_view_status_attachment_not_saved));
                    RpmmsLog.e(TAG, ioe.toString(), 4369);
                }
                catch (Exception e)
                {
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId,
                            e.getMessage());
                    RpmmsLog.e(TAG, e.toString(), 4369);
                }
            }
        });
    }

    /**
     * Loads the full body of a message from the server if it is not completely loaded yet.
     */
    public void loadMessageForView(final long messageId, MessagingListener listener)
    {
        // Started is reported before queuing, and finished or failed always follows from the
        // worker.
        mListeners.loadMessageForViewStarted(messageId);
        put("loadMessageForViewRemote", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    if (message == null)
                    {
                        mListeners.loadMessageForViewFailed(messageId, "Unknown message");
                        return;
                    }
                    
                    // already completely loaded
                    if (message.mFlagLoaded == 1)
                    {
                        // A fully loaded message needs no server round trip and reports finished
                        // at once.
                        mListeners.loadMessageForViewFinished(messageId);
                        return;
                    }

                    // The account and mailbox come from the message's own keys, so this works for
                    // messages of any account.
                    Account account = Account.restoreAccountWithId(mContext,
                            message.mAccountKey);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
                            message.mMailboxKey);
                    if (account == null || mailbox == null)
                    {
                        mListeners.loadMessageForViewFailed(messageId, "null account or mailbox");
                        return;
                    }

                    Store remoteStore = Store.getInstance(account.getStoreUri(mContext),
                            mContext,
                            null);
                    Folder remoteFolder = remoteStore.getFolder(mailbox.mDisplayName);
                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    // The remote message is found by the stored server id, then its full body is
                    // fetched.
                    Message remoteMessage = remoteFolder.getMessage(message.mServerId);

                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);

                    remoteFolder.fetch(new Message[]
                        { remoteMessage }, fp, null);
                    boolean isAppAccount = RpmmsApp.getApplication(mContext).isAppAccountId(
                            account.mBelongtoAccount);
                    // Load status 1 marks the local copy as complete, so later calls return at the
                    // flagLoaded check above.
                    copyOneMessageToProvider(remoteMessage, account, mailbox,
                            1, isAppAccount);

                    mListeners.loadMessageForViewFinished(messageId);
                }
                catch (MessagingException me)
                {
                    mListeners.loadMessageForViewFailed(messageId, me.getMessage());
                }
                catch (RuntimeException rte)
                {
                    // RuntimeExceptions are reported as failures too, so the view always gets an
                    // end callback.
                    mListeners.loadMessageForViewFailed(messageId, rte.getMessage());
                }
            }
        });
    }

    private void copyOneMessageToProvider(Message message, Account account,
            Mailbox mailbox,
            int loadStatus, boolean isAppAccount)
    {
        // Stores a fetched remote message into its existing local row: fields, body, attachments
        // and load status. Every error is logged and swallowed, so callers cannot tell whether the
        // copy succeeded.
        try
        {
            // find the local copy of this message
            String[] args = null;
            // Ids set on the message by the proxy sync route it to the owning sub-account's inbox.
            // Without them, the given account and mailbox are searched.
            if (message.getAccountId() > 0 && message.getInboxId() > 0)
            {
                args = new String[]
                    { String.valueOf(message.getAccountId()),
                            String.valueOf(message.getInboxId()), String.valueOf(message.getUid()) };
            }
            else
            {
                // The selection matches on account, mailbox and server id, with the uid used as
                // the server id.
                args = new String[]
                    { String.valueOf(account.mId), String.valueOf(mailbox.mId),
                            String.valueOf(message.getUid()) };
            }

            EmailContent.Message localMessage = null;
            Cursor localUidCursor = null;

            try
            {
                localUidCursor = mContext.getContentResolver().query(
                        EmailContent.Message.CONTENT_URI,
                        EmailContent.Message.CONTENT_PROJECTION,
                        "accountKey=? AND mailboxKey=? AND syncServerId=?",
                        args,
                        null);
                // we should only get one value here
                if (localUidCursor.moveToNext())
                {
                    // Only the first matching row is used.
                    localMessage = EmailContent.getContent(localUidCursor,
                            EmailContent.Message.class);
                }
            }
            finally
            {
                if (localUidCursor != null)
                {
                    localUidCursor.close();
                }
            }

            // only messages already stored locally are updated
            if (localMessage != null)
            {
                // A missing body row gets a new, unsaved body that saveOrUpdate then inserts.
                EmailContent.Body body = EmailContent.Body
                        .restoreBodyWithMessageId(mContext, localMessage.mId);
                if (body == null)
                {
                    body = new EmailContent.Body();
                }
                // No row is inserted when no local copy is found. New messages get their rows
                // earlier, from the envelope pass in synchronizeMailboxGeneric.
                try
                {
                    // 1. Copy the fields that are available into the message
                    LegacyConversions.updateMessageFields(mContext, localMessage, message,
                            account.mId, mailbox.mId, isAppAccount);

                    // 2. Update the message and its body in the Provider
                    ArrayList<Part> viewables = new ArrayList<Part>();
                    ArrayList<Part> attachments = new ArrayList<Part>();
                    // Parts are split into viewable parts, which fill the body text, and
                    // attachment parts, which become attachment rows.
                    MimeUtility.collectParts(message, viewables, attachments);

                    LegacyConversions.updateBodyFields(body, localMessage, viewables);

                    // The message is saved before its body and attachments, so it has an id they
                    // can refer to.
                    saveOrUpdate(localMessage);
                    saveOrUpdate(body);

                    // 3. Insert or update the attachments in the Provider
                    LegacyConversions.updateAttachments(mContext, localMessage, attachments);

                    // 4. Store the load status
                    localMessage.mFlagLoaded = loadStatus;

                    // flagLoaded is only set after saveOrUpdate ran, so it and flagAttachment are
                    // written in a second, separate update.
                    ContentValues cv = new ContentValues();
                    cv.put("flagAttachment", localMessage.mFlagAttachment);
                    cv.put("flagLoaded", localMessage.mFlagLoaded);

                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                            localMessage.mId);
                    mContext.getContentResolver().update(uri, cv, null, null);

                }
                catch (MessagingException me)
                {
                    RpmmsLog.e("rpmmsapp",
                            "Error while copying downloaded message." + me, 4369);
                }
            }

        }
        catch (RuntimeException rte)
        {
            // RuntimeException, IOException and any other exception are each logged under their
            // own label and never rethrown.
            RpmmsLog.e("rpmmsapp",
                    "copyOneMessageToProvider RuntimeException" + rte.toString(), 4369);

        }
        catch (IOException ioe)
        {
            RpmmsLog.e("rpmmsapp",
                    "copyOneMessageToProvider IOException" + ioe.toString(), 4369);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            RpmmsLog.e("rpmmsapp",
                    "copyOneMessageToProvider Exception" + exp.toString(), 4369);
        }
    }

    /**
     * Rows already in the provider are updated with all of their values, while new ones are
     * inserted.
     */
    private void saveOrUpdate(EmailContent content)
    {
        if (content.isSaved())
        {
            content.update(mContext, content.toContentValues());
        }
        else
        {
            content.save(mContext);
        }
    }

    /**
     * Generic download used when the store has no synchronizer of its own. It builds a map of
     * local messages by server id, lists remote messages, fetches envelopes for unknown or partial
     * ones, mirrors flags for non-proxy stores, then downloads bodies. It returns the remote
     * count, the number of new unseen messages, unread totals, the newest sender's name and the
     * account to notify.
     */
    private StoreSynchronizer.SyncResults synchronizeMailboxGeneric(
            final Account account, final Mailbox folder)
            throws MessagingException
    {
        ContentResolver cr = mContext.getContentResolver();

        Controller controller = Controller.getInstance(mContext);

        // Collects the account ids that have unread mail, used at the end to pick a single account
        // to notify or -1 for several.
        HashSet<Long> needNotifyAccount = new HashSet<Long>();

        StoreSynchronizer.SyncResults results = null;
        // Drafts and outbox are not compared with the server. The result only carries the local
        // message count, with notify account -1.
        if (folder.mType == 4 || folder.mType == 5)
        {
            // Drafts and outbox are not synced with the server.
            int totalMessages = EmailContent.count(mContext, folder.getUri(), null, null);
            results = new StoreSynchronizer.SyncResults(totalMessages, 0, 0, null, -1L);
        }
        else
        {
            HashMap<String, Account> localAccountsMap = new HashMap<String, Account>();
            HashMap<String, Long> mailboxKeyMap = new HashMap<String, Long>(); // <account address,mailbox key>
            // For a main account, every sub-account with the same belong-to key is loaded with its
            // inbox. Otherwise only this account and its inbox are used, and the inbox is created
            // if missing.
            if (account.mIsMainAccount)
            {
                loadLocalAccounts(localAccountsMap, mailboxKeyMap, account.mBelongtoAccount);
            }
            else
            {
                localAccountsMap.put(account.mEmailAddress, account);
                long mailboxKey = controller.findOrCreateMailboxOfType(
                        account.mId,
                        1, account.mBelongtoAccount);
                mailboxKeyMap.put(account.mEmailAddress, mailboxKey);
            }
            HashMap<String, LocalMessageInfo> localMessageMap = new HashMap<String, LocalMessageInfo>();
            int unseenMessages = 0;
            // The map is never null here. When it is empty, the error is logged and the local map
            // stays empty, so every remote message in range counts as unsynced.
            if (localAccountsMap == null || localAccountsMap.size() <= 0)
            {
                RpmmsLog.e(TAG, "load local account, however no any ccount exist",
                        4369);
            }
            else
            {
                Cursor localUidCursor = null;
                try
                {
                    // One clause per account is joined with OR, each with three arguments. Two
                    // accounts give "(…) OR (…)" and six arguments. Matching mailboxKeyOriginal
                    // also counts messages that were moved out of the inbox.
                    StringBuilder selction_builder = new StringBuilder();
                    ArrayList<String> args = new ArrayList<String>();
                    for (EmailContent.Account account_temp : localAccountsMap.values())
                    {
                        if (selction_builder.length() > 0)
                        {
                            selction_builder.append(" OR ");
                        }
                        selction_builder
                                .append("(accountKey=? AND (mailboxKey=? OR mailboxKeyOriginal=?) )");
                        args.add(String.valueOf(account_temp.mId));
                        // Each account in localAccountsMap has an entry here because both maps are
                        // filled together in the same loop.
                        long mailboxKey = mailboxKeyMap.get(account_temp.mEmailAddress);
                        args.add(String.valueOf(mailboxKey));
                        args.add(String.valueOf(mailboxKey));

                    }
                    String[] selctionArgs = args.toArray(new String[args.size()]);
                    String selection = selction_builder.toString();
                    localUidCursor = cr.query(
                            EmailContent.Message.CONTENT_URI,
                            LocalMessageInfo.PROJECTION,
                            selection,
                            selctionArgs,
                            null);
                    if (localUidCursor != null)
                    {
                        while (localUidCursor.moveToNext())
                        {
                            LocalMessageInfo info = new LocalMessageInfo(localUidCursor);
                            // Keyed by server id. If two rows share an id, the later row replaces
                            // the earlier one.
                            localMessageMap.put(info.mServerId, info);
                            // load message's account key needed for notify
                            if (!info.mFlagRead)
                            {
                                // Unread messages with load status 1 or 2 count as unseen, and
                                // their account is recorded for the notification.
                                if (info.mFlagLoaded == 2 || info.mFlagLoaded == 1)
                                {
                                    ++unseenMessages;
                                    if (!needNotifyAccount.contains(info.mAccountKey))
                                    {
                                        needNotifyAccount.add(info.mAccountKey);
                                    }
                                }
                            }
                        }
                    }
                }
                finally
                {
                    if (localUidCursor != null)
                    {
                        localUidCursor.close();
                    }
                }
            }
            Store remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext,
                    null);
            Folder remoteFolder = remoteStore.getFolder(folder.mDisplayName);
            
            // trash, sent and drafts are created on the server when missing
            if ((folder.mType == 7 || folder.mType == 6
                    || folder.mType == 4)
                    && !remoteFolder.exists())
            {
                // A missing trash, sent or drafts folder that cannot be created ends the sync with
                // an all-zero result.
                if (!remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES))
                {
                    results = new StoreSynchronizer.SyncResults(0, 0, 0, null, -1L);
                    return results;
                }
            }

            int remoteMessageCount = 0;
            remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
            int visibeleLimit;
            // Sync type 1, set by checkMail, takes the count from the receive setting. Any other
            // type uses the mailbox's visible limit, or the store default when that limit is zero
            // or less.
            if (folder.mSyncMailboxType == 1)
            {
                int index = SettingActivity.getReceiveMailCount(mContext).value();
                visibeleLimit = index;
            }
            else
            {
                visibeleLimit = folder.mVisibleLimit; // local folder's sync num
                if (visibeleLimit <= 0)
                {
                    Store.StoreInfo storeInfo = Store.StoreInfo.getStoreInfo(
                            account.getStoreUri(mContext), mContext);
                    visibeleLimit = storeInfo.mVisibleLimitDefault;
                }
            }
            ArrayList<Message> unsyncedMessages = new ArrayList<Message>();
            boolean isProxyStore = false;
            Message[] remoteMessages = null;
            // Ordinary stores are read by message number, while NMMPStore is queried through its
            // own paged call below.
            if (!(remoteStore instanceof NMMPStore))
            {
                remoteMessageCount = remoteFolder.getMessageCount();

                // The window is the last visibeleLimit messages. With 100 messages and a limit of
                // 25 it is 76 to 100; with 10 messages it is 1 to 10.
                int remoteStart = Math.max(0, remoteMessageCount - visibeleLimit) + 1;
                int remoteEnd = remoteMessageCount;
                remoteMessages = remoteFolder.getMessages(remoteStart, remoteEnd, null);

                for (Message message : remoteMessages)
                {
                    LocalMessageInfo localMessage = localMessageMap
                            .get(message.getUid());
                    // Unknown messages and those with load status 0 or 2 are fetched again. Status
                    // 1, complete, and status 3, placeholder, are skipped.
                    if (localMessage == null
                            || localMessage.mFlagLoaded == 0
                            || localMessage.mFlagLoaded == 2)
                    {
                        unsyncedMessages.add(message);
                    }
                }
            }
            else
            {
                // For the proxy store the server returns the first visibeleLimit messages and
                // fills retrievedAccounts with the account records it saw. A main account asks
                // across all of its sub-accounts, while a sub-account limits the query to itself.
                isProxyStore = true;
                ArrayList<SearchAccountItem> retrievedAccounts = new ArrayList<SearchAccountItem>();
                boolean onlyUnRead = SettingActivity.getOnlyRecUnread(mContext);
                if (account.mIsMainAccount)
                {
                    remoteMessages = remoteFolder.getMessages(
                            1, visibeleLimit, visibeleLimit, -1L, onlyUnRead, true, false, null,
                            retrievedAccounts, null);
                }
                else
                {
                    remoteMessages = remoteFolder.getMessages(1, visibeleLimit, visibeleLimit, -1L,
                            onlyUnRead, true, true, new Account[]
                                { account }, retrievedAccounts,
                            null);
                }
                // update accounts from remote side
                boolean missAccount = false;
                // The first pass stops at the first account the server knows but the device does
                // not. Only then is the full account list queried and reconciled, creating the
                // missing accounts.
                missAccount = updateAccountsFromRemote(
                        retrievedAccounts.toArray(new SearchAccountItem[retrievedAccounts
                                .size()]),
                        account.mBelongtoAccount, localAccountsMap, mailboxKeyMap, true);
                if (missAccount)
                {
                    // some accounts are missing locally, query all of them
                    SearchAccountItem[] results_more = remoteFolder.queryProxyAccounts();
                    if (results_more != null && results_more.length > 0)
                    {
                        updateAccountsFromRemote(results_more, account.mBelongtoAccount,
                                localAccountsMap, mailboxKeyMap, false);
                    }
                }

                for (Message message : remoteMessages)
                {
                    LocalMessageInfo localMessage = localMessageMap
                            .get(message.getUid());
                    if (localMessage == null
                            || localMessage.mFlagLoaded == 0
                            || localMessage.mFlagLoaded == 2)
                    {

                        long mailboxKey = folder.mId;
                        long accountKey = account.mId;
                        // For a main account, each message is routed to the sub-account named by
                        // its belong-to address and that account's inbox. An address with no local
                        // account is logged and the message is skipped this round. A message with
                        // no such address keeps this account and folder.
                        if (account.mIsMainAccount)
                        {
                            if (message.getBelongtoEmailAddress() != null)
                            {
                                EmailContent.Account myAccount = localAccountsMap.get(message
                                        .getBelongtoEmailAddress());
                                if (myAccount == null)
                                {
                                    RpmmsLog.e(
                                            TAG,
                                            "Message belongtoEmailAddress:"
                                                    + message
                                                            .getBelongtoEmailAddress()
                                                    + ",can not find matach account!!!",
                                            4369);
                                    continue;
                                }
                                else
                                {
                                    accountKey = myAccount.mId;
                                    mailboxKey = mailboxKeyMap.get(message
                                            .getBelongtoEmailAddress());
                                }
                            }
                        }
                        // load message's account key needed for notify
                        if (!needNotifyAccount.contains(accountKey))
                        {
                            needNotifyAccount.add(accountKey);
                        }
                        // set infomation for message
                        message.setAccountId(accountKey);
                        // These ids and the main key go onto the message so
                        // copyOneMessageToProvider later searches the owning sub-account's inbox.
                        message.setInboxId(mailboxKey);
                        message.setMainAccountKey(account.mBelongtoAccount);
                        unsyncedMessages.add(message);
                    }
                }
            }
            final ArrayList<Message> newMessages = new ArrayList<Message>();
            final boolean isAppAccount = RpmmsApp.getApplication(mContext).isAppAccountId(
                    account.mBelongtoAccount);
            if (unsyncedMessages.size() > 0)
            {
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                fp.add(FetchProfile.Item.ENVELOPE);
                // The listener below looks up rows in this copy of the local map.
                final HashMap<String, LocalMessageInfo> localMapCopy = new HashMap<String, LocalMessageInfo>(
                        localMessageMap);
                // The envelope fetch calls back once per message. Each callback inserts a new row
                // or updates the existing one with header fields before any body is downloaded.
                remoteFolder.fetch(
                        unsyncedMessages.toArray(new Message[] {}),
                        fp,
                        new MessageRetrievalListener()
                        {
                            @Override
                            public void messageFinished(Message message, int number, int ofTotal)
                            {
                                try
                                {
                                    LocalMessageInfo localMessageInfo = localMapCopy.get(
                                            message.getUid());
                                    EmailContent.Message localMessage = null;
                                    // A message unknown locally gets a new row. A known one is
                                    // re-read by its local id, and is skipped if that row has
                                    // meanwhile disappeared.
                                    if (localMessageInfo == null)
                                    {
                                        localMessage = new EmailContent.Message();
                                    }
                                    else
                                    {
                                        localMessage = EmailContent.Message
                                                .restoreMessageWithId(mContext,
                                                        localMessageInfo.mId);
                                    }
                                    if (localMessage != null)
                                    {
                                        try
                                        {
                                            LegacyConversions
                                                    .updateMessageFields(
                                                            mContext,
                                                            localMessage,
                                                            message,
                                                            account.mId,
                                                            folder.mId,
                                                            isAppAccount);
                                            saveOrUpdate(localMessage);
                                            // Only messages the server does not mark SEEN count as
                                            // new for the notification totals.
                                            if (!message.isSet(Flag.SEEN))
                                            {
                                                newMessages.add(message);
                                            }
                                            else
                                            {
                                                RpmmsLog.e("Can not add mesage",
                                                        "localMessage.mFlagLoaded=" + localMessage.mFlagLoaded,
                                                        4369);
                                            }

                                        }
                                        catch (MessagingException me)
                                        {
                                            RpmmsLog.e(
                                                    "rpmmsapp",
                                                    "Error while copying downloaded message." + me,
                                                    4369);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A failure on one message is logged and the fetch carries on
                                    // with the rest.
                                    e.printStackTrace();
                                    RpmmsLog.e(
                                            "rpmmsapp",
                                            "Error while storing downloaded message."
                                                    + e.toString(),
                                            4369);
                                }
                            }

                            @Override
                            public void messageStarted(String email, int number, int ofTotal)
                            {
                            }
                        });
            }
            FetchProfile fp = new FetchProfile();
            // Flags are mirrored from server to device only for non-proxy stores, and only for
            // flags that the folder's permanent flags include.
            if(!isProxyStore)
            {
                fp.add(FetchProfile.Item.FLAGS);
                remoteFolder.fetch(remoteMessages, fp, null);
                // Update SEEN and FAVORITE flags for messages

                Flag[] permenantFlags = remoteFolder.getPermanentFlags();
                boolean remoteSupportsSeen = false;
                boolean remoteSupportsFavorite = false;
                for (Flag flag : permenantFlags)
                {
                    if (flag == Flag.SEEN)
                    {
                        remoteSupportsSeen = true;
                    }
                    if (flag == Flag.FLAGGED)
                    {
                        remoteSupportsFavorite = true;
                    }
                }
                if (remoteSupportsSeen || remoteSupportsFavorite)
                {
                    for (Message remoteMessage : remoteMessages)
                    {
                        LocalMessageInfo localMessageInfo = localMessageMap
                                .get(remoteMessage.getUid());
                        if (localMessageInfo == null)
                        {
                            continue;
                        }
                        boolean localSeen = localMessageInfo.mFlagRead;
                        boolean remoteSeen = remoteMessage.isSet(Flag.SEEN);
                        // When either flag differs, both columns are written from the remote
                        // values. Local unread and unflagged against remote seen and unflagged
                        // writes flagRead true and flagFavorite false.
                        boolean newSeen = (remoteSupportsSeen && (remoteSeen != localSeen));

                        boolean localFavorite = localMessageInfo.mFlagFavorite;
                        boolean remoteFavorite = remoteMessage.isSet(Flag.FLAGGED);
                        boolean newFavorite = (remoteSupportsFavorite && (localFavorite != remoteFavorite));
                    
                        if (newSeen || newFavorite)
                        {
                            Uri uri = ContentUris.withAppendedId(
                                    EmailContent.Message.CONTENT_URI,
                                    localMessageInfo.mId);
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("flagRead", remoteSeen);
                            updateValues.put("flagFavorite", remoteFavorite);
                            cr.update(uri, updateValues, null, null);
                        }

                    }
                }
            }

            ArrayList<Message> largeMessages = new ArrayList<Message>();
            ArrayList<Message> smallMessages = new ArrayList<Message>();
            // getSize picks each message's path: above MAX_SMALL_MESSAGE_SIZE it is large,
            // otherwise small.
            for (Message message : unsyncedMessages)
            {
                if (message.getSize() > MAX_SMALL_MESSAGE_SIZE)
                {
                    largeMessages.add(message);
                }
                else
                {
                    smallMessages.add(message);
                }
            }
            fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            // When the setting is on, the fetch also marks the downloaded messages as seen on the
            // server.
            if (SettingActivity.getReceivedMarkRead(mContext))
            {
                fp.add(FetchProfile.Item.SETSEEN_AFTER_FETCH);
            }
            // for notification data
            final EmailContent.Message notifyMessage = new EmailContent.Message();
            // Small messages are downloaded in full and stored with load status 1. While they
            // arrive, the newest sent date and its sender's name are kept for the notification.
            remoteFolder.fetch(smallMessages.toArray(new Message[smallMessages.size()]),
                    fp, new MessageRetrievalListener()
                    {
                        @Override
                        public void messageFinished(Message message, int number, int ofTotal)
                        {
                            copyOneMessageToProvider(message, account, folder,
                                    1, isAppAccount);
                            long sentDate = 0;
                            try
                            {
                                // A message with no sent date takes the current time, so it
                                // usually becomes the newest. If reading the date throws, it stays
                                // 0 and never replaces the current newest.
                                if (message.getSentDate() != null)
                                {
                                    sentDate = message.getSentDate().getTime();
                                }
                                else
                                {
                                    // no sent date in the message: use the local current time
                                    sentDate = System.currentTimeMillis();
                                }
                            }
                            catch (MessagingException e2)
                            {
                                e2.printStackTrace();
                            }
                            if (sentDate > notifyMessage.mTimeStamp)
                            {
                                notifyMessage.mTimeStamp = sentDate;
                                Address[] froms = null;
                                try
                                {
                                    froms = message.getFrom();
                                }
                                catch (MessagingException e1)
                                {
                                    e1.printStackTrace();
                                }
                                if (froms != null && froms.length > 0)
                                {
                                    notifyMessage.mDisplayName = froms[0]
                                            .toFriendlyName();
                                }
                            }
                        }

                        @Override
                        public void messageStarted(String email, int number, int ofTotal)
                        {
                        }
                    });
            fp.clear();
            
            // Large messages only get bodies on non-proxy stores. On a proxy store they keep just
            // the header data stored by the envelope pass.
            if(!isProxyStore)
            {
                // large message,get body struct 
                fp.add(FetchProfile.Item.STRUCTURE);
                remoteFolder.fetch(largeMessages.toArray(new Message[largeMessages.size()]),
                        fp, null);
                for (Message message : largeMessages)
                {
                    // A null body after the structure fetch leads to a sane partial fetch, and the
                    // message is stored with load status 2, so the next sync fetches it again.
                    if (message.getBody() == null)
                    {
                        /*
                         * The provider was unable to store the attachments, which
                         * will ultimately be available later using
                         * fetchAttachment(). We'll create and store the body here.
                         */
                        fp.clear();
                        fp.add(FetchProfile.Item.BODY_SANE);
                        remoteFolder.fetch(new Message[]
                            { message }, fp, null);

                        copyOneMessageToProvider(message, account, folder,
                                2,
                                isAppAccount);

                        long sentDate = 0;
                        try
                        {
                            if (message.getSentDate() != null)
                            {
                                sentDate = message.getSentDate().getTime();
                            }
                            else
                            {
                                // no sent date in the message: use the local current time
                                sentDate = System.currentTimeMillis();
                            }
                        }
                        catch (MessagingException e)
                        {
                            e.printStackTrace();
                        }
                        if (sentDate > notifyMessage.mTimeStamp)
                        {
                            notifyMessage.mTimeStamp = sentDate;
                            Address[] froms = null;
                            try
                            {
                                froms = message.getFrom();
                            }
                            catch (MessagingException e1)
                            {
                                e1.printStackTrace();
                            }
                            if (froms != null && froms.length > 0)
                            {
                                notifyMessage.mDisplayName = froms[0]
                                        .toFriendlyName();
                            }
                        }
                    }
                    else
                    {
                        ArrayList<Part> viewables = new ArrayList<Part>();
                        ArrayList<Part> attachments = new ArrayList<Part>();
                        MimeUtility.collectParts(message, viewables, attachments);
                        // When the structure is known, each viewable part is fetched on its own
                        // and the message is stored as complete. Attachment parts are left for
                        // loadAttachment.
                        for (Part part : viewables)
                        {
                            fp.clear();
                            fp.add(part);

                            remoteFolder.fetch(new Message[]
                                { message }, fp, null);
                        }
                        copyOneMessageToProvider(message, account, folder,
                                1, isAppAccount);
                    }
                }
            }
            // The folder is closed only on this success path. The error path of
            // synchronizeMailboxSynchronous closes it on failure.
            remoteFolder.close(false);

            // notification data
            int unReadMessages = unseenMessages + newMessages.size();
            long notifyAccount;
            // No account with unread mail means this account, a single account means that id, and
            // several accounts mean -1.
            if (needNotifyAccount.isEmpty())
            {
                notifyAccount = account.mId;
            }
            else if (needNotifyAccount.size() == 1)
            {
                notifyAccount = needNotifyAccount.toArray(new Long[needNotifyAccount.size()])[0];
            }
            else
            {
                // more than one account
                notifyAccount = -1L;
                Long[] tmp = needNotifyAccount.toArray(new Long[needNotifyAccount.size()]);
                StringBuilder out = new StringBuilder();
                for (Long v : tmp)
                {
                    out.append(v);
                    out.append(",");
                }
            }
            // The remote count stays 0 for proxy stores because getMessageCount is only called for
            // other stores.
            results = new StoreSynchronizer.SyncResults(remoteMessageCount,
                    newMessages.size(), unReadMessages, notifyMessage.mDisplayName,
                    notifyAccount);
        }

        return results;
    }

    /**
     * Fills both maps, keyed by email address, from every account whose belongToAccount equals the
     * given key, creating each account's inbox when it is missing. Later rows with the same
     * address replace earlier ones.
     */
    private void loadLocalAccounts(HashMap<String, EmailContent.Account> localAccountsMap,
            HashMap<String, Long> mailboxKeyMap, long mainAccountKey)
    {
        if (localAccountsMap != null)
        {
            Controller controller = Controller.getInstance(mContext);
            Cursor localAccountCursor = null;
            try
            {
                localAccountCursor = mContext.getContentResolver().query(
                        EmailContent.Account.CONTENT_URI,
                        EmailContent.Account.CONTENT_PROJECTION,
                        "belongToAccount=?",
                        new String[]
                            { String.valueOf(mainAccountKey) },
                        null);
                if (localAccountCursor != null)
                {
                    while (localAccountCursor.moveToNext())
                    {
                        EmailContent.Account tmp_account = EmailContent.getContent(
                                localAccountCursor,
                                EmailContent.Account.class);
                        // findOrCreateMailboxOfType makes sure every loaded account has an inbox
                        // id to route messages into.
                        long inboxId = controller.findOrCreateMailboxOfType(tmp_account.mId,
                                1, mainAccountKey);
                        if (localAccountsMap != null)
                        {
                            localAccountsMap.put(tmp_account.mEmailAddress, tmp_account);
                        }
                        if (mailboxKeyMap != null)
                        {
                            mailboxKeyMap.put(tmp_account.mEmailAddress, inboxId);
                        }
                    }
                }
                else
                {
                    RpmmsLog.e(TAG, "loadLocalAccounts,localAccountCursor=null",
                            4369);
                }
            }
            finally
            {
                if (localAccountCursor != null)
                {
                    localAccountCursor.close();
                }
            }
        }
    }

    /**
     * @param retrievedAccounts
     * @param mainAccountKey
     * @param localAccountsMap
     * @param mailboxKeyMap
     * @param networkComplete if true, return as soon as an account is missing locally
     * @return whether accounts are missing locally
     */
    private boolean updateAccountsFromRemote(SearchAccountItem[] retrievedAccounts,
            long mainAccountKey, HashMap<String, Account> localAccountsMap,
            HashMap<String, Long> mailboxKeyMap, boolean networkComplete)
    {
        // Returns true when the server named an account missing locally. tmpMap starts as a copy
        // of every local account and loses each one the server confirms, so what remains is
        // disabled at the end.
        if (retrievedAccounts == null || retrievedAccounts.length == 0)
        {
            return false;
        }
        boolean moreAccount = false;
        if (localAccountsMap != null)
        {
            // local accounts not returned by the server
            HashMap<String, EmailContent.Account> tmpMap = new HashMap<String, EmailContent.Account>(
                    localAccountsMap);

            // The controller creates mailboxes for accounts added during this pass.
            Controller controller = Controller.getInstance(mContext);

            for (SearchAccountItem retrievedAccount : retrievedAccounts)
            {
                // A record with an error code disables the matching local account and stores the
                // code as its status. Setting mIsEnable to false in memory also makes the final
                // pass skip it, so that status is not overwritten with -1001.
                if (retrievedAccount.getErrorCode() != null)
                {
                    // this account is disabled
                    EmailContent.Account localAccount = localAccountsMap.get(retrievedAccount
                            .getAccountName());
                    if (localAccount != null)
                    {
                        ContentValues cv = new ContentValues();
                        cv.put("isEnable", false);
                        cv.put("Status", retrievedAccount.getErrorIntCode());
                        localAccount.update(mContext, cv);
                        localAccount.mIsEnable = false;
                    }
                    else
                    {
                        // With networkComplete true, the first unknown account ends the call with
                        // true, skipping both account creation and the final disabling pass.
                        moreAccount = true;
                        RpmmsLog.e(
                                TAG,
                                "updateAccountsFromRemote retrievedAccount error,It does not exist in local account db,maybe need to sync further!,retrievedAccount info:"
                                        + retrievedAccount.infoTodisplay(),
                                4369);
                        if (networkComplete)
                        {
                            return true;
                        }
                        else
                        {
                            // Otherwise the unknown account is saved disabled and given mailboxes,
                            // and both maps learn it so later messages can be routed to it.
                            EmailContent.Account new_disabled = saveAccountFromRemoteAccount(
                                    retrievedAccount,
                                    mainAccountKey, false);
                            if (new_disabled != null)
                            {
                                if (localAccountsMap != null)
                                {
                                    localAccountsMap.put(new_disabled.mEmailAddress, new_disabled);
                                }
                                long mailboxKey = controller.createMailboxes(new_disabled.mId,
                                        mainAccountKey);
                                if (mailboxKeyMap != null)
                                {
                                    mailboxKeyMap.put(new_disabled.mEmailAddress, mailboxKey);
                                }
                            }
                        }
                    }

                    // error code from nmmp server: account does not exist
                    if (retrievedAccount.getErrorIntCode() == 670)
                    {
                        RpmmsLog.e(
                                TAG,
                                "updateAccountsFromRemote retrievedAccount name="
                                        + retrievedAccount.getAccountName()
                                        + ",does not exist in nmmp server!,retrievedAccount info:"
                                        + retrievedAccount.infoTodisplay(),
                                4369);
                    }
                }
                else
                {
                    // A record without an error marks a known account as confirmed and enables it
                    // again if needed. An unknown one is saved enabled with its mailboxes, unless
                    // networkComplete asks to stop.
                    EmailContent.Account localAccount = localAccountsMap.get(retrievedAccount
                            .getAccountName());
                    if (localAccount == null)
                    {
                        moreAccount = true;
                        if (networkComplete)
                        {
                            return true;
                        }
                        else
                        {
                            EmailContent.Account new_account = saveAccountFromRemoteAccount(
                                    retrievedAccount, mainAccountKey, true);
                            if (new_account != null)
                            {
                                if (localAccountsMap != null)
                                {
                                    localAccountsMap.put(new_account.mEmailAddress, new_account);
                                }
                                long mailboxKey = controller.createMailboxes(new_account.mId,
                                        mainAccountKey);
                                if (mailboxKeyMap != null)
                                {
                                    mailboxKeyMap.put(new_account.mEmailAddress, mailboxKey);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (localAccount.mIsEnable == false)
                        {
                            localAccount.mIsEnable = true;
                            ContentValues cv = new ContentValues();
                            cv.put("isEnable", true);
                            localAccount.update(mContext, cv);
                        }
                        // Only accounts confirmed without an error leave tmpMap; those still in it
                        // are handled below.
                        tmpMap.remove(localAccount.mEmailAddress);
                    }
                }
            }
            // Services are re-enabled whenever new accounts were found.
            if (moreAccount)
            {
                RpmmsApp.setServicesEnabled(mContext);
            }

            // 清除服务器端已经不存在的账号
            if (tmpMap != null && tmpMap.size() > 0)
            {
                for (EmailContent.Account local : tmpMap.values())
                {
                    // Main accounts and accounts already disabled are left alone. Every other
                    // local account the server did not return is disabled with status -1001.
                    if (local.mIsMainAccount == true || local.mIsEnable == false)
                    {
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("isEnable", false);
                    cv.put("Status", -1001);
                    local.update(mContext, cv);
                }
            }
        }
        return moreAccount;
    }

    /**
     * Runs on the worker. It refuses disabled accounts and non-inbox folders, registers title
     * progress, pushes pending actions, syncs through the store's synchronizer or the generic
     * path, then clears progress and reports the result. Progress entries are also cleared on
     * MessagingException.
     */
    private void synchronizeMailboxSynchronous(final Account account, final Mailbox folder)
    {
        if (!account.mIsEnable)
        {
            RpmmsLog.e("synchronizeMailboxSynchronous", "Enter into,account is disabled",
                    4369);
            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, new MessagingException(
                    "account is disabled"));
            return;
        }
        // only the inbox is synchronized
        if (folder.mType != 1)
        {
            // Only inboxes, type 1, are synchronized. Any other folder fails with a
            // MessagingException.
            RpmmsLog.e("MessagingController", "synchronizeMailbox mailbox is not inbox,type="
                    + folder.mType, 4369);
            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, new MessagingException(
                    "mailbox is not inbox"));
            return;
        }
        HashSet<Long> syncAccountSet = new HashSet<Long>();
        mListeners.synchronizeMailboxStarted(account.mId, folder.mId);
        if (account.mIsMainAccount)
        {
            // account is main account
            String select = "mainAccountKey=" + account.mId;
            // For a main account, every inbox whose mainAccountKey is this account is put in the
            // title progress map, so each sub-account shows progress during the shared sync.
            Cursor inboxes = mContext.getContentResolver().query(
                    EmailContent.Mailbox.CONTENT_URI,
                    new String[]
                    { "_id", "accountKey" },
                    select + " AND type=1",
                    null,
                    null);
            if (inboxes != null)
            {
                try
                {
                    inboxes.moveToPosition(-1);
                    while (inboxes.moveToNext())
                    {
                        syncAccountSet.add(inboxes.getLong(0));
                        RpmmsApp
                                .updateTitleProgressMap(inboxes.getLong(0),
                                        inboxes.getLong(1));
                    }
                }
                finally
                {
                    inboxes.close();
                }
            }
        }
        else
        {
            // account is not main account
            RpmmsApp.updateTitleProgressMap(folder.mId, account.mId);
        }
        Store remoteStore = null;
        try
        {
            // Pending local changes are pushed before downloading, so a message deleted or moved
            // locally is not fetched again.
            processPendingActionsSynchronous(account);
            // Select generic sync or store-specific sync
            remoteStore = Store.getInstance(account.getStoreUri(mContext), mContext,
                    null);
            StoreSynchronizer storeSynchronizer = remoteStore.getMessageSynchronizer();
            StoreSynchronizer.SyncResults results;
            // A store that supplies its own synchronizer gets the listener group and does the
            // whole sync itself.
            if (storeSynchronizer == null)
            {
                results = synchronizeMailboxGeneric(account, folder);
            }
            else
            {
                results = storeSynchronizer.SynchronizeMessagesSynchronous(account, folder,
                        mListeners, mContext);
            }

            // The same progress keys added above are removed once the sync finishes.
            if (account.mIsMainAccount)
            {
                for (Long key : syncAccountSet)
                {
                    RpmmsApp.removeFromTitleProgressMap(key);
                }
                syncAccountSet.clear();
                syncAccountSet = null;
            }
            else
            {
                RpmmsApp.removeFromTitleProgressMap(folder.mId);
            }
            mListeners.synchronizeMailboxFinished(account.mId,
                    folder.mId,
                    results.mTotalMessages,
                    results.mNewMessages,
                    results.mUnreadMessages,
                    results.mDisplayName,
                    results.mNotifyAccountId);
        }
        catch (MessagingException e)
        {
            // On failure the remote folder is looked up and closed, logging any error from the
            // close, before progress is cleared and failure reported.
            e.printStackTrace();
            // exception,close folder
            RpmmsLog.e(TAG, "synchronizeMailboxSynchronous MessagingException "
                    + e.getMessage(), 4369);
            if (remoteStore != null)
            {
                try
                {
                    Folder remoteFolder = remoteStore.getFolder(folder.mDisplayName);
                    if (remoteFolder != null)
                    {
                        RpmmsLog.e(TAG,
                                "synchronizeMailboxSynchronous exception close folder,mailbox id ="
                                        + folder.mId, 4369);
                        remoteFolder.close(false);
                    }
                }
                catch (MessagingException me)
                {
                    me.printStackTrace();
                    RpmmsLog.e(TAG,
                            "synchronizeMailboxSynchronous exception close folder MessagingException,mailbox id ="
                                    + folder.mId, 4369);
                }
            }
            if (account.mIsMainAccount)
            {
                for (Long key : syncAccountSet)
                {
                    RpmmsApp.removeFromTitleProgressMap(key);
                }
                syncAccountSet.clear();
            }
            else
            {
                RpmmsApp.removeFromTitleProgressMap(folder.mId);
            }
            // The original exception is passed to listeners, not the one that may have come from
            // closing the folder.
            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, e);
        }
    }

    public boolean isBusy()
    {
        return mBusy;
    }

    /**
     * True only for accounts whose store scheme is pop3, imap or nmmp. A null account or missing
     * store info gives false.
     */
    public boolean isMessagingController(EmailContent.Account account)
    {
        if (account == null)
        {
            return false;
        }
        Store.StoreInfo info = Store.StoreInfo.getStoreInfo(account.getStoreUri(mContext), mContext);
        if (info == null)
        {
            return false;
        }
        String scheme = info.mScheme;
        return "pop3".equals(scheme) || "imap".equals(scheme) || scheme.equals("nmmp");
    }

    public void loadMessageFullBodyForView(final long messageId, final int bodyType, MessagingListener listener)
    {
        // Body type 1 is text and 2 is HTML. Only NMMPStore accounts are served; others fail with
        // a message.
        mListeners.loadMessageFullBodyForViewStarted(messageId, bodyType);
        put("loadMessageFullBodyForView", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    if (message == null)
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "Unknown message");
                        return;
                    }
                    Account account = Account.restoreAccountWithId(mContext,
                            message.mAccountKey);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
                            message.mMailboxKey);
                    if (account == null || mailbox == null)
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "null account or mailbox");
                        return;
                    }
                    Store remoteStore = Store.getInstance(account.getStoreUri(mContext),
                            mContext, null);
                    if (!(remoteStore instanceof NMMPStore))
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "sote is not nmmpstore");
                        return;
                    }

                    Folder remoteFolder = remoteStore.getFolder(mailbox.mDisplayName);
                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    // A stub message plus one synthetic part lets the folder fetch just the
                    // requested body, identified by the URI in the store-data header.
                    Message remoteMessage = remoteFolder.createMessage(message.mServerId);
                    MimeBodyPart bp = new MimeBodyPart();

                    String subType = "";
                    long bodySize = 0;
                    String bodyUri = "";
                    // 1: text body, 2: html body
                    if (bodyType == 1)
                    {
                        // A text request fails for an HTML-only message, and an HTML request fails
                        // when there is no HTML body URI.
                        if (message.isOnlyHtmlBody())
                        {
                            RpmmsLog.e(
                                    TAG,
                                    "loadMessageFullBodyForView load text body while the message boby is only html",
                                    4369);
                            mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                    "body type error");
                            return;
                        }
                        else
                        {
                            subType = "text/plain";
                            bodySize = message.mBodySize;
                            bodyUri = message.mBodyUri;
                        }
                    }
                    else if (bodyType == 2)
                    {
                        if (message.mHtmlBodyUri == null)
                        {
                            RpmmsLog.e(
                                    TAG,
                                    "loadMessageFullBodyForView load html body while html body uri = null",
                                    4369);
                            mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                    "body type error");
                            return;
                        }
                        bodySize = message.mHtmlBodySize;
                        bodyUri = message.mHtmlBodyUri;
                        subType = "text/html";
                    }
                    else
                    {
                        // unknown body type
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "body type error");
                        return;
                    }
                    // A null URI from the text branch is caught here before any fetch.
                    if (bodyUri == null)
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "body uri error");
                        return;
                    }

                    bp.setSize((int) (bodySize));
                    bp.setHeader("X-Android-Attachment-StoreData",
                            bodyUri);

                    MimeMultipart mp = new MimeMultipart();
                    mp.setSubType("mixed");
                    mp.addBodyPart(bp);
                    remoteMessage.setHeader("Content-Type", "multipart/mixed");
                    remoteMessage.setBody(mp);

                    FetchProfile fp = new FetchProfile();
                    fp.add(bp);
                    remoteFolder.fetch(new Message[]
                        { remoteMessage }, fp, null);
                    // The server's charset comes back in the RpmmsBodyCS header. Without it the
                    // part is decoded as UTF-8, giving a Content-Type of text/plain or text/html
                    // with charset "UTF-8".
                    String[] values = bp.getHeader("RpmmsBodyCS");
                    bp.setHeader(
                            "Content-Type",
                            String.format("%s;\n %s=\"%s\"", subType, "charset",
                                    values != null ? values[0] : "UTF-8"));
                    String bodytxt = MimeUtility.getTextFromPart(bp);

                    // write body to database
                    ContentValues cv1 = new ContentValues();
                    // The decoded text goes into the body row's textContent or htmlContent, and
                    // the message's flagBigBody is set to 1 or 2 to record which full body is now
                    // stored.
                    ContentValues cv2 = new ContentValues();
                    if (bodyType == 1)
                    {
                        cv1.put("textContent", bodytxt);
                        cv2.put("flagBigBody", 1);
                    }
                    else if (bodyType == 2)
                    {
                        cv1.put("htmlContent", bodytxt);
                        cv2.put("flagBigBody", 2);
                    }
                    // Both updates select by message id, so they do nothing if the rows have
                    // meanwhile been deleted.
                    Uri uri = EmailContent.Body.CONTENT_URI;
                    mContext.getContentResolver().update(uri, cv1,
                            "messageKey=?",
                            new String[]
                                { Long.toString(messageId) });
                    mContext.getContentResolver()
                            .update(EmailContent.Message.CONTENT_URI,
                                    cv2,
                                    "_id=?",
                                    new String[]
                                        { Long.toString(messageId) });

                    mListeners.loadMessageFullBodyForViewFinished(messageId, bodyType);
                }
                catch (MessagingException me)
                {
                    me.printStackTrace();
                    mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType, me.getMessage());
                }
                catch (RuntimeException rte)
                {
                    rte.printStackTrace();
                    mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType, rte.getMessage());
                }
            }
        });
    }

    /**
     * Runs the same checks as loadMessageFullBodyForView but asks the folder for all text or all
     * HTML by fetch item. It stores the result through copyOneMessageToProvider with load status 1
     * instead of writing the body columns directly, and is queued under the same description.
     */
    public void loadMessageFullBodyForView_bak(final long messageId, final int bodyType, MessagingListener listener)
    {
        mListeners.loadMessageFullBodyForViewStarted(messageId, bodyType);
        put("loadMessageFullBodyForView", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    if (message == null)
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "Unknown message");
                        return;
                    }
                    Account account = Account.restoreAccountWithId(mContext,
                            message.mAccountKey);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
                            message.mMailboxKey);
                    if (account == null || mailbox == null)
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "null account or mailbox");
                        return;
                    }
                    Store remoteStore = Store.getInstance(account.getStoreUri(mContext),
                            mContext, null);
                    if (!(remoteStore instanceof NMMPStore))
                    {
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "sote is not nmmpstore");
                        return;
                    }

                    Folder remoteFolder = remoteStore.getFolder(mailbox.mDisplayName);
                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    Message remoteMessage = remoteFolder.createMessage(message.mServerId);

                    // Body type 1 requests BODY_ALLTEXT and 2 requests BODY_ALLHTML. Any other
                    // value fails before the fetch.
                    FetchProfile fp = new FetchProfile();
                    if (bodyType == 1)
                    {
                        fp.add(FetchProfile.Item.BODY_ALLTEXT);
                    }
                    else if (bodyType == 2)
                    {
                        fp.add(FetchProfile.Item.BODY_ALLHTML);
                    }
                    else
                    {
                        // unknown body type
                        mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                                "body type error");
                        return;
                    }
                    remoteFolder.fetch(new Message[]
                        { remoteMessage }, fp, null);
                    boolean isAppAccount = RpmmsApp.getApplication(mContext).isAppAccountId(
                            account.mBelongtoAccount);
                    copyOneMessageToProvider(remoteMessage, account, mailbox,
                            1, isAppAccount);

                    mListeners.loadMessageFullBodyForViewFinished(messageId, bodyType);
                }
                catch (MessagingException me)
                {
                    me.printStackTrace();
                    mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType, me.getMessage());
                }
                catch (RuntimeException rte)
                {
                    rte.printStackTrace();
                    mListeners.loadMessageFullBodyForViewFailed(messageId, bodyType,
                            rte.getMessage());
                }
            }
        });
    }

    /*
     * retrieves the preview of an attachment and saves it into a preview html file
     */
    public void loadAttachmentForPreview(final Intent intent, MessagingListener listener)
    {

        // Ids come from intent extras and default to -1. The preview is reported as body type 3
        // through the full-body callbacks.
        final long messageId = intent.getLongExtra("MessageId", -1);
        final long attachmentId = intent.getLongExtra("AttachmentId", -1);
        mListeners.loadMessageFullBodyForViewStarted(messageId, 3);
        put("loadAttachmentForPreview", listener, new Runnable()
        {
            @Override
            public void run()
            {
                FileOutputStream out = null;
                FileInputStream in = null;
                try
                {
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    // A missing message or an account key of zero or less fails before any lookup,
                    // with a MessagingException.
                    if (message == null || 0L >= message.mAccountKey)
                    {
                        throw new MessagingException(TAG
                                + "loadAttachmentForPreview message is null");
                    }
                    long accountId = message.mAccountKey;
                    Account account = Account.restoreAccountWithId(mContext,
                            message.mAccountKey);
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext,
                            message.mMailboxKey);
                    EmailContent.Attachment attachment = EmailContent.Attachment
                            .restoreAttachmentWithId(mContext, attachmentId);
                    if (account == null || mailbox == null || attachment == null)
                    {
                        throw new MessagingException(TAG
                                + "loadAttachmentForPreview account, mailbox or attachment are null");
                    }
                    Store remoteStore = Store.getInstance(account.getStoreUri(mContext),
                            mContext,
                            null);
                    // Previews are only served for NMMPStore accounts.
                    if (!(remoteStore instanceof NMMPStore))
                    {
                        throw new MessagingException(
                                TAG
                                        + "loadAttachmentForPreview remoteStore is not NMMPStore");
                    }
                    Folder remoteFolder = remoteStore.getFolder(mailbox.mDisplayName);

                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    Message remoteMessage = remoteFolder.createMessage(message.mServerId);

                    // The synthetic part names the attachment by its location. The intent is then
                    // added to the fetch profile, so its PREVIEW and RCS extras go with the
                    // request.
                    MimeBodyPart bp = new MimeBodyPart();
                    bp.setSize((int) (attachment.mSize));
                    bp.setHeader("X-Android-Attachment-StoreData",
                            attachment.mLocation);

                    MimeMultipart mp = new MimeMultipart();
                    mp.setSubType("mixed");
                    mp.addBodyPart(bp);

                    remoteMessage.setHeader("Content-Type", "multipart/mixed");
                    remoteMessage.setBody(mp);
                    // A PREVIEW extra already set by the caller is kept; only a missing one is
                    // filled from the attachment.
                    if (intent.getStringExtra("PREVIEW") == null)
                    {
                        intent.putExtra("PREVIEW", attachment.mPreview);
                    }
                    intent.putExtra("RCS", "utf-8");

                    FetchProfile fp = new FetchProfile();
                    fp.add(intent);
                    remoteFolder.fetch(new Message[]
                        { remoteMessage }, fp, null);
                    String[] values = bp.getHeader("RpmmsBodyCS");
                    bp.setHeader(
                            "Content-Type",
                            String.format("%s;\n %s=\"%s\"", "text/html", "charset",
                                    values != null ? values[0] : "UTF-8"));

                    // The preview is written under the app's external storage path when storage is
                    // present, otherwise into the app cache.
                    String dir;
                    if (AndroidUtil.hasStorage())
                    {
                        dir = SettingActivity.getRpmmsStoragePath() + "/cache/preview/";
                    }
                    else
                    {
                        dir = mContext.getCacheDir().toString() + "/";
                    }

                    File saveAs;
                    // Without an IMG extra the file is preview.html. With one it is "preview" plus
                    // PreviewId plus ".html", so PreviewId 7 gives preview7.html.
                    if (intent.getStringExtra("IMG") == null)
                    {
                        saveAs = new File(dir, "preview.html");

                    }
                    else
                    {
                        saveAs = new File(dir, "preview" + intent.getStringExtra("PreviewId")
                                + ".html");
                    }
                    if (saveAs == null)
                    {
                        throw new MessagingException(
                                TAG + "loadAttachmentForPreview saveAs is null");
                    }

                    // When the file already exists, createNewFile returns false and the file is
                    // deleted and recreated, so every preview starts from an empty file.
                    if (saveAs.createNewFile() == false)
                    {
                        saveAs.delete();

                        saveAs.createNewFile();
                    }

                    // The same file is opened for writing and for reading.
                    // The output stream truncates the file before anything is written.
                    out = new FileOutputStream(saveAs);
                    if (out == null)
                    {
                        throw new MessagingException(TAG
                                + "loadAttachmentForPreview out is null");
                    }
                    in = new FileInputStream(saveAs);
                    if (in == null)
                    {
                        out.close();
                        throw new MessagingException(TAG
                                + "loadAttachmentForPreview in is null");
                    }

                    BufferedReader reader = MimeUtility.getBufferedReaderFromPart(bp);
                    // The text path writes the decoded part into the file through a writer, then
                    // copies the file through the already open input stream into the Preview
                    // provider entry named by PreviewId.
                    if (intent.getStringExtra("IMG") == null && reader != null)
                    {
                        int c;
                        char[] buffer = new char[4096];
                        BufferedWriter writer = null;
                        writer = new BufferedWriter(new OutputStreamWriter(out));
                        while ((c = reader.read(buffer)) != -1)
                        {
                            writer.write(buffer, 0, c);
                        }
                        writer.close();
                        reader.close();

                        // copy the saved file into the preview provider
                        String Id = null;
                        // A missing PreviewId fails only after the file was written, because the
                        // id is needed just for the provider copy.
                        Id = intent.getStringExtra("PreviewId");
                        if (Id == null)
                        {
                            out.close();
                            in.close();
                            throw new MessagingException(TAG
                                    + "loadAttachmentForPreview id is null");
                        }
                        try
                        {
                            ContentResolver res = mContext.getContentResolver();
                            Uri uri = Uri.withAppendedPath(rpmms.Preview.CONTENT_URI, Id);
                            // The provider entry is opened read-write. A null descriptor skips the
                            // copy without an error.
                            ParcelFileDescriptor fp_write = res.openFileDescriptor(uri, "rw");

                            if (fp_write != null)
                            {

                                ParcelFileDescriptor.AutoCloseOutputStream os_write = new ParcelFileDescriptor.AutoCloseOutputStream(
                                        fp_write);
                                if (os_write != null)
                                {
                                    try {
                                        IOUtils.copy(in, os_write);
                                    } finally {
                                        os_write.close();
                                    }

                                }

                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            // A provider entry that cannot be opened fails the preview and closes
                            // both file streams first.
                            out.close();
                            in.close();
                            throw new MessagingException(TAG
                                    + "loadAttachmentForPreview save file failed.");
                        }

                    }
                    else
                    {
                        // The image path writes a small HTML fragment that shows the PNG named by
                        // PreviewId from the same directory; PreviewId 7 points at 7.png there.
                        StringBuilder builder = new StringBuilder();
                        builder.append("<br>");
                        if (intent.getStringExtra("PreviewId") != null)
                            builder.append("<img src='file://" + dir
                                    + intent.getStringExtra("PreviewId")
                                    + ".png' />");
                        builder.append("</br>");

                        // getBytes uses the platform default charset for the fragment.
                        out.write(builder.toString().getBytes(), 0, builder.toString().getBytes().length);
                    }
                    out.close();
                    in.close();
                    mListeners.loadMessageFullBodyForViewFinished(messageId, 3);
                }
                catch (MessagingException me)
                {
                    mListeners.loadMessageFullBodyForViewFailed(messageId, 3,
                            "preview failed.");
                    RpmmsLog.e(TAG, me.toString(), 4369);
                }
                catch (IOException ioe)
                {
                    mListeners.loadMessageFullBodyForViewFailed(messageId, 3,
                            "preview failed.");
                    RpmmsLog.e(TAG, ioe.toString(), 4369);
                }
                catch (OutOfMemoryError oe)
                {
                    // OutOfMemoryError is caught as well, so a very large preview fails the
                    // request instead of killing the worker thread.
                    mListeners.loadMessageFullBodyForViewFailed(messageId, 3,
                            "preview failed.");
                    RpmmsLog.e(TAG, oe.toString(), 4369);
                }
                finally
                {
                    // Closing quietly again after the explicit closes has no effect. It covers
                    // every path that threw before reaching them.
                    IOUtils.closeQuietly(out);
                    IOUtils.closeQuietly(in);
                }
            }

        });

    }

    /**
     * Checked between steps by every space-sorting loop. doSpacSortingExec clears it when it
     * starts and when it finishes after a cancel.
     */
    public void doCancelSpaceSorting(boolean cancel)
    {
        mCancelSpaceSorting = cancel;
    }

    /**
     * Each wrapper queues one space-sorting step on its own. Only doSpacSortingExec clears the
     * cancel flag before starting, so these run with whatever value the flag holds at the time.
     */
    public void doDelEmailsBOMSpaceSorting(MessagingListener listener)
    {
        put("doDelEmailsBeforeOneMonthAction", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doDelEmailsBeforeOneMonthAction();
            }
        });
    }

    public void doDelEmailsTrashedSpaceSorting(MessagingListener listener)
    {
        put("doDelEmailsTrashed", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doDelEmailsTrashed();
            }
        });
    }

    public void doDelImsBOMSpaceSorting(MessagingListener listener)
    {
        put("doDelImsBeforeOneMonth", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doDelImsBeforeOneMonth();
            }
        });
    }

    public void doDelPreviewCacheSpaceSorting(MessagingListener listener)
    {
        put("doDelPreviewCache", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doDelPreviewCache();
            }
        });
    }

    public void doDelUpdatePkgSpaceSorting(MessagingListener listener)
    {
        put("doDelUpdatePkg", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doDelUpdatePkg();
            }
        });
    }

    /**
     * An ArchiveException from this single-step command is only printed, so listeners get no error
     * callback. doSpacSorting reports the same exception through doSpaceSortingCallback.
     */
    public void doEmailSpaceSorting(final String zipOutPath, final int timeValue, MessagingListener listener)
    {
        put("doEmailArchive", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    doEmailArchive(zipOutPath, timeValue);
                }
                catch (ArchiveException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public void doImSpaceSorting(final String zipOutPath, final int timeValue, MessagingListener listener)
    {
        put("doImArchive", listener, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    doImArchive(zipOutPath, timeValue);
                }
                catch (ArchiveException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs several space-sorting tasks in order as a single queued command, so no other command
     * runs between them.
     */
    public void doSpacSorting(final ArchiveManager.SpaceSortingTask[] tasks, MessagingListener listener)
    {
        put("doSpacSorting", listener, new Runnable()
        {
            @Override
            public void run()
            {
                doSpacSortingExec(tasks);
            }
        });
    }

    /**
     * Archives the mails into eml files and zips them into the given folder.
     * 
     * @param folderPath target folder of the zip file
     * @param timeValue days to keep, 0 archives nothing, -2 archives all
     * @throws ArchiveException
     */
    private void doEmailArchive(final String folderPath,
            final int timeValue) throws ArchiveException
    {
        // Without a default account the archive fails at once with an ArchiveException.
        long accountKey = Account.getDefaultAccountId(mContext);
        if (accountKey < 0)
        {
            throw new ArchiveException(100, 200);
        }
        // timeValue is in days. 0 archives nothing, -2 archives everything, and any other value
        // keeps only newer messages.
        if (timeValue == 0)
        {
            // archive nothing
            return;
        }

        PowerManager pm = null;
        PowerManager.WakeLock wakeLocker = null;
        try
        {
            pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wakeLocker = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArchiveMessagesTask");
            // The wake lock is held without a timeout for the whole archive and released in the
            // outer finally.
            wakeLocker.acquire();

            String selections = MailArchiveUtils.buildMailArchiveSelection(mContext,
                    accountKey);
            // Seven days adds the condition timeStamp <= now - 7 * MILSECONDOFPERDAY to the
            // archive selection.
            if (timeValue != -2)
            {
                selections += " AND timeStamp<="
                        + (System.currentTimeMillis() - timeValue * MessageCenterConstant.MILSECONDOFPERDAY);
            }
            Cursor messages = mContext.getContentResolver().query(
                    EmailContent.Message.CONTENT_URI,
                    MailArchiveUtils.MAILARCHIVE_MESSAGE_PROJECTION, selections,
                    null,
                    "timeStamp DESC");
            if (messages == null)
            {
                return;
            }
            File dir;
            boolean canceled = false;
            try
            {
                if (messages.getCount() == 0)
                {
                    return;
                }
                // get sd card path
                File root_sdcard = new File(Environment.getExternalStorageDirectory()
                        .toString()
                        + "/.netease/rpmms/cache/email");
                // eml files are staged under external storage at .netease/rpmms/cache/email, in a
                // folder named from the current time, which also names the zip.
                String emlsFolderName = MailArchiveUtils
                        .getEmlsDirectory(System.currentTimeMillis());
                // Unique dir storing eml files
                dir = new File(root_sdcard, emlsFolderName);
                int totalMessages = messages.getCount();
                int successEmls = 0;
                // read mails from data base
                messages.moveToPosition(-1);
                // Sub-step 0 reports the total before the loop, sub-step 1 reports each saved
                // message, and the later sub-steps 2 to 6 mark the end of extraction, the zip
                // size, the zip progress, the finished zip and the removed staging folder.
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                        16, 0, messages.getCount(), -1L, totalMessages, -1L), null);
                while (messages.moveToNext())
                {
                    // Cancelling stops between messages. Messages already written stay as eml
                    // files, are already deleted from the database, and the method then throws.
                    if (mCancelSpaceSorting)
                    {
                        canceled = true;
                        break;
                    }
                    // Each message is deleted from the database right after its eml file is
                    // written, so the staging folder is the only copy until the zip is done.
                    MailArchiveUtils.saveMessageToEml(mContext, dir, messages);
                    // delete message from database
                    deleteArchivedMessage(messages.getLong(0), -1L);
                    successEmls++;
                    mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                            16, 1, successEmls, -1L, totalMessages, -1L), null);
                }
            }
            finally
            {
                messages.close();
            }
            if (canceled)
            {
                throw new ArchiveException(100, 101);
            }
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(16, 2, -1, -1L, -1, -1L), null);

            // Zero staged bytes ends the archive here without creating a zip.
            long all = ArchiveManager.computerFilesTotaLength(dir);
            if (all == 0)
            {
                return;
            }
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(16, 3, -1, all, -1, all), null);
            ZipOutputStream zos = null;
            BufferedInputStream bis = null;
            File folder = new File(folderPath);
            try
            {
                if (folder.exists() == false)
                {
                    folder.mkdirs();
                }
                // The zip sits in the target folder, which is created if needed, with the staging
                // folder's name plus ".zip".
                File fileZip = new File(folder, dir.getName() + ".zip");
                CheckedOutputStream cos;
                try
                {
                    cos = new CheckedOutputStream(new FileOutputStream(fileZip),
                            new CRC32());
                }
                catch (FileNotFoundException e1)
                {
                    throw new ArchiveException(100, 102);
                }
                zos = new ZipOutputStream(cos);

                // The zip stream is already open when this check runs. A missing or empty staging
                // folder returns here, and the finally block closes the stream.
                if (!dir.exists() || !dir.isDirectory())
                {
                    return;
                }
                File[] files = dir.listFiles();
                if (files == null || files.length <= 0)
                {
                    return;
                }
                long sended = 0;
                byte[] buffer = new byte[1024];
                int len;
                for (int i = 0; i < files.length; i++)
                {
                    zos.putNextEntry(new ZipEntry(files[i].getName()));
                    bis = new BufferedInputStream(
                            new FileInputStream(
                                    files[i]), 2048);

                    // Files are copied in 1024-byte chunks. Each chunk reports the bytes written
                    // so far against the total, so 3000 bytes give reports of 1024, 2048 and 3000.
                    while ((len = bis.read(buffer, 0, 1024)) != -1)
                    {
                        sended += len;
                        zos.write(buffer, 0, len);
                        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                                16, 4, -1, sended, -1, all), null);
                    }
                    bis.close();
                    zos.closeEntry();
                    // Cancel is checked between files. A cancelled zip is closed, deleted and
                    // reported through an ArchiveException.
                    if (mCancelSpaceSorting)
                    {
                        canceled = true;
                        break;
                    }
                }
                zos.flush();
                zos.close();
                if (canceled)
                {
                    if (fileZip != null)
                    {
                        fileZip.delete();
                    }
                    throw new ArchiveException(100, 101);
                }
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(16, 5, -1, -1L, -1, -1L), null);
            }
            catch (IOException e)
            {
                // Any IOException while zipping ends as the same ArchiveException, and the finally
                // block closes both streams.
                throw new ArchiveException(100, 102);
            }
            finally
            {
                IOUtils.closeQuietly(bis);
                IOUtils.closeQuietly(zos);
            }
            // delete dir
            if (dir.exists())
            {
                try
                {
                    // The staging folder is deleted only after a finished zip. A failure while
                    // deleting becomes an ArchiveException.
                    MailArchiveUtils.recursiveDelete(dir);
                    mListeners.doSpaceSortingCallback(new SpaceSortingMessage(16, 6, -1, -1L, -1, -1L), null);
                }
                catch (Exception e)
                {
                    throw new ArchiveException(100, 102);
                }
            }
        }
        finally
        {
            if (wakeLocker != null)
            {
                wakeLocker.release();
            }
        }
    }

    /**
     * Archives the instant messages into xml files per contact and zips them into the given folder.
     */
    private void doImArchive(final String imDir,
            final int timeValue) throws ArchiveException
    {
        // Archives instant messages older than timeValue days, or none for 0, into one XML file
        // per sender. It deletes the archived rows, zips the files into imDir and removes the
        // staging folder, holding a wake lock throughout.
        ContentResolver resolver = mContext.getContentResolver();
        long currentTime = System.currentTimeMillis();
        String accountNumber = AccountConfigEx.getAccountNumber(mContext);
        // The IM staging folder is fixed at .netease/rpmms/cache/im under external storage and is
        // shared by every run.
        String imAbsRoot = Environment.getExternalStorageDirectory().toString()
                + "/.netease/rpmms/cache/im";
        // Row ids of the current sender's messages. They are deleted only once that sender's XML
        // file has been written completely.
        HashSet<Long> _ids = new HashSet<Long>();
        if (timeValue == 0)
        {
            return;
        }
        PowerManager pm = null;
        PowerManager.WakeLock wakeLocker = null;
        try
        {
            pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wakeLocker = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArchiveImTask");
            wakeLocker.acquire();
            int totalCount;
            Cursor totalCountCursor = resolver.query(
                    rpmms.Im.CONTENT_URI,
                    ImArchiveUtils.IM_TOTAL_COUNT_PROJECTION,
                    ImArchiveUtils.buildImTotalSelection(accountNumber, currentTime,
                            timeValue),
                    null,
                    null);
            try
            {
                // Nothing to archive reports sub-step 16 and returns without touching any files.
                if (totalCountCursor != null && totalCountCursor.getCount() == 0)
                {
                    // there is no im message to be archived
                    mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                            17, 16, -1, -1L, -1, -1L), null);
                    return;
                }
                totalCount = totalCountCursor.getCount();
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                        17, 10, totalCountCursor.getCount(), -1L, totalCount, -1L), null);
            }
            finally
            {
                if (totalCountCursor != null)
                {
                    totalCountCursor.close();
                }
            }
            boolean canceled = false;
            // One raw row per sender. Each sender's messages are then queried separately, with the
            // sender as the only argument.
            Cursor imMessages = resolver.query(rpmms.CONTENT_URI_RAW, null,
                    ImArchiveUtils.buildImQueryClause(accountNumber, currentTime,
                            timeValue),
                    null,
                    null
                    );
            try
            {
                try
                {
                    // The stylesheet is copied into the staging folder first. Failing to copy it
                    // aborts the archive.
                    ImArchiveUtils.copyXslToTarget(mContext, imAbsRoot);
                }
                catch (IOException e)
                {
                    throw new ArchiveException(101, 301);
                }
                int successCount = 0;
                while (imMessages.moveToNext())
                {
                    String sender = imMessages.getString(2);
                    String xmlName = ImArchiveUtils.getXmlName(sender);
                    Cursor senderInfo = resolver.query(rpmms.Im.CONTENT_URI,
                            ImArchiveUtils.IM_CONTACT_CHILDREN_PROJECTION,
                            ImArchiveUtils.buildImSlectionByName(accountNumber,
                                    currentTime, timeValue),
                            new String[]
                                { sender },
                            null);
                    try
                    {
                        // A sender with no matching messages is skipped, and cancel is checked
                        // before starting each new sender.
                        if (senderInfo != null && senderInfo.getCount() == 0)
                        {
                            // nothing,we can go over it
                            continue;
                        }
                        if (mCancelSpaceSorting)
                        {
                            canceled = true;
                            break;
                        }
                        try
                        {
                            // Each sender's file gets a head, one JSON entry per message and an
                            // end. Only after the end is written are that sender's rows deleted.
                            ImArchiveUtils.writeImXmlFileHead(imAbsRoot, xmlName, sender);
                            while (senderInfo.moveToNext())
                            {
                                _ids.add(senderInfo.getLong(0));
                                String json = ImArchiveUtils
                                        .packImArchiveMessage(senderInfo,
                                                accountNumber)
                                        .toString();
                                ImArchiveUtils.writeMessageToFile(imAbsRoot, xmlName,
                                        json);
                                successCount++;
                                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                                        17, 11, successCount, -1L, totalCount, -1L), null);
                                if (mCancelSpaceSorting)
                                {
                                    canceled = true;
                                    break;
                                }
                            }
                            if (canceled)
                            {
                                break;
                            }
                            // fill the end string of the xml file
                            ImArchiveUtils.writeImXmlFileEnd(imAbsRoot, xmlName);
                            ImArchiveUtils.deleteImByIds(resolver, _ids);
                            if (_ids != null)
                            {
                                _ids.clear();
                            }
                        }
                        catch (IOException e)
                        {
                            // drop the incomplete file and go on with the next contact
                            _ids.clear();
                            // An IOException drops that sender's partial file and pending ids, so
                            // those messages stay in the database, and the loop moves on to the
                            // next sender.
                            File deletedFile = new File(imAbsRoot, xmlName);
                            if (deletedFile != null)
                            {
                                deletedFile.delete();
                            }
                        }
                    }
                    finally
                    {
                        if (senderInfo != null)
                        {
                            senderInfo.close();
                        }
                    }
                }
                // Cancelling while writing XML files raises an ArchiveException; finished files
                // stay in the staging folder.
                if (canceled)
                {
                    throw new ArchiveException(101, 302);
                }
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                        17, 12, -1, -1L, -1, -1L), null);
            }
            finally
            {
                if (imMessages != null)
                {
                    imMessages.close();
                }
            }

            // Zero bytes in the staging folder ends the archive without creating a zip.
            long all = ArchiveManager.computerFilesTotaLength(new File(imAbsRoot));
            if (all == 0)
            {
                return;
            }
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                    17, 13, -1, all, -1, all), null);

            ZipOutputStream zos = null;
            BufferedInputStream bis = null;
            File folder = new File(imDir);
            try
            {
                if (folder.exists() == false)
                {
                    folder.mkdirs();
                }
                // The zip name comes from the run's start time, so each archive run writes a
                // separate file.
                File fileZip = new File(imDir,
                        ImArchiveUtils.getImZipName(currentTime) + ".zip");
                try
                {
                    CheckedOutputStream cos = new CheckedOutputStream(new FileOutputStream(fileZip),
                            new CRC32());
                    zos = new ZipOutputStream(cos);
                    // Entry names are written in GBK, so sender-based file names keep their
                    // characters in the zip.
                    zos.setEncoding("GBK");
                }
                catch (FileNotFoundException e)
                {
                    throw new ArchiveException(101, 301);
                }
                File dir = new File(imAbsRoot);
                if (dir.exists() && dir.isDirectory())
                {
                    File[] files = dir.listFiles();
                    if (files == null || files.length <= 0)
                    {
                        return;
                    }
                    long sended = 0;
                    byte[] buffer = new byte[1024];
                    int len;
                    for (int i = 0; i < files.length; i++)
                    {
                        zos.putNextEntry(new ZipEntry(files[i].getName()));
                        bis = new BufferedInputStream(
                                new FileInputStream(
                                        files[i]), 2048);

                        while ((len = bis.read(buffer, 0, 1024)) != -1)
                        {
                            sended += len;
                            zos.write(buffer, 0, len);
                            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                                    17, 14, -1, sended, -1, all), null);
                        }
                        bis.close();
                        zos.closeEntry();
                        if (mCancelSpaceSorting)
                        {
                            canceled = true;
                            break;
                        }
                    }
                    zos.flush();
                    zos.close();
                    if (canceled)
                    {
                        if (fileZip != null)
                        {
                            fileZip.delete();
                        }
                        // Cancelling during zipping deletes the partial zip and returns quietly,
                        // keeping the staging files. The email archive throws in the same case.
                        return;
                    }
                }
            }
            catch (IOException e)
            {
                throw new ArchiveException(101, 301);
            }
            finally
            {
                IOUtils.closeQuietly(bis);
                IOUtils.closeQuietly(zos);
            }
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                    17, 15, -1, -1L, -1, -1L), null);
            // delete dir
            try
            {
                // After a finished zip the whole staging folder is removed. A failure here becomes
                // an ArchiveException.
                MailArchiveUtils.recursiveDelete(new File(imAbsRoot));
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(
                        17, 32, -1, -1L, -1, -1L), null);
            }
            catch (Exception e)
            {
                throw new ArchiveException(101, 301);
            }
        }
        finally
        {
            if (wakeLocker != null)
            {
                wakeLocker.release();
            }
        }
    }

    /**
     * rpmmsDB Compress
     */
    private void doRpmmsDbCompress()
    {
        // Sub-step 30 marks the start and 32 the end. The update with null values on the archive
        // URI asks the provider behind it to do the work.
        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(18, 30, -1, -1L, -1, -1L), null);

        mContext.getContentResolver().update(ArchiveManager.C_RPMMS_DB_CONTENT_URI, null, null, null);

        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(18, 32, -1, -1L, -1, -1L), null);
    }

    /**
     * EmailDB Compress
     */
    private void doEmailDbCompress()
    {
        // Calls the email provider and the email body provider in turn, between the start and end
        // callbacks.
        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(19, 30, -1, -1L, -1, -1L), null);

        mContext.getContentResolver().update(ArchiveManager.C_EMAIL_PROVIDER_CONTENT_URI, null, null, null);
        mContext.getContentResolver().update(ArchiveManager.C_EMAIL_BODY_CONTENT_URI, null, null, null);

        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(19, 32, -1, -1L, -1, -1L), null);
    }

    /**
     * all Compress finished
     */
    private void doFinishSpaceCompress()
    {
        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(20, 32, -1, -1L, -1, -1L), null);
    }

    /**
     * @param tasks
     */
    private void doSpacSortingExec(
            ArchiveManager.SpaceSortingTask[] tasks)
    {
        // The cancel flag is cleared first so a cancel left over from an earlier run does not stop
        // this one. Tasks run in array order, and cancel is checked before each task.
        mCancelSpaceSorting = false;
        if (tasks == null)
        {
            return;
        }
        // rpmmsDB compress flag
        boolean rpmmsDbFlag = false;
        // email compress flag
        boolean emailFlag = false;
        try
        {
            for (ArchiveManager.SpaceSortingTask task : tasks)
            {
                // space sorting canceled, skip the remaining tasks
                if (mCancelSpaceSorting)
                {
                    break;
                }
                // The task type picks the step. 10 to 14 run deletions, 16 archives mail and 17
                // archives instant messages; any other value is ignored.
                switch (task.mSpaceSortingType)
                {
                case 10:
                    doDelEmailsBeforeOneMonthAction();
                    break;
                case 11:
                    doDelEmailsTrashed();
                    break;
                case 12:
                    doDelPreviewCache();
                    break;
                case 13:
                    doDelImsBeforeOneMonth();
                    break;
                case 14:
                    doDelUpdatePkg();
                    break;
                case 16:
                    // Flags are set before each archive runs, so the matching database step below
                    // still runs when the archive throws.
                    emailFlag = true;
                    doEmailArchive(task.mTargetDir, task.mTimeValue);
                    break;
                case 17:
                    rpmmsDbFlag = true;
                    doImArchive(task.mTargetDir, task.mTimeValue);
                    break;
                default:
                    break;
                }
            }
        }
        catch (ArchiveException e)
        {
            // The first ArchiveException ends the remaining tasks and is reported with a null
            // progress message.
            mListeners.doSpaceSortingCallback(null, e);
        }
        // start to compress rpmmsDb
        if (rpmmsDbFlag)
        {
            // The database step for an IM archive runs first, then the one for an email archive,
            // each only if that kind of archive ran.
            doRpmmsDbCompress();
        }
        // start to compress Email Db
        if (emailFlag)
        {
            doEmailDbCompress();
        }

        // After a cancel the flag is cleared and no finished callback is sent. Otherwise the final
        // callback signals the end of the whole run.
        if (mCancelSpaceSorting)
        {
            // 取消了空间整理任务，无需提示用户空间整理完毕
            mCancelSpaceSorting = false;
        }
        else
        {
            doFinishSpaceCompress();
        }
    }

    /**
     * Deletes every entry directly inside the app cache directory. File.delete does not remove
     * directories that still have contents.
     */
    private void doDelPreviewCache()
    {
        File[] files = mContext.getCacheDir().listFiles();
        int totals = 0;
        if (files != null)
        {
            totals = files.length;
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(12, 30, totals, -1L, totals, -1L), null);
        }
        int done = 0;
        if (files != null)
        {
            for (File file : files)
            {
                // Cancel is checked before each file. The end callback, sub-step 32, is sent even
                // after a cancel.
                if (mCancelSpaceSorting)
                {
                    break;
                }
                // Every entry is counted as done, whether or not its delete succeeded.
                if (file.exists())
                {
                    file.delete();
                }
                done += 1;
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(12, 31, done, -1L, totals, -1L), null);
            }
        }
        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(12, 32, -1, -1L, -1, -1L), null);
    }

    private void doDelImsBeforeOneMonth()
    {
        // The 30-day cutoff is computed from the current time, in the same way the IM archive
        // computes its cutoff from timeValue.
        String selection = ImArchiveUtils.buildImTotalSelection(
                AccountConfigEx.getAccountNumber(mContext),
                System.currentTimeMillis(), 30);
        Cursor count = mContext.getContentResolver().query(rpmms.Im.CONTENT_URI,
                ImArchiveUtils.IM_TOTAL_COUNT_PROJECTION, selection, null, null);
        try
        {
            if (count == null || count.getCount() == 0)
            {
                // 没有30天之前的即时消息
                return;
            }
            int total = count.getCount();
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(13, 30, total, -1L, total, -1L), null);
            int doneCount = 0;
            while (count.moveToNext())
            {
                long id = count.getLong(0);
                // Rows are deleted one at a time by id so progress can be reported per row.
                mContext.getContentResolver().delete(rpmms.Im.CONTENT_URI,
                        "_id=" + id, null);
                // Cancel is checked after the delete, so the row deleted at that moment is not
                // counted in the progress.
                if (mCancelSpaceSorting)
                {
                    // 用户取消空间整理
                    break;
                }
                doneCount += 1;
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(13, 31, doneCount, -1L, total, -1L),
                        null);
            }
        }
        finally
        {
            if (count != null)
            {
                count.close();
            }
        }
        // A cancelled run sends no end callback.
        if (!mCancelSpaceSorting)
        {
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(13, 32, -1, -1L, -1, -1L), null);
        }
    }

    private void doDelUpdatePkg()
    {
        // remove all the downloaded .apk files
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Update packages are searched for in the ArchiveManager download folder under external
        // storage.
        String sd = Environment.getExternalStorageDirectory().toString();
        // Packages are looked for where update/UpdateConfirm downloads them.
        sd = sd.concat(ArchiveManager.RPMMS_UPDATE_PACKAGE_STORAGE_DIR);
        File baseDir = new File(sd);
        // When the folder is missing, the method still sends the end callback.
        if (baseDir.exists() && baseDir.isAbsolute())
        {
            class ApkFilter implements FilenameFilter
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".apk");
                }
            }

            // Only names ending in ".apk" are deleted.
            File[] files = baseDir.listFiles(new ApkFilter());

            int totals = 0;
            if (files != null)
            {
                totals = files.length;
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(14, 30, totals, -1L, totals, -1L),
                        null);
            }
            int done = 0;
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.exists())
                    {
                        file.delete();
                    }
                    // Cancel is checked after each delete. Unlike the other delete tasks, the end
                    // callback below is sent even after a cancel.
                    if (mCancelSpaceSorting)
                    {
                        break;
                    }
                    done += 1;
                    mListeners.doSpaceSortingCallback(new SpaceSortingMessage(14, 31, done, -1L, totals, -1L),
                            null);
                }
            }
        }
        mListeners.doSpaceSortingCallback(new SpaceSortingMessage(14, 32, -1, -1L, -1, -1L), null);
    }

    private void doDelEmailsTrashed()
    {
        // The default account only feeds the selection builder; the rows found may belong to any
        // account it selects.
        long accountKey = Account.getDefaultAccountId(mContext);
        String selection = MailArchiveUtils.buildClearDeletedSelection(mContext, accountKey);
        Cursor messages = mContext.getContentResolver().query(
                EmailContent.Message.CONTENT_URI,
                MailArchiveUtils.MAILARCHIVE_MESSAGE_PROJECTION, selection,
                null,
                "timeStamp DESC");
        try
        {
            if (messages == null)
            {
                return;
            }
            int total = messages.getCount();
            if (total == 0)
            {
                return;
            }
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(11, 30, total, -1L, total, -1L), null);
            int doneCount = 0;
            // Each row goes through deleteArchivedMessage, so under delete policy 0 a placeholder
            // row is saved in its place.
            while (messages.moveToNext())
            {
                // deleteArchivedMessage removes attachment files under the message's account.
                deleteArchivedMessage(messages.getLong(0), -1L);
                // Cancel is checked after the delete, so the message deleted at that moment is
                // removed but not counted.
                if (mCancelSpaceSorting)
                {
                    // 用户取消空间整理
                    break;
                }
                doneCount += 1;
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(11, 31, doneCount, -1L, total, -1L),
                        null);
            }
        }
        finally
        {
            if (messages != null)
            {
                messages.close();
            }
        }
        if (!mCancelSpaceSorting)
        {
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(11, 32, -1, -1L, -1, -1L), null);
        }
    }

    private void doDelEmailsBeforeOneMonthAction()
    {
        // A missing default account (-1) ends the task with no callbacks at all.
        long accountKey = Account.getDefaultAccountId(mContext);

        if (accountKey == -1)
        {
            // no default account
            return;
        }

        String selection = MailArchiveUtils.buildDelMailSelecion(mContext);
        // Using 30L makes the product a long, so the millisecond offset cannot overflow int
        // arithmetic.
        selection += " AND timeStamp<="
                + (System.currentTimeMillis() - 30L * MessageCenterConstant.MILSECONDOFPERDAY);
        // The selection's single placeholder is bound to the default account key.
        Cursor messages = mContext.getContentResolver().query(
                EmailContent.Message.CONTENT_URI,
                MailArchiveUtils.MAILARCHIVE_MESSAGE_PROJECTION, selection,
                new String[]
                    { String.valueOf(accountKey) },
                "timeStamp DESC");
        try
        {
            if (messages == null)
            {
                return;
            }
            int total = messages.getCount();
            if (total == 0)
            {
                return;
            }

            // Sub-step 30 carries the total, 31 the running count and 32 the end, the same pattern
            // the other delete tasks use.
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(10, 30, total, -1L, total, -1L), null);
            int doneCount = 0;
            while (messages.moveToNext())
            {
                // deleteArchivedMessage removes attachment files under the message's account.
                deleteArchivedMessage(messages.getLong(0), -1L);
                if (mCancelSpaceSorting)
                {
                    // 用户取消空间整理
                    break;
                }
                doneCount += 1;
                mListeners.doSpaceSortingCallback(new SpaceSortingMessage(10, 31, doneCount, -1L, total, -1L),
                        null);
            }
        }
        finally
        {
            if (messages != null)
            {
                messages.close();
            }
        }
        if (!mCancelSpaceSorting)
        {
            mListeners.doSpaceSortingCallback(new SpaceSortingMessage(10, 32, -1, -1L, -1, -1L), null);
        }
    }

    /**
     * Start synchronization of the specified folder.
     * 
     * @param account
     * @param folder
     */
    public void synchronizeMailbox(final Account account, final Mailbox folder,
            MessagingListener listener)
    {
        // Started is reported here on the caller's thread and again by
        // synchronizeMailboxSynchronous on the worker.
        mListeners.synchronizeMailboxStarted(account.mId, folder.mId);
        put("synchronizeMailbox", listener, new Runnable()
        {
            @Override
            public void run()
            {
                // Sync type 0 makes the generic sync use the mailbox's own visible limit instead
                // of the receive-count setting that checkMail selects.
                folder.mSyncMailboxType = 0;
                synchronizeMailboxSynchronous(account, folder);
            }
        });
    }

    public void proxyAccountNetOp(final Account account, final int accountOp, MessagingListener listener)
    {
        // Started is reported before queuing. The null check for the account runs later, inside
        // the command.
        mListeners.proxyAccountNetOpStarted(account.mId, accountOp, null);
        put("proxyAccountOp", listener, new Runnable()
        {
            @Override
            public void run()
            {
                if (account == null)
                {
                    mListeners.proxyAccountNetOpFailed(0L, accountOp, new MessagingException(
                            "Account is null"));
                    return;
                }
                boolean result = false;
                // A saved account with no host auth loaded has it read from the provider; the
                // operation fails when none is found.
                if (account.mHostAuthRecv == null && account.mId > 0)
                {
                    account.mHostAuthRecv = HostAuth.restoreHostAuthWithId(mContext,
                            account.mHostAuthKeyRecv);
                }
                HostAuth remoteHostAuth = account.mHostAuthRecv;
                if (remoteHostAuth == null)
                {
                    mListeners.proxyAccountNetOpFailed(account.mId, accountOp,
                            new MessagingException("Account hostAuthRecv is null"));
                    return;
                }
                String StoreUri = account.getStoreUri(mContext);
                if (StoreUri == null || StoreUri.length() <= 0)
                {
                    mListeners.proxyAccountNetOpFailed(account.mId, accountOp,
                            new MessagingException("Account store uri is null"));
                    return;
                }

                try
                {
                    Store remoteStore = Store.getInstance(StoreUri, mContext,
                            null);
                    // All proxy account operations go through the remote INBOX folder opened
                    // read-write.
                    Folder remoteFolder = remoteStore
                            .getFolder("INBOX");
                    remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                    // For operations 0 to 3 the folder call's boolean decides between finished and
                    // failed.
                    switch (accountOp)
                    {
                    case 0:
                        // create
                        result = remoteFolder.createProxyAccount(account.mEmailAddress,
                                remoteHostAuth.getHostAdress(),
                                remoteHostAuth.getPassword(),
                                remoteHostAuth.getPort(),
                                true,
                                false,
                                false,
                                -1,
                                false,
                                false);
                        break;
                    case 1:
                        // update
                        result = remoteFolder.updateProxyAccount(account.mEmailAddress,
                                remoteHostAuth.getHostAdress(),
                                remoteHostAuth.getPassword(),
                                remoteHostAuth.getPort(),
                                true,
                                false,
                                false,
                                -1,
                                false,
                                false);
                        break;
                    case 2:
                        // delete
                        result = remoteFolder.deleteProxyAccount(account.mEmailAddress);
                        break;
                    case 3:
                        // sync
                        result = remoteFolder.syncProxyAccount(account.mEmailAddress);
                        break;
                    case 4:
                        // query
                        SearchAccountItem[] results = remoteFolder.queryProxyAccounts();
                        // The query operation reconciles the returned records with every
                        // sub-account of the same main account, creating missing ones. It counts
                        // as success even when the server returns no records.
                        if (results != null && results.length > 0)
                        {

                            HashMap<String, Account> localAccountsMap = new HashMap<String, Account>();
                            HashMap<String, Long> mailboxKeyMap = new HashMap<String, Long>(); // <account
                                                                                               // address,mailbox
                                                                                               // key>
                            loadLocalAccounts(localAccountsMap, mailboxKeyMap,
                                    account.mBelongtoAccount);
                            updateAccountsFromRemote(results,
                                    account.mBelongtoAccount,
                                    localAccountsMap,
                                    mailboxKeyMap,
                                    false);
                        }
                        result = true;
                        break;
                    default:
                        // Any other operation code is reported as failed without contacting the
                        // server beyond opening the folder.
                        result = false;
                        break;
                    }
                    if (result)
                    {
                        mListeners.proxyAccountNetOpFinished(account.mId, accountOp, null);
                    }
                    else
                    {
                        mListeners.proxyAccountNetOpFailed(account.mId, accountOp,
                                new MessagingException("result is not ok"));
                    }
                }
                catch (MessagingException e)
                {
                    // Store and folder errors become failed callbacks carrying the original
                    // exception.
                    e.printStackTrace();
                    mListeners.proxyAccountNetOpFailed(account.mId, accountOp, e);
                }

            }
        });
    }

    /**
     * Attempt to send any messages that are sitting in the Outbox.
     * 
     * @param account
     *            The account to send from.
     * @param sentFolderId
     *            The mailbox sent messages are moved to.
     */
    public void sendPendingMessages(final Account account,
            final long sentFolderId,
            MessagingListener listener)
    {
        // Queues the send. sendPendingMessagesSynchronous can also be called directly from a
        // command that is already on the worker, as checkMail does.
        put("sendPendingMessages", listener, new Runnable()
        {
            @Override
            public void run()
            {
                sendPendingMessagesSynchronous(account, sentFolderId);
            }
        });
    }

    public void sendPendingMessagesSynchronous(final Account account,
            long sentFolderId)
    {
        // 1. Loop through all messages in the account's outbox
        Cursor outboxCursor;
        // Type 5 is the outbox. An account without one, or an empty outbox, returns without any
        // callback.
        long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, 5);
        if (outboxId == -1)
        {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        outboxCursor = resolver.query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.ID_COLUMN_PROJECTION,
                "mailboxKey=?",
                new String[]
                { Long.toString(outboxId) }, null);
        try
        {
            if (outboxCursor.getCount() <= 0)
            {
                return;
            }
            // The first started callback uses -1 for the whole batch, and a second one names each
            // message as it is sent.
            mListeners.sendPendingMessagesStarted(account.mId,
                    -1);
            Sender sender = Sender.getInstance(mContext, account.getSenderUri(mContext));
            // The store decides whether a sent message is moved to the sent mailbox or deleted
            // from the device.
            Store saveSentMessage = Store.getInstance(account.getStoreUri(mContext), mContext,
                    null);
            // 2. exec send pending messages
            boolean copyToSentFolder = saveSentMessage.requireCopyMessageToSentFolder();
            ContentValues cv = null;
            if (copyToSentFolder)
            {
                cv = new ContentValues();
                cv.put("mailboxKey", sentFolderId);
            }
            // A message that fails to send is reported and left in the outbox, and the loop goes
            // on with the next message.
            while (outboxCursor.moveToNext())
            {
                long messageId = -1;
                try
                {
                    messageId = outboxCursor.getLong(0);
                    mListeners.sendPendingMessagesStarted(account.mId,
                            messageId);
                    // Send the message off
                    sender.sendMessage(messageId);
                }
                catch (MessagingException me)
                {
                    // report error for this message, but keep trying others
                    RpmmsLog.e("sendPendingMessagesSynchronous", "MessagingException:"
                            + me.getMessage(), 4369);
                    mListeners.sendPendingMessagesFailed(account.mId,
                            messageId, me);
                    continue;
                }
                // The synced URI is used for the move so the provider handles the change as a
                // synced update.
                Uri syncUri = ContentUris.withAppendedId(
                        EmailContent.Message.SYNCED_CONTENT_URI, messageId);
                if (copyToSentFolder)
                {
                    // move to sent after successful send
                    resolver.update(syncUri, cv, null, null);
                }
                else
                {
                    // delete this message
                    AttachmentProvider.deleteAllAttachmentFiles(mContext,
                            account.mId, messageId);
                    // Without a copy to the sent folder, the attachment files, the message row and
                    // its synced entry are all removed.
                    resolver.delete(
                            ContentUris.withAppendedId(
                                    EmailContent.Message.CONTENT_URI, messageId), null,
                            null);
                    resolver.delete(syncUri, null, null);
                }

                // A toast is shown for each message sent successfully, not once per batch.
                RpmmsApp.getApplication(mContext).showToast(mContext
                        .getString(R.string.message_send_successfully_toast_text), 0);
            }
            mListeners.sendPendingMessagesCompleted(account.mId);
        }
        catch (MessagingException me)
        {
            // Only errors from creating the sender or store reach here; they fail the whole batch
            // with message id -1.
            mListeners.sendPendingMessagesFailed(account.mId, -1,
                    me);
        }
        finally
        {
            outboxCursor.close();
        }

    }

    /**
     * Checks mail of one account: sends the pending messages and synchronizes the inbox.
     */
    public void checkMail(final long accountId, final long tag,
            MessagingListener listener)
    {
        // The folder refresh is queued before the check command, so folder changes land first. It
        // uses a null listener, so it runs even if the caller's listener is removed.
        mListeners.checkMailStarted(mContext, accountId, tag);

        // This puts the command on the queue (not synchronized)
        listFolders(accountId, null);

        put("checkMail", listener, new Runnable()
        {
            @Override
            public void run()
            {
                // A missing account skips both steps, and finished is still reported with inbox id
                // -1.
                Account account = Account.restoreAccountWithId(mContext, accountId);
                long rm_inboxId = -1;
                if (account != null)
                {
                    // Pending mail is sent only when the account has a sent mailbox (type 6),
                    // whose id becomes the move target.
                    long rm_sentId = Mailbox
                            .findMailboxOfType(mContext, accountId, 6);
                    if (rm_sentId != -1)
                    {
                        sendPendingMessagesSynchronous(account, rm_sentId);
                    }
                    rm_inboxId = Mailbox.findMailboxOfType(mContext, accountId,
                            1);
                    if (rm_inboxId != -1)
                    {
                        // 接收邮件
                        Mailbox rm_inbox = Mailbox.restoreMailboxWithId(
                                mContext,
                                rm_inboxId);
                        if (rm_inbox != null)
                        {
                            // Sync type 1 makes the generic sync take its message count from the
                            // receive setting instead of the mailbox's visible limit.
                            rm_inbox.mSyncMailboxType = 1;
                            synchronizeMailboxSynchronous(account, rm_inbox);
                        }
                    }
                }

                mListeners.checkMailFinished(mContext, accountId, rm_inboxId,
                        tag);
            }
        });
    }

    public void downloadAccountContacts(final long accountId, MessagingListener listener)
    {
        // A missing account queues nothing and makes no callback.
        final Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null)
        {
            return;
        }
        put("downloadcontacts", listener, new Runnable()
        {
            @Override
            public void run()
            {
                if (account == null)
                {
                    return;
                }
                try
                {
                    Folder remoteFolder = Store.getInstance(account.getStoreUri(mContext), mContext, null)
                            .getFolder("GETCONTACTS");
                    Folder.ContactResult result = new Folder.ContactResult();
                    result.lastId = -1L;
                    result.totalCount = 0L;
                    // The contacts list is updated through the system-service context, not the
                    // controller's own context.
                    Context context = AndroidSystemService.getInstance().getContext();
                    boolean firstPage = true;
                    int pages = 0;
                    // download the contacts in pages of 100
                    do
                    {
                        // Pages hold 100 contacts. result goes into every call, and its lastId is
                        // sent as the start of the next page.
                        ArrayList<Contact> contacts = remoteFolder.getContacts(result.lastId, 100, 0L, result);
                        if (contacts != null)
                        {
                            // Old contacts are cleared only when the first non-null page arrives,
                            // so a failed download leaves the previous list in place.
                            if (firstPage)
                            {
                                RpmmsContactListManager.clear163Contact(context, accountId);
                                firstPage = false;
                            }
                            RpmmsContactListManager.add163Contact(context, contacts, accountId);
                        }
                        // With a total of 250, the loop stops after three pages (150, 50, then -50
                        // remaining). A total of 0 still makes one request.
                        pages++;
                    }
                    while (result.totalCount - 100 * pages > 0L);
                    mListeners.downloadContactsFinished(accountId, result);
                }
                catch (MessagingException e)
                {
                    mListeners.downloadContactsFailed(accountId, e);
                }
            }
        });
    }

    /**
     * Delete by ArchiveService.
     */
    public void deleteArchivedMessage(final long messageId, final long tag)
    {
        // Runs on the caller's thread, not the queue, and returns quietly when the message or its
        // account is missing. The archive, trash-clearing and month-old cleanups call it from the
        // worker.
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext,
                messageId);
        if (message == null)
        {
            return;
        }

        final long accountId = message.mAccountKey;

        Account account = EmailContent.Account.restoreAccountWithId(mContext, accountId);
        if (account == null)
        {
            return;
        }

        // With delete policy 0 a placeholder with load status 3 and the same server id is saved,
        // so the next sync does not fetch the message again.
        if (account.getDeletePolicy() == 0)
        {
            // the message is not deleted on the server: keep a "deleting"
            // placeholder so it is not synced again
            EmailContent.Message deletedMessage = new EmailContent.Message();
            deletedMessage.mAccountKey = message.mAccountKey;
            deletedMessage.mMailboxKey = message.mMailboxKey;
            deletedMessage.mFlagLoaded = 3;
            deletedMessage.mFlagRead = true;
            deletedMessage.mServerId = message.mServerId;
            deletedMessage.mMainAccoutKey = message.mMainAccoutKey;
            deletedMessage.save(mContext);

        }

        // Attachment files are removed under the message's own account.
        AttachmentProvider.deleteAllAttachmentFiles(mContext, accountId, messageId);

        Uri uri = ContentUris.withAppendedId(
                EmailContent.Message.CONTENT_URI, messageId);
        // Deleting the message row follows removal of its attachment files under the message's own
        // account.
        mContext.getContentResolver().delete(uri, null, null);
    }

    public void processArchiveDeleteAction(final long accountId, final long messageId)
    {
        // Queued form of the same delete with a null listener, so it runs regardless of which
        // listeners are registered. Attachment files are removed under the given account id, not
        // the message's own key.
        put("processArchiveDeleteAction", null, new Runnable()
        {
            @Override
            public void run()
            {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
                if (account == null || message == null)
                {
                    return;
                }
                if (account.getDeletePolicy() == 0)
                {
                    EmailContent.Message deletedMessage = new EmailContent.Message();
                    deletedMessage.mAccountKey = message.mAccountKey;
                    deletedMessage.mMailboxKey = message.mMailboxKey;
                    deletedMessage.mFlagLoaded = 3;
                    deletedMessage.mFlagRead = true;
                    deletedMessage.mServerId = message.mServerId;
                    deletedMessage.mMainAccoutKey = message.mMainAccoutKey;
                    deletedMessage.save(mContext);
                }
                AttachmentProvider.deleteAllAttachmentFiles(mContext, accountId, messageId);
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
                mContext.getContentResolver().delete(uri, null, null);
            }
        });
    }

    public void processPendingActions(final long accountId)
    {
        // Queued with a null listener so it always runs. Any MessagingException is ignored, and
        // the pending rows stay for the next attempt.
        put("processPendingActions", null, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Account account = Account.restoreAccountWithId(mContext, accountId);
                    if (account != null)
                    {
                        processPendingActionsSynchronous(account);
                    }
                }
                catch (MessagingException me)
                {
                }
            }
        });
    }

    /** prune cached attachment files of an account */
    void pruneCachedAttachments(long accountKey)
    {
        // Each file in the account's attachment directory is named by its attachment id.
        // Attachments whose row has no location are kept; for every other file the row's
        // contentUri is cleared and the file deleted.
        ContentResolver resolver = mContext.getContentResolver();
        File[] files = AttachmentProvider.getAttachmentDirectory(mContext, accountKey)
                .listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (!file.exists())
                {
                    continue;
                }
                try
                {
                    // A file whose name is not a number skips the provider step, but is still
                    // deleted below.
                    long id = Long.valueOf(file.getName());
                    Uri uri = ContentUris.withAppendedId(
                            EmailContent.Attachment.CONTENT_URI, id);
                    Cursor cursor = resolver.query(uri, PRUNE_ATTACHMENT_PROJECTION,
                            null, null, null);
                    try
                    {
                        // An attachment with no row found is treated like one with a location: the
                        // update matches nothing and the file is deleted.
                        if (cursor.moveToNext())
                        {
                            String location = cursor.getString(0);
                            // local attachment, keep it
                            if (location == null)
                                continue;
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }

                    resolver.update(uri, PRUNE_ATTACHMENT_CV, null, null);
                }
                catch (NumberFormatException e)
                {
                }

                // A file that cannot be deleted now is marked for deletion when the process exits.
                if (!file.delete())
                {
                    file.deleteOnExit();
                }
            }
        }
    }
}
