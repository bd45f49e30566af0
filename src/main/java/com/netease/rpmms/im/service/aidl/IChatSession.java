package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A chat session held by the service.
 */
public interface IChatSession extends IInterface {
    public long getId() throws RemoteException;

    public String getTargetAddress() throws RemoteException;

    public void setTargetAddress(int index, String address) throws RemoteException;

    public void sendMessage(String text) throws RemoteException;

    public void markAsRead() throws RemoteException;

    public void leave() throws RemoteException;

    public void registerChatListener(IChatListener listener) throws RemoteException;

    public void unregisterChatListener(IChatListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IChatSession {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getTargetAddress = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_setTargetAddress = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_markAsRead = (IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_leave = (IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_registerChatListener = (IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_unregisterChatListener = (IBinder.FIRST_CALL_TRANSACTION+7);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IChatSession";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IChatSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IChatSession)) {
                return (IChatSession) localInterface;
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
                case TRANSACTION_getId: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getId();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getTargetAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getTargetAddress();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setTargetAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.setTargetAddress(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.sendMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markAsRead: {
                    data.enforceInterface(DESCRIPTOR);
                    this.markAsRead();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_leave: {
                    data.enforceInterface(DESCRIPTOR);
                    this.leave();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerChatListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatListener _arg0 = IChatListener.Stub.asInterface(data.readStrongBinder());
                    this.registerChatListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterChatListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatListener _arg0 = IChatListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterChatListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IChatSession {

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
            public long getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getId, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getTargetAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTargetAddress, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setTargetAddress(int index, String address) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    data.writeString(address);
                    mRemote.transact(TRANSACTION_setTargetAddress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void markAsRead() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_markAsRead, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void leave() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_leave, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerChatListener(IChatListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerChatListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterChatListener(IChatListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterChatListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
