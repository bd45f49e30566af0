/*
 * Intercepts an uninstall request and forwards it to the system uninstaller. When the target
 * package name contains this app's own package name, it first reports an uninstall through
 * Helpers. It then passes the same intent on to the system package installer's uninstaller screen
 * and closes itself.
 */
package com.netease.rpmms.uninstall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.util.Helpers;

public class UninstallGuard extends Activity {
	
	private String TAG = "UninstallGuard";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // The package name is the scheme-specific part of the intent's data URI, so a data URI
        // such as package:a.b yields a.b.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        if (packageName == null) {
        	RpmmsLog.e(TAG, "packageName to uninstall is null", 256);
        } else {
            String packageToGuarded = getPackageName();
        	
           if (packageName.contains(packageToGuarded)) {     
                 RpmmsLog.i(TAG, "be about to uninstall package: " + packageToGuarded, 256);
                 // 1 reports an uninstall
                 boolean result = Helpers.reportInstallOrUninstall(1, null, this);  
         	     if (result) {
         	    	 RpmmsLog.i(TAG, "report rpmms uninstall succeed!", 256);
         	     } else {
         	    	RpmmsLog.i(TAG, "report rpmms uninstall failed!", 256);
         	     } 
             }
           
            // Reusing the received intent keeps its action and data, so only the target component
            // changes. FLAG_ACTIVITY_FORWARD_RESULT passes the uninstaller's result back to the
            // caller of this activity.
            intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);           
            finish();       
        }    	    	    	
    }    	    
}
