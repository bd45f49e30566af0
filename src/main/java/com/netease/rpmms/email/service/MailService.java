/*
 * Runs as a started service whose work is chosen by the action of each explicit intent built by
 * the static action* methods; onStart dispatches, and the service stops itself once no mail check
 * is running and no worker thread is left. Mail checks go to the shared Controller tagged with
 * this instance's mTag, and the ControllerResults listener posts the new-mail notification and
 * takes the account out of mCheckingAccounts when its check ends. Periodic work rests on one-shot
 * alarms that point back at this service: the mail-check alarm is re-armed whenever its intent
 * arrives, from the shortest interval of the enabled main accounts, and the update-check alarm
 * after each update check. mCheckingAccounts also serves as the lock for mRunningThreads.
 */
package com.netease.rpmms.email.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AccountInfo;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.tools.archive.ArchiveException;
import com.netease.rpmms.tools.archive.SpaceSortingMessage;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Background mail work: the periodic mail check (an alarm at the shortest check interval of the
 * enabled main accounts), the check on a push indication, the new-mail notification, the
 * scheduled update check and the registration-result poll of the legacy registration flow.
 * Every request is an explicit intent to this service; the action* methods build them.
 */
public class MailService extends Service {
    private static final String TAG = "MailService";

    /**
     * Sent by the mail-check alarm, not by a public action method.
     */
    private static final String ACTION_CHECK_MAIL =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_WAKEUP";
    private static final String ACTION_RESCHEDULE =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_RESCHEDULE";
    private static final String ACTION_CANCEL =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_CANCEL";
    private static final String ACTION_NOTIFY_PUSH_MAIL =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_PUSH_MAIL";
    private static final String ACTION_UPDATE_SETTING =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_UPDATE_SETTING";
    /**
     * Sent by the update-check alarm that scheduleUpdate arms.
     */
    private static final String ACTION_CHECK_UPDATE =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_CHECK_UPDATE";
    private static final String ACTION_GET_REG_INFO =
        "com.netease.rpmms.email.intent.action.MAIL_SERVICE_GET_REG_INFO";

    private static final String EXTRA_ACCOUNT = "com.netease.rpmms.email.intent.extra.ACCOUNT";
    private static final String EXTRA_UPDATE_TYPE =
        "com.netease.rpmms.email.intent.extra.UPDATE_TYPE";
    private static final String EXTRA_REG_TYPE = "com.netease.rpmms.email.intent.extra.REG_TYPE";
    private static final String EXTRA_TASK_ID = "com.netease.rpmms.email.intent.extra.TASK_ID";
    private static final String EXTRA_REG_ACCOUNT =
        "com.netease.rpmms.email.intent.extra.REG_ACCOUNT";
    private static final String EXTRA_REG_PASSWORD =
        "com.netease.rpmms.email.intent.extra.REG_PASSWORD";

    /**
     * Account check intervals are counted in minutes; the update periods are whole days.
     */
    private static final long MINUTE_MS = 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * MINUTE_MS;
    /**
     * Pause between registration-result polls in getRegInfo.
     */
    private static final long REG_INFO_RETRY_MS = 5000L;

    /** Tag of this service's mail checks, to tell them from checks started elsewhere. */
    private static long sNextTag = 1;

    /**
     * The shared controller; ControllerResults is registered on it for the life of this instance.
     */
    private Controller mController;
    private final ControllerResults mControllerCallback = new ControllerResults();
    /**
     * Ids of accounts whose check this instance started and that have not yet ended; the service
     * stays up while any is listed.
     */
    private final HashSet<Long> mCheckingAccounts = new HashSet<Long>();
    /**
     * Set once in onCreate from sNextTag; serviceCheckMailCallback ignores results carrying any
     * other tag.
     */
    private long mTag;
    /**
     * Threads started by startWork that are still running; read and written only while holding
     * mCheckingAccounts.
     */
    private int mRunningThreads = 0;

    public static void actionReschedule(Context context) {
        // Re-arms both the mail-check alarm and the update-check alarm, keeping a stored update
        // time.
        context.startService(makeIntent(context, ACTION_RESCHEDULE));
    }

    public static void actionCancel(Context context) {
        // Cancels only the mail-check alarm; the update-check alarm stays armed.
        context.startService(makeIntent(context, ACTION_CANCEL));
    }

    /**
     * New mail for the account was announced over the IM link: check it now.
     */
    public static void actionNotifyPushEmailRecv(Context context, long accountId) {
        Intent i = makeIntent(context, ACTION_NOTIFY_PUSH_MAIL);
        i.putExtra(EXTRA_ACCOUNT, accountId);
        context.startService(i);
    }

    /**
     * Schedules the update check for the chosen frequency.
     */
    public static void actionUpdateSetting(Context context, SettingActivity.EUpdateType type) {
        Intent i = makeIntent(context, ACTION_UPDATE_SETTING);
        i.putExtra(EXTRA_UPDATE_TYPE, type.ordinal());
        context.startService(i);
    }

    /**
     * After the registration SMS: polls the registration result and then, for regType
     * Helpers.REG_BIND / REG_BINDREG / REG_AUTOBINDREG, binds the account.
     */
    public static void actionGetRegInfo(int regType, Context context, long taskId, String account,
            String password) {
        Intent i = makeIntent(context, ACTION_GET_REG_INFO);
        i.putExtra(EXTRA_REG_TYPE, regType);
        i.putExtra(EXTRA_TASK_ID, taskId);
        i.putExtra(EXTRA_REG_ACCOUNT, account);
        i.putExtra(EXTRA_REG_PASSWORD, password);
        context.startService(i);
    }

    public static void actionGetRegInfoOnly(Context context) {
        // The regType Helpers.REG_GETINFO matches no bind case in getRegInfo, so this only polls
        // the result.
        actionGetRegInfo(Helpers.REG_GETINFO, context, -1, null, null);
    }

    /**
     * Clears the new-mail count of an account (-1: of all accounts) and the notification.
     */
    public static void resetNewMessageCount(final Context context, final long accountId) {
        // The notification is cancelled on the caller's thread right away; the provider writes run
        // on a new thread so the caller does not wait for them.
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(AccountConfigEx.getEmailNotificationId(context));
        new Thread() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("newMessageCount", 0);
                if (accountId == -1) {
                    // The collection URI with no selection sets newMessageCount to 0 on every
                    // account row.
                    context.getContentResolver().update(EmailContent.Account.CONTENT_URI, cv,
                            null, null);
                } else {
                    Uri uri = ContentUris.withAppendedId(EmailContent.Account.CONTENT_URI,
                            accountId);
                    context.getContentResolver().update(uri, cv, null, null);
                }
            }
        }.start();
    }

    private static Intent makeIntent(Context context, String action) {
        // The explicit class means only this service receives the intent; onStart picks the work
        // from its action.
        Intent i = new Intent(action);
        i.setClass(context, MailService.class);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (MailService.class) {
            // Incremented under the class lock, so instances created one after another get
            // different tags.
            mTag = sNextTag++;
        }
        mController = Controller.getInstance(getApplication());
        // Registered here and removed in onDestroy, so results arriving while the service is down
        // reach no listener of it.
        mController.addResultCallback(mControllerCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mController.removeResultCallback(mControllerCallback);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent leaves action null, so no branch runs and stopIfIdle can stop the service
        // at once.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CHECK_MAIL.equals(action)) {
            ArrayList<Long> accounts = getAccountsToCheck();
            // checkAccount only starts the checks; they run in the Controller and end through
            // serviceCheckMailCallback.
            for (Long accountId : accounts) {
                checkAccount(accountId);
            }
            // The alarm is one-shot, so it is re-armed each time it fires; the next check comes a
            // full interval from now.
            reschedule();
        } else if (ACTION_NOTIFY_PUSH_MAIL.equals(action)) {
            long accountId = intent.getLongExtra(EXTRA_ACCOUNT, -1);
            EmailContent.Account account =
                EmailContent.Account.restoreAccountWithId(this, accountId);
            // A push for an account that cannot be found or is disabled is dropped.
            if (account != null && account.mIsEnable) {
                checkAccount(accountId);
            }
        } else if (ACTION_RESCHEDULE.equals(action)) {
            reschedule();
            // fromNow false keeps a stored update time, so this re-arms the pending update check
            // instead of pushing it a period further.
            scheduleUpdate(SettingActivity.getUpdateSetting(this), false);
        } else if (ACTION_CANCEL.equals(action)) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(makeAlarmIntent(ACTION_CHECK_MAIL));
        } else if (ACTION_UPDATE_SETTING.equals(action)) {
            int ordinal = intent.getIntExtra(EXTRA_UPDATE_TYPE,
                    SettingActivity.EUpdateType.UPDATE_EVERYDAY.ordinal());
            // fromNow true: a changed setting counts its period from now.
            scheduleUpdate(SettingActivity.EUpdateType.values()[ordinal], true);
        } else if (ACTION_CHECK_UPDATE.equals(action)) {
            startWork(new Runnable() {
                public void run() {
                    Helpers.checkUpdate(getApplicationContext(), false);
                    // After each check the next one is counted a full period from now.
                    scheduleUpdate(SettingActivity.getUpdateSetting(MailService.this), true);
                }
            });
        } else if (ACTION_GET_REG_INFO.equals(action)) {
            final int regType = intent.getIntExtra(EXTRA_REG_TYPE, Helpers.REG_GETINFO);
            final long taskId = intent.getLongExtra(EXTRA_TASK_ID, -1);
            final String account = intent.getStringExtra(EXTRA_REG_ACCOUNT);
            final String password = intent.getStringExtra(EXTRA_REG_PASSWORD);
            startWork(new Runnable() {
                public void run() {
                    getRegInfo(regType, taskId, account, password);
                }
            });
        }
        // Runs after every action; work started above has already raised mCheckingAccounts or
        // mRunningThreads, so only a request that started nothing stops the service here.
        stopIfIdle();
    }

    /** Runs work on its own thread; the service stays up until it ends. */
    private void startWork(final Runnable work) {
        synchronized (mCheckingAccounts) {
            // Counted before the thread starts, so the stopIfIdle at the end of onStart cannot
            // stop the service while the thread is about to run.
            mRunningThreads++;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    RpmmsLog.e(TAG, "work failed: " + e.toString(), 4369);
                } finally {
                    synchronized (mCheckingAccounts) {
                        mRunningThreads--;
                    }
                    stopIfIdle();
                }
            }
        }.start();
    }

    private void stopIfIdle() {
        synchronized (mCheckingAccounts) {
            if (!mCheckingAccounts.isEmpty() || mRunningThreads > 0) {
                return;
            }
        }
        // Called outside the lock; reached only when no check and no worker thread is left.
        stopSelf();
    }

    private void checkAccount(long accountId) {
        synchronized (mCheckingAccounts) {
            // add returns false when the account is already listed, so a push arriving during that
            // account's check starts no second check.
            if (!mCheckingAccounts.add(accountId)) {
                // a check of this account is already running
                return;
            }
        }
        // The mailbox id -1 and mTag go to the Controller; mTag comes back in
        // serviceCheckMailCallback to match the result to this instance.
        mController.serviceCheckMail(accountId, -1, mTag, mControllerCallback);
    }

    /**
     * Enabled main accounts with a check interval (a main account's check covers the accounts
     * that belong to it).
     */
    private ArrayList<Long> getAccountsToCheck() {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = getContentResolver().query(EmailContent.Account.CONTENT_URI,
                EmailContent.Account.ID_PROJECTION,
                "isMainAccount=1 AND isEnable=1 AND syncInterval>0", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    private PendingIntent makeAlarmIntent(String action) {
        // The same action and class give back the same PendingIntent each time, so set replaces
        // the earlier alarm of that action and cancel removes it.
        return PendingIntent.getService(this, 0, makeIntent(this, action), 0);
    }

    /**
     * Arms the mail check alarm at the shortest check interval, or cancels it when no enabled
     * main account has one.
     */
    private void reschedule() {
        // Stays -1 when no row matches, which leads to the cancel below.
        int shortest = -1;
        Cursor c = getContentResolver().query(EmailContent.Account.CONTENT_URI,
                new String[] { "_id", "syncInterval" },
                "isMainAccount=1 AND isEnable=1 AND syncInterval>0", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int interval = c.getInt(1);
                    // The smallest interval wins: accounts checking every 15 and every 5 minutes
                    // give 5.
                    if (shortest == -1 || interval < shortest) {
                        shortest = interval;
                    }
                }
            } finally {
                c.close();
            }
        }
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = makeAlarmIntent(ACTION_CHECK_MAIL);
        if (shortest <= 0) {
            alarmMgr.cancel(pi);
            RpmmsLog.d(TAG, "reschedule: no mail check", 4369);
        } else {
            // The minutes become milliseconds on the elapsed-time clock: 5 minutes is 300000 ms
            // from now, unaffected by changes to the wall clock.
            long next = SystemClock.elapsedRealtime() + shortest * MINUTE_MS;
            // The wakeup variant runs the check even while the device sleeps.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pi);
            RpmmsLog.d(TAG, "reschedule: mail check in " + shortest + " min", 4369);
        }
    }

    /**
     * Arms the update check alarm: daily or weekly; automatic and manual have none (the app
     * checks on start or on request). fromNow counts the period from now, otherwise the stored
     * next time is kept.
     */
    private void scheduleUpdate(SettingActivity.EUpdateType type, boolean fromNow) {
        // Stays -1 for any type other than daily or weekly.
        long period = -1;
        if (type == SettingActivity.EUpdateType.UPDATE_EVERYDAY) {
            period = DAY_MS;
        } else if (type == SettingActivity.EUpdateType.UPDATE_EVERYWEEK) {
            // Weekly is 7 * 86400000 = 604800000 ms.
            period = 7 * DAY_MS;
        }
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = makeAlarmIntent(ACTION_CHECK_UPDATE);
        if (period <= 0) {
            alarmMgr.cancel(pi);
            // Stores -1 so a later call with fromNow false does not bring back an old time.
            SettingActivity.setNextUpdateTime(this, -1);
            return;
        }
        // A stored time that is 0 or below, or fromNow, starts a fresh period; a stored time
        // already past makes the alarm go off at once.
        long next = fromNow ? -1 : SettingActivity.getNextUpdateTime(this);
        if (next <= 0) {
            // Wall-clock time, to match the RTC_WAKEUP alarm and the stored value.
            next = System.currentTimeMillis() + period;
        }
        SettingActivity.setNextUpdateTime(this, next);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, next, pi);
    }

    /**
     * Polls the registration result while the server says to try again, then binds.
     */
    private void getRegInfo(int regType, long taskId, String account, String password) {
        AccountInfo info = new AccountInfo();
        info.setEmail(account);
        info.setPassword(password);
        int result;
        // Polls for as long as Helpers.getRegInfo answers GETREGINFO_FAIL_CANTRYMORE, pausing
        // REG_INFO_RETRY_MS between tries; an interrupt during the pause ends the poll without
        // binding.
        while (true) {
            result = Helpers.getRegInfo(info, getApplicationContext());
            if (result != Helpers.GETREGINFO_FAIL_CANTRYMORE) {
                break;
            }
            try {
                Thread.sleep(REG_INFO_RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Any answer other than success ends the work here with only a log entry.
        if (result != Helpers.GETREGINFO_SUCCESS) {
            RpmmsLog.e(TAG, "getRegInfo task " + taskId + " failed, result=" + result
                    + ", error=" + info.getErrorCode(), 4369);
            return;
        }
        // Stays true when regType asks for no bind, as with REG_GETINFO.
        boolean bound = true;
        switch (regType) {
            case Helpers.REG_BIND:
                bound = Helpers.bindEmailAccount(info, getApplicationContext(), false);
                break;
            case Helpers.REG_BINDREG:
                bound = Helpers.bindEmailAccount(info, getApplicationContext(), true);
                break;
            case Helpers.REG_AUTOBINDREG:
                bound = Helpers.autoBindRegEmailAccount(info, getApplicationContext());
                break;
            default:
                break;
        }
        RpmmsLog.i(TAG, "getRegInfo task " + taskId + " type " + regType + " done, bound="
                + bound + ", error=" + info.getErrorCode(), 4369);
    }

    /**
     * Adds the new messages to the account's count and shows the new-mail notification.
     *
     * @param accountId the checked (main) account
     * @param notifyAccountId the account that got the mail, -1 for several
     */
    private void notifyNewMessages(long accountId, int newMessages, String latestFrom,
            long notifyAccountId) {
        // Mail for a single account is counted on that account; otherwise on the checked main
        // account.
        long target = notifyAccountId > 0 ? notifyAccountId : accountId;
        EmailContent.Account account = EmailContent.Account.restoreAccountWithId(this, target);
        if (account == null) {
            return;
        }
        // Adds to the count already stored: a stored 2 plus 3 new gives 5, which goes to the
        // account row, the plural title and notification.number.
        int count = account.mNewMessageCount + newMessages;
        ContentValues cv = new ContentValues();
        cv.put("newMessageCount", count);
        account.update(this, cv);

        String accountName = account.mDisplayName != null ? account.mDisplayName
                : account.mEmailAddress;
        String title;
        Intent intent;
        // A single account opens that account's list; several accounts open the main account's
        // list with -2 in place of -1.
        if (notifyAccountId > 0) {
            title = getResources().getQuantityString(R.plurals.notification_new_one_account_fmt,
                    count, count, accountName);
            intent = CustomizeSessionMessagesList.createIntent(this, target, -1, 1);
        } else {
            title = getResources().getQuantityString(R.plurals.notification_new_multi_account_fmt,
                    count, count);
            intent = CustomizeSessionMessagesList.createIntent(this, accountId, -2, 1);
        }
        intent.putExtra("comefromnofity", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a sender of the latest mail, the text shows the account name.
        String text = latestFrom != null ? getString(R.string.notification_latestfrom, latestFrom)
                : accountName;
        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent still held by an earlier
        // notification.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification(R.drawable.stat_notify_email_generic,
                getString(R.string.notification_pushmail), System.currentTimeMillis());
        notification.number = count;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        String ringtone = SettingActivity.getRingtoneSetting(this);
        // An empty or missing ringtone leaves the notification silent.
        if (ringtone != null && ringtone.length() > 0) {
            notification.sound = Uri.parse(ringtone);
        }
        if (SettingActivity.getVibrateSetting(this)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        notification.setLatestEventInfo(this, title, text, pi);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The same id that resetNewMessageCount cancels, so each new notification replaces the
        // previous one.
        nm.notify(AccountConfigEx.getEmailNotificationId(this), notification);
    }

    private boolean isChecking(long accountId) {
        synchronized (mCheckingAccounts) {
            // True only while a check this service started for that account has not yet ended.
            return mCheckingAccounts.contains(accountId);
        }
    }

    /**
     * Listens to the controller: new mail of a check this service started makes a notification;
     * the end of the check lets the service stop.
     */
    class ControllerResults implements Controller.Result {
        /**
         * Carries no tag, so isChecking stands in for one: new mail counts only for accounts this
         * service is checking, and only once the update is complete, error-free and found new
         * messages.
         */
        public void updateMailboxCallback(MessagingException result, long accountId,
                long mailboxId, int progress, int numNewMessages, int unreadMessageCount,
                String displayMsg, long notifyAccountId) {
            if (result == null && progress == 100 && numNewMessages > 0
                    && isChecking(accountId)) {
                notifyNewMessages(accountId, numNewMessages, displayMsg, notifyAccountId);
            }
        }

        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long mailboxId, int progress, long tag) {
            // Ends of checks started by other instances or other callers carry another tag and are
            // ignored.
            if (tag != mTag) {
                return;
            }
            // An error ends the check as surely as progress 100; either way the account is taken
            // off the list so the service may stop.
            if (result != null || progress == 100) {
                synchronized (mCheckingAccounts) {
                    mCheckingAccounts.remove(accountId);
                }
                stopIfIdle();
            }
        }

        public void loadAttachmentCallback(MessagingException ex, long messageId,
                long attachmentId, int progress) {
        }

        public void loadMessageForViewCallback(MessagingException ex, long messageId,
                int progress) {
        }

        public void loadMessageFullBodyForViewCallback(MessagingException ex, long messageId,
                int bodyPartId, int progress) {
        }

        public void sendMailCallback(MessagingException ex, long accountId, long messageId,
                int progress) {
        }

        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {
        }

        public void proxyAccountNetOpCallback(MessagingException result, long accountId,
                String func, int op, int progress) {
        }

        public void downloadContactsCallback(MessagingException result, long accountId,
                int progress, Folder.ContactResult cr) {
        }

        public void doSpaceSortingCallback(SpaceSortingMessage ssm, ArchiveException ae) {
        }
    }
}
