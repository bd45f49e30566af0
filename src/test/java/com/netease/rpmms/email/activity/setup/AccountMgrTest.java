/*
 * Drives the account manager screen end to end under Robolectric, with the stub servers started
 * once for the class. Two first logins are made on one app, so the earlier account becomes a
 * second main account while the later one is current. The helper then opens the manager from the
 * current account's mail home. One test deletes the other account through the context menu and its
 * confirmation dialog. The other activates it and checks that the app logs out and offers that
 * account's login.
 */
package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.os.Looper;
import android.widget.ExpandableListView;

import com.netease.rpmms.email.activity.AccountMgrActivity;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountMgrTest {
	/**
	 * Started before the first test and stopped after the last one; the activation test reads the
	 * IM stub's online state from it.
	 */
	private static Servers sServers;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		sServers.stop();
	}

	/** Ivan set up mail on this phone first, then Judy: Ivan's account is another main account. */
	private Host mHost;

	/**
	 * Order matters: the first login on its own Host comes first so the second one, on the Host
	 * kept in mHost, is current. The manager is reached from the current account's mail home, and
	 * the activation test later uses mHost to follow where the manager goes.
	 */
	private Activity twoLogins(Application app) throws Exception {
		Steps.firstLogin(new Host(app), "13800000005", "ivan@163.com", "pw1");
		mHost = new Host(app);
		Activity folders = Steps.mailHome(mHost, Steps.firstLogin(mHost, "13800000006", "judy@163.com", "pw2"));
		Steps.pickMenuItem(folders, R.id.account_mgr);
		Activity mgr = mHost.follow(folders);
		assertTrue(String.valueOf(mgr), mgr instanceof AccountMgrActivity);
		return mgr;
	}

	/**
	 * Menu info for group 0 of the expandable list, packed as a group position with id 0 and no
	 * view, as the manager's context menu expects.
	 */
	private static ExpandableListView.ExpandableListContextMenuInfo firstGroup() {
		return new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForGroup(0), 0);
	}

	@Test
	public void anotherMainAccountIsListedAndDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity mgr = twoLogins(app);
		// Only the other main account is listed, never the one logged in.
		assertTrue(Host.texts(mgr).contains("ivan@163.com"));
		assertFalse(Host.texts(mgr).contains("judy@163.com"));
		long ivan = accountId(app, "ivan@163.com");

		Steps.pickContextItem(mgr, firstGroup(), R.id.delete_account);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click queued on the main looper, so the provider and the view checks
		// below see the deletion.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(EmailContent.Account.restoreAccountWithId(app, ivan));
		assertTrue(accountId(app, "judy@163.com") > 0);
		// With its only listed account gone, the manager shows the no-data note.
		assertTrue(mgr.findViewById(R.id.account_mgr_list_nodata_note).isShown());
	}

	@Test
	public void activatingAnotherMainAccountLogsOutAndOffersItsLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity mgr = twoLogins(app);
		Steps.pickContextItem(mgr, firstGroup(), R.id.activate_account);
		// Activating finishes the manager. The next screen is the login, filled with the activated
		// account's stored address and with its password in the login_password extra.
		assertTrue(mgr.isFinishing());
		Activity login = mHost.follow(mgr);
		assertTrue(String.valueOf(login), login instanceof LoginBindActivityEx);
		assertTrue(Host.texts(login).contains("ivan@163.com"));
		assertEquals("pw1", login.getIntent().getStringExtra("login_password"));
		// The account that was logged in has gone offline on the IM stub.
		assertFalse(sServers.im.isOnline("judy@163.com"));
	}

	/**
	 * Looks up an account id by email address in the provider. Returns -1 when no row matches, and
	 * closes the cursor even if reading fails.
	 */
	private static long accountId(Application app, String address) {
		android.database.Cursor c = app.getContentResolver().query(EmailContent.Account.CONTENT_URI,
				EmailContent.Account.ID_PROJECTION, "emailAddress=?", new String[] { address }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}
}
