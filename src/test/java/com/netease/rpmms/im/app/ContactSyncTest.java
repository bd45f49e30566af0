/*
 * Robolectric tests that keep the app's phone book and the server's copy of it in step. Each test
 * starts from a fresh login in openPhoneBook. At that point the server holds Zhao Liu, and the
 * phone's own contact Li Lei is copied into the app. The tests run sync actions through sync, or
 * edit contacts directly, and then compare two views: local() reads the app's store and server()
 * reads the server's book. Both views are sorted lists of "name numbers mails" strings. The
 * servers are started once per class and shared by both tests, so setup has to empty the server's
 * book before seeding it.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.ContactsProvider;
import stubs.Host;
import stubs.ImServer;
import stubs.Servers;

/** Job: keep the phone book and the server's copy of it the same. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	/**
	 * The login number; setup binds it to MAIL with Accounts.bindPhone, and signIn needs the pair
	 * to match.
	 */
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	/**
	 * Shared by both tests and by server(); set once for the class, so server-side state carries
	 * over between tests unless setup clears it.
	 */
	static Servers servers;
	/**
	 * Rebuilt in every setup; open sets its mgr and list fields to the contacts screen and the
	 * phone book tab.
	 */
	PbSteps pb;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/**
	 * The account's phone book on the server holds Zhao Liu (put there from the web); the phone's
	 * contact Li Lei is copied at the first login from the launcher.
	 */
	@Before
	public void openPhoneBook() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		// Registers the contacts provider under the "contacts" authority; phoneContact inserts
		// into it, so this must come first.
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		Accounts.put(MAIL, PASSWORD);
		Accounts.bindPhone(MAIL, PHONE);
		// The server outlives each test, so contacts left by the other test are deleted before
		// Zhao Liu is added.
		for (ImServer.Contact c : servers.im.phoneBook(MAIL)) {
			servers.im.deleteContact(MAIL, c.id);
		}
		servers.im.addContact(MAIL, "Zhao Liu", new String[] { "13977778888" }, new String[] { "zhao@example.com" });
		PbSteps.phoneContact("Li Lei", "13911112222", "lilei@example.com");
		pb = new PbSteps(host);
		// true ticks the copy box, so Li Lei is copied at first login; signIn waits up to 10 s for
		// that setup screen to finish.
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, true));
	}

	/** The phone book as "name numbers mails", sorted. */
	private List<String> local() {
		RpmmsApp app = RpmmsApp.getApplication(pb.list);
		List<String> out = new ArrayList<String>();
		// Only contacts whose isValid is true are counted, so the view matches what the phone book
		// shows rather than every stored row.
		for (Contact c : RpmmsContactListManager.getAllContacts(app, app.getAccountId())) {
			if (c.isValid()) {
				StringBuilder b = new StringBuilder(c.getName());
				for (Address a : c.getMobileAddress()) {
					b.append(' ').append(a.getFullName());
				}
				for (Address a : c.getEmailAddress()) {
					b.append(' ').append(a.getFullName());
				}
				out.add(b.toString());
			}
		}
		// Both local() and server() sort, so assertEquals compares contents regardless of store
		// order.
		Collections.sort(out);
		return out;
	}

	/** The server's copy, the same way. */
	private static List<String> server() {
		List<String> out = new ArrayList<String>();
		for (ImServer.Contact c : servers.im.phoneBook(MAIL)) {
			StringBuilder b = new StringBuilder(c.name);
			for (String t : c.tels) {
				b.append(' ').append(t);
			}
			for (String m : c.emails) {
				b.append(' ').append(m);
			}
			out.add(b.toString());
		}
		Collections.sort(out);
		return out;
	}

	/** Sync screen: the action at this row, confirmed; waits for its toast. */
	private void sync(int row, int doneText) throws Exception {
		// Opens the sync screen from the phone book's menu; pb.menu also marks the contacts screen
		// as covered.
		Activity sync = pb.menu(R.string.menu_sync);
		// Cleared so the toast wait below cannot match a toast left over from an earlier step.
		ShadowToast.reset();
		// Row positions pick the action; this file uses 0 with the upload toast, 1 with download
		// and 2 with merge.
		shadowOf((ListView) sync.findViewById(android.R.id.list)).performItemClick(row);
		// Every action asks first; OK on the latest dialog starts it.
		ImSteps.confirm();
		// Waits up to 10 s for the done toast; if it never shows, the test fails here.
		assertTrue(pb.toast(sync.getString(doneText), 10000));
		// Back
		sync.finish();
		// Closes the sync screen and uncovers the contacts screen so later steps act on the phone
		// book again.
		pb.back(sync);
	}

	/** Waits until the server's copy is this. */
	private boolean serverHas(List<String> book) throws Exception {
		return serverHas(book, 10000);
	}

	private boolean serverHas(final List<String> book, long millis) throws Exception {
		// Polls the server's book until it equals book or the time runs out; false means it never
		// matched.
		return pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server().equals(book);
			}
		}, millis);
	}

	@Test
	public void mergeJoinsBothSidesAndLaterEditsFollowByThemselves() throws Exception {
		// Merge should leave both sides with the union of the server's Zhao Liu and the phone's Li
		// Lei.
		List<String> both = Arrays.asList("Li Lei 13911112222 lilei@example.com", "Zhao Liu 13977778888 zhao@example.com");
		sync(2, R.string.sync_merger_over);
		assertEquals(both, local());
		assertEquals(both, server());
		// The list must also show both names, not just store them.
		assertTrue(Host.texts(pb.list).containsAll(Arrays.asList("Li Lei", "Zhao Liu")));

		// the contacts setting "synchronise contacts" is on
		PreferenceManager.getDefaultSharedPreferences(pb.list).edit()
				.putBoolean(SettingActivity.PBSYNC_PREFERENCE, true).commit();
		// With the setting on, saving a new contact should reach the server without the sync
		// screen.
		Activity edit = pb.menu(R.string.menu_new);
		((EditText) edit.findViewById(R.id.EditName)).setText("Wang Fang");
		edit.findViewById(R.id.Number_Add).performClick();
		((EditText) edit.findViewById(R.id.number1).findViewById(R.id.EditText)).setText("13912345678");
		edit.findViewById(R.id.btn_done).performClick();
		// Wang Fang has no mail, so her entry is name and number only; sorted, she falls between
		// the other two.
		assertTrue(serverHas(Arrays.asList("Li Lei 13911112222 lilei@example.com", "Wang Fang 13912345678",
				"Zhao Liu 13977778888 zhao@example.com")));
		final RpmmsApp app = RpmmsApp.getApplication(pb.list);
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the local Wang Fang carries a server id above zero, i.e. the phone
				// has recorded the upload too.
				return RpmmsContactListManager.getContactByName(app, "Wang Fang", app.getAccountId()).getServerId() > 0;
			}
		}, 5000));
		pb.back(edit);

		// The search leaves Zhao Liu as the only row, so the tap on row 0 opens him.
		pb.search("zhao");
		Activity detail = ImSteps.tap(pb.host, pb.list, android.R.id.list, 0);
		detail.findViewById(R.id.btn_delete).performClick();
		ImSteps.confirm();
		// The delete made on the phone reaches the server, leaving the other two.
		assertTrue(serverHas(Arrays.asList("Li Lei 13911112222 lilei@example.com", "Wang Fang 13912345678")));
		assertEquals(server(), local());
		// the automatic sync that sent the delete ends by dropping the deleted contact's row
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// null or an empty array both mean no deleted rows are left for the account.
				long[] deleted = RpmmsContactListManager.getUnValidContact(app, app.getAccountId());
				return deleted == null || deleted.length == 0;
			}
		}, 5000));
	}

	/**
	 * Download adds the server's contacts and keeps the phone's own; upload gives the server the
	 * phone book; with the setting off, an edit stays on the phone until the next sync.
	 */
	@Test
	public void downloadAddsTheServersUploadSendsThePhonesAndNoSettingNoAutomaticSync() throws Exception {
		// Download adds Zhao Liu on the phone but leaves the server untouched, so server() still
		// has only him.
		List<String> both = Arrays.asList("Li Lei 13911112222 lilei@example.com", "Zhao Liu 13977778888 zhao@example.com");
		sync(1, R.string.sync_download_over);
		assertEquals(both, local());
		assertEquals(Arrays.asList("Zhao Liu 13977778888 zhao@example.com"), server());
		// Row 0 uploads, after which the server matches the phone.
		sync(0, R.string.sync_upload_over);
		assertEquals(both, server());

		// The sync setting is never turned on in this test, so this save should stay on the phone.
		Activity edit = pb.menu(R.string.menu_new);
		((EditText) edit.findViewById(R.id.EditName)).setText("Wang Fang");
		edit.findViewById(R.id.Number_Add).performClick();
		((EditText) edit.findViewById(R.id.number1).findViewById(R.id.EditText)).setText("13912345678");
		edit.findViewById(R.id.btn_done).performClick();
		// Waits for the editor to close so the save is done before counting.
		assertTrue(pb.finished(edit, 5000));
		assertEquals(3, local().size());
		// Gives the server 1.5 s; matching the three local contacts would mean an automatic sync
		// ran with the setting off.
		assertFalse(serverHas(local(), 1500));
	}
}
