/*
 * Wraps one server-initiated packet as a transaction whose ID is the service ID; onTransact is
 * empty because nothing is sent.
 */
package com.netease.rpmms.im.service;

public class ServerTransaction extends RpmmsTransaction {
	Packet mPacket;

	public ServerTransaction(short serviceId, RpmmsConnection connection, Packet pkt) {
		super();
		setTransactionInfo(serviceId, getUniqueId(), connection);
		mPacket = pkt;
	}

	public Packet getPacket() {
		return mPacket;
	}

	public void onTransact() {
	}
}
