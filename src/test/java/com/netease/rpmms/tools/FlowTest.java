/*
 * Checks the traffic limit against an update download. The update server's port is registered with
 * the registration server under update, the limit is set to 1 MB, and a 2 MB package is published.
 * The first download must stop with the traffic-exceeded dialog. The traffic screen must then show
 * more than 1 MB used. After the counter is cleared and the limit raised to 5 MB, the same
 * download must finish and hand the file to the package installer.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Random;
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
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {
	private static Servers sServers;
	private static UpdateServer sUps;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
		sUps = new UpdateServer();
		// The port that start returns is registered under update, so the app's update requests
		// reach this server.
		sServers.reg.setPort("update", sUps.start(0));
	}

	@AfterClass
	public static void stopServers() {
		sUps.stop();
		sServers.stop();
	}

	@Test
	public void pastTheLimitTheDownloadStopsAndSaysSoUntilTheCounterIsCleared() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Host.mountSdCard(10000);
		Activity home = Home.firstLogin(host, "13800000401", "wes@163.com", "secret");
		Activity flow = openTrafficLimit(host, home);
		// the login's traffic is counted; the limit is the default 30 MB
		assertEquals("KB", text(flow, R.id.used_flow_scale));
		// The limit shows the 30 MB default, and the traffic from login alone is small enough to
		// be shown in KB.
		assertEquals("30", text(flow, R.id.edtInput));
		((EditText) flow.findViewById(R.id.edtInput)).setText("1");
		flow.findViewById(R.id.btnSave).performClick();
		assertTrue(flow.isFinishing());
		// The input is in MB: 1 is stored as 1024 * 1024 = 1048576 bytes.
		assertEquals(1024 * 1024, FlowSettingActivity.getFlowLimit(app));

		byte[] pkg = new byte[2 * 1024 * 1024];
		// 2 MB of random bytes from a fixed seed, twice the limit, so the download must pass the
		// limit.
		new Random(3).nextBytes(pkg);
		sUps.publish("0.7.0", pkg);
		Activity confirm = Home.checkForUpdate(host, home);
		confirm.findViewById(R.id.update_confirm_yes).performClick();
		AlertDialog stopped = waitForDialog(host);
		assertEquals(app.getString(R.string.sd_card_save_failed_as_stream_exceed),
				shadowOf(stopped).getMessage().toString());
		stopped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the dialog and pumping lets the stopped download settle before the traffic
		// screen is opened again.
		host.pump();

		// the screen shows the limit passed; cleared, the download goes through
		flow = openTrafficLimit(host, home);
		assertEquals("MB", text(flow, R.id.used_flow_scale));
		// Usage is now past 1 MB, so it is shown in MB and starts with 1.
		assertTrue(text(flow, R.id.usedflow), text(flow, R.id.usedflow).startsWith("1."));
		flow.findViewById(R.id.btnCleare).performClick();
		assertEquals("0", text(flow, R.id.usedflow));
		((EditText) flow.findViewById(R.id.edtInput)).setText("5");
		flow.findViewById(R.id.btnSave).performClick();
		// Forgets the earlier stop dialog so that a later dialog lookup cannot return it.
		ShadowAlertDialog.reset();
		final Activity again = Home.checkForUpdate(host, home);
		again.findViewById(R.id.update_confirm_yes).performClick();
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper one second so that the download's posted work
				// runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return again.isFinishing();
			}
		}, 20000));
		assertEquals("com.android.packageinstaller.PackageInstallerActivity",
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity openTrafficLimit(Host host, Activity home) throws Exception {
		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		ListView list = ((ToolListActivity) tools).getListView();
		return Home.row(host, tools, list, R.id.tool_item_text, home.getString(R.string.app_flow));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static AlertDialog waitForDialog(Host host) throws Exception {
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits up to 20000 ms for a dialog that is showing, not merely created.
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
