/*
 * Holds one IM session's login state: credentials, the contact for the signed-in user, and the
 * connection it was built with. Credentials set at construction can later gain an account id or be
 * replaced with a new password. The TCP address and port are read from Helpers settings on every
 * call, with fixed fallbacks.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.engine.LoginInfo;
import com.netease.rpmms.util.Helpers;

public class RpmmsSession {
    private static final String TAG = "RpmmsSession";
    private LoginInfo mLoginInfo;
    private Contact mLoginUser;
    private RpmmsConnection mConnection;
    

    public RpmmsSession(RpmmsConnection connecion, LoginInfo loginInfo) throws ImException {
        mConnection = connecion;
        setLoginInfo(loginInfo);
    }

    /**
     * An IllegalArgumentException here is rethrown as ImException with code -203.
     */
    private void setLoginInfo(LoginInfo loginInfo) throws ImException {
        try {
            mLoginInfo = loginInfo;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new ImException(-203, "Invalid username");
        }
    }

    public void SetAccountId(long accountId) {
        // Without login info the account id is only logged, not stored.
        if(mLoginInfo != null)
            mLoginInfo.SetAccountId(accountId);
        else
            RpmmsLog.i(TAG,"!!!!!! mLoginInfo=null,while SetAccountId : accountId="+accountId,4369);
    }

    public void SetLoginUser(String mobile){
    	RpmmsLog.v(TAG,"SetLoginUser mobileNumber="+mobile,4369);
    	RpmmsIMAddress mRpmmsIMAddress=new RpmmsIMAddress(mobile);
        if(mLoginUser!=null)
        	mLoginUser=null;
        // The contact's screen name comes from the address built from the mobile number, and any
        // earlier login user is replaced.
        mLoginUser = new Contact(mRpmmsIMAddress, mRpmmsIMAddress.getScreenName());
    }
    
    public void changePassword(String newPwd) {
        // Rebuilds LoginInfo rather than mutating it, keeping the account id and user name. This
        // needs mLoginInfo to be non-null.
        mLoginInfo = new LoginInfo(mLoginInfo.getAccountID(), mLoginInfo.getUserName(), newPwd);
    }

    public long getAccountId() {
        return mLoginInfo.getAccountID();
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public Contact getLoginUser() {
        return mLoginUser;
    }

    public String getLoginUserName() {
        return mLoginInfo.getUserName();
    }

    public String getPassword() {
        return mLoginInfo.getPassword();
    }

    public String getTcpAddress() {
    	String address=Helpers.getImAddress();
    	RpmmsLog.v(TAG,"getTcpAddress="+address,4369);
    	// fall back to the built-in server address when none is configured
		return (address==null || address.length()==0)? Helpers.getFixedHost("203.0.113.11") : address;
    }
    

    public int getTcpPort() {
    	// The default 1492 is kept when the setting is empty or unparsable, or when the parsed
    	// port is not positive. For example, "abc" and "0" give 1492, while "5222" gives 5222.
    	int port=1492;
    	String strPort=Helpers.getImPort();
    	if(strPort!=null && strPort.length()!=0){
    		try{
    			port=Integer.parseInt(strPort);
    		}catch(NumberFormatException e){
    			RpmmsLog.d(TAG,"parsse im port error",4369);
    			port=1492;
    		}
    		RpmmsLog.v(TAG,"getTcpPort="+port,4369);
    		if(port<=0)
    			port=1492;
    	}
    	return port;
    }

}
