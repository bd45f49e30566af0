package com.netease.rpmms.im.engine;

/**
 * IM Exception
 * 
 */
public class ImException extends Exception {

	/**
	 * Error of exception
	 */
	private ImErrorInfo mError;

	/**
	 * Constructor
	 * 
	 * @param error
	 *            Error
	 */
	public ImException(ImErrorInfo error) {
		// Create exception
		super(error.getDescription());

		// Save error
		mError = error;
	}
	
	/**
	 * Constructor
	 * 
	 * @param ExecptionCode
	 *            ExceptionCode
	 * @param detailMessage
	 *            detailMessage
	 */
	public ImException(int ExecptionCode,String detailMessage) {
		// The exception message becomes the error's description, and the error is kept for
		// getImError.
		this(new ImErrorInfo(ExecptionCode,detailMessage));
	}
	
	/**
	 * Constructor
	 * 
	 * @param detailMessage
	 *            Details message
	 */
	public ImException(String detailMessage) {
		// The constructors without an ImErrorInfo leave mError null. getImError then returns null,
		// and printStackTrace prints "ImError: null".
		super(detailMessage);
	}	

	/**
	 * Constructor
	 * 
	 * @param detailMessage
	 *            Details message
	 * @param throwable
	 *            Throwable
	 */
	public ImException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	/**
	 * Constructor
	 * 
	 * @param throwable
	 *            Throwable
	 */
	public ImException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Gets IM error
	 * 
	 * @return Error
	 */
	public ImErrorInfo getImError() {
		return mError;
	}

	/**
	 * Print stack trace
	 */
	public void printStackTrace() {
		// The IM error is printed before the standard stack trace.
		System.err.println("ImError: " + mError);
		super.printStackTrace();
	}
}
