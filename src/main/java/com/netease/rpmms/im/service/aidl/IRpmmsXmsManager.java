/*
 * Carries a backup service's calls over Android Binder IPC: backing up an Xms value, rejecting
 * one, cancelling a backup by integer id, and registering or unregistering IRpmmsXmsListener
 * callbacks. A client turns a binder into this interface with Stub.asInterface. Inside the same
 * process that returns the service object itself; across processes it returns a Proxy, which
 * writes each call into a Parcel and sends it under a numeric code. On the service side,
 * Stub.onTransact reads the arguments back in the same order and calls the abstract methods a
 * subclass provides. Proxy and onTransact must agree on every code, the descriptor and the
 * argument order.
 */
package com.netease.rpmms.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRpmmsXmsManager
  extends IInterface
{
  /**
   * doBackUpXms is the only call whose reply carries a value back, an int read after the exception
   * status.
   */
  public abstract int doBackUpXms(String value)
    throws RemoteException;
  
  public abstract void doCancelBackUpTransaction(int transactionId)
    throws RemoteException;
  
  public abstract void doRejectBackupXms(String value)
    throws RemoteException;
  
  public abstract void registerListener(IRpmmsXmsListener listener)
    throws RemoteException;
  
  public abstract void unregisterListener(IRpmmsXmsListener listener)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IRpmmsXmsManager
  {
    /**
     * Proxy writes this token at the start of every request, and onTransact checks it with
     * enforceInterface, which throws on a Parcel whose token differs.
     */
    private static final String DESCRIPTOR = "com.netease.rpmms.im.service.aidl.IRpmmsXmsManager";
    /**
     * These codes are numbered independently of declaration order, and the Proxy methods pass the
     * same numbers as literals, so a change here must be mirrored there.
     */
    static final int TRANSACTION_doBackUpXms = 3;
    static final int TRANSACTION_doCancelBackUpTransaction = 5;
    static final int TRANSACTION_doRejectBackupXms = 4;
    static final int TRANSACTION_registerListener = 1;
    static final int TRANSACTION_unregisterListener = 2;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface find it for callers
      // in the same process.
      attachInterface(this, "com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
    }
    
    public static IRpmmsXmsManager asInterface(IBinder binder)
    {
      IRpmmsXmsManager manager;
      // A null binder yields null rather than a Proxy wrapped around nothing.
      if (binder == null) {
        manager = null;
      } else {
        IInterface localInterface = binder.queryLocalInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        // A same-process hit is used directly, so calls skip parceling entirely; any other binder
        // is treated as remote.
        if ((localInterface != null) && ((localInterface instanceof IRpmmsXmsManager))) {
          manager = (IRpmmsXmsManager)localInterface;
        } else {
          manager = new Proxy(binder);
        }
      }
      return manager;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Handled codes return true; unknown codes fall through to Binder's default handling.
      boolean bool = true;
      switch (code)
      {
      case 1: 
        data.enforceInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        // If the client sent a null listener, asInterface returns null and registerListener
        // receives null.
        IRpmmsXmsListener registeredListener = IRpmmsXmsListener.Stub.asInterface(data.readStrongBinder());
        registerListener(registeredListener);
        // The status goes in before any result because Proxy calls readException before it reads
        // anything else.
        reply.writeNoException();
        break;
      case 2: 
        data.enforceInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        IRpmmsXmsListener unregisteredListener = IRpmmsXmsListener.Stub.asInterface(data.readStrongBinder());
        unregisterListener(unregisteredListener);
        reply.writeNoException();
        break;
      case 3: 
        data.enforceInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        // This reads the string that Proxy.doBackUpXms wrote right after the token, so the reading
        // order must match the writing order.
        String backUpValue = data.readString();
        int result = doBackUpXms(backUpValue);
        reply.writeNoException();
        // The reply holds the status followed by this int, which Proxy.doBackUpXms reads in that
        // order.
        reply.writeInt(result);
        break;
      case 4: 
        data.enforceInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        String rejectValue = data.readString();
        doRejectBackupXms(rejectValue);
        reply.writeNoException();
        break;
      case 5: 
        data.enforceInterface("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        int transactionId = data.readInt();
        doCancelBackUpTransaction(transactionId);
        reply.writeNoException();
        break;
      case 1598968902: 
        // interface descriptor query
        reply.writeString("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
        break;
      default: 
        bool = super.onTransact(code, data, reply, flags);
      }
      return bool;
    }
    
    private static class Proxy
      implements IRpmmsXmsManager
    {
      /**
       * Every Proxy method sends its request through this binder.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public int doBackUpXms(String value)
        throws RemoteException
      {
        // Both Parcels come from the shared pool and are recycled in the finally block, even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
          data.writeString(value);
          // Flag 0 makes a blocking two-way call, so this waits until the service has filled the
          // reply.
          this.mRemote.transact(3, data, reply, 0);
          // readException rethrows any exception the service recorded in the reply, so on failure
          // readInt is never reached.
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void doCancelBackUpTransaction(int transactionId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
          data.writeInt(transactionId);
          this.mRemote.transact(5, data, reply, 0);
          // A void call still reads the status so that exceptions from the service reach the
          // caller.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void doRejectBackupXms(String value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
          data.writeString(value);
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Not declared by the interface; it returns the same descriptor the Stub uses.
       */
      public String getInterfaceDescriptor()
      {
        return "com.netease.rpmms.im.service.aidl.IRpmmsXmsManager";
      }
      
      public void registerListener(IRpmmsXmsListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
          // A null listener travels as a null binder, so the service side gets null instead of an
          // exception here.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void unregisterListener(IRpmmsXmsListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.netease.rpmms.im.service.aidl.IRpmmsXmsManager");
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
