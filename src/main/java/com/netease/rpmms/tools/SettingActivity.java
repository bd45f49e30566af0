/*
 * Gathers the app's setting keys and static accessors around a preference screen activity. Most
 * accessors read or write the file named after the package plus "_preferences", the name Android
 * uses for default shared preferences, while the contacts-download flag lives in a separate
 * first-run file. Some getters turn stored list strings into the EReceiveMailCount or EUpdateType
 * enums or into booleans, and two of them override stored values when AccountConfigEx reports an
 * enterprise account. Every accessor is static and synchronized on the class and writes with
 * commit, so writes run one at a time and are finished when the call returns. The class also
 * resolves the app's directory on external storage.
 */
package com.netease.rpmms.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.netease.rpmms.framework.PreferenceActivityEx;
import com.netease.rpmms.loginex.AccountConfigEx;

import java.io.File;

public class SettingActivity extends PreferenceActivityEx {
	
	/**
	 * Key stored in the file named by FIRST_RUN_CONFIG; unlike the other constants here,
	 * FIRST_RUN_CONFIG is a file name rather than a key.
	 */
	public static final String CONTACTS_DOWNLOAD = "contact_download";
	public static final String FIRST_RUN_CONFIG = "first_run_config";
	public static final String LOGIN_PREFERENCE  = "login_preference_new";
	public static final String SMSNOTIFICATION_PREFERENCE  = "smsnotification_preference_new";
	public static final String AUTORUN_PREFERENCE  = "autorun_preference_new";
	public static final String PBSYNC_PREFERENCE  = "pbsync_preference_new";
	
	private static final String  RINGTONE_PREFERENCE = "ringtone_preference";
	private static final String VIBRATE_PREFERENCE = "vibrate_preference";

	public static final String SMS_MMS_BACKUP= "smsmms_backup";
	/**
	 * These three hold strings such as "1" and are compared as text, while MSG_SEND_BY_SMS holds a
	 * boolean.
	 */
	public static final String MSG_FUNC_ENABLE = "msg_fuction_preference";
	public static final String SMS_FUNCTION_PREFERENCE= "sms_fuction_preference";	// 短信功能开启/关闭
	/**
	 * Holds a long written by saveSetCaptureSmsDate; it reads as 0 when never set.
	 */
	public static final String SMS_CAPTURE_SET_TIME = "sms_capture_set_time";	// 短信捕获设置的时间
    public static final String SMS_UPLOAD_SETTING = "sms_upload_setting"; // 短信上传设置

	public static final String FORWARD_SETTING= "forward_setting";	
	public static final String MSG_SEND_BY_SMS= "msg_send";	
	
	public static final String LANGUAGE_SETTING= "language_choice_preference";
	/**
	 * Private key, reached only through setCurrentSkin and getCurrentSkin.
	 */
	private static final String SKIN_PACKAGE_NAME_PREFERENCE = "skin_package_name_preference";
	public static final String SENDMAILADD_PREFERENCE = "mailacc_preference";
	public static final String SYS_CONTACT_ACCOUNT_PREFERENCE = "sys_contact_account_preference";
	
	public static final String MAILREC_PREFERENCE = "mailrec_preference";
	
	public static final String MAIL_MARK_PREFERENCE="mail_mark";
	public static final String MAILRECEIVE_UNREAD_PREFERENCE = "mail_receive_unread";
	public static final String UPDATE_PREFERENCE = "update_preference";
	public static final String WEB_CONTROL_SEND_SMS = "web_control_send_sms";
	
	/**
	 * Holds a long; getNextUpdateTime returns -1 when it was never set.
	 */
	public static final String UPDATE_TIME="next_update_time";
	
	/**
	 * Appended directly to the external storage root by getRpmmsStoragePath, so it must start with
	 * a separator.
	 */
	public static final String RPMMS_STORAGE_DIR = "/.netease/rpmms";
	
	static final String TAG = "SettingActivity";

	/**
	 * getUpdateSetting maps stored strings "1" to "4" onto these by name in its switch, so
	 * reordering the constants does not change that mapping.
	 */
	public enum EUpdateType
	{
		UPDATE_AUTO,
		UPDATE_EVERYDAY,
		UPDATE_EVERYWEEK,
		UPDATE_MANUAL
	}
	

	/**
	 * Each constant carries a mail count read through value(); RECEIVE_MAIL_ALL carries -1 rather
	 * than a count.
	 */
	public enum EReceiveMailCount{


	    RECEIVE_MAIL_10(10),
	    RECEIVE_MAIL_25(25),
	    RECEIVE_MAIL_50(50),
	    RECEIVE_MAIL_ALL(-1);
	    private final int value;
	    EReceiveMailCount(int value){
	        this.value=value;
	    }
	 
	    public int value() { 
	    	return value; 
	    }
	}
	
	/**
	 * Starts this screen with an explicit intent from the caller's activity.
	 */
	public static void actionHandleSettingActivity(Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, SettingActivity.class);
		activity.startActivity(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * A null context makes the call do nothing.
     */
    public static synchronized void setCurrentSkin(Context context, String name){
    	if (context == null)
    		return;
	    context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .putString(SKIN_PACKAGE_NAME_PREFERENCE, name)
	        .commit();
    }
    
    /**
     * Returns null for a null context; with nothing stored it falls back to the app's own package
     * name.
     */
    public static synchronized String getCurrentSkin(Context context){
        if (context == null) 
        	return null;
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getString(SKIN_PACKAGE_NAME_PREFERENCE, context.getPackageName());
    }

    /**
     * Reads true when the language setting was never stored.
     */
    public static synchronized boolean isChineseLanguage(Context context) {
    	return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .getBoolean(LANGUAGE_SETTING, true);
    }

    public static synchronized boolean getReceivedMarkRead(Context context) {
    	return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .getBoolean(MAIL_MARK_PREFERENCE, false);
    }

    public static synchronized boolean getOnlyRecUnread(Context context) {
    	return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .getBoolean(MAILRECEIVE_UNREAD_PREFERENCE, false);
    }
    
    /**
     * Parses the stored list string: "1" to "4" map to 10, 25, 50 and all, the default "3" gives
     * 50, and any other integer keeps the 50 preset before the switch. A stored string that is not
     * a decimal integer makes Integer.valueOf throw NumberFormatException.
     */
    public static synchronized EReceiveMailCount getReceiveMailCount(Context context) {
	    Integer value = Integer.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	    	        .getString(MAILREC_PREFERENCE, "3"));
    	EReceiveMailCount type = EReceiveMailCount.RECEIVE_MAIL_50;
    	switch(value) {
    	case 1:
    		type = EReceiveMailCount.RECEIVE_MAIL_10;
    		break;
    	case 2:
    		type = EReceiveMailCount.RECEIVE_MAIL_25;
    		break;
    	case 3:
    		type = EReceiveMailCount.RECEIVE_MAIL_50;
    		break;
    	case 4:
    		type = EReceiveMailCount.RECEIVE_MAIL_ALL;
    		break;
    	}
    	return type;
    }
    
    /**
     * Same parsing as getReceiveMailCount: "1" is auto, "2" every day (also the default and the
     * result for any other integer), "3" every week, "4" manual.
     */
    public static synchronized EUpdateType getUpdateSetting(Context context) {
	    Integer value = Integer.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	    	        .getString(UPDATE_PREFERENCE, "2"));
    	EUpdateType type = EUpdateType.UPDATE_EVERYDAY;
    	switch(value) {
    	case 1:
    		type = EUpdateType.UPDATE_AUTO;
    		break;
    	case 2:
    		type = EUpdateType.UPDATE_EVERYDAY;
    		break;
    	case 3:
    		type = EUpdateType.UPDATE_EVERYWEEK;
    		break;
    	case 4:
    		type = EUpdateType.UPDATE_MANUAL;
    		break;
    	}
    	return type;
    }
    
    /**
     * Returns -1 when no time has been stored.
     */
    public static synchronized long getNextUpdateTime(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	    	        .getLong(UPDATE_TIME, -1);
    }
    
    public static synchronized void setNextUpdateTime(Context context, long value) {
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .putLong(UPDATE_TIME, value)
	        .commit();    	
    }
    
    /**
     * An enterprise account, as reported by AccountConfigEx, forces false whatever is stored;
     * otherwise the stored flag defaults to false.
     */
    public static synchronized boolean getPBSyncSetting(Context context) {
    	/*如果登陆邮箱为企业邮箱，则返回false*/
    	if(AccountConfigEx.getEnterpriseFlag(context))
    		return false;
    	else
    		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        				.getBoolean(PBSYNC_PREFERENCE, false);
    }

    public static synchronized String getRingtoneSetting(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getString(RINGTONE_PREFERENCE, null);
    }

    /**
     * Boolean.valueOf boxes the flag and the return unboxes it again, so the result is just the
     * stored flag, default false.
     */
    public static synchronized boolean getVibrateSetting(Context context) {
		return Boolean.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getBoolean(VIBRATE_PREFERENCE, false));
    }
    
    public static synchronized boolean getAutoLogin(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getBoolean(LOGIN_PREFERENCE, true);
    }
    
    public static synchronized void SetAutoLogin(Context context, boolean value) {
	    context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .putBoolean(LOGIN_PREFERENCE, value)
	        .commit();
    }
    
    public static synchronized void deleteAutoLogin(Context context) {
	    context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .remove(LOGIN_PREFERENCE)
	        .commit();
    }

    public static synchronized boolean getAutoRunSetting(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getBoolean(AUTORUN_PREFERENCE, true);
    }
    
    /**
     * Unlike the other setters, returns the result of commit, true when the new value was written
     * to storage.
     */
    public static synchronized boolean setAutoRunSetting(Context context,boolean value) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .putBoolean(AUTORUN_PREFERENCE, value)
	        .commit();
    }

    public static synchronized boolean getSMSNotificationSetting(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getBoolean(SMSNOTIFICATION_PREFERENCE, false);
    }
    
    /**
     * Returns -1 for a null context and 2 when nothing was stored.
     */
    public static synchronized int getSmsUploadSetting(Context context){
    	if (context == null)
    		return -1;
    	return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getInt(SMS_UPLOAD_SETTING, 2);
    }
    
    /**
     * A null context leaves storage unchanged.
     */
    public static synchronized void setSmsUploadSetting(Context context, int isUpload){
    	if (context != null){
    		context.getSharedPreferences(context.getPackageName() + "_preferences",Context.MODE_PRIVATE).edit()
				.putInt(SMS_UPLOAD_SETTING, isUpload).commit();
    	}
    }

    /**
     * Reads the first-run file, not the default preferences file that the other getters use.
     */
    public static synchronized boolean GetContactsDownload(Context context)
	{
    	return context.getSharedPreferences(FIRST_RUN_CONFIG, Context.MODE_PRIVATE)
        .getBoolean(CONTACTS_DOWNLOAD, false);
	}
    
    public static synchronized void SetContactsDownload(Context context,boolean value)
	{
    	context.getSharedPreferences(FIRST_RUN_CONFIG, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(CONTACTS_DOWNLOAD, value)
        .commit();
	}
    
    /**
     * Inverted test: the message function counts as enabled for every stored string except exactly
     * "1", including the default "2".
     */
    public static synchronized boolean getEnbaleMsgSetting(Context context) {
    	return !(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
              .getString(MSG_FUNC_ENABLE, "2").equals("1"));
    }
    
    /**
     * True only for exactly "1", which is also the default, so an unset value counts as enabled.
     */
    public static synchronized boolean getSmsCaptureEnableSetting(Context context) {
    	return (context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
              .getString(SMS_FUNCTION_PREFERENCE, "1").equals("1"));
    }
    
    /*
     * 获取短信捕获设置的时间
     * */
    public static synchronized long getSetCaptureSmsDate(Context context) {
    	return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
    		  .getLong(SMS_CAPTURE_SET_TIME, 0);
    }
    
    public static synchronized void saveSetCaptureSmsDate(Context context, long catchSmsTime) {
    	context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
  	      .putLong(SMS_CAPTURE_SET_TIME, catchSmsTime)
          .commit();
    }
    
    /**
     * Same "1" test with default "1", so forwarding by server is on until another value is stored.
     */
    public static synchronized boolean isForwardByServer(Context context) {
    	return (context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
              .getString(FORWARD_SETTING, "1").equals("1"));
    }

    public static synchronized boolean getMsgSendBySms(Context context) {
    	return Boolean.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
              .getBoolean(MSG_SEND_BY_SMS, true));
    }
    
    public static synchronized String getSysContactBindAccount(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
		        .getString(SYS_CONTACT_ACCOUNT_PREFERENCE, null);
    }
    
    public static synchronized void setSysContactBindAccount(Context context,String value)
	{
    	context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .edit()
        .putString(SYS_CONTACT_ACCOUNT_PREFERENCE, value)
        .commit();
	}
    
    /**
     * Falls back to the account e-mail from AccountConfigEx when no address is stored, without
     * saving that fallback; the result is null if both are null.
     */
    public static synchronized String getDefaultSendMailAccount(Context context) {
    	String defaultSendMailAddress=context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
		        .getString(SENDMAILADD_PREFERENCE, null);
    	if(null==defaultSendMailAddress)
  	    	defaultSendMailAddress=AccountConfigEx.getAccountEMail(context);
    	return defaultSendMailAddress;
    }

    public static synchronized void setDefaultSendMailAccount(Context context,String value){
    	context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .edit()
        .putString(SENDMAILADD_PREFERENCE, value)
        .commit();
    }

    /**
     * Removing the key makes getDefaultSendMailAccount fall back to the account e-mail again.
     */
    public static synchronized void delteteDefaultSendMailAccount(Context context){
    	context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .edit()
        .remove(SENDMAILADD_PREFERENCE)
        .commit();
    }

    public static synchronized void setSmsMmsBackupSetting(Context context, boolean isBackup) {
    	context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	    .edit()
	    .putBoolean(SMS_MMS_BACKUP, isBackup)
	    .commit();
    }
    
    /**
     * Same enterprise override as getPBSyncSetting, but here the stored flag defaults to true.
     */
    public static synchronized boolean getSmsMmsBackupSetting(Context context) {
    	/*如果登陆邮箱为企业邮箱，则返回false*/
    	if(AccountConfigEx.getEnterpriseFlag(context))
    		return false;
    	else
    		return Boolean.valueOf(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
    				.getBoolean(SMS_MMS_BACKUP, true));
    }
    
    public static synchronized boolean getWebControlSendSmsEnableSetting(Context context) {
	    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .getBoolean(WEB_CONTROL_SEND_SMS, true);
	}
    
    public static synchronized void setWebControlSendSmsEnableSetting(Context context, boolean enable) {
	    context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	    	.edit()
	        .putBoolean(WEB_CONTROL_SEND_SMS, enable)
	        .commit();
	}
    
    
    // 自动注册默认邮箱
    public static synchronized void setAutoRegisterDefaultMail(Context context)
    {
    	String strEmail = AccountConfigEx.getAccountEMail(context);
    	String strNumber = AccountConfigEx.getAccountNumber(context);
    	if(null != strEmail)
    	{
    		int nPos = strEmail.indexOf("@");
    		// With no "@" in the e-mail the number stays unchanged and is still stored below.
    		if(-1 != nPos)
    		{
    			String strEndofMail =strEmail.substring(nPos);
    			if(null != strNumber)
    			{
    				strNumber += strEndofMail;
    			}
    		}
    	}
    	
    	//设置默认发件人邮箱
		if(null != strEmail && null != strNumber)
		{
			// Writes only when both the e-mail and the number exist; otherwise any address already
			// stored is left as it is.
			context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
	        .edit()
	        .putString(SENDMAILADD_PREFERENCE, strNumber)
	        .commit();
		}
    }
    
    /**
     * Returns null when external storage is not mounted; otherwise returns the rpmms directory
     * under the external storage root, calling mkdirs first when it does not exist yet.
     */
    public static synchronized File getRpmmsStoragePath() {
    	File path = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        // first, find SDCard path
	        File dir = Environment.getExternalStorageDirectory();
	        // Joins the root's string form with the relative constant, e.g. a root of /sdcard
	        // gives /sdcard/.netease/rpmms.
	        path = new File(dir + RPMMS_STORAGE_DIR);
	    	// second, if no path,create path
	        if(!path.exists()) {
	        	path.mkdirs();
	        }
	    }
		return path;
    }

}
