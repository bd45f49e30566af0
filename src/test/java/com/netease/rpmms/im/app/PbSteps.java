package com.netease.rpmms.im.app;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms16.R;

import stubs.Host;

/** What a user does on the phone book screens, shared by the phone book job tests. */
class PbSteps {
	final Host host;
	/** The contacts screen (tabs) and the phone book tab's activity. */
	Activity mgr;
	Activity list;

	PbSteps(Host host) {
		this.host = host;
	}

	/**
	 * Logs the bound account in from the launcher and goes through the first-login setup to the
	 * home screen, copying the phone's contacts into the phone book when asked there or not.
	 */
	Activity signIn(String phone, String mail, String password, boolean copy) throws Exception {
		Activity options = host.loginBoundAccount(phone, mail, password);
		options.findViewById(R.id.next).performClick();
		Activity names = host.follow(options);
		names.findViewById(R.id.done).performClick();
		Activity first = host.follow(names);
		((CheckBox) first.findViewById(R.id.check)).setChecked(copy);
		first.findViewById(R.id.done).performClick();
		if (copy) {
			finished(first, 10000);
		}
		return host.follow(host.follow(first));
	}

	/** From the home screen, the contacts tile: the phone book tab. */
	Activity open(Activity home) throws Exception {
		mgr = ImSteps.tile(host, home, R.string.view_maininterface_contact);
		list = ((ActivityGroup) mgr).getLocalActivityManager().getActivity(
				((RPMMSTabHost) mgr.findViewById(R.id.tabhost)).getCurrentTabTag());
		return list;
	}

	/** Picks the phone book's menu item and returns the screen it opens (null if none). */
	Activity menu(int title) throws Exception {
		ImSteps.menu(mgr, title);
		host.pump();
		Activity next = host.follow(list);
		if (next != null) {
			Host.cover(mgr);
		}
		return next;
	}

	/** The screen over the phone book closed: back on the phone book, shown again. */
	void back(Activity closed) {
		Host.close(closed);
		Host.uncover(mgr);
		host.pump();
	}

	/** Types in the phone book's search field. */
	void search(String text) {
		((EditText) list.findViewById(R.id.pbSearchEdit)).setText(text);
		host.pump();
	}

	/** The list position of the row showing this name. */
	int row(String name) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(name)) {
				return lv.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Ticks the check box of the row showing this name. */
	void check(String name) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		lv.getChildAt(row(name) - lv.getFirstVisiblePosition()).findViewById(R.id.pb_chb).performClick();
	}

	/** A contact in the phone's own contacts (the stand-in provider must be registered). */
	@SuppressWarnings("deprecation")
	static void phoneContact(String name, String number, String mail) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(Contacts.People.NAME, name);
		Uri person = cr.insert(Contacts.People.CONTENT_URI, v);
		v.clear();
		v.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		v.put(Contacts.Phones.NUMBER, number);
		cr.insert(Uri.withAppendedPath(person, Contacts.People.Phones.CONTENT_DIRECTORY), v);
		v.clear();
		v.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
		v.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
		v.put(Contacts.ContactMethods.DATA, mail);
		cr.insert(Uri.withAppendedPath(person, Contacts.People.ContactMethods.CONTENT_DIRECTORY), v);
	}

	/** The phone's contacts as "name numbers mails", one entry a person. */
	@SuppressWarnings("deprecation")
	static List<String> phoneContacts() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		List<String> out = new ArrayList<String>();
		Cursor people = cr.query(Contacts.People.CONTENT_URI, null, null, null, Contacts.People._ID);
		while (people.moveToNext()) {
			String id = people.getString(people.getColumnIndex(Contacts.People._ID));
			StringBuilder b = new StringBuilder(people.getString(people.getColumnIndex(Contacts.People.NAME)));
			Cursor c = cr.query(Contacts.Phones.CONTENT_URI, null, "person = ?", new String[] { id }, null);
			while (c.moveToNext()) {
				b.append(' ').append(c.getString(c.getColumnIndex(Contacts.Phones.NUMBER)));
			}
			c.close();
			c = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, "person = ?", new String[] { id }, null);
			while (c.moveToNext()) {
				b.append(' ').append(c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA)));
			}
			c.close();
			out.add(b.toString());
		}
		people.close();
		return out;
	}

	/** The texts a view shows (visible, not empty), in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** In the picker, opens the tab with this label and ticks the contact with this name (all its entries). */
	void tick(Activity picker, int tab, String name) {
		RPMMSTabHost tabs = (RPMMSTabHost) picker.findViewById(R.id.tabhost);
		String tag = picker.getString(tab);
		tabs.setCurrentTabByTag(tag, true);
		host.pump();
		ExpandableListView list = (ExpandableListView) tabs.getTabContentByTag(tag).findViewById(R.id.ExpandList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.TextContact)).getText().toString())) {
				row.findViewById(R.id.ImageChk).performClick();
				return;
			}
		}
		throw new AssertionError("no " + name + " in " + texts(list));
	}

	/** Done (or Cancel) in the picker's current tab; back on the screen that opened it. */
	void closePicker(Activity picker, int button, Activity back) {
		RPMMSTabHost tabs = (RPMMSTabHost) picker.findViewById(R.id.tabhost);
		tabs.getTabContentByTag(tabs.getCurrentTabTag()).findViewById(button).performClick();
		assertTrue(picker.isFinishing());
		Host.close(picker);
		Host.returnResult(picker, back);
		Host.uncover(back);
	}

	/** Waits until the app shows this toast. */
	boolean toast(final String text, long millis) throws Exception {
		return host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, millis);
	}

	/** Waits until the activity finishes. */
	boolean finished(final Activity a, long millis) throws Exception {
		return host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}, millis);
	}
}
