/*
 * Delivers connection events from the service to a listener in another process: state changes,
 * self-presence updates and their failures, and other results through onHandle. Every event is
 * one-way. Proxy writes the interface token, the connection's binder, any int argument and an
 * optional ImErrorInfo, then sends them without waiting; Stub.onTransact checks the token, reads
 * the fields back in that order and calls the subclass's method. An optional error is written as a
 * 1 or 0 marker, followed by the error's fields when the marker is 1. Three of the four events
 * carry one.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;

/**
 * Receives the events of a connection. onHandle carries results such as 1001 (password
 * changed) and 1002 (password change failed). One-way.
 */
public interface IConnectionListener extends IInterface {
    /**
     * state travels as a plain int; a null error reaches the listener as null.
     */
    public void onConnectionStateChange(IImConnection connection, int state, ImErrorInfo error) throws RemoteException;

    public void onSelfPresenceUpdated(IImConnection connection) throws RemoteException;

    public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) throws RemoteException;

    public void onHandle(IImConnection connection, int what, ImErrorInfo error) throws RemoteException;

    public static abstract class Stub extends Binder implements IConnectionListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onConnectionStateChange = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onSelfPresenceUpdated = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_onUpdateSelfPresenceError = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_onHandle = (IBinder.FIRST_CALL_TRANSACTION+3);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IConnectionListener";

        public Stub() {
            // Links this object to DESCRIPTOR so queryLocalInterface can return it from
            // asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IConnectionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IConnectionListener)) {
                return (IConnectionListener) localInterface;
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
                    // Answers a name query with DESCRIPTOR; no event case writes to reply, since
                    // all arrive one-way.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionStateChange: {
                    // Each case throws on a token other than DESCRIPTOR before reading any field.
                    data.enforceInterface(DESCRIPTOR);
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    // state is read before the error marker; marker 0 leaves the error null, and
                    // any other value reads an ImErrorInfo from the bytes that follow.
                    int _arg1 = data.readInt();
                    ImErrorInfo _arg2 = null;
                    if (data.readInt() != 0) {
                        _arg2 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onConnectionStateChange(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onSelfPresenceUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only event with nothing after the connection's binder.
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    this.onSelfPresenceUpdated(_arg0);
                    return true;
                }
                case TRANSACTION_onUpdateSelfPresenceError: {
                    data.enforceInterface(DESCRIPTOR);
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    ImErrorInfo _arg1 = null;
                    // With no int argument, the marker follows the binder directly, matching
                    // Proxy's onUpdateSelfPresenceError.
                    if (data.readInt() != 0) {
                        _arg1 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onUpdateSelfPresenceError(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onHandle: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as onConnectionStateChange, and only the code distinguishes
                    // them, so swapped codes would deliver a result as a state change.
                    IImConnection _arg0 = IImConnection.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    ImErrorInfo _arg2 = null;
                    if (data.readInt() != 0) {
                        _arg2 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onHandle(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends each event to a listener behind a remote binder and holds only that binder.
         */
        private static class Proxy implements IConnectionListener {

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
            public void onConnectionStateChange(IImConnection connection, int state, ImErrorInfo error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    data.writeInt(state);
                    // Example: state 2 with no error writes token, binder, 2, 0; with an error it
                    // writes token, binder, 2, 1 and then the error's fields.
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY sends without waiting and with no reply parcel, so the
                    // listener's failures never return to this caller.
                    mRemote.transact(TRANSACTION_onConnectionStateChange, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even if transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onSelfPresenceUpdated(IImConnection connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    mRemote.transact(TRANSACTION_onSelfPresenceUpdated, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    // The marker here comes right after the binder, since this event has no int
                    // argument.
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onUpdateSelfPresenceError, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onHandle(IImConnection connection, int what, ImErrorInfo error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((connection != null) ? connection.asBinder() : null);
                    // what is written before the error marker, the order the Stub reads them.
                    data.writeInt(what);
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onHandle, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
