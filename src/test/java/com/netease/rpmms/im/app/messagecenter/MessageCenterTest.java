/*
 * Robolectric checks of the message center's sections and their menus. The sections sit at
 * message_center_list positions 0 (history), 1 (favourites), 2 (rubbish) and 3 (system messages).
 * Most tests seed rows with received() and start MessageMgrActivity directly. The first test also
 * signs in and has the server deliver two messages. Each test drives taps and menus through
 * ImSteps and then reads back the rows via rows(), so box and read-flag changes are checked in the
 * database as well as on screen. setUp() fixes the account number and a `today` timestamp that the
 * seeded times are offset from.
 */
package com.netease.rpmms.im.app.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.netease.rpmms.im.app.ImSteps;
import com.netease.rpmms.im.app.MessageMgrActivity;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

/**
 * The message center: its sections (history, favourites, rubbish, system messages) and what can be
 * done on them. Past messages are the rows the app's own database code (ImDB.insertMessage) wrote
 * when they arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;
	private static final String ME = "13800000001";
	private static Servers servers;
	private Host host;
	/**
	 * Noon UTC of the current day. For example, with a current time of 1,000,000,000,000 ms:
	 * divided by DAY gives 11,574; multiplied back gives 999,993,600,000; adding half a day gives
	 * 1,000,036,800,000.
	 */
	private long today;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Before
	public void setUp() {
		Host.presentAsAndroid16();
		host = new Host(RuntimeEnvironment.getApplication());
		// Matches the recipient that received() stores, so the seeded rows belong to this account.
		AccountConfigEx.SetAccountNumber(RuntimeEnvironment.getApplication(), ME);
		// noon (UTC) of today: today and yesterday fall in different day buckets
		today = System.currentTimeMillis() / DAY * DAY + DAY / 2;
	}

	/** A message that arrived at that time, stored as the app stores one (trash: its box). */
	private static void received(String from, String name, String text, long time, int trash) {
		Message m = new Message(text);
		m.setOrient((byte) 0);
		m.setFrom(new RpmmsIMAddress(from, (byte) 0));
		m.setFromName(name);
		m.setTo(new RpmmsIMAddress(ME, (byte) 0));
		// The box goes into the type. These tests use 1 for rubbish, 2 for normal history and 4
		// for system messages, and they see 8 once a message is saved to favourites.
		m.setType((byte) trash);
		m.setTransport((byte) 0);
		m.setContentType((byte) 1);
		// Rows start unread (read 0), so each check can tell exactly which rows opening a screen
		// or "mark all read" changed to 1.
		m.setIsRead(false);
		m.setDateTime(time);
		ImDB.insertMessage(RuntimeEnvironment.getApplication(), m);
	}

	/** The stored messages, oldest first: text/box/read. */
	private static List<String> rows(String selection) {
		List<String> out = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(rpmms.Im.CONTENT_URI,
				new String[] { "msg", "trash", "read" }, selection, null, "timestamp ASC");
		while (c.moveToNext()) {
			out.add(c.getString(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
		}
		c.close();
		return out;
	}

	private Activity center() {
		return Host.start(MessageMgrActivity.class, null);
	}

	private Activity open(Activity from, int listId, int position) throws Exception {
		return ImSteps.tap(host, from, listId, position);
	}

	@Test
	public void historyByPersonAndDayOpensTheDayAndAllRecords() throws Exception {
		// Stored a day before the two messages delivered later, so the history holds 3 rows over 2
		// days for this sender.
		received("13900000002", "13900000002", "hello yesterday", today - DAY, 2);
		Activity home = ImSteps.signIn(host, ME, "alice@163.com", "secret");
		servers.im.deliverMessage("alice@163.com", "13900000002", "hello today");
		servers.im.deliverMessage("alice@163.com", "13900000003", "from carol");
		assertTrue(host.waitFor(() -> rows(null).size() == 3, 5000));

		Activity history = open(ImSteps.tile(host, home, R.string.view_maininterface_im), R.id.message_center_list, 0);
		List<String> t = Host.texts(history);
		assertTrue(t.toString(), t.contains("hello today") && t.contains("hello yesterday") && t.contains("from carol"));

		// The test does not fix the order of the two same-day sessions, so it opens whichever
		// session lists "hello today" by comparing the positions of the texts.
		Activity day = open(history, R.id.message_list_session, t.indexOf("hello today") < t.indexOf("from carol") ? 0 : 1);
		t = Host.texts(day);
		assertTrue(t.toString(), t.contains("hello today"));
		assertFalse(t.toString(), t.contains("hello yesterday") || t.contains("from carol"));
		// opening the day marks that day's messages read, and only those
		assertEquals("[hello yesterday/2/0, hello today/2/1]", rows("peernumber='13900000002'").toString());

		// "All records" shows every day for this sender, but not another sender's messages.
		ImSteps.menu(day, R.string.menu_message_center_history_allrecord);
		t = Host.texts(host.follow(day));
		assertTrue(t.toString(), t.contains("hello today") && t.contains("hello yesterday"));
		assertFalse(t.toString(), t.contains("from carol"));
	}

	@Test
	public void aSavedMessageMovesToFavouritesAndBack() throws Exception {
		received("13900000002", "Alice", "keep this", today, 2);
		Activity center = center();
		Activity day = open(open(center, R.id.message_center_list, 0), R.id.message_list_session, 0);
		ImSteps.contextMenu(day, R.id.message_list, 0, R.string.menu_message_center_record_save);
		// Saving moves the row from box 2 to 8, and it is already read (1) because its day was
		// opened.
		assertEquals("[keep this/8/1]", rows(null).toString());

		Activity favourites = open(center, R.id.message_center_list, 1);
		assertTrue(Host.texts(favourites).contains("keep this"));
		ImSteps.contextMenu(favourites, R.id.message_list_session, 0, R.string.menu_message_center_cancel_favorite);
		host.pump();
		// Cancelling the favourite puts the row back in box 2. After the pump, the favourites list
		// no longer shows it.
		assertEquals("[keep this/2/1]", rows(null).toString());
		assertFalse(Host.texts(favourites).contains("keep this"));
	}

	@Test
	public void rubbishListsBlockedSendersAndMarksAllRead() throws Exception {
		received("13900000009", "Spammer", "buy now", today, 1);
		received("13900000002", "Alice", "not rubbish", today, 2);
		Activity rubbish = open(center(), R.id.message_center_list, 2);
		List<String> t = Host.texts(rubbish);
		assertTrue(t.toString(), t.contains("buy now"));
		assertFalse(t.toString(), t.contains("not rubbish"));
		ImSteps.menu(rubbish, R.string.menu_message_center_set_read_all);
		// Only the rubbish row (box 1) is marked read. The normal row stays unread.
		assertEquals("[buy now/1/1, not rubbish/2/0]", rows(null).toString());

		Activity day = open(rubbish, R.id.message_list_session, 0);
		assertTrue(Host.texts(day).contains("buy now"));
	}

	@Test
	public void aSystemMessageOpensReadAndCanBeDeleted() throws Exception {
		// Box 4 files the row under system messages at position 3.
		received("1492", "System", "welcome", today, 4);
		Activity system = open(center(), R.id.message_center_list, 3);
		assertTrue(Host.texts(system).contains("welcome"));
		Activity item = open(system, R.id.message_list_session, 0);
		assertTrue(Host.texts(item).contains("welcome"));
		// Opening the item is enough to mark it read.
		assertEquals("[welcome/4/1]", rows(null).toString());
		ImSteps.menu(item, R.string.menu_message_center_delete);
		assertTrue(item.isFinishing());
		assertEquals("[]", rows(null).toString());
	}

	@Test
	public void historyIsCleanedByWeekMonthAndAll() throws Exception {
		received("13900000002", "Alice", "3 days", today - 3 * DAY, 2);
		received("13900000002", "Alice", "10 days", today - 10 * DAY, 2);
		received("13900000002", "Alice", "40 days", today - 40 * DAY, 2);
		received("13900000009", "Spammer", "old rubbish", today - 40 * DAY, 1);
		Activity history = open(center(), R.id.message_center_list, 0);

		ImSteps.menu(history, R.string.menu_message_center_delete_month);
		ImSteps.confirm();
		host.pump();
		// Deleting by month removes only the 40-day history row. The 40-day rubbish row survives,
		// because only box 2 rows are affected.
		assertEquals("[old rubbish/1/0, 10 days/2/0, 3 days/2/0]", rows(null).toString());
		ImSteps.menu(history, R.string.menu_message_center_delete_week);
		ImSteps.confirm();
		host.pump();
		// Deleting by week then removes the 10-day row and keeps the 3-day one.
		assertEquals("[old rubbish/1/0, 3 days/2/0]", rows(null).toString());
		ImSteps.menu(history, R.string.menu_message_center_delete_all);
		ImSteps.confirm();
		host.pump();
		// Deleting all clears the rest of the history, while the rubbish row is kept throughout.
		assertEquals("[old rubbish/1/0]", rows(null).toString());
		assertFalse(Host.texts(history).contains("3 days"));
	}

	@Test
	public void selectedSessionsAreDeletedWithProgress() throws Exception {
		received("13900000002", "Alice", "a1", today, 2);
		received("13900000002", "Alice", "a2", today - DAY, 2);
		received("13900000003", "Bob", "b1", today, 2);
		Activity history = open(center(), R.id.message_center_list, 0);
		ImSteps.menu(history, R.string.menu_message_center_select_all);
		// Select-all shows the selection bar. The deletion runs asynchronously, so the test polls
		// until every row is gone and the bar is hidden again.
		assertEquals(View.VISIBLE, history.findViewById(R.id.message_center_session_select).getVisibility());
		history.findViewById(R.id.message_center_session_delete).performClick();
		ImSteps.confirm();
		assertTrue(host.waitFor(() -> rows(null).isEmpty()
				&& history.findViewById(R.id.message_center_session_select).getVisibility() == View.GONE, 5000));
	}

	@Test
	public void aRecordIsDeletedAndAPersonsRecordsCleared() throws Exception {
		received("13900000002", "Alice", "first", today - 60000, 2);
		received("13900000002", "Alice", "second", today, 2);
		received("13900000002", "Alice", "older", today - DAY, 2);
		received("13900000003", "Bob", "other person", today, 2);
		Activity history = open(center(), R.id.message_center_list, 0);
		// Opens today's session for Alice, whose texts include "second", whichever position it has
		// in the history list.
		Activity day = open(history, R.id.message_list_session, Host.texts(history).indexOf("second") < Host.texts(history).indexOf("other person") ? 0 : 1);
		ImSteps.contextMenu(day, R.id.message_list, 0, R.string.menu_message_center_delete);
		// Row 0 of the day was "first", one minute older than "second", so "first" is deleted and
		// "second" is now read.
		assertEquals("[older/2/0, second/2/1, other person/2/0]", rows(null).toString());

		ImSteps.menu(day, R.string.menu_message_center_history_allrecord);
		Activity all = host.follow(day);
		ImSteps.menu(all, R.string.menu_message_center_allrecord_clear);
		// Clearing from "all records" removes Alice's rows from every day and leaves Bob's row
		// alone.
		assertEquals("[other person/2/0]", rows(null).toString());
	}
}
