package com.netease.rpmms.email.mail.store;

/**
 * A file of an NMMP message as the server lists it (a body file or an attachment), and the
 * state of its download.
 */
public class NMMPAttachment {
    /** The size the server gave, in bytes. */
    public long size;
    /** How many bytes are already here; a download resumes after them. */
    public long receivedSize;
    /** The server's file URI. */
    public String uri;
    /** The file name; none for a body file. */
    public String name;
    /** The Content-ID of an inline attachment. */
    public String cid;
    /** The MIME type. */
    public String type;
    /** Whether the server can preview the file, as the server said it. */
    public String preview;
    /** The charset of a downloaded text file, when the server named one. */
    public String charset;
    /** "true" once the server marked the last transfer block, else "false". */
    public String isEnd;
}
