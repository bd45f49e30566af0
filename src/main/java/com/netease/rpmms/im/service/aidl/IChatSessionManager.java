/*
 * Lets a client in another process create, look up and close the chat sessions of a connection,
 * and subscribe to their events. Proxy turns each call into a two-way transaction: it writes the
 * interface token and arguments into one Parcel, blocks in transact, then reads any exception and
 * the result from a second Parcel. Stub.onTransact does the reverse on the service side, reading
 * arguments in the same order, calling the subclass's implementation and writing a no-exception
 * header before any result. Sessions and listeners cross as binders, so the client gets
 * IChatSession handles and the service gets listeners it can call back through
 * IChatSessionListener.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The chat sessions of a connection.
 */
public interface IChatSessionManager extends IInterface {
    public IChatSession createChatSession(String name, String peer) throws RemoteException;

    /**
     * Either array may be null; Parcel writes a null array as length -1, and the service reads it
     * back as null.
     */
    public IChatSession createMultiChatSession(long[] uids, String[] numbers) throws RemoteException;

    public IChatSession getChatSession(String name, String peer) throws RemoteException;

    public void closeChatSession(IChatSession session) throws RemoteException;

    public void closeAllChatSessions() throws RemoteException;

    public void registerChatSessionListener(IChatSessionListener listener) throws RemoteException;

    public void unregisterChatSessionListener(IChatSessionListener listener) throws RemoteException;

    public void processContactChanged(int type, long[] ids) throws RemoteException;

    public static abstract class Stub extends Binder implements IChatSessionManager {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_createChatSession = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_createMultiChatSession = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_getChatSession = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_closeChatSession = (IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_closeAllChatSessions = (IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_registerChatSessionListener = (IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_unregisterChatSessionListener = (IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_processContactChanged = (IBinder.FIRST_CALL_TRANSACTION+7);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IChatSessionManager";

        public Stub() {
            // Links this object to DESCRIPTOR so queryLocalInterface can find it when asInterface
            // is called with this binder.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IChatSessionManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IChatSessionManager)) {
                return (IChatSessionManager) localInterface;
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
                    // Replies with DESCRIPTOR to a query for the interface name, without the
                    // no-exception header that the cases below write.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_createChatSession: {
                    // Every case first checks the interface token that Proxy wrote, throwing on a
                    // mismatch before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IChatSession _result = this.createChatSession(_arg0, _arg1);
                    // The header must come before the result, because Proxy calls readException
                    // before readStrongBinder. Without it, the binder would be read as the
                    // exception code.
                    reply.writeNoException();
                    // A null session is sent as a null binder instead of failing.
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_createMultiChatSession: {
                    data.enforceInterface(DESCRIPTOR);
                    // createLongArray and createStringArray return null when the caller wrote a
                    // null array, so the implementation receives null for either.
                    long[] _arg0 = data.createLongArray();
                    String[] _arg1 = data.createStringArray();
                    IChatSession _result = this.createMultiChatSession(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getChatSession: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same wire layout as createChatSession, and only the transaction code tells
                    // the two apart, so their codes must not be swapped.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IChatSession _result = this.getChatSession(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_closeChatSession: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    this.closeChatSession(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeAllChatSessions: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closeAllChatSessions();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerChatSessionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote listener, asInterface builds a new Proxy on each call, so
                    // register and unregister hand the implementation different objects for the
                    // same listener. Compare them by asBinder(), not by object identity.
                    IChatSessionListener _arg0 = IChatSessionListener.Stub.asInterface(data.readStrongBinder());
                    this.registerChatSessionListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterChatSessionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSessionListener _arg0 = IChatSessionListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterChatSessionListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_processContactChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // type is read before ids, matching Proxy's write order.
                    long[] _arg1 = data.createLongArray();
                    this.processContactChanged(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Forwards each call to the service's binder and waits for the reply; holds only that
         * binder.
         */
        private static class Proxy implements IChatSessionManager {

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
            public IChatSession createChatSession(String name, String peer) throws RemoteException {
                Parcel data = Parcel.obtain();
                // data carries the request and reply receives the header and result; both are
                // recycled in finally even when transact or readException throws.
                Parcel reply = Parcel.obtain();
                IChatSession result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(peer);
                    // Flags 0 makes this a blocking call: transact returns only after the
                    // service's onTransact has filled reply.
                    mRemote.transact(TRANSACTION_createChatSession, data, reply, 0);
                    // Rethrows an exception the service recorded in reply; on success it consumes
                    // the header written by writeNoException, leaving the session binder next.
                    reply.readException();
                    result = IChatSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IChatSession createMultiChatSession(long[] uids, String[] numbers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IChatSession result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Example: uids null and numbers {"x"} writes the token, -1 for the missing
                    // long array, then length 1 and "x".
                    data.writeLongArray(uids);
                    data.writeStringArray(numbers);
                    mRemote.transact(TRANSACTION_createMultiChatSession, data, reply, 0);
                    reply.readException();
                    result = IChatSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IChatSession getChatSession(String name, String peer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IChatSession result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(peer);
                    mRemote.transact(TRANSACTION_getChatSession, data, reply, 0);
                    reply.readException();
                    result = IChatSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void closeChatSession(IChatSession session) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null session is sent as a null binder; what closing it means rests with
                    // the service's implementation.
                    data.writeStrongBinder((session != null) ? session.asBinder() : null);
                    mRemote.transact(TRANSACTION_closeChatSession, data, reply, 0);
                    // No result is read, yet this call still surfaces a failure of
                    // closeChatSession as an exception here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void closeAllChatSessions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_closeAllChatSessions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerChatSessionListener(IChatSessionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder; when listener is a Stub in this process, the
                    // service can call its methods back into this process.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerChatSessionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterChatSessionListener(IChatSessionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterChatSessionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void processContactChanged(int type, long[] ids) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    // A null ids array is written as length -1 and reaches the service as null.
                    data.writeLongArray(ids);
                    mRemote.transact(TRANSACTION_processContactChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
