/*
 * Runs one whole skin change after a first login. It opens the change-password screen and keeps it
 * alive, goes from the settings tab to the skin list, and follows the load-more row to the skin
 * site. It then downloads the package to external storage as a browser would and installs it as
 * the package installer would. Finally it applies the skin and checks that the still-open screen's
 * background changed. The skin site is a SkinServer on port 80 with one registered skin, shared by
 * the class alongside the usual servers.
 */
package com.netease.rpmms.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.netease.rpmms.tools.Home;
import com.netease.rpmms.tools.ToolListActivity;
import com.netease.rpmms16.R;

import stubs.FrameScroller;
import stubs.Host;
import stubs.Servers;
import stubs.SkinServer;

/**
 * Registers FrameScroller as a Robolectric shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScroller.class)
public class SkinTest {
	/**
	 * The package name of the published skin, expected later in the saved skin preference.
	 */
	private static final String OCEAN = "com.rpmms.skin.ocean";
	private static Servers sServers;
	private static SkinServer sSkins;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
		sSkins = new SkinServer();
		sSkins.start(80);
		// Registers exactly one skin, so after the download the list holds the default skin, this
		// one and the load-more row.
		sSkins.addSkin(OCEAN, "Ocean", "1.0", "background");
	}

	@AfterClass
	public static void stopServers() {
		sSkins.stop();
		sServers.stop();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aSkinFromTheSiteIsDownloadedInstalledAppliedAndTheOpenScreensRepaint() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Host.mountSdCard(10000);
		Activity home = Home.firstLogin(host, "13800000801", "eve@163.com", "secret");
		// the change-password screen stays open behind the settings
		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		Activity changePw = Home.row(host, tools, ((ToolListActivity) tools).getListView(), R.id.tool_item_text,
				app.getString(R.string.app_change_pw));
		// Captured before any skin is applied: the default background is not a BitmapDrawable, so
		// a bitmap afterwards shows that the screen repainted.
		Drawable before = changePw.findViewById(R.id.changepw).getBackground();
		assertFalse(before instanceof BitmapDrawable);

		ActivityGroup settings = (ActivityGroup) Home.tile(host, home, R.string.view_maininterface_setting);
		// The settings tab hosts child activities; the system tab's PreferenceActivity is looked
		// up by its tag in the local activity manager.
		PreferenceActivity sys = (PreferenceActivity) settings.getLocalActivityManager().getActivity("tab_sys");
		// The skin entry is the first preference with an intent, and starting that intent here
		// replaces tapping it.
		sys.startActivity(skinEntry(sys.getPreferenceScreen()).getIntent());
		SetSkinActivity skins = (SetSkinActivity) host.follow(sys);
		ListView list = (ListView) skins.findViewById(android.R.id.list);
		// Before the download the list has the default skin and a last row with no skin_name view,
		// which rows reads as null.
		assertEquals(Arrays.asList(app.getString(R.string.skin_default_name), null), Home.rows(list, R.id.skin_name));

		// "load more" opens the skin site; the browser saves the package to the SD card
		tap(list, 1);
		Intent browse = shadowOf(skins).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The skin screen is covered while the browser works; after uncover the list is read again
		// and must include the downloaded skin.
		Host.cover(skins);
		File saved = download(browse.getData().toString());
		Host.uncover(skins);
		assertEquals(Arrays.asList(app.getString(R.string.skin_default_name), "Ocean", null),
				Home.rows(list, R.id.skin_name));

		// not yet installed: the row hands the package to the installer
		tap(list, 1);
		// A downloaded but uninstalled skin row sends an install intent for the saved file instead
		// of applying the skin.
		Intent install = shadowOf(skins).getNextStartedActivity();
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
		assertEquals(saved.getPath(), install.getData().getPath());
		installAsTheSystemDoes(app, saved);

		// installed: the row applies it; the setting keeps it and the open screens repaint
		assertEquals(Arrays.asList(app.getString(R.string.skin_default_name), "Ocean", null),
				Home.rows(list, R.id.skin_name));
		tap(list, 1);
		// The choice is kept in the default shared preferences file, named after the package
		// followed by _preferences.
		assertEquals(OCEAN, app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
				.getString("skin_package_name_preference", null));
		Drawable after = changePw.findViewById(R.id.changepw).getBackground();
		// assertNotSame compares identity, so the screen must hold a new drawable object, and its
		// intrinsic width must be 32.
		assertNotSame(before, after);
		assertTrue(String.valueOf(after), after instanceof BitmapDrawable);
		assertEquals(32, after.getIntrinsicWidth());
	}

	/**
	 * Returns the first preference that carries an intent, failing the test if there is none.
	 */
	private static Preference skinEntry(PreferenceScreen screen) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i).getIntent() != null) {
				return screen.getPreference(i);
			}
		}
		throw new AssertionError("no skin entry");
	}

	private static void tap(ListView list, int position) {
		// The row view is built fresh from the adapter, so the click has a real view even if the
		// list was never laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The browser: opens the page, follows the skin's link and saves the package to download/. */
	private static File download(String page) throws Exception {
		// The page is decoded as UTF-8 and its first href is taken as the package link; a page
		// without one fails with the HTML as the message.
		String html = new String(fetch(new URL(page)), "UTF-8");
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		// Resolves the link against the page URL so relative hrefs work; the saved name is the
		// last path segment.
		URL url = new URL(new URL(page), link.group(1));
		File file = new File(Environment.getExternalStorageDirectory(),
				"download/" + url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
		// Creates download/ if needed; an existing file with the same name is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(fetch(url));
		out.close();
		return file;
	}

	private static byte[] fetch(URL url) throws Exception {
		InputStream in = url.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// For a non-empty buffer, InputStream.read blocks until it gets at least one byte, so the
		// only non-positive result is -1 at end of stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The package installer: installs the package and tells the apps it was added. */
	private static void installAsTheSystemDoes(Application app, File apk) {
		PackageManager pm = app.getPackageManager();
		// Reads the package info from the archive and points both source directories at the file,
		// so the installed package resolves to it.
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(pm).installPackage(info);
		// Sends PACKAGE_ADDED with a package: URI, then idles the main looper so receivers get it
		// before this returns.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
