package com.netease.rpmms.im.engine;

import com.netease.rpmms.im.service.old.AndroidSystemService;

public abstract class SystemService {

	/**
	 * Returns the default SystemService implementation.
	 * 
	 * @return The default Service.
	 */
	public static SystemService getDefault() {
		// Always returns the AndroidSystemService singleton. Callers cannot supply another
		// implementation through this method.
		return AndroidSystemService.getInstance();
	}

	/**
	 * Gets the heartbeat service instance.
	 * 
	 * @return HeartbeatService
	 */
	public abstract HeartbeatService getHeartbeatService();

	/**
	 * Gets the SMS service instance.
	 * 
	 * @return SmsService
	 */
	public abstract SmsService getSmsService();

}
