/*
 * Runs step two of the sign-in flow: it collects a phone number, requests an SMS code, then
 * verifies number and code before choosing the next screen. Work runs in two places, an AsyncTask
 * that requests the code and a Thread that verifies it. Neither touches the UI directly; both post
 * message codes to mHandler, which dispatches them on the thread that created the activity. A
 * static countdown in second limits code requests: 180 means idle, and any lower value means a
 * countdown is running. The error code travels from background work to the dialogs through
 * mErrorCode.
 */
package com.netease.rpmms.loginex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.login.AccountInfo;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class LoginStep2CheckActivityEx extends ActivityEx implements
                                            View.OnClickListener, TextWatcher {
    static final String TAG = "LoginStep2CheckActivityEx";

    /**
     * Id passed to showDialog and dismissDialog for the verification progress dialog, which is
     * built lazily in onCreateDialog.
     */
    static final int DIALOG_PROCESS = 1;
    final static int MSG_SCEOND = 1;
    final static int MSG_SEND_ERROR = 2;
    final static int MSG_VERTIFY_START = 3;
    final static int MSG_VERTIFY_OK = 4;
    final static int MSG_VERTIFY_ERROR = 5;

    View    mBottomBar;
    Button  mButtonAuthCode;
    Button  mButtonBack;
    Button  mButtonNext;
    EditText mEditAuthCode;
    EditText mEditPhoneNumber;

    LoginInfo   mLoginInfo;

    /**
     * Posts a bare message code to mHandler, either immediately or one second later. The delayed
     * form is what drives the countdown ticks.
     */
    void customMessage(int message, boolean useDelay) {
        if(useDelay)
            mHandler.sendEmptyMessageDelayed(message, 1000);
        else
            mHandler.sendEmptyMessage(message);
    }
    /**
     * Static, so one countdown is shared by every instance of this screen. 180 is the idle value
     * that onButton checks before it sends a new request.
     */
    static int second = 180;
    /**
     * One countdown tick. Starting from 179, which onButton sets, ticks run through 178..1 and
     * reschedule each second. The tick that reaches 0 resets to 180, restores the request label,
     * and clears any pending ticks.
     */
    void onMessgeSecond() {
        --second;
        mButtonAuthCode.setText(this.getString(R.string.login_step_button_wait, second));
        mButtonAuthCode.invalidate();
        if (second > 0) {
            customMessage(MSG_SCEOND, true);
        } else {
            second = 180;
            mButtonAuthCode.setText(R.string.login_step_button_getauth);
            mHandler.removeMessages(MSG_SCEOND);
        }
    }

    /**
     * Posted by onButtonNext after its field checks pass. The progress dialog is shown before the
     * thread starts so that cancelling it can stop the result being delivered.
     */
    void onMessageVertifyStart() {
        showDialog(DIALOG_PROCESS);
        startVertifyThread();
    }

    /**
     * Written by the verification thread or the AuthCodeTask just before posting an error message,
     * then read by the handler to choose the error text.
     */
    int mErrorCode;

    /**
     * Picks the third screen from the LoginInfo type. Bind goes to the email/password screen,
     * create to the create screen, and auto-register straight to the login activity. The trimmed
     * code and number are stored into mLoginInfo before it is forwarded.
     */
    void onMessageVertifyOk() {
        dismissDialog(DIALOG_PROCESS);
        Class cls = null;
        switch (mLoginInfo.type()) {
            case LoginInfo.TYPE_BIND:
                cls = LoginStep3BindActivityEx.class;
                break;
            case LoginInfo.TYPE_CREATE:
                cls = LoginStep3CreateActivityEx.class;
                break;
            case LoginInfo.TYPE_AUTO_REGISTER:
                cls = LoginActivityEx.class;
                break;
            default:
                Assert.assertTrue(false);
        }
        if (cls == null)
            finish();
        Intent intent = new Intent(this, cls);
        mLoginInfo.setAuthCode(mEditAuthCode.getText().toString().trim());
        mLoginInfo.setPhoneNumber(mEditPhoneNumber.getText().toString().trim());
        intent.putExtra(LoginInfo.INTENT_FLAG, mLoginInfo);
        startActivity(intent);
    }

    void onMessageVertifyError() {
        dismissDialog(DIALOG_PROCESS);
        AccountLoginNoteEx.noteRegsiterError(this, mErrorCode);
    }

    /**
     * Shown when the code request fails. Pressing OK sets second to 0 and schedules a tick. That
     * tick brings the count to -1, which fails the >0 test, so the countdown resets to 180 about
     * one second later and a new request is allowed.
     */
    void onMessageError() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.login_error_sms_title)
            .setMessage(AccountLoginNoteEx.getRegisterErrorString(this, mErrorCode))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    second = 0;
                    customMessage(MSG_SCEOND, true);
                }
            })
            .show();
    }


    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity.
     * Messages posted from the background thread and the task are therefore handled there.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_SCEOND:
                onMessgeSecond();
                break;
            case MSG_SEND_ERROR:
                onMessageError();
                break;
            case MSG_VERTIFY_START:
                onMessageVertifyStart();
                break;
            case MSG_VERTIFY_OK:
                onMessageVertifyOk();
                break;
            case MSG_VERTIFY_ERROR:
                onMessageVertifyError();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Requests a code only while the countdown is idle (180), so taps during a countdown are
     * ignored. An invalid number shows a toast and starts nothing. On success, the countdown shows
     * 179 at once and then ticks each second.
     */
    void onButton() {
        if (second == 180) {
            if( ! AccountValidCheckEx.isValidPhoneNumber(mEditPhoneNumber.getText().toString())) {
                Toast.makeText(this, R.string.login_note_text_valid_phonenumber, Toast.LENGTH_LONG).show();
            } else {
                AccountInfo info = new AccountInfo();
                info.setNumber(mEditPhoneNumber.getText().toString().trim());
                new AuthCodeTask(info).execute();

                --second;
                mButtonAuthCode.setText(this.getString(R.string.login_step_button_wait, second));
                mButtonAuthCode.invalidate();
                customMessage(MSG_SCEOND, true);
            }
        }
    }

    void onButtonBack(){
        finish();
    }

    /**
     * Checks run in order: empty number, malformed number, empty code. Only the first failing
     * check's toast is shown, and verification starts only if all pass.
     */
    void onButtonNext() {
        if( mEditPhoneNumber.length() <= 0) {
            Toast.makeText(this, R.string.login_note_text_phonenumber, Toast.LENGTH_LONG).show();
        } else if( ! AccountValidCheckEx.isValidPhoneNumber(mEditPhoneNumber.getText().toString())) {
            Toast.makeText(this, R.string.login_note_text_valid_phonenumber, Toast.LENGTH_LONG).show();
        } else if (mEditAuthCode.length() <= 0) {
            Toast.makeText(this, R.string.login_note_text_authcode, Toast.LENGTH_LONG).show();
        } else {
            //启动验证
            customMessage(MSG_VERTIFY_START, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_step2_id_button:
            onButton();
            break;
        case R.id.login_step2_id_back:
            onButtonBack();
            break;
        case R.id.login_step2_id_next:
            onButtonNext();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step2);
        mBottomBar = this.findViewById(R.id.login_step2_id_bottombar);
        mButtonAuthCode = (Button) findViewById(R.id.login_step2_id_button);
        mButtonAuthCode.setOnClickListener(this);
        mButtonBack = (Button) findViewById(R.id.login_step2_id_back);
        mButtonBack.setOnClickListener(this);
        mButtonNext = (Button) findViewById(R.id.login_step2_id_next);
        mButtonNext.setOnClickListener(this);
        mEditAuthCode = (EditText) findViewById(R.id.login_step2_id_authcode);
        mEditAuthCode.addTextChangedListener(this);
        mEditPhoneNumber = (EditText) findViewById(R.id.login_step2_id_phonenumber);
        mEditPhoneNumber.addTextChangedListener(this);
        // Without the LoginInfo passed from step one or onNewAccount, the later steps have no type
        // to branch on.
        mLoginInfo = getIntent().getParcelableExtra(LoginInfo.INTENT_FLAG);
        if(mLoginInfo == null) {
            this.finish();
        }

        showBottomBar();
    }

    /**
     * Shows the bottom bar once with its animation. Next is enabled only while both the number and
     * the code fields are non-empty.
     */
    void showBottomBar() {
        if(mBottomBar != null) {
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
            }
            if(mEditPhoneNumber.length() > 0 && mEditAuthCode.length() > 0)
                mButtonNext.setEnabled(true);
            else
                mButtonNext.setEnabled(false);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROCESS:
            dialog = createProcessDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Cancelling the dialog clears mThreadRunning. The running thread still finishes its request
     * but then posts neither OK nor error.
     */
    Dialog createProcessDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mThreadRunning.set(false);
            }
        });
        dialog.setTitle(R.string.login_step_process_register_title);
        dialog.setMessage(getText(R.string.login_step_process_vertify_message));
        return dialog;
    }

    /**
     * Removes pending ticks and error messages, marks the activity destroyed so a late
     * AuthCodeTask result is dropped, and resets the shared countdown so the next instance can
     * request a code.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_SCEOND);
        mHandler.removeMessages(MSG_SEND_ERROR);
        mDestroyed = true;
        second = 180;
    }

    private boolean mDestroyed = false;

    /**
     * Fires for both edit fields, since this activity is registered as the watcher on each.
     */
    @Override
    public void afterTextChanged(Editable s) {
        showBottomBar();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Volatile so the worker can compare itself against the current thread. Results are posted
     * only when mThreadRunning is still true and mVertifyThread is still this thread.
     */
    private volatile VertifyThread mVertifyThread = null;
    private AtomicBoolean mThreadRunning = new AtomicBoolean();

    class VertifyThread extends Thread {

        public VertifyThread(AccountInfo info) {
            super();
            mAccountInfo = info;
        }

        AccountInfo mAccountInfo = null;

        @Override
        public void run() {
            // A null AccountInfo is reported as a verification error without making a request.
            // mErrorCode keeps whatever value it had before.
            if (mAccountInfo == null) {
                customMessage(MSG_VERTIFY_ERROR, false);
                mThreadRunning.set(false);
            } else {
                // Blocking request made on this worker thread. The checks below decide whether its
                // result is still wanted.
                boolean result = Helpers.requestRegisterInfo(mAccountInfo, LoginStep2CheckActivityEx.this);
                if (mThreadRunning.get() && mVertifyThread == this) {
                    if (result == true) {
                        customMessage(MSG_VERTIFY_OK, false);
                    } else {
                        mErrorCode =  mAccountInfo.getErrorCode();
                        customMessage(MSG_VERTIFY_ERROR, false);
                    }
                }
                // Only the current thread clears the running flag. An older thread that was
                // replaced must not clear the flag set for its successor.
                if (mVertifyThread == this) {
                    mThreadRunning.set(false);
                }
            }
        }
    }

    /**
     * Interrupts and drops any previous worker before starting a new one. That worker then no
     * longer matches mVertifyThread and cannot post a result. The flag is set before start() so
     * the new thread sees it as running.
     */
    void startVertifyThread() {
        if (mVertifyThread != null) {
            mVertifyThread.interrupt();
            mVertifyThread = null;
        }
        AccountInfo info = new AccountInfo();
        info.setAuthCode(mEditAuthCode.getEditableText().toString().trim());
        info.setNumber(mEditPhoneNumber.getEditableText().toString().trim());
        mVertifyThread = new VertifyThread(info);
        mThreadRunning.set(true);
        mVertifyThread.start();
    }

    /**
     * Requests the SMS code off the main thread. Only failures are reported back, and only while
     * the activity is alive.
     */
    private class AuthCodeTask  extends AsyncTask<String, Void, Boolean> {

        AccountInfo mAccountInfo = null;

        public AuthCodeTask(AccountInfo info) {
            super();
            mAccountInfo = info;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            return Helpers.requestAuthCode(mAccountInfo, LoginStep2CheckActivityEx.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, after onDestroy if the activity has already
            // gone. mDestroyed guards against showing a dialog for a closed screen.
            if (!result && !mDestroyed) {
                mErrorCode =  mAccountInfo.getErrorCode();
                customMessage(MSG_SEND_ERROR, false);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Entry that skips step 1 with type TYPE_BIND and the given credentials, which the bind step
     * then fills in.
     */
    public static void onNewAccount(Context context, String email, String password){
        Intent intent = new Intent(context, LoginStep2CheckActivityEx.class);
        LoginInfo info = new LoginInfo(LoginInfo.TYPE_BIND);
        info.setEmail(email);
        info.setPassword(password);
        intent.putExtra(LoginInfo.INTENT_FLAG, info);
        context.startActivity(intent);
    }
}
