/*
 * Robolectric test of one inbox session. A refresh fetches the newest 25 of 27 mails, the list
 * regroups by subject, sender and time, and "Load more" brings the other two. The alarm that
 * MailService set for the 15-minute check then fetches a new mail and posts a notification. The
 * h4000dp qualifier makes the screen tall enough for the list to lay out every row, so rows can be
 * found by their text.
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

/** Job: check mail by refresh and by MailService's periodic check; grouping; load more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class CheckMailTest {
	static final String USER = "carl@163.com";
	static final long MINUTE = 60 * 1000L;
	static Servers servers;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Test
	public void newMailArrivesGroupedAsChosenAndMoreLoadsOnRequest() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installService(MailService.class);
		Activity main = MailFixture.signIn(host, "13800000002", USER, "Every 15 minutes");
		// mail of two days ago
		long now = System.currentTimeMillis() - 48 * 60 * MINUTE;
		// Note 0 is 60 minutes before now and Note 23 is 37 minutes before. With the three later
		// mails that makes 27, so a 25-mail refresh leaves out Note 0 and Note 1.
		for (int i = 0; i < 24; i++) {
			servers.mail.deliver(USER, "Dan <dan@126.com>", "Note " + i, "note " + i).received = now - (60 - i) * MINUTE;
		}
		servers.mail.deliver(USER, "Bob <bob@126.com>", "Lunch", "At noon?").received = now - 3 * MINUTE;
		servers.mail.deliver(USER, "Carol <carol@163.com>", "Report", "Attached.").received = now - 2 * MINUTE;
		servers.mail.deliver(USER, "Bob <bob@126.com>", "Re: Lunch", "Or at one?").received = now - MINUTE;
		final CustomizeSessionMessagesList list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, USER);
		ListView rows = list.getExpandableListView();

		// refresh brings the newest 25 of the 27, grouped by subject
		shadowOf(list).clickMenuItem(R.id.refresh);
		MailFixture.waitForRow(host, rows, "Note 3");
		// "Lunch" and "Re: Lunch" form one subject group, and its first text is the count.
		assertEquals("(2) ", MailFixture.rowTexts(rows, "Lunch").get(0));
		assertTrue(MailFixture.rowTexts(rows, "Report").contains("Carol"));

		shadowOf(list).clickMenuItem(R.id.orderby_from);
		MailFixture.waitForRow(host, rows, "Dan");
		assertEquals(Arrays.asList("(2) ", "Bob"), MailFixture.rowTexts(rows, "Bob").subList(0, 2));
		// Dan has 22: the 24 notes minus the two not yet fetched.
		assertEquals("(22) ", MailFixture.rowTexts(rows, "Dan").get(0));

		shadowOf(list).clickMenuItem(R.id.orderby_time);
		MailFixture.waitForRow(host, rows, "Earlier");
		assertEquals("(25) ", MailFixture.rowTexts(rows, "Earlier").get(0));

		MailFixture.tapRow(host, list, rows, "Load more mails");
		// "Load more" fetches the two oldest notes, which brings Earlier to 27.
		host.waitFor(() -> MailFixture.rowTexts(rows, "Earlier").contains("(27) "), 10000);
		assertEquals("(27) ", MailFixture.rowTexts(rows, "Earlier").get(0));

		// the periodic check: the alarm MailService set goes off
		servers.mail.deliver(USER, "Eve <eve@126.com>", "Tickets", "Got them.");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) list.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
		// The check must be due in about 15 minutes, within 5000 ms, as chosen at sign-in.
		assertEquals(15 * MINUTE, check.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 5000);
		alarms.fireAlarm(check);
		final NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		final int mailNotification = AccountConfigEx.getEmailNotificationId(list);
		host.waitFor(() -> shadowOf(nm).getNotification(mailNotification) != null, 10000);
		Notification n = shadowOf(nm).getNotification(mailNotification);
		// The title counts the one new mail, and the text names the latest sender.
		assertEquals("1 new mail in " + USER, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Latest from Eve", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Switching back to subject grouping shows that the mail from the periodic check reached
		// the list.
		shadowOf(list).clickMenuItem(R.id.orderby_sub);
		MailFixture.waitForRow(host, rows, "Tickets");
		assertTrue(MailFixture.rowTexts(rows, "Tickets").contains("Eve"));
	}
}
