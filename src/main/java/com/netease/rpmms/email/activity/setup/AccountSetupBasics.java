/*
 * First setup screen for a mail account: it collects an address and password and keeps Next and
 * manual setup disabled until the address is valid and the password field passes the
 * required-field check. Next builds the account through the login utility, keeps it in mAccount
 * and starts the settings check. When that returns RESULT_OK, the screen goes on to
 * AccountSetupOptions with the same account. Manual setup hands a newly built account to
 * NmmpAccountSetup and closes at once; the built account is also kept across recreation through
 * the saved state.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms16.R;

/**
 * First account setup screen when no mail account exists: mail address and password. Next checks
 * them against the server and goes on to AccountSetupOptions; manual setup opens NmmpAccountSetup
 * to edit the login first.
 */
public class AccountSetupBasics extends ActivityEx implements View.OnClickListener {
    private static final String EXTRA_ACCOUNT = "account";

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mNextButton;
    private Button mManualSetupButton;
    /**
     * Set by onNext and needed again in onActivityResult, so it is also kept in the saved instance
     * state.
     */
    private EmailContent.Account mAccount;

    public static void actionNewAccount(Activity fromActivity) {
        Intent i = new Intent(fromActivity, AccountSetupBasics.class);
        fromActivity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        setTitle(R.string.account_setup_basics_title);
        mEmailView = (EditText)findViewById(R.id.account_email);
        mPasswordView = (EditText)findViewById(R.id.account_password);
        mNextButton = (Button)findViewById(R.id.next);
        mManualSetupButton = (Button)findViewById(R.id.manual_setup);
        mNextButton.setOnClickListener(this);
        mManualSetupButton.setOnClickListener(this);

        // One watcher serves both fields, so any edit re-checks the pair.
        TextWatcher validationTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        mEmailView.addTextChangedListener(validationTextWatcher);
        mPasswordView.addTextChangedListener(validationTextWatcher);

        // Restores an account built before the activity was recreated, so a later check result can
        // still use it.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
            mAccount = (EmailContent.Account)savedInstanceState.getParcelable(EXTRA_ACCOUNT);
        }
        // Runs once at start so both buttons begin disabled when the fields are empty.
        validateFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAccount != null) {
            outState.putParcelable(EXTRA_ACCOUNT, mAccount);
        }
    }

    private void validateFields() {
        // The address is trimmed before the check, and buildAccount trims it too; the password is
        // used as typed.
        boolean valid = Address.isValidAddress(mEmailView.getText().toString().trim())
                && Utility.requiredFieldValid(mPasswordView);
        mNextButton.setEnabled(valid);
        mManualSetupButton.setEnabled(valid);
        // Only Next's drawables are dimmed, to half opacity, while the input is invalid.
        Utility.setCompoundDrawablesAlpha(mNextButton, valid ? 255 : 128);
    }

    /**
     * The nmmp account of the address, as the login makes it; the first account is the default.
     */
    private EmailContent.Account buildAccount() {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        return AndroidUtil.createEMailAccount(this, email, password, null);
    }

    private void onNext() {
        // Kept so onActivityResult can pass the same account on after the check succeeds.
        mAccount = buildAccount();
        AccountSetupCheckSettings.actionValidateSettings(this, mAccount, true, false);
    }

    private void onManualSetup() {
        // A new account is built here without touching mAccount, and this screen closes without
        // waiting for a result.
        NmmpAccountSetup.actionNmmpAccountSetup(this, buildAccount(), true);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK leaves the user on this screen to edit the fields.
        if (resultCode == RESULT_OK && mAccount != null) {
            AccountSetupOptions.actionOptions(this, mAccount, true, false);
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNext();
                break;
            case R.id.manual_setup:
                onManualSetup();
                break;
        }
    }
}
