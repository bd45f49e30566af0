/*
 * Keeps one partial CPU wake lock per requester name in a map, so callers can keep the CPU awake
 * around work and release it by the same name. A shared instance comes from getInstance. The
 * one-argument acquirePartial needs mProcessContext set first; otherwise it does nothing. Every
 * lock is non-reference-counted and taken with a DURATION_LOCKED_LONG timeout, so it lapses on its
 * own if never released. All public instance methods synchronize on the instance, which guards the
 * map.
 */
package com.netease.rpmms.framework.ManagerWakeLocker;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.HashMap;
import java.util.Iterator;

public class ManagerWakeLocker
{
	/* 长：15分钟
	 * 中：5分钟
	 * 短：1分钟
	 */
	public static int DURATION_LOCKED_LONG   = 1000 * 60 * 15;
	public static int DURATION_LOCKED_MIDDLE = 1000 * 60 * 5;
	public static int DURATION_LOCKED_SHORT  = 1000 * 60;

	static final String TAG               = "ManagerWakeLocker";
	static final String WAKELOCK_Partial  = "partial";
	static final String WAKELOCK_FULL     = "full";

	public  synchronized void acquirePartial(Context context, String requesterName)
	{
		try
		{
			if (mPartialWakeLockMap == null)
			{
				return;
			}
			// A repeated name keeps the first lock, and the second caller gets no lock of its own.
			if (mPartialWakeLockMap.containsKey(requesterName))
			{
				return;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_Partial);
			wakelock.setReferenceCounted(false);
			// The timeout is read at each call: 1000*60*15 = 900000 ms. The field is public and
			// not final, so a new value applies only to later acquisitions.
			wakelock.acquire(DURATION_LOCKED_LONG);
			mPartialWakeLockMap.put(requesterName,wakelock);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	// 使用进程级的Context来获取PowerManager
	public synchronized void acquirePartial(String requesterName)
	{
		if (mProcessContext != null)
		{
			acquirePartial(mProcessContext, requesterName);
		}
	}
	public static Context mProcessContext = null;
	public synchronized void releaseAll()
	{
		releasePartial();
	}
	public synchronized void releasePartial()
	{
		if (mPartialWakeLockMap != null)
		{
			Iterator<String> keySets = mPartialWakeLockMap.keySet().iterator();
			if (keySets != null)
			{
				for (;keySets.hasNext();)
				{
					WakeLock wakelock = mPartialWakeLockMap.get(keySets.next());
					if (wakelock != null)
					{
						wakelock.release();
					}
				}
			}
			// The map is cleared after the loop rather than during it, so the key iterator stays
			// valid.
			mPartialWakeLockMap.clear();
		}
	}
	public synchronized void releasePartial(String requesterName)
	{
		if (mPartialWakeLockMap != null)
		{
			if (mPartialWakeLockMap.containsKey(requesterName))
			{
				WakeLock wakeLock = mPartialWakeLockMap.remove(requesterName);
				if (wakeLock != null)
				{
					wakeLock.release();
				}
			}
		}
	}

	HashMap<String, WakeLock> mPartialWakeLockMap;

	public static synchronized ManagerWakeLocker getInstance()
	{
		if (mManagerWakeLocker == null)
		{
			mManagerWakeLocker = new ManagerWakeLocker();
		}
		return mManagerWakeLocker;
	}
	private static ManagerWakeLocker mManagerWakeLocker = null;

	public ManagerWakeLocker()
	{
		mPartialWakeLockMap = new HashMap<String, WakeLock>(10);
	}


}
