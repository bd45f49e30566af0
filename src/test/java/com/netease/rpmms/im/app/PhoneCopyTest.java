/*
 * Robolectric checks of copying contacts between the device's contact provider and the app's phone
 * book. The servers start once per class and are shared by both tests. Before each test, a fresh
 * host with the IM service and a stub contacts provider holds two seeded phone contacts, and the
 * user is signed in through PbSteps. Each test then drives menus through `pb` and judges the
 * result by toasts, the texts listed on screen, the contacts stored by RpmmsContactListManager and
 * the final list from PbSteps.phoneContacts().
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms16.R;

import stubs.ContactsProvider;
import stubs.Host;
import stubs.Servers;

/** Job: copy contacts from the phone's own contacts into the phone book, and back to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCopyTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	static Servers servers;
	PbSteps pb;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** The phone has two contacts; logged in from the launcher without copying them. */
	@Before
	public void openPhoneBook() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		// The provider must be registered under "contacts" before the two phoneContact calls,
		// because they write into it and phoneContacts() later reads it back.
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		PbSteps.phoneContact("Li Lei", "139-1111-2222", "lilei@example.com");
		PbSteps.phoneContact("Han Meimei", "13933334444", "han@example.com");
		pb = new PbSteps(host);
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, false));
	}

	@Test
	public void copiesFromThePhoneAndAContactFromTheWebToThePhone() throws Exception {
		// The download prompt is still listed because nothing was copied at sign-in.
		assertTrue(Host.texts(pb.list).contains(pb.list.getString(R.string.prompt_download_phone_contact)));
		pb.menu(R.string.menu_copy);
		assertTrue(pb.toast(pb.list.getString(R.string.copy_complete), 5000));
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.texts(pb.list).containsAll(Arrays.asList("Li Lei", "Han Meimei"));
			}
		}, 5000));
		final RpmmsApp app = RpmmsApp.getApplication(pb.list);
		Contact li = RpmmsContactListManager.getContactByName(app, "Li Lei", app.getAccountId());
		// The copy keeps the digits and drops the dashes, so "139-1111-2222" is stored as
		// "13911112222", while the e-mail address is kept as is.
		assertEquals("13911112222", li.getMobileAddress().get(0).getFullName());
		assertEquals("lilei@example.com", li.getEmailAddress().get(0).getFullName());

		// added on the web: the server pushes it to the phone book
		servers.im.addContact(MAIL, "Sun Qi", new String[] { "13900001111" }, new String[] { "sunqi@example.com" });
		// Polls for up to 5000 ms, because the pushed contact arrives asynchronously from the
		// server.
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RpmmsContactListManager.getContactByName(app, "Sun Qi", app.getAccountId()) != null;
			}
		}, 5000));
		// Searching and ticking only "Sun Qi" means the copy to the phone should add exactly that
		// one contact.
		pb.search("sun");
		pb.check("Sun Qi");
		// Clears the toasts recorded so far, so the earlier copy_complete toast cannot satisfy the
		// next toast check.
		ShadowToast.reset();
		pb.menu(R.string.menu_copy_to);
		assertTrue(pb.toast(pb.list.getString(R.string.maybe_change_contact_display_setting), 5000));
		// Phone entries read back as "name number email" in stored order: the two seeded rows keep
		// their original formatting and the copied one comes last.
		assertEquals(Arrays.asList("Li Lei 139-1111-2222 lilei@example.com", "Han Meimei 13933334444 han@example.com",
				"Sun Qi 13900001111 sunqi@example.com"), PbSteps.phoneContacts());
	}

	@Test
	public void copyToThePhoneWithNothingTickedOnlySaysSo() throws Exception {
		pb.menu(R.string.menu_copy_to);
		assertEquals(pb.list.getString(R.string.no_selected), ShadowToast.getTextOfLatestToast());
		// The phone still holds exactly its two seeded contacts, so nothing was written.
		assertEquals(2, PbSteps.phoneContacts().size());
	}
}
