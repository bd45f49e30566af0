/*
 * Account setup step that stores the check frequency and default choice and saves the account.
 * actionOptions passes the account and two flags. onCreate fills the frequency spinner from the
 * push entry and value arrays, preselecting the account's interval, and sets the default checkbox.
 * Next runs onDone, which copies both choices into mAccount and writes it to the provider. It then
 * re-enables services, reschedules MailService, and opens AccountSetupNames before finishing.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

/**
 * Account setup step after the login: how often mail is checked (or push) and whether the account
 * is the default one. Next saves the account and goes on to AccountSetupNames.
 */
public class AccountSetupOptions extends ActivityEx implements View.OnClickListener {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";
    /**
     * Read only in onDone, where it is passed on to AccountSetupNames.
     */
    private static final String EXTRA_EAS_FLOW = "easFlow";

    private Spinner mCheckFrequencyView;
    private CheckBox mDefaultView;
    /**
     * The account parceled in by the caller. onDone edits it and writes it to the provider, and
     * its mId is then passed on.
     */
    private EmailContent.Account mAccount;

    public static void actionOptions(Activity fromActivity, EmailContent.Account account,
            boolean makeDefault, boolean easFlowMode) {
        Intent i = new Intent(fromActivity, AccountSetupOptions.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
        i.putExtra(EXTRA_EAS_FLOW, easFlowMode);
        fromActivity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_options);
        setTitle(R.string.account_setup_options_title);
        mCheckFrequencyView = (Spinner)findViewById(R.id.account_check_frequency);
        mDefaultView = (CheckBox)findViewById(R.id.account_default);
        ((Button)findViewById(R.id.next)).setOnClickListener(this);

        mAccount = (EmailContent.Account)getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        if (mAccount == null) {
            finish();
            return;
        }
        boolean makeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);

        // The nmmp server can push new mail, so push is offered with the check intervals.
        String[] entries = getResources().getStringArray(
                R.array.account_settings_check_frequency_entries_push);
        String[] values = getResources().getStringArray(
                R.array.account_settings_check_frequency_values_push);
        SpinnerOption[] checkFrequencies = new SpinnerOption[entries.length];
        // Stays 0 when no value equals the account's interval, so the first entry is shown. The
        // values array must be at least as long as the entries array and hold only integer
        // strings, since parseInt reads each one.
        int selection = 0;
        for (int i = 0; i < entries.length; i++) {
            checkFrequencies[i] = new SpinnerOption(Integer.valueOf(values[i]), entries[i]);
            // If the account's interval equals the third value, selection becomes 2. When values
            // repeat, the last match wins.
            if (Integer.parseInt(values[i]) == mAccount.mSyncInterval) {
                selection = i;
            }
        }
        ArrayAdapter<SpinnerOption> checkFrequenciesAdapter = new ArrayAdapter<SpinnerOption>(this,
                android.R.layout.simple_spinner_item, checkFrequencies);
        checkFrequenciesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCheckFrequencyView.setAdapter(checkFrequenciesAdapter);
        mCheckFrequencyView.setSelection(selection);

        // An account the caller makes the default stays the default.
        mDefaultView.setChecked(makeDefault || mAccount.mIsDefault);
        // When the caller asks for default, the box is checked and locked so it cannot be
        // unchecked.
        mDefaultView.setEnabled(!makeDefault);
    }

    private void onDone() {
        // The Integer stored in the SpinnerOption, parsed from the values array in onCreate.
        mAccount.setSyncInterval(
                (Integer)((SpinnerOption)mCheckFrequencyView.getSelectedItem()).value);
        mAccount.setDefaultAccount(mDefaultView.isChecked());
        // The login may hand over an account that is already stored; it is updated in place,
        // its host auths first so that the account row gets their ids.
        if (mAccount.isSaved()) {
            // The host auths are written before the account row so the key fields copied from
            // their mId are current when toContentValues runs.
            if (mAccount.mHostAuthRecv != null) {
                saveOrUpdate(mAccount.mHostAuthRecv);
                mAccount.mHostAuthKeyRecv = mAccount.mHostAuthRecv.mId;
            }
            if (mAccount.mHostAuthSend != null) {
                saveOrUpdate(mAccount.mHostAuthSend);
                mAccount.mHostAuthKeySend = mAccount.mHostAuthSend.mId;
            }
            mAccount.update(this, mAccount.toContentValues());
        } else {
            mAccount.save(this);
        }
        RpmmsLog.v("AccountSetupOptions", "account saved id=" + mAccount.mId, 257);
        // Runs after the save, so the services and the reschedule see the stored account.
        RpmmsApp.setServicesEnabled(this);
        MailService.actionReschedule(this);
        AccountSetupNames.actionSetNames(this, mAccount.mId,
                getIntent().getBooleanExtra(EXTRA_EAS_FLOW, false), true);
        // Finishing keeps back from returning to this step after the account is stored.
        finish();
    }

    /**
     * A stored host auth is updated in place. A new one is linked to the account through
     * mAccountKey, which is valid here because onDone only calls this for a saved account.
     */
    private void saveOrUpdate(EmailContent.HostAuth hostAuth) {
        if (hostAuth.isSaved()) {
            hostAuth.update(this, hostAuth.toContentValues());
        } else {
            hostAuth.mAccountKey = mAccount.mId;
            hostAuth.save(this);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onDone();
                break;
        }
    }
}
