/*
 * Startup router activity with no view of its own. It checks whether the IM connection is already
 * logged in, forwards to the matching screen, and then finishes itself so it does not stay on the
 * back stack.
 */
package com.netease.rpmms.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.email.activity.setup.AccountSetupOptions;
import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.loginex.AccountStartupActivityEx;

public class AccountTransActivity extends ActivityEx
{
  final static String TAG = "AccountTransActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {   
    super.onCreate(savedInstanceState);
    
    boolean isOnline = false;
    // The user counts as online only when the service is bound, a positive account ID is stored,
    // and the connection reports that no login is needed; a RemoteException leaves the state
    // offline.
    if (RpmmsApp.getApplication(this).serviceConnected()
        && AccountConfigEx.getAccountID(AccountTransActivity.this) > 0){
      
      IImConnection conn = RpmmsApp.getApplication(this)
          .getConnection();      
      if (conn != null){
        try
        {
          if (!conn.isNeedLogin())
            isOnline = true;
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    if (isOnline)
    {
      // Already online but setup unfinished: account setup resumes with an email account rebuilt
      // from the stored email, password and number.
      if (AccountConfigEx.getAccountSetupFlag(getApplication())){
        MainInterface.actionHandleMainInterface(this);
      }
      else{
        AccountSetupOptions.actionOptions(this,
            AndroidUtil.createEMailAccount(this,
                AccountConfigEx.getAccountEMail(AccountTransActivity.this),
                AccountConfigEx.getAccountPassword(AccountTransActivity.this),
                AccountConfigEx.getAccountNumber(AccountTransActivity.this)),
            true, false);
      }
    }
    else{
      // Every offline case, including a null connection, goes to the startup login screen.
      Intent intent = new Intent(this, AccountStartupActivityEx.class);
      startActivity(intent);
    }
    
    finish();
  }
}
