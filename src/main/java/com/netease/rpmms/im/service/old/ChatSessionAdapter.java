package com.netease.rpmms.im.service.old;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.ChatSession;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImEntity;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.engine.MessageListener;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IChatListener;
import com.netease.rpmms.im.service.aidl.IChatSession;

import java.util.List;

/**
 * Binder face of one engine chat session. Its id is the local id of the participant contact.
 * Messages and errors of the session go out to the registered IChatListeners.
 */
public class ChatSessionAdapter extends IChatSession.Stub implements MessageListener {
	static final String TAG = "ChatSessionAdapter";

	ChatSession mAdaptee;
	ImConnectionAdapter mConnection;
	final RemoteCallbackList<IChatListener> mRemoteListeners = new RemoteCallbackList<IChatListener>();

	public ChatSessionAdapter(ChatSession adaptee, ImConnectionAdapter connection) {
		mAdaptee = adaptee;
		mConnection = connection;
		mAdaptee.addMessageListener(this);
	}

	public ChatSession getAdaptee() {
		return mAdaptee;
	}

	/**
	 * The participant contact, or null.
	 */
	public Contact getPariticipants() {
		ImEntity participant = mAdaptee.getParticipant();
		return participant instanceof Contact ? (Contact) participant : null;
	}

	public long getId() {
		Contact contact = getPariticipants();
		return contact == null ? -1 : contact.getId();
	}

	/**
	 * The number this chat sends to, or null.
	 */
	public String getAddress() {
		Address address = mAdaptee.getTargetAddress();
		return address == null ? null : address.getFullName();
	}

	public String getTargetAddress() {
		return getAddress();
	}

	/**
	 * Points the chat at another number; the participant's own entry is used when it has that
	 * number, so its IM state goes with it.
	 */
	public void setTargetAddress(int index, String address) {
		Address target = null;
		Contact contact = getPariticipants();
		if (contact != null && contact.getMobileAddress() != null) {
			List<Address> mobiles = contact.getMobileAddress();
			for (Address a : mobiles) {
				if (a.getFullName().equals(address)) {
					target = a;
					break;
				}
			}
		}
		if (target == null) {
			target = new RpmmsIMAddress(address);
		}
		mAdaptee.setTargetAddress(index, target);
	}

	/**
	 * Reloads the participant from the contact store, e.g. after the contact was edited.
	 */
	public void setParticipant(long contactId) throws RemoteException {
		Contact contact = RpmmsContactListManager.getContactByUID(mConnection.getContext(),
				contactId);
		if (contact == null) {
			RpmmsLog.e(TAG, "setParticipant no contact " + contactId, 257);
			mAdaptee.onChatSessionChange(MessageListener.CODE_CONTACT_NO_EXIST);
			return;
		}
		mAdaptee.setParticipant(contact);
		mAdaptee.onChatSessionChange(MessageListener.CODE_CONTACT_CHANGE);
	}

	public void sendMessage(String text) {
		mAdaptee.sendMessageAsync(text);
	}

	/**
	 * Marks every message exchanged with the participant's numbers as read.
	 */
	public void markAsRead() {
		long id = getId();
		if (id >= 0) {
			ImDB.markContactAsRead(mConnection.getContext(), id, true);
		}
	}

	/**
	 * Closes this chat; it is dropped by the session manager and gets no more messages.
	 */
	public void leave() {
		try {
			mConnection.getChatSessionManager().closeChatSession(this);
		} catch (RemoteException e) {
			RpmmsLog.e(TAG, "leave error: " + e, 257);
		}
		mAdaptee.removeMessageListener(this);
	}

	public void registerChatListener(IChatListener listener) {
		if (listener != null) {
			mRemoteListeners.register(listener);
		}
	}

	public void unregisterChatListener(IChatListener listener) {
		if (listener != null) {
			mRemoteListeners.unregister(listener);
		}
	}

	/**
	 * Copied out before calling, so a listener calling back cannot nest two broadcasts.
	 */
	private IChatListener[] getListeners() {
		synchronized (mRemoteListeners) {
			int n = mRemoteListeners.beginBroadcast();
			IChatListener[] listeners = new IChatListener[n];
			for (int i = 0; i < n; i++) {
				listeners[i] = mRemoteListeners.getBroadcastItem(i);
			}
			mRemoteListeners.finishBroadcast();
			return listeners;
		}
	}

	public void onIncomingMessage(ChatSession session, Message message) {
		for (IChatListener listener : getListeners()) {
			try {
				listener.onIncomingMessage(this, message);
			} catch (RemoteException e) {
			}
		}
	}

	public void onSendMessageError(ChatSession session, Message message, ImErrorInfo errorInfo) {
		for (IChatListener listener : getListeners()) {
			try {
				listener.onSendMessageError(this, message, errorInfo);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * CODE_CONTACT_NO_EXIST: the participant left; CODE_CONTACT_CHANGE: it came back changed.
	 */
	public void onChatSessionChange(int code) {
		Contact contact = getPariticipants();
		for (IChatListener listener : getListeners()) {
			try {
				if (code == MessageListener.CODE_CONTACT_NO_EXIST) {
					listener.onContactLeft(this, contact);
				} else {
					listener.onContactJoined(this, contact);
				}
			} catch (RemoteException e) {
			}
		}
	}
}
