/*
 * Wraps one engine ImConnection as an IImConnection binder and registers itself as that
 * connection's ConnectionListener in the constructor, so engine events land in the on* methods
 * here. Most calls pass straight through to the engine. Login, logout, password and presence
 * changes only start asynchronous work, whose outcome comes back later as onStateChanged, onHandle
 * or presence events. Those events are fanned out to the registered IConnectionListeners, and
 * onStateChanged also updates the service's status bar entry. The chat session, contact list and
 * Xms managers are created lazily, once per connection, under this object's lock.
 */
package com.netease.rpmms.im.service.old;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.ConnectionListener;
import com.netease.rpmms.im.engine.ImConnection;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.LoginInfo;
import com.netease.rpmms.im.engine.Presence;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IChatSessionManager;
import com.netease.rpmms.im.service.aidl.IConnectionListener;
import com.netease.rpmms.im.service.aidl.IContactListManager;
import com.netease.rpmms.im.service.aidl.IHeartbeatListener;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IRpmmsXmsManager;

/**
 * Binder face of one engine connection. Calls go to the engine ImConnection; its state changes
 * and results come back as ConnectionListener events and go out to the registered
 * IConnectionListeners.
 */
public class ImConnectionAdapter extends IImConnection.Stub implements ConnectionListener {
	static final String TAG = "ImConnectionAdapter";

	ImConnection mConnection;
	RemoteImService mService;
	/**
	 * mProviderId is fixed at construction; mAccountId starts equal to it and is overwritten by
	 * login and SetAccountId.
	 */
	long mProviderId;
	long mAccountId;

	ChatSessionManagerAdapter mChatSessionManager;
	RpmmsContactListManagerAdapter mContactListManager;
	RpmmsXmsManagerAdapter mXmsManager;

	final RemoteCallbackList<IConnectionListener> mRemoteConnListeners = new RemoteCallbackList<IConnectionListener>();
	final RemoteCallbackList<IHeartbeatListener> mRemoteHeartbeatListeners = new RemoteCallbackList<IHeartbeatListener>();

	public ImConnectionAdapter(long providerId, ImConnection adaptee, RemoteImService service) {
		mProviderId = providerId;
		mAccountId = providerId;
		mConnection = adaptee;
		mService = service;
		// From this point the engine's events reach onStateChanged and the other listener methods
		// of this adapter.
		mConnection.addConnectionListener(this);
	}

	public ImConnection getAdaptee() {
		return mConnection;
	}

	public RemoteImService getContext() {
		return mService;
	}

	public long getProviderId() {
		return mProviderId;
	}

	public long getAccountId() {
		return mAccountId;
	}

	/**
	 * Sets both the local copy and the engine's, so getAccountId and the engine agree.
	 */
	public void SetAccountId(long accountId) {
		mAccountId = accountId;
		mConnection.SetAccountId(accountId);
	}

	public boolean login(long accountId, String userName, String password,
			boolean autoLogin, int loginMode) {
		RpmmsLog.i(TAG, "login accountId=" + accountId + " mode=" + loginMode, 4369);
		// Stored before the login starts, so getAccountId reports the new account even if the
		// login later fails.
		mAccountId = accountId;
		// The boolean says only whether the engine accepted the request; success or failure
		// arrives later through onStateChanged.
		return mConnection.loginAsync(new LoginInfo(accountId, userName, password), loginMode);
	}

	public void logout() {
		mConnection.logoutAsync();
	}

	/**
	 * Stops a login that is under way; the connection ends up disconnected.
	 */
	public void cancelLogin() {
		// Acts only while the engine reports state 1; in any other state the call does nothing.
		if (mConnection.getState() == 1) {
			mConnection.logoutAsync();
		}
	}

	public int getState() {
		return mConnection.getState();
	}

	public void suspend() {
		mConnection.suspend();
	}

	public void reestablishSession() {
		mConnection.reestablishSessionAsync(null);
	}

	public void networkTypeChanged() {
		mConnection.networkTypeChanged();
	}

	public void setOnLine(boolean onLine) {
		mConnection.setOnLine(onLine);
	}

	public void changePassword(String oldPassword, String newPassword) {
		mConnection.changePasswordAsync(oldPassword, newPassword);
	}

	public void changeOnLinePresence() {
		mConnection.changeOnLinePresence();
	}

	public void inistatusBarNotification() {
		mConnection.inistatusBarNotification();
	}

	public boolean isNeedLogin() {
		return mConnection.isNeedLogin();
	}

	public Presence getUserPresence() {
		return mConnection.getUserPresence();
	}

	public int updateUserPresence(Presence presence) {
		// A null presence is rejected with -1 without reaching the engine. 0 means the update was
		// queued, not applied; the result comes as onUserPresenceUpdated or onUpdatePresenceError.
		if (presence == null) {
			return -1;
		}
		mConnection.updateUserPresenceAsync(presence);
		return 0;
	}

	public int[] getSupportedPresenceStatus() {
		return mConnection.getSupportedPresenceStatus();
	}

	/**
	 * Synchronized lazy creation, so concurrent binder threads all get the same manager instance.
	 */
	public synchronized IChatSessionManager getChatSessionManager() {
		if (mChatSessionManager == null) {
			mChatSessionManager = new ChatSessionManagerAdapter(this);
		}
		return mChatSessionManager;
	}

	public int getChatSessionCount() {
		// The cast holds because getChatSessionManager only ever stores and returns a
		// ChatSessionManagerAdapter.
		return ((ChatSessionManagerAdapter) getChatSessionManager()).getChatSessionCount();
	}

	public synchronized IRpmmsContactListManager getRpmmsContactListManager() {
		if (mContactListManager == null) {
			mContactListManager = new RpmmsContactListManagerAdapter(this);
		}
		return mContactListManager;
	}

	public synchronized IRpmmsXmsManager getRpmmsXmsManager() {
		if (mXmsManager == null) {
			mXmsManager = new RpmmsXmsManagerAdapter(this);
		}
		return mXmsManager;
	}

	public IContactListManager getContactListManager() {
		return null;
	}

	public void acceptInvitation(long invitationId) {
	}

	public void rejectInvitation(long invitationId) {
	}

	public void appendLogToService(String tag, String message, int level, int type) {
		mConnection.appLogToService(tag, message, level, type);
	}

	public void backNowLogFile() {
		mConnection.backNowLogFile();
	}

	public String[] getLogFiles() {
		return mConnection.getLogFiles();
	}

	public void registerConnectionListener(IConnectionListener listener) {
		// Null is ignored. RemoteCallbackList keys entries by binder, so registering the same
		// listener twice leaves one entry.
		if (listener != null) {
			mRemoteConnListeners.register(listener);
		}
	}

	public void unregisterConnectionListener(IConnectionListener listener) {
		if (listener != null) {
			mRemoteConnListeners.unregister(listener);
		}
	}

	public void registerHeartbeatListener(IHeartbeatListener listener) {
		if (listener != null) {
			mRemoteHeartbeatListeners.register(listener);
		}
	}

	public void unregisterHeartbeatListener(IHeartbeatListener listener) {
		if (listener != null) {
			mRemoteHeartbeatListeners.unregister(listener);
		}
	}

	/**
	 * The listeners are copied out first and called afterwards, so a listener that calls back
	 * into this connection cannot start a second broadcast inside the first.
	 */
	private IConnectionListener[] getConnectionListeners() {
		synchronized (mRemoteConnListeners) {
			int n = mRemoteConnListeners.beginBroadcast();
			IConnectionListener[] listeners = new IConnectionListener[n];
			for (int i = 0; i < n; i++) {
				listeners[i] = mRemoteConnListeners.getBroadcastItem(i);
			}
			mRemoteConnListeners.finishBroadcast();
			return listeners;
		}
	}

	public void onStateChanged(int state, ImErrorInfo error) {
		RpmmsLog.i(TAG, "onStateChanged state=" + state
				+ (error == null ? "" : " error=" + error.getCode()), 4369);
		// The status bar is updated before the listeners are told; both the service and its
		// notifier are checked for null first.
		if (mService != null && mService.getStatusBarNotifier() != null) {
			mService.getStatusBarNotifier().updateConnectionStatus(state);
		}
		// Each listener is called outside the list's lock. A RemoteException is swallowed per
		// listener, so one failing client does not stop the others from being told.
		for (IConnectionListener listener : getConnectionListeners()) {
			try {
				listener.onConnectionStateChange(this, state, error);
			} catch (RemoteException e) {
				// the list drops a dead listener by itself
			}
		}
	}

	/**
	 * The code and error are forwarded unchanged; this adapter gives the code no meaning of its
	 * own.
	 */
	public void onHandle(int code, ImErrorInfo error) {
		for (IConnectionListener listener : getConnectionListeners()) {
			try {
				listener.onHandle(this, code, error);
			} catch (RemoteException e) {
			}
		}
	}

	public void onUpdatePresenceError(ImErrorInfo error) {
		for (IConnectionListener listener : getConnectionListeners()) {
			try {
				listener.onUpdateSelfPresenceError(this, error);
			} catch (RemoteException e) {
			}
		}
	}

	public void onUserPresenceUpdated() {
		for (IConnectionListener listener : getConnectionListeners()) {
			try {
				listener.onSelfPresenceUpdated(this);
			} catch (RemoteException e) {
			}
		}
	}
}
