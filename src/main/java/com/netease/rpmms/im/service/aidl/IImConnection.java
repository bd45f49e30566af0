/*
 * Defines the binder contract for a connection object that lives in a service and is used from
 * other components, possibly in other processes. A caller holds an IImConnection obtained through
 * Stub.asInterface. In the same process that is the implementation itself. Across processes it is
 * a Proxy, which flattens each call into a Parcel, sends it with a numeric transaction code and
 * waits for the reply. On the receiving side Stub.onTransact reads the arguments back in the same
 * order, calls the concrete implementation and writes the result or exception header into the
 * reply. Each Proxy method and its onTransact case must agree on the code, the interface token and
 * the exact order and types of every value written.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Presence;

/**
 * Every operation is declared to throw RemoteException because, when reached through a Proxy, the
 * call can fail in the binder transport even if the service-side method itself never throws.
 */
public interface IImConnection extends IInterface
{
    /**
     * Receiving half of the contract: a concrete subclass supplies the abstract methods, and
     * because the object is a Binder it can be handed to other processes, whose incoming calls
     * arrive in onTransact below.
     */
    public static abstract class Stub extends Binder implements IImConnection
    {
        /**
         * Interface token naming this contract; the same text is written first into every request,
         * checked by enforceInterface on arrival, and returned for the interface query.
         */
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IImConnection";
        /**
         * Codes run from 1 to 29 with no gaps or duplicates; the Proxy passes the same numbers as
         * plain literals, so changing a value here without changing the matching Proxy call routes
         * that request to the wrong case or to the default branch.
         */
        static final int TRANSACTION_SetAccountId = 28;
        static final int TRANSACTION_acceptInvitation = 23;
        static final int TRANSACTION_appendLogToService = 25;
        static final int TRANSACTION_backNowLogFile = 26;
        static final int TRANSACTION_cancelLogin = 15;
        static final int TRANSACTION_changeOnLinePresence = 12;
        static final int TRANSACTION_changePassword = 11;
        static final int TRANSACTION_getAccountId = 22;
        static final int TRANSACTION_getChatSessionCount = 20;
        static final int TRANSACTION_getChatSessionManager = 7;
        static final int TRANSACTION_getContactListManager = 5;
        static final int TRANSACTION_getLogFiles = 27;
        static final int TRANSACTION_getProviderId = 21;
        static final int TRANSACTION_getRpmmsContactListManager = 6;
        static final int TRANSACTION_getRpmmsXmsManager = 8;
        static final int TRANSACTION_getState = 19;
        static final int TRANSACTION_getSupportedPresenceStatus = 18;
        static final int TRANSACTION_getUserPresence = 16;
        static final int TRANSACTION_inistatusBarNotification = 13;
        static final int TRANSACTION_isNeedLogin = 29;
        static final int TRANSACTION_login = 9;
        static final int TRANSACTION_logout = 14;
        static final int TRANSACTION_registerConnectionListener = 1;
        static final int TRANSACTION_registerHeartbeatListener = 3;
        static final int TRANSACTION_rejectInvitation = 24;
        static final int TRANSACTION_setOnLine = 10;
        static final int TRANSACTION_unregisterConnectionListener = 2;
        static final int TRANSACTION_unregisterHeartbeatListener = 4;
        static final int TRANSACTION_updateUserPresence = 17;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface return it
         * later, so that callers in the same process call the implementation directly instead of
         * going through Parcels.
         */
        public Stub()
        {
            attachInterface(this, "com.netease.rpmms.im.service.aidl.IImConnection");
        }

        /**
         * Turns a binder received from elsewhere into a usable IImConnection, choosing between the
         * local object and a new Proxy wrapper.
         */
        public static IImConnection asInterface(IBinder binder)
        {
            // A null binder, for example from a service that returned nothing, yields null rather
            // than a Proxy around nothing.
            if (binder == null)
                return null;
            // queryLocalInterface finds an object only when the binder was created in this process
            // and attached under exactly this descriptor; for a binder from another process it
            // finds none.
            IInterface localInterface = binder.queryLocalInterface("com.netease.rpmms.im.service.aidl.IImConnection");
            // When no local object of the right type is found, every call must cross the process
            // boundary, so a fresh Proxy is built around the binder; each call to asInterface with
            // a remote binder creates a new wrapper.
            if ((localInterface == null) || (!(localInterface instanceof IImConnection)))
                return new Proxy(binder);
            return (IImConnection) localInterface;
        }

        /**
         * A Stub is its own binder, so handing this object to another process sends the object
         * itself.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches one incoming call by its code: each case checks the token, reads the
         * arguments in the order the Proxy wrote them, calls the implementation, then writes the
         * success header followed by any result. It returns true when the code was handled here.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            boolean handled;
            switch (code)
            {
                default:
                    // Codes this interface does not define go to Binder.onTransact, which handles
                    // the framework's own codes and returns false for the rest, telling the caller
                    // the transaction was not understood.
                    handled = super.onTransact(code, data, reply, flags);
                    break;

                // Answers the framework's interface query with the descriptor, without any token
                // check, so a remote side can learn which contract this binder speaks.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.netease.rpmms.im.service.aidl.IImConnection");
                    handled = true;
                    break;

                case TRANSACTION_registerConnectionListener:
                    // The token is the first item in the request, so it has to be checked before
                    // any argument is read; a mismatched token makes enforceInterface throw
                    // SecurityException and the implementation is never called.
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // The listener crosses as a binder; when the Proxy was given a null listener
                    // it wrote a null binder, so the implementation receives whatever the listener
                    // type's asInterface makes of null.
                    registerConnectionListener(IConnectionListener.Stub.asInterface(data.readStrongBinder()));
                    // The success header must precede any result value, because the Proxy calls
                    // readException before reading anything else from the reply.
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_unregisterConnectionListener:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    unregisterConnectionListener(IConnectionListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_registerHeartbeatListener:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    registerHeartbeatListener(IHeartbeatListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_unregisterHeartbeatListener:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    unregisterHeartbeatListener(IHeartbeatListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_getContactListManager:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Managers are returned as binders: the implementation's object is sent as its
                    // asBinder() value, and the Proxy side wraps that binder again with the
                    // manager type's own asInterface.
                    IContactListManager contactListManager = getContactListManager();
                    reply.writeNoException();
                    IBinder contactListBinder;
                    // A null manager cannot be asked for its binder, so a null binder is written
                    // instead and the caller ends up with whatever asInterface gives for null.
                    if (contactListManager != null)
                        contactListBinder = contactListManager.asBinder();
                    else
                        contactListBinder = null;
                    reply.writeStrongBinder(contactListBinder);
                    handled = true;
                    break;

                case TRANSACTION_getRpmmsContactListManager:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    IRpmmsContactListManager rpmmsContactListManager = getRpmmsContactListManager();
                    reply.writeNoException();
                    IBinder rpmmsContactListBinder;
                    if (rpmmsContactListManager != null)
                        rpmmsContactListBinder = rpmmsContactListManager.asBinder();
                    else
                        rpmmsContactListBinder = null;
                    reply.writeStrongBinder(rpmmsContactListBinder);
                    handled = true;
                    break;

                case TRANSACTION_getChatSessionManager:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    IChatSessionManager chatSessionManager = getChatSessionManager();
                    reply.writeNoException();
                    IBinder chatSessionBinder;
                    if (chatSessionManager != null)
                        chatSessionBinder = chatSessionManager.asBinder();
                    else
                        chatSessionBinder = null;
                    reply.writeStrongBinder(chatSessionBinder);
                    handled = true;
                    break;

                case TRANSACTION_getRpmmsXmsManager:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    IRpmmsXmsManager rpmmsXmsManager = getRpmmsXmsManager();
                    reply.writeNoException();
                    IBinder rpmmsXmsBinder;
                    if (rpmmsXmsManager != null)
                        rpmmsXmsBinder = rpmmsXmsManager.asBinder();
                    else
                        rpmmsXmsBinder = null;
                    reply.writeStrongBinder(rpmmsXmsBinder);
                    handled = true;
                    break;

                case TRANSACTION_login:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Java evaluates call arguments left to right, so the reads happen in the
                    // order the Proxy wrote them: long account id, user name, password, an int for
                    // the boolean, then the int mode. For example, a Proxy call with autoLogin
                    // true writes 1, and readInt() != 0 turns it back into true.
                    boolean loginResult = login(data.readLong(), data.readString(), data.readString(), data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    // Parcels have no boolean writer used here, so true travels as 1 and false as
                    // 0; the Proxy maps any nonzero value back to true.
                    reply.writeInt(loginResult ? 1 : 0);
                    handled = true;
                    break;

                case TRANSACTION_setOnLine:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Decodes the flag written by the Proxy's setOnLine: 1 for true, 0 for false,
                    // with any nonzero value read as true.
                    setOnLine(data.readInt() != 0);
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_changePassword:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // The first string read is the first one the Proxy wrote, so the argument
                    // order in changePassword must stay the same on both sides.
                    changePassword(data.readString(), data.readString());
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_changeOnLinePresence:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    changeOnLinePresence();
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_inistatusBarNotification:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    inistatusBarNotification();
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_logout:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    logout();
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_cancelLogin:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    cancelLogin();
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_getUserPresence:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    Presence userPresence = getUserPresence();
                    reply.writeNoException();
                    // A presence object is preceded by a marker int, 1 when present and 0 for
                    // null, so that the reader knows whether a parcelable body follows.
                    if (userPresence != null)
                    {
                        reply.writeInt(1);
                        // Flag 1 is the standard PARCELABLE_WRITE_RETURN_VALUE flag, telling
                        // writeToParcel that the object is being written as a return value.
                        userPresence.writeToParcel(reply, 1);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    handled = true;
                    break;

                case TRANSACTION_updateUserPresence:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    Presence newPresence;
                    // Mirrors the marker written by the Proxy's updateUserPresence: 0 means the
                    // caller passed null, and no presence body follows in the parcel.
                    if (data.readInt() != 0)
                        newPresence = Presence.CREATOR.createFromParcel(data);
                    else
                        newPresence = null;
                    int updateResult = updateUserPresence(newPresence);
                    reply.writeNoException();
                    reply.writeInt(updateResult);
                    handled = true;
                    break;

                case TRANSACTION_getSupportedPresenceStatus:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    int[] supportedPresenceStatus = getSupportedPresenceStatus();
                    reply.writeNoException();
                    // writeIntArray writes the length and then each element; a null array travels
                    // as a negative length, which the Proxy's createIntArray turns back into null.
                    reply.writeIntArray(supportedPresenceStatus);
                    handled = true;
                    break;

                case TRANSACTION_getState:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    int state = getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    handled = true;
                    break;

                case TRANSACTION_getChatSessionCount:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    int chatSessionCount = getChatSessionCount();
                    reply.writeNoException();
                    reply.writeInt(chatSessionCount);
                    handled = true;
                    break;

                case TRANSACTION_getProviderId:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    long providerId = getProviderId();
                    reply.writeNoException();
                    // Ids travel as 64-bit longs, so values outside the int range arrive
                    // unchanged.
                    reply.writeLong(providerId);
                    handled = true;
                    break;

                case TRANSACTION_getAccountId:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    long accountId = getAccountId();
                    reply.writeNoException();
                    reply.writeLong(accountId);
                    handled = true;
                    break;

                case TRANSACTION_acceptInvitation:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    acceptInvitation(data.readLong());
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_rejectInvitation:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    rejectInvitation(data.readLong());
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_appendLogToService:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Tag and message are read into locals first and the two ints are read inside
                    // the call; the overall order still matches the Proxy: tag, message, level,
                    // type.
                    String logTag = data.readString();
                    String logMessage = data.readString();
                    appendLogToService(logTag, logMessage, data.readInt(), data.readInt());
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_backNowLogFile:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    backNowLogFile();
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_getLogFiles:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    String[] logFiles = getLogFiles();
                    reply.writeNoException();
                    // As with int arrays, a null string array is encoded by its length and comes
                    // back as null on the Proxy side.
                    reply.writeStringArray(logFiles);
                    handled = true;
                    break;

                case TRANSACTION_SetAccountId:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    SetAccountId(data.readLong());
                    reply.writeNoException();
                    handled = true;
                    break;

                case TRANSACTION_isNeedLogin:
                    data.enforceInterface("com.netease.rpmms.im.service.aidl.IImConnection");
                    boolean needLogin = isNeedLogin();
                    reply.writeNoException();
                    // Same boolean encoding as login: 1 for true, 0 for false.
                    int needLoginValue = 0;
                    if (needLogin)
                        needLoginValue = 1;
                    reply.writeInt(needLoginValue);
                    handled = true;
                    break;
            }
            return handled;
        }

        /**
         * Caller-side implementation used when the service lives in another process. Each method
         * obtains two Parcels, writes the token and the arguments, sends them with flags 0 (a
         * normal two-way call that blocks until the service's onTransact returns), checks the
         * exception header, reads any result, and always recycles both Parcels.
         */
        private static class Proxy
                implements IImConnection
        {
            /**
             * Binder of the remote Stub; every call is sent through it, and it is what asBinder
             * exposes.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public void SetAccountId(long accountId)
                    throws RemoteException
            {
                // Parcels come from a shared pool, so each one obtained here must be recycled
                // exactly once, which the finally block guarantees.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token goes first because onTransact checks it before reading any
                    // argument.
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeLong(accountId);
                    // 28 is the SetAccountId code; the number must match the constant in Stub, or
                    // the service runs a different case.
                    this.mRemote.transact(28, data, reply, 0);
                    // Rethrows an exception that the service side recorded in the reply header; on
                    // success it consumes the header and leaves the reply positioned at the first
                    // result value.
                    reply.readException();
                }
                finally
                {
                    // Runs even when transact or readException throws, so pooled Parcels are not
                    // lost on failure.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void acceptInvitation(long invitationId)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeLong(invitationId);
                    // Code 23 selects the acceptInvitation case, which reads this single long.
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void appendLogToService(String tag, String message, int level, int type)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeString(tag);
                    data.writeString(message);
                    data.writeInt(level);
                    data.writeInt(type);
                    // The two strings and two ints are written in the order the service reads
                    // them: tag, message, level, type.
                    this.mRemote.transact(25, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the remote binder rather than this wrapper, so passing a Proxy back into
             * another binder call sends the original service object.
             */
            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public void backNowLogFile()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    // No arguments follow the token; the reply carries only the exception header.
                    this.mRemote.transact(26, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancelLogin()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void changeOnLinePresence()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void changePassword(String oldPassword, String newPassword)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeString(oldPassword);
                    data.writeString(newPassword);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getAccountId()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                    // The result is read only after readException has consumed the header; reading
                    // first would interpret the header as the account id.
                    long accountId = reply.readLong();
                    return accountId;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getChatSessionCount()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    int count = reply.readInt();
                    return count;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IChatSessionManager getChatSessionManager()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    // The returned binder is wrapped again with the manager type's asInterface,
                    // giving a local object when the manager lives in this process and a proxy
                    // otherwise.
                    IChatSessionManager chatSessionManager = IChatSessionManager.Stub.asInterface(reply.readStrongBinder());
                    return chatSessionManager;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IContactListManager getContactListManager()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    IContactListManager contactListManager = IContactListManager.Stub.asInterface(reply.readStrongBinder());
                    return contactListManager;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Answers from the local constant, without a transaction to the remote side.
             */
            public String getInterfaceDescriptor()
            {
                return "com.netease.rpmms.im.service.aidl.IImConnection";
            }

            public String[] getLogFiles()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(27, data, reply, 0);
                    reply.readException();
                    // createStringArray rebuilds the array from its length prefix and returns null
                    // when the service sent a null array.
                    String[] logFiles = reply.createStringArray();
                    return logFiles;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getProviderId()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    long providerId = reply.readLong();
                    return providerId;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IRpmmsContactListManager getRpmmsContactListManager()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    // Same binder round trip as the other manager getters, using code 6.
                    IRpmmsContactListManager rpmmsContactListManager = IRpmmsContactListManager.Stub.asInterface(reply.readStrongBinder());
                    return rpmmsContactListManager;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IRpmmsXmsManager getRpmmsXmsManager()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    // Code 8; a null binder from the service yields whatever this type's
                    // asInterface returns for null.
                    IRpmmsXmsManager rpmmsXmsManager = IRpmmsXmsManager.Stub.asInterface(reply.readStrongBinder());
                    return rpmmsXmsManager;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getState()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    return state;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int[] getSupportedPresenceStatus()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    // The length prefix written by writeIntArray decides the array size; a
                    // negative length gives null.
                    int[] supportedStatus = reply.createIntArray();
                    return supportedStatus;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Presence getUserPresence()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    Presence presence;
                    // A marker of 0 means the service returned null and no presence body follows;
                    // any other value means a full Presence was written next.
                    if (reply.readInt() != 0)
                        presence = Presence.CREATOR.createFromParcel(reply);
                    else
                        presence = null;
                    return presence;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void inistatusBarNotification()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isNeedLogin()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(29, data, reply, 0);
                    reply.readException();
                    int needLogin = reply.readInt();
                    // Any nonzero int counts as true, matching the 1 or 0 the service writes.
                    return needLogin != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean login(long accountId, String userName, String password, boolean autoLogin, int loginMode)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeLong(accountId);
                    data.writeString(userName);
                    data.writeString(password);
                    // The boolean is sent as 1 or 0, and onTransact compares it with 0 to turn it
                    // back into a boolean.
                    data.writeInt(autoLogin ? 1 : 0);
                    data.writeInt(loginMode);
                    // Code 9 selects the login case, which reads exactly these five values in this
                    // order.
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    return result != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void logout()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerConnectionListener(IConnectionListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    // A null listener cannot supply a binder, so a null binder is sent in its
                    // place.
                    IBinder listenerBinder = null;
                    if (listener != null)
                        listenerBinder = listener.asBinder();
                    data.writeStrongBinder(listenerBinder);
                    // Code 1 selects registerConnectionListener on the service side.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerHeartbeatListener(IHeartbeatListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    IBinder listenerBinder = null;
                    if (listener != null)
                        listenerBinder = listener.asBinder();
                    data.writeStrongBinder(listenerBinder);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void rejectInvitation(long invitationId)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    data.writeLong(invitationId);
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setOnLine(boolean onLine)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Encodes the flag as 1 or 0 for the setOnLine case.
                    data.writeInt(onLine ? 1 : 0);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterConnectionListener(IConnectionListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    IBinder listenerBinder = null;
                    if (listener != null)
                        listenerBinder = listener.asBinder();
                    // The binder is what identifies the listener across processes, so
                    // unregistering with a different listener object from the one that was
                    // registered sends a different binder.
                    data.writeStrongBinder(listenerBinder);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterHeartbeatListener(IHeartbeatListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    IBinder listenerBinder = null;
                    if (listener != null)
                        listenerBinder = listener.asBinder();
                    // Code 4 follows; the listener binder is the only argument.
                    data.writeStrongBinder(listenerBinder);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int updateUserPresence(Presence presence)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IImConnection");
                    // Writes marker 1 followed by the object, or marker 0 alone for null, matching
                    // the check in the updateUserPresence case.
                    if (presence != null)
                    {
                        data.writeInt(1);
                        // Flag 0 here because the object is an argument, not a return value.
                        presence.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    // The int returned by the service's updateUserPresence comes back unchanged.
                    int result = reply.readInt();
                    return result;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Sent as code 28 carrying one long; apart from a possible exception, the caller gets nothing
     * back.
     */
    public abstract void SetAccountId(long accountId)
            throws RemoteException;

    public abstract void acceptInvitation(long invitationId)
            throws RemoteException;

    public abstract void appendLogToService(String tag, String message, int level, int type)
            throws RemoteException;

    public abstract void backNowLogFile()
            throws RemoteException;

    public abstract void cancelLogin()
            throws RemoteException;

    public abstract void changeOnLinePresence()
            throws RemoteException;

    public abstract void changePassword(String oldPassword, String newPassword)
            throws RemoteException;

    /**
     * Returned through the reply as a single long for code 22.
     */
    public abstract long getAccountId()
            throws RemoteException;

    public abstract int getChatSessionCount()
            throws RemoteException;

    /**
     * May return null; a null manager crosses the binder as a null binder.
     */
    public abstract IChatSessionManager getChatSessionManager()
            throws RemoteException;

    public abstract IContactListManager getContactListManager()
            throws RemoteException;

    public abstract String[] getLogFiles()
            throws RemoteException;

    public abstract long getProviderId()
            throws RemoteException;

    public abstract IRpmmsContactListManager getRpmmsContactListManager()
            throws RemoteException;

    public abstract IRpmmsXmsManager getRpmmsXmsManager()
            throws RemoteException;

    public abstract int getState()
            throws RemoteException;

    /**
     * The array may be null, which survives the round trip as null.
     */
    public abstract int[] getSupportedPresenceStatus()
            throws RemoteException;

    /**
     * May return null; the marker int lets the caller tell null apart from an empty presence.
     */
    public abstract Presence getUserPresence()
            throws RemoteException;

    public abstract void inistatusBarNotification()
            throws RemoteException;

    public abstract boolean isNeedLogin()
            throws RemoteException;

    /**
     * The argument order is part of the wire contract: the Proxy writes, and onTransact reads, the
     * id, name, password, flag and mode in this order.
     */
    public abstract boolean login(long accountId, String userName, String password, boolean autoLogin, int loginMode)
            throws RemoteException;

    public abstract void logout()
            throws RemoteException;

    public abstract void registerConnectionListener(IConnectionListener listener)
            throws RemoteException;

    public abstract void registerHeartbeatListener(IHeartbeatListener listener)
            throws RemoteException;

    public abstract void rejectInvitation(long invitationId)
            throws RemoteException;

    public abstract void setOnLine(boolean onLine)
            throws RemoteException;

    public abstract void unregisterConnectionListener(IConnectionListener listener)
            throws RemoteException;

    public abstract void unregisterHeartbeatListener(IHeartbeatListener listener)
            throws RemoteException;

    /**
     * The presence may be null; it then reaches the implementation as null through the 0 marker.
     */
    public abstract int updateUserPresence(Presence presence)
            throws RemoteException;
}
