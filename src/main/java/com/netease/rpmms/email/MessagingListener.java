/*
 * Base class for listeners to the messaging controller's commands: folder listing, mailbox sync,
 * message, full-body and attachment loads, mail checks, sending, proxy network operations, contact
 * download and space sorting. Most of these report through a start method, an end method (Finished
 * or Completed) and a Failed method, keyed by account, mailbox, message or attachment ids.
 */
package com.netease.rpmms.email;

import android.content.Context;

import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;

/**
 * Callbacks of the MessagingController commands. Every method does nothing here; a listener
 * overrides the ones it wants.
 */
public class MessagingListener {
    public void listFoldersStarted(long accountId) {
    }

    public void listFoldersFailed(long accountId, String message) {
    }

    public void listFoldersFinished(long accountId) {
    }

    public void synchronizeMailboxStarted(long accountId, long mailboxId) {
    }

    /**
     * @param notifyAccountId the account to notify about new mail, -1 for several
     */
    public void synchronizeMailboxFinished(long accountId, long mailboxId,
            int totalMessagesInMailbox, int numNewMessages, int unreadMessageCount,
            String displayName, long notifyAccountId) {
    }

    /**
     * Failure is passed as the exception itself, not a message string.
     */
    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
    }

    public void loadMessageForViewStarted(long messageId) {
    }

    public void loadMessageForViewFinished(long messageId) {
    }

    public void loadMessageForViewFailed(long messageId, String message) {
    }

    public void loadMessageFullBodyForViewStarted(long messageId, int bodyPartId) {
    }

    public void loadMessageFullBodyForViewFinished(long messageId, int bodyPartId) {
    }

    public void loadMessageFullBodyForViewFailed(long messageId, int bodyPartId, String message) {
    }

    /**
     * The same tag value is also given to checkMailFinished, so the two calls can be matched.
     */
    public void checkMailStarted(Context context, long accountId, long tag) {
    }

    public void checkMailFinished(Context context, long accountId, long mailboxId, long tag) {
    }

    public void sendPendingMessagesStarted(long accountId, long messageId) {
    }

    public void sendPendingMessagesCompleted(long accountId) {
    }

    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
    }

    /**
     * requiresDownload tells whether the attachment must be fetched rather than read locally.
     */
    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
            boolean requiresDownload) {
    }

    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
    }

    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
            String reason) {
    }

    /**
     * op and func identify the network operation; its failure callback carries op but not func.
     */
    public void proxyAccountNetOpStarted(long accountId, int op, String func) {
    }

    public void proxyAccountNetOpFinished(long accountId, int op, String func) {
    }

    public void proxyAccountNetOpFailed(long accountId, int op, MessagingException ex) {
    }

    /**
     * The contacts result arrives only on success; failure gets the exception instead.
     */
    public void downloadContactsFinished(long accountId, Folder.ContactResult cr) {
    }

    public void downloadContactsFailed(long accountId, MessagingException ex) {
    }

    /**
     * A single callback for space sorting, which has no start or fail variant; the exception
     * argument carries any error.
     */
    public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae) {
    }

    /**
     * Called after each command the controller ran.
     *
     * @param moreCommandsToRun whether more commands are queued
     */
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }
}
