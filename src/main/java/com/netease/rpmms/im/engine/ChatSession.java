package com.netease.rpmms.im.engine;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chat with one participant, or with several at once (one message goes to each). Every
 * participant has the address the chat uses to reach it; index 0 is the main one. Sending goes
 * through the owning ChatSessionManager; results come back to the MessageListeners.
 */
public class ChatSession {

	private ChatSessionManager mManager;

	private Contact[] mParticipants;

	private Address[] mTargetAddresses;

	private CopyOnWriteArrayList<MessageListener> mListeners = new CopyOnWriteArrayList<MessageListener>();

	/**
	 * A chat with one participant, reached at targetAddress.
	 */
	public ChatSession(Contact participant, Address targetAddress,
			ChatSessionManager manager) {
		this(new Contact[] { participant }, new Address[] { targetAddress }, manager);
	}

	/**
	 * A chat with several participants; participants[i] is reached at targetAddresses[i]. The
	 * arrays are parallel and may hold null slots for numbers that had no contact.
	 */
	public ChatSession(Contact[] participants, Address[] targetAddresses,
			ChatSessionManager manager) {
		mParticipants = participants;
		mTargetAddresses = targetAddresses;
		mManager = manager;
	}

	/**
	 * The first participant.
	 */
	public ImEntity getParticipant() {
		return mParticipants.length > 0 ? mParticipants[0] : null;
	}

	public void setParticipant(Contact participant) {
		mParticipants[0] = participant;
	}

	/**
	 * The address of the first participant.
	 */
	public Address getTargetAddress() {
		return mTargetAddresses.length > 0 ? mTargetAddresses[0] : null;
	}

	public void setTargetAddress(int index, Address address) {
		mTargetAddresses[index] = address;
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public void removeMessageListener(MessageListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Sends text to every participant that has an address: one outgoing message each, addressed
	 * to that participant, handed to the manager.
	 */
	public void sendMessageAsync(String text) {
		for (int i = 0; i < mTargetAddresses.length; i++) {
			if (mTargetAddresses[i] == null) {
				continue;
			}
			Message msg = new Message(text);
			msg.setTo(mTargetAddresses[i]);
			if (mParticipants[i] != null) {
				msg.setToName(mParticipants[i].getName());
			}
			msg.setOrient(Message.MSG_ORIENT_SENT);
			msg.setDateTime(new Date());
			sendMessageAsync(msg);
		}
	}

	public void sendMessageAsync(Message msg) {
		mManager.sendMessageAsync(this, msg);
	}

	/**
	 * Called by the manager when a message for this chat arrives.
	 */
	public void onReceiveMessage(Message msg) {
		for (MessageListener listener : mListeners) {
			listener.onIncomingMessage(this, msg);
		}
	}

	/**
	 * Called when a message of this chat could not be sent.
	 */
	public void onSendMessageError(Message msg, ImErrorInfo error) {
		for (MessageListener listener : mListeners) {
			listener.onSendMessageError(this, msg, error);
		}
	}

	/**
	 * Tells the listeners that the participant's contact changed or no longer exists
	 * (MessageListener.CODE_CONTACT_CHANGE / CODE_CONTACT_NO_EXIST).
	 */
	public void onChatSessionChange(int code) {
		for (MessageListener listener : mListeners) {
			listener.onChatSessionChange(code);
		}
	}
}
