/*
 * Defines a one-way binder callback for message events and errors, with a Stub on the receiving
 * side and a Proxy on the sending side. The Proxy packs each call into a Parcel and sends it
 * without waiting for a reply. The Stub's onTransact unpacks that Parcel and calls the local
 * implementation. Both sides write or check the interface token first, then a 1/0 flag before each
 * parcelable argument, so the reader knows whether to build an object or pass null. asInterface
 * chooses between the local object and a Proxy.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

/**
 * Receives the progress (2001), cancel (2002), success (2003) and errors of an SMS/MMS
 * backup. One-way.
 */
public interface IRpmmsXmsListener extends IInterface {
    /**
     * type is sent as a plain int ahead of info; a null info arrives as null on the receiving
     * side.
     */
    public void onMessage(int type, ImMessageInfo info) throws RemoteException;

    public void onError(ImErrorInfo errorInfo) throws RemoteException;

    /**
     * Implementations extend Stub; the constructor registers the object under DESCRIPTOR, which is
     * what lets queryLocalInterface find it within the same process.
     */
    public static abstract class Stub extends Binder implements IRpmmsXmsListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION+1);
        /**
         * Written as the token at the start of every call and checked by enforceInterface on
         * receipt; a mismatch makes the receiver throw instead of dispatching to a method.
         */
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IRpmmsXmsListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IRpmmsXmsListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IRpmmsXmsListener)) {
                return (IRpmmsXmsListener) localInterface;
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
                // Answers the framework's query for the interface name; it is the only transaction
                // here that writes to reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: type, then the presence flag,
                    // then the body; changing either side alone misreads every later field.
                    int _arg0 = data.readInt();
                    ImMessageInfo _arg1 = null;
                    if (data.readInt() != 0) {
                        _arg1 = ImMessageInfo.CREATOR.createFromParcel(data);
                    }
                    // Nothing is written to reply, because the Proxy sends these calls one-way
                    // with a null reply parcel.
                    this.onMessage(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    ImErrorInfo _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onError(_arg0);
                    return true;
                }
            }
            // Unknown codes fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRpmmsXmsListener {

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
            public void onMessage(int type, ImMessageInfo info) throws RemoteException {
                // The parcel comes from a pool; recycling it in finally returns it even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the remote onMessage
                    // to run, so the caller learns nothing of its outcome.
                    mRemote.transact(TRANSACTION_onMessage, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(ImErrorInfo errorInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 flag written here is the one the Stub tests before calling
                    // ImErrorInfo.CREATOR.
                    if (errorInfo != null) {
                        data.writeInt(1);
                        errorInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onError, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
