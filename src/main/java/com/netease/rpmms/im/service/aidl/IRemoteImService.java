/*
 * Carries calls between clients and the IM service over Binder. A client holds a Proxy. Each Proxy
 * method writes the interface token and the arguments in a fixed order into a Parcel, then blocks
 * in a two-way transact under a fixed transaction code. On the service side, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the abstract method the
 * service implements. It then writes a no-exception header followed by any result, which the Proxy
 * reads back after readException. Connections and listeners cross as binders, so each side holds a
 * proxy to the other side's object.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.List;

/**
 * The IM service: creates connections and handles their notifications.
 * getActiveConnections gives the binders of the connections (IImConnection.Stub.asInterface
 * turns each back into a connection).
 */
public interface IRemoteImService extends IInterface {
    public void addConnectionCreatedListener(IConnectionCreationListener listener) throws RemoteException;

    public void removeConnectionCreatedListener(IConnectionCreationListener listener) throws RemoteException;

    /**
     * The connection comes back as a binder, so a client gets a Proxy of it. A null returned by
     * the service reaches the client as null.
     */
    public IImConnection createConnection(long providerId) throws RemoteException;

    /**
     * The list is sent with Parcel.writeList, so it may hold only values that Parcel can write,
     * such as binders or strings. Otherwise writeList throws on the service side.
     */
    public List getActiveConnections() throws RemoteException;

    public void dismissNotifications(long providerId) throws RemoteException;

    /**
     * username may be null, because writeString and readString both carry null through.
     */
    public void dismissChatNotification(long providerId, String username) throws RemoteException;

    public void dismissConnectionSatusNotification() throws RemoteException;

    public void dismissUnReadMsgMonitor() throws RemoteException;

    /**
     * text may be null. It is sent as a presence int, followed by the text in TextUtils' parcel
     * format, which keeps its spans.
     */
    public void showToast(CharSequence text, int duration) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteImService {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_addConnectionCreatedListener = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_removeConnectionCreatedListener = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_createConnection = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_getActiveConnections = (IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_dismissNotifications = (IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_dismissChatNotification = (IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_dismissConnectionSatusNotification = (IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_dismissUnReadMsgMonitor = (IBinder.FIRST_CALL_TRANSACTION+7);
        static final int TRANSACTION_showToast = (IBinder.FIRST_CALL_TRANSACTION+8);
        /**
         * Every Proxy call writes this string as its interface token, and enforceInterface checks
         * it. It is also the key for attachInterface and queryLocalInterface, so both ends must
         * use the same value or every call fails.
         */
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IRemoteImService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so that asInterface finds it through
            // queryLocalInterface when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IRemoteImService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IRemoteImService)) {
                return (IRemoteImService) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself a Binder, so the object that is handed to other processes is this
            // one.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries from other processes. No token check is made
                    // here, because such a request carries no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addConnectionCreatedListener: {
                    // Reads the token that writeInterfaceToken wrote and throws SecurityException
                    // if it names another interface. It must run before any argument is read,
                    // because the token comes first in the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    IConnectionCreationListener _arg0 = IConnectionCreationListener.Stub.asInterface(data.readStrongBinder());
                    this.addConnectionCreatedListener(_arg0);
                    // The no-exception header must come before any result, because readException
                    // in the Proxy consumes it first. A RuntimeException thrown by the service
                    // method skips this line, and Binder writes it into the reply as an exception
                    // header, which readException rethrows in the caller.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeConnectionCreatedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IConnectionCreationListener _arg0 = IConnectionCreationListener.Stub.asInterface(data.readStrongBinder());
                    this.removeConnectionCreatedListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    IImConnection _result = this.createConnection(_arg0);
                    reply.writeNoException();
                    // A null connection is sent as a null binder, and asInterface in the Proxy
                    // turns it back into null.
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getActiveConnections: {
                    data.enforceInterface(DESCRIPTOR);
                    List _result = this.getActiveConnections();
                    reply.writeNoException();
                    // writeList writes a length followed by a type-tagged value for each element.
                    // A null list is written as length -1, and the reader gets it back as null.
                    reply.writeList(_result);
                    return true;
                }
                case TRANSACTION_dismissNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    this.dismissNotifications(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dismissChatNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // readString returns null when the Proxy wrote a null username.
                    String _arg1 = data.readString();
                    this.dismissChatNotification(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dismissConnectionSatusNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    this.dismissConnectionSatusNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dismissUnReadMsgMonitor: {
                    data.enforceInterface(DESCRIPTOR);
                    this.dismissUnReadMsgMonitor();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showToast: {
                    data.enforceInterface(DESCRIPTOR);
                    CharSequence _arg0 = null;
                    // Reads the presence flag that the Proxy writes. A value of 0 leaves _arg0
                    // null, and any other value means a CharSequence follows in TextUtils' format.
                    if (data.readInt() != 0) {
                        _arg0 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    }
                    // The duration is read only after the optional text, matching the order the
                    // Proxy writes in.
                    int _arg1 = data.readInt();
                    this.showToast(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder.onTransact, which handles the system codes and
            // returns false for the others.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteImService {

            /**
             * This is the service's binder, and every call goes out through it. asBinder returns
             * it, so the Proxy can be passed on as the same remote object.
             */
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
            public void addConnectionCreatedListener(IConnectionCreationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                // Each call takes its own data and reply parcels from the pool. The finally block
                // recycles both, even when transact or readException throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_addConnectionCreatedListener, data, reply, 0);
                    // Rethrows on this thread an exception that the service wrote into the reply.
                    // Otherwise it only consumes the no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeConnectionCreatedListener(IConnectionCreationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeConnectionCreatedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IImConnection createConnection(long providerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IImConnection result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(providerId);
                    mRemote.transact(TRANSACTION_createConnection, data, reply, 0);
                    reply.readException();
                    // Read only after readException succeeds. If readException throws, the finally
                    // block still recycles both parcels and nothing is returned.
                    result = IImConnection.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List getActiveConnections() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getActiveConnections, data, reply, 0);
                    reply.readException();
                    // readArrayList needs a class loader to rebuild Parcelable elements, and this
                    // Proxy's own loader is used. Binder elements come back as IBinder objects,
                    // which IImConnection.Stub.asInterface can wrap.
                    result = reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void dismissNotifications(long providerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(providerId);
                    mRemote.transact(TRANSACTION_dismissNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dismissChatNotification(long providerId, String username) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(providerId);
                    // A null username is written as a null string, which readString on the service
                    // side returns as null.
                    data.writeString(username);
                    mRemote.transact(TRANSACTION_dismissChatNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dismissConnectionSatusNotification() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_dismissConnectionSatusNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void dismissUnReadMsgMonitor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_dismissUnReadMsgMonitor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void showToast(CharSequence text, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int flag tells onTransact whether text follows. Flag and text must stay
                    // in this order to match the reads there.
                    if (text != null) {
                        data.writeInt(1);
                        TextUtils.writeToParcel(text, data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Written last, because onTransact reads the duration after the optional text.
                    data.writeInt(duration);
                    mRemote.transact(TRANSACTION_showToast, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
