/*
 * Fans each messaging event out to a changing set of listeners. Registration methods and the
 * snapshot taken by getListeners share the object's monitor, while the callbacks run without it,
 * on whatever thread the caller uses. Each event reads a fresh snapshot, so a listener added
 * during delivery first hears the next event, and one removed during delivery may still receive
 * the current one.
 */
package com.netease.rpmms.email;

import android.content.Context;

import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A MessagingListener that passes every callback on to all listeners added to it. The set is
 * guarded by this object's lock; each callback goes to a copy of the set taken under the lock,
 * so a listener may add or remove listeners from inside a callback.
 */
public class GroupMessagingListener extends MessagingListener {
    /**
     * A HashSet, so a listener added twice is kept once and delivery order among listeners is not
     * fixed.
     */
    private Set<MessagingListener> mListeners = new HashSet<MessagingListener>();

    /**
     * Duplicates, judged by the listener's equals and hashCode, are ignored.
     */
    public synchronized void addListener(MessagingListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removing a listener that is not present does nothing.
     */
    public synchronized void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    /**
     * True only while the listener is in the set; the answer can change as soon as the lock is
     * released.
     */
    public synchronized boolean isActiveListener(MessagingListener listener) {
        return mListeners.contains(listener);
    }

    /**
     * Returns a new list each time, so iterating it needs no lock and cannot throw
     * ConcurrentModificationException when the set changes.
     */
    private synchronized ArrayList<MessagingListener> getListeners() {
        return new ArrayList<MessagingListener>(mListeners);
    }

    /**
     * Each forwarding method follows this pattern: arguments go through unchanged, and an
     * exception thrown by one listener propagates to the caller, leaving the rest of that snapshot
     * uncalled.
     */
    @Override
    public void listFoldersStarted(long accountId) {
        for (MessagingListener l : getListeners()) {
            l.listFoldersStarted(accountId);
        }
    }

    /**
     * A null message is passed on as null; nothing here checks it.
     */
    @Override
    public void listFoldersFailed(long accountId, String message) {
        for (MessagingListener l : getListeners()) {
            l.listFoldersFailed(accountId, message);
        }
    }

    @Override
    public void listFoldersFinished(long accountId) {
        for (MessagingListener l : getListeners()) {
            l.listFoldersFinished(accountId);
        }
    }

    @Override
    public void synchronizeMailboxStarted(long accountId, long mailboxId) {
        for (MessagingListener l : getListeners()) {
            l.synchronizeMailboxStarted(accountId, mailboxId);
        }
    }

    /**
     * All seven values, including notifyAccountId, are forwarded in the same order to every
     * listener.
     */
    @Override
    public void synchronizeMailboxFinished(long accountId, long mailboxId, int totalMessagesInMailbox, int numNewMessages, int unreadMessageCount, String displayName, long notifyAccountId) {
        for (MessagingListener l : getListeners()) {
            l.synchronizeMailboxFinished(accountId, mailboxId, totalMessagesInMailbox, numNewMessages, unreadMessageCount, displayName, notifyAccountId);
        }
    }

    /**
     * The same exception object is handed to each listener in turn.
     */
    @Override
    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
        for (MessagingListener l : getListeners()) {
            l.synchronizeMailboxFailed(accountId, mailboxId, e);
        }
    }

    @Override
    public void loadMessageForViewStarted(long messageId) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageForViewStarted(messageId);
        }
    }

    /**
     * Started, finished and failed events for one message are each delivered from their own
     * snapshot, so the listener set may differ between them.
     */
    @Override
    public void loadMessageForViewFinished(long messageId) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageForViewFinished(messageId);
        }
    }

    @Override
    public void loadMessageForViewFailed(long messageId, String message) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageForViewFailed(messageId, message);
        }
    }

    /**
     * bodyPartId is forwarded unchanged alongside the message id.
     */
    @Override
    public void loadMessageFullBodyForViewStarted(long messageId, int bodyPartId) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageFullBodyForViewStarted(messageId, bodyPartId);
        }
    }

    @Override
    public void loadMessageFullBodyForViewFinished(long messageId, int bodyPartId) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageFullBodyForViewFinished(messageId, bodyPartId);
        }
    }

    @Override
    public void loadMessageFullBodyForViewFailed(long messageId, int bodyPartId, String message) {
        for (MessagingListener l : getListeners()) {
            l.loadMessageFullBodyForViewFailed(messageId, bodyPartId, message);
        }
    }

    /**
     * The caller's Context is shared with every listener, not replaced by one of its own.
     */
    @Override
    public void checkMailStarted(Context context, long accountId, long tag) {
        for (MessagingListener l : getListeners()) {
            l.checkMailStarted(context, accountId, tag);
        }
    }

    /**
     * tag is forwarded unchanged, as in checkMailStarted.
     */
    @Override
    public void checkMailFinished(Context context, long accountId, long mailboxId, long tag) {
        for (MessagingListener l : getListeners()) {
            l.checkMailFinished(context, accountId, mailboxId, tag);
        }
    }

    @Override
    public void sendPendingMessagesStarted(long accountId, long messageId) {
        for (MessagingListener l : getListeners()) {
            l.sendPendingMessagesStarted(accountId, messageId);
        }
    }

    @Override
    public void sendPendingMessagesCompleted(long accountId) {
        for (MessagingListener l : getListeners()) {
            l.sendPendingMessagesCompleted(accountId);
        }
    }

    /**
     * reason reaches each listener as the same exception instance.
     */
    @Override
    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
        for (MessagingListener l : getListeners()) {
            l.sendPendingMessagesFailed(accountId, messageId, reason);
        }
    }

    @Override
    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId, boolean requiresDownload) {
        for (MessagingListener l : getListeners()) {
            l.loadAttachmentStarted(accountId, messageId, attachmentId, requiresDownload);
        }
    }

    @Override
    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
        for (MessagingListener l : getListeners()) {
            l.loadAttachmentFinished(accountId, messageId, attachmentId);
        }
    }

    @Override
    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId, String reason) {
        for (MessagingListener l : getListeners()) {
            l.loadAttachmentFailed(accountId, messageId, attachmentId, reason);
        }
    }

    /**
     * op and func are passed through as given; nothing here interprets them.
     */
    @Override
    public void proxyAccountNetOpStarted(long accountId, int op, String func) {
        for (MessagingListener l : getListeners()) {
            l.proxyAccountNetOpStarted(accountId, op, func);
        }
    }

    @Override
    public void proxyAccountNetOpFinished(long accountId, int op, String func) {
        for (MessagingListener l : getListeners()) {
            l.proxyAccountNetOpFinished(accountId, op, func);
        }
    }

    @Override
    public void proxyAccountNetOpFailed(long accountId, int op, MessagingException ex) {
        for (MessagingListener l : getListeners()) {
            l.proxyAccountNetOpFailed(accountId, op, ex);
        }
    }

    /**
     * Every listener receives the same ContactResult instance, so a change one listener makes to
     * it is visible to the next.
     */
    @Override
    public void downloadContactsFinished(long accountId, Folder.ContactResult cr) {
        for (MessagingListener l : getListeners()) {
            l.downloadContactsFinished(accountId, cr);
        }
    }

    @Override
    public void downloadContactsFailed(long accountId, MessagingException ex) {
        for (MessagingListener l : getListeners()) {
            l.downloadContactsFailed(accountId, ex);
        }
    }

    /**
     * ssm and ae go to every listener together, and either is forwarded even when null.
     */
    @Override
    public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae) {
        for (MessagingListener l : getListeners()) {
            l.doSpaceSortingCallback(ssm, ae);
        }
    }

    /**
     * With an empty set this and every other callback does nothing.
     */
    @Override
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
        for (MessagingListener l : getListeners()) {
            l.controllerCommandCompleted(moreCommandsToRun);
        }
    }
}
