/*
 * Robolectric checks of SendMessageActivity, which sends one text to several numbers. The first
 * test sets up Bob as an online IM user bound to a number and signs Alice in. It opens the screen
 * from the message center and expects Bob's number to get the text by IM and an unbound number to
 * get it by SMS. The second test starts the screen directly and checks which inputs are refused.
 * type() fills both fields and presses send. The @After hook logs Bob out when the test created
 * him.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.ImPeer;
import stubs.Radio;
import stubs.Servers;

/** One text to several numbers (SendMessageActivity), from the message center's "New message". */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
	static Servers servers;
	/**
	 * Set only by the first test. JUnit makes a fresh instance for each test, so it is null in the
	 * second.
	 */
	ImPeer bob;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@After
	public void bobLogsOut() {
		if (bob != null) {
			bob.logout();
		}
	}

	static void type(Activity send, String to, String text) {
		((EditText) send.findViewById(R.id.edtContactInput)).setText(to);
		((EditText) send.findViewById(R.id.edtMessageInput)).setText(text);
		// The click is handled at once, so callers can check the toast, the field error and
		// isFinishing() straight after.
		send.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void oneTextGoesByImToAUserAndBySmsToAnotherNumber() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Radio.install();
		Accounts.put("bob@163.com", "bobpw");
		Accounts.bindPhone("bob@163.com", "13900000002");
		bob = new ImPeer("bob@163.com");
		// Bob must be logged in through his own peer for the IM copy to be observed in
		// bob.received().
		assertTrue(bob.login(servers.im.port(), "bobpw"));
		Activity home = ImSteps.signIn(host, "13800000001", "alice@163.com", "secret");
		ImSteps.contactOnTheServer(host, servers, "alice@163.com", "Bob", "13900000002");
		Activity center = ImSteps.tile(host, home, R.string.view_maininterface_im);
		ImSteps.menu(center, R.string.messagemgr_menu_newmessage);
		Activity send = host.follow(center);
		assertTrue(String.valueOf(send), send instanceof SendMessageActivity);

		// Recipients are separated by ";": 13900000002 is bound to Bob, and 13700000003 is bound
		// to no account.
		type(send, "13900000002;13700000003", "lunch at one");
		// Success is reported and the screen closes right after the click, before either delivery
		// is confirmed below.
		assertEquals(send.getString(R.string.message_send_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		assertTrue(host.waitFor(() -> bob.received().contains("lunch at one"), 5000));
		assertTrue(host.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null, 5000));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// The short text fits one SMS part, so the parts list is just "[lunch at one]".
		assertEquals("13700000003 [lunch at one]", sms.getDestinationAddress() + " " + sms.getParts());
	}

	@Test
	public void anEmptyTextAnEmptyOrAWrongRecipientIsRefused() throws Exception {
		Host.presentAsAndroid16();
		new Host(RuntimeEnvironment.getApplication());
		Radio.install();
		Activity send = Host.start(SendMessageActivity.class, null);
		EditText to = (EditText) send.findViewById(R.id.edtContactInput);

		// An empty text and then an empty recipient are both refused without closing the screen
		// and without setting an error on the recipient field.
		type(send, "13700000003", "");
		type(send, "", "hello");
		assertFalse(send.isFinishing());
		assertNull(to.getError());

		// A single invalid recipient refuses the whole send: the field shows the error, no toast
		// appears, and no SMS goes even to the valid number.
		type(send, "13700000003;abc", "hello");
		assertFalse(send.isFinishing());
		assertEquals(send.getString(R.string.error_invalidate_number), String.valueOf(to.getError()));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}
}
