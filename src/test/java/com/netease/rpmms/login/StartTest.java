/*
 * Checks where a start through AccountTransActivity leads. With the device presented as Android
 * 1.6, the startup screen moves on to the bind screen after two seconds of device time; with
 * another version, the startup screen shows a version dialog mentioning 1.6, whose OK finishes it
 * without opening another screen.
 */
package com.netease.rpmms.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.netease.rpmms.loginex.AccountStartupActivityEx;
import com.netease.rpmms.loginex.LoginBindActivityEx;
import com.netease.rpmms16.R;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartLeadsToTheBindScreen() throws Exception {
		Host.presentAsAndroid16();
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Activity trans = Host.start(AccountTransActivity.class, null);
		Activity startup = host.follow(trans);
		assertTrue(startup instanceof AccountStartupActivityEx);
		// Two seconds of main-looper time let the startup screen's delayed step run before the
		// next screen is followed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity bind = host.follow(startup);
		assertTrue(bind instanceof LoginBindActivityEx);
	}

	@Test
	public void anotherAndroidVersionShowsTheVersionDialogAndOkCloses() throws Exception {
		// Instead of presentAsAndroid16, the string field SDK is set to the running SDK_INT, so
		// the version check sees the test's own version.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", String.valueOf(Build.VERSION.SDK_INT));
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Activity startup = host.follow(Host.start(AccountTransActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) shadowOf(dialog).getView().findViewById(R.id.version_dialog_layout_textview);
		assertTrue(text.getText().toString().contains("1.6"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(startup.isFinishing());
		// follow returns null here: closing the dialog starts no further screen.
		assertEquals(null, host.follow(startup));
	}
}
