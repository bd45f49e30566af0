package com.netease.rpmms.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.framework.ManagerWakeLocker.ManagerWakeLocker;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.IMProtocol;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.login.AccountConfig;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.FlowSettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import org.apache.commons.codec.binary.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide application object: owns the UI side of the IM service connection
 * (UIConnectionManager), the current account id, the traffic counter and the "mailbox is
 * refreshing" map.
 */
public class RpmmsApp extends Application {
    private static final String TAG = "RpmmsApp";

    public static boolean DEBUG = false;

    private static final String IM_SERVICE_CLASS = "com.netease.rpmms.im.service.old.RemoteImService";
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private static final Uri LAUNCHER_FAVORITES_URI =
            Uri.parse("content://com.android.launcher.settings/favorites?notify=true");

    private static RpmmsApp sInstance;

    // traffic accounting (bytes)
    private static final Object sFlowLock = new Object();
    private static long sFlowCurr = 0;
    private static long sFlowLimit = 0;
    private static boolean sOverFlow = false;

    // mailbox id -> account id of the mailboxes being refreshed
    private static final HashMap<Long, Long> sTitleProgressMap = new HashMap<Long, Long>();

    private UIConnectionManager mUIConnMgr;
    private long mAccountId = -1;
    private Handler mMainHandler;

    private final CopyOnWriteArrayList<Handler> mConnEventHandlers = new CopyOnWriteArrayList<Handler>();

    // callbacks waiting for the IM service to be bound
    private final ArrayList<Handler> mQueuedHandlers = new ArrayList<Handler>();
    private final ArrayList<Runnable> mQueuedCallbacks = new ArrayList<Runnable>();
    private boolean mWaitingForService = false;

    /**
     * Tells when the IM service is bound: UIConnectionManager binds it for its own use, this
     * second binding only runs the queued callbacks and is then dropped.
     */
    private final ServiceConnection mServiceWaiter = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            runQueuedCallbacks();
            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
                RpmmsLog.w(TAG, "unbind waiter: " + e, 4369);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mMainHandler = new Handler(Looper.getMainLooper());
        ManagerWakeLocker.mProcessContext = this;
        Thread.setDefaultUncaughtExceptionHandler(new RpmmsUncaughtExceptionHandler(this));

        synchronized (sFlowLock) {
            sFlowLimit = FlowSettingActivity.getFlowLimit(this);
            sFlowCurr = FlowSettingActivity.getFlowUsed(this);
            sOverFlow = sFlowCurr > sFlowLimit;
        }

        // an installation that still keeps the old per-key configuration is moved to the new one
        String oldNumber = AccountConfig.getAccountNumber(this);
        String number = AccountConfigEx.getAccountNumber(this);
        if (oldNumber != null && oldNumber.length() > 0 && (number == null || number.length() == 0)) {
            AndroidUtil.update2NewConfig(this);
        }

        mUIConnMgr = new UIConnectionManager(this);
        // screens fetch the mail controller in their field initialisers
        Controller.getInstance(this);
    }

    public static RpmmsApp getApplication(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            if (app instanceof RpmmsApp) {
                return (RpmmsApp) app;
            }
        }
        return sInstance;
    }

    // ---------------------------------------------------------------- account

    /**
     * Id of the bound main account (also the IM provider id); the stored one until a login sets
     * it.
     */
    public long getAccountId() {
        if (mAccountId <= 0) {
            return AccountConfigEx.getAccountID(this);
        }
        return mAccountId;
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public boolean isAppAccountId(long accountId) {
        return accountId > 0 && accountId == getAccountId();
    }

    /**
     * After the mail accounts were restored from the backup they have new ids: the services are
     * enabled again and the app and its connection follow the restored default account.
     */
    public void afterRestoreAccount() {
        if (setServicesEnabled(this)) {
            MailService.actionReschedule(this);
        }
        long newId = EmailContent.Account.getDefaultAccountId(this);
        long oldId = getAccountId();
        if (newId > 0 && newId != oldId) {
            updateConnetionId(newId, oldId);
            setAccountId(newId);
            AccountConfigEx.SetAccountID(this, newId);
        }
    }

    // ---------------------------------------------------------------- IM service and connection

    public boolean serviceConnected() {
        return mUIConnMgr.serviceConnected();
    }

    /**
     * Posts the callback to the handler once the IM service is bound, starting and binding the
     * service if that has not been done yet.
     */
    public void callWhenServiceConnected(Handler handler, Runnable callback) {
        if (serviceConnected()) {
            handler.post(callback);
            return;
        }
        synchronized (mQueuedCallbacks) {
            mQueuedHandlers.add(handler);
            mQueuedCallbacks.add(callback);
        }
        mUIConnMgr.startImService();
        if (!mWaitingForService) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), IM_SERVICE_CLASS));
            mWaitingForService = bindService(intent, mServiceWaiter, Context.BIND_AUTO_CREATE);
        }
    }

    private void runQueuedCallbacks() {
        mWaitingForService = false;
        synchronized (mQueuedCallbacks) {
            for (int i = 0; i < mQueuedCallbacks.size(); i++) {
                mQueuedHandlers.get(i).post(mQueuedCallbacks.get(i));
            }
            mQueuedHandlers.clear();
            mQueuedCallbacks.clear();
        }
    }

    public void startImServiceIfNeedBackground() {
        mUIConnMgr.startImServiceBackground();
    }

    public IImConnection getConnection() {
        return mUIConnMgr.getCurrentConnection();
    }

    public int getConnectionStatus() {
        return mUIConnMgr.getCurrentConnectionStatus();
    }

    /**
     * @param interfaceType 0 online, 3 offline, 2 quick login
     * @return false when the login could not be started
     */
    public boolean signAccount(long accountId, String account, String password, int interfaceType) {
        return mUIConnMgr.loginAccount(accountId, account, password, interfaceType);
    }

    public void registerLoginLisenter(UIConnectionManager.LoginListener listener) {
        mUIConnMgr.registerLoginLisenter(listener);
    }

    public void unRegisterLoginListener(UIConnectionManager.LoginListener listener) {
        mUIConnMgr.unRegisterLoginListener(listener);
    }

    public void logoutAll() throws RemoteException {
        mUIConnMgr.logoutAll();
    }

    public void logout() throws RemoteException {
        mUIConnMgr.logoutAll();
    }

    public void updateConnetionId(long newAccountId, long oldAccountId) {
        mUIConnMgr.updateConnetionId(newAccountId, oldAccountId);
    }

    public void dismissChatNotification(String address) {
        mUIConnMgr.dismissChatNotification(address);
    }

    public void dismissConnectionSatusNotification() {
        mUIConnMgr.dismissConnectionSatusNotification();
    }

    public void dismissUnReadMsgMonitor() {
        mUIConnMgr.dismissUnReadMsgMonitor();
    }

    public void closeAllChattingContacts() {
        ContactDB.clearAllChattingContacts(this);
    }

    public void registerForConnEvents(Handler handler) {
        mConnEventHandlers.add(handler);
    }

    public void unregisterForConnEvents(Handler handler) {
        mConnEventHandlers.remove(handler);
    }

    /**
     * Sends each registered handler a message: what = event (150 connection created, 200-209
     * connection states, 300/301 own presence updated/failed), arg1/arg2 = high/low half of the
     * provider id, obj = the error or null.
     */
    public void broadcastConnEvent(int what, long providerId, ImErrorInfo error) {
        for (Handler handler : mConnEventHandlers) {
            Message msg = Message.obtain(handler, what, (int) (providerId >> 32),
                    (int) providerId, error);
            handler.sendMessage(msg);
        }
    }

    /** May be called from any thread. */
    public void showToast(final CharSequence text, final int duration) {
        mMainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(RpmmsApp.this, text, duration).show();
            }
        });
    }

    /**
     * Network usable for server requests: a data connection is up and the account is not in
     * offline mode.
     */
    public boolean IsEnableNetwork() {
        return Helpers.isNetworkAvailable(this) && getConnectionStatus() != 206;
    }

    /**
     * Closes the whole application: every screen, the IM service, the notifications; the traffic
     * counter is saved.
     */
    public void closeApplication() {
        RpmmsLog.i(TAG, "closeApplication", 4369);
        FrameworkActivityManager.getInstance().popAndFinishAllActivity();
        mUIConnMgr.onRelease();
        AndroidUtil.cancelAllNotifications(this);
        saveFlow();
        Helpers.ShuDownHttpClient();
    }

    // ---------------------------------------------------------------- mail services

    /**
     * Enables the mail service when there is at least one mail account, disables it otherwise.
     * @return whether it is enabled
     */
    public static boolean setServicesEnabled(Context context) {
        boolean enabled = EmailContent.count(context, EmailContent.Account.CONTENT_URI, null, null) > 0;
        setMailServiceEnabled(context, enabled);
        return enabled;
    }

    public static void setMailServiceEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, MailService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // ---------------------------------------------------------------- traffic counter

    /**
     * Counts bytes sent or received (non-positive values, such as -1 at end of stream, are not
     * counted).
     * @return true when the traffic has passed the limit
     */
    public static boolean addCurrFlow(long bytes) {
        synchronized (sFlowLock) {
            if (bytes > 0) {
                sFlowCurr += bytes;
            }
            if (sFlowCurr > sFlowLimit) {
                sOverFlow = true;
            }
            return sFlowCurr > sFlowLimit;
        }
    }

    public static boolean IsOverFlow() {
        synchronized (sFlowLock) {
            return sOverFlow;
        }
    }

    public static void resetOverFlow() {
        synchronized (sFlowLock) {
            sOverFlow = false;
        }
    }

    public static long getFlowCurr() {
        synchronized (sFlowLock) {
            return sFlowCurr;
        }
    }

    public static void resetFlowCurr() {
        synchronized (sFlowLock) {
            sFlowCurr = 0;
        }
    }

    public static long getFlowLimit() {
        synchronized (sFlowLock) {
            return sFlowLimit;
        }
    }

    public static void setFlowLimit(long limit) {
        synchronized (sFlowLock) {
            sFlowLimit = limit;
        }
    }

    /** Stores the traffic counter, so it carries on after a restart. */
    public static void saveFlow() {
        if (sInstance != null) {
            FlowSettingActivity.SetFlowUsed(sInstance, getFlowCurr());
        }
    }

    // ---------------------------------------------------------------- mailbox refresh state

    public static void updateTitleProgressMap(long mailboxId, long accountId) {
        synchronized (sTitleProgressMap) {
            sTitleProgressMap.put(mailboxId, accountId);
        }
    }

    public static void removeFromTitleProgressMap(long mailboxId) {
        synchronized (sTitleProgressMap) {
            sTitleProgressMap.remove(mailboxId);
        }
    }

    public static boolean isKeyInTitleProgressMap(long mailboxId) {
        synchronized (sTitleProgressMap) {
            return sTitleProgressMap.containsKey(mailboxId);
        }
    }

    public static void updateMailboxRefreshTime(long mailboxId) {
        // nothing in the app reads a mailbox's refresh time
    }

    // ---------------------------------------------------------------- launcher shortcut

    private Intent getShortcutIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setComponent(new ComponentName(this, AccountTransActivity.class));
        return launch;
    }

    public void installShortCut() {
        Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.logo));
        sendBroadcast(intent);
    }

    /** Removes the application's shortcut, so that a fresh one can be installed. */
    public void deleteErrorShortCut() {
        Intent intent = new Intent(ACTION_UNINSTALL_SHORTCUT);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getShortcutIntent());
        sendBroadcast(intent);
    }

    /** Whether the launcher holds a shortcut with the application's name. */
    public boolean checkShortcutExists() {
        boolean exists = false;
        Cursor c = null;
        try {
            ContentResolver cr = getContentResolver();
            c = cr.query(LAUNCHER_FAVORITES_URI, new String[] { "title" }, "title=?",
                    new String[] { getString(R.string.app_name) }, null);
            exists = c != null && c.getCount() > 0;
        } catch (Exception e) {
            RpmmsLog.w(TAG, "checkShortcutExists: " + e, 4369);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    // ---------------------------------------------------------------- session key

    /**
     * Decrypts a session key that the server encrypted with the client's RSA public key
     * (modulus IMProtocol.RSAKP_N, exponent 0x10001). The argument is the Base64 text of the
     * ciphertext, read as an unsigned big-endian number. Plain RSA without padding:
     * m = c^d mod n with the private exponent IMProtocol.RSAKP_D. The result is m as big-endian
     * bytes, left-padded with 0x00 to the modulus length (128 bytes); callers strip the leading
     * zero bytes and use the rest as the RC4 key.
     */
    public static byte[] RSA_Process(String key) {
        byte[] cipher = Base64.decodeBase64(key);
        BigInteger n = new BigInteger(IMProtocol.RSAKP_N, 16);
        BigInteger d = new BigInteger(IMProtocol.RSAKP_D, 16);
        byte[] plain = new BigInteger(1, cipher).modPow(d, n).toByteArray();
        int len = (n.bitLength() + 7) / 8;
        byte[] result = new byte[len];
        // toByteArray may add a sign byte in front or give fewer bytes than the modulus length
        if (plain.length > len) {
            System.arraycopy(plain, plain.length - len, result, 0, len);
        } else {
            System.arraycopy(plain, 0, result, len - plain.length, plain.length);
        }
        return result;
    }
}
