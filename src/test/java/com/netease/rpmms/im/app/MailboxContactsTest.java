/*
 * Robolectric tests of the contacts screen's mailbox tab. The tab downloads the mail account's
 * address book from the mail server that Servers runs, and lets the user tick entries to start a
 * mail or open one for its details. Two entries are seeded once for the class. Each test logs in
 * fresh without copying the phone's contacts and switches to tab index 1. The failure test changes
 * the mailbox password in Accounts and restores it in finally, so the shared account still logs in
 * for the other test.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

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
import android.app.ActivityGroup;
import android.widget.ListView;

import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.ContactsProvider;
import stubs.Host;
import stubs.Servers;

/** Job: download the address book of the 163 mailbox and pick entries from it. */
@RunWith(RobolectricTestRunner.class)
public class MailboxContactsTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	static Servers servers;
	PbSteps pb;
	Activity box;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
		// Two entries, so the success toast reports 2; Wu Yi has no phone number.
		servers.mail.addContact(MAIL, "Zhou Jie", "zhoujie@163.com", "13966667777");
		servers.mail.addContact(MAIL, "Wu Yi", "wuyi@126.com", "");
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** Logged in from the launcher; the contacts screen's mailbox tab. */
	@Before
	public void openMailboxTab() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		pb = new PbSteps(host);
		// false leaves the phone's contacts uncopied.
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, false));
		RPMMSTabHost tabs = (RPMMSTabHost) pb.mgr.findViewById(R.id.tabhost);
		// Tab 1 is the mailbox tab; the pump lets the switch run before its activity is looked up
		// by the current tag.
		tabs.setCurrentTab(1);
		host.pump();
		box = ((ActivityGroup) pb.mgr).getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
		// Before any download, the tab shows the download prompt.
		assertTrue(Host.texts(box).contains(box.getString(R.string.prompt_download_mail_contact)));
	}

	@Test
	public void downloadedEntriesAreListedShownAndPickedForAMail() throws Exception {
		ImSteps.menu(pb.mgr, R.string.menu_download_mail_contact);
		// The success toast is formatted with the number of entries downloaded.
		assertTrue(pb.toast(box.getString(R.string.toast_download_contact_success, 2), 10000));
		pb.host.pump();
		assertTrue(Host.texts(box).containsAll(Arrays.asList("Wu Yi", "Zhou Jie")));

		ListView list = (ListView) box.findViewById(android.R.id.list);
		// Ticks the first two rows; in list order they are Wu Yi then Zhou Jie, as the recipients
		// below show.
		list.getChildAt(0).findViewById(R.id.pb_chb).performClick();
		list.getChildAt(1).findViewById(R.id.pb_chb).performClick();
		ImSteps.menu(pb.mgr, R.string.menu_send_mail);
		Activity compose = pb.host.follow(box);
		assertTrue(compose instanceof MessageCompose);
		List<String> shown = Host.texts(compose);
		// Recipients are "name<mail>" joined by ", " with a trailing comma, in list order.
		assertTrue(shown.toString(), shown.contains("Wu Yi<wuyi@126.com>, Zhou Jie<zhoujie@163.com>,"));

		// Row 1 is Zhou Jie; his details show name, number and mail, with no edit action.
		shadowOf(list).performItemClick(1);
		Activity detail = pb.host.follow(box);
		shown = Host.texts(detail);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Zhou Jie", "13966667777", "zhoujie@163.com")));
		assertFalse(shown.contains(detail.getString(R.string.edit)));
	}

	@Test
	public void noTickNoMailAndAFailedDownloadSaysSo() throws Exception {
		ImSteps.menu(pb.mgr, R.string.menu_send_mail);
		assertEquals(box.getString(R.string.toast_no_select), ShadowToast.getTextOfLatestToast());
		// Nothing ticked means a toast and no new screen.
		assertEquals(null, pb.host.follow(box));

		// the mailbox's password was changed elsewhere: the mail server refuses the download
		Accounts.put(MAIL, "changed");
		try {
			ImSteps.menu(pb.mgr, R.string.menu_download_mail_contact);
			assertTrue(pb.toast(box.getString(R.string.toast_download_contact_fail), 10000));
		} finally {
			// Restores the password even if the assertion fails, so later logins still succeed.
			Accounts.put(MAIL, PASSWORD);
		}
	}
}
