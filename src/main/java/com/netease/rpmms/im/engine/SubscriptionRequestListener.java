package com.netease.rpmms.im.engine;

/**
 * The Interface SubscriptionRequestListener.
 */
public interface SubscriptionRequestListener {

	/**
	 * when subscription error occurred, SubscriptionListener would be called.
	 * 
	 * @param contactId
	 *            the contact id
	 * @param errorInfo
	 *            : error infomation
	 */
	void onApproveSubScriptionError(String contactId, ImErrorInfo errorInfo);

	/**
	 * when peer declined subscription error occurred, this method would be
	 * called.
	 * 
	 * @param contactId
	 *            the contact id
	 * @param errorInfo
	 *            : error infomation
	 */
	void onDeclineSubScriptionError(String contactId, ImErrorInfo errorInfo);

	/**
	 * Subscription request received.
	 * 
	 * @param contact
	 *            the contact
	 */
	void onSubScriptionRequest(Contact contact);

	/**
	 * if peer approved subscription request, this callback would be invoked to
	 * informe my side.
	 * 
	 * @param contactId
	 *            the contact id
	 */
	void onSubscriptionApproved(String contactId);

	/**
	 * Subscription declined.
	 * 
	 * @param contactId
	 *            the contact id
	 */
	void onSubscriptionDeclined(String contactId);
}
