/*
 * Drives a login through four phases in fixed order: look up server info and connect the data
 * channel, exchange a link key, verify the MD5-hashed password, then send the login request.
 * onTransact does the work for the current mPhase, and processResponse advances mPhase on each
 * success response and calls reassignTransaction to continue with the next phase. Phases after the
 * first arm an alarm on the remote IM service for LOGIN_TIME_DELAY ms, and each response, error or
 * cancel removes it. Failures end in either a connection shutdown or a ReestablishTransaction,
 * chosen by whether mLoginPoint is zero. After the last phase succeeds, connection state 2 is set
 * and follow-up transactions are started.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.utils.encrypt.MD5;

public class LoginTransaction extends MultiPhaseTransaction implements
		HeartbeatService.Callback {
	/**
	 * 130000 ms is 130 seconds; the alarm is re-armed with this delay each time a phase 1 to 3
	 * request is sent.
	 */
	public static final int LOGIN_TIME_DELAY = 130000;// 登录超时时间（毫秒）
	/**
	 * Phases move on only through ++mPhase, so these values must stay consecutive and in this
	 * order.
	 */
	private static final byte PHASE_LOGIN_GETSERVER = 0;
	private static final byte PHASE_LOGIN_SHAKEHAND = 1;
	private static final byte PHASE_LOGIN_VERYFYPWD = 2;
	private static final byte PHASE_LOGIN_LOGIN = 3;
	RpmmsConnection mConnection;
	/**
	 * Zero makes connect and login failures shut the connection down; any other value starts a
	 * ReestablishTransaction instead.
	 */
	int mLoginPoint;// login_point in loginNumberByCheck function and used both
					// by organization addressbook module and em module. and
					// realy login impl in engine module.
	public int mPhase;
	/**
	 * 登录超时定时器任务
	 */
	Runnable mTimeoutRunnable;

	/**
	 * 构造函数
	 * 
	 * @param manager
	 *            传输类管理器
	 * @param conn
	 *            连接类
	 * @param loginpoint
	 *            login_point in loginNumberByCheck function and used both by
	 *            organization addressbook module and em module.
	 */
	public LoginTransaction(final RpmmsTransactionManager manager,
			final RpmmsConnection conn, int loginpoint) {
		super(manager);
		mLoginPoint = loginpoint;
		mConnection = conn;
	}

	/**
	 * 取消登录定时器
	 * 
	 */
	private void cancelLoginTimer() {
		// The alarm is keyed by this transaction, and the cast relies on the service context being
		// the RemoteImService instance.
		RemoteImService imService = (RemoteImService) AndroidSystemService
				.getInstance().getContext();
		imService.cancelAlarmTask(this);
	}

	@Override
	public void cancel() {
		// The base cancel runs first, then the pending alarm is removed, and only then is the
		// manager told the transaction has ended.
		super.cancel();
		this.cancelLoginTimer();
		mTransManager.endClientTransaction(this);
	}

	public int getLoginPoint() {
		return mLoginPoint;
	}

	@Override
	public void onTransact() {
		// Phase 0 sends no packet, so no response arrives; on a successful connect the phase is
		// advanced here instead of in processResponse.
		if (mPhase == PHASE_LOGIN_GETSERVER) {
			// Server info is fetched before connecting so the data channel connects with current
			// session details.
			Helpers.doGetServerInfo(AndroidSystemService.getInstance()
					.getContext(), mConnection.getSession().getLoginUserName());
			DataChannel data = mConnection.getDataChannel();
			data.setSessionInfo(mConnection.getSession());
			try {
				data.connect();
				++mPhase;
				// No response packet exists yet, so the transaction's own id is passed to continue
				// into the handshake phase.
				reassignTransaction(getId());
			} catch (ImException e) {
				/**
				 * 连接服务器失败
				 */
				RpmmsErrorInfo error = new RpmmsErrorInfo(-800);
				/**
				 * 第一次登录失败，直接断链; 否则断链重连。
				 */
				if (mLoginPoint == 0) {
					// The -800 error built above is passed to shutdown; processResponseError takes
					// no action for -800.
					mConnection.shutdown(error);
				}
				/** 断开状态之后要重连 */
				else {
					// The 4 is passed through to the reestablish transaction unchanged.
					ReestablishTransaction rta = new ReestablishTransaction(
							mTransManager, mConnection, 4);
					mTransManager.beginClientTransaction(rta);
				}
			}
		} else {
			Context con = AndroidSystemService.getInstance().getContext();
			((RemoteImService) con).scheduleAlarmTask(this, LOGIN_TIME_DELAY);
			switch (mPhase) {
			case PHASE_LOGIN_SHAKEHAND:
				RpmmsLog.log("==========Login SHAKEHAND ==============");
				String userName = mConnection.getSession().getLoginUserName();
				sendPacket(IMProtocol.getInstance().getLinkExchangeKey(
						userName));
				break;
			case PHASE_LOGIN_VERYFYPWD:
				RpmmsLog.log("==========Login VERYFYPWD ==============");
				// MD5.release() is called right after the hash is taken, so the shared MD5
				// instance is freed before the packet is sent.
				String password = MD5.getInstance().getMD5ofStr(
						mConnection.getSession().getPassword());
				MD5.release();
				sendPacket(IMProtocol.getInstance()
						.getAuthVerifyPassAllowNoBind(password));
				break;
			case PHASE_LOGIN_LOGIN:
				RpmmsLog.log("==========Login LOGIN ==============");
				userName = mConnection.getSession().getLoginUserName();
				sendPacket(IMProtocol.getInstance().getAuthLogin(userName));
				break;
			}
		}
	}

	@Override
	public TransactionStatus processResponse(Packet packet) {
		// The alarm is cancelled before the code is checked, so both success and failure responses
		// clear it.
		cancelLoginTimer();// 取消定时器
		int returnCode = packet.getLinkFrame().m_responseCode;
		TransactionStatus status;
		if (returnCode == IMProtocol.RES_SUCCESS) {
			switch (mPhase) {
			case PHASE_LOGIN_SHAKEHAND:
				++mPhase;
				// The response packet is handed on so the next phase continues from it.
				reassignTransaction(packet);
				status = TransactionStatus.TRANSACTION_CONTINUE;
				break;
			case PHASE_LOGIN_VERYFYPWD:
				// get urs account
				try {
					// Any exception while reading these tags or saving account settings is only
					// logged; the login still moves on to the final phase.
					Property p = packet.getProp();
					String mobile = p.getStringUTF8(IMProtocol.TAG_AUTH_MOBILE);
					String urs = p.getStringUTF8(IMProtocol.TAG_AUTH_URS);
					String freemail = p.getStringUTF8(IMProtocol.TAG_AUTH_FREEMAIL);
					// 没有域名的账号补全为 @163.com
					if (urs.indexOf("@") < 0) {
						urs = urs + "@163.com";
					}
					boolean enterprise_flag = false;
					// The stored enterprise flag is the negation of this value: freemail "1"
					// stores false, and any other value stores true.
					if (freemail.equals("1")) {
						enterprise_flag = true;
					} else {
						enterprise_flag = false;
					}

					RpmmsLog.log("mobile:" + mobile);
					RpmmsLog.log("urs:" + urs);
					RpmmsLog.log("freemail:" + freemail);
					Context context = AndroidSystemService.getInstance()
							.getContext();
					AccountConfigEx.SetAccountEMailService(context, urs);
					AccountConfigEx.SetAccountNumberService(context, mobile);
					AccountConfigEx.SetEnterpriseFlag(context,
							!enterprise_flag);
					// The session's login user is replaced by the returned mobile only when it is
					// non-empty; otherwise the typed user name stays.
					if (mobile != null && mobile.length() > 0) {
						this.mConnection.getSession().SetLoginUser(mobile);
					}
				}

				catch (Exception e) {
					e.printStackTrace();
					RpmmsLog.log("[ERROR]PHASE_LOGIN_VERYFYPWD urs is null");
				}
				++mPhase;
				reassignTransaction(packet);
				status = TransactionStatus.TRANSACTION_CONTINUE;
				break;
			case PHASE_LOGIN_LOGIN:
				RpmmsLog.log("==========Login succssed==============");
				// State 2 is set before the follow-up transactions begin, so they start on a
				// connection already marked as logged in.
				mConnection.setState(2, null);

				/**
				 * 登录成功，发起离线消息拉取和联系人列表拉取.
				 */
				RpmmsLog.log("==========Get all offline messages==============");
				// 1.fetch all offlinemessages.
				AsyncTransaction asyGetAll = TransactionFactory
						.createSendTransaction(IMProtocol.getInstance()
								.getNotifyGetAll(), mTransManager, mConnection);
				mTransManager.beginClientTransaction(asyGetAll);

				TransactionFactory.SimpleTransaction simTran = TransactionFactory
						.createTransaction(4, mTransManager, mConnection);
				mTransManager.beginClientTransaction(simTran);

				status = TransactionStatus.TRANSACTION_COMPLETED;
				break;
			default:
				// Any other phase completes with no further action.
				status = TransactionStatus.TRANSACTION_COMPLETED;

			}
		} else {
			RpmmsErrorInfo errorinfo = new RpmmsErrorInfo(returnCode);
			RpmmsLog.log("==========Login Fail :" + errorinfo.getDescription()
					+ ":==============");
			// A failure code is wrapped and sent through processResponseError, which applies the
			// same shutdown or reconnect rules as other errors.
			status = processResponseError(errorinfo);
		}
		return status;
	}

	@Override
	public TransactionStatus processResponseError(RpmmsErrorInfo error) {
		cancelLoginTimer();// 取消定时器
		RpmmsLog.log("Login processResponseError:" + error.getCode());
		// -2200 and -800 complete the transaction with neither shutdown nor reconnect; -800 is the
		// code onTransact already acted on when connect failed.
		switch (error.getCode()) {
		// 这两种错误不做处理
		case -2200:
		case -800:
			break;
		// -2100 is the code sendHeartbeat reports, and it shares the mLoginPoint rule with timeout
		// and connection errors.
		case -2100:
		case IMProtocol.RES_ETIMEOUT:
		case IMProtocol.RES_ECONNECTION:
			if (mLoginPoint == 0) {
				mConnection.shutdown(error);
			}
			/** 登录中断之后要重连 */
			else {
				ReestablishTransaction rta = new ReestablishTransaction(
						mTransManager, mConnection, 4);
				mTransManager.beginClientTransaction(rta);
			}
			break;
		default:
			// Every other code shuts the connection down, whatever mLoginPoint is.
			mConnection.shutdown(error);
		}
		return TransactionStatus.TRANSACTION_COMPLETED;
	}

	@Override
	public long sendHeartbeat() {
		// 在登陆阶段发送心跳回调认为连接断开，不再发送心跳包
		notifyErrorResponse(new RpmmsErrorInfo(-2100, null));
		return 0;
	}

}
