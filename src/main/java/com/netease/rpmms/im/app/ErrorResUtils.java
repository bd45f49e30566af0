/*
 * Turns a numeric error code into a localized message. Known codes map to their own string,
 * formatted with the caller's args. Unknown codes fall back to a general error string that
 * includes the code itself.
 */
package com.netease.rpmms.im.app;

import android.content.res.Resources;

import com.netease.rpmms16.R;

public class ErrorResUtils
{
    public static String getErrorRes(Resources res, int errorCode, Object... args)
    {
        int resId = 0;
        resId = getErrorResId(errorCode);
        // For example, -501 selects contact_already_exist, while -999 gets resId 0 and yields the
        // general message formatted with -999.
        if (resId == 0)
        {
            return res.getString(R.string.general_error, errorCode);
        }
        return res.getString(resId, args);
    }
    
    private static int getErrorResId(int errorCode)
    {
        int resId;
        switch (errorCode)
        {
            case -202:
                resId = R.string.cant_connect_to_server;
                break;

            case -501:
                resId = R.string.contact_already_exist;
                break;
                
            case -800:
                resId = R.string.network_error;
                break;
                
            case -600:
                resId = R.string.contact_blocked;
                break;
                
            case -100:
                resId = R.string.contact_not_loaded;
                break;
                
            default:
                // A value of 0 means no mapping, and getErrorRes checks for it.
                resId= 0;
        }
        return resId;
    }
}
