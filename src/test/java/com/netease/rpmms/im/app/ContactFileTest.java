/*
 * Tests exporting contacts to the mounted SD card and importing them from it, through the
 * phone-book menu. Setup mounts a card, seeds two phone contacts and signs in, so the book holds
 * both. The round-trip test exports the ticked contacts in all three formats of the export dialog.
 * For each file set it then deletes the book, imports the files and compares the book with its
 * starting state. The contacts are ticked again at the end of each round, because the next delete
 * works on ticked rows. The other test checks which entries the import list offers, and that Done
 * with nothing ticked keeps the screen open.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.service.RpmmsContactListManager;
import com.netease.rpmms16.R;

import stubs.ContactsProvider;
import stubs.Host;
import stubs.Servers;

/** Job: export contacts to files on the SD card (CSV, one vCard, a vCard each) and import them. */
@RunWith(RobolectricTestRunner.class)
public class ContactFileTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	static Servers servers;
	PbSteps pb;
	File sd;

	@BeforeClass
	public static void startServers() {
		servers = Servers.start();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	/** An SD card in; logged in from the launcher with the phone's two contacts copied. */
	@Before
	public void openPhoneBook() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Host.mountSdCard(10000);
		sd = Environment.getExternalStorageDirectory();
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		PbSteps.phoneContact("Li Lei", "13911112222", "lilei@example.com");
		PbSteps.phoneContact("Han Meimei", "13933334444", "han@example.com");
		pb = new PbSteps(host);
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, true));
	}

	/** The phone book as "name numbers mails", sorted. */
	private List<String> book() {
		// Reads the contacts from the service's contact-list manager for the signed-in account,
		// not from the screen. Invalid contacts are skipped. Each line is the name, then the
		// mobiles, then the mails, joined by spaces, and the lines are sorted so the store's order
		// does not matter.
		RpmmsApp app = RpmmsApp.getApplication(pb.list);
		List<String> out = new ArrayList<String>();
		for (Contact c : RpmmsContactListManager.getAllContacts(app, app.getAccountId())) {
			if (c.isValid()) {
				StringBuilder b = new StringBuilder(c.getName());
				for (Address a : c.getMobileAddress()) {
					b.append(' ').append(a.getFullName());
				}
				for (Address a : c.getEmailAddress()) {
					b.append(' ').append(a.getFullName());
				}
				out.add(b.toString());
			}
		}
		Collections.sort(out);
		return out;
	}

	/** Export with the rows ticked now, in the format at this place of the export dialog. */
	private void export(int format) throws Exception {
		// The format is the item's index in the export dialog. Each call must end in a toast for
		// two contacts, so both rows must be ticked before it.
		Activity export = pb.menu(R.string.menu_export);
		export.findViewById(R.id.btn_done).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
		assertTrue(pb.finished(export, 5000));
		assertEquals("Exported 2 contacts.", ShadowToast.getTextOfLatestToast());
		pb.back(export);
	}

	/** Deletes the ticked rows through the menu. */
	private void deleteTicked() throws Exception {
		pb.menu(R.string.delete);
		ImSteps.confirm();
		// Waits up to 5 seconds for the delete-complete toast.
		assertTrue(pb.toast(pb.list.getString(R.string.delete_complete), 5000));
	}

	/** Imports the files, ticked in the import screen's list of the SD card. */
	private void importFiles(String... names) throws Exception {
		// Old toasts are cleared, so the success check reads the toast of this import.
		ShadowToast.reset();
		Activity in = pb.menu(R.string.menu_import);
		ListView files = (ListView) in.findViewById(android.R.id.list);
		for (String name : names) {
			// Rows are matched by their text. A name with no matching row is simply not ticked.
			for (int i = 0; i < files.getChildCount(); i++) {
				if (PbSteps.texts(files.getChildAt(i)).contains(name)) {
					shadowOf(files).performItemClick(i);
				}
			}
		}
		in.findViewById(R.id.btn_done).performClick();
		assertTrue(pb.finished(in, 5000));
		assertEquals(in.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
		pb.back(in);
	}

	@Test
	public void exportedFilesImportBackTheSameContacts() throws Exception {
		List<String> before = book();
		assertEquals(Arrays.asList("Han Meimei 13933334444 han@example.com", "Li Lei 13911112222 lilei@example.com"), before);
		pb.check("Li Lei");
		pb.check("Han Meimei");
		export(0);
		export(1);
		export(2);
		// The CSV file and the single vCard are named after the account's phone number, and the
		// per-contact vCards after each contact's name.
		assertTrue(new File(sd, PHONE + ".csv").isFile());
		assertTrue(new File(sd, PHONE + ".vcf").isFile());
		assertTrue(new File(sd, "Li Lei.vcf").isFile());
		assertTrue(new File(sd, "Han Meimei.vcf").isFile());

		String[][] rounds = { { PHONE + ".csv" }, { PHONE + ".vcf" }, { "Li Lei.vcf", "Han Meimei.vcf" } };
		// Each round starts from a ticked book, deletes it to empty and imports one file set. The
		// book must then equal its starting state, and the screen must list both names again.
		for (String[] files : rounds) {
			deleteTicked();
			assertEquals(Collections.emptyList(), book());
			importFiles(files);
			assertEquals(Arrays.asList(files).toString(), before, book());
			assertTrue(Host.texts(pb.list).containsAll(Arrays.asList("Li Lei", "Han Meimei")));
			// Ticks both rows again for the delete of the next round.
			pb.check("Li Lei");
			pb.check("Han Meimei");
		}
	}

	/** The import screen lists folders and .vcf/.csv files only; Done with none ticked does nothing. */
	@Test
	public void importListsFoldersAndContactFilesOnlyAndNeedsATick() throws Exception {
		// A .txt file, a lower-case .csv file, an upper-case .VCF file and a folder. The list must
		// show the folder and both contact files whatever their case, and leave out the text file.
		new File(sd, "notes.txt").createNewFile();
		new File(sd, "book.csv").createNewFile();
		new File(sd, "CARD.VCF").createNewFile();
		new File(sd, "backup").mkdir();
		Activity in = pb.menu(R.string.menu_import);
		List<String> shown = Host.texts(in);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("backup", "book.csv", "CARD.VCF")));
		assertFalse(shown.contains("notes.txt"));

		// Done with no tick shows a toast and does not finish the screen.
		in.findViewById(R.id.btn_done).performClick();
		assertEquals(in.getString(R.string.toast_no_select), ShadowToast.getTextOfLatestToast());
		assertFalse(in.isFinishing());
	}
}
