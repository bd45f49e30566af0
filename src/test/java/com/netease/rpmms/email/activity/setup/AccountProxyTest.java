/*
 * Tests proxied mailboxes, which are external POP mailboxes attached to a main account and listed
 * under it in the mail home. The first test takes one mailbox through add, password edit, delete
 * and start again. After each step it checks the stub server's proxy list for the main account and
 * the local account row. The second test covers two server answers: a refused login, and a mailbox
 * the server already fetches, whose entry the app syncs in. Each submit starts an
 * AccountProxyNetChecking screen; the helpers wait for it to finish and hand its result back to
 * the form, which closes only when the step succeeded.
 */
package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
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
import android.app.ListActivity;
import android.app.Application;
import android.widget.AdapterView;
import android.widget.EditText;

import com.netease.rpmms.email.activity.MailboxList;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.MailServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountProxyTest {
	/** Rows of the mail home: a title, five combined folders, a title, the main account, then its proxied mailboxes. */
	private static final int MAIN_ROW = 7;
	/**
	 * Mail home rows counted from zero: the title is 0, the combined folders 1 to 5, the second
	 * title 6, the main account 7, and the first proxied mailbox 8.
	 */
	private static final int PROXY_ROW = 8;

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
	public void proxiedMailboxIsAddedEditedDeletedAndStartedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Host host = new Host(app);
		Activity home = Steps.firstLogin(host, "13800000003", "erin@163.com", "pw");
		final long mainId = EmailContent.Account.getDefaultAccountId(app);
		// The stub server's proxy list for this main account; the assertions below check it after
		// each step.
		List<MailServer.ProxyAccount> onServer = sServers.mail.proxyAccounts("erin@163.com");

		// add: the server is told of it, and fetches its mail with the main account's
		Activity folders = Steps.mailHome(host, home);
		Steps.pickMenuItem(folders, R.id.add_new_account);
		Activity form = host.follow(folders);
		((EditText) form.findViewById(R.id.account_proxy_email)).setText("frank@126.com");
		((EditText) form.findViewById(R.id.account_proxy_password)).setText("pop1");
		// Adding sends the address and password to the server, along with a POP host made from the
		// address's domain with a pop. prefix and port 110.
		submit(host, form);
		assertEquals(1, onServer.size());
		assertEquals("frank@126.com", onServer.get(0).address);
		assertEquals("pop.126.com", onServer.get(0).server);
		assertEquals("110", onServer.get(0).port);
		assertEquals("pop1", onServer.get(0).password);
		// Exactly one non-main account must belong to the main one; its id is used for the mail
		// check and the row actions below.
		final long proxyId = proxyAccountId(app, mainId);
		sServers.mail.deliver("frank@126.com", "gina@126.com", "Via POP", "Hello");
		folders = Steps.mailHome(host, home);
		// Refreshing the main account brings in the proxied mail under the proxy's own account id;
		// the wait polls for up to 10 seconds.
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, MAIN_ROW, mainId), R.id.refresh_account);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Steps.subjects(proxyId).contains("Via POP");
			}
		}, 10000));

		// edit its password from its folders' menu
		((ListActivity) folders).getListView().performItemClick(null, PROXY_ROW, proxyId);
		Activity boxes = host.follow(folders);
		assertTrue(String.valueOf(boxes), boxes instanceof MailboxList);
		Steps.pickMenuItem(boxes, R.id.net_setting);
		form = host.follow(boxes);
		((EditText) form.findViewById(R.id.account_proxy_password)).setText("pop2");
		submit(host, form);
		assertEquals("pop2", onServer.get(0).password);

		// delete: gone from the server, kept here disabled
		folders = Steps.mailHome(host, home);
		// Delete goes through the checking screen too, but has no form to return to.
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, PROXY_ROW, proxyId), R.id.delete_account);
		Activity op = host.follow(folders);
		finishes(host, op);
		Host.close(op);
		// The server drops the mailbox, while the local row is kept with mIsEnable false.
		assertTrue(onServer.isEmpty());
		assertFalse(EmailContent.Account.restoreAccountWithId(app, proxyId).mIsEnable);

		// start it again
		folders = Steps.mailHome(host, home);
		// Start reopens the form already filled, so a plain submit re-adds the mailbox on the
		// server with the last password.
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, PROXY_ROW, proxyId), R.id.start_account);
		form = host.follow(folders);
		submit(host, form);
		assertEquals("frank@126.com", onServer.get(0).address);
		assertEquals("pop2", onServer.get(0).password);
		assertTrue(EmailContent.Account.restoreAccountWithId(app, proxyId).mIsEnable);
		// The same local row is re-enabled; no second proxy row is made.
		assertEquals(proxyId, proxyAccountId(app, mainId));
	}

	@Test
	public void serverRefusalsAreShownAndAMailboxItKeepsIsSyncedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Host host = new Host(app);
		Activity home = Steps.firstLogin(host, "13800000007", "leo@163.com", "pw");
		final long mainId = EmailContent.Account.getDefaultAccountId(app);
		List<MailServer.ProxyAccount> onServer = sServers.mail.proxyAccounts("leo@163.com");
		// The stub accepts only "right" for this address, so the "wrong" password below fails the
		// server's POP login.
		Accounts.put("nina@126.com", "right");
		// A mailbox the server already fetches, put straight into the server's list with no local
		// row.
		MailServer.ProxyAccount kept = new MailServer.ProxyAccount("mia@126.com");
		kept.server = "pop.126.com";
		kept.port = "110";
		onServer.add(kept);

		// the server cannot log in to the POP mailbox: its reason is shown, nothing is kept
		Activity folders = Steps.mailHome(host, home);
		Steps.pickMenuItem(folders, R.id.add_new_account);
		Activity form = host.follow(folders);
		((EditText) form.findViewById(R.id.account_proxy_email)).setText("nina@126.com");
		((EditText) form.findViewById(R.id.account_proxy_password)).setText("wrong");
		Steps.click(form, R.id.done);
		final Activity op = host.follow(form);
		// Waits for any dialog, then keeps it so a later dialog can be told apart from it.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 10000));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.account_setup_failed_badpassword), shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// The failed check's result goes back to the form, which stays open. The server still
		// holds only the seeded mailbox, and no local proxy row was made.
		Host.returnResult(op, form);
		Host.close(op);
		assertFalse(form.isFinishing());
		assertEquals(1, onServer.size());
		assertEquals(0, proxyAccounts(app, mainId));

		// the server already fetches that mailbox: the app offers to sync the server's list in
		((EditText) form.findViewById(R.id.account_proxy_email)).setText("mia@126.com");
		((EditText) form.findViewById(R.id.account_proxy_password)).setText("pop");
		Steps.click(form, R.id.done);
		final Activity op2 = host.follow(form);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A dialog other than the refusal means the server's answer for the existing
				// mailbox has arrived.
				return ShadowAlertDialog.getLatestAlertDialog() != refused;
			}
		}, 10000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.account_setup_exist_syncornot), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// Accepting the offer leads to one more checking screen, which must finish before the
		// result returns to the form and closes it.
		finishes(host, host.follow(op2));
		Host.returnResult(op2, form);
		assertTrue(form.isFinishing());
		// The synced row is the server's mailbox, stored enabled.
		assertEquals(1, proxyAccounts(app, mainId));
		EmailContent.Account mia = EmailContent.Account.restoreAccountWithId(app, proxyAccountId(app, mainId));
		assertEquals("mia@126.com", mia.mEmailAddress);
		assertTrue(mia.mIsEnable);
	}

	/** Done on the form, then the server operation's screen runs to its end and the form closes. */
	private static void submit(Host host, Activity form) throws Exception {
		Steps.click(form, R.id.done);
		Activity op = host.follow(form);
		finishes(host, op);
		// The result is passed back only after the checking screen finishes. Both screens are then
		// closed, so the next step starts again from the mail home.
		Host.returnResult(op, form);
		Host.close(op);
		assertTrue(form.isFinishing());
		Host.close(form);
	}

	/**
	 * Checks that the started screen is the checking one and waits up to 10 seconds for it to
	 * finish. The test fails if the wait returns false.
	 */
	private static void finishes(Host host, final Activity op) throws Exception {
		assertTrue(String.valueOf(op), op instanceof AccountProxyNetChecking);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return op.isFinishing();
			}
		}, 10000));
	}

	/**
	 * Counts non-main accounts whose belongToAccount is the given main id; returns 0 when there
	 * are none.
	 */
	private static int proxyAccounts(Application app, long mainId) {
		android.database.Cursor c = app.getContentResolver().query(EmailContent.Account.CONTENT_URI,
				EmailContent.Account.ID_PROJECTION, "belongToAccount=? AND isMainAccount=0",
				new String[] { String.valueOf(mainId) }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Runs the same query but requires exactly one match and returns its id.
	 */
	private static long proxyAccountId(Application app, long mainId) {
		android.database.Cursor c = app.getContentResolver().query(EmailContent.Account.CONTENT_URI,
				EmailContent.Account.ID_PROJECTION, "belongToAccount=? AND isMainAccount=0",
				new String[] { String.valueOf(mainId) }, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
}
