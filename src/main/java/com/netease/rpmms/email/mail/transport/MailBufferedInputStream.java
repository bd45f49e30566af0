/*
 * Buffers an input stream, counts every byte read against a traffic quota and optionally
 * RC4-decrypts it. Both read methods first read from the parent buffer and then pass the byte
 * count to RpmmsApp.addCurrFlow. A true result closes the stream and calls
 * FlowGuageException.throwOverFlowException. Otherwise bytes are decrypted with the engine from
 * setRC4Engine. Both methods share that engine's keystream.
 */
package com.netease.rpmms.email.mail.transport;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.service.RpmmsLog;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MailBufferedInputStream extends BufferedInputStream {
	private String TAG = "MailBufferedInputStream";
	/**
	 * Null until setRC4Engine is called; while it is null, both read paths return bytes unchanged.
	 */
	private RC4Engine mRc4InEngine = null;
	
	public MailBufferedInputStream(InputStream in) {
		super(in);
		mRc4InEngine = null;
	}

	public MailBufferedInputStream(InputStream in, int size)
			throws IOException {
		super(in, size);
		mRc4InEngine = null;
	}

	public void close() throws IOException {
		super.close();
	}
	/**
     * RC4解密
     * @param buffer：原文信息缓冲区
     * @param offset：明文相对偏移变量
     * @param length：实际明文长度
     * @return: 返回解密的原文信息
     */
	byte[] decryptionRc4(byte[] buffer, int offset, int length) {
		if(buffer == null)
			return null;
		// A null buffer yields null, and a bad range such as offset 4 and length 8 on a 10-byte
		// array throws before the engine runs.
		if ((offset < 0) || (length < 0)
				|| (offset + length > buffer.length)) {
			throw new IndexOutOfBoundsException();
		}
		try {
			// 开始解密
			if (mRc4InEngine != null) {
				// The output overwrites the input at the same offset, so the caller's array holds
				// plaintext afterwards.
				mRc4InEngine.processBytes(buffer, offset, length, buffer, offset);
			}
			return buffer;
		} catch (Exception e) {
			RpmmsLog.e(TAG, "decryptionRc4 exception: " + e.toString(), 4369);
		}
		return null;
	}

	@Override
	public synchronized int read() throws IOException {
		int byteRead = super.read();
		// 流量控制, 如果超标, 按照中断处理流程处理
		if (RpmmsApp.addCurrFlow(1)) {
			close();
			byteRead = -1;
			RpmmsLog.d(TAG, "flow gauge!!", 4369);
			FlowGuageException.throwOverFlowException();
		} else {
			byte byteRead1 = (byte) (byteRead & 0xFF);
			// The -1 end marker is excluded here, so it never consumes keystream.
			if (mRc4InEngine != null && byteRead != -1) {
				byteRead = mRc4InEngine.returnByte(byteRead1);
				// returnByte gives a signed byte; masking maps e.g. -1 to 255 so decrypted data is
				// never mistaken for end of stream.
				return 0xFF & byteRead;
			}
			else
				return byteRead;
		} 
		return byteRead;
	}

	@Override
	public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// 首先由底层接口读出所有数据
		int buflen = super.read(buffer, byteOffset, byteCount);
		// 流量控制, 如果超标, 按照中断处理流程处理
		if (RpmmsApp.addCurrFlow(buflen)) {
			close();
			buflen = -1;
			RpmmsLog.d(TAG, "flow gauge!!", 4369);
			FlowGuageException.throwOverFlowException();
		} else {
			// 解密
			if (-1 != buflen) {
				// Only the buflen bytes actually read are decrypted, keeping the keystream aligned
				// with consumed data.
				decryptionRc4(buffer, byteOffset, buflen);
			}
		}
		return buflen;
	}
	
	/**
	 * 设置RC4接收处理类实例
	 * @param rc4Engine RC4接收处理类实例
	 */
	public void setRC4Engine(RC4Engine rc4Engine){
		mRc4InEngine = rc4Engine;
	}
}
