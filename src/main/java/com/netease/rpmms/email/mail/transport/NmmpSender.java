/*
 * Sends one stored outgoing mail over an XML command protocol on a transport chosen when the
 * sender is built. sendMessage reopens the transport and loads the message and its attachment
 * rows. For each attachment the server does not already hold, it sends a prepare command, reads
 * the server's upload URL and any missing byte range, then streams the file as length-prefixed
 * chunks, compressed when a suffix or sample test says so. The collected attachment URLs then go
 * into a final command carrying the headers and plain-text body. All commands share mTransport, so
 * open must succeed before any command is sent; sendMessage ensures this by calling close and then
 * open.
 */
package com.netease.rpmms.email.mail.transport;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.mail.MessagingException;
import com.netease.rpmms.email.mail.Sender;
import com.netease.rpmms.email.mail.Transport;
import com.netease.rpmms.email.mail.internet.MimeUtility;
import com.netease.rpmms.email.mail.store.NMMPStore;
import com.netease.rpmms.email.provider.EmailContent;
import com.netease.rpmms.email.provider.EmailContent.Attachment;
import com.netease.rpmms.email.provider.EmailContent.Message;
import com.netease.rpmms.email.xml.Primitive;
import com.netease.rpmms.email.xml.PrimitiveElement;
import com.netease.rpmms.im.service.RpmmsLog;
import com.netease.rpmms.login.AndroidUtil;
import com.netease.rpmms.tools.SettingActivity;
import com.netease.rpmms.util.Helpers;
import com.netease.rpmms.util.phone.PhoneUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class NmmpSender extends Sender {
    private final static boolean DEBUG_LOG = false;    
    private static final String TAG = "NmmpSender";
    
    /**
     * File suffixes treated as compressible without sampling. Matching uses exact, case-sensitive
     * equals, so "TXT" or "svg" are not found here and go on to the sample test.
     */
    private String[] InflateSuffix = { "txt", "xml", "c", "cpp", "h", "SVG", "bmp"}; 
    /**
     * File suffixes treated as already compressed, so they are sent raw. Matching is exact and
     * case-sensitive, so a lower-case "jpg" is not found here and goes on to the sample test.
     */
    private String[] DeflateSuffix = { "zip", "rar", "CAB", "ARJ", "LZH", "ACE", "7-zip", "GZip",
                                       "UUE", "BZ2", "ISO", "Z", "mp3", "mp4", "rm", "rmvb",
                                       "avi", "wma", "wmv", "amr", "JPEG", "JPG", "GIF", "PNG" };

    /**
     * Set once by the constructor to CmwapTransport or NMMPTransport depending on the active
     * connection type. setTransport can replace it, and every command and upload stream goes
     * through it.
     */
    private Transport mTransport;
    /**
     * Filled from the first user-info part of the URI when the transport reports user info.
     */
    String mUsername;
    /**
     * Filled only when the user info has a second part; otherwise stays null.
     */
    String mPassword;       
    /**
     * Serves twice: as the size of the sample read by the compression test and as the chunk size
     * for attachment uploads, so a 100000-byte upload goes out in four chunks.
     */
    private final int SPECIMEN_LENGTH = 32768;
    /**
     * Threshold on original size divided by compressed size. A 32768-byte sample compressing to
     * 20000 gives 1.64 and turns compression on; compressing to 24000 gives 1.37 and leaves it
     * off.
     */
    private final float ZIP_VALVE = 1.5f;
    
    Context mContext;

    /**
     * Static named constructor.
     */
    public static Sender newInstance(Context context, String uriString) {
        return new NmmpSender(context, uriString);
    }
    
    /**
     * Creates a new instance of the NmmpSender.
     * Uses CmwapTransport when a WAP connection is active, NMMPTransport otherwise.
     */
    private NmmpSender(Context context, String uriString) {
        // The context is kept for content-resolver access to attachments and settings, and for
        // building the transport.
        mContext = context;
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException use) {
        } 
        String scheme = uri.getScheme();
        // 0 = no security, 1 = SSL, 2 = TLS
        int connectionSecurity = 0;
        // The scheme picks security and port: a scheme containing "+ssl" gives security 1 and port
        // 465, one containing "+tls" gives security 2 and keeps 587, and anything else keeps 0 and
        // 587. For example, "x+ssl+trustallcerts" yields 1, 465 and trust on.
        int defaultPort = 587;
        if (scheme.contains("+ssl")) {
            connectionSecurity = 1;
            defaultPort = 465;
        } else if (scheme.contains("+tls")) {
            connectionSecurity = 2;
        }
        
        boolean trustCertificates = scheme.contains("+trustallcerts");
        // The transport type is fixed here for the life of this sender, and the upload loop in
        // sendMessage branches on which of the two classes it is.
        if (PhoneUtil.isWAPTypeActivie(mContext)) {
            mTransport = new CmwapTransport("NMMP_CMD", mContext);
        } else {
            mTransport = new NMMPTransport("NMMP_CMD", mContext);
        }
        // The default port travels with the URI so the transport has a port when the URI names
        // none.
        mTransport.setUri(uri, defaultPort);
        mTransport.setSecurity(connectionSecurity, trustCertificates);

        // When user info is present, element 0 becomes the username and element 1, if present, the
        // password. When it is null, both fields stay null.
        String[] userInfoParts = mTransport.getUserInfoParts();
        if (userInfoParts != null) {
            mUsername = userInfoParts[0];
            if (userInfoParts.length > 1) {
                mPassword = userInfoParts[1];
            }
        }
    }

    private String AddressHeader(String nomeHeader, String address) {
        // Converts the packed address list to header form and folds it. The name length plus 2
        // accounts for the "Name: " prefix on the first line, so "From" gives an offset of 6.
        return MimeUtility.fold(Address.packedToHeader(address), nomeHeader.length() + 2);
    }

    /**
     * Decides whether an upload should be compressed. It returns false for a null attachment or
     * file name, uses the suffix lists when the suffix is in one of them, and otherwise samples
     * the content.
     */
    private boolean CheckCompressCapablity(Attachment attachment) {
        // Check enabled content type, we check suffix of file name.
        // TODO : we only distinguish by file suffix currently,
        // but we can add our capability to check according content,
        // with file header and tail, for example of *.txt etc.
        if (null == attachment) {
            return false;
        }
        String attachName;
        if (null == attachment.mFileName) {
            return false;
        } else {
            attachName = attachment.mFileName;
        }

        // First we try to find file suffix
        String fileSuffix;
        // lastIndexOf takes the text after the final dot, so "a.tar.gz" yields "gz". That is in
        // neither list ("GZip" differs), so the file falls through to the sample test.
        int fileSuffixIndex = attachName.lastIndexOf(".");
        if (-1 != fileSuffixIndex) {
            fileSuffix = attachName.substring(fileSuffixIndex + 1);

            // Inflate suffix now we can get a explicit result.
            if (GetInflateSuffix(fileSuffix)) {
                return true;
            } else if (GetDeflateSuffix(fileSuffix)) {
                return false;
            }
        }

        // Next step to check this attachment in details
        if (SpecimenCompress(attachment)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Linear, exact, case-sensitive lookup in DeflateSuffix. A null or empty suffix returns false.
     */
    private boolean GetDeflateSuffix(String fileSuffix) {
        if (null == fileSuffix || fileSuffix.length() == 0 || fileSuffix.equals("")) {
            return false;
        }

        for (int i = 0; i < DeflateSuffix.length; i++) {
            if (fileSuffix.equals(DeflateSuffix[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as GetDeflateSuffix, but against InflateSuffix.
     */
    private boolean GetInflateSuffix(String fileSuffix) {
        if (null == fileSuffix || fileSuffix.length() == 0 || fileSuffix.equals("")) {
            return false;
        }

        for (int i = 0; i < InflateSuffix.length; i++) {
            if (fileSuffix.equals(InflateSuffix[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads one sample of up to SPECIMEN_LENGTH bytes from the attachment's content URI,
     * compresses it, and reports whether the size ratio exceeds ZIP_VALVE.
     */
    private boolean SpecimenCompress(Attachment attachment) {
        boolean specimenCompressStatus = false;
        byte[] specimen;
        InputStream stream = null;
        float compressRatio;

        try {
            Uri uri = Uri.parse(attachment.mContentUri);
            stream = mContext.getContentResolver()
                    .openInputStream(uri);

            specimen = new byte[SPECIMEN_LENGTH];
            // A single read can return fewer bytes than the file holds, and the ratio is taken on
            // whatever count this read returned.
            int readLength = stream.read(specimen, 0, SPECIMEN_LENGTH);
            byte[] DestImg = AndroidUtil.Compress(specimen, 0, readLength);

            // For example, 32768 bytes read and 8192 after compression give a ratio of 4.0, well
            // above the 1.5 threshold.
            compressRatio = (float) readLength / (float) DestImg.length;
            
            if (ZIP_VALVE < compressRatio) {
                specimenCompressStatus = true;
            } else {
                specimenCompressStatus = false;
            }

        } catch (FileNotFoundException fileNotFoundException) {
            specimenCompressStatus = false;
        } catch (IOException ioException) {
            specimenCompressStatus = false;
        } finally {
            // The stream is closed whether the sample succeeded or not. A close failure is only
            // printed and does not change the result.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return specimenCompressStatus;
    }
    
    /**
     * A quoted mail's server id counts as remote only when it is non-null, non-empty and does not
     * start with "Local-". For example, "Local-12" gives false and "12345" gives true.
     */
    private boolean checkIsRemoteServerId(String serverId) {
        if(!(serverId == null || serverId.equals("") || 
           serverId.startsWith("Local-"))) {
            return true;
        }
        return false;
    }
    
    /**
     * One file reference for the final mail command: the server URL where the file lives and the
     * name shown for it.
     */
    private class AttachInfo {
        public String mFileUrl;
        public String mFileName;      
    }
    
    private String getNmmpWord(String word, String protocolOutset) {
        // Maps a protocol word through NMMPStore for the given protocol set; every element and
        // attribute name built here goes through this, except the literal "forward" attributes.
        return NMMPStore.getNmmpWord(word, protocolOutset);
    }
    
    /**
     * Builds the final mail command: an iq of type set with a fresh id, holding either a send or a
     * forward element, a message with header descriptions, a plain-text body, and an optional
     * attachment list.
     */
    private Primitive getSendMailCmd(Message outMessage, String protocolOutset, 
            ArrayList<AttachInfo> attachList, boolean forwardByServer) {
        String mailText;
        boolean quoteResent = false;
        boolean replyQuote = false;
        int messageFlags = outMessage.mFlags;
        
        // Bit 0 of the flags marks a quoted resend and bit 1 a reply quote, so flags 3 sets both
        // and flags 4 sets neither.
        quoteResent = (messageFlags & 1) != 0;
        replyQuote = (messageFlags & 2) != 0;

        Primitive primitive = new Primitive(getNmmpWord("iq",protocolOutset));
        primitive.setAttribute(getNmmpWord("type", protocolOutset), getNmmpWord("set", protocolOutset));
        primitive.setAttribute(getNmmpWord("id", protocolOutset), Helpers.getUid());
    
        PrimitiveElement emailContent;
        // The forward form is used only when the message quotes or replies, the quoted id is
        // remote, and server forwarding is enabled. In every other case the full body text is
        // built locally and sent with a send element.
        if (!((quoteResent || replyQuote) && checkIsRemoteServerId(outMessage.mQuoteMailServerId)
                && forwardByServer)) {
            mailText = Rfc822Output.buildBodyText(mContext, outMessage, true);
            emailContent = primitive.addElement(getNmmpWord("send", protocolOutset));
        } else {
            // The forward element, "t", "mid" and "template" are literal names not mapped through
            // getNmmpWord. The server is given the quoted mail id, so only the stored text body is
            // sent.
            emailContent = primitive.addElement("forward");
            emailContent.setAttribute("t", "quote");
            emailContent.setAttribute("mid", outMessage.mQuoteMailServerId);
            mailText = EmailContent.Body.restoreBodyWithMessageId(mContext, outMessage.mId).mTextContent;
            // The appended signature line and the template attribute both follow the interface
            // language: "2" with the Chinese line, "3" with the English one.
            if (SettingActivity.isChineseLanguage(mContext)) {
                mailText += "\n\n--邮件发自网易手机邮--";
                emailContent.setAttribute("template", "2");
            } else {
                mailText += "\n\n--From NetEase PushMail--";
                emailContent.setAttribute("template", "3");
            }
        }
        
        // The size attribute is always the fixed string "1024", whatever the real message size.
        PrimitiveElement message = emailContent.addChild(getNmmpWord("message", protocolOutset));
        //add size
        message.setAttribute(getNmmpWord("size", protocolOutset),Integer.toString(1024));
        PrimitiveElement headPart = message.addChild(getNmmpWord("headpart", protocolOutset));
        
        //add headParts;
        if (outMessage.mFrom!= null && outMessage.mFrom.length() > 0) {
        	PrimitiveElement temp = headPart.addChild(getNmmpWord("description", protocolOutset), AddressHeader("From", outMessage.mFrom));
            temp.setAttribute(getNmmpWord("name", protocolOutset), getNmmpWord("From", protocolOutset));
        }
        PrimitiveElement temp = headPart.addChild(getNmmpWord("description", protocolOutset), outMessage.mSubject);
        temp.setAttribute(getNmmpWord("name", protocolOutset), getNmmpWord("Subject", protocolOutset));
        if (outMessage.mTo != null && outMessage.mTo.length() > 0) {
        	temp = headPart.addChild(getNmmpWord("description", protocolOutset), AddressHeader("To",outMessage.mTo));
            temp.setAttribute(getNmmpWord("name", protocolOutset),getNmmpWord("To", protocolOutset));
        }
        if (outMessage.mCc != null && outMessage.mCc.length() > 0) {
        	temp = headPart.addChild(getNmmpWord("description", protocolOutset), AddressHeader("Cc", outMessage.mCc));
            temp.setAttribute(getNmmpWord("name", protocolOutset), getNmmpWord("Cc", protocolOutset));
        }
        if (outMessage.mBcc != null && outMessage.mBcc.length() > 0) {
        	temp = headPart.addChild(getNmmpWord("description", protocolOutset), AddressHeader("Bcc", outMessage.mBcc));
            temp.setAttribute(getNmmpWord("name", protocolOutset), getNmmpWord("Bcc", protocolOutset));
        }
        // The X-mailer header value comes from Helpers.getClientInformation.
        temp = headPart.addChild(getNmmpWord("description", protocolOutset), Helpers.getClientInformation(mContext));
        temp.setAttribute(getNmmpWord("name", protocolOutset), getNmmpWord("X-mailer", protocolOutset));
        //end headparts;

        PrimitiveElement body = message.addChild(getNmmpWord("body", protocolOutset), mailText);        
        body.setAttribute(getNmmpWord("type", protocolOutset), getNmmpWord("text/plain", protocolOutset));
        
        // The attachment element appears only when at least one file reference was collected; each
        // file carries its display name and server URI.
        if (null != attachList && attachList.size() > 0) {
            PrimitiveElement attach = message.addChild(getNmmpWord("attachment", protocolOutset));
            for (AttachInfo attachInfo : attachList) {
            	 PrimitiveElement file = attach.addChild(getNmmpWord("file", protocolOutset));
                 file.setAttribute(getNmmpWord("name", protocolOutset), attachInfo.mFileName);
                 file.setAttribute(getNmmpWord("uri", protocolOutset), attachInfo.mFileUrl);
            }
        }
        return primitive;
    }

    /**
     * The sid argument becomes the url element's value, while id becomes the sid attribute of the
     * transfer element.
     */
    private Primitive getTransferSendCmd(String sid, String protocolOutset, String id) {
        Primitive primitive = new Primitive(getNmmpWord("transfer",protocolOutset));
        primitive.setAttribute(getNmmpWord("sid", protocolOutset), id);
        PrimitiveElement url = primitive.addElement(getNmmpWord("url", protocolOutset));
        url.setAttribute(getNmmpWord("value", protocolOutset), sid);
        return primitive;
    }
    
    /**
     * The transfer header sent before each upload chunk. rs is added only when positive and end
     * only when true; sendMessage passes a positive rs only when compressing.
     */
    private Primitive getTransferSendCmd(String sid, String protocolOutset, String id, int rs, boolean end) {
        Primitive primitive = new Primitive(getNmmpWord("transfer",protocolOutset));
        primitive.setAttribute(getNmmpWord("sid", protocolOutset), id);
        if (rs > 0) {
            primitive.setAttribute(getNmmpWord("rs", protocolOutset), Integer.toString(rs));
        }
        if (end) {
            primitive.setAttribute(getNmmpWord("end", protocolOutset), "true");
        }
        return primitive;
    }

    /**
     * The first upload step: an iq of type si whose si element has status preparesend, the session
     * sid and the file's name and size. The uri is added only when the attachment has a stored
     * location, letting the server match an existing file.
     */
    private Primitive getUploadFilePrepareSendCmd(Attachment attachment, String protocolOutset, String msgId, String sid) {
        Primitive primitive = new Primitive(getNmmpWord("iq",protocolOutset));
        primitive.setAttribute(getNmmpWord("type", protocolOutset), getNmmpWord("si", protocolOutset));
        primitive.setAttribute(getNmmpWord("id", protocolOutset), msgId);
        PrimitiveElement si = primitive.addElement(getNmmpWord("si", protocolOutset));
        si.setAttribute(getNmmpWord("status", protocolOutset), getNmmpWord("preparesend", protocolOutset));
        si.setAttribute(getNmmpWord("sid", protocolOutset), sid);
        PrimitiveElement file = si.addChild(getNmmpWord("file", protocolOutset));
        file.setAttribute(getNmmpWord("name", protocolOutset), attachment.mFileName);
        file.setAttribute(getNmmpWord("size", protocolOutset), Long.toString(attachment.mSize));

        if (null != attachment.mLocation && attachment.mLocation.length() > 0) {
            file.setAttribute(getNmmpWord("uri", protocolOutset), attachment.mLocation);
        }
        return primitive;
    }
        
    /**
     * The second upload step: status send for the server URL. A tc child naming zlib is added when
     * zip is true, and a range child with off and len only when offset is positive, so a fresh
     * upload with offset 0 carries no range.
     */
    private Primitive getUploadFileSendCmd(String url, String protocolOutset, String id, String sid,
            boolean zip, long offset, long len) {
        Primitive primitive = new Primitive(getNmmpWord("iq",protocolOutset));
        primitive.setAttribute(getNmmpWord("to", protocolOutset), getNmmpWord("mail.example", protocolOutset));
        primitive.setAttribute(getNmmpWord("type", protocolOutset), getNmmpWord("si", protocolOutset));
        primitive.setAttribute(getNmmpWord("id", protocolOutset), id);
        PrimitiveElement si = primitive.addElement(getNmmpWord("si", protocolOutset));
        si.setAttribute(getNmmpWord("status", protocolOutset), getNmmpWord("send", protocolOutset));
        si.setAttribute(getNmmpWord("sid", protocolOutset), sid);
        PrimitiveElement file = si.addChild(getNmmpWord("file", protocolOutset));
        file.setAttribute(getNmmpWord("uri", protocolOutset), url);
        if (zip) {
        	PrimitiveElement tc = file.addChild(getNmmpWord("tc", protocolOutset));
            tc.setAttribute(getNmmpWord("v", protocolOutset), getNmmpWord("zlib", protocolOutset));
        }
        if (0 < offset) {
        	PrimitiveElement range = file.addChild(getNmmpWord("rang", protocolOutset));
            range.setAttribute(getNmmpWord("off", protocolOutset), Long.toString(offset));
            range.setAttribute(getNmmpWord("len", protocolOutset), Long.toString(len));
        }
        return primitive;
    }
    
    @Override
    public void close() {
        // Delegates to the transport; sendMessage calls this before reopening and after
        // final-command failures.
        mTransport.close();
    }

    @Override
    public void open() throws MessagingException {
        try {
            mTransport.transportLogin();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            RpmmsLog.e(TAG, "Open failed", 4369);
            throw new MessagingException(1, ioe.toString());
        }
    }

    @Override
    public void sendMessage(long messageId) throws MessagingException {
        Message outMessage;
        // Closing first and then opening makes each send start from a fresh login, even if an
        // earlier call left the transport open.
        close();
        open();
        outMessage = Message.restoreMessageWithId(mContext, messageId);
        // A message id with no stored row ends the call quietly, with no exception, after the
        // transport has already been reopened.
        if (outMessage == null) {
        	RpmmsLog.e(TAG, "Send message = null", 4369);
            return;
        }
       ArrayList<AttachInfo> attachRef = null;
       boolean isRemoteServerId = false;
        // Computed once per message. It decides whether stored attachment locations may be reused
        // or every attachment must be uploaded again.
        isRemoteServerId = checkIsRemoteServerId(outMessage.mQuoteMailServerId);
        
        Cursor attachments = null;
        try {
            // All attachment rows of this message are read through one cursor, which the finally
            // block closes even when an upload throws.
            Uri rowUri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId);
            attachments = mContext.getContentResolver().query(rowUri,
                    Attachment.CONTENT_PROJECTION, null, null, null);
            Attachment attachment;
            if (attachments.getCount() > 0) {
                while (attachments.moveToNext()) {
                    attachment = Attachment.getContent(attachments, Attachment.class);                    
                    // When the quoted id is not remote, the stored location is cleared only on
                    // this in-memory copy. The prepare command then carries no uri, and the row
                    // keeps its value until an upload succeeds.
                    if (!isRemoteServerId) {
                    	//Local also there are attachment in attachment table, clear their location.
                    	attachment.mLocation = null;
                    }
                    else if (attachment.mLocation != null) {
                    	AttachInfo attachInfo = new AttachInfo();
                    	attachInfo.mFileUrl = attachment.mLocation;
                    	attachInfo.mFileName = attachment.mFileName;
                    	if(attachRef == null) {
                    		attachRef = new ArrayList<AttachInfo>();
                    	}
                    	attachRef.add(attachInfo);
                    	continue;//attachment already exists on the server, no need to send it again.
                    }  
                    
                    //not resend forward mail, we must upload those files.
                    long uploadOffset = 0;
                    long uploadLen = 0;
                    Uri uri = Uri.parse(attachment.mContentUri);                                        
                    if (uri.toString().startsWith("file://")) {
                        File f = new File(uri.getPath());
                        if (f.exists()) {
                            attachment.mSize = (int)f.length();
                        }                   
                    }
                    // msgId is checked against the id in each reply. sid ties the prepare command,
                    // the send command and every transfer header together.
                    String msgId = Helpers.getUid();
                    String sid = Helpers.getUid();
                    Primitive primitive = getUploadFilePrepareSendCmd(attachment, "NMMP_CMD", msgId, sid);                  
                    
                    try {                    	
                        mTransport.SendPrimitive(primitive);
                        Primitive response = mTransport.getPrimitive();
                        
                        if (null == response) {
                        	RpmmsLog.e("NmmpSender Attachment", "response null", 4369);
                            //FIXME: should throw exception when response is null.
                        }
                        
                        // The prepare reply must carry a type, an id and an si element with a type
                        // attribute. A reply missing any of these, or typed "error", aborts the
                        // send.
                        String type = response.getContentElement().getAttribute(
                        		NMMPStore.getNmmpWord("type"));
                        String id = response.getContentElement().getAttribute(
                        		NMMPStore.getNmmpWord("id"));
                        PrimitiveElement si = response.getElement("si");
                        
                        if (null == type || type.equals("error") || null == id
                                || null == si || null == si.getAttribute(NMMPStore.getNmmpWord("type"))) {
                        	RpmmsLog.e("NmmpSender Attachment", "response error", 4369);
                        	throw new MessagingException("NmmpSender Attachment response error");
                        }
                        String status = si.getAttribute(NMMPStore.getNmmpWord("type"));
                        // The reply must echo msgId, and the si type must be "ready", before the
                        // upload can go on.
                        if (type.equals(NMMPStore.getNmmpWord("error")) || !id.equals(msgId) || !status.equals("ready")) {
                        	RpmmsLog.e("NmmpSender Attachment", "response mismatch", 4369);
                        	throw new MessagingException("NmmpSender Attachment response error,or mismatch");
                        }
                        
                        // The server's fl element supplies the URL the file is uploaded to and
                        // later referenced by. Without it the send fails.
                        PrimitiveElement fl = si.getChild("fl");
                        String url;
                        if (null != fl && null != fl.getAttribute(NMMPStore.getNmmpWord("uri"))) {
                            url = fl.getAttribute(NMMPStore.getNmmpWord("uri"));
                        } else {
                        	RpmmsLog.e("NmmpSender Attachment", "response miss file url", 4369);
                            throw new MessagingException("NmmpSender Attachment response miss file url");
                        }
                        String fileExist = fl.getAttribute(NMMPStore.getNmmpWord("exist"));
                        String fileFinished = fl.getAttribute(NMMPStore.getNmmpWord("finish"));
                        // When the server reports the file as both existing and finished, its URL
                        // is recorded and no bytes are sent.
                        if ("true".equals(fileExist) && "true".equals(fileFinished)) {
                            AttachInfo attachInfo = new AttachInfo();
                            attachInfo.mFileUrl = url;
                            attachInfo.mFileName = attachment.mFileName;
                            if(attachRef == null) {
                        		attachRef = new ArrayList<AttachInfo>();
                        	}
                            attachRef.add(attachInfo);
                            continue;
                        }
                        // lack gives the part the server still needs, for example off 32768 with
                        // len 67232 for a 100000-byte file already half sent. Missing attributes
                        // keep the defaults of 0.
                        PrimitiveElement lack = fl.getChild("lack");
                        if (null!= lack) {
                            if(null != lack.getAttribute("off")) {
                                uploadOffset = Long.parseLong(lack.getAttribute("off"));
                            }
                            if(null != lack.getAttribute("len")) {
                                uploadLen = Long.parseLong(lack.getAttribute("len"));
                            }
                        }
                        boolean bUseCompress = false;
                        // Check enabled content type, we check suffix of file name.
                        bUseCompress = CheckCompressCapablity(attachment);
                        // The send command reuses msgId and sid, so the reply check below compares
                        // against the same msgId.
                        primitive = getUploadFileSendCmd(url, "NMMP_CMD", msgId, sid, bUseCompress, uploadOffset, uploadLen);
                        mTransport.SendPrimitive(primitive);
                        response = mTransport.getPrimitive();                       
                        if (null == response) {
                        	RpmmsLog.e("NmmpSender Attachment", "FileSendCmd response null", 4369);
                        	throw new MessagingException("NmmpSender Attachment FileSendCmd response null");
                        }
                        type = response.getContentElement().getAttribute(
                        		NMMPStore.getNmmpWord("type"));
                        id = response.getContentElement().getAttribute(
                        		NMMPStore.getNmmpWord("id"));
                        si = response.getElement("si");
                        
                        // Same shape check as for the prepare reply. This time an "error" type is
                        // caught by the next test instead.
                        if (null == type || null == id || null == si
                                || null == si.getAttribute(NMMPStore.getNmmpWord("type"))) {
                        	RpmmsLog.e("NmmpSender Attachment", "response error2", 4369);
                        	throw new MessagingException("NmmpSender Attachment response error2");
                        }
                        
                        if (type.equals(NMMPStore.getNmmpWord("error")) || !id.equals(msgId) || !status.equals("ready")) {
                        	RpmmsLog.e("NmmpSender Attachment", "response mismatch2", 4369);
                        	throw new MessagingException("NmmpSender Attachment response mismatch2");
                        }
                        //End of PrepareSendFile;
                        OutputStream outputStream = null;
                        //add this try to deal with some unpredicated exception.
                        try{
                        InputStream inputStream = null;
                        // A second stream is opened on the same content URI; the sample stream was
                        // closed inside SpecimenCompress.
                        Uri attachmentUri = Uri.parse(attachment.mContentUri);
                        RpmmsLog.v(TAG, "File uri="+attachmentUri + ",file size="+attachment.mSize + ",attachment contenturi="+attachment.mContentUri, 4369); 
                        inputStream = mContext.getContentResolver()
                                .openInputStream(attachmentUri);
                        outputStream = mTransport.getOutputStream();
                        // Bytes still to send, counted from the server's offset. For example, size
                        // 100000 and offset 32768 give 67232.
                        long uploadSize = attachment.mSize - uploadOffset;
                        // Starts reading at the offset the server reported, so a partly uploaded
                        // file resumes instead of restarting, and sends only the rest.
                        inputStream.skip(uploadOffset);
                    	// One chunk buffer and one 4-byte length buffer are reused for every
                    	// chunk, so each chunk must be written before the next read.
                    	byte[] specimenContent = new byte[SPECIMEN_LENGTH];
	                    byte[] size = new byte[4];
                    	int contentLength = 0;
                    	int sentLength = 0;
                        // Each pass sends a transfer header and then one chunk. With 67232 bytes
                        // left, chunks are 32768, 32768 and then 1696, which is marked last, after
                        // which uploadSize goes negative and the loop ends.
                        do {
                        	int rs;
                        	boolean isLast;
                        	if(SPECIMEN_LENGTH < uploadSize) {
                        		rs = SPECIMEN_LENGTH;
                        		isLast = false;
                        	} else {
                        		rs = (int)uploadSize;
                        		isLast = true;                          	
                        	}
                        	Primitive transferCmd;
                        	// With compression, rs tells the server how many raw bytes the chunk
                        	// stands for. Without it, rs is omitted because the chunk length
                        	// prefix already equals the raw size.
                        	if (bUseCompress) {
                        		transferCmd = getTransferSendCmd(url, "NMMP_CMD", sid, rs, isLast);
                        	} else {
                        		transferCmd = getTransferSendCmd(url, "NMMP_CMD", sid, 0, isLast);
                        	}
                        	
                        	// Over CmwapTransport the header is framed here by hand as a 4-byte
                        	// big-endian length plus UTF-8 XML on the raw stream; a 300-byte XML
                        	// gives the prefix 0,0,1,44. NMMPTransport sends it through
                        	// SendPrimitive instead.
                        	if(mTransport instanceof CmwapTransport) {
	                        	byte[] xml = transferCmd.toString().getBytes("UTF-8");
	                        	//send command length
	                        	int length = xml.length;
	                        	size[0] = (byte)((length & 0xFF000000) >> 24);
	                        	size[1] = (byte)((length & 0x00FF0000) >> 16);
	                        	size[2] = (byte)((length & 0x0000FF00) >> 8);
	                        	size[3] = (byte)((length & 0x000000FF) >> 0);    
	                        	outputStream.write(size);
	                       		outputStream.write(xml);
                        	} else if(mTransport instanceof NMMPTransport) {
                        		mTransport.SendPrimitive(transferCmd);                        		
                        	}
                        	byte[] DestImg = null;
                        	// The read asks for rs bytes and may return fewer. realBytesRead is
                        	// what gets framed and written.
                        	int realBytesRead = inputStream.read(specimenContent, 0, rs);
                        	if(realBytesRead != -1) {
                        		contentLength += realBytesRead;
                        	} 
                            // When compressing, the frame length becomes the compressed size, so
                            // the server reads exactly the compressed bytes.
                            if (bUseCompress) {
                            	DestImg = AndroidUtil.Compress(specimenContent, 0, realBytesRead);
                            	realBytesRead = DestImg.length;
                            }
                                                        
                            // Big-endian length prefix for the chunk data; 32768 gives 0,0,128,0.
                            size[0] = (byte)((realBytesRead & 0xFF000000) >> 24);
                            size[1] = (byte)((realBytesRead & 0x00FF0000) >> 16);
                            size[2] = (byte)((realBytesRead & 0x0000FF00) >> 8);
                            size[3] = (byte)((realBytesRead & 0x000000FF) >> 0);
	                    
	                        outputStream.write(size);
	                        if (bUseCompress) {
		                        outputStream.write(DestImg);
		                        sentLength += DestImg.length;
	                        } else {
	                        	outputStream.write(specimenContent, 0, realBytesRead);
	                        	sentLength += realBytesRead;
	                        }
                            // The count drops by a full chunk size whatever was actually read, so
                            // the number of passes is fixed by uploadSize alone.
                            uploadSize -= SPECIMEN_LENGTH;
                        } while (uploadSize > 0);
                        // Flushing pushes out all framed chunks before waiting for the server's
                        // final reply to this upload.
                        outputStream.flush();
                                                
                        response = mTransport.getPrimitive();
                        if (null == response) {
                        	RpmmsLog.e("NmmpSender Attachment", "Send file response null", 4369);
                        	throw new MessagingException("NmmpSender Attachment Send file response null");
                        }
                        type = response.getContentElement().getAttribute(
                        		NMMPStore.getNmmpWord("type"));
                        // Only an "ok" reply stores the URL as the attachment's location and lists
                        // it in the mail. Any other reply fails the send.
                        if (type.equals(NMMPStore.getNmmpWord("ok"))) {
                            //update received attachment's own location.
                            ContentValues cv = new ContentValues();
                            // Storing the URL in the row's location lets a later resend of a
                            // quoting mail reuse the file instead of uploading it again.
                            cv.put("location", url);
                            Uri attach = ContentUris.withAppendedId(Attachment.CONTENT_URI,
                                    attachment.mId);
                            mContext.getContentResolver().update(attach, cv, null, null);
                            AttachInfo attachInfo = new AttachInfo();
                            attachInfo.mFileUrl = url;
                            attachInfo.mFileName = attachment.mFileName;
                            if(attachRef == null) {
                        		attachRef = new ArrayList<AttachInfo>();
                        	}
                            attachRef.add(attachInfo);
                        } else {
                        	RpmmsLog.e("NmmpSender Attachment", "Send file response error", 4369);
                        	throw new MessagingException("NmmpSender Attachment Send file response error");
                        }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            RpmmsLog.e("NmmpSender", "Attachment FileNotFound", 4369);
                            throw new MessagingException("Invalid Attach FileNotFound.", e);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            RpmmsLog.e("NmmpSender", "Attachment IOException", 4369);
                            if (outputStream != null)
                            	outputStream.close();
                            if (FlowGuageException.IsFlowGuageException(ioe.getMessage())) {
                            	FlowGuageException.throwOverFlowException();
                            	continue;
                            } else {
                            	throw new MessagingException("Invalid attachment.", ioe);
                            }
                        }catch(Exception e0){
                        	e0.printStackTrace();
                        	RpmmsLog.e(TAG,"NmmpSender Send Message Exception", 4369);
                        	if(outputStream != null)
                        		outputStream.close();
                        	throw new MessagingException("NmmpSender Send Message Exception");
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        RpmmsLog.e("NmmpSender", "Send Message IOException", 4369);
                        throw new MessagingException("Send Message", ioe);
                    } catch(MessagingException me) {
                        me.printStackTrace();
                        RpmmsLog.e("NmmpSender", "Send Message MessagingException", 4369);
                        throw new MessagingException("Send Message MessagingException", me);
                    } catch (Exception e) {
                    	RpmmsLog.e(TAG, "NmmpStore send Exception", 4369);
                    	throw new MessagingException("Send Message Exception", e);
                    }
                }
            }
        } finally {
            // The cursor is closed on every exit from the attachment loop, including thrown
            // failures.
            if (attachments != null) {
                attachments.close();
            }
        }
        // The forward setting is read once here and decides, inside getSendMailCmd, between the
        // send and forward forms.
        boolean forwardByServer = SettingActivity.isForwardByServer(mContext);
        RpmmsLog.e(TAG, "sendMessage SettingActivity.isForwardByServer="+forwardByServer, 4369);
        // attachRef stays null when nothing was collected, and getSendMailCmd then omits the
        // attachment element.
        Primitive primitive = getSendMailCmd(outMessage,"NMMP_CMD",attachRef, forwardByServer);
        try {
            mTransport.SendPrimitive(primitive);
            Primitive response = mTransport.getPrimitive();
            // A null reply, an "error" type or an I/O failure closes the transport before
            // throwing. On success the transport is left open.
            if (null == response) {
                close();
                throw new MessagingException("Send Email response error");
            }
            String type = response.getContentElement().getAttribute(
                    NMMPStore.getNmmpWord("type"));
            if (type.equals(NMMPStore.getNmmpWord("error"))) {
                close();
                throw new MessagingException("Send Email response error");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            close();
            throw new MessagingException(1, ioe.toString());
        }
    }

    void setTransport(Transport testTransport) {
        // Replaces the transport chosen by the constructor; open, close and sendMessage all use it
        // afterwards.
        mTransport = testTransport;
    }
}
