/*
 * Checks the archive tool end to end. After a first login it stores one mail and one chat dated
 * ten days back and one of each dated now. It then points both archive folders at an Archives
 * directory through the folder browser, picks age position 1 for both, and runs the archive.
 * Afterwards every zip in the folder must hold only the old items, those items must be gone from
 * the mail and chat lists, and reopening the tool must show the kept choices. The mail and chat
 * helpers come from SpaceSortTest.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.netease.rpmms.email.filebrowser.FolderBrowser;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	/**
	 * Kept long so that multiples such as 10 * DAY are computed in long arithmetic; one day is
	 * 86400000 ms.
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
	public void mailAndChatsOlderThanAWeekGoIntoZipsInTheChosenFolderAndLeaveTheLists() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Host.mountSdCard(10000);
		Activity home = Home.firstLogin(host, "13800000701", "ida@163.com", "secret");
		long account = EmailContent.Account.getDefaultAccountId(app);
		long now = System.currentTimeMillis();
		// The items ten days back are expected on the archived side of the chosen age, and those
		// dated now on the kept side.
		SpaceSortTest.saveMail(app, account, 1, "Trip photos", now - 10 * DAY);
		SpaceSortTest.saveMail(app, account, 1, "Today", now);
		SpaceSortTest.saveIm(app, "13800000701", "See you", now - 10 * DAY);
		SpaceSortTest.saveIm(app, "13800000701", "Now", now);
		File folder = new File(Environment.getExternalStorageDirectory(), "Archives");
		// The folder must exist before the browser opens so that it appears as a row.
		folder.mkdirs();

		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		Activity archive = Home.row(host, tools, ((ToolListActivity) tools).getListView(), R.id.tool_item_text,
				app.getString(R.string.app_archive));
		// Mail and chats each get their own folder choice; both point at the same folder, so every
		// zip lands there.
		chooseFolder(host, archive, R.id.email_select_path, "Archives");
		chooseFolder(host, archive, R.id.im_select_path, "Archives");
		assertEquals(folder.getPath(), ((EditText) archive.findViewById(R.id.email_path)).getText().toString());
		((Spinner) archive.findViewById(R.id.email_archive_days)).setSelection(1);
		((Spinner) archive.findViewById(R.id.im_archive_days)).setSelection(1);
		archive.findViewById(R.id.btn_archive).performClick();
		// Archiving runs in the background; completion shows as the end toast, waited for up to
		// 20000 ms.
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.space_sorting_im_email_end).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000));

		// zipped starts with the file names, so a failed assertion prints which zips exist as well
		// as their text.
		String zipped = zipped(folder);
		assertTrue(zipped, zipped.contains("Subject: Trip photos") && zipped.contains("See you"));
		assertTrue(zipped, !zipped.contains("Subject: Today") && !zipped.contains("Now"));
		List<String> mails = SpaceSortTest.subjects(app, account);
		assertTrue(mails.toString(), mails.contains("Today") && !mails.contains("Trip photos"));
		assertEquals(Arrays.asList("Now"), SpaceSortTest.ims(app));

		// back keeps the choices for the next time and for space sorting
		archive.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Reopened after back, the tool must show the chat folder and age position 1 it kept.
		archive = Home.row(host, tools, ((ToolListActivity) tools).getListView(), R.id.tool_item_text,
				app.getString(R.string.app_archive));
		assertEquals(folder.getPath(), ((EditText) archive.findViewById(R.id.im_path)).getText().toString());
		assertEquals(1, ((Spinner) archive.findViewById(R.id.email_archive_days)).getSelectedItemPosition());
	}

	/** The folder button, the folder's row in the browser, OK: the browser's answer goes back. */
	private static void chooseFolder(Host host, Activity archive, int button, String name) throws Exception {
		// Taps the row whose text1 equals name, confirms, and hands the browser's result back to
		// the archive screen; if no row has that name, indexOf gives -1.
		archive.findViewById(button).performClick();
		FolderBrowser browser = (FolderBrowser) host.follow(archive);
		ListView list = browser.getListView();
		int row = Home.rows(list, android.R.id.text1).indexOf(name);
		list.performItemClick(null, row, row);
		browser.findViewById(R.id.btn_path_ok).performClick();
		Host.returnResult(browser, archive);
	}

	/** The text of every entry of every zip in the folder. */
	private static String zipped(File folder) throws Exception {
		StringBuilder sb = new StringBuilder();
		List<String> names = new ArrayList<String>();
		// Every file in the folder is opened as a zip, so any other file there throws
		// ZipException.
		for (File f : folder.listFiles()) {
			names.add(f.getName());
			ZipFile zip = new ZipFile(f);
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				InputStream in = zip.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// Reads until -1; for a non-empty buffer, read never returns 0.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// Each entry adds its name and then its bytes decoded as UTF-8, each on its own
				// line.
				sb.append(entry.getName()).append('\n').append(out.toString("UTF-8")).append('\n');
			}
			zip.close();
		}
		return names + "\n" + sb;
	}
}
