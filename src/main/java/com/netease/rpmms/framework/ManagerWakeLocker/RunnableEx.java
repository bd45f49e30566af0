package com.netease.rpmms.framework.ManagerWakeLocker;

public abstract class RunnableEx implements Runnable
{
	private static final java.util.concurrent.atomic.AtomicLong sSeq = new java.util.concurrent.atomic.AtomicLong();
	 static String          TAG = "RunnableEx";
	@Override @Deprecated
	public void run()
	{
		// The key is the class name plus the current milliseconds and a per-run sequence number. The lock is released in finally
		// even when the work throws.
		String partialName = RunnableEx.this.getClass().getName()+System.currentTimeMillis()+"_"+sSeq.incrementAndGet();
		ManagerWakeLocker.getInstance().acquirePartial(partialName);
		
		try
		{
			runWithWakeLocker();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ManagerWakeLocker.getInstance().releasePartial(partialName);
		}
	}

	public abstract void runWithWakeLocker();

}
