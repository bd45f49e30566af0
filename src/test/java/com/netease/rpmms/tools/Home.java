package com.netease.rpmms.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.update.UpdateConfirm;
import com.netease.rpmms16.R;

import stubs.Host;

/**
 * What the tool, update and skin tests share: a bound account's first login from the launcher
 * through the mail setup screens (their defaults) to the home screen, a tap on a home tile or a
 * list row by the text the user sees.
 */
public class Home {
	/** Logs the account in from the launcher and returns the home screen. */
	public static Activity firstLogin(Host host, String phone, String mail, String password) throws Exception {
		Activity options = host.loginBoundAccount(phone, mail, password);
		options.findViewById(R.id.next).performClick();
		Activity names = host.follow(options);
		names.findViewById(R.id.done).performClick();
		Activity copy = host.follow(names);
		copy.findViewById(R.id.done).performClick();
		return host.follow(host.follow(copy));
	}

	/** Taps the home tile with the given name and returns the screen it opens. */
	public static Activity tile(Host host, Activity home, int name) throws Exception {
		GridView grid = (GridView) home.findViewById(R.id.items);
		int position = find(grid.getAdapter(), grid, R.id.title, home.getString(name));
		grid.performItemClick(null, position, position);
		return host.follow(home);
	}

	/** Taps the row of the list that shows the text and returns the screen it opens. */
	public static Activity row(Host host, Activity screen, ListView list, int text, String shown) throws Exception {
		int position = find(list.getAdapter(), list, text, shown);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return host.follow(screen);
	}

	/** The texts of a list's rows, as the given text view of each row shows them. */
	public static java.util.List<String> rows(ListView list, int text) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			TextView t = (TextView) v.findViewById(text);
			out.add(t == null ? null : t.getText().toString());
		}
		return out;
	}

	/** The home screen's "check for a new version": the notification it posts, tapped. */
	public static Activity checkForUpdate(Host host, Activity home) throws Exception {
		final NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(home).clickMenuItem(R.id.menu_manual_update);
		final int id = AccountConfigEx.getSoftUpgradeNotificationId(home);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(id) != null;
			}
		}, 10000));
		Notification n = shadowOf(nm).getNotification(id);
		// a tap on the notification opens its screen and, as it auto-cancels, takes it away
		nm.cancel(id);
		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		return Host.start(UpdateConfirm.class, tapped);
	}

	private static int find(ListAdapter adapter, android.view.ViewGroup parent, int text, String shown) {
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView t = (TextView) adapter.getView(i, null, parent).findViewById(text);
			if (t != null && shown.equals(t.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + shown);
	}
}
