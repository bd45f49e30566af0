/*
 * Tests re-entering a mail password after it was changed on the server. After the first login the
 * stub server's password is changed. The setup screen is then opened from the login preference in
 * the account settings, and a wrong password is tried before the right one. The refusal shows an
 * auth-failure dialog, leaves the setup screen open and keeps the old stored password. The right
 * password closes both screens and is stored on the account's receive host auth, and a refresh
 * then fetches mail with it.
 */
package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.AdapterView;
import android.widget.EditText;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class NmmpAccountSetupTest {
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
	public void reenteredPasswordIsCheckedByTheServerAndKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Host host = new Host(app);
		Activity home = Steps.firstLogin(host, "13800000002", "dave@163.com", "old");
		final long id = EmailContent.Account.getDefaultAccountId(app);
		// the password was changed on the web
		Accounts.put("dave@163.com", "new");

		Activity folders = Steps.mailHome(host, home);
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, 7, id), R.id.edit_account);
		PreferenceActivity settings = (PreferenceActivity) host.follow(folders);
		Preference login = settings.findPreference("account_nmmp");
		// Calls the preference's click listener directly, as a tap would, to start the setup
		// screen.
		login.getOnPreferenceClickListener().onPreferenceClick(login);
		Activity setup = host.follow(settings);
		// The setup screen shows the part of the address before the @.
		assertTrue(Host.texts(setup).contains("dave"));

		// a wrong password: the server refuses it, the screen stays for another try
		Activity check = enterPassword(host, setup, "guess");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(refused);
		assertEquals(app.getString(R.string.account_setup_failed_dlg_auth_message),
				shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// Dismissing the refusal finishes the checking screen. Its result goes back to the setup
		// screen, which stays open.
		assertTrue(check.isFinishing());
		Host.returnResult(check, setup);
		Host.close(check);
		assertFalse(setup.isFinishing());
		assertEquals("old", recvPassword(app, id));

		check = enterPassword(host, setup, "new");
		// The right password needs no dialog: the check finishes by itself, and its result closes
		// the setup screen.
		assertTrue(check.isFinishing());
		Host.returnResult(check, setup);
		assertTrue(setup.isFinishing());
		assertEquals("new", recvPassword(app, id));

		// and the mail is checked with it
		sServers.mail.deliver("dave@163.com", "eve@126.com", "Checked", "ok");
		folders = Steps.mailHome(host, home);
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, 7, id), R.id.refresh_account);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Steps.subjects(id).contains("Checked");
			}
		}, 10000));
	}

	/**
	 * Types the password and presses next. It then waits up to 10 seconds for the checking screen
	 * to finish or to show a new dialog; the dialog seen before the click is kept so an old one is
	 * not taken as the answer.
	 */
	private static Activity enterPassword(Host host, Activity setup, String password) throws Exception {
		((EditText) setup.findViewById(R.id.account_password)).setText(password);
		Steps.click(setup, R.id.next);
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		final Activity check = host.follow(setup);
		assertTrue(String.valueOf(check), check instanceof AccountSetupCheckSettings);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return check.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		}, 10000));
		return check;
	}

	/**
	 * The receive password is stored on the HostAuth row that the account's mHostAuthKeyRecv
	 * points to.
	 */
	private static String recvPassword(Application app, long accountId) {
		EmailContent.Account account = EmailContent.Account.restoreAccountWithId(app, accountId);
		return EmailContent.HostAuth.restoreHostAuthWithId(app, account.mHostAuthKeyRecv).mPassword;
	}
}
