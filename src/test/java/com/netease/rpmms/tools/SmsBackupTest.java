/*
 * Tests the server-triggered backup of SMS and MMS. The first test seeds SMS in three boxes and
 * one MMS with a text part and a file-backed picture, logs in, and has the IM stub request a
 * backup. It then confirms the question in SmsMmsBackStartActivity, waits for the success toast,
 * and checks the progress counts and the items the stub received. The second test turns backup off
 * in the settings and expects the stub's request to be cancelled with no upload and no screen.
 * Both tests use the class-wide servers.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.netease.rpmms.im.app.MyProgressDialog;
import com.netease.rpmms.im.app.smsmmsback.SmsMmsBackStartActivity;
import com.netease.rpmms.im.service.IMProtocol;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.ImServer;
import stubs.MmsProvider;
import stubs.Servers;
import stubs.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class SmsBackupTest {
	/**
	 * Started once before all tests and stopped after all, so both tests talk to the same stub
	 * servers.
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

	@Test
	public void whenTheServerAsksTheSmsAndMmsAreUploadedWithProgressAndTheServerHoldsThem() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(MmsProvider.class, "mms");
		// One SMS each in inbox, sent and draft. The draft is the one the backup request must
		// leave out.
		sms(app, "inbox", "13900000009", "Lunch at noon?", 1000L);
		sms(app, "sent", "13900000009", "Yes, see you there", 2000L);
		sms(app, "draft", "13900000010", "Not sent yet", 3000L);
		// an MMS in the inbox from 13900000011: a text part and a picture in a file
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("date", 4L);
		v.put("read", 1);
		v.put("msg_box", 1);
		// The parent MMS row is inserted first, because its returned URI is the base under which
		// the addr and part rows are added.
		Uri mms = cr.insert(MmsProvider.CONTENT_URI, v);
		v.clear();
		v.put("address", "13900000011");
		v.put("type", 0x89);
		cr.insert(Uri.withAppendedPath(mms, "addr"), v);
		v.clear();
		v.put("ct", "text/plain");
		v.put("cl", "text_0.txt");
		v.put("text", "Photo from the trip");
		cr.insert(Uri.withAppendedPath(mms, "part"), v);
		// The picture part refers to a file through _data, so the upload has to read the file's
		// content. The bytes written are compared byte for byte with what the server receives.
		File picture = File.createTempFile("trip", ".png");
		picture.deleteOnExit();
		byte[] pictureBytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		FileOutputStream out = new FileOutputStream(picture);
		out.write(pictureBytes);
		out.close();
		v.clear();
		v.put("ct", "image/png");
		v.put("cl", "trip.png");
		v.put("_data", picture.getPath());
		cr.insert(Uri.withAppendedPath(mms, "part"), v);
		Home.firstLogin(host, "13800000901", "ted@163.com", "secret");

		// Drains the activities started during login, so the next started activity can only be the
		// one the backup request causes.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}

		// SMS and MMS; SMS inbox and sent boxes, all dates; the SMS drafts are left out
		final String session = sServers.im.requestBackup("ted@163.com", 3, 0, 0, 0, 0, -1, -1);
		assertNotNull(session);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeks instead of taking, so the intent is still queued for
				// getNextStartedActivity below.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		}, 10000));
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(SmsMmsBackStartActivity.class.getName(), asked.getComponent().getClassName());
		// Robolectric only records the start request, so the activity is started by hand with the
		// recorded intent.
		Host.start(SmsMmsBackStartActivity.class, asked);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sms_mms_backup_question), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.sms_mms_backup_success).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000));
		// the progress counted the two SMS and the MMS
		ProgressDialog progress = null;
		// Takes the last MyProgressDialog that was shown. If none was shown, progress stays null
		// and the assertion below fails with an exception.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof MyProgressDialog) {
				progress = (ProgressDialog) d;
			}
		}
		// 3 is the two SMS from inbox and sent plus the one MMS; the draft is not counted.
		assertEquals(3, progress.getMax());
		assertEquals(3, progress.getProgress());
		ImServer.Backup backup = sServers.im.backup(session);
		assertTrue(backup.finished);
		// The SMS items come first, in inbox-then-sent order, which is why the MMS is item 2.
		assertEquals(Arrays.asList("Lunch at noon?", "Yes, see you there"), bodies(backup));
		ImServer.Item item = backup.items.get(2);
		assertEquals("MMS", item.props.get(IMProtocol.TAG_MSG_TYPE));
		assertEquals("13900000011", item.props.get(IMProtocol.TAG_PEER_NUMBER));
		// File 0 is the text part decoded as UTF-8, and file 1 is the picture, named after its cl
		// value.
		assertEquals("Photo from the trip", new String(item.files.get(0), "UTF-8"));
		assertEquals("trip.png", item.fileProps.get(1).get(IMProtocol.TAG_FILE_NAME));
		assertArrayEquals(pictureBytes, item.files.get(1));
	}

	@Test
	public void withBackupOffInTheSettingsTheRequestIsRefusedWithoutAsking() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		sms(app, "inbox", "13900000009", "Lunch at noon?", 1000L);
		Home.firstLogin(host, "13800000902", "uli@163.com", "secret");
		// Backup is switched off after login, before the request arrives, so the refusal comes
		// from this setting.
		SettingActivity.setSmsMmsBackupSetting(app, false);
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// A non-null cancelCode in the stub's record is how the refusal shows on the server side.
		final ImServer.Backup backup = sServers.im.backup(sServers.im.requestBackup("uli@163.com", 1));
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backup.cancelCode != null;
			}
		}, 10000));
		assertEquals(0, backup.items.size());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	private static void sms(Context context, String box, String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", 1);
		context.getContentResolver().insert(android.net.Uri.parse("content://sms/" + box), v);
	}

	/** The texts of the uploaded messages: the property values that are message bodies. */
	private static List<String> bodies(ImServer.Backup backup) {
		// Collects any property value equal to one of the three seeded bodies, including the
		// draft, so an uploaded draft would break the list compared in the first test.
		List<String> out = new ArrayList<String>();
		for (ImServer.Item item : backup.items) {
			for (String value : item.props.values()) {
				if (value != null && (value.equals("Lunch at noon?") || value.equals("Yes, see you there")
						|| value.equals("Not sent yet"))) {
					out.add(value);
				}
			}
		}
		return out;
	}
}
