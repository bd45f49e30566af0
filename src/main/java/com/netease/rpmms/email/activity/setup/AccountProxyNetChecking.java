/*
 * Runs one network operation on a proxy mail account (add, edit, delete, sync or query) behind a
 * progress screen. It then saves the account's new state or shows the user an error.
 * actionValidateSettings packs the account, an operation code and a start flag into an intent and
 * starts this activity for a result. onCreate registers a ControllerResults callback and asks the
 * Controller to run the operation. The callback turns the outcome into messages for
 * AccountProxyNetCheckingHandler, which saves the account, finishes with RESULT_OK, or shows a
 * dialog. The mDestroyed and mCanceled flags are checked on the handler side before any UI or
 * database work.
 */
package com.netease.rpmms.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.CertificateValidationException;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms16.R;

public class AccountProxyNetChecking extends ActivityEx implements View.OnClickListener {
	/**
	 * Passed to startActivityForResult by actionValidateSettings, so the parent can recognise this
	 * screen's result.
	 */
	public static final int REQUEST_CODE_VALIDATE = 1;
	
	/**
	 * Intent extra keys shared by actionValidateSettings (writer) and onCreate (reader); both
	 * sides must use the same strings.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_ACCOUNT_OPREATION = "opreation";
	private static final String EXTRA_IS_START = "isStart";

	/**
	 * Receives the results of controller operations.
	 */
    private ControllerResults mControllerCallback = new ControllerResults();
	/**
	 * The mController for talking with the message service<br>
	 * .
	 */
    private final Controller mController = Controller.getInstance(getApplication());

	/**
	 * Set only in onDestroy; queued handler work checks it so nothing touches views of a dead
	 * activity.
	 */
	private boolean mDestroyed;
	/**
	 * Set by onCancel or onDestroy; a success or error message that arrives afterwards just
	 * finishes the activity without saving or showing anything.
	 */
	private boolean mCanceled;

	private TextView mMessageView;
	private ProgressBar mProgressBar;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that builds the
	 * activity, so the messages it handles run on that thread.
	 */
	private AccountProxyNetCheckingHandler mHandler = new AccountProxyNetCheckingHandler();

	/**
	 * Operation code from the intent; it stays -1 when the extra is absent, and then no operation
	 * is started.
	 */
	private int mOp;
	
	private EmailContent.Account mAccount=null;
	/**
	 * Used only on a successful proxy_add: true re-enables an account that may already exist,
	 * false saves a new account and sets up its mailboxes.
	 */
	private boolean mBIsStart = false;

	/**
	 * Integer operation codes passed to the Controller and carried back in msg.arg1; proxy_sync
	 * and proxy_query have no save branch on success.
	 */
	public static class ProxyAccountOp_type {
		public static final int proxy_add = 0;
		public static final int proxy_edit = 1;
		public static final int proxy_delete = 2;
		public static final int proxy_sync = 3;
		public static final int proxy_query = 4;
	}

	public enum EProxyAccountOP {
		PROXYACC_NEW, PROXYACC_EDIT, PROXYACC_DELETE
	}

	/**
	 * A null account is simply not put in the intent; onCreate then finds no parcelable and starts
	 * no operation.
	 */
	public static void actionValidateSettings(Activity parent, EmailContent.Account account,
			int nPoprtation, boolean bIsStart) {
		Intent i = new Intent(parent, AccountProxyNetChecking.class);
		if (account != null) {
			i.putExtra(EXTRA_ACCOUNT, account);
		}

		i.putExtra(EXTRA_ACCOUNT_OPREATION, nPoprtation);
		i.putExtra(EXTRA_IS_START, bIsStart);
		parent.startActivityForResult(i, REQUEST_CODE_VALIDATE);
	}

    /**
     * Handler for commands from the various callbacks here<br>
     * .
     */
    private class AccountProxyNetCheckingHandler extends Handler {
        /**
         * Values for msg.what; MSG_SYNCORNOT is sent instead of an error when the failure means
         * the account already exists (type 1000).
         */
        private static final int MSG_EXCEPTION = 1;
        private static final int MSG_SUCESS = 2;
        private static final int MSG_SYNCORNOT = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A null message shows nothing and leaves the progress screen up. Add and edit
                // errors go to showErrorDialog; other operations get a dialog built here whose OK
                // button finishes the activity.
                case MSG_EXCEPTION: {
                    if (!mDestroyed) {
                        // Finishing here sets no result, so the caller gets the default
                        // RESULT_CANCELED.
                        if (mCanceled) {
                            finish();
                            return;
                        }
                        
                        RpmmsLog.d("AccountProxyNetChecking"," MSG_EXCEPTION",4369);

                        final String message = (String) msg.obj;
                        final int op = msg.arg1;

                        if (message != null) {
                        	if ( op == ProxyAccountOp_type.proxy_add 
                        		|| ProxyAccountOp_type.proxy_edit == op )
                        	{
                        		showErrorDialog(message);
                        	}
                        	else
                        	{
								// Stops the spinner so the screen no longer looks busy behind the
								// dialog.
								mProgressBar.setIndeterminate(false);
        						new AlertDialog.Builder(AccountProxyNetChecking.this)
    								.setIcon(android.R.drawable.ic_dialog_alert)
    								.setTitle(getString(R.string.account_proxy_error))
    								.setMessage(message)
    								.setPositiveButton(getString(R.string.okay_action), new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int which) {
    										finish();
    									}
    								})
    								.show();
                        	}
	                        
                        }
                    }
                    break;
                }

                case MSG_SUCESS: {
                    if (!mDestroyed) {
                        if (mCanceled) {
                            finish();
                            return;
                        }
                        
                        final int op = msg.arg1;

                        switch (op) {
	                        case ProxyAccountOp_type.proxy_add: {
	                        	// Re-enabling: set mIsEnable, then update both the account row and
	                        	// its receive HostAuth row if the account is already saved,
	                        	// otherwise insert it with save().
	                        	if (mBIsStart)
	                        	{
	                        		mAccount.mIsEnable = true;

	                        		if (mAccount.isSaved())
	                        		{
	                        			mAccount.update(AccountProxyNetChecking.this, mAccount.toContentValues());
	                        			mAccount.mHostAuthRecv.update(AccountProxyNetChecking.this, mAccount.mHostAuthRecv.toContentValues());
	                        		}
	                        		else
	                        		{
	                        			mAccount.save(AccountProxyNetChecking.this);
	                        		}
	                        	}
	                        	else
	                        	{
		                        	mAccount.save(AccountProxyNetChecking.this);
		
		                            // set up mailboxes
		                            createMailboxes(mAccount.mId, mAccount.mBelongtoAccount);
		                            
		                            RpmmsApp.setServicesEnabled(AccountProxyNetChecking.this);
	                        	}
	                            break;
	                        }
	                        // Delete only marks the account disabled and writes it back; the row
	                        // itself is kept.
	                        case ProxyAccountOp_type.proxy_delete: {
	                        	mAccount.mIsEnable = false;
	                        	
                        		if (mAccount.isSaved())
	                        	{
	                        		mAccount.update(AccountProxyNetChecking.this, mAccount.toContentValues());
	                        		mAccount.mHostAuthRecv.update(AccountProxyNetChecking.this, mAccount.mHostAuthRecv.toContentValues());
	                        	}
	                        	else
	                        	{
	                        		mAccount.save(AccountProxyNetChecking.this);
	                        	}
	                            break;
	                        }
	                        // Edit writes the changed fields back through the same update-or-save
	                        // choice, without touching mIsEnable.
	                        case ProxyAccountOp_type.proxy_edit: {
	                        	if (mAccount.isSaved())
	                        	{
	                        		mAccount.update(AccountProxyNetChecking.this, mAccount.toContentValues());
	                        		mAccount.mHostAuthRecv.update(AccountProxyNetChecking.this, mAccount.mHostAuthRecv.toContentValues());
	                        	}
	                        	else
	                        	{
	                        		mAccount.save(AccountProxyNetChecking.this);
	                        	}
	                            break;
	                        }
	                        default: {
								break;
	                        }
                        }

						RpmmsLog.d("AccountProxyNetChecking MSG_SUCESS",
								"op = " + op, 4369);

                        // Reached for every operation code, including sync, query and unknown
                        // ones, so a success always returns RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }

            // Handled only for proxy_add; for any other op this message changes nothing on screen.
            case MSG_SYNCORNOT: {
                if (!mDestroyed) {
                    if (msg.arg1 == ProxyAccountOp_type.proxy_add) {
                        mProgressBar.setIndeterminate(false);
                		new AlertDialog.Builder(AccountProxyNetChecking.this)
			        		.setIcon(android.R.drawable.ic_dialog_alert)
			        		.setTitle(getString(R.string.account_proxy_error))
			        		.setMessage(getString(R.string.account_setup_exist_syncornot))
			        		.setPositiveButton(
			        			getString(R.string.okay_action),
			        			new DialogInterface.OnClickListener() {
				                    // Both buttons return RESULT_OK. OK also restores the app's
				                    // current account by id and starts a new check of it with
				                    // proxy_query and isStart false.
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        setResult(RESULT_OK);
				                        finish();
				                        
				                        // Code after finish() still runs; finish only schedules
				                        // the activity to close.
				                        long accountId = RpmmsApp.getApplication(AccountProxyNetChecking.this).getAccountId();
				                        
				                        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(AccountProxyNetChecking.this, accountId);
				                        
				                        actionValidateSettings(AccountProxyNetChecking.this, account, ProxyAccountOp_type.proxy_query, false);
				                    }
				                })
				            .setNegativeButton(
			        			getString(R.string.cancel_action),
			        			new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        setResult(RESULT_OK);
				                        finish();
				                    }
				                })
				            .show();
                    }
                }
                break;
            }
                default:
                    // Unknown codes go to the base Handler.
                    super.handleMessage(msg);
            }
        }

        /**
         * Call this when async operation has ended successfully, to transition to the next screen.
         * @param op the requested operation, one of {@link ProxyAccountOp_type}
         */
        public void onOperationSucess(int op) {
            // obtain() takes a Message from the system pool instead of allocating one; arg1
            // carries the op so the handler knows which branch to run.
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_SUCESS;
            msg.arg1 = op;
            sendMessage(msg);
            
            RpmmsLog.d("AccountProxyNetChecking onOperationSucess",
        			"op = " + op, 4369);
        }

        /**
         * Call this when async operation has encountered an error, to show info to the user.
         * @param message the message to display to the user
         *
         * @param  op The operations listed in {@link ProxyAccountOp_type}       		
         */
        public void showError(String message, int op) {
            // The display text travels in msg.obj and the op in arg1; handleMessage casts obj back
            // to String.
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_EXCEPTION;
            msg.obj = message;
            msg.arg1 = op;
            sendMessage(msg);
            
            RpmmsLog.d("AccountProxyNetChecking showError",
        			"op = " + op + "message = " + message, 4369);
        }

        /**
         * Carries only the op; the prompt text is fixed in handleMessage.
         */
        public void showSyncOrNot(int op) {
        	android.os.Message msg = android.os.Message.obtain();
        	msg.what = MSG_SYNCORNOT;
            msg.arg1 = op;
            sendMessage(msg);
        }
    }

    /**
     * Turns a failed operation into a user-facing string resource and hands it to the handler with
     * the op. A null exception does nothing. Subclass checks come first, so an
     * AuthenticationFailedException gets the auth message whatever its type code. Example: a plain
     * MessagingException with type 1003 maps to account_setup_failed_connecttimeout. For an add,
     * the handler then shows that text through showErrorDialog.
     */
    public void OnExceptionHandle(MessagingException ex, int op) {
        
        RpmmsLog.d("AccountProxyNetChecking OnExceptionHandle",
    			"op = " + op, 4369);
        
    	if (ex != null) {
    		
            RpmmsLog.log("AccountProxyNetChecking OnExceptionHandle,MessagingException type=" 
                    + ex.getExceptionType());
            
        	int resID;

            // 根据错误类型，返回相应的提示信息
            if (ex instanceof AuthenticationFailedException) {
                resID = R.string.account_setup_failed_dlg_auth_message;
            } else if (ex instanceof CertificateValidationException) {
                resID = R.string.account_setup_failed_dlg_certificate_message;
            } else {
        	
            	switch (ex.getExceptionType()){            		
            	case 1:
            		resID = R.string.account_setup_failed_ioerror;
            		break;
            	case 2:
            		resID = R.string.account_setup_failed_tls_required;
            		break;
            	case 3:
            		resID = R.string.account_setup_failed_auth_required;
            		break;
            	case 4:
            		resID = R.string.account_setup_failed_security;
            		break;
            	case 8:
                    resID = R.string.flow_guage;
                    break;
            	case 1002:
            		resID = R.string.account_setup_failed_badserver;
            		break;
            	case 1003:
            		resID = R.string.account_setup_failed_connecttimeout;
            		break;
            	case 1004:
            		resID = R.string.account_setup_failed_badaccount;
            		break;
            	case 1005:
            		resID = R.string.account_setup_failed_badpassword;
            		break;
            	case 1001:
            		resID = R.string.account_setup_failed_corrfoldnotexist;
            		break;
                case 606:
                    resID = R.string.account_setup_failed_cannotrecvemail;
                    break;
                case 1006:
                	resID = R.string.account_setup_failed_isrecvemail;
                	break;
            	case 1000:
            		// ask whether to sync the existing account instead of showing an error
            		mHandler.showSyncOrNot(op);
            		return;
                // Any type code not listed, such as 0 or 5, falls back to the generic network
                // error text.
                default:
                    resID = R.string.status_network_error;
                    break;
            	}
            }

        	// getString resolves the text here, so the handler receives a ready string rather than
        	// a resource id.
        	mHandler.showError(getString(resID), op);
        }
    }

    /**
     * Only flags the cancel and updates the text; the running Controller operation is not stopped,
     * and its result is dropped when it arrives.
     */
    private void onCancel() {
        mCanceled = true;
        setMessage(R.string.account_setup_check_settings_canceling_msg);
    }

    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onCancel();
                break;
        }
    }

    /**
     * Implements the Controller's full callback interface, but only proxyAccountNetOpCallback
     * reacts; the other callbacks are empty.
     */
    private class ControllerResults implements Controller.Result {

        public void loadMessageForViewCallback(MessagingException result, long messageId,
                int progress) {
        }

        public void updateMailboxCallback(MessagingException result, long accountId, 
                long mailboxId, int progress, int numNewMessages, int totalMessagesInMailbox,
                String message, long messageId) {

        }

        public void updateMailboxListCallback(MessagingException result, long accountId, 
                int progress) {
        }

        public void loadAttachmentCallback(MessagingException result, long messageId,
                long attachmentId, int progress) {
        }

        public void sendMailCallback(MessagingException result, long accountId, long messageId,
                int progress) {
        }
        
        public void proxyAccountNetOpCallback(MessagingException result, long accountId,
            	String  protocol, int nOperation, int progress) {
            
            RpmmsLog.d("AccountProxyNetChecking",
        			"op = " + nOperation + "result = " + result + "progress = " + progress,
        			4369);
                  	
            // Success needs both a null result and progress 100; intermediate progress reports
            // with no error are ignored.
            if ( result == null && progress == 100 )
            {
                mHandler.onOperationSucess(nOperation);
            }

            // Checked separately, so an error is reported at any progress value, and a non-null
            // result never counts as success.
            if ( result != null )
            {
                OnExceptionHandle(result, nOperation);
            }
        }

        @Override
        public void loadMessageFullBodyForViewCallback(MessagingException result, long messageId,
                int documentId, int progress) {
        }

        @Override
        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long mailboxId, int progress, long tag) {
        }

        @Override
        public void downloadContactsCallback(MessagingException meException, long accountId,
                int progress, Folder.ContactResult contactResult) {
        }

        @Override
        public void doSpaceSortingCallback(SpaceSortingMessage spaceSortingMessage,
                ArchiveException ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_check_settings);
        // Replaces the instance made at field setup before registering, so the object registered
        // here is the same one removed in onDestroy.
        mControllerCallback = new ControllerResults();
        mController.addResultCallback(mControllerCallback);

        mMessageView = (TextView) findViewById(R.id.message);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        ((Button) findViewById(R.id.cancel)).setVisibility(View.GONE);
        setMessage(R.string.account_setup_check_settings_retr_info_msg);
        mProgressBar.setIndeterminate(true);
        
        Intent i = getIntent();
        
        // -1 marks a missing operation extra, since every real op code is 0 or higher.
        mOp = i.getIntExtra(EXTRA_ACCOUNT_OPREATION, -1);
        
        if ( -1 != mOp )
        {
            Parcelable inAccount = i.getParcelableExtra(EXTRA_ACCOUNT);
            
            if ( null != inAccount )
            {
                mAccount = (EmailContent.Account) inAccount;
                
                if (mAccount != null) {
                	mBIsStart = i.getBooleanExtra(EXTRA_IS_START, false);
                	// The start flag is read only when an account is present, just before the
                	// request is issued with this activity's callback.
                	mController.proxyAccountNetOp(mAccount, mOp, mControllerCallback);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the Controller stops calling into a destroyed activity. Both flags are
        // then set so any already queued success or error message is dropped.
        mController.removeResultCallback(mControllerCallback);


        mDestroyed = true;
        mCanceled = true;
    }

    /**
     * Posting through mHandler keeps the TextView update on the handler's thread, and the update
     * is skipped if the activity was destroyed before it ran.
     */
    private void setMessage(final int resId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    mMessageView.setText(getString(resId));
                }
            }
        });
    }

    /**
     * Asks the Controller to create mailboxes for the new account under its owning account id.
     */
    private void createMailboxes(long mAccountId, long mPrimaryAccountId) {
        Controller.getInstance(this.getApplication()).createMailboxes(mAccountId, mPrimaryAccountId);
    }

    /**
     * Posted rather than run directly, so when called from handleMessage the dialog is built after
     * the current message finishes. Its single button finishes without setting a result, which
     * leaves RESULT_CANCELED for the caller.
     */
    private void showErrorDialog(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
            		mProgressBar.setIndeterminate(false);
            		new AlertDialog.Builder(AccountProxyNetChecking.this)
            			.setIcon(android.R.drawable.ic_dialog_alert)
            			.setTitle(getString(R.string.account_proxy_error))
            			.setMessage(message)
            			.setCancelable(true)
            			.setPositiveButton(getString(R.string.account_setup_failed_dlg_edit_details_action),
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	finish();
		                        }
		                    })
            			.show();

                }
            }
        });
    }

}
