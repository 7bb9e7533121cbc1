/*
 * Wraps an LCDUI Font together with its face, style and size so text can be measured and drawn;
 * each draw sets the font on the Graphics and restores the previous one afterwards. Fonts come
 * from Font.getFont, or from DirectUtils.getFont with a pixel size from the DV table when the
 * system property customfontsize is "true". Pixel sizes for small, medium and large come from
 * application properties written as "name, size", defaulting to 10, 16 and 20. The static
 * initializers run in textual order, so the flag and the size tables are ready before the default
 * fonts are built.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextFont {
    /**
     * The size is the part after the first comma, for example 12 from "Small, 12". A missing
     * property, or one without a comma, gives the default.
     */
    private static final short lookupFontSize(String name, int defaultSize) {
        nWeb midlet = nWeb.instance;
        String prop = midlet.getAppProperty(name);
        String[] sizes = splitProperty(prop);
        if(sizes != null && sizes.length >= 2) {
            return Short.parseShort(sizes[1]);
        }
        return (short) defaultSize;
    }

    /**
     * Only the first comma splits, so "a,b,c" gives "a" and "b,c".
     */
    private static final String[] splitProperty(String prop) {
        if(prop == null || prop.length() == 0)
            return null;
        int commaIdx;
        if((commaIdx = prop.indexOf(',')) == -1)
            return new String[]{
                    prop
            };
        String[] result = new String[2];
        result[0] = prop.substring(0, commaIdx).trim();
        result[1] = prop.substring(commaIdx + 1).trim();
        return result;
    }

    public static final TextFont createFont(int face, int style,
            int size) {
        return new TextFont(face, style, size, TextFont.kTypePlainFont, false, Font.getFont(face, style, size));
    }

    public static final TextFont createDeviceFont(int face, int style,
            int size) {
        if(customFontSize)
            return new TextFont(face, style, size, TextFont.kTypeDeviceFont, true, DirectUtils.getFont(face, style, getFontSize(size, true)));
        else
            return new TextFont(face, style, size, TextFont.kTypePlainFont, true, Font.getFont(face, style, size));
    }

    /**
     * SIZE_SMALL maps to index 0, SIZE_LARGE to 2, and any other value to the medium entry.
     */
    public static final short getFontSize(int size, boolean flag) {
        int idx;
        if(size == Font.SIZE_SMALL)
            idx = 0;
        else if(size == Font.SIZE_LARGE)
            idx = 2;
        else
            idx = 1;
        if(flag)
            return dvFontSizes[idx];
        else
            return hhFontSizes[idx];
    }

    public static final TextFont getDefaultFont() {
        return defaultFont;
    }

    public static final TextFont getDefaultBoldFont() {
        return defaultBoldFont;
    }

    /**
     * Returns this when style and size are unchanged, or for a custom font. Otherwise a new font
     * with the same face is built, through the device path when fallback is set.
     */
    public final TextFont deriveFont(int style, int size) {
        if(style == fontStyle && size == fontSize || type == kTypeCustomFont)
            return this;
        if(fallback)
            return createDeviceFont(face, style, size);
        else
            return createFont(face, style, size);
    }

    /**
     * Returns the part before the first comma, trimmed, or the whole property when it has no
     * comma.
     */
    public static final String getAppPropertyName(String s) {
        String appprop;
        int commaIdx;
        if((commaIdx = (appprop = nWeb.instance.getAppProperty(s)).indexOf(',')) == -1)
            return appprop;
        else
            return appprop.substring(0, commaIdx).trim();
    }

    public TextFont(int face, int style, int size, byte type, boolean fallback, Font font) {
        this.face = face;
        fontStyle = style;
        fontSize = size;
        this.type = type;
        this.fallback = fallback;
        this.font = font;
    }

    public int measureChars(char[] chars, int startIdx, int len) {
        return font.charsWidth(chars, startIdx, len);
    }

    public int measureChar(char ch) {
        return font.charWidth(ch);
    }

    public int measureString(String s) {
        return font.stringWidth(s);
    }

    public int measureSubstring(String s, int startIdx, int len) {
        return font.substringWidth(s, startIdx, len);
    }

    public int getBaseline() {
        return font.getBaselinePosition();
    }

    public int getHeight() {
        return font.getHeight();
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawStringClipped(g, s, 0, s.length(), x, y, anchor);
    }

    public void drawStringClipped(Graphics g, String s, int startIdx, int len,
            int x, int y, int anchor) {
        // Nothing is drawn for a null or empty string, or for a length below 1.
        if(s == null || s.length() == 0 || len < 1)
            return;
        Font prev = g.getFont();
        g.setFont(font);
        g.drawSubstring(s, startIdx, len, x, y, anchor);
        g.setFont(prev);
    }

    public void drawCharsClipped(Graphics g, char[] chars, int offset,
            int length, int x, int y, int anchor) {
        if(chars == null || chars.length == 0 || length < 1)
            return;
        Font prev = g.getFont();
        g.setFont(font);
        g.drawChars(chars, offset, length, x, y, anchor);
        g.setFont(prev);
    }

    public void drawCharsAtBaseline(Graphics g, char[] chars, int start,
            int count, int x, int y) {
        // y is taken as the top of the text; the baseline offset is added because the anchor is
        // BASELINE.
        drawCharsClipped(g, chars, start, count, x, y + font.getBaselinePosition(), Graphics.BASELINE | Graphics.LEFT);
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        // Spaces are not drawn.
        if(ch == ' ')
            return;
        Font prev = g.getFont();
        g.setFont(font);
        g.drawChar(ch, x, y, anchor);
        g.setFont(prev);
    }

    private final int face;
    public int fontStyle;
    public int fontSize;
    private final byte type;
    private final boolean fallback;
    public Font font;
    public static final boolean customFontSize;
    private static final short hhFontSizes[];
    private static final short dvFontSizes[];

    static {
        // Compared without regard to case; any other value, or a missing property, leaves custom
        // sizes off.
        customFontSize = "true".equalsIgnoreCase(System.getProperty("com.nokia.mid.ui.customfontsize"));
    }

    static {
        hhFontSizes = (new short[] {
                lookupFontSize("HH-Font-Small", 10), lookupFontSize("HH-Font-Medium", 16), lookupFontSize("HH-Font-Large", 20)
        });
        dvFontSizes = (new short[] {
                lookupFontSize("DV-Font-Small", 10), lookupFontSize("DV-Font-Medium", 16), lookupFontSize("DV-Font-Large", 20)
        });

    }

    private static final TextFont defaultFont = createFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final TextFont defaultBoldFont = createDeviceFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final TextFont plainFont = new GradientFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 2, 4);
    private static final byte kTypePlainFont = 1;
    private static final byte kTypeDeviceFont = 2;
    private static final byte kTypeCustomFont = 3;
}
