package com.netease.rpmms.im.app.adapter;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.service.aidl.IChatListener;
import com.netease.rpmms.im.service.aidl.IChatSession;

/**
 * An IChatListener that ignores every event; subclasses override the events they need. The
 * callbacks come on the service's thread, so an override that touches views posts to a Handler.
 */
public abstract class ChatListenerAdapter extends IChatListener.Stub {

    public ChatListenerAdapter() {
    }

    public void onIncomingMessage(IChatSession ses, Message msg) {
    }

    public void onSendMessageError(IChatSession ses, Message msg, ImErrorInfo error) {
    }

    public void onContactJoined(IChatSession ses, Contact contact) {
    }

    public void onContactLeft(IChatSession ses, Contact contact) {
    }
}
