/*
 * Skin picker list made from three sources, in order. First comes the app's own default skin, then
 * installed packages whose names match the skin pattern. Last come skin APK files in the external
 * download folder, and a downloaded skin is added only if no entry for the same package has an
 * equal or higher version. Tapping a downloaded skin opens the system installer for its file.
 * Tapping an installed skin that is not current switches to it and refreshes the managed
 * activities. Any other row opens a browser link. A package receiver is registered in onResume and
 * unregistered in onPause; it reloads the list and falls back to the default skin when the current
 * skin package changes.
 */
package com.netease.rpmms.skin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.netease.rpmms.framework.ActivityEx;
import com.netease.rpmms.framework.FrameworkActivityManager;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms16.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetSkinActivity extends ActivityEx {
	public static final String ACTION = "set_skin_activity";

	/**
	 * Needs the trailing slash, because file names are appended to this path directly.
	 */
	private static final String DOWNLOADDIR = "/download/";

	/**
	 * Used with String.matches, which must match the whole name. "com.rpmms.skin.blue" matches,
	 * but "com.rpmms.skin" with nothing after the last dot does not.
	 */
	private static final String RPMMSSKINPACKAGE = "com\\.rpmms\\.skin\\..*";
	private static final String TAG = "SetSkinActivity";

	/**
	 * Bit flags ORed together into the query passed to Helpers.getSkinLink. Only OS is used in the
	 * code shown.
	 */
	public static int OS = 0x1;
	public static int SCREEN_SIZE = 0x2;
	public static int SOFTWARE_VERSION = 0x4;
	public static int OS_VERSION = 0x8;
	public static int PREVIEW_WIDTH = 0x10;

	private SkinListArrayAdapter mListAdapter;
	private SkinAddBroadcastReceiver mSkinAddReceiver;
	private ListView mSkinList;
	private List<Skin> mSkins;
	private OnSkinItemClickListenr mOnItemClickListener = new OnSkinItemClickListenr();

	/**
	 * Returns without changes unless storage is mounted, the path is non-empty and skins already
	 * holds the installed entries. This is why loadData fills the installed skins first.
	 */
	private void getAvailDownloadedSkins(List<Skin> skins, String skinDirPath) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return;
		}

		if (TextUtils.isEmpty(skinDirPath)) {
			return;
		}

		if (skins == null || skins.isEmpty()) {
			RpmmsLog.e(TAG, "fatal error! It's not supposed to reach here.",
					256);
			return;
		}

		File dir = new File(skinDirPath);
		// listFiles returns null when the path is not a readable directory.
		File[] files = dir.listFiles();
		// 文件夹内不包含任何文件
		if (files == null) {
			RpmmsLog.i(TAG, "No file exists at " + skinDirPath,
					256);
			return;
		}

		PackageManager pm = getPackageManager();
		PackageInfo info;
		for (File file : files) {
			// 只处理.apk文件
			if (!file.isFile() || !file.getName().trim().endsWith(".apk")) {
				continue;
			}

			// Reads the APK's package info without installing it.
			info = pm.getPackageArchiveInfo(skinDirPath + file.getName().trim(),
					0);
			if (info == null) {
				String error = "failed to parse package: "
						+ file.getName().trim();
				RpmmsLog.w(TAG, error, 256);
				continue;
			}

			// 跳过其他应用的安装包
			if (!info.applicationInfo.packageName.matches(RPMMSSKINPACKAGE)) {
				String log = "skip other package: "
						+ info.applicationInfo.packageName;
				RpmmsLog.i(TAG, log, 256);
				continue;
			}
			Skin skin = getSkinInfo(skinDirPath + file.getName().trim(), pm,
					info, false);
			if (skin == null) {
				String error = "faild to get skin information from package: "
						+ info.applicationInfo.packageName;
				RpmmsLog.w(TAG, error, 256);
				continue;
			}
			// Suppose an installed skin is at version 1.2. A downloaded 1.2 or 1.1 of the same
			// package is skipped, but 1.3 is added.
			if (isSkinNewerOrNotExist(skins, skin)) {
				skins.add(skin);
			}
		}
	}

	/**
	 * Adds the app's own package as the default skin first, then each installed package matching
	 * the skin pattern.
	 */
	private void getInstalledSkins(List<Skin> skins) {
		List<Skin> currentInstalledSkins = skins;
		if (currentInstalledSkins == null) {
			currentInstalledSkins = new ArrayList<Skin>();
		}

		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			RpmmsLog.e(TAG, "fatal error! it's not supposed to reach here.",
					256);
		}
		Skin skin = getSkinInfo(null, pm, info, true);
		if (skin == null) {
			RpmmsLog.w(TAG, "faild to get the default skin information from package: "
							+ info.applicationInfo.packageName,
					256);
		} else {
			currentInstalledSkins.add(skin);
		}

		List<PackageInfo> packages = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo pkgInfo : packages) {
			if (pkgInfo.packageName.matches(RPMMSSKINPACKAGE)) {
				try {
					info = pm.getPackageInfo(pkgInfo.packageName,
							PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					String error = "failed to get package information for "
							+ pkgInfo.packageName;
					RpmmsLog.w(TAG, error, 256);
					continue;
				}
				skin = getSkinInfo(null, pm, info, true);
				if (skin == null) {
					String error = "faild to get skin information from package: "
							+ info.applicationInfo.packageName;
					RpmmsLog.w(TAG, error, 256);
					continue;
				}
				currentInstalledSkins.add(skin);
			}
		}
	}

	/**
	 * Returns null only when pm or packageInfo is null. The app's own package gets the built-in
	 * name and icon, while other packages use their label and icon from pm. The path stays null
	 * for installed skins.
	 */
	private Skin getSkinInfo(String skinApkPath, PackageManager pm,
			PackageInfo packageInfo, boolean isInstalled) {
		if (pm == null || packageInfo == null) {
			return null;
		}

		Skin skin = new Skin();
		skin.setFilePath(skinApkPath);

		ApplicationInfo info = packageInfo.applicationInfo;
		String packagename = info.packageName;
		skin.setPackageName(packagename);
		if (packagename.equals(getPackageName())) {
			skin.setDisplayName(getResources().getString(
					R.string.skin_default_name));
			skin.setPreviewPic(getResources().getDrawable(
					R.drawable.default_skin_icon));
		} else {
			skin.setDisplayName(pm.getApplicationLabel(info).toString());
			skin.setPreviewPic(pm.getApplicationIcon(info));
		}
		skin.setVersion(packageInfo.versionName);
		skin.setInstalled(isInstalled);

		// Marks the skin as current when its package equals the saved current skin name.
		skin.setCurrent(SettingActivity.getCurrentSkin(SetSkinActivity.this)
				.equals(packagename));

		return skin;
	}

	private void initAdapter() {
		mSkinAddReceiver = new SkinAddBroadcastReceiver();
		mSkins = new ArrayList<Skin>();
		mListAdapter = new SkinListArrayAdapter(this,
				R.layout.installed_skin_item_view, mSkins);
		mSkinList.setAdapter(mListAdapter);
	}

	private void initControls() {
		mSkinList = (ListView) findViewById(android.R.id.list);
		mSkinList.setOnItemClickListener(mOnItemClickListener);
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mSkinAddReceiver, filter);
	}

	private boolean isSkinNewerOrNotExist(List<Skin> currentInstallSkins,
			Skin skin) {
		if (currentInstallSkins == null || skin == null) {
			return false;
		}
		for (Skin element : currentInstallSkins) {
			// Versions are compared part by part, as numbers where both parts are digits.
			if (element.getPackageName().trim()
					.equals(skin.getPackageName().trim())
					&& compareVersions(element.getVersion().trim(),
							skin.getVersion().trim()) >= 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Versions are compared part by part, e.g. "1.10" against "1.9". The parts "10" and "9" are
	 * both digits, so the longer one wins and the result is positive. A missing part counts as
	 * "0", so "1.0" equals "1". Leading zeros are stripped but one digit is kept, so "007" becomes
	 * "7" and "000" becomes "0". Comparing lengths and then text avoids parsing long numbers.
	 * Parts that are not all digits are compared ignoring case.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			if (sa.matches("\\d+") && sb.matches("\\d+")) {
				sa = sa.replaceFirst("^0+(?=.)", "");
				sb = sb.replaceFirst("^0+(?=.)", "");
				c = sa.length() != sb.length() ? sa.length() - sb.length()
						: sa.compareTo(sb);
			} else {
				c = sa.compareToIgnoreCase(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private void loadData() {
		// 获得所有的安装的skin
		mSkins.clear();
		getInstalledSkins(mSkins);
		String skinDirPath = Environment.getExternalStorageDirectory()
				+ DOWNLOADDIR;
		getAvailDownloadedSkins(mSkins, skinDirPath);
		// add an empty view of skin list view.
		mSkins.add(new Skin());
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * If the file is missing, a toast is shown and the list is reloaded from disk so the old entry
	 * disappears. Otherwise the APK is passed to the platform package installer by explicit
	 * component.
	 */
	private void onInstallSkin(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}

		File skin = new File(filePath);
		if (!skin.exists()) {
			Toast.makeText(this, "selecte skin package does not exist.",
					Toast.LENGTH_SHORT).show();
			loadData();
			return;
		}

		Uri skinApkUri = Uri.parse("file://" + filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW, skinApkUri);
		intent.setDataAndType(skinApkUri,
				"application/vnd.android.package-archive");
		intent.setClassName("com.android.packageinstaller",
				"com.android.packageinstaller.PackageInstallerActivity");
		startActivity(intent);
	}

	private void onSetNewSkin(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		SkinManager.getInstance(this).setNewSkin(packageName);
		// Reloads so that the current flag moves to the new skin.
		loadData();
	}

	private void setSkin() {
		LinearLayout skinLayout = (LinearLayout) findViewById(R.id.set_skin_layout);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_skin_view);
		// init controls
		initControls();
		initAdapter();
		// set skin
		setSkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with initReceiver in onResume, so the receiver is registered only while the
		// screen is in the foreground.
		unregisterReceiver(mSkinAddReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
		initReceiver();
	}

	@Override
	public void onSkinChanged() {
		setSkin();
	}

	class SkinAddBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			Uri packageData = intent.getData();
			if (packageData == null) {
				return;
			}

			// For a "package:" URI the scheme-specific part is the package name, so changes to
			// non-skin packages are ignored.
			if (!packageData.getSchemeSpecificPart().matches(RPMMSSKINPACKAGE)) {
				return;
			}

			// current package is deleted, set it to rpmms
			if (packageData.getSchemeSpecificPart().equals(
					SettingActivity.getCurrentSkin(SetSkinActivity.this))) {
				SkinManager.getInstance(SetSkinActivity.this).setNewSkin(
						SetSkinActivity.this.getPackageName());

				FrameworkActivityManager fm = FrameworkActivityManager
						.getInstance();
				// Lets the managed activities pick up the fallback skin.
				fm.upDateActivitys();
			}
			// reload data
			loadData();
		}
	}

	private class OnSkinItemClickListenr implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view instanceof SkinItemView) {
				SkinItemView skinItem = (SkinItemView) view;
				// Downloaded entries are built with isInstalled false and have a file path.
				// Installed entries have a package name instead.
				if (skinItem.getSkin().isInstalled() == false) {
					onInstallSkin(skinItem.getSkin().getFilePath());
				} else if (!skinItem.getSkin().isCurrent()) {
					onSetNewSkin(skinItem.getSkin().getPackageName());
					FrameworkActivityManager fm = FrameworkActivityManager
							.getInstance();
					fm.upDateActivitys();
				}
			} else {
				// start the external link
				int query = 0;
				// Only the OS flag is sent in the link query.
				query |= SetSkinActivity.OS;
				String link = Helpers.getSkinLink(SetSkinActivity.this, query);
				Intent action = new Intent(Intent.ACTION_VIEW);
				action.addCategory(Intent.CATEGORY_BROWSABLE);
				action.setData(Uri.parse(link));
				startActivity(action);
			}

		}
	}

}
