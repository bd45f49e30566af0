package com.netease.rpmms.email.mail;

import android.util.Log;

/**
 * Account settings returned by a search: address, server, port, boolean options and days. Each
 * constructor creates mErrorInfo holding the status, so the delegating getters and setters need no
 * null check.
 */
public class SearchAccountItem {
    /**
     * E-Mail (UPN-User Principal Name)
     */
    private String mAccountName = null;

    /**
     * Server IP Or Host Address
     */
    private String mServer = null;

    /**
     * Server Port
     */
    private int mPort = -1;
    /**
     * leave the mail on the server or not
     */
    private boolean mLeave = false;
    /**
     * open sync account or not
     * true:sync account,false;don't sync	
     */
    private boolean mSync;
    /**
     * open ssl account or not
     * true:using ssl account,false; no ssl
     */
    private boolean mSsl;
    /**
     * sync account fetch mail days
     */
    private int mDays ;
    /**
     * ignore antispam or not 
     * true: ignore,false: not ignore
     */
    private boolean mIgnoreantispam;
    /**
     * proxy settings,flags
     */
    private int mProxyFlags;

    /**
     * Error Info
     */
    private NmmpErrorInfo mErrorInfo = null;

    /**
     * instance of SearchAccountItem
     * 
     * @param accountname
     * @param status
     * @param server
     */
    public SearchAccountItem(String accountname, String status, String server) {
        // mPort keeps its -1 default here. The error info carries only the status, so hasError
        // stays false until a code, type or description is set.
        mAccountName = accountname;
        mServer = server;
        mErrorInfo = new NmmpErrorInfo(status);
    }
    /**
     * Same as the other constructor, with no server, and the port set to -1 explicitly.
     */
    public SearchAccountItem(String accountname, String status) {
        mAccountName = accountname;
        mServer = null;
        mPort = -1;
        mErrorInfo = new NmmpErrorInfo(status);
    }

    /**
     * Gets the value of the property.
     */
    public String getAccountName() {
        return mAccountName;
    }

    /**
     * Gets value of mDays
     * @return  the days
     */
    public int getDays() {
        return mDays;
    }

    /**
     * Gets the errorcode of the ErrorCode property.
     */
    public String getErrorCode() {
        // The code stays a string here. getErrorIntCode gives the parsed form, or -1.
        return mErrorInfo.getErrorCode();
    }

    /**
     * Gets the value of the ErrorDescription property.
     */
    public String getErrorDescription() {
        return mErrorInfo.getErrorDescription();
    }

    /**
     * Gets the errorcode of the ErrorCode property.
     */
    public int getErrorIntCode() {
        return mErrorInfo.getErrorIntCode();
    }

    /**
     * Gets the value of the ErrorType property.
     */
    public String getErrorType() {
        return mErrorInfo.getErrorType();
    }

    /**
     * Gets value of mIgnoreantispam
     * @return  the ignoreantispam
     */
    public boolean getIgnoreantispam() {
        return mIgnoreantispam;
    }

    /**
     * Gets value of mLeave
     * @return  the leave
     */
    public boolean getLeave() {
        return mLeave;
    }

    /**
     * Gets value of mPort
     * @return  the port
     */
    public int getPort() {
        return mPort;
    }

    /**
     * Gets the value of the Server property.
     */
    public String getServer() {
        return mServer;
    }

    /**
     * Gets value of mSsl
     * @return  the ssl
     */
    public boolean getSsl() {
        return mSsl;
    }

    /**
     * Gets the value of the Status property.
     */
    public String getStatus() {
        return mErrorInfo.getStatus();
    }

    /**
     * Gets value of mSync
     * @return  the sync
     */
    public boolean getSync() {
        return mSync;
    }

    /**
     * check the SearchAccountItem has any error, return true if has error
     */
    public boolean hasError() {
        return mErrorInfo.hasError();
    }
    @Override
    public int hashCode() {
        // The hash comes from the account name alone, so a null name throws NullPointerException.
        return mAccountName.hashCode();
    }

    /**
     * Debug text of the settings and error info. mIgnoreantispam and mProxyFlags are not included,
     * and null fields print as "null".
     */
    public String infoTodisplay() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SearchAccountItem Info>>");
        buffer.append("[AccountName]:" + mAccountName);
        buffer.append(",[Server]:" + mServer);
        buffer.append(",[Port]:" + mPort);
        buffer.append(",[Leave]:" + mLeave);
        buffer.append(",[Sync]:" + mSync);
        buffer.append(",[Ssl]:" + mSsl);
        buffer.append(",[Days]:" + mDays);
        if (mErrorInfo != null) {
            buffer.append(",");
            buffer.append(mErrorInfo.toString());
        }
        return buffer.toString();
    }

    /**
     * Sets the value of the property.
     */
    public void setAccoutName(String name) {
        mAccountName = name;
    }

    /**
     * Sets value of mDays
     * @param   days    days
     */
    public void setDays(int days) {
        mDays = days;
    }

    /**
     * Sets value of mDays
     * @param   days    days
     */
    public void setDays(String days) {
        try {
            // Unparseable or null text is logged and stored as -1. For example, "7" gives 7 and
            // "seven" gives -1.
            mDays = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            Log.e("SearchAccountItem", "setDays parse error,set days=" + days);
            mDays = -1;
        }
    }

    /**
     * Sets the value of the ErrorCode property.
     */
    public void setErrorCode(String code) {
        mErrorInfo.setErrorCode(code);
    }

    /**
     * Sets the value of the ErrorDescription property.
     */
    public void setErrorDescription(String description) {
        mErrorInfo.setErrorDescription(description);
    }

    /**
     * Sets the value of the ErrorType property.
     */
    public void setErrorType(String type) {
        mErrorInfo.setErrorType(type);
    }

    /**
     * Sets value of mIgnoreantispam
     * @param   ifignore ifignore
     */
    public void setIgnoreantispam(String ifignore) {
        // Only the exact lowercase string "true" sets this. "TRUE", null or any other value gives
        // false.
        if ("true".equals(ifignore)) {
            mIgnoreantispam = true;
        } else if ("false".equals(ifignore)) {
            mIgnoreantispam = false;
        } else {
            mIgnoreantispam = false;
        }
    }

    /**
     * Sets value of mIgnoreantispam
     * @param   whitespace    the ignoreantispam
     */
    public void setIgnoreantispam(boolean whitespace) {
        mIgnoreantispam = whitespace;
    }

    /**
     * Sets value of mLeave
     * @param   ifLeave ifLeave
     */
    public void setLeave(String ifLeave) {
        // Same rule as setIgnoreantispam(String): only "true" gives true.
        if ("true".equals(ifLeave)) {
            mLeave = true;
        } else if ("false".equals(ifLeave)) {
            mLeave = false;
        } else {
            mLeave = false;
        }
    }

    /**
     * Sets value of mLeave
     * @param   leave    the leave
     */
    public void setLeave(boolean leave) {
        mLeave = leave;
    }

    /**
     * Sets value of mPort
     * @param   port    the port
     */
    public void setPort(int port) {
        mPort = port;
    }

    /**
     * Sets value of mPort
     * @param   port    the port
     */
    public void setPort(String port) {
        try {
            // Parsed like setDays. For example, "993" gives 993, and non-numeric or null text logs
            // an error and stores -1, the same as "not set".
            mPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            Log.e("SearchAccountItem", "setPort parse error,set port=" + port);
            mPort = -1;
        }
    }

    /**
     * Sets the value of the property.
     */
    public void setServer(String server) {
        mServer = server;
    }

    /**
     * Sets value of mSsl
     * @param   ssl    the ssl
     */
    public void setSsl(String ssl) {
        // Only the exact string "true" enables SSL, and anything else turns it off.
        if ("true".equals(ssl)) {
            mSsl = true;
        } else if ("false".equals(ssl)) {
            mSsl = false;
        } else {
            mSsl = false;
        }

    }

    /**
     * Sets value of mSsl
     * @param   ssl    the ssl
     */
    public void setSsl(boolean ssl) {
        mSsl = ssl;
    }

    /**
     * Sets the value of the Status property.
     */
    public void setStatus(String status) {
        mErrorInfo.setStatus(status);
    }

    /**
     * Sets value of mSync
     * @param   sync    the sync
     */
    public void setSync(boolean sync) {
        mSync = sync;
    }

    /**
     * Sets value of mSync
     * @param   sync    sync
     */
    public void setSync(String sync) {
        // Only the exact string "true" enables sync, and null or any other value disables it.
        if ("true".equals(sync)) {
            mSync = true;
        } else if ("false".equals(sync)) {
            mSync = false;
        } else {
            mSync = false;
        }
    }

    /**
     * Returns a string representation of the object
     */
    public String toString() {
        // Returns just the account name, which may be null.
        return mAccountName;
    }
}
