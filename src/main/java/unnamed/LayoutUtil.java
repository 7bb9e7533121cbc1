package unnamed;

/**
 * Bidirectional layout helpers: the embedding limits of the Unicode
 * bidirectional algorithm and the control characters that wrap text runs.
 */
public final class LayoutUtil {

    /** Maximum explicit embedding depth of the bidirectional algorithm. */
    public static final int maxDepth = 61;

    /** Closes the embedding that a run's prefix opened (POP DIRECTIONAL FORMATTING). */
    public static final char SUFFIX_CHAR = '\u202C';

    /** Starts a reordered run so that its brackets mirror (RIGHT-TO-LEFT MARK). */
    public static final char PREFIX_CHAR = '\u200F';

    /**
     * Whether the root group must be laid out again after a tracked
     * (bidirectional) pass: its runs are reordered in the same pass, so no.
     */
    public static final boolean canRelayout(LayoutWidget root) {
        return false;
    }

    /**
     * Called when a tracked pass resets the layout of a widget. The runs of
     * the widget are reordered when its line is complete, so nothing is kept.
     */
    public static final void markDirty(LayoutWidget widget) {
    }
}
