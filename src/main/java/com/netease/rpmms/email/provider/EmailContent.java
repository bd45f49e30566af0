package com.netease.rpmms.email.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Rows of the email provider (authority {@link #AUTHORITY}). Each nested class is one table:
 * its URIs, its columns, the projection restore() reads and the save/update helpers.
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.netease.rpmms16.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String[] ID_PROJECTION = new String[] { "_id" };
    public static final int ID_PROJECTION_COLUMN = 0;

    private static final String[] COUNT_COLUMNS = new String[] { "count(*)" };

    /** Base URI of the row's table; getUri() appends mId to it. */
    public Uri mBaseUri;
    /** -1 until the row is saved. */
    public long mId = -1;

    /** Reads the row from a cursor made with the class's CONTENT_PROJECTION. */
    public abstract void restore(Cursor cursor);

    /** All columns of the row except _id. */
    public abstract ContentValues toContentValues();

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    public boolean isSaved() {
        return mId != -1;
    }

    /**
     * Inserts the row and keeps the new id in mId.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    /**
     * Writes the given values into this row.
     */
    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    /**
     * Makes a row object of the given class from the cursor's current row.
     */
    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Number of rows under uri that match the selection.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, COUNT_COLUMNS, selection,
                selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private static <T extends EmailContent> T restoreContentWithId(Context context,
            Class<T> klass, Uri contentUri, String[] contentProjection, long id) {
        Uri u = ContentUris.withAppendedId(contentUri, id);
        Cursor c = context.getContentResolver().query(u, contentProjection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return getContent(c, klass);
            }
            return null;
        } finally {
            c.close();
        }
    }

    private static boolean getBoolean(Cursor c, int column) {
        return c.getInt(column) != 0;
    }

    /**
     * A mail account. A main account logs in to the mail server; a sub-account (a proxied POP
     * mailbox) belongs to a main account through mBelongtoAccount.
     */
    public static final class Account extends EmailContent implements Parcelable {
        public static final String TABLE_NAME = "Account";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");

        /** Bits 2-3 of mFlags hold the delete policy; 0 keeps mail on the server. */
        public static final int FLAGS_DELETE_POLICY_MASK = 4 | 8;
        public static final int FLAGS_DELETE_POLICY_SHIFT = 2;

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
        public static final int CONTENT_EMAIL_ADDRESS_COLUMN = 2;
        public static final int CONTENT_SYNC_INTERVAL_COLUMN = 3;
        public static final int CONTENT_FLAGS_COLUMN = 4;
        public static final int CONTENT_IS_DEFAULT_COLUMN = 5;
        public static final int CONTENT_HOST_AUTH_KEY_RECV_COLUMN = 6;
        public static final int CONTENT_HOST_AUTH_KEY_SEND_COLUMN = 7;
        public static final int CONTENT_SENDER_NAME_COLUMN = 8;
        public static final int CONTENT_RINGTONE_URI_COLUMN = 9;
        public static final int CONTENT_NEW_MESSAGE_COUNT_COLUMN = 10;
        public static final int CONTENT_SIGNATURE_ENABLE_COLUMN = 11;
        public static final int CONTENT_SIGNATURE_CONTENT_COLUMN = 12;
        public static final int CONTENT_BELONG_TO_ACCOUNT_COLUMN = 13;
        public static final int CONTENT_IS_MAIN_ACCOUNT_COLUMN = 14;
        public static final int CONTENT_IS_ENABLE_COLUMN = 15;
        public static final int CONTENT_STATUS_COLUMN = 16;
        public static final int CONTENT_BINDED_PHONE_EMAIL_ADDRESS_COLUMN = 17;
        public static final int CONTENT_RECV_NUM_COLUMN = 18;

        /** Index 6 is hostAuthKeyRecv; RemoteImService reads it by position. */
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "displayName", "emailAddress", "syncInterval", "flags", "isDefault",
            "hostAuthKeyRecv", "hostAuthKeySend", "senderName", "ringtoneUri",
            "newMessageCount", "signatureEnable", "signatureContent", "belongToAccount",
            "isMainAccount", "isEnable", "Status", "bindedPhonemailAddress", "recvNum"
        };

        public static final String[] ID_PROJECTION = new String[] { "_id" };

        public String mDisplayName;
        public String mEmailAddress;
        /** Minutes between mail checks; -1 never, -2 push. */
        public int mSyncInterval = -1;
        public int mFlags;
        public boolean mIsDefault;
        public long mHostAuthKeyRecv;
        public long mHostAuthKeySend;
        public String mSenderName;
        public String mRingtoneUri;
        public int mNewMessageCount;
        public boolean mSignatureEnable;
        public String mSignatureContent;
        public long mBelongtoAccount;
        public boolean mIsMainAccount;
        public boolean mIsEnable = true;
        public int mStatus;
        public String mBindedPhoneEmailAddress;
        public int mRecvNum;

        // Not columns: the host auth rows, loaded on demand or set by setStoreUri/setSenderUri.
        public HostAuth mHostAuthRecv;
        public HostAuth mHostAuthSend;

        public Account() {
            mBaseUri = CONTENT_URI;
        }

        public static Account restoreAccountWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Account.class,
                    Account.CONTENT_URI, Account.CONTENT_PROJECTION, id);
        }

        /**
         * The account marked default; without one, the first main account, then the first
         * account. -1 when there is no account.
         */
        public static long getDefaultAccountId(Context context) {
            long id = getOnlyDefaultAccountId(context);
            if (id == -1) {
                id = getFirstAccountId(context, "isMainAccount=1");
            }
            if (id == -1) {
                id = getFirstAccountId(context, null);
            }
            return id;
        }

        /**
         * The account marked default, or -1.
         */
        public static long getOnlyDefaultAccountId(Context context) {
            return getFirstAccountId(context, "isDefault=1");
        }

        private static long getFirstAccountId(Context context, String selection) {
            Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                    Account.ID_PROJECTION, selection, null, "_id");
            if (c == null) {
                return -1;
            }
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
            return -1;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String description) {
            mDisplayName = description;
        }

        public String getEmailAddress() {
            return mEmailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            mEmailAddress = emailAddress;
        }

        public String getSenderName() {
            return mSenderName;
        }

        public void setSenderName(String name) {
            mSenderName = name;
        }

        public void setSyncInterval(int minutes) {
            mSyncInterval = minutes;
        }

        public void setFlags(int newFlags) {
            mFlags = newFlags;
        }

        public void setRingtone(String newUri) {
            mRingtoneUri = newUri;
        }

        public void setDefaultAccount(boolean newDefaultState) {
            mIsDefault = newDefaultState;
        }

        public int getDeletePolicy() {
            return (mFlags & FLAGS_DELETE_POLICY_MASK) >> FLAGS_DELETE_POLICY_SHIFT;
        }

        /**
         * Whether this account is a sub-account whose mail goes through its main account.
         */
        private boolean isSubAccount() {
            return !mIsMainAccount && mBelongtoAccount > 0 && mBelongtoAccount != mId;
        }

        /**
         * The store URI used to reach the server. A sub-account is served through its main
         * account's session, so it gets the main account's URI.
         */
        public String getStoreUri(Context context) {
            if (isSubAccount()) {
                Account main = restoreAccountWithId(context, mBelongtoAccount);
                if (main != null) {
                    return main.getStoreUri(context);
                }
            }
            return getStoreOwnUri(context);
        }

        /**
         * The URI of this account's own receive host auth (its own user, password, host, port).
         */
        public String getStoreOwnUri(Context context) {
            if (mHostAuthRecv == null) {
                mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
            }
            return mHostAuthRecv != null ? mHostAuthRecv.getStoreUri() : null;
        }

        public void setStoreUri(Context context, String storeUri) {
            if (mHostAuthRecv == null) {
                if (mHostAuthKeyRecv > 0) {
                    mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
                }
                if (mHostAuthRecv == null) {
                    mHostAuthRecv = new HostAuth();
                }
            }
            mHostAuthRecv.setStoreUri(storeUri);
        }

        /**
         * The sender URI; a sub-account sends through its main account, like getStoreUri.
         */
        public String getSenderUri(Context context) {
            if (isSubAccount()) {
                Account main = restoreAccountWithId(context, mBelongtoAccount);
                if (main != null) {
                    return main.getSenderUri(context);
                }
            }
            if (mHostAuthSend == null) {
                mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
            }
            return mHostAuthSend != null ? mHostAuthSend.getStoreUri() : null;
        }

        public void setSenderUri(Context context, String senderUri) {
            if (mHostAuthSend == null) {
                if (mHostAuthKeySend > 0) {
                    mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
                }
                if (mHostAuthSend == null) {
                    mHostAuthSend = new HostAuth();
                }
            }
            mHostAuthSend.setStoreUri(senderUri);
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mDisplayName = c.getString(CONTENT_DISPLAY_NAME_COLUMN);
            mEmailAddress = c.getString(CONTENT_EMAIL_ADDRESS_COLUMN);
            mSyncInterval = c.getInt(CONTENT_SYNC_INTERVAL_COLUMN);
            mFlags = c.getInt(CONTENT_FLAGS_COLUMN);
            mIsDefault = getBoolean(c, CONTENT_IS_DEFAULT_COLUMN);
            mHostAuthKeyRecv = c.getLong(CONTENT_HOST_AUTH_KEY_RECV_COLUMN);
            mHostAuthKeySend = c.getLong(CONTENT_HOST_AUTH_KEY_SEND_COLUMN);
            mSenderName = c.getString(CONTENT_SENDER_NAME_COLUMN);
            mRingtoneUri = c.getString(CONTENT_RINGTONE_URI_COLUMN);
            mNewMessageCount = c.getInt(CONTENT_NEW_MESSAGE_COUNT_COLUMN);
            mSignatureEnable = getBoolean(c, CONTENT_SIGNATURE_ENABLE_COLUMN);
            mSignatureContent = c.getString(CONTENT_SIGNATURE_CONTENT_COLUMN);
            mBelongtoAccount = c.getLong(CONTENT_BELONG_TO_ACCOUNT_COLUMN);
            mIsMainAccount = getBoolean(c, CONTENT_IS_MAIN_ACCOUNT_COLUMN);
            mIsEnable = getBoolean(c, CONTENT_IS_ENABLE_COLUMN);
            mStatus = c.getInt(CONTENT_STATUS_COLUMN);
            mBindedPhoneEmailAddress = c.getString(CONTENT_BINDED_PHONE_EMAIL_ADDRESS_COLUMN);
            mRecvNum = c.getInt(CONTENT_RECV_NUM_COLUMN);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("displayName", mDisplayName);
            values.put("emailAddress", mEmailAddress);
            values.put("syncInterval", mSyncInterval);
            values.put("flags", mFlags);
            values.put("isDefault", mIsDefault);
            values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
            values.put("hostAuthKeySend", mHostAuthKeySend);
            values.put("senderName", mSenderName);
            values.put("ringtoneUri", mRingtoneUri);
            values.put("newMessageCount", mNewMessageCount);
            values.put("signatureEnable", mSignatureEnable);
            values.put("signatureContent", mSignatureContent);
            values.put("belongToAccount", mBelongtoAccount);
            values.put("isMainAccount", mIsMainAccount);
            values.put("isEnable", mIsEnable);
            values.put("Status", mStatus);
            values.put("bindedPhonemailAddress", mBindedPhoneEmailAddress);
            values.put("recvNum", mRecvNum);
            return values;
        }

        /**
         * Saves the host auths first (their ids go into the account row), then the account.
         * Marking the account default clears the flag on every other account.
         */
        @Override
        public Uri save(Context context) {
            if (isSaved()) {
                throw new UnsupportedOperationException();
            }
            if (mHostAuthRecv != null) {
                saveOrUpdateHostAuth(context, mHostAuthRecv);
                mHostAuthKeyRecv = mHostAuthRecv.mId;
            }
            if (mHostAuthSend != null) {
                saveOrUpdateHostAuth(context, mHostAuthSend);
                mHostAuthKeySend = mHostAuthSend.mId;
            }
            Uri res = super.save(context);
            ContentValues cv = new ContentValues();
            cv.put("accountKey", mId);
            if (mHostAuthRecv != null) {
                mHostAuthRecv.mAccountKey = mId;
                mHostAuthRecv.update(context, cv);
            }
            if (mHostAuthSend != null) {
                mHostAuthSend.mAccountKey = mId;
                mHostAuthSend.update(context, cv);
            }
            if (mIsDefault) {
                clearOtherDefaults(context);
            }
            return res;
        }

        @Override
        public int update(Context context, ContentValues cv) {
            int rows = super.update(context, cv);
            if (cv.containsKey("isDefault") && Boolean.TRUE.equals(cv.getAsBoolean("isDefault"))) {
                clearOtherDefaults(context);
            }
            return rows;
        }

        private void clearOtherDefaults(Context context) {
            ContentValues cv = new ContentValues();
            cv.put("isDefault", 0);
            context.getContentResolver().update(CONTENT_URI, cv, "_id<>?",
                    new String[] { Long.toString(mId) });
        }

        private static void saveOrUpdateHostAuth(Context context, HostAuth auth) {
            if (auth.isSaved()) {
                auth.update(context, auth.toContentValues());
            } else {
                auth.save(context);
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mId);
            dest.writeString(mDisplayName);
            dest.writeString(mEmailAddress);
            dest.writeInt(mSyncInterval);
            dest.writeInt(mFlags);
            dest.writeInt(mIsDefault ? 1 : 0);
            dest.writeLong(mHostAuthKeyRecv);
            dest.writeLong(mHostAuthKeySend);
            dest.writeString(mSenderName);
            dest.writeString(mRingtoneUri);
            dest.writeInt(mNewMessageCount);
            dest.writeInt(mSignatureEnable ? 1 : 0);
            dest.writeString(mSignatureContent);
            dest.writeLong(mBelongtoAccount);
            dest.writeInt(mIsMainAccount ? 1 : 0);
            dest.writeInt(mIsEnable ? 1 : 0);
            dest.writeInt(mStatus);
            dest.writeString(mBindedPhoneEmailAddress);
            dest.writeInt(mRecvNum);
            writeHostAuth(dest, mHostAuthRecv);
            writeHostAuth(dest, mHostAuthSend);
        }

        private static void writeHostAuth(Parcel dest, HostAuth auth) {
            if (auth == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                auth.writeToParcel(dest);
            }
        }

        private static HostAuth readHostAuth(Parcel in) {
            if (in.readInt() == 0) {
                return null;
            }
            return new HostAuth(in);
        }

        public Account(Parcel in) {
            mBaseUri = CONTENT_URI;
            mId = in.readLong();
            mDisplayName = in.readString();
            mEmailAddress = in.readString();
            mSyncInterval = in.readInt();
            mFlags = in.readInt();
            mIsDefault = in.readInt() == 1;
            mHostAuthKeyRecv = in.readLong();
            mHostAuthKeySend = in.readLong();
            mSenderName = in.readString();
            mRingtoneUri = in.readString();
            mNewMessageCount = in.readInt();
            mSignatureEnable = in.readInt() == 1;
            mSignatureContent = in.readString();
            mBelongtoAccount = in.readLong();
            mIsMainAccount = in.readInt() == 1;
            mIsEnable = in.readInt() == 1;
            mStatus = in.readInt();
            mBindedPhoneEmailAddress = in.readString();
            mRecvNum = in.readInt();
            mHostAuthRecv = readHostAuth(in);
            mHostAuthSend = readHostAuth(in);
        }

        public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
            public Account createFromParcel(Parcel in) {
                return new Account(in);
            }

            public Account[] newArray(int size) {
                return new Account[size];
            }
        };
    }

    /**
     * Server, login and password of one side (receive or send) of an account, kept as the parts
     * of a URI such as nmmp://user:password@163.com or nmmp+proxypop://user:pw@pop.host:110.
     */
    public static final class HostAuth extends EmailContent {
        public static final String TABLE_NAME = "HostAuth";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");

        /** Scheme suffixes after '+', kept as flags so mProtocol stays the bare protocol. */
        public static final int FLAG_SSL = 1;
        public static final int FLAG_TLS = 2;
        public static final int FLAG_TRUST_ALL_CERTIFICATES = 4;
        public static final int FLAG_PROXYPOP = 8;

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_PROTOCOL_COLUMN = 1;
        public static final int CONTENT_ADDRESS_COLUMN = 2;
        public static final int CONTENT_PORT_COLUMN = 3;
        public static final int CONTENT_FLAGS_COLUMN = 4;
        public static final int CONTENT_LOGIN_COLUMN = 5;
        public static final int CONTENT_PASSWORD_COLUMN = 6;
        public static final int CONTENT_DOMAIN_COLUMN = 7;
        public static final int CONTENT_ACCOUNT_KEY_COLUMN = 8;
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "protocol", "address", "port", "flags", "login", "password", "domain",
            "accountKey"
        };

        public String mProtocol;
        public String mAddress;
        public int mPort = -1;
        public int mFlags;
        public String mLogin;
        public String mPassword;
        public String mDomain;
        public long mAccountKey;

        public HostAuth() {
            mBaseUri = CONTENT_URI;
        }

        HostAuth(Parcel in) {
            mBaseUri = CONTENT_URI;
            mId = in.readLong();
            mProtocol = in.readString();
            mAddress = in.readString();
            mPort = in.readInt();
            mFlags = in.readInt();
            mLogin = in.readString();
            mPassword = in.readString();
            mDomain = in.readString();
            mAccountKey = in.readLong();
        }

        void writeToParcel(Parcel dest) {
            dest.writeLong(mId);
            dest.writeString(mProtocol);
            dest.writeString(mAddress);
            dest.writeInt(mPort);
            dest.writeInt(mFlags);
            dest.writeString(mLogin);
            dest.writeString(mPassword);
            dest.writeString(mDomain);
            dest.writeLong(mAccountKey);
        }

        public static HostAuth restoreHostAuthWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, HostAuth.class,
                    HostAuth.CONTENT_URI, HostAuth.CONTENT_PROJECTION, id);
        }

        public String getHostAdress() {
            return mAddress;
        }

        public int getPort() {
            return mPort;
        }

        public String getPassword() {
            return mPassword;
        }

        /**
         * Rebuilds the URI from the stored parts; null when there is no protocol.
         */
        public String getStoreUri() {
            if (mProtocol == null) {
                return null;
            }
            String scheme = mProtocol;
            if ((mFlags & FLAG_PROXYPOP) != 0) {
                scheme += "+proxypop";
            }
            if ((mFlags & FLAG_SSL) != 0) {
                scheme += "+ssl";
            } else if ((mFlags & FLAG_TLS) != 0) {
                scheme += "+tls";
            }
            if ((mFlags & FLAG_TRUST_ALL_CERTIFICATES) != 0) {
                scheme += "+trustallcerts";
            }
            String userInfo = null;
            if (mLogin != null) {
                userInfo = mLogin + ":" + (mPassword != null ? mPassword : "");
            }
            try {
                return new URI(scheme, userInfo, mAddress, mPort, null, null, null).toString();
            } catch (URISyntaxException e) {
                return null;
            }
        }

        /**
         * Splits a store or sender URI into protocol, flags, login, password, address and port.
         * A null or unparsable URI clears the fields.
         */
        public void setStoreUri(String uriString) {
            mProtocol = null;
            mAddress = null;
            mPort = -1;
            mFlags = 0;
            mLogin = null;
            mPassword = null;
            if (uriString == null) {
                return;
            }
            try {
                URI uri = new URI(uriString);
                String[] schemeParts = uri.getScheme().split("\\+");
                mProtocol = schemeParts[0];
                for (int i = 1; i < schemeParts.length; i++) {
                    String part = schemeParts[i];
                    if ("ssl".equals(part)) {
                        mFlags |= FLAG_SSL;
                    } else if ("tls".equals(part)) {
                        mFlags |= FLAG_TLS;
                    } else if ("trustallcerts".equals(part)) {
                        mFlags |= FLAG_TRUST_ALL_CERTIFICATES;
                    } else if ("proxypop".equals(part)) {
                        mFlags |= FLAG_PROXYPOP;
                    }
                }
                mAddress = uri.getHost();
                mPort = uri.getPort();
                String userInfo = uri.getUserInfo();
                if (userInfo != null) {
                    String[] userInfoParts = userInfo.split(":", 2);
                    mLogin = userInfoParts[0];
                    if (userInfoParts.length > 1) {
                        mPassword = userInfoParts[1];
                    }
                }
            } catch (URISyntaxException e) {
                mProtocol = null;
            }
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mProtocol = c.getString(CONTENT_PROTOCOL_COLUMN);
            mAddress = c.getString(CONTENT_ADDRESS_COLUMN);
            mPort = c.getInt(CONTENT_PORT_COLUMN);
            mFlags = c.getInt(CONTENT_FLAGS_COLUMN);
            mLogin = c.getString(CONTENT_LOGIN_COLUMN);
            mPassword = c.getString(CONTENT_PASSWORD_COLUMN);
            mDomain = c.getString(CONTENT_DOMAIN_COLUMN);
            mAccountKey = c.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("protocol", mProtocol);
            values.put("address", mAddress);
            values.put("port", mPort);
            values.put("flags", mFlags);
            values.put("login", mLogin);
            values.put("password", mPassword);
            values.put("domain", mDomain);
            values.put("accountKey", mAccountKey);
            return values;
        }
    }

    /**
     * A folder of an account. Types: 0 unread (virtual), 1 inbox, 2 other, 4 drafts, 5 outbox,
     * 6 sent, 7 trash, 8 junk, 9 favorite. unreadCount is kept by the provider.
     */
    public static final class Mailbox extends EmailContent {
        public static final String TABLE_NAME = "Mailbox";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
        /** update(ADD_TO_FIELD_URI/id, {field: column, add: n}) adds n to the column. */
        public static final Uri ADD_TO_FIELD_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/mailboxIdAddToField");

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
        public static final int CONTENT_ACCOUNT_KEY_COLUMN = 2;
        public static final int CONTENT_MAIN_ACCOUNT_KEY_COLUMN = 3;
        public static final int CONTENT_TYPE_COLUMN = 4;
        public static final int CONTENT_FLAG_VISIBLE_COLUMN = 5;
        public static final int CONTENT_SYNC_INTERVAL_COLUMN = 6;
        public static final int CONTENT_VISIBLE_LIMIT_COLUMN = 7;
        public static final int CONTENT_UNREAD_COUNT_COLUMN = 8;
        public static final int CONTENT_FLAGS_COLUMN = 9;
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "displayName", "accountKey", "mainAccountKey", "type", "flagVisible",
            "syncInterval", "visibleLimit", "unreadCount", "flags"
        };

        public static final String[] ID_PROJECTION = new String[] { "_id" };

        public String mDisplayName;
        public long mAccountKey;
        public long mMainAccountKey;
        public int mType;
        public boolean mFlagVisible = true;
        public int mSyncInterval;
        public int mVisibleLimit;
        public int mUnreadCount;
        public int mFlags;
        /** Not a column: 1 when the sync comes from a mail check, 0 for a user sync. */
        public int mSyncMailboxType;

        public Mailbox() {
            mBaseUri = CONTENT_URI;
        }

        public static Mailbox restoreMailboxWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Mailbox.class,
                    Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, id);
        }

        /**
         * Id of the account's mailbox of the given type, or -1.
         */
        public static long findMailboxOfType(Context context, long accountId, int type) {
            Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI,
                    ID_PROJECTION, "accountKey=? AND type=?",
                    new String[] { Long.toString(accountId), Integer.toString(type) }, "_id");
            if (c == null) {
                return -1;
            }
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
            return -1;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mDisplayName = c.getString(CONTENT_DISPLAY_NAME_COLUMN);
            mAccountKey = c.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
            mMainAccountKey = c.getLong(CONTENT_MAIN_ACCOUNT_KEY_COLUMN);
            mType = c.getInt(CONTENT_TYPE_COLUMN);
            mFlagVisible = getBoolean(c, CONTENT_FLAG_VISIBLE_COLUMN);
            mSyncInterval = c.getInt(CONTENT_SYNC_INTERVAL_COLUMN);
            mVisibleLimit = c.getInt(CONTENT_VISIBLE_LIMIT_COLUMN);
            mUnreadCount = c.getInt(CONTENT_UNREAD_COUNT_COLUMN);
            mFlags = c.getInt(CONTENT_FLAGS_COLUMN);
        }

        /** unreadCount is left out: the provider keeps it. */
        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("displayName", mDisplayName);
            values.put("accountKey", mAccountKey);
            values.put("mainAccountKey", mMainAccountKey);
            values.put("type", mType);
            values.put("flagVisible", mFlagVisible);
            values.put("syncInterval", mSyncInterval);
            values.put("visibleLimit", mVisibleLimit);
            values.put("flags", mFlags);
            return values;
        }
    }

    /**
     * A mail. Updates and deletes through CONTENT_URI are recorded for the pending-sync passes
     * (UPDATED_CONTENT_URI keeps the row as it was before its first change, DELETED_CONTENT_URI
     * the deleted row); SYNCED_CONTENT_URI changes rows without a record.
     */
    public static final class Message extends EmailContent {
        public static final String TABLE_NAME = "Message";
        public static final String UPDATED_TABLE_NAME = "Message_Updates";
        public static final String DELETED_TABLE_NAME = "Message_Deletes";

        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        public static final Uri SYNCED_CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        public static final Uri UPDATED_CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/updatedMessage");
        public static final Uri DELETED_CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");
        /** Queries grouped by sessionSubject, displayName and TIMESESSION (a projection alias). */
        public static final Uri SUBJECTGROUP_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/messageGroupSubject");
        public static final Uri DISPLAYNAMEGROUP_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/messageGroupDisplayName");
        public static final Uri TIMEGROUP_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/messageGroupTime");

        /** Bit 0 of mAttrib: the body is HTML only. */
        public static final int ATTRIB_HTML_BODY = 1;

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
        public static final int CONTENT_TIMESTAMP_COLUMN = 2;
        public static final int CONTENT_SUBJECT_COLUMN = 3;
        public static final int CONTENT_FLAG_READ_COLUMN = 4;
        public static final int CONTENT_FLAG_LOADED_COLUMN = 5;
        public static final int CONTENT_FLAG_FAVORITE_COLUMN = 6;
        public static final int CONTENT_FLAG_ATTACHMENT_COLUMN = 7;
        public static final int CONTENT_FLAGS_COLUMN = 8;
        public static final int CONTENT_FLAG_BIG_BODY_COLUMN = 9;
        public static final int CONTENT_CLIENT_ID_COLUMN = 10;
        public static final int CONTENT_MESSAGE_ID_COLUMN = 11;
        public static final int CONTENT_MAILBOX_KEY_COLUMN = 12;
        public static final int CONTENT_MAILBOX_KEY_ORIGINAL_COLUMN = 13;
        public static final int CONTENT_ACCOUNT_KEY_COLUMN = 14;
        public static final int CONTENT_MAIN_ACCOUNT_KEY_COLUMN = 15;
        public static final int CONTENT_FROM_LIST_COLUMN = 16;
        public static final int CONTENT_TO_LIST_COLUMN = 17;
        public static final int CONTENT_CC_LIST_COLUMN = 18;
        public static final int CONTENT_BCC_LIST_COLUMN = 19;
        public static final int CONTENT_REPLY_TO_COLUMN = 20;
        public static final int CONTENT_SERVER_ID_COLUMN = 21;
        public static final int CONTENT_SERVER_TIMESTAMP_COLUMN = 22;
        public static final int CONTENT_BODY_SIZE_COLUMN = 23;
        public static final int CONTENT_BODY_URI_COLUMN = 24;
        public static final int CONTENT_HTML_BODY_SIZE_COLUMN = 25;
        public static final int CONTENT_HTML_BODY_URI_COLUMN = 26;
        public static final int CONTENT_ATTRIB_COLUMN = 27;
        public static final int CONTENT_QUOTE_MAIL_SERVER_ID_COLUMN = 28;
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "displayName", "timeStamp", "subject", "flagRead", "flagLoaded",
            "flagFavorite", "flagAttachment", "flags", "flagBigBody", "clientId", "messageId",
            "mailboxKey", "mailboxKeyOriginal", "accountKey", "mainAccountKey", "fromList",
            "toList", "ccList", "bccList", "replyToList", "syncServerId", "syncServerTimeStamp",
            "bodySize", "bodyUri", "htmlBodySize", "htmlBodyUri", "attrib", "quoteMailServerId"
        };

        public static final String[] ID_PROJECTION = new String[] { "_id" };
        public static final String[] ID_COLUMN_PROJECTION = new String[] { "_id" };

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead = false;
        /** 0 envelope only, 1 complete, 2 partial, 3 deletion placeholder. */
        public int mFlagLoaded = 0;
        public boolean mFlagFavorite = false;
        public boolean mFlagAttachment = false;
        /** Bit 0 quote-resend, bit 1 reply-quote. */
        public int mFlags = 0;
        public int mFlagBigBody = 0;
        public String mClientId;
        public String mMessageId;
        public long mMailboxKey;
        public long mMailboxKeyOriginal = -1;
        public long mAccountKey;
        public long mMainAccoutKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mServerId;
        public long mServerTimeStamp;
        public long mBodySize = -1;
        public String mBodyUri;
        public long mHtmlBodySize = -1;
        public String mHtmlBodyUri;
        public int mAttrib;
        public String mQuoteMailServerId;

        // Not columns: body text written to the Body table by save().
        public String mText;
        public String mHtml;

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        public static Message restoreMessageWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Message.class,
                    Message.CONTENT_URI, Message.CONTENT_PROJECTION, id);
        }

        public boolean isOnlyHtmlBody() {
            return (mAttrib & ATTRIB_HTML_BODY) != 0;
        }

        /**
         * The subject without leading reply and forward markers; messages of one conversation
         * share it. Never null.
         */
        public static String getSessionSubject(String subject) {
            if (subject == null) {
                return "";
            }
            String s = subject.trim();
            boolean stripped = true;
            while (stripped) {
                stripped = false;
                String lower = s.toLowerCase();
                String[] prefixes = new String[] {
                    "re:", "re：", "fw:", "fw：", "fwd:", "fwd：", "回复:", "回复：", "答复:",
                    "答复：", "转发:", "转发：", "aw:", "wg:"
                };
                for (String prefix : prefixes) {
                    if (lower.startsWith(prefix)) {
                        s = s.substring(prefix.length()).trim();
                        stripped = true;
                        break;
                    }
                }
            }
            return s;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mDisplayName = c.getString(CONTENT_DISPLAY_NAME_COLUMN);
            mTimeStamp = c.getLong(CONTENT_TIMESTAMP_COLUMN);
            mSubject = c.getString(CONTENT_SUBJECT_COLUMN);
            mFlagRead = getBoolean(c, CONTENT_FLAG_READ_COLUMN);
            mFlagLoaded = c.getInt(CONTENT_FLAG_LOADED_COLUMN);
            mFlagFavorite = getBoolean(c, CONTENT_FLAG_FAVORITE_COLUMN);
            mFlagAttachment = getBoolean(c, CONTENT_FLAG_ATTACHMENT_COLUMN);
            mFlags = c.getInt(CONTENT_FLAGS_COLUMN);
            mFlagBigBody = c.getInt(CONTENT_FLAG_BIG_BODY_COLUMN);
            mClientId = c.getString(CONTENT_CLIENT_ID_COLUMN);
            mMessageId = c.getString(CONTENT_MESSAGE_ID_COLUMN);
            mMailboxKey = c.getLong(CONTENT_MAILBOX_KEY_COLUMN);
            mMailboxKeyOriginal = c.getLong(CONTENT_MAILBOX_KEY_ORIGINAL_COLUMN);
            mAccountKey = c.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
            mMainAccoutKey = c.getLong(CONTENT_MAIN_ACCOUNT_KEY_COLUMN);
            mFrom = c.getString(CONTENT_FROM_LIST_COLUMN);
            mTo = c.getString(CONTENT_TO_LIST_COLUMN);
            mCc = c.getString(CONTENT_CC_LIST_COLUMN);
            mBcc = c.getString(CONTENT_BCC_LIST_COLUMN);
            mReplyTo = c.getString(CONTENT_REPLY_TO_COLUMN);
            mServerId = c.getString(CONTENT_SERVER_ID_COLUMN);
            mServerTimeStamp = c.getLong(CONTENT_SERVER_TIMESTAMP_COLUMN);
            mBodySize = c.getLong(CONTENT_BODY_SIZE_COLUMN);
            mBodyUri = c.getString(CONTENT_BODY_URI_COLUMN);
            mHtmlBodySize = c.getLong(CONTENT_HTML_BODY_SIZE_COLUMN);
            mHtmlBodyUri = c.getString(CONTENT_HTML_BODY_URI_COLUMN);
            mAttrib = c.getInt(CONTENT_ATTRIB_COLUMN);
            mQuoteMailServerId = c.getString(CONTENT_QUOTE_MAIL_SERVER_ID_COLUMN);
        }

        /**
         * displayName and sessionSubject are never null, so the grouped lists can select a group
         * again by its key.
         */
        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("displayName", mDisplayName != null ? mDisplayName : "");
            values.put("timeStamp", mTimeStamp);
            values.put("subject", mSubject);
            values.put("sessionSubject", getSessionSubject(mSubject));
            values.put("flagRead", mFlagRead);
            values.put("flagLoaded", mFlagLoaded);
            values.put("flagFavorite", mFlagFavorite);
            values.put("flagAttachment", mFlagAttachment);
            values.put("flags", mFlags);
            values.put("flagBigBody", mFlagBigBody);
            values.put("clientId", mClientId);
            values.put("messageId", mMessageId);
            values.put("mailboxKey", mMailboxKey);
            values.put("mailboxKeyOriginal", mMailboxKeyOriginal);
            values.put("accountKey", mAccountKey);
            values.put("mainAccountKey", mMainAccoutKey);
            values.put("fromList", mFrom);
            values.put("toList", mTo);
            values.put("ccList", mCc);
            values.put("bccList", mBcc);
            values.put("replyToList", mReplyTo);
            values.put("syncServerId", mServerId);
            values.put("syncServerTimeStamp", mServerTimeStamp);
            values.put("bodySize", mBodySize);
            values.put("bodyUri", mBodyUri);
            values.put("htmlBodySize", mHtmlBodySize);
            values.put("htmlBodyUri", mHtmlBodyUri);
            values.put("attrib", mAttrib);
            values.put("quoteMailServerId", mQuoteMailServerId);
            return values;
        }

        /**
         * Inserts the message, and its Body row when mText or mHtml is set.
         */
        @Override
        public Uri save(Context context) {
            Uri res = super.save(context);
            if (mText != null || mHtml != null) {
                Body body = new Body();
                body.mMessageKey = mId;
                body.mTextContent = mText;
                body.mHtmlContent = mHtml;
                body.save(context);
            }
            return res;
        }
    }

    /**
     * An attachment of a message: its server location and, once downloaded, the local file.
     */
    public static final class Attachment extends EmailContent {
        public static final String TABLE_NAME = "Attachment";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        /** MESSAGE_ID_URI/<messageId> lists the attachments of a message. */
        public static final Uri MESSAGE_ID_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/attachment/message");

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_FILENAME_COLUMN = 1;
        public static final int CONTENT_MIME_TYPE_COLUMN = 2;
        public static final int CONTENT_SIZE_COLUMN = 3;
        public static final int CONTENT_CONTENT_ID_COLUMN = 4;
        public static final int CONTENT_CONTENT_URI_COLUMN = 5;
        public static final int CONTENT_MESSAGE_ID_COLUMN = 6;
        public static final int CONTENT_LOCATION_COLUMN = 7;
        public static final int CONTENT_ENCODING_COLUMN = 8;
        public static final int CONTENT_PREVIEW_COLUMN = 9;
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "fileName", "mimeType", "size", "contentId", "contentUri", "messageKey",
            "location", "encoding", "preview"
        };

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        /** The local file, when downloaded or attached on this device. */
        public String mContentUri;
        public long mMessageKey;
        /** The file's URI on the server. */
        public String mLocation;
        public String mEncoding;
        public String mPreview;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        public static Attachment restoreAttachmentWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Attachment.class,
                    Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION, id);
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mFileName = c.getString(CONTENT_FILENAME_COLUMN);
            mMimeType = c.getString(CONTENT_MIME_TYPE_COLUMN);
            mSize = c.getLong(CONTENT_SIZE_COLUMN);
            mContentId = c.getString(CONTENT_CONTENT_ID_COLUMN);
            mContentUri = c.getString(CONTENT_CONTENT_URI_COLUMN);
            mMessageKey = c.getLong(CONTENT_MESSAGE_ID_COLUMN);
            mLocation = c.getString(CONTENT_LOCATION_COLUMN);
            mEncoding = c.getString(CONTENT_ENCODING_COLUMN);
            mPreview = c.getString(CONTENT_PREVIEW_COLUMN);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("fileName", mFileName);
            values.put("mimeType", mMimeType);
            values.put("size", mSize);
            values.put("contentId", mContentId);
            values.put("contentUri", mContentUri);
            values.put("messageKey", mMessageKey);
            values.put("location", mLocation);
            values.put("encoding", mEncoding);
            values.put("preview", mPreview);
            return values;
        }
    }

    /**
     * Text and HTML body of a message, one row per message (messageKey).
     */
    public static final class Body extends EmailContent {
        public static final String TABLE_NAME = "Body";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");

        public static final int CONTENT_ID_COLUMN = 0;
        public static final int CONTENT_MESSAGE_KEY_COLUMN = 1;
        public static final int CONTENT_TEXT_CONTENT_COLUMN = 2;
        public static final int CONTENT_HTML_CONTENT_COLUMN = 3;
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "messageKey", "textContent", "htmlContent"
        };

        public long mMessageKey;
        public String mTextContent;
        public String mHtmlContent;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            Cursor c = context.getContentResolver().query(Body.CONTENT_URI,
                    Body.CONTENT_PROJECTION, "messageKey=?",
                    new String[] { Long.toString(messageId) }, null);
            if (c == null) {
                return null;
            }
            try {
                if (c.moveToFirst()) {
                    return getContent(c, Body.class);
                }
                return null;
            } finally {
                c.close();
            }
        }

        public static String restoreBodyTextWithMessageId(Context context, long messageId) {
            Body body = restoreBodyWithMessageId(context, messageId);
            return body != null ? body.mTextContent : null;
        }

        public static String restoreBodyHtmlWithMessageId(Context context, long messageId) {
            Body body = restoreBodyWithMessageId(context, messageId);
            return body != null ? body.mHtmlContent : null;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(CONTENT_ID_COLUMN);
            mMessageKey = c.getLong(CONTENT_MESSAGE_KEY_COLUMN);
            mTextContent = c.getString(CONTENT_TEXT_CONTENT_COLUMN);
            mHtmlContent = c.getString(CONTENT_HTML_CONTENT_COLUMN);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("messageKey", mMessageKey);
            values.put("textContent", mTextContent);
            values.put("htmlContent", mHtmlContent);
            return values;
        }
    }
}
