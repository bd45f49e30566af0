/*
 * Exposes an XMS manager to other processes through Binder: backup, cancel and reject calls are
 * forwarded to the manager obtained from the connection's adaptee. Events from that manager are
 * relayed to remote listeners. The constructor attaches one inner listener to the manager, so
 * events pass from the manager through that listener to the RemoteCallbackList.
 */
package com.netease.rpmms.im.service.old;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.RpmmsContactListListener;
import com.netease.rpmms.im.service.RpmmsXmsManager;
import com.netease.rpmms.im.service.aidl.IRpmmsXmsListener;
import com.netease.rpmms.im.service.aidl.IRpmmsXmsManager;

public class RpmmsXmsManagerAdapter extends IRpmmsXmsManager.Stub {
    private ImConnectionAdapter mConn;
    private RpmmsXmsManager mAdapter;
    private RpmmsXmsListenerAdapter mXmsListenerAdapter;
    /**
     * Holds the remote callbacks that the inner listener broadcasts to.
     */
    final RemoteCallbackList<IRpmmsXmsListener> mRemoteXmsListeners = new RemoteCallbackList<IRpmmsXmsListener>();
    
    public RpmmsXmsManagerAdapter(ImConnectionAdapter conn) {
        mConn = conn;
        mAdapter = mConn.getAdaptee().getRpmmsXmsManager();
        mXmsListenerAdapter = new RpmmsXmsListenerAdapter();
        mAdapter.addXmsListener(mXmsListenerAdapter);
    }

    @Override
    public int doBackUpXms(String sender) throws RemoteException {
        return mAdapter.doBackUpXms(sender);
    }

    @Override
    public void doCancelBackUpTransaction(int transcationID)
            throws RemoteException {
        // The narrowing cast keeps only the low 16 bits, so 65537 reaches the manager as 1 and
        // 40000 as -25536.
        mAdapter.doCancelBackUpTransaction((short) transcationID);
    }

    @Override
    public void doRejectBackupXms(String transcationID)
            throws RemoteException {
        mAdapter.doRejectBackupXms(transcationID);
    }

    @Override
    public void registerListener(IRpmmsXmsListener listener)
            throws RemoteException {
        // A null listener is ignored instead of being handed to RemoteCallbackList.
        if (listener != null) {
            mRemoteXmsListeners.register(listener);
        }
    }

    @Override
    public void unregisterListener(IRpmmsXmsListener listener)
            throws RemoteException {
        if (listener != null) {
            mRemoteXmsListeners.unregister(listener);
        }
    }

    /**
     * Relays each error and message event from the manager to every remote listener registered
     * when the broadcast starts.
     */
    final class RpmmsXmsListenerAdapter implements RpmmsContactListListener {

        @Override
        public void onError(ImErrorInfo error) {
            // beginBroadcast takes a snapshot of the registered listeners and must be paired with
            // finishBroadcast below. A second beginBroadcast before then throws
            // IllegalStateException.
            int N = mRemoteXmsListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IRpmmsXmsListener listener = mRemoteXmsListeners.getBroadcastItem(i);
                try {
                    listener.onError(error);
                } catch (RemoteException ex) {
                    // RemoteCallbackList drops dead listeners by itself
                }
            }
            mRemoteXmsListeners.finishBroadcast();
        }

        @Override
        public void onMessage(int status, ImMessageInfo msg) {
            int N = mRemoteXmsListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IRpmmsXmsListener listener = mRemoteXmsListeners.getBroadcastItem(i);
                try {
                    listener.onMessage(status, msg);
                } catch (RemoteException ex) {
                    // RemoteCallbackList drops dead listeners by itself
                }
            }
            mRemoteXmsListeners.finishBroadcast();
        }

    }

}
