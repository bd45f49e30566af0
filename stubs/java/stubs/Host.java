/*
 * Stand-in for the device that hosts the app: Robolectric plays Android here. It presents the
 * device as Android 1.6, starts the app's IM service and hands its binder to the app as the system
 * would, delivers the service starts the app asks for, follows the activities the app opens, and
 * runs the main looper while the app's threads talk to the stand-in servers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.MessagingController;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.util.Helpers;

public class Host {
	private final Application mApp;
	private ServiceController<RemoteImService> mImService;
	private int mStartId;

	/**
	 * Each test is a new start of the app's process: what the app keeps in static fields from an
	 * earlier start in this JVM is cleared, and the process-wide singletons belong to this app.
	 */
	public Host(Application app) {
		mApp = app;
		ReflectionHelpers.setStaticField(Helpers.class, "osSDKVersion", -1);
		ReflectionHelpers.setStaticField(MessagingController.class, "inst", null);
		ReflectionHelpers.setStaticField(AndroidSystemService.class, "sInstance", null);
		ReflectionHelpers.setStaticField(Controller.class, "sInstance", null);
		Controller.getInstance(app);
	}

	/** Android 1.6 reports its SDK as "4"; the app checks that value. */
	public static void presentAsAndroid16() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
	}

	/** Creates the app's IM service and gives its binder to whoever binds to it. */
	public RemoteImService installImService() {
		ComponentName name = new ComponentName(mApp.getPackageName(), RemoteImService.class.getName());
		mImService = Robolectric.buildService(RemoteImService.class, new Intent().setComponent(name)).create();
		shadowOf(mApp).setComponentNameAndServiceForBindService(name, mImService.get().onBind(null));
		return mImService.get();
	}

	/** Runs what is queued on the main looper and delivers the service starts the app asked for. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			if (mImService != null && started.getComponent() != null
					&& RemoteImService.class.getName().equals(started.getComponent().getClassName())) {
				mImService.withIntent(started).startCommand(0, ++mStartId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds; false after the time is up. */
	public boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Builds the next activity that the given one started, from the intent it made. */
	@SuppressWarnings("unchecked")
	public Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(mApp).getNextStartedActivity();
		}
		if (next == null || next.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The texts that the activity's window shows, in order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
