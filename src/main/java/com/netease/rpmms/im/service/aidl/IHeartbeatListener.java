/*
 * Carries a heartbeat-interval notice from one process to another over Binder. The Proxy writes
 * the interface token, the connection's binder and the interval into a Parcel and sends them
 * one-way. Stub.onTransact checks the token, reads the two values back in the same order and calls
 * onHeartbeatRecive on the receiving object, which extends Stub.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told about the heartbeat interval of a connection. One-way.
 */
public interface IHeartbeatListener extends IInterface {
    public void onHeartbeatRecive(IImConnection connection, int interval) throws RemoteException;

    public static abstract class Stub extends Binder implements IHeartbeatListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onHeartbeatRecive = (IBinder.FIRST_CALL_TRANSACTION);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IHeartbeatListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IHeartbeatListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IHeartbeatListener)) {
                return (IHeartbeatListener) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onHeartbeatRecive: {
                    data.enforceInterface(DESCRIPTOR);
                    // The connection arrives as a binder and is wrapped again by
                    // IImConnection.Stub.asInterface. A null binder, sent for a null connection,
                    // comes back as a null connection.
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    // Nothing is written to reply, because the one-way send in the Proxy passes no
                    // reply parcel.
                    this.onHeartbeatRecive(_arg0, _arg1);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHeartbeatListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onHeartbeatRecive(IImConnection connection, int interval) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    data.writeInt(interval);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver to run.
                    // Any exception the receiver throws is therefore never reported back to this
                    // caller.
                    mRemote.transact(TRANSACTION_onHeartbeatRecive, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws a RemoteException.
                    data.recycle();
                }
            }
        }
    }
}
