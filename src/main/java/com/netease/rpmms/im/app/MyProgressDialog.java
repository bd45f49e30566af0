package com.netease.rpmms.im.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A horizontal progress dialog with an optional extra line under the message (for example the
 * amount of data transferred so far).
 */
public class MyProgressDialog extends ProgressDialog {
    private CharSequence mBaseMessage;
    private String mOther;
    private CharSequence mShownMessage;

    public MyProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    public void setMessage(CharSequence message) {
        if (message != null && message == mShownMessage) {
            super.setMessage(message);
            return;
        }
        mBaseMessage = message;
        showMessage();
    }

    /**
     * Shows the given text on a line of its own under the message; null removes the line.
     */
    public void setOther(String other) {
        if (other == null ? mOther == null : other.equals(mOther)) {
            return;
        }
        mOther = other;
        showMessage();
    }

    private void showMessage() {
        if (mOther == null) {
            mShownMessage = mBaseMessage;
            super.setMessage(mBaseMessage);
        } else if (mBaseMessage == null || mBaseMessage.length() == 0) {
            mShownMessage = mOther;
            super.setMessage(mOther);
        } else {
            mShownMessage = mBaseMessage + "\n" + mOther;
            super.setMessage(mShownMessage);
        }
    }
}
