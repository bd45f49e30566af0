/*
 * Static helpers for a mail client that parse and rebuild address lists, convert subjects between
 * HTML-escaped and plain text, format sizes and dates, probe character sets and read lines or
 * whole streams. Contact parsing flows from the list methods, which turn ',' into ';' and split,
 * into parseContact for each non-blank item. getLinksFromText collects e-mail, URL and phone
 * matches ordered by their position in the text, and such an ordered list is what buildHtmlText
 * expects when it wraps each link in a font tag. Several methods keep static state between calls:
 * lazily built lookup tables, a cached charset name, a cached Date, an id counter and reused
 * buffers, so a result can depend on earlier calls.
 */
package com.netease.rpmms.utils.pinyin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class Util {
	
	/**
	 * 联系人类型常量，固定电话
	 */
	public static final int CONTACT_FIXEDPHONE_NUMBER = 0;
	
	/**
	 * 联系人类型常量，手机号码
	 */
	public static final int CONTACT_MOBILEPHONE_NUMBER = 1;
	
	/**
	 * 联系人类型常量，非电话类型
	 */
	public static final int CONTACT_NONE_TYPE = -1;
	
	static StringBuffer strBuffer;
	
    /**
     * Prefix words that subTopic strips; filled on the first subTopic call and compared against
     * each candidate after it is trimmed and lower-cased.
     */
    static  Vector<String> subjctFix;
    
    /**
     * Reused by both stream readers; each resets it before use, and toByteArray hands back a fresh
     * copy, so arrays already returned do not change on later calls.
     */
    static ByteArrayOutputStream baos;

    /**
     * Filled by supportCharSet on its first call with the names the runtime could encode with.
     */
    private static Vector s_supportCharSet;

    public static boolean s_isEnableSound = true;
    public static boolean s_isEnableVibrate = true;
    private static final String[] EXECUTABLE_FILE_TYPES = {"exe", "dll", "jad", "jar"};
	
    public static String accountBelongTo(String address) {

    	int atIndex = address.indexOf("@");
    	if (atIndex == -1) 
    		return "我的邮箱";
    	String domain = address.substring(atIndex + 1);
    	int dotIndex = domain.indexOf(".");
    	if (dotIndex!=-1)
    		domain = domain.substring(0, dotIndex);
    	return "我的" + domain + "邮箱";
    }
    
    public static int booleanToInt(boolean b) {
        return (b ? 1 : 0);
    }
    
    /**
     * The case 0 branch falls through to an empty default, so 0 maps to false and every other
     * value, negatives included, maps to true.
     */
    public static boolean intToBoolean(int i) {
        boolean res = true;
        switch (i) {
        case 0:
            res = false;
        default:
            ;
        }
        return res; 
    }
    
    /**
     * Produces "count|current|percentage", the format the three getters below read back; e.g. (10,
     * 3, 30) gives "10|3|30".
     */
    public static String constructMailPercentageString(int count,
            int current, int percentage) {

        String ret = count + "|" + current + "|" + percentage;
        return ret;
    }

    /**
     * Reads the text between the first and last '|', so "10|3|30" gives 3; with fewer than two
     * separators it returns 0, and non-numeric text throws NumberFormatException.
     */
    public static int getMailCurrentFromString(String source) {

        int current = 0;
        int firstSplitPos = source.indexOf('|');
        int lastSplitPos = source.lastIndexOf('|');
        if (firstSplitPos != -1 && lastSplitPos != -1 && firstSplitPos != lastSplitPos) {
            current = Integer
                    .parseInt(source.substring(firstSplitPos + 1, lastSplitPos));
        }
        return current;
    }

    /**
     * Reads the text before the first '|', so "10|3|30" gives 10; with no separator it returns 0.
     */
    public static int getMailCountFromString(String source) {

        int count = 0;
        int splitPos = source.indexOf('|');
        if (splitPos != -1) 
            count = Integer
                .parseInt(source.substring(0, splitPos));
        
        return count;
    }

    /**
     * Reads the text after the last '|', so "10|3|30" gives 30; a trailing '|' leaves an empty
     * string, which parseInt rejects with an exception.
     */
    public static int getPercentageFromString(String source) {

        int percentage = 0;
        int lastSlothPos = source.lastIndexOf('|');
        if (lastSlothPos != -1) 
            percentage = Integer.parseInt(source.substring(lastSlothPos + 1));
        
        return percentage;
    }

    /**
     * 将Mail地址链表按','拆分后重新以','连接
     * @param address 原始地址
     * @return 重新连接后的地址
     */
    public static String dropBlankOutString(String address) {
        // String.split drops trailing empty pieces, so "a,b,," comes back as "a,b", while inner
        // empties stay and "a,,b" is unchanged. Spaces around addresses are kept, and null or
        // blank input gives "".
        StringBuffer sb = new StringBuffer();
        if (address != null && address.trim().length() > 0) {
            String mails[] = address.split(",");
            for (int i = 0; i < mails.length; i++) {
                sb.append(mails[i]);
                if (i != mails.length -1 ) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
    
    public static String formatMailAddressList(String sentList) {

        String result = sentList;
        String mail = "";
        
       	//如果有名字被翻译成中文项目的HTML编码，现在恢复
        while (true) {
            // Each loop searches again from the start after every substitution until no entity
            // remains; e.g. "Tom &lt;t@x&gt;" becomes "Tom <t@x>" after the first two loops.
            int index = result.indexOf("&lt;");
            if (index == -1) break;
            String s0 = result.substring(0, index);
            String s2 = result.substring(index + 4);
            result = s0 + "<" + s2;
        }
        while (true) {
            int index = result.indexOf("&gt;");
            if (index == -1) break;
            String s0 = result.substring(0, index);
            String s2 = result.substring(index + 4);
            result = s0 + ">" + s2;
        }
        // "&amp;" is decoded after "&lt;" and "&gt;" so that "&amp;lt;" ends as the text "&lt;"
        // and is not decoded twice into "<".
        while (true) {
            int index = result.indexOf("&amp;");
            if (index == -1) break;
            String s0 = result.substring(0, index);
            String s2 = result.substring(index + 5);
            result = s0 + "&" + s2;
        }
        
        //处理多个邮件地址连接形式
        String formatString = result.replace(',', '|').replace(';', '|');
        // Both ',' and ';' were turned into '|' so a single scan can cut the items, which are then
        // joined with ';': "a,b;c" becomes "a;b;c". Empty pieces are kept, so "a," ends as "a;".
        String list = "";
        int start = 0;
        String lastItem = null;
        while (true) {
            int index = formatString.indexOf('|', start);
            if (index == -1) {
                lastItem = formatString.substring(start);
                break;
            }
            mail = formatString.substring(start, index);
            if (!list.equals("")) list += ";";
            list += mail;
            start = index + 1;
        }                
        // lastItem is always set once the loop above exits, since its only break assigns it; this
        // appends the text after the final separator.
        if (lastItem!=null) {  
            mail = lastItem;
            if (!list.equals("")) list += ";";
            list += mail;
        }
        return list;
    }

    /**
     * 解析以分号或逗号隔开的的Mail地址链表
     * @param mailList
     * @return 去掉结尾分隔符、以逗号分隔的字符串列表
     */
    public static String convertMailAdressListToSendList(String mailList) {

        String result = "";
        
        //非空
        if (mailList != null && mailList.length() > 0) {
            // Only one trailing separator is removed: "a;b;" gives "a,b" but "a;;" gives "a,".
            // Every inner separator becomes ','.
            result = mailList.replace(',', '|').replace(';', '|');
            //去除最后可能跟着的分隔符
            if (result.lastIndexOf('|') == result.length() -1) {
                result = result.substring(0, result.length() - 1);
            }            
            result = result.replace('|', ',');
        }
        
        return result;        
    }
    
    /**
     * 判断字串是否是合法E-mail地址
     * @param mail E-mail地址
     * @return 合法则返回true，否则返回false
     */
    public static boolean isEmailAddress(String mail) {

        // After trimming, the text must contain no comma and an '@' that is not the last
        // character; nothing else is checked, so "@x" passes. Null or blank gives false.
        boolean isEmail = false;
        int index;
        if (mail != null && mail.trim().length() > 0) {
        	if (mail.indexOf(",") == -1) {
           		mail = mail.trim();
	            index = mail.indexOf("@");
	            if (index != -1 && index != mail.length() - 1) {
	                isEmail = true;
	            }
        	}
        }
        return isEmail;
    }

   /**
     * 判断字串是否是合法移动电话号码
     * @param number 待识别号码
     * @return 合法则返回true，否则返回false
     */
    public static boolean isMobileNumber(String number) {
        
        boolean isMobileNumber = false;
        String mobileNumberPrefix[] = {"130","131","132","133","134","135","136","137",
                "138","139","140","141","142","143","144","145","146","147","148","149",
                "150","151","152","153","154","155","156","157","158","159","180","181",
                "182","183","184","185","186","187","188","189"};        
        
       
        if (number != null && number.trim().length() > 0) {
        	number = number.trim();
        	String sign = "+86";
        	String sign_gysendsms = "600";
        	// "+86" is removed first and then "600"; what remains must be exactly 11 characters
        	// whose first three appear in the table above. Only the length and the prefix are
        	// checked, not whether the rest are digits.
        	if (number.startsWith(sign)) {
        		number = number.substring(sign.length());
        	}
        	if (number.startsWith(sign_gysendsms)) {
            	number = number.substring(sign_gysendsms.length());
            }
            if (number.length() == 11) {
                number = number.substring(0, 3);
                for (int i = 0; i < mobileNumberPrefix.length; i++) {
                    if (number.equals(mobileNumberPrefix[i])) {
                        isMobileNumber = true;
                        break;
                    }
                }
            }
        }

        return isMobileNumber;
    }


    
    /**
     * Reverses the escaping done by convertSubjectOrContentToSendFormat; null and "" are returned
     * as given.
     */
    public static String formatSubject(String subject) {
    	if (subject == null || subject.equals("")) return subject;
        String result = subject.replace("&lt;", "<");
        result = result.replace("&gt;", ">");
        // Same order as formatMailAddressList: "&amp;" is decoded last so "&amp;gt;" stays "&gt;"
        // instead of turning into ">".
        result = result.replace("&amp;", "&");
        return result;
    }

    /**
     * 转换邮件主题文字，以便于发送
     * 将"&"、"<"、">"字符去掉
     * @param subject 原始主题
     * @return 转换后的主题，可供发送
     */
    public static String convertSubjectToSendFormat(String subject) {
    	// Removes the three characters instead of escaping them, so "a<b>&c" becomes "abc".
    	if (subject == null || subject.equals("")) return subject;
        String result = subject.replace("&", "");
        result = result.replace("<", "");
        result = result.replace(">", "");        
        return result;
    }
    
    public static String convertSubjectOrContentToSendFormat(String subject) {
    	if (subject == null || subject.equals("")) return subject;
        // '&' must be escaped first, otherwise the '&' inside the "&lt;" and "&gt;" added below
        // would itself become "&amp;".
        String result = subject.replace("&", "&amp;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");        
        return result;
    }

    
	/**
	 * Class.getResourceAsStream resolves a name without a leading '/' against the package of
	 * String, the class used here. For a missing resource the stream is null, the read inside the
	 * try throws, and the method returns "".
	 */
	public static String getResourceStr(String resName) {
		InputStream in;
		String result = "";
		in = result.getClass().getResourceAsStream(resName);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int i = 0;
		try {
			while ((i = in.read(b)) != -1) {
				outStream.write(b, 0, i);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] byteData = outStream.toByteArray();
		try {
			// The collected bytes are decoded as UTF-8; null is returned only if that charset is
			// unavailable.
			result = new String(byteData, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	
    
    /**
     * Returns true for any character outside ASCII, not only Chinese: UTF-8 encodes every code
     * point above 0x7F with bytes of 0x80 and up, which are negative as Java bytes.
     */
    public static boolean IsThereChsInString(String textString) {
        if (textString == null)
            return false;
        byte[] b = null;
        try {
            b = textString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                if (b[i] < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works as a run-once flag for getSupportGBK: it becomes non-zero after the first call whether
     * or not a charset was found.
     */
    static int count = 0;
    static String gbCharset = null;

    static String[] charsets = { "gb2312", "gbk", "gb18030" };
    
    /**
     * The first call tries gb2312, gbk and gb18030 in that order and caches the first one the
     * runtime can encode with; later calls return the cached name, which stays null if none
     * worked.
     */
    public static String getSupportGBK() {
        int i;
        if (count == 0) {
            for (i = 0; i < charsets.length; i++) {
                try {
                    "一".getBytes(charsets[i]);
                    gbCharset = charsets[i];
                    count++;
                    return gbCharset;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            count++;
        }
        return gbCharset;
    }
    
    public static boolean isNullOrEmpty (String str) {
        return null == str || str.equals("");
    }
    
    public static boolean isNullOrEmpty (Vector vt) {
        return null == vt || vt.size() == 0;
    }

    /**
     * Null and whitespace-only strings both count as empty.
     */
    public static boolean isNullOrTrimEmpty (String str) {
        return (null == str) ? true : str.trim().equals("");
    }
    
    /**
     * 判断字串中是否含有中文
     */
    public static boolean containChsCharacter( String str ) 
    {   
		boolean isContainChs = false;
		
        if ( str != null && !"".equals( str.trim() ) ) {   
    		
            char []c = str.toCharArray(); 
            final int len = c.length;    
            for ( int i = 0; i < len; i++ ) {
                // Only chars from 0x4e00 to 0x9fa5 inclusive count; a whitespace-only string
                // returns false without being scanned.
                if ( c[i] >= 0x4e00 && c[i] <= 0x9fa5 ) {    
                    isContainChs = true;
                    break;
                }
            }    
        }
        
        return isContainChs;
    }

    /**
     * 统计字串中中文字符的个数
     */
    public static int getChsCharacterNum( String str ) 
    {   
        int num = 0;
        if ( str != null && !"".equals( str.trim() ) ) {   
    		
            char []c = str.toCharArray(); 
            final int len = c.length;    
            for ( int i = 0; i < len; i++ ) {
                if ( c[i] >= 0x4e00 && c[i] <= 0x9fa5 ) {    
                    num++;
                }
            }    
        }
        return num;
    }


    static long id;
    /**
     * Sleeping 10 ms before reading the clock spaces consecutive calls from one thread apart, so
     * the returned millisecond strings differ between them.
     */
    public static String getId(){
    	try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return new Long(System.currentTimeMillis()).toString();
    }
    /**
     * Seeds from the clock on the first call and afterwards returns one more than the last value,
     * so values from this method keep increasing within a run even when several are taken in the
     * same millisecond.
     */
    public static long getIdForDB(){
    	if(id==0)id=System.currentTimeMillis();
    	else id++;
    	return id;
    }
    
    
	/**
	 * Matches are gathered per pattern, e-mail first, then URL, then phone, and each match's start
	 * offset is added to lVec in the same order the match is added to result.
	 */
	public static Vector<String> getLinksFromText ( String text, Vector<String> result ){
		Vector<Integer> lVec = new Vector<Integer> ();
		
		Pattern addressPattern = Regex.EMAIL_ADDRESS_PATTERN;
		Matcher m = addressPattern.matcher(text);
		int curIndex = 0;
		while (m.find()) {
			curIndex = m.start();
			result.add(m.group());
			lVec.add(new Integer(curIndex));
		}
		
		Pattern urlPattern = Regex.WEB_URL_PATTERN;
		curIndex = 0;
		m = urlPattern.matcher(text);
		while (m.find()) {
			curIndex = m.start();
			
			/**
			 * 若匹配到的url左边相邻字符是＠,说明邮件地址被错误的判断为url
			 * */
			if(curIndex != 0)
			{
				// A URL match that begins right after '@' is the domain part of an address already
				// found by the e-mail pattern, so it is skipped rather than listed twice.
				if(text.charAt(curIndex - 1) == '@')
					continue;
			}
			
			result.add(m.group());
			lVec.add(new Integer(curIndex));
		}
				
		Pattern ppp = Regex.PHONE_PATTERN;
		m = ppp.matcher(text);
		curIndex = 0;
		while(m.find()){
			curIndex = m.start();
			result.add(m.group());
			lVec.add(new Integer(curIndex));
		}
		
		/**
		 * 进行排序，使结果出现在正文中的位置与显示相符合
		 * */
		for(int i = 0; i < lVec.size(); i++)
		{
			for(int j = i + 1; j < lVec.size(); j++)
			{
				// Exchange sort on the offsets that swaps the same positions in result, leaving
				// matches in text order; e.g. offsets [40, 5, 20] end as [5, 20, 40].
				if(lVec.get(i).intValue() > lVec.get(j).intValue())
				{
					String ts = result.get(i);
					result.set(i, result.get(j));
					result.set(j, ts);
					
					Integer vt = lVec.get(i);
					lVec.set(i, lVec.get(j));
					lVec.set(j, vt);
				}
			}
		}
		
		return result;
	}
	    
    /**
     * 将正文中的链接标注为指定颜色，便于邮件呈现和用户点击
     * @param source 未修改过的正文
     * @param links 按出现顺序排列的链接文本
     * @param color 链接的颜色
     * @return 标注好颜色后的HTML文本
     */
    public static String buildHtmlText(String source, Vector<String> links, String color) 
    {
    	//为每个链接加上颜色标记
        StringBuffer sb = new StringBuffer ();
        int textStartPos = 0;
        sb.append("<html><body>");
        // Each link is searched from the end of the previous one, so the links must occur in
        // source in list order; an indexOf result of -1 would make the append below throw.
        for (int i=0; i<links.size(); i++) {
        	String nextAddress = links.get(i);
            int nextAddressStartPos = source.indexOf (nextAddress, textStartPos);

            //colorize the address
            String colorPartAddress = "<font color=\"" + color + "\">";
            colorPartAddress += nextAddress;
            colorPartAddress += "</font>";

            // Copies the plain text between the previous link and this one, then the wrapped link;
            // e.g. source "see a.com now" with link "a.com" gives "see <font
            // color=...>a.com</font> now" inside the html and body tags.
            sb.append (source, textStartPos, nextAddressStartPos);
            sb.append (colorPartAddress);

            textStartPos = nextAddressStartPos + nextAddress.length();
        }
        sb.append (source, textStartPos, source.length());
        sb.append("</body></html>");
        source = sb.toString(); 
        return source;
    }
	
    /**
     * 截取邮件主题文本，去掉前面的"Re:"、“回复：”、“fw：”等词语
     * @param topic 原始INBOX邮件列表中的邮件主题文本
     * @return 剩余的邮件主题文本
     */
    public static String subTopic(String topic) {
        if (subjctFix == null) {
        	subjctFix = new Vector<String>();
        	subjctFix.addElement("re");
        	subjctFix.addElement("回复");
        	subjctFix.addElement("fw");
        	subjctFix.addElement("转发");
        	subjctFix.addElement("reply");
        	subjctFix.addElement("forward");
        }
        
        int startPos = 0,endPos = 0;
        
        // Removes one "prefix:" at a time while the trimmed, lower-cased text before the next
        // colon is a listed prefix; "Re: Fw: hi" strips "re", then "fw", and returns "hi". A colon
        // at index 0 or an unknown word stops the loop.
        startPos = topic.indexOf(":");
        while (startPos > 0)
        {
        	String tmp = topic.substring(endPos, startPos).trim().toLowerCase();
        	if(subjctFix.contains(tmp)){
        		endPos = startPos + 1;
        		if(endPos >= topic.length())break; 
        		startPos = topic.indexOf(":",endPos);
        	}else
        		break;
        }
        // endPos at or past the end means the subject held only prefixes, as in "Re:", which
        // returns the placeholder subject.
        if(endPos >0){
        	if(endPos < topic.length())
        		return topic.substring(endPos).trim();
        	else
        		return "(无主题)";
        }
        else return topic.trim();
    }
    
    public static String date(long date,Date current) {
        Date d = new Date (date);
        String result;
        // These are the java.util.Date getters: getYear counts years since 1900, getMonth runs 0
        // to 11, and getDay is the day of the week (0 to 6). The printed fields are shifted to
        // the calendar year and month 1 to 12, and getDate gives the day of the month.
        if(d.getYear() != current.getYear()){
        	// A different year gives "yyyy-MM-dd" with zero padding, so month index 2 and day 7
        	// end as "-03-07".
        	result=(d.getYear()+1900)+"-";
        	if(d.getMonth()+1<10) 
        		result+="0"+(d.getMonth()+1)+"-";
        	else result+=(d.getMonth()+1)+"-";
        	
        	if(d.getDate()<10)result+="0"+d.getDate();
        	else result+=d.getDate();
        }else{
        	// Within the same year, an equal month and day prints "HH:mm", e.g. hours 9 and
        	// minutes 5 give "09:05"; any other day prints "MM-dd". The getters read both Dates in
        	// the default time zone.
        	if((d.getMonth() == current.getMonth())&&(d.getDate() == current.getDate())){
        		result="";
        		if(d.getHours()<10) result+="0"+d.getHours();
        		else result+=""+d.getHours();
        		result+= ":";
        		if(d.getMinutes() <10)result += "0"+d.getMinutes();
        		else result+=""+d.getMinutes();
        	}else{
        		if(d.getMonth()+1<10) result="0"+(d.getMonth()+1)+"-";
        		else result=(d.getMonth()+1)+"-";
        		
        		if(d.getDate()<10)result+="0"+d.getDate();
        		else result+=d.getDate();
        	}
        }
        return result;
    }


    static Date date;
    static long dateTime;
    /**
     * Returns one shared Date object that is replaced only when more than 60000 ms have passed
     * since it was made, so its time may be up to a minute old and every caller gets the same
     * instance.
     */
    public static Date getDate(){
    	if (date==null) {
    		date = new Date();
			dateTime = System.currentTimeMillis();
    	} else if (System.currentTimeMillis() - dateTime > 60000) {
	    	date = new Date();
			dateTime = System.currentTimeMillis();
    	}
    	return date;
    }

    /**
     * 获取联系人实体信息中显示名字和电子邮箱地址串
     * 要求该串结构为："Display Name" <E-mail Address> Display Name 空格 <E-mail Address>
     * @param contactString 待解析的的字串
     * @return String 的数组，其中第一个是显示名字，第二个是电子邮件地址
     */
    public static String[] parseContact(String contactString) {

        // Returns {name, address}; surrounding quotes on the name are removed at the end and both
        // parts are trimmed.
        if (contactString == null || contactString.length() == 0) return null;
        String name = contactString.trim();
        if (name != null) {
            String disPlayName = null;
            String mailAddress = "";
            int startBrack = name.lastIndexOf('<');
            int endBrack = name.lastIndexOf('>');
            if (startBrack == 0) {
                if (name.length() < 2) return null;
                if (endBrack < 0) {
                    disPlayName = name.substring(1); //去掉开头
                } else {
                    disPlayName = name.substring(1, endBrack); //去掉'<'和'>'
                }
                startBrack = -1;
                endBrack = -1;
            } else {
                disPlayName = name;
            }
            String part = disPlayName;
            if (startBrack >= 0 && endBrack >= 0) {
                disPlayName = part.substring(0, startBrack).trim();
                mailAddress = part.substring(startBrack+1, endBrack).trim();
            } else {
                int splitPos = part.lastIndexOf(' ');
                if (splitPos > 0) {
                    disPlayName = part.substring(0, splitPos).trim();
                    mailAddress = part.substring(splitPos).trim();
                } else {
                    splitPos = part.indexOf('@');
                    if (splitPos > 0) {
                        disPlayName = part.substring(0, splitPos).trim();
                        mailAddress = part;
                    } else {
                        disPlayName = part;
                        mailAddress = "";
                    }
                }
            }
            
            //去除可能带上的引号
            if (disPlayName.startsWith("\"")) {
                disPlayName = disPlayName.substring(1);
            }
            if (disPlayName.endsWith("\"")) {
                disPlayName = disPlayName.substring(0, disPlayName.length()-1);
            }
            disPlayName = disPlayName.trim();

            String[] result = {disPlayName, mailAddress.trim()};
            return result;
        } else {
            return null;
        }
    }

    /**
     * 将以“, ;”分隔的收件人、抄送或密送的邮件地址及昵称转换为字符串数组
     * 结果中依次为每项的显示名字和邮件地址
     *@param contactList 待解析的以“, ;”分隔字符串
     *@return 空白的项目将被略去
     */
    public static String[] parseContactList(String contactList) {

        // The result is flat: element 2k is the k-th name and 2k+1 its address, so three non-blank
        // items give six entries. Blank items are skipped and the array is cut to fit; if none was
        // blank the working array is returned as is.
        if (contactList == null || contactList.length() == 0) {
        	return new String[]{};
        }

        String temp = contactList.replace(',', ';');
        
        String[] items = temp.split(";");
        String name[] = new String[items.length * 2];
        
        int nameItemIndex = 0;
        for (int i=0; i<items.length; i++) {
            if (items[i].trim().length() == 0) {
                continue;
            }
            String[] s = parseContact(items[i]);
            name[nameItemIndex*2+0] = s[0];
            name[nameItemIndex*2+1] = s[1];
            nameItemIndex++;
        }
        
        String[] result = null;
        if (nameItemIndex == items.length) {
            result = name;
        } else {
            result = new String[nameItemIndex * 2];
            System.arraycopy(name, 0, result, 0, nameItemIndex * 2);
        }
        return result;
    }
    
    /**
     * Same splitting as parseContactList, but only the display name of each non-blank item is
     * kept.
     */
    public static String[] parseContactListName(String contactList) {
        if (contactList == null || contactList.length() == 0) {
        	return new String[]{};
        }

        String temp = contactList.replace(',', ';');
        String[] items = temp.split(";");
        String name[] = new String[items.length];
        
        int nameItemIndex = 0;
        for (int i=0; i<items.length; i++) {
            if (items[i].trim().length() == 0) {
                continue;
            }
            String[] s = parseContact(items[i]);
            name[nameItemIndex] = s[0];
            nameItemIndex++;
        }
        
        String[] result = null;
        if (nameItemIndex == items.length) {
            result = name;
        } else {
            result = new String[nameItemIndex];
            System.arraycopy(name, 0, result, 0, nameItemIndex);
        }
        return result;
    }
    
    /**
     * Unlike the two methods above, null or empty input returns null instead of an empty array;
     * otherwise one address is returned per non-blank item.
     */
    public static String[] parseContactListAddress(String contactList) {
        if (contactList == null || contactList.length() == 0) {
        	return null;
        }

        String temp = contactList.replace(',', ';');
        String[] items = temp.split(";");
        String[] result = new String[items.length];
        
        int nameItemIndex = 0;
        for (int i=0; i<items.length; i++) {
            if (items[i].trim().length() > 0) {
            	result[nameItemIndex] = parseContact(items[i])[1];
            	nameItemIndex++;
            }
        }
        
        if (nameItemIndex == items.length) {
        	//	do nothing
        } else {
            String[] editedResult = new String[nameItemIndex];
            System.arraycopy(result, 0, editedResult, 0, nameItemIndex);
            result = editedResult;
        }
        return result;
    }
   
    /**
     * Splits only on CR LF pairs: CR and LF are never copied, a lone CR or LF does not end a line,
     * and text after the last pair is not added to vt, so "ab\r\ncd" adds only "ab". The static
     * buffer sb is cleared at the start of each call.
     */
    public static void readOneLine(String str, Vector vt) {
    	if (sb == null) {
    		sb = new StringBuffer();
    	} else {
    		if (sb.length() > 0) { 
    			sb.setLength(0);
    		}
    	}
    	int c0 = (int)'\0';
    	int c1 = (int)'\0';
    	for(int i = 0; i < str.length(); i++){
	    	c1 = (int)str.charAt(i);
	    	if (c1 != '\r' && c1 != '\n') {
	    		sb.append((char) c1);
	    	}	    	
	    	if(c0 == '\r' && c1 == '\n'){
	    		vt.addElement(sb.toString());
	    		sb.setLength(0);
	    		c0 = (int)'\0';
	    		continue;
	    	}
	    	c0 = c1;
    	}
    }

	/**
	 * Buffer for readOneLine(String, Vector); it holds the unterminated tail of the last input
	 * until the next call clears it.
	 */
	static StringBuffer sb;
    /**
     * Reads single bytes until end of stream; an IOException stops reading early, and the bytes
     * read so far are returned.
     */
    public static byte[] read(DataInputStream input){
    	if ( baos == null )
    		baos = new ByteArrayOutputStream();
    	else
    		baos.reset();
    	int c;
    	try {
			while((c=input.read())!=-1){
				baos.write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
    }
    
    
    public static byte[] readOneLine(DataInputStream input){
        if ( baos == null )
            baos = new ByteArrayOutputStream();
        else
            baos.reset();
        int c=0;
        int c0 = 0;
        try {
            // The loop stops after reading '\n', after reading any byte that follows '\r', or at
            // end of stream, and CR and LF are never stored. "ab\r\n" returns "ab"; for "ab\rX"
            // the X is read and dropped.
            while ((c=input.read()) != '\n' && c0 != '\r' && c != -1) {
                if(c != '\n' && c != '\r')
                baos.write(c);
                c0 = c;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Hitting end of stream returns null even when bytes were collected, so a last line
        // without a terminator is not returned.
        return c == -1 ? null : baos.toByteArray();
    }

    public static String replace(String source, String oldStr, String newStr) {
        int index = source.indexOf(oldStr);
        String result = source;
        while (index >= 0) {
            // The next search starts after the inserted text, so a replacement that contains
            // oldStr is not matched again: replace("aaa", "a", "ba") gives "bababa".
            result = result.substring(0, index) + newStr + result.substring(index + oldStr.length(), result.length());
            index = result.indexOf(oldStr, index + newStr.length());
        }
        return result;
    }

	/**
	 * When only one array is non-null, that same array is returned rather than a copy; two nulls
	 * give null.
	 */
	public static byte[] mergeTwoByteArray (byte[] b1, byte[] b2) {
		byte[] result = null;
		if (b1 == null && b2 == null) {
			return result;
		} else if (b1 == null && b2 != null) {
			return b2;
		} else if (b1 != null && b2 == null) {
			return b1;
		} else if (b1 != null && b2 != null) {
			result = new byte[b1.length + b2.length];
			System.arraycopy(b1,0,result,0,b1.length);
			System.arraycopy(b2,0,result,b1.length,b2.length);
		} 
		
		return result;
	}
	
    
    public static boolean supportCharSet(String charSet) {
    	// Probing each name with getBytes leaves only encodable charsets in the cache. contains
    	// then needs an exact, case-sensitive match, so "utf-8" can be found but "UTF-8" cannot.
    	if (s_supportCharSet == null) {
    		s_supportCharSet = new Vector();
    		String[] charsets = {"gb18030", "gbk", "gb2312", "utf-8", "utf-16", "cp936", };
    		for ( int i=0; i<charsets.length; i++) {
    			try {
    				"中文&&ENG".getBytes(charsets[i]);
    				s_supportCharSet.addElement(charsets[i]);
    			} catch (UnsupportedEncodingException e ) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return s_supportCharSet.contains(charSet);
    	
    }
    
    public static String change_long_byteNum_to_string(long byteNum) {
	    
    	String ret = "0M";
    	// Values below 1024, negatives included, print as bytes. Above that the fraction is
    	// truncated hundredths padded to two digits: 1536 gives "1.50K", and 1076 gives 52 * 100 /
    	// 1024 = 5, so "1.05K".
    	if (byteNum  < 1024 ) {
    		ret = byteNum + "B";
    	} else if ( byteNum  >=1024 && byteNum  < 1048576) {
    		long k = byteNum  / 1024;
    		long i =  ( byteNum % 1024 ) * 100 / 1024;
    		if (i > 9)
    			ret = k + "." + i + "K";
    		else ret = k + ".0" + i + "K";
    		
    	}  else if ( byteNum  >= 1048576) {
    		long m = byteNum / 1048576;
    		long i =   (byteNum % 1048576) * 100 / 1048576;
    		if (i > 9)
    			ret = m + "." + i +"M";
    		else ret = m + ".0" + i + "M";
    	}
       
		return ret;
	}
    
    /**
     * 直接获得文件大小字符串
     */
    public static String getFileSizeString(final long byteNum){
    	String ret = "";
    	// Shows one truncated decimal and drops it when zero: 1536 gives 15 % 10 = 5 and "1.5K",
    	// 2048 gives "2K"; from 1048576 up the same is done in M.
    	if (byteNum < 1024l) {
    		ret = byteNum + "B";
    	}else if(byteNum >= 1024l && byteNum < 1024l * 1024l){
    		int kfl = (int)(byteNum / 1024l);
    		int kel = (int)(byteNum * 10 / 1024l % 10);
    		if(kel > 0) {
    			ret = kfl + "." + kel + "K";
    		}else{
    			ret = kfl + "K";
    		}
    	}else{
    		int mfl = (int)(byteNum / (1024l * 1024l));
    		int mel = (int)(byteNum * 10 / (1024l * 1024l) % 10);
    		if(mel > 0) {
    			ret = mfl + "." + mel + "M";
    		}else{
    			ret = mfl + "M";
    		}
    	}
    	return ret;
    }
    
    /**
     *检查集合中是否有指定的名字（忽略大小写）
     * @param name
     * @param names
     * @return 有true 没有false
     */
    public static boolean checkIfNameInStringSet(String name, Vector names) {
    	
        if (name == null || name.equals("")) {
        	return false;
        }
    	if (names == null || names.size() == 0) {
    		return false;
    	}
        // Both sides are lower-cased before comparing; each element is cast to String.
        for (int i =0;i<names.size(); i++ ) {
            String nameInList = (String)names.elementAt(i);
            if (name.toLowerCase().equals(nameInList.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkIfNameInStringSet(String name, String[] names) {
        if (name == null || name.equals("")) {
        	return false;
        }
    	if (names == null || names.length == 0) {
    		return false;
    	}
        for (int i =0;i < names.length; i++ ) {
            if (name.toLowerCase().equals(names[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses a case-sensitive endsWith on the raw suffix, so an entry "exe" also matches "abcexe";
     * elements that are not Strings are skipped.
     */
    public static boolean checkIfFileSuffixContained(String fileName, Vector filter) {
        if (fileName == null || fileName.equals("") || filter == null || filter.size() == 0)
            return false;
        for (int i=0; i<filter.size(); i++) {
            Object obj = filter.elementAt(i);
            if (obj instanceof String) {
                String suffix = (String) obj;
                if (fileName.endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
