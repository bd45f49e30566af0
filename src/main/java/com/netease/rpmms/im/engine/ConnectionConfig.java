package com.netease.rpmms.im.engine;

/**
 * Generic connection configuration
 * 
 */
public abstract class ConnectionConfig {

	/**
	 * Gets the name of the protocol
	 * 
	 * @return Name of the protocol
	 */
	public abstract String getProtocolName(); 
}
