package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsXmsManager;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IM connection to the server. It holds the connection state and tells every
 * ConnectionListener when the state changes.
 * 
 * States: -2 traffic limit reached, -1 offline mode, 0 disconnected, 1 logging in, 2 logged in,
 * 3 logging out, 5 suspended (network lost), 7 kicked out, 8 offline password verified.
 */
public abstract class ImConnection {

	/**
	 * Current state; a new connection is disconnected (0).
	 */
	protected int mState = 0;

	/**
	 * The user's own presence, set by the subclass.
	 */
	protected Presence mUserPresence;

	protected CopyOnWriteArrayList<ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

	protected ImConnection() {
	}

	public int getState() {
		return mState;
	}

	/**
	 * Sets the state, then calls onStateChanged with the new state on every listener, in order,
	 * on the caller's thread.
	 */
	protected void setState(int state, ImErrorInfo error) {
		mState = state;
		for (ConnectionListener listener : mConnectionListeners) {
			listener.onStateChanged(state, error);
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		if (listener != null) {
			mConnectionListeners.addIfAbsent(listener);
		}
	}

	public Presence getUserPresence() {
		return mUserPresence;
	}

	public void updateUserPresenceAsync(Presence newPresence) {
		doUpdateUserPresenceAsync(newPresence);
	}

	protected abstract void doUpdateUserPresenceAsync(Presence presence);

	public abstract int getCapability();

	public abstract ChatSessionManager getChatSessionManager();

	public abstract RpmmsContactListManager getRpmmsContactListManager();

	public abstract RpmmsXmsManager getRpmmsXmsManager();

	public abstract String[] getLogFiles();

	public abstract Contact getLoginUser();

	public abstract HashMap<String, String> getSessionContext();

	public abstract int[] getSupportedPresenceStatus();

	public abstract boolean isNeedLogin();

	/**
	 * @param messageCode
	 *            login mode: 0 first login, 1 automatic login or relogin, 2 and 3 check the
	 *            stored password first (3 goes offline without the network)
	 * @return false if the connection is in a state that cannot start a login
	 */
	public abstract boolean loginAsync(LoginInfo login, int messageCode);

	public abstract void logoutAsync();

	public abstract void reestablishSessionAsync(HashMap<String, String> context);

	public abstract void SetAccountId(long accountId);

	public abstract void appLogToService(String tag, String message, int level, int flags);

	public abstract void backNowLogFile();

	public abstract void shutdown(ImErrorInfo error);

	public abstract void suspend();

	public abstract void inistatusBarNotification();

	public abstract void setOnLine(boolean onLine);

	public abstract void networkTypeChanged();

	public abstract void changeOnLinePresence();

	public abstract void changePasswordAsync(String oldPW, String newPW);
}
