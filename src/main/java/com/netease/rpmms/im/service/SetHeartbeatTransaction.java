/*
 * Sends a requested heartbeat interval to the server and applies the interval from the reply to
 * the connection.
 */
package com.netease.rpmms.im.service;

public class SetHeartbeatTransaction extends AsyncTransaction {
	int mInterval;

	public SetHeartbeatTransaction(RpmmsTransactionManager manager, int interval) {
		super(manager);
		mInterval = interval;
		RpmmsLog.log("[SetHeartbeatTransaction] Interval (s):" + interval);
	}

	@Override
	public void onResponseError(RpmmsErrorInfo error) {
	}

	@Override
	public void onResponseOk(Packet packet) {
		try {
			// The reply's interval is applied even if it differs from mInterval; a failed read is
			// swallowed, and an error reply changes nothing.
			int interval = packet.getInt();
			mTransManager.getRpmmsConnection().resetHeartBeatInterval(interval);
		} catch (Exception e) {
		}
	}

	@Override
	public void onTransact() {
		Packet packet = IMProtocol.getInstance().getLinkHeartBeatInterval(mInterval);
		sendPacket(packet);
	}

}
