/*
 * Builds and parses binary messages made of a header (the link frame) followed by a body, one
 * field at a time through a BufferStream. A received packet is built either from raw bytes, whose
 * header is parsed at once, or from an already parsed frame plus a bare body. A packet to send
 * starts empty: putLF writes the header, the body fields are appended, and finishPacket writes the
 * total length into the first int. Variable-length fields carry a short length prefix and strings
 * are UTF-8, so readers must ask for fields in exactly the order writers put them, because nothing
 * in the stream marks field types.
 */
package com.netease.rpmms.im.service;

import android.util.Log;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class Packet {

	/**
	 * Shared by all reads and writes: each get advances the stream's read offset, and each put
	 * appends and grows the size.
	 */
	BufferStream mBuffer;
	private LinkFrame mLF;
	/**
	 * Offset where the body starts, just past the header; it stays 0 for packets whose body was
	 * passed in without a header.
	 */
	private int mDataPosition;

	private Packet() {
		mBuffer = new BufferStream();
	}

	private Packet(byte[] in) {
		mBuffer = new BufferStream(in);
		mLF = popLinkFrame();
	}

	/**
	 * The body carries no header bytes, so its data starts at offset 0.
	 */
	private Packet(LinkFrame lf, byte[] body) {
		mLF = lf;
		mBuffer = new BufferStream(body);
		mDataPosition = 0;
	}

	public static Packet createPacketRev(LinkFrame lf, byte[] body) {
		return new Packet(lf, body);
	}

	public static Packet createPacketRev(byte[] in) {
		return new Packet(in);
	}

	public static Packet createPacketSend() {
		return new Packet();
	}

	/**
	 * Hands out the stream's own backing array rather than a copy, so later puts or replaces show
	 * through it.
	 */
	public byte[] array() {
		return mBuffer.m_dataBuf;
	}

	/**
	 * Must run after putLF and after the last body field, since it needs mLF and the final size;
	 * it overwrites the length that putLF wrote as the first int.
	 */
	public void finishPacket() {
		mLF.m_length = size();
		// the packet length is stored at the start of the header
		replaceInt(0, size());
	}

	/**
	 * Any nonzero byte reads as true, matching putBoolean's 1 or 0.
	 */
	public boolean getBoolean() throws EOFException {
		return getByte() == 0 ? false : true;
	}

	public BufferStream getBuffer() {
		return mBuffer;
	}

	public byte getByte() throws EOFException {
		return (byte) mBuffer.getByte();
	}

	/**
	 * Reads the short length prefix that putVarbin writes, then exactly that many bytes.
	 */
	public byte[] getBytes() throws EOFException {
		short len = getShort();
		return mBuffer.getBytes(len);
	}

	public int getDataPosition() {
		return mDataPosition;
	}

	public int getInt() throws EOFException {
		return mBuffer.getInt();
	}

	public LinkFrame getLinkFrame() {
		return mLF;
	}

	public final long getLong() throws EOFException {
		return mBuffer.getLong();
	}

	/**
	 * Mirrors putMapProp: an int count, then that many string keys each followed by a Property; if
	 * a key cannot be decoded the whole map is dropped and null is returned.
	 */
	public MapProperty getMapProp() throws EOFException {
		MapProperty prop = new MapProperty();
		int counts = getInt();
		for (int i = 0; i < counts; i++) {
			try {
				String key = getUTF();
				Property value = getProp();
				prop.put(key, value);
			} catch (UnsupportedEncodingException e) {
				Log.d("[Packet]:getMapProp", e.toString());
				return null;
			}
		}
		return prop;
	}

	public int getOffset() {
		return mBuffer.m_offset;
	}

	public int getPacketLength() {
		return mLF.m_length;
	}

	/**
	 * Reads an int count, then pairs of int key and length-prefixed bytes, stored raw so the typed
	 * getters of Property decode them later.
	 */
	public Property getProp() throws EOFException {
		Property prop = new Property();
		int counts = getInt();
		for (int i = 0; i < counts; i++)
			prop.setBytes(getInt(), getBytes());
		return prop;
	}

	public short getSerialID() {
		return mLF.m_serialId;
	}

	public short getShort() throws EOFException {
		return (short) mBuffer.getShort();
	}

	public String getUTF() throws EOFException, UnsupportedEncodingException {
		byte buffer[] = getBytes();
		return new String(buffer, "utf-8");
	}

	/**
	 * A count of zero or less yields an empty array rather than null.
	 */
	public String[] getUTFs() throws EOFException, UnsupportedEncodingException {
		String vsa[];
		int counts = getInt();
		if (counts > 0) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < counts; i++)
				list.add(getUTF());
			vsa = list.toArray(new String[list.size()]);
		} else {
			vsa = new String[0];
		}
		return vsa;
	}

	/**
	 * Reads the header in the order putLF writes it: int length, the service, command and serial
	 * id shorts, response code short, tag byte, key string, forward byte, destination string. If
	 * the stream ends early the exception is only printed, so the returned frame may be null or
	 * only partly filled and mDataPosition keeps its earlier value.
	 */
	public LinkFrame popLinkFrame() {
		LinkFrame lf = null;
		try {
			int packetLen = getInt();
			lf = LinkFrame.createLinkFrame(getShort(), getShort(), getShort());
			// Set before the rest is read so that a frame cut short still leaves what was read in
			// mLF.
			mLF = lf;
			lf.m_responseCode = getShort();
			lf.m_tag = getByte();
			lf.m_key = getUTF();
			lf.m_forward = getByte();
			lf.m_destination = getUTF();
			lf.m_length = packetLen;
			// The read offset now sits just past the header, which is where the body begins.
			mDataPosition = mBuffer.getOffset();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mLF;
	}

	public void putBoolean(boolean value) {
		byte bool = (byte) (value ? 1 : 0);
		putByte(bool);
	}

	public void putByte(int b) {
		mBuffer.putByte((byte) b);
	}

	public void putBytes(byte a[]) {
		mBuffer.putBytes(a);
	}

	public void putInt(int i) {
		mBuffer.putInt(i);
	}

	/**
	 * A null array writes nothing at all, not even a count, unlike putUTFs, which writes 0.
	 */
	public void putInts(int a[]) {
		if (a != null) {
			putInt(a.length);
			for (int i = 0; i < a.length; i++)
				putInt(a[i]);
		}
	}

	/**
	 * The leading length written here is later overwritten by finishPacket at offset 0, once the
	 * body size is known.
	 */
	public void putLF(LinkFrame lf) {
		if (null != lf) {
			try {
				mLF = lf;
				putInt(lf.m_length);
				putShort(lf.m_serviceId);
				putShort(lf.m_commandId);
				putShort(lf.m_serialId);
				putShort(lf.m_responseCode);
				putByte(lf.m_tag);
				putUTF(lf.m_key);
				putByte(lf.m_forward);
				putUTF(lf.m_destination);
				// The header ends at the current size, so the body starts there.
				mDataPosition = mBuffer.getSize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void putLong(long value) {
		mBuffer.putLong(value);
	}

	/**
	 * Writes getSize as the count, so getMapProp reads back the right number of entries only if
	 * the enumeration yields exactly that many keys.
	 */
	public void putMapProp(MapProperty prop) {
		int count = prop.getSize();
		putInt(count);
		Enumeration<String> keys = prop.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			putUTF(key);
			putProp(prop.get(key));
		}
	}

	public void putProp(Property prop) {
		putInt(prop.getSize());
		Iterator<Integer> i = prop.getKeys();
		while (i.hasNext()) {
			Integer key = i.next();
			putInt(key);
			putVarbin(prop.getBytes(key));
		}
	}

	public void putShort(int i) {
		mBuffer.putShort((short) i);
	}

	/**
	 * A null string and an empty string both encode as length 0, so getUTF reads either back as an
	 * empty string.
	 */
	public void putUTF(String s) {
		if (s != null && s.length() != 0) {
			try {
				putVarbin(s.getBytes("utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			putShort(0);
		}
	}

	public void putUTFs(String vsa[]) {
		if (vsa != null) {
			putInt(vsa.length);
			for (int i = 0; i < vsa.length; i++)
				putUTF(vsa[i]);
		} else {
			Log.e("Packet", "Packet putUtfs value is null");
			putInt(0);
		}
	}

	/**
	 * The length is cast to a short to form the prefix that getBytes reads; null is written as a
	 * zero length.
	 */
	public void putVarbin(byte[] bs) {
		if(null != bs) {
			mBuffer.putShort((short)bs.length);
			mBuffer.putBytes(bs);
		}
		else {
			Log.e("Packet", "Packet putVarbin value is null");
			mBuffer.putShort((short)0);
		}
	}

	/**
	 * An invalid slice (null, a negative index, zero length or past the end) is written as a
	 * zero-length field.
	 */
	public void putVarbin(byte[] bs, int index, int length) {
		if (null != bs && index >= 0 && length > 0 &&
			index + length <= bs.length) {
			mBuffer.putShort((short)length);
			mBuffer.putBytes(bs, index, length);
		} else {
			Log.e("Packet", "Packet putVarbin value is null");
			mBuffer.putShort((short) 0);
		}
	}

	/**
	 * Uses a 32-bit int length prefix; null writes nothing, not even a length.
	 */
	public void putVarbin32(byte[] bs) {
		if(null != bs) {
			mBuffer.putInt(bs.length);
			mBuffer.putBytes(bs);
		}
		else {
			Log.e("Packet", "Packet putVarbin32 value is null");
		}
	}

	public void replaceInt(int offset, int value) {
		mBuffer.replaceInt(offset, value);
	}

	public void replaceShort(int offset, short value) {
		mBuffer.replaceShort(offset, value);
	}

	/**
	 * Offset 8 is 4 bytes of length plus 2 for the service id and 2 for the command id, so putLF
	 * must already have written the header.
	 */
	public void setSerialID(Short i) {
		mLF.m_serialId = i;
		// the serial id sits at byte offset 8 of the header
		replaceShort(8, i);
	}

	/**
	 * Counts all bytes written, header included, which finishPacket uses as the packet length.
	 */
	public int size() {
		return mBuffer.m_count;
	}

}
