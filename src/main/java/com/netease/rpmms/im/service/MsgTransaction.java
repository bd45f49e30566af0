/*
 * Sends one chat message, or sends a message by SMS. createSendMsgTransaction builds the
 * session-say packet up front; onTransact sends it, records the transaction in a static map by
 * message id and starts a 130-second Timer task, and getWaitAckTransaction lets other code find it
 * by that id. If the timer fires it reports error -2001; onResponseError ends the transaction by
 * cancelling the timer, removing the map entry and telling the manager, and then either stores a
 * transport value in the message table or resends by SMS. createSendSmsTransaction sends by SMS
 * right away and ends at once.
 */
package com.netease.rpmms.im.service;

import android.content.ContentValues;
import android.content.Context;

import com.netease.rpmms.im.engine.ChatSession;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.engine.SmsService;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.old.AndroidSystemService;

import java.util.HashMap;
import java.util.TimerTask;

public class MsgTransaction extends AsyncTransaction{
	public static final byte TSK_SESSION_SENDMSG = 0;
	public static final byte TSK_SESSION_BROADCASTMSG = 1;
	public static final byte TSK_SAY_BY_MOBILESMS = 2;
	public static final int SEND_TIME_DELAY=130000;//收发消息超时定时器时长（毫秒）
	/**统计每个等待ack的消息任务的hashmap*/
	static HashMap<Integer,MsgTransaction> mWaitAckMsgTranMap=new HashMap<Integer, MsgTransaction>();
	WaitAckTimerTask mWaitTask;//消息超时定时器
	ChatSession mChatSession;
	Packet mPacket;
	Message mMessage;
	/**
	 * When true, a failed send only records a transport value in the database; when false it falls
	 * back to SMS.
	 */
	boolean mOfflinemsg = false;
	private int mTask;
	
	private MsgTransaction(RpmmsTransactionManager manager, Packet packet,
			ChatSession session,int task) {
		super(manager);
		mTask=task;
		mPacket = packet;
		mChatSession = session;
	}
	
	/**
	 * @brief: 取消发送消息计时器 
	 */
	private void cancelWaitAckTimer(){
		if(mWaitTask!=null){
			mWaitTask.cancel();
			mWaitTask=null;
		}
	}
	
	public static MsgTransaction createSendMsgTransaction(RpmmsTransactionManager tranman,
			ChatSession session, Message msg,int rate,boolean offline) {
		// The packet is built when the transaction is created, not when it runs.
		Packet p = IMProtocol.getInstance().getSessionSayReq(msg,rate,offline);
		MsgTransaction sm = new MsgTransaction(tranman,p,session,TSK_SESSION_SENDMSG);
		sm.mOfflinemsg = offline;
		sm.mMessage = msg;
		return sm;
	}

	public static MsgTransaction createSendSmsTransaction(RpmmsTransactionManager tranman,
			Message msg) {
		// Packet and session stay null, as the SMS task never reads the packet and
		// notifyChatSessionError checks the session for null.
		MsgTransaction sm = new MsgTransaction(tranman, null, null,TSK_SAY_BY_MOBILESMS);
		sm.mMessage = msg;
		return sm;
	}
	
	public static MsgTransaction getWaitAckTransaction(int msgid){
		synchronized (mWaitAckMsgTranMap) {
			if(mWaitAckMsgTranMap.containsKey(msgid))
				return mWaitAckMsgTranMap.get(msgid);
			else
				return null;
		}
	}
	
	/**
	 * @brief: 处理单条消息发送中的错误
	 */
	private void handleSendError(byte transport) {
		// Example: an offline message that fails with 704 stores transport 3, while the same
		// failure on an online message resends it by SMS.
		if (mOfflinemsg) {
			updateMsgTransport(AndroidSystemService.getInstance().getContext(), mMessage
					.getID(), transport);
		} else {
			sendBySms(mMessage);
		}
	}

	public static void putWaitAckTransaction(int msgid,MsgTransaction tran ){
		synchronized (mWaitAckMsgTranMap) {
			// The first transaction registered for an id is kept; a later one with the same id is
			// not stored.
			if(!mWaitAckMsgTranMap.containsKey(msgid))
				mWaitAckMsgTranMap.put(msgid, tran);
		}
	}
	
	private void sendBySms(Message msg) {
		// Recipients whose full name starts with "0000" are never texted; transport 2 is written
		// for them instead.
		if (msg.getTo().getFullName().startsWith("0000")) {
			updateMsgTransport(AndroidSystemService.getInstance().getContext(), msg.getID(),
					(byte) 2);
		} else {
			SmsService smsService = AndroidSystemService.getInstance().getSmsService();
			RpmmsLog.log("sendBySms:" + mMessage.getTo().getScreenName());
			// The text and recipient come from mMessage, which every caller also passes as msg, so
			// the two agree.
			smsService.sendSms(mMessage.getTo().getFullName(), mMessage
					.getBody(), null, msg.getID());
		}
	}
	
	/**
	 * brief：开始消息发送计时器，用来监视消息发送的超时
	 */
	private void startWaitAckTimer(){
		// A fresh task is made each time, since a TimerTask that has been cancelled cannot be
		// scheduled again.
		mWaitTask=new WaitAckTimerTask();
		AndroidSystemService.getInstance().getTimer().schedule(mWaitTask, SEND_TIME_DELAY);
	}
	
	/**
	 * @brief: 消息发送超时定时器。
	 */
	public class WaitAckTimerTask extends TimerTask{
		@Override
		public void run() {
			// Time out ,that means network error must be occured. Return a negative
			// ack to invoke the  failure branch of onResponseError().
			RpmmsLog.log("WaitAckTimerTask time out: MsgID:"+mMessage.getID()+" time:");
			// -2001 matches no specific case in onResponseError, so it takes the default branch:
			// transport 2, or SMS for an online message.
			notifyErrorResponse(new RpmmsErrorInfo(-2001,null));
		}
	}

	private int updateMsgTransport(Context context, int msgID,byte transport) {
		// Update transport mode.
		ContentValues values = new ContentValues(2);
		values.put("transport", transport);

		String where = "_id=?";
		String[] selectionArgs = { Integer.toString(msgID) };

		// Returns the number of rows updated; the id argument makes it at most the one matching
		// row.
		return context.getContentResolver().update(
				rpmms.Im.CONTENT_URI, values, where,
				selectionArgs);
	}

	public void endTransaction(){
		// The timer is cancelled first so it cannot fire after the map entry is gone and the
		// manager has ended the transaction.
		cancelWaitAckTimer();
		synchronized (mWaitAckMsgTranMap) {
			mWaitAckMsgTranMap.remove(mMessage.getID());
		}
		mTransManager.endClientTransaction(this);
	}
	
	protected void notifyChatSessionError(RpmmsErrorInfo error){
		if(mChatSession!=null)
			mChatSession.onSendMessageError(mMessage, error);
	}
	
	@Override
	public void onResponseError(RpmmsErrorInfo error) {
		// Errors for any other task are ignored.
		if(mTask== TSK_SESSION_SENDMSG){
			// Ending first clears the timer and map entry before any fallback work begins.
			endTransaction();
			RpmmsLog.log("MSGTransaction onResponseError() errorCode: " + error.getCode());
			switch (error.getCode()) {
			// 704 stores transport 3, codes 708 to 710 only notify the chat session with no
			// fallback, and every other code stores transport 2 or resends by SMS.
			case 704:
				handleSendError((byte) 3);
				break;
			case 708:
			case 709:
			case 710:
				notifyChatSessionError(error);
				break;
			default:
				handleSendError((byte) 2);
				break;
			}
		}
	}

	/**
	 * Handle response code of NPDU SAY. At present it only logs.
	 */
	@Override
	public void onResponseOk(Packet packet) {
		RpmmsLog.log("[Error] Msg onResponseOk ");
	}

	@Override
	public void onTransact() {
		switch (mTask) {
		case TSK_SESSION_SENDMSG:
			// The transaction is registered and the timer started only when sendPacket returns
			// true.
			if (sendPacket(mPacket)) {
				// put myself to wait ack transaction hashmap
				putWaitAckTransaction(mMessage.getID(), this);
				startWaitAckTimer();
			}
			break;
		case TSK_SAY_BY_MOBILESMS:
			sendBySms(mMessage);
			// An SMS send waits for no acknowledgement, so the transaction ends at once.
			mTransManager.endClientTransaction(this);
			break;
		default:
			break;
		}
	}

}
