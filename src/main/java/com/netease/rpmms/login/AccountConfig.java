/*
 * Persists the current login account's settings. Each value is kept in its own SharedPreferences
 * file named after its key and written with a blocking commit, while the auto-login flag is
 * delegated to SettingActivity. Setters, getters and delete methods come in matching sets per key,
 * so a value is read back only by the getter that uses the same file and key. checkAccountValid
 * ties them together: it first compares the stored IMSI with the device's, wiping stored details
 * when they differ. It then sorts the remaining number, email, password, auto-login flag and type
 * into a TAccountValidType that callers use to pick a login path.
 */
package com.netease.rpmms.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.rpmms.tools.SettingActivity;

@Deprecated
public class AccountConfig
{
  /**
   * Each key also serves as the name of the SharedPreferences file its value is stored in.
   */
  public final static String ACCOUNT_ID = "account_id";
  public final static String ACCOUNT_NUMBER = "account_number";
  public final static String ACCOUNT_EMAIL = "account_email";
  public final static String ACCOUNT_EMAIL_SERVICE = "account_email_service";
  public final static String ACCOUNT_AUTO_LOGIN = "account_autologin";
  public final static String ACCOUNT_REMEMBERPW = "account_rememberpw";
  /**
   * Key for the account type, stored as a boolean: true means EACCOUNTRETAIN, and false or absent
   * means EACCOUNTBIND.
   */
  public final static String ACCOUNT_TYPE = "account_isreatin";
  public final static String ACCOUNT_PASSWORD = "account_password";
  public final static String ACCOUNT_LOGIN_TYPE = "account_login_type";
  public final static String ACCOUNT_LOGIN_STATUS = "account_login_status";
  public final static String ACCOUNT_PHONE_IMSI = "account_imsi";
  public final static String ACCOUNT_SETUP = "account_setup";
  private static final String TAG = "AccountConfig";


  public enum TAccountType
  {
    EACCOUNTBIND, EACCOUNTRETAIN
  }
  
  
  /**
   * Outcomes of checkAccountValid, ranging from nothing usable stored (new user) to a fully stored
   * account with a password and auto-login.
   */
  enum TAccountValidType
  {
    EAccountValidNewUser, 
    EAccountValidJustNumber,
    EAccountValidBindedWithoutPassword, 
    EAccountValidBindedNotAutoLogin, 
    EAccountValidRetainWithoutPassword,
    EAccountValidRetainNotAutoLogin, 
    EAccountValidRetainAutoLogin, 
    EAccountValidBindedAutoLogin,
  };

  /**
   * Clears auto-login, email, password, account ID and the setup flag. It keeps the number, IMSI,
   * type, login status, remember-password and email-service entries, which is why
   * checkAccountValid deletes the number separately.
   */
  public static void DeleteExistAccountConfig(Context context){
    deleteAccountAutoLogin(context);
    deleteAccountEMail(context);
    deleteAccountPassword(context);
    deleteAccountID(context);
    deleteAccountSetupFlag(context);
  }

  public static synchronized void SetAccountAutoLogin(Context context,
      boolean autoLogin)
  {
    // Auto-login lives in SettingActivity's storage rather than in a file of its own here, so the
    // getter and delete method for it go through SettingActivity too.
    SettingActivity.SetAutoLogin(context, autoLogin);
  }

  public static synchronized void SetAccountEMail(Context context,
      String email)
  {
    // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously on the calling thread, and its
    // success result is ignored.
    context.getSharedPreferences(ACCOUNT_EMAIL, 0).edit()
        .putString(ACCOUNT_EMAIL, email).commit();
  }

  public static void SetAccountEMailService(Context context,
      String emailService)
  {
    context.getSharedPreferences(ACCOUNT_EMAIL_SERVICE, 0).edit()
        .putString(ACCOUNT_EMAIL_SERVICE, emailService).commit();
  }

  public static synchronized void SetAccountID(Context context,
      long accountId)
  {
    context.getSharedPreferences(ACCOUNT_ID, 0).edit()
        .putLong(ACCOUNT_ID, accountId).commit();
  }

  public static synchronized void SetAccountLoginStatus(Context context,
      boolean loginStatus)
  {
    context.getSharedPreferences(ACCOUNT_LOGIN_STATUS, 0).edit()
        .putBoolean(ACCOUNT_LOGIN_STATUS, loginStatus).commit();
  }

  public static void SetAccountNumber(Context context,
      String number)
  {
    context.getSharedPreferences(ACCOUNT_NUMBER, 0).edit()
        .putString(ACCOUNT_NUMBER, number).commit();
  }

  public static synchronized void SetAccountPassword(Context context,
      String password)
  {
    context.getSharedPreferences(ACCOUNT_PASSWORD, 0).edit()
        .putString(ACCOUNT_PASSWORD, password).commit();
  }

  public static synchronized void SetAccountPhoneIMSI(Context context,
      String imsi)
  {
    context.getSharedPreferences(ACCOUNT_PHONE_IMSI, 0).edit()
        .putString(ACCOUNT_PHONE_IMSI, imsi).commit();
  }

  public static synchronized void SetAccountRememberPW(Context context,
      boolean rememberPW)
  {
    context.getSharedPreferences(ACCOUNT_REMEMBERPW, 0).edit()
        .putBoolean(ACCOUNT_REMEMBERPW, rememberPW).commit();
  }

  public static synchronized void SetAccountSetupFlag(Context context,
      boolean setup)
  {
    context.getSharedPreferences(ACCOUNT_SETUP, 0).edit()
        .putBoolean(ACCOUNT_SETUP, setup).commit();
  }

  public static synchronized void SetAccountType(Context context,
      AccountConfig.TAccountType type)
  {
    SharedPreferences prefs = context
        .getSharedPreferences(ACCOUNT_TYPE, 0);
    // stored flag is true for retained accounts, false for bound ones
    boolean retain = AccountConfig.TAccountType.EACCOUNTBIND != type;
    prefs.edit().putBoolean(ACCOUNT_TYPE, retain).commit();
  }

  /**
   * Overload that writes the raw flag directly: true for retained and false for bound, matching
   * how getAccountType reads it back.
   */
  public static synchronized void SetAccountType(Context context,
      boolean retain)
  {
    context.getSharedPreferences(ACCOUNT_TYPE, 0).edit()
        .putBoolean(ACCOUNT_TYPE, retain).commit();
  }

  /**
   * The IMSI check runs before anything else is read, so after a SIM change callers always get
   * EAccountValidNewUser with the old details already gone.
   */
  public static TAccountValidType checkAccountValid(Context context)
  {
    String storedImsi = getAccountPhoneIMSI(context);
    String deviceImsi = AndroidUtil.getPhoneIMSI(context);
    // A null device IMSI skips this check entirely. A missing, empty or different stored IMSI
    // counts as a new SIM, so on the first run, when nothing is stored yet, this branch records
    // the IMSI.
    if (deviceImsi != null && (storedImsi == null || storedImsi.length() <= 0 || !storedImsi.equals(deviceImsi)))
    {
      deleteAccountNumber(context);
      DeleteExistAccountConfig(context);
      // Storing the current IMSI lets the next call pass this check and go on to classification.
      SetAccountPhoneIMSI(context, deviceImsi);
      return TAccountValidType.EAccountValidNewUser;
    }
    String accountNumber = getAccountNumber(context);
    String accountEmailString = getAccountEMail(context);
    String accountPasswordString = getAccountPassword(context);
    boolean accountAutoLogin = getAccountAutoLogin(context);
    AccountConfig.TAccountType accountType = getAccountType(context);
    // With no number stored, nothing is usable. A number without an email stops at
    // EAccountValidJustNumber before the password or type is examined.
    if (accountNumber == null || accountNumber.length() <= 0)
    {
      return TAccountValidType.EAccountValidNewUser;
    }
    else if (accountEmailString == null || accountEmailString.length() <= 0){
      return TAccountValidType.EAccountValidJustNumber;
    }
    
    // Example: number and email are stored, auto-login is on, the type flag is absent so
    // getAccountType gives EACCOUNTBIND, and the password is empty, which yields
    // EAccountValidBindedWithoutPassword. The same data with a password yields
    // EAccountValidBindedAutoLogin.
    if (accountAutoLogin){
      if (AccountConfig.TAccountType.EACCOUNTBIND == accountType)
        if (accountPasswordString == null
            || accountPasswordString.length() <= 0){
          return TAccountValidType.EAccountValidBindedWithoutPassword;
        }
        else {
          return TAccountValidType.EAccountValidBindedAutoLogin;
        }
      else if (AccountConfig.TAccountType.EACCOUNTRETAIN == accountType){
        if (accountPasswordString == null
            || accountPasswordString.length() <= 0){
          return TAccountValidType.EAccountValidRetainWithoutPassword;
        }
        else{
          return TAccountValidType.EAccountValidRetainAutoLogin;
        }                
      }        
    }
    else{
      // Without auto-login, a missing password gives the same WithoutPassword values as the
      // auto-login branch, so those two results do not reveal the auto-login setting.
      if (AccountConfig.TAccountType.EACCOUNTBIND == accountType){
        if (accountPasswordString == null
            || accountPasswordString.length() <= 0){
          return TAccountValidType.EAccountValidBindedWithoutPassword;
        }
          else
            return TAccountValidType.EAccountValidBindedNotAutoLogin;
      }
      else if (AccountConfig.TAccountType.EACCOUNTRETAIN == accountType) {
        if (accountPasswordString == null
          || accountPasswordString.length() <= 0){
          return TAccountValidType.EAccountValidRetainWithoutPassword;
        }
        else{
          return TAccountValidType.EAccountValidRetainNotAutoLogin;
        }
      }
    }
    return TAccountValidType.EAccountValidNewUser;
  }

  public static synchronized void deleteAccountAutoLogin(
      Context context)
  {
    SettingActivity.deleteAutoLogin(context);
  }

  public static synchronized void deleteAccountEMail(Context context)
  {
    context.getSharedPreferences(ACCOUNT_EMAIL, 0).edit()
        .remove(ACCOUNT_EMAIL).commit();
  }

  public static void deleteAccountEMailService(Context context)
  {
    context.getSharedPreferences(ACCOUNT_EMAIL_SERVICE, 0).edit()
        .remove(ACCOUNT_EMAIL_SERVICE).commit();
  }

  public static synchronized void deleteAccountID(Context context)
  {
    context.getSharedPreferences(ACCOUNT_ID, 0).edit()
        .remove(ACCOUNT_ID).commit();
  }

  public static synchronized void deleteAccountLoginStatus(Context context)
  {
    context.getSharedPreferences(ACCOUNT_LOGIN_STATUS, 0).edit()
        .remove(ACCOUNT_LOGIN_STATUS).commit();
  }

  public static void deleteAccountNumber(Context context)
  {
    context.getSharedPreferences(ACCOUNT_NUMBER, 0).edit()
        .remove(ACCOUNT_NUMBER).commit();
  }

  public static synchronized void deleteAccountPassword(Context context)
  {
    context.getSharedPreferences(ACCOUNT_PASSWORD, 0).edit()
        .remove(ACCOUNT_PASSWORD).commit();
  }

  public static synchronized void deleteAccountPhoneIMSI(Context context)
  {
    context.getSharedPreferences(ACCOUNT_PHONE_IMSI, 0).edit()
        .remove(ACCOUNT_PHONE_IMSI).commit();
  }

  public static synchronized void deleteAccountRememberPW(
      Context context)
  {
    context.getSharedPreferences(ACCOUNT_REMEMBERPW, 0).edit()
        .remove(ACCOUNT_REMEMBERPW).commit();
  }

  public static synchronized void deleteAccountSetupFlag(Context context)
  {
    context.getSharedPreferences(ACCOUNT_SETUP, 0).edit()
        .remove(ACCOUNT_SETUP).commit();
  }

  public static synchronized void deleteAccountType(Context context)
  {
    context.getSharedPreferences(ACCOUNT_TYPE, 0).edit()
        .remove(ACCOUNT_TYPE).commit();
  }

  public static synchronized boolean getAccountAutoLogin(Context context){
    return SettingActivity.getAutoLogin(context);
  }

  public static synchronized String getAccountEMail(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_EMAIL, 0).getString(
        ACCOUNT_EMAIL, null);
  }

  public static String getAccountEMailService(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_EMAIL_SERVICE, 0)
        .getString(ACCOUNT_EMAIL_SERVICE, null);
  }

  /**
   * Returns -1 when no ID has been stored, or after deleteAccountID has removed it.
   */
  public static synchronized long getAccountID(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_ID, 0).getLong(ACCOUNT_ID, -1);
  }

  public static synchronized boolean getAccountLoginStatus(
      Context context)
  {
    return context.getSharedPreferences(ACCOUNT_LOGIN_STATUS, 0)
        .getBoolean(ACCOUNT_LOGIN_STATUS, false);
  }

  public static String getAccountNumber(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_NUMBER, 0).getString(
        ACCOUNT_NUMBER, null);
  }

  public static synchronized String getAccountPassword(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_PASSWORD, 0).getString(
        ACCOUNT_PASSWORD, null);
  }

  public static synchronized String getAccountPhoneIMSI(Context context)
  {
    return context.getSharedPreferences(ACCOUNT_PHONE_IMSI, 0)
        .getString(ACCOUNT_PHONE_IMSI, null);
  }

  public static synchronized boolean getAccountRememberPW(
      Context context)
  {
    // Defaults to true, so remembering the password stays on until it is explicitly set to false.
    return context.getSharedPreferences(ACCOUNT_REMEMBERPW, 0)
        .getBoolean(ACCOUNT_REMEMBERPW, true);
  }

  public static synchronized boolean getAccountSetupFlag(Context context)
  {
    // Defaults to false until SetAccountSetupFlag(true) is called; DeleteExistAccountConfig
    // returns it to that default.
    return context.getSharedPreferences(ACCOUNT_SETUP, 0).getBoolean(
        ACCOUNT_SETUP, false);
  }

  public static synchronized AccountConfig.TAccountType getAccountType(
      Context context)
  {
    // An absent flag reads as false, so any account without a stored type is treated as bound.
    if (!context.getSharedPreferences(ACCOUNT_TYPE, 0).getBoolean(
        ACCOUNT_TYPE, false))
      return AccountConfig.TAccountType.EACCOUNTBIND;
    return AccountConfig.TAccountType.EACCOUNTRETAIN;
  }

}
