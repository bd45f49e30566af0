/*
 * MessagingException subtype whose two constructors pass the message, and optionally a cause,
 * straight to the superclass.
 */
package com.netease.rpmms.email.mail;

public class NoSuchProviderException extends MessagingException {
    public static final long serialVersionUID = -1L;

    public NoSuchProviderException(String message) {
        super(message);
    }

    public NoSuchProviderException(String message, Throwable exception) {
        super(message, exception);
    }
}
