/*
 * Lets the user enter the password for an existing nmmp account, then rebuilds the account's
 * receive and send URIs from the typed credentials. onCreate reads the account from the launching
 * intent, or from saved state after a restart. It fills the fields from the store URI's user info
 * and refuses any store scheme not starting with "nmmp". Each password edit reruns validateFields,
 * which enables or disables Next; Next builds both URIs, checks for a duplicate account and hands
 * off to AccountSetupCheckSettings. When that check returns RESULT_OK, onActivityResult either
 * writes the edited account back or moves on to the options screen, depending on how the activity
 * was launched.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms16.R;

import java.net.URI;
import java.net.URISyntaxException;

public class NmmpAccountSetup extends ActivityEx implements View.OnClickListener{
	private TextView mUsernameView;
    private EditText mPasswordView;
	private Button mNextButton;
	private EmailContent.Account mAccount;
	private boolean mMakeDefault;
	/**
	 * Trimmed username stored as a side effect of getUri; onNext calls getUri before the duplicate
	 * lookup, so the lookup sees the current text.
	 */
	private String mCacheLoginCredential;
	
	private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MAKE_DEFAULT = "makeDefault";
    
    private static final int DIALOG_DUPLICATE_ACCOUNT = 1;
    /**
     * Account name reported by the duplicate lookup; it is read when the dialog is first created
     * and again each time it is prepared.
     */
    private String mDuplicateAccountName;
    
    private static final int[] popPorts = new int[] {
    		 110, 995, 995, 110, 110
    	};
        private static final String[] popSchemes = new String[] {
            "pop3", "pop3+ssl+", "pop3+ssl+trustallcerts", "pop3+tls+",
            "pop3+tls+trustallcerts"
    	};
    	private static final int[] imapPorts = new int[] {
			143, 993, 993, 143, 143
		};
    	private static final String[] imapSchemes = new String[] {
			"imap", "imap+ssl+", "imap+ssl+trustallcerts", "imap+tls+",
			"imap+tls+trustallcerts"
		};
    	private static final int[] nmmpPorts = new int[] {
        	110
     	};
        private static final String[] nmmpSchemes = new String[] {
            "nmmp"
     	};

    	private int[] mAccountPorts;
    	private String[] mAccountSchemes;
    	
	/**
     * Start the Activity to edit the account settings
     */
    public static void actionNmmpAccountSetup(Activity fromActivity, EmailContent.Account account) {
    	Intent intent = new Intent(fromActivity, NmmpAccountSetup.class);
        // ACTION_EDIT marks this as an edit of an existing account; onActivityResult checks for it
        // to save in place and finish instead of continuing to the options screen.
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra(NmmpAccountSetup.EXTRA_ACCOUNT, account);
        fromActivity.startActivity(intent);    	
    }

	/**
	 * No action is set here, so after a successful settings check the flow continues to
	 * AccountSetupOptions with makeDefault passed along.
	 */
	public static void actionNmmpAccountSetup(Activity fromActivity, EmailContent.Account account, boolean makeDefault) {
		Intent intent = new Intent(fromActivity, NmmpAccountSetup.class);
    	intent.putExtra(NmmpAccountSetup.EXTRA_ACCOUNT, account);
        intent.putExtra(NmmpAccountSetup.EXTRA_MAKE_DEFAULT, makeDefault);
        fromActivity.startActivity(intent);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmmp_account_setup);
        mUsernameView = (TextView)findViewById(R.id.account_username);
        mPasswordView = (EditText)findViewById(R.id.account_password);
        mNextButton = (Button)findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        
        TextWatcher validationTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // Only the password field is watched, because the username is a TextView filled once from
        // the stored URI.
        mPasswordView.addTextChangedListener(validationTextWatcher);
        mAccount = (EmailContent.Account)getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        mMakeDefault = getIntent().getBooleanExtra(EXTRA_MAKE_DEFAULT, false);

        /**
         * If we're being reloaded we override the original account with the one
         * we saved
         */
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
            mAccount = (EmailContent.Account)savedInstanceState.getParcelable(EXTRA_ACCOUNT);
        }

        // Without an account there is nothing to edit, so the activity closes before any field is
        // filled.
        if (mAccount == null) {
            finish();
        } else {
            try {
                URI uri = new URI(mAccount.getStoreOwnUri(this));
                String username = null;
                String password = null;
                if (uri.getUserInfo() != null) {
                    // Splits at the first colon only, so a password may contain colons: user info
                    // "user:a:b" gives username "user" and password "a:b", while "user" alone
                    // leaves the password null and its field empty.
                    String[] userInfoParts = uri.getUserInfo().split(":", 2);
                    username = userInfoParts[0];
                    if (userInfoParts.length > 1) {
                        password = userInfoParts[1];
                    }
                }
                if (username != null) {
                    mUsernameView.setText(username);
                }
                if (password != null) {
                   mPasswordView.setText(password);
                }
                // Only nmmp stores are accepted; any other scheme ends in an Error whose message
                // carries the account's store URI.
                if (uri.getScheme().startsWith("nmmp")) {
                	mAccountPorts = nmmpPorts;
                	mAccountSchemes = nmmpSchemes;
                } else {
                	throw new Error("Unknown account type: " + mAccount.getStoreUri(this));
                }              
            } catch (URISyntaxException use) {
                /**
                 * We should always be able to parse our own settings.
                 */
                throw new Error(use);
            }
            // Runs once so the Next button matches the prefilled values before the user types
            // anything.
            validateFields();
        }
    }
	
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
            case DIALOG_DUPLICATE_ACCOUNT:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.account_duplicate_dlg_title)
                    .setMessage(getString(R.string.account_duplicate_dlg_message_fmt,
                        mDuplicateAccountName))
                    .setPositiveButton(
                        R.string.okay_action,
                        new DialogInterface.OnClickListener() {
                            // Only dismisses the dialog, so the user stays on this screen to
                            // change the credentials.
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(DIALOG_DUPLICATE_ACCOUNT);
                            }
                        })
                    .create();
                break;
        }
        return dialog;
    }

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
            case DIALOG_DUPLICATE_ACCOUNT:
                // The dialog is kept after its first creation, so the message is rebuilt here with
                // the current duplicate name.
                if (mDuplicateAccountName != null) {
                    ((AlertDialog)dialog).setMessage(
                            getString(
                                R.string.account_duplicate_dlg_message_fmt,
                                mDuplicateAccountName));
                }
		}
	}

    private void validateFields() {
        // Both fields must pass Utility.requiredFieldValid and the URI built from them must parse;
        // getUri is called only for this check, but it also updates mCacheLoginCredential.
        boolean valid = Utility.requiredFieldValid(mUsernameView)
                && Utility.requiredFieldValid(mPasswordView);
        if (valid) {
            try {
                getUri();
            } catch (URISyntaxException use) {
                valid = false;
            }
        }
        mNextButton.setEnabled(valid);
        // When invalid, the button's compound drawables are dimmed to alpha 128 out of 255.
        Utility.setCompoundDrawablesAlpha(mNextButton, valid ? 255 : 128);
    }

    private void onNext() {
        try {
            URI uri = getUri();
            // The store gets the port 110 URI here and the sender gets the port 527 URI.
            mAccount.setStoreUri(this, uri.toString());
            mAccount.setSenderUri(this, getSenderUri().toString());
            // mId keeps this account from matching itself; the host and the username cached by
            // getUri above identify the login.
            mDuplicateAccountName =
                Utility.findDuplicateAccount(this, mAccount.mId, uri.getHost(), mCacheLoginCredential);
            if (mDuplicateAccountName != null) {
                showDialog(DIALOG_DUPLICATE_ACCOUNT);
                return;
            }
        } catch (URISyntaxException use) {
            /**
             * It's unrecoverable if we cannot create a URI from components that we validated to be
             * safe.
             */
            throw new Error(use);
        }
       
        // Starts the settings check, whose result comes back through onActivityResult.
        AccountSetupCheckSettings.actionValidateSettings(this, mAccount, true, false);
    }
    
    /**
     * Uses the same credentials as getUri but port 527; the host comes from the account's current
     * store URI, which onNext has just replaced, so both URIs share a host.
     */
    private URI getSenderUri() throws URISyntaxException {
        String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        String userInfo = username + ":" + password;
        URI oldUri = new URI(mAccount.getStoreUri(this));
        return new URI("nmmp", userInfo, oldUri.getHost(), 527, null, null, null);
    }

	private URI getUri() throws URISyntaxException {
        // The username is trimmed of surrounding whitespace, but the password is used exactly as
        // typed.
        String username = mCacheLoginCredential = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        String userInfo = username + ":" + password;
        URI oldUri = new URI(mAccount.getStoreUri(this));
        return new URI("nmmp", userInfo, oldUri.getHost(), 110, null, null, null);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    
        // Any other result code leaves the activity open with the entered values.
        if (resultCode == RESULT_OK) {
            if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
                // A saved account has its row updated and each host-auth record updated or
                // inserted on its own, with the send record skipped when null; an unsaved account
                // is stored with a single save call.
                if (mAccount.isSaved()) {
                    mAccount.update(this, mAccount.toContentValues());
                    if (mAccount.mHostAuthRecv.isSaved()) {
                        mAccount.mHostAuthRecv.update(this, 
                                mAccount.mHostAuthRecv.toContentValues());
                    } else {
                        mAccount.mHostAuthRecv.save(this);
                    }
                    if (mAccount.mHostAuthSend != null) {
                        if (mAccount.mHostAuthSend.isSaved()) {
                            mAccount.mHostAuthSend.update(this, 
                                    mAccount.mHostAuthSend.toContentValues());
                        } else {
                            mAccount.mHostAuthSend.save(this);
                        }
                    }
                } else {
                    mAccount.save(this);
                }
                finish();
            } else {
                // Rebuilds the send URI from the current fields before opening the options screen.
                try {
                    // If this fails, the sender URI set in onNext stays in place.
                    URI senderUri = getSenderUri();
                    mAccount.setSenderUri(this, senderUri.toString());
                } catch (URISyntaxException use) {
                    // Just don't set it
                }
                // The options screen receives the makeDefault flag taken from the launching
                // intent.
                AccountSetupOptions.actionOptions(this, mAccount, mMakeDefault, false);
                finish();
            }
        }
    }
	
	/**
     * Implements OnClickListener
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
	        case R.id.next:
	            onNext();
	            break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited account so onCreate restores it instead of the copy in the intent.
        outState.putParcelable(EXTRA_ACCOUNT, mAccount);
    }
}
