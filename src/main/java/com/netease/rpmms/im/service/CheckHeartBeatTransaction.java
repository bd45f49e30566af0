/*
 * Keeps a separate login on its own socket channel to find how long the server allows between
 * heartbeats. onTransact runs a two-phase login: it first connects and sends a key-exchange
 * packet, then sends the MD5 of the stored password, and processResponse advances mPhase between
 * the two. After the password response it schedules an alarm. sendHeartbeat starts an
 * EchoTransaction on the same channel. On success, onComplete starts a SetHeartbeatTransaction
 * with the current interval and doubles it; an error or reaching the cap ends everything through
 * shutdownCheckHeartbeat.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.utils.encrypt.MD5;

public class CheckHeartBeatTransaction extends MultiPhaseTransaction implements
		HeartbeatService.Callback, AsyncCompletion {
	/** check server state */
	private static final byte PHASE_LOGIN_SHAKEHAND = 0;
	/** check user pwd corrent */
	private static final byte PHASE_LOGIN_VERYFYPWD = 1;
	/** which posion about check server state at all phase */
	int mPhase;
	Packet mPacket = null;

	String mPassword;
	/**
	 * Interval in seconds, since scheduleCheck multiplies it by 1000. It starts at 120 and doubles
	 * after each successful echo.
	 */
	public int heartbeatTime = 120;

	// 时间单位:min
	private static final int MAX_HEARTBEAT = 16;
	RpmmsSocketChannel mSocketChannel;

	RpmmsConnection mConn;

	EchoTransaction echoTrans;
	String mUsername;

	public CheckHeartBeatTransaction(RpmmsTransactionManager tm,
			RpmmsConnection conn) {
		super(tm);
		mConn = conn;
		mSocketChannel = new RpmmsSocketChannel(mConn);
		// 得到用户名
		mUsername = mConn.getSession().getLoginUserName();
		mPassword = mConn.getSession().getPassword();
		mPhase = PHASE_LOGIN_SHAKEHAND;
	}

	/**
	 * The delay is in seconds. The alarm is registered against this object so that
	 * shutdownCheckHeartbeat can cancel it.
	 */
	private void scheduleCheck(int delay) {
		RpmmsLog.log("check Heartbeat: after " + delay);
		((RemoteImService) AndroidSystemService.getInstance().getContext())
				.scheduleAlarmTask(this, delay * 1000);
	}

	@Override
	public void onComplete() {
		echoTrans = null;
		// set heartbeat value!
		SetHeartbeatTransaction t = new SetHeartbeatTransaction(mTransManager,
				heartbeatTime);
		mTransManager.beginClientTransaction(t);
		// The test is done in minutes. Trace: 120 s gives 2 < 16, so it doubles to 240; then 480,
		// then 960. At 960, 960/60 = 16 fails the test, so once 960 has been sent to the server,
		// checking stops.
		if ((heartbeatTime / 60) < MAX_HEARTBEAT) {
			heartbeatTime *= 2;
			scheduleCheck(heartbeatTime);
		} else {
			shutdownCheckHeartbeat();
		}
	}

	@Override
	public void onError(ImErrorInfo err) {
		echoTrans = null;
		RpmmsLog.log("=============CheckHeadbeat time out");
		shutdownCheckHeartbeat();
	}

	@Override
	public void onMessage(ImMessageInfo msg) {

	}

	@Override
	public void onTransact() {
		switch (mPhase) {
		case PHASE_LOGIN_SHAKEHAND:
			RpmmsLog
					.log("==========checkHeartbeat  PHASE_LOGIN_SHAKEHAND=============");
			try {
				// Any failure, including the connect, ends this transaction here. The channel is
				// nulled, so a later shutdownCheckHeartbeat does nothing.
				mSocketChannel.connect();
				mPacket = IMProtocol.getInstance().getLinkExchangeKey(
						mUsername);
				sendPacket(mPacket);
			} catch (Exception e) {
				if (mSocketChannel != null) {
					mSocketChannel.shutdown();
					mSocketChannel = null;
				}
				mTransManager.endClientTransaction(this);
				RpmmsLog
						.log("==========checkHeartbeat Over,disconnect service =============");
			}
			break;
		case PHASE_LOGIN_VERYFYPWD:
			RpmmsLog
					.log("==========checkHeartbeat  PHASE_LOGIN_VERYFYPWD=============");
			// 验证登录密码
			String password = MD5.getInstance().getMD5ofStr(mPassword);
			MD5.release();
			mPacket = IMProtocol.getInstance().getAuthVerifyPass(password);
			sendPacket(mPacket);
			break;
		}
	}

	@Override
	public TransactionStatus processResponse(Packet packet) {
		TransactionStatus status = null;
		// 与服务器保持心跳包状态
		switch (mPhase) {
		case PHASE_LOGIN_SHAKEHAND:
			// The next onTransact round then takes the password branch.
			mPhase++;
			status = TransactionStatus.TRANSACTION_CONTINUE;
			reassignTransaction(packet);
			break;
		case PHASE_LOGIN_VERYFYPWD:
			mPhase++;
			status = TransactionStatus.TRANSACTION_CONTINUE;
			// The login is done, so the first check is timed with the initial 120 s interval.
			scheduleCheck(heartbeatTime);
			break;
		}

		return status;
	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo errorInfo) {
		RpmmsLog.log("=========CheckHeart Error:" + errorInfo.getCode());
		shutdownCheckHeartbeat();
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

	/**
	 * 发送心跳包，并且开始追加并绑定交易id
	 */
	@Override
	public long sendHeartbeat() {
		RpmmsLog
				.log("==========checkHeartbeat  PHASE_CEHCK_SHAKEHAND =============");

		// This object is passed to the echo, and onComplete and onError both clear echoTrans. The
		// field is kept so that shutdown can stop an echo still in flight.
		echoTrans = new EchoTransaction(mTransManager, this, mSocketChannel);
		mTransManager.beginClientTransaction(echoTrans);
		return 0;
	}

	@Override
	public boolean sendPacket(Packet packet) {
		// Stamps the packet with this transaction's id before it goes out on the channel.
		packet.setSerialID(getId());
		RpmmsLog.log("send checkHeartPacket:"
				+ packet.getLinkFrame().toString());
		return mSocketChannel.sendPacket(packet);
	}

	public void shutdownCheckHeartbeat() {
		RpmmsLog.log("============shutdownCheckHeartbeat============");
		// The first call nulls the channel, so any later call skips the whole block.
		if (mSocketChannel != null) {
			// 关闭连接
			mSocketChannel.shutdown();
			// 释放连接
			mSocketChannel = null;
			// 取消心跳闹钟
			((RemoteImService) AndroidSystemService.getInstance().getContext())
					.cancelAlarmTask(this);
			// 销毁检测心跳的连接
			mTransManager.endClientTransaction(this);
			if (echoTrans != null) {
				echoTrans.stop();
				echoTrans = null;
			}
		}
	}
}
