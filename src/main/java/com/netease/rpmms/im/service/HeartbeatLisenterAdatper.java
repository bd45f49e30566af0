/*
 * Binder stub that receives heartbeat callbacks for an IImConnection. onHeartbeatRecive runs on a
 * binder thread, so it posts onHeartbeat to the given Handler. onHeartbeat then runs on that
 * handler's thread and only logs the interval.
 */
package com.netease.rpmms.im.service;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.netease.rpmms.im.service.aidl.IHeartbeatListener;
import com.netease.rpmms.im.service.aidl.IImConnection;

/**
 * to deal with the heart beat call back
 */
public class HeartbeatLisenterAdatper extends IHeartbeatListener.Stub {


    private static final String TAG = "HeartbeatLisenterAdatper";

    private Handler mHandler;

    public HeartbeatLisenterAdatper(Handler  handler) {
        mHandler = handler;
    }

    /**
     * Runs on the handler's thread; it only logs the interval.
     */
    public void onHeartbeat(IImConnection connection,int interval) {
        Log.i(TAG,"onHeartbeat  interval is:"+interval);
    }

    @Override
    public void onHeartbeatRecive(final IImConnection connection,final int interval) throws RemoteException {
        Log.i(TAG,"onHeartbeatRecive befor pust runnable");
        // Parameters are final so the Runnable can capture them; the call returns before
        // onHeartbeat runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
               onHeartbeat(connection,interval);
            }
        });
        Log.i(TAG,"onHeartbeatRecive after pust runnable");
    }
}
