/*
 * Covers the phone book's card-sending items and the contact picker they share. Setup seeds two
 * phone contacts and signs in. Each test long-presses one contact and picks send-as-message or
 * send-as-mail. It then opens the picker from the new screen, ticks the other contact, and closes
 * the picker with Done or Cancel. Message sends are checked on the SMS manager's last multipart
 * send, mail sends on the mail server's sent list, and picker results on the text of the recipient
 * field. Screens left behind are covered, so the activity followed is the one in front.
 */
package com.netease.rpmms.im.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.netease.rpmms.email.activity.MessageCompose;
import com.netease.rpmms16.R;

import stubs.ContactsProvider;
import stubs.Host;
import stubs.MailServer;
import stubs.Radio;
import stubs.Servers;

/** Job: pick numbers or mail addresses for a message or a mail; send a contact's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickTest {
	static final String PHONE = "13800000001";
	static final String MAIL = "alice@163.com";
	static final String PASSWORD = "secret1";
	/**
	 * The card text both send paths put in the body. The joined SMS parts must equal it exactly,
	 * and the mail body must equal it after trimming.
	 */
	static final String CARD = "Name: Li Lei\nMobile number: 13911112222\nMail address: lilei@example.com\n";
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

	/** Logged in from the launcher with the phone's two contacts copied. */
	@Before
	public void openPhoneBook() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.installImService();
		Radio.install();
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		PbSteps.phoneContact("Li Lei", "13911112222", "lilei@example.com");
		PbSteps.phoneContact("Han Meimei", "13933334444", "han@example.com");
		pb = new PbSteps(host);
		pb.open(pb.signIn(PHONE, MAIL, PASSWORD, true));
	}

	/** Opens the picker from the button, leaving the screen covered. */
	private Activity openPicker(Activity from, int button) throws Exception {
		from.findViewById(button).performClick();
		// The picker is the activity the click started. The calling screen stays covered until
		// closePicker returns to it.
		Activity picker = pb.host.follow(from);
		Host.cover(from);
		return picker;
	}

	/** Long-presses Li Lei in the phone book and picks this item; returns the screen it opens. */
	private Activity cardOfLiLei(int item) throws Exception {
		// The row is found by the contact's name. After the pump, the screen the item started is
		// followed and the contact manager is covered.
		ImSteps.contextMenu(pb.list, android.R.id.list, pb.row("Li Lei"), item);
		pb.host.pump();
		Activity next = pb.host.follow(pb.list);
		Host.cover(pb.mgr);
		return next;
	}

	@Test
	public void cardAsMessageGoesToANumberPickedFromThePhoneBook() throws Exception {
		Activity send = cardOfLiLei(R.string.send_contact_im);
		assertEquals(CARD, ((EditText) send.findViewById(R.id.edtMessageInput)).getText().toString());

		Activity picker = openPicker(send, R.id.btnChooseContact);
		pb.tick(picker, R.string.tablable_contact, "Han Meimei");
		pb.closePicker(picker, R.id.btn_done, send);
		// Each picked number is written followed by a semicolon.
		assertEquals("13933334444;", ((EditText) send.findViewById(R.id.edtContactInput)).getText().toString());

		send.findViewById(R.id.btnSend).performClick();
		// The success toast shows straight away, while the SMS itself is awaited for up to 5
		// seconds.
		assertEquals(send.getString(R.string.message_send_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null;
			}
		}, 5000));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13933334444", sms.getDestinationAddress());
		assertEquals(CARD, String.join("", sms.getParts()));
	}

	@Test
	public void cardAsMailGoesToAddressesPickedFromThePhoneBook() throws Exception {
		// Mounted before the mail screen opens, which lists the vCard attachment with its size in
		// bytes.
		Host.mountSdCard(10000);
		Activity compose = cardOfLiLei(R.string.send_contact_mail);
		assertTrue(compose instanceof MessageCompose);
		assertTrue(Host.texts(compose).contains("Li Lei.vcf (125B)"));

		// a mobile number also counts as its 163.com mailbox
		Activity picker = openPicker(compose, R.id.btn_add_contact_to);
		pb.tick(picker, R.string.tablable_contact, "Han Meimei");
		pb.closePicker(picker, R.id.btn_done, compose);
		compose.findViewById(R.id.send).performClick();
		assertTrue(pb.host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return servers.mail.sent().size() == 1;
			}
		}, 8000));
		MailServer.Mail mail = servers.mail.sent().get(0);
		// The recipient line holds the picked contact's mail address, then an address made from
		// the contact's mobile number. The subject is the card's contact name, and the attachment
		// is a vCard named after that contact that holds its mobile number.
		assertEquals("Han Meimei <han@example.com>, Han Meimei <13933334444@163.com>", mail.to);
		assertEquals("Li Lei", mail.subject);
		assertEquals(CARD.trim(), mail.body.trim());
		assertEquals("Li Lei.vcf", mail.attachments.get(0).name);
		assertTrue(new String(mail.attachments.get(0).data, "UTF-8").contains("TEL;TYPE=cell:13911112222"));
	}

	/** The picker opens with the field's numbers ticked; Cancel leaves the field as it was. */
	@Test
	public void pickerKeepsTheNumbersAlreadyThereAndCancelChangesNothing() throws Exception {
		Activity send = cardOfLiLei(R.string.send_contact_im);
		EditText to = (EditText) send.findViewById(R.id.edtContactInput);
		// The field starts with one number. Cancel leaves it unchanged, and Done appends the
		// ticked number after it.
		to.setText("13911112222;");

		Activity picker = openPicker(send, R.id.btnChooseContact);
		pb.tick(picker, R.string.tablable_contact, "Han Meimei");
		pb.closePicker(picker, R.id.btn_cancle, send);
		assertEquals("13911112222;", to.getText().toString());

		picker = openPicker(send, R.id.btnChooseContact);
		pb.tick(picker, R.string.tablable_contact, "Han Meimei");
		pb.closePicker(picker, R.id.btn_done, send);
		assertEquals("13911112222;13933334444;", to.getText().toString());
	}
}
