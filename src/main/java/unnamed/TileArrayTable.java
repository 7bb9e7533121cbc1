/*
 * Allocates a set of parallel arrays that all share one length, one slot per index, and charges an
 * estimated byte cost for each to the owning ImageCache through ImageCache.reserveMemory. The
 * static getters hand back the arrays themselves, so callers read and write slot state through
 * them directly. Four extra arrays exist only when the cache's page has documentMode 2. Otherwise
 * they stay null and their getters return null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A table of parallel per-slot arrays. The estimated size of every array
 * allocated here is reported to the owning {@link ImageCache}.
 */
public final class TileArrayTable
{
    /**
     * Only stored and returned by getFirstId; the arrays are sized by size alone, whatever this
     * value is.
     */
    private int firstId;
    // Number of slots
    private int size;
    private int[] kinds;

    private byte[][] byteRows;
    private Image[][] imageRows;

    private boolean[] loadedFlags;

    private String[] labels;

    private Vector[] listRows;

    private int[] frameIndexes;
    private long[] longValues;

    // Only allocated when the owner's mode is 2
    private volatile Image[][] altImageRows;
    private boolean[] altFlags;
    private byte[][] altByteRows;
    private int[] altKinds;

    private boolean[] defaultFlags;
    private Vector[] vectorRows;

    /**
     * Returns the stored array reference, not a copy, so changes made through it are seen by every
     * other holder of this table.
     */
    public static final Vector[] getVectorRows(TileArrayTable instance) {
        return instance.vectorRows;
    }

    public static final byte[][] getByteRows(TileArrayTable instance) {
        return instance.byteRows;
    }

    public static final byte[][] getAltByteRows(TileArrayTable instance) {
        return instance.altByteRows;
    }

    public static final int getSize(TileArrayTable instance) {
        return instance.size;
    }

    public static final int[] getKinds(TileArrayTable instance) {
        return instance.kinds;
    }

    public static final Image[][] getImageRows(TileArrayTable instance) {
        return instance.imageRows;
    }

    public static final boolean[] getLoadedFlags(TileArrayTable instance) {
        return instance.loadedFlags;
    }

    public static final String[] getLabels(TileArrayTable instance) {
        return instance.labels;
    }

    public static final Vector[] getListRows(TileArrayTable instance) {
        return instance.listRows;
    }

    public static final int[] getFrameIndexes(TileArrayTable instance) {
        return instance.frameIndexes;
    }

    public static final long[] getLongValues(TileArrayTable instance) {
        return instance.longValues;
    }

    public static final Image[][] getAltImageRows(TileArrayTable instance) {
        return instance.altImageRows;
    }

    public static final boolean[] getAltFlags(TileArrayTable instance) {
        return instance.altFlags;
    }

    public static final int[] getAltKinds(TileArrayTable instance) {
        return instance.altKinds;
    }

    public static final boolean[] getDefaultFlags(TileArrayTable instance) {
        return instance.defaultFlags;
    }

    /**
     * Shorthand for a table whose first id is 1.
     */
    TileArrayTable(ImageCache imageCache, int size) {
        this(imageCache, 1, size);
    }

    /**
     * Charges a flat 256 first, then 12 plus the length times a width for each array in the
     * unconditional block: 4 for int and reference arrays, 1 for booleans, 8 for longs. With size
     * 10, kinds costs 12 + 40 = 52 and longValues 12 + 80 = 92; size 0 still costs 12 per array. A
     * negative size throws NegativeArraySizeException after the 256 has already been charged.
     */
    TileArrayTable(ImageCache imageCache, int firstId, int size)
    {
        ImageCache.reserveMemory(imageCache, 256);

        this.firstId = firstId;
        this.size = size;

        kinds = new int[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        byteRows = new byte[this.size][];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        imageRows = new Image[this.size][];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        vectorRows = new Vector[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        loadedFlags = new boolean[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 1);

        labels = new String[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        listRows = new Vector[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        frameIndexes = new int[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

        longValues = new long[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 8);

        defaultFlags = new boolean[this.size];
        ImageCache.reserveMemory(imageCache, 12 + this.size * 1);

        // Java already creates boolean arrays with false entries, so every slot starts as not
        // loaded and not default either way.
        for (int idx = 0; idx < size; idx++)
        {
            defaultFlags[idx] = false;
            loadedFlags[idx] = false;
        }

        // Checked once here, so a later change of documentMode neither creates nor drops these
        // arrays; callers of the alt getters must allow for null.
        if (ImageCache.getPage(imageCache).documentMode == 2)
        {
            altImageRows = new Image[this.size][];
            ImageCache.reserveMemory(imageCache, 12 + this.size * 4);

            altByteRows = new byte[this.size][];
            ImageCache.reserveMemory(imageCache, 12 + this.size * 1);

            altKinds = new int[this.size];
            altFlags = new boolean[this.size];
            ImageCache.reserveMemory(imageCache, 12 + this.size * 1);

            // altKinds keeps Java's zero default; only the flags are set explicitly.
            for (int idx = 0; idx < size; idx++) {
                altFlags[idx] = false;
            }
        }
    }

    /**
     * Returns the id given to the three-argument constructor, or 1 from the short form.
     */
    public static final int getFirstId(TileArrayTable instance)
    {
        return instance.firstId;
    }
}
