package com.netease.rpmms.email.mail;

import android.content.Context;

import com.netease.rpmms.email.GroupMessagingListener;
import com.netease.rpmms.email.provider.EmailContent;

/**
 * A store's own way of syncing a mailbox, used instead of the generic sync.
 */
public interface StoreSynchronizer {
    /**
     * The outcome of a mailbox sync as the listeners are told it.
     */
    public static class SyncResults {
        public int mTotalMessages;
        public int mNewMessages;
        public int mUnreadMessages;
        public String mDisplayName;
        public long mNotifyAccountId;

        public SyncResults(int totalMessages, int newMessages, int unreadMessages,
                String displayName, long notifyAccountId) {
            mTotalMessages = totalMessages;
            mNewMessages = newMessages;
            mUnreadMessages = unreadMessages;
            mDisplayName = displayName;
            mNotifyAccountId = notifyAccountId;
        }
    }

    public SyncResults SynchronizeMessagesSynchronous(EmailContent.Account account,
            EmailContent.Mailbox folder, GroupMessagingListener listeners, Context context)
            throws MessagingException;
}
