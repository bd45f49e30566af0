/*
 * Declares the operations that a remote folder implementation must supply, with no state or code
 * of its own. A caller opens the folder, lists or fetches messages, changes flags, copies or
 * expunges them, and closes it again. Beside these sit the NMMP extras: multi-account search
 * through the widest getMessages overload, proxy account commands named by ProxyAccountActionType,
 * and a paged address book download whose progress is kept in a ContactResult.
 */
package com.netease.rpmms.email.mail;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.engine.Contact;

import java.util.ArrayList;

/**
 * A mail folder on a remote Store. Besides the usual folder operations it carries the NMMP
 * extras: the multi-account message search, the POP proxy account commands and the address
 * book download.
 */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE,
        READ_ONLY
    }

    /**
     * This is the only folder type, so canCreate and create are only ever asked about folders that
     * hold messages.
     */
    public enum FolderType {
        HOLDS_MESSAGES
    }

    /**
     * By name, the first four values match createProxyAccount, updateProxyAccount,
     * deleteProxyAccount and syncProxyAccount, and QUERY_ACCOUNTS_INFO matches queryProxyAccounts.
     * proxyAccountAction and proxyAccountOperation take the command as a parameter instead.
     */
    public enum ProxyAccountActionType {
        ACTION_ACCOUNT_CREATE,
        ACTION_ACCOUNT_UPDATE,
        ACTION_ACCOUNT_DELETE,
        ACTION_ACCOUNT_SYNC,
        QUERY_ACCOUNTS_INFO
    }

    /**
     * Lets a store keep data of its own between sessions.
     */
    public interface PersistentDataCallbacks {
    }

    /**
     * Told how each message fared in copyMessages.
     */
    public interface MessageUpdateCallbacks {
        public void onMessageUidChange(Message message, String newUid);

        public void onMessageNotFound(Message message);
    }

    /**
     * Paging state of an address book download: the largest contact id received so far and the
     * total the server reported.
     */
    public static class ContactResult {
        public long lastId;
        public long totalCount;
    }

    /**
     * The callbacks are Folder.PersistentDataCallbacks, which is a different type from
     * Store.PersistentDataCallbacks even though both are empty.
     */
    public abstract void open(OpenMode mode, PersistentDataCallbacks callbacks)
            throws MessagingException;

    public abstract void close(boolean expunge);

    public abstract boolean isOpen();

    public abstract OpenMode getMode() throws MessagingException;

    public abstract boolean canCreate(FolderType type);

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract int getMessageCount();

    public abstract int getUnreadMessageCount() throws MessagingException;

    public abstract Message getMessage(String uid) throws MessagingException;

    public abstract Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Message[] getMessages(int start, int end, int contactCount, long startDate,
            MessageRetrievalListener listener) throws MessagingException;

    /**
     * This is the widest overload. It takes the range, contact count and start date of the shorter
     * overload, flags for seen state, sync and strictness, and the accounts and SearchAccountItem
     * list that scope a multi-account search.
     */
    public abstract Message[] getMessages(int start, int end, int contactCount, long startDate,
            boolean setUnseen, boolean needSync, boolean bStrictly,
            EmailContent.Account[] accounts, ArrayList<SearchAccountItem> accountList,
            MessageRetrievalListener listener) throws MessagingException;

    public abstract Message[] getMessages(MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Message[] getMessages(String[] uids, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract void appendMessages(Message[] messages) throws MessagingException;

    /**
     * For each message, the callbacks get onMessageUidChange with the new uid of the copy, or
     * onMessageNotFound when the message could not be found.
     */
    public abstract void copyMessages(Message[] msgs, Folder folder,
            MessageUpdateCallbacks callbacks) throws MessagingException;

    /**
     * The value argument decides whether every flag in flags is set or cleared on every message
     * given.
     */
    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException;

    public abstract Message[] expunge() throws MessagingException;

    /**
     * A profile may hold Parts and Intents besides Items, so an implementation has to check the
     * type of each element before acting on it.
     */
    public abstract void fetch(Message[] messages, FetchProfile fp,
            MessageRetrievalListener listener) throws MessagingException;

    public abstract void delete(boolean recurse) throws MessagingException;

    public abstract String getName();

    public abstract Flag[] getPermanentFlags() throws MessagingException;

    public abstract Message createMessage(String uid) throws MessagingException;

    public abstract boolean createProxyAccount(String account, String emailServer, String pwd,
            int port, boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
            boolean enableIgnoreAnti, boolean setOptions) throws MessagingException;

    public abstract boolean updateProxyAccount(String account, String emailServer, String pwd,
            int port, boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
            boolean enableIgnoreAnti, boolean setOptions) throws MessagingException;

    public abstract boolean deleteProxyAccount(String account) throws MessagingException;

    public abstract boolean syncProxyAccount(String account) throws MessagingException;

    public abstract SearchAccountItem[] queryProxyAccounts() throws MessagingException;

    /**
     * This differs from proxyAccountOperation only in taking isExtend where that method takes
     * setOptions.
     */
    public abstract boolean proxyAccountAction(ProxyAccountActionType actionType, String account,
            String emailServer, String pwd, int port, boolean enableLeave, boolean enableSSL,
            boolean enableSync, int days, boolean enableIgnoreAnti, boolean isExtend,
            SearchAccountItem[] accountInfos) throws MessagingException;

    public abstract boolean proxyAccountOperation(ProxyAccountActionType actionType,
            String account, String emailServer, String pwd, int port, boolean enableLeave,
            boolean enableSSL, boolean enableSync, int days, boolean enableIgnoreAnti,
            boolean setOptions, SearchAccountItem[] accountInfos) throws MessagingException;

    /**
     * The result argument carries the paging state described on ContactResult from one call to the
     * next.
     */
    public abstract ArrayList<Contact> getContacts(long lastId, long limit, long limitSize,
            ContactResult result) throws MessagingException;
}
