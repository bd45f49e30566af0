/*
 * Carries contact-list listener callbacks across processes over Android Binder. A sender calls
 * onMessage or onError on a Proxy, which writes the interface token, an int presence flag and the
 * optional Parcelable payload into a Parcel and sends it one-way. On the receiving side,
 * Stub.onTransact checks the token, reads the same fields in the same order and invokes the
 * implementation's method. asInterface decides whether a caller gets the local Stub itself or a
 * Proxy.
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
 * This class defines RPMMS's contact list request listener.
 */
public interface IRpmmsContactListListener extends IInterface{
    /**
     * The type value is passed through unchanged; info may arrive as null when the sender passed
     * null.
     */
    public void onMessage(int type, ImMessageInfo info) throws RemoteException;

    public void onError(ImErrorInfo errorInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IRpmmsContactListListener{

        /**
         * Proxy and Stub must agree on these codes: onMessage uses the first call code and onError
         * the next one.
         */
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION+1);
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact.
         */
        private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IRpmmsContactListListener";

        public Stub(){
            // Registering this object lets queryLocalInterface return it for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a same-process binder whose local interface implements this
         * type is returned directly, skipping parceling; any other binder is wrapped in a Proxy.
         */
        public static IRpmmsContactListListener asInterface(IBinder iBinder){
            IInterface localInterface = (iBinder == null) ? null : iBinder.queryLocalInterface(DESCRIPTOR);
            IRpmmsContactListListener result = (iBinder == null) ? null :
                    ((localInterface != null) && (localInterface instanceof IRpmmsContactListListener)) ?
                            (IRpmmsContactListListener)localInterface :
                            new Proxy(iBinder);
            return result;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel inParcel, Parcel outParcel, int flags) throws RemoteException {
            boolean result = true;
            switch (code){
                // Answers the descriptor query with the reply parcel.
                case INTERFACE_TRANSACTION: {
                    outParcel.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_onMessage: {
                    // Rejects the call unless the parcel starts with this interface's token.
                    inParcel.enforceInterface(DESCRIPTOR);
                    int type = inParcel.readInt();
                    ImMessageInfo info = null;
                    // A flag of 0 means the sender passed null, so info stays null and no payload
                    // is read.
                    if (inParcel.readInt() != 0 /* has info */){
                        info = ImMessageInfo.CREATOR.createFromParcel(inParcel);
                    }
                    onMessage(type, info);
                    break;
                }
                case TRANSACTION_onError: {
                    inParcel.enforceInterface(DESCRIPTOR);
                    ImErrorInfo info = null;
                    if (inParcel.readInt() != 0 /* has info */){
                        info = ImErrorInfo.CREATOR.createFromParcel(inParcel);
                    }
                    onError(info);
                    break;
                }
                default:
                    // Unknown codes fall through to Binder's default handling, whose result is
                    // returned.
                    result = super.onTransact(code, inParcel, outParcel, flags);
                    break;
            }
            return result;
        }

        private static class Proxy implements IRpmmsContactListListener {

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
                Parcel inParcel = Parcel.obtain();
                try {
                    inParcel.writeInterfaceToken(DESCRIPTOR);
                    // Writes must mirror the read order in onTransact: token, type, presence flag,
                    // then payload.
                    inParcel.writeInt(type);
                    if (info != null){
                        inParcel.writeInt(1);
                        info.writeToParcel(inParcel, 0);
                    } else {
                        inParcel.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // passed.
                    mRemote.transact(TRANSACTION_onMessage, inParcel, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    inParcel.recycle();
                }
            }

            @Override
            public void onError(ImErrorInfo errorInfo) throws RemoteException {
                Parcel inParcel = Parcel.obtain();
                try{
                    inParcel.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag scheme as onMessage, read back by the onError case.
                    if (errorInfo != null) {
                        inParcel.writeInt(1);
                        errorInfo.writeToParcel(inParcel, 0);
                    } else {
                        inParcel.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onError, inParcel, null, FLAG_ONEWAY);
                } finally {
                    inParcel.recycle();
                }
            }

        }

    }
}
