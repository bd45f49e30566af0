/*
 * Both tests reach the bind screen on a first start from the launcher, where the agreement dialog
 * is the latest AlertDialog. setUp presents the device as Android 1.6 and installs the IM service
 * before that. bindScreen follows the launcher through the startup screen to the bind screen, and
 * accept presses the agreement's positive button. The recover test opens the recover screen from
 * the bind menu and clicks the first ClickableSpan of its text. The help test checks the
 * agreement, and that accepting it sets the stored flag, then opens Help and reads the HTML its
 * WebView loaded.
 */
package com.netease.rpmms.loginex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

import stubs.Host;

/** Job 3: recover password opens the browser; Help and the agreement text show. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndRecoverTest {
	/**
	 * A new Host for each test, made in setUp.
	 */
	private Host mHost;

	@Before
	public void setUp() {
		Host.presentAsAndroid16();
		mHost = new Host(RuntimeEnvironment.getApplication());
		mHost.installImService();
	}

	@Test
	public void recoverPasswordOpensTheBrowser() throws Exception {
		Activity bind = bindScreen();
		// The agreement dialog from the first start is accepted before the menu is used.
		accept();
		shadowOf(bind).clickMenuItem(LoginBindActivityEx.MENU_BACKPW);
		Activity recover = mHost.follow(bind);
		TextView text = (TextView) recover.findViewById(R.id.login_backpw_id_tv);
		assertTrue(text.getText().toString().contains("http://reg.163.com/RecoverPasswd1.shtml"));
		Spanned spanned = (Spanned) text.getText();
		// The text must contain at least one ClickableSpan; the first one is clicked directly on
		// the TextView.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		// The intent the span's click started, as recorded by Robolectric for the recover screen.
		Intent browser = shadowOf(recover).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://reg.163.com/RecoverPasswd1.shtml", browser.getDataString());
	}

	@Test
	public void agreementOnFirstStartAndHelpShow() throws Exception {
		Activity bind = bindScreen();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bind.getString(R.string.login_note_protocol_title), shadowOf(agreement).getTitle().toString());
		TextView text = (TextView) shadowOf(agreement).getView().findViewById(R.id.welcome_dialog_text);
		assertTrue(text.getText().toString().startsWith("User agreement"));
		accept();
		assertTrue(AccountConfigEx.getAcceptProtcolFlag(bind));

		shadowOf(bind).clickMenuItem(LoginBindActivityEx.MENU_HELP);
		Activity help = mHost.follow(bind);
		assertTrue(help instanceof HelpActivity);
		WebView page = (WebView) help.findViewById(R.id.help_text);
		// The page is read from the data last passed to loadDataWithBaseURL.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h3>Help</h3>"));
	}

	/** A first start from the launcher reaches the bind screen, which asks for the agreement. */
	private Activity bindScreen() throws Exception {
		Activity startup = mHost.follow(Host.start(AccountTransActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity bind = mHost.follow(startup);
		assertTrue(bind instanceof LoginBindActivityEx);
		// Runs pending main-thread work so the agreement dialog is up before the caller reads it.
		mHost.pump();
		return bind;
	}

	private void accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.pump();
	}
}
