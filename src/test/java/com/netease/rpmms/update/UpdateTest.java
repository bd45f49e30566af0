/*
 * Runs the update check against a stub update server, whose port is registered with the
 * registration stub under "update". The first test publishes a 300 KB package that breaks off
 * after 100 KB and expects the incomplete download to be refused. A second check must then resume
 * from the break, verify the full bytes, open the package installer and send an "autoupdate"
 * report. The second test checks the up-to-date and no-package toasts, and a newer version with a
 * shorter number. The stub is shared, so each test publishes its own package first.
 */
package com.netease.rpmms.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.Home;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static Servers sServers;
	private static UpdateServer sUps;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
		sUps = new UpdateServer();
		// The stub's port, as returned by start, is registered so the app's update requests reach
		// it.
		sServers.reg.setPort("update", sUps.start(0));
	}

	@AfterClass
	public static void stopServers() {
		sUps.stop();
		sServers.stop();
	}

	@Test
	public void aNewerVersionIsDownloadedResumedAfterACutCheckedAndOfferedForInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Host.mountSdCard(10000);
		Activity home = Home.firstLogin(host, "13800000301", "uma@163.com", "secret");
		byte[] pkg = new byte[300 * 1024];
		// A fixed seed makes the package bytes reproducible; they are compared with the installed
		// file at the end.
		new Random(7).nextBytes(pkg);
		sUps.publish("0.7.0", pkg);
		sUps.addNote("function", "Faster mail");
		// The connection is cut after 102,400 bytes, which is also where the resumed request must
		// start.
		sUps.cutAfter(100 * 1024);

		Activity confirm = Home.checkForUpdate(host, home);
		String info = String.join("\n", Host.texts(confirm));
		assertTrue(info, info.contains("0.7.0") && info.contains("Faster mail"));
		confirm.findViewById(R.id.update_confirm_yes).performClick();
		// the connection breaks off: the package is not complete, so it is not offered
		AlertDialog failed = waitForDialog(host);
		assertEquals(app.getString(R.string.sd_card_save_failed_install_cancel),
				shadowOf(failed).getMessage().toString());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(confirm.isFinishing());

		// checked again, the download goes on from where it broke off
		ShadowAlertDialog.reset();
		final Activity again = Home.checkForUpdate(host, home);
		again.findViewById(R.id.update_confirm_yes).performClick();
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the main looper's clock ahead by one second, so delayed posts on
				// it run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return again.isFinishing();
			}
		}, 20000));
		assertEquals(app.getString(R.string.sd_card_save_ok_start_install), ShadowToast.getTextOfLatestToast());
		Intent install = shadowOf(again).getNextStartedActivity();
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(pkg, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		List<Map<String, String>> requests = sUps.requests();
		// The last request asks for "bytes=102400-", proving the download resumed instead of
		// starting over.
		assertEquals("bytes=" + (100 * 1024) + "-", requests.get(requests.size() - 1).get("range"));
		Map<String, String> report = sServers.reg.reports().get(sServers.reg.reports().size() - 1);
		assertEquals("autoupdate", report.get("method"));
		assertEquals("0.7.0", report.get("update_ver"));
	}

	@Test
	public void theCheckSaysWhenThereIsNoNewerVersionOrNoPackage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Activity home = Home.firstLogin(host, "13800000302", "vic@163.com", "secret");
		// Publishing 0.6.0 must produce the up-to-date toast, not an offer.
		sUps.publish("0.6.0", new byte[100]);
		shadowOf(home).clickMenuItem(R.id.menu_manual_update);
		assertTrue(host.waitFor(toast(app.getString(R.string.package_up_to_date)), 10000));
		sUps.withdraw();
		shadowOf(home).clickMenuItem(R.id.menu_manual_update);
		assertTrue(host.waitFor(toast(app.getString(R.string.package_notexist)), 10000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Neither outcome may leave an upgrade notification behind.
		assertNull(shadowOf(nm).getNotification(AccountConfigEx.getSoftUpgradeNotificationId(app)));
		// a newer version with a shorter number than the installed one is offered
		sUps.publish("0.7", new byte[100]);
		assertTrue(String.join("\n", Host.texts(Home.checkForUpdate(host, home))).contains("0.7"));
	}

	private static AlertDialog waitForDialog(Host host) throws Exception {
		// Waits up to 20 s for a dialog that is both created and showing, then returns that
		// dialog.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Callable<Boolean> toast(final String text) {
		// A condition for host.waitFor: true once the latest toast shows exactly this text.
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}
}
