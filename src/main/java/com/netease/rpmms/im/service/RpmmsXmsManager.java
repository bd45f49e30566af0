/*
 * Receives server pushes for service 28 and turns them into backup transactions. When the backup
 * setting is on, a command-1 push becomes a pending request stored by session ID, and the backup
 * screen is started with that ID. doBackUpXms or doRejectBackupXms later takes the request out and
 * begins it, and a command-3 push cancels the running one. When the setting is off, a command-1
 * push is answered at once with a cancel transaction. Registered listeners get results through
 * notifyError and notifyMessage.
 */
package com.netease.rpmms.im.service;

import android.content.Context;

import com.netease.rpmms.im.app.smsmmsback.SmsMmsBackStartActivity;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.tools.SettingActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class RpmmsXmsManager implements ServerTransactionListener {
	Vector<RpmmsContactListListener> mListeners;
	RpmmsTransactionManager mTransactionManager;
	RpmmsConnection mConnection;
	/**
	 * Requests waiting for a start-or-reject decision, keyed by session ID.
	 */
	Hashtable<String, XmsBackUpTransaction> mXmsBackupTransaction;
	/**
	 * The request begun by doBackUpXms; null when none has begun, after a reject, or once a new
	 * command-1 push arrives.
	 */
	XmsBackUpTransaction mBackupTransaction;

	public RpmmsXmsManager(RpmmsConnection conn) {
		mConnection = conn;
		mTransactionManager = conn.getTransactionManager();
		mXmsBackupTransaction = new Hashtable<String, XmsBackUpTransaction>();
		// Registers for service 28 packets, replacing any listener already set for that service.
		mTransactionManager.setTransactionListener(28, this);
		mListeners = new Vector<RpmmsContactListListener>();
	}

	public void addBackUpRequest(String sessionId, XmsBackUpTransaction request) {
		synchronized (mXmsBackupTransaction) {
			mXmsBackupTransaction.put(sessionId, request);
		}
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addXmsListener(RpmmsContactListListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	/**
	 * Returns -1 for an unknown session. Otherwise it begins the request and returns its unique
	 * ID, read after beginClientTransaction because that call assigns it.
	 */
	public short doBackUpXms(String sessionId) {
		synchronized (mXmsBackupTransaction) {
			short index = -1;
			if (mXmsBackupTransaction.containsKey(sessionId)) {
				XmsBackUpTransaction bkt = mXmsBackupTransaction.remove(sessionId);
				mTransactionManager.beginClientTransaction(bkt);
				mBackupTransaction = bkt;
				index = bkt.getUniqueId();
			}
			return index;
		}
	}

	/**
	 * The ID is looked up as a unique ID; no match, or a match that is not an
	 * XmsBackUpTransaction, is ignored.
	 */
	public void doCancelBackUpTransaction(int cancelCode, int cancelType, short cancelTransactionId) {
		RpmmsLog.log("doCancelXmsBackUpTransaction: " + cancelTransactionId);
		AsyncTransaction trans = mTransactionManager.getTransaction(cancelTransactionId);
		if (null != trans && trans instanceof XmsBackUpTransaction) {
			XmsBackUpTransaction xmsTrans = (XmsBackUpTransaction) trans;
			xmsTrans.cancel(cancelCode, cancelType);
		}
	}

	public void doCancelBackUpTransaction(short cancelTransactionId) {
		// Defaults to cancel code 0 and type 2, the same values doRejectBackupXms uses.
		doCancelBackUpTransaction(0, 2, cancelTransactionId);
	}

	/**
	 * The pending request is cancelled with (0, 2), is still begun through the transaction
	 * manager, and leaves no current backup.
	 */
	public void doRejectBackupXms(String sessionId) {
		synchronized (mXmsBackupTransaction) {
			if (mXmsBackupTransaction.containsKey(sessionId)) {
				XmsBackUpTransaction bkt = mXmsBackupTransaction.remove(sessionId);
				AsyncTransaction trans = bkt;
				if (null != trans && trans instanceof XmsBackUpTransaction) {
					XmsBackUpTransaction xmsTrans = (XmsBackUpTransaction) trans;
					xmsTrans.cancel(0, 2);
				}
				mTransactionManager.beginClientTransaction(bkt);
				mBackupTransaction = null;
			}
		}
	}

	protected void notifyError(ImErrorInfo errorInfo) {
		// Iterates over a snapshot, so a listener may add or remove listeners inside its callback.
		for (RpmmsContactListListener ls : new ArrayList<RpmmsContactListListener>(mListeners)) {
			ls.onError(errorInfo);
		}
	}

	protected void notifyMessage(int resultCode, String result) {
		for (RpmmsContactListListener ls : new ArrayList<RpmmsContactListListener>(mListeners)) {
			ls.onMessage(resultCode, new ImMessageInfo(resultCode, result));
		}
	}

	@Override
	public void notifyServerTransaction(ServerTransaction trans) {
		Context context = AndroidSystemService.getInstance().getContext();
		RpmmsLog.log("SmsMmsBackup:" + SettingActivity.getSmsMmsBackupSetting(context));
		// The setting is read again for each push.
		if (SettingActivity.getSmsMmsBackupSetting(context)) {
			XmsBackUpTransaction request;
			Packet packet = trans.getPacket();
			LinkFrame linkFrame = packet.getLinkFrame();
			if (null != linkFrame) {
				RpmmsLog.log("xms notify:" + linkFrame.toString());
				switch (linkFrame.m_commandId) {
					case 3:
						// Command 3 cancels the running backup with code 1 and a type read from
						// the packet. With none running, listeners get code 2002 and every pending
						// request is dropped. A failed packet read is swallowed.
						try {
							if (mBackupTransaction != null) {
								this.doCancelBackUpTransaction(1, packet.getInt(),
										mBackupTransaction.getUniqueId());
							} else {
								this.notifyMessage(2002, null);
								mXmsBackupTransaction.clear();
							}
						} catch (Exception ex) {
						}
						break;
					case 1:
						// A new request clears the current backup before it is stored and the
						// screen is started.
						mBackupTransaction = null;
						request = XmsBackUpTransaction.createXmsBackup(mTransactionManager, this, packet);
						this.addBackUpRequest(request.getSessionID(), request);
						SmsMmsBackStartActivity.StartSmsMmsBackActivity(context, request.getSessionID());
						break;
				}
			}
		} else {
			Packet packet = trans.getPacket();
			LinkFrame linkFrame = packet.getLinkFrame();
			if (null != linkFrame) {
				RpmmsLog.log("xms notify:" + linkFrame.toString());
				switch (linkFrame.m_commandId) {
					case 1:
						// With backups turned off, the request is declined by beginning a cancel
						// transaction built from the push.
						XmsBackUpTransaction xms = XmsBackUpTransaction.createXmsBackupCancel(mTransactionManager,
								packet);
						mTransactionManager.beginClientTransaction(xms);
						break;
				}
			}
		}
	}

	public void removeXmsListener(RpmmsContactListListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListeners) {
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
		}
	}
}
