/*
 * Posts a notification when the device reports low storage and removes it when storage returns to
 * normal; tapping the notification opens SpaceSortActivity.
 */
package com.netease.rpmms.tools.archive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.tools.SpaceSortActivity;
import com.netease.rpmms16.R;

public class MemoryStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
			NotificationManager notifManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.stat_notify_email_generic, "Notify",
					System.currentTimeMillis());

			Intent notifyIntent = new Intent(context, SpaceSortActivity.class);

			// CLEAR_TOP brings an existing SpaceSortActivity forward by clearing activities above
			// it, and EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// FLAG_UPDATE_CURRENT updates a matching existing PendingIntent instead of creating
			// another.
			PendingIntent pen = PendingIntent.getActivity(context, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, context
					.getString(R.string.space_sorting_low_memory_nofication_title),
					context.getString(R.string.space_sorting_low_memory_nofication_content),
					pen);
			notification.tickerText = context.getString(R.string.space_sorting_low_memory_nofication_title);
			notification.defaults = Notification.DEFAULT_SOUND;
			// Uses the id from AccountConfigEx, so a repeated low-storage broadcast replaces the
			// earlier notification instead of adding another.
			notifManager.notify(AccountConfigEx.getLowMemoryNotificationId(context),
					notification);
		} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
			AndroidUtil.cancelLowMemoryNotification(context);
		}
	}

}
