/*
 * Notifies a listener of each connection the service creates, passing the connection as a binder.
 * Proxy writes the interface token and the connection's binder and sends them one-way.
 * Stub.onTransact checks the token, rebuilds an IImConnection with IImConnection.Stub.asInterface
 * and calls onConnectionCreated on the subclass.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by the service about every connection it creates. One-way.
 */
public interface IConnectionCreationListener extends IInterface {
    public void onConnectionCreated(IImConnection connection) throws RemoteException;

    public static abstract class Stub extends Binder implements IConnectionCreationListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onConnectionCreated = (IBinder.FIRST_CALL_TRANSACTION);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IConnectionCreationListener";

        public Stub() {
            // Ties this object to DESCRIPTOR, the link that queryLocalInterface needs in order to
            // return it from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IConnectionCreationListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IConnectionCreationListener)) {
                return (IConnectionCreationListener) localInterface;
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
                    // Answers a name query with DESCRIPTOR; the event case below writes nothing to
                    // reply because it arrives one-way.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionCreated: {
                    // Throws when the parcel's token differs from DESCRIPTOR, before the binder is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    this.onConnectionCreated(_arg0);
                    return true;
                }
            }
            // Codes other than the two above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends the event to a listener behind a remote binder; mRemote is its only state.
         */
        private static class Proxy implements IConnectionCreationListener {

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
            public void onConnectionCreated(IImConnection connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null connection is written as a null binder rather than rejected.
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    // One-way: transact does not wait for the listener and gets no reply, so this
                    // caller never sees the listener's failures.
                    mRemote.transact(TRANSACTION_onConnectionCreated, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel returns to the pool even if transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
