/*
 * Builds SimpleTransaction objects that each send one protocol packet, chosen by a type constant.
 * createSendTransaction and createReportWithAckTransaction attach a packet supplied by the caller.
 * createTransaction builds transactions that make their own packet in onTransact. The stored type
 * then drives onTransact and both response callbacks.
 */
package com.netease.rpmms.im.service;

public class TransactionFactory {
  public static final int TRANSATION_BLACK_GETALL = 1;
  public static final int TRANSATION_SEND_PACKET = 2;
  public static final int TRANSATION_CHANGE_PASSWORD = 3;
  public static final int TRANSATION_LINK_FETURE = 4;
  public static final int TRANSATION_REPORT_WITH_ACK = 5;

  static AsyncTransaction createSendTransaction(Packet packet,
      RpmmsTransactionManager transactionManager,
      RpmmsConnection connection) {
    SimpleTransaction t = new SimpleTransaction(transactionManager,
        connection, TRANSATION_SEND_PACKET);
    t.setPacket(packet);
    return t;
  }

  static AsyncTransaction createReportWithAckTransaction(Packet packet,
      RpmmsTransactionManager transactionManager, RpmmsConnection connection) {
    SimpleTransaction t = new SimpleTransaction(transactionManager, connection,
        TRANSATION_REPORT_WITH_ACK);
    t.setPacket(packet);
    return t;
  }

  /**
   * Returns null for TRANSATION_CHANGE_PASSWORD and for any type it does not list, including
   * SEND_PACKET and REPORT_WITH_ACK. Callers must handle that null.
   */
  static SimpleTransaction createTransaction(int type,
      RpmmsTransactionManager transactionManager, RpmmsConnection connection) {
    SimpleTransaction t = null;
    switch (type) {
    case TRANSATION_CHANGE_PASSWORD:
      break;
    case TRANSATION_BLACK_GETALL:
      t = new SimpleTransaction(transactionManager, connection,
          TRANSATION_BLACK_GETALL);
      break;
    case TRANSATION_LINK_FETURE:
      t = new SimpleTransaction(transactionManager, connection,
          TRANSATION_LINK_FETURE);
      break;
    }
    return t;
  }

  static class SimpleTransaction extends AsyncTransaction {
    private int mTransactionType = 0;
    private RpmmsConnection mRpmmsConnection = null;

    Packet mPacket;

    /**
     * This constructor passes a completion to the superclass and leaves mRpmmsConnection null.
     */
    public SimpleTransaction(RpmmsTransactionManager transactionManager,
        AsyncCompletion requestCompletion, int type) {
      super(transactionManager, requestCompletion);
      mTransactionType = type;
    }

    public SimpleTransaction(RpmmsTransactionManager transactionManager,
        RpmmsConnection conn, int type) {
      super(transactionManager);
      mTransactionType = type;
      mRpmmsConnection = conn;
    }

    @Override
    public void onResponseError(RpmmsErrorInfo error) {
      switch (mTransactionType) {
      case TRANSATION_BLACK_GETALL:
        break;
      case TRANSATION_LINK_FETURE:
        RpmmsLog.log("-----------send feture fail-------------");
        break;
      case TRANSATION_REPORT_WITH_ACK:
        RpmmsLog.log("[error] Transaction of report with ack: error-code: "
            + error.getCode() + ", error-description: "
            + error.getDescription());
        break;
      case TRANSATION_SEND_PACKET:
      }
    }

    @Override
    public void onResponseOk(Packet packet) {
      switch (mTransactionType) {
      case TRANSATION_BLACK_GETALL:
        break;
      case TRANSATION_LINK_FETURE:
        RpmmsLog.log("-----------send feture success-------------");
        break;
      // After logging, REPORT_WITH_ACK falls through into the empty SEND_PACKET case, so nothing
      // else happens.
      case TRANSATION_REPORT_WITH_ACK:
        RpmmsLog.log("[success] Transaction of report with ack");
      case TRANSATION_SEND_PACKET:
      }
    }

    @Override
    public void onTransact() {
      // LINK_FETURE and SEND_PACKET call endClientTransaction right after sending. BLACK_GETALL
      // and REPORT_WITH_ACK do not call it here, so they stay with the manager after sending.
      switch (mTransactionType) {
      case TRANSATION_BLACK_GETALL:
        sendPacket(IMProtocol.getInstance().getBlackListGetAll());
        break;
      case TRANSATION_LINK_FETURE:
        sendPacket(IMProtocol.getInstance().getLinkFeature(1));
        mTransManager.endClientTransaction(this);
        break;
      case TRANSATION_REPORT_WITH_ACK:
        // Sends the packet given through setPacket, which must be set before the engine runs this
        // transaction.
        sendPacket(mPacket);
        break;
      case TRANSATION_SEND_PACKET:
        sendPacket(mPacket);
        mTransManager.endClientTransaction(this);
        break;
      }
    }

    public void setPacket(Packet packet) {
      mPacket = packet;
    }

  }
}
