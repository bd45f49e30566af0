package com.netease.rpmms.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.im.app.ImSteps;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.ImPeer;
import stubs.ImServer;
import stubs.Radio;
import stubs.Servers;
import stubs.WapGateway;

/**
 * The phone's network is the carrier's WAP access point: the app's HTTP goes through the carrier's
 * gateway, and its IM and mail links are tunnelled over HTTP by the SOHP server behind it (the
 * host points the gateway's fixed address at the stand-in, WapGateway).
 */
@RunWith(RobolectricTestRunner.class)
public class WapPathTest {
	static final String PHONE = "13800000031";
	static final String MAIL = "wendy@163.com";
	static final String BOB = "bob@163.com";
	static final String BOB_PHONE = "13900000032";
	/** The account TestMain logs in with (its number 13800000000 is bound to it). */
	static final String TESS = "tess@163.com";
	static Servers servers;
	static WapGateway gateway;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
		gateway = new WapGateway();
		gateway.start(80);
		servers.reg.setPort("sohp", gateway.sohpPort());
	}

	@AfterClass
	public static void stopServers() {
		gateway.stop();
		servers.stop();
	}

	/** Log in, chat with Bob, and check the mail that the IM link announces. */
	@Test
	public void loginChatAndMailGoThroughTheGateway() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.presentCarrierWap();
		host.installService(MailService.class);
		Radio.install();
		Accounts.put(BOB, "bobpw");
		Accounts.bindPhone(BOB, BOB_PHONE);
		ImPeer bob = new ImPeer(BOB);
		assertTrue(bob.login(servers.im.port(), "bobpw"));
		int before = gateway.tunnels().size();
		try {
			Activity home = ImSteps.signIn(host, PHONE, MAIL, "secret");
			assertTrue(servers.im.isOnline(MAIL));

			ImSteps.contactOnTheServer(host, servers, MAIL, "Bob", BOB_PHONE);
			Activity center = ImSteps.tile(host, home, R.string.view_maininterface_im);
			ImSteps.menu(center, R.string.messagemgr_menu_newmessage);
			Activity send = host.follow(center);
			((EditText) send.findViewById(R.id.edtContactInput)).setText(BOB_PHONE);
			((EditText) send.findViewById(R.id.edtMessageInput)).setText("hello over wap");
			send.findViewById(R.id.btnSend).performClick();
			assertTrue(host.waitFor(() -> bob.received().contains("hello over wap"), 5000));
			bob.say(PHONE, "hi wendy");
			assertTrue(host.waitFor(() -> stored("msg='hi wendy'") == 1, 5000));

			servers.mail.deliver(MAIL, "Dan <dan@126.com>", "Over the gateway", "Hello.");
			assertTrue(servers.im.pushMail(MAIL));
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			int mailNotification = AccountConfigEx.getEmailNotificationId(app);
			assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(mailNotification) != null, 10000));
			assertEquals("Latest from Dan", String.valueOf(shadowOf(nm).getNotification(mailNotification).extras
					.getCharSequence(Notification.EXTRA_TEXT)));
		} finally {
			bob.logout();
		}
		// both links went through the tunnel, to the IM server and to the mail server
		List<String> tunnels = gateway.tunnels().subList(before, gateway.tunnels().size());
		assertTrue(tunnels.toString(), tunnels.contains("127.0.0.1:" + servers.im.port()));
		assertTrue(tunnels.toString(), tunnels.contains("127.0.0.1:" + Helpers.getNmmpCmdPort()));
	}

	/**
	 * The IM server drops the link: the tunnel tells the app that its connection is gone, and the app
	 * logs in again through a new one.
	 */
	@Test
	public void aDroppedLinkIsReestablishedThroughANewTunnel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RpmmsApp rpmms = RpmmsApp.getApplication(app);
		Host host = new Host(app);
		host.presentCarrierWap();
		host.loginBoundAccount("13800000033", "xena@163.com", "secret");
		assertEquals(202, rpmms.getConnectionStatus());
		int before = gateway.tunnels().size();
		assertTrue(servers.im.disconnect("xena@163.com"));
		assertTrue(host.waitFor(() -> rpmms.getConnectionStatus() == 205, 10000));
		assertTrue(host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return rpmms.getConnectionStatus() == 202;
		}, 10000));
		assertTrue(servers.im.isOnline("xena@163.com"));
		assertEquals(Arrays.asList("127.0.0.1:" + servers.im.port()),
				gateway.tunnels().subList(before, gateway.tunnels().size()));
	}

	/**
	 * The IM service's test screen, beside the running IM service: its probe on opening, then each
	 * item of its menu in turn, as the stand-ins and the phone book see them. Send and offline
	 * messages have no action of their own: the link stays logged in.
	 */
	@Test
	public void testMainsMenuWorksThroughTheGateway() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		host.presentCarrierWap();
		host.installImService();
		Accounts.put(TESS, "PASSWORD_PLACEHOLDER");
		Accounts.bindPhone(TESS, "13800000000");
		servers.im.addContact(TESS, "Zhao Liu", new String[] { "13977778888" }, new String[0]);
		servers.im.setBlackListed(TESS, "13966665555", true);
		int before = gateway.tunnels().size();
		TestMain main;
		try (ServerSocket probe = new ServerSocket(10001, 1, InetAddress.getByName(WapGateway.ADDRESS))) {
			probe.setSoTimeout(5000);
			main = Host.start(TestMain.class, null);
			probe.accept().close();
		}

		select(main, TestMain.MENU_LOGIN);
		assertTrue(host.waitFor(() -> main.mConnection.getState() == 2 && servers.im.isOnline(TESS), 10000));
		select(main, TestMain.MENU_SENDMSG);
		select(main, TestMain.MENU_NOTIFYGETALL);
		assertEquals(2, main.mConnection.getState());
		long id = main.mConnection.getLoginID();
		select(main, TestMain.MENU_DOWNLOAD);
		assertTrue(host.waitFor(() -> RpmmsContactListManager.getContactByName(app, "Zhao Liu", id) != null, 5000));
		servers.im.deleteContact(TESS, servers.im.phoneBook(TESS).get(0).id);
		select(main, TestMain.MENU_UOLOAD);
		assertTrue(host.waitFor(() -> names(servers.im.phoneBook(TESS)).equals("[Zhao Liu]"), 5000));
		servers.im.addContact(TESS, "Qian Qi", new String[] { "13955554444" }, new String[0]);
		select(main, TestMain.MENU_SYNC);
		assertTrue(host.waitFor(() -> RpmmsContactListManager.getContactByName(app, "Qian Qi", id) != null, 5000));
		select(main, TestMain.MENU_APPLY);
		assertTrue(host.waitFor(
				() -> RpmmsContactListManager.getValidBlackListByNumber(app, "13966665555", id) != null, 5000));
		select(main, TestMain.MENU_PINYIN);
		assertTrue(logged("pinyin: zhangsan nihao") && logged("firstletter: zsn"));
		select(main, TestMain.MENU_LOGOUT);
		assertTrue(host.waitFor(() -> !servers.im.isOnline(TESS), 10000));
		Host.close(main);

		assertEquals(Arrays.asList("127.0.0.1:" + servers.im.port()),
				gateway.tunnels().subList(before, gateway.tunnels().size()));
	}

	static void select(Activity a, int item) {
		a.onOptionsItemSelected(new RoboMenuItem(item));
	}

	static String names(List<ImServer.Contact> book) {
		List<String> out = new ArrayList<String>();
		for (ImServer.Contact c : book) {
			if (c.valid) {
				out.add(c.name);
			}
		}
		return out.toString();
	}

	/** Whether the app logged the line. */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (text.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/** The number of the app's stored IM messages that match. */
	static int stored(String selection) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(rpmms.Im.CONTENT_URI, null,
				selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
