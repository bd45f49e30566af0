/*
 * Stand-in for the device that hosts the app: Robolectric plays Android here. It presents the
 * device as Android 1.6, starts the app's IM service and hands its binder to the app as the system
 * would, delivers the service starts the app asks for, follows the activities the app opens, and
 * runs the main looper while the app's threads talk to the stand-in servers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.Controller;
import com.netease.rpmms.email.MessagingController;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.service.MonitorContacts;
import com.netease.rpmms.im.service.ReestablishTransaction;
import com.netease.rpmms.im.provider.ContactDB;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.loginex.LoginActivityEx;
import com.netease.rpmms.loginex.LoginInfo;
import com.netease.rpmms.loginex.LoginStep2CheckActivityEx;
import com.netease.rpmms.skin.SkinManager;
import com.netease.rpmms.util.Helpers;

public class Host {
	private final Application mApp;
	private ServiceController<RemoteImService> mImService;
	private static ServiceController<RemoteImService> sImService;
	/** The activities this host launched, with their controllers. */
	private static final HashMap<Activity, ActivityController<? extends Activity>> sShown = new HashMap<Activity, ActivityController<? extends Activity>>();
	private final HashMap<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private int mStartId;

	/**
	 * Each test is a new start of the app's process: what the app keeps in static fields from an
	 * earlier start in this JVM is cleared, and the process-wide singletons belong to this app.
	 */
	public Host(Application app) {
		mApp = app;
		// the earlier start's process is gone, and its IM links and timers with it
		if (sImService != null) {
			try {
				sImService.destroy();
			} catch (RuntimeException e) {
			}
			sImService = null;
		}
		sShown.clear();
		// the earlier start's screens and its skin
		ReflectionHelpers.setStaticField(FrameworkActivityManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SkinManager.class, "mSkinManager", null);
		ReflectionHelpers.setStaticField(ContactDB.class, "mContactMgrAdapter", null);
		ReflectionHelpers.setStaticField(ContactDB.class, "mbIsSyncing", false);
		ReflectionHelpers.setStaticField(MonitorContacts.class, "mMonitor", null);
		ReflectionHelpers.setStaticField(ReestablishTransaction.class, "mResstblishTimeMillis", 0L);
		ReflectionHelpers.setStaticField(ReestablishTransaction.class, "mReestblishTimes", 0);
		ReflectionHelpers.setStaticField(ReestablishTransaction.class, "loginTask", null);
		ReflectionHelpers.setStaticField(Helpers.class, "osSDKVersion", -1);
		ReflectionHelpers.setStaticField(MessagingController.class, "inst", null);
		ReflectionHelpers.setStaticField(AndroidSystemService.class, "sInstance", null);
		ReflectionHelpers.setStaticField(Controller.class, "sInstance", null);
		// the mail stores of an earlier start, and the server table it got from the dispatch server
		ReflectionHelpers.setStaticField(Store.class, "sStores", new HashMap<String, Store>());
		ReflectionHelpers.setStaticField(Helpers.class, "bGetServerInfo", false);
		ReflectionHelpers.setStaticField(LoginStep2CheckActivityEx.class, "second", 180);
		// a thread of the earlier start that outlived it may have brought up one of the app's
		// providers (Robolectric does so on first use) on that start's files: this process has its own
		try {
			for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				ContentProvider p = ShadowContentResolver.getProvider(Uri.parse("content://" + pi.authority));
				if (p != null && p.getContext().getApplicationContext() != app) {
					Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider.class)).create(pi);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Controller.getInstance(app);
		// a device names its networks; Robolectric's have no type name
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// no SDK sandbox on this device: activities in a tab (LocalActivityManager) start as plain ones
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Android 1.6 reports its SDK as "4"; the app checks that value. */
	public static void presentAsAndroid16() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
	}

	/**
	 * The phone's data goes through the carrier's WAP access point ("cmwap"), so its HTTP takes the
	 * carrier's gateway, whose address the setting rpmms.gateway.host points at the stand-in (WapGateway).
	 */
	public void presentCarrierWap() {
		System.setProperty("rpmms.gateway.host", WapGateway.ADDRESS);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(mobile).setExtraInfo("cmwap");
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	/** A device with an SD card in, with free space (blocks of ShadowStatFs.BLOCK_SIZE bytes). */
	public static void mountSdCard(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks * 2, freeBlocks, freeBlocks);
	}

	/** Creates the app's IM service and gives its binder to whoever binds to it. */
	public RemoteImService installImService() {
		ComponentName name = new ComponentName(mApp.getPackageName(), RemoteImService.class.getName());
		mImService = Robolectric.buildService(RemoteImService.class, new Intent().setComponent(name)).create();
		shadowOf(mApp).setComponentNameAndServiceForBindService(name, mImService.get().onBind(null));
		sImService = mImService;
		return mImService.get();
	}

	/** Creates another of the app's services; the starts the app asks for reach it in pump(). */
	public <T extends Service> T installService(Class<T> cls) {
		ServiceController<T> c = Robolectric.buildService(cls).create();
		mServices.put(cls.getName(), c);
		return c.get();
	}

	/** Runs what is queued on the main looper and delivers the service stops and starts the app asked for. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent stopped;
		while ((stopped = shadowOf(mApp).getNextStoppedService()) != null) {
			if (mImService != null && stopped.getComponent() != null
					&& RemoteImService.class.getName().equals(stopped.getComponent().getClassName())) {
				mImService.destroy();
				mImService = null;
				sImService = null;
			}
		}
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			if (mImService != null && started.getComponent() != null
					&& RemoteImService.class.getName().equals(started.getComponent().getClassName())) {
				mImService.withIntent(started).startCommand(0, ++mStartId);
			} else if (started.getComponent() != null && mServices.containsKey(started.getComponent().getClassName())) {
				mServices.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++mStartId);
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
		return launch(cls, intent);
	}

	/** As the system does: an activity that finishes in onCreate is neither started nor resumed. */
	private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
		}
		sShown.put(c.get(), c);
		return c.get();
	}

	/** A screen the app opened covers this one: the system pauses and stops it. */
	public static void cover(Activity below) {
		sShown.get(below).pause().stop();
	}

	/** A shown screen finished: the system takes it off the screen and destroys it. */
	public static void close(Activity finished) {
		ActivityController<? extends Activity> c = sShown.remove(finished);
		if (c != null) {
			c.pause().stop().destroy();
		}
	}

	/**
	 * The screens over this one have closed: the system restarts and resumes it, querying again
	 * the cursors it (or an activity in its tabs) manages, as Android does on a restart.
	 */
	public static void uncover(Activity below) {
		requeryManagedCursors(below);
		sShown.get(below).restart().resume();
	}

	private static void requeryManagedCursors(Activity activity) {
		for (Cursor c : shadowOf(activity).getManagedCursors()) {
			if (!c.isClosed()) {
				c.requery();
			}
		}
		if (activity instanceof ActivityGroup) {
			List<?> records = ReflectionHelpers.getField(((ActivityGroup) activity).getLocalActivityManager(), "mActivityArray");
			for (Object r : records) {
				Activity child = ReflectionHelpers.getField(r, "activity");
				if (child != null) {
					requeryManagedCursors(child);
				}
			}
		}
	}

	/**
	 * Logs a bound account in as a user of the app would after binding: the account exists on the
	 * stand-ins (Accounts, bound to the phone), the app's config holds it as the app writes it once
	 * a bind succeeded (LoginActivityEx), and the app is started from its launcher and followed
	 * through auto-login. Returns the screen it reaches, MainInterface or AccountSetupOptions on
	 * the first login, once the IM link is logged in (status 202) or the app gave it up (its dialog
	 * shown); or the login screen with its error dialog when the login failed there. Needs the
	 * stand-ins running (Servers).
	 */
	public Activity loginBoundAccount(String phone, String mail, String password) throws Exception {
		presentAsAndroid16();
		Accounts.put(mail, password);
		Accounts.bindPhone(mail, phone);
		storeBoundAccount(mApp, phone, mail, password);
		if (mImService == null) {
			installImService();
		}
		Activity startup = follow(start(AccountTransActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		final Activity login = follow(startup);
		if (!(login instanceof LoginActivityEx)) {
			return login;
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 20000);
		Activity next = follow(login);
		if (next == null) {
			return login;
		}
		final RpmmsApp rpmms = RpmmsApp.getApplication(mApp);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// or the app dropped the connection (login refused, kicked out)
				return rpmms.getConnectionStatus() == 202 || rpmms.getConnection() == null;
			}
		}, 20000);
		return next;
	}

	/**
	 * The config the app writes after a bind (LoginActivityEx.BindThread and onMessageBindOk), with
	 * the account's number and mail as the IM server reported them at that first login
	 * (LoginTransaction; LoginStep3CreateActivityEx stores them the same way).
	 */
	public static void storeBoundAccount(Application app, String phone, String mail, String password) {
		LoginInfo info = new LoginInfo(LoginInfo.TYPE_BIND);
		ReflectionHelpers.callInstanceMethod(info, "setPhoneNumber", ClassParameter.from(String.class, phone));
		ReflectionHelpers.callInstanceMethod(info, "setEmail", ClassParameter.from(String.class, mail));
		ReflectionHelpers.callInstanceMethod(info, "setPassword", ClassParameter.from(String.class, password));
		info.setLoginAccount(phone);
		AccountConfigEx.SetLoginSection(app, phone);
		AccountConfigEx.DeleteExistAccountConfig(app);
		ReflectionHelpers.callInstanceMethod(info, "wriete2ConfigFile", ClassParameter.from(Context.class, app));
		AccountConfigEx.SetAccountEMailService(app, mail);
		AccountConfigEx.SetAccountNumberService(app, phone);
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
		return launch(cls, next);
	}

	/** Hands the result that a finished activity set to the one that started it for a result. */
	public static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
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
