package com.netease.rpmms.im.app.adapter;

import android.os.RemoteException;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.aidl.IChatSession;
import com.netease.rpmms.im.service.aidl.IChatSessionListener;

/**
 * An IChatSessionListener that ignores every event; subclasses override the events they need.
 */
public abstract class ChatSessionListenerAdapter extends IChatSessionListener.Stub {

    public ChatSessionListenerAdapter() {
    }

    public void onChatSessionCreated(IChatSession session) {
    }

    public void onChatSessionCreateError(String name, ImErrorInfo error) {
    }

    /**
     * @param status 1 the session changed, 2 the session closed
     */
    public void onChatSessionChanged(IChatSession session, int status, long contactId)
            throws RemoteException {
    }
}
