package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * String helpers: splitting, number parsing, size formatting,
 * URL encoding and simple URL tests.
 */
public final class StringUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    // ----------------------------
    // Splitting

    /**
     * Splits s at every occurrence of the separator character.
     * Empty parts are kept.
     */
    public static final String[] split(String s, int separator) {
        return splitByString(s, String.valueOf((char) separator));
    }

    /**
     * Splits s at every occurrence of the separator string.
     * Empty parts are kept.
     */
    public static final String[] splitByString(String s, String separator) {
        if (s == null)
            return new String[0];

        Vector parts = new Vector();
        int start = 0;
        int index;

        while ((index = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(s.substring(start));

        String[] result = new String[parts.size()];
        parts.copyInto(result);

        return result;
    }

    /**
     * Splits s in two at the first occurrence of marker: the text before
     * it and the text after it. Without the marker the second part is "".
     */
    public static final String[] splitAt(String s, String marker) {
        int index = s.indexOf(marker);

        if (index == -1)
            return new String[] { s, "" };

        return new String[] { s.substring(0, index),
                              s.substring(index + marker.length()) };
    }

    /**
     * Parses the query of a URL ("page.html?a=b&c=d#f" or "?a=b") into
     * a table of names and decoded values.
     */
    public static final Hashtable parseQuery(String s) {
        Hashtable table = new Hashtable();

        if (s == null)
            return table;

        int start = s.indexOf('?') + 1;
        int end = s.indexOf('#', start);
        if (end == -1)
            end = s.length();

        String[] pairs = split(s.substring(start, end), '&');
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0)
                continue;

            int eq = pairs[i].indexOf('=');
            if (eq == -1)
                table.put(unescape(pairs[i]), "");
            else
                table.put(unescape(pairs[i].substring(0, eq)),
                          unescape(pairs[i].substring(eq + 1)));
        }

        return table;
    }

    /**
     * Parses "k1=v1 k2=v2" style properties: pairs separated by
     * pairSeparator, each key and value by keyValueSeparator.
     */
    public static final Hashtable parseProperties(String s, char pairSeparator,
                                                 char keyValueSeparator) {
        Hashtable table = new Hashtable();
        String[] pairs = split(s, pairSeparator);

        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            int eq = pair.indexOf(keyValueSeparator);

            if (eq > 0)
                table.put(pair.substring(0, eq).trim(),
                          pair.substring(eq + 1).trim());
        }

        return table;
    }

    // ----------------------------
    // Numbers

    /**
     * Parses a decimal int, or returns def when s is null or no number.
     */
    public static final int parseIntOrDefault(String s, int def) {
        if (s == null)
            return def;

        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Parses a long in the given radix, or returns def when s is null or
     * no number.
     */
    public static final long parseLongOr(String s, int radix, int def) {
        if (s == null)
            return def;

        try {
            return Long.parseLong(s.trim(), radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Tells whether s holds digits only (a leading '+' is allowed).
     */
    public static final boolean isValidNumber(String s) {
        if (s == null || s.length() == 0)
            return false;

        int start = s.charAt(0) == '+' ? 1 : 0;
        if (start == s.length())
            return false;

        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }

        return true;
    }

    // ----------------------------
    // Sizes

    /**
     * Formats a byte count, e.g. "512 B", "12 KB", "1.5 MB".
     */
    public static final String formatSize(long size) {
        if (size >= 1073741824L) {
            long tenths = (size * 10L) / 1073741824L;
            return Long.toString(tenths / 10) + "." + Long.toString(tenths % 10) + " GB";
        } else if (size >= 1048576L) {
            long tenths = (size * 10L) / 1048576L;
            return Long.toString(tenths / 10) + "." + Long.toString(tenths % 10) + " MB";
        } else if (size >= 1024L) {
            return Long.toString(size / 1024L) + " KB";
        }

        return Long.toString(size < 0 ? 0 : size) + " B";
    }

    /**
     * Formats a count with a byte size, e.g. "3 / 12 KB".
     */
    public static final String formatSize(String prefix, int count, long bytes) {
        StringBuffer buffer = new StringBuffer();

        if (prefix != null)
            buffer.append(prefix);

        return buffer.append(count).append(" / ").append(formatSize(bytes)).toString();
    }

    // ----------------------------
    // Encoding

    /**
     * Returns the UTF-8 bytes of s.
     */
    public static final byte[] toUtf8(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    /**
     * Encodes s for a URL query or a form value: letters, digits and
     * "-_.*" stay, a space becomes '+', other characters become %XX of
     * their UTF-8 bytes. Returns null for null.
     */
    public static final String urlEncode(String s) {
        if (s == null)
            return null;

        byte[] bytes;
        try {
            bytes = toUtf8(s);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        StringBuffer buffer = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;

            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '*') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                appendHex(buffer, b);
            }
        }

        return buffer.toString();
    }

    /**
     * Makes a URL fit for an HTTP header: control characters, spaces
     * and non-ASCII characters become %XX of their UTF-8 bytes.
     */
    public static final String encodeHeaderValue(String s) {
        if (s == null)
            return null;

        byte[] bytes;
        try {
            bytes = toUtf8(s);
        } catch (UnsupportedEncodingException e) {
            return s;
        }

        StringBuffer buffer = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;

            if (b <= ' ' || b >= 127)
                appendHex(buffer, b);
            else
                buffer.append((char) b);
        }

        return buffer.toString();
    }

    private static void appendHex(StringBuffer buffer, int b) {
        buffer.append('%').append(HEX[b >> 4]).append(HEX[b & 15]);
    }

    /**
     * Decodes %XX escapes (as UTF-8) and '+' in s.
     */
    public static final String unescape(String s) {
        if (s == null || (s.indexOf('%') == -1 && s.indexOf('+') == -1))
            return s;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        int length = s.length();

        try {
            for (int i = 0; i < length; i++) {
                char c = s.charAt(i);
                int high, low;

                if (c == '%' && i + 2 < length
                    && (high = Character.digit(s.charAt(i + 1), 16)) != -1
                    && (low = Character.digit(s.charAt(i + 2), 16)) != -1) {
                    bytes.write((high << 4) | low);
                    i += 2;
                } else if (c == '+') {
                    bytes.write(' ');
                } else {
                    byte[] encoded = toUtf8(String.valueOf(c));
                    bytes.write(encoded, 0, encoded.length);
                }
            }

            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Turns a path of the phone's file system into a file:/// URL.
     */
    public static final String toFileUrl(String path) {
        if (path == null || path.startsWith("file:"))
            return path;

        path = path.replace('\\', '/');
        while (path.startsWith("/"))
            path = path.substring(1);

        return "file:///" + path;
    }

    // ----------------------------
    // URLs

    /**
     * Same as normalize(s, true).
     */
    public static final String normalize(String s) {
        return normalize(s, true);
    }

    /**
     * Trims s and, if stripScheme is set, drops a leading "http://" or
     * "https://". Returns null when nothing is left.
     */
    public static final String normalize(String s, boolean stripScheme) {
        if (s == null)
            return null;

        s = s.trim();

        if (stripScheme) {
            String lower = s.toLowerCase();
            if (lower.startsWith("http://"))
                s = s.substring(7);
            else if (lower.startsWith("https://"))
                s = s.substring(8);
        }

        return s.length() == 0 ? null : s;
    }

    /**
     * Drops the scheme and a leading "www." from a host or URL.
     */
    public static final String canonicalize(String s) {
        if (s == null)
            return null;

        int index = s.indexOf("://");
        if (index != -1)
            s = s.substring(index + 3);

        if (s.toLowerCase().startsWith("www."))
            s = s.substring(4);

        return s;
    }

    /**
     * Lower-cases the scheme of a URL.
     */
    public static final String normalizeScheme(String url) {
        if (url == null)
            return null;

        int colon = url.indexOf(':');
        if (colon <= 0)
            return url;

        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                  || c == '+' || c == '-' || c == '.'))
                return url;
        }

        return url.substring(0, colon).toLowerCase() + url.substring(colon);
    }

    /**
     * Tells whether the text typed in the address bar is an address
     * rather than words to search for.
     */
    public static final boolean looksLikeUrl(String s) {
        if (s == null)
            return false;

        s = s.trim();
        if (s.length() == 0 || s.indexOf(' ') != -1)
            return false;

        if (s.indexOf("://") > 0)
            return true;

        String lower = s.toLowerCase();
        if (lower.startsWith("www.") || lower.startsWith("localhost"))
            return true;

        int dot = s.indexOf('.');
        return dot > 0 && dot < s.length() - 1;
    }

    /**
     * Returns the lower-cased host of a URL, or null.
     */
    public static final String domainOf(String url) {
        if (url == null)
            return null;

        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;

        int end = url.length();
        for (int i = start; i < end; i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }

        int at = url.lastIndexOf('@', end - 1);
        if (at >= start)
            start = at + 1;
        int colon = url.indexOf(':', start);
        if (colon != -1 && colon < end)
            end = colon;

        return url.substring(start, end).toLowerCase();
    }

    // ----------------------------
    // Tests and edits

    public static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static final boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == 160;
    }

    /**
     * Matches s against a pattern in which '*' stands for any text.
     * With wholeString set all of s must match, otherwise a match at
     * the start of s is enough.
     */
    public static final boolean matches(String pattern, String s, boolean wholeString) {
        if (pattern == null || s == null)
            return false;

        return matchFrom(pattern, 0, s, 0, wholeString);
    }

    private static boolean matchFrom(String pattern, int p, String s, int i,
                                     boolean wholeString) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);

            if (c == '*') {
                for (int k = i; k <= s.length(); k++) {
                    if (matchFrom(pattern, p + 1, s, k, wholeString))
                        return true;
                }
                return false;
            }

            if (i >= s.length() || s.charAt(i) != c)
                return false;

            p++;
            i++;
        }

        return !wholeString || i == s.length();
    }

    /**
     * Tells whether s, or one of its words or host parts, starts with
     * prefix ("goo" matches "http://www.google.com").
     */
    public static final boolean matchesPrefix(String prefix, String s, boolean caseSensitive) {
        if (prefix == null || s == null)
            return false;

        if (!caseSensitive) {
            prefix = prefix.toLowerCase();
            s = s.toLowerCase();
        }

        if (s.startsWith(prefix))
            return true;

        for (int i = 0; i < s.length() - 1; i++) {
            char c = s.charAt(i);

            if ((c == '/' || c == '.' || c == ' ' || c == '-' || c == '_')
                && s.startsWith(prefix, i + 1))
                return true;
        }

        return false;
    }

    /**
     * Replaces every occurrence of what in s.
     */
    public static final String replaceAll(String s, String what, String with) {
        if (s == null || what == null || what.length() == 0)
            return s;

        int index = s.indexOf(what);
        if (index == -1)
            return s;

        StringBuffer buffer = new StringBuffer(s.length());
        int start = 0;

        while (index != -1) {
            buffer.append(s.substring(start, index)).append(with);
            start = index + what.length();
            index = s.indexOf(what, start);
        }

        return buffer.append(s.substring(start)).toString();
    }

    /**
     * s as the text of an MWL string parameter ('...'): backslash and quote escaped.
     */
    public static final String escapeScript(String s) {
        return replaceAll(replaceAll(s, "\\", "\\\\"), "'", "\\'");
    }

    /**
     * s as markup text or a quoted attribute value: '&', '<' and '"' as references.
     */
    public static final String escapeMarkup(String s) {
        return replaceAll(replaceAll(replaceAll(s, "&", "&amp;"), "<", "&lt;"), "\"", "&quot;");
    }

    /**
     * Puts value into a label template in place of "%1" or "%s"; a
     * template without either gets the value appended.
     */
    public static final String format(String template, String value) {
        if (value == null)
            value = "";

        int index = template.indexOf("%1");
        if (index == -1)
            index = template.indexOf("%s");

        if (index == -1)
            return template + value;

        return template.substring(0, index) + value + template.substring(index + 2);
    }
}
