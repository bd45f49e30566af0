/*
 * Reacts to system broadcasts to keep the mail and instant-messaging services in step with the
 * device's state. On every broadcast it first restores accounts if needed. On boot it clears the
 * saved login status, reschedules the mail service when services are enabled, and, if the user
 * chose auto run, either starts the IM service in the background or opens the launcher activity,
 * depending on account validity. Low-storage broadcasts cancel the mail service and storage-OK
 * broadcasts reschedule it.
 */
package com.netease.rpmms.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.AccountBackupRestore;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Runs before the action check, so the restore is attempted for every broadcast this
        // receiver gets, not only on boot.
        if (AccountBackupRestore.restoreAccountsIfNeeded(context))
            RpmmsLog.log("BootReceiver onReceive  restored Accounts");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Resets the stored login status to false before any auto login below runs.
            AccountConfigEx.SetAccountLoginStatus(context, false);
            if (RpmmsApp.setServicesEnabled(context)) {
                MailService.actionReschedule(context);
            }

            if (SettingActivity.getAutoRunSetting(context)) {
                Log.d("BootReceiver", "auto run setting is true");
                // Only an account bound with auto login enabled starts the IM service; the
                // new-user and number-only states open the app instead.
                switch (AccountConfigEx.checkAccountValid(context)) {
                    case EAccountValidBindedAutoLogin:
                        RpmmsApp.getApplication(context).startImServiceIfNeedBackground();
                        RpmmsLog.i("BootReceiver", "Auto Login is True", 4369);
                        break;

                    case EAccountValidNewUser:
                    case EAccountValidJustNumber:
                        // No auto login possible: bring up the app's launcher activity
                        try {
                            Intent i = context.getPackageManager()
                                    .getLaunchIntentForPackage(context.getPackageName());
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        RpmmsLog.i("BootReceiver", "Auto Login is false", 4369);
                        break;

                    default:
                        RpmmsLog.e("BootReceiver", "error type", 4369);
                        break;
                }

            }
        } else {
            if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                Log.d("Rpmms", "BootReceiver ACTION_DEVICE_STORAGE_LOW");
                MailService.actionCancel(context);
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
                MailService.actionReschedule(context);
            }
        }
    }
}
