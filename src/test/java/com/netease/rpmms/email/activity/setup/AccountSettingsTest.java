/*
 * Checks that account settings edited on the settings screen are stored and change how the app
 * behaves. After a first login with the mail service installed, the settings screen opens from the
 * main account's context menu in the mail home. Each preference is changed the way its dialog
 * would change it: the value is set only if the change listener accepts it. The test then reads
 * the stored account and finds the mail service's wake-up alarm due in about 15 minutes. It also
 * sees the new description in the mail home and the signature at the end of a new message.
 */
package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.AdapterView;
import android.widget.EditText;

import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AccountSettingsTest {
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
	public void changedSettingsAreKeptAndTakeEffect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		// The service is installed so that the frequency change can arm its wake-up alarm, which
		// is looked for below.
		host.installService(MailService.class);
		Activity home = Steps.firstLogin(host, "13800000004", "hank@163.com", "pw");
		long id = EmailContent.Account.getDefaultAccountId(app);
		Activity folders = Steps.mailHome(host, home);
		// Row 7 of the mail home is the main account.
		Steps.pickContextItem(folders, new AdapterView.AdapterContextMenuInfo(null, 7, id), R.id.edit_account);
		PreferenceActivity settings = (PreferenceActivity) host.follow(folders);

		enter((EditTextPreference) settings.findPreference("account_description"), "Home mail");
		enter((EditTextPreference) settings.findPreference("account_name"), "Hank H.");
		enter((EditTextPreference) settings.findPreference("account_signature"), "Cheers, Hank");
		ListPreference frequency = (ListPreference) settings.findPreference("account_check_frequency");
		// The list value is the string "15", stored as a 15-minute sync interval.
		if (frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "15")) {
			frequency.setValue("15");
		}
		// Lets queued work run so the stored account and the alarms reflect the changes.
		host.pump();

		EmailContent.Account account = EmailContent.Account.restoreAccountWithId(app, id);
		assertEquals("Home mail", account.getDisplayName());
		assertEquals("Hank H.", account.getSenderName());
		assertEquals("Cheers, Hank", account.mSignatureContent);
		assertEquals(15, account.mSyncInterval);

		// the mail is checked every 15 minutes
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean armed = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent wake = shadowOf(alarm.operation).getSavedIntent();
			// Only the mail service's wake-up alarm is checked; any other alarm is skipped.
			if (wake.getAction().endsWith("MAIL_SERVICE_WAKEUP")) {
				// Due 15 * 60 * 1000 = 900000 ms after now, give or take one second.
				assertEquals(15 * 60 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
				armed = true;
			}
		}
		// Fails when no wake-up alarm was scheduled.
		assertTrue(armed);
		// the mail home shows the new name, and new mail is signed
		folders = Steps.mailHome(host, home);
		assertTrue(Host.texts(folders).contains("Home mail"));
		Steps.pickMenuItem(folders, R.id.compose);
		Activity compose = host.follow(folders);
		assertTrue(String.valueOf(compose), compose instanceof MessageCompose);
		assertTrue(((EditText) compose.findViewById(R.id.message_content)).getText().toString().endsWith("Cheers, Hank"));
	}

	/** As the preference's dialog does when the user enters a value and presses OK. */
	private static void enter(EditTextPreference preference, String text) {
		// A listener that returns false rejects the value, and the text is left unchanged.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text)) {
			preference.setText(text);
		}
	}
}
