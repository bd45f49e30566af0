/*
 * Runs a server check of an account's incoming and/or outgoing settings off the UI thread, behind
 * a progress screen. actionValidateSettings starts the screen for a result. onCreate then runs a
 * worker thread that performs each chosen check in turn. The worker never touches views itself:
 * every text change, the error dialog and the final finish are posted through mHandler to the UI
 * thread. mCanceled and mDestroyed are shared by both threads. The cancel button and onDestroy set
 * them, and the worker and each posted runnable read them to drop results the user no longer
 * wants.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Sender;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

/**
 * Checks the incoming and/or outgoing settings of an account against the server while showing a
 * progress screen. RESULT_OK goes back to the caller when every check passes; a failure shows
 * its reason and goes back without a result, so the caller keeps its screen for editing.
 */
public class AccountSetupCheckSettings extends ActivityEx implements View.OnClickListener {
    private static final String TAG = "AccountSetupCheckSettings";

    /**
     * The request code the caller sees in onActivityResult for this screen's result.
     */
    public static final int REQUEST_CODE_VALIDATE = 1;

    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_CHECK_INCOMING = "checkIncoming";
    private static final String EXTRA_CHECK_OUTGOING = "checkOutgoing";

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private TextView mMessageView;
    private ProgressBar mProgressBar;
    /**
     * Set by the cancel button or onDestroy. Once it is true the worker stops at its next check,
     * RESULT_OK is never set, and no error dialog is shown.
     */
    private boolean mCanceled;
    /**
     * Set only in onDestroy, and it keeps posted runnables from touching views of a destroyed
     * screen.
     */
    private boolean mDestroyed;

    /**
     * With both flags false the worker runs no check and posts success straight away, so the
     * caller still gets RESULT_OK.
     */
    public static void actionValidateSettings(Activity context, EmailContent.Account account,
            boolean checkIncoming, boolean checkOutgoing) {
        Intent i = new Intent(context, AccountSetupCheckSettings.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        i.putExtra(EXTRA_CHECK_INCOMING, checkIncoming);
        i.putExtra(EXTRA_CHECK_OUTGOING, checkOutgoing);
        context.startActivityForResult(i, REQUEST_CODE_VALIDATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_check_settings);
        setTitle(R.string.account_setup_check_settings_title);
        mMessageView = (TextView)findViewById(R.id.message);
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        ((Button)findViewById(R.id.cancel)).setOnClickListener(this);
        setMessage(R.string.account_setup_check_settings_retr_info_msg);
        mProgressBar.setIndeterminate(true);

        Intent intent = getIntent();
        final EmailContent.Account account =
            (EmailContent.Account)intent.getParcelableExtra(EXTRA_ACCOUNT);
        final boolean checkIncoming = intent.getBooleanExtra(EXTRA_CHECK_INCOMING, false);
        final boolean checkOutgoing = intent.getBooleanExtra(EXTRA_CHECK_OUTGOING, false);
        // Without an account the screen finishes with no result set, so the caller gets
        // RESULT_CANCELED.
        if (account == null) {
            finish();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // A cancel that comes before the thread runs returns here, and the finally
                    // block below then closes the screen.
                    if (mCanceled) {
                        return;
                    }
                    // checkSettings reports a failure by throwing a MessagingException or a
                    // subclass. The throw skips the outgoing check, and one of the catch blocks
                    // shows the reason.
                    if (checkIncoming) {
                        setMessage(R.string.account_setup_check_settings_check_incoming_msg);
                        Store store = Store.getInstance(
                                account.getStoreUri(AccountSetupCheckSettings.this),
                                getApplication(), null);
                        store.checkSettings();
                    }
                    // Checked again between the two checks, so a cancel during the incoming check
                    // skips the outgoing one.
                    if (mCanceled) {
                        return;
                    }
                    if (checkOutgoing) {
                        setMessage(R.string.account_setup_check_settings_check_outgoing_msg);
                        Sender sender = Sender.getInstance(getApplication(),
                                account.getSenderUri(AccountSetupCheckSettings.this));
                        // Opening the connection is the check itself: a failure throws, and a
                        // success is simply closed again.
                        sender.open();
                        sender.close();
                    }
                    // Success reaches the UI thread here. If a cancel came during the checks, the
                    // screen finishes without RESULT_OK.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (!mCanceled) {
                                setResult(RESULT_OK);
                            }
                            finish();
                        }
                    });
                } catch (AuthenticationFailedException afe) {
                    // The error dialog keeps the screen open until the user dismisses it, and it
                    // returns no result.
                    RpmmsLog.e(TAG, "check failed: " + afe, 257);
                    showErrorDialog(getString(R.string.account_setup_failed_dlg_auth_message));
                } catch (CertificateValidationException cve) {
                    RpmmsLog.e(TAG, "check failed: " + cve, 257);
                    showErrorDialog(getString(R.string.account_setup_failed_dlg_certificate_message));
                } catch (MessagingException me) {
                    // This catch comes after the two subclasses above, so it only takes the other
                    // types, whose text getErrorMessage picks.
                    RpmmsLog.e(TAG, "check failed: " + me + " type=" + me.getExceptionType(), 257);
                    showErrorDialog(getErrorMessage(me));
                } finally {
                    // Runs after success, failure and the early returns alike. It finishes only
                    // when canceled: success has already posted its own finish, and a failure
                    // waits on the dialog, which showErrorDialog skips once canceled.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mCanceled) {
                                finish();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The text for a failed check, by the exception type the mail layer gives.
     */
    private String getErrorMessage(MessagingException me) {
        // Each listed exception type has its own text; any other type falls to the default branch.
        switch (me.getExceptionType()) {
            case 1:
                return getString(R.string.account_setup_failed_ioerror);
            case 2:
                return getString(R.string.account_setup_failed_tls_required);
            case 3:
                return getString(R.string.account_setup_failed_auth_required);
            case 4:
                return getString(R.string.account_setup_failed_security);
            case 8:
                return getString(R.string.flow_guage);
            case 1002:
                return getString(R.string.account_setup_failed_badserver);
            case 1003:
                return getString(R.string.account_setup_failed_connecttimeout);
            case 1004:
                return getString(R.string.account_setup_failed_badaccount);
            case 1005:
                return getString(R.string.account_setup_failed_badpassword);
            default:
                // An unknown type with no message gets the generic network error text; otherwise
                // the server's message is put into the formatted text.
                if (me.getMessage() == null) {
                    return getString(R.string.status_network_error);
                }
                return getString(R.string.account_setup_failed_dlg_server_message_fmt,
                        me.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // mCanceled is set too, so a worker still running stops at its next check and posts
        // nothing that needs the screen.
        mCanceled = true;
    }

    /**
     * Safe to call from the worker, because the view is only changed in the posted runnable.
     */
    private void setMessage(final int resId) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed) {
                    mMessageView.setText(getString(resId));
                }
            }
        });
    }

    private void showErrorDialog(final String message) {
        mHandler.post(new Runnable() {
            public void run() {
                // After a cancel the finally block closes the screen, so no dialog is put up.
                if (mDestroyed || mCanceled) {
                    return;
                }
                // Stops the indeterminate animation while the error is shown.
                mProgressBar.setIndeterminate(false);
                new AlertDialog.Builder(AccountSetupCheckSettings.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.account_setup_failed_dlg_title))
                    .setMessage(message)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing with back finishes without a result, the same as the button
                        // below.
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setPositiveButton(
                        getString(R.string.account_setup_failed_dlg_edit_details_action),
                        new DialogInterface.OnClickListener() {
                            // Finishing without a result returns the user to the caller's screen
                            // to edit the details.
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                    .show();
            }
        });
    }

    /**
     * Cancel drops the result of the check still running; the screen closes when it ends.
     */
    private void onCancel() {
        // Only the flag is set: the worker is not interrupted, so a check already in progress runs
        // until it returns or throws.
        mCanceled = true;
        setMessage(R.string.account_setup_check_settings_canceling_msg);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onCancel();
                break;
        }
    }
}
