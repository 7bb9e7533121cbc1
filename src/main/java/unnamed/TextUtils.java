package unnamed;

/**
 * Text helpers for painting.
 */
public final class TextUtils {

    /**
     * Returns the longest prefix of text that, followed by an ellipsis,
     * is narrower than width in the given font.
     */
    public static final String truncate(int width, String text, TextFont font) {
        int limit = width - font.measureChar('\u2026');
        int used = 0;
        int len = text.length();
        int end = 0;
        while (end < len) {
            int w = font.measureChar(text.charAt(end));
            if (used + w >= limit) {
                break;
            }
            used += w;
            end++;
        }
        return text.substring(0, end) + '\u2026';
    }
}
