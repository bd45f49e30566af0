/*
 * Shared string keys for passing login data and actions between screens, plus length bounds for
 * password and email input. The four bound fields are static but not final, so any code can change
 * them at run time.
 */
package com.netease.rpmms.login;

public class AccountActivityConstant
{
  public final static String EXTRA_ACCOUNT = "login_account";
  public final static String EXTRA_NUMBER = "login_number";
  public final static String EXTRA_PASSWORD = "login_password";
  public final static String ActionFirstLoginName = "firstloginname";
  public final static String AcitonAccountRebind = "rebind";
  public final static String AcitonAccountLogout = "logout";

  public final static int DEFAULT_ACCOUNT_CHECK_INTERVAL = -1;

  public static int M_ACCOUNT_PASSWORD_LENGTH_MAX = 16;
  public static int M_ACCOUNT_PASSWORD_LENGTH_MIN = 6;
  public static int M_ACCOUNT_EMAIL_LENGTH_MIN = 6;
  public static int M_ACCOUNT_EMAIL_LENGTH_MAX = 18;
}
