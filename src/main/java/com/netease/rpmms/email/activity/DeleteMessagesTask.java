/*
 * Deletes a set of message ids on a background thread as soon as it is constructed, sending
 * progress and completion messages to the caller's Handler. The thread holds a partial wake lock
 * while it works. It checks a cancel flag shared with cancel() before each message. Then it clears
 * the caller's set and drops its references.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.provider.EmailContent;

import java.util.HashSet;
import java.util.Set;

public class DeleteMessagesTask
{
    private Controller mController;
    private Context mContext;
    private Set<Long> mSelectedSet;
    private long mMailboxId;
    private long mAccountId;
    private boolean mCancel = false;
    private static final int MSG_HIDE_FOOTLAYOUT = 5;
    /**
     * Public so the receiving Handler can recognise progress messages; arg1 carries the running
     * count.
     */
    public static final int MSG_UPDATE_DELETE_PROGRESS = 6;
    private Handler mHandler;
    private Thread mDelThread;
    
    /**
     * Construction starts the deletion at once, so a task instance is single-use.
     */
    public DeleteMessagesTask(Controller control, Context context,
            Set<Long> selectedMessage, long currentMailbox, long accountId, Handler handler)
    {
        mController = control;
        mContext = context;
        mSelectedSet = selectedMessage;
        mMailboxId = currentMailbox;
        mAccountId = accountId;
        mHandler = handler;
        mDelThread = new Thread(new DelMessagesRunnable());
        mDelThread.start();
    }
    
    private class DelMessagesRunnable implements Runnable
    {
        public void run()
        {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // use iterator to delete
            Set<Long> delMessageId = new HashSet<Long>(mSelectedSet);
            PowerManager.WakeLock wakeLock = null;
            // The trash mailbox is looked up once and reused for every message in the per-account
            // branch.
            long trashBoxId = EmailContent.Mailbox.findMailboxOfType(mContext,
                    mAccountId, 7);
            try {
                PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DelMessagesRunnable");
                wakeLock.acquire();

                // With no valid mailbox or account, each message goes through deleteMessage with
                // -1L. Otherwise deleteMultiMessages gets the trash id, and processPendingActions
                // runs once after the loop.
                if (mMailboxId < 0 || mAccountId < 0) {
                    int delCount = 0;
                    for (Long nowmsgId : delMessageId)
                    {
                        // The flag is read under the same lock cancel() writes it. Messages
                        // already deleted stay deleted, and the cleanup below still runs after a
                        // break.
                        synchronized (DeleteMessagesTask.this) {
                            if (mCancel) {
                                break;
                            }
                        }

                        delCount++;
                        // Progress counts the message about to be deleted, so three ids report 1,
                        // 2, 3.
                        showDelProgress(delCount);
                        mController.deleteMessage(nowmsgId, -1L);
                    }
                } else {                
                    int delCount = 0;
                    for (Long nowmsgId : delMessageId)
                    {
                        synchronized (DeleteMessagesTask.this) {
                            if (mCancel) {
                                Log.v("DelMessagesRunnable", "mCancel value is: " + mCancel);
                                break;
                            }
                        }

                        delCount++;
                        showDelProgress(delCount);
                        mController.deleteMultiMessages(nowmsgId, mAccountId, trashBoxId);
                    }
                    mController.processPendingActions(mAccountId);
                }
                // This clears the set the caller passed in, not just the copy.
                delMessageId.clear();
                mSelectedSet.clear();
                mSelectedSet = null;
                mContext = null;
                mController = null;
                hideFootlayout();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }
    
    private void showDelProgress(int progress) {
        Message showPoD = Message.obtain();
        showPoD.what = MSG_UPDATE_DELETE_PROGRESS;
        showPoD.arg1 = progress;
        mHandler.sendMessage(showPoD);
    }
    
    /**
     * Blocks the caller until the worker finishes its current message and cleanup. Because
     * mDelThread is then null, a second call skips the join.
     */
    public void cancel() {
        synchronized(this) {
            mCancel = true;
        }
        try {
            if (null != mDelThread) {
                mDelThread.join();
            }
        } catch (InterruptedException e) {
            // ignore
        }
        mDelThread = null;
    }

    public void hideFootlayout()
    {
        Message msgCancel = Message.obtain();
        msgCancel.what = MSG_HIDE_FOOTLAYOUT;
        mHandler.sendMessage(msgCancel);
    }
}
