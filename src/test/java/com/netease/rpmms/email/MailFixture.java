package com.netease.rpmms.email;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.netease.rpmms.email.activity.MainInterface;
import com.netease.rpmms16.R;

import stubs.Host;

/**
 * How a user gets to the mail jobs: logged in from the launcher (a first login goes through the
 * mail account's setup screens), then from the home grid through the mail screens, tapping what
 * the screens show.
 */
class MailFixture {
	static final String PASS = "secret1";

	static Activity signIn(Host host, String phone, String mail) throws Exception {
		return signIn(host, phone, mail, null);
	}

	/** Logs in; on the setup screens the user gives a name and, if given, the mail check frequency. */
	static Activity signIn(Host host, String phone, String mail, String checkEvery) throws Exception {
		Activity a = host.loginBoundAccount(phone, mail, PASS);
		while (a != null && !(a instanceof MainInterface && !a.isFinishing())) {
			Spinner frequency = (Spinner) a.findViewById(R.id.account_check_frequency);
			if (frequency != null && checkEvery != null) {
				frequency.setSelection(indexOf(frequency.getAdapter(), checkEvery));
			}
			TextView name = (TextView) a.findViewById(R.id.account_name);
			if (name != null) {
				name.setText("Alice");
			}
			View next = a.findViewById(R.id.next);
			if (next == null) {
				next = a.findViewById(R.id.done);
			}
			// the home screen started with an action starts itself again without one
			if (next != null) {
				next.performClick();
				host.pump();
			}
			a = host.follow(a);
		}
		return a;
	}

	private static int indexOf(Adapter adapter, String label) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (label.equals(String.valueOf(adapter.getItem(i)))) {
				return i;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	/** Home grid, mail tile, the account, its inbox: the conversation list. */
	static Activity openInbox(Host host, Activity main, String mail) throws Exception {
		Activity folders = tapTile(host, main, "Mail");
		Activity mailboxes = tapRow(host, (ListActivity) folders, mail);
		return tapRow(host, (ListActivity) mailboxes, "Inbox");
	}

	static Activity tapTile(Host host, Activity main, String title) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.items);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (textsOf(grid.getChildAt(i)).contains(title)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				return host.follow(main);
			}
		}
		throw new AssertionError("no tile " + title + " in " + Host.texts(main));
	}

	static Activity tapRow(Host host, ListActivity screen, String text) throws Exception {
		return tapRow(host, screen, screen.getListView(), text);
	}

	/** Taps the list row that shows the text (once it does) and follows what the tap opened. */
	static Activity tapRow(Host host, Activity screen, ListView list, String text) throws Exception {
		View row = waitForRow(host, list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.pump();
		return host.follow(screen);
	}

	static View waitForRow(Host host, final ListView list, final String text) throws Exception {
		host.waitFor(() -> row(list, text) != null, 10000);
		View row = row(list, text);
		if (row == null) {
			throw new AssertionError("no row " + text + " in " + rows(list));
		}
		return row;
	}

	/** The shown row with that text, or null. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textsOf(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts of the shown rows, row by row. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(textsOf(list.getChildAt(i)));
		}
		return out;
	}

	/** The texts of the shown row with that text (empty when none shows it). */
	static List<String> rowTexts(ListView list, String text) {
		View row = row(list, text);
		return row == null ? new ArrayList<String>() : textsOf(row);
	}

	/** A finger tap on a part of a row (a check box or star the row itself handles). */
	static void tapOn(View row, View part) {
		int[] r = new int[2];
		int[] p = new int[2];
		row.getLocationInWindow(r);
		part.getLocationInWindow(p);
		float x = p[0] - r[0] + part.getWidth() / 2f;
		float y = p[1] - r[1] + part.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	static void contextMenu(Host host, View row, String title) {
		row.performLongClick();
		host.pump();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Says yes to the confirmation the screen shows. */
	static void confirm(Host host) {
		host.pump();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** The page the web view shows. */
	static String page(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** Taps the page's link that starts so, as the web view hands a tapped link to its client. */
	static void tapLink(WebView view, String start) {
		String page = page(view);
		int at = page.indexOf("href=\"" + start);
		if (at < 0) {
			throw new AssertionError("no link " + start);
		}
		at += "href=\"".length();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.substring(at, page.indexOf('"', at)));
	}

	static void setPreference(String key, Object value) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, String.valueOf(value));
		}
		e.commit();
	}

	static List<String> textsOf(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
