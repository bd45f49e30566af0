/*
 * Holds a growable byte array with separate write and read positions for building and parsing
 * packets in little-endian order. The put methods append at m_count, growing the array through
 * reSize first. The get methods read from m_offset and advance it, checked against m_count by
 * checkSize. A short read throws EOFException, except in getByte and getShort, which return -1.
 * Strings are stored as a 2-byte length followed by UTF-8 bytes, and reset rewinds both positions
 * without clearing the array.
 */
package com.netease.rpmms.im.service;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * 由于在数据组包和分包的时候，不可避免地需要做字节操作，在这里实现一个简单的缓存区来
 * 提供基础字节操作，使的后面不必涉及到太多底层字节操作，并且提供一个专门的缓冲区来处理某个
 * 稍微大一点的报文数据，当然这种大一点就要看个环境了
 * */
public class BufferStream {

	/**
	 * Starts at 20 bytes, and reSize replaces the array when appends outgrow it, so
	 * getPacketBuffer can return more bytes than getSize reports.
	 */
	byte m_dataBuf[] = new byte[10 * 2]; // 包数据缓冲区默认的大小就是
										 // 10 * 2 字节吧
	int m_count; // 记录数组的实际个数
	/**
	 * A read is allowed only while m_offset plus its length stays within m_count.
	 */
	int m_offset; // 记录当前数组的偏移量

	public BufferStream() {
		m_count = 0;
		m_offset = 0;
	}

	public BufferStream(byte[] dat) {
		// Uses the given array itself rather than a copy, counts all of it as data, and starts
		// reading at index 0.
		m_dataBuf = dat;
		m_count = dat.length;
		m_offset = 0;
	}

	/**
	 * 检查可读取的字节数是否够用
	 * @param readSize 要读取字节的字节大小
	 * @return 0就是字节数够用,非0就是字节数不够用
	 * */
	private int checkSize(int readSize) {
		// A negative size or a missing array counts as not enough data.
		if (null == m_dataBuf || readSize < 0) {
			return -1;
		}
		if (getSize() - m_offset >= readSize) {
			return 0;
		}
		return -1;
	}

	/**
	 * 增加字段的大小，比如调用put方法后需要使用这个方法增加相应size的计数
	 * @param n 增加的计数器的个数
	 * */
	private void incCount(int n) {
		m_count += n;
		// Overflow past Integer.MAX_VALUE turns the sum negative, so the count is clamped to that
		// maximum.
		if (m_count < 0)
			m_count = Integer.MAX_VALUE;
	}

	/**
	 * 增加字段偏移量的大小，使用方式大体上同incCount()差不多
	 * @param n 增加字段偏移量的个数
	 * */
	private void incOffsetCount(int n) {
		m_offset += n;
		if (m_offset < 0)
			m_offset = Integer.MAX_VALUE;
	}

	/**
	 * 当想要添加一些元素到缓存区的时候，可能原先申请的空间不够了，这时，要
	 * 增大数组的大小。
	 * @param nNeedBytes 需要添加的字节的数目
	 * */
	private void reSize(int nNeedBytes) {
		// Grows to twice the current length or to exactly what is needed, whichever is larger.
		// With 20 allocated, 18 used and 4 needed, 22 exceeds 20 and the new array holds 40. Only
		// the first m_count bytes are copied.
		int capacity = m_count + nNeedBytes;
		
		if (capacity <= m_dataBuf.length)
			return;
		// 扩大为原来的两倍或所需的大小
		int newCap = Math.max(m_dataBuf.length << 1, capacity);
		// 将原先的数据拷贝到新的数据空间里边
		byte[] copy = new byte[newCap];
		System.arraycopy(m_dataBuf, 0, copy, 0, m_count);
		m_dataBuf = copy;
	}

	// 从m_dataBuf数组中分别取得一个字节、int、short，而且是从m_offset偏移位置处开始取得，
	// 然后将m_offset的值加上要取得的字节数。
	/**
	 * 从缓冲区读取一个字节，这辛苦一般在读取一个字节为0或者为1的情况下用，其他的情况可以使用该方法但是
	 * 返回值不太好用，因为有可能不够用
	 * @return 返回-1为读取错误，此时得到字节数由于给定字节数之前的字节数
	 * */
	public int getByte() throws EOFException {
		int rev = checkSize(1);
		if(rev == 0){
			rev = m_dataBuf[m_offset];
			incOffsetCount(1);
		}
		return rev;
	}

	/**
	 * 从缓存区得到制定个数的byte
	 * @param nNums 需要读取的字甲节个数
	 * @return 读取的字节保存的数组
	 * @throws EOFException 
	 * */
	public byte[] getBytes(int nNums) throws EOFException {
		if (checkSize(nNums) != 0)
			throw new EOFException();
		byte[] rev = new byte[nNums];
		System.arraycopy(m_dataBuf, m_offset, rev, 0, nNums);
		incOffsetCount(nNums);
		return rev;
	}

	/**
	 * 在指定位置上读取指定个数的字节量
	 * */
	public byte[] getBytes(int nOffset, int nNumber) throws EOFException {
		// Reads at an absolute index without moving m_offset, checking only against m_count.
		if ((m_count - nOffset) < nNumber)
			throw new EOFException();
		byte[] rev = new byte[nNumber];
		System.arraycopy(m_dataBuf, nOffset, rev, 0, nNumber);
		return rev;
	}

	public int getInt() throws EOFException {
		if (checkSize(4) != 0)
			throw new EOFException();
		// Little-endian: the bytes 01 02 00 00 read as 0x0201, which is 513.
		int a = (0xff & m_dataBuf[m_offset]) << 0
				| (0xff & m_dataBuf[m_offset + 1]) << 8
				| (0xff & m_dataBuf[m_offset + 2]) << 16
				| (0xff & m_dataBuf[m_offset + 3]) << 24;
		incOffsetCount(4);
		return a;
	}

	final public long getLong() throws EOFException {
		if (checkSize(8) != 0)
			throw new EOFException();
		// The upper five bytes are widened to long before shifting, so shifts of 32 or more keep
		// their bits.
		long a = (0xff & m_dataBuf[m_offset]) << 0
				| (0xff & m_dataBuf[m_offset + 1]) << 8
				| (0xff & m_dataBuf[m_offset + 2]) << 16
				| ((long) (0xff & m_dataBuf[m_offset + 3])) << 24
				| ((long) (0xff & m_dataBuf[m_offset + 4])) << 32
				| ((long) (0xff & m_dataBuf[m_offset + 5])) << 40
				| ((long) (0xff & m_dataBuf[m_offset + 6])) << 48
				| ((long) (0xff & m_dataBuf[m_offset + 7])) << 56;
		incOffsetCount(8);
		return a;
	}

	// 得到下标
	public int getOffset() {
		return m_offset;
	}

	/**
	 * 得到一个完整的包数据
	 * @return 包数据。
	 * */
	public byte[] getPacketBuffer() {
		return m_dataBuf;
	}

	/**
	 * 读取两个字节的short（小端）
	 * @return 返回-1为读取错误
	 * */
	public int getShort() throws EOFException {
		int rev = checkSize(2);
		if (rev == 0) {
			// A value read here lies between 0 and 65535, so -1 can only mean fewer than 2 bytes
			// were left.
			rev = (m_dataBuf[m_offset] & 0xff) << 0 | (m_dataBuf[m_offset + 1] & 0xff) << 8;
			incOffsetCount(2);
		}
		return rev;
	}

	/**
	 * 得到当前缓存区的实际数据个数
	 * @return 缓存区数据个数
	 * */
	public int getSize() {
		return m_count;
	}

	/**
	 * 获得字符串
	 * 保存字符串的时候文三：
	 * 2字节字符串长度，utf8编码后的实际长度，后面跟着编码后的数据。
	 * */
	public String getUTF() throws EOFException, UnsupportedEncodingException {
		// A short read makes sz equal to -1, which checkSize rejects, so a truncated length also
		// ends in EOFException.
		int sz = getShort();
		if(sz==0)
			return "";
		
		if (checkSize(sz) != 0)
			throw new EOFException();
		String rev;
		if (sz > 0) {
			byte[] bs;

			bs = new byte[sz];
			System.arraycopy(m_dataBuf, m_offset, bs, 0, sz);
			rev = new String(bs, "UTF-8");
			incOffsetCount(sz);

		} else {
			rev = "";
		}
		return rev;
	}

	/**
	 * 得到缓存区实际有效的数据。有时候缓存区的大小远远大于实际数据，这个时候就需要
	 * 生成一个实际数据大小的字节数组
	 * @return 这个有效字节只有有效数据
	 * */
	public byte[] getVaildData() {
		// Copies only the m_count written bytes, dropping the spare capacity left by reSize.
		byte[] rev = new byte[m_count];
		System.arraycopy(m_dataBuf, 0, rev, 0, m_count);
		return rev;
	}

	/**
	 * 添加一个boolean，以一个字节存储
	 * */
	public void putBoolean(boolean bContext) {
		putByte((byte) (bContext ? 1 : 0));
	}

	/**
	 * 添加一个字节
	 * @param cContext 要添加的字节
	 * */
	public void putByte(byte cContext) {
		reSize(1);
		m_dataBuf[m_count] = cContext;
		incCount(1);
	}
	
	/**
	 * 添加一个字节
	 * @param cContext 要添加的字节
	 * */
	public void putByte(int cContext) {
		reSize(1);
		byte abCont = (byte)cContext;
		m_dataBuf[m_count] = abCont;
		incCount(1);
	}

	/**
	 * 添加一个字节数组
	 * @param bs 需要添加的数组
	 * */
	public void putBytes(byte[] bs) {
		if (null != bs)
			putBytes(bs, 0, bs.length);
	}

	/**
	 * 添加一个字节数组
	 * @param bs 需要添加的数组
	 * @param offset bs的开始添加偏移量
	 * @param length 添加字节的个数
	 * */
	public void putBytes(byte[] bs, int offset, int length) {
		// An out-of-range or empty span is ignored rather than thrown.
		if(offset < 0 || offset > bs.length || length < 0 || (offset + length) > bs.length || offset + length < 0 || length == 0) {
			return;
		} else {
			reSize(length);
			System.arraycopy(bs, offset, m_dataBuf, m_count, length);
			incCount(length);
		}
		
	}

	/**
	 * 添加一个四个字节的int
	 * @param nContext 要添加的值
	 * */
	public void putInt(int nContext) {
		reSize(4);
		
		m_dataBuf[m_count] = (byte) (nContext >>> 0 & 0xff);
		m_dataBuf[m_count + 1] = (byte) (nContext >>> 8 & 0xff);
		m_dataBuf[m_count + 2] = (byte) (nContext >>> 16 & 0xff);
		m_dataBuf[m_count + 3] = (byte) (nContext >>> 24 & 0xff);
		
		incCount(4);
	}

	public void putLong(long lContext) {
		reSize(8);
		m_dataBuf[m_count + 0] = (byte) (lContext >>> 0 & 0xff);
		m_dataBuf[m_count + 1] = (byte) (lContext >>> 8 & 0xff);
		m_dataBuf[m_count + 2] = (byte) (lContext >>> 16 & 0xff);
		m_dataBuf[m_count + 3] = (byte) (lContext >>> 24 & 0xff);
		m_dataBuf[m_count + 4] = (byte) (lContext >>> 32 & 0xff);
		m_dataBuf[m_count + 5] = (byte) (lContext >>> 40 & 0xff);
		m_dataBuf[m_count + 6] = (byte) (lContext >>> 48 & 0xff);
		m_dataBuf[m_count + 7] = (byte) (lContext >>> 56 & 0xff);
		incCount(8);
		
	}

	/**
	 * 这种用两个字节表示short
	 * */
	public void putShort(short sContext) {
		reSize(2);
		m_dataBuf[m_count + 0] = (byte) (sContext >>> 0 & 0xff);
		m_dataBuf[m_count + 1] = (byte) (sContext >>> 8 & 0xff);
		incCount(2);
	}

	/**
	 * 字符串，
	 * 格式规定2字节字符串长度，最大长度为short，utf8编码后的实际长度，后面跟着编码后的数据。
	 * 字节序采用小端的
	 * */
	public void putUTF(String strCont) {
		// Both null and empty write length 0, which getUTF reads back as an empty string.
		if (strCont == null || strCont.length() == 0) {
			putShort((short) 0);
			return;
		}
		try {
			// The stored length is the UTF-8 byte count, not the character count; a Chinese
			// character takes 3 bytes.
			byte[] bs = strCont.getBytes("utf-8");
			putShort((short) bs.length);
			putBytes(bs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void replaceInt(int nOffset, int nContext) {
		// 有偏移范围
		if (nOffset >= 0 && nOffset < m_count) {
			m_dataBuf[nOffset + 0] = (byte) ((nContext >>> 0) & 255);
			m_dataBuf[nOffset + 1] = (byte) ((nContext >>> 8) & 255);
			m_dataBuf[nOffset + 2] = (byte) ((nContext >>> 16) & 255);
			m_dataBuf[nOffset + 3] = (byte) ((nContext >>> 24) & 255);
		}
	}

	public void replaceShort(int nOffset, short nContext) {
		if (nOffset >= 0 && nOffset < m_count) {
			m_dataBuf[nOffset + 0] = (byte) ((nContext >>> 0) & 255);
			m_dataBuf[nOffset + 1] = (byte) ((nContext >>> 8) & 255);
		}
	}

	// 重置个数和偏移量
	public void reset() {
		// The old bytes stay in the array and later puts overwrite them.
		m_count = 0;
		m_offset = 0;
	}
}
