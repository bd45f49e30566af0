package com.netease.rpmms.im.service.old;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.service.RpmmsLog;

import java.util.IdentityHashMap;

/**
 * Timer-based HeartbeatService. Each callback has at most one pending alarm, kept per callback
 * object; starting it again replaces the pending one. Alarms run on one background thread. When an
 * alarm fires, sendHeartbeat's result decides what follows: 0 stops it, a positive value runs it
 * again after that many milliseconds (unless the callback rescheduled or stopped itself).
 */
public class AndroidHeartbeatService implements HeartbeatService {
	private static final String TAG = "AndroidHeartbeatService";

	private final HandlerThread mThread;
	private final Handler mHandler;
	private final IdentityHashMap<Callback, Alarm> mAlarms = new IdentityHashMap<Callback, Alarm>();

	public AndroidHeartbeatService() {
		mThread = new HandlerThread("RpmmsHeartbeat");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	public synchronized void startHeartbeat(Callback callback, long defaultSendTime) {
		if (callback == null) {
			return;
		}
		Alarm alarm = mAlarms.get(callback);
		if (alarm != null) {
			mHandler.removeCallbacks(alarm);
		}
		alarm = new Alarm(callback);
		mAlarms.put(callback, alarm);
		mHandler.postDelayed(alarm, defaultSendTime < 0 ? 0 : defaultSendTime);
	}

	public void reStartHeartbeat(Callback callback, long defaultSendTime) {
		startHeartbeat(callback, defaultSendTime);
	}

	public synchronized boolean isStartHeartbeat(Callback callback) {
		return mAlarms.containsKey(callback);
	}

	public synchronized void stopHeartbeat(Callback callback) {
		Alarm alarm = mAlarms.remove(callback);
		if (alarm != null) {
			mHandler.removeCallbacks(alarm);
		}
	}

	/**
	 * Drops every pending alarm and ends the alarm thread.
	 */
	public synchronized void shutdown() {
		for (Alarm alarm : mAlarms.values()) {
			mHandler.removeCallbacks(alarm);
		}
		mAlarms.clear();
		mThread.quit();
	}

	private final class Alarm implements Runnable {
		private final Callback mCallback;

		Alarm(Callback callback) {
			mCallback = callback;
		}

		public void run() {
			synchronized (AndroidHeartbeatService.this) {
				// a replaced or stopped alarm does nothing
				if (mAlarms.get(mCallback) != this) {
					return;
				}
				// kept during the call: the callback may start or stop itself
			}
			long next = 0;
			try {
				next = mCallback.sendHeartbeat();
			} catch (Exception e) {
				RpmmsLog.e(TAG, "sendHeartbeat failed: " + e, 4369);
			}
			synchronized (AndroidHeartbeatService.this) {
				if (mAlarms.get(mCallback) == this) {
					if (next > 0) {
						mHandler.postDelayed(this, next);
					} else {
						mAlarms.remove(mCallback);
					}
				}
			}
		}
	}
}
