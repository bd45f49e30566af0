package com.netease.rpmms.im.engine;

/**
 * Interface that exposes SMS functions.
 */
public interface SmsService {
	interface SmsListener {

		/**
		 * @param from
		 *            String from where the message comes.
		 * @param body
		 *            the message body
		 */
		void onIncomingSms(String from, String body);
	}

	/**
	 * Reason codes passed to onFailure. RESULT_SUCCESS is numbered among them, although success is
	 * reported through onSuccess.
	 */
	interface SmsSendFailureCallback {

		int ERROR_GENERIC_FAILURE = 1;
		int ERROR_RADIO_OFF = 2;
		int RESULT_ERROR_NULL_PDU = 3;
		int RESULT_ERROR_NO_SERVICE = 4;
		int RESULT_ERROR_UNKNOW_RESULT = 5;
		int RESULT_SUCCESS = 6;

		/**
		 * Initiating the result of sendSms.
		 * 
		 * @param reason
		 *            the failure reason defined in this SmsSendFailureCallback.
		 */
		void onFailure(int reason);

		void onSuccess();
	}

	/**
	 * Wildcard address value.
	 */
	static public final String ANY_ADDRESS = "*";

	void addSmsListener(SmsListener listener);

	void addSmsListener(String from, int port, SmsListener listener);

	int getMaxSmsLength();

	void removeSmsListener(SmsListener listener);

	void sendSms(String to, int port, byte[] data);

	void sendSms(String to, int port, byte[] data,
			SmsSendFailureCallback callback);

	void sendSms(String to, String text, SmsSendFailureCallback callback,
			int priority);
}
