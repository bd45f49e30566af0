/*
 * Drives registration and binding screen by screen under Robolectric, with one server set started
 * for the whole class and a fresh host for each test. Each test reaches the step-2 code screen
 * through stepTwo, asks for an SMS code with requestCode and submits it with checkCode, then uses
 * step 3 and checks the screen that follows. It also checks the requests the registration server
 * logged, which last reads back. requestCode must come before checkCode, because the code to
 * submit is read from the server only after the request was sent.
 */
package com.netease.rpmms.loginex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import android.widget.TextView;

import com.netease.rpmms.email.activity.setup.AccountSetupOptions;
import com.netease.rpmms.login.AccountTransActivity;
import com.netease.rpmms16.R;

import stubs.Accounts;
import stubs.Host;
import stubs.Servers;

/** Job 2: register a new account and bind an existing one through the LoginStep1-3 screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBindTest {
	/**
	 * One server set serves every test and helper through this static field, so last takes the
	 * latest matching request rather than the first.
	 */
	private static Servers sServers;
	/**
	 * Rebuilt in setUp before each test, so follow and waitFor work on that test's application.
	 */
	private Host mHost;

	@BeforeClass
	public static void startServers() {
		sServers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		sServers.stop();
	}

	@Before
	public void setUp() {
		Host.presentAsAndroid16();
		mHost = new Host(RuntimeEnvironment.getApplication());
		// Each test starts from a new host with the IM service installed;
		// bindExistingAccountLogsIn later checks that the account shows as online on the IM
		// server.
		mHost.installImService();
	}

	@Test
	public void registerNewAccountWithTheSmsCode() throws Exception {
		// The create type also ticks the accept box in stepTwo, and the code sent for the number
		// is submitted straight back.
		Activity step2 = stepTwo(R.id.login_step1_id_create);
		checkCode(step2, "13900000002", requestCode(step2, "13900000002"));
		final Activity create = next(step2);
		assertTrue(create instanceof LoginStep3CreateActivityEx);
		type(create, R.id.login_step3create_id_email, "carolyn@163.com");
		type(create, R.id.login_step3create_id_password, "secret1");
		type(create, R.id.login_step3create_id_check_pw, "secret1");
		create.findViewById(R.id.login_step3create_id_register).performClick();
		// Registration counts as done when the create screen finishes; assertTrue fails if waitFor
		// reports the condition unmet within 10000 ms.
		assertTrue(mHost.waitFor(finished(create), 10000));

		// The bindreg request ties the new mail account to the phone number, whose psnumber value
		// carries the number with a mail domain appended.
		Map<String, String> bindreg = last("bindreg");
		assertEquals("carolyn@163.com", bindreg.get("account"));
		assertEquals("13900000002@163.com", bindreg.get("psnumber"));
		assertTrue(Accounts.matches("carolyn@163.com", "secret1"));
		// After registering, the flow returns to the bind screen, which shows the number and a
		// password prompt naming the new account.
		Activity bind = mHost.follow(create);
		assertTrue(bind instanceof LoginBindActivityEx);
		assertTrue(Host.texts(bind).contains("13900000002"));
		assertTrue(Host.texts(bind).contains(bind.getString(R.string.login_input_text_password, "carolyn@163.com")));
	}

	@Test
	public void bindExistingAccountLogsIn() throws Exception {
		// The account must exist on the server before binding, with the same password that is
		// typed on step 3.
		Accounts.put("dave@126.com", "pw1234");
		Activity step2 = stepTwo(R.id.login_step1_id_bound);
		checkCode(step2, "13900000003", requestCode(step2, "13900000003"));
		Activity step3 = next(step2);
		assertTrue(step3 instanceof LoginStep3BindActivityEx);
		type(step3, R.id.login_step3_id_email, "dave@126.com");
		type(step3, R.id.login_step3_id_password, "pw1234");
		step3.findViewById(R.id.login_step3_id_next).performClick();
		// Step 3 hands over to the login screen, which finishes once login is done; the checks
		// below cover the bind request, the stored phone, IM presence and the mail setup screen
		// that follows.
		final Activity login = mHost.follow(step3);
		assertTrue(login instanceof LoginActivityEx);
		mHost.waitFor(finished(login), 20000);

		assertEquals("dave@126.com", last("bind").get("account"));
		assertEquals("13900000003", Accounts.phone("dave@126.com"));
		assertTrue(sServers.im.isOnline("dave@126.com"));
		assertTrue(mHost.follow(login) instanceof AccountSetupOptions);
	}

	@Test
	public void wrongSmsCodeIsRefused() throws Exception {
		Activity step2 = stepTwo(R.id.login_step1_id_create);
		String code = requestCode(step2, "13900000004");
		// Picks a six-digit code that always differs from the one sent: 000000, unless that was
		// the real code, in which case 111111.
		String wrong = code.equals("000000") ? "111111" : "000000";
		checkCode(step2, "13900000004", wrong);
		// The refusal comes as a toast, so the wait polls the latest toast text until it equals
		// the 412 error message.
		final String refused = step2.getString(R.string.qtn_register_error_412);
		assertTrue(mHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));
		// The wrong code still reaches the server as the registerinfo token, and no next screen is
		// started.
		assertEquals(wrong, last("registerinfo").get("token"));
		assertEquals(null, shadowOf(step2).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		Activity step2 = stepTwo(R.id.login_step1_id_bound);
		// The request count is taken before the empty-field clicks, to show that they send
		// nothing.
		int sent = sServers.reg.requests().size();
		// With no number typed, the code button shows a toast instead of sending a request.
		step2.findViewById(R.id.login_step2_id_button).performClick();
		assertEquals(step2.getString(R.string.login_note_text_valid_phonenumber), ShadowToast.getTextOfLatestToast());
		type(step2, R.id.login_step2_id_phonenumber, "13900000005");
		// A number alone leaves Next disabled while the code field is empty.
		assertFalse(step2.findViewById(R.id.login_step2_id_next).isEnabled());
		assertEquals(sent, sServers.reg.requests().size());

		// past the code check, a bind with the wrong password gets the server's refusal
		Accounts.put("erin@163.com", "right1");
		checkCode(step2, "13900000005", requestCode(step2, "13900000005"));
		Activity step3 = next(step2);
		type(step3, R.id.login_step3_id_email, "erin@163.com");
		// Next stays disabled while the password is empty.
		assertFalse(step3.findViewById(R.id.login_step3_id_next).isEnabled());
		type(step3, R.id.login_step3_id_password, "wrong1");
		step3.findViewById(R.id.login_step3_id_next).performClick();
		Activity login = mHost.follow(step3);
		// A bad password is refused with an alert titled with the 403 error; the poll allows the
		// latest dialog to still be null early on.
		final String refused = login.getString(R.string.qtn_register_error_403);
		assertTrue(mHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && refused.equals(shadowOf(d).getTitle().toString());
			}
		}, 10000));
		// The refused bind leaves the account with no phone number.
		assertEquals(null, Accounts.phone("erin@163.com"));
	}

	/** A first start from the launcher, the bind screen's "activate" link, the type and Next on step 1. */
	private Activity stepTwo(int type) throws Exception {
		// The launcher screen moves on to the bind screen only after a delay, so the main looper
		// is advanced two seconds before following it.
		Activity startup = mHost.follow(Host.start(AccountTransActivity.class, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity bind = mHost.follow(startup);
		assertTrue(bind instanceof LoginBindActivityEx);
		// The bind screen opens with a dialog; its positive button is pressed and the looper is
		// pumped before the link is used.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.pump();
		TextView link = (TextView) bind.findViewById(R.id.login_input_id_activeemail);
		Spanned text = (Spanned) link.getText();
		// Calls the first ClickableSpan in the link's text directly, as a tap on that text would;
		// a text with no span fails here with an index error.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		Activity step1 = mHost.follow(bind);
		step1.findViewById(type).performClick();
		// Only the create path needs the terms box ticked; binding skips it.
		if (type != R.id.login_step1_id_bound) {
			step1.findViewById(R.id.login_step1_id_accept).performClick();
		}
		step1.findViewById(R.id.login_step1_id_next).performClick();
		Activity step2 = mHost.follow(step1);
		assertTrue(step2 instanceof LoginStep2CheckActivityEx);
		return step2;
	}

	/** Asks for a code for the number and returns the code the stand-in sent by SMS. */
	private String requestCode(Activity step2, final String phone) throws Exception {
		type(step2, R.id.login_step2_id_phonenumber, phone);
		step2.findViewById(R.id.login_step2_id_button).performClick();
		// Polls until the registration server has logged an SMS code for this number, for up to
		// 10000 ms, then reads the code again to return it.
		assertTrue(mHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sServers.reg.lastSmsCode(phone) != null;
			}
		}, 10000));
		return sServers.reg.lastSmsCode(phone);
	}

	/**
	 * Retypes the number before the code, presses Next and pumps the looper once; the next screen
	 * is fetched separately by next.
	 */
	private void checkCode(Activity step2, String phone, String code) {
		type(step2, R.id.login_step2_id_phonenumber, phone);
		type(step2, R.id.login_step2_id_authcode, code);
		step2.findViewById(R.id.login_step2_id_next).performClick();
		mHost.pump();
	}

	private Activity next(final Activity from) throws Exception {
		// Peeks rather than takes, so the started intent stays queued for follow to consume.
		assertTrue(mHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		}, 10000));
		return mHost.follow(from);
	}

	/**
	 * A condition for waitFor that turns true once the activity has called finish.
	 */
	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Overwrites found on every match, so for a log of registerinfo, bindreg, registerinfo and the
	 * command registerinfo it returns the third entry; with no match it returns null.
	 */
	private static Map<String, String> last(String cmd) {
		Map<String, String> found = null;
		for (Map<String, String> r : sServers.reg.requests()) {
			if (cmd.equals(r.get("cmd"))) {
				found = r;
			}
		}
		return found;
	}
}
