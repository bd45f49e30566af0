/*
 * Covers freeing storage. The first test seeds mails of different ages and mailbox types, IM
 * messages, a cache preview file and a downloaded update package on a mounted SD card. It then
 * opens Space sorting from the tool list, deselects the archive kinds, runs the clean-up and
 * checks what is left. The second test sends the low-storage and storage-OK broadcasts. It checks
 * the notification, which opens SpaceSortActivity, and the cancel and reschedule commands sent to
 * MailService. saveMail, saveIm, ims and subjects are package-visible so that other tests can seed
 * and read the same data.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class SpaceSortTest {
	/**
	 * One day in milliseconds: 86,400,000. It is used to back-date the seeded messages.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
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
	public void theListShowsWhatTakesSpaceAndTheChosenKindsAreDeleted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		// The SD card is mounted before anything is written to external storage, such as the
		// update package below.
		Host.mountSdCard(10000);
		Activity home = Home.firstLogin(host, "13800000601", "sam@163.com", "secret");
		final long account = EmailContent.Account.getDefaultAccountId(app);
		long now = System.currentTimeMillis();
		// The mails are 60 days old, 1 day old and new. "Thrown away" is only a day old yet
		// expected gone, so its removal rests on its mailbox type, not its age.
		saveMail(app, account, 1, "Old news", now - 60 * DAY);
		saveMail(app, account, 7, "Thrown away", now - DAY);
		saveMail(app, account, 1, "Fresh", now);
		// The IM messages are 40 days and 0 days old. Only the 40-day one is expected to be
		// removed by the one-month rule.
		saveIm(app, "13800000601", "Last spring", now - 40 * DAY);
		saveIm(app, "13800000601", "Today", now);
		File preview = write(new File(app.getCacheDir(), "preview_1.tmp"));
		File update = write(new File(Environment.getExternalStorageDirectory(), ".netease/rpmms/download/rpmms_0.7.0.apk"));

		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		Activity sort = Home.row(host, tools, ((ToolListActivity) tools).getListView(), R.id.tool_item_text,
				app.getString(R.string.app_space_sorting));
		ListView list = (ListView) sort.findViewById(R.id.list);
		// The row order matters: the archive entries are at positions 5 and 6, which the loop
		// below clicks.
		List<String> kinds = Home.rows(list, R.id.desc);
		assertEquals(Arrays.asList(app.getString(R.string.space_sorting_del_email_one_month),
				app.getString(R.string.space_sorting_del_all_deleted_mails),
				app.getString(R.string.space_sorting_del_all_preview_tmp_files),
				app.getString(R.string.space_sorting_del_ims_one_month),
				app.getString(R.string.space_sorting_del_downed_update_tmp_package),
				app.getString(R.string.space_sorting_im_archive),
				app.getString(R.string.space_sorting_email_archive)), kinds);
		// no archives this time
		for (int i = 5; i < 7; i++) {
			// Each click is made on a newly built row view for that position, which toggles
			// whether that kind is included.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		sort.findViewById(R.id.btn_exec).performClick();
		// The clean-up runs in the background; the finish toast, awaited for up to 20 s, marks its
		// end.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.space_sorting_finish).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000));

		// subjects counts only mails with flagLoaded 1 or 2, and saveMail stores 1, so a removed
		// mail is one that no longer matches.
		List<String> mails = subjects(app, account);
		assertTrue(mails.toString(), mails.contains("Fresh"));
		assertFalse(mails.toString(), mails.contains("Old news") || mails.contains("Thrown away"));
		assertEquals(Arrays.asList("Today"), ims(app));
		assertFalse(preview.exists());
		assertFalse(update.exists());
	}

	@Test
	public void lowStorageNotifiesAndTheNoticeOpensSpaceSorting() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The Host is built but not kept; only its construction is needed here.
		new Host(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the id from AccountConfigEx, the same source the app uses when it posts the
		// notice.
		int id = AccountConfigEx.getLowMemoryNotificationId(app);

		app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		// Idling the main looper runs the broadcast receivers before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(nm).getNotification(id);
		assertEquals(app.getString(R.string.space_sorting_low_memory_nofication_title), shadowOf(n).getContentTitle());
		assertEquals(SpaceSortActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// the mail check stops while storage is low
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(MailService.class.getName(), stop.getComponent().getClassName());
		assertEquals("com.netease.rpmms.email.intent.action.MAIL_SERVICE_CANCEL", stop.getAction());

		app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(nm).getNotification(id));
		assertEquals("com.netease.rpmms.email.intent.action.MAIL_SERVICE_RESCHEDULE",
				shadowOf(app).getNextStartedService().getAction());
	}

	/** A mail as a mail check stores it, in the account's mailbox of the type. */
	static void saveMail(Context context, long account, int type, String subject, long time) {
		EmailContent.Message m = new EmailContent.Message();
		m.mAccountKey = account;
		m.mMainAccoutKey = account;
		// The mailbox is looked up by type for the given account. The type alone decides whether a
		// mail counts as deleted mail in the first test.
		m.mMailboxKey = EmailContent.Mailbox.findMailboxOfType(context, account, type);
		m.mSubject = subject;
		m.mFrom = "bob@126.com";
		m.mDisplayName = "Bob";
		m.mTimeStamp = time;
		m.mFlagLoaded = 1;
		m.mText = subject + " body";
		// mFlagLoaded 1 is one of the values subjects selects, so every mail saved here is visible
		// to it.
		m.save(context);
	}

	/** A chat message received by the account's number, as the IM service stores it. */
	static void saveIm(Context context, String number, String text, long time) {
		ContentValues v = new ContentValues();
		v.put("msg", text);
		v.put("sessionid", number);
		v.put("username", number);
		v.put("peername", "Bob");
		v.put("peernumber", "13900000009");
		v.put("timestamp", time);
		// trash 2 is the value ims filters on, so every message stored here is counted there.
		v.put("trash", 2);
		v.put("orient", 0);
		v.put("transport", 0);
		v.put("read", 1);
		context.getContentResolver().insert(rpmms.Im.CONTENT_URI, v);
	}

	static List<String> ims(Context context) {
		// Only rows with trash=2 are read, oldest first by timestamp.
		Cursor c = context.getContentResolver().query(rpmms.Im.CONTENT_URI, new String[] { "msg" }, "trash=2", null,
				"timestamp");
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	static List<String> subjects(Context context, long account) {
		Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI, new String[] { "subject" },
				"accountKey=? AND flagLoaded IN (1,2)", new String[] { String.valueOf(account) }, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	private static File write(File f) throws Exception {
		// Parent folders are created first, since the download path may not exist. The file holds
		// 4096 zero bytes.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[4096]);
		out.close();
		return f;
	}
}
