/*
 * Drives one IM connection through its numbered states. loginAsync accepts a login only from state
 * -2, 0, 5 or -1, moves to state 1 and builds a new session. doLogin then picks an HTTP or socket
 * data channel, depending on whether a WAP network is active, and starts a LoginTransaction. All
 * network work runs as client transactions on the shared RpmmsTransactionManager, and sendPacket
 * registers each outgoing packet with it before the channel sends it. setState starts the SMS
 * listener, contact monitor and unread-message cursor on entering state 2, -1 or 8, and shutdown
 * drops the channel and stops them again.
 */
package com.netease.rpmms.im.service;

import android.content.Context;
import android.text.TextUtils;

import com.netease.rpmms.im.engine.ChatSessionManager;
import com.netease.rpmms.im.engine.ConnectionListener;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImConnection;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.engine.LoginInfo;
import com.netease.rpmms.im.engine.Presence;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.im.service.old.StatusBarNotifier;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.util.phone.PhoneUtil;
import com.netease.rpmms.utils.pinyin.Regex;

import java.util.HashMap;

public class RpmmsConnection extends ImConnection {
	private Context mContext;
	/**
	 * Null until the first doLogin and again after shutdown; doLogin replaces it when channelType
	 * no longer matches the current network type.
	 */
	DataChannel mDataChannel;
	/**
	 * These managers are built once per connection, and each receives this connection so its work
	 * routes back here.
	 */
	RpmmsTransactionManager mTransManager = new RpmmsTransactionManager(this);
	RpmmsContactListManager mContactListManager = new RpmmsContactListManager(this);
	RpmmsChatSessionManager mChatSessionManager = new RpmmsChatSessionManager(this);
	RpmmsXmsManager mXmsManager = new RpmmsXmsManager(this);
	RpmmsConnectionConfig mConfig;
	RpmmsSession mSession;
	/**
	 * The latest login transaction: isNeedLogin reads its login point, and shutdown cancels and
	 * clears it.
	 */
	LoginTransaction mLoginTrans;
	/**
	 * Set by setupCheckHeartbeat on entering state 2; shutdownCheckHeartChannel stops and clears
	 * it.
	 */
	CheckHeartBeatTransaction checkHeartbeatTrans;
	/**
	 * Holds WAP or NET once createDataChannel has run, so doLogin can detect a change of network
	 * type between logins.
	 */
	private String channelType;
	private static final String WAP = "wap";
	private static final String NET = "net";

	public RpmmsConnection(RpmmsConnectionConfig config) {
		mConfig = config;
		// Taken from the AndroidSystemService singleton; inistatusBarNotification later casts this
		// context to RemoteImService.
		mContext = AndroidSystemService.getInstance().getContext();
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * Tests and advances in one synchronized step: if the state equals status, it moves to state 1
	 * and returns true. A second concurrent loginAsync then finds state 1, which is not in its
	 * accepted list, and gets false.
	 */
	private synchronized boolean checkAndSetState(int status) {
		if (mState == status) {
			setState(1, null);
			return true;
		}
		return false;
	}

	private synchronized boolean checkState(int status) {
		return mState == status;
	}

	/**
	 * Unlike shutdown, this stops the channel and the heartbeat check but leaves mDataChannel set
	 * and the state unchanged.
	 */
	public void closeConnection() {
		if (mDataChannel != null) {
			mDataChannel.shutdown();
		}
		shutdownCheckHeartChannel();
	}

	/**
	 * The default pair is error -800 with state 5, the same pair that suspend reports.
	 */
	public void closeDataChannel() {
		closeDataChannel(-800, 5);
	}

	/**
	 * The channel goes down first, then the new state with an RpmmsErrorInfo for errorCode, then
	 * the heartbeat check, and finally every transaction still waiting for a response fails with
	 * errorCode. mDataChannel is not cleared, so the next doLogin may reuse it.
	 */
	public void closeDataChannel(int errorCode, int newState) {
		if (mDataChannel != null) {
			mDataChannel.shutdown();
		}
		setState(newState, new RpmmsErrorInfo(errorCode));
		shutdownCheckHeartChannel();
		mTransManager.notifyErrorWaitResponse(errorCode, null);
	}

	@Override
	protected void doUpdateUserPresenceAsync(Presence presence) {
		System.out.println("Do UpdateUserPresenceAsync");
	}

	@Override
	public int getCapability() {
		return 0;
	}

	@Override
	public ChatSessionManager getChatSessionManager() {
		return mChatSessionManager;
	}

	public DataChannel getDataChannel() {
		return mDataChannel;
	}

	@Override
	public String[] getLogFiles() {
		return RpmmsLog.getLogFiles();
	}

	/**
	 * Needs the session that loginAsync creates; setState calls this when entering state 2, -1 or
	 * 8.
	 */
	public long getLoginID() {
		return mSession.getAccountId();
	}

	@Override
	public Contact getLoginUser() {
		return mSession == null ? null : mSession
				.getLoginUser();
	}

	@Override
	public RpmmsContactListManager getRpmmsContactListManager() {
		return mContactListManager;
	}

	@Override
	public RpmmsXmsManager getRpmmsXmsManager() {
		return mXmsManager;
	}

	public RpmmsSession getSession() {
		return mSession;
	}

	@Override
	public HashMap<String, String> getSessionContext() {
		return null;
	}

	@Override
	public int[] getSupportedPresenceStatus() {
		return null;
	}

	public RpmmsTransactionManager getTransactionManager() {
		return mTransManager;
	}

	/**
	 * True unless the state is 2, -1, 5 or 4, or the state is 1 with a login transaction whose
	 * login point is 1 or 2. Example: state 1 with login point 0, or with no login transaction,
	 * still needs a login, while state 1 with point 2 does not.
	 */
	@Override
	public boolean isNeedLogin() {
		return getState() != 2
				&& getState() != -1
				&& getState() != 5
				&& getState() != 4
				&& !(getState() == 1 && (mLoginTrans != null && (mLoginTrans
						.getLoginPoint() == 2 || mLoginTrans
						.getLoginPoint() == 1)));
	}

	/**
	 * The states are tried in the order -2, 0, 5, -1, and short-circuiting stops at the first
	 * match. Example: in state 5, the third check matches and the state becomes 1. From any other
	 * state the call returns false and nothing changes; an ImException moves to state 0 with its
	 * error.
	 */
	@Override
	public boolean loginAsync(LoginInfo login, int messageCode) {
		if (checkAndSetState(-2)
				|| checkAndSetState(0)
				|| checkAndSetState(5)
				|| checkAndSetState(-1)) {
			try {
				// Each accepted login builds a new session, replacing the previous one.
				mSession = new RpmmsSession(this, login);
				{
					String numberStr = AccountConfigEx
							.getAccountNumber(getContext());
					// an e-mail login uses the stored account number when one exists
					if (Regex.isEmailAddress(login.getUserName()) 
							&& (numberStr != null && numberStr.length() > 0)) {
						mSession.SetLoginUser(numberStr);
					} else {
						mSession.SetLoginUser(login.getUserName());
					}
				}
			} catch (ImException e) {
				e.printStackTrace();
				setState(0, e.getImError());
				return false;
			}
			doLogin(messageCode);
			return true;
		}
		return false;
	}

	/**
	 * Message codes 3 and 2 first compare the stored account password with the session's. With 3,
	 * a match only sets state -1 and the method always returns before any network login. With 2, a
	 * match passes through states 8 and 1 and goes on to log in, while a mismatch returns without
	 * logging in. Other codes go straight to the channel setup.
	 */
	private void doLogin(int messageCode) {
		RpmmsLog.log("RpmmsConnection doLogin");
		if (messageCode == 3
				|| messageCode == 2) {
			String accountPassword = AccountConfigEx
					.getAccountPassword(getContext());
			String sessionPassword = getSession().getPassword();
			if (messageCode == 3) {
				if (accountPassword.equals(sessionPassword)) {
					setState(-1, null);
				}
				return;
			} else if (messageCode == 2) {
				if (accountPassword.equals(sessionPassword)) {
					setState(8, null);
					setState(1, null);
				} else {
					// some thing wrong need delete account info, prompt to
					// login again
					return;
				}
			}
		}

		// The channel is reused unless none exists, channelType is empty, or the active network no
		// longer matches it. Example: channelType NET while WAP is now active creates an
		// RpmmsHttpChannel and changes channelType to WAP.
		boolean isWAPTypeActivie = PhoneUtil.isWAPTypeActivie(getContext());
		if (mDataChannel == null || TextUtils.isEmpty(channelType)) {
			RpmmsLog.log("mDataChannel == null or channelType is empty");
			mDataChannel = createDataChannel(isWAPTypeActivie);
		} else if ((channelType.equals(NET) && isWAPTypeActivie)
				|| (channelType.equals(WAP) && !isWAPTypeActivie)) {
			mDataChannel = createDataChannel(isWAPTypeActivie);
		}
		
		// Replaced on every login, so isNeedLogin and shutdown always see the current transaction.
		mLoginTrans = new LoginTransaction(mTransManager, this, messageCode);
		mTransManager.beginClientTransaction(mLoginTrans);
	}
	
	/**
	 * Sets channelType as a side effect for doLogin's next comparison: WAP gets the HTTP channel
	 * and otherwise the socket channel is used.
	 */
	private DataChannel createDataChannel(boolean isWAPTypeActivie){
		RpmmsLog.i(TAG, "IM, is wap available: " + isWAPTypeActivie, 0x1111);
		if(isWAPTypeActivie){
			RpmmsLog.i(TAG, "IM Using wap", 0x1111);
			channelType = WAP;
			return new RpmmsHttpChannel(this);
		}else{
			RpmmsLog.i(TAG, "IM Using net", 0x1111);
			channelType = NET;
			return new RpmmsSocketChannel(this);
		}
	}

	/**
	 * Enters state 3 and calls shutdown, which moves to state 0 only if a channel existed. It then
	 * begins a ReestablishTransaction with code 5.
	 */
	@Override
	public void logoutAsync() {
		RpmmsLog.log("============logoutAsync===============");
		
		setState(3, null);

		shutdown(null);
		
		AsyncTransaction trans = new ReestablishTransaction(mTransManager,
				this, 5);
		mTransManager.beginClientTransaction(trans);
	}

	/**
	 * Whether the server answers OK or with an error, the connection is shut down; the request
	 * packet comes from IMProtocol's auth logout.
	 */
	private void sendLogoutRequest() {
		AsyncTransaction trans = new AsyncTransaction(mTransManager) {

			@Override
			public void onResponseError(RpmmsErrorInfo error) {
				RpmmsConnection.this.shutdown(null);
			}

			@Override
			public void onResponseOk(Packet pkt) {
				RpmmsLog.log("============Logout Success===============");
				RpmmsConnection.this.shutdown(null);
			}

			@Override
			public void onTransact() {
				// send logout request to server
				sendPacket(IMProtocol.getInstance().getAuthLogout());
			}
		};
		mTransManager.beginClientTransaction(trans);
	}

	/**
	 * Moves to state 7 with an RpmmsErrorInfo for code, leaving the channel as it is; code -1103,
	 * for example, resolves to the kick-out message.
	 */
	protected void onKickOut(int code) {
		setState(7, new RpmmsErrorInfo(code));
	}

	/**
	 * Acts only in state 5, the state that suspend and the default closeDataChannel leave, and
	 * ignores the context map. Other states are only logged.
	 */
	@Override
	public void reestablishSessionAsync(HashMap<String, String> context) {
		if (checkState(5)) {
			AsyncTransaction trans = new ReestablishTransaction(mTransManager,
					this, 3);
			mTransManager.beginClientTransaction(trans);
		} else {
			RpmmsLog.log("reestablishSessionAsync state == " + mState);
		}
	}

	/**
	 * Requires an existing data channel.
	 */
	public void resetHeartBeatInterval(int interval) {
		mDataChannel.resetHeartBeatInterval(interval);
	}

	/**
	 * The packet is registered with the transaction manager before being handed to the channel.
	 * The channel's result is returned, or false when there is no channel.
	 */
	public boolean sendPacket(Packet pkt) {
		if (mDataChannel != null) {
			mTransManager.appSendPacketTransaction(pkt);
			return mDataChannel.sendPacket(pkt);
		} else {
			RpmmsLog.log("[Error]RpmmsConnectin send packet "
					+ ",DataChannel is null");
			return false;
		}
	}

	@Override
	public void SetAccountId(long accountId) {
		if (mSession != null) {
			mSession.SetAccountId(accountId);
		} else {
			RpmmsLog.i(TAG,
					"!!!!!! mSession=null,while SetAccountId : accountId="
							+ accountId, 0x1111);
		}
	}

	@Override
	public void appLogToService(String tag, String message, int level, int flags) {
		RpmmsLog.log(tag, message, level, flags);
	}

	@Override
	public void backNowLogFile() {
		RpmmsLog.backLogFile();
	}

	/**
	 * Entering state 2 sets the user presence and starts the channel keep-alive with the
	 * configured 2 * 60 = 120 interval and a new heartbeat check. Entering 2, -1 or 8 also starts
	 * the SMS listener, contact monitoring for the login account, and the unread-message cursor.
	 * All of this runs before the base class records the state.
	 */
	@Override
	protected void setState(int status, ImErrorInfo error) {
		RpmmsLog.log("==========setState :" + status);
		if (status == 2) {
			mUserPresence = new Presence(2, "",
					null, null, 1);
			mDataChannel.startKeepAlive(mConfig.getDefaultHeartBeatInterval());
			setupCheckHeartbeat();
		}
		
		if (status == 2
			|| status == -1
			|| status == 8) {
                
			//setup services for new event.
			if (mChatSessionManager != null) {
				mChatSessionManager.setupSmsListenerService();
			}
			MonitorContacts.getInstance().startMonitor(mContactListManager,
				getLoginID());
			inistatusBarNotification();
		}
		
		super.setState(status, error);
	}

	/**
	 * The transaction is kept in checkHeartbeatTrans so that shutdownCheckHeartChannel can stop
	 * it.
	 */
	protected void setupCheckHeartbeat() {
		checkHeartbeatTrans = new CheckHeartBeatTransaction(mTransManager, this);
		mTransManager.beginClientTransaction(checkHeartbeatTrans);
	}

	/**
	 * Does nothing without a data channel, so repeated calls tear down only once. Otherwise, in
	 * order, it stops and clears the channel, stops the heartbeat check, sets state 0 with the
	 * given error, stops the SMS listener, contact monitor and unread cursor, and finally cancels
	 * and clears the login transaction.
	 */
	@Override
	public void shutdown(ImErrorInfo error) {
		if (mDataChannel != null) {
			mDataChannel.shutdown();
			mDataChannel = null;
			shutdownCheckHeartChannel();
			setState(0, error);

			if (mChatSessionManager != null) {
				mChatSessionManager.stopSmsListenerService();
			}

			MonitorContacts mntrContacts = MonitorContacts.getInstance();
			mntrContacts.stopMonitor();

			unIniStatusBarNotification();
			
			if (mLoginTrans != null) {
				mLoginTrans.cancel();
				mLoginTrans = null;
			}
		}
	}

	/**
	 * Clearing the field after stopping it makes a second call a no-op.
	 */
	public void shutdownCheckHeartChannel() {
		if (checkHeartbeatTrans != null) {
			checkHeartbeatTrans.shutdownCheckHeartbeat();
			checkHeartbeatTrans = null;
		}
	}

	/**
	 * With a session and a state other than 0, -1 or -2, this begins a ReestablishTransaction with
	 * code 0. It then moves to state 5 with error -800, which reestablishSessionAsync later
	 * accepts.
	 */
	@Override
	public void suspend() {
		if (getSession() != null && !checkState(0) 
				&& !checkState(-1)
				&& !checkState(-2)) {
			AsyncTransaction trans = new ReestablishTransaction(mTransManager,
					this, 0);
			mTransManager.beginClientTransaction(trans);
			setState(5, new RpmmsErrorInfo(-800));
		}
	}

	/**
	 * Returns quietly if the context or its notifier is null; otherwise it sets up the notifier's
	 * unread-message cursor.
	 */
	@Override
	public void inistatusBarNotification(){
		RemoteImService o = (RemoteImService) getContext();
		if(o == null)
			return;
		StatusBarNotifier notifier = o.getStatusBarNotifier();
		if(notifier == null)
			return;
		notifier.IniUnReadMsgCursor();	
	}
	
	/**
	 * Reads the singleton's context at call time instead of mContext, then releases the notifier's
	 * unread-message cursor.
	 */
	public void unIniStatusBarNotification(){
		RemoteImService o = (RemoteImService) AndroidSystemService.getInstance().getContext();
		if(o == null)
			return;
		StatusBarNotifier notifier = o.getStatusBarNotifier();
		if(notifier == null)
			return;
		notifier.UnIniUnReadMsgCursor();	
	}
	
	/**
	 * Going online from state -1 logs in again with the session's LoginInfo and message code 1.
	 * Going offline from any state but -1 closes the channel with error -1 and state -1. Example:
	 * onLine true in state 2 only logs, as does any call without a session.
	 */
	@Override
	public void setOnLine(boolean onLine) {
		if (getSession() != null) {
			if (onLine && checkState(-1)) {
				loginAsync(getSession().getLoginInfo(), 1);
			} else if (!onLine && !checkState(-1)){
				closeDataChannel(-1, -1);
			} else {
				RpmmsLog.log("setOnLine error,State:" + mState + ":onLine:" + onLine);
			}
		} else {
			RpmmsLog.log("setOnLine error,getSession is null");
		}
	}
	
	/**
	 * With a session and a state other than -2, -1 or 0, begins a ReestablishTransaction with code
	 * 1.
	 */
	@Override
	public void networkTypeChanged() {
		if (getSession() != null 
			&& !checkState(-2)
			&& !checkState(-1)
			&& !checkState(0)) {
			AsyncTransaction trans = new ReestablishTransaction(mTransManager,
					this, 1);
			mTransManager.beginClientTransaction(trans);
		}		
	}
	
	/**
	 * Acts only in state 2; in any other state the request is dropped without notifying listeners.
	 */
	@Override
	public void changeOnLinePresence() {
		if(mState == 2) {
			AsyncTransaction trans=new ChangePresenceTransaction(mTransManager);
			mTransManager.beginClientTransaction(trans);
		}
	}

	/**
	 * Acts only in state 2; in any other state the change is dropped with no callback to
	 * listeners.
	 */
	@Override
	public void changePasswordAsync(String oldPW, String newPW) {
		if(mState == 2) {
			AsyncTransaction trans = new ChangePWDTransaction(mTransManager, this, oldPW, newPW);
			mTransManager.beginClientTransaction(trans);
		}
	}
	
	/**
	 * The session password is updated before listeners receive code 1001.
	 */
	protected void changePasswordOK(String newPW) {
		mSession.changePassword(newPW);
		notifyMessage(RC_RESPONSE_CHANGEPWDSUCCESS, null);
	}
	
	/**
	 * Listeners receive code 1002 with the error.
	 */
	protected void changePasswordError(RpmmsErrorInfo error) {
		notifyMessage(RC_RESPONSE_CHANGEPWDFAILED, error);
	}
		
	/**
	 * Every listener registered in the base class's mConnectionListeners receives the code and
	 * error in turn.
	 */
	protected void notifyMessage(int code, ImErrorInfo error) {
		for (ConnectionListener listener : mConnectionListeners)
			listener.onHandle(code, error);
	}
	
	private static final String TAG = "RpmmsConnection";
	/**
	 * Response codes sit above this base, so success is 1001 and failure is 1002.
	 */
	public static final int RC_BASE_RESPONSE		= 1000;
	public static final int RC_RESPONSE_CHANGEPWDSUCCESS = RC_BASE_RESPONSE+1;
	public static final int RC_RESPONSE_CHANGEPWDFAILED   = RC_BASE_RESPONSE+2;
}
