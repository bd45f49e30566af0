package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.RpmmsIMAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open chat sessions of a connection and tells ChatSessionListeners about new ones.
 * The subclass does the protocol work of sending messages.
 */
public abstract class ChatSessionManager {

	protected CopyOnWriteArrayList<ChatSessionListener> mListeners = new CopyOnWriteArrayList<ChatSessionListener>();

	/**
	 * Open one-to-one sessions.
	 */
	protected List<ChatSession> mSessions = new ArrayList<ChatSession>();

	protected ChatSessionManager() {
	}

	public void addChatSessionListener(ChatSessionListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	/**
	 * Opens a session with participant at the given address (the contact's own address object
	 * when it has that number), keeps it, and tells every listener.
	 */
	public ChatSession createChatSession(Contact participant, String address) {
		Address target = null;
		List<Address> mobiles = participant.getMobileAddress();
		if (mobiles != null) {
			for (Address a : mobiles) {
				if (address.equals(a.getFullName())) {
					target = a;
					break;
				}
			}
		}
		if (target == null) {
			target = new RpmmsIMAddress(address);
		}
		ChatSession session = new ChatSession(participant, target, this);
		synchronized (mSessions) {
			mSessions.add(session);
		}
		for (ChatSessionListener listener : mListeners) {
			listener.onChatSessionCreated(session);
		}
		return session;
	}

	/**
	 * A session that sends to several participants at once. It is not kept among the open
	 * sessions and listeners are not told.
	 */
	public ChatSession createMultiChatSession(Contact[] participants, Address[] targetAddresses) {
		return new ChatSession(participants, targetAddresses, this);
	}

	/**
	 * Finds an open session: first by target address, then by the participant's name. Null if
	 * none matches.
	 */
	public ChatSession getChatSessioin(String userName, String address) {
		synchronized (mSessions) {
			for (ChatSession session : mSessions) {
				Address target = session.getTargetAddress();
				if (target != null && target.getFullName() != null
						&& target.getFullName().equals(address)) {
					return session;
				}
			}
			for (ChatSession session : mSessions) {
				ImEntity participant = session.getParticipant();
				if (participant instanceof Contact) {
					String name = ((Contact) participant).getName();
					if (name != null && name.equals(userName)) {
						return session;
					}
				}
			}
		}
		return null;
	}

	public void closeChatSession(ChatSession session) {
		synchronized (mSessions) {
			mSessions.remove(session);
		}
	}

	/**
	 * Sends msg for session; the result comes back through the session's MessageListeners.
	 */
	public abstract void sendMessageAsync(ChatSession session, Message msg);
}
