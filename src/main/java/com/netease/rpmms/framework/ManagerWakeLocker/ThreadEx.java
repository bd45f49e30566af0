/*
 * A Thread that first runs any given RunnableEx through super.run. It then holds a named partial
 * lock from ManagerWakeLocker only around runWithWakeLocker and releases it in finally.
 */
package com.netease.rpmms.framework.ManagerWakeLocker;

public class ThreadEx extends Thread
{
	 static String          TAG = "ThreadEx";
	public ThreadEx()
	{
		super();
	}
	public ThreadEx(RunnableEx runnable)
	{
		super(runnable);
	}
	public ThreadEx(RunnableEx runnable, String threadName)
	{
		super(runnable, threadName);
	}

	@Override @Deprecated
	public void run()
	{
		super.run();
		// The thread id makes the name differ between threads that start in the same millisecond.
		String partialName = ThreadEx.this.getClass().getName()+System.currentTimeMillis()+"_"+getId();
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

	public void runWithWakeLocker()
	{

	}

}
