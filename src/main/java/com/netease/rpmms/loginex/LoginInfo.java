/*
 * Carries one login attempt's data between screens: account identifiers, password, net mode and
 * per-account flags. The data is copied from and to the stored settings in AccountConfigEx and
 * passed through intents as a Parcelable under INTENT_FLAG. readFromConfigFile and
 * wriete2ConfigFile map stored booleans to the YES/NO int constants and back. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Several setters
 * ignore null or empty strings, so such a value can be replaced but not cleared.
 */
package com.netease.rpmms.loginex;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import junit.framework.Assert;

public class LoginInfo implements Parcelable {

    static final String TAG = "LoginInfo";
    //type
    public static final int TYPE_BOUND = 0;
    /**
     * Login type values, kept in mType and sent through the parcel; the bind screen uses
     * TYPE_BOUND.
     */
    public static final int TYPE_BIND = 1;
    public static final int TYPE_AUTO_REGISTER = 2;
    public static final int TYPE_CREATE  = 3;
    //net
    public static final int NET_ONLINE = 0;
    /**
     * NET_QUICK is chosen by the bind screen when the typed credentials equal the stored ones.
     */
    public static final int NET_OFFLINE = 1;
    public static final int NET_QUICK = 2;
    //autologin
    public static final int ACCOUNT_AUTO_LOGIN_YES = 1;
    public static final int ACCOUNT_AUTO_LOGIN_NO = 0;
    //remember password
    public static final int ACCOUNT_REMEMBER_PW_YES = 1;
    public static final int ACCOUNT_REMEMBER_PW_NO = 0;
    //autoregister
    public static final int ACCOUNT_AUTO_REGISTER_YES = 1;
    public static final int ACCOUNT_AUTO_REGISTER_NO = 0;
    //setup status
    public static final int ACCOUNT_SETUP_YES = 1;
    public static final int ACCOUNT_SETUP_NO = 0;
    //create status
    public static final int ACCOUNT_CREATE_YES = 1;
    public static final int ACCOUNT_CREATE_NO = 0;
    
    /**
     * Intent extra key under which a LoginInfo is passed to the next activity.
     */
    public static final String INTENT_FLAG = "loginInfo";
    
    /**
     * All other fields take the defaults declared at the end of the class.
     */
    public LoginInfo(int type) {
        mType = type;
    }
    /**
     * Reads the 14 values in the same order writeToParcel writes them; changing either method
     * alone corrupts every field that follows.
     */
    LoginInfo(Parcel source){
        mPhoneNumber = source.readString();
        mEmail = source.readString();
        mPassword = source.readString();
        mAuthcode = source.readString();
        mLoginAccount = source.readString();
        mNetType = source.readInt();
        mType = source.readInt();
        mNumberService = source.readString();
        mEMailService = source.readString();
        mAccountId = source.readLong();
        mAutoLogin = source.readInt();
        mRememberPW = source.readInt();
        mAutoRegister = source.readInt();
        mCreateFlag = source.readInt();
    }
    /**
     * Returns false when the stored email or number is missing; otherwise this object's email and
     * phone number must be non-null (the asserts throw if not), both must match the stored values
     * ignoring case, and the stored setup flag must be set.
     */
    public boolean accountIsSetup(Context ctx) {
        if(AccountConfigEx.getAccountEMail(ctx)==null||AccountConfigEx.getAccountNumber(ctx)==null)
            return false;
        Assert.assertNotNull(mEmail);
        Assert.assertNotNull(mPhoneNumber);
        return mEmail.equalsIgnoreCase(AccountConfigEx.getAccountEMail(ctx))
                && mPhoneNumber.equalsIgnoreCase(AccountConfigEx.getAccountNumber(ctx))
                && AccountConfigEx.getAccountSetupFlag(ctx);
    }
    String authCode() {
        return mAuthcode;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    String email() {
        return mEmail;
    }
    /** @return the account id, -1 if not set */
    public long getAccountId() {
        return mAccountId;
    }
    public int getAutoLogin(){
        return mAutoLogin;
    }
    public int getAutoRegister(){
        return mAutoRegister;
    }
    public int getCreateFlag(){
        return mCreateFlag;
    }
    public String getEMailService() {
        return mEMailService;
    }
    public String getLoginAccount() {
        return mLoginAccount;
    }
    public String getNumberService() {
        return mNumberService;
    }
    
    public int getRememberPW(){
        return mRememberPW;
    }
    /**
     * A login account counts as an email only when it is non-empty and contains "@"; a null or
     * empty account gives false.
     */
    boolean isEmaiInput(){
        if(TextUtils.isEmpty(mLoginAccount) || !mLoginAccount.contains("@")){
            return false;
        }else{
            return true;
        }
    }
    /**
     * All three fields must be non-null here and match the other's values ignoring case; a null
     * value on the other side also gives false, because equalsIgnoreCase(null) returns false.
     */
    boolean isSelf(LoginInfo other) {
        if(other == null)
            return false;
        boolean bEqual = true;
        if(mPhoneNumber==null || !mPhoneNumber.equalsIgnoreCase(other.phoneNumber()))
            bEqual=false;
        if(mEmail==null || !mEmail.equalsIgnoreCase(other.email()))
            bEqual=false;
        if(mPassword==null || !mPassword.equalsIgnoreCase(other.password()))
            bEqual=false;
        return bEqual;
    }
    int netType(){
        return mNetType;
    }
    String password() {
        return mPassword;
    }
    String phoneNumber() {
        return mPhoneNumber;
    }
    /**
     * Loads only the flags, net type, email, phone number, password and login account; the type,
     * auth code, services and account id keep their current values.
     */
    void readFromConfigFile(Context ctx) {
        if (AccountConfigEx.getAccountAutoLogin(ctx)){
            mAutoLogin = ACCOUNT_AUTO_LOGIN_YES;
        }else{
            mAutoLogin = ACCOUNT_AUTO_LOGIN_NO;
        }
        if (AccountConfigEx.getAccountRememberPW(ctx)){
            mRememberPW = ACCOUNT_REMEMBER_PW_YES;
        }else{
            mRememberPW = ACCOUNT_REMEMBER_PW_NO;
        }
        if(AccountConfigEx.getAutoRegisterFlag(ctx)){
            mAutoRegister = ACCOUNT_AUTO_REGISTER_YES;
        }else{
            mAutoRegister = ACCOUNT_AUTO_REGISTER_NO;
        }
        mNetType = AccountConfigEx.getNetType(ctx);
        mEmail = AccountConfigEx.getAccountEMail(ctx);
        mPhoneNumber = AccountConfigEx.getAccountNumber(ctx);
        mPassword = AccountConfigEx.getAccountPassword(ctx);
        mLoginAccount = AccountConfigEx.getLoginSection(ctx);
    }
    public void setAccountId(long accountid) {
        mAccountId = accountid;
    }
    /**
     * Null or empty input is ignored, so an existing auth code stays in place.
     */
    void setAuthCode(String authcode) {
        if (authcode != null && authcode.length() >0)
            mAuthcode = authcode;
    }

    public void setAutoLogin(int autoLogin) {
        this.mAutoLogin = autoLogin;
    }

    public void setAutoRegister(int autoRegister) {
        this.mAutoRegister = autoRegister;
    }
    public void setCreateFlag(int createFlag){
        this.mCreateFlag = createFlag;
    }
    
    public void setEMailService(String eMailService) {
        mEMailService = eMailService;
    }

    void setEmail(String email) {
        if (email != null && email.length() >0)
            mEmail = email;
    }
    public void setLoginAccount(String loginAccount) {
        this.mLoginAccount = loginAccount;
    }
    void setNetType(int netType){
        this.mNetType = netType;
    }
    public void setNumberService(String numberService) {
        mNumberService = numberService;
    }

    void setPassword(String password) {
        if (password != null && password.length() >0)
            mPassword = password;
    }

    void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() >0) {
            mPhoneNumber = phoneNumber;
        }
    }
    
    public void setRememberPW(int rememberPW){
        this.mRememberPW = rememberPW;
    }
    void setType(int type) {
        mType = type;
    }

    int type() {
        return mType;
    }

    /**
     * Each flag is written only when it holds exactly its YES or NO value, so any other int leaves
     * that stored setting unchanged.
     */
    void wriete2ConfigFile(Context ctx) {
        if(mAutoLogin == ACCOUNT_AUTO_LOGIN_YES){
            AccountConfigEx.SetAccountAutoLogin(ctx, true);
        }else if(mAutoLogin == ACCOUNT_AUTO_LOGIN_NO){
            AccountConfigEx.SetAccountAutoLogin(ctx, false);
        }
        if(mRememberPW == ACCOUNT_REMEMBER_PW_YES){
            AccountConfigEx.SetAccountRememberPW(ctx, true);
        }else if(mRememberPW == ACCOUNT_REMEMBER_PW_NO){
            AccountConfigEx.SetAccountRememberPW(ctx, false);
        }
        if(mAutoRegister == ACCOUNT_AUTO_REGISTER_YES){
            AccountConfigEx.SetAutoRegisterFlag(ctx, true);
        }else if(mAutoRegister == ACCOUNT_AUTO_REGISTER_NO){
            AccountConfigEx.SetAutoRegisterFlag(ctx, false);
        }
        // The default -1 and 0 are both skipped, so an unset id never overwrites a stored one.
        if (mAccountId > 0) {
            AccountConfigEx.SetAccountID(ctx, mAccountId);
        }
        AccountConfigEx.SetNetType(ctx, mNetType);
        AccountConfigEx.SetAccountEMail(ctx, mEmail);
        AccountConfigEx.SetAccountNumber(ctx, mPhoneNumber);
        AccountConfigEx.SetAccountPassword(ctx, mPassword);
        // Without a login account the phone number is stored as the login section.
        if(mLoginAccount == null){
            AccountConfigEx.SetLoginSection(ctx, mPhoneNumber);
        }else{
            AccountConfigEx.SetLoginSection(ctx, mLoginAccount);
        }
    }

    /**
     * The write order is the contract with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhoneNumber);
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mAuthcode);
        dest.writeString(mLoginAccount);
        dest.writeInt(mNetType);
        dest.writeInt(mType);
        dest.writeString(mNumberService);
        dest.writeString(mEMailService);
        dest.writeLong(mAccountId);
        dest.writeInt(mAutoLogin);
        dest.writeInt(mRememberPW);
        dest.writeInt(mAutoRegister);
        dest.writeInt(mCreateFlag);
    }
    
    public static final Parcelable.Creator<LoginInfo> CREATOR  = new Parcelable.Creator<LoginInfo>() {
        public LoginInfo createFromParcel(Parcel source) {
            return new LoginInfo(source);
        }
        
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
      };
    
    
    
    /**
     * Declaration defaults apply to objects built with LoginInfo(int); the Parcel constructor
     * overwrites every one of them.
     */
    int mNetType = NET_ONLINE;
    String mPhoneNumber;
    String mEmail;
    String mPassword;
    String mAuthcode;
    String mLoginAccount;
    String mNumberService;
    String mEMailService;
    /**
     * -1 marks an id that has not been set.
     */
    long   mAccountId = -1;
    int    mType;
    int    mAutoLogin = ACCOUNT_AUTO_LOGIN_YES;
    int    mRememberPW = ACCOUNT_REMEMBER_PW_YES;
    int    mAutoRegister = ACCOUNT_AUTO_REGISTER_NO;
    int    mCreateFlag = ACCOUNT_CREATE_YES;
}
