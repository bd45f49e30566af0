/*
 * Converts an HTML string into its readable text, stopping once the output reaches minSize
 * characters. It pulls tokens from HTMLScanner one at a time and reads the tag name or value after
 * each call. Tags become separators and words become output. Local flags carry state between
 * tokens: block elements (p, div, table, tr) that defer a line break, whether the last output was
 * a space, how deeply pre and style are nested, and the name of a forbidden tag whose content is
 * skipped until its closing tag. The loop ends by throwing an exception, which is caught so the
 * text gathered so far is returned.
 */
package com.netease.rpmms.util.html;

/**
 * 从HTML数据中过滤出其中可读的文字，不使用正则表达式
 */
public class HTMLParser {
    /**
     * Each separator counts 1 toward size and each text token counts its full length, and scanning
     * stops as soon as size reaches minSize. A whole token is always appended first, so with
     * minSize 3 and input "hello" the result is "hello" (size 5). Separators are a single space
     * when honourBReturn is true and a newline otherwise. Returns null when html is null.
     */
    public static String parserHTML2Plain(String html, int minSize,
            boolean honourBReturn) {
        HTMLScanner helper = new HTMLScanner(html);
        String rtn = null;
        // With html null nothing is scanned and rtn stays null.
        if (helper != null && html != null) {
            StringBuffer result = new StringBuffer(255);
            int styleDepth = 0; // number of currently open <style> elements
            // Set by a closing p/div/table/tr; the next other closing tag then emits one
            // separator.
            boolean closeBreakLine = false;
            // True after a tag or an emitted space, so a following single space is dropped outside
            // pre, which collapses runs of whitespace.
            boolean strip = false;
            int type;
            // Holds the name of a forbidden tag while its content is skipped; set to "" again when
            // the matching end tag arrives.
            String tagBody = null;
            int size = 0;
            String lastTag = null;
            // Set by an opening block tag; the break is written before the next text token or the
            // next opening tag that is not a block tag.
            boolean breakLine = false;
            int pre = 0;

            // This loop never exits normally: end of input and reaching minSize both throw, and
            // any other exception also lands in the empty catch below, so partial text is always
            // kept.
            try {
                while (true) {
                    // inside <pre> the scanner turns new lines into <br>
                    type = helper.scan(pre > 0);
                    switch (type) {
                    case HTMLScanner.TT_EOF:
                        throw new Exception("eof");
                    case HTMLScanner.TT_TAG_START: {
                        String tagName = helper.getTagName();
                        // While inside a forbidden tag, every nested opening tag is skipped
                        // without touching lastTag.
                        if (tagBody != null && tagBody.length() > 0) {
                            strip = true;
                            closeBreakLine = false;
                            continue;
                        }
                        if (HTMLUtility.isIgnoreTag(tagName)) {
                            lastTag = tagName;
                            strip = true;
                            closeBreakLine = false;
                            continue;
                        }

                        // Counted as depth so that nested style elements keep text suppressed
                        // until the last one closes.
                        if (tagName != null && tagName.equals("style")) {
                            styleDepth++;
                            lastTag = tagName;
                            closeBreakLine = false;
                            strip = true;
                            continue;
                        }

                        // The pre depth is raised before the ignore and forbidden checks, so a pre
                        // tag that also matches them still switches the scanner to merge mode.
                        if (tagName != null && tagName.equals("pre")) {
                            ++pre;
                        }
                        if (HTMLUtility.isIgnoreTag(tagName)) {
                            lastTag = tagName;
                            closeBreakLine = false;
                            strip = true;
                            continue;
                        }

                        if (HTMLUtility.isForbiddenTag(tagName)) {
                            tagBody = tagName;
                            lastTag = tagName;
                            closeBreakLine = false;
                            strip = true;
                            continue;
                        }

                        // br and h1–h6 emit a separator at once rather than deferring it like
                        // block tags.
                        if (tagName.equals("br")) {
                            if (honourBReturn) {
                                result.append(" ");
                            } else {
                                result.append("\n");
                            }
                            size++;
                            if (size >= minSize) {
                                throw new Exception("eof");
                            }
                        } else if (tagName.equals("h1") || tagName.equals("h2")
                                || tagName.equals("h3") || tagName.equals("h4")
                                || tagName.equals("h5") || tagName.equals("h6")) {
                            if (honourBReturn) {
                                result.append(" ");
                            } else {
                                result.append("\n");
                            }
                            size++;
                            if (size >= minSize) {
                                throw new Exception("eof");
                            }
                        } else if (tagName.equals("p") || tagName.equals("div")
                                || tagName.equals("table")
                                || tagName.equals("tr")) {
                            breakLine = true;
                        } else {
                            // Any other opening tag flushes a pending block break, e.g. "<p><b>x"
                            // gives "\nx".
                            if (breakLine) {
                                if (honourBReturn) {
                                    result.append(" ");
                                } else {
                                    result.append("\n");
                                }
                                size++;
                                if (size >= minSize) {
                                    throw new Exception("eof");
                                }
                            }
                            breakLine = false;
                        }
                        lastTag = tagName;
                        closeBreakLine = false;
                        strip = true;
                        continue;
                    }
                    case HTMLScanner.TT_TAG_END: {
                        strip = true;
                        String tagName = helper.getTagName();

                        // Depth is only lowered for a matching close and clamped at zero, so a
                        // stray "</pre>" cannot make it negative.
                        if (pre > 0 && tagName != null
                                && tagName.equals("pre")) {
                            pre--;
                            if (pre < 0) {
                                pre = 0;
                            }
                        }
                        if (styleDepth > 0 && tagName != null
                                && tagName.equals("style")) {
                            styleDepth--;
                            if (styleDepth < 0) {
                                styleDepth = 0;
                            }
                        }
                        // Inside a forbidden tag, end tags are skipped; only one whose name equals
                        // tagBody ends the skipping.
                        if (tagBody != null && tagBody.length() > 0) {
                            if (tagBody.equals(tagName)) {
                                tagBody = "";
                            }
                            continue;
                        }
                        // A closing block tag defers its break; it is written only if another
                        // non-block end tag follows, e.g. "</p></b>" gives one separator.
                        if (tagName.equals("p") || tagName.equals("div")
                                || tagName.equals("table")
                                || tagName.equals("tr")) {
                            closeBreakLine = true;
                        } else {
                            if (closeBreakLine) {
                                if (honourBReturn) {
                                    result.append(" ");
                                } else {
                                    result.append("\n");
                                }
                                size++;
                                if (size >= minSize) {
                                    throw new Exception("eof");
                                }
                            }
                            closeBreakLine = false;
                        }
                        continue;
                    }
                    case HTMLScanner.TT_WORD:
                        break;
                    case HTMLScanner.TT_SPACE:
                        // A space token is processed only directly after text and outside style;
                        // strip is then set so the next space token is dropped.
                        if (!strip && styleDepth <= 0) {
                            strip = true;
                            break;
                        }
                        continue;
                    default:
                        continue;
                    }

                    // Text is dropped inside a forbidden tag or style, and also while the most
                    // recent tag is an ignored one, since lastTag keeps that value until another
                    // tag arrives.
                    if ((tagBody != null && tagBody.length() > 0)
                            || HTMLUtility.isIgnoreTag(lastTag)
                            || styleDepth > 0) {
                        continue;
                    }
                    String token = helper.getValue();
                    // Tokens starting with a control char below 32 are dropped, e.g. the one-char
                    // words "\n" or "\r" that the scanner returns outside pre.
                    if (token.length() > 0 && token.charAt(0) < 32) {
                        continue;
                    }
                    if (token.equals(" ")) {
                        // Inside pre a repeated space is kept, so preformatted spacing survives.
                        if (pre == 0 && strip) {
                            continue;
                        }
                        strip = true;
                    } else {
                        strip = false;
                    }
                    if (token.equals("\n")) {
                        if (honourBReturn) {
                            result.append(" ");
                        } else {
                            result.append("\n");
                        }
                    }

                    // A pending block break is written before the text, e.g. "<p>hi" gives "\nhi".
                    if (breakLine) {
                        if (honourBReturn) {
                            result.append(" ");
                        } else {
                            result.append("\n");
                        }
                        size++;
                        if (size >= minSize) {
                            throw new Exception("eof");
                        }
                    }
                    result.append(token);
                    size += token.length();
                    if (size >= minSize) {
                        throw new Exception("eof");
                    }
                    breakLine = false;
                }
            } catch (Exception ex) {
            }
            // Reached both on end of input and when minSize was hit, since both leave through the
            // catch.
            rtn = result.toString();
        }
        return rtn;
    }
}
