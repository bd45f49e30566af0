package com.netease.rpmms.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms16.R;

/**
 * A Handler bound to an activity that turns connection events (as sent by
 * RpmmsApp.broadcastConnEvent: what = event, obj = ImErrorInfo or null) into alerts shown on
 * that activity.
 */
public class SimpleAlertHandler extends Handler {
    private static final String TAG = "SimpleAlertHandler";

    /** Failed update of the user's own presence. */
    static final int EVENT_UPDATE_SELF_PRESENCE_ERROR = 301;

    protected Activity mActivity;

    public SimpleAlertHandler(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case EVENT_UPDATE_SELF_PRESENCE_ERROR:
            ImErrorInfo error = (msg.obj instanceof ImErrorInfo) ? (ImErrorInfo) msg.obj : null;
            if (error != null) {
                showAlert(mActivity.getString(R.string.error),
                        ErrorResUtils.getErrorRes(mActivity.getResources(), error.getCode()));
            }
            break;

        default:
            RpmmsLog.d(TAG, "event " + msg.what, 257);
            break;
        }
    }

    /**
     * Alert shown when the IM service or its connection cannot be reached.
     */
    public void showServiceErrorAlert() {
        showAlert(mActivity.getString(R.string.error), mActivity.getString(R.string.service_error));
    }

    protected void showAlert(String title, String message) {
        if (mActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
