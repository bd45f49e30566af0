/*
 * Drives the inbox through its organising actions and checks each result twice: in the rows the
 * list shows, and in the provider's stored flags read back by state. Four mails are delivered with
 * received times of 40 days, 10 days, two minutes and one minute ago, so each delete-by-age menu
 * item removes a known subset. All steps run in one test because each depends on the state the
 * step before left.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

/** Job: organise the inbox: read/unread, star, delete one, delete by age, unread only. */
@RunWith(RobolectricTestRunner.class)
public class OrganiseMailTest {
	static final String USER = "olga@163.com";
	/**
	 * One day in milliseconds: 24 * 3600 = 86,400, times 1000L gives 86,400,000 as a long.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	static Servers servers;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** {read, starred, mailbox type} of the message with that subject, as the provider keeps it. */
	private static String state(String subject) {
		// Takes the first stored message with that subject, so subjects must be unique across all
		// mailboxes. The mailbox type is printed as its bare number, for example "read starred in
		// 1".
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailContent.Message.CONTENT_URI,
				new String[] { "flagRead", "flagFavorite", "mailboxKey" }, "subject=?", new String[] { subject }, null);
		try {
			c.moveToFirst();
			EmailContent.Mailbox box = EmailContent.Mailbox.restoreMailboxWithId(RuntimeEnvironment.getApplication(), c.getLong(2));
			return (c.getInt(0) == 1 ? "read" : "unread") + (c.getInt(1) == 1 ? " starred" : "") + " in " + box.mType;
		} finally {
			c.close();
		}
	}

	private static void select(Host host, ListView rows, String subject) {
		View row = MailFixture.row(rows, subject);
		// Taps the selection box through a touch on the row, because the row itself handles taps
		// on that child.
		MailFixture.tapOn(row, row.findViewById(R.id.selected));
		host.pump();
	}

	/** The app marks the selected mails on a thread, then clears the selection and closes its progress. */
	private static void marked(Host host) throws Exception {
		// The latest dialog is taken right after the button click, so it is the progress the mark
		// action opened. Waiting until it stops showing means the marking has finished.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(host.waitFor(() -> !progress.isShowing(), 5000));
	}

	private static void deleteOlderThan(Host host, CustomizeSessionMessagesList list, int menuItem) throws Exception {
		// Picks an age item from the options menu and accepts its confirmation. The caller then
		// waits for the removed rows to disappear.
		shadowOf(list).clickMenuItem(menuItem);
		MailFixture.confirm(host);
	}

	@Test
	public void mailIsMarkedStarredFilteredAndDeleted() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = MailFixture.signIn(host, "13800000005", USER);
		long now = System.currentTimeMillis();
		servers.mail.deliver(USER, "Old <old@126.com>", "Old news", "old").received = now - 40 * DAY;
		servers.mail.deliver(USER, "Week <week@126.com>", "Last week", "week").received = now - 10 * DAY;
		servers.mail.deliver(USER, "Ann <ann@126.com>", "Today A", "a").received = now - 120000;
		servers.mail.deliver(USER, "Ben <ben@126.com>", "Today B", "b").received = now - 60000;
		final CustomizeSessionMessagesList list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, USER);
		final ListView rows = list.getExpandableListView();
		// Refresh fetches the four delivered mails. Waiting for the oldest one keeps the row
		// lookups below from running on an unfilled list.
		shadowOf(list).clickMenuItem(R.id.refresh);
		MailFixture.waitForRow(host, rows, "Old news");

		View row = MailFixture.row(rows, "Today A");
		MailFixture.tapOn(row, row.findViewById(R.id.favorite));
		// A star tap sets only the favourite flag: the mail stays unread and in the same mailbox.
		assertEquals("unread starred in 1", state("Today A"));

		select(host, rows, "Today A");
		select(host, rows, "Last week");
		// Selecting rows brings up the organise footer, which holds the read and unread buttons.
		assertTrue(list.findViewById(R.id.footer_organize).isShown());
		list.findViewById(R.id.btn_read_action).performClick();
		marked(host);
		assertEquals("read starred in 1", state("Today A"));
		assertEquals("read in 1", state("Last week"));
		// Today A is selected again because marking clears the selection. After this step Today A
		// is unread again, while Last week stays read.
		select(host, rows, "Today A");
		list.findViewById(R.id.btn_unread_action).performClick();
		marked(host);

		shadowOf(list).clickMenuItem(R.id.displayUnread);
		// With unread only, Last week (read) drops out, while Today A (set back to unread) and Old
		// news (never opened) remain.
		host.waitFor(() -> MailFixture.row(rows, "Last week") == null, 5000);
		assertTrue(MailFixture.row(rows, "Today A") != null);
		assertTrue(MailFixture.row(rows, "Old news") != null);
		shadowOf(list).clickMenuItem(R.id.displayAll);
		MailFixture.waitForRow(host, rows, "Last week");

		MailFixture.contextMenu(host, MailFixture.row(rows, "Today B"), "Delete");
		MailFixture.confirm(host);
		host.waitFor(() -> MailFixture.row(rows, "Today B") == null, 5000);
		// The deleted mail keeps its unread flag. Only its mailbox type changes, from 1 to 7.
		assertEquals("unread in 7", state("Today B"));

		// At 40 days old, Old news is the only mail past one month. Last week, at 10 days,
		// survives that delete but not the one-week one. Delete all then removes the two mails
		// from today.
		deleteOlderThan(host, list, R.id.del_oneMonth);
		host.waitFor(() -> MailFixture.row(rows, "Old news") == null, 5000);
		assertTrue(MailFixture.row(rows, "Last week") != null);
		deleteOlderThan(host, list, R.id.del_oneWeek);
		host.waitFor(() -> MailFixture.row(rows, "Last week") == null, 5000);
		assertTrue(MailFixture.row(rows, "Today A") != null);
		deleteOlderThan(host, list, R.id.del_All);
		host.waitFor(() -> MailFixture.row(rows, "Today A") == null, 5000);
		// Once every mail is gone, the only row left is the list's own "Load more mails" entry.
		assertEquals(Arrays.asList(Arrays.asList("Load more mails")), MailFixture.rows(rows));
		assertEquals("unread in 7", state("Today A"));
	}
}
