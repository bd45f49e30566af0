/*
 * Callback for the outcome of an asynchronous transaction. AsyncTransaction delivers at most one
 * of these three calls per transaction.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

public interface AsyncCompletion {

	public void onComplete();
	
    public void onMessage(ImMessageInfo msg);

    public void onError(ImErrorInfo error);
}
