/*
 * Drives the black-list screen under Robolectric, against servers started once for the whole
 * class. Each test signs in from the launcher, opens Tools and then the black-list row, and waits
 * for the empty-list note before acting. Numbers are added by typing them or by picking a phone
 * contact, and removed by ticking rows and deleting them. Every change is checked twice, on the IM
 * server's list and on the screen's list, and both are sorted before the comparison. The first
 * test also delivers messages, to see a blocked sender's text land in the third message-center
 * entry and an unblocked sender's text stay out of it.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.ContactsProvider;
import stubs.Host;
import stubs.ImServer;
import stubs.Servers;

/** Job: keep numbers out with the black list, which the server keeps too. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	static Servers servers;
	PbSteps pb;
	Activity home;
	Activity black;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** Logged in from the launcher with the phone's contact copied; Tools, Black list. */
	@Before
	public void openBlackList() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		Accounts.put(MAIL, PASSWORD);
		Accounts.bindPhone(MAIL, PHONE);
		// The previous test's blocked numbers are still on the shared server, so each one is unset
		// here before the screen is opened.
		for (String number : servers.im.blackList(MAIL)) {
			servers.im.setBlackListed(MAIL, number, false);
		}
		// The phone contact is created before sign-in, so it can be picked from the picker later.
		PbSteps.phoneContact("Li Lei", "13911112222", "lilei@example.com");
		pb = new PbSteps(host);
		home = pb.signIn(PHONE, MAIL, PASSWORD, true);
		Activity tools = ImSteps.tile(host, home, R.string.view_maininterface_tool);
		ListView rows = (ListView) tools.findViewById(android.R.id.list);
		// The black-list row is found by its text, not its position. The screen it opens is kept
		// in black, and tools is covered.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (PbSteps.texts(rows.getChildAt(i)).contains(tools.getString(R.string.msg_blacklist))) {
				black = ImSteps.tap(host, tools, android.R.id.list, i);
				Host.cover(tools);
			}
		}
		// Waits up to 5 seconds for the empty-list note. If the note never shows, setup fails.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return black.findViewById(R.id.msg_blacklist_nodata_note).isShown();
			}
		}, 5000));
	}

	/** Add, then "Enter a number". */
	private void enter(String number) {
		black.findViewById(R.id.btnNew).performClick();
		// Item 0 of the add dialog is for typing a number. The number goes into the dialog's edit
		// field, then the confirm and the pump let the add run.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.msg_blacklist_edit))
				.setText(number);
		ImSteps.confirm();
		pb.host.pump();
	}

	/** Waits until the server's black list is this. */
	private boolean serverHas(final String... numbers) throws Exception {
		// Sorts the server's list before comparing, so callers must pass the numbers in ascending
		// order. The wait gives false after 5 seconds.
		return pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> l = servers.im.blackList(MAIL);
				Collections.sort(l);
				return l.equals(Arrays.asList(numbers));
			}
		}, 5000);
	}

	/** The numbers the screen lists, sorted. */
	private List<String> shown() {
		ListView list = (ListView) black.findViewById(R.id.msg_black_list);
		// A list that is not shown counts as empty, so an empty black list equals a call with no
		// numbers.
		List<String> l = list.isShown() ? PbSteps.texts(list) : Collections.<String>emptyList();
		Collections.sort(l);
		return l;
	}

	/** Waits until the screen lists these numbers. */
	private boolean shows(final String... numbers) throws Exception {
		return pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown().equals(Arrays.asList(numbers));
			}
		}, 5000);
	}

	@Test
	public void numbersAddedAndRemovedReachTheServerAndTheirMessagesTheRubbish() throws Exception {
		// Item 1 of the same dialog opens the contact picker.
		black.findViewById(R.id.btnNew).performClick();
		// "Pick from contacts"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		Activity picker = pb.host.follow(black);
		Host.cover(black);
		pb.tick(picker, R.string.tablable_contact, "Li Lei");
		pb.closePicker(picker, R.id.btn_done, black);
		assertTrue(serverHas("13911112222"));
		enter("13977770000");
		assertTrue(serverHas("13911112222", "13977770000"));
		// If the wait fails, the message of the assertion prints the list currently on screen.
		assertTrue(shown().toString(), shows("13911112222", "13977770000"));

		ListView list = (ListView) black.findViewById(R.id.msg_black_list);
		((CheckBox) list.getChildAt(0).findViewById(R.id.blacklist_cb)).setChecked(true);
		black.findViewById(R.id.btnDelete).performClick();
		ImSteps.confirm();
		assertTrue(serverHas("13977770000"));
		assertTrue(shown().toString(), shows("13977770000"));

		// One message comes from the number still blocked and one from the number just unblocked.
		// Both must be acked before any screen is read.
		final ImServer.Message spam = servers.im.deliverMessage(MAIL, "13977770000", "buy now");
		final ImServer.Message hello = servers.im.deliverMessage(MAIL, "13911112222", "hello again");
		// the app acks each message once it has stored it
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spam.acked && hello.acked;
			}
		}, 5000));
		Activity center = ImSteps.tile(pb.host, home, R.string.view_maininterface_im);
		// Entry 2 of the message-center list must show the blocked sender's text and must not show
		// the other sender's.
		final Activity rubbish = ImSteps.tap(pb.host, center, R.id.message_center_list, 2);
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.texts(rubbish).contains("buy now");
			}
		}, 5000));
		assertFalse(Host.texts(rubbish).contains("hello again"));
	}

	/** A number blocked on the web comes with the next sync; a number already there is refused. */
	@Test
	public void aNumberBlockedOnTheWebComesWithTheNextSyncAndRepeatsAreRefused() throws Exception {
		// The number is blocked on the server only. Adding a second number from the screen brings
		// the first onto the screen as well.
		servers.im.setBlackListed(MAIL, "13955550000", true);
		enter("13977770000");
		assertTrue(serverHas("13955550000", "13977770000"));
		assertTrue(shown().toString(), shows("13955550000", "13977770000"));

		// Entering a number that is already listed raises an alert made of the number and the
		// repeat string, and neither list changes.
		enter("13955550000");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13955550000 " + black.getString(R.string.number_repeat), shadowOf(alert).getMessage());
		assertTrue(shown().toString(), shows("13955550000", "13977770000"));
		assertTrue(serverHas("13955550000", "13977770000"));
	}
}
