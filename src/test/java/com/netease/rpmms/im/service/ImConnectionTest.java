/*
 * Checks the IM link of a logged-in bound account: echoes after idle time, recovery after the
 * server drops the link, kick-outs, password change from the tools list, and the home menu's
 * online, switch-off and exit items. One set of servers is started before the first test and
 * stopped after the last, and each test logs in its own phone number and mail address, so their
 * records on the shared servers stay apart. Each test acts through activities or the server, then
 * asserts on conditions passed to waitFor with a limit. The helpers at the end build those
 * conditions, and passingTime moves the app's clock forward so that time-driven work can run.
 */
package com.netease.rpmms.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;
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
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms.tools.ChangePwActivity;
import com.netease.rpmms.tools.ToolListActivity;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ImConnectionTest {
	/**
	 * Shared by every test in the class; startServers sets it before the first test and
	 * stopServers stops it after the last.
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
	public void anEchoAfterIdleTimeIsAnswered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000011", "dave@163.com", "secret");
		// The count is read after login, so the wait below passes only when a new echo arrives,
		// not on echoes already counted.
		final int echoes = sServers.im.echoCount("dave@163.com");
		// The app's clock only moves when the test moves it, so each check first advances it 10
		// seconds; without passingTime no idle time would pass and no echo would be sent.
		assertTrue(host.waitFor(passingTime(new Callable<Boolean>() {
			public Boolean call() {
				return sServers.im.echoCount("dave@163.com") > echoes;
			}
		}), 10000));
		// After the echo the status is still 202 and the server still lists the user, so the echo
		// kept the link up.
		assertEquals(202, RpmmsApp.getApplication(app).getConnectionStatus());
		assertTrue(sServers.im.isOnline("dave@163.com"));
	}

	@Test
	public void aDroppedLinkIsFoundByTheKeepAliveAndReestablished() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RpmmsApp rpmms = RpmmsApp.getApplication(app);
		Host host = new Host(app);
		host.loginBoundAccount("13800000012", "erin@163.com", "secret");
		assertTrue(sServers.im.disconnect("erin@163.com"));
		// the echo after idle time goes unanswered: the link is given up, then logged in again
		assertTrue(host.waitFor(passingTime(status(rpmms, 205)), 10000));
		assertTrue(host.waitFor(passingTime(status(rpmms, 202)), 10000));
		assertTrue(sServers.im.isOnline("erin@163.com"));
	}

	@Test
	public void aKickOutAsUnboundForgetsTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000019", "leo@163.com", "secret");
		// The home screen is open when the kick-out arrives, and the dialog that follows is read
		// as the latest AlertDialog.
		Host.start(MainInterface.class, new Intent(app, MainInterface.class));
		assertTrue(sServers.im.kickOut("leo@163.com", 2));
		assertTrue(host.waitFor(dialogShown(), 10000));
		// The expected title is the app's own text for -1202, so the test follows whatever
		// RpmmsErrorInfo maps that code to.
		assertEquals(RpmmsErrorInfo.getErrorInfo(-1202), shadowOf(latestDialog()).getTitle().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// Once the dialog is confirmed, the stored config no longer yields a valid bound account;
		// it is reported as a new user.
		assertEquals(AccountConfigEx.TAccountValidType.EAccountValidNewUser, AccountConfigEx.checkAccountValid(app));
	}

	@Test
	public void changePasswordFromTheToolsChangesTheServersPassword() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000013", "frank@163.com", "secret");
		// Returns the change-password screen after its answer dialog has been shown.
		Activity screen = changePassword(host, "secret", "fresh");
		assertEquals(app.getString(R.string.change_cuscess), shadowOf(latestDialog()).getMessage().toString());
		// Both checks are needed: the new password must work on the server, and the old one must
		// stop working.
		assertTrue(Accounts.matches("frank@163.com", "fresh"));
		assertFalse(Accounts.matches("frank@163.com", "secret"));
		// the next login (auto-login from the stored config) uses the new one
		assertEquals("fresh", AccountConfigEx.getAccountPassword(app));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// Pressing OK on the success dialog finishes the change-password screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void changePasswordWithAWrongCurrentPasswordIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000014", "grace@163.com", "secret");
		changePassword(host, "guess", "fresh");
		// The expected message is the two app strings joined with nothing between them.
		assertEquals(app.getString(R.string.change_error) + app.getString(R.string.change_error_password),
				shadowOf(latestDialog()).getMessage().toString());
		// A refused change leaves the server's password as it was.
		assertTrue(Accounts.matches("grace@163.com", "secret"));
	}

	@Test
	public void goingOfflineAndOnlineFromTheHomeMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final RpmmsApp rpmms = RpmmsApp.getApplication(app);
		Host host = new Host(app);
		host.loginBoundAccount("13800000015", "heidi@163.com", "secret");
		Activity home = Host.start(MainInterface.class, new Intent(app, MainInterface.class));
		// The same menu item is used twice: the first click must bring the status to 206 and take
		// the user off the server, the second must bring back 202. Both the app's status and the
		// server's view are awaited, so either one changing alone does not pass.
		shadowOf(home).clickMenuItem(R.id.menu_online_mode);
		assertTrue(host.waitFor(status(rpmms, 206), 10000));
		assertTrue(host.waitFor(offline("heidi@163.com"), 10000));
		shadowOf(home).clickMenuItem(R.id.menu_online_mode);
		assertTrue(host.waitFor(status(rpmms, 202), 10000));
		assertTrue(sServers.im.isOnline("heidi@163.com"));
	}

	@Test
	public void switchingOffLogsOutAndReturnsToTheLoginScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000016", "ivan@163.com", "secret");
		Activity home = Host.start(MainInterface.class, new Intent(app, MainInterface.class));
		shadowOf(home).clickMenuItem(R.id.menu_switchoff);
		// follow gives the activity started from the home screen; its String.valueOf below serves
		// as the failure message, showing which screen, or null, came instead.
		Activity next = host.follow(home);
		assertTrue(String.valueOf(next), next instanceof LoginBindActivityEx);
		assertTrue(host.waitFor(offline("ivan@163.com"), 10000));
	}

	@Test
	public void exitingClosesTheAppAndItsLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000017", "judy@163.com", "secret");
		Activity home = Host.start(MainInterface.class, new Intent(app, MainInterface.class));
		shadowOf(home).clickMenuItem(R.id.menu_exit);
		// Exit asks for confirmation; the positive button is pressed and pump runs the work it
		// posts before the screen is checked.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(home.isFinishing());
		assertTrue(host.waitFor(offline("judy@163.com"), 10000));
	}

	@Test
	public void aKickOutReturnsToTheLoginScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.loginBoundAccount("13800000018", "kate@163.com", "secret");
		Activity home = Host.start(MainInterface.class, new Intent(app, MainInterface.class));
		// This kick-out uses code 5, not 2, and is checked to end on the login screen after its
		// dialog, with the error text for -1205 as title.
		assertTrue(sServers.im.kickOut("kate@163.com", 5));
		assertTrue(host.waitFor(dialogShown(), 10000));
		assertEquals(RpmmsErrorInfo.getErrorInfo(-1205), shadowOf(latestDialog()).getTitle().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Activity next = host.follow(home);
		assertTrue(String.valueOf(next), next instanceof LoginBindActivityEx);
	}

	/** Tools, change password: types the passwords and saves; returns the screen once the answer is shown. */
	private static Activity changePassword(Host host, String oldPw, String newPw) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The tools list's rows are Maps; the loop clicks each row whose "toolname" entry equals
		// the change-password string. If no row matches, nothing is clicked and the instanceof
		// check after follow fails.
		ListActivity tools = Host.start(ToolListActivity.class, new Intent(app, ToolListActivity.class));
		ListAdapter rows = tools.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (app.getString(R.string.app_change_pw).equals(((Map<?, ?>) rows.getItem(i)).get("toolname"))) {
				shadowOf(tools.getListView()).performItemClick(i);
			}
		}
		Activity screen = host.follow(tools);
		assertTrue(String.valueOf(screen), screen instanceof ChangePwActivity);
		((EditText) screen.findViewById(R.id.old_password)).setText(oldPw);
		((EditText) screen.findViewById(R.id.new_password)).setText(newPw);
		((EditText) screen.findViewById(R.id.new_password_confirm)).setText(newPw);
		// Save is followed by a wait for a showing AlertDialog that is not a ProgressDialog:
		// ProgressDialog extends AlertDialog, so without that test the wait could stop on the
		// progress shown while the request runs.
		screen.findViewById(R.id.btnSave).performClick();
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof android.app.ProgressDialog) && d.isShowing();
			}
		}, 10000));
		return screen;
	}

	/**
	 * The latest AlertDialog Robolectric has recorded, or null if none has been created.
	 */
	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Callable<Boolean> status(final RpmmsApp app, final int status) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return app.getConnectionStatus() == status;
			}
		};
	}

	/** Lets ten seconds pass on the device's clock each time it is asked. */
	private static Callable<Boolean> passingTime(final Callable<Boolean> condition) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each call moves the main looper's clock 10 seconds, running any work that falls
				// due, before checking the condition.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				return condition.call();
			}
		};
	}

	/**
	 * True as soon as any AlertDialog has been recorded, whether or not it is still showing.
	 */
	private static Callable<Boolean> dialogShown() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		};
	}

	/**
	 * Polls the server's view of the user, not the app's status.
	 */
	private static Callable<Boolean> offline(final String user) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !sServers.im.isOnline(user);
			}
		};
	}
}
