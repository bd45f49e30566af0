/*
 * A Service base that holds one untimed partial wake lock while it is started or bound. onStart
 * takes the lock and marks it start-owned, while onBind takes it only when nothing holds it yet.
 * onUnbind frees only a bind-owned lock that the start path has not claimed, and onDestroy frees
 * only a start-owned one. A service that is both bound and started therefore keeps the lock until
 * it is destroyed.
 */
package com.netease.rpmms.framework.ManagerWakeLocker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class ServiceEx extends Service
{
	private boolean mWakeLockOnStart = false;
	private boolean mWakeLockOnBind  = false;
	private PowerManager.WakeLock mWakeLock = null;
	@Override
	public IBinder onBind(Intent intent)
	{
		if (mWakeLock == null && mWakeLockOnStart == false)
		{
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial");
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire();
			mWakeLockOnBind = true;
		}
		return null;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		if (mWakeLock != null && mWakeLockOnStart)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
		mWakeLockOnStart = false;
		super.onDestroy();
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if (mWakeLock == null)
		{
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial");
		}
		if (mWakeLock != null)
		{
			// The lock is not reference counted, so repeated onStart calls keep a single hold that
			// one release undoes.
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire();
			mWakeLockOnStart = true;
		}
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (mWakeLock != null && mWakeLockOnBind && !mWakeLockOnStart)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
		mWakeLockOnBind = false;
		return super.onUnbind(intent);
	}

}
