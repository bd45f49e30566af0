/*
 * Checks the tools entry points. The first test opens each tool-list row in turn and expects the
 * matching screen to stay open. The second test starts UninstallGuard with a delete request: for
 * the app's own package it sends an "uninstall" report to the registration stub, starts the system
 * uninstaller with the same package URI and finishes. For any other package it hands over without
 * a report.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.netease.rpmms.uninstall.UninstallGuard;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Started once before the tests and stopped after them; the registration stub inside it
	 * collects the reports checked below.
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
	public void toolListOpensEachTool() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity home = Home.firstLogin(host, "13800000101", "tom@163.com", "secret");
		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		ListView list = ((ToolListActivity) tools).getListView();
		List<String> rows = Home.rows(list, R.id.tool_item_text);
		// The row texts are compared in order, because the opened array pairs each row with its
		// screen class by index.
		assertEquals(Arrays.asList("Traffic limit", "Black list", "Push mail hours", "Change password", "Archive",
				"Free storage space"), rows);
		Class<?>[] opened = { FlowSettingActivity.class, MsgBlackListActivity.class, PushmailSettingActivity.class,
				ChangePwActivity.class, EmailImArchiveActiviy.class, SpaceSortActivity.class };
		for (int i = 0; i < opened.length; i++) {
			Activity screen = Home.row(host, tools, list, R.id.tool_item_text, rows.get(i));
			// A screen that finishes itself at once fails the check, even if it has the right
			// class.
			assertTrue(rows.get(i) + " opened " + screen, opened[i].isInstance(screen) && !screen.isFinishing());
		}
	}

	@Test
	public void uninstallGuardReportsTheUninstallThenHandsOverToTheInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new Host(app);
		// A package: URI naming this app, the form ACTION_DELETE carries.
		Uri ours = Uri.fromParts("package", app.getPackageName(), null);
		Activity guard = Host.start(UninstallGuard.class, new Intent(Intent.ACTION_DELETE, ours));
		List<Map<String, String>> reports = sServers.reg.reports();
		// Only the latest report is checked, since the stub keeps reports from earlier requests.
		assertEquals("uninstall", reports.get(reports.size() - 1).get("method"));
		Intent next = shadowOf(guard).getNextStartedActivity();
		assertEquals("com.android.packageinstaller.UninstallerActivity", next.getComponent().getClassName());
		assertEquals(ours, next.getData());
		assertTrue(guard.isFinishing());

		// another package is handed over without a report
		int before = sServers.reg.reports().size();
		Uri other = Uri.fromParts("package", "com.example.other", null);
		guard = Host.start(UninstallGuard.class, new Intent(Intent.ACTION_DELETE, other));
		assertEquals(before, sServers.reg.reports().size());
		assertEquals(other, shadowOf(guard).getNextStartedActivity().getData());
	}
}
