/*
 * Exposes an engine contact-list manager to other processes through the IRpmmsContactListManager
 * binder. Each do* call and cancelTransaction is forwarded unchanged to the
 * RpmmsContactListManager of the wrapped connection's engine object, and its int result is passed
 * back. The constructor registers an inner listener with that manager, which relays each onMessage
 * and onError to every remote IRpmmsContactListListener registered through this binder.
 */
package com.netease.rpmms.im.service.old;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.RpmmsContactListListener;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;

/**
 * Adapter for ContactListManager.
 */
public class RpmmsContactListManagerAdapter extends IRpmmsContactListManager.Stub {

    ImConnectionAdapter mConn;
    /**
     * Taken from the connection's adaptee in the constructor, so the adaptee must already exist
     * when this adapter is built.
     */
    RpmmsContactListManager mAdaptee;
    RpmmsContactListListenerAdapter mContactListListenerAdapter;
    /**
     * Remote listeners registered through the binder. Entries whose process has died are dropped
     * by RemoteCallbackList.
     */
    final RemoteCallbackList<IRpmmsContactListListener> mRemoteContactListeners
            = new RemoteCallbackList<IRpmmsContactListListener>();

    /**
     * The inner listener is attached to the engine manager here, so events start flowing as soon
     * as construction finishes, even before any remote listener is registered.
     */
    public RpmmsContactListManagerAdapter(ImConnectionAdapter conn) {
        mConn = conn;
        mAdaptee = mConn.getAdaptee().getRpmmsContactListManager();
        mContactListListenerAdapter = new RpmmsContactListListenerAdapter();
        mAdaptee.addContactListListener(mContactListListenerAdapter);
    }

    public int doAddContact(Contact contact ) throws RemoteException
    {
    	return mAdaptee.doAddContact(contact);
    }
    
    public int doModifyContact(Contact contact) throws RemoteException
    {
    	return mAdaptee.doModifyCotnact(contact);
    }
    
    public int doDeleteContacts(long[] contactIds) throws RemoteException
    {
    	return mAdaptee.doDeleteContacts(contactIds);
    }
    
    public int doSyncBlackList() throws RemoteException
    {
    	return mAdaptee.doSyncBlackList();
    }
    
    public int doSyncContact() throws RemoteException
    {
    	return mAdaptee.doSyncContact();
    }
    
    public int doSyncContactAuto() throws RemoteException
    {
    	return mAdaptee.doSyncContactAuto();
    }
    
    public int doImportPhoneContact(String mimetype) throws RemoteException
    {
    	return mAdaptee.doImportPhoneContact(mimetype);
    }
    
    public int doImportFileContact(String[] filePath) throws RemoteException
    {
    	return mAdaptee.doImportFileContact(filePath);
    }
    
    public  int doDownloadContact() throws RemoteException
    {
    	return mAdaptee.doDownloadContact();
    }
    
    
    public  int doUploadContact() throws RemoteException
    {
    	return mAdaptee.doUploadContact();
    }
    
    
    public  int doCommitStrange(String strangerName,String strangerPhoneNumber,int contactId) throws RemoteException
    {
    	return mAdaptee.doCommitStrange(strangerName, strangerPhoneNumber, contactId);
    }
    
    
    public void cancelTransaction(int transactionId) throws RemoteException
    {
    	mAdaptee.cancelTransaction(transactionId);
    }
    
    /**
     * Null listeners are ignored.
     */
    public void registerContactListListener(
            IRpmmsContactListListener listener) throws RemoteException {
        if (listener != null) {
            mRemoteContactListeners.register(listener);
        }

    }

    public void unregisterContactListListener(
            IRpmmsContactListListener listener) throws RemoteException {
        if (listener != null) {
            mRemoteContactListeners.unregister(listener);
        }
    }

    /**
     * Bridges engine callbacks to remote listeners. Each event is sent to every listener
     * registered at that moment.
     */
    final class RpmmsContactListListenerAdapter implements RpmmsContactListListener {

    	public void onMessage(int key, ImMessageInfo info) {//利用广播和注册的IRpmmsContactListListener使得Im的内容信息回调出去
            // beginBroadcast and finishBroadcast must be paired, because RemoteCallbackList allows
            // only one broadcast in progress at a time.
            final int count = mRemoteContactListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                IRpmmsContactListListener listener = mRemoteContactListeners.getBroadcastItem(i);
                try {                                                  
                    listener.onMessage(key, info);
                } catch (RemoteException e) {}
            }
            mRemoteContactListeners.finishBroadcast();
        }

        public void onError(ImErrorInfo error) {
            final int count = mRemoteContactListeners.beginBroadcast();
            for (int i = 0; i < count; i++) {
                IRpmmsContactListListener listener = mRemoteContactListeners.getBroadcastItem(i);
                try {                                                  
                    listener.onError(error);
                } catch (RemoteException e) {}
            }
            mRemoteContactListeners.finishBroadcast();
        }
    
    }
    




}
