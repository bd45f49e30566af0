/*
 * Splits an HTML string into tokens one char at a time, with no regular expressions. Each scan
 * call returns a token-type code, and the caller then reads the tag name, attribute name or value
 * from buffers that the next call clears. A state field selects the sub-scanner to use: body text,
 * attributes after a tag name, comment, CDATA, doctype, entity declaration or script. Sub-scanners
 * for delimited blocks return TT_DATA with the content on one call and the END code on the next,
 * tracked by mGotTail. A one-char push-back lets sub-scanners stop on a delimiter without losing
 * it, and char 0 marks end of input.
 */
package com.netease.rpmms.util.html;

public class HTMLScanner {
    /**
     * Body words longer than this are split into several TT_WORD tokens of at most 256 chars.
     */
    public static final int MAX_BUFFER_SIZE = 256;
    public static final int VALUE_LENGTH_WARNNING_SIZE = 256;
    /**
     * Codes returned by scan; 0 (TT_ERROR) is also returned when a tag is malformed or input ends
     * inside an attribute value.
     */
    public static final byte TT_ERROR = 0;
    public static final byte TT_EOF = 1;
    public static final byte TT_TAG_START = 2;
    public static final byte TT_TAG_END = 3;
    public static final byte TT_ATTR = 4;
    public static final byte TT_WORD = 5;
    public static final byte TT_SPACE = 6;
    public static final byte TT_DATA = 7;
    public static final byte TT_COMMENT_START = 8;
    public static final byte TT_COMMENT_END = 9;
    public static final byte TT_CDATA_START = 10;
    public static final byte TT_CDATA_END = 11;
    public static final byte TT_PI_START = 12;
    public static final byte TT_PI_END = 13;
    public static final byte TT_ENTITY_START = 14;
    public static final byte TT_ENTITY_END = 15;
    public static final byte TT_DOCTYPE_START = 16;
    public static final byte TT_DOCTYPE_END = 17;
    private static final byte STATE_BODY = 1;
    private static final byte STATE_COMMENT = 2;
    private static final byte STATE_HEAD = 6;
    private static final byte STATE_SCRIPT = 7;
    private static final int STATE_CDATA = 3;
    private static final int STATE_DOCTYPE = 4;
    private static final int STATE_ENTITY = 5;

    /**
     * One-char push-back; 0 means empty, so pushing back 0 at end of input changes nothing and the
     * next read still reports end.
     */
    private char mInputChar = 0;
    private String mHTML;
    /**
     * Selects the sub-scanner that scan runs; scanTag, scanHead and the block scanners move it,
     * and each block scanner sets it back to body when done.
     */
    private char mScanStatus = STATE_BODY;
    private int mCur = 0;
    /**
     * Cleared at the start of each token by the scanner that builds it, so getValue is only valid
     * until the next scan call.
     */
    private StringBuffer mValue = new StringBuffer(MAX_BUFFER_SIZE);
    private StringBuffer mTagName = new StringBuffer(MAX_BUFFER_SIZE);
    private StringBuffer mAttrName = new StringBuffer(MAX_BUFFER_SIZE);
    private boolean mGotTail = false; // set once the closing sequence of a block has been read
    public HTMLScanner(String html) {
        mHTML = html;//将HTML内容缓存
    }

    public void appendAttName(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            ch = (char) (ch - 'A' + 'a');
        }
        mAttrName.append(ch);
    }

    /**
     * Only ASCII A–Z are lowered, so tag names compare case-insensitively, e.g. "<DIV" gives "div"
     * and "<![CDATA[" matches "![cdata[".
     */
    public void appendTagName(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            ch = (char) (ch - 'A' + 'a');
        }
        mTagName.append(ch);
    }

    public void appendValue(char ch) {
        mValue.append(ch);
    }

    public String getAttName() {
        return mAttrName.toString();
    }

    /**
     * Pushed-back char first, then the next input char; 0 once input is used up, so a literal NUL
     * in the HTML also looks like the end.
     */
    public char getCharFromSource() {
        char ch = 0;

        if (mInputChar != 0) {//已有缓存的字符
            ch = mInputChar;
            mInputChar = 0;
        } else if (mCur < mHTML.length()) {
            ch = mHTML.charAt(mCur);
            mCur++;
        }
        return ch;
    }

    public String getTagName() {
        return mTagName.toString();
    }

    public String getValue() {
        return mValue.toString();
    }

    /**
     * Form feed and space give one space, and a tab gives eight. A newline is reported as a
     * synthetic start tag named "br" with an empty value. Any other char appends nothing and
     * yields TT_SPACE with an empty value.
     */
    char handleWhitespace(char ch) {
        switch (ch) {
        case 12:
        case ' ':
            appendValue(' ');
            break;
        case '\t':
            for (int i = 0; i < 8; i++) {// tab is expanded to spaces
                appendValue(' ');
            }
            break;
        case '\n':// convert new line to <br>
            mTagName.setLength(0);
            appendTagName('b');
            appendTagName('r');
            return TT_TAG_START;
        }
        return TT_SPACE;
    }

    /**
     * '#' counts so that numeric references such as "&#65;" are gathered by scanEntity.
     */
    boolean isAlnum(char ch) {
        return ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
                || (ch >= 'a' && ch <= 'z') || (ch == '#')) ? true : false;
    }

    boolean isWhiteSpace(char ch) {
        return (ch <= ' ' && (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == 12)) ? true
                : false;
    }

    /** push one char back (save for later use) */
    public void pushBack(char ch) {
        mInputChar = ch;
    }

    /**
     * merge is only acted on in scanBody, where it sends space, tab and newline through
     * handleWhitespace. A state with no case here yields TT_ERROR.
     */
    public char scan(boolean merge) {
        char rtn = TT_ERROR;
        switch (mScanStatus) {
        case STATE_CDATA:
            rtn = scanCdata(merge);
            break;
        case STATE_BODY:
            rtn = scanBody(merge);
            break;
        case STATE_COMMENT:
            rtn = scanComment(merge);
            break;
        case STATE_DOCTYPE:
            rtn = scanDocType(merge);
            break;
        case STATE_ENTITY:
            rtn = scanEntityDecl(merge);
            break;
        case STATE_HEAD:
            rtn = scanHead(merge);
            break;
        case STATE_SCRIPT:
            rtn = scanScript(merge);
            break;
        }
        return rtn;
    }

    /**
     * An entity decoded to a single char is handled like a char just read, so "&nbsp;" becomes
     * whitespace and "&gt;abc" becomes the word ">abc". Entities that write their own text return
     * ';' and come back as one word.
     */
    public char scanBody(boolean merge) {
        char ch = getCharFromSource();
        mValue.setLength(0);
        // mValue was cleared above, so an EOF token carries an empty value.
        if (ch == 0) {//文本解析结束
            return TT_EOF;
        } else if (ch == '<') {
            return scanTag(merge);
        } else if (ch == '&') {//对Html字符实体进行转换
            ch = scanEntity(merge);
            // ';' means the entity text is already in mValue
            if (ch == ';') {
                return TT_WORD;
            }
        }

        // Without merge, each whitespace char is its own one-char word, e.g. "a\nb" gives "a",
        // "\n", "b"; '\r' and form feed are handled this way even with merge.
        if (isWhiteSpace(ch)) {//空白字符
            if (merge && (ch == '\n' || ch == '\t' || ch == ' ')) {
                return handleWhitespace(ch);
            } else {
                appendValue(ch);
                return TT_WORD;
            }
        }
        // Reads until end, '<', '&' or whitespace, pushing the delimiter back so the next scan
        // sees it.
        for (;;) {
            appendValue(ch);
            if (mValue.length() >= MAX_BUFFER_SIZE) {

                return TT_WORD;
            }
            ch = getCharFromSource();
            if (ch == 0) {
                pushBack(ch);
                return TT_WORD;
            } else if (ch == '<') {
                pushBack(ch);
                return TT_WORD;
            } else if (ch == '&') {
                pushBack(ch);
                return TT_WORD;
            } else if (isWhiteSpace(ch)) {
                pushBack(ch);
                return TT_WORD;
            }
        }
    }

    /** scan content inside '<![CDATA[' ... ']]>' */
    char scanCdata(boolean merge) {
        // For "<![CDATA[a]]>" the first call returns TT_DATA with "a" (terminator stripped) and
        // sets mGotTail; the next call returns TT_CDATA_END and goes back to body. End of input
        // before "]]>" returns TT_EOF and keeps the CDATA state.
        if (!mGotTail) {
            mValue.setLength(0);
            for (;;) {
                char ch = getCharFromSource();
                if (ch == 0) {
                    return TT_EOF;
                }
                appendValue(ch);
                if (mValue.length() > 2) {
                    char ch0 = mValue.charAt(mValue.length() - 1);
                    char ch1 = mValue.charAt(mValue.length() - 2);
                    char ch2 = mValue.charAt(mValue.length() - 3);
                    if (ch0 == '>' && ch1 == ']' && ch2 == ']') {
                        mGotTail = true;
                        mValue.setLength(mValue.length() - 3);// remove the last three chars
                        return TT_DATA;
                    }
                }

            }
        }

        mScanStatus = STATE_BODY;
        mGotTail = false;
        return TT_CDATA_END;
    }

    /**
     * Same two-step pattern as CDATA, ending at "-->": "<!-- x -->" gives TT_DATA " x " and then
     * TT_COMMENT_END.
     */
    char scanComment(boolean merge) {
        if (!mGotTail) {
            mValue.setLength(0);
            for (;;) {
                char ch = getCharFromSource();
                if (ch == 0) {
                    return TT_EOF;
                }
                appendValue(ch);
                if (mValue.length() > 2) {
                    char ch0 = mValue.charAt(mValue.length() - 1);
                    char ch1 = mValue.charAt(mValue.length() - 2);
                    char ch2 = mValue.charAt(mValue.length() - 3);
                    if (ch0 == '>' && ch1 == '-' && ch2 == '-') {
                        mGotTail = true;
                        mValue.setLength(mValue.length() - 3);// remove the last three chars
                        return TT_DATA;
                    }
                }
            }
        }
        mScanStatus = STATE_BODY;
        mGotTail = false;
        return TT_COMMENT_END;
    }

    /**
     * The value keeps the closing '>', e.g. "<!DOCTYPE html>" yields " html>" before
     * TT_DOCTYPE_END.
     */
    char scanDocType(boolean merge) {
        if (!mGotTail) {
            mValue.setLength(0);
            for (;;) {
                char ch = getCharFromSource();
                if (ch == 0) {
                    return TT_EOF;
                }
                appendValue(ch);
                if (mValue.length() < 0) {
                    continue;
                }
                if (ch == '>') {
                    mGotTail = true;
                    break;
                }
            }
            return TT_DATA;
        } else {
            mScanStatus = STATE_BODY;
            mGotTail = false;
            return TT_DOCTYPE_END;
        }
    }

    /** scan the token next char is '&' */
    char scanEntity(boolean merge) {
        char ch;
        char[] buffer = new char[64];
        int j = 0;

        for (; j < 31; j++) {
            ch = getCharFromSource();
            if (ch == 0) {
                appendValue('&');
                for (int k = 0; k < j; k++) {
                    appendValue(buffer[k]);
                }
                return ';';
            } else if (isAlnum(ch)) {
                buffer[j] = ch;
            } else if (ch == ';') {
                break;
            } else {
                pushBack(ch);
                appendValue('&');
                for (int k = 0; k < j; k++) {
                    appendValue(buffer[k]);
                }
                return ';';
            }
        }
        // The length checks before each stringEqual are what make matches exact, since stringEqual
        // only compares the literal's length; "&gtx;" has j == 3 and is not taken as "gt".
        buffer[j] = 0;
        if (j == 2) {
            if (stringEqual(buffer, "gt")) {
                return '>';
            } else if (stringEqual(buffer, "lt")) {
                return '<';
            }
        } else if (j == 3) {
            if (stringEqual(buffer, "amp")) {
                return '&';
            }
        } else if (j == 4) {
            if (stringEqual(buffer, "nbsp")) {
                return ' ';
            } else if (stringEqual(buffer, "emsp")) {
                return ' ';
            } else if (stringEqual(buffer, "apos")) {
                return '\'';
            } else if (stringEqual(buffer, "quot")) {
                return '"';
            } else if (stringEqual(buffer, "copy")) {
                return '©';
            }
        } else if (j == 5) {
            if (stringEqual(buffer, "raquo")) {
                return '»';
            }
        } else if (j == 6) {
            if (stringEqual(buffer, "middot")) {
                return '·';
            }
        }

        // Numeric references go through HTMLUtility.parseColor with radix 10, and the result is
        // appended as one char only when positive; otherwise the raw text is kept below.
        if (buffer[0] == '#') {
            char ch0 = (char) HTMLUtility.parseColor(new String(buffer), 10);
            if (ch0 > 0) {
                appendValue(ch0);
                return ';';
            }
        }
        appendValue('&');
        for (int k = 0; k < j; k++) {
            appendValue(buffer[k]);
        }
        return ';';
    }

    /**
     * Ends at '>' only when an even number of double quotes has been seen, so in <!ENTITY x "a>b">
     * the inner '>' is kept. The value includes the quotes and the final '>'.
     */
    char scanEntityDecl(boolean merge) {
        if (!mGotTail) {
            mValue.setLength(0);
            int q = 0;
            for (;;) {
                char ch = getCharFromSource();
                if (ch == 0) {
                    return TT_EOF;
                }
                appendValue(ch);
                if (ch == '"') {
                    q++;
                    continue;
                }
                if (ch == '>' && (q & 0x01) == 0) {
                    mGotTail = true;
                    break;
                }
            }
            return TT_DATA;
        } else {
            mScanStatus = STATE_BODY;
            mGotTail = false;
            return TT_ENTITY_END;
        }
    }

    /**
     * Runs after a start tag and reads one attribute per call into mAttrName and mValue, returning
     * TT_ATTR. A '>' ends the tag and goes straight on into body scanning, so that call already
     * returns the first body token. "/>" returns TT_TAG_END with mTagName still holding the tag's
     * name, and a '<' abandons the tag, returning 0.
     */
    char scanHead(boolean merge) {
        char ch = skipWhiteSpace();
        if (ch == '>') {
            mScanStatus = STATE_BODY;
            return scanBody(merge);
        }
        if (ch == '<') {
            mScanStatus = STATE_BODY;
            pushBack(ch);
            return 0;
        }
        if (ch == '/') {
            ch = getCharFromSource();
            if (ch == '>') {
                mScanStatus = STATE_BODY;
                return TT_TAG_END;
            }
            pushBack(ch);
            return 0;
        }
        mAttrName.setLength(0);

        mValue.setLength(0);
        for (;;) {
            if (ch == '=') {
                break;
            }
            if (ch == 0) {
                return TT_EOF;
            }
            if (ch == '>') {
                pushBack(ch);
                return TT_ATTR;
            }
            // A name followed by whitespace but no '=' is a bare attribute, e.g. "checked"; the
            // char read ahead is pushed back for the next call.
            if (isWhiteSpace(ch)) {
                char ch0 = skipWhiteSpace();
                if (ch0 != '=') {
                    pushBack(ch0);
                    return TT_ATTR;
                }
                break;
            }
            if (ch == '<') {
                mScanStatus = STATE_BODY;
                pushBack(ch);
                return 0;
            }
            appendAttName(ch);
            ch = getCharFromSource();
        }
        // Quoted values may hold whitespace and '>' and decode entities; end of input before the
        // closing quote returns 0.
        ch = skipWhiteSpace();
        if (ch == '"') {
            for (;;) {
                ch = getCharFromSource();
                if (ch == 0) {
                    return 0;
                }
                if (ch == '"') {
                    break;
                }
                if (ch == '&') {
                    ch = scanEntity(merge);
                    if (ch == ';') {
                        continue;
                    }
                }
                appendValue(ch);
            }
            return TT_ATTR;
        }

        if (ch == '\'') {
            for (;;) {
                ch = getCharFromSource();
                if (ch == 0) {
                    return 0;
                }
                if (ch == '\'') {
                    break;
                }
                if (ch == '&') {
                    ch = scanEntity(merge);
                    if (ch == ';') {
                        continue;
                    }
                }
                appendValue(ch);
            }
            return TT_ATTR;
        }

        // An unquoted value ends at whitespace (consumed) or '>' (pushed back so the next call
        // ends the tag).
        for (;;) {
            if (isWhiteSpace(ch)) {
                return TT_ATTR;
            }
            if (ch == '>') {
                pushBack(ch);
                return TT_ATTR;
            }

            appendValue(ch);
            ch = getCharFromSource();
            if (ch == 0) {
                return 0;
            }
        }
    }

    /**
     * Same two-step pattern ending at "?>", but only '>' is removed, so the value keeps the
     * trailing '?'.
     */
    char scanPi(boolean merge) {
        if (!mGotTail) {
            mValue.setLength(0);
            for (;;) {
                char ch = getCharFromSource();
                if (ch == 0) {
                    return TT_EOF;
                }
                appendValue(ch);
                if (mValue.length() > 1) {
                    char ch0 = mValue.charAt(mValue.length() - 1);
                    char ch1 = mValue.charAt(mValue.length() - 2);
                    if (ch0 == '>' && ch1 == '?') {
                        mGotTail = true;
                        mValue.setLength(mValue.length() - 1);// remove '>'
                        return TT_DATA;

                    }
                }
            }
        }

        mScanStatus = STATE_BODY;
        mGotTail = false;
        return TT_PI_END;
    }

    //按空白字符将纯文本拆分为单词
    public char scanPlainText() {
        char ch = getCharFromSource();
        mValue.setLength(0);
        if (ch == 0) {//文本解析结束
            return TT_EOF;
        }

        if (isWhiteSpace(ch)) {//空白字符
            return handleWhitespace(ch);
        }
        for (;;) {
            appendValue(ch);//其他字符保持不变
            ch = getCharFromSource();
            if (ch == 0) {//文本解析结束
                return (char) (mValue.length() > 0 ? TT_WORD : TT_EOF);
            } else if (isWhiteSpace(ch)) {//空白字符
                pushBack(ch);
                return TT_WORD;
            }
        }
    }

    /** search for "</script" */
    char scanScript(boolean merge) {
        mTagName.setLength(0);
        for (char ch = getCharFromSource(); ch != 0; ch = getCharFromSource()) {
            if (ch == '<') {
                for (;;) {
                    char ch0 = getCharFromSource();
                    if (ch0 == 0) {
                        return TT_EOF;
                    }
                    if (ch0 == '<') {
                        pushBack(ch0);
                        break;
                    }
                    if (isWhiteSpace(ch0)) {
                        continue;
                    }
                    if (ch0 == '>') {
                        break;
                    }
                    appendTagName(ch0);
                }
                if (stringEqual(mTagName, "/script")) {
                    mScanStatus = STATE_BODY;
                    return 0;
                }
                mTagName.setLength(0);
            }
        }
        return TT_EOF;
    }

    //扫描HTML标签
    public char scanTag(boolean merge) {
        mTagName.setLength(0);
        boolean closeTag = false;
        char ch = getCharFromSource();
        if (ch == '/') {
            closeTag = true;
        }
        if (closeTag) {//</标签
            ch = getCharFromSource();
        }
        while (ch != 0) {
            if (isWhiteSpace(ch)) {
                ch = skipWhiteSpace();
                break;
            }
            if (ch == '/') {
                break;
            }
            if (ch == '>') {
                break;
            }
            if (ch == '<') {
                mScanStatus = STATE_BODY;
                pushBack(ch);
                return 0;
            }
            appendTagName(ch);
            switch (mTagName.length()) {
            case 3:
                if (stringEqual(mTagName, "!--")) {
                    mScanStatus = STATE_COMMENT;
                    return TT_COMMENT_START;
                }
                break;
            case 7:
                if (stringEqual(mTagName, "!entity")) {
                    mScanStatus = STATE_ENTITY;
                    return TT_ENTITY_START;
                }
                break;
            case 8:
                if (stringEqual(mTagName, "![cdata[")) {
                    mScanStatus = STATE_CDATA;
                    return TT_CDATA_START;
                }
                if (stringEqual(mTagName, "!doctype")) {
                    mScanStatus = STATE_DOCTYPE;
                    return TT_DOCTYPE_START;
                }
                break;
            }
            ch = getCharFromSource();
        }
        // Input ended inside the tag name.
        if (ch == 0) {
            return 0;
        }
        if (closeTag) {
            return (char) (ch == '>' ? TT_TAG_END : 0);
        }
        pushBack(ch);
        mScanStatus = STATE_HEAD;
        if (stringEqual(mTagName, "script")) {
            mScanStatus = STATE_HEAD;
            return TT_TAG_START;
        }
        return TT_TAG_START;
    }

    /**
     * Returns the first non-whitespace char, already consumed, or 0 at end of input.
     */
    char skipWhiteSpace() {
        for (char ch = getCharFromSource(); ch != 0; ch = getCharFromSource()) {
            if (!isWhiteSpace(ch)) {
                return ch;
            }
        }
        return 0;
    }

    /** compares only up to the length of the shorter one */
    boolean stringEqual(StringBuffer str1, String str2) {
        if (str1 == null || str2 == null) {//确保引用有效
            return false;
        }
        // Because of this, "div" and "d" compare equal; callers check lengths first where exact
        // matches matter.
        int len = Math.min(str1.length(), str2.length());
        for (int i = 0; i < len; i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** compares only up to the length of the shorter one */
    boolean stringEqual(char[] buffer, String str) {
        if (buffer == null || str == null) {
            return false;
        }
        int len = Math.min(buffer.length, str.length());
        for (int i = 0; i < len; i++) {
            if (buffer[i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
