/*
 * Edits one mail account's stored settings, with -1 meaning the default account. onCreate loads
 * the account, fills each preference from it, and attaches a listener that changes the in-memory
 * account and writes that single column. Every write goes through saveAccount, which updates the
 * account row and then backs up all accounts. Whether the account's own store URI uses the nmmp
 * scheme decides the check-frequency choices and whether a login screen is reachable; otherwise
 * the servers entry is removed.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.netease.rpmms.email.AccountBackupRestore;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms16.R;

/**
 * Settings of one mail account: its name, the sender name, the signature and how often mail is
 * checked; for the nmmp main account also its login. Each change is written to the account at
 * once.
 */
public class AccountSettings extends PreferenceActivityEx {
    private static final String EXTRA_ACCOUNT_ID = "account_id";

    private static final String PREFERENCE_DESCRIPTION = "account_description";
    private static final String PREFERENCE_NAME = "account_name";
    private static final String PREFERENCE_SIGNATURE_ENABLE = "account_signature_enable";
    private static final String PREFERENCE_SIGNATURE = "account_signature";
    private static final String PREFERENCE_FREQUENCY = "account_check_frequency";
    private static final String PREFERENCE_SERVERS = "account_servers";
    private static final String PREFERENCE_NMMP = "account_nmmp";

    /**
     * Resolved once in onCreate and reused by onNmmpSettings to read the account again.
     */
    private long mAccountId;
    private EmailContent.Account mAccount;
    private EditTextPreference mAccountDescription;
    private EditTextPreference mAccountName;
    private CheckBoxPreference mAccountSignatureEnable;
    private EditTextPreference mAccountSignature;
    private ListPreference mCheckFrequency;

    public static void actionSettings(Activity fromActivity, long accountId) {
        Intent i = new Intent(fromActivity, AccountSettings.class);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        fromActivity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        // The combined mailboxes (-1) are those of the main account, the default one.
        if (mAccountId == -1) {
            mAccountId = EmailContent.Account.getDefaultAccountId(this);
        }
        mAccount = EmailContent.Account.restoreAccountWithId(this, mAccountId);
        if (mAccount == null) {
            finish();
            return;
        }

        addPreferencesFromResource(R.xml.account_settings_preferences);
        // The title shows the display name and is updated when the description changes.
        setTitle(getString(R.string.account_settings_title_fmt, mAccount.getDisplayName()));

        mAccountDescription = (EditTextPreference)findPreference(PREFERENCE_DESCRIPTION);
        mAccountDescription.setSummary(mAccount.getDisplayName());
        mAccountDescription.setText(mAccount.getDisplayName());
        mAccountDescription.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A blank or whitespace-only name returns false, so the preference keeps its
                    // old value and nothing is written.
                    String summary = newValue.toString().trim();
                    if (summary.length() == 0) {
                        return false;
                    }
                    mAccountDescription.setSummary(summary);
                    mAccount.setDisplayName(summary);
                    setTitle(getString(R.string.account_settings_title_fmt, summary));
                    updateAccount("displayName", summary);
                    return true;
                }
            });

        mAccountName = (EditTextPreference)findPreference(PREFERENCE_NAME);
        mAccountName.setSummary(mAccount.getSenderName());
        mAccountName.setText(mAccount.getSenderName());
        mAccountName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = newValue.toString().trim();
                if (summary.length() == 0) {
                    return false;
                }
                mAccountName.setSummary(summary);
                mAccount.setSenderName(summary);
                updateAccount("senderName", summary);
                return true;
            }
        });

        mAccountSignatureEnable = (CheckBoxPreference)findPreference(PREFERENCE_SIGNATURE_ENABLE);
        mAccountSignatureEnable.setChecked(mAccount.mSignatureEnable);
        mAccountSignatureEnable.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference delivers a Boolean; it is stored as 1 or 0 in the
                    // signatureEnable column.
                    mAccount.mSignatureEnable = (Boolean)newValue;
                    updateAccount("signatureEnable", mAccount.mSignatureEnable ? 1 : 0);
                    return true;
                }
            });

        mAccountSignature = (EditTextPreference)findPreference(PREFERENCE_SIGNATURE);
        mAccountSignature.setSummary(mAccount.mSignatureContent);
        mAccountSignature.setText(mAccount.mSignatureContent);
        mAccountSignature.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The signature is stored exactly as typed, without trimming, and may be
                    // empty.
                    String signature = newValue.toString();
                    mAccountSignature.setSummary(signature);
                    mAccount.mSignatureContent = signature;
                    updateAccount("signatureContent", signature);
                    return true;
                }
            });

        String storeUri = mAccount.getStoreOwnUri(this);
        // The nmmp main account can have mail pushed; proxied mailboxes come with their main one.
        boolean nmmpMain = storeUri != null && storeUri.startsWith("nmmp:");
        mCheckFrequency = (ListPreference)findPreference(PREFERENCE_FREQUENCY);
        if (nmmpMain) {
            // The push-capable entries replace the XML ones before setValue, so the stored
            // interval is matched against them.
            mCheckFrequency.setEntries(R.array.account_settings_check_frequency_entries_push);
            mCheckFrequency.setEntryValues(R.array.account_settings_check_frequency_values_push);
        }
        mCheckFrequency.setValue(String.valueOf(mAccount.mSyncInterval));
        // The summary is the entry matching the stored interval; if no entry value matches,
        // getEntry returns null.
        mCheckFrequency.setSummary(mCheckFrequency.getEntry());
        mCheckFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                // The index is looked up in the current entry values, which are the push ones for
                // the nmmp main account.
                int index = mCheckFrequency.findIndexOfValue(value);
                mCheckFrequency.setSummary(mCheckFrequency.getEntries()[index]);
                mAccount.setSyncInterval(Integer.parseInt(value));
                updateAccount("syncInterval", mAccount.mSyncInterval);
                // Rescheduling comes after the write, so the mail service sees the new interval.
                MailService.actionReschedule(AccountSettings.this);
                return true;
            }
        });

        // The login of the nmmp account is edited on its own screen.
        Preference nmmp = findPreference(PREFERENCE_NMMP);
        if (nmmpMain) {
            nmmp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    onNmmpSettings();
                    return true;
                }
            });
        } else {
            // For other accounts the servers entry is taken off the screen, and the nmmp entry
            // gets no click handler.
            getPreferenceScreen().removePreference(findPreference(PREFERENCE_SERVERS));
        }
    }

    /**
     * Two overloads because ContentValues stores text and integers through different put methods.
     */
    private void updateAccount(String column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        saveAccount(cv);
    }

    private void updateAccount(String column, int value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        saveAccount(cv);
    }

    private void saveAccount(ContentValues cv) {
        // Only the columns in cv are written, and the backup runs after every single change.
        mAccount.update(this, cv);
        AccountBackupRestore.backupAccounts(this);
    }

    private void onNmmpSettings() {
        // The stored login, read again, as the login screen may have changed it meanwhile.
        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, mAccountId);
        if (account != null) {
            // Both calls are made on the freshly read account before it goes to the setup screen;
            // their return values are not used.
            account.getStoreOwnUri(this);
            account.getSenderUri(this);
            NmmpAccountSetup.actionNmmpAccountSetup(this, account);
        }
    }
}
