/*
 * ExpandableListActivity base class that registers itself with FrameworkActivityManager on create
 * and unregisters on destroy, forwarding the other lifecycle callbacks to empty manager hooks.
 * Every override calls the superclass before notifying the manager. Skinned drawables come from
 * SkinManager using this activity as context.
 */
package com.netease.rpmms.framework;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.netease.rpmms.skin.SkinManager;

public class ExpandableListActivityEx extends ExpandableListActivity implements
		FrameworkInterface, SkinInterface {

	@Override
	public Drawable getSkinDrawable(int id) {
		return SkinManager.getDrawable(this, id);
	}

	@Override
	public void onActivityCreate(Activity activity) {
		FrameworkActivityManager.onActivityCreate(activity);
	}

	@Override
	public void onActivityDestroy(Activity activity) {
		FrameworkActivityManager.onActivityDestroy(activity);
	}

	@Override
	public void onActivityPause(Activity activity) {
		FrameworkActivityManager.onActivityPause(activity);
	}

	@Override
	public void onActivityResume(Activity activity) {
		FrameworkActivityManager.onActivityResume(activity);
	}

	@Override
	public void onActivityStart(Activity activity) {
		FrameworkActivityManager.onActivityStart(activity);
	}

	@Override
	public void onActivityStop(Activity activity) {
		FrameworkActivityManager.onActivityStop(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.onActivityCreate(this);
	}

	/**
	 * If popAndFinishAllActivity already popped this activity before finishing it, the manager's
	 * remove finds nothing and the stack stays as it is.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.onActivityDestroy(this);
	}

	/**
	 * Left empty; the manager's skin refresh calls it for each stacked activity, so subclasses
	 * override it to react.
	 */
	@Override
	public void onSkinChanged() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.onActivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.onActivityResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.onActivityStop(this);
	}
}
