/*
 * Keeps fields keyed by int, each stored as raw bytes. Typed setters write numbers and booleans as
 * their decimal text encoded in UTF-8, and typed getters decode that text and parse it back,
 * giving -1 when the key is absent or the text is empty. Packet moves the raw bytes through the
 * protected getBytes and setBytes, so those text forms are what travel on the wire.
 */
package com.netease.rpmms.im.service;

import java.util.HashMap;
import java.util.Iterator;

public class Property {

    HashMap<Integer, byte[]> m_properties;

    public Property() {
        m_properties = new HashMap<Integer, byte[]>();
    }

    /**
     * Goes through getInt, so a missing key gives -1 and reads as true; setBool(k, true) stores
     * "1".
     */
    public boolean getBool(int off) {
        int i = getInt(off);
        return i != 0;
    }

    /**
     * Text that is not a number makes Byte.parseByte throw NumberFormatException, which is not
     * caught here; the same holds for the other numeric getters.
     */
    public byte getByte(int off) {
        try {
            String s = getStringUTF8(off);
            return (s != null && s.length() != 0) ? Byte.parseByte(s) : -1;
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
    }

    protected byte[] getBytes(int off) {
        return m_properties.get(off);
    }

    public int getInt(int off) {
        try {
            String s = getStringUTF8(off);
            return (s != null && s.length() != 0) ? Integer.parseInt(s) : -1;
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public Iterator<Integer> getKeys() {
        return m_properties.keySet().iterator();
    }

    public long getLong(int off) {
        try {
            String s = getStringUTF8(off);
            return (s != null && s.length() != 0) ? Long.parseLong(s) : -1;
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Parses the text as a short but returns it as an int, so -1 marks a missing value.
     */
    public int getShort(int off) {
        try {
            String s = getStringUTF8(off);
            return (s != null && s.length() != 0) ? Short.parseShort(s) : -1;
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getSize() {
        return m_properties.size();
    }

    /**
     * Returns null when the key is absent, and also when decoding throws, since that exception is
     * swallowed and s keeps its null.
     */
    public String getStringUTF8(int off) throws java.io.UnsupportedEncodingException {
        String s = null;
        if (m_properties.containsKey(off)) {
            byte[] b = m_properties.get(off);
            try {
                s = new String(b, "utf-8");
            } catch (Exception e) {
            }
        }
        return s;
    }

    public void setBool(int off, boolean b) {
        setByte(off, (byte) (b ? 1 : 0));
    }

    public void setByte(int off, byte b) {
        setStringUTF8(off, "" + b);
    }

    protected void setBytes(int off, byte[] b) {
        m_properties.put(off, b);
    }

    public void setInt(int off, int i) {
        setStringUTF8(off, i + "");
    }

    public void setLong(int off, long l) {
        setStringUTF8(off, l + "");
    }

    public void setShort(int off, short s) {
        setStringUTF8(off, s + "");
    }

    /**
     * A null string is stored as zero bytes, which the numeric getters then read as -1.
     */
    public void setStringUTF8(int off, String s) {
        try {
            String temp = s == null ? "" : s;
            byte b[] = temp.getBytes("utf-8");
            setBytes(off, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists only the keys, in HashMap order, as in "key:3-7-"; values are left out.
     */
    @Override
    public String toString() {
        StringBuffer mes = new StringBuffer();        
        Iterator i = getKeys();
        mes.append("key:");
        while (i.hasNext())
        {
            mes.append((Integer)i.next() + "-");
        }
        return mes.toString();
    }
}
