/*
 * Holds the sender and body of a received SMS as a transaction registered with the manager. Its
 * transact, success and error callbacks do nothing.
 */
package com.netease.rpmms.im.service;

public class SmsRecvTransaction extends AsyncTransaction {

  public SmsRecvTransaction(RpmmsTransactionManager transactionManager,
      String from, String body) {
    super(transactionManager);
    msgFrom = from;
    msgBody = body;
  }

  public String msgFrom;
  public String msgBody;

  @Override
  public void onResponseError(RpmmsErrorInfo error) {
  }

  @Override
  public void onResponseOk(Packet packet) {
  }

  @Override
  public void onTransact() {
  }

}
