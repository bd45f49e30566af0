package com.netease.rpmms.email.mail;

/**
 * Message flags as the stores report them.
 */
public enum Flag {
    DELETED,
    SEEN,
    FLAGGED
}
