/*
 * Robolectric tests of the phone book screens: listing, search, ordering, the detail view, editing
 * and deleting a contact, and the editor's checks on what it saves. Each test logs in with the
 * phone's contact Li Lei copied in, so the book starts with exactly one contact. Screens opened on
 * top are tracked by hand. Host.cover marks the screen beneath as hidden, and pb.back or
 * Host.uncover shows it again. An editor's result reaches the detail screen only through
 * Host.returnResult.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms16.R;

import stubs.ContactsProvider;
import stubs.Host;
import stubs.Servers;

/** Job: browse and search the phone book, see a contact's details, create, edit and delete one. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	static Servers servers;
	PbSteps pb;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** Logged in from the launcher, with the phone's contact Li Lei copied at the first login. */
	@Before
	public void openPhoneBook() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		PbSteps.phoneContact("Li Lei", "13911112222", "lilei@example.com");
		pb = new PbSteps(host);
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, true));
	}

	/**
	 * row is the id of one field row in the editor; its EditText is looked up inside that row.
	 */
	private static void type(Activity a, int row, String text) {
		((EditText) a.findViewById(row).findViewById(R.id.EditText)).setText(text);
	}

	/** Creates a contact with the phone book's editor; back on the phone book. */
	private void create(String name, String number) throws Exception {
		// pb.menu covers the contacts screen; the pb.back below uncovers it.
		Activity edit = pb.menu(R.string.menu_new);
		((EditText) edit.findViewById(R.id.EditName)).setText(name);
		edit.findViewById(R.id.Number_Add).performClick();
		type(edit, R.id.number1, number);
		edit.findViewById(R.id.btn_done).performClick();
		// Waits for the save to finish; a refused save would leave the editor open, and the
		// assertion fails here.
		assertTrue(pb.finished(edit, 5000));
		pb.back(edit);
	}

	@Test
	public void newContactIsListedFoundShownEditedAndDeleted() throws Exception {
		// The number is typed with spaces, yet the detail later shows 13912345678, so spaces are
		// dropped on save.
		create("Wang Fang", "139 1234 5678");
		List<String> shown = Host.texts(pb.list);
		assertTrue(shown.toString(), shown.contains("Wang Fang") && shown.contains("Li Lei"));

		// pinyin order, whatever the script: Chinese 杨雪 (yangxue) before Latin Zoe Park
		create("Zoe Park", "13912340001");
		create("杨雪", "13912340002");
		shown = Host.texts(pb.list);
		assertTrue(shown.toString(), shown.indexOf("杨雪") >= 0 && shown.indexOf("杨雪") < shown.indexOf("Zoe Park"));

		pb.search("wang");
		shown = Host.texts(pb.list);
		assertTrue(shown.contains("Wang Fang"));
		assertFalse(shown.contains("Li Lei"));

		// After the search Wang Fang is the only match, so she is row 0.
		Activity detail = ImSteps.tap(pb.host, pb.list, android.R.id.list, 0);
		// tap does not cover the screen beneath, unlike pb.menu, so it is done here.
		Host.cover(pb.mgr);
		assertTrue(Host.texts(detail).contains("Wang Fang"));
		assertTrue(Host.texts(detail).contains("13912345678"));

		detail.findViewById(R.id.btn_edit).performClick();
		Activity edit = pb.host.follow(detail);
		Host.cover(detail);
		assertEquals("Wang Fang", ((EditText) edit.findViewById(R.id.EditName)).getText().toString());
		((EditText) edit.findViewById(R.id.EditName)).setText("Wang Li");
		edit.findViewById(R.id.Email_Add).performClick();
		type(edit, R.id.email1, "wangli@example.com");
		edit.findViewById(R.id.btn_done).performClick();
		assertTrue(pb.finished(edit, 5000));
		// The detail sees the edit only after the editor is closed, its result handed back and the
		// detail uncovered.
		Host.close(edit);
		Host.returnResult(edit, detail);
		Host.uncover(detail);
		shown = Host.texts(detail);
		assertTrue(shown.toString(), shown.contains("Wang Li") && shown.contains("wangli@example.com"));

		detail.findViewById(R.id.btn_delete).performClick();
		ImSteps.confirm();
		assertTrue(pb.finished(detail, 5000));
		// A confirmed delete closes the detail and reports with this toast.
		assertEquals(detail.getString(R.string.delete_complete), ShadowToast.getTextOfLatestToast());
		pb.back(detail);
		// Clears the search so the whole book is listed again.
		pb.search("");
		shown = Host.texts(pb.list);
		assertFalse(shown.contains("Wang Li"));
		assertTrue(shown.contains("Li Lei"));
	}

	/** Done is refused, and nothing is saved, for a blank name, no number or mail, a taken name. */
	@Test
	public void editorRefusesBlankNameMissingNumberAndTakenName() throws Exception {
		Activity edit = pb.menu(R.string.menu_new);
		EditText name = (EditText) edit.findViewById(R.id.EditName);
		edit.findViewById(R.id.Number_Add).performClick();
		type(edit, R.id.number1, "13912345678");
		// A name of spaces counts as blank; the error is set on the name field, not shown as a
		// toast.
		name.setText("   ");
		edit.findViewById(R.id.btn_done).performClick();
		assertEquals(edit.getString(R.string.name_cant_empty), String.valueOf(name.getError()));

		name.setText("Zhang San");
		// A blank number with no mail is refused by toast.
		type(edit, R.id.number1, " ");
		edit.findViewById(R.id.btn_done).performClick();
		assertEquals(edit.getString(R.string.number_cant_empty), ShadowToast.getTextOfLatestToast());

		// Li Lei is already in the book, so this name is taken.
		name.setText("Li Lei");
		type(edit, R.id.number1, "13912345678");
		edit.findViewById(R.id.btn_done).performClick();
		assertEquals(edit.getString(R.string.name_same), ShadowToast.getTextOfLatestToast());

		// Pumps so that any save that got through would have run before the checks.
		pb.host.pump();
		assertFalse(edit.isFinishing());
		Contact[] all = RpmmsContactListManager.getAllContacts(edit, RpmmsApp.getApplication(edit).getAccountId());
		// Only Li Lei remains, so none of the three attempts saved a contact.
		assertEquals(1, all.length);
	}
}
