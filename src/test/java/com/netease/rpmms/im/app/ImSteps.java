package com.netease.rpmms.im.app;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms16.R;

import stubs.Host;
import stubs.ImServer;
import stubs.Servers;

/** What a user does on the IM screens, shared by the IM job tests. */
public class ImSteps {
	private ImSteps() {
	}

	/**
	 * Logs the bound account in from the launcher and goes through the first-login setup (next,
	 * done, no copy of the phone's contacts) to the home screen.
	 */
	public static Activity signIn(Host host, String phone, String mail, String password) throws Exception {
		Activity options = host.loginBoundAccount(phone, mail, password);
		options.findViewById(R.id.next).performClick();
		Activity names = host.follow(options);
		names.findViewById(R.id.done).performClick();
		final Activity copy = host.follow(names);
		((CheckBox) copy.findViewById(R.id.check)).setChecked(false);
		copy.findViewById(R.id.done).performClick();
		return host.follow(host.follow(copy));
	}

	/**
	 * The contact, a user of the service, is the only one in the account's phone book on the
	 * server (added as on the web); the server's push brings it into the app's phone book.
	 */
	public static void contactOnTheServer(Host host, Servers servers, String user, String name, String phone)
			throws Exception {
		for (ImServer.Contact c : servers.im.phoneBook(user)) {
			servers.im.deleteContact(user, c.id);
		}
		servers.im.addContact(user, name, new String[] { phone }, new String[0]);
		if (!host.waitFor(() -> {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(rpmms.Mobile.CONTENT_URI,
					null, "state=1", null, null);
			int n = c.getCount();
			c.close();
			return n == 1;
		}, 10000)) {
			throw new AssertionError("the phone book did not get " + name);
		}
	}

	/** Taps the home screen tile with this label and returns the screen it opens. */
	public static Activity tile(Host host, Activity home, int label) throws Exception {
		GridView grid = (GridView) home.findViewById(R.id.items);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (textsOf(grid.getChildAt(i)).contains(home.getString(label))) {
				grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
				host.pump();
				return host.follow(home);
			}
		}
		throw new AssertionError("no tile " + home.getString(label));
	}

	private static List<String> textsOf(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** Taps a row of the list and returns the screen it opens. */
	public static Activity tap(Host host, Activity from, int listId, int position) throws Exception {
		shadowOf((ListView) from.findViewById(listId)).performItemClick(position);
		host.pump();
		return host.follow(from);
	}

	/** Opens the options menu and picks the shown item with this title. */
	public static void menu(Activity a, int title) {
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		String want = a.getString(title);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && want.equals(String.valueOf(item.getTitle()))) {
				a.onOptionsItemSelected(item);
				return;
			}
			if (item.isVisible() && item.hasSubMenu()) {
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					MenuItem sub = item.getSubMenu().getItem(j);
					if (sub.isVisible() && want.equals(String.valueOf(sub.getTitle()))) {
						a.onOptionsItemSelected(sub);
						return;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + want);
	}

	/** Long-presses a list row and picks the shown context-menu item with this title. */
	public static void contextMenu(Activity a, int listId, int position, int title) {
		ListView list = (ListView) a.findViewById(listId);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position,
				list.getItemIdAtPosition(position));
		final RoboMenu menu = new RoboMenu(a);
		ContextMenu cm = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == ContextMenu.class) {
						return method.getReturnType() == void.class ? null : proxy;
					}
					return method.invoke(menu, args);
				});
		// the list's context-menu listener (the activity, or one the screen set) builds the menu
		Object listeners = ReflectionHelpers.callInstanceMethod(list, "getListenerInfo");
		View.OnCreateContextMenuListener l = ReflectionHelpers.getField(listeners, "mOnCreateContextMenuListener");
		l.onCreateContextMenu(cm, list, info);
		String want = a.getString(title);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && want.equals(String.valueOf(item.getTitle()))) {
				a.onContextItemSelected(new RoboMenuItem(item.getItemId()) {
					@Override
					public ContextMenu.ContextMenuInfo getMenuInfo() {
						return info;
					}
				});
				return;
			}
		}
		throw new AssertionError("no context menu item " + want);
	}

	/** Presses OK on the dialog shown last. */
	public static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
