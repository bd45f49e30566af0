/*
 * Carries contact-list commands from a client to the service over Binder. Each Proxy method writes
 * the interface token and its arguments into a Parcel and blocks in a two-way transact. It then
 * rethrows any remote exception through readException, and every do* method also reads back one
 * int. Stub.onTransact reverses these steps, calls the abstract method the service implements, and
 * writes a no-exception header followed by that int. Listeners are sent as binders, so the service
 * receives a proxy through which it can call back into the client.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Contact;

/**
 * Contact list and blacklist operations of a connection. Each do* call starts a
 * transaction and returns its id (for cancelTransaction); progress and results come back to
 * the registered IRpmmsContactListListeners.
 */
public interface IRpmmsContactListManager extends IInterface {
    /**
     * contact may be null. It is sent as a presence int, followed, when not null, by the fields
     * from its writeToParcel.
     */
    public int doAddContact(Contact contact) throws RemoteException;

    public int doModifyContact(Contact contact) throws RemoteException;

    /**
     * A null array is allowed: writeLongArray sends length -1, and createLongArray on the service
     * side returns null for it. An empty array arrives as a zero-length array.
     */
    public int doDeleteContacts(long[] contactIds) throws RemoteException;

    public int doSyncBlackList() throws RemoteException;

    public int doSyncContact() throws RemoteException;

    public int doSyncContactAuto() throws RemoteException;

    /**
     * mimetype may be null, because writeString and readString carry null through.
     */
    public int doImportPhoneContact(String mimetype) throws RemoteException;

    /**
     * Sent with the same null and empty rules as doDeleteContacts, using writeStringArray and
     * createStringArray.
     */
    public int doImportFileContact(String[] filePath) throws RemoteException;

    public int doDownloadContact() throws RemoteException;

    public int doUploadContact() throws RemoteException;

    /**
     * Sent as name, then phone number, then id. The two string arguments may be null.
     */
    public int doCommitStrange(String strangerName, String strangerPhoneNumber, int contactId) throws RemoteException;

    public void cancelTransaction(int transactionId) throws RemoteException;

    /**
     * The listener crosses as a binder. For a remote client, the service receives a new Proxy
     * created by asInterface.
     */
    public void registerContactListListener(IRpmmsContactListListener listener) throws RemoteException;

    /**
     * asInterface builds a new Proxy for each call, so the object received here is not the one
     * received by registerContactListListener. Matching listeners has to compare their asBinder
     * results, not the Proxy objects themselves.
     */
    public void unregisterContactListListener(IRpmmsContactListListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IRpmmsContactListManager {

        /**
         * Both sides must agree on these codes; renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_doAddContact = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_doModifyContact = (IBinder.FIRST_CALL_TRANSACTION+1);
        static final int TRANSACTION_doDeleteContacts = (IBinder.FIRST_CALL_TRANSACTION+2);
        static final int TRANSACTION_doSyncBlackList = (IBinder.FIRST_CALL_TRANSACTION+3);
        static final int TRANSACTION_doSyncContact = (IBinder.FIRST_CALL_TRANSACTION+4);
        static final int TRANSACTION_doSyncContactAuto = (IBinder.FIRST_CALL_TRANSACTION+5);
        static final int TRANSACTION_doImportPhoneContact = (IBinder.FIRST_CALL_TRANSACTION+6);
        static final int TRANSACTION_doImportFileContact = (IBinder.FIRST_CALL_TRANSACTION+7);
        static final int TRANSACTION_doDownloadContact = (IBinder.FIRST_CALL_TRANSACTION+8);
        static final int TRANSACTION_doUploadContact = (IBinder.FIRST_CALL_TRANSACTION+9);
        static final int TRANSACTION_doCommitStrange = (IBinder.FIRST_CALL_TRANSACTION+10);
        static final int TRANSACTION_cancelTransaction = (IBinder.FIRST_CALL_TRANSACTION+11);
        static final int TRANSACTION_registerContactListListener = (IBinder.FIRST_CALL_TRANSACTION+12);
        static final int TRANSACTION_unregisterContactListListener = (IBinder.FIRST_CALL_TRANSACTION+13);
        /**
         * Written as the token by every Proxy call and checked by enforceInterface. It is also the
         * attachInterface key, so both ends must agree on it.
         */
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IRpmmsContactListManager";

        public Stub() {
            // Registers this object under DESCRIPTOR, so that asInterface returns it directly to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself for a binder of this process, so calls skip
         * parceling; a Proxy for a remote binder.
         */
        public static IRpmmsContactListManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof IRpmmsContactListManager)) {
                return (IRpmmsContactListManager) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is the Binder that other processes call, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries from other processes without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_doAddContact: {
                    // Throws SecurityException if the token names another interface. It must run
                    // first, because the token comes before the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    Contact _arg0 = null;
                    // Reads the presence flag written by the Proxy. A value of 0 leaves the
                    // contact null. Otherwise Contact.CREATOR must read the fields in the same
                    // order that Contact.writeToParcel wrote them.
                    if (data.readInt() != 0) {
                        _arg0 = Contact.CREATOR.createFromParcel(data);
                    }
                    int _result = this.doAddContact(_arg0);
                    // The header goes before the int, because the Proxy calls readException before
                    // readInt. If the service method throws, neither is written, and Binder
                    // reports the exception instead.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doModifyContact: {
                    data.enforceInterface(DESCRIPTOR);
                    Contact _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = Contact.CREATOR.createFromParcel(data);
                    }
                    int _result = this.doModifyContact(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doDeleteContacts: {
                    data.enforceInterface(DESCRIPTOR);
                    // Returns null when the Proxy wrote length -1 for a null array. Otherwise it
                    // allocates an array of the sent length and fills it.
                    long[] _arg0 = data.createLongArray();
                    int _result = this.doDeleteContacts(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doSyncBlackList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.doSyncBlackList();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doSyncContact: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.doSyncContact();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doSyncContactAuto: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.doSyncContactAuto();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doImportPhoneContact: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the Proxy sent a null mimetype.
                    String _arg0 = data.readString();
                    int _result = this.doImportPhoneContact(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doImportFileContact: {
                    data.enforceInterface(DESCRIPTOR);
                    // Returns null for a null array sent by the Proxy, using the same length -1
                    // rule as createLongArray.
                    String[] _arg0 = data.createStringArray();
                    int _result = this.doImportFileContact(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doDownloadContact: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.doDownloadContact();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doUploadContact: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.doUploadContact();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_doCommitStrange: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads follow the Proxy's write order: name, then phone number, then the
                    // int id. Reordering either side would mix up the two strings.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    int _result = this.doCommitStrange(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_cancelTransaction: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // No result is written, because the Proxy's cancelTransaction only reads the
                    // exception header.
                    this.cancelTransaction(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerContactListListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Wraps the client's binder, so calls the service makes on this listener go
                    // back to the client's process.
                    IRpmmsContactListListener _arg0 = IRpmmsContactListListener.Stub.asInterface(data.readStrongBinder());
                    this.registerContactListListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterContactListListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // This creates a new Proxy around the incoming binder, separate from the one
                    // made at registration.
                    IRpmmsContactListListener _arg0 = IRpmmsContactListListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterContactListListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder.onTransact, which handles the system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRpmmsContactListManager {

            /**
             * The service's binder. Every call below sends its parcel through it, and asBinder
             * returns it.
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
            public int doAddContact(Contact contact) throws RemoteException {
                // Both parcels come from the pool, and the finally block recycles them whether the
                // call succeeds or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null contact is sent as a single 0 with no body. Otherwise a 1 is sent,
                    // followed by the contact's own parcel form.
                    if (contact != null) {
                        data.writeInt(1);
                        // Flags 0 marks this as an argument rather than a return value, so
                        // writeToParcel writes the full contact.
                        contact.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_doAddContact, data, reply, 0);
                    // Must run before readInt. The reply starts with the exception header, and an
                    // exception from the service is rethrown here instead of a result being
                    // returned.
                    reply.readException();
                    // Reads the single int that onTransact wrote after the header.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doModifyContact(Contact contact) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (contact != null) {
                        data.writeInt(1);
                        contact.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_doModifyContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doDeleteContacts(long[] contactIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeLongArray writes length -1 for a null array, and the service reads that
                    // back as null.
                    data.writeLongArray(contactIds);
                    mRemote.transact(TRANSACTION_doDeleteContacts, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doSyncBlackList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_doSyncBlackList, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doSyncContact() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_doSyncContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doSyncContactAuto() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_doSyncContactAuto, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doImportPhoneContact(String mimetype) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null mimetype is sent as a null string.
                    data.writeString(mimetype);
                    mRemote.transact(TRANSACTION_doImportPhoneContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doImportFileContact(String[] filePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringArray writes length -1 for null, or the length followed by each
                    // string, and any of those strings may itself be null.
                    data.writeStringArray(filePath);
                    mRemote.transact(TRANSACTION_doImportFileContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doDownloadContact() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_doDownloadContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doUploadContact() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_doUploadContact, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int doCommitStrange(String strangerName, String strangerPhoneNumber, int contactId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order of name, phone number and id must match the reads in
                    // onTransact.
                    data.writeString(strangerName);
                    data.writeString(strangerPhoneNumber);
                    data.writeInt(contactId);
                    mRemote.transact(TRANSACTION_doCommitStrange, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void cancelTransaction(int transactionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(transactionId);
                    // Two-way, so the caller waits until the service's cancelTransaction returns
                    // or throws.
                    mRemote.transact(TRANSACTION_cancelTransaction, data, reply, 0);
                    // Only the exception header comes back, because onTransact writes no result
                    // for this code.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerContactListListener(IRpmmsContactListListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder and arrives at the service as null.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerContactListListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterContactListListener(IRpmmsContactListListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same binder as at registration, which the service receives wrapped
                    // in a new Proxy.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterContactListListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
