package com.netease.rpmms.email.activity.setup;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import android.app.Activity;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms16.R;

import stubs.Host;

/**
 * What the mail setup tests share: a first login through the setup screens to the home screen,
 * taps on buttons, options and context menus as a user makes them, and the mail stored.
 */
public class Steps {
	/**
	 * Logs a bound account in for the first time and takes the setup screens with their defaults
	 * (no contacts copy) to the home screen, which it returns.
	 */
	public static Activity firstLogin(Host host, String phone, String mail, String password) throws Exception {
		Activity options = host.loginBoundAccount(phone, mail, password);
		click(options, R.id.next);
		Activity names = host.follow(options);
		Host.close(options);
		((EditText) names.findViewById(R.id.account_name)).setText(mail.substring(0, mail.indexOf('@')));
		click(names, R.id.done);
		Activity next = host.follow(names);
		Host.close(names);
		// the phone's contacts are offered once
		if (next instanceof PbFirstCopyFrom) {
			click(next, R.id.done);
			Activity relay = host.follow(next);
			Host.close(next);
			next = relay;
		}
		return host.follow(next);
	}

	/** Taps a button, which must be shown and enabled. */
	public static void click(Activity activity, int id) {
		View button = activity.findViewById(id);
		assertTrue("button shown and enabled", button.isShown() && button.isEnabled());
		button.performClick();
	}

	/** The mail home, from the home screen's mail tile. */
	public static Activity mailHome(Host host, Activity home) throws Exception {
		((GridView) home.findViewById(R.id.items)).performItemClick(null, 0, 0);
		return host.follow(home);
	}

	/**
	 * Long-presses a list row: the activity builds its context menu for the row's menu info, and
	 * the item (which must be shown) is chosen.
	 */
	public static boolean pickContextItem(Activity activity, ContextMenu.ContextMenuInfo info, int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, null, info);
		MenuItem shown = menu.findItem(id);
		assertTrue("context menu item shown", shown != null && shown.isVisible());
		return activity.onContextItemSelected(contextItem(id, info));
	}

	/** Opens the options menu and chooses the item, which must be shown and enabled. */
	public static boolean pickMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue("menu item shown", item != null && item.isVisible() && item.isEnabled());
		return activity.onOptionsItemSelected(item);
	}

	/** A context menu item with the menu info the list made for the pressed row. */
	public static MenuItem contextItem(final int id, final ContextMenu.ContextMenuInfo info) {
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getItemId")) {
							return id;
						}
						if (m.getName().equals("getMenuInfo")) {
							return info;
						}
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	/** The subjects of the mail stored for an account. */
	public static List<String> subjects(long accountId) {
		List<String> out = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailContent.Message.CONTENT_URI,
				new String[] { "subject" }, "accountKey=?", new String[] { String.valueOf(accountId) }, null);
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}
}
