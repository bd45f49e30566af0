/*
 * Startup activity that routes by the number of stored accounts: none opens account setup, one
 * opens the main interface, and more opens the account list. It finishes itself after starting the
 * next screen.
 */
package com.netease.rpmms.email.activity;

import android.database.Cursor;
import android.os.Bundle;

import com.netease.rpmms.email.activity.setup.AccountSetupBasics;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.framework.ActivityEx;

public class Welcome extends ActivityEx {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor c = null;
        try {
            c = getContentResolver().query(EmailContent.Account.CONTENT_URI,
                    EmailContent.Account.ID_PROJECTION,
                    null, null, null);
            switch (c.getCount()) {
                case 0:
                    // Create and start new activity
                    AccountSetupBasics.actionNewAccount(this);
                    break;
                case 1:
                    // Move to first record
                    c.moveToFirst();
                    // Create and start new activity
                    MainInterface.actionHandleMainInterface(this);
                    break;
                default:
                    AccountFolderList.actionShowAccounts(this);
                    break;
            }
            
        } finally {
            // Closes the cursor even if starting the next activity throws.
            if (c != null) c.close();
        }
        // finish removes Welcome, so Back from the next screen does not return to it.
        finish();
          
    }
}
