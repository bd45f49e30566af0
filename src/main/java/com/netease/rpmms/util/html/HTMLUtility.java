/*
 * Maps HTML tag names to byte type codes and answers structural questions about pairs of those
 * codes, such as whether a parent may hold a child or should be closed when a given tag arrives.
 * It also parses color strings written as rgb(r,g,b), #digits or a name into 0xRRGGBB integers,
 * and compares strings while ignoring ASCII case. All state is static. The tag and color tables
 * are filled once in the static initializer before any method runs. The shared ParamType instances
 * and spacing ints are public mutable fields visible to every caller.
 */
package com.netease.rpmms.util.html;

import java.util.Hashtable;

public class HTMLUtility {
    // Tag type...
    public static final byte em_UnknowTAG = 0;
    public static final byte em_TagRoot = 1;
    public static final byte em_TagBody = 2;
    public static final byte em_TagDiv = 3;
    public static final byte em_TagA = 4;
    public static final byte em_TagP = 5;
    public static final byte em_TagImg = 6;
    public static final byte em_TagBR = 7;
    public static final byte em_TagB = 8;
    public static final byte em_TagI = 9;
    public static final byte em_TagU = 10;
    public static final byte em_TagEM = 11;
    public static final byte em_TagLi = 12;
    public static final byte em_TagUL = 13;
    public static final byte em_TagTable = 14;
    public static final byte em_TagTr = 15;
    public static final byte em_TagTd = 16;
    public static final byte em_TagFont = 17;
    public static final byte em_TagH = 18;
    public static final byte em_TagHr = 19;
    public static final byte em_TagArea = 20;
    public static final byte em_TagForm = 21;
    public static final byte em_TagInput = 22;
    public static final byte em_TagSelect = 23;
    public static final byte em_TagOption = 24;
    public static final byte em_TagTextarea = 25;
    public static final byte em_TagVisual = 26;
    public static final byte em_TagCation = 27;
    public static final byte em_TagHidden = 28;
    public static final byte em_TagSpecialHide = 29;
    
    /**
     * The non-zero alignment values are distinct single bits, so they can be OR-ed together; for
     * example, Left|Top gives 3, and Normal (0) sets no bit.
     */
    public static final byte em_AlignNormal		= 0;	// 正常
    public static final byte em_AlignLeft		= 1;	// 左对齐
    public static final byte em_AlignTop		= 2;	// 上对齐
    public static final byte em_AlignRight		= 4;	// 右对齐
    public static final byte em_AlignBottom		= 8;	// 下对齐
    public static final byte em_AlignCenter		= 16;	// 居中对齐
    // Html root tag name...
    public static final String em_RootName = "_#$^&*%@MagHtmlRoot_+!";    
    /**
     * A single static instance is shared by all callers, so any value set on it is seen by every
     * other user of this class.
     */
    public static ParamType mShareBlockType = new ParamType();
    public static ParamType mShareIntValue1 = new ParamType();// 共享参数值1                
    public static int mLineSpace = 0;
    public static int mDivSpace = 1;
    public static int mPSpace = 2;
    public static int mHrLineSpace = 1;
    
            
    // Hold the forbidden tags...
    static String[] mForbiddenTagSet = { "head", "title", "script", "hidden" };
    
    // Hold the ignoreable tags...
    static String mIgnoreTagSet[] = { "tbody", "thead", "tfoot", "meta" };
    
    /**
     * Maps lowercase color names to Integer values in 0xRRGGBB form, and parseColor reads it
     * through a case-sensitive lookup.
     */
    static Hashtable colorTable = new Hashtable();
    
    // Hold the tag and the tag's type id...
    static Hashtable mStaticTagName = null;
	
	class ColTable
	{
		public ColTable(String name, int color)
		{
			szName = name;
			colVal = color;
		}
		public String	szName;
		public int		colVal;
	};
    
    static {
	    colorTable.put( "red",		new Integer( 0xFF0000 ));
	    colorTable.put( "green",	new Integer( 0x00FF00 ));
	    colorTable.put( "blue",		new Integer( 0x0000FF ));
		        
        // Several names share one id: "b" and "strong" both give em_TagB, "th" and "td" give
        // em_TagTd, and h1 to h6 all give em_TagH. No name maps to em_TagArea or em_TagVisual, so
        // getValueByName never returns those two codes.
        mStaticTagName = new Hashtable(32);
        mStaticTagName.put("body", new Byte(em_TagBody));
        mStaticTagName.put("div", new Byte(em_TagDiv));
        mStaticTagName.put("a", new Byte(em_TagA));
        mStaticTagName.put("p", new Byte(em_TagP));
        mStaticTagName.put("img", new Byte(em_TagImg));
        mStaticTagName.put("br", new Byte(em_TagBR));
        mStaticTagName.put("b", new Byte(em_TagB));
        mStaticTagName.put("strong", new Byte(em_TagB));
        mStaticTagName.put("i", new Byte(em_TagI));
        mStaticTagName.put("u", new Byte(em_TagU));
        mStaticTagName.put("em", new Byte(em_TagEM));
        mStaticTagName.put("li", new Byte(em_TagLi));
        mStaticTagName.put("ul", new Byte(em_TagUL));
        mStaticTagName.put("table", new Byte(em_TagTable));
        mStaticTagName.put("tr", new Byte(em_TagTr));
        mStaticTagName.put("th", new Byte(em_TagTd));
        mStaticTagName.put("td", new Byte(em_TagTd));
        mStaticTagName.put("font", new Byte(em_TagFont));
        mStaticTagName.put("h1", new Byte(em_TagH));
        mStaticTagName.put("h2", new Byte(em_TagH));
        mStaticTagName.put("h3", new Byte(em_TagH));
        mStaticTagName.put("h4", new Byte(em_TagH));
        mStaticTagName.put("h5", new Byte(em_TagH));
        mStaticTagName.put("h6", new Byte(em_TagH));
        mStaticTagName.put("hr", new Byte(em_TagHr));
        mStaticTagName.put("textarea", new Byte(em_TagTextarea));		
        mStaticTagName.put("form", new Byte(em_TagForm));
        mStaticTagName.put("input", new Byte(em_TagInput));
        mStaticTagName.put("select", new Byte(em_TagSelect));
        mStaticTagName.put("option", new Byte(em_TagOption));
        mStaticTagName.put("caption", new Byte(em_TagCation));
        mStaticTagName.put("hidden", new Byte(em_TagHidden));
        mStaticTagName.put("hide", new Byte(em_TagSpecialHide));
        mStaticTagName.put(em_RootName, new Byte(em_TagRoot));
    }
    
    // Get tag ID by the tag's name...
    public static byte getValueByName(String tagName) {
        // The lookup is case-sensitive, so "DIV" gives em_UnknowTAG (0) while "div" gives 3. A
        // null name makes Hashtable throw NullPointerException.
        if (mStaticTagName.containsKey(tagName)) {
            return ((Byte) mStaticTagName.get(tagName)).byteValue();
        }
        return em_UnknowTAG;
    }

    // Is the tag forbidden...
    public static boolean isForbiddenTag(String tagName) {
        // A null name counts as forbidden, so callers get a true result rather than an exception.
        if (tagName == null) {
            return true;
        }
        
        boolean isForbidden = false;
        int tagCount = mForbiddenTagSet.length;

        for (int idx = 0; idx < tagCount; idx++) {
            // The name must match exactly and with the same case, so "Script" is not found in the
            // forbidden list.
            if (mForbiddenTagSet[idx].equals(tagName)) {
                isForbidden = true;
                break;
            }
        }
        
        return isForbidden;
    }
    
    // Is the ignorable...
    public static boolean isIgnoreTag(String tagName) {
        // Like isForbiddenTag, a null name is treated as a member of the list, and matching is
        // exact and case-sensitive.
        if (tagName == null) {
            return true;
        }
        
        boolean isForbidden = false;		 		 
        int tagCount = mIgnoreTagSet.length;

        for (int idx = 0; idx < tagCount; idx++) {
            if (mIgnoreTagSet[idx].equals(tagName)) {
                isForbidden = true;
                break;
            }
        }

        return isForbidden;
    }   
    
    
    public static boolean canAccept(byte parentTag, byte childTag) {
        boolean ok = false;
        
        // Tags that cannot have children (img, br, option, textarea, visual, caption) accept
        // nothing, and hidden accepts everything. Table, tr, form and select each accept only
        // their one matching child.
        switch (parentTag) {
        case em_TagImg:
        case em_TagBR:
        case em_TagOption:
        case em_TagTextarea:
        case em_TagVisual:
        case em_TagCation:
            ok = false;
            break;     
        case em_TagHidden:
            ok = true;
            break;
        case em_TagTable:
            switch (childTag) {
            case em_TagTr:
                ok = true;
                break;
            }
            break;
        case em_TagTr:
            switch (childTag) {
            case em_TagTd:
                ok = true;
                break;
            }
            break;
        case em_TagForm:
            switch (childTag) {
            case em_TagInput:
                ok = true;
                break;
            }
            break;
        case em_TagSelect:
            switch (childTag) {
            case em_TagOption:
                ok = true;
                break;
            }
            break;
        // Any other parent accepts every child except root, tr, td, input and option. For example,
        // canAccept(em_TagP, em_TagTd) is false, and canAccept(em_TagDiv, em_TagP) is true.
        default:
            switch (childTag) {
            case em_TagRoot:
            case em_TagTr:
            case em_TagTd:
            case em_TagInput:
            case em_TagOption:
                ok = false;
                break;
            default:
                ok = true;
                break;
            }
            break;
        }
        
        return ok;
    }
    
    // Is the up tag can close, when new tag is coming.
    public static boolean canClosePre(byte parentTag, byte childTag) {
        boolean ok = false;
        
        // Returns whether the currently open parent should be closed when childTag starts. Unknown
        // and leaf-like tags always close, while root and hidden never do.
        switch (parentTag) {
        case em_UnknowTAG:
        case em_TagImg:
        case em_TagBR:
        case em_TagHr:
        case em_TagH:
        case em_TagArea:
        case em_TagInput:
        case em_TagOption:
        case em_TagTextarea:
        case em_TagCation:
        case em_TagVisual:
            ok = true;
            break;
        case em_TagRoot:
        case em_TagHidden:
            ok = false;
            break;
        // Table, tr, form and select stay open only for their own child type. For example, a td
        // arriving inside a tr keeps the tr open, but a p arriving inside a tr closes it.
        case em_TagTable:
            switch (childTag) {
            case em_TagTr:
                ok = false;
                break;
            default:
                ok = true;
            }
            break;
        case em_TagTr:
            switch (childTag) {
            case em_TagTd:
                ok = false;
                break;
            default:
                ok = true;
            }
            break;
        case em_TagForm:
            switch (childTag) {
            case em_TagInput:
                ok = false;
                break;
            default:
                ok = true;
            }
            break;
        // An open anchor is closed only by a root tag, so a new em_TagA inside an open a nests
        // rather than closing it.
        case em_TagA:
            switch (childTag) {
            case em_TagRoot:
                ok = true;
                break;
            }
            break;
        case em_TagSelect:
            switch (childTag) {
            case em_TagOption:
                ok = false;
                break;
            default:
                ok = true;
            }
            break;
        // Every remaining parent (div, p, b, font and so on) closes only when a body or root tag
        // arrives.
        default:
            switch (childTag) {
            case em_TagBody:
            case em_TagRoot:
                ok = true;
                break;
            }
            break;
        }

        return ok;
    }
   
    public static boolean isHalfTag(byte nTagID) {
        boolean isHalfTag = false;
        
        // Only br and hr count here; img is not included, unlike in isOnlyTag.
        switch (nTagID) {
        case em_TagBR:
        case em_TagHr:
            isHalfTag = true;            
            break;
        }
        
        return isHalfTag;
    }
    
    public static boolean isOnlyTag(String name) {
        // This check works on the raw name rather than the code and also includes "img". A null
        // name throws NullPointerException.
        if (name.equals("br") || 
        	name.equals("img") || 
        	name.equals("hr")) {
            return true;
        }
        return false;
    }
    
    public static int MAG_RGB(int a, int b, int c) {
    	return 1;
    }
    
    public static boolean StringEqualsIngoreCase(String szSrc, String szCmp)
    {
    	if ((szSrc == null) || (szCmp == null))
    		return false;
    	// Two nulls, or strings of different lengths, are never equal. After that, each character
    	// pair is compared once case is folded.
    	int nLen = szSrc.length();
    	if (nLen != szCmp.length())
    		return false;
    	char ch1, ch2;
    	for(int i = 0; i < nLen; ++i)
    	{
    		ch1 = szSrc.charAt(i);
    		ch2 = szCmp.charAt(i);
    		// Only ASCII A to Z are lowered, so 'É' and 'é' still differ.
    		if ((ch1 >= 'A') && (ch1 <= 'Z'))
    		{
    			ch1 += 'a';
				ch1 -= 'A';
    		}
    		if ((ch2 >= 'A') && (ch2 <= 'Z'))
    		{
    			ch2 += 'a';
				ch2 -= 'A';
    		}    		
    		if (ch1 != ch2)
    		{
    			return false;
    		}
    	}
    	return true;
    }
    
     
    public static int parseColor(String szColor, int nRadix) {   	
    	int nColor;
    	if (szColor == null)
    		return 0;
//    	1.rgb(2,3,4)
//
//    	2.RGB（）
//
//    	3.color name
//
//    	     hex:

    	int nCnt = 0;
    	// Leading and trailing spaces are dropped first, so " red " still finds the table entry.
    	szColor = szColor.trim();
    	String szPre = null;
    	boolean bRgb = false;
    	// The prefix is recognized only in all-lowercase or all-uppercase form, so "Rgb(" falls
    	// through to the name lookup and gives 0.
    	bRgb = szColor.startsWith("rgb(");
    	if (bRgb == true)
    	{
    		nCnt = "rgb(".length();
    		szPre = "rgb(";
    	}
    	else
    	{
    		bRgb = szColor.startsWith("RGB(");
        	if (bRgb == true)
        	{
        		nCnt = "RGB(".length();
        		szPre = "RGB(";
        	}
    	}
    	if (bRgb == true)
    	{
            try{
            	int nTemp = szColor.indexOf(szPre);
            	nTemp += nCnt;
            	int nRed = 0, nGreen = 0, nBule = 0;
            	// For "rgb(1,2,3)": red is parsed from the text between "(" and the first comma,
            	// green up to the second comma, and blue up to ")". That gives (1<<16)|(2<<8)|3 =
            	// 66051. A missing separator returns 0.
            	int nRet = szColor.indexOf(",");            
              	if (nRet == -1)
              		return 0;
             	String szRed = szColor.substring(nTemp, nRet).trim();
             
            	nRed = Integer.parseInt(szRed);  
            	nTemp = nRet + ",".length();            
              	nRet = szColor.indexOf(",", nTemp);
              	if (nRet == -1)
              		return 0;
              	String szBule = szColor.substring(nTemp, nRet).trim();
              	nGreen = Integer.parseInt(szBule);  
              	nTemp = nRet + ",".length();            
              	nRet = szColor.indexOf(")", nTemp);
              	if (nRet == -1)
              		return 0;
              	String szGreen = szColor.substring(nTemp, nRet);
          		nBule = Integer.parseInt(szGreen);          	
              	nColor = (nRed << 16) | (nGreen << 8) | nBule;
              	return nColor;
            } catch (Exception e) {
                e.printStackTrace();
                nColor = 0;
                return nColor;
            }
    	} else if (szColor.startsWith("#") == true) {
    		try
    		{    		
    			int ret = 0;
    			int i = 0;
    			String szSrc = "";
    			boolean bhex = false;
    			// A "#x" or "#X" prefix forces hexadecimal whatever nRadix is. A plain "#" uses
    			// hex only when nRadix is 16 and decimal otherwise.
    			if (szColor.startsWith("#x") | szColor.startsWith("#X"))
    			{
    				i = 2;
    				bhex = true;
    			}  
    			else
    				i = 1;
    			// Scan the digits accepted by the radix
    			for(; i < szColor.length(); i++)   			   
    			{
    				char ch = szColor.charAt(i);
    				// Scanning stops at the first character that is not a digit in the chosen
    				// base. For example, "#123abc" with radix 10 keeps only "123", while with
    				// radix 16 it keeps all six characters.
    				if ((ch >= '0' && ch <= '9') || ((bhex || (nRadix == 16)) && (ch >= 'a' && ch <= 'f')) || (
							(bhex || (nRadix == 16)) && (ch >= 'A' && ch <= 'F'))) 
						continue;
    				else
    					break;
    			}
    			int nLen = bhex ? i - "#x".length() : i - "#".length();
    			// Only 2 to 7 digits are accepted, so "#f" or an 8-digit value returns 0. For
    			// example, "#ff0000" with radix 16 yields 6 digits and parses to 16711680.
    			if ((nLen <= 1) || (nLen >= 8))
    				return 0;    			
    			if (bhex == true)
    				szSrc = szColor.substring("#x".length() + 0, nLen + "#x".length());
    			else
    				szSrc = szColor.substring("#".length() + 0, nLen + "#".length());
				if ((bhex == true) || (nRadix == 16))
					ret = Integer.parseInt(szSrc, 16);
				else
					ret = Integer.parseInt(szSrc, 10);
    			return ret;
    		}    		 		   
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			return 0;
    		}
    	} else {
    		// Any other form is looked up as a name after trimming; unknown names, and names in a
    		// different case such as "Red", give 0.
    		if (colorTable.containsKey(szColor)) {
    			nColor = ((Integer)colorTable.get(szColor)).intValue();
            } else {
                nColor = 0;
            }	 
    	}
		 	    
        return nColor;
    }
    
    static boolean stringIngoreEqual(String szSrc, String szDst)
    {
    	if ((szSrc == null) || (szDst == null))
    		return false;
    	
		char	pSrc, pDst;
		char	tmp;
		// Only the shorter string's length is compared. As a result, "Abc" and "abcdef" count as
		// equal, and an empty string equals anything that is not null.
		int len = Math.min(szSrc.length(), 
							szDst.length());
		int i = 0;
		for(; i < len; ++i)
		{
			pSrc = szSrc.charAt(i);
			pDst = szDst.charAt(i);
			if ( pSrc >= 'A' && pSrc <= 'Z' )
			{
				tmp = (char)(pSrc - 'A' + 'a');
				pSrc = tmp;
			}
            
			if ( pDst >= 'A' && pDst <= 'Z' )
			{
				tmp = (char)(pDst - 'A' + 'a');
				pDst = tmp;
			}			
            if( pSrc != pDst )
			{  
				return false;
			}                        
		}
		return true;
	}
	    
}
