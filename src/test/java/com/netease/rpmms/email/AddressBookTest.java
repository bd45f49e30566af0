/*
 * Robolectric test that downloading an account's mail address book brings in all 250 contacts,
 * more than two pages of a hundred. The stub servers start once for the class. The test signs in,
 * fills the stub mail server, starts the download, and then polls the local contact list until
 * every contact has arrived.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.netease.rpmms.email.activity.setup.Steps;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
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
	public void theMailAddressBookComesInPagesOfAHundred() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Steps.firstLogin(host, "13800000008", "olga@163.com", "pw");
		final long accountId = EmailContent.Account.getDefaultAccountId(app);
		// Each contact gets its own name, mail and number; e.g. i = 1 gives 13900001001 and i =
		// 250 gives 13900001250.
		for (int i = 1; i <= 250; i++) {
			sServers.mail.addContact("olga@163.com", "Friend " + i, "friend" + i + "@126.com", "1390000" + (1000 + i));
		}

		Controller.getInstance(app).downloadAccountContacts(accountId);
		// The download runs in the background, so the check polls for up to 10000 ms rather than
		// reading the list once.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Contact> book = RpmmsContactListManager.get163Contacts(app, accountId);
				return book != null && book.size() >= 250;
			}
		}, 10000));
		List<String> names = new ArrayList<String>();
		for (Contact c : RpmmsContactListManager.get163Contacts(app, accountId)) {
			names.add(c.getName());
		}
		// An exact count catches a page that was fetched twice or skipped. The three names come
		// from the first, second and third hundred.
		assertEquals(250, names.size());
		assertTrue(names.contains("Friend 1"));
		assertTrue(names.contains("Friend 101"));
		assertTrue(names.contains("Friend 250"));
	}
}
