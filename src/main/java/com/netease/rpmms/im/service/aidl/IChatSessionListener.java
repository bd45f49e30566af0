/*
 * Carries chat-session events from the service side to a listener in another process. A Proxy
 * packs each event into a Parcel in a fixed order and sends it one-way under its transaction code.
 * On the receiving side, Stub.onTransact checks the interface token, reads the fields back in the
 * same order and calls the matching method of the Stub subclass. Sender and receiver share only
 * the descriptor and the codes, so the write order in Proxy and the read order in onTransact must
 * always change together.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;

/**
 * Receives chat-session events of a connection. status of onChatSessionChanged: 1 the
 * contact of the session changed, 2 the session was closed, 3 a contact was added. One-way.
 */
public interface IChatSessionListener extends IInterface {
    /**
     * A null session is written as a null binder rather than rejected.
     */
    public void onChatSessionCreated(IChatSession session) throws RemoteException;

    public void onChatSessionCreateError(String name, ImErrorInfo error) throws RemoteException;

    public void onChatSessionChanged(IChatSession session, int status, long contactId) throws RemoteException;

    public static abstract class Stub extends Binder implements IChatSessionListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onChatSessionCreated = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onChatSessionCreateError = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_onChatSessionChanged = (IBinder.FIRST_CALL_TRANSACTION+2);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IChatSessionListener";

        public Stub() {
            // Ties this object to DESCRIPTOR; queryLocalInterface in asInterface depends on this
            // link to hand the object back.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IChatSessionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IChatSessionListener)) {
                return (IChatSessionListener) localInterface;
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
                // Answers a query for the interface name with DESCRIPTOR; this is the only case
                // here that writes to reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onChatSessionCreated: {
                    // Throws when the token at the head of data is not DESCRIPTOR, so a parcel
                    // meant for another interface never reaches the listener.
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    this.onChatSessionCreated(_arg0);
                    return true;
                }
                case TRANSACTION_onChatSessionCreateError: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    ImErrorInfo _arg1 = null;
                    // A leading int tells whether an error follows: 0 leaves the error null, and
                    // any other value reads an ImErrorInfo from the rest of the parcel. This
                    // matches the 1 or 0 that Proxy writes before the error.
                    if (data.readInt() != 0) {
                        _arg1 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onChatSessionCreateError(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onChatSessionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    // Reads status before contactId, the order Proxy writes them; swapping the
                    // reads would take the status int as part of the long.
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    this.onChatSessionChanged(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            // Codes not listed above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends each event to a listener behind a remote binder and holds no state beyond that
         * binder.
         */
        private static class Proxy implements IChatSessionListener {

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
            public void onChatSessionCreated(IChatSession session) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((session != null) ? session.asBinder() : null);
                    // FLAG_ONEWAY returns without waiting for the listener and uses no reply
                    // parcel, so an exception thrown by the listener never comes back to this
                    // caller.
                    mRemote.transact(TRANSACTION_onChatSessionCreated, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycles the parcel even when transact throws, returning it to the Parcel
                    // pool.
                    data.recycle();
                }
            }

            @Override
            public void onChatSessionCreateError(String name, ImErrorInfo error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // Example: a null error gives token, name, 0; a non-null error gives token,
                    // name, 1, then the error's own fields.
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onChatSessionCreateError, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onChatSessionChanged(IChatSession session, int status, long contactId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((session != null) ? session.asBinder() : null);
                    data.writeInt(status);
                    data.writeLong(contactId);
                    mRemote.transact(TRANSACTION_onChatSessionChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
