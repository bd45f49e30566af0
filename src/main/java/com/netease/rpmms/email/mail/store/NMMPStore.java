/*
 * Implements a mail Store that speaks a compact XML command protocol to one server connection.
 * Static and instance helpers build request Primitives for login, mail search, body fetch, file
 * and preview download, contacts and POP proxy-account management. The inner NMMPFolder sends
 * these through the shared Transport and parses each reply into messages, MIME parts, contacts or
 * account records. Element and attribute names pass through getNmmpWord, which shortens them from
 * a fixed dictionary when the command type applies. A folder must be opened first, which opens the
 * Transport and logs in. After that, each exchange sends one request and then reads its response
 * Primitives in order; file data arrives as raw or zlib streams right after transfer elements.
 */
package com.netease.rpmms.email.mail.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.netease.rpmms.app.RpmmsApp;
import com.netease.rpmms.email.FixedLengthInputStream;
import org.apache.commons.io.IOUtils;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.AuthenticationFailedException;
import com.netease.rpmms.email.mail.Body;
import com.netease.rpmms.email.mail.FetchProfile;
import com.netease.rpmms.email.mail.Flag;
import com.netease.rpmms.email.mail.Folder;
import com.netease.rpmms.email.mail.Message;
import com.netease.rpmms.email.mail.MessageRetrievalListener;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.NmmpErrorInfo;
import com.netease.rpmms.email.mail.Part;
import com.netease.rpmms.email.mail.SearchAccountItem;
import com.netease.rpmms.email.mail.Store;
import com.netease.rpmms.email.mail.Transport;
import com.netease.rpmms.email.mail.internet.BinaryTempFileBody;
import com.netease.rpmms.email.mail.internet.MimeBodyPart;
import com.netease.rpmms.email.mail.internet.MimeMessage;
import com.netease.rpmms.email.mail.internet.MimeMultipart;
import com.netease.rpmms.email.mail.internet.TextBody;
import com.netease.rpmms.email.mail.transport.CmwapTransport;
import com.netease.rpmms.email.mail.transport.FlowGuageException;
import com.netease.rpmms.email.mail.transport.NMMPTransport;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.xml.NMMPResponseInputStream;
import com.netease.rpmms.email.xml.ParserException;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.email.xml.XmlPrimitiveParser;
import com.netease.rpmms.im.engine.Contact;
import com.netease.rpmms.im.provider.rpmms;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.util.phone.PhoneUtil;
import com.netease.rpmms.utils.encrypt.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.SAXException;

/**
 * Store whose folders, command builders and parsers all use the single mTransport chosen in the
 * constructor; folders are cached per name in mFolders, so repeated lookups share one folder
 * object.
 */
public class NMMPStore extends Store {
    private static final String TAG = "NMMPStore";
    public static final boolean SUPPORT_ZLIB = true;
    public static final boolean SUPPORT_BROKEN_TRANSMISSION = true;

    private static final boolean DEBUG_LOG = false;
    /**
     * Transport type tags: under NMMPTYPE_CMD getNmmpWord replaces words with their short
     * dictionary forms, and under NMMPTYPE_PUSH it returns words unchanged.
     */
    public static final String NMMPTYPE_PUSH = "NMMP_PUSH";
    public static final String NMMPTYPE_CMD = "NMMP_CMD";
    /**
     * Type that the one-argument getNmmpWord checks; it is static, so every store instance shares
     * it, and each constructor call sets it back to the command type.
     */
    private static String sType = "NMMP_CMD";

    /**
     * Long-to-short word dictionary, built lazily by the first getNmmpWord call and never changed
     * afterwards.
     */
    private static HashMap<String, String> s_nmmpWordMap;
    private Context mContext;
    /**
     * Folder cache keyed by folder name, filled by getFolder.
     */
    private HashMap<String, Folder> mFolders = new HashMap<String, Folder>();

    /**
     * Connection used by every folder operation and every command that reads the transport type;
     * assigned in the constructor and replaceable through setTransport.
     */
    private Transport mTransport;

    /**
     * Returned by getPermanentFlags; DELETED is the only flag reported as permanent.
     */
    private static final Flag[] PERMANENT_FLAGS = {Flag.DELETED};
    /**
     * Sent as the ck attribute of the security command built by getSecurityCmd.
     */
    private static final String RSAKP_N = "c89653d7c303e69aeb119dfcce882fb5ce58df8a4433712d797a8e5fd88aaf4a50061dbedd42eb252f0c49860f94821bc9716a9ed475ed32fbaaef6dbaceb3840e59c57733251f8e476031535eb037f5f5630d3aa68857d04a34079419c1ea31fcf1b6cd4cb8f29cc2d9bd682e04c4f119103555b9632a0d3f191cde9b75975b";
    /**
     * Protocol version placed in the ver attribute of the stream command.
     */
    private static final String s_versionNumber = "1.0";

    public NMMPStore(String uriString, Context context) throws MessagingException {
        mContext = context;
        // Resets the shared static type so that the one-argument getNmmpWord shortens words again,
        // even if a push configuration had changed it.
        sType = "NMMP_CMD";
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException use) {
            throw new MessagingException("Invalid NMMPStore URI", use);
        }

        String scheme = uri.getScheme();
        if (scheme == null || !scheme.startsWith("nmmp")) {
            throw new MessagingException("Unsupported protocol");
        }
        int port = 41000;

        // The +tls branch is empty, so a TLS scheme connects on the default port 41000.
        if (scheme.contains("+ssl")) {
            port = 995;
        } else if (scheme.contains("+tls")) {
        }
        // On a WAP-type network the command transport is a CmwapTransport; otherwise it is an
        // NMMPTransport. Both are built with the command type.
        if (PhoneUtil.isWAPTypeActivie(mContext)) {
            mTransport = new CmwapTransport(NMMPTYPE_CMD, mContext);
        } else {
            mTransport = new NMMPTransport(NMMPTYPE_CMD, mContext);
        }
        // Only the address and port are handed over here; the connection itself is opened later by
        // NMMPFolder.open through mTransport.open.
        mTransport.setUri(uri, port);

    }

    /**
     * Builds the plain auth command. Under the command type "auth" and "PLAIN" are not in the
     * dictionary and stay as they are, while "method" becomes "t", giving an auth element with
     * t="PLAIN".
     */
    public static Primitive getLoginAuthCmd() {
        Primitive primitive = new Primitive(getNmmpWord("auth"));
        primitive.setAttribute(getNmmpWord("method"), getNmmpWord("PLAIN"));
        return primitive;
    }

    /**
     * Builds the stream-opening command: "stream" becomes "st" and "protocol" becomes "pt", and
     * the protocol value is shortened as well. The from attribute carrying the mobile number is
     * added only when the session is not mobile-originated; ver is always set from
     * s_versionNumber.
     */
    public static Primitive getLoginStreamCmd(boolean mobileOriginated, String mobile) {
        Primitive primitive = new Primitive(getNmmpWord("stream"));
        primitive.setAttribute(getNmmpWord("protocol"), getNmmpWord("coremail"));
        if (!mobileOriginated) {
            primitive.setAttribute(getNmmpWord("from"), mobile);
        }
        primitive.setAttribute("ver", s_versionNumber);
        return primitive;
    }

    /**
     * Returns null when the user name or password is null. Otherwise it builds a verify element
     * holding user and password children. The cid and agent="enable" attributes are added only for
     * the command transport, and cid only when it is non-empty. transportType must be non-null
     * once both credentials are given, because equals is called on it.
     */
    public static Primitive getLoginVerifyCmd(String rpmmsCid, String transportType, String userName,
            String pwd) {
        Primitive verifyCmd = null;
        if (userName != null && pwd != null) {
            verifyCmd = new Primitive(getNmmpWord("verify"));
            if (rpmmsCid != null && !rpmmsCid.equals("") && transportType.equals(NMMPTYPE_CMD)) {
                verifyCmd.setAttribute(getNmmpWord("cid"), rpmmsCid);
            }
            if (transportType.equals(NMMPTYPE_CMD)) {
                verifyCmd.setAttribute("agent", "enable");
            }
            verifyCmd.addElement(getNmmpWord("user"), userName);
            verifyCmd.addElement(getNmmpWord("password"), pwd);
        }
        return verifyCmd;
    }

    /**
     * Maps a protocol word to the form sent on the wire. The method is synchronized so that the
     * map is initialized once. A word is replaced only when sType is the command type and the word
     * is a dictionary key; for example "type" gives "t", while "iq" or any word under push is
     * returned unchanged.
     */
    public static synchronized String getNmmpWord(String word) {
        if (s_nmmpWordMap == null) {
            s_nmmpWordMap = new HashMap<String, String>();
            initializeWordMap();
        }

        if (sType.equals(NMMPTYPE_CMD) && s_nmmpWordMap.containsKey(word)) {
            return s_nmmpWordMap.get(word);
        }
        // In case of push, or can not find in the dictionary, just return
        // origin word
        return word;
    }

    /**
     * Same lookup as the one-argument form, but it checks the given transport type instead of the
     * shared sType. Callers pass mTransport.getType(), or the literal "NMMP_CMD" to force
     * shortening.
     */
    public static synchronized String getNmmpWord(String word, String transportType) {
        if (s_nmmpWordMap == null) {
            s_nmmpWordMap = new HashMap<String, String>();
            initializeWordMap();
        }

        if (transportType.equals(NMMPTYPE_CMD) && s_nmmpWordMap.containsKey(word)) {
            return s_nmmpWordMap.get(word);
        }
        // In case of push, or can not find in the dictionary, just return
        // origin word
        return word;
    }

    /**
     * Builds a stat report describing the device. "stat" and "list" are not dictionary words, so
     * the element names stay as written; OS name, version and model come from Helpers, and uid and
     * client version come from the caller.
     */
    public static Primitive getPhoneInformation(String from, String uid, String ver) {
        Primitive statMobile = new Primitive(getNmmpWord("stat"));
        PrimitiveElement mobile = statMobile.addElement("list");
        mobile.setAttribute("from", from);
        mobile.setAttribute("os", Helpers.getOsName());
        mobile.setAttribute("os_version", Helpers.getOsVersion());
        mobile.setAttribute("id", uid);
        mobile.setAttribute("model", Helpers.getPhoneModel());
        mobile.setAttribute("software_version", ver);// client version
        return statMobile;
    }

    /**
     * Builds the auth command used for RC4 login. It embeds a verify element with ver="3", the
     * user name, and the MD5.getMD5ofStr digest of the password instead of the plain password.
     * "mobile" is not a dictionary key and keeps its name.
     */
    public static Primitive getRc4LoginAuthCmd(String name, String pass, String from) {
        Primitive primitive = new Primitive(getNmmpWord("auth"));
        primitive.setAttribute(getNmmpWord("method"), getNmmpWord("PLAIN"));
        primitive.setAttribute(getNmmpWord("mobile"), from);
        PrimitiveElement verify = primitive.addElement(getNmmpWord("verify"));
        verify.setAttribute("ver", "3");
        verify.addChild(getNmmpWord("user"), name);
        verify.addChild(getNmmpWord("password"), MD5.getInstance().getMD5ofStr(pass));
        return primitive;
    }

    /**
     * Builds the security negotiation command with t="rc4" and the constant RSAKP_N as ck;
     * "security" is not in the dictionary and is sent as is.
     */
    public static Primitive getSecurityCmd() {
        Primitive primitive = new Primitive(getNmmpWord("security"));
        primitive.setAttribute("t", "rc4");
        primitive.setAttribute("ck", RSAKP_N);
        return primitive;
    }

    /**
     * Fills the dictionary. Several long words share a short form: "method", "status" and "type"
     * all map to "t". As a result, under the command type, reading the "status" attribute and
     * reading the "type" attribute of an element return the same value.
     */
    private static void initializeWordMap() {
        s_nmmpWordMap.put("action", "act");
        s_nmmpWordMap.put("attachment", "amp");
        s_nmmpWordMap.put("body", "bd");
        s_nmmpWordMap.put("charset", "cs");
        s_nmmpWordMap.put("compress", "tc");
        s_nmmpWordMap.put("copy", "cp");
        s_nmmpWordMap.put("coremail", "cm");
        s_nmmpWordMap.put("create", "cr");
        s_nmmpWordMap.put("date", "dt");
        s_nmmpWordMap.put("delete", "del");
        s_nmmpWordMap.put("description", "dsc");
        s_nmmpWordMap.put("descending", "desc");
        s_nmmpWordMap.put("error", "err");
        s_nmmpWordMap.put("feature", "ft");
        s_nmmpWordMap.put("file", "fl");
        s_nmmpWordMap.put("flag", "flg");
        s_nmmpWordMap.put("forbidsend", "forbid");
        s_nmmpWordMap.put("headpart", "hdp");
        s_nmmpWordMap.put("idletimeout", "idle");
        s_nmmpWordMap.put("info", "info");
        s_nmmpWordMap.put("item", "it");
        s_nmmpWordMap.put("keyword", "kw");
        s_nmmpWordMap.put("length", "len");
        s_nmmpWordMap.put("maxsize", "max");
        s_nmmpWordMap.put("mailbox", "mb");
        s_nmmpWordMap.put("mailaccount", "ma");
        s_nmmpWordMap.put("mailuid", "mid");
        s_nmmpWordMap.put("mechanisms", "mech");
        s_nmmpWordMap.put("message", "msg");
        s_nmmpWordMap.put("method", "t");
        s_nmmpWordMap.put("move", "mv");
        s_nmmpWordMap.put("name", "n");
        s_nmmpWordMap.put("neednoop", "neednoop");
        s_nmmpWordMap.put("offset", "off");
        s_nmmpWordMap.put("option", "op");
        s_nmmpWordMap.put("order", "ord");
        s_nmmpWordMap.put("password", "p");
        s_nmmpWordMap.put("period", "prd");
        s_nmmpWordMap.put("protocol", "pt");
        s_nmmpWordMap.put("preparesend", "ppsend");
        s_nmmpWordMap.put("query", "qr");
        s_nmmpWordMap.put("rename", "ren");
        s_nmmpWordMap.put("response", "rsp");
        s_nmmpWordMap.put("size", "sz");
        s_nmmpWordMap.put("status", "t");
        s_nmmpWordMap.put("stream", "st");
        s_nmmpWordMap.put("success", "sc");
        s_nmmpWordMap.put("transfer", "tf");
        s_nmmpWordMap.put("type", "t");
        s_nmmpWordMap.put("update", "up");
        s_nmmpWordMap.put("user", "u");
        s_nmmpWordMap.put("value", "v");
        s_nmmpWordMap.put("verify", "vr");
    }

    /**
     * Factory used by the Store registry; the persistent-data callbacks are ignored.
     */
    public static Store newInstance(String uri, Context context,
            Store.PersistentDataCallbacks callbacks) throws MessagingException {
        return new NMMPStore(uri, context);
    }

    /**
     * Returns null for a null response, otherwise inspects its content element.
     */
    public NmmpErrorInfo checkResponseError(Primitive response) {
        if (response == null) {
            return null;
        }
        return checkResponseError(response.getContentElement());
    }

    /**
     * Returns error details only when the element's type attribute is the literal "error" and an
     * "err" child exists; in every other case it returns null. Type and code are copied from the
     * err element, and the description comes from an optional error-mail-dao child's text.
     */
    public NmmpErrorInfo checkResponseError(PrimitiveElement contentElement) {
        if (contentElement != null) {
            String responseType = contentElement.getAttribute(getNmmpWord("type"));
            if ("error".equals(responseType)) {
                PrimitiveElement error = contentElement.getChild("err");
                if (error != null) {
                    NmmpErrorInfo erroInfo = new NmmpErrorInfo();
                    erroInfo.setErrorType(error.getAttribute("t"));
                    erroInfo.setErrorCode(error.getAttribute("code"));
                    PrimitiveElement mailDaoError = error.getChild("error-mail-dao");
                    if (mailDaoError != null) {
                        erroInfo.setErrorDescription(mailDaoError.getContents());
                    }
                    return erroInfo;
                }
            }
        }
        return null;

    }

    /**
     * Checks the account by opening a fresh INBOX folder, which opens the transport and logs in.
     * The finally block closes the folder, and with it the shared transport, whether or not login
     * succeeded; login failures propagate to the caller.
     */
    @Override
    public void checkSettings() throws MessagingException {
        NMMPFolder folder = new NMMPFolder("INBOX");
        try {
            folder.open(Folder.OpenMode.READ_WRITE, null);
        } finally {
            folder.close(false);
        }
    }

    /**
     * Builds a preview request. The iq id and the si sid are random integers from 0 up to
     * 99,999,999. When the intent has a URL extra, only that is sent; otherwise the URI, PREVIEW
     * and RCS extras are sent. A zlib compression request and a page element built from the PID,
     * MC, SZ, SH and SW extras are always added.
     */
    public Primitive getAttachmentPreviewCmd(Intent previewIntent) {
        Primitive iq = new Primitive(getNmmpWord("iq"));
        iq.setAttribute(getNmmpWord("t"), getNmmpWord("si"));// type=si
        iq.setAttribute(getNmmpWord("id"), Integer.toString((int) (Math.random()
                * (100000000))));
        PrimitiveElement si = iq.addElement(getNmmpWord("si"));
        si.setAttribute(getNmmpWord("sid"), Integer.toString((int) (Math.random()
                * (100000000))));
        si.setAttribute(getNmmpWord("t"), getNmmpWord("get"));// status=get
        PrimitiveElement fileElement = si.addChild(getNmmpWord("fl"));
        if (previewIntent.getStringExtra("URL") != null) {
            fileElement.setAttribute(getNmmpWord("url"), previewIntent.getStringExtra("URL"));
        } else {
            fileElement.setAttribute(getNmmpWord("uri"), previewIntent.getStringExtra("URI"));
            fileElement.setAttribute(getNmmpWord("preview"),
                    previewIntent.getStringExtra("PREVIEW"));
            fileElement.setAttribute(getNmmpWord("rcs"), previewIntent.getStringExtra("RCS"));
        }
        PrimitiveElement tc = fileElement.addChild(getNmmpWord("tc"));
        tc.setAttribute(getNmmpWord("v"), getNmmpWord("zlib"));// compress=zlib
        PrimitiveElement pic = fileElement.addChild(getNmmpWord("pg"));
        pic.setAttribute(getNmmpWord("pid"), previewIntent.getStringExtra("PID"));
        pic.setAttribute(getNmmpWord("mc"), previewIntent.getStringExtra("MC"));
        pic.setAttribute(getNmmpWord("sz"), previewIntent.getStringExtra("SZ"));
        pic.setAttribute(getNmmpWord("sh"), previewIntent.getStringExtra("SH"));
        pic.setAttribute(getNmmpWord("sw"), previewIntent.getStringExtra("SW"));
        return iq;

    }

    /**
     * Builds a contacts query. limitsize and limit are sent only when positive. lastid is sent for
     * any value of -1 or more, so -1 is transmitted and -2 omits it. For example lastId=0,
     * limit=50, limitSize=0 produces lastid="0" and limit="50" with no limitsize.
     */
    public Primitive getContactsCmd(long lastId, long limit, long limitSize) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        // type=get
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        // id=uid
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        // query type=contact
        query.setAttribute(getNmmpWord("type"), getNmmpWord("contact"));
        if (limitSize > 0) {
            query.setAttribute(getNmmpWord("limitsize"), "" + limitSize);
        }
        if (lastId >= -1) {

            query.setAttribute(getNmmpWord("lastid"), "" + lastId);
        }
        if (limit > 0) {
            query.setAttribute(getNmmpWord("limit"), "" + limit);
        }
        return ret;

    }

    /**
     * Convenience form. Its option values are passed with setOptions=false, so only password,
     * server and port children are sent, and the leave, ssl, sync, days and ignoreanti values here
     * never reach the request.
     */
    public Primitive getCreatePopAccountCmd(String account, String emailServer, String pwd,
            int port) {
        return getCreatePopAccountCmd(account, emailServer, pwd, port, true, false, true, -1, false,
                false);
    }

    /**
     * Builds an iq set whose act element has t="crPOP" and carries one account item ("mailaccount"
     * shortens to "ma") with password, server and port children. The five option children are
     * added only when setOptions is true; booleans go through addChild's boolean overload.
     */
    public Primitive getCreatePopAccountCmd(String account, String emailServer, String pwd,
            int port, boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
            boolean enableIgnoreAnti, boolean setOptions) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("set"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement act = ret.addElement(getNmmpWord("act"));
        act.setAttribute("t", "crPOP");
        PrimitiveElement item = act.addChild(getNmmpWord("item"));
        item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
        item.setAttribute(getNmmpWord("value"), account);
        item.addChild("p", pwd);
        item.addChild("server", emailServer);
        item.addChild("port", String.valueOf(port));
        if (setOptions) {
            item.addChild("leave", enableLeave);
            item.addChild("ssl", enableSSL);
            item.addChild("sync", enableSync);
            item.addChild("days", String.valueOf(days));
            item.addChild("ignoreanti", enableIgnoreAnti);
        }
        return ret;
    }

    /**
     * Builds the delPOP action for one account; only the account address is sent.
     */
    public Primitive getDeletePopAccountCmd(String account) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("set"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement act = ret.addElement(getNmmpWord("act"));
        act.setAttribute("t", "delPOP");
        PrimitiveElement item = act.addChild(getNmmpWord("item"));
        item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
        item.setAttribute(getNmmpWord("value"), account);
        return ret;
    }

    /**
     * Builds a full-file download request. "type" and "status" both shorten to "t", so the iq and
     * the si each carry t="si" and t="get". The file element ("file" becomes "fl") carries the uri
     * and a zlib compression request, and the id and sid both come from Helpers.getUid.
     */
    public Primitive getDownloadFileCmd(String fileUri) {
        Primitive dloadFileCMD = new Primitive(getNmmpWord("iq"));
        // type=si
        dloadFileCMD.setAttribute(getNmmpWord("type"), getNmmpWord("si"));
        dloadFileCMD.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement si = dloadFileCMD.addElement(getNmmpWord("si"));
        // status=get
        si.setAttribute(getNmmpWord("status"), getNmmpWord("get"));
        si.setAttribute(getNmmpWord("sid"),
                Helpers.getUid());
        PrimitiveElement element = si.addChild(getNmmpWord("file"));
        element.setAttribute(getNmmpWord("uri"), fileUri);
        // compress=zlib
        PrimitiveElement subElement = element.addChild(getNmmpWord("tc"));
        subElement.setAttribute(getNmmpWord("v"), getNmmpWord("zlib"));
        return dloadFileCMD;
    }

    /**
     * Returns null for a null or empty uid array. Otherwise it builds one fetch request with an
     * option of type body and one item per uid, each typed "mid", plus a zlib compression request.
     * The seen marker uses the live transport's type, so it is shortened only when that transport
     * is the command type.
     */
    public Primitive getFetchMailBodyCmd(String[] msgUids, boolean setSeen) {
        if (msgUids != null && msgUids.length > 0) {

            Primitive fetchMailCMD = new Primitive(getNmmpWord("iq"));
            // type=get
            fetchMailCMD.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
            fetchMailCMD.setAttribute(getNmmpWord("id"),
                    Helpers.getUid());
            PrimitiveElement fetch = fetchMailCMD.addElement(getNmmpWord("fetch"));
            if (setSeen) {
                fetch.setAttribute(getNmmpWord("seen", mTransport.getType()),
                        getNmmpWord("true", mTransport.getType()));
            }
            PrimitiveElement option = fetch.addChild(getNmmpWord("option"));
            // type=body
            option.setAttribute(getNmmpWord("type"), getNmmpWord("body"));

            for (String uid : msgUids) {
                PrimitiveElement item = fetch.addChild(getNmmpWord("item"));
                // type=mailUid
                item.setAttribute(getNmmpWord("type"), getNmmpWord("mailuid"));
                // value=uid
                item.setAttribute(getNmmpWord("value"), uid);
            }
            PrimitiveElement element = fetch.addChild(getNmmpWord("tc"));
            // compress=zlib
            element.setAttribute(getNmmpWord("v"), getNmmpWord("zlib"));
            return fetchMailCMD;
        } else {
            return null;
        }
    }

    /**
     * Names are matched to INBOX without regard to case, so "inbox" and "INBOX" return the same
     * cached NMMPFolder. Any other name also gets a cached folder, but that folder cannot be
     * opened.
     */
    @Override
    public Folder getFolder(String name) throws MessagingException {
        if (name.equalsIgnoreCase("INBOX"))
            name = "INBOX";
        Folder nFolder = mFolders.get(name);
        if (nFolder == null) {
            nFolder = new NMMPFolder(name);
            mFolders.put(nFolder.getName(), nFolder);
        }
        return nFolder;
    }

    /**
     * INBOX is the only personal namespace reported.
     */
    @Override
    public Folder[] getPersonalNamespaces() throws MessagingException {
        return new Folder[] {
                getFolder("INBOX")
        };
    }

    /**
     * Builds the query that lists the POP proxy accounts (t="POP"); queryProxyAccounts and
     * proxyAccountOperation parse its reply.
     */
    public Primitive getPopAccountsCmd() {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        query.setAttribute("t", "POP");
        return ret;
    }

    /**
     * Parses one Primitive from a raw stream. When the parser cannot be created, the transport is
     * closed and an IOException is thrown. IO errors that FlowGuageException recognizes are passed
     * to throwOverFlowException; other IO errors and unexpected exceptions become plain
     * IOExceptions. A ParserException is fatal for command transports, but for a push transport it
     * is only logged and null is returned.
     */
    public Primitive getPrimitiveFromInputStream(InputStream in) throws IOException {
        Primitive primitive = null;
        XmlPrimitiveParser parser = null;
        try {
            parser = new XmlPrimitiveParser();
        } catch (SAXException e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitive SAXException", 4369);
            mTransport.close();
            throw new IOException("getPrimitiveFromInputStream SAXException");
        }

        try {
            primitive = parser.parse(in);
        } catch (IOException e) {
            RpmmsLog.e(TAG, "getPrimitiveFromInputStream parse IOException", 4369);
            if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                FlowGuageException.throwOverFlowException();
            } else {
                throw new IOException("getPrimitiveFromInputStream parse IOException");
            }
        } catch (ParserException e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitiveFromInputStream ParserException", 4369);
            if (!mTransport.getType().equals(NMMPTYPE_PUSH)) {
                throw new IOException("getPrimitiveFromInputStream ParserException");
            } else {
                RpmmsLog.e(TAG, "getPrimitiveFromInputStream NMMPTYPE_PUSH ParserException",
                        4369);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RpmmsLog.e(TAG, "getPrimitiveFromInputStream Exception", 4369);
            throw new IOException("getPrimitiveFromInputStream Exception");
        }
        return primitive;

    }

    /**
     * Same request as getDownloadFileCmd plus a range element with the offset and length still
     * needed. For example a 1000-byte file with 400 bytes already received gives off="400" and
     * len="600", which is how downloadAttachment calls it.
     */
    public Primitive getResumeDownloadFileCmd(String fileUri, long fileOffset, long fileLength) {
        Primitive dloadFileCMD = new Primitive(getNmmpWord("iq"));
        // type=si
        dloadFileCMD.setAttribute(getNmmpWord("type"), getNmmpWord("si"));
        dloadFileCMD.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement si = dloadFileCMD.addElement(getNmmpWord("si"));
        // status=get
        si.setAttribute(getNmmpWord("status"), getNmmpWord("get"));
        si.setAttribute(getNmmpWord("sid"),
                Helpers.getUid());
        PrimitiveElement element = si.addChild(getNmmpWord("file"));
        element.setAttribute(getNmmpWord("uri"), fileUri);
        // compress=zlib
        PrimitiveElement subElement = element.addChild(getNmmpWord("tc"));
        subElement.setAttribute(getNmmpWord("v"), getNmmpWord("zlib"));
        PrimitiveElement rangeElement = element.addChild(getNmmpWord("range"));
        rangeElement.setAttribute(getNmmpWord("off"), "" + fileOffset);
        rangeElement.setAttribute(getNmmpWord("len"), "" + fileLength);
        return dloadFileCMD;
    }

    /**
     * Builds the simplest mail search, ordered by date with desc="true" ("order" becomes "ord" and
     * "descending" becomes "desc").
     */
    public Primitive getSearchMailCmd() {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        query.setAttribute(getNmmpWord("type"), getNmmpWord("search"));
        PrimitiveElement orderElement = query.addChild(getNmmpWord("order"), "date");
        orderElement.setAttribute(getNmmpWord("descending"), getNmmpWord("true"));
        return ret;
    }

    /**
     * Search with optional limits. limit is sent only for a positive count. An unread-only filter
     * is sent as a flag element with value false and type seen. A period start date, formatted by
     * Helpers.getDate, is added only for a positive startDate, and its attribute name follows the
     * live transport's type.
     */
    public Primitive getSearchMailCmd(int contactCount, long startDate, boolean setUnseen) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        ret.setAttribute(getNmmpWord("id"), Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        query.setAttribute(getNmmpWord("type"), getNmmpWord("search"));
        if (contactCount > 0) {
            query.setAttribute("limit", String.valueOf(contactCount));
        }
        if (setUnseen) {
            query.addChild(getNmmpWord("flag"), "false")
                    .setAttribute(getNmmpWord("type"), "seen");// type=seen
        }
        PrimitiveElement orderElement = query.addChild(getNmmpWord("order"), "date");
        orderElement.setAttribute(getNmmpWord("descending"), getNmmpWord("true"));
        if (startDate > 0) {
            PrimitiveElement period = query.addChild(getNmmpWord("period"), "date");
            String start = Helpers.getDate(startDate);
            period.setAttribute(getNmmpWord("start", mTransport.getType()),
                    start);
        }
        return ret;
    }

    /**
     * Version 2.0 search with optional sync and strict attributes. When accounts is non-null, it
     * adds one mailaccount item per account. The main account's item has no value, so the main
     * account is identified by leaving the address out. A per-account limit is added only when
     * mRecvNum is positive.
     */
    public Primitive getSearchMailCmd(int contactCount, long startDate, boolean setUnseen,
            boolean needSync, boolean bStrictly, EmailContent.Account[] accounts) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        query.setAttribute(getNmmpWord("type"), getNmmpWord("search"));
        query.setAttribute("ver", "2.0");
        if (contactCount > 0) {
            query.setAttribute(getNmmpWord("limit"), String.valueOf(contactCount));
        }
        if (needSync) {
            query.setAttribute(getNmmpWord("sync"), "true");
        }
        if (bStrictly) {
            query.setAttribute(getNmmpWord("strict"), "true");
        }
        if (setUnseen) {
            query.addChild(getNmmpWord("flag"), "false")
                    .setAttribute(getNmmpWord("type"), "seen");// type=seen
        }

        PrimitiveElement orderElement = query.addChild(getNmmpWord("order"), "date");
        orderElement.setAttribute(getNmmpWord("descending"), getNmmpWord("true"));
        if (startDate > 0) {
            PrimitiveElement period = query.addChild(getNmmpWord("period"), "date");
            String start = Helpers.getDate(startDate);
            period.setAttribute(getNmmpWord("start", mTransport.getType()),
                    start);
        }
        // 支持多账号
        if (accounts != null) {
            for (EmailContent.Account account : accounts) {
                PrimitiveElement item = query.addChild(getNmmpWord("item"));
                item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
                if (!account.mIsMainAccount) {
                    item.setAttribute(getNmmpWord("value"), account.mEmailAddress);
                }
                if (account.mRecvNum > 0) {
                    item.setAttribute(getNmmpWord("limit"),
                            String.valueOf(account.mRecvNum));
                }
            }
        }
        return ret;
    }

    /**
     * Same as the previous overload, with one addition: when bNeedZlib is true it inserts a zlib
     * compression request after the order element. indexMsgNums always calls this form with zlib
     * enabled and then checks each reply for a matching tc element.
     */
    public Primitive getSearchMailCmd(int contactCount, long startDate, boolean setUnseen,
            boolean needSync, boolean bStrictly, EmailContent.Account[] accounts, boolean bNeedZlib) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("get"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement query = ret.addElement(getNmmpWord("query"));
        query.setAttribute(getNmmpWord("type"), getNmmpWord("search"));
        query.setAttribute("ver", "2.0");
        if (contactCount > 0) {
            query.setAttribute(getNmmpWord("limit"), String.valueOf(contactCount));
        }
        if (needSync) {
            query.setAttribute(getNmmpWord("sync"), "true");
        }
        if (bStrictly) {
            query.setAttribute(getNmmpWord("strict"), "true");
        }
        if (setUnseen) {
            query.addChild(getNmmpWord("flag"), "false")
                    .setAttribute(getNmmpWord("type"), "seen");// type=seen
        }

        PrimitiveElement orderElement = query.addChild(getNmmpWord("order"), "date");
        orderElement.setAttribute(getNmmpWord("descending"), getNmmpWord("true"));
        // 支持zlib压缩
        if (bNeedZlib) {
            query.addChild(getNmmpWord("tc")).setAttribute(getNmmpWord("v"),
                    getNmmpWord("zlib"));
        }
        if (startDate > 0) {
            PrimitiveElement period = query.addChild(getNmmpWord("period"), "date");
            String start = Helpers.getDate(startDate);
            period.setAttribute(getNmmpWord("start", mTransport.getType()),
                    start);
        }
        // 支持多账号
        if (accounts != null) {
            for (EmailContent.Account account : accounts) {
                PrimitiveElement item = query.addChild(getNmmpWord("item"));
                item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
                if (!account.mIsMainAccount) {
                    item.setAttribute(getNmmpWord("value"), account.mEmailAddress);
                }
                if (account.mRecvNum > 0) {
                    item.setAttribute(getNmmpWord("limit"),
                            String.valueOf(account.mRecvNum));
                }
            }
        }
        return ret;
    }

    /**
     * Builds the stat report sent after a file or preview download; names are not shortened, and
     * preview="true" marks preview downloads.
     */
    public Primitive getStatResportCmdForDownloadUri(String uri, boolean isPreview) {
        Primitive ret = new Primitive("stat");
        PrimitiveElement attach = ret.addElement("attach");
        attach.setAttribute("uri", uri);
        if (isPreview) {
            attach.setAttribute("preview", "true");
        }
        return ret;
    }

    /**
     * Builds the syncPOP action, which sends only the account address.
     */
    public Primitive getSyncPopAccountCmd(String account) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("set"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement act = ret.addElement(getNmmpWord("act"));
        act.setAttribute("t", "syncPOP");
        PrimitiveElement item = act.addChild(getNmmpWord("item"));
        item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
        item.setAttribute(getNmmpWord("value"), account);

        return ret;
    }

    /**
     * Convenience form with setOptions=false, so, as in getCreatePopAccountCmd, only password,
     * server and port are sent.
     */
    public Primitive getUpdatePopAccountCmd(String account, String emailServer, String pwd,
            int port) {
        return getUpdatePopAccountCmd(account, emailServer, pwd, port, true, false, true, -1,
                false, false);
    }

    /**
     * Builds the upPOP action; its layout matches the create command, including options only when
     * setOptions is true.
     */
    public Primitive getUpdatePopAccountCmd(String account, String emailServer, String pwd,
            int port, boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
            boolean enableIgnoreAnti, boolean setOptions) {
        Primitive ret = new Primitive(getNmmpWord("iq"));
        ret.setAttribute(getNmmpWord("type"), getNmmpWord("set"));
        ret.setAttribute(getNmmpWord("id"),
                Helpers.getUid());
        PrimitiveElement act = ret.addElement(getNmmpWord("act"));
        act.setAttribute("t", "upPOP");
        PrimitiveElement item = act.addChild(getNmmpWord("item"));
        item.setAttribute(getNmmpWord("type"), getNmmpWord("mailaccount"));
        item.setAttribute(getNmmpWord("value"), account);
        item.addChild("p", pwd);
        item.addChild("server", emailServer);
        item.addChild("port", String.valueOf(port));
        if (setOptions) {
            item.addChild("leave", enableLeave);
            item.addChild("ssl", enableSSL);
            item.addChild("sync", enableSync);
            item.addChild("days", String.valueOf(days));
            item.addChild("ignoreanti", enableIgnoreAnti);
        }
        return ret;
    }

    /**
     * Returns false for a null response; otherwise it checks the content element.
     */
    public boolean isResponseOK(Primitive response) {
        if (response == null) {
            return false;
        }
        PrimitiveElement response_elem = response.getContentElement();
        return isResponseOK(response_elem);
    }

    /**
     * A response counts as successful only when its type attribute (read as "t" under the command
     * type) equals "ok", which has no short form. A missing element or a missing attribute gives
     * false.
     */
    public boolean isResponseOK(PrimitiveElement response_elem) {
        boolean bRet = false;
        if (response_elem != null) {
            // <rsp type="ok" ... />
            String response = response_elem.getAttribute(getNmmpWord("type"));
            bRet = (response != null && response.equals(getNmmpWord("ok")));
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Fills an NMMPMessage from a fetch reply and does nothing for other Message types. The reply
     * must be ok, its item value must equal the message uid, and the message child must carry a
     * numeric size; otherwise a MessagingException or NumberFormatException is thrown. Its
     * children are then dispatched by lowercased tag: head descriptions go to parseHead, the main
     * element sets body flags and body files, and the attachment element adds downloadable files.
     */
    public void parseBody(PrimitiveElement msgElement, Message inmessage) throws IOException,
            MessagingException {
        if (inmessage instanceof NMMPStore.NMMPMessage) {
            NMMPStore.NMMPMessage message = (NMMPStore.NMMPMessage) inmessage;
            if (!isResponseOK(msgElement)) {
                throw new MessagingException("parseBody response error");
            }

            // Assumes the ok reply contains an item child; the uid check that follows rejects a
            // reply meant for another message.
            PrimitiveElement item = msgElement.getChild(getNmmpWord("item"));
            String messageuid = item.getAttribute(getNmmpWord("value"));
            if (!inmessage.getUid().equals(messageuid)) {
                throw new MessagingException("parseBody message id mismatched");
            }

            msgElement = item.getChild(getNmmpWord("message"));
            if (msgElement == null) {
                throw new MessagingException("parseBody message msgElement = null");
            }

            String mailSize = msgElement.getAttribute(getNmmpWord("size"));
            int idMailSize = Integer.parseInt(mailSize);
            message.setMailSize(idMailSize);

            // The attachment list is cleared only when the message element has children, so a
            // reply without children leaves the list from an earlier parse untouched.
            if (msgElement.getChildCount() > 0) {
                if (message.attachmentlist == null) {
                    message.attachmentlist = new ArrayList<NMMPAttachment>();
                } else {
                    message.attachmentlist.clear();
                }

                ArrayList<PrimitiveElement> childs = msgElement.getChildren();
                for (PrimitiveElement child : childs) {
                    String tagName = child.getTagName().toLowerCase();
                    if (tagName.equals(getNmmpWord("headpart"))) {
                        parseHead(child, inmessage);
                    } else if (tagName.equals(getNmmpWord("main"))) {
                        // A big="true" attribute marks the body as larger than what was sent
                        // inline; fetchBodyWithType reads this through isSizeExceeded.
                        String bigMainElement = child.getAttribute(getNmmpWord("big"));
                        if (bigMainElement != null
                                && bigMainElement.toLowerCase().equals(getNmmpWord("true"))) {
                            message.setSizeExceed(true);
                        } else {
                            message.setSizeExceed(false);
                        }

                        // Only a type of "html", compared without regard to case, marks the body
                        // as HTML; "text", any other value, or no type at all mark it as plain.
                        String bodyType = child.getAttribute(getNmmpWord("type"));
                        if (bodyType == null) {
                            message.setHtmlBodyAttrib(false);
                        } else {
                            bodyType = bodyType.toLowerCase();
                            if (bodyType.equals(getNmmpWord("text"))) {
                                message.setHtmlBodyAttrib(false);
                            } else if (bodyType.equals(getNmmpWord("html"))) {
                                message.setHtmlBodyAttrib(true);
                            } else {
                                message.setHtmlBodyAttrib(false);
                            }
                        }

                        // Each file under main becomes an attachment entry, and its size and uri
                        // are also written to the message's body size and body uri. With several
                        // files, the last one's values remain. A tc element with v="zlib" sets
                        // bZlib, which tells fetchBodyWithType to read the body through the
                        // uncompressed stream.
                        ArrayList<PrimitiveElement> fileList = child.getChildren(getNmmpWord("file"));
                        for (PrimitiveElement file : fileList) {
                            if (file == null) {
                                continue;
                            }

                            NMMPAttachment attachment = new NMMPAttachment();
                            String size = file.getAttribute(getNmmpWord("size"));
                            if (size != null) {
                                attachment.size = Long.parseLong(size.trim());
                                message.setBodySize(attachment.size);
                            }
                            String uri = file.getAttribute(getNmmpWord("uri"));
                            if (uri != null) {
                                attachment.uri = uri.trim();
                                message.setBodyUri(attachment.uri);
                            }
                            String name = file.getAttribute(getNmmpWord("name"));
                            if (name != null) {
                                attachment.name = name.trim();
                            }
                            String cid = file.getAttribute(getNmmpWord("cid"));
                            if (cid != null) {
                                attachment.cid = cid.trim();
                            }
                            String ftype = file.getAttribute(getNmmpWord("type"));
                            if (ftype != null) {
                                attachment.type = ftype.trim();
                            }

                            PrimitiveElement tc = file.getChild(getNmmpWord("tc"));
                            if (tc != null) {

                                String tcValue = tc.getAttribute(getNmmpWord("v"));
                                if (tcValue != null) {
                                    if (tcValue.equals("zlib")) {
                                        message.bZlib = true;
                                    } else {
                                        message.bZlib = false;
                                    }
                                }

                            }
                            message.attachmentlist.add(attachment);
                        }
                    } else if (tagName.equals(getNmmpWord("attachment"))) {
                        // Files under the attachment element are collected the same way. An
                        // unnamed message/rfc822 file receives a fixed default .eml name. A
                        // text/html file also becomes the HTML body uri and size, and it fills in
                        // the body uri only when main left it empty.
                        ArrayList<PrimitiveElement> fileList = child.getChildren(getNmmpWord("file"));
                        if (fileList.size() > 0) {
                            for (PrimitiveElement file : fileList) {
                                NMMPAttachment attachment = new NMMPAttachment();
                                String size = file.getAttribute(getNmmpWord("size"));
                                if (size != null) {
                                    attachment.size = Long.parseLong(size.trim());
                                }
                                String uri = file.getAttribute(getNmmpWord("uri"));
                                if (uri != null) {
                                    attachment.uri = uri.trim();
                                }
                                String name = file.getAttribute(getNmmpWord("name"));
                                if (name != null) {
                                    attachment.name = name.trim();
                                }
                                String cid = file.getAttribute(getNmmpWord("cid"));
                                if (cid != null) {
                                    attachment.cid = cid.trim();
                                }
                                String ftype = file.getAttribute(getNmmpWord("type"));
                                if (ftype != null) {
                                    attachment.type = ftype.trim();
                                    if (ftype.equals(getNmmpWord("message/rfc822"))) {
                                        if (attachment.name == null) {
                                            attachment.name = "邮件正文.eml";
                                        }
                                    } else if (ftype.equals(getNmmpWord("text/html"))) {
                                        message.setHtmlBodyUri(attachment.uri);
                                        message.setHtmlBodySize(attachment.size);
                                        if ((message.getBodyUri() == null
                                                || message.getBodyUri().equals(""))
                                                && attachment.uri != null) {
                                            message.setBodyUri(attachment.uri);
                                        }
                                    }
                                }
                                // The preview attribute is copied as text and later written to the
                                // RpmmsPreview header of the part built by fetchBodyWithType.
                                String isPreviewSupport = file.getAttribute(getNmmpWord("preview"));
                                if (isPreviewSupport != null) {
                                    attachment.preview = isPreviewSupport.trim();
                                }

                                message.attachmentlist.add(attachment);
                            }
                        }
                    }
                }// end of for(PrimitiveElement child:childs)
            }// end of if (msgElement.getChildCount()>0)
        }// end of if(inmessage instanceof NMMPMessage)
    }

    /**
     * Turns contact elements into Contact objects and returns null when there is no contact list.
     * A contact without a description list is skipped. Recognized description names fill the name,
     * up to three e-mail addresses, and home, cell and work phone numbers, all stored with type 0;
     * other names are ignored. The largest numeric id is written to result.lastId, so ids 5, 12
     * and 9 give 12, and no ids gives 0.
     */
    public ArrayList<Contact> parseContacts(PrimitiveElement contentElement, Folder.ContactResult result) {
        ArrayList<PrimitiveElement> childList = contentElement.getChildren("contact");
        if (childList == null) {
            return null;
        }
        ArrayList<Contact> contactList = new ArrayList<Contact>();
        long lastId = 0;
        for (PrimitiveElement childContact : childList) {
            // The command type is forced, so the element name is always looked up as "dsc",
            // whatever the shared type is.
            ArrayList<PrimitiveElement> descriptionList = childContact.getChildren(getNmmpWord("description", "NMMP_CMD"));
            if (descriptionList == null) {
                continue;
            }
            Contact contact = new Contact();
            String id = childContact.getAttribute("id");
            if (id != null) {
                // Long.valueOf throws NumberFormatException for a non-numeric id, which aborts the
                // whole parse.
                long contactId = Long.valueOf(id);
                if (contactId > lastId) {
                    lastId = contactId;
                }
                contact.setId(contactId);
            }
            for (PrimitiveElement descriptionElement : descriptionList) {
                String descriptionName = descriptionElement.getAttribute(getNmmpWord("name"));
                // The name is trimmed in place before matching, so surrounding spaces do not
                // prevent a match, and a blank name is skipped.
                if (descriptionName == null || (descriptionName = descriptionName.trim()).equals("")) {
                    continue;
                }
                String descriptionContent = "";
                if (descriptionElement.getContents() != null) {
                    descriptionContent = descriptionElement.getContents().trim();
                }
                if (descriptionName.equals("FN")) {
                    contact.setName(descriptionContent);
                    continue;
                }
                if (descriptionName.equals("EMAIL;PREF") || descriptionName.equals("EMAIL;BAK1")
                        || descriptionName.equals("EMAIL;BAK2")) {
                    contact.addEmailAddress(descriptionContent);
                    continue;
                }
                if (descriptionName.equals("TEL;HOME;VOICE")) {
                    contact.addMobileAddress(descriptionContent, (byte) 0);
                    continue;
                }
                if (descriptionName.equals("TEL;CELL")) {
                    contact.addMobileAddress(descriptionContent, (byte) 0);
                    continue;
                }
                if (descriptionName.equals("TEL;WORK;VOICE")) {
                    contact.addMobileAddress(descriptionContent, (byte) 0);
                    continue;
                }
            }
            if (contact != null) {
                contactList.add(contact);
            }
        }
        if (result != null) {
            result.lastId = lastId;
        }
        return contactList;
    }

    /**
     * Copies header descriptions into the message. Each dsc entry with a non-empty name and value
     * is matched by name: From takes only the first parsed address; To, Cc, Bcc and reply-to take
     * the full list; SentDate is parsed by the Date(String) constructor. Address or date errors
     * are printed, and parsing moves on to the next entry.
     */
    public void parseHead(PrimitiveElement msgElement, Message inmessage) throws IOException,
            MessagingException {
        ArrayList<PrimitiveElement> descList = msgElement.getChildren("dsc");
        if (descList != null) {
            for (PrimitiveElement dsc : descList) {
                String dscName = dsc.getAttribute(getNmmpWord("name", "NMMP_CMD"));
                if (dscName == null || dscName.equals("")) {
                    continue;
                }
                String dscValue = dsc.getContents();
                if (dscValue == null || dscValue.equals("")) {
                    continue;
                }
                try {
                    if (dscName.equals(getNmmpWord("From", "NMMP_CMD"))) {
                        Address[] tmp = Address.parse(dscValue);
                        if (tmp.length > 0) {
                            inmessage.setFrom(tmp[0]);
                        }
                    } else if (dscName.equals(getNmmpWord("Subject", "NMMP_CMD"))) {
                        inmessage.setSubject(dscValue);
                    } else if (dscName.equals(getNmmpWord("To", "NMMP_CMD"))) {
                        Address[] tmp = Address.parse(dscValue);
                        inmessage.setRecipients(Message.RecipientType.TO, tmp);
                    } else if (dscName.equals(getNmmpWord("Cc", "NMMP_CMD"))) {
                        Address[] tmp = Address.parse(dscValue);
                        inmessage.setRecipients(Message.RecipientType.CC, tmp);
                    } else if (dscName.equals(getNmmpWord("Bcc", "NMMP_CMD"))) {
                        Address[] tmp = Address.parse(dscValue);
                        inmessage.setRecipients(Message.RecipientType.BCC, tmp);
                    } else if (dscName.equals(getNmmpWord("reply-to", "NMMP_CMD"))) {
                        Address[] tmp = Address.parse(dscValue);
                        inmessage.setReplyTo(tmp);
                    } else if (dscName.equals(getNmmpWord("SentDate", "NMMP_CMD"))) {
                        Date sendDate;
                        // Date(String) throws IllegalArgumentException for text it cannot parse;
                        // the catch below swallows it, so the message keeps its previous sent
                        // date.
                        sendDate = new Date(dscValue.trim());
                        inmessage.setSentDate(sendDate);
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Runs after every entry. Once any entry has been processed without a sent date,
                // the date is set to the internal date, or to the current time when there is none.
                // A SentDate entry that comes later still replaces this fallback.
                try {
                    if (inmessage.getSentDate() == null) {
                        Date dateInt = inmessage.getInternalDate();
                        if (dateInt == null) {
                            dateInt = new Date(System.currentTimeMillis());
                        }
                        inmessage.setSentDate(dateInt);
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Set the transport to use
     * 
     * @param transport
     */
    void setTransport(Transport transport) {
        // Replaces the connection for the whole store. Folders read mTransport at each call, so
        // cached folders switch to the new transport immediately.
        mTransport = transport;
    }

    /**
     * Message type produced by NMMPFolder searches. It is an inner class bound to its store, and
     * parseBody and fetchBodyWithType fill it.
     */
    public class NMMPMessage extends MimeMessage {
        /**
         * Files announced in the last parsed fetch reply; fetchBodyWithType turns them into MIME
         * parts.
         */
        public ArrayList<NMMPAttachment> attachmentlist;
        public boolean sizeexceed = false;
        /**
         * Set by parseBody from the main file's tc element; fetchBodyWithType uses it to choose
         * between the uncompressed fixed-length stream and the raw response stream.
         */
        public boolean bZlib = false;
        public long mailBodySize;
        public String mailBodyUri;
        public String fl;

        public NMMPMessage(String _uid, NMMPFolder _folder) throws MessagingException {
            mUid = _uid;
            mFolder = _folder;
            // A size of -1 means the size is not known until a fetch sets the mail size.
            mSize = -1;
        }

        @Override
        protected void parse(InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }

        /**
         * Records the flag locally and forwards it to the folder. NMMPFolder.setFlags has an empty
         * body, so the flag change is kept only on this object.
         */
        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
            mFolder.setFlags(new Message[] {
                    this
            }, new Flag[] {
                    flag
            }, set);
        }
    }

    /**
     * Folder over the store's shared transport. Only INBOX can be opened, and the folder holds the
     * messages found by the last search in mNmmpMsgList.
     */
    class NMMPFolder extends Folder {
        private String mName;
        private ArrayList<Message> mNmmpMsgList = new ArrayList<Message>();
        /**
         * Fetch modes passed to fetchBodyWithType and to setFlagBigBody: NORMAL fetches the inline
         * body, and the other two modes also download an unnamed text or HTML body file.
         * fetchBodyWithType additionally passes 3 to setFlagBigBody.
         */
        private static final int FETCH_NORMAL = 0;
        private static final int FETCH_BODY_ALLTEXT = 1;
        private static final int FETCH_BODY_ALLHTML = 2;

        private NMMPFolder(String name) {
            mName = name;
            // The name is normalized so that equals, exists and open all see "INBOX" in one
            // spelling.
            if (mName.equalsIgnoreCase("INBOX")) {
                mName = "INBOX";
            }
        }

        @Override
        public void appendMessages(Message[] messages) throws MessagingException {
        }

        @Override
        public boolean canCreate(FolderType type) {
            return false;
        }

        public void checkSettings() throws MessagingException {
        }

        /**
         * Closes the shared transport, so closing any folder of this store drops the connection
         * for all of them. The cached search results are also cleared.
         */
        @Override
        public void close(boolean expunge) {
            mTransport.close();
            mNmmpMsgList.clear();
        }

        @Override
        public void copyMessages(Message[] msgs, Folder folder, MessageUpdateCallbacks callbacks)
                throws MessagingException {
            throw new UnsupportedOperationException("copyMessages is not supported in POP3");
        }

        @Override
        public boolean create(FolderType type) throws MessagingException {
            return false;
        }

        @Override
        public Message createMessage(String uid) throws MessagingException {
            return new NMMPMessage(uid, this);
        }

        /**
         * Sends the create command and reads exactly one reply. An IO failure closes the transport
         * and is wrapped as a MessagingException. A MessagingException while sending or reading
         * closes the transport and is rethrown as an AuthenticationFailedException. The method
         * never returns false: a reply that is not ok throws either with the server's error code
         * and description, or with a generic message when no err element is present.
         */
        @Override
        public boolean createProxyAccount(String account, String emailServer, String pwd, int port,
                boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
                boolean enableIgnoreAnti, boolean setOptions) throws MessagingException {
            Primitive cmd = getCreatePopAccountCmd(account, emailServer, pwd, port, enableLeave,
                    enableSSL, enableSync, days, enableIgnoreAnti, setOptions);

            Primitive ret;
            try {
                mTransport.SendPrimitive(cmd);
                ret = mTransport.getPrimitive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();
                throw new MessagingException("FAIL in createProxyAccount " + account, ioe);
            } catch (MessagingException me) {
                RpmmsLog.e(TAG, "createProxyAccount" + me.toString(), 4369);
                mTransport.close();
                throw new AuthenticationFailedException(null, me);
            }

            if (isResponseOK(ret)) {
                return true;
            } else {
                NmmpErrorInfo erroInfo = checkResponseError(ret);
                if (erroInfo != null) {
                    throw new MessagingException(erroInfo.getErrorIntCode(),
                            erroInfo.getErrorDescription());
                } else {
                    RpmmsLog.e(TAG,
                            "createProxyAccount response is not ok,erroInfo is null", 4369);
                    if (ret != null) {
                        RpmmsLog.e(TAG, "createProxyAccount response is not ok,"
                                + "response=" + ret.toString(), 4369);
                    } else {
                        RpmmsLog.e(TAG,
                                "createProxyAccount response is not ok,response=null", 4369);
                    }

                    throw new MessagingException("createProxyAccount response is not ok");
                }
            }

        }

        @Override
        public void delete(boolean recurse) throws MessagingException {
        }

        /**
         * Same send-and-check pattern as createProxyAccount, for the delPOP command.
         */
        @Override
        public boolean deleteProxyAccount(String account) throws MessagingException {
            Primitive cmd = getDeletePopAccountCmd(account);
            Primitive ret;
            try {
                mTransport.SendPrimitive(cmd);
                ret = mTransport.getPrimitive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();
                throw new MessagingException("FAIL in deleteProxyAccount " + account, ioe);
            } catch (MessagingException me) {
                Log.e(TAG, "deleteProxyAccount" + me.toString());
                mTransport.close();
                throw new AuthenticationFailedException(null, me);
            }

            if (isResponseOK(ret)) {
                return true;
            } else {
                NmmpErrorInfo erroInfo = checkResponseError(ret);
                if (erroInfo != null) {
                    throw new MessagingException(erroInfo.getErrorIntCode(),
                            erroInfo.getErrorDescription());
                } else {
                    RpmmsLog.e(TAG,
                            "deleteProxyAccount response is not ok,erroInfo is null", 4369);
                    if (ret != null) {
                        RpmmsLog.e(TAG, "deleteProxyAccount response is not ok,response="
                                + ret.toString(), 4369);
                    } else {
                        RpmmsLog.e(TAG,
                                "deleteProxyAccount response is not ok,response=null", 4369);
                    }
                    throw new MessagingException("deleteProxyAccount response is not ok");
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two NMMPFolders are equal when their normalized names match.
            if (o instanceof NMMPFolder) {
                return ((NMMPFolder) o).mName.equals(mName);
            }
            return super.equals(o);
        }

        @Override
        public boolean exists() throws MessagingException {
            // The INBOX is always present
            return mName.equalsIgnoreCase("INBOX");
        }

        @Override
        public Message[] expunge() throws MessagingException {
            return null;
        }

        /**
         * Resolves both paths canonically, so ".." segments and links are followed, and requires
         * the file to lie below the directory. The separator is appended before the prefix test;
         * otherwise a directory "/x/preview" would also match "/x/preview2/a.png".
         */
        private boolean isInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Downloads a preview over the shared transport. It sends the preview request and requires
         * a reply of type si with an si child whose status ends in "ready" and an fl child; any
         * other reply throws. It then reads tf chunks into a temporary file, sends a stat report,
         * and, when the IMG extra is set, copies the data into a .png file in the preview folder
         * and into the preview provider row.
         */
        private Body downloadAttachmentPreview(Intent previewIntent, NMMPMessage message)
                throws IOException, MessagingException {
            BinaryTempFileBody tempFile = null;
            OutputStream out = null;
            InputStream in = null;
            InputStream is = null;
            boolean compress = false;
            // -1 means the server did not announce a size, so only the end flag stops the loop.
            int fileSize = -1;
            if (previewIntent == null) {
                return tempFile;
            }

            Primitive iq = getAttachmentPreviewCmd(previewIntent);
            if (iq == null) {
                return null;
            }

            mTransport.SendPrimitive(iq);
            Primitive response = mTransport.getPrimitive();
            if ((response == null) || (response.getContentElement() == null)
                    || response.getContentElement().getAttribute(getNmmpWord("type")) == null
                    || !response.getContentElement().getAttribute(getNmmpWord("type")).equals("si")) {
                if (response == null) {
                    RpmmsLog.e(TAG, "downloadAttachmentPreview response is null", 4369);
                } else {
                    RpmmsLog.e(
                            TAG,
                            "downloadAttachmentPreview response type error: "
                                    + response.toString(), 4369);
                }

                throw new MessagingException("downloadAttachmentPreview Response error");
            } else {
                PrimitiveElement siElement = response.getContentElement().getChild("si");
                if (siElement == null || siElement.getAttribute(getNmmpWord("status")) == null
                        || !siElement.getAttribute(getNmmpWord("status")).endsWith("ready")) {
                    if (siElement == null) {
                        RpmmsLog.e(TAG, "downloadAttachmentPreview siElement is null", 4369);
                    } else {
                        RpmmsLog.e(TAG, "downloadAttachmentPreview siElement type error: "
                                + siElement.toString(), 4369);
                    }

                    throw new MessagingException("downloadAttachmentPreview siElement error");
                }

                PrimitiveElement fileElement = siElement.getChild("fl");
                if (fileElement == null) {
                    throw new MessagingException(
                            "downloadAttachmentPreviewt fileElement is null");
                } else {
                    String size = fileElement.getAttribute("sz");
                    if (size != null) {
                        fileSize = Integer.parseInt(size);

                    }

                    String cs = fileElement.getAttribute("cs");
                    if (cs != null && cs.length() > 0) {
                        // The charset is written back into the caller's intent; fetch later copies
                        // the CS extra into the RpmmsBodyCS header of the preview part.
                        previewIntent.putExtra("CS", cs);

                    }

                    PrimitiveElement tcElement = fileElement.getChild("tc");
                    if (tcElement != null) {
                        String compressType = tcElement.getAttribute("v");
                        if (compressType != null) {
                            if (compressType.equals("zlib")) {
                                compress = true;
                            }
                        }
                    }

                    boolean endFlag = false;
                    int responseRetryTime = 0;
                    int readSize = 0;
                    int rsReadSize = 0;

                    try {
                    // Each pass reads one tf Primitive and then the data stream that follows it. A
                    // null reply increments the retry counter, and continue jumps straight to the
                    // loop condition. The counter is not reset by a good reply, so it counts null
                    // replies across the whole download.
                    do {
                        response = mTransport.getPrimitive();
                        PrimitiveElement tfElement = null;

                        if (response == null) {
                            responseRetryTime++;
                            if (10000 > responseRetryTime) {
                                continue;
                            }
                        }

                        // the retry count is checked once retries run out or a response has arrived
                        if (10000 <= responseRetryTime) {
                            RpmmsLog.e(TAG, "downloadAttachmentPreview response is null",
                                    4369);
                            throw new MessagingException(
                                    "downloadAttachmentPreview response is null");
                        }

                        tfElement = response.getContentElement();
                        // Any non-tf reply in the middle of the transfer aborts the download with
                        // an exception; the finally block still closes the output.
                        if (tfElement == null || !tfElement.getTagName().equals("tf")) {
                            if (tfElement == null) {
                                RpmmsLog.e(TAG, "downloadAttachmentPreview tfElement is null",
                                        4369);
                            } else {
                                RpmmsLog.e(TAG,
                                        "downloadAttachmentPreview tfElement type error: "
                                                + tfElement.toString(), 4369);
                            }

                            throw new MessagingException(
                                    "downloadAttachmentPreview tfElement error");
                        }

                        // Only the exact text "true" marks the last chunk; a missing attribute or
                        // any other value means more chunks follow.
                        String endAttrib = tfElement.getAttribute("end");
                        if (endAttrib != null) {

                            if (endAttrib.equals("true")) {
                                endFlag = true;
                            } else {
                                endFlag = false;
                            }
                        } else {
                            endFlag = false;
                        }

                        String readsize = tfElement.getAttribute("rs");
                        if (readsize != null) {
                            readSize = Integer.parseInt(readsize);
                            rsReadSize += readSize;
                        }

                        // The temporary body is created on the first valid chunk, so a transfer
                        // that fails before any chunk arrives leaves tempFile null.
                        if (tempFile == null) {
                            tempFile = new BinaryTempFileBody();
                            out = tempFile.getOutputStream();
                        }

                        if (out == null) {
                            RpmmsLog.e(TAG, "downloadAttachmentPreview outstream is null",
                                    4369);
                            break;
                        }

                        // The stream is chosen per chunk from the compression announced in the fl
                        // element, and each chunk's data is read to its fixed length.
                        if (compress) {
                            is = mTransport.getUncompressFixedLengthInputStream();
                        } else {
                            is = mTransport.getFixedLengthInputStream();
                        }

                        if (is == null) {
                            RpmmsLog.e(TAG, "downloadAttachmentPreview fixed is null",
                                    4369);
                            break;
                        }

                        // When the size is known it is reduced by the bytes copied. For example
                        // sz=5000 with chunks of 2048, 2048 and 904 leaves 2952, 904 and then 0,
                        // which ends the loop even without end="true". On a copy error the output
                        // is closed before the exception is rethrown.
                        try {
                            int copyLeng = IOUtils.copy(is, out);
                            if (fileSize > 0) {
                                fileSize -= copyLeng;
                            }
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            if (out != null) {
                                out.close();
                                out = null;
                            }
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (out != null) {
                                out.close();
                                out = null;
                            }
                            throw e;
                        }
                    } while ((-1 == fileSize || fileSize > 0) && !endFlag);
                    } finally {
                        // Closing here flushes the temporary file before it is read back below.
                        if (out != null) {
                            out.close();
                            out = null;
                        }
                    }
                }

                // send stat comment;
                String dmUri = previewIntent.getStringExtra("URI");
                // The stat report is sent only when the intent carries a URI extra; URL-based
                // previews skip it.
                if (dmUri != null) {
                    Primitive statResportCmd = getStatResportCmdForDownloadUri(dmUri,
                            true);
                    mTransport.SendPrimitive(statResportCmd);
                }

                if (tempFile != null && previewIntent.getStringExtra("IMG") != null) {
                    File file = null;
                    Uri uri = null;
                    String previewSdPath;
                    // Writes to the app storage's preview cache when external storage is present;
                    // otherwise it uses the app's internal cache directory.
                    if(AndroidUtil.hasStorage()) {
                        previewSdPath = SettingActivity.getRpmmsStoragePath() + "/cache/preview/";
                    } else {
                        previewSdPath = mContext.getCacheDir().toString();
                    }
                    OutputStream outs = null;
                    String optUri = previewIntent.getStringExtra("PreviewId");
                    if (optUri != null) {
                        // The file name is built from the PreviewId extra. The containment check
                        // rejects an id such as "../x" whose .png would resolve outside the
                        // preview folder, by throwing an IOException.
                        file = new File(previewSdPath, optUri + ".png");
                        if (!isInsideDirectory(new File(previewSdPath), file)) {
                            throw new IOException("downloadAttachmentPreview invalid preview id");
                        }
                    }
                    if (file != null) {

                        // createNewFile returns false when the file already exists; deleting and
                        // recreating it makes the copy below start from an empty file.
                        if (!file.createNewFile()) {
                            file.delete();
                            file.createNewFile();
                        }
                        outs = new FileOutputStream(file);
                    }

                    in = tempFile.getInputStream();
                    // Without a PreviewId there is no output stream, so nothing is copied to disk
                    // and the provider step below is skipped as well.
                    if (outs != null && in != null) {
                        IOUtils.copy(in, outs);
                    }

                    if (outs != null) {
                        outs.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    // Copies the saved .png into the provider row named by the PreviewId, through
                    // a read-write file descriptor. A missing row or file is only logged, and the
                    // downloaded body is still returned.
                    optUri = previewIntent.getStringExtra("PreviewId");
                    if (optUri != null) {

                        try {
                            uri = Uri.withAppendedPath(rpmms.Preview.CONTENT_URI, optUri);
                            ParcelFileDescriptor image = mContext.getContentResolver()
                                    .openFileDescriptor(uri, "rw");
                            ParcelFileDescriptor.AutoCloseOutputStream ous = null;
                            if (image != null) {
                                ous = new ParcelFileDescriptor.AutoCloseOutputStream(
                                        image);
                            }
                            FileInputStream iins = new FileInputStream(file);
                            if (ous != null && iins != null) {
                                IOUtils.copy(iins, ous);
                            }

                            if (iins != null) {
                                iins.close();
                            }
                            if (ous != null) {
                                ous.close();
                            }
                        } catch (FileNotFoundException e) {
                            RpmmsLog.e(TAG, "downloadAttachmentPreview " + "uri1=" + uri,
                                    4369);
                        }
                    }

                }
            }
            return tempFile;
        }

        /**
         * Downloads one file into a temporary body. A received size of 0 requests the whole file,
         * and a received size between 0 and the total requests the rest; for example size 1000
         * with 400 received asks for offset 400 and length 600. A zero size, or a received size of
         * at least the total, returns null without sending anything. Unlike the preview path, a
         * bad header reply returns null instead of throwing.
         */
        private Body downloadAttachment(NMMPAttachment attachment) throws IOException,
                MessagingException {
            BinaryTempFileBody tempFile = null;
            OutputStream out = null;
            FixedLengthInputStream is = null;
            int compress = 0;
            int filesize = -1;

            if ((0 == attachment.receivedSize) && (0 < attachment.size)) {
                mTransport.SendPrimitive(getDownloadFileCmd(attachment.uri));
            } else {
                if ((0 < attachment.receivedSize) && (attachment.receivedSize < attachment.size)) {
                    mTransport.SendPrimitive(getResumeDownloadFileCmd(attachment.uri,
                            attachment.receivedSize, (attachment.size - attachment.receivedSize)));
                } else {
                    return null;
                }
            }
            Primitive response = mTransport.getPrimitive();
            if ((response == null) || (response.getContentElement() == null)
                    || (response.getContentElement().getAttribute(getNmmpWord("type")) == null)
                    || !response.getContentElement().getAttribute(getNmmpWord("type")).equals("si")) {
                RpmmsLog.e(TAG, "downloadAttachment Response error", 4369);
                return null;
            } else {
                PrimitiveElement siElement = response.getContentElement().getChild("si");
                if (siElement == null || siElement.getAttribute(getNmmpWord("status")) == null
                        || !siElement.getAttribute(getNmmpWord("status")).endsWith("ready")) {
                    RpmmsLog.e(TAG, "downloadAttachment Si type error", 4369);
                    return null;
                }
                PrimitiveElement fileElement = siElement.getChild("fl");
                if (fileElement == null) {
                    RpmmsLog.e(TAG, "downloadAttachment fl null", 4369);
                    return null;
                }
                // An empty or non-numeric sz leaves filesize at -1, so only end="true" or a
                // failure stops the copy loop.
                String fsize = fileElement.getAttribute("sz");
                if (fsize != null) {
                    try {
                        if (fsize.length() > 0) {
                            filesize = Integer.parseInt(fsize);
                        }
                    } catch (NumberFormatException e) {
                        RpmmsLog.e(TAG, "downloadAttachment parse filesize error"+
                                ",filesize=" + fsize, 4369);
                    }
                }
                String charSet = fileElement.getAttribute("cs");
                if (charSet != null) {
                    // fetch copies this charset into the part's RpmmsBodyCS header, and
                    // fetchBodyWithType uses it for the text part's content type.
                    attachment.charset = charSet;
                }

                PrimitiveElement tcElement = fileElement.getChild("tc");
                if (tcElement != null) {
                    String compressType = tcElement.getAttribute("v");
                    if (compressType != null && compressType.equals("zlib")) {
                        compress = 1;
                    }
                }
                boolean endFlag = false;
                tempFile = new BinaryTempFileBody();

                out = tempFile.getOutputStream();
                int readSize = 0;
                try {
                // Reads tf chunks until the last one. The loop stops early on a null reply, a
                // reply that is not tf, or a copy error; in each of these cases the bytes received
                // so far are kept and returned.
                while (true) {
                    Primitive response2 = mTransport.getPrimitive();
                    if (response2 == null) {
                        RpmmsLog.e(TAG, "downloadAttachment Response2 null", 4369);
                        break;
                    }

                    PrimitiveElement tfElement = response2.getContentElement();
                    if ((tfElement == null) || !tfElement.getTagName().equals("tf")) {
                        if (tfElement != null) {
                            RpmmsLog.e(TAG, "downloadAttachment tfElement error,tfElement="
                                    + tfElement.toString(), 4369);
                        } else {
                            RpmmsLog.e(TAG,
                                    "downloadAttachment tfElement error,tfElement=null",
                                    4369);
                        }
                        break;
                    } else {
                        String endAttrib = tfElement.getAttribute("end");
                        if (endAttrib != null) {
                            if (endAttrib.equals("true")) {
                                endFlag = true;
                            } else {
                                endFlag = false;
                            }
                        } else {
                            endFlag = false;
                        }
                        // The end flag of the last chunk read is stored as text; fetch copies it
                        // into the part's isend header, so a partially received file can be told
                        // apart from a complete one.
                        attachment.isEnd = endFlag ? "true" : "false";

                        String readsize = tfElement.getAttribute("rs");
                        if (readsize != null) {
                            readSize = Integer.parseInt(readsize);
                        }

                        if (compress == 1) {
                            is = mTransport.getUncompressFixedLengthInputStream();
                        } else {
                            is = mTransport.getFixedLengthInputStream();
                        }

                        try {
                            int copyLeng = IOUtils.copy(is, out);
                            if (filesize > 0) {
                                filesize -= copyLeng;

                            }
                            // Only this continue keeps the loop going. Reaching the known size,
                            // receiving the end flag, or any caught copy exception falls through
                            // to the break below.
                            if ((-1 == filesize || filesize > 0) && !endFlag) {
                                continue;
                            }
                        } catch (SocketTimeoutException e) {
                            RpmmsLog.e(TAG, "downloadAttachment SocketTimeoutException", 4369);
                        } catch (IOException e) {
                            RpmmsLog.e(TAG, "downloadAttachment IOException", 4369);
                        } catch (Exception e) {
                            RpmmsLog.e(TAG, "downloadAttachment Exception", 4369);
                        }
                        break;
                    }
                }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                // send stat comment;
                Primitive statResportCmd = getStatResportCmdForDownloadUri(attachment.uri,
                        false);
                // The stat report is sent whether or not the transfer finished, and the possibly
                // partial body is returned.
                mTransport.SendPrimitive(statResportCmd);
                return tempFile;
            }
        }

        /**
         * Fetches each NMMPMessage in turn and throws for any other Message type. Each requested
         * body item triggers its own network round trip, and a later one replaces the body built
         * by an earlier one. The profile's extra objects are then handled: a Part with a
         * store-data header gets its file downloaded, and an Intent gets a preview. An IOException
         * closes the transport and becomes a MessagingException; a MessagingException propagates
         * without closing the transport.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            if (messages == null || messages.length == 0) {
                return;
            }
            int count = messages.length;
            for (int i = 0; i < count; i++) {
                Message msg = messages[i];
                if (!(msg instanceof NMMPMessage)) {
                    throw new MessagingException("NMMPStore.fetch called with non-NMMP Message");
                }
                NMMPMessage message = (NMMPMessage) msg;
                try {
                    if (listener != null) {
                        listener.messageStarted(message.getUid(), i, count);
                    }
                    boolean setSeen = false;
                    if (fp.contains(FetchProfile.Item.SETSEEN_AFTER_FETCH)) {
                        setSeen = true;
                    }
                    if (fp.contains(FetchProfile.Item.BODY)) {
                        fetchBodyWithType(message, FETCH_NORMAL, setSeen);
                    }
                    if (fp.contains(FetchProfile.Item.BODY_ALLTEXT)) {
                        fetchBodyWithType(message, FETCH_BODY_ALLTEXT, setSeen);
                    }
                    if (fp.contains(FetchProfile.Item.BODY_ALLHTML)) {
                        fetchBodyWithType(message, FETCH_BODY_ALLHTML, setSeen);
                    } else if (fp.contains(FetchProfile.Item.BODY_SANE)) {
                        RpmmsLog.e(TAG, "fetch BODY_SANE,it's not supported yet!", 4369);
                    }
                    for (Object attachment1 : fp) {
                        if (attachment1 instanceof Part) {
                            Part attachment = (Part) attachment1;
                            Body body = null;
                            // This header is set on named attachment parts by fetchBodyWithType,
                            // so a part found in the profile can be downloaded without fetching
                            // the message again.
                            String[] s_uri = attachment.getHeader("X-Android-Attachment-StoreData");
                            if (s_uri != null) {
                                NMMPAttachment attachnmmp = new NMMPAttachment();
                                attachnmmp.uri = s_uri[0];
                                attachnmmp.size = attachment.getSize();

                                // The resume offset comes from the message's body size, which
                                // parseBody sets from the main element's file sizes; a
                                // non-positive size means the download starts from byte 0.
                                if (0 >= message.getBodySize()) {
                                    attachnmmp.receivedSize = 0;
                                } else {
                                    attachnmmp.receivedSize = message.getBodySize();
                                }
                                body = downloadAttachment(attachnmmp);
                                if ((attachnmmp.charset != null)
                                        && (attachnmmp.charset.equals("") == false)) {
                                    attachment.setHeader("RpmmsBodyCS", attachnmmp.charset);
                                }
                                attachment.setHeader("isend", attachnmmp.isEnd);
                                attachment.setBody(body);// 先保存附件体

                            }
                        }

                        if (attachment1 instanceof Intent) {
                            Body body = null;
                            Intent intent = (Intent) attachment1;
                            // 下载预览列表
                            body = downloadAttachmentPreview(intent, message);
                            // Assumes the message body is the MimeMultipart set by
                            // fetchBodyWithType. When the message has no body yet, the preview is
                            // downloaded but not attached to any part.
                            MimeMultipart multipart = (MimeMultipart) message.getBody();
                            if (multipart != null) {
                                for (int b = 0; b < multipart.getCount(); b++) {
                                    Part bodyPart = multipart.getBodyPart(b);
                                    if (bodyPart == null) {
                                        continue;
                                    }
                                    String charSet = intent.getStringExtra("CS");

                                    if (charSet != null && charSet.equals("") == false) {
                                        bodyPart.setHeader("RpmmsBodyCS", charSet);
                                    }
                                    // Only the first non-null body part receives the preview, and
                                    // the loop stops there.
                                    bodyPart.setBody(body);// 保存附件预览
                                    break;
                                }
                            }
                        }
                    }
                    if (listener != null) {
                        listener.messageFinished(msg, i, count);
                    }
                } catch (IOException ioe) {
                    mTransport.close();
                    RpmmsLog.e(TAG, "fetch IOException:" + ioe.toString(), 4369);
                    throw new MessagingException("Unable to fetch message", ioe);
                }

            }
        }

        /**
         * Fetches one message body. It sends a fetch for the message's uid, checks and parses the
         * reply with parseBody, then reads the inline body bytes and rebuilds the message as a
         * fresh multipart/mixed. Finally it sets the big-body flag and adds one part per announced
         * file; unnamed text or HTML files may be downloaded at once, while named files become
         * placeholders for fetch to download later.
         */
        private void fetchBodyWithType(NMMPMessage message, int bodyType,
                boolean setSeen) throws IOException, MessagingException {
            String[] ids = new String[1];
            ids[0] = new String(message.getUid());
            Primitive fetchBody = getFetchMailBodyCmd(ids, setSeen);
            mTransport.SendPrimitive(fetchBody);
            Primitive body = mTransport.getPrimitive();
            // A null reply throws at once. parseBody then throws if the reply is not ok or belongs
            // to another uid, and both cases happen before any body bytes are read.
            if (body == null) {
                throw new MessagingException("FetchMailBody failer");
            }
            parseBody(body.getContentElement(), message);
            ByteArrayOutputStream wlengthos = new ByteArrayOutputStream();

            // The inline body follows the reply Primitive on the same connection. A zlib body is
            // read as a fixed-length uncompressed stream; otherwise NMMPResponseInputStream reads
            // the plain response body from the raw input.
            if (message.bZlib) {
                FixedLengthInputStream is = mTransport
                        .getUncompressFixedLengthInputStream();

                if (is == null) {

                    throw new IOException("NmmpStore fetchBodyWithType compressed stream is null");
                }

                IOUtils.copy(is, wlengthos);
            } else {
                NMMPResponseInputStream nmmpstream = new NMMPResponseInputStream(
                        mTransport.getInputStream());

                try {
                    IOUtils.copy(nmmpstream, wlengthos);
                } catch (IOException e) {
                    RpmmsLog.e(TAG, "fetchBodyWithType IOException", 4369);
                    wlengthos.close();
                    if (FlowGuageException.IsFlowGuageException(e.getMessage())) {
                        FlowGuageException.throwOverFlowException();
                    } else {
                        throw new IOException("NmmpStore fetchBodyWithType IOException");
                    }
                } catch (Exception e) {
                    RpmmsLog.e(TAG, "fetchBodyWithType Exception", 4369);
                    wlengthos.close();
                    throw new IOException("NmmpStore fetchBodyWithType Exception");

                }

            }
            MimeMultipart multipart = new MimeMultipart();

            if (bodyType == FETCH_NORMAL) {
                // The inline bytes are always decoded as UTF-8, and the part is labeled text/html
                // when the message has only an HTML body, or text/plain with a UTF-8 charset
                // otherwise. The other two modes add no inline text part.
                String newStr = new String(wlengthos.toByteArray(), "UTF-8");
                String mediatype = null;
                if (message.isOnlyHtmlBody()) {
                    wlengthos.close();
                    mediatype = "text/html";
                } else {
                    wlengthos.close();
                    mediatype = "text/plain;\n charset=\"UTF-8\"";
                }
                TextBody textBody = new TextBody(newStr);
                MimeBodyPart newBobyPart = new MimeBodyPart(textBody, mediatype);
                multipart.addBodyPart(newBobyPart);
            }
            // Closing a ByteArrayOutputStream has no effect, so the repeated closes on some paths
            // do no harm.
            wlengthos.close();
            // add multipart
            message.setHeader("Content-Type", "multipart/mixed");
            multipart.setSubType("mixed");
            message.setBody(multipart);

            // Chooses the big-body flag. An oversized body always gets the requested mode.
            // Otherwise, ALLHTML sets 2 only when HTML exists, and ALLTEXT sets 1 unless the body
            // is HTML-only. NORMAL sets 1 when the message has HTML alongside text, and 3 when it
            // is HTML-only or has no HTML. For example, a normal fetch of a message with both text
            // and HTML sets FETCH_BODY_ALLTEXT.
            if (message.isSizeExceeded()) {
                switch (bodyType) {
                    case FETCH_BODY_ALLHTML:
                        message.setFlagBigBody(FETCH_BODY_ALLHTML);
                        break;
                    case FETCH_BODY_ALLTEXT:
                        message.setFlagBigBody(FETCH_BODY_ALLTEXT);
                        break;
                    case FETCH_NORMAL:
                        message.setFlagBigBody(FETCH_NORMAL);
                        break;
                    default:
                        message.setFlagBigBody(FETCH_NORMAL);
                        break;
                }
            } else {
                switch (bodyType) {
                    case FETCH_BODY_ALLHTML:
                        if (message.isOnlyHtmlBody() || message.hasHtmlBody()) {
                            message.setFlagBigBody(FETCH_BODY_ALLHTML);
                        } else {
                            RpmmsLog.e(TAG, "fetch html body while the message boby do have html",
                                    4369);
                        }
                        break;
                    case FETCH_BODY_ALLTEXT:
                        RpmmsLog.e(TAG, "fetch text body,while no big body exists", 4369);
                        if (message.isOnlyHtmlBody()) {
                            RpmmsLog.e(TAG, "fetch text body while the message boby is only html",
                                    4369);
                        } else {
                            message.setFlagBigBody(FETCH_BODY_ALLTEXT);
                        }
                        break;
                    case FETCH_NORMAL:
                        if (message.isOnlyHtmlBody()) {
                            message.setFlagBigBody(3);
                        } else if (message.hasHtmlBody()) {
                            message.setFlagBigBody(FETCH_BODY_ALLTEXT);
                        } else {
                            message.setFlagBigBody(3);
                        }
                        break;
                    default:
                        break;
                }
            }
            if ((message.attachmentlist != null) && (message.attachmentlist.size() > 0)) {
                for (NMMPAttachment attachment : message.attachmentlist) {
                    MimeBodyPart newBobyPart = null;
                    String mediatype = null;
                    // Unnamed files are alternative bodies. An unnamed text/plain file is
                    // downloaded only in ALLTEXT mode, and an unnamed text/html file only in
                    // ALLHTML mode; other unnamed files are skipped. Named files always become
                    // attachment parts.
                    if ((attachment.name == null) || attachment.name.equals("")) {
                        if ((bodyType == FETCH_BODY_ALLTEXT)
                                && (attachment.type.equals("text/plain"))) {
                            Body fileBody = downloadAttachment(attachment);
                            if ((attachment.charset == null) || attachment.charset.equals("")) {
                                mediatype = attachment.type + ";\n charset=\"UTF-8\"";
                            } else {
                                // String.format("%s", type) yields the type unchanged. A charset
                                // such as ISO-8859-1 therefore gives "text/plain;\n
                                // charset=\"ISO-8859-1\"", and a missing charset falls back to
                                // UTF-8.
                                mediatype = String.format("%s", attachment.type)
                                        + String.format(";\n %s=\"%s\"", "charset",
                                                attachment.charset);
                            }
                            newBobyPart = new MimeBodyPart(fileBody, mediatype);
                            multipart.addBodyPart(newBobyPart);

                        } else if ((bodyType == FETCH_BODY_ALLHTML)
                                && (attachment.type.equals("text/html"))) {
                            Body fileBody = downloadAttachment(attachment);
                            if ((attachment.charset == null) || attachment.charset.equals("")) {
                                mediatype = attachment.type + ";\n charset=\"UTF-8\"";
                            } else {
                                mediatype = String.format("%s", attachment.type)
                                        + String.format(";\n %s=\"%s\"", "charset",
                                                attachment.charset);
                            }
                            newBobyPart = new MimeBodyPart(fileBody, mediatype);
                            multipart.addBodyPart(newBobyPart);
                        }
                    } else {
                        // The placeholder part has no body. Its headers carry the file name and
                        // size, the server uri under X-Android-Attachment-StoreData, the optional
                        // Content-ID and the preview marker, which is all fetch needs to download
                        // it later.
                        newBobyPart = new MimeBodyPart(null);
                        mediatype = "application/octet-stream;name=\"" + attachment.name + "\"";
                        newBobyPart.setHeader("Content-Type", mediatype);
                        newBobyPart.setHeader(
                                "Content-Disposition",
                                "attachment;\n filename=\"" + attachment.name
                                        + "\";\n size=" + attachment.size);
                        newBobyPart.setHeader("X-Android-Attachment-StoreData", attachment.uri);
                        if ((attachment.cid != null) && !(attachment.cid.equals(""))) {
                            newBobyPart.setHeader("Content-ID", attachment.cid);
                        }
                        newBobyPart.setHeader("RpmmsPreview", attachment.preview);

                        multipart.addBodyPart(newBobyPart);
                    }
                }
            }
        }

        /**
         * Runs a mail search and rebuilds mNmmpMsgList from scratch. After one request, it reads
         * reply Primitives until one arrives without partial="true". Each reply may wrap its real
         * content in a zlib stream. Message items become NMMPMessages, and mail-account items,
         * when accountList is given, become SearchAccountItems carrying status or error details. A
         * null reply, or a reply without content, before the final one closes the transport and
         * throws an IOException.
         */
        private void indexMsgNums(int start, int end, int contactCount, long startDate,
                boolean setUnseen, boolean needSync, boolean bStrictly, EmailContent.Account[] accounts,
                ArrayList<SearchAccountItem> accountList) throws MessagingException, IOException {
            if (mNmmpMsgList == null) {
                mNmmpMsgList = new ArrayList<Message>();
            } else {
                mNmmpMsgList.clear();
            }
            boolean zlibSupport = true;
            Primitive searchMailCmd = getSearchMailCmd(contactCount, startDate, setUnseen,
                    needSync, bStrictly, accounts, zlibSupport);

            mTransport.SendPrimitive(searchMailCmd);
            // bPartial ---- =false表示收完
            boolean bPartial = true;
            // Account results are gathered across all partial replies and copied into accountList
            // only when the final reply arrives.
            HashSet<SearchAccountItem> accountItems = new HashSet<SearchAccountItem>();
            while (true) {
                Primitive searchResult = mTransport.getPrimitive();
                if ((searchResult == null) || (searchResult.getContentElement() == null)) {
                    break;
                }

                PrimitiveElement iqElement = searchResult.getContentElement();
                String iqType = iqElement.getAttribute(getNmmpWord("type"));
                // An error type, or no type at all, aborts the search at once, even when earlier
                // partial replies already added messages.
                if (iqType == null || iqType.equals(getNmmpWord("error"))) {
                    throw new MessagingException("search Email response error");
                }

                String _partial = iqElement.getAttribute(getNmmpWord("partial"));

                // Only the exact value "true" means more replies follow; anything else ends the
                // search after this reply is processed.
                if ((_partial != null) && _partial.equals("true")) {
                    bPartial = true;
                } else {
                    bPartial = false;
                }

                if (zlibSupport) {
                    PrimitiveElement tcElement = iqElement.getChild(getNmmpWord("tc"));
                    if (tcElement != null) {
                        String compressType = tcElement.getAttribute(getNmmpWord("v"));
                        if ((compressType != null) && compressType.equals("zlib")) {
                            // 根据是否压缩，分别处理
                            InputStream is = mTransport.getUncompressFixedLengthInputStream();
                            if (is == null) {
                                throw new IOException("compressed stream is null");
                            }
                            // When the reply announces zlib, the outer element acts only as a
                            // header. The real reply, including its own type check and partial
                            // flag, is parsed from the uncompressed stream that follows and
                            // replaces the outer one.
                            searchResult = getPrimitiveFromInputStream(is);
                            iqElement = searchResult.getContentElement();
                            iqType = iqElement.getAttribute(getNmmpWord("type"));
                            if ((iqType == null) || iqType.equals(getNmmpWord("error"))) {
                                throw new MessagingException(
                                        "search Email response error in compressed stream");
                            }
                            _partial = iqElement.getAttribute(getNmmpWord("partial"));
                            if ((_partial != null) && _partial.equals("true")) {
                                bPartial = true;
                            } else {
                                bPartial = false;
                            }
                        }
                    }
                }
                ArrayList<PrimitiveElement> itemList = searchResult.getContentElement()
                        .getChildren("it");
                if (itemList != null) {
                    if (itemList.size() > 0) {
                        for (PrimitiveElement itElement : itemList) {
                            SearchAccountItem accountItem = null;
                            String t = itElement.getAttribute("t");
                            String v = itElement.getAttribute("v");
                            String status = itElement.getAttribute("status");
                            // Account status is recorded only when the caller supplied
                            // accountList, the item type is "ma" and its value is a valid address.
                            if (accountList != null && t.equals("ma") && (v != null)
                                    && Address.isValidAddress(v)) {

                                accountItem = new SearchAccountItem(v, status);
                                accountItems.add(accountItem);
                            }
                            // The first child decides how the item is read: an error child
                            // ("error" shortens to "err") fills the account's error details, and
                            // any other tag means the nested items are message entries.
                            PrimitiveElement child = itElement.getFirstChild();
                            String nodeName = null;
                            if (child != null) {
                                nodeName = child.getTagName();
                                if (nodeName != null && !nodeName.equals(getNmmpWord("error"))) {
                                    ArrayList<PrimitiveElement> childItemList = itElement.getChildren("it");
                                    for (PrimitiveElement item : childItemList) {
                                        String value = item.getAttribute(getNmmpWord("value"));
                                        String receivedTime = item.getAttribute(getNmmpWord("rt"));
                                        // Each nested item's value becomes the message uid and its
                                        // rt attribute, in milliseconds since the epoch, becomes
                                        // the internal date. The parent item's value is stored as
                                        // the address the message belongs to.
                                        Date rt = new Date(Long.parseLong(receivedTime));
                                        NMMPMessage msg = new NMMPMessage(value, this);
                                        msg.setInternalDate(rt);
                                        msg.setBelongtoEmailAddress(v);
                                        mNmmpMsgList.add(msg);
                                    }
                                } else {
                                    if (accountItem != null) {
                                        accountItem.setErrorType(child.getAttribute("t"));
                                        accountItem.setErrorCode(child.getAttribute("code"));
                                        PrimitiveElement mailDaoError = child
                                                .getChild("error-mail-dao");
                                        if (mailDaoError != null) {
                                            accountItem.setErrorDescription(mailDaoError
                                                    .getContents());
                                        }
                                        RpmmsLog.e(TAG,
                                                "IndexMsg mailAccount" + " Name:" + v
                                                        + ",err,code="
                                                        + accountItem.getErrorCode()
                                                        + ",type=" + accountItem.getErrorType()
                                                        + ",error-mail-dao,desc="
                                                        + accountItem.getErrorDescription(), 4369);

                                    } else {
                                        RpmmsLog.e(TAG, "IndexMsg mailAccount Name:" + v
                                                + "accountItem =null", 4369);
                                    }

                                }
                            }
                        }
                    }
                }

                // The final reply is the only point where accountList is replaced; the method
                // returns here with the collected messages.
                if (!bPartial) {
                    if (accountList != null) {
                        accountList.clear();
                        for (SearchAccountItem accountItem : accountItems) {
                            accountList.add(accountItem);
                        }
                    }
                    return;
                }
            }

            mTransport.close();
            throw new IOException("search mail failer");
        }

        @Override
        public boolean isOpen() {
            return mTransport.isOpen();
        }

        @Override
        public Message getMessage(String uid) throws MessagingException {
            return null;
        }

        @Override
        public int getMessageCount() {
            return -1;
        }

        /**
         * Search without unread, sync or strict filters and without per-account items. The
         * returned array is a snapshot of mNmmpMsgList, which the next search clears and refills.
         */
        @Override
        public Message[] getMessages(int start, int end, int contactCount, long startDate,
                MessageRetrievalListener listener) throws MessagingException {
            try {
                indexMsgNums(start, end, contactCount, startDate, false, false, false, null, null);

            } catch (IOException ioe) {
                mTransport.close();
                if (RpmmsApp.DEBUG) {
                }
                throw new MessagingException("getMessages", ioe);
            }

            return mNmmpMsgList.toArray(new Message[mNmmpMsgList.size()]);
        }

        @Override
        public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
                throws MessagingException {
            throw new UnsupportedOperationException(
                    "NmmpFolder.getMessages(int start, int end, MessageRetrievalListener listener)");
        }

        @Override
        public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {

            throw new UnsupportedOperationException(
                    "Pop3Folder.getMessage(MessageRetrievalListener)");
        }

        @Override
        public Message[] getMessages(String[] uids, MessageRetrievalListener listener)
                throws MessagingException {
            throw new UnsupportedOperationException(
                    "Pop3Folder.getMessage(MessageRetrievalListener)");
        }

        @Override
        public OpenMode getMode() throws MessagingException {
            return OpenMode.READ_WRITE;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Flag[] getPermanentFlags() throws MessagingException {
            return PERMANENT_FLAGS;
        }

        @Override
        public int getUnreadMessageCount() throws MessagingException {
            return -1;
        }

        /**
         * Opens the connection only when the shared transport is closed, so a second open on an
         * open connection changes nothing and keeps the cached messages. Only INBOX may open it,
         * and the mode and callbacks are ignored. A login MessagingException becomes an
         * AuthenticationFailedException. A login IOException closes the transport and becomes a
         * MessagingException with code 1.
         */
        @Override
        public synchronized void open(OpenMode mode, Folder.PersistentDataCallbacks callbacks)
                throws MessagingException {
            if (!mTransport.isOpen()) {

                if (mName.equalsIgnoreCase("INBOX")) {

                    mTransport.open();
                } else {
                    throw new MessagingException("Folder does not exist");
                }

                try {
                    mTransport.transportLogin();
                } catch (MessagingException me) {
                    RpmmsLog.e(TAG, "Nmmpfolder open MessagingException" + me.toString(),
                            4369);
                    throw new AuthenticationFailedException(null, me);
                } catch (IOException ioe) {
                    mTransport.close();
                    if (RpmmsApp.DEBUG) {
                    }
                    throw new MessagingException(1,
                            ioe.toString());
                }

                mNmmpMsgList.clear();
            }
        }

        /**
         * Dispatches to the single-purpose account methods, passing isExtend as their setOptions
         * flag. A query request does nothing and returns false, and accountInfos is not read.
         */
        @Override
        public boolean proxyAccountAction(ProxyAccountActionType actionType, String account,
                String emailServer, String pwd, int port, boolean enableLeave, boolean enableSSL,
                boolean enableSync, int days, boolean enableIgnoreAnti, boolean isExtend,
                SearchAccountItem[] accountInfos) throws MessagingException {
            boolean ret = false;
            if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_CREATE) {
                ret = createProxyAccount(account, emailServer, pwd, port, enableLeave, enableSSL,
                        enableSync, days, enableIgnoreAnti, isExtend);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_UPDATE) {
                ret = updateProxyAccount(account, emailServer, pwd, port, enableLeave, enableSSL,
                        enableSync, days, enableIgnoreAnti, isExtend);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_DELETE) {
                ret = deleteProxyAccount(account);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_SYNC) {
                ret = syncProxyAccount(account);
            } else if (actionType == ProxyAccountActionType.QUERY_ACCOUNTS_INFO) {

            }

            return ret;
        }

        /**
         * Builds the command for the requested action and reads one reply. A query succeeds only
         * with an ok reply: it returns true when an item list exists and false otherwise. For
         * other actions, an ok reply returns true; a failed create or update throws an
         * AuthenticationFailedException, and a failed delete or sync returns false.
         * MessagingExceptions thrown inside the try, including the query failure, are caught
         * below, so they end as AuthenticationFailedException with the transport closed.
         */
        @Override
        public boolean proxyAccountOperation(ProxyAccountActionType actionType, String account,
                String emailServer, String pwd, int port, boolean enableLeave, boolean enableSSL,
                boolean enableSync, int days, boolean enableIgnoreAnti, boolean setOptions,
                SearchAccountItem[] accountInfos) throws MessagingException {
            Primitive cmd = null;
            if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_CREATE) {
                cmd = getCreatePopAccountCmd(account, emailServer, pwd, port, enableLeave,
                        enableSSL, enableSync, days, enableIgnoreAnti, setOptions);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_UPDATE) {
                cmd = getUpdatePopAccountCmd(account, emailServer, pwd, port, enableLeave,
                        enableSSL, enableSync, days, enableIgnoreAnti, setOptions);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_DELETE) {
                cmd = getDeletePopAccountCmd(account);
            } else if (actionType == ProxyAccountActionType.ACTION_ACCOUNT_SYNC) {
                cmd = getSyncPopAccountCmd(account);
            } else if (actionType == ProxyAccountActionType.QUERY_ACCOUNTS_INFO) {
                cmd = getPopAccountsCmd();
            }

            try {
                mTransport.SendPrimitive(cmd);
                Primitive ret = mTransport.getPrimitive();
                if (actionType == ProxyAccountActionType.QUERY_ACCOUNTS_INFO) {
                    if (isResponseOK(ret)) {
                        ArrayList<PrimitiveElement> itemList = ret.getContentElement()
                                .getChildren("it");
                        if (itemList != null) {
                            HashSet<SearchAccountItem> accoutSet = new HashSet<SearchAccountItem>();

                            SearchAccountItem[] searchInfos = null;
                            for (PrimitiveElement item : itemList) {
                                String t = item.getAttribute("t");
                                String v = item.getAttribute("v");
                                String status = item.getAttribute("status");
                                // Only items of type "ma" with a valid address are kept; their
                                // server and port child texts are copied when present.
                                if ("ma".equals(t) && v != null && Address.isValidAddress(v)) {
                                    String server = null;
                                    PrimitiveElement serverElement = item.getChild("server");
                                    if (serverElement != null) {
                                        server = serverElement.getContents();
                                    }
                                    SearchAccountItem searchInfo = new SearchAccountItem(v, status,
                                            server);

                                    PrimitiveElement portElement = item.getChild("port");
                                    if (portElement != null) {
                                        searchInfo.setPort(portElement.getContents());
                                    }
                                    accoutSet.add(searchInfo);
                                }
                            }
                            if (accoutSet.size() > 0) {
                                searchInfos = (SearchAccountItem[]) accoutSet
                                        .toArray(new SearchAccountItem[accoutSet.size()]);

                            }
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        throw new MessagingException("FAIL in proxyAccountOperation "
                                + "query accounts info");

                    }
                } else {
                    if (isResponseOK(ret)) {
                        return true;
                    } else {
                        if ((actionType == ProxyAccountActionType.ACTION_ACCOUNT_CREATE)
                                || (actionType == ProxyAccountActionType.ACTION_ACCOUNT_UPDATE)) {
                            throw new AuthenticationFailedException(null);
                        }
                        return false;
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();
                RpmmsLog.e(TAG, "IOException in proxyAccountOperation"
                        + " type=" + actionType.toString() + ",account=" + account, 4369);
                throw new MessagingException("FAIL in proxyAccountOperation " + "type="
                        + actionType.toString() + ",account=" + account, ioe);
            } catch (MessagingException me) {
                mTransport.close();
                RpmmsLog.e(TAG, "AuthenticationFailedException in proxyAccountOperation"
                        + " type=" + actionType.toString() + ",account=" + account, 4369);
                throw new AuthenticationFailedException(null, me);
            }
        }

        /**
         * Sends the POP account query and parses each valid "ma" item, including its server, port,
         * leave, sync, ssl and days child texts. It returns null when the list is absent or holds
         * no valid account, and throws when the reply is not ok. The accounts pass through a
         * HashSet, so the array's order is not defined.
         */
        @Override
        public SearchAccountItem[] queryProxyAccounts() throws MessagingException {
            Primitive cmd = getPopAccountsCmd();

            Primitive ret;
            try {
                mTransport.SendPrimitive(cmd);
                ret = mTransport.getPrimitive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();

                throw new MessagingException("FAIL in queryProxyAccount ", ioe);
            } catch (MessagingException me) {
                RpmmsLog.e(TAG, "queryProxyAccount" + me.toString(), 4369);
                mTransport.close();
                throw new AuthenticationFailedException(null, me);
            }

            if (isResponseOK(ret)) {
                ArrayList<PrimitiveElement> itemList = ret.getContentElement()
                        .getChildren("it");
                if (itemList != null) {
                    HashSet<SearchAccountItem> accoutSet = new HashSet<SearchAccountItem>();

                    SearchAccountItem[] searchInfos = null;
                    for (PrimitiveElement item : itemList) {
                        String t = item.getAttribute("t");
                        String v = item.getAttribute("v");
                        String status = item.getAttribute("status");
                        if ("ma".equals(t) && v != null && Address.isValidAddress(v)) {
                            String server = null;
                            PrimitiveElement serverElement = item.getChild("server");
                            if (serverElement != null) {
                                server = serverElement.getContents();
                            }
                            SearchAccountItem searchInfo = new SearchAccountItem(v, status,
                                    server);

                            PrimitiveElement portElement = item.getChild("port");
                            if (portElement != null) {
                                searchInfo.setPort(portElement.getContents());
                            }
                            PrimitiveElement leaveElement = item.getChild("leave");
                            if (leaveElement != null) {
                                searchInfo.setLeave(leaveElement.getContents());
                            }
                            PrimitiveElement syncElement = item.getChild("sync");
                            if (syncElement != null) {
                                searchInfo.setSync(syncElement.getContents());
                            }
                            PrimitiveElement sslElement = item.getChild("ssl");
                            if (sslElement != null) {
                                searchInfo.setSsl(sslElement.getContents());
                            }
                            PrimitiveElement daysElement = item.getChild("days");
                            if (daysElement != null) {
                                searchInfo.setDays(daysElement.getContents());
                            }
                            accoutSet.add(searchInfo);
                        }
                    }
                    if (accoutSet.size() > 0) {
                        searchInfos = (SearchAccountItem[]) accoutSet
                                .toArray(new SearchAccountItem[accoutSet.size()]);

                        return searchInfos;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                throw new MessagingException("FAIL in queryProxyAccounts " + "query accounts info");

            }
        }

        /**
         * Flag changes are not sent to the server; NMMPMessage.setFlag relies on this empty
         * method.
         */
        @Override
        public void setFlags(Message[] msgs, Flag[] flags, boolean val) throws MessagingException {
        }

        /**
         * Same send-and-check pattern as createProxyAccount, for the syncPOP command.
         */
        @Override
        public boolean syncProxyAccount(String account) throws MessagingException {
            Primitive cmd = getSyncPopAccountCmd(account);

            Primitive ret;
            try {
                mTransport.SendPrimitive(cmd);
                ret = mTransport.getPrimitive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();

                throw new MessagingException("FAIL in syncProxyAccount " + account, ioe);
            } catch (MessagingException me) {
                RpmmsLog.e(TAG, "syncProxyAccount" + me.toString(), 4369);
                mTransport.close();
                throw new AuthenticationFailedException(null, me);
            }

            if (isResponseOK(ret)) {
                return true;
            } else {
                NmmpErrorInfo erroInfo = checkResponseError(ret);
                if (erroInfo != null) {
                    throw new MessagingException(erroInfo.getErrorIntCode(),
                            erroInfo.getErrorDescription());
                } else {
                    RpmmsLog.e(TAG,
                            "syncProxyAccount response is not ok,erroInfo is null", 4369);
                    if (ret != null) {
                        RpmmsLog.e(TAG, "syncProxyAccount response is not ok,"
                                + "response=" + ret.toString(), 4369);
                    } else {
                        RpmmsLog.e(TAG,
                                "syncProxyAccount response is not ok,response=null", 4369);
                    }
                    throw new MessagingException("syncProxyAccount response is not ok");
                }
            }
        }

        /**
         * Same send-and-check pattern as createProxyAccount, for the upPOP command.
         */
        @Override
        public boolean updateProxyAccount(String account, String emailServer, String pwd, int port,
                boolean enableLeave, boolean enableSSL, boolean enableSync, int days,
                boolean enableIgnoreAnti, boolean setOptions) throws MessagingException {
            Primitive cmd = getUpdatePopAccountCmd(account, emailServer, pwd, port, enableLeave,
                    enableSSL, enableSync, days, enableIgnoreAnti, setOptions);

            Primitive ret;
            try {
                mTransport.SendPrimitive(cmd);
                ret = mTransport.getPrimitive();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mTransport.close();

                throw new MessagingException("FAIL in updateProxyAccount " + account, ioe);
            } catch (MessagingException me) {
                RpmmsLog.e(TAG, "updateProxyAccount" + me.toString(), 4369);
                mTransport.close();
                throw new AuthenticationFailedException(null, me);
            }

            if (isResponseOK(ret)) {
                return true;
            } else {
                NmmpErrorInfo erroInfo = checkResponseError(ret);
                if (erroInfo != null) {
                    throw new MessagingException(erroInfo.getErrorIntCode(),
                            erroInfo.getErrorDescription());
                } else {
                    RpmmsLog.e(TAG,
                            "updateProxyAccount response is not ok,erroInfo is null", 4369);
                    if (ret != null) {
                        RpmmsLog.e(TAG, "updateProxyAccount response is not ok,"
                                + "response=" + ret.toString(), 4369);
                    } else {
                        RpmmsLog.e(TAG,
                                "updateProxyAccount response is not ok,response=null", 4369);
                    }
                    throw new MessagingException("updateProxyAccount response is not ok");
                }
            }
        }

        /**
         * Full search used for multi-account syncing; accountList, when given, is replaced by the
         * account states of the final reply.
         */
        @Override
        public Message[] getMessages(int start, int end, int contactCount, long startDate,
                boolean setUnseen, boolean needSync, boolean bStrictly, EmailContent.Account[] accounts,
                ArrayList<SearchAccountItem> accountList, MessageRetrievalListener listener)
                throws MessagingException {
            try {
                indexMsgNums(start, end, contactCount, startDate, setUnseen, needSync, bStrictly,
                        accounts, accountList);

            } catch (IOException ioe) {
                mTransport.close();
                RpmmsLog.e(TAG, ioe.toString(), 4369);
                throw new MessagingException("getMessages", ioe);
            }

            return mNmmpMsgList.toArray(new Message[mNmmpMsgList.size()]);
        }

        /**
         * Runs the contacts query on a separate transport made by newInstanceWithConfiguration and
         * logs it in first, so the folder's main connection is not used. Every exit path closes
         * that extra transport. A null reply raises an IOException that the catch below closes
         * again and wraps. totalCount is copied into result when present, and parseContacts sets
         * result.lastId.
         */
        @Override
        public ArrayList<Contact> getContacts(long lastId, long limit,
                long limitSize, ContactResult result) throws MessagingException {
            Transport transport = mTransport.newInstanceWithConfiguration();
            try {
                transport.transportLogin();
            } catch (IOException e) {
                e.printStackTrace();
                transport.close();
                RpmmsLog.e(TAG, e.toString(), 4369);
                throw new MessagingException(1, e.toString());
            } catch (MessagingException e) {
                transport.close();
                throw e;
            }
            Primitive cmd = getContactsCmd(lastId, limit, limitSize);
            try {
                transport.SendPrimitive(cmd);

                Primitive primitive = transport.getPrimitive();
                if (primitive == null) {
                    transport.close();
                    throw new IOException("getContacts mail failer");
                }
                PrimitiveElement iqElement = primitive.getContentElement();
                String iqType = iqElement.getAttribute(getNmmpWord("type"));
                // Under the command type, the error type is read through the "t" attribute and
                // compared with "err"; a missing type is treated as an error too.
                if (iqType == null || iqType.equals(getNmmpWord("error"))) {
                    transport.close();
                    throw new MessagingException("getContacts Email response error");
                }
                if (iqType.equals(getNmmpWord("error"))) {
                    throw new MessagingException("getContacts Email response error");
                }
                String totalCount = iqElement.getAttribute(getNmmpWord("totalcount"));
                if (totalCount != null) {
                    if (result != null) {
                        result.totalCount = Long.parseLong(totalCount);
                    }
                }
                PrimitiveElement contentElement = iqElement;
                ArrayList<Contact> contactList = parseContacts(contentElement, result);
                transport.close();
                return contactList;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                RpmmsLog.e(TAG, "getContacts" + " IOException:" + ioe.toString(), 4369);
                transport.close();
                throw new MessagingException("getContacts", ioe);
            }
        }
    }
}
