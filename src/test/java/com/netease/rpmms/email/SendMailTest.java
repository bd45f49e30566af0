/*
 * Four tests drive the compose screen against the test mail server. What the app uploaded is
 * checked through sent(), and what reached a recipient through delivered(). They cover a new mail
 * with a picked file attachment whose first upload is refused and which is then resent from the
 * outbox; a reply, a forward and a reply-all from an open mail; a draft saved and later sent from
 * Drafts; and an invalid address that keeps the screen open and stores nothing. Each test signs in
 * with its own phone number taken from a shared counter.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.MailServer;
import stubs.Servers;

/** Job: compose and send (with an attachment), reply, forward, drafts; the address check. */
@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
	static final String USER = "sam@163.com";
	static final String BOB = "bob@126.com";
	static Servers servers;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/**
	 * Appended to the phone prefix, so successive sign-ins in this class use 13800000010,
	 * 13800000011, and so on. Test order decides which test gets which number.
	 */
	private static int sPhone;

	private Activity signIn(Host host) throws Exception {
		Activity main = MailFixture.signIn(host, "1380000001" + (sPhone++), USER);
		// Bob's account is put in place after each sign-in, and the delivered checks read his
		// inbox.
		Accounts.put(BOB, "bobpass");
		return main;
	}

	/** The mail with that subject the stand-in got from the app, or null. */
	private static MailServer.Mail sent(String subject) {
		List<MailServer.Mail> all = servers.mail.sent();
		// Searches from the end, so when several mails share a subject, the latest one is
		// returned.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (subject.equals(all.get(i).subject)) {
				return all.get(i);
			}
		}
		return null;
	}

	private static boolean delivered(String user, String subject) {
		// True as soon as any mail in the user's server inbox has the subject. Only subjects are
		// compared.
		for (MailServer.Mail m : servers.mail.inbox(user)) {
			if (subject.equals(m.subject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Casts the found view to TextView, so the id must exist on the current screen, or
	 * findViewById returns null and setText throws.
	 */
	private static void type(Activity compose, int field, String text) {
		((TextView) compose.findViewById(field)).setText(text);
	}

	@Test
	public void aNewMailWithAnAttachmentIsSentAndDelivered() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = signIn(host);
		Activity folders = MailFixture.tapTile(host, main, "Mail");
		// Compose is opened from the account folder screen's options menu and then followed as the
		// next activity.
		shadowOf(folders).clickMenuItem(R.id.compose);
		Activity compose = host.follow(folders);
		assertTrue(compose instanceof MessageCompose);
		type(compose, R.id.to, "Bob <" + BOB + ">");
		type(compose, R.id.subject, "Plans");
		type(compose, R.id.message_content, "The plan is attached.");

		shadowOf(compose).clickMenuItem(R.id.add_attachment);
		// The attachment item starts an activity for result. The test answers it with a file Uri
		// for a file it writes itself, as a picker would.
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		File plan = new File(compose.getFilesDir(), "plan.txt");
		Files.write(plan.toPath(), "step one, step two".getBytes("UTF-8"));
		shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		// "step one, step two" is 18 bytes in UTF-8, which the screen shows as 18B after the name.
		assertTrue(Host.texts(compose).contains("plan.txt (18B)"));

		// the server refuses the upload once: the mail waits in the outbox until it goes whole
		servers.mail.refuseUploads = 1;
		// Send closes the screen at once and the upload happens afterwards, so this checks
		// isFinishing rather than the server.
		compose.findViewById(R.id.send).performClick();
		assertTrue(compose.isFinishing());
		// The counter drops from 1 to 0 once the server has refused one upload. Only after that is
		// the mail expected in the outbox.
		assertTrue(host.waitFor(() -> servers.mail.refuseUploads == 0, 10000));
		Activity mailboxes = MailFixture.tapRow(host, (ListActivity) folders, USER);
		Activity outbox = MailFixture.tapRow(host, (ListActivity) mailboxes, "Outbox");
		MailFixture.waitForRow(host, ((ListActivity) outbox).getListView(), "Plans");
		// The outbox's send menu item sends the waiting mail again, and this time the upload is
		// accepted.
		shadowOf(outbox).clickMenuItem(R.id.send);
		assertTrue(host.waitFor(() -> sent("Plans") != null, 10000));
		MailServer.Mail mail = sent("Plans");
		assertTrue(mail.from.contains(USER));
		// The To header keeps the display name exactly as it was typed.
		assertEquals("Bob <" + BOB + ">", mail.to);
		assertEquals("The plan is attached.", mail.body);
		assertEquals("plan.txt", mail.attachments.get(0).name);
		assertEquals("step one, step two", new String(mail.attachments.get(0).data, "UTF-8"));
		assertTrue(delivered(BOB, "Plans"));

		// the sent mail moved from the outbox to Sent
		Activity sentBox = MailFixture.tapRow(host, (ListActivity) mailboxes, "Sent");
		MailFixture.waitForRow(host, ((CustomizeSessionMessagesList) sentBox).getExpandableListView(), "Plans");
	}

	@Test
	public void aReplyQuotesTheMailAndAForwardCarriesItsAttachment() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = signIn(host);
		servers.mail.deliver(USER, "Bob <" + BOB + ">", "Budget", "Numbers inside.",
				new MailServer.Attachment("budget.csv", "text/csv", "a,1".getBytes("UTF-8")));
		CustomizeSessionMessagesList list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, USER);
		shadowOf(list).clickMenuItem(R.id.refresh);
		Activity view = MailFixture.tapRow(host, list, list.getExpandableListView(), "Budget");

		// Reply fills in "Re: " plus the subject and the sender's address. The sent body starts
		// with the typed text and quotes the original after it.
		shadowOf(view).clickMenuItem(R.id.reply);
		Activity reply = host.follow(view);
		assertEquals("Re: Budget", ((TextView) reply.findViewById(R.id.subject)).getText().toString());
		assertTrue(((TextView) reply.findViewById(R.id.to)).getText().toString().contains(BOB));
		type(reply, R.id.message_content, "Looks fine.");
		reply.findViewById(R.id.send).performClick();
		assertTrue(host.waitFor(() -> sent("Re: Budget") != null, 10000));
		MailServer.Mail answer = sent("Re: Budget");
		assertTrue(answer.to.contains(BOB));
		assertTrue(answer.body, answer.body.startsWith("Looks fine."));
		assertTrue(answer.body, answer.body.contains("Numbers inside."));

		shadowOf(view).clickMenuItem(R.id.forward);
		Activity forward = host.follow(view);
		// budget.csv holds "a,1", which is 3 bytes, shown as 3B. The forward carries it without a
		// new pick.
		assertTrue(Host.texts(forward).contains("budget.csv (3B)"));
		type(forward, R.id.to, "carol@163.com");
		forward.findViewById(R.id.send).performClick();
		assertTrue(host.waitFor(() -> sent("Fwd: Budget") != null, 10000));
		MailServer.Mail forwarded = sent("Fwd: Budget");
		assertEquals("carol@163.com", forwarded.to);
		assertTrue(forwarded.body, forwarded.body.contains("Numbers inside."));
		assertEquals("budget.csv", forwarded.attachments.get(0).name);
		assertEquals("a,1", new String(forwarded.attachments.get(0).data, "UTF-8"));

		// a reply to all keeps a copy address that is part of the sender's
		servers.mail.deliver(USER, "Joan <joan@163.com>", "Lunch", "Noon?").cc = "an@163.com";
		// The same list activity is used again to refresh and to open the newly delivered mail.
		shadowOf(list).clickMenuItem(R.id.refresh);
		Activity lunch = MailFixture.tapRow(host, list, list.getExpandableListView(), "Lunch");
		shadowOf(lunch).clickMenuItem(R.id.reply_all);
		Activity replyAll = host.follow(lunch);
		assertTrue(((TextView) replyAll.findViewById(R.id.cc)).getText().toString().contains("an@163.com"));
	}

	@Test
	public void aSavedDraftIsSentLaterFromTheDrafts() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = signIn(host);
		Activity folders = MailFixture.tapTile(host, main, "Mail");
		shadowOf(folders).clickMenuItem(R.id.compose);
		Activity compose = host.follow(folders);
		type(compose, R.id.to, BOB);
		type(compose, R.id.subject, "Later");
		type(compose, R.id.message_content, "Written now, sent later.");
		// Save closes the screen without sending. The pump lets queued work run before the check
		// that nothing reached the server.
		compose.findViewById(R.id.save).performClick();
		assertTrue(compose.isFinishing());
		host.pump();
		assertEquals(null, sent("Later"));

		Activity mailboxes = MailFixture.tapRow(host, (ListActivity) folders, USER);
		Activity drafts = MailFixture.tapRow(host, (ListActivity) mailboxes, "Drafts");
		// Tapping a draft row opens it again in the compose screen, with its saved body filled in.
		Activity draft = MailFixture.tapRow(host, (ListActivity) drafts, "Later");
		assertTrue(draft instanceof MessageCompose);
		assertEquals("Written now, sent later.", ((TextView) draft.findViewById(R.id.message_content)).getText().toString());
		draft.findViewById(R.id.send).performClick();
		assertTrue(host.waitFor(() -> sent("Later") != null, 10000));
		assertEquals("Written now, sent later.", sent("Later").body);
		assertTrue(delivered(BOB, "Later"));
		// drafts is the earlier list activity. After pumping, its shown texts no longer include
		// the sent draft.
		host.pump();
		assertFalse(Host.texts(drafts).contains("Later"));
	}

	@Test
	public void anInvalidAddressIsRefusedByTheScreen() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = signIn(host);
		Activity folders = MailFixture.tapTile(host, main, "Mail");
		shadowOf(folders).clickMenuItem(R.id.compose);
		Activity compose = host.follow(folders);
		// The screen refuses this address: send leaves it open and sets an error on the To field.
		type(compose, R.id.to, "bob@@126");
		type(compose, R.id.subject, "Nowhere");
		compose.findViewById(R.id.send).performClick();
		assertFalse(compose.isFinishing());
		assertEquals("Some addresses are not valid.", String.valueOf(((TextView) compose.findViewById(R.id.to)).getError()));
		// nothing was saved to send
		assertEquals(0, EmailContent.count(compose, EmailContent.Message.CONTENT_URI, "subject=?", new String[] { "Nowhere" }));

		// a picked suggestion takes the place of what was typed
		AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.to);
		to.requestFocus();
		// The text holds one finished address and a partial one, bo. Only the partial token is
		// meant to be completed.
		to.setText("carol@163.com, bo");
		// typing leaves the caret before the separator that the field adds
		to.setSelection(to.length() - 1);
		to.showDropDown();
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
		assertEquals("carol@163.com, bo@163.com, ", to.getText().toString());
	}
}
