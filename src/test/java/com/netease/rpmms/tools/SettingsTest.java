/*
 * Drives the settings screen as a user would and, after each change, checks both the stored
 * preference and the place where the app acts on it. Those places are the read flag in the SMS
 * stub, the mailboxes' visibleLimit rows, the scheduled update alarm, the activity started at
 * boot, the tab set and the tool list. The helpers tab, choose and toggle select a tab or change a
 * preference. choose and toggle first pass the new value to the preference's change listener
 * through accepts, as the real dialog or tap does. The single test runs its steps in order on one
 * app, one prefs object and one home activity, so later steps see the effects of earlier ones.
 */
package com.netease.rpmms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.im.app.RPMMSTabHost;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

import stubs.FrameScroller;
import stubs.Host;
import stubs.Servers;
import stubs.SmsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScroller.class)
public class SettingsTest {
	/**
	 * Shared by the whole class: started once before the test and stopped once after it.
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
	public void eachSettingChangedIsKeptAndTakesEffectWhereTheAppReadsIt() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Activity home = Home.firstLogin(host, "13800000501", "ann@163.com", "secret");
		host.installService(MailService.class);
		ActivityGroup settings = (ActivityGroup) Home.tile(host, home, R.string.view_maininterface_setting);
		RPMMSTabHost tabs = (RPMMSTabHost) settings.findViewById(R.id.tabhost);
		// The settings open on the system tab; later, the reopened screen reads "tab_sys" without
		// selecting it, relying on this default.
		assertEquals("tab_sys", tabs.getCurrentTabTag());
		// Package name plus "_preferences" is the default shared-preferences file, the one the
		// preference screens write to, so this object sees every value they store.
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// messages: with the app's own SMS notice the phone's new SMS are marked read; set to
		// the phone's notice, they stay unread
		PreferenceActivity msg = tab(settings, tabs, "tab_msg");
		// The app marks the SMS read in the background, so the check polls for up to 5000 ms
		// instead of reading the flag once.
		final Uri first = receiveSms(app, "Hello");
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return read(app, first) == 1;
			}
		}, 5000));
		// toggle flips the current state, and the next assertion expects true, so this step
		// switches the phone's own notice on.
		toggle(msg, "smsnotification_preference_new");
		assertTrue(prefs.getBoolean("smsnotification_preference_new", false));
		Uri second = receiveSms(app, "Hello again");
		// Runs pending work first, so any marking of the second SMS as read would already have
		// happened before its flag is checked.
		host.pump();
		assertEquals(0, read(app, second));

		// messages: SMS capture off hides its notification option
		choose(msg, "sms_fuction_preference", "2");
		assertEquals("2", prefs.getString("sms_fuction_preference", null));
		// findPreference returns null once the option has been removed from the screen, which is
		// how the hidden option shows here.
		assertNull(msg.getPreferenceScreen().findPreference("smsnotification_preference_new"));
		assertFalse(SettingActivity.getSmsCaptureEnableSetting(app));

		// mail: fetch 10 mails a mailbox; every mailbox of the account takes the limit
		PreferenceActivity mail = tab(settings, tabs, "tab_mail");
		// The comment above ties value "1" to a limit of 10. visibleLimits returns exactly "10"
		// only when every mailbox holds that single limit.
		choose(mail, "mailrec_preference", "1");
		assertEquals("1", prefs.getString("mailrec_preference", null));
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleLimits(app).equals("10");
			}
		}, 5000));

		// system: weekly update check, scheduled a week ahead
		PreferenceActivity sys = tab(settings, tabs, "tab_sys");
		// Taking the time before the change and again after it brackets the moment the app
		// computes its schedule. The trigger must fall within one week of that span, where a week
		// is 604,800,000 ms.
		long before = System.currentTimeMillis();
		choose(sys, "update_preference", "3");
		host.pump();
		assertEquals("3", prefs.getString("update_preference", null));
		long week = 7L * 24 * 60 * 60 * 1000;
		ScheduledAlarm check = updateAlarm(app);
		assertTrue(check.getTriggerAtMs() >= before + week && check.getTriggerAtMs() <= System.currentTimeMillis() + week);

		// system: no auto-login; after a restart the launcher opens instead of a background login
		toggle(sys, "login_preference_new");
		assertFalse(prefs.getBoolean("login_preference_new", true));
		// The boot broadcast is handled on the main looper, so idling that looper runs the
		// receiver before the started activity is checked.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AccountTransActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// system: IM off; the message tab goes and the tools offer system messages, not the black list
		assertTrue(tabs.containsTab("tab_msg"));
		choose(sys, "msg_fuction_preference", "1");
		host.pump();
		assertEquals("1", prefs.getString("msg_fuction_preference", null));
		assertFalse(tabs.containsTab("tab_msg"));
		// The tool list is opened only after the IM change, so its rows are built from the new
		// setting.
		Activity tools = Home.tile(host, home, R.string.view_maininterface_tool);
		ListView list = ((ToolListActivity) tools).getListView();
		assertTrue(Home.rows(list, R.id.tool_item_text).contains(app.getString(R.string.system_event)));
		assertFalse(Home.rows(list, R.id.tool_item_text).contains(app.getString(R.string.msg_blacklist)));

		// opened again, the settings show what was chosen
		settings = (ActivityGroup) Home.tile(host, home, R.string.view_maininterface_setting);
		sys = (PreferenceActivity) settings.getLocalActivityManager().getActivity("tab_sys");
		assertEquals("Every week", sys.findPreference("update_preference").getSummary().toString());
		assertFalse(((CheckBoxPreference) sys.findPreference("login_preference_new")).isChecked());
	}

	/** Selects the tab and returns its screen. */
	private static PreferenceActivity tab(ActivityGroup settings, RPMMSTabHost tabs, String tag) {
		// Each tab's activity is registered in the local activity manager under its tab tag, so
		// the same tag fetches the screen that was just selected.
		tabs.setCurrentTabByTag(tag, true);
		return (PreferenceActivity) settings.getLocalActivityManager().getActivity(tag);
	}

	/** What a list preference's dialog does when the user picks the entry of the value. */
	@SuppressWarnings("deprecation")
	private static void choose(PreferenceActivity screen, String key, String value) {
		// If the listener rejects the value, nothing is stored, just as when the real dialog is
		// cancelled by its listener.
		ListPreference p = (ListPreference) screen.findPreference(key);
		if (accepts(p, value)) {
			p.setValue(value);
		}
	}

	/** What a tap on a check box preference does. */
	@SuppressWarnings("deprecation")
	private static void toggle(PreferenceActivity screen, String key) {
		CheckBoxPreference p = (CheckBoxPreference) screen.findPreference(key);
		// The wanted state is the opposite of the current one, and the listener sees that state
		// before it is set.
		boolean checked = !p.isChecked();
		if (accepts(p, checked)) {
			p.setChecked(checked);
		}
	}

	/** The preference's change listener, as the preference calls it before it takes a new value. */
	private static boolean accepts(Preference p, Object value) {
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		// With no listener, every value is accepted. Otherwise the listener's boolean decides, and
		// it may react to the change as a side effect.
		return l == null || l.onPreferenceChange(p, value);
	}

	/** An SMS the phone's radio stores in its inbox, unread. */
	private static Uri receiveSms(Context context, String body) {
		// The row is stored with read 0, so it arrives unread. The returned URI identifies the row
		// for read.
		ContentValues v = new ContentValues();
		v.put("address", "13900000009");
		v.put("body", body);
		v.put("date", System.currentTimeMillis() + 1000);
		v.put("read", 0);
		return context.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	private static int read(Context context, Uri sms) {
		// Expects the row to exist: moveToFirst is not checked, so a missing row makes getInt
		// fail.
		Cursor c = context.getContentResolver().query(sms, new String[] { "read" }, null, null, null);
		c.moveToFirst();
		int read = c.getInt(0);
		c.close();
		return read;
	}

	/** The visible limits of the mailboxes, distinct, comma-separated. */
	private static String visibleLimits(Context context) {
		// Putting DISTINCT into the projection makes each limit appear once. Mailboxes with limits
		// 10, 10 and 25 give "10,25", and having no mailboxes gives "".
		Cursor c = context.getContentResolver().query(EmailContent.Mailbox.CONTENT_URI,
				new String[] { "DISTINCT visibleLimit" }, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getInt(0));
		}
		c.close();
		return sb.toString();
	}

	private static ScheduledAlarm updateAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Alarms without a PendingIntent are skipped. The first alarm whose saved intent carries
		// the update-check action is returned; if none matches, the AssertionError fails the test.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (a.operation != null && "com.netease.rpmms.email.intent.action.MAIL_SERVICE_CHECK_UPDATE"
					.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		throw new AssertionError("no update check scheduled");
	}
}
