package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.Message;

/**
 * Receives the events of one chat session. One-way: the service does not wait for the
 * listener.
 */
public interface IChatListener extends IInterface {
    public void onIncomingMessage(IChatSession ses, Message msg) throws RemoteException;

    public void onSendMessageError(IChatSession ses, Message msg, ImErrorInfo error) throws RemoteException;

    public void onContactJoined(IChatSession ses, Contact contact) throws RemoteException;

    public void onContactLeft(IChatSession ses, Contact contact) throws RemoteException;

    public static abstract class Stub extends Binder implements IChatListener {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_onIncomingMessage = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onSendMessageError = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_onContactJoined = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_onContactLeft = (IBinder.FIRST_CALL_TRANSACTION+3);
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IChatListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IChatListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IChatListener)) {
                return (IChatListener) localInterface;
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
                case TRANSACTION_onIncomingMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    Message _arg1 = null;
                    if (data.readInt() != 0) {
                        _arg1 = Message.CREATOR.createFromParcel(data);
                    }
                    this.onIncomingMessage(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onSendMessageError: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    Message _arg1 = null;
                    if (data.readInt() != 0) {
                        _arg1 = Message.CREATOR.createFromParcel(data);
                    }
                    ImErrorInfo _arg2 = null;
                    if (data.readInt() != 0) {
                        _arg2 = ImErrorInfo.CREATOR.createFromParcel(data);
                    }
                    this.onSendMessageError(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onContactJoined: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    Contact _arg1 = null;
                    if (data.readInt() != 0) {
                        _arg1 = Contact.CREATOR.createFromParcel(data);
                    }
                    this.onContactJoined(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onContactLeft: {
                    data.enforceInterface(DESCRIPTOR);
                    IChatSession _arg0 = IChatSession.Stub.asInterface(data.readStrongBinder());
                    Contact _arg1 = null;
                    if (data.readInt() != 0) {
                        _arg1 = Contact.CREATOR.createFromParcel(data);
                    }
                    this.onContactLeft(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IChatListener {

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
            public void onIncomingMessage(IChatSession ses, Message msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((ses != null) ? ses.asBinder() : null);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onIncomingMessage, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSendMessageError(IChatSession ses, Message msg, ImErrorInfo error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((ses != null) ? ses.asBinder() : null);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onSendMessageError, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onContactJoined(IChatSession ses, Contact contact) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((ses != null) ? ses.asBinder() : null);
                    if (contact != null) {
                        data.writeInt(1);
                        contact.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onContactJoined, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onContactLeft(IChatSession ses, Contact contact) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((ses != null) ? ses.asBinder() : null);
                    if (contact != null) {
                        data.writeInt(1);
                        contact.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onContactLeft, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
