/*
 * Signs a user in through MailFixture, reads the texts of each home grid tile, then walks the Mail
 * tile, the account row and the Inbox row, checking at each step which activity opened and which
 * labels it shows. The mailbox and conversation lists fill in after their screen opens, so the
 * test waits for a known row before it reads their texts. One set of servers is started before all
 * tests in the class and stopped after them.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.GridView;

import com.netease.rpmms.email.activity.AccountFolderList;
import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.activity.MailboxList;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

/** Job: the home grid shows, and its mail entry leads to the account's mailboxes and conversations. */
@RunWith(RobolectricTestRunner.class)
public class MailHomeTest {
	static final String USER = "alice@163.com";
	/**
	 * Shared by every test in the class: set once in startServers and stopped in stopServers.
	 */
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
	public void mailTileOpensTheMailboxesAndTheConversationList() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		// With no frequency given, signIn leaves the setup spinner as it is and returns the home
		// activity once the setup screens are passed.
		Activity main = MailFixture.signIn(host, "13800000001", USER);
		GridView grid = (GridView) main.findViewById(R.id.items);
		List<String> tiles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			tiles.addAll(MailFixture.textsOf(grid.getChildAt(i)));
		}
		// Texts are gathered tile by tile in grid order, so this checks both the labels and their
		// order. A tile showing two visible texts would add both and break the match.
		assertEquals(Arrays.asList("Mail", "Messages", "Contacts", "Tools", "Settings"), tiles);

		Activity folders = MailFixture.tapTile(host, main, "Mail");
		assertTrue(folders instanceof AccountFolderList);
		assertTrue(Host.texts(folders).containsAll(Arrays.asList("Combined inbox", "Starred", "Drafts", USER)));

		Activity mailboxes = MailFixture.tapRow(host, (ListActivity) folders, USER);
		assertTrue(mailboxes instanceof MailboxList);
		// Waiting for the last expected row keeps the containsAll below from reading a list that
		// has not loaded yet.
		MailFixture.waitForRow(host, ((ListActivity) mailboxes).getListView(), "Trash");
		assertTrue(Host.texts(mailboxes).containsAll(Arrays.asList("Inbox", "Drafts", "Outbox", "Sent", "Trash")));

		Activity conversations = MailFixture.tapRow(host, (ListActivity) mailboxes, "Inbox");
		assertTrue(conversations instanceof CustomizeSessionMessagesList);
		// the account's first mail, written at the first login
		MailFixture.waitForRow(host, ((CustomizeSessionMessagesList) conversations).getExpandableListView(),
				"Welcome to your mailbox");
		assertTrue(Host.texts(conversations).contains("Inbox"));
	}
}
