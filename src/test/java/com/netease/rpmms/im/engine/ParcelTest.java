/*
 * Checks that IM types survive the service boundary: each call goes through an AIDL proxy, which
 * writes a real Parcel, and the stub unmarshals the arguments into fresh objects. remote() puts a
 * plain Binder in front of the stub, so Stub.asInterface finds no local interface and builds a
 * proxy. The listener and manager stubs record what they receive, and each test compares those
 * objects field by field with what was sent. The chat test also checks that a null message passes
 * through and that an error subclass arrives as the base type.
 */
package com.netease.rpmms.im.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.rpmms.im.service.RpmmsEmailAddress;
import com.netease.rpmms.im.service.RpmmsErrorInfo;
import com.netease.rpmms.im.service.RpmmsIMAddress;
import com.netease.rpmms.im.service.aidl.IChatListener;
import com.netease.rpmms.im.service.aidl.IChatSession;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListManager;
import com.netease.rpmms.im.service.aidl.IRpmmsContactListListener;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms16.R;

/**
 * IM types as they cross the service boundary: the proxy side writes them into a real Parcel and
 * the stub side reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	/** The stub's binder as another process sees it: no local interface, calls go by transact. */
	private static IBinder remote(final Binder stub) {
		// A plain Binder has no attached interface, so queryLocalInterface returns null and
		// asInterface returns a proxy instead of the stub itself.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Passes the marshalled data straight to the stub's transact, which reads the
				// arguments and calls the method.
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	static class Chat extends IChatListener.Stub {
		/**
		 * Arguments are appended in call order: the incoming message first, then the message and
		 * the error of the error callback.
		 */
		List<Object> got = new ArrayList<Object>();

		public void onIncomingMessage(IChatSession ses, Message msg) {
			got.add(msg);
		}

		public void onSendMessageError(IChatSession ses, Message msg, ImErrorInfo error) {
			got.add(msg);
			got.add(error);
		}

		public void onContactJoined(IChatSession ses, Contact contact) {
			got.add(contact);
		}

		public void onContactLeft(IChatSession ses, Contact contact) {
			got.add(contact);
		}
	}

	@Test
	public void chatMessageAndErrorArriveWithTheirFields() throws Exception {
		Chat chat = new Chat();
		IChatListener proxy = IChatListener.Stub.asInterface(remote(chat));
		// The proxy is a different object from the stub, which shows the calls travel by parcel.
		assertTrue(proxy != chat);
		// The non-ASCII text checks that the body's encoding survives the parcel.
		Message msg = new Message("hello 你好");
		msg.setFrom(new RpmmsIMAddress("13800000001", (byte) 2));
		msg.setFromName("Bob");
		msg.setTo(new RpmmsEmailAddress("alice@163.com"));
		msg.setDateTime(1234567890000L);
		msg.setIsRead(true);
		msg.setTransport(Message.MSG_BY_SMS);
		proxy.onIncomingMessage(null, msg);
		// Done before the RpmmsErrorInfo is built, because its description is later compared with
		// the app's kick-out string.
		AndroidSystemService.getInstance().initialize(RuntimeEnvironment.getApplication());
		// The null message is passed on purpose, to check that null survives the parcel.
		proxy.onSendMessageError(null, null, new RpmmsErrorInfo(RpmmsErrorInfo.LOGIN_KICK_OUT));

		Message got = (Message) chat.got.get(0);
		assertEquals("hello 你好", got.getBody());
		assertTrue(got.getFrom() instanceof RpmmsIMAddress);
		assertEquals("13800000001", got.getFrom().getFullName());
		assertEquals(2, ((RpmmsIMAddress) got.getFrom()).getState());
		assertEquals("Bob", got.getFromName());
		assertTrue(got.getTo() instanceof RpmmsEmailAddress);
		assertEquals("alice@163.com", got.getTo().getFullName());
		assertEquals(1234567890000L, got.getDateTime().getTime());
		assertTrue(got.getIsRead());
		assertEquals(Message.MSG_BY_SMS, got.getTransport());

		assertNull(chat.got.get(1));
		ImErrorInfo error = (ImErrorInfo) chat.got.get(2);
		// The error arrives as plain ImErrorInfo, not the subclass that was sent, yet it keeps its
		// code and description.
		assertTrue(error.getClass() == ImErrorInfo.class);
		assertEquals(RpmmsErrorInfo.LOGIN_KICK_OUT, error.getCode());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERROR_LOGIN_KICKOUT),
				error.getDescription());
	}

	@Test
	public void contactArrivesWithItsAddressLists() throws Exception {
		final List<Contact> added = new ArrayList<Contact>();
		// Only doAddContact records anything. Its return value of 7 checks that the result also
		// comes back through the reply parcel.
		IRpmmsContactListManager.Stub manager = new IRpmmsContactListManager.Stub() {
			public int doAddContact(Contact contact) {
				added.add(contact);
				return 7;
			}
			public int doModifyContact(Contact contact) { return 0; }
			public int doDeleteContacts(long[] contactIds) { return 0; }
			public int doSyncBlackList() { return 0; }
			public int doSyncContact() { return 0; }
			public int doSyncContactAuto() { return 0; }
			public int doImportPhoneContact(String mimetype) { return 0; }
			public int doImportFileContact(String[] filePath) { return 0; }
			public int doDownloadContact() { return 0; }
			public int doUploadContact() { return 0; }
			public int doCommitStrange(String name, String number, int contactId) { return 0; }
			public void cancelTransaction(int transactionId) { }
			public void registerContactListListener(IRpmmsContactListListener listener) { }
			public void unregisterContactListListener(IRpmmsContactListListener listener) { }
		};
		IRpmmsContactListManager proxy = IRpmmsContactListManager.Stub.asInterface(remote(manager));

		Contact contact = new Contact();
		contact.setName("张三");
		contact.addMobileAddress("13800000001", (byte) 1);
		// Two mobiles with different states check that list order and each address's state both
		// survive.
		contact.addMobileAddress("13800000002", (byte) 0);
		contact.addEmailAddress("zs@163.com");
		contact.setId(42);
		contact.setServerId(9001);
		contact.setIsImContact((byte) 1);
		assertEquals(7, proxy.doAddContact(contact));
		// a contact built from one address has no email list at all
		proxy.doAddContact(new Contact(new RpmmsIMAddress("13900000000"), "Li"));

		Contact got = added.get(0);
		assertEquals("张三", got.getName());
		assertEquals(2, got.getMobileAddress().size());
		assertEquals("13800000002", got.getMobileAddress().get(1).getFullName());
		assertEquals(1, ((RpmmsIMAddress) got.getMobileAddress().get(0)).getState());
		assertTrue(got.getEmailAddress().get(0) instanceof RpmmsEmailAddress);
		assertEquals("zs@163.com", got.getEmailAddress().get(0).getFullName());
		assertEquals(42, got.getId());
		assertEquals(9001, got.getServerId());
		assertEquals(1, got.getIsImContact());

		got = added.get(1);
		assertEquals("Li", got.getName());
		// A contact without an email list arrives with null, not an empty list.
		assertNull(got.getEmailAddress());
		assertEquals("13900000000", got.getMobileAddress().get(0).getFullName());
	}
}
