package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (standard alphabet, '=' padding) for form values and markup fragments.
 */
public final class Base64Util {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Encodes the UTF-8 bytes of s.
     */
    public static final String encode(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = s.getBytes();
        }
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(ALPHABET[(n >> 18) & 63]);
            out.append(ALPHABET[(n >> 12) & 63]);
            out.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
            out.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
        }
        return out.toString();
    }

    /**
     * Decodes s; characters outside the alphabet (white space, padding) are skipped.
     */
    public static final byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int n = 0;
        int bits = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int v = valueOf(s.charAt(i));
            if (v < 0) {
                continue;
            }
            n = (n << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    private static int valueOf(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
