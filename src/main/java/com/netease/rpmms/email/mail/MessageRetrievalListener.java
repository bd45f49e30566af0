/*
 * Callbacks reporting per-message progress while messages are retrieved, numbered out of a total.
 */
package com.netease.rpmms.email.mail;

public interface MessageRetrievalListener {
    public void messageFinished(Message message, int number, int ofTotal);

    public void messageStarted(String uid, int number, int ofTotal);
}
