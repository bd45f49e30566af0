package com.netease.rpmms.im.service.old;

import android.content.Context;

import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.engine.SmsService;
import com.netease.rpmms.im.engine.SystemService;
import com.netease.rpmms.im.receiver.RpmmsSmsService;

import java.util.Timer;

/**
 * The process-wide SystemService. initialize keeps the very context it is given (the
 * RemoteImService), which the engine classes cast back to RemoteImService.
 */
public class AndroidSystemService extends SystemService {
	private static AndroidSystemService sInstance;

	private Context mContext;
	private AndroidHeartbeatService mHeartbeatService;
	private RpmmsSmsService mSmsService;
	private Timer mTimer;

	private AndroidSystemService() {
	}

	public static synchronized AndroidSystemService getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidSystemService();
		}
		return sInstance;
	}

	public synchronized void initialize(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public synchronized HeartbeatService getHeartbeatService() {
		if (mHeartbeatService == null) {
			mHeartbeatService = new AndroidHeartbeatService();
		}
		return mHeartbeatService;
	}

	@Override
	public synchronized SmsService getSmsService() {
		if (mSmsService == null) {
			mSmsService = new RpmmsSmsService(mContext);
		}
		return mSmsService;
	}

	public synchronized Timer getTimer() {
		if (mTimer == null) {
			mTimer = new Timer("RpmmsTimer", true);
		}
		return mTimer;
	}

	/**
	 * Stops all heartbeats, timer tasks and SMS listening. A later call of a getter starts a new
	 * one.
	 */
	public synchronized void shutdown() {
		if (mHeartbeatService != null) {
			mHeartbeatService.shutdown();
			mHeartbeatService = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mSmsService != null) {
			mSmsService.stop();
			mSmsService = null;
		}
	}
}
