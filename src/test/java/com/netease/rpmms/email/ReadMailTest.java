/*
 * Two tests of the message screen. Each delivers a mail to the test mail server, refreshes the
 * inbox and opens the mail. The first checks that, with the mark-as-read setting, the server sees
 * the mail as read on download; that a 400-line body first shows cut short and in full after its
 * link; and that the attachment downloads, opens through a content Uri and previews as text. The
 * second makes the same cut-and-expand check for an HTML body.
 */
package com.netease.rpmms.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.netease.rpmms.email.activity.AttachmentPreview;
import com.netease.rpmms.email.activity.CustomizeSessionMessagesList;
import com.netease.rpmms.email.activity.SessionMessageView;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.MailServer;
import stubs.Servers;

/** Job: read a message (full body, read on the server), download and preview its attachment. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest {
	static final String USER = "rita@163.com";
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
	public void aMailOpensWithItsFullBodyAndItsAttachmentDownloadsAndPreviews() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Host.mountSdCard(100000);
		Activity main = MailFixture.signIn(host, "13800000003", USER);
		// the setting "mark as read when received"
		MailFixture.setPreference(SettingActivity.MAIL_MARK_PREFERENCE, true);
		StringBuilder body = new StringBuilder("Dear Rita,\n");
		for (int i = 0; i < 400; i++) {
			body.append("point ").append(i).append(" of the minutes\n");
		}
		body.append("Regards, Bob");
		MailServer.Mail mail = servers.mail.deliver(USER, "Bob <bob@126.com>", "Minutes", body.toString(),
				new MailServer.Attachment("notes.txt", "text/plain", "the attached notes".getBytes("UTF-8")));

		CustomizeSessionMessagesList list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, USER);
		shadowOf(list).clickMenuItem(R.id.refresh);
		ListView rows = list.getExpandableListView();
		MailFixture.waitForRow(host, rows, "Minutes");
		// seen is the server's own flag. It is already set after the refresh alone, before the
		// mail is opened, because of the preference set above.
		assertTrue(mail.seen);

		Activity view = MailFixture.tapRow(host, list, rows, "Minutes");
		assertTrue(view instanceof SessionMessageView);
		final WebView page = (WebView) view.findViewById(R.id.message_content);
		// Newlines appear as <br/> in the page, so this checks both the conversion and that the
		// shown text starts at the top.
		assertTrue(MailFixture.page(page).contains("Dear Rita,<br/>point 0 of the minutes"));
		assertFalse(MailFixture.page(page).contains("Regards, Bob"));

		// The full body loads after the link is handled, not at once, so the check waits up to 10
		// seconds for the last line.
		MailFixture.tapLink(page, "rpmms_script:showfulltext");
		assertTrue(host.waitFor(() -> MailFixture.page(page).contains("point 399 of the minutes<br/>Regards, Bob"), 10000));

		MailFixture.tapLink(page, "rpmms_script:attachment_download");
		// When the download ends, the page offers an open link, and the wait watches for it.
		assertTrue(host.waitFor(() -> MailFixture.page(page).contains("rpmms_script:attachment_open"), 10000));
		MailFixture.tapLink(page, "rpmms_script:attachment_open");
		// Opening starts an activity with the attachment's MIME type and a content Uri. Reading
		// that Uri back through the resolver checks that the 18 saved bytes match the ones sent.
		Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals("text/plain", open.getType());
		InputStream in = view.getContentResolver().openInputStream(open.getData());
		assertEquals("the attached notes", new String(in.readAllBytes(), "UTF-8"));
		in.close();

		MailFixture.tapLink(page, "rpmms_script:preview");
		final Activity preview = host.follow(view);
		assertTrue(preview instanceof AttachmentPreview);
		final WebView previewPage = (WebView) preview.findViewById(R.id.attchment_webview);
		assertTrue(host.waitFor(() -> shadowOf(previewPage).getLastLoadedUrl() != null, 10000));
		// The preview page loads a file Uri. Reading that file shows the text attachment wrapped
		// in a pre element.
		File shown = new File(android.net.Uri.parse(shadowOf(previewPage).getLastLoadedUrl()).getPath());
		assertTrue(new String(Files.readAllBytes(shown.toPath()), "UTF-8").contains("<pre>the attached notes</pre>"));
	}

	@Test
	public void aLongHtmlMailShowsInFullOnRequest() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		Activity main = MailFixture.signIn(host, "13800000013", USER);
		StringBuilder html = new StringBuilder("<p>News</p>");
		for (int i = 0; i < 1000; i++) {
			html.append("<p>item ").append(i).append("</p>");
		}
		// html = true sends the body as HTML. 1000 paragraphs make it long enough to be cut in the
		// first view.
		servers.mail.deliver(USER, "Bob <bob@126.com>", "Newsletter", html.toString()).html = true;
		CustomizeSessionMessagesList list = (CustomizeSessionMessagesList) MailFixture.openInbox(host, main, USER);
		shadowOf(list).clickMenuItem(R.id.refresh);
		Activity view = MailFixture.tapRow(host, list, list.getExpandableListView(), "Newsletter");
		final WebView page = (WebView) view.findViewById(R.id.message_content);
		assertTrue(MailFixture.page(page).contains("<p>News</p><p>item 0</p>"));
		// Item 999 being absent proves the first page was shortened.
		assertFalse(MailFixture.page(page).contains("<p>item 999</p>"));

		MailFixture.tapLink(page, "rpmms_script:showfullhtml");
		assertTrue(host.waitFor(() -> MailFixture.page(page).contains("<p>item 998</p><p>item 999</p>"), 10000));
	}
}
