/*
 * Abstract base for a mail message. It keeps local bookkeeping in plain fields: uid, folder, flag
 * set, sizes, body URIs, account and inbox ids, and an attribute bit field. Headers, addresses,
 * subject, dates and body are left abstract for subclasses. A few concrete methods build on those
 * abstract ones: isMimeType uses getContentType, setRecipient uses setRecipients, and setFlags
 * loops over setFlag.
 */
package com.netease.rpmms.email.mail;

import java.util.Date;
import java.util.HashSet;

public abstract class Message implements Part, Body {
    public enum RecipientType {
        TO,
        CC,
        BCC
    }

    /**
     * Bit in mAttrib that setHtmlBodyAttrib sets or clears and isOnlyHtmlBody tests.
     */
    protected static final int ATTRIB_HTML_BODY = 1;

    protected int mFetchType;

    protected String mUid;
    protected Folder mFolder;
    /**
     * A set, so adding the same flag twice keeps one entry; getFlags copies it into a new array on
     * each call, so changing that array leaves the message's flags alone.
     */
    protected HashSet<Flag> mFlags = new HashSet<Flag>();
    protected Date mInternalDate;
    protected boolean mSizeExceed;
    protected int mFlagBigBody = 0;
    /**
     * -1 stands for a size not yet set, as in mBodySize and mHtmlBodySize; the id fields below use
     * -1 the same way.
     */
    protected long mMailSize = -1L;
    protected long mBodySize = -1L;
    protected String mBodyUri = null;
    protected String mHtmlBodyUri = null;
    protected long mHtmlBodySize = -1L;
    /**
     * Bit field; setHtmlBodyAttrib changes only its own bit, while setAttrib overwrites every bit
     * at once.
     */
    protected int mAttrib = 0;
    protected String mBelongtoEmailAddress = null;

    protected long mAccountId = -1L;
    protected long mInboxId = -1L;

    protected long mMainAccountKey = -1L;

    @Override
    public abstract void addHeader(String name, String value) throws MessagingException;

    public long getAccountId() {
        return mAccountId;
    }

    /**
     * Attrib fields
     */
    public int getAttrib() {
        return mAttrib;
    }

    /**
     * get which one emailaddress does it belongto
     */
    public String getBelongtoEmailAddress() {
        return mBelongtoEmailAddress;
    }

    public abstract Body getBody() throws MessagingException;

    public long getBodySize() {
        return mBodySize;
    }

    public String getBodyUri() {
        return mBodyUri;
    }

    @Override
    public abstract String getContentType() throws MessagingException;

    public int getFetchType() {
        return mFetchType;
    }

    public int getFlagBigBody() {
        return mFlagBigBody;
    }

    public Flag[] getFlags() {
        return mFlags.toArray(new Flag[0]);
    }

    public Folder getFolder() {
        return mFolder;
    }

    public abstract Address[] getFrom() throws MessagingException;

    @Override
    public abstract String[] getHeader(String name) throws MessagingException;

    public long getHtmlBodySize() {
        return mHtmlBodySize;
    }

    public String getHtmlBodyUri() {
        return mHtmlBodyUri;
    }

    public long getInboxId() {
        return mInboxId;
    }

    public Date getInternalDate() {
        return mInternalDate;
    }

    /*
     * get mails size
     */
    public long getMailSize() {
        return mMailSize;
    }
    public long getMainAccountKey() {
        return mMainAccountKey;
    }

    public abstract Date getReceivedDate() throws MessagingException;

    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    public abstract Address[] getReplyTo() throws MessagingException;

    public abstract Date getSentDate() throws MessagingException;

    public abstract String getSubject() throws MessagingException;

    public String getUid() {
        return mUid;
    }

    public boolean hasHtmlBody() {
        // Decided only by whether an HTML body URI was set, independently of the ATTRIB_HTML_BODY
        // bit that isOnlyHtmlBody reads.
        return mHtmlBodyUri != null;
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        // Prefix match on the subclass's content type, case-sensitive: "text" matches "text/plain"
        // and "text/html", but "TEXT" does not.
        return getContentType().startsWith(mimeType);
    }

    /*
     * get is html body
     */
    public boolean isOnlyHtmlBody() {
        // Example: mAttrib 3 gives 3 & 1 = 1, so true; mAttrib 2 gives 0, so false.
        return (mAttrib & ATTRIB_HTML_BODY) != 0;
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    public boolean isSizeExceeded() {
        return mSizeExceed;
    }

    @Override
    public abstract void removeHeader(String name) throws MessagingException;

    public abstract void saveChanges() throws MessagingException;

    /**
     * Set accountid
     */
    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    /**
     * Attrib fields
     */
    public void setAttrib(int attrib) {
        mAttrib = attrib;
    }

    /**
     * set which one emailaddress does it belongto
     */
    public void setBelongtoEmailAddress(String emailId) {
        mBelongtoEmailAddress = emailId;
    }

    @Override
    public abstract void setBody(Body body) throws MessagingException;

    public void setBodySize(long bodySize) {
        mBodySize = bodySize;
    }

    public void setBodyUri(String uri) {
        mBodyUri = uri;
    }
    
    public void setFetchType(int type){
    	mFetchType = type;
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        // Adding a flag already present, or removing one that is absent, leaves the set unchanged.
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    public void setFlagBigBody(int flag) {
        mFlagBigBody = flag;
    }

    public void setFlags(Flag[] flags, boolean set) throws MessagingException {
        // Calls setFlag once per flag in array order, so a subclass override of setFlag runs for
        // each one.
        for (Flag flag : flags) {
            setFlag(flag, set);
        }
    }

    public abstract void setFrom(Address from) throws MessagingException;

    @Override
    public abstract void setHeader(String name, String value) throws MessagingException;

    public void setHtmlBodyAttrib(boolean html) {
        if (html) {
            // OR sets only this bit: mAttrib 6 becomes 7.
            mAttrib |= ATTRIB_HTML_BODY;
        } else {
            // AND with the inverted mask clears only this bit: mAttrib 7 becomes 6, other bits
            // kept.
            mAttrib &= ~ATTRIB_HTML_BODY;
        }
    }

    public void setHtmlBodySize(long bodySize) {
        mHtmlBodySize = bodySize;
    }

    public void setHtmlBodyUri(String uri) {
        mHtmlBodyUri = uri;
    }

    public void setInboxId(long inboxId) {
        mInboxId = inboxId;
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    /*
     * set mails size
     */
    public void setMailSize(long mailSize) {
        mMailSize = mailSize;
    }
    
    public void setMainAccountKey(long mainKey) {
        mMainAccountKey = mainKey;
    }

    public void setRecipient(RecipientType type, Address recipient) throws MessagingException {
        // Wraps the single recipient in a one-element array, so subclasses only implement the
        // array form.
        setRecipients(type, new Address[] { recipient });
    }

    public abstract void setRecipients(RecipientType type, Address[] recipients)
            throws MessagingException;

    public abstract void setReplyTo(Address[] replyTo) throws MessagingException;

    public abstract void setSentDate(Date sentDate) throws MessagingException;

    public void setSizeExceed(boolean oversize) {
        mSizeExceed = oversize;
    }

    public abstract void setSubject(String subject) throws MessagingException;

    public void setUid(String uid) {
        mUid = uid;
    }

    @Override
    public String toString() {
        // Runtime subclass's simple name plus the uid; a null uid prints as "null".
        return getClass().getSimpleName() + ":" + mUid;
    }
}
