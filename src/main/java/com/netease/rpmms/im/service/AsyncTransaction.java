/*
 * Base class for client transactions whose response arrives later. notifyResponse checks the
 * packet for an error result and sends it down either the error path or the success path. Each
 * path first runs the subclass hook (onResponseError or onResponseOk), then ends the transaction
 * with the manager, then tells the optional AsyncCompletion callback. notifyError turns an engine
 * ImErrorInfo into the same error path.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

public abstract class AsyncTransaction extends RpmmsTransaction { 

    //Used to notify asynchronous transaction caller
    protected final AsyncCompletion mCompletionCallback;
    
    protected final RpmmsTransactionManager mTransManager;
    
    /**
     * The notify methods set this before calling the callback, so only the first notification gets
     * through, even when the callback is null.
     */
    private boolean mCompletionNotified;
    
    public AsyncTransaction(RpmmsTransactionManager transManager) {
        this(transManager, null);
    }
    
    public AsyncTransaction(RpmmsTransactionManager transManager, AsyncCompletion completionCallback) {
    	mTransManager = transManager;
    	mCompletionCallback = completionCallback;
	}
    
    public long getUserId() {
        // Reads the account id through the manager's connection and session each time, rather than
        // caching it.
        return mTransManager.getRpmmsConnection().getSession().getAccountId();
    }

    protected void notifyAsyncCompletionError(ImErrorInfo error) {
        if (!mCompletionNotified) {
        	mCompletionNotified = true;
            if (mCompletionCallback != null) {
            	mCompletionCallback.onError(error);
            }  
        }
	}
    
    protected void notifyAsyncCompletionSuccess() {
        if (!mCompletionNotified) {
        	mCompletionNotified = true;
            if (mCompletionCallback != null) {
            	mCompletionCallback.onComplete();
            } 
        }            
	}
    
    /**
     * A message shares the one-shot flag with success and error, so once it is delivered, a later
     * success or error never reaches the callback.
     */
    protected void notifyAsyncMessage(ImMessageInfo message) {
        if (!mCompletionNotified) {
        	mCompletionNotified = true;
            if (mCompletionCallback != null) {
            	mCompletionCallback.onMessage(message);
            }  
        }
	}
    
    final void notifyError(ImErrorInfo errorInfo) {
    	notifyErrorResponse(new RpmmsErrorInfo(errorInfo.getCode(), errorInfo.getDescription()));	
    }
    
    /**
     * The hook runs first, so the callback only fires after the subclass has processed the error
     * and the manager has ended the transaction.
     */
    protected void notifyErrorResponse(RpmmsErrorInfo errorInfo) {
    	onResponseError(errorInfo);

        mTransManager.endClientTransaction(this);
        
        notifyAsyncCompletionError(errorInfo);
    }
    
    final void notifyResponse(Packet packet) {
        // A null result means the packet has no error, and that sends it down the success path.
        RpmmsErrorInfo errorInfo = RpmmsImUtil.checkResultError(packet);  
        if (errorInfo != null) {
        	//Notify error response
        	notifyErrorResponse(errorInfo);
        } else {
        	//Notify successful response
        	notifySuccessResponse(packet);
        }
    }
    
    protected void notifySuccessResponse(Packet packet) {
    	onResponseOk(packet);

        mTransManager.endClientTransaction(this);
        
        notifyAsyncCompletionSuccess();
    }
    
    protected void reassignTransaction(Packet packet) {
        // Passes the packet's serial id to the manager, which is the same as calling the short
        // overload with it.
        mTransManager.reassignTransactionId(packet.getSerialID());	
    }
    
    protected void reassignTransaction(short serialID) {
        mTransManager.reassignTransactionId(serialID);	
    }
    
    public abstract void onResponseError(RpmmsErrorInfo errorInfo);
    
    public abstract void onResponseOk(Packet packet);
    
}
