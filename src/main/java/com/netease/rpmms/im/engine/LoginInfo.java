/*
 * Holds the user name, password and account id for one login; only the account id can be changed
 * after construction.
 */
package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.RpmmsLog;

public class LoginInfo {
	private static final String TAG = "LoginInfo";
	private String mUserName;
	private String mPassword;
	private long mAccountID;

	public LoginInfo(long accountId, String userName, String password) {
		this.mAccountID = accountId;
		this.mUserName = userName;
		this.mPassword = password;
	}

	/**
	 * Logs the old and the new id around the assignment, so every call leaves two log lines.
	 */
	public void SetAccountId(long accountId) {
		RpmmsLog.i(TAG, "!!!!!! SetAccountId old accountId=" + mAccountID, 4369);
		this.mAccountID = accountId;
		RpmmsLog.i(TAG, "!!!!!! SetAccountId new accountId=" + accountId, 4369);
	}

	public long getAccountID() {
		return mAccountID;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getUserName() {
		return mUserName;
	}
}
