/*
 * Runs the background instant-messaging service that clients bind to through the IRemoteImService
 * binder. It creates ImConnectionAdapter wrappers around engine connections, keeps them in
 * mConnections and tells registered creation listeners about each new one. Connectivity broadcasts
 * are turned into ServiceHandler messages, so networkStateChanged runs on the main thread and then
 * re-establishes, suspends or notifies the connections. A background-data setting receiver logs
 * out every connection when the setting is turned off. When onStart receives an intent with the
 * "autologin" extra, autoLogin reads the default account from the email provider and logs in,
 * reusing a matching connection if one exists.
 */
package com.netease.rpmms.im.service.old;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.engine.ConnectionFactory;
import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.ImConnection;
import com.netease.rpmms.im.engine.ImException;
import com.netease.rpmms.im.service.FormatUtil;
import com.netease.rpmms.im.service.RpmmsConnectionConfig;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.im.service.aidl.IConnectionCreationListener;
import com.netease.rpmms.im.service.aidl.IImConnection;
import com.netease.rpmms.im.service.aidl.IRemoteImService;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RemoteImService extends Service {
	
	
    static final String TAG = "RpmmsImService";
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts arrive only while the
     * service is alive.
     */
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    
    private SettingsMonitor mSettingsMonitor;
    
    private ServiceHandler mServiceHandler;
    
    /**
     * Filled through the binder; RemoteCallbackList drops listeners whose process has died, and it
     * is read in createConnection.
     */
    final RemoteCallbackList<IConnectionCreationListener> mRemoteListeners = new RemoteCallbackList<IConnectionCreationListener>();
    
    /**
     * Message codes handled by ServiceHandler: one re-checks the network, the other shows a toast.
     */
    private static final int EVENT_NETWORK_STATE_CHANGED = 200;
    private static final int EVENT_SHOW_TOAST = 100;
    
    /**
     * Sentinel returned by getPhoneCallState when no TelephonyManager is available; it differs
     * from every TelephonyManager call state, which are 0 to 2.
     */
    private static final int PHONE_CALL_STATE_ERROR = -11;
    
    private ConnectivityManager mNetworkConnectivityManager;
    
    /**
     * Last active network type seen by networkStateChanged. It starts at the int default 0, which
     * equals ConnectivityManager.TYPE_MOBILE, so the first mobile event does not count as a type
     * change.
     */
    private int mNetworkType;
    
    private StatusBarNotifier mStatusBarNotifier;
    
    // keep track of all connections
    
    Vector<ImConnectionAdapter> mConnections = new Vector<ImConnectionAdapter>();

	/**
	 * Cached background-data setting: seeded in onCreate, refreshed by SettingsMonitor, and read
	 * by handleBackgroundDataSettingChange.
	 */
	private boolean mBackgroundDataEnabled;

	/**
	 * Binder handed to every client by onBind. Its methods run on binder threads, so any UI work
	 * is passed on to mServiceHandler.
	 */
	private final IRemoteImService.Stub mBinder = new IRemoteImService.Stub() {
        public void addConnectionCreatedListener(IConnectionCreationListener listener) {
        	// Null listeners are ignored rather than registered.
        	if (listener != null) {
        		mRemoteListeners.register(listener);
        	}
        }

        public void removeConnectionCreatedListener(IConnectionCreationListener listener) {
        	if (listener != null) {
        		mRemoteListeners.unregister(listener);
        	}
        }

        public void dismissNotifications(long providerId) {
        	mStatusBarNotifier.dismissNotifications(providerId);
        }

        public void dismissChatNotification(long providerId, String username) {
        	mStatusBarNotifier.dismissChatNotification(providerId, username);
        }
        
        
        public void dismissConnectionSatusNotification(){
            mStatusBarNotifier.dismissConnectionSatusNotification();
        }
 
        public void dismissUnReadMsgMonitor() throws RemoteException {
                mStatusBarNotifier.UnIniUnReadMsgCursor();                    
        }
        
        public IImConnection createConnection(long providerId) {
            return RemoteImService.this.createConnection(providerId);
        }

		// Copies the Vector before iterating, so a connection added or removed during the loop
		// cannot disturb it. The result is a list of IBinder objects that the client casts back.
		public List getActiveConnections() {
			ArrayList<IBinder> binders = new ArrayList<IBinder>(mConnections.size());
			for (ImConnectionAdapter conn : new ArrayList<ImConnectionAdapter>(mConnections)) {
				binders.add(conn.asBinder());
			}
			return binders;
		}

		// Goes through the outer showToast, which posts to the main-thread handler, because a
		// Toast cannot be shown from a binder thread.
		public void showToast(CharSequence text, int duration) {
			RemoteImService.this.showToast(text, duration);
		}
    };

    @Override
    public void onCreate() {
        
        String pkgname = "com.netease.rpmms";
        // The log path is set up only once per process. A second onCreate in the same process just
        // logs the existing path.
        if(RpmmsLog.getAppPath() == null){
            RpmmsLog.iniAppPath(pkgname,"service");
            RpmmsLog.d(TAG, "iniAppPath packetName:"+pkgname, 4369);
        }
        else{
            RpmmsLog.d(TAG, "has iniAppPath:"+RpmmsLog.getAppPath(), 4369);
        }
        
        mStatusBarNotifier = new StatusBarNotifier(this);

        // Built with the no-argument Handler constructor inside onCreate, so it is tied to the
        // main thread's looper.
        mServiceHandler = new ServiceHandler();
        mNetworkConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mSettingsMonitor = new SettingsMonitor();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        registerReceiver(mSettingsMonitor, intentFilter);

        // Seeds mBackgroundDataEnabled from the current system setting, because SettingsMonitor
        // only reports later changes.
        setBackgroundData(((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).
    		getBackgroundDataSetting());
         
        AndroidSystemService.getInstance().initialize(this);
        

    }
    
    @Override
    public IBinder onBind(Intent arg0) {

        return mBinder;
    }

     
    /**
     * Creates an engine connection with a fresh RpmmsConnectionConfig, wraps it and stores the
     * wrapper, then notifies creation listeners. It returns null, after adding or notifying
     * nothing, if the factory throws ImException.
     */
    IImConnection createConnection (long providerId) {
        IImConnection conn = null;
        RpmmsLog.log("createConnection:"+providerId);

            try {
    
            	 RpmmsLog.log("createConnection RPMMS");
                ImConnection adaptee = (ImConnection)
                        ConnectionFactory.getInstance().createConnection(new RpmmsConnectionConfig(null));
                RpmmsLog.log("createConnection RPMMS 22");
                // The wrapper gets this service as a back reference, which lets it call
                // removeConnection, the alarm scheduling methods and the network checks.
                conn = new ImConnectionAdapter(providerId, adaptee, this);
                mConnections.add((ImConnectionAdapter)conn);

                // Notify listeners of the new connection
                // Copied out under the lock, so no other lock is taken while it is held.
                IConnectionCreationListener[] listeners;
                synchronized (mRemoteListeners) {
                final int count = mRemoteListeners.beginBroadcast();
                listeners = new IConnectionCreationListener[count];
                for (int i = 0; i < count; i++) {
                    listeners[i] = mRemoteListeners.getBroadcastItem(i);
                }
                mRemoteListeners.finishBroadcast();
                }
                // A RemoteException from one dead listener is swallowed, so the remaining
                // listeners are still notified.
                for (IConnectionCreationListener listener : listeners) {
                    try {                                                  
                        listener.onConnectionCreated(conn);
                    } catch (RemoteException e) {
                        // Ignore
                    }
                }
            } catch (ImException e) {
                RpmmsLog.e(TAG, "rror creating connection error",4369);
                return null;
            }
        return conn;
    }
    
    /**
     * Vector.remove leaves the list unchanged when the connection is not in it.
     */
    void removeConnection(IImConnection conn) {
        mConnections.remove(conn);
    }

    /**
     * Does nothing while no network is connected. Otherwise it asks each connection, from a
     * snapshot, to re-establish its session.
     */
    void reestablishConnections() {
        RpmmsLog.log("RemoteImService.reestablishConnections:"+isNetworkAvailable());
        if(isNetworkAvailable()){
        for (ImConnectionAdapter conn : new ArrayList<ImConnectionAdapter>(mConnections)) {
            conn.reestablishSession();
        }
        }
    }
    
    /**
     * Returns true only when the active NetworkInfo exists and reports isConnected. A missing
     * ConnectivityManager, a null NetworkInfo or any exception all give false. The manager is
     * fetched again if it was never obtained.
     */
    public boolean isNetworkAvailable(){
        
        boolean ret = false;
        if(mNetworkConnectivityManager == null){
            RpmmsLog.e(TAG, "!!!mNetworkConnectivityManager == null!!!",4369);
           
            try {
                mNetworkConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
                RpmmsLog.e(TAG, "!!!mNetworkConnectivityManager == null and getsystemservice exception!!",4369);
                e.printStackTrace();
                return ret;
            }            
        }
        
        if(mNetworkConnectivityManager == null){
            RpmmsLog.e(TAG, "!!!Get Again  but  mNetworkConnectivityManager == null!!!",4369);
        }else{
        
        try {
              NetworkInfo netinfo = mNetworkConnectivityManager.getActiveNetworkInfo();
              if(netinfo == null){
                  RpmmsLog.i(TAG, "netinfo == null",4369);
              }else{
                  RpmmsLog.i(TAG, "netinfo != null",4369);
                  if(netinfo.isConnected()){
                      ret = true;
                  }
              }
                
        } catch (Exception e) {
            RpmmsLog.e(TAG, "mNetworkConnectivityManager != null  but happended exception",4369);
            e.printStackTrace();
        }

        }
        return ret;
    }
    
    /**
     * Returns TelephonyManager.getCallState, or PHONE_CALL_STATE_ERROR (-11) when no
     * TelephonyManager is available.
     */
    public int getPhoneCallState() {
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = PHONE_CALL_STATE_ERROR;
        if (tm != null) {
            state = tm.getCallState();
        } else {
            RpmmsLog.e(TAG, "isPhoneInCallStateIdle get TelephonyManager = null", 4369);
        }
        return state;
    }

    public boolean isPhoneInCallStateIdle() {
        // The -11 error value never equals CALL_STATE_IDLE (0), so a missing TelephonyManager
        // reports that the phone is not idle.
        return getPhoneCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    public StatusBarNotifier getStatusBarNotifier() {
        return mStatusBarNotifier;
    }
    
    /**
     * Picks reStartHeartbeat when the callback is already registered with the heartbeat service,
     * and startHeartbeat otherwise.
     */
    public void scheduleAlarmTask(HeartbeatService.Callback rpmmsAlarmRunnable,long delayTime) {
    	HeartbeatService heartbeatService = AndroidSystemService.getInstance().getHeartbeatService();
    	if(heartbeatService.isStartHeartbeat(rpmmsAlarmRunnable)) heartbeatService.reStartHeartbeat(rpmmsAlarmRunnable, delayTime);
    	else heartbeatService.startHeartbeat(rpmmsAlarmRunnable, delayTime);
    }
    
    public void cancelAlarmTask(HeartbeatService.Callback rpmmsAlarmRunnable) {
    	AndroidSystemService.getInstance().getHeartbeatService().stopHeartbeat(rpmmsAlarmRunnable);
    }
    


    private final class ServiceHandler extends Handler {
        public ServiceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch(msg.what) {
            case EVENT_NETWORK_STATE_CHANGED:
                networkStateChanged();
                break;
            case EVENT_SHOW_TOAST:
                // arg1 carries the toast duration and obj carries the text, both packed by
                // showToast.
                Toast.makeText(RemoteImService.this, (CharSequence)msg.obj, msg.arg1).show();
                break;
            }
        }
	    public void sendNetConnectChangeMessage() {
			Message msg = Message.obtain();
	    	msg.what = EVENT_NETWORK_STATE_CHANGED;
	    	sendMessage(msg);
	    }
    }

    public void showToast(CharSequence text, int duration) {
        // Message.obtain(handler, what, arg1, arg2, obj) puts the duration in arg1 and the text in
        // obj, which is how handleMessage reads them.
        Message msg = Message.obtain(mServiceHandler, EVENT_SHOW_TOAST, duration, 0, text);
        msg.sendToTarget();
    }
    
    /**
     * Turns connectivity broadcasts into EVENT_NETWORK_STATE_CHANGED messages. Only the CONNECTED
     * and DISCONNECTED states post one; intermediate states such as CONNECTING are ignored.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // Intents without extras are dropped.
            if (bundle != null) {
                NetworkInfo info = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                String msg = "Connectivity alert for " + info.getTypeName();
                NetworkInfo.State state = info.getState();
                if (state == NetworkInfo.State.CONNECTED) {
                    RpmmsLog.v(TAG, msg + " CONNECTED",4369);                          
                    mServiceHandler.sendNetConnectChangeMessage();
                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    msg += " DISCONNECTED";
                    // EXTRA_OTHER_NETWORK_INFO describes a network the system may have failed over
                    // to. Both branches below post the same message; the active-network check only
                    // adds a log line.
                    NetworkInfo other = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    if (other != null && other.getState() == NetworkInfo.State.CONNECTED) {
                        msg += " (OTHER CONNECTED)";
                        ConnectivityManager cm = (ConnectivityManager) RemoteImService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

                        if (cm != null) {
                            NetworkInfo backupInfo = cm.getActiveNetworkInfo();
                            if (backupInfo != null && backupInfo.getState() == NetworkInfo.State.CONNECTED) {
                            } else  {
                                RpmmsLog.v(TAG, "CM says we're connected, but no active info?",4369);
                            }
                        }
                        mServiceHandler.sendNetConnectChangeMessage();
                    }
                    else{
                        mServiceHandler.sendNetConnectChangeMessage();
                    }
                }
                
            }
        }
    }

    /**
     * Example: active type changes from 1 (Wi-Fi) to 0 (mobile) while connected, so each
     * connection gets networkTypeChanged and the state switch is skipped. With the same type and
     * CONNECTED, a pending auto-login runs, and otherwise sessions are re-established. A null
     * active NetworkInfo is treated as DISCONNECTED and leaves mNetworkType unchanged.
     */
    void networkStateChanged() {
        if (mNetworkConnectivityManager == null) return;
        NetworkInfo info = mNetworkConnectivityManager.getActiveNetworkInfo();
        NetworkInfo.State state;
        int oldNetworkType;
        if (info != null) {
            state = info.getState();
            oldNetworkType = mNetworkType;
            mNetworkType = info.getType();
        } else {
            state = NetworkInfo.State.DISCONNECTED;
            oldNetworkType = mNetworkType;
        }
        RpmmsLog.d(TAG, "networkStateChanged:" + state,4369);
        // A type change counts only when a network is usable. Otherwise the event falls through to
        // the state switch below.
        if (mNetworkType != oldNetworkType && isNetworkAvailable()) {
            for (ImConnectionAdapter conn: new ArrayList<ImConnectionAdapter>(mConnections)) {
                conn.networkTypeChanged();
            }
        } else {
            switch (state) {
            case CONNECTED:
                // The flag is cleared before autoLogin is called, so one request leads to at most
                // one auto-login here.
                if (mNeedCheckAutoLogin) {
                    mNeedCheckAutoLogin = false;
                    autoLogin();
                } else {
                    reestablishConnections();
                }
                break;
            case DISCONNECTED:
            	// A DISCONNECTED event for one network can arrive while another is already active,
            	// so connections are suspended only when nothing is connected.
            	if (!isNetworkAvailable()) {
					suspendConnections();
				}
                break;
            default:
            }
        }
    }
    
    /**
     * Only connections in state 2 are suspended; connections in any other state are left alone.
     */
    private void suspendConnections() {
        for (ImConnectionAdapter conn : new ArrayList<ImConnectionAdapter>(mConnections)) {
            // 2: logged in
            if (conn.getState() == 2) {
                conn.suspend();
            }
        }
    }
    
    /**
     * Acts only when background data is disabled. Re-enabling it does not log anyone back in.
     */
    void handleBackgroundDataSettingChange() {
    	boolean bgEnabled = isBackgroundDataEnabled();
		if (!bgEnabled) {
			for (ImConnectionAdapter conn : new ArrayList<ImConnectionAdapter>(mConnections)) {
				conn.logout();// logout active connections if background data is disabled
			}
		}
	}
    
    private boolean isBackgroundDataEnabled() {
    	return mBackgroundDataEnabled;
    }

    /**
     * Refreshes the cached flag before calling handleBackgroundDataSettingChange, because that
     * method reads the cache rather than the system setting.
     */
    private final class SettingsMonitor extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.
					equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				setBackgroundData(cm.getBackgroundDataSetting());
				handleBackgroundDataSettingChange();
			}
		}
    	
    }

	private void setBackgroundData(boolean backgroundDataSetting) {
		mBackgroundDataEnabled = backgroundDataSetting;
	}

    /**
     * Set from the "autologin" boolean extra in onStart, and cleared whenever an auto-login is
     * started.
     */
    private boolean mNeedCheckAutoLogin;
    
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent,startId);
       
        if(intent!=null){
            mNeedCheckAutoLogin = intent.getBooleanExtra("autologin", false);
        	AccountConfigEx.deleteSystemStartNum(RemoteImService.this);
        	AccountConfigEx.deleteSystemClosedflag(RemoteImService.this);
            RpmmsLog.i(TAG, "ImService.onStart, checkAutoLogin=" + mNeedCheckAutoLogin,4369);
           
            if (mNeedCheckAutoLogin) {
                mNeedCheckAutoLogin = false;
                autoLogin();
            }       
        }
        else{

            RpmmsLog.log("[Error]RemoteImService intent == null");
    		AndroidUtil.cancelAllNotifications(this);
    		// stopSelf runs before the flag checks, so any restart at the next step goes through
    		// the application rather than continuing this start.
    		stopSelf(startId);

    		if(AccountConfigEx.getSystemClosedflag(this)){
    			AccountConfigEx.deleteSystemClosedflag(this);
    			RpmmsLog.log("[Error]RemoteImService intent == null   getSystemClosedflag");
    		}
    		else if(AccountConfigEx.checkStartNum(this)){
    		    RpmmsApp.getApplication(RemoteImService.this).startImServiceIfNeedBackground();

                RpmmsLog.log("[Error]RemoteImService intent == null   checkStartNum == true");
    		}
        
        
        }
    }
    
    @Override
    public void onDestroy() {
        RpmmsLog.w(TAG, "ImService stopped.",4369);
        
        for (ImConnectionAdapter conn : new ArrayList<ImConnectionAdapter>(mConnections)) {
            conn.logout();
        }
            
        AndroidSystemService.getInstance().shutdown();
        unregisterReceiver(mConnectivityReceiver);
        unregisterReceiver(mSettingsMonitor);
        
        mStatusBarNotifier.dismissConnectionSatusNotification();
        
        RpmmsLog.close();
    }

    private void autoLogin() {//自动登录   主要是通过将连接池里面已有的链接连接上和创造新的登录链接两种方法来实现自动登录
    	RpmmsLog.start();
        // Each failed lookup below closes the cursor, if one was opened, and returns without
        // logging in.
        RpmmsLog.d(TAG, "Scaning accounts and login automatically",4369);
        
        //或取数据库中的默认账号
        Cursor c  = getContentResolver().query(EmailContent.Account.CONTENT_URI, EmailContent.Account.CONTENT_PROJECTION, "isDefault=1", null, null);
        
        if (c == null) {
            RpmmsLog.d(TAG, "autoLogin find default accountId cursor=null",4369);
            return;   
        } else if (!c.moveToFirst()) {//将指针移到第一位
        	
            RpmmsLog.d(TAG, "autoLogin find default accountId cursor fails in moving to first",4369);
        	c.close();
            return;
        }
        
        
        long curProviderId=-1;
        // Column 0 of the account projection is read as the account id, and column 6 further down
        // as the host-auth id.
        curProviderId = c.getLong(0);
        
        if (curProviderId <0) {
            RpmmsLog.d(TAG, "autoLogin find default accountId<0,accountId="+curProviderId,4369);
        	c.close();
        	return;
        }
        
        long accountId_accountConfig = AccountConfigEx.getAccountID(RemoteImService.this);
        
        // A mismatch with the id stored by AccountConfigEx is only logged; the database default
        // account id is still used.
        if (curProviderId !=accountId_accountConfig) {
        	
        	RpmmsLog.e(TAG, "autoLogin accountId mismatch,accountId of db defalut account="+curProviderId+" ,accountConfigaccountId="+accountId_accountConfig,4369);
		}
        long hostAuthId = -1;
        
        hostAuthId = c.getLong(6);
        
        if (hostAuthId <0) {
            RpmmsLog.d(TAG, "autoLogin find default hostAuthId<0,hostAuthId="+hostAuthId,4369);
        	c.close();
        	return;
        }
        c.close();
        
        // The password used for login comes from the restored HostAuth record; with no record,
        // auto-login stops.
        EmailContent.HostAuth auth=   EmailContent.HostAuth.restoreHostAuthWithId(this, hostAuthId);
        if (null==auth) {
			return;
		}
        IImConnection conn = null;
        { // try to find a reusable connection
            String loginAccount = AccountConfigEx.getLoginSection(this);
            // Reuse rule: the first connection for the same account in state 0 is reused. A
            // matching connection in any other state ends autoLogin at once, and connections for
            // other accounts are skipped.
            if (mConnections != null && mConnections.size() > 0) {
                RpmmsLog.d(TAG, "autoLogin find connection,mConnections!=null && mConnections.size()>0",4369);
            	for (Iterator<ImConnectionAdapter> it=new ArrayList<ImConnectionAdapter>(mConnections).iterator();it.hasNext();	) {
            		IImConnection candidate = it.next();
                    if (candidate != null) {
                    	try {
							if (candidate.getAccountId() == curProviderId) {//当包含当前账号时
								if (candidate.getState() == 0) {
                                    RpmmsLog.e(TAG, "autoLogin find connection,conn.getState()=ImConnection.DISCONNECTED,conn.getAccountId()="+candidate.getAccountId()+",Do Login!",4369);
									conn = candidate;
									break;//当为未链接状态时且账号相同时进行登录
								} else {//有可能发生并不是未链接状态，但是却又相同账号
									RpmmsLog.e(TAG, "autoLogin find connection,however conn.getState()!=ImConnection.DISCONNECTED,conn.getState()="
                                                    +candidate.getState()+"do not need to do autoLogin",4369);
									return;//一旦有这样的情况，就根本不需要自动登录
								}
							}
                            else{
                                RpmmsLog.e(TAG, "autoLogin find connection,accountId mismatch while conn.getAccountId()=" + candidate.getAccountId()+",while accountId of db defalut account="+curProviderId
                                        +"Try next connection",4369);
                            }
						} catch (RemoteException e) {
							// A RemoteException on one candidate only skips that candidate.
							e.printStackTrace();
                            RpmmsLog.e(TAG, "autoLogin find connection,RemoteException occurs",4369);
						}
                	}
                    else{
                        RpmmsLog.e(TAG, "autoLogin find connection,mConnections size>0,however get(0) conn=null",4369);
                    }
                    
                }
            }
            
            // Login goes ahead only when both the login section and the stored password are
            // non-empty. Otherwise nothing happens, even if a reusable connection was found.
            if(loginAccount!=null&&loginAccount.length()>0&&auth.mPassword!=null&&auth.mPassword.length()>0){
            	
	            try {
	            	
	                // create a new connection if necessary
	                if (conn == null) {//当不包含当前账号时，创建新的IImConnection连接
	                    RpmmsLog.d(TAG, "autoLogin conn==null,create a new connection",4369);
	                    // createConnection also notifies the creation listeners. If it returns
	                    // null, autoLogin ends without logging in.
	                    conn = createConnection(curProviderId);
	                    if (conn == null) return;
	                }
	                
	                RpmmsLog.v(TAG, "autoLogin accountId="+curProviderId+",username="+auth.mLogin+",login account="+FormatUtil.markNumber(loginAccount)+",password="+FormatUtil.markNumber(auth.mPassword),4369);
	                conn.login(curProviderId, loginAccount, auth.mPassword, true, 1);
	            } catch (RemoteException e) {
	                RpmmsLog.w(TAG, "autoLogin login ,RemoteException occurs",4369);
	            }
            }
        }
    }
    
}
