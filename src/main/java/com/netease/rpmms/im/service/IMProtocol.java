/*
 * Builds outgoing protocol packets and reads incoming ones for an instant-messaging link, on top
 * of integer constants that name services, commands, property tags, presence states and server
 * response codes. Each builder creates a LinkFrame from a service id, a command id and the shared
 * serial id, then appends body fields in a fixed order the server reads back in that order. Each
 * parser first calls parsePacket, which turns the frame's response code into 200 or a negated
 * error and records failures in lastErrorCode, before reading body fields in sequence. Contact and
 * blacklist bodies are serialized into a BufferStream and deflated by formPacket once they reach
 * 1024 bytes; getBufferStreamFromPacket undoes this on receipt. The single instance keeps mutable
 * state between calls: the streamed-upload counter seq, the reused StringBuffer sb and the last
 * error code.
 */
package com.netease.rpmms.im.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.netease.rpmms.im.engine.Address;
import com.netease.rpmms.im.engine.BlackList;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.engine.Message;
import com.netease.rpmms.im.service.old.AndroidSystemService;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms16.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Holds the protocol constants plus stateless builders and parsers; the private constructor means
 * callers reach the instance methods only through getInstance.
 */
public class IMProtocol {
	/**
	 * TAG_ constants are integer keys for Property fields; a builder sets them with typed setters
	 * and the reader must fetch each with the matching getter.
	 */
	public static final int TAG_COMPRESS = 0x1;
	public static final int TAG_INTERVAL = 0x20001;
	public static final int TAG_DEFAULTINTERVAL = 0x20002;
	public static final int TAG_DATAVERSION = 0x20003;
	public static final int TAG_FIRSTLOGIN = 0x20004;

	/**
	 * The CLIENT_TYPE_ ints and ClientType_ shorts share the values 0 to 3, so either set
	 * identifies the same client kind on the wire.
	 */
	public static final int TAG_CLIENTTYPE = 0x5;
	public static final int TAG_CLIENT_VERSION = 0xa0003;
	public static final int TAG_CLIENT_TYPE = 0xa0002;
	public static final int TAG_CLIENT_SOFT_VERSION = 0xA0006;
	public static final int TAG_CLIENT_OS = 0xA000d;
	public static final int TAG_CLIENT_KEY = 0x2;
	public static final int TAG_AUTH_MOBILE = 0x2000A;
	public static final int TAG_AUTH_URS = 0x2000B;
	public static final int TAG_AUTH_FREEMAIL = 0x2000C;

	public final static String STR_CLIENT_OS = "Android";

	public final static int CLIENT_TYPE_MOBILE = 1;
	public final static int CLIENT_TYPE_PC = 0;
	public final static int CLIENT_TYPE_WEB = 2;
	public final static int CLIENT_TYPE_MANAGERCONSOLE = 3;

	/**
	 * CLIENT_CAPBILITY and CLIENT_ABLITY hold the same value 0xa0010, so either name selects one
	 * tag.
	 */
	public static final int CLIENT_CAPBILITY = 0xa0010;
	public static final int CLIENT_ABLITY = 0xa0010;
	public static final short ClientType_MOBILE = 0x1;
	public static final short ClientType_PC = 0;
	public static final short ClientType_WEB = 0x2;
	public static final short ClientType_ManagerConsole = 0x3;
	public static final short ClientType_Unknown = 0x2710;
	public static final int CONTACTID = 0x150001;
	public static final int USERID = 0x150002;
	public static final int CLIENT_TYPE_UNKNOWN = 0x64;
	public static final int FRIENDNAME = 0x150003;
	public static final int FRIENDTEL = 0x150004;
	public static final int FRIENDSTATE = 0x150006;
	public static final int CLIENT_TYPE_NORMAL_SMS = 4;
	public static final int CLIENT_TYPE_SYS_SMS = 5;
	public static final int DEFAULTTEL = 0x150005;
	public static final int BLOCK = 0x150007;
	public static final int BLOCKME = 0x150008;
	public static final int UPDATETIME = 0x150009;
	public static final int VERSION = 0x15000A;
	public static final int VALID = 0x15000B;
	public static final int PARENT = 0x15000C;
	public static final int EMAIL = 0x15000D;
	public static final int FRIENDSTATECHANGE = 0x15000F;
	/**
	 * PRES_ and PresID_ constants carry identical numbers: 0 offline, 1 online, 2 hide, 257 busy,
	 * 258 leave.
	 */
	public static final int PRES_OFFLINE = 0;
	public static final int PRES_ONLINE = 1;
	public static final int PRES_HIDE = 2;
	public static final int PRES_BUSY = 257;
	public static final int PRES_LEAVE = 258;
	public static final int DEFAULTEMAIL = 0x15000E;
	public static final int MSGTYPE_TEXT = 1;
	public static final int MSGTYPE_FILETRANS = 2;
	public static final int MSGTYPE_AUDIO = 3;
	public static final int MSGTYPE_VIDEO = 4;

	public static final int SESSION_NORMAL = 1;
	public static final int SESSION_SERVER_SMS = 2;
	public static final int SESSION_MOBILE_SMS = 3;
	public static final int SESSION_NORMAL_SMS = 7;
	public static final int FS_OTHER = 0x8;
	public static final int TAG_CONTENT = 0x1C000A;
	public static final int TAG_MSGBODY = 0x170004;
	public static final int SESSION_BLOCKED = 4;
	public static final int TAG_MSGID = 0x170001;
	public static final int TAG_MSGTYPE = 0x170002;
	public static final int TAG_TIME = 0x170008;
	public static final int PresID_OFFLINE = 0;
	public static final short AUTH_CID_ECHO_TEST = (short) 4;
	public static final short AUTH_CID_GET_ALLPRESENCES = (short) 10;
	public static final int CLIENT_MODEL = 0xA000F;
	public static final int CLIENT_OS_VERSION = 0xA0011;
	public static final int MERGE_COMMAND = 1;
	public static final int UPLOAD_COMMAND = 0;
	public static final short PRES_CID_CHANGE_PRESENCE = 3;
	public static final int NEWS_ACCOUNT_STATUS = 0x150035;
	public static final int FS_WEB = 0x4;
	public static final int FS_PC = 0x2;
	public static final int NEWS_TYPE = 0x150032;
	public static final int MMS = 2;
	public static final int MESSAGE_ALL = 3;

	/**
	 * Server response codes, carried as shorts in the link frame; parsePacket compares against
	 * RES_SUCCESS and getResponseStr maps each listed code to a localized message.
	 */
	public static final short RES_SUCCESS = 200;
	public static final short RES_EVERSION = 201;
	public static final short RES_EUIDPASS = 202;
	public static final short RES_ENONEXIST = 204;
	public static final short RES_EACCESS = 205;
	public static final short RES_ETIMEOUT = 208;
	public static final short RES_EPARAM = 214;
	public static final short RES_ECONNECTION = 215;
	public static final short RES_EFREQUENTLY = 216;
	public static final short RES_EEXIST = 217;
	public static final short RES_ESIZE_LIMIT = 219;
	public static final short RES_ENOT_SUPPORTED = 220;
	public static final short RES_EUNKNOWN = 299;
	public static final short RES_EPACKET = 999;
	public static final short RES_EUNPACKET = 998;
	public static final short RES_ENOSERVICE = 900;
	public static final short RES_ENOCOMMAND = 901;
	public static final short RES_ERUNTASK = 903;
	public static final short RES_SS_ENOTIMUSER = 703;
	public static final short RES_SS_EOFFLINE = 704;
	public static final short RES_SS_ESMS_NOQUOTA = 707;
	public static final short RES_SS_BANNED = 708;
	public static final short RES_SS_FILTERED = 709;
	public static final short RES_SS_BLOCKED = 710;
	public static final short RES_SS_EMOBILE_OFFLINE = 711;
	public static final short RES_CONTACT_EDUPNAME = 802;
	public static final short RES_CONTACT_EVERSION_TOOHIGH = 803;
	public static final short RES_SE_URS = 10001;
	public static final short RES_SE_LINK = 10002;
	public static final short RES_SE_APP = 10003;
	public static final short RES_SER_STATUS = 10004;
	public static final short RES_SE_MEMCACHE = 10005;
	public static final short RES_SE_MASTERDB = 10006;
	public static final short RES_SE_DDB = 10007;
	public static final short RES_LOGIN_LIMIT = 30412;
	public static final short RES_URS_LOCK = 30422;
	public static final short RES_SERVER_ERROR = 30500;
	public static final short RES_SERVER_MAINTENANCE = 30503;

	public static final String MAX_CONTACT_SIZE = "contactLimit";
	public static final String SYSSMS_RECEIVE = "messageReceiveLimit";
	public static final String SYSSMS_SEND = "messageSendLimit";

	/**
	 * Service ids, always passed as the first argument of LinkFrame.createLinkFrame; a command id
	 * is only meaningful together with its service id.
	 */
	public static final short SVID_NODEF = 0;
	public static final short SVID_LINK = 1;
	public static final short SVID_AUTH = 2;
	public static final short SVID_XMS = 28;
	public static final short SVID_MAIL = 25;
	public static final short SVID_UREGISTER = 4;
	public static final short SVID_HEARTBEAT = 3;
	public static final short SVID_PRES = 10;
	public static final short SVID_NOTIFY = 12;
	public static final short SVID_ECHO_TEST = 301;
	public static final short SVID_DEMO = 501;
	public static final short SVID_CONTACT = 21;
	public static final short SVID_SESSION = 23;
	public static final short SVID_FOLDER = 24;
	public static final short SVID_ACCOUNT = 20;
	public static final short SVID_USERINFO = 22;
	public static final short SVID_MMACCOUNT = 26;
	public static final short SVID_STATUS = 70;
	public static final short SVID_BLACKLIST = 27;

	/**
	 * Several contact command names share one number: STREAM_DOWNLOAD and STREAM_DOWNLOAD_SEGMENT
	 * are both 6, UPDATE_BLOCK and CACHED_UPLOAD_START are both 13, CACHED_UPLOAD and END are both
	 * 14, so the server cannot tell such pairs apart.
	 */
	public final static short CONTACT_CID_STREAM_DOWNLOAD = 6;
	public final static short CONTACT_CID_PUSH_MODIFY = 11;
	public final static short CONTACT_CID_GET_USER_STATE = 8;
	public final static short CONTACT_CID_CONTACT_COUNT = 7;
	public final static short CONTACT_CID_CLEAR = 4;
	public final static short CONTACT_CID_CONTACT_UPLOAD = 1;
	public final static short CONTACT_CID_STREAM_DOWNLOAD_START = 5;
	public final static short CONTACT_CID_STREAM_DOWNLOAD_SEGMENT = 6;
	public final static short CONTACT_CID_GET_DELETED = 3;
	public final static short CONTACT_CID_GETALL = 2;
	public final static short CONTACT_CID_UPDATE_BLOCK = 13;
	public final static short CONTACT_CID_GET_MODIFY = 10;
	public final static short CONTACT_CID_APPLY_MODIFY = 12;
	public final static short CONTACT_CID_CACHED_UPLOAD_START = 13;
	public final static short CONTACT_CID_CACHED_UPLOAD = 14;
	public final static short CONTACT_CID_CACHED_UPLOAD_CANCEL = 16;
	public final static short CONTACT_CID_CACHED_UPLOAD_END = 15;
	public final static short CONTACT_CID_BATCH_MODIFY = 27;
	public final static short CONTACT_CID_ADD = 22;
	public final static short CONTACT_CID_END = 14;
	public final static short CONTACT_CID_UPLOAD = 25;
	public final static short CONTACT_CID_DELETE = 24;
	public final static short CONTACT_CID_GET = 21;
	public final static short CONTACT_CID_GET_CONTACT_IN_FOLDER = 20;
	public final static short CONTACT_CID_UPDATE_CONTACTSTATE = 26;
	public final static short CONTACT_CID_FOLDER_GETALL = 30;
	public final static short CONTACT_CID_FOLDER_ADD = 31;
	public final static short CONTACT_CID_FOLDER_UPDATE = 32;
	public final static short CONTACT_CID_FOLDER_DEL = 33;
	public final static short CONTACT_CID_FOLDER_ON_CHANGE = 34;
	public final static short CONTACT_CID_GET_MIN_VERSION = 35;
	public final static short CONTACT_CID_GET_VERSION = 36;
	public final static short CONTACT_CID_UPDATE_FRIENDNEWS = 50;

	public final static short CONTACT_CID_UPDATE = 23;
	public final static short CONTACT_CID_DELETE_FOREVER_LOGICAL = 28;
	public final static short CONTACT_CID_RESTORE = 29;
	/**
	 * Notify service commands; the history and offline-message builders below pair each with a
	 * Property of query limits followed by a peer string.
	 */
	public final static short NOTIFY_CTOC = 1;
	public final static short NOTIFY_STOC = 2;
	public final static short NOTIFY_DELETE = 3;
	public final static short NOTIFY_GET_ALL = 4;
	public final static short NOTIFY_CID_GET_HISTORY_MSG_COUNT = 5;
	public final static short NOTIFY_CID_GET_HISTORY = 6;
	public final static short NOTIFY_CID_GET_OFFLINE_MSG_COUNT = 7;
	public final static short NOTIFY_CID_GET_OFFLINE_MSG = 8;
	/**
	 * Blacklist service commands; the GETALL, GET_MODIFY and APPLY_MODIFY builders and their
	 * parsers appear near the end of the class.
	 */
	public final static short BLACKL_CID_GETALL = 0;
	public final static short BLACKL_CID_GET_MODIFY = 1;
	public final static short BLACKL_CID_APPLY_MODIFY = 2;
	public final static short BLACKL_CID_PUSH_MODIFY = 3;
	public final static short NOTIFY_CID_GET_REPLYS = 9;

	public static final int BLACKLIST_ADD = 82;
	public static final int BlACKLIST_DELETE = 68;

	public static final int NOTIFY_SEND = 1;
	public static final int NOTIFY_LEAVENOTUTY = 0;
	public static final int NOTIFY_RECEIVE = 2;

	/**
	 * Command ids for the user-info, link and auth services; each is meaningful only with its
	 * matching SVID_ value.
	 */
	public static final short USERINFO_CID_GET_UINFO = 1;
	public static final short LINK_CID_EXCHAGE_KEY = 0x1;
	public static final short LINK_CID_HEARTBEAT = 0x2;
	public static final short LINK_CID_HEARTBEAT_INTERVAL = 0x3;
	public static final short LINK_CID_ECHO = 0x4;
	public static final short LINK_CID_FEATURE = 0x5;
	public static final short USERINFO_CID_GET_QUOTA = 10;
	public static final short USERINFO_CID_SET_QUOTA = 12;
	public static final short USERINFO_CID_ADD_QUOTA = 11;
	public static final short USERINFO_CID_UPDATE_UINFO = 2;
	public static final short AUTH_CID_AUTH_VERIFYPASS = 1;
	public static final short AUTH_CID_AUTH_LOGIN = 2;
	public static final short AUTH_CID_AUTH_LOGOUT = 3;
	public static final short AUTH_CID_OPENUSER = 5;
	public static final short AUTH_CID_CHANGE_PASS = 6;
	public static final short AUTH_CID_KICKOUT = 101;
	public static final int AUTH_NORMAL = 1;
	public static final int AUTH_UNBIND = 2;
	public static final int AUTH_CHANGETEL = 3;
	public static final int AUTH_ABNORMAL_ACTION = 4;
	public static final int AUTH_SAME_LOGIN = 5;
	public static final short ACCOUNT_CID_BAN_USER = 1;
	public static final short ACCOUNT_CID_UNBAN_USER = 2;
	public static final short ACCOUNT_CID_REMOVE_USER = 3;
	public static final short SESSION_CID_SAY = 7;
	public static final short SESSION_CID_SAY_ACK = 8;
	public static final short SESSION_CID_FORWARD_SMS = 18;
	public static final short SESSION_CID_START_FORWARD_SMS = 25;
	public static final short SESSION_CID_NOTIFY_SMS = 26;
	public static final short SESSION_CID_SAY_BY_MOBILESMS_ACK = 20;
	public static final short SESSION_CID_SAY_BY_MOBILESMS = 14;
	public static final int TAG_MSG_TIME = 0x1C0004;
	public static final int TAG_PEER_NUMBER = 0x1C0003;
	public static final int TAG_PEER_NAME = 0x1C0010;
	public static final int TAG_MSG_TYPE = 0x1C0009;
	public static final int TAG_FILE_COUNT = 0x1C000D;
	public static final int TAG_FILE_NAME = 0x1C000E;
	public static final int TAG_FILE_LENGTH = 0x1C000F;
	public static final int TAG_FILE_TYPE = 0x1C0011;
	public static final int TAG_TEXT_FILE_ENCODING = 0x1C0012;
	public static final int TAG_FOLDER_TYPE = 0x1C0005;
	public static final int TAG_XMS_READED = 0x1C0006;
	public static final int TAG_BACKUP_TYPE = 0x1C001E;
	public static final int TAG_SMS_INBOX_START_TIME = 0x1C0020;
	public static final int TAG_SMS_INBOX_END_TIME = 0x1C0021;
	public static final int TAG_SMS_OUTBOX_START_TIME = 0x1C0022;
	public static final int TAG_SMS_OUTBOX_END_TIME = 0x1C0023;
	public static final int TAG_SMS_DRAFT_START_TIME = 0x1C0024;
	public static final int TAG_SMS_DRAFT_END_TIME = 0x1C0025;
	public static final int TAG_MMS_INBOX_START_TIME = 0x1C0026;
	public static final int TAG_MMS_INBOX_END_TIME = 0x1C0027;
	public static final int TAG_MMS_OUTBOX_START_TIME = 0x1C0028;
	public static final int TAG_MMS_OUTBOX_END_TIME = 0x1C0029;
	public static final int TAG_MMS_DRAFT_START_TIME = 0x1C002A;
	public static final int TAG_MMS_DRAFT_END_TIME = 0x1C002B;
	public static final int NEWS_TYPE_REGISTER = 1;
	public static final int NEWS_TYPE_CHANGE_MOBILE = 2;
	public static final int NEWS_MOBILE = 0x150033;
	public static final int NEWS_PARAM = 0x150034;
	public static final int SMS = 1;
	public static final short AUTH_CID_VERIFY_PASS_ALLOW_NO_BINDING_URS = (short) 7;
	public static final short HEARTBEAT_CID_SET_NAT_TIMEOUT = 2;
	public static final short MAIL_CID_PUSHMAIL = 1;
	public static final short MAIL_CID_ON_MAIL_ARRIVAL = 2;
	public static final short PRES_CID_GET_ME = 5;
	public static final short PRES_CID_ON_CHANGE = 6;
	public static final short XMS_CID_START_UPLOAD = 1;
	public static final short XMS_CID_SMS_UPLOAD = 2;
	public static final short XMS_CID_SMS_CANCEL_UPLOAD = 3;
	public static final short XMS_CID_SMS_GETD = 20;
	public static final short XMS_CID_SMS_GET_COUNT = 21;
	public static final short XMS_CID_DELETE_BY_CONDITION = 24;
	public static final int XMS_CANCEL_BY_ERROR = 1;
	public static final int XMS_CANCEL_BY_USER = 2;
	public static final int XMS_FOLDER_OUTBOX = 1;
	public static final int XMS_FOLDER_INBOX = 2;
	public static final int XMS_FOLDER_DRAFT = 3;
	public static final int TAG_MSG_ID = 0x1C003C;
	public static final int TAG_MSG_SEQ = 0x1C003D;
	public static final int TAG_RES_CODE = 0x1C003E;
	public static final int TAG_SESSIONID = 0x1C001F;
	public static final int TAG_FINISH = 0x1C003F;
	public static final int TAG_UPLOAD_NUM = 0x1C0040;
	public static final short XMS_CID_SMS_DELETE = 23;
	public static final short XMS_CID_SMS_UPDATE = 22;
	/**
	 * Some tag values repeat: TAG_USERID and TAG_OP are both 3, and TAG_KEY and TAG_MOBILE are
	 * both 1, so one Property can hold only one field of each such pair.
	 */
	public static final int TAG_URS = 4;
	public static final int TAG_USERID = 3;
	public static final int TAG_OP = 3;
	public static final int TAG_KEY = 1;
	public static final int TAG_LOGINID = 2;
	public static final int TAG_MOBILE = 1;
	public static final short SESSION_CID_BROADCAST = 17;
	public static final short SESSION_CID_SAY_REQ = 16;
	public static final int TAG_MACHINE_ID = 0xA000E;
	public static final int TAG_CELLID = 0xA00CC;
	public static final int TAG_PRES_STATE = 0xA0001;
	public static final int TAG_MSG_UUID = 0x170022;
	public static final int TAG_FROM_LOGINID = 0x170033;
	public static final int TAG_RESPONSE_CODE = 0x170021;
	public static final int TAG_SESSION_ACK = 0x170015;
	public static final int TAG_SMS_QUOTA = 0x17001F;
	public static final int TAG_SERVERSMS_SIGN = 0x170016;
	public static final int TAG_SAY_METHOD = 0x170020;
	public static final int TAG_LIMIT = 0x170029;
	public static final int TAG_OFFSET = 0x17002A;
	public static final int TAG_STARTTIME = 0x17002B;
	public static final int TAG_ENDTIME = 0x17002C;
	public static final int TAG_TIMEASC = 0x17002D;
	public static final int FS_MOBILE = 0x1;
	public static final int TAG_DATA_VERSION = 0xa0004;
	public static final int TAG_SESSION_KEEP = 0x170014;
	public static final int SESSION_FILTERED = 5;
	public static final int TAG_FONT = 0x170009;
	public static final int TAG_NAME = 0x160002;
	public static final int TAG_GENDER = 0x160007;
	public static final int TAG_BIRTHDAY = 0x160006;
	public static final int TAG_UPDATETIME = 0x160008;
	public static final short PRES_CID_GET_ALL_ONLINE_URS = 21;
	public static final int SESSION_BANNED = 6;
	public static final int PresID_HIDE = 2;
	public static final int PresID_BUSY = 257;
	public static final int PresID_LEAVE = 258;
	public static final int PresID_ONLINE = 1;

	/**
	 * Sent as TAG_CLIENT_VERSION in both the login and the change-presence packets.
	 */
	private static final int PROTOCOL_VERSION = 10400;
	/**
	 * Hex text of an RSA modulus; getLinkExchangeKey sends the characters of this string as bytes,
	 * not the binary number they spell.
	 */
	public static final String RSAKP_N = "c89653d7c303e69aeb119dfcce882fb5ce58df8a4433712d797a8e5fd88aaf4a50061dbedd42eb252f0c49860f94821bc9716a9ed475ed32fbaaef6dbaceb3840e59c57733251f8e476031535eb037f5f5630d3aa68857d04a34079419c1ea31fcf1b6cd4cb8f29cc2d9bd682e04c4f119103555b9632a0d3f191cde9b75975b";
	static final String RSAKP_E = "10001";
	public static final String RSAKP_D = "5f48e9f328b485ab39d758916b1ace6f32e28cee058fda479bd95820b7a0c9bc275f8069d6799f723e733bc9ef44c0b9aa6bb216591edbdac82a5f2a64ff23ced3b28ecc07e6aa7dee0abd029095e87295193c880c648a517adc0e03e5311bb2bd5f66b7028c0088ac7403190160136aeab4cbaf076598c632edc7b9e3345d41";

	/**
	 * Kept private so that getInstance is the only way to obtain an object.
	 */
	private IMProtocol() {

	}

	/**
	 * Static and read through getPacketSerialId; every LinkFrame built in this class is stamped
	 * with its current value.
	 */
	private static short packetSerialId;
	private static IMProtocol improtocol = null;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot build two
	 * objects.
	 */
	public static synchronized IMProtocol getInstance() {
		if (improtocol == null) {
			improtocol = new IMProtocol();
		}
		return improtocol;
	}

	/**
	 * Shared start for header-first packets: the link frame is written before anything else, so
	 * callers append body fields only after this returns, in the order the server expects them.
	 */
	private Packet getNormalPacketSend(short serviceId, short cmdId) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(serviceId, cmdId, getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		return packet;
	}

	/**
	 * Synchronized on the instance, while the field it reads is static.
	 */
	public synchronized short getPacketSerialId() {
		return packetSerialId;
	}

	/**
	 * Fills a Message from a received Property: the content type comes from TAG_MSGTYPE and the
	 * text from TAG_MSGBODY, while read, orient, transport and type flags are forced to zero and
	 * the timestamp is the local clock at parse time, not any time carried in the property.
	 */
	public void changePropertyToIM(Property prop, Message im) throws UnsupportedEncodingException {
		byte cType = getIMContentType(prop.getInt(IMProtocol.TAG_MSGTYPE));

		im.setContentType(cType);
		im.setIsRead(false);
		im.setOrient((byte) 0);
		im.setTransport((byte) 0);
		im.setDateTime(System.currentTimeMillis());
		im.setBody(prop.getStringUTF8(IMProtocol.TAG_MSGBODY));
		im.setType((byte) 0);
	}

	/**
	 * Maps the wire message type to a one-byte content type: MSGTYPE_TEXT (1) gives 0, and any
	 * other value, for example MSGTYPE_AUDIO (3), gives 2.
	 */
	private byte getIMContentType(int type) {
		int ContentType;
		switch (type) {
		case IMProtocol.MSGTYPE_TEXT:
			ContentType = 0;
			break;
		default:
			ContentType = 2;
			break;

		}
		return (byte) ContentType;
	}

	/**
	 * Builds the capability map sent at login and on presence change; keys are decimal strings of
	 * tag numbers, such as VALID 0x15000B becoming "1376267", and values are mostly empty
	 * Properties whose presence alone advertises a feature. Five entries are always added; the
	 * rest depend on user settings read through the application context.
	 */
	private MapProperty getCapbility() {

		MapProperty capbility = new MapProperty();

		Property urs = new Property();
		capbility.put(String.valueOf(IMProtocol.VALID), urs);

		urs = new Property();
		capbility.put(String.valueOf(IMProtocol.FRIENDNAME), urs);

		urs = new Property();
		capbility.put(String.valueOf(IMProtocol.TAG_CLIENT_SOFT_VERSION), urs);

		urs = new Property();
		capbility.put(String.valueOf(1638402), urs);

		urs = new Property();
		capbility.put(String.valueOf(1507353), urs);

		// 手机向web发送时,需要加上该项
		if (SettingActivity.getWebControlSendSmsEnableSetting(AndroidSystemService.getInstance().getContext())) {

			urs = new Property();
			capbility.put(String.valueOf(1507342), urs);

			urs = new Property();
			capbility.put(String.valueOf(IMProtocol.TAG_SESSION_KEEP), urs);
		}

		// Only the enabled branch adds an entry; the log line records which way the setting went.
		if (SettingActivity.getEnbaleMsgSetting(AndroidSystemService.getInstance().getContext())) {
			RpmmsLog.log("enable im");
			urs = new Property();
			capbility.put(String.valueOf(1507335), urs);
		} else {
			RpmmsLog.log("disable im");
		}
		// The backup entry is the only one carrying data, ints under keys 1 and 2 both set to 1,
		// and is paired with an empty TAG_PEER_NUMBER entry.
		if (SettingActivity.getSmsMmsBackupSetting(AndroidSystemService.getInstance().getContext())) {
			urs = new Property();
			urs.setInt(1, 1);
			urs.setInt(2, 1);
			capbility.put(String.valueOf(1835009), urs);
			urs = new Property();
			capbility.put(String.valueOf(IMProtocol.TAG_PEER_NUMBER), urs);
		}
		return capbility;
	}

	/**
	 * Writes the link frame and body into the packet, or returns null if any argument is null,
	 * which also happens when a body builder produced null for an empty contact or blacklist set.
	 * Bodies of 1024 bytes or more are flagged compressed, then written as their original length
	 * followed by deflated bytes; a 1023-byte body goes out raw.
	 */
	private Packet formPacket(Packet packet, LinkFrame linkFrame, byte[] c) {
		if (packet != null && linkFrame != null && c != null) {
			int len = c.length;
			if (len >= 1024) {
				linkFrame.setCompress();
				packet.putLF(linkFrame);
				packet.putInt(len);
				// The original length must precede the deflated bytes because the receiving side
				// sizes its inflate buffer from it, as getBufferStreamFromPacket does with
				// bodyLen.
				packet.putBytes(compress(c));
			} else {
				packet.putLF(linkFrame);
				packet.putBytes(c);
				RpmmsLog.log("size: " + packet.getBuffer().getSize());
			}
		} else {
			packet = null;
		}
		return packet;
	}

	/**
	 * Deflates the whole array by delegating with offset 0.
	 */
	private byte[] compress(byte[] buf) {
		return compress(buf, 0, buf.length);
	}

	/**
	 * Runs one deflate pass into a buffer of length plus 1% plus 64 bytes, so a 2000-byte input
	 * gets a 2084-byte buffer with room for data that does not shrink. Only the len bytes actually
	 * produced are copied out, and end() releases the Deflater's native memory.
	 */
	private byte[] compress(byte[] buf, int offset, final int length) {
		Deflater deflater = new Deflater();
		byte[] out = new byte[length + length / 100 + 64];
		deflater.setInput(buf, offset, length);
		deflater.finish();
		int len = deflater.deflate(out, 0, out.length);
		deflater.end();
		byte[] res = new byte[len];
		System.arraycopy(out, 0, res, 0, len);
		return res;
	}

	/**
	 * Serializes contacts for a one-shot upload: an optional leading long version (only when ver
	 * >= 0), an int count, then for each contact its local id as text followed by its Property,
	 * and a trailing long -1 when ver < 0. With slaveResource only isLog contacts are counted and
	 * written, keeping the count equal to the entries. Returns null when the count is zero, so the
	 * upload packet becomes null.
	 */
	private byte[] getUnCompressDataByContacts(long ver, Contact[] contacts, boolean slaveResource) throws IOException {
		BufferStream buffer = new BufferStream();
		int size = 0;
		Property p = null;
		if (slaveResource == true) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i].isLog() == true) {
					size++;
				}
			}
		} else {
			size = contacts.length;
		}

		// An empty result must return null before anything is written so formPacket can reject it.
		if (size == 0)
			return null;
		if (ver >= 0) {
			buffer.putLong(ver);
		}
		buffer.putInt(size);
		for (int i = 0; i < contacts.length; i++) {
			// With slaveResource, GetPropFromEntry returns null for contacts that are not logged,
			// which skips them here to match the count written above.
			p = GetPropFromEntry(contacts[i], slaveResource);
			if (null == p) {
				continue;
			}
			buffer.putUTF(String.valueOf(contacts[i].getId()));
			RpmmsImUtil.propToBufferStream(p, buffer);
		}
		if (ver < 0) {
			buffer.putLong(-1);
		}
		return buffer.getVaildData();
	}

	/**
	 * Scratch buffer reused by GetPropFromEntry to join addresses; it is shared instance state and
	 * is reset before each use.
	 */
	StringBuffer sb;

	/**
	 * Turns a Contact into its wire Property. The server id is included only when it is above -1,
	 * and a blank name is sent as an empty string. Mobile numbers and their states are joined with
	 * commas in the same order, so position i in FRIENDSTATE belongs to position i in FRIENDTEL;
	 * two numbers with states 1 and 0 give "1,0". Returns null for a non-logged contact when
	 * slaveResource is set.
	 */
	private Property GetPropFromEntry(Contact e, boolean slaveResource) {
		Property property = null;
		if (slaveResource == true) {
			if (e.isLog()) {
				property = new Property();
			} else {
				return property;
			}
		} else {
			property = new Property();
		}
		if (e.getServerId() > -1) {
			property.setLong(IMProtocol.CONTACTID, e.getServerId());
		}
		if (e.getName() != null && e.getName().trim().length() > 0) {
			property.setStringUTF8(IMProtocol.FRIENDNAME, e.getName());
		} else {
			property.setStringUTF8(IMProtocol.FRIENDNAME, "");
		}
		if (null == sb) {
			sb = new StringBuffer();
		} else {
			sb.setLength(0);
		}
		List<Address> mobileAddress = e.getMobileAddress();
		for (Address a : mobileAddress) {
			sb.append(a.getFullName()).append(',');
		}
		if (sb.length() > 0) {
			// Dropping the last character removes the trailing comma left by the join loop.
			property.setStringUTF8(IMProtocol.FRIENDTEL, sb.toString().substring(0, sb.length() - 1));
		} else {
			property.setStringUTF8(IMProtocol.FRIENDTEL, "");
		}
		sb.setLength(0);
		for (Address a : mobileAddress) {
			// Each mobile address must be an RpmmsIMAddress to supply its state; any other Address
			// subtype would throw ClassCastException here.
			byte state = ((RpmmsIMAddress) a).getState();
			sb.append(state).append(',');
		}
		if (sb.length() > 0) {
			property.setStringUTF8(IMProtocol.FRIENDSTATE, sb.toString().substring(0, sb.length() - 1));
		} else {
			property.setStringUTF8(IMProtocol.FRIENDSTATE, "");
		}
		sb.setLength(0);
		for (Address a : e.getEmailAddress()) {
			sb.append(a.getFullName()).append(',');
		}
		if (sb.length() > 0) {
			property.setStringUTF8(IMProtocol.EMAIL, sb.toString().substring(0, sb.length() - 1));
		} else {
			property.setStringUTF8(IMProtocol.EMAIL, "");
		}
		sb.setLength(0);
		// Version and validity are always written, regardless of slaveResource.
		property.setLong(IMProtocol.VERSION, e.getVersion());
		property.setBool(IMProtocol.VALID, e.isValid());
		return property;
	}

	/**
	 * Rebuilds a Contact from a received Property by walking its keys and ignoring unknown ones.
	 * Numbers and states are collected first and paired only after the loop, because key order is
	 * not fixed. Returns null if a string cannot be decoded.
	 */
	private Contact getEntryFormProp(Property prop) {
		Contact contact = null;
		try {
			contact = new Contact();
			String[] ids = null;
			String[] states = null;
			Iterator<Integer> it = prop.getKeys();
			while (it.hasNext()) {
				int key = it.next();
				switch (key) {
				case IMProtocol.CONTACTID:// contactId
					contact.setServerId(prop.getLong(key));
					break;
				case IMProtocol.FRIENDTEL:
					// multi-number,number1,number2,...
					String tid = prop.getStringUTF8(key);
					// A blank field leaves ids null, so no mobile addresses are added even when
					// states are present.
					if (tid.trim().length() > 0) {
						ids = tid.split(",");
					}
					break;
				case IMProtocol.FRIENDSTATE:
					// multi-number,number1,number2,...
					String tstate = prop.getStringUTF8(key);
					if (tstate.trim().length() > 0) {
						states = tstate.split(",");
					}
					break;
				case IMProtocol.EMAIL:
					// multi-email,email1,email2...
					String emailS = prop.getStringUTF8(key);
					String[] emails = null;
					// Empty pieces between commas are skipped, so "e1,,e2" adds two addresses.
					if (emailS.trim().length() > 0) {
						emails = emailS.split(",");
					}
					if (emails != null) {
						for (int j = 0; j < emails.length; j++) {
							if (emails[j] != null && emails[j].length() > 0) {
								contact.addEmailAddress(emails[j]);
							}
						}
					}
					break;
				case IMProtocol.FRIENDNAME:// name
					contact.setName(prop.getStringUTF8(key));
					break;
				case IMProtocol.FRIENDSTATECHANGE:
					contact.setIsOnlyStateChanged(prop.getBool(key));
					break;
				case IMProtocol.VERSION:// version
					contact.setVersion(prop.getLong(key));
					break;
				case IMProtocol.VALID:// valid
					contact.setValid(prop.getBool(key));
					break;
				default:
					continue;
				}
			}
			// Pairs numbers with states by index, so states needs at least as many entries as ids,
			// and each state must parse as a byte, for example "1" or "0".
			if (ids != null && states != null) {
				for (int j = 0; j < ids.length; j++) {
					contact.addMobileAddress(ids[j], Byte.parseByte(states[j]));
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			RpmmsLog.log("[ERROR]getEntryFormProp" + e.toString());
			contact = null;
		}
		return contact;
	}

	/**
	 * Returns the installed versionName of this application's own package, or an empty string if
	 * the package lookup fails.
	 */
	private String getAppVersion() {
		String VersionName = "";
		try {
			Context context = AndroidSystemService.getInstance().getContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			VersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return VersionName;
	}

	/**
	 * The device identifier from TelephonyManager goes straight into the login and presence
	 * properties as TAG_MACHINE_ID.
	 */
	private String getMachineId() {
		Context context = AndroidSystemService.getInstance().getContext();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Echo request with only the link frame and no body.
	 */
	public Packet getLinkEcho() {
		return getNormalPacketSend(IMProtocol.SVID_LINK, IMProtocol.LINK_CID_ECHO);
	}

	/**
	 * Body is the key as a UTF string followed by the modulus text as a length-prefixed byte
	 * block.
	 */
	public Packet getLinkExchangeKey(String key) {
		assert key == null;
		Packet packet = getNormalPacketSend(IMProtocol.SVID_LINK, IMProtocol.LINK_CID_EXCHAGE_KEY);
		packet.putUTF(key);
		// the RSA public modulus is sent as hex text
		packet.putVarbin(RSAKP_N.getBytes());
		return packet;
	}

	/**
	 * Returns null and logs when either hash is null; otherwise writes the old hash, then the new
	 * one.
	 */
	public Packet getAuthChangePass(String oldPwMD5, String newPwMD5) {
		Packet packet = null;
		if (oldPwMD5 == null || newPwMD5 == null) {
			RpmmsLog.log("[getAuthVerifyPass] String::oldPwMD5 or String::newPwMD5 should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_CHANGE_PASS);
			packet.putUTF(oldPwMD5);
			packet.putUTF(newPwMD5);
		}

		return packet;
	}

	/**
	 * Unlike most builders, the session key travels in the link frame's m_key field rather than in
	 * the body. The body is a Property describing the client, with presence online, OS, type
	 * mobile, machine id, model, app version, OS release and protocol version, followed by the
	 * capability map; getChangePresence sends the same pair.
	 */
	public Packet getAuthLogin(String key) {
		Packet packet = null;
		if (key == null) {
			RpmmsLog.log("[getAuthLogin] String::name should not be null!");
		} else {
			LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_AUTH_LOGIN,
					getPacketSerialId());
			linkFrame.m_key = key;
			packet = Packet.createPacketSend();
			packet.putLF(linkFrame);
			Property userInfo = new Property();
			userInfo.setInt(IMProtocol.TAG_PRES_STATE, PRES_ONLINE);
			userInfo.setStringUTF8(IMProtocol.TAG_CLIENT_OS, STR_CLIENT_OS);
			userInfo.setInt(IMProtocol.TAG_CLIENT_TYPE, CLIENT_TYPE_MOBILE);
			userInfo.setStringUTF8(IMProtocol.TAG_MACHINE_ID, getMachineId());
			userInfo.setStringUTF8(IMProtocol.CLIENT_MODEL, Build.MODEL);
			userInfo.setStringUTF8(IMProtocol.TAG_CLIENT_SOFT_VERSION, getAppVersion());
			userInfo.setStringUTF8(IMProtocol.CLIENT_OS_VERSION, Build.VERSION.RELEASE);
			userInfo.setInt(IMProtocol.TAG_CLIENT_VERSION, PROTOCOL_VERSION);
			packet.putProp(userInfo);
			MapProperty mp = getCapbility();
			packet.putMapProp(mp);
		}

		return packet;
	}

	/**
	 * Logout request carrying only the link frame.
	 */
	public Packet getAuthLogout() {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_AUTH_LOGOUT);
		return packet;
	}

	/**
	 * Returns null when either argument is null; otherwise writes mobile, then urs.
	 */
	public Packet getAuthOpenUser(String mobile, String urs) {
		Packet packet = null;
		if (mobile == null || urs == null) {
			RpmmsLog.log("[getAuthOpenUser] String::mobile or String::urs should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_OPENUSER);
			packet.putUTF(mobile);
			packet.putUTF(urs);
		}

		return packet;
	}

	/**
	 * Returns null for a null hash; otherwise sends it as the only body field.
	 */
	public Packet getAuthVerifyPass(String aPassMD5) {
		Packet packet = null;
		if (aPassMD5 == null) {
			RpmmsLog.log("[getAuthVerifyPass] String::aPassMD5 should not be null!");
		} else {

			packet = getNormalPacketSend(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_AUTH_VERIFYPASS);
			packet.putUTF(aPassMD5);
		}
		return packet;
	}
	
	/**
	 * Same body as getAuthVerifyPass, sent under the command that allows accounts without a
	 * binding.
	 */
	public Packet getAuthVerifyPassAllowNoBind(String aPassMD5) {
		Packet packet = null;
		if (aPassMD5 == null) {
			RpmmsLog.log("[getAuthVerifyPass] String::aPassMD5 should not be null!");
		} else {

			packet = getNormalPacketSend(IMProtocol.SVID_AUTH, IMProtocol.AUTH_CID_VERIFY_PASS_ALLOW_NO_BINDING_URS);
			packet.putUTF(aPassMD5);
		}
		return packet;
	}
	
	/**
	 * Reads an int count, then that many pairs of UTF key and Property; a count of zero yields an
	 * empty map.
	 */
	public MapProperty getMapProperty(BufferStream packBuffer) throws EOFException, UnsupportedEncodingException {
		int len = packBuffer.getInt();
		MapProperty propertyMap = new MapProperty();
		for (int i = 0; i < len; ++i) {
			String key = packBuffer.getUTF();
			Property p = RpmmsImUtil.createPropFromBuffer(packBuffer);
			propertyMap.put(key, p);
		}
		return propertyMap;
	}

	/**
	 * Returns 200 on success, otherwise -1 or the negated server code from parsePacket.
	 */
	public int parseAuthChangePass(Packet packet) {
		return parsePacket(packet);
	}

	/**
	 * On success the body holds one long, which is returned; any failure returns -1.
	 */
	public long parseAuthKickout(Packet packetRev) throws EOFException {
		if (parsePacket(packetRev) == 200) {
			return packetRev.getLong();
		} else {
			RpmmsLog.log("[parseAuthKickout] Packet::rev error!");
			return -1;
		}
	}

	/**
	 * Reads the int session id, then consumes one trailing byte whose value is not used; failure
	 * returns -1.
	 */
	public int parseAuthLogin(Packet packetRev) throws EOFException {
		if (parsePacket(packetRev) == 200) {
			int sessionId = packetRev.getInt();
			packetRev.getByte();

			return sessionId;
		} else {
			RpmmsLog.log("[parseAuthLogin] Packet error!");
			return -1;
		}
	}

	/**
	 * On success returns the two UTF strings in body order; otherwise null.
	 */
	public String[] parseAuthVerifyPass(Packet packetRev) throws EOFException, UnsupportedEncodingException {
		String[] infos = null;
		if (parsePacket(packetRev) == 200) {
			infos = new String[] { packetRev.getUTF(), packetRev.getUTF() };
		} else {
			RpmmsLog.log("[parseAuthVerifyPass] Packet error!");
		}
		return infos;
	}

	/**
	 * Reads the decompressed body as long version, int count, UTF upload id and then the contact
	 * list, returning them as strings in the order version, upload id, count. The response code is
	 * not checked first, so an error reply is read as if it had this layout.
	 */
	public String[] parseResponsesOfStreamContactDownloadStart(Packet packetRev, Vector<Contact> contacts)
			throws IOException {
		byte[] data;
		BufferStream packBuffer;

		data = getBufferStreamFromPacket(packetRev);
		long ver = -1;
		int len = -1;
		String uploadId = null;

		packBuffer = new BufferStream(data);
		ver = packBuffer.getLong();
		len = packBuffer.getInt();
		uploadId = packBuffer.getUTF();
		getContacts(packBuffer, contacts);
		return new String[] { String.valueOf(ver), uploadId, String.valueOf(len) };
	}

	/**
	 * Body is the session id followed by an int reason code, such as XMS_CANCEL_BY_ERROR or
	 * XMS_CANCEL_BY_USER.
	 */
	public Packet getCancelUploadPacket(String sessionId, int errCode) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_XMS, IMProtocol.XMS_CID_SMS_CANCEL_UPLOAD,
				getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		packet.putUTF(sessionId);
		packet.putInt(errCode);
		return packet;
	}

	/**
	 * Builds one upload step for a message session. TAG_UPLOAD_NUM goes only with sequence 0 and a
	 * non-negative count: msgSeq 0 with uploadNum 40 includes it, msgSeq 3 does not. TAG_FINISH is
	 * set to 1 only on the last step and is otherwise absent.
	 */
	public Packet getUploadPacket(String sessionId, int msgSeq, boolean finish, int uploadNum) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_XMS, IMProtocol.XMS_CID_SMS_UPLOAD,
				getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		Property property = new Property();
		property.setStringUTF8(IMProtocol.TAG_SESSIONID, sessionId);
		property.setInt(IMProtocol.TAG_MSG_SEQ, msgSeq);
		// the total count is only sent with the first message
		if (uploadNum >= 0 && msgSeq == 0) {
			property.setInt(IMProtocol.TAG_UPLOAD_NUM, uploadNum);
		}
		if (finish) {
			property.setInt(IMProtocol.TAG_FINISH, 1);
		}
		packet.putProp(property);
		return packet;
	}

	/**
	 * Describes one MMS part; the text encoding tag is added only when encode is non-null.
	 */
	public Property getMMSFilePacket(String name, long length, String type, String encode) {
		Property fileProps = new Property();

		fileProps.setStringUTF8(IMProtocol.TAG_FILE_NAME, name);
		fileProps.setLong(IMProtocol.TAG_FILE_LENGTH, length);
		fileProps.setStringUTF8(IMProtocol.TAG_FILE_TYPE, type);
		if (encode != null) {
			fileProps.setStringUTF8(IMProtocol.TAG_TEXT_FILE_ENCODING, encode);
		}

		return fileProps;
	}

	/**
	 * MMS header: the message type goes as the literal string "MMS" under TAG_MSG_TYPE, which
	 * differs from the int TAG_MSGTYPE used for chat messages.
	 */
	public Property getMMSPayLoadPacket(final String peerNumber, final String peerName, final long mmsTime,
			final int folder, final int fileCount, final int msgRead) {
		Property property = new Property();
		property.setStringUTF8(IMProtocol.TAG_PEER_NUMBER, peerNumber);
		property.setStringUTF8(IMProtocol.TAG_PEER_NAME, peerName);
		property.setLong(IMProtocol.TAG_MSG_TIME, mmsTime);
		property.setInt(IMProtocol.TAG_FOLDER_TYPE, folder);
		property.setStringUTF8(IMProtocol.TAG_MSG_TYPE, "MMS");
		property.setInt(IMProtocol.TAG_FILE_COUNT, fileCount);
		property.setInt(IMProtocol.TAG_XMS_READED, msgRead);

		return property;
	}

	/**
	 * SMS counterpart of getMMSPayLoadPacket, carrying the text under TAG_CONTENT instead of a
	 * file count.
	 */
	public Property getSmsPayLoadPacket(final String peerNumber, final String peerName, final long smsTime,
			final int folder, final String content, final int msgRead) {
		Property property = new Property();
		property.setStringUTF8(IMProtocol.TAG_PEER_NUMBER, peerNumber);
		property.setStringUTF8(IMProtocol.TAG_PEER_NAME, peerName);
		property.setLong(IMProtocol.TAG_MSG_TIME, smsTime);
		property.setInt(IMProtocol.TAG_FOLDER_TYPE, folder);
		property.setStringUTF8(IMProtocol.TAG_CONTENT, content);
		property.setInt(IMProtocol.TAG_XMS_READED, msgRead);
		property.setStringUTF8(IMProtocol.TAG_MSG_TYPE, "SMS");
		return property;
	}

	/**
	 * Returns null when the recipient list is null. Otherwise the body is the recipient strings,
	 * the message Property with session-keep set, and an int list holding TAG_MOBILE.
	 */
	public Packet getSessionBroadCast(String[] to, Message im) {

		Packet packet = null;

		if (to == null) {
			RpmmsLog.log("[getNotifyDelete] String[]::to should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_BROADCAST);

			packet.putUTFs(to);
			Property property = new Property();
			changeIMToProperty(im, property, true);

			packet.putProp(property);
			packet.putInts(new int[] { IMProtocol.TAG_MOBILE });
		}
		return packet;
	}

	/**
	 * The first Property addresses the recipient, using the number from
	 * FormatUtil.formatNumber_Filter86 and the login id as a long; the second carries the message;
	 * a one-element int list of TAG_MOBILE closes the body. The assert fires only when assertions
	 * are enabled.
	 */
	public Packet getSessionSayReq(Message im, int loginId, boolean sessionKeep) {
		assert im != null;
		Packet packet = getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_SAY_REQ);
		Property info = new Property();
		info.setStringUTF8(IMProtocol.TAG_MOBILE, FormatUtil.formatNumber_Filter86(im.getTo().getFullName()));
		info.setLong(IMProtocol.TAG_LOGINID, loginId);
		packet.putProp(info);
		Property property = new Property();
		changeIMToProperty(im, property, sessionKeep);
		packet.putProp(property);
		packet.putInts(new int[] { IMProtocol.TAG_MOBILE });
		return packet;
	}

	/**
	 * The (int) cast keeps only the low 32 bits of loginId, while userId is written as a full
	 * long.
	 */
	public Packet getSessionAck(String mobile, int msgId, long loginId, long userId) {
		Packet packet = getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_SAY_ACK);
		Property info = new Property();
		info.setStringUTF8(IMProtocol.TAG_MOBILE, mobile);
		info.setInt(IMProtocol.TAG_LOGINID, (int) loginId);
		info.setLong(IMProtocol.TAG_USERID, userId);
		packet.putProp(info);
		Property property = new Property();
		property.setInt(IMProtocol.TAG_MSGID, msgId);
		packet.putProp(property);
		return packet;
	}

	/**
	 * Body is the recipient strings, then a Property with sender login id, message id and a short
	 * response code such as RES_SUCCESS.
	 */
	public Packet getSMSSessionAck(String[] to, String fromLoginId, String msgId, short responseCode) {
		Packet packet = getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_SAY_BY_MOBILESMS_ACK);
		packet.putUTFs(to);
		Property property = new Property();
		property.setStringUTF8(IMProtocol.TAG_FROM_LOGINID, fromLoginId);
		property.setStringUTF8(IMProtocol.TAG_MSGID, msgId);
		property.setShort(IMProtocol.TAG_RESPONSE_CODE, responseCode);
		packet.putProp(property);
		return packet;
	}

	/**
	 * Notification carrying only the link frame.
	 */
	public Packet getSMSArriveNotify() {
		return getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_NOTIFY_SMS);
	}

	/**
	 * Copies a Message into a Property: the message id if getID succeeds, type always
	 * MSGTYPE_TEXT, session-keep as 1 or 0, ack request always 1, and the body text. If getID
	 * throws NumberFormatException the id is omitted and the other fields are still set.
	 */
	private void changeIMToProperty(Message im, Property property, boolean sessionKeep) {

		try {
			property.setInt(IMProtocol.TAG_MSGID, im.getID());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		property.setInt(IMProtocol.TAG_MSGTYPE, IMProtocol.MSGTYPE_TEXT);
		if (sessionKeep) {
			property.setInt(IMProtocol.TAG_SESSION_KEEP, 1);
		} else {
			property.setInt(IMProtocol.TAG_SESSION_KEEP, 0);
		}
		property.setInt(IMProtocol.TAG_SESSION_ACK, 1);
		property.setStringUTF8(IMProtocol.TAG_MSGBODY, im.getBody());
	}

	/**
	 * Returns null for a null message or a failed response. On success it returns the UTF string
	 * array read first and fills im from the Property that follows.
	 */
	public String[] parseSessionSayByMobileSMS(Packet packet, Message im) throws UnsupportedEncodingException,
			EOFException {
		String[] resullt = null;
		if (im == null) {
			RpmmsLog.log("[parseSayByMobileSMS] IM::Message error!");
		} else {
			if (parsePacket(packet) == 200) {
				resullt = packet.getUTFs();
				Property prop = packet.getProp();
				changePropertyToIM(prop, im);

			} else {
				RpmmsLog.log("[parseSayByMobileSMS] Packet::rev error!");
			}
		}
		return resullt;
	}

	/**
	 * Request for all online users, with no body.
	 */
	public Packet getPresAllOnlineUrs() {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_PRES, IMProtocol.PRES_CID_GET_ALL_ONLINE_URS);
		return packet;
	}

	/**
	 * On success returns the UTF string array; otherwise null.
	 */
	public String[] parsePresAllOnlineUrs(Packet packetRev) throws EOFException, UnsupportedEncodingException {
		String[] get;
		if (parsePacket(packetRev) == IMProtocol.RES_SUCCESS) {
			get = packetRev.getUTFs();
		} else {
			RpmmsLog.log("[parsePresAllOnlineUrs] Packet::rev error!");
			get = null;
		}

		return get;
	}

	/**
	 * The feature value goes under Property key 1.
	 */
	public Packet getLinkFeature(int feature) {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_LINK, IMProtocol.LINK_CID_FEATURE);
		Property properties = new Property();

		properties.setInt(1, feature);
		packet.putProp(properties);
		return packet;
	}

	/**
	 * Returns 200 or the negative value from parsePacket; no body is read.
	 */
	public int parseLinkFeature(Packet packetRev) {

		return parsePacket(packetRev);

	}

	/**
	 * Request for the caller's own presence, with no body.
	 */
	public Packet getPresGetMe() {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_PRES, IMProtocol.PRES_CID_GET_ME);
		return packet;
	}

	/**
	 * On success returns the map from the body; otherwise null.
	 */
	public MapProperty parsePresGetLoginID(Packet packetRev) throws EOFException {

		MapProperty a = null;
		if (parsePacket(packetRev) == IMProtocol.RES_SUCCESS) {
			a = packetRev.getMapProp();
		} else {
			RpmmsLog.log("[parsePresGetMe] Packet::rev error!");
		}
		return a;
	}

	/**
	 * Sends the same client Property and capability map as getAuthLogin, but under the presence
	 * service and without a session key on the frame.
	 */
	public Packet getChangePresence() {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_PRES, IMProtocol.PRES_CID_CHANGE_PRESENCE,
				getPacketSerialId());
		Packet myPacket = Packet.createPacketSend();
		myPacket.putLF(linkFrame);

		Property userInfo = new Property();
		userInfo.setInt(IMProtocol.TAG_PRES_STATE, IMProtocol.PRES_ONLINE);
		userInfo.setStringUTF8(IMProtocol.TAG_CLIENT_OS, IMProtocol.STR_CLIENT_OS);
		userInfo.setInt(IMProtocol.TAG_CLIENT_TYPE, IMProtocol.CLIENT_TYPE_MOBILE);
		userInfo.setStringUTF8(IMProtocol.TAG_MACHINE_ID, getMachineId());
		userInfo.setStringUTF8(IMProtocol.CLIENT_MODEL, Build.MODEL);
		userInfo.setStringUTF8(IMProtocol.TAG_CLIENT_SOFT_VERSION, getAppVersion());
		userInfo.setStringUTF8(IMProtocol.CLIENT_OS_VERSION, Build.VERSION.RELEASE);
		userInfo.setInt(IMProtocol.TAG_CLIENT_VERSION, PROTOCOL_VERSION);

		myPacket.putProp(userInfo);

		MapProperty mp = getCapbility();
		myPacket.putMapProp(mp);
		return myPacket;
	}

	/**
	 * On success returns the single Property in the body; otherwise null.
	 */
	public Property parsePresOnChange(Packet packetRev) throws EOFException {
		Property a = null;
		if (parsePacket(packetRev) == 200) {
			a = packetRev.getProp();
		} else {
			RpmmsLog.log("[parsePresOnChange] Packet::rev error!");
		}
		return a;
	}

	/**
	 * The reply carries three Properties; the first two are read only to advance past them, and
	 * the message id comes from the third. Returns -1 on failure.
	 */
	public int parseSessionAckMsgid(Packet packetRev) throws EOFException {
		int a = -1;
		if (parsePacket(packetRev) == 200) {
			packetRev.getProp();
			packetRev.getProp();
			Property p2 = packetRev.getProp();
			a = p2.getInt(IMProtocol.TAG_MSGID);
		} else {
			a = -1;
		}
		return a;
	}

	/**
	 * Body is the session id then the forward target string.
	 */
	public Packet getSMSForward(String sessionId, String forward) {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_SESSION, IMProtocol.SESSION_CID_FORWARD_SMS);
		packet.putUTF(sessionId);
		packet.putUTF(forward);
		return packet;
	}

	/**
	 * On success returns TAG_SMS_QUOTA from the reply Property; otherwise -1.
	 */
	public int parseSessionBroadCast(Packet packetRev) throws EOFException {
		int back = -1;
		if (parsePacket(packetRev) == 200) {

			Property p = packetRev.getProp();
			back = p.getInt(IMProtocol.TAG_SMS_QUOTA);
		} else {
			RpmmsLog.log("[parseSessionBroadCast] Packet::rev error!");
			back = -1;
		}
		return back;
	}

	/**
	 * Returns null for a null uuid; otherwise sends the uuid as the only body field.
	 */
	public Packet getNotifyDelete(String ctocUuid) {

		Packet packet = null;

		if (ctocUuid == null) {
			RpmmsLog.log("[getNotifyDelete] String::uuid should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_DELETE);
			packet.putUTF(ctocUuid);
		}

		return packet;
	}

	/**
	 * Reads an int count, then that many Properties; a zero count gives an empty array and a
	 * negative one throws NegativeArraySizeException.
	 */
	public Property[] getProperties(BufferStream packBuffer) throws EOFException {
		int len = packBuffer.getInt();
		Property[] ap = new Property[len];
		Property p = null;
		for (int i = 0; i < len; ++i) {
			p = RpmmsImUtil.createPropFromBuffer(packBuffer);
			ap[i] = p;
		}
		return ap;
	}

	/**
	 * Request for offline message counts, with no body.
	 */
	public Packet getNotifyOfflineMsgCount() {

		return getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_CID_GET_OFFLINE_MSG_COUNT);
	}

	/**
	 * On success returns the map from the body; otherwise null.
	 */
	public MapProperty parseNotifyOfflineMsgCount(Packet packetRev) throws EOFException {
		MapProperty mapp = null;

		if (parsePacket(packetRev) == 200) {
			mapp = packetRev.getMapProp();
		} else {
			RpmmsLog.log("[parseNotifyOfflineMsgCount] Packet::rev error!");
		}
		return mapp;
	}

	/**
	 * Request for all notifications, with no body.
	 */
	public Packet getNotifyGetAll() {
		return getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_GET_ALL);
	}

	/**
	 * Returns null for a null peer. Otherwise the body is a Property with start time, limit and
	 * ascending flag, followed by the peer string.
	 */
	public Packet getNotifyGetHistroy(long startTime, int limit, int ascending, String peer) {

		Packet packet = null;

		if (peer == null) {
			RpmmsLog.log("[getNotifyGetHistroy] String::peer should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_CID_GET_HISTORY);
			Property prop = new Property();
			prop.setLong(IMProtocol.TAG_STARTTIME, startTime);
			prop.setInt(IMProtocol.TAG_LIMIT, limit);
			prop.setInt(IMProtocol.TAG_TIMEASC, ascending);
			packet.putProp(prop);
			packet.putUTF(peer);
		}

		return packet;
	}

	/**
	 * Returns null for a null peer; otherwise the peer string is the only body field.
	 */
	public Packet getNotifyHistoryMsgCount(String peer) {
		Packet packet = null;
		if (peer == null) {
			RpmmsLog.log("[getNotifyHistoryMsgCount] String::peer should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_CID_GET_HISTORY_MSG_COUNT);
			packet.putUTF(peer);
		}
		return packet;
	}

	/**
	 * Negative limit, start or end values are left out of the query Property, while the ascending
	 * flag is always sent; limit -1, start 0 and end -1 give a Property with only TAG_TIMEASC and
	 * TAG_STARTTIME. The uuid list follows the Property.
	 */
	public Packet getNotifyGetReplys(int limit, int ascending, long startTime, long endTime, String[] uuids) {

		Packet packet = null;
		if (uuids == null) {
			RpmmsLog.log("[getNotifyGetReplys] String[]::senders should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_CID_GET_REPLYS);
			Property prop = new Property();
			if (limit >= 0) {
				prop.setInt(IMProtocol.TAG_LIMIT, limit);
			}
			prop.setInt(IMProtocol.TAG_TIMEASC, ascending);
			if (startTime >= 0) {
				prop.setLong(IMProtocol.TAG_STARTTIME, startTime);
			}
			if (endTime >= 0) {
				prop.setLong(IMProtocol.TAG_ENDTIME, endTime);
			}
			packet.putProp(prop);
			packet.putUTFs(uuids);
		}

		return packet;
	}

	/**
	 * Negative limit or offset values are left out of the query; the ascending flag and the peer
	 * string are always sent.
	 */
	public Packet getNotifyOfflineMsg(int limit, int offset, int ascending, String peer) {

		Packet packet = null;

		if (peer == null) {
			RpmmsLog.log("[getNotifyOfflineMsg] String::peer should not be not!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_NOTIFY, IMProtocol.NOTIFY_CID_GET_OFFLINE_MSG);
			Property prop = new Property();

			if (limit >= 0) {
				prop.setInt(IMProtocol.TAG_LIMIT, limit);
			}
			if (offset >= 0) {
				prop.setInt(IMProtocol.TAG_OFFSET, offset);
			}
			prop.setInt(IMProtocol.TAG_TIMEASC, ascending);
			packet.putProp(prop);
			packet.putUTF(peer);
		}
		return packet;
	}

	/**
	 * Reduces a reply to a status: 200 on success, -1 for a null packet, otherwise the negated
	 * server code, so 205 gives -205. lastErrorCode is written only on the two failure paths, so a
	 * success leaves the previous error in place.
	 */
	private int parsePacket(Packet packetRev) {
		int get;
		if (packetRev == null) {
			lastErrorCode = -1;
			get = -1;
		} else if (packetRev.getLinkFrame().m_responseCode == RES_SUCCESS) {
			get = 200;
		} else {
			lastErrorCode = packetRev.getLinkFrame().m_responseCode;
			get = -packetRev.getLinkFrame().m_responseCode;
		}
		return get;
	}

	/**
	 * Starts at -1, so getLastErrorMsg before any failure returns the text for a null packet.
	 */
	private int lastErrorCode = -1;

	/**
	 * Converts the stored code through getResponseStr, which needs the application context.
	 */
	public String getLastErrorMsg() {
		return getResponseStr(lastErrorCode);
	}

	/**
	 * On success reads sender, mail uuid and subject, then one long that is read only to advance;
	 * returns those three strings, or null on failure.
	 */
	public String[] parseMailOnMailArrival(Packet packetRev) throws EOFException, UnsupportedEncodingException {

		String[] a = null;
		if (parsePacket(packetRev) == 200) {
			String from = packetRev.getUTF();
			String mailuuid = packetRev.getUTF();
			String subject = packetRev.getUTF();
			packetRev.getLong();
			a = new String[] { from, mailuuid, subject };
		} else {
			RpmmsLog.log("[parseMailOnMailArrival] Packet::rev error!");
		}
		return a;
	}

	/**
	 * Returns 200 or the negative value from parsePacket; no body is read.
	 */
	public int parseMailPushMail(Packet packetRev) {
		return parsePacket(packetRev);
	}

	/**
	 * On success returns the int count from the body; failure returns -1.
	 */
	public int parseNotifyHistoryMsgCount(Packet packetRev) throws EOFException {
		int a = 0;
		if (parsePacket(packetRev) == 200) {
			a = packetRev.getInt();
		} else {
			RpmmsLog.log("[parseNotifyHistoryMsgCount] Packet::rev error!");
			a = -1;
		}
		return a;
	}

	/**
	 * Body is the long key then the int timeout.
	 */
	public Packet getHeartBeatNetTimeout(long appKey, int timeout) {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_HEARTBEAT, IMProtocol.HEARTBEAT_CID_SET_NAT_TIMEOUT);
		packet.putLong(appKey);
		packet.putInt(timeout);
		return packet;
	}

	/**
	 * Produces the same packet as getContactCount; this one uses the shared header helper.
	 */
	public Packet getContactContactCount() {
		return getNormalPacketSend(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_CONTACT_COUNT);
	}

	public Packet getContactCount() {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_CONTACT_COUNT,
				getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		return packet;
	}

	public Packet getContactGetAll() {
		return getNormalPacketSend(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_GETALL);
	}

	/**
	 * Body layout comes from getUnCompressDataByContacts with the old version leading; an empty
	 * contact array makes that body null, so this returns null.
	 */
	public Packet getContactUpload(Contact[] contacts, long oldVersion) throws IOException {

		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_CONTACT_UPLOAD,
				getPacketSerialId());
		return formPacket(Packet.createPacketSend(), linkFrame,
				getUnCompressDataByContacts(oldVersion, contacts, false));
	}

	/**
	 * Reads the possibly compressed body as long revision, long delete revision, then the contact
	 * list, and returns both revisions. The response code is not checked first.
	 */
	public long[] parseContactGetModifyOrBatchModifyOrUpload(Packet packetRev, Vector<Contact> contacts)
			throws IOException {
		byte[] data;
		long revision = -1;
		BufferStream packBuffer;
		data = getBufferStreamFromPacket(packetRev);
		packBuffer = new BufferStream(data);
		revision = packBuffer.getLong();
		long deleteRevistion = packBuffer.getLong();
		getContacts(packBuffer, contacts);
		return new long[] { revision, deleteRevistion };
	}

	/**
	 * Reads long revision then the contact list from the possibly compressed body.
	 */
	public long parseContactGetAll(Packet packetRev, Vector<Contact> contacts) throws IOException {
		byte[] c2;
		long revision = -1;
		BufferStream packBuffer;
		c2 = getBufferStreamFromPacket(packetRev);
		packBuffer = new BufferStream(c2);
		revision = packBuffer.getLong();
		getContacts(packBuffer, contacts);
		return revision;
	}

	/**
	 * Get all modifyed contacts since last revison.
	 * 
	 * @param revision
	 *            long last revison
	 * @return Packet the request packet
	 */
	public Packet getContactGetModify(long revision) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_GET_MODIFY,
				getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		packet.putLong(revision);
		return packet;
	}

	/**
	 * The body is built with version -1 and slaveResource set: only logged contacts, an int count
	 * and a trailing long -1.
	 */
	public Packet getContactBatchModify(Contact[] contacts, long revision) throws IOException {

		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_BATCH_MODIFY,
				getPacketSerialId());

		return formPacket(Packet.createPacketSend(), linkFrame,
				getUnCompressDataByContacts(-1, contacts, true));
	}

	/**
	 * Copies the packet's remaining bytes from its current read offset. When the frame tag is 2,
	 * the int body length is read first, which advances the offset so the copy starts at the
	 * deflated data, and the result is inflated to exactly that many bytes; a bodyLen of 3000
	 * yields a 3000-byte array. Otherwise the bytes are returned as they are.
	 */
	private byte[] getBufferStreamFromPacket(Packet packetRev) throws IOException {
		byte[] c;
		LinkFrame linkFrame = packetRev.getLinkFrame();
		byte[] firstBuf = packetRev.array();
		// tag 2: the body is compressed and preceded by its original length
		if (linkFrame.m_tag == 2) {
			int bodyLen = packetRev.getInt();
			byte[] newbuf = new byte[firstBuf.length - packetRev.getOffset()];
			System.arraycopy(firstBuf, packetRev.getOffset(), newbuf, 0, firstBuf.length - packetRev.getOffset());

			c = unCompress(newbuf, bodyLen);
		} else {
			c = new byte[firstBuf.length - packetRev.getOffset()];
			System.arraycopy(firstBuf, packetRev.getOffset(), c, 0, firstBuf.length - packetRev.getOffset());
		}

		return c;
	}

	/**
	 * Reads an int count, then per contact a UTF id and a Property. setSize makes the vector
	 * exactly count long, so each slot is overwritten and any older entries past the count are
	 * dropped. Each id must parse as a long, or Long.parseLong throws.
	 */
	public void getContacts(BufferStream packBuffer, Vector<Contact> contacts) throws EOFException,
			UnsupportedEncodingException {
		int len = packBuffer.getInt();
		contacts.setSize(len);
		Contact contact = null;
		String id = null;
		for (int i = 0; i < len; ++i) {
			id = packBuffer.getUTF();

			contact = getEntryFormProp(RpmmsImUtil.createPropFromBuffer(packBuffer));
			contact.setId(Long.parseLong(id));
			contacts.set(i, contact);

		}
	}

	/**
	 * Maps a response code to display text. RES_SUCCESS returns "success", -1 returns a fixed
	 * literal, and listed codes resolve a string resource. An unlisted code returns the
	 * unknown-error resource with the code in parentheses, so 123 gives that text followed by
	 * "(123)". All resource lookups need the application context from AndroidSystemService.
	 */
	public static String getResponseStr(int code) {
		int r = R.string.ERROR_RES_EUNKNOWN;

		switch (code) {
		case RES_SUCCESS:
			return "success";
		case RES_EVERSION:
			r = R.string.ERROR_RES_EVERSION;
			break;
		case RES_EUIDPASS:
			r = R.string.ERROR_RES_EUIDPASS;
			break;
		case RES_ENONEXIST:
			r = R.string.ERROR_RES_ENONEXIST;
			break;
		case RES_EACCESS:
			r = R.string.ERROR_RES_EACCESS;
			break;
		case RES_ETIMEOUT:
			r = R.string.ERROR_RES_ETIMEOUT;
			break;
		case RES_EPARAM:
			r = R.string.ERROR_RES_EPARAM;
			break;
		case RES_ECONNECTION:
			r = R.string.ERROR_RES_ECONNECTION;
			break;
		case RES_EFREQUENTLY:
			r = R.string.ERROR_RES_EFREQUENTLY;
			break;
		case RES_EEXIST:
			r = R.string.ERROR_RES_EEXIST;
			break;
		case RES_ESIZE_LIMIT:
			r = R.string.ERROR_RES_ESIZE_LIMIT;
			break;
		case RES_ENOT_SUPPORTED:
			r = R.string.ERROR_RES_ENOT_SUPPORTED;
			break;
		case RES_EUNKNOWN:
			r = R.string.ERROR_RES_EUNKNOWN;
			break;
		case RES_EPACKET:
			r = R.string.ERROR_RES_EPACKET;
			break;
		case RES_EUNPACKET:
			r = R.string.ERROR_RES_EUNPACKET;
			break;
		case RES_ENOSERVICE:
			r = R.string.ERROR_RES_ENOSERVICE;
			break;
		case RES_ENOCOMMAND:
			r = R.string.ERROR_RES_ENOCOMMAND;
			break;
		case RES_ERUNTASK:
			r = R.string.ERROR_RES_ERUNTASK;
			break;
		case RES_SE_URS:
			r = R.string.ERROR_ACCESS_URS;
			break;
		case RES_SE_LINK:
			r = R.string.ERROR_RES_SE_LINK;
			break;
		case RES_SE_APP:
			r = R.string.ERROR_RES_SE_APP;
			break;
		case RES_SER_STATUS:
			r = R.string.ERROR_RES_SER_STATUS;
			break;
		case RES_SE_MEMCACHE:
			r = R.string.ERROR_RES_SE_MEMCACHE;
			break;
		case RES_SE_MASTERDB:
			r = R.string.ERROR_RES_SE_MASTERDB;
			break;
		case RES_SE_DDB:
			r = R.string.ERROR_RES_SE_DDB;
			break;
		case RES_SS_ENOTIMUSER:
			r = R.string.ERROR_RES_SS_ENOTIMUSER;
			break;
		case RES_SS_EOFFLINE:
			r = R.string.ERROR_RES_SS_EOFFLINE;
			break;
		case RES_SS_ESMS_NOQUOTA:
			r = R.string.ERROR_RES_SS_ESMS_NOQUOTA;
			break;
		case RES_SS_BANNED:
			r = R.string.ERROR_RES_SS_BANNED;
			break;
		case RES_SS_FILTERED:
			r = R.string.ERROR_RES_SS_FILTERED;
			break;
		case RES_SS_BLOCKED:
			r = R.string.ERROR_RES_SS_BLOCKED;
			break;
		case RES_SS_EMOBILE_OFFLINE:
			r = R.string.ERROR_RES_SS_EMOBILE_OFFLINE;
			break;
		case RES_CONTACT_EDUPNAME:
			r = R.string.ERROR_RES_CONTACT_EDUPNAME;
			break;
		case RES_CONTACT_EVERSION_TOOHIGH:
			r = R.string.ERROR_RES_CONTACT_EVERSION_TOOHIGH;
			break;
		case RES_LOGIN_LIMIT:
			r = R.string.ERROR_LOGIN_LIMIT;
			break;
		case RES_URS_LOCK:
			r = R.string.ERROR_LOGIN_URS_LOCK;
			break;
		case RES_SERVER_ERROR:
			r = R.string.ERROR_SERVER_ERROR;
			break;
		case RES_SERVER_MAINTENANCE:
			r = R.string.ERROR_SERVER_MAINTENANCE;
			break;
		// -1 is the code parsePacket stores when it receives a null packet.
		case -1:
			return "\u6700\u8fd1\u6536\u5230\u7684\u662f\u7a7a\u7684\u6570\u636e\u5305";
		default:
			return AndroidSystemService.getInstance().getContext().getResources()
					.getString(R.string.ERROR_RES_EUNKNOWN)
					+ "(" + code + ")";
		}
		return AndroidSystemService.getInstance().getContext().getResources().getString(r);
	}

	/**
	 * Starts a streamed upload: seq is reset to 1 so this body carries sequence 1, and later
	 * getStreamContactUpload calls carry 2, 3 and so on. The start body has no upload id, only
	 * sequence, version, count and the contact entries.
	 */
	public Packet getStreamContactUploadStart(Contact[] contacts, long revision) throws IOException {

		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT,
				IMProtocol.CONTACT_CID_CACHED_UPLOAD_START, getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		if (seq != 1) {
			seq = 1;
		}
		return formPacket(packet, linkFrame, getStreamUnCompressDataByContacts(revision, contacts, false, null, -1));
	}

	/**
	 * Running sequence for streamed uploads, shared across calls and post-incremented by each body
	 * built in getStreamUnCompressDataByContacts.
	 */
	private int seq = 1;

	/**
	 * Each chunk carries the session id before the next sequence number, so
	 * getStreamContactUploadStart must run first to reset the counter.
	 */
	public Packet getStreamContactUpload(Contact[] contacts, long revision, String sessionId) throws IOException {

		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT, IMProtocol.CONTACT_CID_CACHED_UPLOAD,
				getPacketSerialId());
		return formPacket(Packet.createPacketSend(), linkFrame,
				getStreamUnCompressDataByContacts(revision, contacts, false, sessionId, -1));
	}

	/**
	 * The end body adds currentSeq after the running sequence whenever currentSeq is above -1.
	 */
	public Packet getStreamContactUploadEnd(Contact[] contacts, long revision, String uploadId, int currentSeq)
			throws IOException {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT,
				IMProtocol.CONTACT_CID_CACHED_UPLOAD_END, getPacketSerialId());
		return formPacket(Packet.createPacketSend(), linkFrame,
				getStreamUnCompressDataByContacts(revision, contacts, false, uploadId, currentSeq));
	}

	/**
	 * Body is only the id string after the link frame.
	 */
	public Packet getStreamContactUploadCancel(String contactId) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT,
				IMProtocol.CONTACT_CID_CACHED_UPLOAD_CANCEL, getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		packet.putUTF(contactId);
		return packet;
	}

	/**
	 * Layout: optional UTF upload id, int running sequence, optional int end sequence, long
	 * version, int count, then UTF id and Property per contact. Unlike getUnCompressDataByContacts
	 * it never returns null, so an empty array still yields a header with count 0.
	 */
	private byte[] getStreamUnCompressDataByContacts(long ver, Contact[] contacts, boolean slaveResource,
			String uploadId, int eseq) throws IOException {
		BufferStream b2 = new BufferStream();
		int size = 0;
		Property p = null;
		if (slaveResource == true) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i].isLog() == true) {
					size++;
				}
			}
		} else {
			size = contacts.length;
		}

		if (uploadId != null) {
			b2.putUTF(uploadId);
		}
		// Post-increment: the current value is written and the next call sees one higher.
		b2.putInt(seq++);
		if (eseq > -1) {
			b2.putInt(eseq);
		}
		b2.putLong(ver);
		b2.putInt(size);

		for (int i = 0; i < contacts.length; i++) {
			p = GetPropFromEntry(contacts[i], slaveResource);
			if (null == p) {
				continue;
			}
			b2.putUTF(String.valueOf(contacts[i].getId()));
			RpmmsImUtil.propToBufferStream(p, b2);
		}
		return b2.getVaildData();
	}

	/**
	 * Body is a single int carrying the NAT value.
	 */
	public Packet getLinkHeartBeatInterval(int nat) {
		Packet packet = null;

		packet = getNormalPacketSend(IMProtocol.SVID_LINK, IMProtocol.LINK_CID_HEARTBEAT_INTERVAL);

		packet.putInt(nat);
		return packet;
	}

	/**
	 * On success returns the interval int from the body; otherwise -1.
	 */
	public int parseLinkHeartBeatInterval(Packet packetRev) throws EOFException {
		int time = -1;
		if (parsePacket(packetRev) == 200) {
			time = packetRev.getInt();
		} else {
			RpmmsLog.log("[parseLinkHeartBeatInterval] PacketRev error!");
		}
		return time;
	}

	/**
	 * Returns null for a null mobile; otherwise the mobile string is the only body field.
	 */
	public Packet getUserInfoGetQuota(String aUserMobile) {
		Packet packet = null;
		if (aUserMobile == null) {
			RpmmsLog.log("[getUserInfoGetQuota] String:name should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_USERINFO, IMProtocol.USERINFO_CID_GET_QUOTA);
			packet.putUTF(aUserMobile);
		}
		return packet;
	}

	/**
	 * On success returns the quota int; failure returns -1.
	 */
	public int parseUserInfoGetQuota(Packet packetRev) throws EOFException {
		if (parsePacket(packetRev) == 200) {
			return packetRev.getInt();
		} else {
			RpmmsLog.log("[parseUserInfoGetQuota] Packet::rev error!");
			return -1;
		}
	}

	/**
	 * Request for user info, with no body.
	 */
	public Packet getUserInfoGetUinfo() {
		return getNormalPacketSend(IMProtocol.SVID_USERINFO, IMProtocol.USERINFO_CID_GET_UINFO);
	}

	/**
	 * Returns null for a null Property; otherwise the Property is the whole body.
	 */
	public Packet getUserInfoUpdateUinfo(Property prop) {
		Packet packet = null;
		if (prop == null) {
			RpmmsLog.log("[getUserInfoSetQuota] Property:prop should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_USERINFO, IMProtocol.USERINFO_CID_UPDATE_UINFO);
			packet.putProp(prop);
		}
		return packet;
	}

	/**
	 * Returns null if mobile or flow is null; otherwise writes mobile, flow and the int size in
	 * that order.
	 */
	public Packet getUserInfoSetQuota(String mobile, String flow, int size) {
		Packet packet = null;
		if (mobile == null || flow == null) {
			RpmmsLog.log("[getUserInfoSetQuota] String:mobile or String:type should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_USERINFO, IMProtocol.USERINFO_CID_SET_QUOTA);
			packet.putUTF(mobile);
			packet.putUTF(flow);
			packet.putInt(size);
		}
		return packet;
	}

	/**
	 * Same body layout as getUserInfoSetQuota, under the add-quota command.
	 */
	public Packet getUserInfoAddQuota(String mobile, String flow, int size) {
		Packet packet = null;
		if (mobile == null || flow == null) {
			RpmmsLog.log("[getUserInfoAddQuota] String:mobile or String:type should not be null!");
		} else {
			packet = getNormalPacketSend(IMProtocol.SVID_USERINFO, IMProtocol.USERINFO_CID_ADD_QUOTA);
			packet.putUTF(mobile);
			packet.putUTF(flow);
			packet.putInt(size);
		}
		return packet;
	}

	/**
	 * On success returns the int from the body; failure returns -1.
	 */
	public int parseUserInfoAddQuota(Packet packetRev) throws EOFException {
		if (parsePacket(packetRev) == 200) {
			return packetRev.getInt();
		} else {
			RpmmsLog.log("[parseUserInfoAddQuota] Packet::rev error!");
			return -1;
		}
	}

	/**
	 * Body order is upload id first, then the segment sequence.
	 */
	public Packet getStreamContactDownload(int seq, String uploadId) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT,
				IMProtocol.CONTACT_CID_STREAM_DOWNLOAD, getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		packet.putUTF(uploadId);
		packet.putInt(seq);
		return packet;
	}

	/**
	 * Body is the single int size.
	 */
	public Packet getStreamContactDownloadStart(int size) {
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_CONTACT,
				IMProtocol.CONTACT_CID_STREAM_DOWNLOAD_START, getPacketSerialId());
		Packet packet = Packet.createPacketSend();
		packet.putLF(linkFrame);
		packet.putInt(size);
		return packet;
	}

	/**
	 * Reads the possibly compressed body as a UTF id followed by the contact list, and returns the
	 * id.
	 */
	public String parseResponsesOfStreamContactDownload(Packet packetRev, Vector<Contact> contacts) throws IOException {

		byte[] buf = getBufferStreamFromPacket(packetRev);
		BufferStream packBuffer = new BufferStream(buf);
		String id = packBuffer.getUTF();
		getContacts(packBuffer, contacts);
		return id;
	}

	/**
	 * Reads the first UTF string from the remaining bytes without checking the compression tag or
	 * the response code.
	 */
	public String parseResponsesOfStreamContactUploadStart(Packet packetRev) throws Exception {
		byte[] c2;
		BufferStream packBuffer;
		byte[] firstBuf = packetRev.array();
		c2 = new byte[firstBuf.length - packetRev.getOffset()];
		System.arraycopy(firstBuf, packetRev.getOffset(), c2, 0, firstBuf.length - packetRev.getOffset());
		packBuffer = new BufferStream(c2);
		return packBuffer.getUTF();
	}

	/**
	 * Returns -1 when output is null, offset or inputLen is negative, or the range runs past the
	 * input; offset 10 with inputLen 20 on a 25-byte array fails. Otherwise it inflates into
	 * output, at most output.length bytes, and returns 0 even if inflation throws, since the
	 * exception is only printed.
	 */
	public int unCompress(byte[] in, int offset, int inputLen, byte[] output) {
		if (output == null // 无输出
				|| offset < 0 // offset不合法
				|| inputLen < 0 // 输入长度不合法
				|| offset + inputLen > in.length) { // offset + inputLen 不合法
			return -1;
		}

		Inflater inflater = new Inflater();
		inflater.setInput(in, offset, inputLen);

		try {
			inflater.inflate(output);
		} catch (Exception e) {
			e.printStackTrace();
		}
		inflater.end();
		return 0;
	}

	/**
	 * Inflates the whole input into a buffer of exactly outputlen bytes. If inflation throws, the
	 * error is printed and the buffer comes back partly or wholly zero.
	 */
	private byte[] unCompress(byte[] in, int outputlen) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(in, 0, in.length);
		byte[] out = new byte[outputlen];
		try {
			inflater.inflate(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		inflater.end();
		return out;
	}

	/**
	 * Reads long version, long delete version and a Property array, appending one BlackList per
	 * Property to the caller's list without clearing it first.
	 */
	public long[] parseBlackListPushModify(Packet packetRev, List<BlackList> blacklists) throws IOException {
		byte[] buffer = getBufferStreamFromPacket(packetRev);
		BufferStream packBuffer = new BufferStream(buffer);
		long version = packBuffer.getLong();
		long deleteVersion = packBuffer.getLong();
		Property[] properties = getProperties(packBuffer);
		getNumbersAndOperates(properties, blacklists);
		return new long[] { version, deleteVersion };
	}

	/**
	 * Body is the long version after the link frame.
	 */
	public Packet getBlackListGetModify(long ver) {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_BLACKLIST, IMProtocol.BLACKL_CID_GET_MODIFY);
		packet.putLong(ver);
		return packet;
	}

	/**
	 * Reads long version and a Property array from the possibly compressed body, appending entries
	 * to the caller's list.
	 */
	public long parseBlackListGetAllOrBlackListGetModify(Packet packetRev, List<BlackList> blacklists)
			throws IOException {
		byte[] buffer = getBufferStreamFromPacket(packetRev);
		BufferStream packBuffer = new BufferStream(buffer);
		long version = packBuffer.getLong();
		Property[] properties = getProperties(packBuffer);
		getNumbersAndOperates(properties, blacklists);
		return version;
	}

	/**
	 * Request for the whole blacklist, with no body.
	 */
	public Packet getBlackListGetAll() {
		Packet packet = null;
		packet = getNormalPacketSend(IMProtocol.SVID_BLACKLIST, IMProtocol.BLACKL_CID_GETALL);
		return packet;
	}

	/**
	 * Reads the two version longs from the possibly compressed body.
	 */
	public long[] parseBlackListApplyModify(Packet packetRev) throws IOException {
		byte[] c2 = getBufferStreamFromPacket(packetRev);
		BufferStream packBuffer = new BufferStream(c2);
		long version = packBuffer.getLong(), deleteVersion = packBuffer.getLong();
		return new long[] { version, deleteVersion };
	}

	/**
	 * Returns null for a null array; an empty array also ends in null, because getBlackListData
	 * returns null and formPacket rejects it.
	 */
	public Packet getBlackListApplyModify(long version, BlackList[] blacklists) throws IOException {
		if (blacklists == null) {
			return null;
		}
		LinkFrame linkFrame = LinkFrame.createLinkFrame(IMProtocol.SVID_BLACKLIST, IMProtocol.BLACKL_CID_APPLY_MODIFY,
				getPacketSerialId());
		return formPacket(Packet.createPacketSend(), linkFrame, getBlackListData(version, blacklists));
	}

	/**
	 * Layout: long version, int count, then one Property per entry holding number and operation;
	 * null or empty input returns null.
	 */
	private byte[] getBlackListData(long ver, BlackList[] blacklists) throws IOException {
		if (blacklists == null || blacklists.length == 0) {
			return null;
		}
		Property[] properties = getBlackListPropertys(blacklists);
		if (properties == null) {
			return null;
		}
		BufferStream b2 = new BufferStream();
		b2.putLong(ver);
		b2.putInt(properties.length);
		for (int i = 0; i < properties.length; i++) {
			RpmmsImUtil.propToBufferStream(properties[i], b2);
		}
		return b2.getVaildData();
	}

	/**
	 * Each Property yields one BlackList, appended even if neither key is present; TAG_OP supplies
	 * the operation and TAG_MOBILE the number, and other keys are ignored. A decoding failure
	 * stops the loop, leaving the entries added so far.
	 */
	private void getNumbersAndOperates(Property[] properties, List<BlackList> blacklists) {
		BlackList bl = null;
		try {
			for (int i = 0; i < properties.length; i++) {
				Iterator<Integer> it = properties[i].getKeys();
				bl = new BlackList();
				while (it.hasNext()) {
					int key = it.next();
					switch (key) {
					case TAG_OP:
						bl.setOperate(properties[i].getInt(TAG_OP));
						break;
					case TAG_MOBILE:
						bl.setNumber(properties[i].getStringUTF8(TAG_MOBILE));
						break;
					}
				}
				blacklists.add(bl);
			}
		} catch (UnsupportedEncodingException e) {
			RpmmsLog.log(e.toString());
		}
	}

	/**
	 * One Property per entry, holding the number under TAG_MOBILE and the operation under TAG_OP,
	 * matching what getNumbersAndOperates reads back.
	 */
	private Property[] getBlackListPropertys(BlackList[] blacklists) {
		if (blacklists == null) {
			return null;
		}
		Property[] properties = new Property[blacklists.length];
		for (int i = 0; i < blacklists.length; i++) {
			properties[i] = new Property();
			properties[i].setStringUTF8(TAG_MOBILE, blacklists[i].getNumber());
			properties[i].setInt(TAG_OP, blacklists[i].getOperate());
		}
		return properties;
	}
}
