/*
 * Callback for showing, updating and hiding a progress display, given an action, a message,
 * finished-of-total counts and a status flag.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;

public interface ProgressListener {

	public abstract void updateProgress(Context ctx, String action,
			String message, long total, long finished, boolean status);

	public abstract void showProgress(Context ctx, String action,
			String message, long total, long finished, boolean status);

	public abstract void hideProgress(Context ctx);

}
