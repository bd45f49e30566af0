/*
 * Callback run when a new chat session has been created.
 */
package com.netease.rpmms.im.engine;

public interface ChatSessionListener {
    public void onChatSessionCreated(ChatSession session);
}
