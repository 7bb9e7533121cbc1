package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class HtmlTokenizer {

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

    public int readChar() throws IOException {
        int c;
        for(; pushDepth >= 0; pushDepth--) {
            String pushedStr = pushedStrings[pushDepth];
            if(pushedPos[pushDepth] < pushedStr.length())
                return pushedStr.charAt(pushedPos[pushDepth]++);
            pushedStrings[pushDepth] = null;
            pushedPos[pushDepth] = 0;
        }

        if(readPos >= readLimit) {
            readPos = 0;
            readLimit = 0;
            int n;
            if((n = reader.read(readBuffer, 0, readBuffer.length)) == -1)
                return n;
            if(n > readBuffer.length)
                n = readBuffer.length;
            readLimit = n;
        }
        if((c = readBuffer[readPos++]) == 160)
            c = 32;
        charCount++;
        if(charCount > 262144)
            return -1;
        return c;
    }

    public HtmlTokenizer() {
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
