package com.netease.rpmms.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.netease.rpmms.app.RpmmsApp;
import org.apache.commons.io.input.CloseShieldInputStream;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.transport.MailBufferedInputStream;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.service.MailService;
import com.netease.rpmms.email.xml.ParserException;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.email.xml.XmlPrimitiveParser;
import com.netease.rpmms.im.receiver.RpmmsSmsService;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AccountInfo;
import com.netease.rpmms.loginex.AccountConfigEx;
import com.netease.rpmms.skin.SetSkinActivity;
import com.netease.rpmms.update.UpdateConfirm;
import com.netease.rpmms.util.phone.PhoneUtil;
import com.netease.rpmms.utils.pinyin.Regex;
import com.netease.rpmms16.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.xml.sax.SAXException;

/**
 * All members are static except isNetworkRoaming and the inner LogsConfig, so every caller of the
 * registration methods reads and writes the same fields declared below.
 */
public class Helpers {
	private static final String TAG = "RPMMSHelper";
	public static final boolean ON_EMULATOR = false;
	/**
	 * Used as the phone number in the emulator SMS request built by httpRegRequest, and returned
	 * by getPhoneLine1Number when the IMEI is empty or made only of zeros.
	 */
	private static final String MOBILEPHONE_ON_EMULATOR = "13800000000";// 模拟器时使用此号码

	/**
	 * Base for the emulator SMS GET, to which httpRegRequest appends a path and a query.
	 */
	private static final String REG_SERVER = "http://reg-host.example/app/";
	/**
	 * Endpoint that receives every registration POST, both from httpRegRequest and from
	 * httpRegRequestForDownStream.
	 */
	private static final String REG_SERVER_MCLIENT_URL = "http://reg-host.example/app/mclient/";
	/**
	 * Used by the two report methods when the caller passes an empty or null uri.
	 */
	public static final String REPORT_DEFAULT_URI = "HTTP://reg-host.example/stat";

	private static final boolean HTTP_DEBUG_LOG = false;

	// operation system name from phone.
	private static final String OS = "Android";
	// operation system version from phone.
	public static String osVersion = null;
	// operation system name from phone.
	public static String osName = null;

	// phone model from phone.
	public static String phoneModel = null;

	// phone IMEI from phone.
	public static String phoneIMEI = null;

	// software version on phone.
	public static String swVersion = null;

	/**
	 * Filled once by getClientInformation; it and the cached fields above stay null until their
	 * getter first reads the value, after which the getter returns the cached copy without asking
	 * the system again.
	 */
	public static String clientVersion = null;

	// phone OEM+series from phone.
	private static final String PHONE_MANUFACTURER = "*";
	/**
	 * The manufacturer, series and protocol version constants here go only into the User-Agent
	 * header that checkUpdate builds.
	 */
	private static final String PHONE_SERIES = "*";

	// GPRS RPMMS version.
	private static final String PHONE_VERSION = "0.6.0";

	// Rpmms register operation.
	public static final int REG_GETINFO = 0;
	/**
	 * Public registration kinds; regBindingService passes a caller's regType straight on to
	 * MailService without checking it against these values.
	 */
	public static final int REG_BIND = 1;
	public static final int REG_BINDREG = 2;
	public static final int REG_AUTOBINDREG = 3;

	// http reg operation type
	private static final int HTTP_REG_GETOKEN = 0;
	/**
	 * Request kinds switched on by httpRegRequest (0 to 5) and httpRegRequestForDownStream (6 to
	 * 10); each picks which primitive is built and, in the first method, which phase is entered
	 * before sending.
	 */
	private static final int HTTP_REG_SMSSEND_EMULATOR = 1;
	private static final int HTTP_REG_REGISTERINFO = 2;
	private static final int HTTP_REG_BINDEMAILACCOUNT = 3;
	private static final int HTTP_REG_BINDREGEMAILACCOUNT = 4;
	private static final int HTTP_REG_BINDAUTOREGEMAILACCOUNT = 5;
	private static final int HTTP_REG_DOWNSTEAM_RUEST_TOKEN = 6;
	private static final int HTTP_REG_DOWNSTEAM_BINDEMAILACCOUNT = 7;
	private static final int HTTP_REG_DOWNSTEAM_BINDREGEMAILACCOUNT = 8;
	private static final int HTTP_REG_DOWNSTEAM_BINDAUTOREGEMAILACCOUNT = 9;
	private static final int HTTP_REG_DOWNSTEAM_REGISTERINFO = 10;

	// common function.
	private static final int HTTP_GET = 1;
	/**
	 * Method selectors for httpReqWrap and the response helpers; POST is 0 and GET is 1, and any
	 * other value sends nothing.
	 */
	private static final int HTTP_POST = 0;

	// Rpmms register phase.
	private static final int PHASE_INITIAL = 0;
	/**
	 * Values of regPhase. getRegToken moves it to TOKEN_REQING and then TOKEN_GOT, sendRegSMS to
	 * SMS_SENT, httpRegRequest to SMS_SENDING, REGINFO_GETING or BIND_REQING just before sending,
	 * getRegInfo to REGINFO_GOT, and both reset methods back to INITIAL.
	 */
	private static final int PHASE_TOKEN_REQING = 1;
	private static final int PHASE_TOKEN_GOT = 2;
	private static final int PHASE_SMS_SENDING = 3;
	private static final int PHASE_SMS_SENT = 4;
	private static final int PHASE_REGINFO_GETING = 5;
	private static final int PHASE_REGINFO_GOT = 6;
	private static final int PHASE_BIND_REQING = 7;
	private static final int PHASE_BIND_REQED = 8;
	private static final int PHASE_BINDREG_REQING = 9;
	private static final int PHASE_BINDREG_BINDED = 10;
	private static final int PHASE_AUTOBINDREG_REQING = 11;
	private static final int PHASE_AUTOBINDREG_REQED = 12;

	public static final String PATH_PREFIX = "netease/rpmms";
	/**
	 * Shared by both getDate overloads; dateConvert then swaps the space between date and time for
	 * a T.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Reply and forward prefixes in lower case, each with an ASCII colon and again with a
	 * full-width colon; SessionSubject matches them against a lowercased copy of the subject, so a
	 * prefix in any letter case is stripped.
	 */
	public static final String[] SUBJECTPREFIX = { "re:", "回复:", "fw:", "fwd:",
			"转发:", "reply:", "forward:", "re：", "回复：", "fw：", "fwd：", "转发：",
			"reply：", "forward：" };

	/**
	 * The 62 ASCII letters and digits that generateId draws from, so every request id is plain
	 * alphanumeric text.
	 */
	private static byte[] MULTIPART_CHARS = EncodingUtils
			.getAsciiBytes("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
	/**
	 * Command values accepted by reportInstallOrUninstall; any other value makes it return false
	 * at once.
	 */
	public static final int INSTALL = 0;
	public static final int UNINSTALL = 1;
	// 获取服务器地址
	private static final String GET_SERVER_URL = "http://dispatch-host.example/getServerIP";

	// 获取外网服务器ip的port,如果获取的结果失败，就采用default值的配置
	
	//default 值
	private static String[] serverDefaultAddress = { "203.0.113.11",
		"203.0.113.12", "203.0.113.13", "reg-host.example", "203.0.113.14" };
	/**
	 * Fallback address and port for each server slot, indexed by the GETSERVER_TYPE_*_INDEX
	 * constants (0 IM, 1 mail, 2 push mail, 3 UPS, 4 SOHP). The address at index i pairs with the
	 * port at the same index; addresses pass through getFixedHost before use, ports do not.
	 */
	private static String[] serverDefaultPort = { "1492", "40004", "41000",
		"80", "9091" };

	/**
	 * Slots filled by doGetServerInfo in the same index order; a null slot makes the matching
	 * getter use the default. On any failure doGetServerInfo replaces both arrays with fresh
	 * five-element ones, so a partial parse never leaves mixed entries behind.
	 */
	private static String[] serverAddress = new String[5];
	private static String[] serverPort = new String[5];
		
	/**
	 * Status codes written to regStatusCode or to an AccountInfo. A server errorcode attribute is
	 * parsed into the same int, so server and client codes share one space; values from
	 * ERROR_CLIENT_BASE upward name this class's own failure points (token, parameters, HTTP
	 * execute, content read, XML parse, primitive checks).
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_URS_EXIST = 400;
	public static final int ERROR_URS_NOT_EXIST = 401;
	public static final int ERROR_URS_HAS_BE_BINDED = 402;
	public static final int ERROR_PASSWORD_FAILED = 403;
	public static final int ERROR_URS_NOT_BINDED_REPEATEDLY = 404;
	public static final int ERROR_BIND_FAILED = 405;
	public static final int ERROR_BIND_DOMAIN = 406;
	public static final int ERROR_BIND_TOO_FAST = 410;
	public static final int ERROR_BIND_TOO_TIMES = 411;
	public static final int ERROR_BIND_INVALID_SN = 412;
	public static final int ERROR_REG_GPRS_FAILED = 503;
	public static final int ERROR_SMS_NOT_RECEIVED = 501;
	public static final int ERROR_XML_PARSE_FAILED = 504;
	public static final int ERROR_MEMORY_MALLOC_FAILED = 506;
	public static final int ERROR_SERVER_BUSY = 500;
	public static final int ERROR_SERVER_FAILED = 502;
	public static final int ERROR_HTTP_REQUEST_FAILED = 505;
	public static final int ERROR_HTTP_RESPONSE_FAILED = 507;
	//流量告警连接数已经超出保留上限
	public static final int ERROR_NET_BOUND_RETAIN_NUMBER = 508;

	public static final int ERROR_CLIENT_BASE = 1000;
	public static final int ERROR_CLIENT_INVALIDTOKEN = 1000;
	public static final int ERROR_CLIENT_INVALIDPARAMETERS = 1001;
	public static final int ERROR_CLIENT_INVALIDSTATUS = 1002;
	public static final int ERROR_CLIENT_RESERVEDACCOUNT = 1003;
	public static final int ERROR_HTTP_CLIENT_NULLURL = 1004;
	public static final int ERROR_HTTP_CLIENT_EXECUTE_SOCKET_EXCEPTION = 1005;
	public static final int ERROR_HTTP_CLIENT_EXECUTE_UNKNOWHOSTEXCEPTION = 1006;
	public static final int ERROR_HTTP_CLIENT_EXECUTE_CLIENTPROTOCOLEXCEPTION = 1007;
	public static final int ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION = 1008;
	public static final int ERROR_HTTP_RESPONSE_GETCONTENT_ILLEGALSTATEECXEPTION = 1009;
	public static final int ERROR_HTTP_RESPONSE_GETCONTENT_IOEXCEPTION = 1010;
	public static final int ERROR_HTTP_RESPONSE_XMLPARSE_SAXEXCEPTION = 1011;
	public static final int ERROR_SERVER_RESPONSE_PRIMITIVE_NOTIQ = 1011;
	public static final int ERROR_HTTP_RESPONSE_XMLPARSE_ILLEGALSTATEECXEPTION = 1012;
	public static final int ERROR_HTTP_RESPONSE_XMLPARSE_IOEXCEPTION = 1013;
	public static final int ERROR_HTTP_RESPONSE_XMLPARSE_PARSEREXCEPTIOIN = 1014;
	public static final int ERROR_SERVER_RESPONSE_PRIMITIVE_TYPEORIDNULL = 1015;
	public static final int ERROR_SERVER_RESPONSE_PRIMITIVE_SIDMISMATCH = 1016;
	public static final int ERROR_SERVER_RESPONSE_ERRORCODE = 1017;
	public static final int ERROR_SERVER_RESPONSE_MPNULL = 1018;
	public static final int ERROR_SERVER_RESPONSE_PARSEERORCODE = 1019;
	public static final int ERROR_SERVER_RESPONSE_ERRORFIELDNULL = 1020;

	// getRegInfo 返回值
	public static final int GETREGINFO_SUCCESS = 0;
	/**
	 * Results of getRegInfo: SUCCESS once the phone number is known, FAIL_CANTRYMORE while the
	 * retry budget lasts, FAIL_REACHMAXCOUNT when the budget is spent or when a precondition fails
	 * that polling again cannot change.
	 */
	public static final int GETREGINFO_FAIL_CANTRYMORE = 1;
	public static final int GETREGINFO_FAIL_REACHMAXCOUNT = 2;
	public static final int GETREGINFO_ACCOUNT_PRESERVERD = 3;

	/**
	 * Private, so the statics are reached only through the class name.
	 */
	private Helpers() {

	}

	/**
	 * Logs the package name, version code and version name of the running package; a
	 * NameNotFoundException is swallowed, so a failed lookup logs nothing and throws nothing.
	 */
	public static void PackageInfo(Context context) {

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			String strTmp = pi.packageName;
			if (strTmp != null) {
				RpmmsLog.v("Netalbum", "package name=" + strTmp, 4369);
			}

			strTmp = String.valueOf(pi.versionCode);
			RpmmsLog.v("Netalbum", "package versioncode=" + strTmp, 4369);

			strTmp = pi.versionName;
			if (strTmp != null) {
				RpmmsLog.v("Netalbum", "package name=" + strTmp, 4369);
			}

		} catch (NameNotFoundException e) {

		}

	}

	// 去除回复、转发等主题前缀
	public static String SessionSubject(String orgSubject) {
		// A null, empty or all-blank subject yields the fixed no-subject placeholder instead of an
		// empty string.
		if (orgSubject == null || orgSubject.trim().equals("")) {
			return "(无主题)";
		}
		String TempSubject = orgSubject.trim();
		// Matching runs on this lowercased copy while TempSubject keeps the original letters; both
		// are cut by the same prefix length at each step so they stay aligned.
		String Str = TempSubject.toLowerCase();
		// Repeats whole passes until one finds no prefix, so stacked prefixes all go. Example:
		// "Re: Fwd: Hello" lowercases to "re: fwd: hello"; in the first pass "re:" strips it to
		// "Fwd: Hello", later in the same pass "fwd:" strips it to "Hello", and the second pass
		// finds nothing, so "Hello" is returned.
		while (true) {
			boolean found = false;
			for (String prefix : SUBJECTPREFIX) {
				if (Str.startsWith(prefix)) {
					found = true;
					// 回复、转发相关的前缀不区分大小写
					int index = Str.indexOf(prefix);
					int plen = prefix.length();
					// indexOf is always 0 here because startsWith matched, so both strings lose
					// exactly the prefix length and are then trimmed.
					Str = Str.substring(index + plen).trim();
					TempSubject = TempSubject.substring(index + plen).trim();
				}
			}
			if (!found)
				break;
		}
		// A subject that was nothing but prefixes, such as "Re:", ends empty and also gets the
		// placeholder.
		if (TempSubject == null || TempSubject.equals("")) {
			TempSubject = "(无主题)";
		}
		return TempSubject;
	}

	/**
	 * Lowercases the subject and deletes every occurrence of each prefix wherever it appears, with
	 * replaceAll reading each prefix as a regular expression. Unlike SessionSubject it returns the
	 * lowercase form, has no placeholder, and a null subject throws NullPointerException at trim.
	 */
	public static String SessionSubject2(String orgSubject) {
		orgSubject = orgSubject.trim();
		orgSubject = orgSubject.toLowerCase();
		for (String s : SUBJECTPREFIX) {
			orgSubject = orgSubject.replaceAll(s, "");
			orgSubject = orgSubject.trim();
		}
		return orgSubject;
	}

	/**
	 * Client for the registration, update and report requests; getHttpResponse builds it on demand
	 * and sets it back to null after a request that does not rethrow, so such calls start with a
	 * fresh client.
	 */
	private static HttpClient httpclient;
	/**
	 * Client for the down-stream requests; built once by buildHttpClientForDownSteam and kept
	 * until ShuDownHttpClient.
	 */
	private static HttpClient httpclientForDownSteam;

	/**
	 * Shuts down the connection manager of each client and drops the reference, so the next
	 * request builds a new client; a client whose manager is null is left in place.
	 */
	public static void ShuDownHttpClient() {
		if (null != httpclient) {
			if (null != httpclient.getConnectionManager()) {
				httpclient.getConnectionManager().shutdown();
				httpclient = null;
			}
		}

		if (null != httpclientForDownSteam) {
			if (null != httpclientForDownSteam.getConnectionManager()) {
				httpclientForDownSteam.getConnectionManager().shutdown();
				httpclientForDownSteam = null;
			}
		}
	}

	/**
	 * Writes each Build field to the log, logging the word null where a field is missing, plus the
	 * kernel version formatted from /proc/version.
	 */
	public static void SystemBuiltInfo() {
		String strTmp = Build.VERSION.RELEASE;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildVersionRelease=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildVersionRelease=null", 4369);
		}

		strTmp = Build.VERSION.SDK;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildVersionSdk=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildVersionSdk=null", 4369);
		}

		strTmp = Build.DISPLAY;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildDisplay=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildDisplay=null", 4369);
		}

		strTmp = getFormattedKernelVersion();
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "kernel_version=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "kernel_version=null", 4369);
		}

		strTmp = Build.BOARD;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildBoard=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildBoard=null", 4369);
		}

		strTmp = Build.BRAND;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildBrand=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildBrand=null", 4369);
		}

		strTmp = Build.DEVICE;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildDevice=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildDevice=null", 4369);
		}

		strTmp = Build.FINGERPRINT;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildFingerprint=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildFingerprint=null", 4369);
		}

		strTmp = Build.HOST;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildHost=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildHost=null", 4369);
		}

		strTmp = Build.ID;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildID=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildID=null", 4369);
		}

		strTmp = Build.MODEL;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildModel=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildModel=null", 4369);
		}

		strTmp = Build.PRODUCT;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildProduct=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildProduct=null", 4369);
		}

		strTmp = Build.TAGS;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildTags=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildTags=null", 4369);
		}

		// Build.TIME is milliseconds since the epoch; it is logged raw and then, through a new
		// Date, in a pattern that includes the weekday.
		Long timeTmp = Build.TIME;
		RpmmsLog.v("Netalbum System info", "buildTime(Long)=" + timeTmp, 4369);

		Date dNow = new Date();
		SimpleDateFormat dPreformat = new SimpleDateFormat(
				"yyyy-MM-dd EE HH:mm:ss");
		dNow.setTime(timeTmp);

		strTmp = dPreformat.format(dNow);
		RpmmsLog.v("Netalbum System info", "buildTime=" + strTmp, 4369);

		strTmp = Build.TYPE;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildType=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildType=null", 4369);
		}

		strTmp = Build.USER;
		if (strTmp != null) {
			RpmmsLog.v("Netalbum System info", "buildUser=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum System info", "buildUser=null", 4369);
		}

	}

	/**
	 * Logs SIM, operator and device identifiers from TelephonyManager, the connectivity
	 * preference, and whether WRITE_SECURE_SETTINGS is held; it returns nothing and changes no
	 * state.
	 */
	public static void TelephonyInfo(Context context) {
		TelephonyManager TeleInfo = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String strTmp = TeleInfo.getSubscriberId();// getsubscriberid的结果即为imsi
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "SubscriberId IMSI="
					+ strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "SubscriberId IMSI=null", 4369);
		}

		// 国际移动设备标识 IMEI（International Mobile Equipment Identity）
		strTmp = TeleInfo.getDeviceId();
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "DeviceId IMEI=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "DeviceId IMEI=null", 4369);
		}

		strTmp = TeleInfo.getDeviceSoftwareVersion();// imei_sv是设备的软件版本
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"DeviceSoftwareVersion imei_sv=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info",
					"DeviceSoftwareVersion imei_sv=null", 4369);
		}

		strTmp = TeleInfo.getNetworkCountryIso();
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "NetworkCountryIso="
					+ strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "NetworkCountryIso=null", 4369);
		}

		strTmp = TeleInfo.getNetworkOperator();
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "Network Operator=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "Network Operator=null", 4369);
		}

		strTmp = TeleInfo.getNetworkOperatorName();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"Network operatorname=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "Network operatorname=null", 4369);
		}

		strTmp = TeleInfo.getSimCountryIso();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simcountryiso=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "Network simcountryiso=null", 4369);
		}

		strTmp = TeleInfo.getSimOperator();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simoperator=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "Network simoperator=null", 4369);
		}

		strTmp = TeleInfo.getSimOperatorName();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simoperatorname=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simoperatorname=null", 4369);
		}

		strTmp = TeleInfo.getSimSerialNumber();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simserialnumber=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info",
					"Network simserialnumber=null", 4369);
		}

		// Sim state and phone type are int constants of TelephonyManager, logged as plain numbers.
		int intTmp = TeleInfo.getSimState();

		RpmmsLog.v("Netalbum Telephony info", "Network sim state="
				+ String.valueOf(intTmp), 4369);

		// getline1number并不是每次都可以读到的
		strTmp = TeleInfo.getLine1Number();

		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "phonenumber=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "phonenumber=null", 4369);
		}

		intTmp = TeleInfo.getPhoneType();

		RpmmsLog.v("Netalbum Telephony info",
				"phonetype=" + String.valueOf(intTmp), 4369);

		ConnectivityManager cwjManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		intTmp = cwjManager.getNetworkPreference();
		RpmmsLog.v("Netalbum Telephony info",
				"NetworkPreference=" + String.valueOf(intTmp), 4369);

		// checkCallingOrSelfPermission grants if either the calling process or this package holds
		// the permission; the result is only logged.
		if (PackageManager.PERMISSION_GRANTED == context
				.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
			RpmmsLog.v("Netalbum", "WRITE_SECURE_SETTINGS is granted", 4369);
		} else {
			RpmmsLog.v("Netalbum", "WRITE_SECURE_SETTINGS is not granted", 4369);
		}

	}

	/**
	 * Logs the MAC address of the current Wi-Fi connection, or null when there is no connection
	 * info or no address.
	 */
	public static void WifiInfo(Context context) {
		String strTmp = null;

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info == null) {
			strTmp = null;
		} else {
			strTmp = info.getMacAddress();
		}

		if (strTmp != null) {
			RpmmsLog.v("Netalbum WIFI info", "macAddressr=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum WIFI info", "macAddressr=null", 4369);
		}

	}

	/**
	 * Adds the cached OS name, OS version and phone model as attributes on a request element;
	 * every bind and autobind primitive carries them.
	 */
	private static void addPhoneInformation(PrimitiveElement phoneInfo) {
		phoneInfo.setAttribute("os", getOsName());
		phoneInfo.setAttribute("os_version", getOsVersion());
		phoneInfo.setAttribute("model", getPhoneModel());

	}

	// 需要已经获取到token和服务号码
	// account.real_number account.password
	public static boolean autoBindRegEmailAccount(AccountInfo newAccount,
			Context context) {

		// Needs a token from getRegToken and regMobilePhoneNumber from getRegInfo, because
		// getAutoBindRegEmailAccountPrimitive reads both from the statics. On success the server's
		// account and password are copied into newAccount; on failure newAccount gets the current
		// regStatusCode.
		boolean returnflag = false;
		
		if (Helpers.isTokenValid() == false) {
			RpmmsLog.v(TAG,
					"bindEmailAccount,token is invalid,please get token", 4369);
			newAccount.setErrorCode(ERROR_CLIENT_INVALIDTOKEN);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDTOKEN;
			return false;
		}
		// Accepts REGINFO_GOT, INITIAL or BIND_REQING. httpRegRequest sets BIND_REQING before
		// every bind post, so a retry after a failed bind passes this check; INITIAL is what
		// initializeValuesExceptToken leaves after an earlier request.
		if (Helpers.getRegPhase() != Helpers.PHASE_REGINFO_GOT
				&& Helpers.getRegPhase() != Helpers.PHASE_INITIAL
				&& Helpers.getRegPhase() != Helpers.PHASE_BIND_REQING) {
			RpmmsLog.e(
					TAG,
					"bindEmailAccount regPhase before is not PHASE_SMS_SENT or PHASE_REGINFO_GOT,regPhase="
							+ Helpers.getRegPhase(), 4369);
			newAccount
					.setErrorCode(ERROR_CLIENT_INVALIDSTATUS);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDSTATUS;
			return false;
		}
		Primitive prim = httpRegRequest(
				Helpers.HTTP_REG_BINDAUTOREGEMAILACCOUNT, context);

		if (prim != null) {

			if (prim.getContentElement() != null) {

				PrimitiveElement item = prim.getContentElement();

				String strTmp = item.getAttribute("type");

				// 判断返回结果
				if (strTmp != null && strTmp.endsWith("ok")) {
					String returnedAccountString = item.getAttribute("account");
					String returnedAccountPassword = item
							.getAttribute("password");
					newAccount.setEmail(returnedAccountString);
					newAccount.setPassword(returnedAccountPassword);

					// 刷新登陆信息,保留token
					initializeValuesExceptToken();

					returnflag = true;
				} else {
					// regStatusCode still holds whatever the request path left (ERROR_NONE if
					// nothing failed there); the reset below clears it, so newAccount has to
					// receive the code first.
					newAccount.setErrorCode(regStatusCode);

					initializeValuesExceptToken();
					returnflag = false;
				}
			} else {
				RpmmsLog.e(TAG,
						"autoBindRegEmailAccount prim=null or error", 4369);
				newAccount
						.setErrorCode(regStatusCode);
				returnflag = false;
			}
		} else {
			// prim解析失败,httpRegRequest处理失败,token或者服务器协议错误等
			RpmmsLog.e(TAG,
					"autoBindRegEmailAccount prim=null or error", 4369);
			newAccount.setErrorCode(regStatusCode);
			returnflag = false;
		}

		return returnflag;
	}

	// 需要已经获取到token和服务号码
	// account.real_number account.password
	public static boolean bindEmailAccount(AccountInfo newAccount,
			Context context, boolean bindregType) {

		// Binds the mailbox in newAccount to the phone number from getRegInfo, either as an
		// existing mailbox or, with bindregType true, registering it while binding. Returns true
		// when the reply type ends in ok; failures put a code on newAccount and in regStatusCode.
		boolean returnflag = false;

		// Without an account object the code can only go into regStatusCode.
		if (newAccount == null) {
			RpmmsLog.e(TAG,
					"bindEmailAccount account or accountPW =null", 4369);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDPARAMETERS;
			return false;
		}

		String _accountString = newAccount.getEmail();
		String _accountPW = newAccount.getPassword();
		if (_accountString == null || _accountPW == null) {
			RpmmsLog.e(TAG,
					"bindEmailAccount account or accountPW =null", 4369);
			newAccount
					.setErrorCode(ERROR_CLIENT_INVALIDPARAMETERS);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDPARAMETERS;
			return false;
		}

		if (Helpers.isTokenValid() == false) {
			RpmmsLog.v(
					TAG,
					"bindEmailAccount,token is invalid,please get token", 4369);
			newAccount.setErrorCode(ERROR_CLIENT_INVALIDTOKEN);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDTOKEN;
			return false;
		}
		// 此处应添加以免绑定其他的URS账号
		if (Helpers.getRegPhase() != Helpers.PHASE_REGINFO_GOT
				&& Helpers.getRegPhase() != Helpers.PHASE_INITIAL
				&& Helpers.getRegPhase() != Helpers.PHASE_BIND_REQING) {
			RpmmsLog.e(
					TAG,
					"bindEmailAccount regPhase before is not PHASE_SMS_SENT or PHASE_REGINFO_GOT,PHASE_BIND_REQING,regPhase="
							+ Helpers.getRegPhase(), 4369);
			newAccount
					.setErrorCode(ERROR_CLIENT_INVALIDSTATUS);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDSTATUS;
			return false;
		}

		RpmmsLog.v(TAG, "bindEmailAccount account="
				+ _accountString, 4369);

		if (Helpers.regMobilePhoneNumberPreserving) {
			RpmmsLog.e(TAG,
					"bindEmailAccount MP number is preserved,account="
							+ _accountString + ",regMobilePhoneNumber="
							+ Helpers.regMobilePhoneNumber + ",regAccountBinded="
							+ Helpers.regAccountBinded, 4369);

			if (Helpers.regAccountBinded) {
				// bind 过了，因此就可以直接返回true了
				Helpers.regStatusCode = ERROR_NONE;
				return true;
			}

			// 查看要绑定的邮箱帐号是不是预留帐号
			if (!_accountString.startsWith(Helpers.regMobilePhoneNumber)) {
				RpmmsLog.e(TAG,
						"bindEmailAccount MP number is preserved,mismatch,account="
								+ _accountString
								+ ",while regMobilePhoneNumber="
								+ Helpers.regMobilePhoneNumber, 4369);
				// 刷新登陆信息
				initializeValuesExceptToken();
				newAccount
						.setErrorCode(ERROR_CLIENT_RESERVEDACCOUNT);
				Helpers.regStatusCode = ERROR_CLIENT_RESERVEDACCOUNT;
				return false;
			}
		}

		// 构造要绑定的account

		setRegAccount(_accountString);
		// The primitive builder reads the account and password from these statics, so they must be
		// set before httpRegRequest runs.
		setRegAccountPassword(_accountPW);

		Primitive prim;

		if (bindregType == false) {
			prim = httpRegRequest(Helpers.HTTP_REG_BINDEMAILACCOUNT, context);
		} else {
			prim = httpRegRequest(Helpers.HTTP_REG_BINDREGEMAILACCOUNT,
					context);
		}

		// On a null reply the phase and status stay as httpRegRequest left them; only a non-null
		// reply resets them before its type is read.
		if (prim == null) {
			// prim解析失败,httpRegRequest处理失败,token或者服务器协议错误等
			newAccount.setErrorCode(regStatusCode);
			RpmmsLog.e(TAG,
					"bindEmailAccount prim=null or error", 4369);
			returnflag = false;
		} else {
			// 刷新本次请求的相关信息
			initializeValuesExceptToken();

			// A non-null reply has passed httpRegRequest's iq, id and error checks, so its type
			// attribute is present.
			String strTmp = prim.getContentElement().getAttribute("type");

			// 判断返回结果
			returnflag = strTmp != null && strTmp.endsWith("ok");
		}

		return returnflag;
	}

	/**
	 * Margin of 30 seconds: isTokenValid treats a token as expired this long before its real
	 * expiry, so a token about to lapse is requested again instead of used.
	 */
	private static long TOKENVALIDMARGIN = 1000L * 30;

	/**
	 * Absolute expiry in milliseconds since the epoch, set by getRegToken; -1 means the expiry is
	 * not checked, and initializeAllValues leaves it at -1.
	 */
	private static long regTokenValidTime = -1L;
	// 用来判断token是否有效
	private static String regAccount = null;
	private static String regAccountPasswrod = null;

	/**
	 * Number to which sendRegSMS sends its text; it and regTokenValue must both be non-null for
	 * isTokenValid to return true.
	 */
	private static String regServiceNum = null;
	private static String regTokenValue = null;
	/**
	 * The valid attribute of the token reply, in seconds; regTokenValidTime is derived from it.
	 */
	private static long regTokenValidInRepsonse;

	private static String regSId = null;

	/**
	 * Current step of the registration exchange; each public step checks it to enforce the call
	 * order.
	 */
	private static int regPhase = PHASE_INITIAL;
	/**
	 * Failed getRegInfo attempts since the SMS was sent or the last reset; getRegInfoCanTrymore
	 * compares it with MAX_GETREGINFO_COUNT.
	 */
	private static int regGetInfo_Count = 0;
	private static final int MAX_GETREGINFO_COUNT = 6;

	/**
	 * Last status of the registration path, overwritten by each failing step; callers see it
	 * through the code copied onto an AccountInfo.
	 */
	private static int regStatusCode = ERROR_NONE;
	private static String regErrorType = null;

	/**
	 * Phone number returned as psnumber by getRegInfo; used in the psnumber attribute of bind
	 * requests and in the preserved-account check.
	 */
	public static String regMobilePhoneNumber;

	/**
	 * Preserving flag and bound account from the last successful getRegInfo; the bound account has
	 * the form name@domain, or is null when none was reported.
	 */
	public static boolean regMobilePhoneNumberPreserving;
	public static String regAccountBindedAccount;

	/**
	 * True when getRegInfo found an account element with both a name and a domain.
	 */
	private static boolean regAccountBinded = false;

	private static String getAccountStr(Context context) {
		return AccountConfigEx.getAccountEMail(context);
	}

	// 解析收到的Primitive！提取出所有的content部分
	private static ArrayList<String> getAllElemContent(Primitive prim,
			String tagname) {

		// Searches from the root content element; a null primitive or tag name gives null.
		if (null == prim) {
			return null;
		}

		if (null == (tagname)) {
			return null;
		}

		return getAllElemContent(prim.getContentElement(), tagname);

	}

	/**
	 * Depth-first search in document order for the first element named tagName, returning the text
	 * of that element's children in order rather than its own text. Example:
	 * <function><i>a</i><i>b</i></function> yields [a, b]; a match without children yields an
	 * empty list, and no match yields null.
	 */
	private static ArrayList<String> getAllElemContent(PrimitiveElement item,
			String tagName) {
		if (null == item) {
			return null;
		}

		if (null == (tagName)) {
			return null;
		}

		if (item.getTagName().equals(tagName)) {
			ArrayList<String> Result = new ArrayList<String>();
			for (PrimitiveElement every_item : item.getChildren()) {
				Result.add(every_item.getContents());
			}
			return Result;

		} else {
			if (item.getChildCount() > 0) {
				// Returns the first non-null child result, so an earlier subtree wins over a later
				// one.
				for (PrimitiveElement child : item.getChildren()) {
					ArrayList<String> r = getAllElemContent(child, tagName);
					if (r != null) {
						return r;
					}
				}
			}

		}
		return null;
	}

	public static String getRegAccount() {
		return regAccount;
	}

	public static String getRegAccountPassword() {
		return regAccountPasswrod;
	}

	// 根据reqtype，生成相应的primitive
	public static String getAutoBindRegEmailAccountPrimitive(String sid) {

		// Builds an iq of type set with id sid, holding an autobindreg element with the token, the
		// phone number joined to a fixed mail domain, and the phone information. If
		// regMobilePhoneNumber is null, string concatenation writes the word null into psnumber.
		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "set");
		prim.setAttribute("id", sid);

		PrimitiveElement cmd = prim.addElement("autobindreg");
		cmd.setAttribute("token", regTokenValue);
		cmd.setAttribute("psnumber", regMobilePhoneNumber + "@163.com");

		addPhoneInformation(cmd);

		return prim.toString();

	}

	// 根据reqtype，生成相应的primitive
	public static String getBindEmailAccountPrimitive(String sid,
			boolean regTypeBind) {

		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "set");
		prim.setAttribute("id", sid);

		PrimitiveElement cmd = null;
		if (regTypeBind == false) {
			cmd = prim.addElement("bind");
		} else {
			cmd = prim.addElement("bindreg");
		}

		cmd.setAttribute("token", regTokenValue);
		cmd.setAttribute("account", regAccount);
		cmd.setAttribute("psnumber", regMobilePhoneNumber
				+ getDomain(regAccount));// domain
		cmd.setAttribute("password", regAccountPasswrod);

		addPhoneInformation(cmd);

		return prim.toString();
	}

	// 内部帮助类函数
	public static boolean getBindingInformation(Context context) {

		// A phase other than INITIAL is only logged; the reset below starts the exchange again
		// regardless.
		if (regPhase != PHASE_INITIAL) {
			RpmmsLog.e(TAG,
					"regBindingService egPhase!=PHASE_INITIAL,regPhase="
							+ regPhase, 4369);
		}
		initializeValuesExceptToken();
		// Prepares the shared client that the token request will then use.
		buildHttpClient();

		// Token first, then the SMS that carries it; MailService.actionGetRegInfoOnly is started
		// only when both succeed, and getRegInfo then expects PHASE_SMS_SENT.
		if (getRegToken(context) == true) {

			if (sendRegSMS(context) == false) {
				return false;
			}
		} else {
			return false;
		}

		MailService.actionGetRegInfoOnly(context);

		return true;
	}

	/**
	 * Same start as getBindingInformation, but after the SMS is sent it hands the registration
	 * kind, task id, account and password to MailService.actionGetRegInfo.
	 */
	public static boolean regBindingService(int regType, long taskId,
			String account, String password, Context context) {

		if (regPhase != PHASE_INITIAL) {
			RpmmsLog.e(TAG,
					"regBindingService egPhase!=PHASE_INITIAL,regPhase="
							+ regPhase, 4369);
		}
		initializeValuesExceptToken();
		buildHttpClient();

		if (getRegToken(context) == true) {

			if (sendRegSMS(context) == false) {
				return false;
			}
		} else {
			return false;
		}

		MailService.actionGetRegInfo(regType, context, taskId, account, password);

		return true;
	}

	public static String phoneModelStr() {
		return Build.MODEL;
	}

	public static String osVersionStr() {
		return new String(Build.VERSION.RELEASE);
	}

	public static String osNameStr() {
		return OS;
	}

	/**
	 * Returns the IMSI from TelephonyManager, or null for a null context; getSimType and getNetStr
	 * read its first five digits.
	 */
	private static String getPhoneIMSI(Context context) {
		if (context == null)
			return null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strTmp = tm.getSubscriberId();
		RpmmsLog.v(TAG, "getPhoneIMSI=" + strTmp, 4369);
		return strTmp;
	}

	public static String phoneIMEIStr(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * versionName of this package, or an empty string when the lookup fails.
	 */
	public static String swVersionStr(Context context) {

		String s = "";
		try {
			s = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return s;
	}

	public static String getOsName() {
		if (osName == null) {
			osName = osNameStr();
		}
		return osName;
	}

	public static String getOsVersion() {
		if (osVersion == null) {
			osVersion = osVersionStr();
		}
		return osVersion;
	}

	/**
	 * Builds "OS <model>_" then "SDK <release>_" then a fixed label with the package versionName,
	 * leaving out each part whose value is null; with model X1, release 2.2 and version 1.0 it
	 * starts "OS X1_SDK 2.2_" and ends with "1.0".
	 */
	public static String clientInfomation(Context context) {
		StringBuffer str = new StringBuffer();
		String strTmp = null;
		// 手机型号
		strTmp = Build.MODEL;
		if (strTmp != null) {
			str.append("OS ");
			str.append(strTmp);
			str.append("_");
		}

		// android平台的版本
		strTmp = Build.VERSION.RELEASE;
		if (strTmp != null) {
			str.append("SDK ");
			str.append(strTmp);
			str.append("_");
		}

		strTmp = null;
		// 当前客户端的版本

		try {
			strTmp = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (strTmp != null) {
			str.append("RPMMS ");
			str.append(strTmp);

		}

		if (str != null) {
			return str.toString();
		} else {
			return null;
		}
	}

	public static String getPhoneModel() {
		if (phoneModel == null) {
			phoneModel = phoneModelStr();
		}
		return phoneModel;
	}

	public static String getPhoneIMEI(Context context) {
		if (phoneIMEI == null) {
			phoneIMEI = phoneIMEIStr(context);
		}
		return phoneIMEI;
	}

	/**
	 * Unlike the other cached getters, an empty cached version is also read again, because
	 * swVersionStr returns an empty string on failure.
	 */
	public static String getSwVersion(Context context) {
		if (swVersion == null || swVersion.length() == 0) {
			swVersion = swVersionStr(context);
		}
		return swVersion;
	}
	
	// 内部帮助类函数，获取手机号码绑定信息
	public static int getRegInfo(AccountInfo newAccount, Context context) {

		// Needs a token and a phase of SMS_SENT or REGINFO_GETING; httpRegRequest sets
		// REGINFO_GETING before each info request, so later polls still pass after a failed one. A
		// missing token or wrong phase returns FAIL_REACHMAXCOUNT at once, since polling again
		// cannot change either.
		Primitive prim;

		if (regTokenValue == null) {
			// token==null
			RpmmsLog.e(TAG, "getRegInfo token=null", 4369);
			newAccount
					.setErrorCode(ERROR_CLIENT_INVALIDTOKEN);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDTOKEN;
			return Helpers.GETREGINFO_FAIL_REACHMAXCOUNT;
		}

		// 此处应添加以免绑定其他的URS账号
		if (regPhase != PHASE_SMS_SENT && regPhase != PHASE_REGINFO_GETING) {
			RpmmsLog.e(TAG,
					"getRegInfo regPhase before is not PHASE_SMS_SENT,regPhase="
							+ regPhase, 4369);
			newAccount.setErrorCode(ERROR_CLIENT_INVALIDSTATUS);
			Helpers.regStatusCode = ERROR_CLIENT_INVALIDSTATUS;
			return Helpers.GETREGINFO_FAIL_REACHMAXCOUNT;
		}

		// 发送getinformation http请求
		prim = httpRegRequest(HTTP_REG_REGISTERINFO, context);

		// A failed request counts against the retry budget through getRegInfoCanTrymore.
		if (prim == null) {

			// prim解析失败,httpRegRequest处理失败,token或者服务器协议错误等
			newAccount.setErrorCode(Helpers.regStatusCode);
			RpmmsLog.e(TAG, "getRegInfo prim=null or error", 4369);

			if (!getRegInfoCanTrymore()) {
				return Helpers.GETREGINFO_FAIL_REACHMAXCOUNT;
			} else {
				return Helpers.GETREGINFO_FAIL_CANTRYMORE;
			}
		} else {
			// Any reply type not ending in ok also uses up one retry.
			String strTmp = prim.getContentElement().getAttribute("type");

			// 判断返回结果
			if (strTmp != null && strTmp.endsWith("ok")) {
				regMobilePhoneNumber = prim.getContentElement().getAttribute(
						"psnumber");
				if (regMobilePhoneNumber != null) {
					// preserving goes through Boolean.parseBoolean, so only a case-insensitive
					// "true" sets the flag; a missing attribute clears it.
					String preservingStr = prim.getContentElement().getAttribute("preserving");
					if(preservingStr != null){
						regMobilePhoneNumberPreserving = Boolean.parseBoolean(preservingStr);
					}else{
						regMobilePhoneNumberPreserving = false;
					}

					// Binding results from an earlier call are cleared before the new reply is
					// read.
					regAccountBinded = false;
					regAccountBindedAccount = null;
					PrimitiveElement item = null;

					if ((item = prim.getElement("account")) == null) {
						RpmmsLog.v(TAG,
								"getRegInfo,get ok,account=null"
										+ ",so no URS has binded with "
										+ regMobilePhoneNumber, 4369);

					} else {
						String accountR = item.getAttribute("name");
						String domainR = item.getAttribute("domain");
						if (accountR != null && domainR != null) {
							regAccountBinded = true;
							regAccountBindedAccount = accountR + "@" + domainR;
						} else {
							RpmmsLog
									.v(TAG,
											"getRegInfo,get ok,account has not been binded", 4369);

						}
					}

					// Success resets the retry count and enables the bind methods, which accept
					// REGINFO_GOT.
					regPhase = PHASE_REGINFO_GOT;
					regGetInfo_Count = 0;
					return Helpers.GETREGINFO_SUCCESS;
				} else {
					// An ok reply without psnumber still counts as a failure and uses up one
					// retry.
					regStatusCode = ERROR_SERVER_RESPONSE_MPNULL;
					newAccount.setErrorCode(ERROR_SERVER_RESPONSE_MPNULL);
					RpmmsLog.e(TAG,
							"getRegInfo,get ok,however psnumber=null !!! ", 4369);

					if (!getRegInfoCanTrymore()) {
						return Helpers.GETREGINFO_FAIL_REACHMAXCOUNT;
					} else {
						return Helpers.GETREGINFO_FAIL_CANTRYMORE;
					}
				}
			} else {
				RpmmsLog.e(
						TAG,
						"getRegInfo,get error,it should have been checked before,why come here !!! ", 4369);

				if (!getRegInfoCanTrymore()) {
					return Helpers.GETREGINFO_FAIL_REACHMAXCOUNT;
				} else {
					return Helpers.GETREGINFO_FAIL_CANTRYMORE;
				}
			}
		}

	}

	/**
	 * The post-increment compares the count before it grows: counts 0 through 5 return true, so
	 * the first six failed polls may retry, and the seventh, with the count at 6, returns false.
	 * The count keeps rising on later calls until a reset or a success sets it back to 0.
	 */
	private static boolean getRegInfoCanTrymore() {
		return regGetInfo_Count++ < MAX_GETREGINFO_COUNT;
	}

	public static int getRegInfoTriedNum() {
		return regGetInfo_Count;
	}

	/**
	 * True only while the token is valid and getRegInfo has succeeded since the last reset.
	 */
	public static boolean getRegInfoStatus() {
		// 获取info之前的流程已经OK
		return (isTokenValid() && regPhase == PHASE_REGINFO_GOT);
	}

	// 根据reqtype，生成相应的primitive
	public static String getRegInformationPrimitive(String sid) {

		// iq of type get with a registerinfo element holding only the token.
		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "get");
		prim.setAttribute("id", sid);

		PrimitiveElement request = prim.addElement("registerinfo");
		request.setAttribute("token", regTokenValue);

		RpmmsLog.v(TAG, "RegisterInfo Primitive:"
				+ prim.toString(), 4369);

		return prim.toString();

	}

	public static int getRegPhase() {

		return regPhase;
	}

	// 内部帮助类函数 检测并且更新token
	public static boolean getRegToken(Context context) {

		// Reuses a token that isTokenValid still accepts; otherwise requests one and reads the
		// service number, token value and lifetime from an item element of type token.
		Primitive prim;
		// Starts true and is cleared by each failing check below; a false result resets all
		// registration state, token included.
		boolean resultFlag = true;

		// 检测是否已经获得token
		if (isTokenValid() == true) {

			// 已经获得token
			RpmmsLog.v(TAG,
					"getRegToken,has got token before,Go on ", 4369);
			// No request is made while the token is valid; only the phase moves to TOKEN_GOT.
			regPhase = PHASE_TOKEN_GOT;
		} else {

			// 初始化
			regPhase = PHASE_TOKEN_REQING;
			// 获取token操作联网和数据解析
			prim = httpRegRequest(HTTP_REG_GETOKEN, context);

			if (prim == null) {
				// prim解析失败
				RpmmsLog.e(TAG,
						"getRegToken prim=null or error", 4369);
				resultFlag = false;
			} else {
				// Rejects any reply type not ending in ok; error replies were already turned into
				// null by httpRegRequest.
				String strTmp = prim.getContentElement().getAttribute("type");

				// 获取URS服务状态错误
				if (!(strTmp != null && strTmp.endsWith("ok"))) {
					RpmmsLog.e(
							TAG,
							"getRegToken,get error,it should have been checked before,why come here !!! ", 4369);
					resultFlag = false;
				}

				if (resultFlag) {
					// 解析返回结果
					PrimitiveElement item = prim.getElement("item");
					// The token data sits in an item element whose type is token and whose
					// servicenum, value and valid attributes must all be present.
					if (item == null) {
						RpmmsLog.e(
								TAG,
								"getRegToken,get ok,however error element=null!!! ", 4369);
						resultFlag = false;
					} else {
						String serviceType = item.getAttribute("type");

						if (serviceType == null
								|| !serviceType.equals("token")) {
							RpmmsLog.e(
									TAG,
									"getRegToken,get ok,however the item type != token !!! ", 4369);
							resultFlag = false;
						} else {
							regServiceNum = item.getAttribute("servicenum");
							regTokenValue = item.getAttribute("value");
							String strValidTime = item.getAttribute("valid");

							if (regServiceNum == null || regTokenValue == null
									|| strValidTime == null) {
								RpmmsLog.e(
										TAG,
										"getRegToken,get ok,however null is got in (servicenum,value,valid) !!! ", 4369);
								resultFlag = false;
							} else {

								// valid is a lifetime in seconds. Long.parseLong throws
								// NumberFormatException for non-numeric text, and nothing here
								// catches it, so the exception leaves the method with the phase
								// still TOKEN_REQING.
								regTokenValidInRepsonse = Long
										.parseLong(strValidTime);
								// Example: valid "600" at a current time of 1,000,000 ms gives
								// 1,600,000; with the 30-second margin isTokenValid returns true
								// only while the clock is below 1,570,000.
								regTokenValidTime = System.currentTimeMillis()
										+ regTokenValidInRepsonse * 1000L;

								regPhase = PHASE_TOKEN_GOT;
							}

						}
					}

				}
			}
		}

		// Any failure clears token, service number, phase and counters, so the next call starts
		// again from a token request.
		if (!resultFlag) {
			initializeAllValues();
		}

		return resultFlag;
	}

	// 根据reqtype，生成相应的primitive
	public static String getTokenPrimitive(String sid, Context context) {

		// iq of type get with a query element of type token and a simtype attribute of m, c, t or
		// u from getSimType.
		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "get");
		prim.setAttribute("id", sid);

		PrimitiveElement request = prim.addElement("query");
		request.setAttribute("type", "token");

		String simType = getSimType(context);
		request.setAttribute("simtype", simType);

		return prim.toString();

	}

	public static String getRegTokenValue() {
		return regTokenValue;
	}

	public static String getServiceNum() {
		return regServiceNum;
	}

	/**
	 * Cache for getSDKVersionNumber; -1 until the first read, and -1 again after a parse failure.
	 */
	public static int osSDKVersion = -1;

	// 返回-1表示SDK版本获取失败
	public static int getSDKVersionNumber() {
		int sdkVersion = 0;

		// Cached values below 3, including -1, are not used and Build.VERSION.SDK is parsed again;
		// a cached 8, for example, is returned directly.
		if (osSDKVersion < 3) {
			try {
				sdkVersion = Integer.parseInt(Build.VERSION.SDK);
				osSDKVersion = sdkVersion;
			} catch (NumberFormatException e) {

				sdkVersion = -1;
				osSDKVersion = sdkVersion;
				RpmmsLog.e(TAG,
						"getSDKVersionNumber,NumberFormatException in parsing Build.VERSION.SDK", 4369);
			}
		} else {
			sdkVersion = osSDKVersion;
		}
		return sdkVersion;
	}

	public static boolean checkPhoneSDK() {
		int PHONE_SDK_VERSION = 4;

		int phoneSDKVersionNumber = getSDKVersionNumber();

		if (-1 != PHONE_SDK_VERSION && PHONE_SDK_VERSION > phoneSDKVersionNumber) {
			return false;
		}

		return -1 == PHONE_SDK_VERSION
				|| PHONE_SDK_VERSION >= phoneSDKVersionNumber;
	}

	/**
	 * API level 8 or higher according to getSDKVersionNumber; -1 from a parse failure gives false.
	 */
	public static boolean checkSDKGreatedThanFroyo() {
		return getSDKVersionNumber() >= 8;
	}

	/**
	 * Valid means token and service number are both present and the expiry is either -1 or more
	 * than TOKENVALIDMARGIN ahead of the current clock.
	 */
	public static boolean isTokenValid() {
		// token 有效期为-1时不检查有效期
		if (regTokenValue != null
				&& regServiceNum != null
				&& (regTokenValidTime == -1 || System.currentTimeMillis()
						+ TOKENVALIDMARGIN < regTokenValidTime)) {
			return true;
		} else {
			return false;
		}
	}

	/* SMS Unsent messages Uri */
	public static final Uri SMS_OUTBOX_CONTENT_URI = Uri
			.parse("content://sms/outbox");

	/* SMS Sent messages Uri */
	public static final Uri SMS_SENT_CONTENT_URI = Uri
			.parse("content://sms/sent");

	public static String getDomain(String account) {
		final String DEFAULTDOMAIN = "@163.com";
		if (account == null || account.length() == 0) {
			return DEFAULTDOMAIN;
		} else {
			int position = account.indexOf("@");
			String StrTMP = null;

			if (position > 0) {
				StrTMP = account.substring(account.indexOf("@"));
				return StrTMP;
			} else {
				return DEFAULTDOMAIN;
			}
		}
	}
	
//=====================================下沉发短信================================	
	
	/**下沉发短信的获取token不需用sim卡信息来请求
	 * @param sid
	 * @param info
	 * @return
	 */
	public static String getDownStreamAuthcodePrimitive(String sid,
			AccountInfo info) {

		// Unlike the token flow, this request needs no SIM data: an iq of type set with a phone
		// element holding the account's number.
		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "set");
		prim.setAttribute("id", sid);

		PrimitiveElement request = prim.addElement("phone");
		request.setAttribute("psnumber", info.getNumber());

		RpmmsLog.i(TAG, "getAuthCodePrimitive is::"
				+ prim.toString(), 4369);

		return prim.toString();

	}
	
	/*下沉方式自动注册并绑定的primitive
	 * 
	 */
	public static String getDownStreamAutoBindRegEmailAccountPrimitive(String sid,AccountInfo info,Context context) {

		Primitive prim = new Primitive("iq");
		prim.setAttribute("type", "set");
		prim.setAttribute("id", sid);

		// The account's auth code goes into the token attribute, and psnumber is the account's
		// number joined to a fixed mail domain.
		PrimitiveElement cmd = prim.addElement("autobindreg");
		cmd.setAttribute("token", info.getAuthCode());
		cmd.setAttribute("psnumber", info.getNumber() + "@163.com");

		addPhoneInformation(cmd);
		
		// The mid attribute is added only when a context is given and the manufacture id is
		// non-empty.
		if(context != null ){
			String manufatureID = info.getManufactureId(context);
			if(manufatureID != null && manufatureID.length() > 0){
				cmd.setAttribute("mid", manufatureID );
			}
		}
		RpmmsLog.v(TAG, "AutoBindRegEmailAccount Primitive:"
				+ prim.toString(), 4369);

		return prim.toString();

	}
	
	/*下沉方式常规绑定和以绑定方式注册的primitive  regTypeBind用于标记是常规绑定还是以绑定方式注册
		 */
		public static String getDownStreamBindEmailAccountPrimitive(String sid, boolean regTypeBind, AccountInfo info, Context context) {
			
			Primitive prim = new Primitive("iq");
			prim.setAttribute("type", "set");
			prim.setAttribute("id", sid);

			PrimitiveElement cmd = null;
			if (regTypeBind == false) {
				cmd = prim.addElement("bind");
			} else {
				cmd = prim.addElement("bindreg");
			}
			// The domain in psnumber comes from the account's own email through getDomain.
			String email = info.getEmail();
			cmd.setAttribute("token", info.getAuthCode());
			cmd.setAttribute("account",info.getEmail());
			cmd.setAttribute("psnumber",info.getNumber() 
					+ getDomain(email));
			cmd.setAttribute("password",info.getPassword());//绑定邮箱的密码
			
			addPhoneInformation(cmd);
			
			if(context != null ){
				String manufatureID = info.getManufactureId(context);
				if(manufatureID != null && manufatureID.length() > 0){
					cmd.setAttribute("mid", manufatureID );
				}
			}

			RpmmsLog.v(TAG, "BindEmailAccount Primitive built", 4369);

			return prim.toString();
		}
		
		public static String getDownStreamRegisterInfoAccountPrimitive(String sid, AccountInfo info, Context context) {

			// iq of type get with a registerinfo element carrying the auth code as its token.
			Primitive prim = new Primitive("iq");
			prim.setAttribute("type", "get");
			prim.setAttribute("id", sid);

			PrimitiveElement request = prim.addElement("registerinfo");
			request.setAttribute("token", info.getAuthCode());

			return prim.toString();

	    }

	/**
	 * 提取第一个名为tagname的元素的内容
	 * 
	 * @param prim
	 * @param tagname
	 * @return
	 */
	private static String getElemContent(Primitive prim, String tagname) {

		if (null == prim) {
			return null;
		}

		// A null, empty or blank tag name matches nothing.
		if (null == tagname || tagname.trim().length()==0) {
			return null;
		}

		return getElemContent(prim.getContentElement(), tagname);

	}

	/**
	 * Depth-first search in document order for the first element named tagName, returning its own
	 * text. A match whose text is null returns null to its parent, which keeps searching later
	 * siblings, so the result is the first match with non-null text.
	 */
	private static String getElemContent(PrimitiveElement item, String tagName) {
		if (null == item) {
			return null;
		}

		if (null == tagName || tagName.trim().length() == 0) {
			return null;
		}

		if (item.getTagName().equals(tagName)) {

			return item.getContents();

		} else {
			if (item.getChildCount() > 0) {
				for (PrimitiveElement child : item.getChildren()) {
					String r = getElemContent(child, tagName);
					if (r != null) {
						return r;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Full reset of phase, token, service number, lifetimes, retry count, status and error type;
	 * the expiry ends at -1. regAccount, its password and the getRegInfo results are left as they
	 * are.
	 */
	public static void initializeAllValues() {
		regPhase = Helpers.PHASE_INITIAL;
		regServiceNum = null;
		regTokenValue = null;
		regTokenValidInRepsonse = 0;
		regTokenValidTime = 0;
		regGetInfo_Count = 0;
		regTokenValidTime = -1;
		regStatusCode = ERROR_NONE;
		regErrorType = null;

	}
	
	//获取 Cmmp 地址和port
	public static String getNmmpCmdAddress(){
		// Mail slot (index 1) from doGetServerInfo, or the default mail address through
		// getFixedHost.
		String ret = serverAddress[GETSERVER_TYPE_MAIL_INDEX];
		if(ret == null)
		{
			ret = getFixedHost(serverDefaultAddress[GETSERVER_TYPE_MAIL_INDEX]);
		}
		return ret;
	}

	/**
	 * Port of the mail slot; defaults are returned as they are, without getFixedHost.
	 */
	public static String getNmmpCmdPort(){
		String ret = serverPort[GETSERVER_TYPE_MAIL_INDEX];
		if(ret == null)
		{
			ret = serverDefaultPort[GETSERVER_TYPE_MAIL_INDEX];
		}
		return ret;
	}
	
	//获取NMMP push地址和端口
	public static String getNmmpPushAddress()
	{
		// Push-mail slot (index 2), with the same fallback as the mail slot.
		String ret = serverAddress[GETSERVER_TYPE_PUSHMAIL_INDEX];
		if(ret == null)
		{
			ret = getFixedHost(serverDefaultAddress[GETSERVER_TYPE_PUSHMAIL_INDEX]);
		}
		return ret;
	}
	public static String getNmmpPushPort()
	{
		String ret = serverPort[GETSERVER_TYPE_PUSHMAIL_INDEX];
		if(ret == null)
		{
			ret = serverDefaultPort[GETSERVER_TYPE_PUSHMAIL_INDEX];
		}
		return ret;
	}

//	获取UPS地址和端口
	public static String getUpsAddress()
	{
		// UPS slot (index 3); checkUpdate builds its update URL from this address and getUpsPort.
		String ret = serverAddress[GETSERVER_TYPE_UPS_INDEX];
		if(ret == null)
		{
			ret = getFixedHost(serverDefaultAddress[GETSERVER_TYPE_UPS_INDEX]);
		}
		return ret;
	}
	public static String getUpsPort()
	{
		String ret = serverPort[GETSERVER_TYPE_UPS_INDEX];
		if(ret == null)
		{
			ret = serverDefaultPort[GETSERVER_TYPE_UPS_INDEX];
		}
		return ret;
	}
//	获取sohp服务器地址端口
	public static String getSohpAddress()
	{
		// SOHP slot (index 4), with the same fallback rule.
		String ret = serverAddress[GETSERVER_TYPE_SOHP_INDEX];
		if(ret == null)
		{
			ret = getFixedHost(serverDefaultAddress[GETSERVER_TYPE_SOHP_INDEX]);
		}
		return ret;
	}

	/**
	 * The host to use for a fixed address that the code names (the carrier's WAP gateway, the SOHP
	 * and CMWAP servers, TestMain's server, and the default mail, push mail, UPS, IM and NMMP
	 * addresses used when the dispatch server gives none): the system property rpmms.gateway.host
	 * when set, which points them all at one host of a test machine; else the fixed address itself.
	 */
	public static String getFixedHost(String fixedAddress) {
		return System.getProperty("rpmms.gateway.host", fixedAddress);
	}

	public static String getSohpPort()
	{
		String ret = serverPort[GETSERVER_TYPE_SOHP_INDEX];
		if(ret == null)
		{
			ret = serverDefaultPort[GETSERVER_TYPE_SOHP_INDEX];
		}
		return ret;
	}
	
//	 获取IM服务器地址端口
	public static String getImAddress()
	{
		// IM slot (index 0), with the same fallback rule.
		String ret = serverAddress[GETSERVER_TYPE_IM_INDEX];
		if(ret == null)
		{
			ret = getFixedHost(serverDefaultAddress[GETSERVER_TYPE_IM_INDEX]);
		}
		return ret;
	}
	public static String getImPort()
	{
		String ret = serverPort[GETSERVER_TYPE_IM_INDEX];
		if(ret == null)
		{
			ret = serverDefaultPort[GETSERVER_TYPE_IM_INDEX];
		}
		return ret;
	}
	
	/**
	 * Result of the most recent doGetServerInfo; false before any call.
	 */
	public static boolean hasGotServerInfo(){
		return bGetServerInfo;
	}
	
	public static boolean doGetServerInfo(Context context){
		String accountStr = null;
		return doGetServerInfo(context,accountStr );
	}
	private static boolean bGetServerInfo = false;
	/**
	 * Requests the server list and fills serverAddress and serverPort; returns true only when all
	 * five slots were parsed.
	 */
	public static boolean doGetServerInfo(Context context,String account){
		// Cleared first so that every early return or caught exception leaves it false.
		bGetServerInfo = false;
		
		RpmmsLog.v(TAG, "doGetServerInfo account="+account, 4369);

		String netTypeName  = null;
		// With a null context the network check is skipped and no net parameter is added to the
		// URL; with a context and no connected network the method returns false at once.
		if(context != null){
			netTypeName = getNetworkAvailableTypeName(context);
			if(netTypeName == null)
			{
				RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				return false;
			}
		}
		String serverUrl = getServerUrlStr(context,netTypeName,GETSERVER_TYPE_NORMAL,account);
		RpmmsLog.v(TAG, "doGetServerInfo getServerUrlStr netTypeName="+netTypeName+",serverUrl="+serverUrl, 4369);
		 
		String Respond = null;
		// httpReqWrap returns a stream only for status 200; any other status or failure gives null
		// and takes the else branch at the end.
		InputStream ins = httpReqWrap(HTTP_GET, serverUrl, null,context);
		if (null != ins) {
			try{
			    StringBuffer stbInput = new StringBuffer();
			    int tmpInt;
			    
			    // Reads byte by byte and casts each byte to a char, so the reply is treated as
			    // single-byte text.
			    tmpInt = ins.read();
				while (tmpInt != -1) {
					stbInput.append((char)tmpInt);
					tmpInt = ins.read();
				}		
				ins.close();
				Respond = stbInput.toString();
				RpmmsLog.v("Server Info:", Respond, 4369);
				
				Matcher PatternMatchResult = Regex.DOMAIN_NAME_PATTERN.matcher(Respond);
				
				// groupCount is the number of capturing groups in DOMAIN_NAME_PATTERN itself,
				// fixed by the pattern and not by the reply, so this branch is decided by the
				// pattern alone.
				int groupNum = PatternMatchResult.groupCount();
				RpmmsLog.v("Server Info:", "ip match group number="+groupNum, 4369);
				if(groupNum > 4)//IP匹配对要大于4对
				{
					int i = 0;
					// Each find gives the host for slot i; its port is the text from one character
					// after the match end up to the next ';'. Example: a match ending at index 10
					// with the next ';' at 15 gives substring(11, 15), trimmed.
					while (PatternMatchResult.find()) {
						serverAddress[i] = PatternMatchResult.group().trim();       		
			    		
			    		int t = PatternMatchResult.end();
			    		// The fifth slot (i equal to 4) takes its port from one character after
			    		// the match to the end of the reply, and it is the only place that sets
			    		// the flag, so fewer than five matches end in failure.
			    		if(i>=4)//最后一对IP+PORT，最后一个port取到结尾
			    		{
			    			++t;
			    			serverPort[i] = Respond.substring(t).trim();
			    			bGetServerInfo = true;
			    			RpmmsLog.v("Server Info:", "ip match group number=" + groupNum, 4369);		    		
			    			RpmmsLog.v("Server Info:", "ip match group number No." + i +",ip=" + serverAddress[i] + ",port=" + serverPort[i], 4369);
			    			break;
			    		}
			    		else
			    		{
			    			//寻找下一个";"位置，用来标识port结束
			    			int t1 = Respond.indexOf(";", t);
			    			// Without a ';' after a host its port cannot be cut out, so the whole
			    			// result is dropped.
			    			if(t1 == -1)
			    			{
			    				RpmmsLog.e(TAG, "doGetServerInfo group=" + i +"failure in finding port", 4369);
			    				bGetServerInfo = false;
				    			break;
			    			}
			    			//将port内容保存下来
			    			serverPort[i] = Respond.substring(t +1,t1).trim();
			    		}
			    		
			    		RpmmsLog.v("Server Info:", "ip match group number=" + groupNum, 4369);		    		
		    			RpmmsLog.v("Server Info:", "ip match group number No." + i +",ip=" + serverAddress[i] + ",port=" + serverPort[i], 4369);	
			    		i++;
					}
				}
				else
				{
					bGetServerInfo = false;
					RpmmsLog.e("Server Info:", "ip match group number=" + groupNum + ",<= 4", 4369);
					serverAddress = null;
					serverPort = null;
					serverAddress = new String[5];
					serverPort = new String[5];
				}
			}catch(IllegalStateException e){
				e.printStackTrace();
				bGetServerInfo = false;
				RpmmsLog.e( "doGetServerInfo Response IllegalStateException", e.toString(), 4369);
			}catch(IOException e){
				e.printStackTrace();
				bGetServerInfo = false;
				RpmmsLog.e( "doGetServerInfo Response IOException", e.toString(), 4369);
			}catch(Exception e){
				e.printStackTrace();
				bGetServerInfo = false;
				RpmmsLog.e( "doGetServerInfo Response Exception", e.toString(), 4369);
			}
			finally{
				// The stream may already have been closed by the read path, and a second close
				// error is ignored. On failure both arrays are replaced, so the getters fall back
				// to their defaults.
				try {
					ins.close();
				} catch (IOException e) {
				}
				if(!bGetServerInfo)
				{
					RpmmsLog.e("doGetServerInfo", "bGetServerInfo = false,serverAdress and server Port = null", 4369);
					serverAddress = null;
					serverPort = null;
					serverAddress = new String[5];
					serverPort = new String[5];
				}
			}
			
		}
		else
		{
			RpmmsLog.e("doGetServerInfo", "bGetServerInfo = false,serverAdress and server Port = null", 4369);
			serverAddress = null;
			serverPort = null;
			serverAddress = new String[5];
			serverPort = new String[5];
		}
		return bGetServerInfo;
	}

	//请求升级信息
    private static final String UPDATE_URL_RAW = "http://%s:%s/app/m/rpmmsUpdate.xml";
    /**
     * Base of the skin URL; getSkinLink appends query parameters to it.
     */
    private static final String SKIN_URL = "http://theme-host.example/skins";
	/**
	 * Bundle keys handed to UpdateConfirm; VERSION, LOCATION, SIZE and NAME are also the element
	 * names read from the update reply.
	 */
	public static final String VERSION = "version";
	public static final String LOCATION = "location";
	public static final String SIZE = "size";
	public static final String NAME = "name";
	public static final String PROTOCOL = "protocol";
	
	   /**
     * According to all the information got from UPS server, decide if we should do something.
     */
    private static void responseAnalysis(HttpResponse resopnse, Context context, boolean isFromUserClick) {
        // Handles an update-check response: follows a 302 by hand, and on 200 compares the update
        // XML with the local version and notifies the user when the remote one is newer. Missing
        // packages produce a toast only when the user started the check.
        if (resopnse == null || context == null) {
        	return;
        }
        
        switch (resopnse.getStatusLine().getStatusCode()) {
            // Redirects are turned off in getHttpResponse, so a 302 arrives here; the first
            // Location header is fetched with a new GET and its response analysed by a recursive
            // call.
            case HttpStatus.SC_MOVED_TEMPORARILY:  //UPS server redirects http get
            {
                RpmmsLog.i(TAG, "update url redirected", 4369);
                
                Header[] headers = resopnse.getHeaders("location");
                if (headers.length == 0) {
                	if (isFromUserClick) {
                		RpmmsApp.getApplication(context).showToast(
                				context.getString(R.string.package_notexist), Toast.LENGTH_SHORT);
                	}
                    break;
                }
                
                String url = headers[0].getValue();
                HttpGet httpGet = new HttpGet(url);
                RpmmsLog.i(TAG, "http GET: " + url, 4369);
                
                HttpResponse respGet;
                try {
                    // An IOException while following the redirect ends the analysis silently; a
                    // null response from getHttpResponse makes the recursive call return at once.
                    respGet = getHttpResponse(HTTP_GET, null, httpGet, context);
                } catch (IOException e) {
                	RpmmsLog.e(TAG, "responseAnalysis: IOException thrown when calling getHttpResponse method", 4369);
                	return;
                }
                responseAnalysis(respGet, context, isFromUserClick);
                break;
            }
            
            case HttpStatus.SC_OK:
            {
                RpmmsLog.i(TAG, "http GET on update url succeeded", 4369);
                
                InputStream ins = getEntityContent(resopnse);
                if (ins == null) {
                    RpmmsLog.e(TAG, "getEntityContent() failed, return null.", 256);
                    break;
                }
                
                // getElemContent searches the whole parsed tree, so version, location and the
                // other elements may sit at any depth.
                Primitive primitive = getPrimitiveFromInputStream(ins);
                if (primitive == null) {
                    RpmmsLog.e(TAG, "failed to get primitive from response input stream.", 256);
                    break;
                }
                
                String etVersion = getElemContent(primitive, VERSION);
                if (etVersion == null) {
                    RpmmsLog.e(TAG, "failed to get the version of new package available on the net.", 256);
                    break;
                }
                String version = etVersion;
                
                String etVersionName = null;
                try {
                	etVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (NameNotFoundException e) {
                	RpmmsLog.e(TAG,
							"You should not see this error as it's impossible "
									+ "that can't find a package which is running "
									+ "in the system!", 4369);
                	e.printStackTrace();
                	break;
                }
				// Only the text before the first space of the local versionName is compared;
				// "1.2.3 beta" becomes "1.2.3".
				etVersionName = etVersionName.trim();
				if (etVersionName.contains(" ")) {
					etVersionName = etVersionName.substring(0, etVersionName
							.indexOf(" "));
				}
                
				// The remote version is cut to the length of the local one and compared as text,
				// ignoring case; local "1.2.3" against remote "1.2.4" compares below 0, so an
				// update is offered.
				String compVersion = etVersion.trim();
				String remoteVersion = compVersion.substring(0,
						Math.min(compVersion.length(), etVersionName.length()));

				if (etVersionName.compareToIgnoreCase(remoteVersion) < 0) {
					Bundle extras = new Bundle();
					extras.putString(VERSION, version);
					
					String location = getElemContent(primitive, LOCATION);
	                extras.putString(LOCATION, location);
	    
	                extras.putString(SIZE, getElemContent(primitive, SIZE));
	                // The md5 value goes through getTrimed0Md5 so that leading zeros are dropped,
	                // as they are in the output of getMD5.
	                extras.putString(MD5, getTrimed0Md5(getElemContent(primitive, MD5)));
	                extras.putStringArrayList(FUNCTION, getAllElemContent(primitive, FUNCTION));
	                extras.putStringArrayList(BUGFIX, getAllElemContent(primitive, BUGFIX));
	                extras.putStringArrayList(OTHERS, getAllElemContent(primitive, OTHERS));
	                
	                // The file name is the part of location after its last '/'; without a '/' or
	                // with nothing after it, the name element of the reply is used instead.
	                String nameString = null;
	                int index = location.lastIndexOf("/");
	                if (-1 != index) {
	                	nameString = location.substring(index + 1);
	                }
	                RpmmsLog.i(TAG,
							"responseAnalysis : nameString == " + nameString, 4369);
	                if (!TextUtils.isEmpty(nameString)) {
		                extras.putString(NAME, nameString);
		                RpmmsLog.i(TAG,
								"responseAnalysis : put " + nameString
								+ " into extra", 4369);
	                } else {
		                extras.putString(
								NAME, getElemContent(primitive, NAME));
		                RpmmsLog.i(TAG,
								"responseAnalysis : put default name into extra", 4369);
	                }
	                
	                // The notification carries the extras to UpdateConfirm; the break after it
	                // skips the up-to-date toast.
	                notifyUser(context, R.drawable.newversion,
				                System.currentTimeMillis(),
				                "update.UpdateConfirm", R.string.new_version_available,
				                extras);
	                
	                break;
				}

				if (isFromUserClick) {
					RpmmsLog.e(TAG,
							"attempt to show log: "
									+ context
											.getString(R.string.package_up_to_date), 256);
					RpmmsApp.getApplication(context).showToast(
							context.getString(R.string.package_up_to_date),
							Toast.LENGTH_SHORT);
				}
                
                break;
            }
            
            // 404 and the status 604 are handled alike: logged, with a toast only when the user
            // asked. Any other status code falls out of the switch with no action.
            case HttpStatus.SC_NOT_FOUND:
            	RpmmsLog.w(TAG, "Not found of update url", 4369);
            	if (isFromUserClick) {
            		RpmmsApp.getApplication(context).showToast(
            				context.getString(R.string.package_notexist), Toast.LENGTH_SHORT);
            	}
                break;
            	
            case 604:
            	RpmmsLog.w(TAG, "Not match of update url", 4369);
            	if (isFromUserClick) {
            		RpmmsApp.getApplication(context).showToast(
            				context.getString(R.string.package_notexist), Toast.LENGTH_SHORT);
            	}
                break;
        }
    }
    
    /**
     * Builds the skin URL from flag bits defined in SetSkinActivity; a null context or negative
     * flag gives null. The first parameter starts with '?', later ones with '&': OS and
     * SCREEN_SIZE on a 480 by 800 screen give SKIN_URL?os=Android&width=480&height=800.
     */
    public static String getSkinLink(Context context, int flag) {
        if (context == null || flag < 0) {
        	return null;
        }
        
        String skinLink = SKIN_URL;
        
        if ((SetSkinActivity.OS & flag) > 0) {
        	skinLink = skinLink + "?os=";
        	skinLink = skinLink + osNameStr();
        }
        
        if ((SetSkinActivity.OS_VERSION & flag) > 0) {
        	// The OS version parameter is always the fixed text 1.6, not the device's release.
        	String strOsVer = "1.6";
        	if (!TextUtils.isEmpty(strOsVer)) {
                skinLink = skinLink + (skinLink.indexOf('?') >= 0 ? "&" : "?") + "os_version=";
                skinLink = skinLink + strOsVer;
        	}
        }
        
        if ((SetSkinActivity.SCREEN_SIZE & flag) > 0) {
        	DisplayMetrics dmMetrics = context.getResources().getDisplayMetrics();
        	String strWidth = String.valueOf(dmMetrics.widthPixels);
        	String strHeight = String.valueOf(dmMetrics.heightPixels);
        	skinLink = skinLink + (skinLink.indexOf('?') >= 0 ? "&" : "?") + "width=";
        	skinLink = skinLink + strWidth;
        	skinLink = skinLink + "&height=";
        	skinLink = skinLink + strHeight;
        }
        
        // A failed package lookup leaves out only the software_version parameter.
        if ((SetSkinActivity.SOFTWARE_VERSION & flag) > 0) {
        	String versionParam;
        	try {
        		versionParam = (skinLink.indexOf('?') >= 0 ? "&" : "?") + "software_version=" + context.getPackageManager().getPackageInfo(context
                	.getPackageName(), 0).versionName;
        	} catch (NameNotFoundException e) {
        		RpmmsLog.w(TAG, "failed to get package version name when calling getSkinLink method", 256);
        		versionParam = "";
        	}
            skinLink = skinLink + versionParam;
        }

        if ((SetSkinActivity.PREVIEW_WIDTH & flag) > 0) {
        	
        }
        
        return skinLink;
    }
	
	/**
	 * Strips leading '0' characters: "00ab12" becomes "ab12". Null, empty or all-zero input
	 * returns null, because getFirstNon0Index then reports -1.
	 */
	public static String getTrimed0Md5(String md5) {
		if (TextUtils.isEmpty(md5)) {
			return null;
		}
		
		String result = null;
		
		int index = getFirstNon0Index(md5);
		if (index >= 0 && index <= md5.length()) {
			String subString = md5.substring(index);
			result = subString;
		}
		
		return result;
	}
	
	/**
	 * Index of the first character that is not '0', or -1 for null, empty or all-zero text.
	 */
	private static int getFirstNon0Index(String str) {
		int result = -1;
		
		if (!TextUtils.isEmpty(str)) {
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) != '0') {
					result = i;
					break;
				}
			}
		}
		
		return result;
	}
	
    /**
     * Requests the update XML from the UPS address and port and passes the response to
     * responseAnalysis; isFromUserClick decides whether failures appear as toasts.
     */
    public static void checkUpdate(Context context, boolean isFromUserClick) {
        final String userAgent = "RPMMS/" + PHONE_VERSION + " (" + OS + "/1.6:"
                + PHONE_MANUFACTURER + "/" + PHONE_SERIES + ")";
        String url = String.format(UPDATE_URL_RAW, getUpsAddress(), getUpsPort());
        HttpGet getHead = new HttpGet(url);
        getHead.addHeader(HTTP.USER_AGENT, userAgent);
        
        RpmmsLog.i(TAG, "http GET: " + url + "; header: " + userAgent, 256);
        
        HttpResponse response;
        try {
        	response = getHttpResponse(HTTP_GET, null, getHead, context);
        } catch (UnknownHostException e) {
        	// getHttpResponse rethrows UnknownHostException and other IOExceptions but turns
        	// socket and protocol errors into a null response; an unknown host still reaches
        	// responseAnalysis with null, which returns at once.
        	if (isFromUserClick) {
            	RpmmsApp.getApplication(context).showToast(
                        context.getString(R.string.unable_to_fetch_new_package), Toast.LENGTH_LONG);
        	}
        	response = null;
        } catch (IOException e) {
        	RpmmsLog.e(TAG, "checkUpdate: " + e.getMessage(), 4369);
        	// Timeouts and a missing response get a toast when the user asked; every IOException
        	// ends the check without any analysis.
        	if (e instanceof NoHttpResponseException || e instanceof ConnectTimeoutException
        			|| e instanceof SocketTimeoutException) {
        		if (isFromUserClick) {
        			RpmmsApp.getApplication(context).showToast(
        					context.getString(R.string.network_time_out), Toast.LENGTH_SHORT);
        		}
        		return;
        	}
        	return;
        }

        responseAnalysis(response, context, isFromUserClick);
    }
    
	/**
	 * Posts a notification that opens UpdateConfirm with the given extras. The id comes from
	 * AccountConfigEx, so a newer notification replaces an older one, and FLAG_UPDATE_CURRENT
	 * makes the pending intent carry the newest extras; noticeDesActionString is only logged.
	 */
	private static void notifyUser(Context context, int iconID, long when,
			String noticeDesActionString, int contentResId, Bundle bundle) {
		RpmmsLog.i(TAG, "Notify user: action = "
				+ noticeDesActionString + " showContent = "
				+ context.getText(contentResId), 4369);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new Notification(iconID, null, when);
		noti.defaults |= Notification.DEFAULT_SOUND;
		// Plays the default sound on arrival, and the notification dismisses itself when tapped.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.tickerText = context.getResources().getString(
				R.string.notification_new_title)
				+ ": "
				+ context.getResources().getString(contentResId);

		Intent intent = new Intent();
		intent.setClass(context, UpdateConfirm.class);
		intent.putExtras(bundle);
		// CLEAR_TOP brings an existing UpdateConfirm forward by finishing the activities above it;
		// EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		noti.setLatestEventInfo(context, context.getText(R.string.app_name),
				context.getText(contentResId), pi);
		nm.notify(AccountConfigEx.getSoftUpgradeNotificationId(context), noti);
	}

	/**
	 * Cached result of clientInfomation, falling back to a fixed name when that returns null.
	 */
	public static String getClientInformation(Context context) {
		if (Helpers.clientVersion == null) {
			Helpers.clientVersion = Helpers.clientInfomation(context);

		}

		if (Helpers.clientVersion == null) {
			Helpers.clientVersion = "NetEase_RPMMS_AndroidClient";

		}
		return Helpers.clientVersion;
	}

	/**
	 * Maps the first five IMSI digits to m, c or t, and anything else, including a missing or
	 * short IMSI, to u; getNetStr uses the same table but returns null for the unknown case.
	 */
	private static String getSimType(Context context) {
		String strTmp = getPhoneIMSI(context);

		String netWorkID = null;
		// An IMSI of four characters or fewer cannot hold a five-digit prefix.
		if ((strTmp != null) && (strTmp.length() > 4)) {
			if (strTmp.startsWith("46000") || strTmp.startsWith("46002")) {
				// 中国移动
				netWorkID = "m";
			} else if (strTmp.startsWith("46001")) {
				// 中国联通
				netWorkID = "c";
			} else if (strTmp.startsWith("46003")) {
				// 中国电信
				netWorkID = "t";
			}
		}

		if (netWorkID != null) {
			return netWorkID;
		}

		return "u";
	}

	// 服务器类型索引
	private final static int GETSERVER_TYPE_IM_INDEX = 0;
	private final static int GETSERVER_TYPE_MAIL_INDEX = 1;
	private final static int GETSERVER_TYPE_PUSHMAIL_INDEX = 2;
	private final static int GETSERVER_TYPE_UPS_INDEX = 3;
	private final static int GETSERVER_TYPE_SOHP_INDEX = 4;
	private final static int GETSERVER_TYPE_MAX_INDEX = 4;

	// 服务器类型标志位
	private final static int GETSERVER_TYPE_IM = 0x0001;
	/**
	 * Bit flags for getServerStr; each set bit adds one server name to the dispatch request.
	 */
	private final static int GETSERVER_TYPE_MAIL = 0x0002;
	private final static int GETSERVER_TYPE_PUSHMAIL = 0x0004;
	private final static int GETSERVER_TYPE_UPS = 0x0008;
	private final static int GETSERVER_TYPE_SOHP = 0x0010;
	private final static int GETSERVER_TYPE_HTTPMAIL = 0x0020;

	/**
	 * ALL adds the HTTPMail bit to the five bits of NORMAL; NORMAL is 0x1F, the five servers whose
	 * slots doGetServerInfo fills.
	 */
	private final static int GETSERVER_TYPE_ALL = GETSERVER_TYPE_IM
			+ GETSERVER_TYPE_MAIL + GETSERVER_TYPE_PUSHMAIL
			+ GETSERVER_TYPE_UPS + GETSERVER_TYPE_SOHP
			+ GETSERVER_TYPE_HTTPMAIL;

	private final static int GETSERVER_TYPE_NORMAL = GETSERVER_TYPE_IM
			+ GETSERVER_TYPE_MAIL + GETSERVER_TYPE_PUSHMAIL
			+ GETSERVER_TYPE_UPS + GETSERVER_TYPE_SOHP;

	/**
	 * Joins the names of the set bits with commas in a fixed order: GETSERVER_TYPE_NORMAL gives
	 * "mim,mail,pushMail,ups,sohp", and 0 gives an empty string.
	 */
	private static String getServerStr(int type) {

		StringBuffer str = new StringBuffer();

		if ((type & GETSERVER_TYPE_IM) != 0) {
			str.append("mim");
		}
		if ((type & GETSERVER_TYPE_MAIL) != 0) {
			if (str.length() > 0) {
				str.append(',');
			}
			str.append("mail");
		}
		if ((type & GETSERVER_TYPE_PUSHMAIL) != 0) {
			if (str.length() > 0) {
				str.append(',');
			}
			str.append("pushMail");
		}
		if ((type & GETSERVER_TYPE_UPS) != 0) {
			if (str.length() > 0) {
				str.append(',');
			}
			str.append("ups");
		}
		
		if ((type & GETSERVER_TYPE_SOHP) != 0) {
			if (str.length() > 0) {
				str.append(',');
			}
			str.append("sohp");
		}

		if ((type & GETSERVER_TYPE_HTTPMAIL) != 0) {
			if (str.length() > 0) {
				str.append(',');
			}
			str.append("HTTPMail");
		}
		
		return str.toString();
	}
	
	/**
	 * Same IMSI table as getSimType, returning null when no prefix matches.
	 */
	private static String getNetStr(Context context) {
		String strTmp = getPhoneIMSI(context);

		if ((strTmp != null) && (strTmp.length() > 4)) {
			if (strTmp.startsWith("46000") || strTmp.startsWith("46002")) {
				// 中国移动
				return "m";
			} else if (strTmp.startsWith("46001")) {
				// 中国联通
				return "c";
			} else if (strTmp.startsWith("46003")) {
				// 中国电信
				return "t";
			}
		}

		return null;
	}
	
	//封装getServerUrl字段，参数如下：
	//net:运营商，通过获取IMSI取得，仅在移动网络时添加
	//server:请求的服务器类型
	//account:用户账户
	private static String getServerUrlStr(Context context,String netTypeName,int server_Type,String account){
		StringBuffer serverUrl = new StringBuffer();
		serverUrl.append(GET_SERVER_URL);

		String mKey = "net";
		boolean haveFirstKeyValue = false;
		// The carrier parameter is sent only on a mobile connection and ends with '&', ready for
		// the next key.
		if(netTypeName!=null && netTypeName.equals("MOBILE"))
		{
			String t = getNetStr(context);
			if(t!= null && t.length()>0)
			{
				serverUrl.append("?");
				serverUrl.append(mKey);
				serverUrl.append("=");
				serverUrl.append(t);
				serverUrl.append("&");
				haveFirstKeyValue = true;
			}
		}
		
		String strTmp = null;
		strTmp = getServerStr(server_Type);
		
		if(strTmp != null && strTmp.length()>0)
		{
			if(!haveFirstKeyValue)
			{
				serverUrl.append("?");
				haveFirstKeyValue = true;
			}
			serverUrl.append("server");
			serverUrl.append("=");
			serverUrl.append(strTmp);
		}
		
		if(account != null && account.length()>0)
		{
			// Only an account that Regex.isEmailAddress accepts is added, and it is inserted
			// without URL encoding.
			if(Regex.isEmailAddress(account))
			{
				RpmmsLog.v(TAG, "getServerUrlStr,find matches,account="+account, 4369);
				if(!haveFirstKeyValue)
				{
					serverUrl.append("?");
					haveFirstKeyValue = true;
				}
				serverUrl.append("&");
	            serverUrl.append("account");
	            serverUrl.append("=");
	            serverUrl.append(account);
			}
			else
			{
				RpmmsLog.v(TAG, "getServerUrlStr,no match,account="+account, 4369);
			}
		}

		return serverUrl.toString();
	}
	
	/**
	 * Resets the per-request state (phase, retry count, status, error type) while keeping token,
	 * service number, expiry, regAccount and the getRegInfo results.
	 */
	public static void initializeValuesExceptToken() {
		regPhase = Helpers.PHASE_INITIAL;
		regGetInfo_Count = 0;
		regStatusCode = ERROR_NONE;
		regErrorType = null;

	}

	public static void setRegAccount(String account) {
		regAccount = account;

	}

	public static void setRegAccountPassword(String accountPW) {
		regAccountPasswrod = accountPW;

	}

	public static void setRegSid(String sId) {
		regSId = sId;

	}

	// 构造一封本地邮件，writeToDb为true时写入数据库
	public static EmailContent.Message setupMessage(String strTxt,
			long accountId, long priAccountId,
			long mailboxId, String from, String to,
			String contentRawString, boolean writeToDb,
			Context context) {

		// 无发信帐户
		if (accountId == -1 || mailboxId == -1) {
			RpmmsLog.v(TAG,
					"setupMessage accountId==-1 || mailboxId==-1", 4369);
			return null;
		}

		// Builds an unread, fully loaded message whose subject and display name are strTxt; client
		// and message ids are derived from strTxt, so equal text gives equal ids. It is saved only
		// when writeToDb is true; a -1 account or mailbox id returns null before anything is
		// built.
		EmailContent.Message message = new EmailContent.Message();
		message.mDisplayName = strTxt;
		message.mTimeStamp = System.currentTimeMillis();
		message.mSubject = strTxt;
		message.mFlagRead = false;
		message.mFlagLoaded = 1;
		message.mFlagFavorite = false;
		message.mFlagAttachment = false;
		message.mFlags = 0;
		message.mServerTimeStamp = message.mTimeStamp;
		message.mClientId = "clientid " + strTxt;
		message.mMessageId = "messageid " + strTxt;
		message.mMailboxKey = mailboxId;

		message.mAccountKey = accountId;

		// from and to are parsed into addresses and packed back into the stored string form.
		message.mFrom = Address.pack(Address.parse(from));
		message.mTo = Address.pack(Address.parse(to));
		message.mFlagBigBody = 3;
		message.mText = contentRawString;

		// 设置主账号id
		message.mMainAccoutKey = priAccountId;

		if (writeToDb) {
			message.save(context);
		}

		return message;
	}

	public static Primitive httpRegRequest(int reqType, Context context) {

		// Sends one registration request and returns its reply only when it is an iq that echoes
		// the request id and whose type does not end in error; every other outcome returns null,
		// and most leave a code in regStatusCode.
		Primitive primReturn = null;
		InputStream ins = null;
		String sid = null;
		Primitive prim = null;

		// Every kind except the token request needs a token, because its primitive carries
		// regTokenValue.
		if (reqType != Helpers.HTTP_REG_GETOKEN && Helpers.regTokenValue == null) {
			RpmmsLog.e(TAG, "httpRegRequest token=null", 4369);

			Helpers.regStatusCode = ERROR_CLIENT_INVALIDTOKEN;
			return null;
		}

		// 生成SID，之后无论发送什么请求都需要生成sid
		sid = generateStrId();

		// Phases are set before sending, so a failed request leaves REGINFO_GETING or BIND_REQING,
		// the phases that getRegInfo and the bind methods accept for a retry.
		switch (reqType) {
		case HTTP_REG_GETOKEN:
			// 获取token
			ins = httpReqWrap(HTTP_POST, REG_SERVER_MCLIENT_URL,
					getTokenPrimitive(sid, context), context);
			break;
		case HTTP_REG_REGISTERINFO:
			// 根据token获取注册信息，ok error
			Helpers.regPhase = PHASE_REGINFO_GETING;
			ins = httpReqWrap(HTTP_POST, REG_SERVER_MCLIENT_URL,
					getRegInformationPrimitive(sid), context);
			break;
		case HTTP_REG_BINDEMAILACCOUNT:
			// 绑定已有邮箱帐号，ok error
			Helpers.regPhase = PHASE_BIND_REQING;
			ins = httpReqWrap(HTTP_POST, REG_SERVER_MCLIENT_URL,
					getBindEmailAccountPrimitive(sid, false), context);
			break;
		case HTTP_REG_BINDREGEMAILACCOUNT:
			// 注册并绑定邮箱帐号，ok error
			Helpers.regPhase = PHASE_BIND_REQING;
			ins = httpReqWrap(HTTP_POST, REG_SERVER_MCLIENT_URL,
					getBindEmailAccountPrimitive(sid, true), context);
			break;
		// Emulator path: a GET whose code is "KT" plus the token, the same text sendRegSMS sends,
		// together with the fixed phone number; its reply is not read and null is returned.
		case HTTP_REG_SMSSEND_EMULATOR:
			// 模拟器发送短信使用，实机不使用

			Helpers.regPhase = PHASE_SMS_SENDING;
			StringBuffer buf = new StringBuffer();
			buf.append(REG_SERVER);
			buf.append("mo/?code=");
			buf.append("KT");
			buf.append(Helpers.regTokenValue);
			buf.append("&phone=" + MOBILEPHONE_ON_EMULATOR);
			RpmmsLog.v("HTTP_REG_SMSSEND_EMULATOR", buf.toString(), 4369);

			httpReqWrap(HTTP_GET, buf.toString(), null, context);
			return null;

		case HTTP_REG_BINDAUTOREGEMAILACCOUNT:
			// 自动绑定邮箱帐号，ok error
			Helpers.regPhase = PHASE_BIND_REQING;
			ins = httpReqWrap(HTTP_POST, REG_SERVER_MCLIENT_URL, getAutoBindRegEmailAccountPrimitive(sid), context);
			break;
		// An unknown kind sends nothing; the null stream makes the parse below return null without
		// setting a new status code.
		default:
			break;
		}

		prim = getPrimitiveFromInputStream(ins);
		if (prim == null) {
			RpmmsLog.v(TAG, "httpRegRequest Req Type=" + reqType
					+ ",Server Response =null", 4369);
			primReturn = null;
		} else {

			// The root tag must end in iq.
			if (prim.getContentElement().getTagName().endsWith("iq") == false) {
				RpmmsLog.e(TAG, "prim is not iq", 4369);
				Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_NOTIQ;
				primReturn = null;
			} else {

				String strTmp = prim.getContentElement().getAttribute("type");
				// 获取sid比对
				String sidRequest = prim.getContentElement().getAttribute("id");
				if (strTmp == null || sidRequest == null) {
					// prim解析失败
					RpmmsLog.e(TAG, "type or id in prim is null", 4369);
					Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_TYPEORIDNULL;
					primReturn = null;
				} else {

					// The reply id must equal the random sid of this request, so a reply to any
					// other request is rejected.
					if (!sidRequest.equals(sid)) {
						RpmmsLog.e(TAG,
								"sid mismatch,regSId=" + sid
										+ ",while response sid=" + sidRequest, 4369);
						// 一次请求sid不吻合

						Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_SIDMISMATCH;
						primReturn = null;
					}

					else if (strTmp.endsWith("error")) {
						// 解析error
						PrimitiveElement item = prim.getElement("error");
						// An error reply always returns null; its type goes to regErrorType and
						// its errorcode into regStatusCode. A non-numeric errorcode makes
						// Integer.parseInt throw NumberFormatException out of this method, and a
						// missing error element leaves the status unchanged.
						if (item == null) {
							RpmmsLog.e(TAG,
									"get error,however error element=null!!! ", 4369);
							primReturn = null;

						} else {
							String strTmpErr = item.getAttribute("type");
							if (strTmpErr != null) {
								Helpers.regErrorType = strTmpErr;
								RpmmsLog.e(TAG, "error type="
										+ strTmpErr, 4369);
							}

							strTmpErr = item.getAttribute("errorcode");
							if (strTmpErr != null) {
								RpmmsLog.e(TAG, "error code="
										+ strTmpErr, 4369);
								Helpers.regStatusCode = Integer
										.parseInt(strTmpErr);
							}
							primReturn = null;
						}
					} else {
						primReturn = prim;
					}

				}
			}
		}
		return primReturn;
	}
	
	public static Primitive httpRegRequestForDownStream(int reqType, AccountInfo account, Context context) {

		// Down-stream form of httpRegRequest: no stored token is required, the auth code and
		// number come from account, and parse and error-reply failures are written to account
		// through setErrorCode. A null account sends nothing and returns null without any code.
		Primitive primReturn = null;
		InputStream ins = null;
		String sid = null;
		Primitive prim = null;

		// 生成SID，之后无论发送什么请求都需要生成sid
		sid = generateStrId();

		Log.v("httpRegRequestForDownStream", "Req Type=" + reqType);

		if(account !=null){
			// reqtype对应为不同的prim消息
			switch (reqType) {

			case HTTP_REG_DOWNSTEAM_RUEST_TOKEN:
				// 获取验证码
				ins = httpReqWrapForDownStream(HTTP_POST, REG_SERVER_MCLIENT_URL,
						getDownStreamAuthcodePrimitive(sid, account), account,context);
				break;
			case HTTP_REG_DOWNSTEAM_BINDEMAILACCOUNT:
				// 绑定已有邮箱帐号，ok error
				ins = httpReqWrapForDownStream(HTTP_POST, REG_SERVER_MCLIENT_URL,
						getDownStreamBindEmailAccountPrimitive(sid, false, account,context), account,context);
				break;
			case HTTP_REG_DOWNSTEAM_BINDREGEMAILACCOUNT:
				// 注册并绑定邮箱帐号，ok error
				ins = httpReqWrapForDownStream(HTTP_POST, REG_SERVER_MCLIENT_URL,
						getDownStreamBindEmailAccountPrimitive(sid, true, account,context), account,context);
				break;
			case HTTP_REG_DOWNSTEAM_BINDAUTOREGEMAILACCOUNT:
				// 自动绑定邮箱帐号，ok error
				ins = httpReqWrapForDownStream(HTTP_POST, REG_SERVER_MCLIENT_URL, 
						getDownStreamAutoBindRegEmailAccountPrimitive(sid, account,context), account,context);
				break;

			case HTTP_REG_DOWNSTEAM_REGISTERINFO:
				// 获取手机绑定的URS账号信息
				ins = httpReqWrapForDownStream(HTTP_POST, REG_SERVER_MCLIENT_URL,
						getDownStreamRegisterInfoAccountPrimitive(sid, account,context), account,context);
				break;

			default:
				break;
			}
			prim = getPrimitiveFromInputStreamForDownStream(ins,account);
		}
		
		if (prim == null) {
			RpmmsLog.v(TAG, "httpRegRequest Req Type=" + reqType
					+ ",Server Response =null", 4369);
			primReturn = null;
		} else {

			// The not-iq case, a missing type or id, and a sid mismatch set only the static
			// regStatusCode, not the account.
			if (prim.getContentElement().getTagName().endsWith("iq") == false) {
				RpmmsLog.e(TAG, "prim is not iq", 4369);
				Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_NOTIQ;
				primReturn = null;
			} else {
				// 获取type属性
				String strTmp = null;
				strTmp = prim.getContentElement().getAttribute("type");
				// 获取id属性
				String sidRequest = prim.getContentElement().getAttribute("id");
				if (strTmp == null || sidRequest == null) {
					// prim解析失败
					RpmmsLog.e(TAG, "type or id in prim is null", 4369);
					Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_TYPEORIDNULL;
					primReturn = null;
				} else {
					if (!sidRequest.equals(sid)) {
						RpmmsLog.e(TAG,
								"sid mismatch,regSId=" + sid
										+ ",while response sid=" + sidRequest, 4369);
						// 一次请求sid不吻合
						Helpers.regStatusCode = ERROR_SERVER_RESPONSE_PRIMITIVE_SIDMISMATCH;
						primReturn = null;
					}

					else if (strTmp.endsWith("error")) {
						// 解析error
						PrimitiveElement item = prim.getElement("error");
						if (item == null) {
							RpmmsLog.e(TAG, "get error,however error element=null!!! ", 4369);
							if(account != null){
								account.setErrorCode(ERROR_SERVER_RESPONSE_ERRORFIELDNULL);
							}
							primReturn = null;
						} else {
						
							String strTmpErr = item.getAttribute("type");
							if (strTmpErr != null) {
								Helpers.regErrorType = strTmpErr;
								if(account != null){
									account.setErrorType(strTmpErr);
								}
								RpmmsLog.e(TAG, "error type="
										+ strTmpErr, 4369);
							}
							
							strTmpErr = item.getAttribute("errorcode");
							if (strTmpErr != null) {
								RpmmsLog.e(TAG, "error code="
										+ strTmpErr, 4369);
								// A non-numeric errorcode leaves
								// ERROR_SERVER_RESPONSE_PARSEERORCODE on the account instead of
								// throwing.
								int parseError = ERROR_SERVER_RESPONSE_PARSEERORCODE;
								try {
									parseError = Integer.parseInt(strTmpErr);
								} catch (NumberFormatException ne) {
									// 解析失败时使用默认的错误码
								}
								if(account != null){
									account.setErrorCode(parseError);
								}
								
							}
							primReturn = null;
						}
					} else {
						primReturn = prim;
					}
				}
			}
		}
		
		return primReturn;
	}
	
	/**
	 * Sends the down-stream autobind request; on an ok reply with a non-empty account and a
	 * password, the account name joined to a fixed mail domain and the password are stored on
	 * account.
	 */
	public static boolean requestAutoRegister(AccountInfo account, Context mContext){
		//发送autobind请求，解析返回
		Primitive prim = null;
		prim = httpRegRequestForDownStream(HTTP_REG_DOWNSTEAM_BINDAUTOREGEMAILACCOUNT, account, mContext);
		if(prim != null ){
			if(prim.getContentElement() != null){
				PrimitiveElement item = prim.getContentElement();
				String strTmp = item.getAttribute("type");
				if(strTmp != null && strTmp.endsWith("ok")){
					String accountStr = item.getAttribute("account");
					String pwd = item.getAttribute("password");
					if(accountStr != null && pwd != null && accountStr.length() !=0){
						account.setEmail(accountStr + "@163.com");
						account.setPassword(pwd);
						
						return true;
					}else {
						RpmmsLog.e(TAG, "requestAutoRegister prim error,though type is ok", 4369);
						account.setErrorCode(ERROR_SERVER_RESPONSE_ERRORCODE);
						return false;
					}
				}else {
					RpmmsLog.e(TAG, "requestAutoRegister prim type is not ok", 4369);
					// A non-ok type returns false without setting an error code.
					return false;
				}
			}
		}
		
		RpmmsLog.e(TAG, "isTypeOk prim=null or prim contentelement = null", 4369);
		return false;
	}

	/**
	 * isTypeOk turns a reply into true only when its type ends in ok; failures on the way already
	 * carry their code on account.
	 */
	public static boolean requestAuthCode(AccountInfo account, Context mContext) {
		//发送获取验证码请求，解析返回
		return isTypeOk(httpRegRequestForDownStream(HTTP_REG_DOWNSTEAM_RUEST_TOKEN, account, mContext));
	}

	public static boolean requestBindAccount(AccountInfo account, Context mContext) {
		//发送bind请求，解析返回
		return  isTypeOk(httpRegRequestForDownStream(HTTP_REG_DOWNSTEAM_BINDEMAILACCOUNT, account, mContext));
	}

	public static boolean requestCreateAndBindAccount(AccountInfo account, Context mContext) {
		//发送bindreg请求，解析返回
		return isTypeOk(httpRegRequestForDownStream(HTTP_REG_DOWNSTEAM_BINDREGEMAILACCOUNT, account, mContext));
	}
	
	public static boolean requestRegisterInfo(AccountInfo account, Context mContext) {
		//发送registerinfo请求，解析返回
		Primitive prim = httpRegRequestForDownStream(HTTP_REG_DOWNSTEAM_REGISTERINFO, account, mContext);
		if(prim != null ){
			if(prim.getContentElement() != null){
				PrimitiveElement item = prim.getContentElement();
				String strTmp = item.getAttribute("type");
				if(strTmp != null && strTmp.endsWith("ok")){
					strTmp = item.getAttribute("psnumber");
					// The returned psnumber must equal the account's number exactly; an empty or
					// different one fails with ERROR_BIND_INVALID_SN.
					if(strTmp != null && strTmp.length() >0 && strTmp.equals(account.getNumber())){
						return true;
					}else{
						//服务器返回的号码为空或与发送的号码不同
						account.setErrorCode(ERROR_BIND_INVALID_SN);
						return false;
					}
				}else {
					// A non-ok reply goes through isTypeOk, which then returns false.
					return isTypeOk(prim);
				}
			}
		}
		RpmmsLog.e(TAG, "isTypeOk prim=null or prim contentelement = null", 4369);
		return false;
						
	}
	// 此处检测是否为ok
	private static  boolean isTypeOk(Primitive prim)
	{
		// A null reply means the request, the parse or one of the reply checks failed earlier.
		if (prim == null ) {
			// httprequest异常，链接异常
			RpmmsLog.e(TAG, "isTypeOk prim=null", 4369);
			return false;
		} else {
			String strTmp = prim.getContentElement().getAttribute("type");
			// 判断返回结果
			if (strTmp != null && strTmp.endsWith("ok")) {
				RpmmsLog.e(TAG, "isTypeOk prim type is ok", 4369);
				return true;
			} else {
				RpmmsLog.e(TAG, "isTypeOk prim type is not ok", 4369);
				return false;
			}
		}

	}
	

	/**
	 * Sends the registration SMS: the text "KT" plus the token to the service number, so token
	 * ab12 gives KTab12. It needs a valid token and PHASE_TOKEN_GOT; on success it moves to
	 * PHASE_SMS_SENT and zeroes the retry count for getRegInfo.
	 */
	public static boolean sendRegSMS(Context context) {

		RpmmsLog.v(TAG, "sendRegSMS", 4369);

		// 检测是否已经获得Token
		if (isTokenValid() == false) {
			RpmmsLog.v(TAG,
					"sendRegSMS,token is invalid. ", 4369);
			return false;
		} else {
			// A valid token in the wrong phase is only logged and the method falls through to
			// false.
			if (regPhase != PHASE_TOKEN_GOT) {
				RpmmsLog.e(TAG,
						"sendRegSMS regPhase is not PHASE_TOKEN_GOT,regPhase="
								+ regPhase, 4369);
			} else {
				RpmmsSmsService.sendSMS(regServiceNum, "KT" + regTokenValue,
						context);

				regPhase = PHASE_SMS_SENT;
				regGetInfo_Count = 0;
				return true;

			}
		}

		return false;
	}

	public static void sendSMSonEmulator(Context context) {
		RpmmsLog.v(TAG, "sendSMSonEmulator", 4369);
		httpRegRequest(Helpers.HTTP_REG_SMSSEND_EMULATOR, context);
	}
	
	/**
	 * Returns the type name of the first connected network, such as WIFI or MOBILE, or null when
	 * none is connected; getServerUrlStr compares the result with MOBILE.
	 */
	public static String getNetworkAvailableTypeName(Context context){
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(connectivityManager == null)
		{
			RpmmsLog.w(TAG, "couldn't get connectivity manager", 4369);
		}
		else
		{
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						RpmmsLog.v(TAG, "network is available", 4369);
						return networkInfo[i].getTypeName();
					}
				}
			}
		}
		RpmmsLog.v(TAG, "network is not available", 4369);
		return null;
	}

	/**
	 * Same scan as getNetworkAvailableTypeName, returning only whether any network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(connectivityManager == null)
		{
			RpmmsLog.w(TAG, "couldn't get connectivity manager", 4369);
		}
		else
		{
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						RpmmsLog.v(TAG, "network is available", 4369);
						return true;
					}
				}
			}
		}
		RpmmsLog.v(TAG, "network is not available", 4369);
		return false;
	}

	/**
	 * Reports roaming only when the active network is mobile and TelephonyManager says it roams;
	 * Wi-Fi or no network gives false.
	 */
	public boolean isNetworkRoaming(Context c) {
		ConnectivityManager connectivity = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (connectivity == null) {
			RpmmsLog.w(TAG, "couldn't get connectivity manager", 4369);
		} else {
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			if (activeNetwork != null
					&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (tm.isNetworkRoaming()) {
					RpmmsLog.v(TAG, "network is roaming", 4369);
					return true;
				} else {
					RpmmsLog.v(TAG, "network is not roaming", 4369);
				}
			} else {
				RpmmsLog.v(TAG, "not using mobile network", 4369);
			}
		}
		return false;
	}

	/**
	 * The bytes are all ASCII, so the String holds the same characters whatever the default
	 * charset.
	 */
	public static String generateStrId() {
		return new String(generateId());
	}

	/**
	 * Length is 10 plus nextInt(11), so 10 to 20 characters, each picked from MULTIPART_CHARS;
	 * nextInt returning 4 gives a 14-character id.
	 */
	public static byte[] generateId() {
		Random ra = new Random();
		byte[] results = new byte[10 + ra.nextInt(11)];
		for (int i = 0; i < results.length; i++) {
			results[i] = MULTIPART_CHARS[ra.nextInt(MULTIPART_CHARS.length)];
		}
		return results;
	}

	/**
	 * Sends a down-stream request and returns the body stream only for status 200; execute and
	 * encoding failures are written to account, while another status returns null without a code.
	 */
	public static InputStream httpReqWrapForDownStream(int methodType, String url,
			String strPrim, AccountInfo account, Context mContext) {

		InputStream ins = null;
		HttpPost httppost = null;
		HttpGet httpget = null;
		StringEntity se = null;

		HttpResponse resopnse = null;

		if (url == null) {
			RpmmsLog.e("httpReqWrapForDownStream", "url=null", 4369);
			account.setErrorCode(ERROR_HTTP_CLIENT_NULLURL);
			return null;
		}

		switch (methodType) {
		case HTTP_POST:
			httppost = new HttpPost(url);

			if (strPrim != null) {
				try {
					se = new StringEntity(strPrim, "UTF-8");
					se.setContentType("text/xml");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					RpmmsLog.e("StringEntity UnsupportedEncodingException", e
							.getMessage(), 4369);
					
					// An encoding failure stops the request with ERROR_CLIENT_BASE.
					account.setErrorCode(ERROR_CLIENT_BASE);
				
					return null;
				}
				httppost.setEntity(se);

			}

			break;
		case HTTP_GET:
			httpget = new HttpGet(url);
			break;

		default:
			break;

		}
		// 发出请求
		resopnse = getHttpResponseForDownStream(methodType, httppost, httpget,account,
				mContext);

		if (resopnse != null) {
			ins = null;
			if (resopnse.getStatusLine().getStatusCode() == 200) {
					ins = getEntityContent(resopnse);
			} else {
				ins = null;
			}
		} else {
			ins = null;
		}

		return ins;
	}
	
	/**
	 * Sends a POST with an XML body or a GET, and returns the body stream only for status 200.
	 * Exceptions from getHttpResponse are logged and turned into null after getHttpResponse has
	 * set the status code; a non-200 status returns null without changing regStatusCode.
	 */
	public static InputStream httpReqWrap(int methodType, String url,
			String strPrim, Context mContext) {

		InputStream ins = null;
		HttpPost httppost = null;
		HttpGet httpget = null;
		StringEntity se = null;

		HttpResponse resopnse = null;

		if (url == null) {
			RpmmsLog.v("HttpReqWrap", "url=null", 4369);
			regStatusCode = ERROR_HTTP_CLIENT_NULLURL;
			return null;
		}

		switch (methodType) {
		case HTTP_POST:
			httppost = new HttpPost(url);

			// The body is UTF-8 text with content type text/xml; a null strPrim sends no body.
			if (strPrim != null) {
				try {
					se = new StringEntity(strPrim, "UTF-8");
					se.setContentType("text/xml");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					RpmmsLog.e("StringEntity UnsupportedEncodingException",
							e.getMessage(), 4369);
				}
				httppost.setEntity(se);

			}

			break;
		case HTTP_GET:
			httpget = new HttpGet(url);
			break;

		default:
			break;

		}
		// 发出请求
		try {
			resopnse = getHttpResponse(methodType, httppost, httpget, mContext);
		} catch (IOException e) {
			RpmmsLog.e(TAG, e.getMessage(), 4369);
			resopnse = null;
		}

		if (resopnse != null) {
			ins = null;
			if (resopnse.getStatusLine().getStatusCode() == 200) {
				ins = getEntityContent(resopnse);
			} else {
				ins = null;
			}
		} else {
			ins = null;
		}

		return ins;
	}

	/**
	 * Runs a down-stream request on the long-lived client; each exception class sets its own code
	 * on account and returns null, and a null request object returns null with no code.
	 */
	private static HttpResponse getHttpResponseForDownStream(int methodType, 
			HttpPost httppost, HttpGet httpget, AccountInfo account,
			Context mContext) {

		HttpResponse resopnse = null;

		buildHttpClientForDownSteam();
		// Because this client is reused, the proxy from an earlier call is removed first and set
		// again only while a WAP connection is active.
		httpclientForDownSteam.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);

		//模拟wap代理访问网络
        if (PhoneUtil.isWAPTypeActivie(mContext)){
            // Requests go through the WAP gateway on port 80; getFixedHost lets a system property
            // replace its address.
            HttpHost proxy = new HttpHost(getFixedHost("10.0.0.172"), 80);
            httpclientForDownSteam.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }		

		switch (methodType) {
		case HTTP_POST:
			try {
				if (httppost != null) {
					resopnse = httpclientForDownSteam.execute(httppost);
				}

			} catch (SocketException e) {
				RpmmsLog.e(TAG, "SocketException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}
				if(account != null ){
					account
					.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_SOCKET_EXCEPTION);
				}
				return null;
			} catch (UnknownHostException e) {
				RpmmsLog.e(TAG, "UnknownHostException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}
				if(account != null ){
					account.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_UNKNOWHOSTEXCEPTION);
				}
				return null;
			} catch (ClientProtocolException e) {
				RpmmsLog.e(TAG, "ClientProtocolException in HttpPostReq!", 4369);
				e.printStackTrace();
				if(account!= null){
				account.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_CLIENTPROTOCOLEXCEPTION);
				}
				return null;
			} catch (IOException e) {
				RpmmsLog.e(TAG, "IOException in HttpPostReq!", 4369);
				e.printStackTrace();
				if(account != null ){
				account
						.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION);
				}
				return null;
			}

			break;
		case HTTP_GET:
			try {
				if (httpget != null) {
					resopnse = httpclientForDownSteam.execute(httpget);
				}
			} catch (SocketException e) {
				RpmmsLog.e(TAG, "SocketException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}
				if(account != null ){
					account
					.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_SOCKET_EXCEPTION);
				}
				return null;
			} catch (UnknownHostException e) {
				RpmmsLog.e(TAG, "UnknownHostException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}
				if(account != null ){
					account.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_UNKNOWHOSTEXCEPTION);
				}
				return null;
			} catch (ClientProtocolException e) {
				RpmmsLog.e(TAG, "ClientProtocolException in HttpPostReq!", 4369);
				e.printStackTrace();
				if(account!= null){
				account.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_CLIENTPROTOCOLEXCEPTION);
				}
				return null;
			} catch (IOException e) {
				RpmmsLog.e(TAG, "IOException in HttpPostReq!", 4369);
				e.printStackTrace();
				if(account != null ){
				account
						.setErrorCode(ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION);
				}
				return null;
			}
			break;

		default:
			break;
		}

		return resopnse;

	}
	
	/**
	 * Executes one request on the shared client. SocketException, ClientProtocolException and
	 * other non-IO exceptions set regStatusCode and give null; UnknownHostException and other
	 * IOExceptions set it and are rethrown. A null request object for the chosen method returns
	 * null.
	 */
	private static HttpResponse getHttpResponse(int methodType,
			HttpPost httppost, HttpGet httpget, Context mContext)
			throws IOException {

		HttpResponse resopnse = null;

		buildHttpClient();
		// Automatic redirects are off so that responseAnalysis sees a 302 and follows it itself.
		HttpClientParams.setRedirecting(httpclient.getParams(), false);
        //模拟wap代理访问网络
        if (PhoneUtil.isWAPTypeActivie(mContext)){
            HttpHost proxy = new HttpHost(getFixedHost("10.0.0.172"), 80);
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

		switch (methodType) {
		case HTTP_POST:
			if (httppost == null) {
				return null;
			}
			// SocketException, UnknownHostException and ClientProtocolException are subclasses of
			// IOException, so their catches must come before the IOException catch.
			try {
				resopnse = httpclient.execute(httppost);
			} catch (SocketException e) {
				Log.e(TAG, "SocketException in HttpPostReq!");
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_SOCKET_EXCEPTION;
				resopnse = null;
			} catch (UnknownHostException e) {
				RpmmsLog.e(TAG, "UnknownHostException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_UNKNOWHOSTEXCEPTION;
				throw e;
			} catch (ClientProtocolException e) {
				RpmmsLog.e(TAG,
						"ClientProtocolException in HttpPostReq!", 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_CLIENTPROTOCOLEXCEPTION;
				resopnse = null;
			} catch (IOException e) {
				RpmmsLog.e(TAG, "IOException in getHttpResponse!"
						+ " Exception: " + e.toString(), 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION;
				throw e;
			} catch (Exception e) {
				RpmmsLog.e(TAG, "Exception in getHttpResponse!"
						+ e.toString(), 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION;
				resopnse = null;
			}
			break;
		case HTTP_GET:
			if (httpget == null) {
				return null;
			}
			try {
				resopnse = httpclient.execute(httpget);
			} catch (SocketException e) {
				Log.e(TAG, "SocketException in HttpPostReq!");
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_SOCKET_EXCEPTION;
				resopnse = null;
			} catch (UnknownHostException e) {
				RpmmsLog.e(TAG, "UnknownHostException in HttpPostReq!", 4369);
				if ((mContext != null) && !isNetworkAvailable(mContext)) {
					RpmmsLog.e(TAG, "Network is not Available now!", 4369);
				}

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_UNKNOWHOSTEXCEPTION;
				throw e;
			} catch (ClientProtocolException e) {
				RpmmsLog.e(TAG,
						"ClientProtocolException in HttpPostReq!", 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_CLIENTPROTOCOLEXCEPTION;
				resopnse = null;
			} catch (IOException e) {
				RpmmsLog.e(TAG, "IOException in getHttpResponse!"
						+ " Exception: " + e.toString(), 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION;
				throw e;
			} catch (Exception e) {
				RpmmsLog.e(TAG, "Exception in getHttpResponse!"
						+ e.toString(), 4369);
				e.printStackTrace();

				regStatusCode = ERROR_HTTP_CLIENT_EXECUTE_IOEXCEPTION;
				resopnse = null;
			}
			break;

		default:
			break;
		}
		// Reached on every path that does not rethrow; the next call then builds a new client with
		// fresh parameters.
		httpclient = null;

		return resopnse;

	}

	/**
	 * Builds the shared client if absent: 20-second connect and read timeouts, an 8 KB socket
	 * buffer, Expect: 100-continue, only the plain http scheme with default port 80, a thread-safe
	 * connection manager and the best-match cookie policy.
	 */
	private static void buildHttpClient() {
		if (httpclient == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpProtocolParams.setUseExpectContinue(params, true);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			httpclient = new DefaultHttpClient(manager, params);
			httpclient.getParams().setParameter("http.protocol.cookie-policy", "best-match");
		}
	}

	/**
	 * Same settings as buildHttpClient, for the down-stream client.
	 */
	private static void buildHttpClientForDownSteam() {
		if (httpclientForDownSteam == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpProtocolParams.setUseExpectContinue(params, true);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			httpclientForDownSteam = new DefaultHttpClient(manager, params);
			httpclientForDownSteam.getParams().setParameter("http.protocol.cookie-policy", "best-match");
		}
	}

	/**
	 * Returns the response entity's stream; read failures set regStatusCode and give null.
	 */
	private static InputStream getEntityContent(HttpResponse resopnse) {
		InputStream ins = null;
		try {
			if (resopnse != null) {
				ins = resopnse.getEntity().getContent();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IllegalStateException", e.getMessage(), 256);
			regStatusCode = ERROR_HTTP_RESPONSE_GETCONTENT_ILLEGALSTATEECXEPTION;
			ins = null;
		} catch (IOException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IOException", e.getMessage(), 256);
			regStatusCode = ERROR_HTTP_RESPONSE_GETCONTENT_IOEXCEPTION;
			ins = null;
		}
		return ins;
	}

	private static Primitive getPrimitiveFromInputStream(InputStream ins) {
		Primitive prim = null;
		try {
			if (ins != null) {
				// CloseShieldInputStream stops the parser from closing the response stream, so
				// closing it is left to the caller.
				prim = new XmlPrimitiveParser().parse(new CloseShieldInputStream(ins));
			}
		} catch (SAXException e) {
			e.printStackTrace();
			RpmmsLog.e("Response SAXException", e.getMessage(), 256);
			regStatusCode = ERROR_HTTP_RESPONSE_XMLPARSE_SAXEXCEPTION;
			prim = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IllegalStateException", e.getMessage(), 256);
			regStatusCode = ERROR_HTTP_RESPONSE_XMLPARSE_ILLEGALSTATEECXEPTION;
			prim = null;
		} catch (IOException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IOException", e.getMessage(), 256);
			regStatusCode = ERROR_HTTP_RESPONSE_XMLPARSE_IOEXCEPTION;
			prim = null;
		} catch (ParserException e) {
			e.printStackTrace();
			RpmmsLog.e(TAG, "getRegToken ParserException", 256);
			regStatusCode = ERROR_HTTP_RESPONSE_XMLPARSE_PARSEREXCEPTIOIN;
			prim = null;
		}
		return prim;
	}

	/**
	 * Same parse as getPrimitiveFromInputStream, but parse failures are written onto account and
	 * the stream is always closed in finally.
	 */
	private static Primitive getPrimitiveFromInputStreamForDownStream(InputStream ins, AccountInfo account) {
		Primitive prim = null;
		try {
			if (ins != null) {
				prim = new XmlPrimitiveParser().parse(new CloseShieldInputStream(ins));
			}
		} catch (SAXException e) {
			e.printStackTrace();
			RpmmsLog.e("Response SAXException", e.getMessage(), 256);
			if (account != null) {
				account.setErrorCode(ERROR_HTTP_RESPONSE_XMLPARSE_SAXEXCEPTION);
			}
			prim = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IllegalStateException", e.getMessage(), 256);
			if (account != null) {
				account.setErrorCode(ERROR_HTTP_RESPONSE_XMLPARSE_ILLEGALSTATEECXEPTION);
			}
			prim = null;
		} catch (IOException e) {
			e.printStackTrace();
			RpmmsLog.e("Response IOException", e.getMessage(), 256);
			if (account != null) {
				account.setErrorCode(ERROR_HTTP_RESPONSE_XMLPARSE_IOEXCEPTION);
			}
			prim = null;
		} catch (ParserException e) {
			e.printStackTrace();
			RpmmsLog.e(TAG, "getRegToken ParserException", 256);
			if (account != null) {
				account.setErrorCode(ERROR_HTTP_RESPONSE_XMLPARSE_PARSEREXCEPTIOIN);
			}
			prim = null;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
		}
		return prim;
	}

	/**
	 * Element names in the update reply that are also bundle keys for UpdateConfirm.
	 */
	public static final String MD5 = "md5";
	public static final String FUNCTION = "function";
	public static final String BUGFIX = "bugfix";
	public static final String OTHERS = "others";

	public static final String DOWNLOAD = "download";

	public static final int BUFF_SIZE = 1024;

	/**
	 * Hex MD5 of the stream read to its end in 1 KB chunks; the stream is not closed. BigInteger
	 * with signum 1 keeps the value positive and toString(16) drops leading zeros, so a digest
	 * whose first byte is 0x0f gives 31 characters; any exception gives null.
	 */
	public static String getMD5(InputStream is) {
		if (is == null) {
			return null;
		}
		byte[] buff = new byte[BUFF_SIZE];

		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			int num = 0;
			while ((num = is.read(buff, 0, BUFF_SIZE)) != -1) {
				md5.update(buff, 0, num);
			}
		} catch (Exception e) {
			RpmmsLog.e(TAG, "get md5 failed.", 4369);
			e.printStackTrace();
			return null;
		}
		BigInteger bigMD5 = new BigInteger(1, md5.digest());
		return bigMD5.toString(16);
	}

	/**
	 * Formats with sdf and swaps the space for a T, giving text in the form yyyy-MM-ddTHH:mm:ss.
	 */
	public static String getDate(long time) {
		Date date = new Date(time);
		return Helpers.dateConvert(Helpers.sdf.format(date));
	}

	public static String getDate(Date date) {
		return Helpers.dateConvert(Helpers.sdf.format(date));
	}

	/**
	 * The split with limit 2 only tests whether a space exists; replace then changes every space,
	 * not only the first. A null date throws NullPointerException.
	 */
	public static String dateConvert(String date) {
		String trimDate = null;
		String[] strings = date.split(" ", 2);
		if (strings.length == 2) {
			trimDate = date.replace(" ", "T");
		} else {
			trimDate = date;
		}
		return trimDate;
	}
		
	/**
	 * Reports an install or uninstall as a POST with no body to uri or REPORT_DEFAULT_URI, with
	 * method, client, ver, id, mobile, os and os_version query parameters; each empty value is
	 * left out.
	 */
	public static boolean reportInstallOrUninstall(int command, String uri, Context context) {
		if (context == null || (command != INSTALL && command != UNINSTALL)) {
			RpmmsLog.e(TAG, "invalid input for method reportInstallOrUninstall", 256);
			return false;
		}

		StringBuilder urlBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(uri)) {
			urlBuilder.append(uri);
		} else {
			urlBuilder.append(REPORT_DEFAULT_URI);
		}
		urlBuilder.append("?").append("method=");
		if (command == INSTALL) {
			urlBuilder.append("install");
		} else {
			urlBuilder.append("uninstall");
		}

		// Only the product name is URL encoded; the other values are appended as they are.
		String value = getEndProductName();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("client=").append(value);
		}
		
		value = getClientVersion(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("ver=").append(value);
		}
		
		value = getPhoneImei(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("id=").append(value);
		}
		
		value = getPhoneNumber(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("mobile=").append(value);
		}

		value = getOsName();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("os=").append(value);
		}

		value = getOsVersion();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("os_version=").append(value);
		}

		String url = urlBuilder.toString();
		RpmmsLog.i(TAG, "http post: " + url, 256);
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			RpmmsLog.e(TAG,
					"IllegalArgumentException thrown when creating HttpPost with " + url, 256);
			return false;
		}
		
		HttpResponse resopnse = null;
		try {
			// IOExceptions from getHttpResponse end as a null response and a false result.
			resopnse = getHttpResponse(HTTP_POST, httpPost, null, context);
		} catch (IOException e) {
			RpmmsLog.e(TAG, e.getMessage(), 4369);
			resopnse = null;
		}
		
		if (resopnse == null) {
			RpmmsLog.e(TAG, "method getHttpResponse returns null!", 256);
			return false;
		}
		
		int code = resopnse.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_NOT_FOUND) {
			return true;
		} else {
			RpmmsLog.w(TAG,
					"failed to report install or uninstall information, http-post response code is "
					+ code, 256);
			return false;
		}
	}
	
	/**
	 * Reports a downloaded update as a GET with method=autoupdate, the same client fields as
	 * reportInstallOrUninstall but mobile from AccountConfigEx, and update_ver set to version. The
	 * response is not read: once the GET object is built the method returns true, even when the
	 * request throws.
	 */
	public static boolean reportNewUpdate(String version, String uri, Context context) {
		if (context == null) {
			RpmmsLog.e(TAG, "invalid input for method reportNewUpdate", 256);
			return false;
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(uri)) {
			urlBuilder.append(uri);
		} else {
			urlBuilder.append(REPORT_DEFAULT_URI);
		}
		urlBuilder.append("?").append("method=").append("autoupdate");

		String value = getEndProductName();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("client=").append(value);
		}
		
		value = getClientVersion(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("ver=").append(value);
		}
		
		value = getPhoneImei(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("id=").append(value);
		}
		
		value = AccountConfigEx.getAccountNumber(context);
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("mobile=").append(value);
		}
		
		value = getOsName();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("os=").append(value);
		}

		value = getOsVersion();
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.append("&").append("os_version=").append(value);
		}
		
		// version is appended without encoding; a null version becomes the text null.
		urlBuilder.append("&").append("update_ver=").append(version);
		String url = urlBuilder.toString();
		RpmmsLog.i(TAG, "report new package download. http get: " + url, 256);
		
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			RpmmsLog.e(TAG,
					"IllegalArgumentException thrown when creating HttpGet with " + url, 256);
			return false;
		}
		
        try {
        	getHttpResponse(HTTP_GET, null, httpGet, context);
        } catch (IOException e) {
        	RpmmsLog.e(TAG,
        			"IOException thrown when report new update to server", 4369);
        }
		
		return true;
	}
	
	/**
	 * 获取URL编码后的手机型号作为product名称。
	 * @return product 名称，失败时为空串
	 */
	private static String getEndProductName() {
		String name = Build.MODEL;
		if (!TextUtils.isEmpty(name)) {
			try {
				name = URLEncoder.encode(name, "UTF-8");
				// URLEncoder writes spaces as '+', which this turns into %20: model "Model X"
				// gives "Model%20X".
				name = name.replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				RpmmsLog.e(TAG, "Failed to encode to scheme UTF-8: " + name, 256);
				name = "";
			} catch (PatternSyntaxException e) {
				RpmmsLog.e(TAG,
						"Failed to replace all '+' with %20: " + name, 256);
				name = "";
			}
		} else {
			name = "";
		}
		
		return name;
	}
	
	/**
	 * Package versionName cut at its first space, so "1.2.3 beta" gives "1.2.3"; an empty string
	 * on a failed lookup or a null context.
	 */
	private static String getClientVersion(Context context) {
		String version = "";
		
		if (context != null) {
			try {
				version = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				RpmmsLog.w(TAG, "failed to get the rpmms version", 256);
				version = "";
			}
			
			if (!TextUtils.isEmpty(version)) {
				int index = version.indexOf(" ");
				if (index > 0) {
					version = version.substring(0, index);
				}
			}
		} else {
			RpmmsLog.w(TAG, "invalid input when calling getClientVersion()", 256);
		}
		
		return version;
	}
	
	/**
	 * IMEI from TelephonyManager; a null context gives an empty string, and a missing service or
	 * device id gives null, which the report methods skip.
	 */
	private static String getPhoneImei(Context context) {
		String imei = null;
		
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} else {
			imei = "";
			RpmmsLog.w(TAG, "invalid input when calling getPhoneImei()", 256);
		}
		
		return imei;
	}
	
	/**
	 * Line-1 number, with the same null handling as getPhoneImei.
	 */
	private static String getPhoneNumber(Context context) {
		String number = null;
		
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			if (tm != null) {
				number = tm.getLine1Number();
			}
		} else {
			number = "";
			RpmmsLog.w(TAG, "invalid input when calling getPhoneImei()", 256);
		}
		
		return number;
	}
	
	/**
	 * First reads the IMEI: when it is empty or only zeros, such as "000000000000000",
	 * MOBILEPHONE_ON_EMULATOR is returned; otherwise the line-1 number is returned, which may be
	 * null.
	 */
	public static String getPhoneLine1Number(Context context) {
		TelephonyManager TeleInfo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String strTmp = null;

		strTmp = TeleInfo.getDeviceId();
		
		if (strTmp != null) {
			RpmmsLog.v("Netalbum Telephony info", "DeviceId IMEI=" + strTmp, 4369);
		} else {
			RpmmsLog.v("Netalbum Telephony info", "DeviceId IMEI=null", 4369);
		}
		
		// IMEI 为空或全0时视为模拟器
		if((null == strTmp) || strTmp.equals("") || strTmp.matches("0+"))
		{
			return Helpers.MOBILEPHONE_ON_EMULATOR;
		}

		strTmp = TeleInfo.getLine1Number();
		
		return strTmp;
	}
	
	/**
	 * Opens a GET for a package download, resuming at byte pos when pos is above 0. Returns null
	 * for an empty url, a negative pos, a null response, a status outside 200 to 399, or a resume
	 * the server does not honour; IOExceptions from the request are rethrown.
	 */
	public static MailBufferedInputStream getPackageContent(String url, long pos, Context context) throws IOException{
        if(TextUtils.isEmpty(url)||pos<0){
            return null;
        }
        
        MailBufferedInputStream result = null;
    
        HttpGet head = new HttpGet(url);
        if(pos>0){
            // Example: pos 2048 sends RANGE: bytes=2048-, asking for everything from that byte on.
            String requestStr = "bytes="+pos+"-";
            head.addHeader("RANGE", requestStr);
            RpmmsLog.i(TAG, "be about to resume-broken-download, old file size == "+pos, 256);
        }
        HttpResponse response;
		try {
			response = getHttpResponse(HTTP_GET, null, head, context);
		} catch (IOException e) {
			RpmmsLog.e(TAG, "getPackageContent: IOException thrown when calling getHttpResponse method", 4369);
			throw e;
		}
        
        if (response != null) {
            int code = response.getStatusLine().getStatusCode();
            if(code<HttpStatus.SC_OK||code>=HttpStatus.SC_BAD_REQUEST){// not 2xx or 3xx
                RpmmsLog.e(TAG, "failed to get package at: "+url+", server returned "+code, 256);
                return null;
            }
    		
    		// A resume needs a Content-Range header in the reply; without one the server has sent
    		// the whole file instead of the tail, so no stream is returned.
    		RpmmsLog.i(TAG, "http get succeeded. New package found at "+ url, 256);
    		
            // 续传时需要服务器返回 Content-Range
            if(pos ==0 || (pos>0 && response.getFirstHeader("Content-Range")!=null)){
                InputStream ins = getEntityContent(response);
                if(ins!=null){
                	result = new MailBufferedInputStream(ins);
                    if(pos>0){
                        RpmmsLog.i(TAG, "Succeed to get data input stream when resume-broken-download", 256);
                    }
                }else{
                    RpmmsLog.e(TAG, "getPackageContent: failed to get inputstream from httpresponse", 4369);
                }
            }else{
                RpmmsLog.w(TAG, "server doesn't support resume-broken-download when calling getNewPackageContent()", 256);
            }
        }
        return result;
    }

	/**
	 * Formats the first line of /proc/version as three lines: kernel version, then builder
	 * user@host with the build number, then the rest; returns Unavailable when the file cannot be
	 * read or the line does not match.
	 */
	private static String getFormattedKernelVersion() {
		String procVersionStr;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}

			// Groups: 1 the version after two leading words, 2 the user with an optional @host cut
			// at the first dot, 3 the token after the second parenthesised part, 4 everything
			// after an optional PREEMPT.
			final String PROC_VERSION_REGEX = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";
			Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(procVersionStr);
			if (!m.matches()) {
				RpmmsLog.e(TAG, "Regex did not match on /proc/version: " + procVersionStr, 4369);
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				RpmmsLog.e(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups", 4369);
				return "Unavailable";
			} else {
				return new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ")
						.append(m.group(3)).append("\n").append(m.group(4)).toString();
			}
		} catch (IOException e) {
			RpmmsLog.e(TAG, "IO Exception when getting kernel version for Device Info screen" + e, 4369);
			return "Unavailable";
		}
	}

	/**
	 * "Android" followed by the current time in milliseconds; two calls within the same
	 * millisecond give the same id.
	 */
	public static String getUid() {
		return OS + Long.toString(System.currentTimeMillis());
	}

	public static boolean isStatusClientError(int status) {
		return status >= 400 && status < 500;
	}

	/**
	 * Completed means success (2xx) or an error (4xx or 5xx), so 1xx and 3xx codes such as 304 are
	 * not completed.
	 */
	public static boolean isStatusCompleted(int status) {
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}

	public static boolean isStatusError(int status) {
		return status >= 400 && status < 600;
	}

	public static boolean isStatusServerError(int status) {
		return status >= 500 && status < 600;
	}

	public static boolean isStatusSuccess(int status) {
		return status >= 200 && status < 300;
	}

	/**
	 * Lowercases and trims, then drops parameters after ';': "Text/HTML; charset=UTF-8" gives
	 * "text/html". A null input raises NullPointerException, which is caught and turned into null.
	 */
	public static String sanitizeMimeType(String mimeType) {
		try {
			mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

			final int semicolonIndex = mimeType.indexOf(';');
			if (semicolonIndex != -1) {
				mimeType = mimeType.substring(0, semicolonIndex);
			}
			return mimeType;
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * Stores the last path segment of an .apk location under NAME; the whole location must end in
	 * .apk, so one followed by a query string is ignored.
	 */
	private static void setExtraName(Bundle extras, String location, String defaultName) {
		if (extras != null && !TextUtils.isEmpty(location) && !TextUtils.isEmpty(defaultName)
				&& location.matches(".*\\.apk")) {
			int index = location.lastIndexOf("/");
			if (-1 != index) {
				String nameString = location.substring(index + 1);
				if (!TextUtils.isEmpty(nameString)) {
					extras.putString(NAME, nameString);
				} else {
					extras.putString(NAME, defaultName);
				}
			}
		}
	}

	public class LogsConfig {
		public static final boolean LOGD = true;
		public static final boolean LOGE = true;
		public static final boolean LOGI = true;
		public static final boolean LOGV = true;
		public static final boolean LOGW = true;
	}
}
