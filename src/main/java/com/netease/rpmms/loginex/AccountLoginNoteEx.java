/*
 * Turns numeric registration and login status codes into localized message strings, and shows them
 * as long-duration toasts. Each toast method looks up its text through the matching get…String
 * method and passes it to Toast.makeText.
 */
package com.netease.rpmms.loginex;

import android.content.Context;
import android.widget.Toast;

import com.netease.rpmms16.R;

public class AccountLoginNoteEx {
	/**
	 * Maps HTTP-like registration codes to string resources, and any code without its own case to
	 * the 502 message. For example 409 gets the 502 text.
	 */
	public	 static String   getRegisterErrorString(Context context, int error)
	{
		int id = 0;		
        switch (error) {
            case 400:
                id = R.string.qtn_register_error_400;
                break;
            case 401:
                id = R.string.qtn_register_error_401;
                break;
            case 402:
                id = R.string.qtn_register_error_402;
                break;
            case 403:
                id = R.string.qtn_register_error_403;
                break;
            case 404:
                id = R.string.qtn_register_error_404;
                break;
            case 405:
                id = R.string.qtn_register_error_405;
                break;
            case 406:
                id = R.string.qtn_register_error_406;
                break;
            case 410:
                id = R.string.qtn_register_error_410;
                break;
            case 411:
                id = R.string.qtn_register_error_411;
                break;
            case 412:
                id = R.string.qtn_register_error_412;
                break;     
            case 500: 
                id = R.string.qtn_register_error_500;
                break;
            case 501: 
                id = R.string.qtn_register_error_501;
                break;
            case 503:
                id = R.string.qtn_register_error_503;
                break;
            case 504: 
                id = R.string.qtn_register_error_504;
                break;
            case 505: 
                id = R.string.qtn_register_error_505;
                break;
            case 507: 
                id = R.string.qtn_register_error_507;
                break;
            case 508: 
                id = R.string.qtn_register_error_508;
                break;
            case 502: 
                id = R.string.qtn_register_error_502;
                break;
            // -1 is handled apart from the server codes and maps to the login-step error text.
            case -1:
            	id = R.string.qtn_login_step_error;
                break;
            default:
                id = R.string.qtn_register_error_502;
                break;
      }
      
      return context.getString(id);
    } 
    /**
     * Maps connection status codes to messages; 0, 6 and any other unlisted value fall to the
     * disconnected message.
     */
    public	 static String getLoginErrorString(Context context, int error) {
        int id = 0;
        switch (error) {
            case -1:
                id = R.string.qtn_login_connection_status_error_offline;
                break;
            case 1:
            	id = R.string.qtn_login_connection_status_error_logging;
                break;
            case 2:
                id = R.string.qtn_login_connection_status_error_loggedin;
                break;
            case 3:
                id = R.string.qtn_login_connection_status_error_logout;
                break;
            case 4:
                id = R.string.qtn_login_connection_status_error_suspending;
                break;
            case 5:
                id = R.string.qtn_login_connection_status_error_suspended;
                break;
            case 7:
                id = R.string.qtn_login_connection_status_error_kickout;
                break;
            default:
            	id = R.string.qtn_login_connection_status_error_disconnected;
                break;
        }
        return context.getString(id);
    }
    
    /**
     * Must be called on a thread that can show a Toast, because the toast is created and shown
     * immediately.
     */
    public	 static void  noteLoginError(Context context, int error)
	{
		Toast.makeText(context, getLoginErrorString(context, error), Toast.LENGTH_LONG).show();
	}
    public	 static void  noteRegsiterError(Context context, int error)
	{
		Toast.makeText(context, getRegisterErrorString(context, error), Toast.LENGTH_LONG).show();
	}
	
}
