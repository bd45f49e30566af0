/*
 * Callback for contact-list errors and coded messages; code 0 marks a completed sync.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ImErrorInfo;
import com.netease.rpmms.im.engine.ImMessageInfo;

public interface RpmmsContactListListener {
	
	public final int MSG_SYNC_COMPLETE=0;
	public void onError(ImErrorInfo error);
	public void onMessage(int code, ImMessageInfo msginfo);
}
