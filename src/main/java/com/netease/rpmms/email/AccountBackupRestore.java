/*
 * Saves every email account as a JSON array in a private preferences file and, when the provider
 * has lost all its accounts, rebuilds them from it. backupAccounts serialises each row through
 * toJson; restoreAccountsIfNeeded turns each object back into an account with fromJson, saves it,
 * and then relinks sub-accounts in a second pass because ids change on save. The other two methods
 * repair the default-account flag and the default account's mailboxes. The backup and restore
 * methods share the class lock, so a backup cannot interleave with a restore.
 */
package com.netease.rpmms.email;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps a copy of the accounts outside the provider (in private preferences), so that accounts
 * lost with the provider database can be put back.
 */
public class AccountBackupRestore {
    private static final String TAG = "AccountBackupRestore";
    private static final String PREFS_NAME = "AccountBackup";
    private static final String KEY_ACCOUNTS = "accounts";

    /**
     * Writes all accounts, with their own receive and send URIs, to the backup. An empty
     * provider leaves the backup as it is, so it can still be restored.
     */
    public static synchronized void backupAccounts(Context context) {
        JSONArray array = new JSONArray();
        // Rows come in id order, so the backup array lists accounts by ascending original id.
        Cursor c = context.getContentResolver().query(EmailContent.Account.CONTENT_URI,
                EmailContent.Account.CONTENT_PROJECTION, null, null, "_id");
        // No cursor means nothing is written and the earlier backup stays.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                EmailContent.Account account =
                    EmailContent.getContent(c, EmailContent.Account.class);
                array.put(toJson(context, account));
            }
        } catch (JSONException e) {
            // A JSONException on any account abandons the whole backup, and the previous one is
            // left in place instead of a partial array.
            RpmmsLog.e(TAG, "backupAccounts " + e.toString(), 4369);
            return;
        } finally {
            c.close();
        }
        if (array.length() == 0) {
            return;
        }
        // commit writes synchronously, so the backup is stored when this returns.
        getPrefs(context).edit().putString(KEY_ACCOUNTS, array.toString()).commit();
    }

    /**
     * When the provider has no account but the backup has some, recreates them (ids change;
     * sub-accounts are joined to the new ids of their main accounts) and returns true.
     */
    public static synchronized boolean restoreAccountsIfNeeded(Context context) {
        // Any account in the provider means nothing was lost, and the backup is not read.
        if (EmailContent.count(context, EmailContent.Account.CONTENT_URI, null, null) > 0) {
            return false;
        }
        String saved = getPrefs(context).getString(KEY_ACCOUNTS, null);
        if (saved == null) {
            return false;
        }
        try {
            // A malformed saved string throws JSONException here and ends in the catch below with
            // false.
            JSONArray array = new JSONArray(saved);
            if (array.length() == 0) {
                return false;
            }
            // newIds maps old id to new id; oldBelongTo maps each new id to the old id of the
            // account it belonged to, or 0 when that key is missing.
            HashMap<Long, Long> newIds = new HashMap<Long, Long>();
            HashMap<Long, Long> oldBelongTo = new HashMap<Long, Long>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // fromJson sets neither the id nor belongToAccount, so save inserts a new row and
                // the owner link is fixed afterwards.
                EmailContent.Account account = fromJson(context, o);
                // getLong throws when "id" is missing, which ends the restore through the catch.
                long oldId = o.getLong("id");
                account.save(context);
                // account.mId is read after save as the new row id that the maps rely on.
                newIds.put(oldId, account.mId);
                oldBelongTo.put(account.mId, o.optLong("belongToAccount", 0));
            }
            // Runs only after every account has its new id. Example: main 5 and sub 7
            // (belongToAccount 5) restored as rows 12 and 13 give newIds {5→12, 7→13}, so row 13
            // gets belongToAccount 12.
            for (Long newId : oldBelongTo.keySet()) {
                Long belong = newIds.get(oldBelongTo.get(newId));
                ContentValues cv = new ContentValues();
                // An old owner id not found among the restored accounts, including 0, is written
                // as 0.
                cv.put("belongToAccount", belong != null ? belong : 0);
                context.getContentResolver().update(ContentUris.withAppendedId(
                        EmailContent.Account.CONTENT_URI, newId), cv, null, null);
            }
            RpmmsLog.i(TAG, "restored " + array.length() + " accounts", 4369);
            return true;
        } catch (JSONException e) {
            RpmmsLog.e(TAG, "restoreAccountsIfNeeded " + e.toString(), 4369);
            return false;
        }
    }

    /**
     * Makes sure the default account and the accounts belonging to it have their standard
     * mailboxes (inbox, outbox, drafts, sent, trash, unread, favorite).
     */
    public static void checkDefaultAccountMailboxId(Context context) {
        // -1 means there is no default account at all.
        long defaultId = EmailContent.Account.getDefaultAccountId(context);
        if (defaultId == -1) {
            return;
        }
        Controller controller = Controller.getInstance(context.getApplicationContext());
        // The default account is passed as both the account and its owner.
        controller.createMailboxes(defaultId, defaultId);
        // Sub-accounts of the default, excluding the default row itself in case it names itself as
        // owner.
        Cursor c = context.getContentResolver().query(EmailContent.Account.CONTENT_URI,
                EmailContent.Account.ID_PROJECTION, "belongToAccount=? AND _id<>?",
                new String[] { Long.toString(defaultId), Long.toString(defaultId) }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                controller.createMailboxes(c.getLong(0), defaultId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Leaves exactly one main account marked default (the first marked one, or the first main
     * account). Returns true when that default account lacks its inbox, so its mailboxes have
     * to be set up again (checkDefaultAccountMailboxId).
     */
    public static boolean adjustDefaultAccountIfNeeded(Context context) {
        long defaultId = EmailContent.Account.getDefaultAccountId(context);
        if (defaultId == -1) {
            return false;
        }
        // The row is loaded to read its isDefault flag, which the id lookup alone does not
        // confirm.
        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(context,
                defaultId);
        if (account == null) {
            return false;
        }
        if (!account.mIsDefault) {
            // The chosen account is not flagged, so only its flag is set and other rows are left
            // as they are.
            ContentValues cv = new ContentValues();
            cv.put("isDefault", true);
            account.update(context, cv);
        } else if (EmailContent.count(context, EmailContent.Account.CONTENT_URI,
                "isDefault=1", null) > 1) {
            // Several rows are flagged: every row except the chosen one is cleared, leaving one
            // default.
            ContentValues cv = new ContentValues();
            cv.put("isDefault", 0);
            context.getContentResolver().update(EmailContent.Account.CONTENT_URI, cv, "_id<>?",
                    new String[] { Long.toString(defaultId) });
        }
        // Looks up a mailbox of type 1 for the default account; -1 means none exists and the
        // result is true.
        return EmailContent.Mailbox.findMailboxOfType(context, defaultId, 1) == -1;
    }

    /**
     * MODE_PRIVATE keeps the backup file readable by this application only.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * org.json drops a key whose value is null, so null fields and absent URIs are simply missing
     * from the object.
     */
    private static JSONObject toJson(Context context, EmailContent.Account account)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", account.mId);
        o.put("displayName", account.mDisplayName);
        o.put("emailAddress", account.mEmailAddress);
        o.put("syncInterval", account.mSyncInterval);
        o.put("flags", account.mFlags);
        o.put("isDefault", account.mIsDefault);
        o.put("senderName", account.mSenderName);
        o.put("ringtoneUri", account.mRingtoneUri);
        o.put("signatureEnable", account.mSignatureEnable);
        o.put("signatureContent", account.mSignatureContent);
        o.put("belongToAccount", account.mBelongtoAccount);
        o.put("isMainAccount", account.mIsMainAccount);
        o.put("isEnable", account.mIsEnable);
        o.put("status", account.mStatus);
        o.put("bindedPhonemailAddress", account.mBindedPhoneEmailAddress);
        o.put("recvNum", account.mRecvNum);
        o.put("storeUri", account.getStoreOwnUri(context));
        EmailContent.HostAuth send = EmailContent.HostAuth.restoreHostAuthWithId(context,
                account.mHostAuthKeySend);
        // A missing send HostAuth leaves senderUri out of the object.
        o.put("senderUri", send != null ? send.getStoreUri() : null);
        return o;
    }

    /**
     * isNull is true for a missing key or a JSON null, so both become Java null instead of the
     * text "null".
     */
    private static String optString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    /**
     * Builds an unsaved account; keys must match the names written by toJson, and a missing key
     * falls back to the defaults given here (sync interval -1, enabled true, the rest false, 0 or
     * null).
     */
    private static EmailContent.Account fromJson(Context context, JSONObject o) {
        EmailContent.Account account = new EmailContent.Account();
        account.mDisplayName = optString(o, "displayName");
        account.mEmailAddress = optString(o, "emailAddress");
        account.mSyncInterval = o.optInt("syncInterval", -1);
        account.mFlags = o.optInt("flags", 0);
        account.mIsDefault = o.optBoolean("isDefault", false);
        account.mSenderName = optString(o, "senderName");
        account.mRingtoneUri = optString(o, "ringtoneUri");
        account.mSignatureEnable = o.optBoolean("signatureEnable", false);
        account.mSignatureContent = optString(o, "signatureContent");
        account.mIsMainAccount = o.optBoolean("isMainAccount", false);
        account.mIsEnable = o.optBoolean("isEnable", true);
        account.mStatus = o.optInt("status", 0);
        account.mBindedPhoneEmailAddress = optString(o, "bindedPhonemailAddress");
        account.mRecvNum = o.optInt("recvNum", 0);
        // Each URI is applied only when present, so an absent one leaves that part of the account
        // untouched.
        String storeUri = optString(o, "storeUri");
        if (storeUri != null) {
            account.setStoreUri(context, storeUri);
        }
        String senderUri = optString(o, "senderUri");
        if (senderUri != null) {
            account.setSenderUri(context, senderUri);
        }
        return account;
    }
}
