/*
 * Checks login of a phone-bound account against servers shared by the class: automatic login from
 * the launcher, manual login with a changed or wrong password, an automatic login the server
 * refuses, and offline login. toLoginScreen prepares the account on the server and in the app's
 * stored config, with auto-login off and the agreement and first run already settled, so the
 * launcher ends on the bind screen. logIn then fills the password and offline box, presses Login
 * and waits until the login screen finishes or a dialog appears; each test then checks which
 * outcome it got. Each test uses its own phone and mail, so records on the shared server stay
 * apart.
 */
package com.netease.rpmms.loginex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.setup.AccountSetupOptions;
import com.netease.rpmms.im.service.RpmmsErrorInfo;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ImLoginTest {
	/**
	 * Set in startServers before the first test and stopped after the last; shared by all tests.
	 */
	private static Servers sServers;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		sServers.stop();
	}

	@Test
	public void autoLoginFromTheLauncherReachesMailSetup() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		// loginBoundAccount returns the screen reached after login, which here must be the mail
		// setup options.
		Activity screen = host.loginBoundAccount("13800000001", "alice@163.com", "secret");
		assertTrue(String.valueOf(screen), screen instanceof AccountSetupOptions);
		assertTrue(sServers.im.isOnline("alice@163.com"));
		// The server keeps the client info sent at login; the entry under this key must read
		// Android.
		assertEquals("Android", sServers.im.clientInfo("alice@163.com").get(0xA000D));
	}

	@Test
	public void manualLoginWithThePasswordChangedElsewhere() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Activity bind = toLoginScreen(host, app, "13800000002", "bob@163.com", "old");
		// The server's password changes after the app stored the old one, so only the typed
		// password can succeed.
		Accounts.put("bob@163.com", "new");
		Activity login = logIn(host, bind, "new", false);
		Activity next = host.follow(login);
		assertTrue(String.valueOf(next), next instanceof AccountSetupOptions);
		// The next screen may come before the server lists the user, so that is awaited rather
		// than checked at once.
		assertTrue(host.waitFor(online("bob@163.com"), 10000));
	}

	@Test
	public void wrongPasswordShowsTheAppsError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Activity bind = toLoginScreen(host, app, "13800000003", "carol@163.com", "secret");
		logIn(host, bind, "wrong", false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the app's error text for 202, and the message asks to try again.
		assertEquals(RpmmsErrorInfo.getErrorInfo(202), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.account_failure_tryagain), shadowOf(dialog).getMessage().toString());
		assertFalse(sServers.im.isOnline("carol@163.com"));
	}

	@Test
	public void autoLoginRefusedByTheServerShowsTheAppsError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Host.presentAsAndroid16();
		// The stored config keeps the old password while the server now expects another, so the
		// automatic login the launcher starts is refused.
		Host.storeBoundAccount(app, "13800000004", "dan@163.com", "secret");
		Accounts.put("dan@163.com", "changed");
		Accounts.bindPhone("dan@163.com", "13800000004");
		host.installImService();
		Activity startup = host.follow(Host.start(AccountTransActivity.class, null));
		// One second of looper time lets the startup screen move on to the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final Activity login = host.follow(startup);
		// The login screen finishes first; the error dialog is only awaited after following to the
		// screen that comes next.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		}, 10000));
		host.follow(login);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RpmmsErrorInfo.getErrorInfo(202), shadowOf(dialog).getTitle().toString());
		assertFalse(sServers.im.isOnline("dan@163.com"));
	}

	@Test
	public void offlineLoginNeedsNoServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Activity bind = toLoginScreen(host, app, "13800000005", "eve@163.com", "secret");
		Activity login = logIn(host, bind, "secret", true);
		Activity next = host.follow(login);
		assertTrue(String.valueOf(next), next instanceof AccountSetupOptions);
		// An offline login ends with status 206 and the server never sees the user.
		assertEquals(206, RpmmsApp.getApplication(app).getConnectionStatus());
		assertFalse(sServers.im.isOnline("eve@163.com"));
	}

	/** A bound account that does not log in by itself: the launcher leads to the login screen. */
	private static Activity toLoginScreen(Host host, Application app, String phone, String mail, String password)
			throws Exception {
		Host.presentAsAndroid16();
		Accounts.put(mail, password);
		Accounts.bindPhone(mail, phone);
		Host.storeBoundAccount(app, phone, mail, password);
		// Auto-login off, the agreement accepted and first run cleared make the launcher stop at
		// the bind screen instead of logging in or asking for the agreement.
		AccountConfigEx.SetAccountAutoLogin(app, false);
		AccountConfigEx.SetAcceptProtcolFlag(app, true);
		AccountConfigEx.SetFirstRunFlag(app, false);
		host.installImService();
		Activity startup = host.follow(Host.start(AccountTransActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity bind = host.follow(startup);
		assertTrue(String.valueOf(bind), bind instanceof LoginBindActivityEx);
		return bind;
	}

	/** Types the password on the login screen, presses Login, and waits for the login's outcome. */
	private static Activity logIn(Host host, Activity bind, String password, boolean offline) throws Exception {
		((EditText) bind.findViewById(R.id.login_input_id_password)).setText(password);
		((CheckBox) bind.findViewById(R.id.login_input_id_offline)).setChecked(offline);
		// Login opens LoginActivityEx, followed and checked before waiting.
		bind.findViewById(R.id.login_input_id_login).performClick();
		final Activity login = host.follow(bind);
		assertTrue(String.valueOf(login), login instanceof LoginActivityEx);
		// Either outcome ends the wait: the login screen finishing, or any dialog appearing; the
		// limit is 20000 here.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 20000));
		return login;
	}

	/**
	 * True while the server lists the user as online.
	 */
	private static Callable<Boolean> online(final String user) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return sServers.im.isOnline(user);
			}
		};
	}
}
