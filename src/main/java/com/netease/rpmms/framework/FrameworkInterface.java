/*
 * Lifecycle hooks each framework activity base class implements, each receiving the activity whose
 * callback fired.
 */
package com.netease.rpmms.framework;

import android.app.Activity;

public interface FrameworkInterface {
	public void onActivityCreate(Activity activity);

	public void onActivityDestroy(Activity activity);

	public void onActivityPause(Activity activity);

	public void onActivityResume(Activity activity);

	public void onActivityStart(Activity activity);

	public void onActivityStop(Activity activity);
}
