/*
 * Stores and reads the app's login, account and startup state as key/value pairs in one private
 * SharedPreferences file named by CONFIG_FILE, and also returns fixed notification ids. Most
 * accessors come in delete/get/Set triples built on the same pattern: open the file, then read
 * with a default or edit and commit. A few composite methods combine several stored values, or
 * look outside the file, to answer a higher-level question. Examples are checkAccountValid,
 * getAccountSetupFlag, getFirstRunFlag and getLoginSection. Auto-login state goes through
 * SettingActivity instead of this file.
 */
package com.netease.rpmms.loginex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.tools.SettingActivity;

public class AccountConfigEx {

	/**
	 * Each getter below returns its offset constant directly, without adding NOTIFICATIONID_BASE,
	 * so the IM id is 10 and the email id is 12.
	 */
	public static final int NOTIFICATIONID_BASE = 10;
	public static final int NOTIFICATIONID_IM_OFFSET = 10;
	public static final int NOTIFICATIONID_EMAIL_OFFSET = 12;
	public static final int NOTIFICATIONID_CONNECTION_STATUS_OFFSET = 13;
	public static final int NOTIFICATIONID_FLOW_STATUS_OFFSET = 14;
	public static final int NOTIFICATIONID_SOFT_UPGRADE_OFFSET = 15;
	public static final int NOTIFICATIONID_LOW_MEMORY_OFFSET = 16;
	public static final int NOTIFICATIONID_END = 16;

	/**
	 * The Context argument is ignored; the id is the same on every call.
	 */
	public static int getEmailNotificationId(Context context)
	{
		return NOTIFICATIONID_EMAIL_OFFSET;
	}

	public static int getIMNotificationId(Context context)
	{
		return NOTIFICATIONID_IM_OFFSET;
	}
	
	public static int getRpmmsConnectionSatusNotificationId(Context context)
	{
		return NOTIFICATIONID_CONNECTION_STATUS_OFFSET;
	}
	public static int getFlowNotificationId(Context context)
	{
		return NOTIFICATIONID_FLOW_STATUS_OFFSET;
	}
	public static int getSoftUpgradeNotificationId(Context context)
	{
		return NOTIFICATIONID_SOFT_UPGRADE_OFFSET;
	}
	public static int getLowMemoryNotificationId(Context context)
	{
		return NOTIFICATIONID_LOW_MEMORY_OFFSET;
	}
	
// 系统运行记录相关参数接口	
	
	private final static String TAG = "AccountConfig";
    /**
     * Preference keys in CONFIG_FILE; changing a string makes values already saved under the old
     * key unreadable.
     */
    public final static String ACCOUNT_ID = "account_id";
    public final static String ACCOUNT_NUMBER = "account_number";
    public final static String ACCOUNT_SETUP = "account_setup";
    public final static String ACCOUNT_AUTO_LOGIN = "account_autologin";
    public final static String ACCOUNT_REMEMBERPW = "account_rememberpw";
    public final static String ACCOUNT_LOGIN_SECTION = "account_login_section";
    public final static String ACCOUNT_EMAIL = "account_email";
    public final static String ACCOUNT_PASSWORD = "account_password";
    public final static String ACCOUNT_EMAIL_SERVICE = "account_email_service";
    public final static String ACCOUNT_NUMBER_SERVICE = "account_number_service";
    public final static String ACCOUNT_LOGIN_STATUS = "account_login_status";
    public final static String ACCOUNT_NET_TYPE = "account_net_type";
    public final static String ACCOUNT_FIRST_RUN = "account_firs_run";
    public final static String ACCOUNT_ENTERPRISE = "account_enterprise";
    public final static String ACCOUNT_CREATE_FLAG = "account_create_flag";
    public final static String ACCOUNT_ATUO_REGISTER = "account_auto_register";
    public final static String ACCOUNT_PHONE_IMSI = "account_imsi";
    public final static String ACCOUNT_ENCRYPT_FLAG = "account_encrypt_flag";
    public final static String ACCOUNT_FIREST_FLAG = "account_first_flag";
    public final static String SYSTEM_RESTART = "system_restart_flag";
    public final static String SYSTEM_RESTART_NUM = "system_restart_num";
    public final static String SYSTEM_RESTART_TIME = "system_restart_time";
    public final static String ACCOUNT_ACCEPT_PROTOCOL = "account_accept_protocol";
    
    /**
     * Not final, so it can be reassigned at runtime; checkStartNum compares the stored start count
     * against it.
     */
    static int NUM_RESTART = 10; //最大重启的次数
    static long TIME_RESTART = 600000; //最大时间限制
    
    /**
     * Name of the private preferences file every accessor here opens with MODE_PRIVATE.
     */
    public final static String CONFIG_FILE = "config";
    
    /**
     * Result of checkAccountValid, ordered from least to most complete stored account.
     */
    public enum TAccountValidType {
    	EAccountValidNewUser, 
    	EAccountValidJustNumber, 
    	EAccountValidBindedAutoLogin
    }
    
    /**
     * Checks run in a fixed order and the first failure decides the result. For example, number
     * "1" plus an email, with auto-login off, gives EAccountValidJustNumber even if a password is
     * stored.
     */
    public static TAccountValidType checkAccountValid(Context context)
    {
    	String accountMobile = getAccountNumber(context);
    	String accountEmail = getAccountEMail(context);
    	String accountPassword = getAccountPassword(context);
    	boolean autoLogin = getAccountAutoLogin(context);
    	// A missing number or a missing email counts as a new user, whatever the password or
    	// auto-login state.
    	if(accountMobile == null || accountMobile.length() <= 0)
    	{
    		return TAccountValidType.EAccountValidNewUser;
    	}
    	if(accountEmail == null || accountEmail.length() <= 0)
    	{
    		return TAccountValidType.EAccountValidNewUser;
    	}
    	// With a number and email present, auto-login must be on and a password non-empty to reach
    	// the fully bound state.
    	if(autoLogin == false)
    	{
    		return TAccountValidType.EAccountValidJustNumber;
    	}
    	if(accountPassword == null || accountPassword.length() <= 0)
    	{
    		return TAccountValidType.EAccountValidJustNumber;
    	}
    	return TAccountValidType.EAccountValidBindedAutoLogin;
    }
	
    /**
     * Counts starts up to NUM_RESTART. With a stored 9 the count becomes 10 and the call returns
     * true; the next call sees 10, writes nothing and returns false. Only deleteSystemStartNum or
     * setSystemStartNum resets it.
     */
    public    static boolean  checkStartNum(Context context)
    {
    	boolean rst = true;
    	int startNum = getSystemStartNum(context);
    	//启动次数不超过限制
    	if(startNum < NUM_RESTART)
    	{
    		// The incremented count is persisted with commit before returning, so it survives the
    		// process ending.
    		startNum = startNum +1;
    		setSystemStartNum(context, startNum);
    		rst = true;
    	}
    	//启动次数超过限制
    	else
    		rst = false;
    	return rst;
    }
    /**
     * Defaults to false when the key has never been written or was removed by
     * deleteSystemClosedflag.
     */
    public     static   synchronized   boolean    getSystemClosedflag(Context context)
	{
		return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getBoolean(SYSTEM_RESTART, false);
	}
     public  static  synchronized   void  setSystemClosedflag(Context context, boolean flag)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(SYSTEM_RESTART, flag).commit();
	}
    //启动次数
    public  static   synchronized   int getSystemStartNum(Context context)
   	{
   		int rst = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   				.getInt( SYSTEM_RESTART_NUM, 0);	
   		return rst;
   	}
    public  static    synchronized   void   setSystemStartNum(Context context, int num)
   	{
   		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   		.edit().putInt(SYSTEM_RESTART_NUM, num).commit();
   	}
    //启动时间
    public  static   synchronized  long  getSystemStartTime(Context context)
   	{
   		long rst =context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   				.getLong( SYSTEM_RESTART_TIME, 0);	
   		return rst;
   	}
      public  static  synchronized   void   setSystemStartTime(Context context, long time)
   	{
   		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   		.edit().putLong(SYSTEM_RESTART_TIME, time).commit();
   	}
	 
    public   static    synchronized    void    deleteSystemClosedflag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(SYSTEM_RESTART).commit();
	}

    //启动次数
       public  static    synchronized   void   deleteSystemStartNum(Context context)
   	{
   		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   		.edit().remove(SYSTEM_RESTART_NUM).commit();
   	}
    //启动时间
    public  static    synchronized    void   deleteSystemStartTime(Context context)
   	{
   		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
   		.edit().remove(SYSTEM_RESTART_TIME).commit();
   	}
   
    
   
	/**
	 * Removes the stored number, email, password, account id, setup flag, service strings,
	 * remember-password choice and auto-login, then the default send-mail account in
	 * SettingActivity. The first-run, encrypt, enterprise, login-status, login-section and restart
	 * keys are kept.
	 */
	public  static  void DeleteExistAccountConfig(Context context)
	{
		deleteAccountNumber(context);
		deleteAccountAutoLogin(context);
		deleteAccountEMail(context);
		deleteAccountPassword(context);
		deleteAccountID(context);
		deleteAccountSetupFlag(context);
		deleteAccountEMailService(context);
		deleteAccountNumberService(context);
		deleteAccountRememberPW(context);
		deleteAccountAutoLogin(context);
		
		//删除默认邮件账户
		SettingActivity.delteteDefaultSendMailAccount(context);	
	}
	
    public  synchronized   static  void   deleteFirstRunFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_FIRST_RUN).commit();
	}
    /**
     * The stored flag defaults to true, so a fresh install counts as a first run.
     */
    public  synchronized  static  boolean getFirstRunFlag(Context context)
	{
    	boolean result = true;
    	
		result = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_FIRST_RUN, true);	
		//快捷方式已存在则不视为首次运行
		if(result)
		{
			// A stored true is overridden to false when the application reports that its shortcut
			// already exists.
			result = !RpmmsApp.getApplication(context).checkShortcutExists();
		}
		
		return result;
	}
    /**
     * Stores the given boolean under the first-run key; the parameter name does not change what is
     * written.
     */
    public  static  synchronized    void  SetFirstRunFlag(Context context, boolean autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_FIRST_RUN, autoLogin).commit();
	}
    
    
    public   static  synchronized    void    deleteEncryptFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_ENCRYPT_FLAG).commit();
	}
    /**
     * Tells getAccountPassword whether the stored password is Base64 text; defaults to false.
     */
    public  static  synchronized     boolean getEncryptFlag(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.getBoolean(ACCOUNT_ENCRYPT_FLAG, false);	
		
	}
    public  static  synchronized    void  SetEncryptFlag(Context context, boolean autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_ENCRYPT_FLAG, autoLogin).commit();
	}
    

    public  static  synchronized    void    deleteFirstLoginFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_FIREST_FLAG).commit();
	}
    /**
     * Defaults to true until SetFirstLoginFlag writes a value.
     */
    public   synchronized  static   boolean getFirstLoginFlag(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_FIREST_FLAG, true);	
	}
    
    public  static  synchronized     void  SetFirstLoginFlag(Context context, boolean autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_FIREST_FLAG, autoLogin).commit();
	}
    
    /**
     * These three delegate to SettingActivity, so auto-login is not kept in CONFIG_FILE and the
     * class lock is not taken.
     */
    public  static  void    deleteAccountAutoLogin(Context context)
	{
		SettingActivity.deleteAutoLogin(context);
	}
    public   static  boolean getAccountAutoLogin(Context context)
	{
		return  SettingActivity.getAutoLogin(context);
	}
    public   static     void  SetAccountAutoLogin(Context context, boolean autoLogin)
	{
		SettingActivity.SetAutoLogin(context, autoLogin);
	}

     /**
      * Returns null when no value has been stored.
      */
     public   static synchronized     String  getAccountPhoneIMSI(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_PHONE_IMSI, null);	
	}
     public    static  synchronized    void   SetAccountPhoneIMSI(Context context, String autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_PHONE_IMSI, autoLogin).commit();
	}

    //是否已经自动注册过
    public   static  synchronized    void  deleteAutoRegisterFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_ATUO_REGISTER).commit();
	}
    public   static  synchronized    boolean getAutoRegisterFlag(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_ATUO_REGISTER, false);	
	}
   public   static  synchronized   void  SetAutoRegisterFlag(Context context, boolean autoRegisterFlag)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_ATUO_REGISTER, autoRegisterFlag).commit();
	}
	
   //是否已经创建过eamil账户
  public   static  synchronized    void   deleteEMailCreateFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_CREATE_FLAG).commit();
	}
  public   static synchronized   boolean getEMailCreateFlag(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_CREATE_FLAG, false);	
	}
    
  public   static  synchronized    void   SetEMailCreateFlag(Context context, boolean autoEMailCreateFlag)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_CREATE_FLAG, autoEMailCreateFlag).commit();
	}

  public   static     synchronized   void     deleteEnterpriseFlag(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_ENTERPRISE).commit();
	}
	public   static    synchronized     boolean  getEnterpriseFlag(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_ENTERPRISE, false);		
	}
    
	public   static  synchronized    void     SetEnterpriseFlag(Context context, boolean enterprise)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_ENTERPRISE, enterprise).commit();
	}
	public   static   synchronized    void    deleteAccountEMail(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_EMAIL).commit();
	}

	/**
	 * Returns null when no email has been stored, which checkAccountValid treats as a new user.
	 */
	public   static   synchronized    String getAccountEMail(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_EMAIL, null);		
	}
	public   static    synchronized    void   SetAccountEMail(Context context, String autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_EMAIL, autoLogin).commit();
	}
	public   static   synchronized    void    deleteAccountPassword(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_PASSWORD).commit();
	}
	/**
	 * The encrypt flag chooses the read path: when it is true the stored text is Base64-decoded,
	 * otherwise it is returned as stored.
	 */
	public   static   synchronized    String  getAccountPassword(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
		if(getEncryptFlag(context))
		{
			String password = prefs.getString(ACCOUNT_PASSWORD, null);
			// A missing password reaches base64Decode as null; what that returns is decided by
			// AndroidUtil.
			return   AndroidUtil.base64Decode(password);
		}
		else
			return prefs.getString(ACCOUNT_PASSWORD, null);
	}
	/**
	 * Always stores the Base64 form and then sets the encrypt flag, so a later getAccountPassword
	 * decodes it.
	 */
	public   static   synchronized   void   SetAccountPassword(Context context, String password)
	{
		password = AndroidUtil.base64Encode(password);
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_PASSWORD, password).commit();
		// Written after the password commit, so the flag never claims encoding for a value that
		// has not yet been written through this method.
		SetEncryptFlag(context, true);
	}
	public   static   synchronized   void    deleteAccountLoginStatus(Context context)
	{    
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_LOGIN_STATUS).commit();
	}
	public    synchronized    static  boolean getAccountLoginStatus(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.getBoolean(ACCOUNT_LOGIN_STATUS, false);					
	}
	public   static  synchronized    void   SetAccountLoginStatus(Context context, boolean autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_LOGIN_STATUS, autoLogin).commit();
	}
	public   static      void    deleteAccountEMailService(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_EMAIL_SERVICE).commit();
	}
	public   static  String   getAccountEMailService(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_EMAIL_SERVICE, null);	
	}
	public    static void    SetAccountEMailService(Context context, String autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_EMAIL_SERVICE, autoLogin).commit();
	}
	public   static  void   deleteAccountNumberService(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_NUMBER_SERVICE).commit();
	}
   public   static  String getAccountNumberService(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_NUMBER_SERVICE, null);	
	}
   public   static  void  SetAccountNumberService(Context context, String autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_NUMBER_SERVICE, autoLogin).commit();
	}
	//登录段，未设置时使用号码账户
    public   static  void    deleteLoginSection(Context context)
	{
    	context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)     
		.edit().remove(ACCOUNT_LOGIN_SECTION).commit();
	}
   /**
    * Falls back to the account number when no login section is stored or it is an empty string, so
    * this can return null only when both are absent.
    */
   public   static  String  getLoginSection(Context context)
	{
		String value = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_LOGIN_SECTION, null);
		if(TextUtils.isEmpty(value))
			value = 	getAccountNumber(context);
		return value;
	}
   public   static void SetLoginSection(Context context, String autoLogin)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_LOGIN_SECTION, autoLogin).commit();
	}
	 //是否记住密码
   public   static  synchronized    void   deleteAccountRememberPW(Context context)
	{	
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_REMEMBERPW).commit();
	}
   public   static   synchronized   boolean getAccountRememberPW(Context context)
	{		
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_REMEMBERPW, true);	
	}
   public   static   synchronized    void   SetAccountRememberPW(Context context, boolean autoLogin)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_REMEMBERPW, autoLogin).commit();	
	}
   //邮件服务是否已经设置
   public   static   synchronized    void     deleteAccountSetupFlag(Context context)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_SETUP).commit();
	}

   /**
    * Returns true only when the stored setup flag is true, the stored account id is above 0, that
    * email account can be restored, its store URI is non-null, and both host auth keys are
    * positive.
    */
   public   static    synchronized   boolean getAccountSetupFlag(Context context)
	{
		boolean result = false;
		result = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getBoolean(ACCOUNT_SETUP, false);	
		// getAccountID defaults to -1, so an unset id fails this check without a database lookup.
		if(result == true && getAccountID(context) > 0)
		{
			// Loads the account row by the stored id; a null result means the row no longer exists
			// and the flag is treated as false.
			EmailContent.Account  account = EmailContent
		    .Account.restoreAccountWithId(context, AccountConfigEx.getAccountID(context));
			if(account != null)
			{
				String r = account.getStoreUri(context);
				if(r == null)
				{
					return false;
				}
				
				// Both the receive and send host auth keys must point at saved rows (ids above 0);
				// one missing side makes setup incomplete.
				if(account.mHostAuthKeyRecv > 0 && account.mHostAuthKeySend > 0)
				{
					result = true;
				}
				else
					result = false;
			}
			else
				result = false;
			
		}
		else
			result = false;

		return  result;
	}
	        
   public   static   synchronized    void   SetAccountSetupFlag(Context context, boolean autoLogin)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putBoolean(ACCOUNT_SETUP, autoLogin).commit(); 
	}

	//删除网络类型
   public   static    synchronized    void    deleteNetType(Context context)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_NET_TYPE).commit(); 
	}
   public   static    synchronized   void   SetNetType(Context context, int netType)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putInt(ACCOUNT_NET_TYPE, netType).commit(); 
	}
   /**
    * Defaults to 0 when no network type has been stored.
    */
   public   static   synchronized   int  getNetType(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getInt(ACCOUNT_NET_TYPE, 0);	
	}
  //邮箱账户ID
   public   static    synchronized   void   deleteAccountID(Context context)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_ID).commit(); 
	}

   /**
    * Returns -1 when unset; getAccountSetupFlag relies on ids above 0 being real.
    */
   public   static   synchronized  long  getAccountID(Context context)
	{
		return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				       .getLong(ACCOUNT_ID, -1);	
	}
   public   static   synchronized   void SetAccountID(Context context, long id)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putLong(ACCOUNT_ID, id).commit();
	}

	//号码账户
   public   static    void    deleteAccountNumber(Context context)
	{
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().remove(ACCOUNT_NUMBER).commit();
	}

   public   static   String  getAccountNumber(Context context)
   {
	   return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
				.getString(ACCOUNT_NUMBER, null);	
	}
   
   /**
    * Parses the stored number string as a long. For example "12345" gives 12345, while null, "" or
    * "abc" gives -1.
    */
   public static long getAccountNumberLongValue(Context context)
   {
       String strAccount=context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
               .getString(ACCOUNT_NUMBER, null);
       long longAccount=-1;
       // Null and empty strings skip parsing and keep the -1 default.
       if(strAccount!=null&&strAccount.length()>0)
       {
           try{
         // A non-numeric or overflowing value throws NumberFormatException, which is logged and
         // swallowed so the caller still gets -1.
         longAccount= Long.parseLong(strAccount);
           }catch(NumberFormatException nfe)
           {
               nfe.printStackTrace();
               RpmmsLog.e(TAG, "getAccountNumberLongValue parse mobileNumber error,mobileNumber="+strAccount, 4369);
               //needn't throw here, return "-1"
           }
       }
       return longAccount;
   }
   
    /**
     * Has the same value as the -1 that getAccountNumberLongValue returns on a missing or
     * unparsable number.
     */
    public static final int PHONENUMBER_PARSE_ERROR = -1;
    
   public   static   void  SetAccountNumber(Context context, String autoLogin)
	{		
		context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
		.edit().putString(ACCOUNT_NUMBER, autoLogin).commit();
	} 
   
   public   static   synchronized    void   SetAcceptProtcolFlag(Context context, boolean autoLogin)
{		
	context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
	.edit().putBoolean(ACCOUNT_ACCEPT_PROTOCOL, autoLogin).commit(); 
}

   /**
    * Defaults to false until SetAcceptProtcolFlag stores true.
    */
   public   static   synchronized    boolean   getAcceptProtcolFlag(Context context)
   {		
   	return  context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
	.getBoolean(ACCOUNT_ACCEPT_PROTOCOL, false); 
   }
   
   public   static   synchronized    void   deleteAcceptProtcolFlag(Context context)
{		
	context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
	.edit().remove(ACCOUNT_ACCEPT_PROTOCOL).commit(); 
}

}
