/*
 * Robolectric checks of messages and SMS that arrive after sign-in. IM messages come from the
 * server stub and SMS from the Radio stub. The tests wait for the rows that received() reads from
 * rpmms.Im, then inspect the IM notification and the message center's lists. Each test gets a
 * fresh sign-in from signIn(), while the servers are shared across the class. The second test
 * first adds a number to the blacklist through the UI and waits for the server to hold it, and
 * only then delivers.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Radio;
import stubs.Servers;

/** Messages and SMS that arrive while the user is on another screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	static final String ALICE = "alice@163.com";
	static Servers servers;
	Application app;
	Host host;
	Activity home;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		// Installed before sign-in, so the SMS later sent through Radio.deliverSms reaches this
		// app instance.
		Radio.install();
		home = ImSteps.signIn(host, "13800000001", ALICE, "secret");
	}

	/** The rows stored for received messages: text/trash/transport. */
	List<String> received() {
		List<String> out = new java.util.ArrayList<String>();
		// orient=0 keeps only incoming rows, and ordering by _id lists them in insertion order,
		// each rendered as text/trash/transport, for example "hi from bob/2/0".
		Cursor c = app.getContentResolver().query(rpmms.Im.CONTENT_URI, new String[] { "msg", "trash", "transport" },
				"orient=0", null, "_id");
		while (c.moveToNext()) {
			out.add(c.getString(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
		}
		c.close();
		return out;
	}

	Notification chatNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow returns null when nothing was posted under the app's IM notification id,
		// which is what the blocked-number test asserts.
		return shadowOf(nm).getNotification(AccountConfigEx.getIMNotificationId(app));
	}

	@Test
	public void aMessageAndAnSmsAreStoredNotifiedAndListed() throws Exception {
		servers.im.deliverMessage(ALICE, "13900000002", "hi from bob");
		Radio.deliverSms(app, "13700000003", "sms from carol");
		// Delivery is asynchronous, so the test polls for up to 5000 ms until both rows exist.
		assertTrue(host.waitFor(() -> received().size() == 2, 5000));
		// IM (transport 0) and SMS (transport 1), both in the normal box (trash 2)
		assertTrue(received().toString(), received().contains("hi from bob/2/0") && received().contains("sms from carol/2/1"));
		// The title counts both kinds together: one IM and one SMS give "2 unread messages".
		assertTrue(host.waitFor(() -> chatNotification() != null
				&& "2 unread messages".equals(String.valueOf(shadowOf(chatNotification()).getContentTitle())), 5000));

		Activity center = ImSteps.tile(host, home, R.string.view_maininterface_im);
		// Position 0 of the message center list is the history section.
		Activity history = ImSteps.tap(host, center, R.id.message_center_list, 0);
		List<String> t = Host.texts(history);
		assertTrue(t.toString(), t.contains("hi from bob") && t.contains("sms from carol"));
	}

	@Test
	public void aMessageFromABlockedNumberGoesToTheRubbishUnnotified() throws Exception {
		Activity center = ImSteps.tile(host, home, R.string.view_maininterface_im);
		ImSteps.menu(center, R.string.messagemgr_menu_blachlist);
		Activity blacklist = host.follow(center);
		blacklist.findViewById(R.id.btnNew).performClick();
		// "enter a number"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.msg_blacklist_edit))
				.setText("13900000009");
		ImSteps.confirm();

		// Waits until the server's blacklist holds the number before delivering, so both messages
		// are judged as blocked.
		assertTrue(host.waitFor(() -> servers.im.blackList(ALICE).contains("13900000009"), 5000));
		servers.im.deliverMessage(ALICE, "13900000009", "buy now");
		Radio.deliverSms(app, "13900000009", "buy more");
		assertTrue(host.waitFor(() -> received().size() == 2, 5000));
		// Trash value 1 marks the rubbish box, for the IM (transport 0) and the SMS (transport 1)
		// alike.
		assertTrue(received().toString(), received().contains("buy now/1/0") && received().contains("buy more/1/1"));
		assertNull(chatNotification());

		// Position 2 is the rubbish section, which lists the sender with its message count: two
		// messages give "13900000009(2)".
		Activity rubbish = ImSteps.tap(host, center, R.id.message_center_list, 2);
		assertTrue(Host.texts(rubbish).toString(), Host.texts(rubbish).contains("13900000009(2)"));
		Activity history = ImSteps.tap(host, center, R.id.message_center_list, 0);
		assertFalse(Host.texts(history).toString(), Host.texts(history).toString().contains("13900000009"));
	}
}
