package com.netease.rpmms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.app.adapter.ConnectionListenerAdapter;
import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.service.RpmmsErrorInfo;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IConnectionCreationListener;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRemoteImService;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.loginex.LoginActivityEx;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms16.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import junit.framework.Assert;

public class UIConnectionManager {
    private static final String TAG = "UIConnectionManager";
    
    final boolean DEBUG = true;
    
    IRemoteImService mImService;
    
    // 跟账户登录流程相关的信息
    String mAccountNumber = null;
    String mAccountPassword = null;
    
    // 用于登录异常时提供异常信息
    int mErrorCode = 0;
    String mErrorString = null;
    
    private volatile IImConnection mCurrentConnection;

    boolean mIsServiceStarted = false;
    RpmmsApp mApplication;
    UIConnectionListener mConnectionListener;

    protected CopyOnWriteArrayList<LoginListener> mLoginListeners;

    public UIConnectionManager(RpmmsApp app) {
        this.mApplication = app;
        mLoginListeners = new CopyOnWriteArrayList<LoginListener>();
    }

    public interface LoginListener {
        void onLoginEvent(int type, int errorcode);
    }

    public IImConnection getCurrentConnection() {
        return mCurrentConnection;
    }
    
    // 登录异常时是否需要删除帐号配置信息
    private boolean deleteConfigKickoutType(int nErrorID)
    {
        boolean bRet = false;
        
        switch(nErrorID)
        {
            case 	-1203:
            case	-1202:
                bRet = true;
                break;

            default:
                break;
        }
        
        return bRet;
    }

    // 把provider layer的帐号连接状态转换为UI层的帐号连接状态
    private int statusAdapter2UI(int status) {
        int statusui = 200;
        switch (status) {
        case -2:
            statusui = 208;
            break;
        case -1:
            statusui = 206;
            break;
        case 1:
            statusui = 201;
            break;
        case 2:
            statusui = 202;
            break;
        case 3:
            statusui = 203;
            break;
        case 4:
            statusui = 204;
            break;
        case 5:
            statusui = 205;
            break;
        case 7:
            statusui = 207;
            break;
        case 8:
            statusui = 209;
            break;
        default:
            break;
        }
        return statusui;
    }

    public void dismissChatNotification(String address) {
        if (null != mImService) {
            try {
                mImService.dismissChatNotification(
                        mApplication.getAccountId(), address);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void dismissConnectionSatusNotification() {
        if (null != mImService) {
            try {
                mImService.dismissConnectionSatusNotification();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void dismissNotifications(long providerId) {
        if (null != mImService) {
            try {
                mImService.dismissNotifications(providerId);
            } catch (RemoteException e) {
            }
        }
    }
    
    public void dismissUnReadMsgMonitor() {
        if (null != mImService) {
            try {
                mImService.dismissUnReadMsgMonitor();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 200 both when there is no connection and when the remote call fails, so callers
     * treat both as disconnected.
     */
    public int getCurrentConnectionStatus() {
        int status = 200;
        if(mCurrentConnection != null) {
            try {
                status = statusAdapter2UI(mCurrentConnection.getState());
            } catch (RemoteException e) {
                e.printStackTrace();
                RpmmsLog.i(TAG, "getCurrentConnectionStatus  exception", 4369);
            }
        }else {
            RpmmsLog.i(TAG, "getCurrentConnectionStatus  mCurrentConnection == null", 4369);
        
        }
     
        return status;
    }

    /**
     * Returns false if the name or password is null, or if providerId is zero or negative. When
     * the service is not yet bound, startImService only begins an asynchronous bind. On that first
     * call mImService is usually still null, so createConnectionById returns null and this method
     * returns false.
     */
    boolean loginAccount(long providerId, String accountName,
            String accountPW, int slaStatus) {
        if (null == accountName || null == accountPW || providerId <= 0) {
            return false;
        }

        if (mImService == null) {
            startImService();
        }

        // The account name is compared ignoring case, but the password must match exactly. Any
        // difference makes createConnectionById log out the current connection and create a new
        // one.
        boolean replaceCurrent = false;
        if (!accountName.equalsIgnoreCase(mAccountNumber)
                || !accountPW.equals(mAccountPassword)) {
            replaceCurrent = true;
        }

        // The credentials are stored before the connection attempt. If the attempt fails, a retry
        // with the same credentials reuses the existing connection instead of replacing it.
        mAccountNumber = accountName;
        mAccountPassword = accountPW;

        try {
            IImConnection conn;
            // The lock keeps removeConnection and onConnectionCreated (binder threads) out until
            // the check.
            synchronized (this) {
            conn = createConnectionById(replaceCurrent,
                    providerId);
            
            if(conn != null)
            {
                Assert.assertTrue(conn == mCurrentConnection);
            }
            }
            
            if (conn != null) {
                boolean bNeedToLogin = true;
                
                // States 200, 205 and 208 need a fresh login. State 202 is already logged in, so
                // it is re-broadcast and login is skipped. State 201 skips login with no
                // broadcast. Any other state is broadcast first and then logged in again.
                switch (getCurrentConnectionStatus()) {
                case 200:
                case 205:
                case 208:
                    bNeedToLogin = true;
                    break;

                case 202:
                    broadcastLoginEvent(202, 0);
                    bNeedToLogin = false;
                    break;

                case 201:
                    bNeedToLogin = false;
                    break;
                    
                default:
                    // This is a second remote state query, so the value broadcast can differ from
                    // the one the switch tested.
                    broadcastLoginEvent(getCurrentConnectionStatus(), 0);
                    bNeedToLogin = true;
                    break;
                }
                
                boolean bReturn = true;
                
                if (bNeedToLogin) {
                    if(!conn.login(providerId, accountName, accountPW, true, slaStatus)) {
                        RpmmsLog.i(TAG, "UIConnectionManager to login  return false when mCurrentConnectionStatus is:" + getCurrentConnectionStatus(), 4369);
                        bReturn = false;
                    }
                }
                
                return bReturn;
            }
            else {
                RpmmsLog.e(TAG, "loginAccount  con == null", 4369);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void logoutAll() throws RemoteException {
        if(mCurrentConnection != null) {
            mCurrentConnection.logout();
        }
    }
    
    /**
     * The dialog is shown only when some activity is open and it is not the login screen. It
     * cannot be cancelled, so the only way out is OK, which closes every activity and logs out the
     * bound account.
     */
    void onConnectionDisconnected() {
        if (FrameworkActivityManager.getInstance().sizeOfActivity() > 0
                && !FrameworkActivityManager.getInstance().currentActivity().getClass()
                        .equals(LoginActivityEx.class)) {
            final Activity activity = FrameworkActivityManager.getInstance()
                    .currentActivity();
            new AlertDialog.Builder(activity)
                    .setTitle(
                            mErrorString == null ? activity
                                    .getString(R.string.account_login_failure)
                                    : mErrorString)
                    .setMessage(activity.getText(R.string.account_failure_tryagain))
                    .setPositiveButton(activity.getText(R.string.details_ok_btn_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    FrameworkActivityManager
                                            .getInstance()
                                            .popAndFinishAllActivity();
                                    LoginBindActivityEx
                                            .onBindedAccountLogout(mApplication.getApplicationContext());
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false).show();
        }
    }

    /**
     * Posts to mHandler so the dialog is built on the thread that created this manager, rather
     * than on the thread delivering the state change.
     */
    void onConnectionDisconnectedEx() {
        mHandler.sendEmptyMessage(MSG_DISCONNECTION);
    }
    
    void onConnectionKickout() {
        if (FrameworkActivityManager.getInstance().sizeOfActivity() > 0
                && !FrameworkActivityManager.getInstance().currentActivity().getClass()
                        .equals(LoginActivityEx.class)) {
            final Activity activity = FrameworkActivityManager.getInstance()
                    .currentActivity();
            
            new AlertDialog.Builder(activity)
                    .setTitle(
                            mErrorString == null ? activity
                                    .getString(R.string.account_login_failure)
                                    : mErrorString)
                    .setMessage(activity.getText(R.string.account_failure_tryagain))
                    .setPositiveButton(activity.getText(R.string.details_ok_btn_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // mErrorCode is read when OK is clicked, not when the dialog
                                    // was shown. A later state change with a different error can
                                    // change whether the config is deleted.
                                    if (deleteConfigKickoutType(mErrorCode))
                                    {
                                        AccountConfigEx
                                                .DeleteExistAccountConfig(UIConnectionManager.this.mApplication);
                                    }
                                    FrameworkActivityManager
                                            .getInstance()
                                            .popAndFinishAllActivity();
                                    LoginBindActivityEx
                                            .onBindedAccountLogout(mApplication.getApplicationContext());
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false).show();
        }
    }
    
    void onConnectionKickoutEx() {
        mHandler.sendEmptyMessage(MSG_KICKOUT);
    }
    
    /**
     * After a login, the dialog appears only if checkBoundEMailChange reports a change. The
     * unread-message monitor is dismissed first. OK logs out, deletes the account config, closes
     * all activities and logs out the bound account.
     */
    void onContectionLogin() {
        if (FrameworkActivityManager.getInstance().sizeOfActivity() > 0
                && !FrameworkActivityManager.getInstance().currentActivity().getClass()
                        .equals(LoginActivityEx.class)) 
        {
            String nLoginSection = AccountConfigEx
                    .getLoginSection(mApplication);
            String sUserPWDMD5 = AccountConfigEx.getAccountNumber(mApplication);

            if (AndroidUtil.checkBoundEMailChange(mApplication,
                    nLoginSection, sUserPWDMD5)) 
            {
                dismissUnReadMsgMonitor();

                final Activity activity = FrameworkActivityManager
                        .getInstance().currentActivity();
                new AlertDialog.Builder(activity)
                        .setTitle(
                                mErrorString == null ? activity
                                        .getString(R.string.account_login_failure)
                                        : mErrorString)
                        .setMessage(activity.getText(R.string.account_failure_tryagain))
                        .setPositiveButton(activity.getText(R.string.details_ok_btn_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        try {
                                            RpmmsApp.getApplication(
                                                    activity)
                                                    .logoutAll();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        AccountConfigEx
                                                .DeleteExistAccountConfig(UIConnectionManager.this.mApplication);
                                        FrameworkActivityManager
                                                .getInstance()
                                                .popAndFinishAllActivity();
                                        LoginBindActivityEx
                                                .onBindedAccountLogout(mApplication.getApplicationContext());
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false).show();
            }
        }
    }
    
    void onContectionLoginEx() {
        mHandler.sendEmptyMessage(MSG_LOGINED_IN);
    }

    /**
     * The listener is removed before stopImService clears mImService.
     */
    void onRelease() {
        if (null != mImService) {
            try {
                mImService.removeConnectionCreatedListener(mConnCreationListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        stopImService();
    }

    /**
     * For 207 and 200 the connection is dropped before the dialog is posted, so the dialog never
     * refers to it. 203 drops the connection with no dialog. 202 posts the bound-email check.
     */
    void processConnectionStatus(int status) {
        switch (status) {
        case 202:
            onContectionLoginEx();
            break;
        case 207:
            removeConnection();
            onConnectionKickoutEx();
            break;
        case 200:
            removeConnection();
            onConnectionDisconnectedEx();
            break;
        case 203:
            removeConnection();
            break;
        default:
            break;
        }
    }

    /**
     * The copy-on-write list lets listeners register or unregister during a broadcast without a
     * ConcurrentModificationException. Each loop iterates over a snapshot.
     */
    void broadcastLoginEvent(int type, int code) {
        for (LoginListener ll : mLoginListeners) {
            ll.onLoginEvent(type, code);
            RpmmsLog.i(TAG, "broadcastLoginEvent when lisenter is: " + ll.hashCode() + " event is: " + type, 4369);
        }
    }

    private ServiceConnection mImServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mImService = IRemoteImService.Stub.asInterface(service);
          
            fetchActiveConnections();
        }

        // Clearing mIsServiceStarted lets the next startImService start and bind again.
        // mCurrentConnection is cleared so the next login does not reuse the dead connection.
        public void onServiceDisconnected(ComponentName className) {  
            RpmmsLog.i(TAG, "!!!!!!!!!!!!!!!ServiceConnection onServiceDisconnected", 4369);
        
            if (mCurrentConnection != null) {  
                RpmmsLog.i(TAG, "ServiceConnection onServiceDisconnected   to logout if connection != null", 4369);
                try {
                   mCurrentConnection.logout();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mCurrentConnection = null;
            
            mImService = null;
            mIsServiceStarted = false;
        }

    };
    
    public boolean serviceConnected() {
        return mImService != null;
    }

    public void showToast(CharSequence text, int duration) {
        if (null != mImService) {
            try {
                mImService.showToast(text, duration);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mIsServiceStarted prevents a second start and bind. startService runs before bindService so
     * the service keeps running after an unbind. new Handler() takes the calling thread's Looper,
     * so this must be called on a Looper thread.
     */
    void startImService() {
        if (!mIsServiceStarted) {
            RpmmsLog.i(TAG, "startImService", 4369);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    mApplication.getApplicationContext().getPackageName(),
                    "com.netease.rpmms.im.service.old.RemoteImService"));
            mApplication.getApplicationContext().startService(intent);
            mApplication.getApplicationContext().bindService(intent,
                    mImServiceConn, Context.BIND_AUTO_CREATE);
            // A new listener is created on each start and is used for every later register and
            // unregister call.
            mConnectionListener = new UIConnectionListener(new Handler());

            mIsServiceStarted = true;
        }
    }

    void startImServiceBackground() {
        if (!mIsServiceStarted) {
            RpmmsLog.i(TAG, "startImServiceBackground", 4369);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    mApplication.getApplicationContext().getPackageName(),
                    "com.netease.rpmms.im.service.old.RemoteImService"));
            // The only difference from startImService is the autologin extra passed to the
            // service.
            intent.putExtra("autologin", true);
            mApplication.getApplicationContext().startService(intent);
            mApplication.getApplicationContext().bindService(intent,
                    mImServiceConn, Context.BIND_AUTO_CREATE);
            mConnectionListener = new UIConnectionListener(new Handler());

            mIsServiceStarted = true;
        }
    }

    /**
     * unbindService does not trigger onServiceDisconnected, so that callback's logout does not run
     * here. stopService is sent even when nothing was bound.
     */
    public synchronized void stopImService() {
        RpmmsLog.i(TAG, "stopImService", 4369);
        if (mImService != null) {
            mApplication.getApplicationContext().unbindService(mImServiceConn);
            mImService = null;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                mApplication.getApplicationContext().getPackageName(),
                "com.netease.rpmms.im.service.old.RemoteImService"));
        mApplication.getApplicationContext().stopService(intent);
        mIsServiceStarted = false;
    }

    void registerLoginLisenter(LoginListener ll) {
        mLoginListeners.add(ll);
    }

    void unRegisterLoginListener(LoginListener ll) {
        mLoginListeners.remove(ll);
    }
    
    final static int MSG_LOGINED_IN = 1;
    final static int MSG_DISCONNECTION = 2;
    final static int MSG_KICKOUT = 3;

    private class ApplicationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case MSG_LOGINED_IN:
                    onContectionLogin();
                    break;

                case MSG_DISCONNECTION:
                    onConnectionDisconnected();
                    break;

                case MSG_KICKOUT:
                    onConnectionKickout();
                    break;
            }

            super.handleMessage(msg);
        }
    }
    
    /**
     * Created with the Looper of the thread that constructs this manager. The Ex methods rely on
     * it to run dialog code there.
     */
    ApplicationHandler mHandler = new ApplicationHandler();
    
     private final class UIConnectionListener extends ConnectionListenerAdapter {

        public UIConnectionListener(Handler handler) {
            super(handler);
        }
        
         public void onConnectionStateChange(IImConnection connection,
                int state, ImErrorInfo error) {
            // Events from any connection other than the current one are only logged. This includes
            // connections registered in onConnectionCreated that were not adopted.
            if (mCurrentConnection != null  
                    && connection == mCurrentConnection ) {
                 try {
                     final long providerId = connection.getProviderId();  
                  
                     RpmmsLog.i(TAG, "onConnectionStateChange  mCurrentConnection is: " + mCurrentConnection.hashCode() + "  state is: " + mCurrentConnection.getState(), 4369);
                     RpmmsLog.i(TAG, "onConnectionStateChange  connetion is: " + connection.hashCode() + "  state is: " + state, 4369);
                     int statusui = -1;
                     // Unlike statusAdapter2UI, state 4 and unlisted states leave statusui at -1.
                     // Such events are then neither broadcast nor processed. For example, 8
                     // becomes 209 and 0 becomes 200.
                     switch (state) {
                     case -2:
                         statusui = 208;
                         break;
                     case -1:
                         statusui = 206;
                         break;
                     case 0:
                         statusui = 200;
                         break;
                     case 1:
                         statusui = 201;
                         break;
                     case 2:
                         statusui = 202;
                         break;
                     case 3:
                         statusui = 203;
                         break;
                     case 5:
                         statusui = 205;
                         break;
                     case 7:
                         statusui = 207;
                         break;
                     case 8:
                         statusui = 209;
                         break;
                     }
                     // The error code and text are stored before broadcasting, so the dialogs
                     // posted through processConnectionStatus show this error.
                     // processConnectionStatus runs last because it may clear mCurrentConnection.
                     if (statusui != -1 ) {
                         if (null != error) {
                             mErrorString = RpmmsErrorInfo.getErrorInfo(error.getCode());
                             mErrorCode = error.getCode();
                         }
    
                         broadcastLoginEvent(
                                 statusui,
                                 error == null ? 0 : error.getCode());
                         
                         mApplication.broadcastConnEvent(statusui, providerId, error);      
                         processConnectionStatus(statusui);
                     }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else {
               RpmmsLog.e(TAG, "!!!!!!!!!!!!!!!onConnectionStateChange  mCurrentConnection == null  or not equal conn", 4369);
               if(mCurrentConnection == null) {
                   RpmmsLog.e(TAG, "!!!!onConnectionStateChange  mCurrentConnection  == null", 4369);
               }else {
                   RpmmsLog.e(TAG, "!!!!onConnectionStateChange  mCurrentConnection is:" +  mCurrentConnection.hashCode(), 4369);
               }
            }
        }

        public void onSelfPresenceUpdated(IImConnection connection) {
            try {
                long providerId = connection.getProviderId();

                // 300 reports a self-presence update and 301 a failed one. Both carry the
                // connection's provider id.
                mApplication.broadcastConnEvent(300,
                        providerId, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onUpdateSelfPresenceError(IImConnection connection,
                ImErrorInfo error) {
            try {
                long providerId = connection.getProviderId();

                mApplication.broadcastConnEvent(301,
                        providerId, error);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Only the first argument is applied to the connection; the second is only logged.
     */
    public void updateConnetionId(long AccountId,long newAccoundId) {
        RpmmsLog.i(TAG, " updateConnetionId  new AccountId to update is:" + AccountId + "\r\noldAccountId to be replaced is:" + newAccoundId, 4369);
        if(mCurrentConnection != null) {
            try {
                mCurrentConnection.SetAccountId(AccountId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Called by the remote service. A new connection is adopted only when none is current;
     * otherwise the current one is kept. The listener is still registered on the new connection,
     * and event 150 is broadcast either way.
     */
    private final IConnectionCreationListener mConnCreationListener = new IConnectionCreationListener.Stub() {
        public void onConnectionCreated(IImConnection conn)
                throws RemoteException {
            long pId = conn.getProviderId();
            synchronized (UIConnectionManager.this) {
            if (mCurrentConnection == null) {
                RpmmsLog.i(TAG, "!!!!!!!!!!!!!!!onConnectionCreated  mCurrentConnection == null", 4369);
                mCurrentConnection = conn;
            } else if (mCurrentConnection != conn ) {
                RpmmsLog.i(TAG, "!!!!!!!!!!!!!!!onConnectionCreated  mCurrentConnection != null  and not equal conn", 4369);
                RpmmsLog.i(TAG, "!!!!!!!!!!!!!!!onConnectionCreated  mCurrentConnection is:" +  mCurrentConnection.hashCode(), 4369);
                RpmmsLog.i(TAG, "!!!!!!!!!!!!!!!onConnectionCreated  conn is:" + conn.hashCode(), 4369);
            }
            }
            
            // Listen to events of this new conn.
            conn.registerConnectionListener(mConnectionListener);
            mApplication.broadcastConnEvent(150, pId, null);
        }
    };

    /**
     * The reference is cleared even if unregistering fails remotely.
     */
    synchronized void removeConnection() {
        if (null != mCurrentConnection) {
                try {
                    mCurrentConnection.unregisterConnectionListener(mConnectionListener);
                }catch(RemoteException e) {
                e.printStackTrace();
           }
                mCurrentConnection = null;
        } else {
            RpmmsLog.i(TAG, "removeConnection mCurrentConnection == null", 4369);
         }
    }

    /**
     * Returns null without contacting the service if it is not bound. With bReplace, any current
     * connection is logged out and a new one created; otherwise an existing connection is reused.
     * The listener is registered on every call, including on a reused connection. The result is
     * always mCurrentConnection.
     */
    public IImConnection createConnectionById(boolean bReplace, long providerId) throws RemoteException
    {
        IImConnection connection = null;

        RpmmsLog.i(TAG, "createConnection start ", 4369);
        if (mImService == null) {
            RpmmsLog.i(TAG, "createConnection  mImService null  ", 4369);
            return null;
        }

        if (bReplace) { 
            if(mCurrentConnection != null)
            {
                RpmmsLog.i(TAG, "createConnectionById  replace flag == true  and mCurrentConnection != null  to logout", 4369);
                RpmmsLog.i(TAG, "createConnectionById  replace flag == true  and mCurrentConnection   to logout is:" + mCurrentConnection.hashCode(), 4369);
                mCurrentConnection.logout();
                mCurrentConnection = null;
            }

            mCurrentConnection = mImService.createConnection(providerId);
            RpmmsLog.i(TAG, "createConnectionById  replace flag == true  mCurrentConnection  after create is:" + mCurrentConnection.hashCode(), 4369);
        } 
        else if (mCurrentConnection == null) {
            RpmmsLog.i(TAG, "createConnectionById  replace flag == false  and mCurrentConnection == null ", 4369);
            mCurrentConnection = mImService.createConnection(providerId);
            
            RpmmsLog.i(TAG, "createConnectionById  replace flag == false  and mCurrentConnection after create is: " + mCurrentConnection.hashCode(), 4369);
        }
        
        if(null != mCurrentConnection)
        {          
            RpmmsLog.i(TAG, "createConnectionById   mCurrentConnection != null  to register lisenter", 4369);
            mCurrentConnection.registerConnectionListener(mConnectionListener);
        }
        
        connection = mCurrentConnection;

        return connection;
    }

    /**
     * The creation listener is added before the active list is read, so a connection created in
     * between is not missed. Each active connection logs out and replaces the previous one, so
     * with several, only the last stays current.
     */
    private void fetchActiveConnections() {
        try {
           mImService.addConnectionCreatedListener(mConnCreationListener);

           // Make sure we get the correct current connection:
           // an already active connection replaces mCurrentConnection.

            final List connections = mImService.getActiveConnections();

            for (Object o : connections) {
                IBinder binder = (IBinder) o;

                IImConnection conn = IImConnection.Stub.asInterface(binder);

                if (mCurrentConnection != null) {
                    RpmmsLog.i(TAG, "fetchActiveConnection   mCurrentConnection != null to logout  and mCurrentConnection is:" + mCurrentConnection.hashCode(), 4369);
                    mCurrentConnection.logout();
                    mCurrentConnection = null;
                }

                conn.registerConnectionListener(mConnectionListener);
                mCurrentConnection = conn;
                RpmmsLog.i(TAG, "fetchActiveConnection   and mCurrentConnection  after fetch is:" + mCurrentConnection.hashCode(), 4369);
                
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "fetching active connections"+e, 4369);

        }
    }
}
