package unnamed;

/**
 * Turns one style declaration ("name|value", see PropertyParser.parseLine)
 * into a property key and a value.
 *
 * A name or keyword is coded as the String.hashCode() of its upper-case form,
 * masked to 12 bits (DISPLAY 1186, NONE 1848, AUTO 1455, HIDDEN 426, ...).
 * The top four bits of a property key give the byte size of its value
 * (SharedByteBuffer.putValue): 1 for a percentage, 2 for a length or a
 * keyword, 4 for a colour (0xAARRGGBB), 0 for a string.
 */
public final class StyleParser {

    /** Ids of the properties kept as strings. */
    private static final int BACKGROUND_IMAGE = 3036;
    private static final int BACKGROUND_POSITION = 3816;
    private static final int BACKGROUND_IMAGE_2 = 1302;
    /** Id of BACKGROUND-SIZE, whose two halves are packed into 4 bytes. */
    private static final int BACKGROUND_SIZE = 1344;

    /** Not a colour value. */
    private static final long NO_COLOR = Long.MIN_VALUE;

    /** Colour value of "transparent": nothing is painted. */
    private static final long TRANSPARENT = -2L;

    private static final String[] COLOR_NAMES = {
        "BLACK", "SILVER", "GRAY", "WHITE", "MAROON", "RED", "PURPLE", "FUCHSIA",
        "GREEN", "LIME", "OLIVE", "YELLOW", "NAVY", "BLUE", "TEAL", "AQUA", "ORANGE"
    };

    private static final int[] COLOR_VALUES = {
        0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
        0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500
    };

    /**
     * The 12-bit code of a property name or keyword.
     */
    public static final int hash(final String name) {
        return name.trim().toUpperCase().hashCode() & 0xFFF;
    }

    /**
     * Returns the key of the property: (size << 12) | id, where the size
     * depends on the value (a colour that is not a colour value, e.g. a theme
     * colour reference, is kept as a string).
     */
    public static final short getPropertyCode(final String name, final String value) {
        final int id = hash(name);
        final String v = value.trim();
        int size;
        if (id == BACKGROUND_IMAGE || id == BACKGROUND_IMAGE_2 || id == BACKGROUND_POSITION) {
            size = 0;
        } else if (name.trim().toUpperCase().endsWith("COLOR")) {
            size = colorOf(v) == NO_COLOR ? 0 : 4;
        } else if (id == BACKGROUND_SIZE && v.indexOf(' ') > 0) {
            size = 4;
        } else if (v.endsWith("%")) {
            size = 1;
        } else if (v.length() > 0 && v.indexOf(' ') < 0) {
            size = 2;
        } else {
            size = 0;
        }
        return (short) (size << 12 | id);
    }

    /**
     * Returns the image name of a url(...) value, or null for none.
     */
    public static final String parseString(final String value) {
        String v = value.trim();
        if (v.length() >= 5 && v.substring(0, 4).equalsIgnoreCase("url(")) {
            final int end = v.lastIndexOf(')');
            v = v.substring(4, end > 4 ? end : v.length()).trim();
        }
        if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'') && v.charAt(v.length() - 1) == v.charAt(0)) {
            v = v.substring(1, v.length() - 1).trim();
        }
        if (v.length() == 0 || v.equalsIgnoreCase("none")) {
            return null;
        }
        return v;
    }

    /**
     * Returns the value of a property for its key: a percentage, a length in
     * pixels, a keyword code or a colour. A negative result is not a value
     * (except for the properties whose values may be negative: margins and
     * colours with alpha).
     */
    public static final long parseValue(final short code, final String value) {
        final String v = value.trim();
        switch (code >> 12 & 0xF) {
            case 4:
                return parseColor(v);
            case 1:
                return parseNumber(v.endsWith("%") ? v.substring(0, v.length() - 1) : v);
            default:
                if (v.length() > 0 && !isNumberStart(v.charAt(0))) {
                    return hash(v);
                }
                return parseNumber(v);
        }
    }

    private static boolean isNumberStart(final char ch) {
        return (ch >= '0' && ch <= '9') || ch == '-' || ch == '+' || ch == '.';
    }

    /**
     * Parses the whole-number part of a number with an optional unit
     * ("12", "12px", "-3", "1.5em"); -1 if there is no number.
     */
    private static long parseNumber(final String v) {
        final int len = v.length();
        int i = 0;
        boolean negative = false;
        if (i < len && (v.charAt(i) == '-' || v.charAt(i) == '+')) {
            negative = v.charAt(i) == '-';
            i++;
        }
        final int start = i;
        long n = 0;
        while (i < len && v.charAt(i) >= '0' && v.charAt(i) <= '9') {
            n = n * 10 + (v.charAt(i) - '0');
            i++;
        }
        if (i == start && !(i < len && v.charAt(i) == '.')) {
            return -1L;
        }
        return negative ? -n : n;
    }

    /**
     * Parses a colour value; -1 if the value is not one.
     */
    private static long parseColor(final String v) {
        final long color = colorOf(v);
        return color == NO_COLOR ? -1L : color;
    }

    /**
     * Parses #rgb, #rrggbb, #aarrggbb, rgb(r,g,b), a colour name or
     * "transparent"; NO_COLOR if the value is none of them.
     */
    private static long colorOf(final String v) {
        if (v.startsWith("#")) {
            String hex = v.substring(1);
            final int len = hex.length();
            if (len != 3 && len != 6 && len != 8) {
                return NO_COLOR;
            }
            for (int i = 0; i < len; i++) {
                if (Character.digit(hex.charAt(i), 16) < 0) {
                    return NO_COLOR;
                }
            }
            if (len == 3) {
                final StringBuffer sb = new StringBuffer(6);
                for (int i = 0; i < 3; i++) {
                    sb.append(hex.charAt(i)).append(hex.charAt(i));
                }
                hex = sb.toString();
            }
            if (len == 8) {
                // the alpha byte makes the value negative when it is 0x80 or more
                return (int) (Long.parseLong(hex, 16));
            }
            return HexParser.parseHex("#" + hex);
        }
        final String upper = v.toUpperCase();
        if (upper.startsWith("RGB(") && upper.endsWith(")")) {
            int color = 0;
            int start = 4;
            for (int part = 0; part < 3; part++) {
                int end = upper.indexOf(part < 2 ? ',' : ')', start);
                if (end < 0) {
                    return NO_COLOR;
                }
                final long c = parseNumber(upper.substring(start, end).trim());
                if (c < 0 || c > 255) {
                    return NO_COLOR;
                }
                color = color << 8 | (int) c;
                start = end + 1;
            }
            return color;
        }
        if (upper.equals("TRANSPARENT")) {
            return TRANSPARENT;
        }
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(upper)) {
                return COLOR_VALUES[i];
            }
        }
        return NO_COLOR;
    }
}
