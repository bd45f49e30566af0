/*
 * Sends a presence change packet built by IMProtocol and only logs whether the server accepted it,
 * changing no state either way.
 */
package com.netease.rpmms.im.service;

public class ChangePresenceTransaction extends AsyncTransaction {
	
	public ChangePresenceTransaction(RpmmsTransactionManager transManager) {
		super(transManager);
	}
	
	/**
	 * 当有错误消息回来时调用这个函数
	 * */
	@Override
	public void onResponseError(RpmmsErrorInfo rpmmsErrorInfo) {
		RpmmsLog.log("=============Change Respons Error===========");
	}
	
	@Override
	public void onResponseOk(Packet respPacket) {
		RpmmsLog.log("=============Change Respons Success===========");		
	}

	@Override
	public void onTransact() {
		Packet packet = IMProtocol.getInstance().getChangePresence();
		sendPacket(packet);
	}
}
