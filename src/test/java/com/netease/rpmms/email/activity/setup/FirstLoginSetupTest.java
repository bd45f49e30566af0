/*
 * Follows a bound account's first login through every setup screen to the home screen, then checks
 * mail. A phone contact with a mobile number is first put into a stub contacts provider, so the
 * copy step has something to import. The test fills in the account names and ticks the contacts
 * copy. It waits for the copy to finish, with its completion toast and the contact in the app's
 * list. It then checks the stored account fields, and that mail delivered to the stub server
 * arrives after a refresh from the mail home.
 */
package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.activity.AccountFolderList;
import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms16.R;

import stubs.ContactsProvider;
import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class FirstLoginSetupTest {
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
	@SuppressWarnings("deprecation")
	public void firstLoginSetsUpTheMailAccountThenHomeAndMailCanBeChecked() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Host host = new Host(app);
		// Registers the stub under the "contacts" authority, so inserts through the old Contacts
		// URIs are stored in it.
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		ContentValues person = new ContentValues();
		person.put(Contacts.People.NAME, "Carol");
		Uri carol = app.getContentResolver().insert(Contacts.People.CONTENT_URI, person);
		ContentValues phone = new ContentValues();
		phone.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		phone.put(Contacts.Phones.NUMBER, "13900000009");
		// The phone row is inserted under the person's own URI, which ties the number to that
		// contact.
		app.getContentResolver().insert(Uri.withAppendedPath(carol, "phones"), phone);

		// A bound account's first login opens the setup options screen.
		Activity options = host.loginBoundAccount("13800000001", "alice@163.com", "secret");
		assertTrue(String.valueOf(options), options instanceof AccountSetupOptions);
		Steps.click(options, R.id.next);
		Activity names = host.follow(options);
		// a sender name is needed
		assertFalse(names.findViewById(R.id.done).isEnabled());
		((EditText) names.findViewById(R.id.account_description)).setText("Work");
		((EditText) names.findViewById(R.id.account_name)).setText("Alice");
		((EditText) names.findViewById(R.id.signature)).setText("-- Alice");
		Steps.click(names, R.id.done);
		final Activity copy = host.follow(names);
		assertTrue(String.valueOf(copy), copy instanceof PbFirstCopyFrom);
		((CheckBox) copy.findViewById(R.id.check)).setChecked(true);
		// The copy screen finishes when the copy is done; the wait allows up to 10 seconds.
		Steps.click(copy, R.id.done);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copy.isFinishing();
			}
		}, 10000));
		assertEquals(app.getString(R.string.copy_complete), ShadowToast.getTextOfLatestToast());
		List<String> contacts = new ArrayList<String>();
		// Contacts are read for the account id the app holds after login.
		for (Contact c : RpmmsContactListManager.getAllContacts(app, RpmmsApp.getApplication(app).getAccountId())) {
			contacts.add(c.getName());
		}
		assertTrue(contacts.contains("Carol"));
		// Two hops from the copy screen: one screen in between, then the home screen.
		Activity home = host.follow(host.follow(copy));
		assertTrue(String.valueOf(home), home instanceof MainInterface);

		final long id = EmailContent.Account.getDefaultAccountId(app);
		EmailContent.Account account = EmailContent.Account.restoreAccountWithId(app, id);
		assertEquals("alice@163.com", account.mEmailAddress);
		assertEquals("Work", account.getDisplayName());
		assertEquals("Alice", account.getSenderName());
		assertEquals("-- Alice", account.mSignatureContent);

		// the mail tile, then the account's refresh in the mail home
		sServers.mail.deliver("alice@163.com", "bob@126.com", "Lunch", "At noon?");
		Activity folders = Steps.mailHome(host, home);
		assertTrue(String.valueOf(folders), folders instanceof AccountFolderList);
		// Row 7 is the main account; refreshing it fetches the delivered message and stores it
		// under the account id.
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, 7, id), R.id.refresh_account);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Steps.subjects(id).contains("Lunch");
			}
		}, 10000));
	}
}
