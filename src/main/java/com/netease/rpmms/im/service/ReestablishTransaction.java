/*
 * Reacts to network events by scheduling, cancelling or dropping reconnection. Each event code
 * gets its own transaction, whose onTransact may close the data channel or the connection and may
 * schedule an alarm task through the service. Only one login task is tracked at a time, in the
 * static loginTask shared by all instances; its sendHeartbeat tries an async login when the
 * network is up and not over flow, then clears loginTask. The delay comes from getInterval, which
 * counts reconnect attempts in static fields over a ten-minute window and picks a shorter or
 * longer random delay depending on how often they happen.
 */
package com.netease.rpmms.im.service;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.im.engine.HeartbeatService;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.im.service.old.RemoteImService;

import java.util.Random;

public class ReestablishTransaction extends AsyncTransaction implements
		HeartbeatService.Callback {

	public static final int NETWORK_DISCONNECTION = 0;
	public static final int NETWORK_CHANGE = 1;
	public static final int NETWORK_CONNECTION = 2;
	public static final int NETWORK_RELOGIN = 3;
	public static final int NETWORK_TIMEOUT = 4;
	public static final int NETWORK_LOGOUT = 5;
	public static final int NETWORK_FLOWOUT = 6;

	/**
	 * The four interval bounds are in seconds; getInterval turns its choice into milliseconds.
	 */
	public static final long MIN_INTERVAL = 10;
	public static final long MAX_INTERVAL = 30;
	public static final long MIN_INTERVAL_OFTEN = 90;
	public static final long MAX_INTERVAL_OFTEN = 120;
	/**
	 * Ten minutes in milliseconds, the length of the window for counting reconnects.
	 */
	public static final long INTERVAL = 600000;
	/**
	 * Start of the current counting window; at 0 the first call always opens a new window.
	 */
	static long mResstblishTimeMillis = 0;
	static int mReestblishTimes = 0;
	RpmmsConnection mConn;
	int mInfo;

	/**
	 * Static, so one pending login task is shared across all instances and connections.
	 */
	static HeartbeatService.Callback loginTask;

	public ReestablishTransaction(RpmmsTransactionManager manager,
			RpmmsConnection conn, int info) {
		super(manager);
		mConn = conn;
		mInfo = info;
	}

	/**
	 * If a task is already pending it is rescheduled with a new delay instead of a second one
	 * being added; each call also bumps the reconnect count through getInterval.
	 */
	private void addLoginTaskToQueue() {
		synchronized (mConn) {

			RpmmsLog.log("============addLoginTaskToQueue");
			long interval = getInterval();
			RemoteImService rpmmsService = (RemoteImService) AndroidSystemService.getInstance().getContext();
			if (loginTask == null) {
				loginTask = this;
			}
			rpmmsService.scheduleAlarmTask(loginTask, interval);
		}
	}

	/**
	 * Unlike cancelTask, this static path takes no lock on a connection.
	 */
	public static void cancelResstablish() {
		if (loginTask != null) {
			RpmmsLog.log("============cancelResstablish");
			RemoteImService rpmmsService = (RemoteImService) AndroidSystemService.getInstance().getContext();
			rpmmsService.cancelAlarmTask(loginTask);
			loginTask = null;
		}
	}

	private void cancelTask() {
		synchronized (mConn) {
			if (loginTask != null) {
				RpmmsLog.log("============cancel loginTask");
				RemoteImService rpmmsService = (RemoteImService) AndroidSystemService.getInstance().getContext();
				rpmmsService.cancelAlarmTask(loginTask);
				loginTask = null;
			}
		}
	}

	/**
	 * More than ten minutes after the window start, it resets the window and count and picks 10 to
	 * 30 s. Within the first minute timeInter is 0, which also avoids dividing by zero, and the
	 * longer 90 to 120 s range is used. Otherwise score is attempts times 100 over minutes: one
	 * attempt 3 minutes in gives 33, over 25, so 90 to 120 s; one attempt 5 minutes in gives 20,
	 * so 10 to 30 s.
	 */
	private long getInterval() {
		long result = 0;
		long time = System.currentTimeMillis();
		RpmmsLog.log("getInterval： "
				+ (time - mResstblishTimeMillis));
		if (time - mResstblishTimeMillis > INTERVAL) {
			mResstblishTimeMillis = time;
			mReestblishTimes = 0;
			result = getRandom(MIN_INTERVAL, MAX_INTERVAL);
			RpmmsLog.log("=================Reestablish on (s):"
					+ result);
			return result * 1000;
		} else {

			int timeInter = (int) ((time - mResstblishTimeMillis) / 60000);
			mReestblishTimes++;

			if (timeInter == 0) {
				result = getRandom(MIN_INTERVAL_OFTEN, MAX_INTERVAL_OFTEN);
				RpmmsLog.log("mReestblishTimes time == 0:");
			} else {

				int score = mReestblishTimes * 100 / timeInter;

				RpmmsLog.log("mReestblishTimes:" + mReestblishTimes);
				RpmmsLog.log("mReestblishTimes time:" + timeInter);
				RpmmsLog.log("frequency:" + score);
				if (score > 25) {
					result = getRandom(MIN_INTERVAL_OFTEN, MAX_INTERVAL_OFTEN);
				} else {
					result = getRandom(MIN_INTERVAL, MAX_INTERVAL);
				}
			}

			RpmmsLog.log("=================Reestablish on (s):"
					+ result);
			return result * 1000;
		}

	}

	private long getRandom(long start, long end) {
		return (Math.abs(new Random().nextLong()) % (end - start) + start);
	}

	@Override
	public void onResponseError(RpmmsErrorInfo error) {

	}

	@Override
	public void onResponseOk(Packet packet) {

	}

	/**
	 * Disconnection and logout cancel any pending login; change and timeout schedule one and then
	 * close the data channel; connection and relogin only schedule; flowout closes the data
	 * channel with codes and schedules nothing. Any other code does nothing.
	 */
	@Override
	public void onTransact() {
		switch (mInfo) {
		case NETWORK_DISCONNECTION:
			cancelTask();
			mConn.closeDataChannel();
			break;
		case NETWORK_CHANGE:
			addLoginTaskToQueue();
			mConn.closeDataChannel();
			break;
		case NETWORK_CONNECTION:
		case NETWORK_RELOGIN:
			addLoginTaskToQueue();
			break;
		case NETWORK_TIMEOUT:
			addLoginTaskToQueue();
			mConn.closeDataChannel();
			break;
		case NETWORK_LOGOUT:
			cancelTask();
			mConn.closeConnection();
			break;
		case NETWORK_FLOWOUT: {
			mConn.closeDataChannel(-2200, -2);
		}
			break;
		}
	}

	@Override
	public long sendHeartbeat() {
		long interval = 0;
		synchronized (mConn) {
			RemoteImService rpmmsService = (RemoteImService) AndroidSystemService
					.getInstance().getContext();
			if (rpmmsService.isNetworkAvailable() && !RpmmsApp.IsOverFlow()) {

				if (rpmmsService.isPhoneInCallStateIdle() == false) {
					RpmmsLog.log("============in Call =======");
					interval = getInterval();
					return interval;
				}
				RpmmsLog.log("============run reestablish");
				if (null != mConn.getSession()) {
					mConn.loginAsync(mConn.getSession().getLoginInfo(), 1);
				}

			} else {
				RpmmsLog.log("============run reestablish:network not available");
			}
			// Clearing lets the next addLoginTaskToQueue register a new instance as the shared
			// task.
			loginTask = null;
			return 0;
		}
	}

}
