package com.netease.rpmms.im.engine;

/**
 * Heartbeat service interface
 * 
 */
public interface HeartbeatService {
	/**
	 * Start heartbeat
	 * 
	 * @param callback
	 *            Heartbeat callback to send packet
	 * @param defaultSendTime
	 *            Default send time
	 */
	public void startHeartbeat(Callback callback, long defaultSendTime) ;
	
	/**
	 * Takes the same callback and default send time as startHeartbeat.
	 */
	public void reStartHeartbeat(Callback callback, long defaultSendTime) ;

	/**
	 * Is start Heartbeat
	 * 
	 * @param callback
	 *            Heartbeat callback to send packet
	 * 
	 * @return true if start Heartbeat not stop
	 */
	public boolean isStartHeartbeat(Callback callback);

	/**
	 * Stop heartbeat
	 */
	public void stopHeartbeat(Callback callback);

	/**
	 * Callback interface for heartbeat
	 */
	public interface Callback {
		public abstract long sendHeartbeat();
	}
}
