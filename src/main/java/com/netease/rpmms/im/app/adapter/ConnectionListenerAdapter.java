package com.netease.rpmms.im.app.adapter;

import android.os.Handler;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IConnectionListener;
import com.netease.rpmms.im.service.aidl.IImConnection;

/**
 * An IConnectionListener whose state and presence events do nothing unless overridden. A
 * request result (onHandle) is passed on to the Handler given at construction as a message
 * with what = the result code and obj = the error (or null), so it is handled on that
 * Handler's thread.
 */
public abstract class ConnectionListenerAdapter extends IConnectionListener.Stub {
    private static final String TAG = "ConnectionListenerAdapter";

    protected Handler mHandler;

    public ConnectionListenerAdapter(Handler handler) {
        mHandler = handler;
    }

    public void onConnectionStateChange(IImConnection connection, int state, ImErrorInfo error) {
        RpmmsLog.d(TAG, "onConnectionStateChange state=" + state, 4369);
    }

    public void onSelfPresenceUpdated(IImConnection connection) {
        RpmmsLog.d(TAG, "onSelfPresenceUpdated", 4369);
    }

    public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) {
        RpmmsLog.d(TAG, "onUpdateSelfPresenceError", 4369);
    }

    public void onHandle(IImConnection connection, int what, ImErrorInfo error)
            throws RemoteException {
        RpmmsLog.d(TAG, "onHandle what=" + what, 4369);
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, error));
        }
    }
}
