package com.netease.rpmms.util.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.rpmms.im.service.RpmmsLog;

/**
 * Facts about the phone's data connection.
 */
public class PhoneUtil {
	private static final String TAG = "PhoneUtil";

	/** The carrier's WAP access point; its traffic goes through the proxy 10.0.0.172:80. */
	private static final String CARRIER_WAP_APN = "cmwap";

	/**
	 * The APN name of the active mobile data connection in lower case, or null when the active
	 * network is not a mobile one or no network is active.
	 */
	private static String getActiveApn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return null;
		}
		String apn = info.getExtraInfo();
		return apn == null ? null : apn.toLowerCase();
	}

	/**
	 * True when the active data connection is the carrier's WAP access point, so that traffic
	 * must go through the WAP proxy.
	 */
	public static boolean isWAPTypeActivie(Context context) {
		String apn = getActiveApn(context);
		boolean wap = apn != null && apn.startsWith(CARRIER_WAP_APN);
		RpmmsLog.v(TAG, "isWAPTypeActivie apn=" + apn + " wap=" + wap, 4369);
		return wap;
	}

	/**
	 * True when the active data connection is a WAP access point other than the carrier's one,
	 * which the application cannot reach its servers through; the user has to switch to a net
	 * access point.
	 */
	public static boolean isWAPTypeActivie_2(Context context) {
		String apn = getActiveApn(context);
		boolean wap = apn != null && apn.indexOf("wap") >= 0
				&& !apn.startsWith(CARRIER_WAP_APN);
		RpmmsLog.v(TAG, "isWAPTypeActivie_2 apn=" + apn + " wap=" + wap, 4369);
		return wap;
	}
}
