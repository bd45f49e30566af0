package com.netease.rpmms.im.service;

/**
 * A transaction that exchanges several request/response pairs under one unique id. Every
 * response or error goes to processResponse/processResponseError; only a result of
 * TRANSACTION_COMPLETED ends the transaction. A subclass that continues moves itself to a new
 * serial with reassignTransaction and reports to its completion callback by itself.
 */
public abstract class MultiPhaseTransaction extends AsyncTransaction {

	public enum TransactionStatus {
		TRANSACTION_CONTINUE, TRANSACTION_COMPLETED
	}

	public MultiPhaseTransaction(RpmmsTransactionManager transManager) {
		super(transManager);
	}

	public MultiPhaseTransaction(RpmmsTransactionManager transManager,
			AsyncCompletion completionCallback) {
		super(transManager, completionCallback);
	}

	public abstract TransactionStatus processResponse(Packet packet);

	public abstract TransactionStatus processResponseError(RpmmsErrorInfo errorInfo);

	@Override
	protected void notifySuccessResponse(Packet packet) {
		TransactionStatus status = processResponse(packet);
		if (status == TransactionStatus.TRANSACTION_COMPLETED) {
			mTransManager.endClientTransaction(this);
		}
	}

	@Override
	protected void notifyErrorResponse(RpmmsErrorInfo errorInfo) {
		TransactionStatus status = processResponseError(errorInfo);
		if (status == TransactionStatus.TRANSACTION_COMPLETED) {
			mTransManager.endClientTransaction(this);
		}
	}

	@Override
	public void onResponseError(RpmmsErrorInfo errorInfo) {
	}

	@Override
	public void onResponseOk(Packet packet) {
	}
}
