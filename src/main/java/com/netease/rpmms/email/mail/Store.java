package com.netease.rpmms.email.mail;

import android.content.Context;

import com.netease.rpmms.email.mail.store.NMMPStore;

import java.util.HashMap;

/**
 * A remote mail store. One instance is kept per store URI until removeInstance. The URI scheme
 * picks the store class: every "nmmp" scheme ("nmmp", "nmmp+proxypop", "nmmp+ssl", ...) is
 * served by NMMPStore.
 */
public abstract class Store {
    private static final String NMMP_SCHEME = "nmmp";

    /**
     * How many messages a mailbox shows when it has no limit of its own.
     */
    private static final int NMMP_VISIBLE_LIMIT_DEFAULT = 25;

    private static HashMap<String, Store> sStores = new HashMap<String, Store>();

    /**
     * Lets a store keep data of its own between sessions.
     */
    public interface PersistentDataCallbacks {
    }

    /**
     * Facts about the store that serves a URI.
     */
    public static class StoreInfo {
        public String mScheme;
        public int mVisibleLimitDefault;

        /**
         * The info for the store that serves the URI, or null when no store does.
         */
        public static StoreInfo getStoreInfo(String uri, Context context) {
            if (!isNmmpUri(uri)) {
                return null;
            }
            StoreInfo info = new StoreInfo();
            info.mScheme = NMMP_SCHEME;
            info.mVisibleLimitDefault = NMMP_VISIBLE_LIMIT_DEFAULT;
            return info;
        }
    }

    public static synchronized Store getInstance(String uri, Context context,
            PersistentDataCallbacks callbacks) throws MessagingException {
        Store store = sStores.get(uri);
        if (store == null) {
            if (isNmmpUri(uri)) {
                store = NMMPStore.newInstance(uri, context, callbacks);
            }
            if (store == null) {
                throw new MessagingException("Unable to locate an applicable Store for " + uri);
            }
            sStores.put(uri, store);
        }
        return store;
    }

    public static synchronized void removeInstance(String storeUri) {
        sStores.remove(storeUri);
    }

    static boolean isNmmpUri(String uri) {
        return uri != null && uri.toLowerCase().startsWith(NMMP_SCHEME);
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    public abstract Folder[] getPersonalNamespaces() throws MessagingException;

    public abstract void checkSettings() throws MessagingException;

    /**
     * A store that syncs messages its own way returns its synchronizer; null means the generic
     * sync of MessagingController is used.
     */
    public StoreSynchronizer getMessageSynchronizer() {
        return null;
    }

    /**
     * Whether a sent message is kept locally in the Sent folder.
     */
    public boolean requireCopyMessageToSentFolder() {
        return true;
    }

    /**
     * Removes whatever the store keeps for the account. The remote stores keep nothing.
     */
    public void delete() throws MessagingException {
    }
}
