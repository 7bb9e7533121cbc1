/*
 * Splits an absolute URL into scheme, host, port, path, query and fragment, validates the parts
 * and rebuilds a normalised url string from them. The static helpers percent-decode,
 * percent-encode and unescape "&amp;" independently of any instance. After "://" the constructor
 * walks the characters once, using whichever field is still null (or port still -1) as its state:
 * host, then port, then path, then query, then fragment. Missing parts get defaults (port 80,
 * empty path, query and fragment), and port 80 is left out of the rebuilt url.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

/** url parser */
public final class ParsedUrl {
  public final String url;
  private String scheme = null;
  public String host = null;
  public int port = -1;
  public String path = null;
  private String query = null;
  public String fragment = null;

  /**
   * Path reading stops at either character, so in practice these reject a '?' or a second '#'
   * inside the fragment.
   */
  private static char[] illegalChars = {
    '#', '?'
  };

  public ParsedUrl(String url) throws IllegalArgumentException {

    // A null url leaves every other field at its initial value (parts null, port -1) and skips all
    // validation.
    if (url == null) { this.url = null;  return; }

    StringBuffer requestStr = new StringBuffer();
    char[] urlChars = url.toCharArray();

    int startIndx = 0, endIndx = 0;

    // protocol part

    int indx = url.indexOf("://");
    if (indx == -1) { throw new IllegalArgumentException("Bad URL Exception: Missing protocol"); }
    // Everything before "://" becomes the scheme; an empty scheme is rejected later by
    // checkProtocol.
    scheme = new String(urlChars, startIndx, indx);

    char ch;
    indx += 3;

    // requestStr collects the current part. A branch that finishes a part copies it into its
    // field, clears the buffer, and then either continues (dropping the delimiter) or falls
    // through to the append at the end of the loop body (keeping it).
    for (; indx < urlChars.length; indx++) {
      ch = urlChars[indx];
      boolean end = (indx == urlChars.length - 1);

      if (host == null) {

        // read host

        if (ch == '/') {
          host = requestStr.toString();
          port = 80;
          requestStr.setLength(0);
        }
        else if (ch == ':') {
          host = requestStr.toString();
          // Port -1 sends the following characters to the port branch.
          port = -1;
          requestStr.setLength(0);
          continue;
        }
        else if (ch == '?') {
          host = requestStr.toString();
          port = 80;
          requestStr.setLength(0);
          // A '?' or '#' right after the host implies path "/". '#' also sets the query to empty
          // so that the following characters go to the fragment.
          path = "/";
          continue;
        }
        else if (ch == '#') {
          host = requestStr.toString();
          port = 80;
          requestStr.setLength(0);
          path = "/";
          query = "";
          continue;
        }
        else if (end) {
          // The host runs to the end of the string; path stays null and later becomes "".
          requestStr.append(ch);
          host = requestStr.toString();
          port = 80;
          requestStr.setLength(0);
        }
      }
      else if (port == -1) {

        // read port

        if (ch == '/' || ch == '#' || ch == '?') {
          // An empty port, as in "h:/x", defaults to 80. Non-digits make Integer.parseInt throw
          // NumberFormatException, an IllegalArgumentException subclass, which escapes the
          // constructor.
          port = (requestStr.length() > 0) ? Integer.parseInt(requestStr.toString()) : 80;
          requestStr.setLength(0);
          if (ch == '?') { path = "/"; continue; }
          else if (ch == '#') { path = "/"; query = ""; continue; }
        }
        else if (end) {
          requestStr.append(ch);
          port = Integer.parseInt(requestStr.toString());
          requestStr.setLength(0);
        }
      }
      else if (path == null) {

        // read path

        if (ch == '?' || ch == '#') {
          // The path keeps the leading '/' appended when the host or port ended.
          path = requestStr.toString();
          requestStr.setLength(0);
          if (ch == '#') { query = ""; }
          continue;
        }
        else if (end) {
          requestStr.append(ch);
          path = requestStr.toString();
          requestStr.setLength(0);
        }
      }
      else if (query == null) {

        // read query

        if (ch == '#') {
          // Only '#' ends the query; a '?' inside it stays as text.
          query = requestStr.toString();
          requestStr.setLength(0);
          continue;
        }
        else if (end) {
          requestStr.append(ch);
          query = requestStr.toString();
          requestStr.setLength(0);
        }
      }
      else if (fragment == null) {

        // read fragment

        if (end) {
          requestStr.append(ch);
          // The fragment is stored only on the last character, so it takes everything after the
          // '#'.
          fragment = requestStr.toString();
          requestStr.setLength(0);
        }
      }

      // Reached for ordinary characters and for a '/' that ends the host or port. When a part has
      // just been stored on the last character, this extra append is never read.
      requestStr.append(ch);
    }

    checkProtocol(scheme);
    checkHost(host);
    if (port < 0 || port > 65535) { port = 80; }
    if (path == null) { path = ""; } else { checkIllegalChars(path); }
    if (query == null) { query = ""; }
    if (fragment == null) { fragment = ""; } else { checkIllegalChars(fragment); }

    requestStr = new StringBuffer(scheme).append("://").append(host);
    if (port != 80) { requestStr.append(':').append(port); }
    if (!path.equals("")) { requestStr.append(path); }
    if (!query.equals("")) { requestStr.append('?').append(query); }
    if (!fragment.equals("")) { requestStr.append('#').append(fragment); }
    this.url = requestStr.toString();
  }

  private void checkProtocol(String protocol)
  throws IllegalArgumentException {
    if (protocol == null || protocol.length() == 0) {
      throw new IllegalArgumentException("Bad URL Exception: Missing protocol");
    }

    char ch;
    String lc = protocol.toLowerCase();

    for (int i = 0, len = lc.length(); i < len; i++) {
      ch = lc.charAt(i);
      // The scheme must be non-empty ASCII letters in either case; digits, '+', '-' and '.' are
      // rejected.
      if (ch < 'a' || ch > 'z') {
        throw new IllegalArgumentException("Bad URL Exception: Illegal protocol characters");
      }
    }
  }
  
  private void checkHost(String host)
  throws IllegalArgumentException {
    if (host == null || host.length() == 0) {
      throw new IllegalArgumentException("Bad URL Exception: Missing host");
    }

    char ch;
    String lc = host.toLowerCase();

    for (int i = 0, len = lc.length(); i < len; i++) {
      ch = lc.charAt(i);
      // Rejects spaces and control characters (anything up to ' '), DEL, the listed punctuation,
      // and a '-' in the first or last position. Letters, digits, dots, inner hyphens and
      // characters above DEL pass.
      if (ch <= ' ' || ch == '+' || ch == ',' || ch == '|' || ch == '!' ||
          ch == '"' || ch == '$' || ch == '%' || ch == '&' || ch == '/' ||
          ch == '(' || ch == ')' || ch == '=' || ch == '?' || ch == '^' ||
          ch == '*' || ch == ';' || ch == ':' || ch == '>' || ch == '<' ||
          ch == '[' || ch == ']' || ch == '@' || ch == '#' || ch == '`' ||
          ch == '{' || ch == '}' || ch == '~' || ch == '_' || ch == '\'' ||
          ch == '\\' || ch == (char)127 || (ch == '-' && (i == 0 || i == len - 1))) {
        throw new IllegalArgumentException("Bad URL Exception: Illegal host characters");
      }
    }
  }

  private void checkIllegalChars(String value)
  throws IllegalArgumentException {
    if (value == null) { return; }

    int len = value.length();

    if (len > 0) {
      char ch;
      for (int i = 0; i < len; i++) {
        ch = value.charAt(i);
        for (int j = 0; j < illegalChars.length; j++) {
          if (ch == illegalChars[j]) {
            throw new IllegalArgumentException("Bad URL Exception: Illegal characters");
          }
        }
      }
    }
  }
  
  
  /* public methods */
  

  public final boolean isHttps() {
    return scheme.equals("https");
  }
  
  public final String getQueryString() {
    // Puts the '?' back, or returns "" when there is no query, so the result can be appended to a
    // path directly.
    if (query == null || query.length() == 0) { return ""; }
    return new StringBuffer("?").append(query).toString();
  }
  
  public final String toString() {
    return url;
  }
  

  /* static methods */

  public static final byte[] decodePercentBytes(String s) throws Exception {

    // Produces UTF-8 bytes. Plain characters pass through the UTF-8 writer, while each %XX escape
    // is written as one raw byte, e.g. "a%C3%A9" gives the bytes 61 C3 A9.
    int sLen = s.length();
    ByteArrayOutputStream bos = new ByteArrayOutputStream(sLen);
    OutputStreamWriter writer = new OutputStreamWriter(bos, "UTF8");

    try {
      char ch;
      for (int i = 0; i < sLen; i++) {
        ch = s.charAt(i);
        if (ch == '%') {
          // If we ever get an unescaped % at the end of a string, break out
          if (i + 2 >= sLen) {
            // The '%' and whatever follows it are dropped, e.g. "x%4" decodes to just "x".
            break;
          }
          // an escape is a byte of the UTF-8 text, written as it is
          writer.flush();
          // bos.write keeps only the low 8 bits of the decoded char.
          bos.write(decodeHexPair(s.charAt(i + 1), s.charAt(i + 2)));
          i += 2;
        }
        else writer.write(ch);
      }
    }
    finally {
      // Closing the writer flushes characters still buffered after the last escape, so toByteArray
      // sees them; a ByteArrayOutputStream can still be read after close.
      writer.close();
      bos.close();
    }

    return bos.toByteArray();
  }

  private static char decodeHexPair(char hs, char ls) throws Exception {
    // Common punctuation escapes come from the table below; any other pair is read as two hex
    // digits, e.g. '4','1' gives 0x41.
    char decodedChar = 0;
    if (hs == '2') {
      if      (ls == '0') decodedChar = ' ';
      else if (ls == '1') decodedChar = '!';
      else if (ls == '2') decodedChar = '"';
      else if (ls == '3') decodedChar = '#';
      else if (ls == '4') decodedChar = '$';
      else if (ls == '5') decodedChar = '%';
      else if (ls == '6') decodedChar = '&';
      else if (ls == '7') decodedChar = '\'';
      else if (ls == '8') decodedChar = '(';
      else if (ls == '9') decodedChar = ')';
      else if (ls == 'c' || ls == 'C') decodedChar = ',';
    }
    else if (hs == '3') {
      if      (ls == 'a' || ls == 'A') decodedChar = ':';
      else if (ls == 'b' || ls == 'B') decodedChar = ';';
      else if (ls == 'c' || ls == 'C') decodedChar = '<';
      else if (ls == 'd' || ls == 'D') decodedChar = '=';
      else if (ls == 'e' || ls == 'E') decodedChar = '>';
      else if (ls == 'f' || ls == 'F') decodedChar = '?';
    }
    else if (hs == '5') {
      if      (ls == 'b' || ls == 'B') decodedChar = '[';
      else if (ls == 'c' || ls == 'C') decodedChar = '\\';
      else if (ls == 'd' || ls == 'D') decodedChar = ']';
      else if (ls == 'e' || ls == 'E') decodedChar = '^';
    }
    else if (hs == '6') {
      if      (ls == '0') decodedChar = '`';
    }
    else if (hs == '7') {
      if      (ls == 'b' || ls == 'B') decodedChar = '{';
      else if (ls == 'd' || ls == 'D') decodedChar = '}';
      else if (ls == 'e' || ls == 'E') decodedChar = '~';
    }
    if (decodedChar == 0) {
      // Character.digit returns -1 for a non-hex character, and that makes value negative
      // whichever digit is bad: -1 << 4 | 1 is -15 and 4 << 4 | -1 is -1.
      int value = Character.digit(hs, 16) << 4 | Character.digit(ls, 16);
      if (value < 0) {
        throw new Exception("Could not parse %" + hs + ls);
      }
      decodedChar = (char) value;
    }
    return decodedChar;
  }

  public static final String unescapeAmpersands(String query) {
    int qLen = 0, pos = 0, offset = 0;
    // only the part from the question mark on is unescaped
    if (query == null || (offset = query.indexOf('?')) == -1) { return query; }
    StringBuffer sb = new StringBuffer(query);
    // Each search restarts at the '?', so repeated matches collapse: "p?a=1&amp;b=2" becomes
    // "p?a=1&b=2", and "&amp;amp;" becomes "&amp;" and then "&".
    while ((pos = sb.toString().indexOf("&amp;", offset)) != -1) {
      sb.delete(pos, pos + 5);
      sb.insert(pos, '&');
    }
    return sb.toString();
  }

  /**
   * Escapes space, the listed unsafe ASCII punctuation, DEL and control characters as %xx in
   * lowercase hex, and turns non-ASCII chars into UTF-8 escapes. Everything else passes unchanged,
   * including '%', '#', '?' and '&'.
   */
  public static final String percentEncode(String s) {
    if (s == null) { return null; }

    int len = s.length();
    char ch;
    StringBuffer sb = new StringBuffer(len);
    String encoded;

    for (int i = 0; i < len; i++) {
      ch = s.charAt(i);
      switch (ch) {
        case '{' :
        case '}' :
        case '|' :
        case '^' :
        case ' ' :
        case '"' :
        case '<' :
        case '>' :
        case '\\': 
        case '`' :
        case 127 :
          // These all lie between 0x20 and 0x7f, so toHexString always gives two digits: ' '
          // becomes "%20" and DEL becomes "%7f".
          sb.append('%').append(Integer.toHexString(ch));
          break;
        default  :
          if (ch > 127) {
            // If encodeUtf8Escape returns null, the character is left out.
            if ((encoded = encodeUtf8Escape(ch)) != null) {
              sb.append(encoded);
            }
          }
          else if (ch < 32) {
            sb.append('%');
            // Codes below 16 are padded to two digits, e.g. a tab (9) becomes "%09".
            if (ch < 16) sb.append('0');
            sb.append(Integer.toHexString(ch));
          }
          else sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * A char below 0x800 (masked by 63488, i.e. 0xF800, to zero) becomes two %xx bytes, and any
   * other char becomes three. For example 'é' (0xE9) gives "%c3%a9" and '€' (0x20AC) gives
   * "%e2%82%ac".
   */
  private static String encodeUtf8Escape(char ch) {
    try {
      String third = Integer.toHexString(ch & 63 | 128);
      if ((ch & 63488) == 0) {
        // two-byte UTF-8 sequence
        String second = Integer.toHexString((ch << 2 | 49152) >> 8);
        return new StringBuffer("%").append(second).append('%').append(third).toString();
      }
      else {
        String first = Integer.toHexString((ch & 61440) >> 12 | 224);
        String second = Integer.toHexString(ch >> 6 & 63 | 128);
        return new StringBuffer("%").append(first).append('%').append(second).append('%').append(third).toString();
      }
    }
    catch (Exception e) { return null; }
  }
}
