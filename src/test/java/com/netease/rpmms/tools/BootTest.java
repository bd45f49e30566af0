/*
 * Checks what ACTION_BOOT_COMPLETED does. With a bound account that has exited, the boot must
 * start the mail service's reschedule action and then the IM service with autologin, the account
 * must go online and no screen may open. With no account, boot opens the launcher screen and
 * starts no service, and once auto-run is off it starts nothing.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.im.service.old.RemoteImService;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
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
	public void afterBootTheMailCheckIsScheduledAndTheAccountLogsInByItself() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Activity home = Home.firstLogin(host, "13800000201", "bea@163.com", "secret");
		// the user exits the app, then the phone restarts
		shadowOf(home).clickMenuItem(R.id.menu_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host = new Host(app);
		assertTrue(host.waitFor(offline("bea@163.com"), 10000));
		host.installImService();
		// Drains the services queued so far, so the next ones read are those the boot broadcast
		// starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast to its receivers before the queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		// get removes the mail intent from the queue, so the peek that follows sees the IM service
		// next.
		Intent mail = shadowOf(app).getNextStartedService();
		assertEquals(MailService.class.getName(), mail.getComponent().getClassName());
		assertEquals("com.netease.rpmms.email.intent.action.MAIL_SERVICE_RESCHEDULE", mail.getAction());
		Intent im = shadowOf(app).peekNextStartedService();
		assertEquals(RemoteImService.class.getName(), im.getComponent().getClassName());
		assertTrue(im.getBooleanExtra("autologin", false));
		assertTrue(host.waitFor(online("bea@163.com"), 20000));
		// Logging in after boot happens without opening any screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootOpensTheLauncherWithoutABoundAccountAndNothingWhenAutoRunIsOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new Host(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountTransActivity.class.getName(), launch.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// The second boot, with auto-run off, must leave both the activity and the service queues
		// empty.
		SettingActivity.setAutoRunSetting(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Conditions for waitFor that poll the IM server's presence for the user.
	 */
	private static Callable<Boolean> online(final String user) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return sServers.im.isOnline(user);
			}
		};
	}

	private static Callable<Boolean> offline(final String user) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !sServers.im.isOnline(user);
			}
		};
	}
}
