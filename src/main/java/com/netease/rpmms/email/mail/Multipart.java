/*
 * Keeps body parts in the order they were added, together with a content type that a subclass
 * sets. MimeBodyPart.applyBody and MimeMessage.setBody copy that content type into the
 * Content-Type header.
 */
package com.netease.rpmms.email.mail;

import java.util.ArrayList;

/**
 * A Body made of body parts.
 */
public abstract class Multipart implements Body {
    protected ArrayList<BodyPart> mParts = new ArrayList<BodyPart>();

    protected String mContentType;

    public void addBodyPart(BodyPart part) throws MessagingException {
        mParts.add(part);
    }

    public BodyPart getBodyPart(int index) throws MessagingException {
        // An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the
        // ArrayList.
        return mParts.get(index);
    }

    public int getCount() throws MessagingException {
        return mParts.size();
    }

    public String getContentType() throws MessagingException {
        return mContentType;
    }
}
