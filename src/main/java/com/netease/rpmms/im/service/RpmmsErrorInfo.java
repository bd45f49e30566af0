/*
 * An error value whose description is derived from its code. getErrorInfo maps known negative
 * codes to Android string resources, using the context held by AndroidSystemService, and passes
 * every other code to IMProtocol.getResponseStr. Several codes share one message. The two- and
 * three-argument constructors skip the lookup, and the three-argument one also keeps the response
 * packet.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms16.R;

public class RpmmsErrorInfo extends ImErrorInfo {
	public static final int TRANSACTION_ERROR = -2001;
	
	public static final int INVALID_SEARCH_PACKET=-400;
	public static final int IMPORT_CONTACT_FAIL=-1109;
	public static final int LOGIN_KICK_OUT=-1103;
	public static final int HEARTBEAT_TIMEOUT=-1104;
	public static final int ADD_CONTACT_FAIL=-1112;
	public static final int MODIFY_CONTACT_FAIL=-1113;
	public static final int DELETE_CONTACT_FAIL=-1114;
	public static final int COMMIT_STRANGE_FAIL=-1115;
	public static final int SYNC_BLACKLIST_FAIL=-1116;
	public static final int PUSH_BLACKLIST_FAIL=-1117;
	public static final int XMS_BACKUP_ERROR=-1206;
	public final static int UPLOAD_CONTACT_FAIL=-1100;
    public final static int DOWNLOAD_CONTACT_FAIL=-1101;
    public final static int SYNC_CONTACT_FAIL=-1102;
    public final static int STREAM_UPLOAD_CONTACT_FAIL=-1106;
    public final static int STREAM_MERGE_CONTACT_FAIL=-1107;
    public final static int STREAM_DOWNLOAD_CONTACT_FAIL=-1108;	
    public static final int PUSH_CONTACT_FAIL            = -1105;
    
    
    /**for authorize*/
	public static final int AUTH_NORMAL = -1201;
	public static final int AUTH_UNBIND = -1202;
	/**
	 * AUTH_CHANGETEL and AUTH_UNBIND share the unbind message in getErrorInfo.
	 */
	public static final int AUTH_CHANGETEL  = -1203;
	public static final int AUTH_ABNORMAL_ACTION = -1204;
	public static final int AUTH_SAME_LOGIN = -1205;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the three-argument constructor and null otherwise.
	 */
	private Packet response;

	/**
	 * The description is resolved at construction, so mapped codes need the application context to
	 * be available at that moment.
	 */
	public RpmmsErrorInfo(int code) {
		mCode = code;
		mDescription = getErrorInfo(code);
	}

	/**
	 * Known codes pick a resource id, and codes without a case return IMProtocol's text directly
	 * without reading resources. Example: -1106 and -1100 both give the upload-failure string,
	 * while -1203 and -1202 both give the unbind string. If res is still 0, the unknown-error
	 * string is returned with the code in parentheses.
	 */
	public static String getErrorInfo(int code) {
		int res=0;
		switch (code) {
		// -800 is the code that RpmmsConnection's default closeDataChannel and suspend report.
		case -800:
			res = R.string.network_error;
			break;
		case UPLOAD_CONTACT_FAIL:
		case STREAM_UPLOAD_CONTACT_FAIL:
			res=R.string.ERROR_UPLOAD_CONTACT_FAIL;
			break;
		case DOWNLOAD_CONTACT_FAIL:
		case STREAM_DOWNLOAD_CONTACT_FAIL:
			res=R.string.ERROR_DOWNLOAD_CONTACT_FAIL;
			break;	
		case STREAM_MERGE_CONTACT_FAIL:
			res=R.string.ERROR_MERGE_CONTACT_FAIL;
			break;
		case -301:
			res=R.string.ERROR_NET_FAIL;
			break;
		case SYNC_CONTACT_FAIL:
			res=R.string.ERROR_SYNC_CONTACT_FAIL;
			break;
		case LOGIN_KICK_OUT:
			res=R.string.ERROR_LOGIN_KICKOUT;
			break;
		case PUSH_CONTACT_FAIL:
			res=R.string.ERROR_PUSH_CONTACT_FAIL;
			break;	
		case TRANSACTION_ERROR:
			res=R.string.TRANSACTION_ERROR;
			break;
		case PUSH_BLACKLIST_FAIL:
			res=R.string.BLACKLLIST_PUSH_FAIL;
			break;	
		case SYNC_BLACKLIST_FAIL:
			res=R.string.BLACKLIST_SYNC_FAIL;
			break;	
		case COMMIT_STRANGE_FAIL:
			res=R.string.commit_stranger_fail;
			break;	
		case DELETE_CONTACT_FAIL:
			res=R.string.delete_contact_fail;
			break;	
		case MODIFY_CONTACT_FAIL:
			res=R.string.modify_contact_fail;
			break;	
		case ADD_CONTACT_FAIL:
			res=R.string.add_contact_fail;
			break;	
		case IMPORT_CONTACT_FAIL:
			res=R.string.import_contact_fail;
			break;	
		case HEARTBEAT_TIMEOUT:
			res=R.string.ERROR_HEARTBEAT_TIMEOUT;
			break;
			
		case AUTH_NORMAL:
			res=R.string.ERROR_KICKOUT_NORMAL;
			break;
		case AUTH_ABNORMAL_ACTION:
			res=R.string.ERROR_KICKOUT_ABNORMALACTION;
			break;
		case AUTH_CHANGETEL:
		case AUTH_UNBIND:
			res=R.string.ERROR_KICKOUT_UNBIND;
			break;
		case AUTH_SAME_LOGIN:
			res=R.string.ERROR_KICKOUT_SAMELOGIN;
			break;
		case XMS_BACKUP_ERROR:
			res=R.string.ERROR_XMSBACKUP;
			break;
		case -2200:
			res=R.string.ERROR_FLOWOUT;
			break;
		case -2100:
			res=R.string.ERROR_LOGIN_TIMOUT;
			break;
			
		default:
			return IMProtocol.getResponseStr(code);
		}
		// Example: code -1206 sets res to the backup-error string id, and that string's text is
		// returned.
		if(res!=0){
			return AndroidSystemService.getInstance().getContext().getResources()
			.getString(res);
		}else{
			return AndroidSystemService.getInstance().getContext().getResources()
			.getString(R.string.ERROR_RES_EUNKNOWN)+"("+code+")";
		}

		
	}

	public RpmmsErrorInfo(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public RpmmsErrorInfo(int code, String description, Packet response) {
		mCode = code;
		mDescription = description;
		this.response = response;
	}

	public Packet getPacket() {
		return response;
	}
}
