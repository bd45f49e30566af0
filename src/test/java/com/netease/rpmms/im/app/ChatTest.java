/*
 * Runs one-to-one chats from the contact list against an IM server, with a peer client logged in
 * over the server's port. The tests check delivery in both directions, the fall back to SMS, and
 * the release of the chat's session listener. Setup signs in, puts the contact on the server and
 * only then installs a stepped timer, so waits in app time pass only when a test calls advance.
 * Each test opens the chat from the send-message item of the first contact row's context menu. The
 * peer is logged out after a test only if that test created one.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.database.Cursor;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.ImPeer;
import stubs.ImServer;
import stubs.Radio;
import stubs.Servers;
import stubs.SteppedTimer;

/**
 * Chatting with a contact of the phone book: Alice (this app) and Bob, whose IM client is the
 * stand-in ImPeer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static final String ALICE = "alice@163.com";
	static final String ALICE_PHONE = "13800000001";
	static final String BOB = "bob@163.com";
	static final String BOB_PHONE = "13900000002";
	static Servers servers;
	Host host;
	Activity home;
	ImPeer bob;
	SteppedTimer timer;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/**
	 * Only tests that create a peer have one. In the offline-contact test the field stays null.
	 */
	@After
	public void bobLogsOut() {
		if (bob != null) {
			bob.logout();
		}
	}

	/** Alice signs in; Bob, a user of the service, is in her phone book. */
	@Before
	public void signIn() throws Exception {
		host = new Host(RuntimeEnvironment.getApplication());
		Radio.install();
		Accounts.put(BOB, "bobpw");
		Accounts.bindPhone(BOB, BOB_PHONE);
		home = ImSteps.signIn(host, ALICE_PHONE, ALICE, "secret");
		ImSteps.contactOnTheServer(host, servers, ALICE, "Bob", BOB_PHONE);
		// Installed after sign-in and the contact setup. The SMS fall-back times below are driven
		// by advance on this timer.
		timer = SteppedTimer.install();
	}

	/** The number of the app's stored messages that match. */
	static int messages(String selection) {
		// Counts the IM provider's rows that match a raw SQL selection, and closes the cursor
		// before returning the count.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(rpmms.Im.CONTENT_URI, null,
				selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Contacts, then "send message" on Bob: the chat with him. */
	Activity chatWithBob() throws Exception {
		Activity mgr = ImSteps.tile(host, home, R.string.view_maininterface_contact);
		// The contacts screen is an ActivityGroup. The list is the child activity of the tab
		// host's current tab.
		Activity list = ((ActivityGroup) mgr).getLocalActivityManager().getActivity(
				((RPMMSTabHost) mgr.findViewById(R.id.tabhost)).getCurrentTabTag());
		host.pump();
		ImSteps.contextMenu(list, android.R.id.list, 0, R.string.menu_send_msg);
		host.pump();
		Activity chat = host.follow(list);
		idle();
		return chat;
	}

	/** The message the stand-in IM server saw last. */
	static ImServer.Message last() {
		// Takes the last message the server recorded, and throws if the server has recorded none.
		List<ImServer.Message> all = servers.im.messages();
		return all.get(all.size() - 1);
	}

	static void idle() {
		// Runs the main-looper tasks that fall due within one second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void say(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.edtInput)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void aMessageReachesBobAndHisReplyShowsInTheChat() throws Exception {
		bob = new ImPeer(BOB);
		assertTrue(bob.login(servers.im.port(), "bobpw"));
		Activity chat = chatWithBob();
		assertTrue(String.valueOf(chat), chat instanceof NewChatActivity);
		assertTrue(Host.texts(chat).toString(), Host.texts(chat).contains("Bob"));

		say(chat, "hello bob");
		assertTrue(host.waitFor(() -> bob.received().contains("hello bob"), 5000));
		ImServer.Message sent = last();
		// The server sees the sender as the signed-in phone number and the receiver as the peer's
		// account.
		assertEquals(ALICE_PHONE + " -> " + BOB + ": hello bob", sent.from + " -> " + sent.toUser + ": " + sent.body);
		assertTrue(host.waitFor(() -> sent.acked, 5000));
		idle();
		assertTrue(Host.texts(chat).toString(), Host.texts(chat).contains("hello bob"));

		bob.say(ALICE_PHONE, "hi alice");
		// The looper is idled inside the wait, so the reply posted to the main thread reaches the
		// chat's views.
		assertTrue(host.waitFor(() -> {
			idle();
			return Host.texts(chat).contains("hi alice");
		}, 5000));

		// acknowledged: no SMS once the wait for the ack is over
		timer.advance(130000);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// closing the chat lets go of its session listener
		RemoteCallbackList<?> listeners = ReflectionHelpers.getField(
				RpmmsApp.getApplication(chat).getConnection().getChatSessionManager(), "mRemoteListeners");
		// While the chat is open exactly one remote listener is registered, read by reflection
		// from the session manager, and closing the chat must bring the count to 0.
		assertEquals(1, listeners.getRegisteredCallbackCount());
		Host.close(chat);
		assertEquals(0, listeners.getRegisteredCallbackCount());
	}

	@Test
	public void withoutAnAckTheMessageGoesAsAnSms() throws Exception {
		bob = new ImPeer(BOB);
		assertTrue(bob.login(servers.im.port(), "bobpw"));
		// The peer receives the message but never acks it, so the app's ack wait runs out.
		bob.setAcknowledge(false);
		Activity chat = chatWithBob();
		say(chat, "are you there");
		assertTrue(host.waitFor(() -> bob.received().contains("are you there"), 5000));
		// At 129 seconds of stepped time no SMS has gone out. One more second, reaching 130, sends
		// it to the contact's phone, with the whole text as a single part.
		timer.advance(129000);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		timer.advance(1000);
		assertTrue(host.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null, 5000));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(BOB_PHONE + " " + "[are you there]", sms.getDestinationAddress() + " " + sms.getParts());
		// the chat's record now says it went by SMS (transport 1)
		assertTrue(host.waitFor(() -> messages("msg='are you there' AND transport=1") == 1, 5000));
	}

	@Test
	public void toAnOfflineContactTheMessageGoesAsAnSmsAtOnce() throws Exception {
		// No peer logs in, so the contact is offline. The SMS goes out without any advance of the
		// timer, and the server's last message carries code 704.
		Activity chat = chatWithBob();
		say(chat, "call me");
		assertTrue(host.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null, 5000));
		assertEquals(BOB_PHONE, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(704, last().code);
	}
}
