package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Static helpers for HTTP URLs and header blocks.
 */
public final class HttpUtil {

    /**
     * True if the url uses the https scheme (null-safe).
     */
    public static final boolean isHttps(String url) {
        return url != null && url.toLowerCase().startsWith("https:");
    }

    /**
     * Returns the url without its "#fragment", or null for null.
     */
    public static final String stripFragment(String url) {
        if (url == null) {
            return null;
        }
        int i = url.indexOf('#');
        return i < 0 ? url : url.substring(0, i);
    }

    /**
     * Returns the url without its "?query" (and fragment), or null for null.
     */
    public static final String stripQuery(String url) {
        url = stripFragment(url);
        if (url == null) {
            return null;
        }
        int i = url.indexOf('?');
        return i < 0 ? url : url.substring(0, i);
    }

    /**
     * Resolves a (possibly relative) reference against a base url.
     */
    public static final String resolveUrl(String base, String rel) {
        if (rel == null) {
            return base;
        }
        rel = rel.trim();
        if (base == null || hasScheme(rel)) {
            return rel;
        }
        int schemeEnd = base.indexOf(':');
        if (rel.startsWith("//")) {
            return base.substring(0, schemeEnd + 1) + rel;
        }
        base = stripFragment(base);
        if (rel.length() == 0) {
            return base;
        }
        if (rel.charAt(0) == '#') {
            return base + rel;
        }

        // split the base into scheme://authority, path and ?query
        int authStart = base.startsWith("//", schemeEnd + 1) ? schemeEnd + 3 : schemeEnd + 1;
        int pathStart = authStart;
        while (pathStart < base.length()) {
            char ch = base.charAt(pathStart);
            if (ch == '/' || ch == '?') {
                break;
            }
            pathStart++;
        }
        String prefix = base.substring(0, pathStart);
        String basePath = stripQuery(base.substring(pathStart));

        if (rel.charAt(0) == '?') {
            return prefix + basePath + rel;
        }

        // keep the query and fragment of the reference apart from its path
        int tailStart = rel.length();
        int q = rel.indexOf('?');
        int f = rel.indexOf('#');
        if (q >= 0) {
            tailStart = q;
        }
        if (f >= 0 && f < tailStart) {
            tailStart = f;
        }
        String relPath = rel.substring(0, tailStart);
        String tail = rel.substring(tailStart);

        String path;
        if (relPath.length() == 0) {
            path = basePath;
        } else if (relPath.charAt(0) == '/') {
            path = relPath;
        } else {
            int slash = basePath.lastIndexOf('/');
            path = (slash < 0 ? "/" : basePath.substring(0, slash + 1)) + relPath;
        }
        return prefix + removeDotSegments(path) + tail;
    }

    /**
     * True if the string starts with "scheme:".
     */
    private static boolean hasScheme(String url) {
        int len = url.length();
        for (int i = 0; i < len; i++) {
            char ch = url.charAt(i);
            if (ch == ':') {
                return i > 0;
            }
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (i > 0 && ((ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '.')))) {
                return false;
            }
        }
        return false;
    }

    /**
     * Removes "." and ".." segments from an absolute path.
     */
    private static String removeDotSegments(String path) {
        if (path.indexOf("./") < 0 && !path.endsWith("/.") && !path.endsWith("/..")) {
            return path;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        int len = path.length();
        while (i < len) {
            int next = path.indexOf('/', i + 1);
            if (next < 0) {
                next = len;
            }
            // the segment including its leading '/'
            String seg = path.substring(i, next);
            if (seg.equals("/.") || seg.equals(".")) {
                if (next == len) {
                    out.append('/');
                }
            } else if (seg.equals("/..") || seg.equals("..")) {
                int cut = out.toString().lastIndexOf('/');
                out.setLength(cut < 0 ? 0 : cut);
                if (next == len) {
                    out.append('/');
                }
            } else {
                out.append(seg);
            }
            i = next;
        }
        if (out.length() == 0 || out.charAt(0) != '/') {
            out.insert(0, '/');
        }
        return out.toString();
    }

    /**
     * Reads a block of "Name:value" header lines into out, with the case of
     * the names kept and the values trimmed. Lines end in CR, LF or CRLF.
     * The block ends at an empty line, at the end of the stream, or, for a
     * cached response, at the end of its stored header section (the cache
     * writes "name:value\r" lines and no empty line).
     */
    public static final void readHeaders(InputStream in, Hashtable out) throws IOException {
        boolean cached = in instanceof HttpCache.CacheInputStream;
        boolean afterCR = false;
        // whether a CR is followed by an LF in this stream
        boolean crlf = true;
        StringBuffer line = new StringBuffer();
        while (true) {
            if (cached && ((HttpCache.CacheInputStream) in).atEnd()) {
                return;
            }
            line.setLength(0);
            int c = in.read();
            if (afterCR) {
                crlf = c == '\n';
                if (crlf) {
                    c = in.read();
                }
            }
            afterCR = false;
            while (c != -1 && c != '\r' && c != '\n') {
                line.append((char) (c & 0xFF));
                c = in.read();
            }
            if (line.length() == 0) {
                if (c == '\r' && crlf && !cached) {
                    // the CR of an empty line is followed by its LF
                    in.read();
                }
                return;
            }
            afterCR = c == '\r';
            String s = line.toString();
            int colon = s.indexOf(':');
            if (colon > 0) {
                out.put(s.substring(0, colon).trim(), s.substring(colon + 1).trim());
            }
            if (c == -1) {
                return;
            }
        }
    }
}
