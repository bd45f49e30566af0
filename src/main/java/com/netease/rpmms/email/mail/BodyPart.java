package com.netease.rpmms.email.mail;

/**
 * A Part that sits inside a Multipart.
 */
public abstract class BodyPart implements Part {
}
