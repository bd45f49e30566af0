/*
 * Builds the HTML shown in a message WebView and drives it through javascript: URLs. renderHead,
 * renderBody and appendAttachment fill three part buffers, and loadAsPage() joins them into the
 * shared buffer and loads the result. The same buffer is scratch space for standalone pages
 * (loading, error, preview, attachment) and for scripts run by executeAsScript, so each of those
 * clears it first. Links use the rpmms_script: scheme for the hosting code to intercept. Element
 * ids written by renderHead and renderBody match the ids that the embedded script functions switch
 * between the no-display and display classes.
 */
package com.netease.rpmms.email.activity;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebView;

import com.netease.rpmms.email.Utility;
import com.netease.rpmms.email.mail.Address;
import com.netease.rpmms.email.provider.EmailContent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageViewHtmlBuilder {
    /**
     * Declares UTF-8 XHTML and pins the viewport scale at 1.0, so the page fits the device width
     * without zooming.
     */
    private static final String META = "<meta http-equiv=\"Content-Type\""
            + " content=\"application/xhtml+xml; charset=UTF-8\" /><meta name=\"viewport\" "
            + "content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/> ";
    /**
     * Loads the stylesheet from app assets and defines the two classes that the script functions
     * toggle to hide or show elements.
     */
    private static final String CSS = "<link href=\"file:///android_asset/android_css.css\" "
            + "rel=\"stylesheet\" type=\"text/css\" /> "
            + "<style type=\"text/css\">.no-display{display:none;}.display{display:block;}</style>";

    private static final String TAG = "MessageViewHtmlBuilder";

    /**
     * Script functions invoked later through javascript: URLs. shrink and expand switch three ids
     * in step, and those ids (including the spelling expandder_max) must match the spans
     * renderHead writes. hideImageButton and showImageButton take the element id as an argument.
     */
    private static final String SCRIPT = "<script>" +
    		"function appendContent(value){" +
	    		"	var old = document.getElementById(\"content\").innerHTML;" +
	    		"	document.getElementById(\"content\").innerHTML = old + value;" +
	    		"}" +
    		"function appendAttachments(value){" +
	    		"	document.getElementById(\"attachments\").innerHTML = value;" +
    		"}" +
    		"function hideImageButton(value){" +
	    		"	document.getElementById(value).className=\"no-display\";" +
    		"}" +
    		"function showImageButton(value){" +
    				"	document.getElementById(value).className=\"display\";" +
    		"}" +
    		"function loadingFinished(){" +
    				"	document.getElementById(\"loading\").className=\"no-display\"" +
    		"}" +
    		"function updateHtml(id,newhtml){ " +
    				"	document.getElementById(id).innerHTML = newhtml;" +
    		"}" +
    		"function shrink(){" +
    				"	document.getElementById(\"expandder_max\").className=\"no-display\";" +
    				"	document.getElementById(\"expander_min\").className=\"display\";" +
    				"	document.getElementById(\"expander_part\").className=\"no-display\";" +
    		"}" +
    		"function expand(){" +
    				"	document.getElementById(\"expandder_max\").className=\"display\";" +
    				"	document.getElementById(\"expander_min\").className=\"no-display\";" +
    				"	document.getElementById(\"expander_part\").className=\"display\";" +
    		"}" +
    		"</script>";
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";
    /**
     * buffer holds either the full page or a javascript: URL at any moment, so methods that use it
     * reset it first.
     */
    private WebView view;
    private StringBuffer buffer;
    private StringBuffer bufferHead;
    private StringBuffer bufferContent;
    private StringBuffer bufferAttachment;
    /**
     * Read by renderHead to choose the initial visibility of the recipient block and expander
     * icons.
     */
    private boolean mIsExpanded = false;

    public MessageViewHtmlBuilder(WebView view) {
        buffer = new StringBuffer();
        this.view = view;
        bufferHead = new StringBuffer();
        bufferContent = new StringBuffer();
        bufferAttachment = new StringBuffer();
    }

    /**
     * Null passes through as null; any other value has HTML-special characters such as <, >, & and
     * quotes encoded.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public static void addMailAddress(StringBuffer toList, String address, String friendlyName) {
        address = escapeHtml(address.replaceAll("\"", ""));
        friendlyName = escapeHtml(friendlyName.replaceAll("\"", ""));
        toList.append("<a href=\"rpmms_script:mail?").append(address).append("\">")
                .append(friendlyName + ";").append("</a>").append("&nbsp;");
    }

    /**
     * Produces one row per attachment with a ydscript:save? link carrying the escaped file name
     * and the id separated by '?'. An empty array yields an empty string.
     */
    public static String convertAttachmentsToHtml(EmailContent.Attachment[] attachments)
    {
        StringBuffer buffer = new StringBuffer();
        for (EmailContent.Attachment attachment : attachments) {
            buffer
                    .append("<div class=\"title2_font\"> <div class=\"fadao2\"></div> <div class=\"fadaophoto2\">"
                            + "<img src=\"file:///android_asset/file.png\" width=\"8\" height=\"14\" /></div> "
                            + "<div class=\"fadaophoto link_blue\"> <a href=\"ydscript:save?")
                    .append(escapeHtml(attachment.mFileName)).append('?').append(attachment.mId).append("\">")
                    .append(escapeHtml(attachment.mFileName)).append("</a></div>");
            
            buffer.append("<div style=\"clear:both;\"></div></div> ");
        }
        return buffer.toString();
    }

    /**
     * Adds one attachment row to bufferAttachment, which loadAsPage places after the body. The
     * download link takes precedence over the open link. The preview link is independent. For
     * example, id 7 with download and open both true and preview false yields only
     * rpmms_script:attachment_download?7. Rows accumulate until reSetAttBuffer clears them.
     */
    public void appendAttachment(
            EmailContent.Attachment attachment,
            boolean showDownloadAction,
            boolean showOpenAction,
            boolean showPreviewAction) {
        String size = "(" + SessionMessageView.formatSize(attachment.mSize) + ")"; 
        bufferAttachment
                .append("<div class=\"att_font break topbg3\">")
                .append("<div class=\"fadaophoto2\"><img src=\"file:///android_asset/file.png\" width=\"18\" height=\"18\" /></div> ")
                .append(escapeHtml(attachment.mFileName) + size);
        long id = attachment.mId;
        if (showDownloadAction) {
            bufferAttachment.append("<span class=\"att_font2 link_blue\"> <a href=\"rpmms_script:attachment_download?");
            bufferAttachment.append(id).append("\">");
            // The inner span carries the attachment id, so updateHtml(id, html) in the script can
            // replace the link label later.
            bufferAttachment.append("<span id=").append(id).append(">");
            bufferAttachment.append(" 下载 ").append("</span>").append("</a></span>");
        } else if (showOpenAction) {
            bufferAttachment.append("<span class=\"att_font2 link_blue\"> <a href=\"rpmms_script:attachment_open?");
            bufferAttachment.append(id).append("\">");
            bufferAttachment.append(" 打开 ").append("</a></span>");
        }
        if (showPreviewAction) {
            bufferAttachment.append("&nbsp;");
            bufferAttachment.append("<span class=\"att_font2 link_blue\"><a href=\"rpmms_script:preview?");
            bufferAttachment.append(id).append("\">预览 </a></span>");
        }
        // Ends the row and clears floats so the next row starts on its own line.
        bufferAttachment.append("<div style=\"clear:both;\"></div></div> ");

    }

    /**
     * Appends raw text to the shared buffer, which is then consumed by executeAsScript or
     * loadAsPage(String).
     */
    public void appendContent(String content) {
        buffer.append(content);
    }

    /**
     * The buffer must hold a javascript: URL; loadUrl then runs it against the page already
     * loaded.
     */
    public void executeAsScript() {

        String b = buffer.toString();
        view.loadUrl(buffer.toString());
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Overwrites the shared buffer with head, content and attachments, then closes the body and
     * html tags that renderHead opened. renderHead must therefore have run first for a well-formed
     * page.
     */
    public void loadAsPage() {
        buffer.setLength(0);
        buffer.append(bufferHead).append(bufferContent).append(bufferAttachment).append("</body>").append("</html>");
        view.loadDataWithBaseURL(null, buffer.toString(), MIME_TYPE, ENCODING, null);
    }

    /**
     * Loads the buffer as it stands, with baseUrl used to resolve relative links; callers fill the
     * buffer beforehand.
     */
    public void loadAsPage(String baseUrl) {
        view.loadDataWithBaseURL(baseUrl, buffer.toString(), MIME_TYPE, ENCODING, null);
    }

    /**
     * Runs the loadingFinished script, which hides the element with id loading.
     */
    public void loadingFinished(){
        buffer.setLength(0);
        buffer.append("javascript:loadingFinished()");
        executeAsScript();
    }

    public void reSetAttBuffer() {
        bufferAttachment.setLength(0);
    }

    /**
     * Wraps the fragment in bare html/body tags without META, CSS or SCRIPT, so none of the script
     * functions exist in this page.
     */
    public void renderAttachment(String baseUrl, String html) {
        buffer.setLength(0);
        buffer.append("<html>" + "<body>").append(html).append("</body>").append("</html>");
        loadAsPage(baseUrl);
    }

    /**
     * Builds the same wrapper page as renderAttachment.
     */
    public void renderAttachmentContent(String baseUrl, String html) {
        buffer.setLength(0);
        buffer.append("<html>" + "<body>").append(html).append("</body>").append("</html>");
        loadAsPage(baseUrl);
    }

    /**
     * Replaces the content part. When showImages is true, a button with id show_image is put
     * first; setShowImageButtonVisible toggles that id later.
     */
    public void renderBody(String body, boolean showImages) {
        bufferContent.setLength(0);
        String html = "";

        if (showImages) {
            html = "<a  id=\"show_image\" href=\"rpmms_script:showpictures\" ><input type= \"submit\" value=\"显示图片\"/></a>";
            bufferContent.append(html);
        }
        // Rewrites html and body tags to divs so the message body nests inside the page that
        // loadAsPage builds. Attributes are kept, e.g. <html><BODY bgcolor=x>Hi</BODY></html>
        // becomes <div><DIV bgcolor=x>Hi</DIV></div>. Only the all-upper and all-lower spellings
        // are matched, so <Body stays as is.
        if (body != null) {
            body = body.replaceAll("<HTML", "<DIV");
            body = body.replaceAll("</HTML", "</DIV");

            body = body.replaceAll("<html", "<div");
            body = body.replaceAll("</html", "</div");

            body = body.replaceAll("<BODY", "<DIV");
            body = body.replaceAll("</BODY", "</DIV");

            body = body.replaceAll("<body", "<div");
            body = body.replaceAll("</body", "</div");

            bufferContent.append(body);
        }
    }

    /**
     * Builds a standalone page with META and a centred message, and loads it with a null base URL.
     */
    public void renderErrorPage() {
        buffer.setLength(0);
        buffer.append("<html>" + "<head>").append(
                META).append("</head>").append(
                "<body><div align='center'>\u93c3\u72b3\u7876\u9354\u72ba\u6d47\u93c7\u6751\ue64b\u59dd\uff46\u6783\u9350\u546d\ue190\u951b\u5c7d\u5f72\u9473\u82a5\u69f8\u7f03\u6220\u7cb6\u95bf\u6b12\ue1e4\u951b\u5c83\ue1ec\u704f\u6fca\u762f<a href=\"yd");
        loadAsPage(null);
    }

    /**
     * Rebuilds the header part: sender link, expander and favourite toggles, subject, date,
     * recipients and full-body buttons. It opens html and body without closing them, and
     * loadAsPage supplies the closing tags.
     */
    public void renderHead(EmailContent.Message message, boolean showFullText,boolean showFullHtml) {
        bufferHead.setLength(0);

        String from;

        // show name
        Address[] addresses = Address.unpack(message.mFrom);
        from = Address.toFriendly(addresses);

        String addressStr = Address.toString(addresses);
        String displayTitle = from;
        // Quotes are removed before escaping, as in addMailAddress, so the values cannot end the
        // href attribute early.
        displayTitle = escapeHtml(displayTitle.replaceAll("\"", ""));
        addressStr = escapeHtml(addressStr.replaceAll("\"", ""));

        Date timestamp = new Date(message.mTimeStamp);
        SimpleDateFormat dateTimeFormat;
        // The format depends on age: today shows only the time, e.g. 09:05. Earlier this year
        // shows month and day, e.g. 03-14 09:05. Other years add the year. SimpleDateFormat uses
        // the default time zone.
        if (Utility.isDateToday(timestamp)) {
            dateTimeFormat = new SimpleDateFormat("HH:mm");
        } else if (Utility.isCurrentYear(timestamp)) {
            dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
        } else {
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        final String dateTime = dateTimeFormat.format(timestamp);
        addresses = Address.unpack(message.mTo);
        StringBuffer toList = new StringBuffer();
        for (Address address : addresses) {
            MessageViewHtmlBuilder.addMailAddress(toList, address.toString(),
                    address.toFriendlyName());
        }
        StringBuffer toPart = new StringBuffer();
        // This span wraps both the To and Cc blocks and is closed after the Cc part, so expand and
        // shrink hide or show them together.
        if (mIsExpanded) {
            toPart.append("<span id=\"expander_part\" class=\"display\">");
        } else {
            toPart.append("<span id=\"expander_part\" class=\"no-display\">");
        }
        toPart.append("<div id=\"to_list\" class=\"titlefont to\">" + "发送至: ").append(
                "<span class=\"link_blue break\">").append(toList).append("</span>").append("</div>");
        addresses = Address.unpack(message.mCc);
        StringBuffer ccPart = new StringBuffer();
        ccPart.append("");
        // The Cc block is written only when at least one Cc address unpacks.
        if (addresses.length > 0) {
            StringBuffer ccList = new StringBuffer();
            for (Address address : addresses) {
                MessageViewHtmlBuilder.addMailAddress(ccList, address.toString(),
                        address.toFriendlyName());
            }
            ccPart
                    .append("<div id=\"cc_list\" class=\"titlefont to\">" + "抄送至: ").append(
                            "<span class=\"link_blue break\">").append(ccList.toString()).append("</span>").append("</div>");
        }
        ccPart.append("</span>");
         // The wrapping div is always emitted, and it is empty when neither full-body button is
         // requested.
         String type = "<div class=\"full_type\">";
        if (showFullText) {
            type += "<a  id=\"show_fulltext\" href=\"rpmms_script:showfulltext\" ><input type= \"submit\" value=\"显示完整文本正文\"/></a>";
        }
        if (showFullHtml) {
            type += "<a  id=\"show_fullhtml\" href=\"rpmms_script:showfullhtml\" ><input type= \"submit\" value=\"显示完整HTML正文\"/></a>";
        }
        type += "</div>";
        String favoriate;
        // Both icons are emitted, one hidden, so the favourite state can be shown by switching
        // classes without rebuilding the header.
        if (message.mFlagFavorite) {
            favoriate = "<span id=\"favorite_on\" class=\"display\"><img src=\"file:///android_asset/favorite_on.png\"/></span>";
            favoriate += "<span id=\"favorite_off\" class=\"no-display\"> <img src=\"file:///android_asset/favorite_off.png\"/></span>";
        } else {
            favoriate = "<span id=\"favorite_on\" class=\"no-display\"><img src=\"file:///android_asset/favorite_on.png\"/></span>";
            favoriate += "<span id=\"favorite_off\" class=\"display\"> <img src=\"file:///android_asset/favorite_off.png\"/></span>";
        }
        String expander;
        // Icon visibility mirrors mIsExpanded, matching what the shrink and expand scripts set.
        if (mIsExpanded) {
            expander = "<span id=\"expander_min\" class=\"no-display\"><img src=\"file:///android_asset/expander_min.png\"/></span>";
            expander += "<span id=\"expandder_max\" class=\"display\"> <img src=\"file:///android_asset/expander_max.png\"/></span>";
        } else {
            expander = "<span id=\"expander_min\" class=\"display\"><img src=\"file:///android_asset/expander_min.png\"/></span>";
            expander += "<span id=\"expandder_max\" class=\"no-display\"> <img src=\"file:///android_asset/expander_max.png\"/></span>";
        }
        String flagAttachment;
        if (message.mFlagAttachment) {
            flagAttachment = "<span class=\"attimg\"><img src=\"file:///android_asset/file.png\" width=\"18\" height=\"18\" /></span>";
        } else {
            flagAttachment = "";
        }
        // A null subject stays null after escapeHtml, and StringBuffer then appends the text
        // "null".
        bufferHead.append("")
                .append("<html>")
                .append("<head>")
                .append(META)
                .append(CSS)
                .append(SCRIPT)
                .append("</head>")
                .append("<body>")
                .append("<div class=\"topbg\">")
                .append("<div class=\"titlefont\">")
                .append("<div class=\"fromfont jiacu link_blue\">")
                .append("<a href=\"rpmms_script:reply?").append(addressStr).append("\">")
                .append(displayTitle)
                .append("</a>")
                .append("</div>")
                .append("<div class=\"titleimgblock\">")
                .append("<div  class=\"titlefavoriate\"><a href=\"rpmms_script:expander\" >")
                .append(expander).append("</a></div>")
                .append("<div  class=\"titlefavoriate\"><a href=\"rpmms_script:favorite\" >")
                .append(favoriate).append("</a></div>").append("</div>")
                .append("<div style=\"clear:both;\"></div>")
                .append("</div>")
                .append("<div class=\"titlefont\">")
                .append("<div class=\"titlefont2 break_all jiacu\">").append(escapeHtml(message.mSubject))
                .append(flagAttachment)
                .append("</div>")
                .append("<div class=\"titledate\">").append(dateTime).append("</div>")
                .append("</div>").append(toPart)
                .append(ccPart)
                .append("<div style=\"clear:both;\"></div>")
                .append("</div>").append(type);

    }

    /**
     * Builds a standalone page with META and a centred loading message, and loads it with a null
     * base URL.
     */
    public void renderLoadingPage() {
        buffer.setLength(0);
        buffer.append("<html>" + "<head>").append(
                META).append(
                "</head>" + "<body><div align=\"center\">\u59dd\uff45\u6e6a\u9354\u72ba\u6d47...</div></body");
        loadAsPage(null);
    }

    /**
     * Loads an empty content div for appendContent calls. Its own hideImageButton and
     * showImageButton take no argument and always target show_image.
     */
    public void renderPreviewFrame() {
        buffer.setLength(0);
        buffer.append("<html>" + "<head>")
                .append(
                        "<link href=\"file:///android_asset/android_css.css\" rel=\"stylesheet\" type=\"text/css\" /> "
                                + "<style type=\"text/css\">.no-display{display:none;}.display{}</style>")
                .append(
                        "<script>function appendContent(value){" +
                            "	var old = document.getElementById(\"content\").innerHTML;" +
                            "	document.getElementById(\"content\").innerHTML = old + value;" +
                            "}" +
                        "function appendAttachments(value){" +
                            "	document.getElementById(\"attachments\").innerHTML = value;" +
                        "}" +
                        "function hideImageButton(){" +
                            "	document.getElementById(\"show_image\").className=\"no-display\";" +
                        "}" +
                        "function showImageButton(){" +
                                "	document.getElementById(\"show_image\").className=\"display\";" +
                        "}" +
                        "function loadingFinished(){" +
                                "	document.getElementById(\"loading\").className=\"no-display\"" +
                        "}" +
                        "</script>")
                .append("</head>" + "<body><div class=content id=\"content\"></div></body></html>");
        loadAsPage(null);
    }
    
    /**
     * Writes the shared buffer to message.html at the external storage root. Any IOException is
     * caught and ignored.
     */
    public void saveToFile() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "message.html");
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter out = new PrintWriter(bw);
            out.println(buffer);
            out.close();
            bw.close();
            fw.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Affects only the next renderHead. The page already loaded changes only through the shrink
     * and expand scripts.
     */
    public void setExpanded(boolean mIsExpanded) {
        this.mIsExpanded = mIsExpanded;
    }

    /**
     * Runs the script that sets the class of the element with id show_image, which renderBody adds
     * when showImages is true.
     */
    public void setShowImageButtonVisible(boolean visible) {
        buffer.setLength(0);
        if (visible) {
            buffer.append("javascript:showImageButton('show_image')");
        } else {
            buffer.append("javascript:hideImageButton('show_image')");
        }
        executeAsScript();
    }

}
