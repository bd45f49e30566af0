package com.netease.rpmms.email.mail;

/**
 * Error details from a reply: type, code and description as strings, plus a separate status
 * string.
 */
public class NmmpErrorInfo {
	
    public static final int MAIL_ERROR_LOGIN_USERNOTEXIST = 402;
    public static final int MAIL_ERROR_LOGIN_PASSWORD = 403;
    public static final int MAIL_ERROR_LOGIN_TOOMANYFAIL = 405;
    
    public static final int MAIL_ERROR_CANTOT_ADD = 606;
    public static final int MAIL_ERROR_DS_ACCOUNTNOTEXIST = 670;
    public static final int MAIL_ERROR_DS_ACCOUNTAlREADYEXIST = 1000;
    public static final int MAIL_ERROR_DS_CORRESPONDFOLDNOTEXIST = 1001;
    public static final int MAIL_ERROR_DS_BADSERVER = 1002;
    public static final int MAIL_ERROR_DS_CONNECTTIMEOUT = 1003;
    public static final int MAIL_ERROR_DS_BADACCOUNT = 1004;
    public static final int MAIL_ERROR_DS_USERPASSWORDERROR = 1005;
    public static final int MAIL_ERROR_DS_ISRECVMAIL = 1006;
    
    public static final int MAIL_ERROR_NOTFOUNDINSERVER1 = 620;
    public static final int MAIL_ERROR_NOTFOUNDINSERVER2 = 621;
    public static final int MAIL_ERROR_NOTFOUNDINSERVER3 = 622;

    // Custom errors ,canont repeat reit Error Code . just for System.Internal User errors
    public static final int MAIL_ERROR_DS_LOCALDEFINE_BASE = -1000;
    /**
     * Local codes are negative, below MAIL_ERROR_DS_LOCALDEFINE_BASE, so they stay apart from the
     * positive codes above.
     */
    public static final int MAIL_ERROR_DS_LOCALDEFINE_ACCOUNTNOTFOUNDINSREACH = -1001;
    /**
     * Error type
     */
    private String mErrorType = null;
    /**
     * Error code
     */
    private String mErrorCode = null;
    /**
     * Error description
     */
    private String mErrorDescription = null;

    private String mStatus = null;

    public NmmpErrorInfo() {
        mErrorType = null;
        mErrorCode = null;
        mErrorDescription = null;
        mStatus = null;
    }

    public NmmpErrorInfo(String status) {
        mErrorType = null;
        mErrorCode = null;
        mErrorDescription = null;
        mStatus = status;
    }

    public NmmpErrorInfo(String type, String code, String description) {
        mErrorType = type;
        mErrorCode = code;
        mErrorDescription = description;
        mStatus = null;
    }

    /**
     * Gets the value of the ErrorCode property.
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Gets the value of the ErrorDescription property.
     */
    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Gets the errorcode of the ErrorCode property.
     */
    public int getErrorIntCode() {
        // A null or non-numeric code gives -1. For example, "1005" gives 1005 and "abc" gives -1.
        int retCode = -1;
        try {
            retCode = Integer.parseInt(mErrorCode);
        } catch (NumberFormatException e) {
            
        }
        return retCode;
    }

    /**
     * Gets the value of the ErrorType property.
     */
    public String getErrorType() {
        return mErrorType;
    }

    /**
     * Gets the value of the Status property.
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * check the NmmpErrorInfo has any error, return true if has error
     */
    public boolean hasError() {
        // Status is not checked here, so an object built with only a status reports no error.
        if (mErrorCode == null && mErrorType == null && mErrorDescription == null) {
            return false;
        }
        return true;
    }

    /**
     * Sets the value of the ErrorCode property.
     */
    public void setErrorCode(String code) {
        mErrorCode = code;
    }

    /**
     * Sets the value of the ErrorDescription property.
     */
    public void setErrorDescription(String description) {
        mErrorDescription = description;
    }

    /**
     * Sets the value of the ErrorType property.
     */
    public void setErrorType(String type) {
        mErrorType = type;
    }

    /**
     * Sets the value of the Status property.
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Returns a string representation of the object
     */
    public String toString() {
        // Null fields appear as "null" in the text.
        StringBuffer appBuffer = new StringBuffer();

        appBuffer.append("NmmpErrorInfo Info>>");
        appBuffer.append("[Type]:" + mErrorType);
        appBuffer.append(",[Code]:" + mErrorCode);
        appBuffer.append(",[Description]:" + mErrorDescription);
        appBuffer.append(",[Status]:" + mStatus);

        return appBuffer.toString();
    }
}
