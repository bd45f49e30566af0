package com.netease.rpmms.im.engine;

/**
 * The Interface MessageListener.
 */
public interface MessageListener {
	/**
	 * Values for the code argument of onChatSessionChange. Renumbering them changes what existing
	 * listeners receive.
	 */
	final static public int CODE_CONTACT_NO_EXIST = 0;
	final static public int CODE_CONTACT_CHANGE = 1;

	/**
	 * On incoming chat message.
	 * 
	 * @param session
	 *            the session
	 * @param message
	 *            the message
	 */
	void onIncomingMessage(ChatSession session, Message message);

	/**
	 * invoke when send Message error
	 * 
	 * @param session
	 * @param message
	 * @param errorInfo
	 */
	void onSendMessageError(ChatSession session, Message message,
			ImErrorInfo errorInfo);

	/**
	 * when invited address changed. 1) invited address disappeared. 2) invited
	 * address involved into other two chat session.
	 * 
	 * @param code
	 *            : 0 -> no such contact; 1 -> contact change
	 */
	void onChatSessionChange(int code);
}
