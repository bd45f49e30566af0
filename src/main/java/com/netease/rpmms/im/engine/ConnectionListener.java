package com.netease.rpmms.im.engine;

/**
 * Interface to receive connection events
 * 
 */
public interface ConnectionListener {
	/**
	 * Callback when the connection state has changed
	 */
	public void onStateChanged(int oldState, ImErrorInfo error);
	
	/**
	 * Callback when error occurred
	 */
	public void onHandle(int Code,ImErrorInfo error);
	
	/**
	 * Callback when updating the presence failed
	 * @param error
	 */
	public void onUpdatePresenceError(ImErrorInfo error);

	/**
	 * Callback when the user presence has been updated
	 */
	public void onUserPresenceUpdated();

}
