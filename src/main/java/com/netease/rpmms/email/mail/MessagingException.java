package com.netease.rpmms.email.mail;

import com.netease.rpmms.email.mail.transport.FlowGuageException;

/**
 * Checked failure of the mail layer. The exception type tells the screens what went wrong:
 * 1 I/O error, 2 TLS required, 3 authentication required, 4 security error, 8 flow gauge
 * exceeded, or a server error code (606, 670, 1000-1006). 0 means unspecified.
 */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    /**
     * The type given to any exception that carries the flow gauge message, whatever type its
     * creator passed: the transports report a flow gauge stop as an IOException with that text.
     */
    private static final int FLOW_GAUGE = 8;

    protected int mExceptionType;

    public MessagingException(String message) {
        super(message);
        mExceptionType = typeOf(0, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = typeOf(0, message, throwable);
    }

    public MessagingException(int exceptionType) {
        super();
        mExceptionType = exceptionType;
    }

    public MessagingException(int exceptionType, String message) {
        super(message);
        mExceptionType = typeOf(exceptionType, message, null);
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    private static int typeOf(int type, String message, Throwable throwable) {
        if (FlowGuageException.IsFlowGuageException(message)) {
            return FLOW_GAUGE;
        }
        if (throwable instanceof FlowGuageException) {
            return FLOW_GAUGE;
        }
        return type;
    }
}
