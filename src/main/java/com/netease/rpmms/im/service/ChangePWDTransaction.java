/*
 * Sends a password change with both passwords MD5-hashed, then reports the outcome to the
 * connection, handing it the new password in plain form on success.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.utils.encrypt.MD5;

public class ChangePWDTransaction extends AsyncTransaction {

	private RpmmsConnection mRpmmsConnection = null;
	
	// 老密码
	private String mOldPwd = null;
	
	// 新密码
	private String mNewPwd = null;
	
	public ChangePWDTransaction(RpmmsTransactionManager transManager,
			RpmmsConnection rpmmsConnection, String oldPwd, String newPwd) {
		super(transManager);
		
		mRpmmsConnection = rpmmsConnection;
		mOldPwd = oldPwd;
		mNewPwd = newPwd; 
	}

	/**
	 * 当有错误消息回来时调用这个函数
	 * */
	@Override
	public void onResponseError(RpmmsErrorInfo rpmmsErrorInfo) {
		RpmmsLog.log("=============Change Password Failed===========");
		mRpmmsConnection.changePasswordError(rpmmsErrorInfo);
	}
	
	@Override
	public void onResponseOk(Packet respPacket) {
		RpmmsLog.log("=============Change Password Success===========");
 
		mRpmmsConnection.changePasswordOK(mNewPwd);
	}

	@Override
	public void onTransact() {
		
		// Only the hashes are sent; mNewPwd stays unhashed for changePasswordOK.
		String oldMd5Pwd = MD5.getInstance().getMD5ofStr(mOldPwd);
		String newMd5Pwd = MD5.getInstance().getMD5ofStr(mNewPwd);
		Packet packet = IMProtocol.getInstance().getAuthChangePass(oldMd5Pwd, newMd5Pwd);
		sendPacket(packet);
	}
}
