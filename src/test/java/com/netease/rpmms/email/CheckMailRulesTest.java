/*
 * Robolectric tests of the rules behind a mail check. With the unread-only setting on, a refresh
 * fetches only mail not yet seen and leaves it unseen on the server. A refused password or a
 * closed port shows as an error banner in the inbox. The stub mail server is restarted on a free
 * port, and that port is registered as "mail" so that a test can point it elsewhere and back. Each
 * test signs in a new user through openInbox.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.MailServer;
import stubs.Servers;

/** The rules a mail check rests on: the receive settings, and what the user sees when it fails. */
@RunWith(RobolectricTestRunner.class)
public class CheckMailRulesTest {
	static Servers servers;
	static int sMailPort;
	static int sUser;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
		// started again here to know its port
		servers.mail.stop();
		sMailPort = servers.mail.start(0);
		servers.reg.setPort("mail", sMailPort);
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	private String user;
	private Host host;
	private CustomizeSessionMessagesList list;

	private void openInbox() throws Exception {
		user = "rule" + (++sUser) + "@163.com";
		host = new Host(RuntimeEnvironment.getApplication());
		Activity main = MailFixture.signIn(host, "1390000000" + sUser, user);
		list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, user);
	}

	private String refreshAndWaitForBanner() throws Exception {
		shadowOf(list).clickMenuItem(R.id.refresh);
		final TextView banner = (TextView) list.findViewById(R.id.connection_error_text);
		// Waits up to 10000 ms. If no banner appears, null is returned, so the assertion reports
		// that the banner is missing.
		host.waitFor(() -> banner.isShown(), 10000);
		return banner.isShown() ? banner.getText().toString() : null;
	}

	@Test
	public void onlyUnreadMailIsFetchedWhenSoSetAndFetchingLeavesItUnreadOnTheServer() throws Exception {
		openInbox();
		MailFixture.setPreference(SettingActivity.MAILRECEIVE_UNREAD_PREFERENCE, true);
		// This mail is marked seen on the server, which is what the unread-only setting must skip.
		servers.mail.deliver(user, "Ann <ann@126.com>", "Seen elsewhere", "read on the web").seen = true;
		MailServer.Mail fresh = servers.mail.deliver(user, "Ben <ben@126.com>", "Not seen yet", "new");
		shadowOf(list).clickMenuItem(R.id.refresh);
		ListView rows = list.getExpandableListView();
		MailFixture.waitForRow(host, rows, "Not seen yet");
		assertEquals(null, MailFixture.row(rows, "Seen elsewhere"));
		// without "mark as read when received" the server keeps it unread
		assertFalse(fresh.seen);
	}

	@Test
	public void aPasswordTheServerRefusesShowsInTheList() throws Exception {
		openInbox();
		// Changing the stub account's password after sign-in makes the refresh's login fail.
		Accounts.put(user, "changed-on-the-web");
		assertEquals(list.getString(R.string.account_setup_failed_dlg_auth_message), refreshAndWaitForBanner());
	}

	@Test
	public void anUnreachableServerShowsInTheList() throws Exception {
		// Binding port 0 and then closing the socket gives a port with nothing listening, so the
		// connection fails.
		ServerSocket closed = new ServerSocket(0);
		int deadPort = closed.getLocalPort();
		closed.close();
		servers.reg.setPort("mail", deadPort);
		try {
			openInbox();
			assertEquals(list.getString(R.string.account_setup_failed_ioerror), refreshAndWaitForBanner());
		} finally {
			// Restores the working port so that later tests reach the mail server.
			servers.reg.setPort("mail", sMailPort);
		}
	}
}
