/*
 * Runs the startup screen: it clears the saved login status, enables the mail service and, after a
 * one-second delay, decides which screen to open next. Every step is a message posted to
 * StartupHandler, which calls back into the activity on the thread that created it. MSG_START
 * checks the platform SDK and then either shows the blocking version dialog or runs
 * MSG_RIGHT_FLOW. That step reads the account state and posts a message that opens the bind screen
 * or the login screen and finishes this one. onDestroy drops any queued step, so no screen is
 * opened after the activity is gone.
 */
package com.netease.rpmms.loginex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import junit.framework.Assert;

public class AccountStartupActivityEx extends ActivityEx {
    /**
     * The handler is created with the activity, so it is bound to that thread's looper and runs
     * each step in order on the UI thread.
     */
    private StartupHandler mHandler = new StartupHandler();

    private final int MSG_BIND_USER_AUTOLOGIN = 2;

    private final int MSG_JUST_NUMBER_USER = 3;

    private final int MSG_VERSION_DIALOG = 4;

    private final int MSG_RIGHT_FLOW = 5;

    private final int MSG_START = 7;

    /**
     * Builds a non-cancelable error dialog whose text takes the OS version string and the fixed
     * "1.6" text as format arguments. Its only button closes the whole application. Returns null
     * when the builder or the layout inflation yields nothing, and onVersionDialog then goes on
     * with the normal flow.
     */
    AlertDialog createVersionDialog(Activity context) {
        AlertDialog tempd = new AlertDialog.Builder(context).create();
        if (tempd == null) {
            return null;
        }

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.version_dialog_layout, null);
        if (view == null) {
            return null;
        }

        TextView tv = (TextView) view.findViewById(R.id.version_dialog_layout_textview);
        tv.setText(getResources().getString(R.string.login_note_version_error, Helpers.osVersionStr(), "1.6"));

        tempd.setView(view);
        tempd.setCancelable(false);
        tempd.setTitle(getString(R.string.error));
        tempd.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RpmmsApp.getApplication(AccountStartupActivityEx.this).closeApplication();
            }
        });
        return tempd;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.account_login_startup);
        AccountConfigEx.SetAccountLoginStatus(getApplication(), false);
        RpmmsApp.setMailServiceEnabled(getApplication(), true);

        // The message is delayed by 1000 ms, so the startup layout stays visible for a second
        // before routing.
        mHandler.customMessage(MSG_START, true);
    }

    void onMessageAutoLogin() {
        Intent intent = new Intent();
        intent.setClass(AccountStartupActivityEx.this, LoginActivityEx.class);
        LoginInfo loginInfo = new LoginInfo(LoginInfo.TYPE_BOUND);
        // Settings of the bound account come from the saved config. An online net type is switched
        // to the quick one before the info is handed to LoginActivityEx.
        loginInfo.readFromConfigFile(this);
        if (loginInfo.netType() == LoginInfo.NET_ONLINE) {
            loginInfo.setNetType(LoginInfo.NET_QUICK);
        }
        intent.putExtra(LoginInfo.INTENT_FLAG, loginInfo);
        // finish() removes the startup screen, so Back does not return to it.
        startActivity(intent);
        finish();
    }

    void onMessageJustNumber() {
        Intent intent = new Intent();
        intent.setClass(AccountStartupActivityEx.this, LoginBindActivityEx.class);
        startActivity(intent);
        finish();
    }

    void onMessageStart() {
        if (Helpers.checkPhoneSDK()) {
            mHandler.customMessage(MSG_RIGHT_FLOW, false);
        }
        else {
            mHandler.customMessage(MSG_VERSION_DIALOG, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startServiceIfNeed();
    }

    @Override
    protected void onDestroy() {
        // Removing all five message codes keeps any queued step, such as the delayed MSG_START,
        // from starting another activity after destruction.
        mHandler.removeMessages(MSG_START);
        mHandler.removeMessages(MSG_RIGHT_FLOW);
        mHandler.removeMessages(MSG_VERSION_DIALOG);
        mHandler.removeMessages(MSG_JUST_NUMBER_USER);
        mHandler.removeMessages(MSG_BIND_USER_AUTOLOGIN);
        super.onDestroy();
    }

    void onRightFlow() {
        // New users and number-only accounts both go to the bind screen, and bound accounts with
        // auto-login go to the login screen. Any other result fails the JUnit assertion, which
        // throws.
        switch (AccountConfigEx.checkAccountValid(this)) {
            case EAccountValidNewUser:
            case EAccountValidJustNumber:
                mHandler.customMessage(MSG_JUST_NUMBER_USER, false);
                break;
            case EAccountValidBindedAutoLogin:
                mHandler.customMessage(MSG_BIND_USER_AUTOLOGIN, false);
                break;
            default:
                Assert.assertTrue(false);
                break;
        }

    }

    void onVersionDialog() {
        AlertDialog versionDialog = createVersionDialog(AccountStartupActivityEx.this);
        if (versionDialog == null) {
            // If the dialog cannot be built, startup continues as if the SDK check had passed.
            mHandler.customMessage(MSG_RIGHT_FLOW, false);
        }
        else {
            versionDialog.show();
        }
    }

    /**
     * This runs on every resume. When the app service is not connected, an empty callback is
     * registered with the handler, and connecting is left to callWhenServiceConnected.
     */
    void startServiceIfNeed() {
        if (RpmmsApp.getApplication(AccountStartupActivityEx.this).serviceConnected() == false) {
            RpmmsApp.getApplication(AccountStartupActivityEx.this).callWhenServiceConnected(mHandler, new Runnable() {
                public void run() {
                }
            });
        }
    }

    private class StartupHandler extends Handler {

        /**
         * With delayed set to true the message is posted after 1000 ms. With false it is queued at
         * once, but still runs only after the current message finishes.
         */
        public void customMessage(int messageWhat, boolean delayed) {
            if (!delayed) {
                sendEmptyMessage(messageWhat);
            }
            else {
                sendEmptyMessageDelayed(messageWhat, 1000);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_USER_AUTOLOGIN:
                    onMessageAutoLogin();
                    break;
                case MSG_JUST_NUMBER_USER:
                    onMessageJustNumber();
                    break;
                case MSG_VERSION_DIALOG:
                    onVersionDialog();
                    break;
                case MSG_RIGHT_FLOW:
                    onRightFlow();
                    break;
                case MSG_START:
                    onMessageStart();
                default:
                    break;
            }
            super.handleMessage(msg);
        }

	}
}
