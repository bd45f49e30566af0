/*
 * Skin lookup and change-notice contract implemented by the framework activity bases.
 */
package com.netease.rpmms.framework;

import android.graphics.drawable.Drawable;

public interface SkinInterface {
	Drawable getSkinDrawable(int id);  // R.drawable.XXX
	void onSkinChanged();
}
