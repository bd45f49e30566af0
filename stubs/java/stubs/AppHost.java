/*
 * The host run of the app (README, "Start the app"), not a test: its name does not end in Test, so
 * the normal test run skips it, and `mvn test -Dtest=AppHost` runs it. It starts the stand-ins
 * (Servers), presents the device as Android 1.6, starts the app from its launcher activity
 * login.AccountTransActivity, and follows the screens the app opens as a user of a new phone
 * would: the first start to the bind screen, a new mailbox registered with the SMS code the
 * registration stand-in sent, the login with it and the first-login setup to the main screen. It
 * prints each screen's class and texts, and the dialogs and toasts the app shows on the way.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final String PHONE = "13912345678";
	static final String MAIL = "newuser@163.com";
	static final String PASSWORD = "secret1";

	private Host mHost;
	private AlertDialog mLastDialog;

	@Test
	public void run() throws Exception {
		Servers servers = Servers.start();
		try {
			Host.presentAsAndroid16();
			mHost = new Host(RuntimeEnvironment.getApplication());
			mHost.installImService();

			Activity screen = show(Host.start(AccountTransActivity.class, null));
			screen = show(mHost.follow(screen));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Activity bind = show(mHost.follow(screen));
			answer(DialogInterface.BUTTON_POSITIVE);
			answer(DialogInterface.BUTTON_NEGATIVE);

			// "activate your mailbox": a new mailbox
			TextView link = (TextView) bind.findViewById(R.id.login_input_id_activeemail);
			Spanned text = (Spanned) link.getText();
			text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
			Activity step1 = show(mHost.follow(bind));
			step1.findViewById(R.id.login_step1_id_create).performClick();
			step1.findViewById(R.id.login_step1_id_accept).performClick();
			step1.findViewById(R.id.login_step1_id_next).performClick();

			final Activity step2 = show(mHost.follow(step1));
			type(step2, R.id.login_step2_id_phonenumber, PHONE);
			step2.findViewById(R.id.login_step2_id_button).performClick();
			final RegServer reg = servers.reg;
			mHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return reg.lastSmsCode(PHONE) != null;
				}
			}, 20000);
			String code = reg.lastSmsCode(PHONE);
			System.out.println("   SMS to " + PHONE + ": " + code);
			type(step2, R.id.login_step2_id_authcode, code);
			step2.findViewById(R.id.login_step2_id_next).performClick();
			mHost.waitFor(started(step2), 20000);

			final Activity create = show(mHost.follow(step2));
			type(create, R.id.login_step3create_id_email, MAIL);
			type(create, R.id.login_step3create_id_password, PASSWORD);
			type(create, R.id.login_step3create_id_check_pw, PASSWORD);
			create.findViewById(R.id.login_step3create_id_register).performClick();
			mHost.waitFor(started(create), 20000);
			dialogs();

			// back on the bind screen with the new account: log in
			bind = show(mHost.follow(create));
			bind.findViewById(R.id.login_input_id_login).performClick();
			final Activity login = show(mHost.follow(bind));
			mHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			}, 30000);
			dialogs();

			// the first login's setup screens, with their defaults
			Activity options = show(mHost.follow(login));
			if (options == null) {
				return;
			}
			options.findViewById(R.id.next).performClick();
			Activity names = show(mHost.follow(options));
			names.findViewById(R.id.done).performClick();
			final Activity copy = show(mHost.follow(names));
			copy.findViewById(R.id.done).performClick();
			mHost.waitFor(started(copy), 20000);
			Activity next = mHost.follow(copy);
			for (int i = 0; next != null && i < 5; i++) {
				show(next);
				next = mHost.follow(next);
			}
		} finally {
			servers.stop();
		}
	}

	/** Prints the screen's class and texts; null (no next screen) is printed as such. */
	private Activity show(Activity screen) {
		if (screen == null) {
			System.out.println("== no further screen");
			return null;
		}
		System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (already finished)" : ""));
		mHost.pump();
		for (String t : Host.texts(screen)) {
			System.out.println("   " + t.replace("\n", "\n   "));
		}
		dialogs();
		return screen;
	}

	/** Prints a dialog or toast that the app showed since the last look. */
	private void dialogs() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d != mLastDialog && d.isShowing()) {
			mLastDialog = d;
			System.out.println("   [dialog] " + shadowOf(d).getTitle()
					+ (shadowOf(d).getMessage() != null ? ": " + shadowOf(d).getMessage() : ""));
			if (shadowOf(d).getView() != null) {
				for (TextView t : textViews(shadowOf(d).getView())) {
					String s = t.getText().toString();
					System.out.println("   [dialog] " + (s.length() > 200 ? s.substring(0, 200) + "..." : s).replace("\n", " "));
				}
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/** Answers the dialog on show with the given button, as the user would. */
	private void answer(int button) {
		dialogs();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			System.out.println("   [answer] " + d.getButton(button).getText());
			d.getButton(button).performClick();
			mHost.pump();
			dialogs();
		}
	}

	private static List<TextView> textViews(View v) {
		List<TextView> out = new ArrayList<TextView>();
		if (v instanceof TextView) {
			out.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				out.addAll(textViews(g.getChildAt(i)));
			}
		}
		return out;
	}

	private static Callable<Boolean> started(final Activity from) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null || from.isFinishing();
			}
		};
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
