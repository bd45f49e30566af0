package com.netease.rpmms.im.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class rpmms {
    /**
     * Android routes content URIs by authority, so this string must equal the authority the
     * provider is registered under. It is also concatenated into every CONTENT_URI below.
     */
    public static final String AUTHORITY = "rpmms16";

    public static final String DATABASE_NAME = "rpmms.db";
    public static final int DATABASE_VERSION = 8; 
    
    public static final String RAWQUERY = "rawquery";
    public static final Uri CONTENT_URI_RAW = Uri.parse("content://" + AUTHORITY + "/" + RAWQUERY);
    
    /**
     * Column names for the account table. PW and KEEPSIGNEDIN sit beside the login and state
     * columns, so all of an account's login data lives in one row.
     */
    public static interface MmaccountColumns {
    	public static final String NAME = "name";
    	public static final String PROVIDER = "provider";
    	public static final String USERNAME = "username";
    	public static final String PW = "pw";
    	public static final String KEEPSIGNEDIN = "keep_signed_in";
    	public static final String LASTLOGINSTATE = "last_login_state";
    	public static final String ACTIVE = "active";
    	public static final String LOCKED = "locked";
    }
    /**
     * The private constructor leaves only static members. BaseColumns adds _ID and _COUNT to the
     * MmaccountColumns names, so queries can use Mmaccount._ID directly.
     */
    public static final class Mmaccount implements BaseColumns, MmaccountColumns {
        // This class cannot be instantiated
        private Mmaccount() {
        }
        
        public static final String TABLE_NAME = "mmaccount";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/mmaccount";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/mmaccount";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mmaccount");	
    }
    
    /**
     * Column names for the contact table. BELONGTOACCOUNT ties each row to an account, and several
     * other tables use a column of the same name.
     */
    public static interface ContactColumns {
        public static final String NAME = "name";
        public static final String PINYIN = "pinyin";
        public static final String FIRSTLETTER = "firstletter";
        public static final String UNREADCOUNT = "unreadcount";
        public static final String ISLOG = "islog";
        public static final String VALID = "valid";
        public static final String CHATTINGMOBILE = "chattingmobile";
        public static final String EMAILHOTSPOT = "emailhotspot";
        public static final String MOBILEHOTSPOT = "mobilehotspot";
        public static final String MOBILEDEFAULT = "mobiledefault";
        public static final String SERVERUID = "serveruid";
        public static final String BELONGTOACCOUNT = "belongtoaccount";
        public static final String VERSION = "version";
    }
    public static final class Contact implements BaseColumns, ContactColumns {
        // This class cannot be instantiated
        private Contact() {
        }
        
        public static final String TABLE_NAME = "contact";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/contact";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/contact";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact");	
        /**
         * This adds a /limit sub-path under the contact URI, so it is a different URI from
         * CONTENT_URI and not a query parameter.
         */
        public static final Uri CONTENT_URI_LIMIT = Uri.parse("content://" + AUTHORITY + "/contact/limit");
        
        /**
         * This is a raw SQL ORDER BY fragment that spells the column as the literal "name" rather
         * than using NAME. Renaming the NAME column therefore means editing this string as well.
         */
        public static final String DEFAULT_SORT_ORDER = "name ASC"; // sort by NAME
        
        /**
         * Here 0 means registered and 1 means not registered, the reverse of a true/false reading.
         * Do not test this value as a boolean.
         */
        public static final int CONTACT_RPMMS_REGISTERED = 0;
        public static final int CONTACT_RPMMS_NOT_REGISTERED = 1;
        
        /**
         * Here 0 is invalid and 1 is valid. Like the registration pair above, it is a plain int
         * code.
         */
        public static final int CONTACT_STATUS_INVALID = 0;
        public static final int CONTACT_STATUS_VALID = 1;
    }
    /**
     * Column names for the mobile-number table. BELONGTOCONTACT links each number to its contact
     * row.
     */
    public static interface MobileColumns {
    	public static final String MOBILE = "mobile";
    	public static final String STATE = "state";
    	public static final String BELONGTOCONTACT = "belongtocontact";
    	public static final String BLOCK = "block"; // black list status
    }
    /**
     * The STATE_IM, STATE_WEB and STATE_PC constants below are the single bits 1, 2 and 4, so one
     * state value can hold several. For example, IM plus PC is 5, and 5 & STATE_PC = 4, which is
     * non-zero. Per their comments, a presence counts only when its bit is set and block is 0.
     */
    public static final class Mobile implements BaseColumns, MobileColumns {
        // This class cannot be instantiated
        private Mobile() {
        }
        
        public static final String TABLE_NAME = "mobile";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/mobile";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/mobile";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mobile");
        
        // (state & OREN_STATE_IM != 0 && block == 0)
        public static final int STATE_IM = 1;
        
        // (state & OREN_STATE_WEB != 0 && block == 0)
        public static final int STATE_WEB = 2;
        
        // (state & OREN_STATE_PC != 0 && block == 0)
        public static final int STATE_PC = 4;
    }
    
    /**
     * Column names for the email table. They mirror MobileColumns, with EMAIL in place of MOBILE,
     * and have no STATE column.
     */
    public static interface EmailColumns {
        public static final String EMAIL = "email";
        public static final String BELONGTOCONTACT = "belongtocontact";
        public static final String BLOCK = "block"; // black list status
    }
    public static final class Email implements BaseColumns, EmailColumns {
        // This class cannot be instantiated
        private Email() {
        }

        public static final String TABLE_NAME = "email";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/email";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/email";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/email");
    }
    
    /**
     * Column names for the message table. The int codes for ORIENT, TRANSPORT, CONTENTTYPE, READ
     * and TRASH are defined in Im below.
     */
    public static interface ImColumns {
        public static final String SESSIONID = "sessionid";
        public static final String USERNAME = "username";
        public static final String PEERNUMBER = "peernumber";
        public static final String PEERNAME = "peername";
        public static final String ORIENT = "orient"; // 0-receive; 1-send
        public static final String MSG = "msg";
        public static final String CONTENTTYPE = "contenttype";
        public static final String TIMESTAMP = "timestamp";
        public static final String READ = "read"; //0-unread; 1-read
        public static final String TRANSPORT = "transport"; // IM_TRANS_XXXX: 0-RPMMS; 1-SMS; 2-Failed; 3-SYS Pending; 4-SYS Completed;
        public static final String SMSID = "smsid"; // SMS ID for orient=SEND only; 0 or -1 for receive
        public static final String TRASH = "trash"; // 0-inbox; 1-recycle bin
    }
    /**
     * The message table holder, with its column names, URIs, sort orders and the int codes stored
     * in its columns.
     */
    public static final class Im implements BaseColumns, ImColumns {
        // This class cannot be instantiated
        private Im() {
        }
        
        public static final String TABLE_NAME = "im";
        /**
         * The LEFT OUTER JOIN keeps every im row even when no im_filter row matches, and im_filter
         * columns come back null in that case. A row matches only when both peernumber and
         * peername are equal. Both tables have these two column names, so queries against this
         * join must qualify them with the table name.
         */
        public static final String TABLE_NAME_JOIN_FILTER = 
        			"im LEFT OUTER JOIN im_filter " + 
        			"ON (im.peernumber = im_filter.peernumber AND im.peername = im_filter.peername)";
        
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/im";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/im";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/im");
        /**
         * The /im/filter, /im/limit and /im/group sub-paths give three URIs distinct from /im.
         * Each is a separate path, not a query parameter.
         */
        public static final Uri CONTENT_URI_JOIN_FILTER = Uri.parse("content://" + AUTHORITY + "/im/filter");
        public static final Uri CONTENT_URI_LIMIT = Uri.parse("content://" + AUTHORITY + "/im/limit");
        public static final Uri CONTENT_URI_GROUP = Uri.parse("content://" + AUTHORITY + "/im/group");
        
        public static final String DEFAULT_SORT_ORDER = "timestamp DESC"; // sort by Time in DESC; nearest first
        public static final String LATEST_SORT_ORDER = "timestamp ASC"; // sort by Time in ASC; latest last
       
        /**
         * These names all carry the imfilter_ prefix, so they stay distinct from the im table's
         * own column names such as peernumber.
         */
        public static final String IMFILTER_ID = "imfilter_id";
        public static final String IMFILTER_PEERNUMBER = "imfilter_peernumber";
        public static final String IMFILTER_PEERNAME = "imfilter_peername";
        public static final String IMFILTER_STATUS = "imfilter_status";
        
        // Orient 
        public static final int MSG_ORIENT_RECEIVE = 0;
        public static final int MSG_ORIENT_SEND    = 1; 
       
        // Transport Status
        public static final int MSG_TRANS_RPMMS   = 0;
        public static final int MSG_TRANS_SMS     = 1; 
        public static final int MSG_TRANS_FAILED  = 2;
        public static final int MSG_SYSSMS_PENDING  = 3;
        public static final int MSG_SYSSMS_COMPLETE = 4;
        
        // Content Type
        public static final int MSG_TYPE_TEXT  = 1;
        /**
         * Content types start at 1, so 0 matches no defined type.
         */
        public static final int MSG_TYPE_FILE  = 2;
        public static final int MSG_TYPE_AUDIO = 3;
        public static final int MSG_TYPE_VIDEO = 4;
        
        // Read Status
        public static final int MSG_STATUS_UNREAD = 0;
        /**
         * The spelling READED is part of the public constant name, so callers must use it as it
         * stands.
         */
        public static final int MSG_STATUS_READED = 1;
        
        // "Trash" column
        public static final int MSG_PERMIT_GENERAL   = 1 << 1;
        /**
         * Together with the lines around it, these are single bits: TRASH is 1, GENERAL is 2,
         * SYSTEM is 4 and FAVORITE is 8. One trash value can combine several. For example, GENERAL
         * | FAVORITE is 10, and 10 & MSG_PERMIT_FAVORITE = 8, which is non-zero. Test each flag
         * with a bitwise AND, not with equality.
         */
        public static final int MSG_PERMIT_SYSTEM    = 1 << 2;
        public static final int MSG_PERMIT_FAVORITE  = 1 << 3;
        public static final int MSG_PERMIT_TRASH     = 1 << 0;
    }
    
    /**
     * Column names for the contact163 table. Besides the plain contact fields, it names MOBILES
     * and EMAILS.
     */
    public static interface Contact163Columns {
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String PINYIN = "pinyin";
        public static final String FIRSTLETTER = "firstletter";
        public static final String BELONGTOACCOUNT = "belongtoaccount";

        public static final String MOBILES = "mobiles"; // Temp table
        public static final String EMAILS = "emails"; // Inner data table
    }
    public static final class Contact163 implements BaseColumns, Contact163Columns {
        // This class cannot be instantiated
        private Contact163() {
        }
        
        public static final String TABLE_NAME = "contact163";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/contact163";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/contact163";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact163");
    }
    
    public static interface PropertyColumns {
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String BELONGTOACCOUNT = "belongtoaccount";
    }
    /**
     * The property table stores name/value pairs, each tied to an account through BELONGTOACCOUNT.
     */
    public static final class Property implements BaseColumns, PropertyColumns {
        // This class cannot be instantiated
        private Property() {
        }
        
        public static final String TABLE_NAME = "property";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/property";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/property";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/property");
    }
    
    /**
     * Column names for the blacklist table. Each row holds an op value, a mobile number and the
     * owning account.
     */
    public static interface BlacklistColumns {
    	public static final String OP = "op";
    	public static final String MOBILE = "mobile";
    	public static final String BELONGTOACCOUNT = "belongtoaccount";
    }
    public static final class Blacklist implements BaseColumns, BlacklistColumns {
        // This class cannot be instantiated
        private Blacklist() {
        }
        
        public static final String TABLE_NAME = "blacklist";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/blacklist";
        public static final String CONTENT_ITEM_TYPE = "vnd.netease.cursor.item/blacklist";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");
    }
    
    /**
     * Column names for preview entries. Each entry points at a URI and links to an attachment, a
     * message and an account.
     */
    public static interface PreviewColumns {
    	public static final String URI = "uri";
    	public static final String TIMESTAMP = "timestamp";
    	public static final String BELONGTOATTACH = "belongtoattach";
    	public static final String BELONGTOMESSAGE = "belongtomessage";    
    	public static final String BELONGTOACCOUNT = "belongtoaccount";
    }
    public static final class Preview implements BaseColumns, PreviewColumns {
        // This class cannot be instantiated
        private Preview() {
        }
        
        public static final String TABLE_NAME = "preview";
        public static final String CONTENT_TYPE = "vnd.netease.cursor.dir/preview";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/preview";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preview");
        
        /**
         * The path begins and ends with a slash, so it can be appended to a storage root and then
         * have a file name appended to it.
         */
        public static final String SD_CACHE_DIRECTORY = "/cache/preview/";
        /**
         * This is a compile-time constant, so Java inlines it and any branch that tests it is
         * fixed when the code is compiled.
         */
        public static final boolean PREVIEW_CACHE = true;
    }
}
