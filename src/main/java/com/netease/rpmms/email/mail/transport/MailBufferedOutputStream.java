/*
 * Buffers an output stream, counts every byte written against a traffic quota and optionally
 * RC4-encrypts it. Each write reports its byte count to RpmmsApp.addCurrFlow before buffering. A
 * true result closes the stream and calls FlowGuageException.throwOverFlowException. Otherwise
 * data is encrypted with the engine from setRC4Engine, or written unchanged when none is set.
 */
package com.netease.rpmms.email.mail.transport;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.service.RpmmsLog;
import org.bouncycastle.crypto.engines.RC4Engine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @category 邮件BufferedOutputStream，用于网络发送
 */
public class MailBufferedOutputStream extends BufferedOutputStream {
	// 日志TAG
	private String TAG = "MailBufferedOutputStream";
	// RC4发送处理类
	private RC4Engine mRc4OutEngine = null;
	
     /**
     * 构造函数
     * @param os: 待发送的数据流
     * @param size: 缓冲区大小
     */
	public MailBufferedOutputStream(OutputStream os, int size)
			throws IOException {
		super(os, size);
		mRc4OutEngine = null;
	}

	/**
     * 关闭函数
     * @param: 无
     */
	@Override
	public void close() throws IOException {
		super.close();
	}

	/**
     * RC4加密（原地加密缓冲区）
     * @param buffer：原文信息缓冲区
     * @param offset：明文相对偏移变量
     * @param length：实际明文长度
     */
	void encryptRc4(byte[] buffer, int offset, int length) {
		// Encrypts in place, so the caller's array holds ciphertext after write returns;
		// exceptions are logged, not rethrown.
		try {
			// 开始加密
			if (buffer != null && mRc4OutEngine != null)
				mRc4OutEngine.processBytes(buffer, offset, length, buffer, offset);
		} catch (Exception e) {
			RpmmsLog.e(TAG, "encryptRc4 exception: " + e.toString(), 4369);
		}
	}

	/**
     * 设置RC4发送处理类实例
     * @param rc4Engine RC4发送处理类实例
     */
	public void setRC4Engine(RC4Engine rc4Engine) {
		mRc4OutEngine = rc4Engine;
	}
	
	// 流量控制
	@Override
	public synchronized void write(int oneByte) throws IOException {
		// 流量控制, 如果超标, 按照中断处理流程处理
		if (RpmmsApp.addCurrFlow(1)) {
			close();
			RpmmsLog.d(TAG, "flow gauge!!", 4369);
			FlowGuageException.throwOverFlowException();
		} else {
			//直接写入(无加密)
			if(mRc4OutEngine == null)
				super.write(oneByte);
			else{
				// Only the low 8 bits are kept, and masking with 255 turns the signed cipher byte
				// back into 0 to 255.
				byte byteRts = (byte) (oneByte & 255);
				byteRts = mRc4OutEngine.returnByte(byteRts);
				int tempInt = (255 & byteRts);
				super.write(tempInt);
			}
		}
	}

	// 加密写入
	@Override
	public synchronized void write(byte[] buffer, int offset, int count)
			throws IOException {
		// 流量控制, 如果超标, 按照中断处理流程处理
		if (RpmmsApp.addCurrFlow(count)) {
			close();
			RpmmsLog.d(TAG, "flow gauge!!", 4369);
			FlowGuageException.throwOverFlowException();
		} else {
			// 加密
			encryptRc4(buffer, offset, count);
			// 写入
			super.write(buffer, offset, count);
		}
	}
}
