package com.netease.rpmms.email.mail;

import android.content.Context;

import com.netease.rpmms.email.mail.transport.NmmpSender;

/**
 * Sends the messages of an account. The sender URI's scheme picks the class: every "nmmp"
 * scheme is served by NmmpSender, which itself talks over the WAP tunnel or plain TCP.
 */
public abstract class Sender {
    public static Sender getInstance(Context context, String uri) throws MessagingException {
        if (Store.isNmmpUri(uri)) {
            return NmmpSender.newInstance(context, uri);
        }
        throw new MessagingException("Unable to locate an applicable Sender for " + uri);
    }

    public abstract void open() throws MessagingException;

    public abstract void sendMessage(long messageId) throws MessagingException;

    public abstract void close();
}
