/*
 * Holds the settings map and reports the protocol name plus a fixed default heartbeat interval of
 * 2 * 60 = 120, which RpmmsConnection passes to the channel keep-alive on entering state 2.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.im.engine.ConnectionConfig;

import java.util.Map;

public class RpmmsConnectionConfig extends ConnectionConfig {

	public RpmmsConnectionConfig(Map<String, String> setting) {
		mSettings = setting;
	}

	public static final String RPMMS_PROTOCOL_NAME = "RPMMS";

	
	private static final int DEFAULT_HEART_BEAT_INTERVAL = 2 * 60;
	Map<String, String> mSettings;

	@Override
	public String getProtocolName() {
		return RPMMS_PROTOCOL_NAME;
	}

	public int getDefaultHeartBeatInterval() {
		return DEFAULT_HEART_BEAT_INTERVAL;
	}
}
