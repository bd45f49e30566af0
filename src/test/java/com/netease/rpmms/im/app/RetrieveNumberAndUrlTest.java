/*
 * Robolectric checks of the screen that lists the phone number, mail address and link found in one
 * message, and of what each entry leads to. The first test delivers the message through the server
 * after sign-in and opens it from the message center. The second inserts the row straight through
 * ImDB and starts MessageMgrActivity directly. tapTheMessage() walks from the message center down
 * to the message and stores the result in `links`. act() must run after that, because it searches
 * `links` for the entry row and picks an action from its dialog by label.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.provider.ImDB;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

/**
 * Acting on the number, mail address and link in a message: tapping the message in the message
 * center lists them (RetrieveNumberAndUrlActivity), and each offers its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrieveNumberAndUrlTest {
	static final String TEXT = "call 13912345678, mail bob@example.com, see http://www.example.com/x";
	static Servers servers;
	Host host;
	Activity links;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** From the message center: history, the day, the message. */
	private Activity tapTheMessage(Activity center) throws Exception {
		// Each tap returns a new activity: history at position 0, then its first day session, then
		// its first message.
		Activity day = ImSteps.tap(host, ImSteps.tap(host, center, R.id.message_center_list, 0), R.id.message_list_session, 0);
		return ImSteps.tap(host, day, R.id.message_list, 0);
	}

	/** Taps the listed entry showing this text; picks this action from its dialog unless 0. */
	private void act(String entry, int action) {
		ListView list = (ListView) links.findViewById(R.id.urlList);
		// Only child views that are currently laid out are searched, so the entry must be visible
		// in the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (entry.equals(((TextView) row.findViewById(R.id.url)).getText().toString())) {
				row.performClick();
				// Action 0 means the tap starts something directly, with no dialog, as for the
				// link, so the caller reads the started intent itself.
				if (action == 0) {
					return;
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				ListView items = dialog.getListView();
				for (int j = 0; j < items.getAdapter().getCount(); j++) {
					// Dialog items are matched by their label string rather than by position, so
					// the order of the actions does not matter.
					if (links.getString(action).equals(items.getAdapter().getItem(j))) {
						shadowOf(items).performItemClick(j);
						// Runs pending work so the activity started by the item click can be
						// followed right after.
						host.pump();
						return;
					}
				}
				throw new AssertionError("no action " + links.getString(action));
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	@Test
	public void theNumberMailAndLinkOfAMessageLeadToAMessageAMailAndTheBrowser() throws Exception {
		host = new Host(RuntimeEnvironment.getApplication());
		Activity home = ImSteps.signIn(host, "13800000001", "alice@163.com", "secret");
		servers.im.deliverMessage("alice@163.com", "13900000002", TEXT);
		Activity center = ImSteps.tile(host, home, R.string.view_maininterface_im);
		// Polls until the delivered message is the one stored row, so there is something to tap.
		assertTrue(host.waitFor(() -> {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(rpmms.Im.CONTENT_URI, null, null, null, null);
			int n = c.getCount();
			c.close();
			return n == 1;
		}, 5000));
		links = tapTheMessage(center);
		assertTrue(String.valueOf(links), links instanceof RetrieveNumberAndUrlActivity);
		List<String> t = Host.texts(links);
		assertTrue(t.toString(), t.contains("13912345678") && t.contains("bob@example.com")
				&& t.contains("http://www.example.com/x"));

		// The number offers sending a message, which opens SendMessageActivity with the number as
		// the recipient.
		act("13912345678", R.string.send_message);
		Activity send = host.follow(links);
		assertTrue(String.valueOf(send), send instanceof SendMessageActivity);
		// The recipient field shows the number followed by ";", the same separator used to list
		// several recipients.
		assertTrue(Host.texts(send).toString(), Host.texts(send).contains("13912345678;"));

		act("bob@example.com", R.string.send_email);
		Activity compose = host.follow(links);
		assertTrue(String.valueOf(compose), compose instanceof MessageCompose);
		assertTrue(Host.texts(compose).toString(), Host.texts(compose).toString().contains("bob@example.com"));

		act("http://www.example.com/x", 0);
		// The link leads straight to an ACTION_VIEW intent carrying the URL. The shadow returns
		// that intent without launching anything.
		Intent browse = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com/x", browse.getDataString());
	}

	@Test
	public void aNumberOrMailGoesToANewOrAnExistingContact() throws Exception {
		Host.presentAsAndroid16();
		host = new Host(RuntimeEnvironment.getApplication());
		// The account number is set to the message's recipient, because no sign-in happens in this
		// test.
		AccountConfigEx.SetAccountNumber(RuntimeEnvironment.getApplication(), "13800000001");
		Message m = new Message(TEXT);
		// Orient 0 and type 2 store the row as an incoming message in the normal box, matching
		// what a delivered message would hold.
		m.setOrient((byte) 0);
		m.setFrom(new RpmmsIMAddress("13900000002", (byte) 0));
		m.setTo(new RpmmsIMAddress("13800000001", (byte) 0));
		m.setType((byte) 2);
		m.setDateTime(System.currentTimeMillis());
		ImDB.insertMessage(RuntimeEnvironment.getApplication(), m);
		links = tapTheMessage(Host.start(MessageMgrActivity.class, null));

		// For the number, the "new" action opens the contact editor with the number filled in.
		act("13912345678", R.string.menu_sub_new);
		Activity edit = host.follow(links);
		assertTrue(String.valueOf(edit), edit instanceof MsgContactEditActivity);
		assertTrue(Host.texts(edit).toString(), Host.texts(edit).contains("13912345678"));

		// For the mail address, the "modify" action opens contact selection, titled with that
		// action, with the address passed in the "email" list extra.
		act("bob@example.com", R.string.menu_sub_modify);
		Activity select = host.follow(links);
		assertTrue(String.valueOf(select), select instanceof MsgContactSelect);
		assertEquals(select.getString(R.string.menu_sub_modify), String.valueOf(select.getTitle()));
		assertEquals("[bob@example.com]", String.valueOf(select.getIntent().getStringArrayListExtra("email")));
	}
}
