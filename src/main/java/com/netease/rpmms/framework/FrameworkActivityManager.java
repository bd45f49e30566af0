/*
 * Process-wide registry of live framework activities, kept as a stack in creation order. The
 * activity base classes call the static hooks from their lifecycle callbacks: creation pushes,
 * destruction removes that exact instance wherever it sits. Callers use the singleton to read the
 * top or second-from-top entry, finish everything at once, or send a skin-change notice to each
 * entry from bottom to top.
 */
package com.netease.rpmms.framework;

import android.app.Activity;

import com.netease.rpmms.im.service.RpmmsLog;

import java.util.Stack;

public class FrameworkActivityManager {

	/**
	 * Bottom is the oldest registered activity and the last element is the newest; duplicates are
	 * not filtered out.
	 */
	public Stack<Activity> mActivityStack = new Stack<Activity>();

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	static private FrameworkActivityManager instance = null;

	private static String TAG = "FrameworkActivityManager";
	/**
	 * When true, push and remove operations are logged with the activity's class name.
	 */
	boolean DEBUG = true;

	private FrameworkActivityManager() {
	}

	static public FrameworkActivityManager getInstance() {
		if (instance == null) {
			instance = new FrameworkActivityManager();
		}

		return instance;
	}

	static public void onActivityCreate(Activity activity) {
		FrameworkActivityManager.getInstance().pushActivity(activity);
	}

	/**
	 * Removes the given instance from any position, not only the top, because activities can be
	 * destroyed out of order.
	 */
	static public void onActivityDestroy(Activity activity) {
		FrameworkActivityManager.getInstance().popActivity(activity);
	}

	static public void onActivityPause(Activity activity) {

	}

	static public void onActivityResume(Activity activity) {

	}

	static public void onActivityStart(Activity activity) {

	}

	static public void onActivityStop(Activity activity) {

	}

	/**
	 * Returns the newest entry; Vector.lastElement throws NoSuchElementException when the stack is
	 * empty.
	 */
	public Activity currentActivity() {
		return mActivityStack.lastElement();
	}

	/**
	 * Second entry from the top, e.g. for stack [A, B, C] it returns B; with one entry or none it
	 * returns null.
	 */
	public Activity getNextTopActivity() {
		if (mActivityStack.size() > 1) {
			Activity activity = mActivityStack.elementAt(mActivityStack.size() - 2);
			return activity;
		} else {
			return null;
		}
	}

	/**
	 * Drops the top entry without finishing it; does nothing on an empty stack.
	 */
	public void popActivity() {
		if (mActivityStack.isEmpty()) {
			return;
		}
		Activity activity = mActivityStack.pop();
		if (activity != null && DEBUG) {
			RpmmsLog.i(TAG,
					"popActivity activity is:" + activity.getClass().toString(),
					4369);
		}
	}
	
	/**
	 * Stack.remove drops the first entry equal to act and leaves the stack unchanged if act is
	 * absent; null is ignored.
	 */
	public void popActivity(Activity act) {
		if (act != null) {
			if (DEBUG) {
				RpmmsLog.i(TAG,
						"popActivity activity is:" + act.getClass().toString(),
						4369);
			}
			mActivityStack.remove(act);
		}
	}

	/**
	 * Pops from top to bottom and finishes each activity; their later onDestroy removals then find
	 * nothing left to remove.
	 */
	public void popAndFinishAllActivity() {
		while (mActivityStack.size() > 0) {
			Activity act = mActivityStack.pop();
			if (act != null) {
				act.finish();
			}
		}
	}

	/**
	 * Finishes every entry except acti, then pushes acti back, leaving a one-entry stack even if
	 * acti was never registered; a null acti leaves the stack empty.
	 */
	public void popAndFinishAllActivityExceptOne(Activity acti) {
		while (mActivityStack.size() > 0) {
			Activity act = mActivityStack.pop();
			if (act != null && act != acti) {
				act.finish();
			}
		}
		pushActivity(acti);
	}

	/**
	 * Null is ignored; the same activity pushed twice appears twice.
	 */
	public void pushActivity(Activity activity) {
		if (activity != null) {
			if (DEBUG) {
				RpmmsLog.i(TAG,
						"pushActivity activity is:"
								+ activity.getClass().toString(),
						4369);
			}
			mActivityStack.add(activity);
		}
	}

	public int sizeOfActivity() {
		return mActivityStack.size();
	}

	/**
	 * Walks from bottom to top and notifies only entries that implement SkinInterface.
	 */
	public void upDateActivitys() {
		for (int i = 0; i < mActivityStack.size(); ++i) {
			Activity activity = mActivityStack.get(i);
			if (activity instanceof SkinInterface) {
				((SkinInterface) activity).onSkinChanged();
			}
		}
	}
}
