/*
 * Turns a UTF-8 markup stream into calls on a PageParser. parse resets the per-document state,
 * then loops over next(): '<' goes to parseMarkup, '&' goes to parseReference, and every other
 * character goes into the text buffer. flushText reports that buffer at each tag boundary,
 * collapsing white space and using lineStart and textLeadingSpace so the space between two inline
 * elements is kept. Open tags sit on tagStack, and endTag unwinds it to the matching entry. Input
 * passes through three layers: a one-character unread slot, a stack of pushed strings for expanded
 * "&$NAME;" variables, and a 256-character buffer over the reader.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class HtmlTokenizer {

    /**
     * Maps the token held in tokenChars through charTable in tokenState. For a "&$NAME;" token it
     * maps the value found in entities instead, and the result stays -1 when entities is null,
     * NAME is absent or the value is empty. For example, "&$x;" has tokenLength 4, so the name is
     * the single character at index 2.
     */
    public int resolveToken() {
        int c = -1;
        if(tokenLength >= 3 && tokenChars[0] == '&' && tokenChars[1] == '$' &&
           tokenChars[tokenLength - 1] == ';') {
            if(entities != null) {
                String name = new String(tokenChars, 2, tokenLength - 3);
                String value;
                if((value = (String)entities.get(name)) != null &&
                   value.length() > 0)
                    c = charTable.map(tokenState, value.toCharArray(), 0,
                                      value.length());
            }
        } else
            c = charTable.map(tokenState, tokenChars, 0, tokenLength);
        return c;
    }

    /**
     * Pushed strings are read before the reader, highest pushDepth first. A level that is used up
     * is cleared and popped, so the loop falls through to the level below and ends with pushDepth
     * at -1.
     */
    public int readChar() throws IOException {
        int c;
        for(; pushDepth >= 0; pushDepth--) {
            String pushedStr = pushedStrings[pushDepth];
            if(pushedPos[pushDepth] < pushedStr.length())
                return pushedStr.charAt(pushedPos[pushDepth]++);
            pushedStrings[pushDepth] = null;
            pushedPos[pushDepth] = 0;
        }

        // The buffer is refilled only once it is consumed. Because parse leaves readPos at or past
        // readLimit, the first call always reads.
        if(readPos >= readLimit) {
            readPos = 0;
            readLimit = 0;
            int n;
            // End of the reader returns -1 before charCount is touched.
            if((n = reader.read(readBuffer, 0, readBuffer.length)) == -1)
                return n;
            if(n > readBuffer.length)
                n = readBuffer.length;
            readLimit = n;
        }
        // U+00A0 (no-break space) is read as an ordinary space, so flushText collapses it like any
        // other white space.
        if((c = readBuffer[readPos++]) == 160)
            c = 32;
        charCount++;
        // Once 262144 characters have come from the reader, each further call returns -1 and the
        // document is cut off there. Characters of pushed strings return earlier and are not
        // counted.
        if(charCount > 262144)
            return -1;
        return c;
    }

    public HtmlTokenizer() {
    }

    /* token types */
    private static final int TOKEN_TEXT = 0;
    private static final int TOKEN_START_TAG = 1;
    private static final int TOKEN_END_TAG = 2;

    /* tags that never have content: no end tag is expected */
    private static final int[] VOID_TAGS = {
        9625,  // base
        11163, // area
        11206, // br
        11551, // img
        11667, // input
        12887, // progress
        10981, // page (the root directive)
        12177, // html
        12301, // title
        11129, // meta
        11454, // link
        11890, // hr
        11779, // wbr
        11100, // col
        10983  // param
    };

    /* tags that start a line in the layout: br and the edges of blocks (html, body, page, div, form, repeater, ol, ul,
       li, table, tr, td), an option of a list, the title */
    private static final int[] LINE_TAGS = {
        11206, 12177, 10982, 10981, 10621, 11440, 11851, 12022, 12670, 11374, 11355, 13258, 11635, 12554, 12301
    };

    /**
     * Holds the pending text run and grows by doubling. addStyles and the raw-text path reuse it
     * as scratch space.
     */
    private char[] text = new char[256];
    private int textLength = 0;
    /**
     * Set when a whitespace-only run was dropped after inline content, so the next text run is
     * reported with a leading space.
     */
    private boolean textLeadingSpace = false;
    /* no inline content yet on the line, or a space shown last: white space here shows nothing */
    private boolean lineStart = true;
    /**
     * Number of tagStack entries in use; the innermost open tag is at tagDepth - 1.
     */
    private int tagDepth = 0;
    /**
     * -2 marks the slot as empty, because -1 is the end-of-input value.
     */
    private int unread = -2;

    /**
     * Reads exactly length bytes of UTF-8 markup from input (all of it when
     * length is negative) and reports it to handler: handleStartTag for each
     * start tag (with its attributes, codes as CharMapper gives them),
     * handleText for each run of text, handleEndTag for each end tag (and for
     * tags left open), then endDocument. "&name;" and "&#N;" are decoded;
     * "&$NAME;" is replaced by entities.get(NAME) (read as markup), by string
     * NAME_STR or NAME of the string table, or kept as written for a
     * repeater to fill in. The contents of script and style are skipped.
     */
    public final void parse(java.io.InputStream input, int length, PageParser handler, PageState context, Hashtable entityTable) throws Exception {
        reader = new Utf8Reader(input, length < 0 ? -1 : length);
        tagHandler = handler;
        listener = context;
        entities = entityTable;
        endOfInput = false;
        inScript = false;
        inComment = false;
        charCount = 0;
        lineCount = 0;
        columnCount = 0;
        // With readPos at or past readLimit, the first readChar goes straight to the reader.
        readPos = readBuffer.length;
        readLimit = 0;
        // -1 means no pushed strings are active.
        pushDepth = -1;
        tagDepth = 0;
        textLength = 0;
        textLeadingSpace = false;
        lineStart = true;
        unread = -2;
        // The finally block drops the per-document references even when a handler throws. Setting
        // endOfInput makes any later next() return -1.
        try {
            int c;
            while((c = next()) != -1) {
                if(c == '<') {
                    parseMarkup();
                } else if(c == '&') {
                    parseReference(false);
                } else {
                    appendText((char)c);
                }
            }
            // Text after the last tag would otherwise never be reported.
            flushText();
            // Tags still open at the end are closed innermost first, so the handler always sees a
            // matching end for each pushed start.
            while(tagDepth > 0) {
                tagDepth--;
                tagHandler.handleEndTag(listener, tagStack[tagDepth]);
            }
            tagHandler.endDocument(listener);
        } finally {
            endOfInput = true;
            reader = null;
            tagHandler = null;
            listener = null;
            entities = null;
            tagBuffer.clear();
        }
    }

    /**
     * A pushed-back character is returned before anything else and bypasses the line and column
     * counters, since it was counted when first read. After the first -1, endOfInput keeps every
     * later call at -1. U+FEFF is skipped by a recursive call but still counts as a column.
     */
    private int next() throws IOException {
        int c;
        if(unread != -2) {
            c = unread;
            unread = -2;
            return c;
        }
        if(endOfInput) {
            return -1;
        }
        if((c = readChar()) == -1) {
            endOfInput = true;
            return -1;
        }
        lastChar = c;
        if(c == '\n') {
            lineCount++;
            columnCount = 0;
        } else {
            columnCount++;
        }
        if(c == '\uFEFF') {
            return next();
        }
        return c;
    }

    private void pushBack(int c) {
        unread = c;
    }

    /**
     * The same white-space set HTML uses; U+00A0 never reaches it because readChar turns it into a
     * space.
     */
    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * ASCII letters, digits, '-', '_', ':' and '.'; any other character, non-ASCII letters
     * included, ends a name.
     */
    private static boolean isNameChar(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == ':' || c == '.';
    }

    /**
     * The buffer doubles when full, for example from 256 to 512 when the 257th character arrives.
     */
    private void appendText(char c) {
        if(textLength == text.length) {
            char[] grown = new char[text.length * 2];
            System.arraycopy(text, 0, grown, 0, textLength);
            text = grown;
        }
        text[textLength++] = c;
    }

    /*
     * text: runs of white space become one space; a leading space is reported apart, as is a run of white space
     * alone after inline content (the space between two inline elements), except at the start of a line
     */
    private void flushText() throws Exception {
        if(textLength == 0) {
            return;
        }
        // The innermost open tag code, or -1 when the text is outside every tag.
        int top = tagDepth > 0 ? tagStack[tagDepth - 1] : -1;
        int length = textLength;
        textLength = 0;
        // A whitespace-only run is not reported. If inline content came before it (lineStart
        // false), it is remembered as a leading space for the next run.
        if(!Utf8Util.hasNonBlank(text, 0, length)) {
            textLeadingSpace = !lineStart;
            return;
        }
        int out = 0;
        boolean space = false;
        boolean leading = textLeadingSpace;
        // The run is compacted in place, which works because out never passes i. Leading white
        // space only sets leading, and each inner run becomes one space written before the next
        // visible character. For example, "  a \n b " gives leading true and "a b " with a
        // trailing space.
        for(int i = 0; i < length; i++) {
            char c = text[i];
            if(isSpace(c)) {
                if(out == 0) {
                    leading = true;
                } else {
                    space = true;
                }
            } else {
                if(space) {
                    text[out++] = ' ';
                    space = false;
                }
                text[out++] = c;
            }
        }
        if(space) {
            text[out++] = ' ';
        }
        // A leading space is dropped when the run starts a line.
        leading = leading && !lineStart;
        textLeadingSpace = false;
        // A run that ends in white space leaves a shown space, so white space right after it shows
        // nothing.
        lineStart = space;
        tokenType = TOKEN_TEXT;
        tagHandler.handleText(top, text, 0, out, true, leading);
    }

    /* raw text of textarea: kept as written, references decoded */
    private void flushRawText() throws Exception {
        // Unlike flushText, this keeps white space as written, passes false for both flags, and
        // reports nothing for an empty buffer.
        int top = tagDepth > 0 ? tagStack[tagDepth - 1] : -1;
        int length = textLength;
        textLength = 0;
        if(length > 0) {
            tokenType = TOKEN_TEXT;
            tagHandler.handleText(top, text, 0, length, false, false);
        }
    }

    /*
     * After '&': a character reference, a template variable or a plain '&'.
     * The decoded text goes to the text buffer, or to value when given.
     */
    private void parseReference(boolean inValue) throws IOException {
        tokenLength = 0;
        tokenChars[tokenLength++] = '&';
        int c;
        // Collects name characters, '#' and '$' into tokenChars, stopping at the first other
        // character or at 64 characters. The stopping character has already been read, so it is
        // either handled as ';' below or pushed back.
        while((c = next()) != -1 && tokenLength < 64 && (isNameChar(c) || c == '#' || c == '$') && tokenLength < tokenChars.length - 1) {
            tokenChars[tokenLength++] = (char)c;
        }
        // Only a terminating ';' makes a reference; without it, the characters fall through to the
        // literal path at the end.
        if(c == ';') {
            tokenChars[tokenLength++] = ';';
            tokenState = CharMapper.STATE_ENTITY;
            int mapped = resolveToken();
            if(mapped >= 0) {
                // A reference that maps to 160 becomes a plain space, matching readChar.
                emit(mapped == 160 ? ' ' : (char)mapped, inValue);
                return;
            }
            // For an unresolved "&$NAME;" with a non-empty NAME, entities is tried first and then
            // lookupString. A value found is pushed as a new level, so readChar returns its
            // characters next and they are parsed as markup, including nested references. When all
            // five levels are in use, the reference produces no output.
            if(tokenLength > 3 && tokenChars[1] == '$') {
                String name = new String(tokenChars, 2, tokenLength - 3);
                String value = null;
                if(entities != null) {
                    value = (String)entities.get(name);
                }
                if(value == null) {
                    value = lookupString(name);
                }
                if(value != null) {
                    if(pushDepth < pushedStrings.length - 1) {
                        pushDepth++;
                        pushedStrings[pushDepth] = value;
                        pushedPos[pushDepth] = 0;
                    }
                    return;
                }
            }
            // A "&...;" that nothing resolves is kept exactly as written.
            for(int i = 0; i < tokenLength; i++) {
                emit(tokenChars[i], inValue);
            }
            return;
        }
        // Without a ';' the collected characters are emitted literally, and the stopper is pushed
        // back to be parsed normally. For example, "&<b>" emits "&" and '<' then starts a tag.
        for(int i = 0; i < tokenLength; i++) {
            emit(tokenChars[i], inValue);
        }
        if(c != -1) {
            pushBack(c);
        }
    }

    /**
     * Non-null only while readAttributes reads a value; emit writes decoded references into it
     * when inValue is true.
     */
    private StringBuffer value = null;

    private void emit(char c, boolean inValue) {
        if(inValue) {
            value.append(c);
        } else {
            appendText(c);
        }
    }

    /* "&$12_STR;" is string 12; "&$css_dir_NAME;" is name_ltr or name_rtl; other names are string keys */
    private static String lookupString(String name) {
        // A prefix that is not a number, or any exception from StringTable, yields null, so the
        // caller keeps the reference literal. For "12_STR" the last four characters are cut,
        // leaving "12".
        try {
            if(name.endsWith("_STR")) {
                return StringTable.getString(Integer.parseInt(name.substring(0, name.length() - 4)));
            }
            if(name.startsWith("css_dir_")) {
                // substring(8) removes the eight characters of "css_dir_"; the suffix is "_rtl"
                // only when the first text direction is "RTL".
                return name.substring(8).toLowerCase() + ("RTL".equals(Locale.textDirections[0]) ? "_rtl" : "_ltr");
            }
            return StringTable.getStringByKey(name);
        } catch (Exception e) {
            return null;
        }
    }

    /* after '<' */
    private void parseMarkup() throws Exception {
        // Declarations, comments and processing instructions flush pending text first, so text
        // before them is reported in document order.
        int c = next();
        if(c == '!') {
            flushText();
            skipDeclaration();
            return;
        }
        if(c == '?') {
            flushText();
            skipTo('>');
            return;
        }
        // "</" not followed by a name character stays text. For "</>", the text "</" is kept and
        // '>' is pushed back and read as text too.
        if(c == '/') {
            int d = next();
            if(!isNameChar(d)) {
                appendText('<');
                appendText('/');
                if(d != -1) {
                    pushBack(d);
                }
                return;
            }
            flushText();
            int code = readName(d, CharMapper.STATE_TAG);
            // Anything after the end-tag name up to '>' is ignored.
            skipTo('>');
            endTag(code);
            return;
        }
        // '<' followed by end of input, a non-name character, '-', '.' or a digit is literal text.
        // For example, "a <3" keeps "<3".
        if(c == -1 || !isNameChar(c) || c == '-' || c == '.' || c >= '0' && c <= '9') {
            appendText('<');
            if(c != -1) {
                pushBack(c);
            }
            return;
        }
        flushText();
        int code = readName(c, CharMapper.STATE_TAG);
        // Lowercased copy of the name, used for the script and style comparisons below.
        String name = new String(tokenChars, 0, tokenLength).toLowerCase();
        boolean selfClosing = readAttributes();
        startTag(code, selfClosing);
        if(!selfClosing) {
            // Script content is consumed without being kept, and readRawTo also consumes
            // "</script>", so the end event has to be raised here.
            if(name.equals("script")) {
                inScript = true;
                skipRaw(name);
                inScript = false;
                endTag(code);
            } else if(name.equals("style")) {
                inScript = true;
                readRaw(name);
                inScript = false;
                addStyles();
                endTag(code);
            } else if(code == 11844) {
                readRaw(name);
                flushRawText();
                endTag(code);
            }
        }
    }

    /* reads a name starting with first into tokenChars; returns its code */
    private int readName(int first, int state) throws IOException {
        // Name characters are lowercased into tokenChars and truncated at 256, although the rest
        // of the name is still consumed. The first character after the name is pushed back, and
        // the returned code is charTable's mapping in the given state.
        tokenLength = 0;
        int c = first;
        while(c != -1 && isNameChar(c)) {
            if(tokenLength < tokenChars.length) {
                tokenChars[tokenLength++] = (char)Character.toLowerCase((char)c);
            }
            c = next();
        }
        if(c != -1) {
            pushBack(c);
        }
        tokenState = state;
        return charTable.map(state, tokenChars, 0, tokenLength);
    }

    /* reads the attributes up to '>' into tagBuffer; true when the tag ends with "/>" */
    private boolean readAttributes() throws IOException {
        // tagBuffer is cleared per tag, and the same AttributeMap object is passed to every
        // handleStartTag.
        tagBuffer.clear();
        boolean selfClosing = false;
        int c;
        while(true) {
            c = next();
            while(c != -1 && isSpace(c)) {
                c = next();
            }
            if(c == -1 || c == '>') {
                return selfClosing;
            }
            // '/' counts as self-closing only when '>' follows it, white space aside, because any
            // later attribute resets the flag. "<br/>" gives true; "<a / href=x>" gives false.
            if(c == '/') {
                selfClosing = true;
                continue;
            }
            selfClosing = false;
            // Stray characters such as an unmatched quote are skipped.
            if(!isNameChar(c)) {
                continue;
            }
            int code = readName(c, CharMapper.STATE_ATTRIBUTE);
            String name = new String(tokenChars, 0, tokenLength);
            c = next();
            while(c != -1 && isSpace(c)) {
                c = next();
            }
            // An attribute without '=' is stored with its lowercased name as its value, as in
            // "checked".
            if(c != '=') {
                tagBuffer.put(code, name);
                if(c != -1) {
                    pushBack(c);
                }
                continue;
            }
            c = next();
            while(c != -1 && isSpace(c)) {
                c = next();
            }
            value = new StringBuffer();
            // A quoted value runs to the matching quote and may hold spaces and '>'. An unquoted
            // value stops at white space or '>', and that '>' is pushed back so the outer loop
            // ends the tag.
            if(c == '"' || c == '\'') {
                int quote = c;
                while((c = next()) != -1 && c != quote) {
                    // References inside values are decoded into value rather than into the text
                    // buffer.
                    if(c == '&') {
                        parseReference(true);
                    } else {
                        value.append((char)c);
                    }
                }
            } else {
                while(c != -1 && !isSpace(c) && c != '>') {
                    if(c == '&') {
                        parseReference(true);
                    } else {
                        value.append((char)c);
                    }
                    c = next();
                }
                if(c == '>') {
                    pushBack(c);
                }
            }
            tagBuffer.put(code, value.toString());
            value = null;
        }
    }

    private void startTag(int code, boolean selfClosing) throws Exception {
        // li, option, tr and td close an open one of their kind (tr also an open td)
        if(code == 11374 || code == 12554 || code == 13258 || code == 11635) {
            // A new row first closes an open cell, so the row check below sees the row on top. For
            // "<tr><td>a<tr>", the td is ended, then the tr, then the new tr is pushed.
            if(code == 13258 && tagDepth > 0 && tagStack[tagDepth - 1] == 11635) {
                endTag(11635);
            }
            if(tagDepth > 0 && tagStack[tagDepth - 1] == code) {
                endTag(code);
            }
        }
        // Line tracking is updated before the handler sees the tag.
        lineEdge(code);
        tokenType = TOKEN_START_TAG;
        tagStart = code;
        tagHandler.handleStartTag(listener, code, tagBuffer, selfClosing);
        // Void tags are never pushed and get no end event. A self-closing non-void tag gets its
        // end event immediately.
        if(isVoid(code)) {
            return;
        }
        if(selfClosing) {
            tagHandler.handleEndTag(listener, code);
            return;
        }
        // At 512 open tags, further tags are reported as opened and closed at once.
        if(tagDepth == tagStack.length) {
            // too deep: keep the tree as it is
            tagHandler.handleEndTag(listener, code);
            return;
        }
        tagStack[tagDepth++] = code;
    }

    /* closes code and every tag opened inside it; an end tag that matches nothing is dropped */
    private void endTag(int code) throws Exception {
        // End tags also update line tracking, so "</div>" starts a new line as well.
        lineEdge(code);
        tokenType = TOKEN_END_TAG;
        // An end tag for a void element, such as "</br>", is ignored.
        if(isVoid(code)) {
            return;
        }
        int i = tagDepth - 1;
        // Finds the nearest matching open tag from the top, and everything above it is closed
        // innermost first. With [html, body, b, i], "</b>" reports i and then b, leaving depth 2.
        while(i >= 0 && tagStack[i] != code) {
            i--;
        }
        if(i < 0) {
            return;
        }
        while(tagDepth > i) {
            tagDepth--;
            tagHandler.handleEndTag(listener, tagStack[tagDepth]);
        }
    }

    /*
     * The text of a style element, in the text buffer, as rules
     * ".name, .other { property: value; ... }": each class gets the declarations.
     * Comments are dropped; selectors other than classes are ignored.
     */
    private void addStyles() {
        // Takes the style text from the text buffer and empties the buffer.
        String css = new String(text, 0, textLength);
        textLength = 0;
        int comment;
        while((comment = css.indexOf("/*")) >= 0) {
            int end = css.indexOf("*/", comment + 2);
            css = css.substring(0, comment) + (end < 0 ? "" : css.substring(end + 2));
        }
        int start = 0;
        int open;
        // Each rule runs from '{' to the next '}', or to the end when '}' is missing, and the next
        // rule's selectors begin right after that '}'.
        while((open = css.indexOf('{', start)) >= 0) {
            int close = css.indexOf('}', open + 1);
            if(close < 0) {
                close = css.length();
            }
            String selectors = css.substring(start, open);
            String declarations = css.substring(open + 1, close);
            start = close + 1;
            int from = 0;
            // Using <= lets the piece after the last comma be handled; the loop ends when from
            // passes the length. ".a, .b" yields ".a" and ".b". "p", "." and "div.x" are skipped
            // because a selector must start with '.' and be longer than one character.
            while(from <= selectors.length()) {
                int comma = selectors.indexOf(',', from);
                if(comma < 0) {
                    comma = selectors.length();
                }
                String selector = selectors.substring(from, comma).trim();
                from = comma + 1;
                if(selector.length() > 1 && selector.charAt(0) == '.') {
                    tagHandler.styleSheet.addStyle(tagHandler, listener, selector.substring(1), declarations);
                }
            }
            if(start >= css.length()) {
                break;
            }
        }
    }

    /* a tag that starts a line, or an image or a form control, which stand in it: no space is owed before what follows */
    private void lineEdge(int code) {
        if(isOneOf(LINE_TAGS, code)) {
            lineStart = true;
            textLeadingSpace = false;
        }
        // These codes stand inside a line. They clear lineStart, so white space after them is kept
        // as a space.
        if(code == 11551 || code == 11667 || code == 11729 || code == 11844) {
            lineStart = false;
            textLeadingSpace = false;
        }
    }

    private static boolean isVoid(int code) {
        return isOneOf(VOID_TAGS, code);
    }

    private static boolean isOneOf(int[] tags, int code) {
        for(int i = 0; i < tags.length; i++) {
            if(tags[i] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes up to and including end, or to the end of input.
     */
    private void skipTo(int end) throws IOException {
        int c;
        while((c = next()) != -1 && c != end) {
        }
    }

    /* after "<!": a comment, CDATA (kept as text) or a declaration */
    private void skipDeclaration() throws IOException {
        // A comment ends at the first '>' preceded by at least two '-' in a row: "--->" ends it,
        // but "-- >" does not, because the space resets the count.
        int c = next();
        if(c == '-') {
            int d = next();
            if(d == '-') {
                inComment = true;
                int dashes = 0;
                while((c = next()) != -1) {
                    if(c == '>' && dashes >= 2) {
                        break;
                    }
                    dashes = c == '-' ? dashes + 1 : 0;
                }
                inComment = false;
                return;
            }
            // "<!-" without a second '-' falls through to the declaration skip, starting from the
            // character after the first '-'.
            c = d;
        } else if(c == '[') {
            // <![CDATA[ ... ]]>
            String head = "CDATA[";
            int i = 0;
            // "CDATA[" is matched one character at a time. On a mismatch, the skip below starts
            // from the mismatched character.
            while(i < head.length() && (c = next()) == head.charAt(i)) {
                i++;
            }
            if(i == head.length()) {
                int brackets = 0;
                // CDATA content is appended raw, without decoding references, and joins the next
                // text run. On "]]>" the two brackets already appended are removed; "]]]>"
                // therefore keeps one ']'.
                while((c = next()) != -1) {
                    if(c == '>' && brackets >= 2) {
                        textLength -= 2;
                        return;
                    }
                    brackets = c == ']' ? brackets + 1 : 0;
                    appendText((char)c);
                }
                return;
            }
        }
        // Other declarations, such as a doctype, are skipped up to '>'.
        while(c != -1 && c != '>') {
            c = next();
        }
    }

    /* skips the content of script or style up to its end tag */
    private void skipRaw(String name) throws IOException {
        readRawTo(name, false);
    }

    /* reads the content of textarea up to its end tag into the text buffer */
    private void readRaw(String name) throws IOException {
        readRawTo(name, true);
    }

    /**
     * Scans for "</" followed by name, comparing the input in lowercase. After a partial match,
     * and only when keep is true, the matched prefix is written back in name's lowercase form, and
     * the character that broke the match is pushed back for rescanning. References are decoded
     * only when keeping.
     */
    private void readRawTo(String name, boolean keep) throws IOException {
        int c;
        while((c = next()) != -1) {
            if(c == '<') {
                int d = next();
                if(d == '/') {
                    int i = 0;
                    int e = -1;
                    while(i < name.length()) {
                        if((e = next()) == -1 || Character.toLowerCase((char)e) != name.charAt(i)) {
                            break;
                        }
                        i++;
                    }
                    if(i == name.length()) {
                        skipTo('>');
                        return;
                    }
                    if(keep) {
                        appendText('<');
                        appendText('/');
                        for(int j = 0; j < i; j++) {
                            appendText(name.charAt(j));
                        }
                    }
                    if(e == -1) {
                        return;
                    }
                    pushBack(e);
                    continue;
                }
                if(keep) {
                    appendText('<');
                }
                if(d == -1) {
                    return;
                }
                pushBack(d);
                continue;
            }
            if(keep) {
                if(c == '&') {
                    parseReference(false);
                } else {
                    appendText((char)c);
                }
            }
        }
    }

    public Reader reader;
    public boolean endOfInput;
    public CharMapper charTable;
    public PageParser tagHandler;
    public AttributeMap tagBuffer;
    public int tagStack[];
    public int tokenType;
    public boolean inScript;
    public boolean inComment;
    public int lineCount;
    public int columnCount;
    public int charCount;
    public char tokenChars[];
    public int tokenLength;
    public int tokenStart;
    public PageState listener;
    public int tokenState;
    public int tagStart;
    public int lastChar;
    public int pendingChars;
    public char readBuffer[];
    public int readPos;
    public int readLimit;
    public String pushedStrings[];
    public int pushedPos[];
    public int pushDepth;
    public Hashtable entities;

    {
        reader = null;
        endOfInput = false;
        charTable = CharMapper.getInstance();
        tagHandler = null;
        tagBuffer = new AttributeMap();
        tagStack = new int[512];
        tokenType = -1;
        inScript = false;
        inComment = false;
        lineCount = 0;
        columnCount = 0;
        charCount = 0;
        tokenChars = new char[256];
        tokenLength = 0;
        tokenStart = -1;
        tokenState = -1;
        tagStart = -1;
        lastChar = 0;
        pendingChars = 0;
        readBuffer = new char[256];
        readPos = 256;
        readLimit = 0;
        pushedStrings = new String[5];
        pushedPos = new int[5];
        pushDepth = -1;
        entities = null;
    }
}
