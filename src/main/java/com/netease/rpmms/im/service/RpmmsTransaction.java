/*
 * Base class for a request that the transaction manager runs through onTransact. Each outgoing
 * packet is stamped with the transaction's id, so later errors and replies can be matched back to
 * it.
 */
package com.netease.rpmms.im.service;

/**
 * The base class for all RPMMS transaction classes.
 */
abstract class RpmmsTransaction {

    private short mId;
    private RpmmsConnection mConnection;
    protected RpmmsTransaction() {
    }
    /**
     * setTransactionInfo must run first; otherwise there is no connection to send through.
     */
    protected boolean sendPacket(Packet packet){
    	packet.setSerialID(getId());
    	return mConnection.sendPacket(packet);
    }
    public abstract void onTransact() ;
    public short getId() {
		return mId;
	}

	public short getUniqueId() {
		return uniqueId;
	}

	private short uniqueId;
    
    void setTransactionInfo(short id,short serviceId,RpmmsConnection connection){
    	mId = id;
    	// The serviceId argument is stored as the unique id.
    	uniqueId = serviceId;
    	mConnection = connection;
    }
  
    // Set once the transaction has been cancelled
    private boolean isCancel;
    public void cancel(){
    	isCancel = true;
    }
    public boolean isCancel(){
    	return isCancel;
    }
}
