/*
 * Keeps image data for integer ids in blocks of per-row arrays, decodes it into Image arrays only
 * when asked, and keeps decoded pixels under a fixed memory budget. Names such as resource URLs
 * get ids from 60000 upward through keyIndex, and each row also keeps its listeners, which are
 * layout widgets when page.documentMode is 1 and Rect regions when it is 2. Raw bytes arrive
 * through putData or storeDeferred, and getFrames or getFramesFor decode them through loadFrames
 * and storeImages, which ask the page to persist images when the budget is exceeded. Animated rows
 * advance in nextFrame, and the FrameTimer thread wakes at the scheduled times to refresh the page
 * layout.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache implements UiConstants {

    /**
     * Shared browser screen used to read resource bytes and reach the favorites, history and
     * featured stores.
     */
    public static BrowserScreen screen = BrowserScreen.getInstance();
    /**
     * Placeholder size set by the static initializer; featured favicons are requested at this
     * size.
     */
    public static byte placeholderWidth;
    public static byte placeholderHeight;
    /**
     * Budget in bytes for decoded images: the configured value in KiB, plus 30 KiB on a large
     * heap. With the default "300" that is 307200 bytes, or 337920 on a large heap.
     */
    private static final int memoryLimit = 1024 * (
            Integer.parseInt(nWeb.getConfig("DVDecodedImageMemLimit", "300"))
            + (ScreenManager.getInstance().isLargeHeap() ? 30 : 0));
    /**
     * Target passed to page.persistRange when memory use goes over the budget, so the page frees
     * down to half of it (153600 bytes with the default setting).
     */
    private static final int halfMemoryLimit = memoryLimit / 2;
    /**
     * Output rectangle for Rect.intersect in setRegion; it is static, so every cache writes into
     * the same instance.
     */
    private static Rect scratchRect;
    private Rect viewportRect = null;
    private Rect layoutRect = null;
    public BrowserPage page;
    /**
     * URL to Image[] cache for getFramesByUrl, created on its first non-MNG, non-favicon load;
     * only loads that produced a non-null image go in.
     */
    private Hashtable urlImages;
    /**
     * Name to id map (Integer values); nameOf scans it in reverse to turn an id back into its
     * name.
     */
    private Hashtable keyIndex;
    /**
     * Next id that getOrAllocate hands out; it starts at 60000 and clearAll resets it to that
     * value.
     */
    private int nextIndex;
    /**
     * Estimated bytes of decoded images now held, at 2 bytes per pixel, kept by storeImages, purge
     * and clearAll.
     */
    private int memoryUsed;
    private FrameTimer frameTimer;
    /**
     * Guards the memoryUsed update and slot swap inside storeImages.
     */
    private Object lock = new Object();
    /**
     * TileArrayTable blocks, each covering a run of ids from its first id; blockIndexFor picks the
     * block for an id.
     */
    private Vector blocks;
    /**
     * Bookkeeping part of the size estimate: starts at 256 and grows by 36 per listener vector, 4
     * per listener and per label text in bind, or by any delta given to reserveMemory.
     */
    private int overheadBytes = 256;
    private int rawDataBytes = 0;
    /**
     * Total length of byte arrays stored through storeDeferred into the alternate rows.
     */
    private int pendingDataBytes = 0;
    /**
     * Int values keyed by the decimal string of an id; getValue(String) maps a name to its id
     * first.
     */
    public Hashtable intValues = new Hashtable();

    /**
     * Returns 0 when nothing has been stored for the key.
     */
    public final int getValue(int key) {
        Integer value = (Integer) intValues.get(Integer.toString(key));
        return value == null ? 0 : value.intValue();
    }

    /**
     * The first value put for a key wins; later calls for the same key are ignored.
     */
    public final void putValue(int key, int value) {
        String keyStr = Integer.toString(key);
        if (!intValues.containsKey(keyStr)) {
            intValues.put(keyStr, new Integer(value));
        }
    }

    /**
     * Drops every listener vector in every block by nulling its slot, so each row loses all of its
     * widgets or regions; the data and images stay.
     */
    public final void reset() {
        if (blocks == null) {
            return;
        }
        int blockCount = blocks.size();
        int i = 0;
        while (i < blockCount) {
            int rowCount = TileArrayTable.getVectorRows(
                    (TileArrayTable) blocks.elementAt(i)).length;
            for (int j = 0; j < rowCount; j++) {
                TileArrayTable.getVectorRows(
                        (TileArrayTable) blocks.elementAt(i))[j] = null;
            }
            i++;
        }
    }

    /**
     * Sum of bookkeeping, raw data and alternate data bytes; decoded image memory is not part of
     * it.
     */
    public final int getSizeEstimate() {
        return overheadBytes + rawDataBytes + pendingDataBytes;
    }

    /**
     * Gives the same sum as getSizeEstimate.
     */
    public final int getMinSizeEstimate() {
        return overheadBytes + rawDataBytes + pendingDataBytes;
    }

    /**
     * Creates a cache with one initial block.
     */
    public ImageCache(BrowserPage page, int rowCount) {
        // init must run first because it creates the blocks vector that the new block is added to.
        init(page, rowCount);
        TileArrayTable block = new TileArrayTable(this, rowCount);
        blocks.addElement(block);
    }

    /**
     * Creates a cache whose first block starts at {@code firstId}.
     */
    public ImageCache(BrowserPage page, int rowCount, int firstId) {
        init(page, rowCount);
        TileArrayTable block = new TileArrayTable(this, firstId, rowCount);
        blocks.addElement(block);
    }

    private void init(BrowserPage page, int requestSlots) {
        this.page = page;
        frameTimer = null;
        keyIndex = new Hashtable();
        // Ids from 60000 upward are reserved for names registered through getOrAllocate.
        nextIndex = 60000;
        memoryUsed = 0;
        blocks = new Vector(1);
        intValues = new Hashtable();
    }

    /**
     * A call with no blocks vector or a row count of zero or less adds nothing.
     */
    public final void addBlock(int firstId, int rowCount) {
        if (blocks == null || rowCount <= 0) {
            return;
        }
        TileArrayTable table = new TileArrayTable(this, firstId, rowCount);
        blocks.addElement(table);
    }

    /**
     * Writes one row's raw data, kind and images, then tells the row's listeners the new size. Ids
     * below zero, or ids blockIndexFor cannot place, are ignored.
     */
    private void storeTile(int id, int cacheKind, byte[] raw, Image[] images, int width, int height) {
        int blockIndex;
        if (id <= -1 || (blockIndex = blockIndexFor(id)) == -1) {
            return;
        }
        TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
        // The row is the offset inside the block; for example, id 60150 in a block that starts at
        // 60000 is row 150.
        int row = id - TileArrayTable.getFirstId(table);
        byte[][] rawRows = TileArrayTable.getByteRows(table);
        int[] cacheKindRow = TileArrayTable.getKinds(table);
        rawRows[row] = raw;
        cacheKindRow[row] = cacheKind;
        // storeImages takes care of memory accounting and may refuse images that would go over the
        // budget.
        storeImages(TileArrayTable.getImageRows(table), row, images, blockIndex);
        // Kind 1 rows hold a color value (see getColor) and have no size to report, so listeners
        // are not told about them.
        if (cacheKind != 1) {
            // In mode 1 each widget gets the new width and height, tagged with the row's
            // registered name if it has one, or else with the numeric id.
            if (page.documentMode == 1) {
                if (TileArrayTable.getVectorRows(table)[row] != null) {
                    String name = nameOf(id);
                    int listenerCount = TileArrayTable.getVectorRows(table)[row].size();
                    for (int i = 0; i < listenerCount; i++) {
                        LayoutWidget widget =
                                ((LayoutWidget) TileArrayTable.getVectorRows(table)[row].elementAt(i));
                        if (name != null) {
                            widget.setPositionFromString(width, height, name);
                        } else {
                            widget.setPositionFromLong(width, height, id);
                        }
                    }
                }
            } else if (TileArrayTable.getVectorRows(table)[row] == null) {
                TileArrayTable.getVectorRows(table)[row] = new Vector(1, 1);
                overheadBytes += 36;
            }
        }
        // New data resets any animation: no frame list, frame 0, and -1 so nextFrame starts the
        // timing again.
        TileArrayTable.getListRows(table)[row] = null;
        TileArrayTable.getFrameIndexes(table)[row] = 0;
        TileArrayTable.getLongValues(table)[row] = -1;
    }

    /**
     * Stores raw image data for an id.
     */
    public final void putData(int id, int cacheKind, byte[] raw) {
        int width;
        int height;
        // For image kinds only the header is decoded here, to get the size for listeners; the
        // pixels are decoded later in loadFrames. A null array for an image kind stores nothing.
        if (cacheKind != 1) {
            if (raw != null) {
                DecodedData decoded = ImageUtils.decodeHeader(raw, raw.length, cacheKind);
                width = decoded.width;
                height = decoded.height;
                storeTile(id, cacheKind, raw, null, width, height);
            }
        } else {
            // Kind 1 data is stored with a zero size and no header decode.
            width = 0;
            height = 0;
            storeTile(id, cacheKind, raw, null, width, height);
        }
        if (raw != null) {
            // Raw length is counted whenever data is given, even when storeTile ignored the id.
            rawDataBytes += raw.length;
        }
    }

    private void storeFrames(int id, Image[] images) {
        // Stores images that are already decoded with kind 0 and no raw bytes; the size comes from
        // the first image, so the array must hold a non-null first element.
        storeTile(id, 0, null, images, images[0].getWidth(), images[0].getHeight());
    }

    /**
     * Returns the int held in the first bytes of a kind 1 row's data, or -1 when there is no page,
     * no block for the id, or the row is of another kind.
     */
    public final synchronized int getColor(int id) {
        if (page == null) {
            return -1;
        }
        int result = -1;
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getKinds(table)[row] == 1) {
                result = ByteCodec.readInt(TileArrayTable.getByteRows(table)[row], 0);
            }
        }
        return result;
    }

    /**
     * Returns the frame array for a row, decoding and caching the image if needed.
     */
    public final synchronized Image[] getFrames(int id) {
        // Returns null when there is no page, the id has no block, the row is kind 1, or
        // loadFrames gives nothing.
        if (page == null) {
            return null;
        }
        int blockIndex;
        int row;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            row = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getKinds(table)[row] != 1) {
                Image[] frames;
                if ((frames = loadFrames(TileArrayTable.getByteRows(table),
                        TileArrayTable.getImageRows(table), row,
                        TileArrayTable.getKinds(table)[row], blockIndex)) == null) {
                    return null;
                }
                return frames;
            }
        }
        return null;
    }

    /**
     * Decodes a row on demand and returns its images, or the current frame when the row is
     * animated. It serves both the main and the alternate arrays, chosen by the caller.
     */
    private Image[] loadFrames(byte[][] rawData, Image[][] imageRows, int row, int cacheKind, int blockIndex) {
        byte[] raw;
        // No bytes to decode and no usable images already: either nothing was cached, or the id is
        // flagged as default after an earlier failure.
        if ((raw = rawData[row]) == null && (imageRows[row] == null || isDefaultFlag(TileArrayTable.getFirstId((TileArrayTable) blocks.elementAt(blockIndex)) + row))) {
            return null;
        }
        TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
        if (imageRows[row] == null) {
            // Before decoding, a cache over budget first asks the page to persist down to half the
            // budget, and gives up if that did not free enough.
            if (memoryUsed > memoryLimit) {
                page.persistRange(halfMemoryLimit);
                if (memoryUsed > memoryLimit) {
                    return null;
                }
            }
            // Counts out-of-memory retries: the first frees everything the page will persist, the
            // second cancels all pending work, and the third drops this row's images and raw data.
            int oomAttempt = 0;
            while (true) {
                try {
                    // Kind 65793 is what typeForName gives to ".mng" names; ImageDecoder handles
                    // it, and a frame list is kept only when it yields more than one frame.
                    if (cacheKind == 65793) {
                        ImageDecoder decoder;
                        (decoder = new ImageDecoder(rawData[row])).decode();
                        storeImages(imageRows, row, decoder.getImages(), blockIndex);
                        if (decoder.frameCount > 1) {
                            TileArrayTable.getListRows(table = (TileArrayTable) blocks.elementAt(blockIndex))[row] = decoder.frames;
                            blocks.setElementAt(table, blockIndex);
                        }
                        break;
                    }
                    // Other kinds are decoded by ImageUtils.createFrames from the whole raw array;
                    // the loop then ends at the break after the catch blocks.
                    storeImages(imageRows, row, ImageUtils.createFrames(0, raw.length, cacheKind, row, raw).frames, blockIndex);
                } catch (OutOfMemoryError oom) {
                    if (oomAttempt == 0) {
                        page.persistRange(0);
                        oomAttempt++;
                        continue;
                    }
                    if (oomAttempt == 1) {
                        nWeb.instance.cancelAll();
                        oomAttempt++;
                        continue;
                    }
                    clearImages(imageRows, row, blockIndex);
                    rawData[row] = null;
                } catch (Exception ignored) {
                    table = (TileArrayTable) blocks.elementAt(blockIndex);
                    // Any other decode failure flags the id as default, so later loadFrames and
                    // reloadEntry calls skip it instead of decoding again.
                    markDefault(TileArrayTable.getFirstId(table) + row);
                }
                break;
            }
        }
        // For an animated row the slot is replaced by a one-element array holding the frame due
        // now.
        if (TileArrayTable.getListRows(table)[row] != null) {
            imageRows[row] = nextFrame(row, System.currentTimeMillis(), blockIndex);
        }
        return imageRows[row];
    }

    /**
     * Marks a row as loaded; optionally stores a text label in table mode.
     */
    public final void bind(int id, String text) {
        // Ids that blockIndexFor cannot place are ignored. The loaded flag is what lets getItemAt
        // return a hit for this row.
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            TileArrayTable.getLoadedFlags(table)[row] = true;
            if (page.documentMode == 2) {
                TileArrayTable.getLabels(table)[row] = text;
                // A label costs 20 bytes plus 2 per character, so "abc" adds 26.
                overheadBytes += 20 + (text == null ? 0 : text.length() * 2);
            }
        }
    }

    /**
     * Returns what belongs to a loaded cell whose listener contains {@code x,y}, or null.
     */
    public final Object getItemAt(int x, int y) {
        // Scans blocks, rows and listeners in order and returns the first match. Mode 1 returns
        // the widget props' bounds and mode 2 returns the row's label. Any other mode, or no
        // loaded row under the point, gives null.
        int mode = page.documentMode;
        int blockCount = blocks.size();
        int i = 0;
        while (i < blockCount) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(i);
            for (int row = 0; row < TileArrayTable.getVectorRows(table).length; row++) {
                if (TileArrayTable.getVectorRows(table)[row] != null) {
                    int elementCount = TileArrayTable.getVectorRows(table)[row].size();
                    for (int j = 0; j < elementCount; j++) {
                        if (mode == 1) {
                            LayoutWidget widget;
                            Rect bounds;
                            if ((bounds = (widget = (LayoutWidget) TileArrayTable.getVectorRows(table)[row].elementAt(j))
                                    .getBounds())
                                    .contains(x, y) && TileArrayTable.getLoadedFlags(table)[row]) {
                                return widget.props.getBounds();
                            }
                        } else {
                            Rect bounds;
                            if (mode == 2 && (bounds = (Rect) TileArrayTable.getVectorRows(table)[row].elementAt(j))
                                    .contains(x, y) && TileArrayTable.getLoadedFlags(table)[row]) {
                                return TileArrayTable.getLabels(table)[row];
                            }
                        }
                    }
                }
            }
            i++;
        }
        return null;
    }

    public final void storeDeferred(int id, int cacheKind, byte[] raw) {
        int originalId = id;
        // Fills the alternate arrays read by getFramesFor and getScaledColor; raw must not be null
        // for an id that has a block, since its length is counted.
        if (id > -1 && blockIndexFor(id) != -1) {
            int blockIndex = blockIndexFor(id);
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            TileArrayTable.getAltKinds(table)[row] = cacheKind;
            TileArrayTable.getAltByteRows(table)[row] = raw;
            // Clearing the alternate images makes the next getFramesFor decode the new bytes.
            TileArrayTable.getAltImageRows(table)[row] = null;
            if (TileArrayTable.getVectorRows(table)[row] == null) {
                TileArrayTable.getVectorRows(table)[row] = new Vector(1, 1);
            }
            // Unlike attachWidget, 36 bytes are counted on every call here, whether or not the
            // vector already existed.
            overheadBytes += 36;
            pendingDataBytes += raw.length;
        }
    }

    /**
     * Like getColor, but reads the alternate kind and data arrays.
     */
    public final synchronized int getScaledColor(int id) {
        int blockIndex;
        if (page == null) {
            return -1;
        }
        int result = -1;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getAltKinds(table)[row] == 1) {
                result = ByteCodec.readInt(TileArrayTable.getAltByteRows(table)[row], 0);
            }
        }
        return result;
    }

    /**
     * Ids that blockIndexFor cannot place are ignored.
     */
    public final void markDefault(int id) {
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            TileArrayTable.getDefaultFlags(table)[row] = true;
        }
    }

    /**
     * Returns the current animation frame, advancing it once its delay has passed.
     */
    private Image[] nextFrame(int row, long unusedMillis, int blockIndex) {
        // Delays under 100 ms are raised to 100; for example, a 40 ms frame is shown for 100 ms.
        TileArrayTable table;
        int frameDelay;
        if ((frameDelay =
                ((Frame) TileArrayTable.getListRows(
                        table = (TileArrayTable) blocks.elementAt(blockIndex))
                        [row].elementAt(TileArrayTable.getFrameIndexes(table)[row])).delay) < 100) {
            frameDelay = 100;
        }
        long currentTime = System.currentTimeMillis();
        long nextTime;
        // The long value is the time the current frame began showing; -1 (set whenever data is
        // stored or animation is reset) means timing starts now.
        if (TileArrayTable.getLongValues(table)[row] > 0) {
            nextTime = TileArrayTable.getLongValues(table)[row];
            nextTime = nextTime + frameDelay;
        } else {
            nextTime = currentTime + frameDelay;
            TileArrayTable.getLongValues(table)[row] = currentTime;
        }
        // Frame not yet due: keep it and ask the timer to wake at its end. For example, a frame
        // started at 1000 with a 100 ms delay is kept at 1050 and the timer is asked for 1100.
        if (currentTime < nextTime) {
            if (frameTimer != null) {
                frameTimer.schedule(nextTime);
            }
            return new Image[]{((Frame) TileArrayTable.getListRows(table)[row]
                    .elementAt(TileArrayTable.getFrameIndexes(table)[row])).image};
        }
        // Due: move to the next frame, wrap to the first after the last, and restart timing from
        // now.
        TileArrayTable.getFrameIndexes(table)[row]++;
        if (TileArrayTable.getFrameIndexes(table)[row] >= TileArrayTable.getListRows(table)[row].size()) {
            TileArrayTable.getFrameIndexes(table)[row] = 0;
        }
        TileArrayTable.getLongValues(table)[row] = currentTime;
        // With no timer running the frame only advances when the row is fetched again.
        if (frameTimer != null) {
            frameTimer.
                    schedule(TileArrayTable.
                            getLongValues(table)[row] + frameDelay);
        }
        return new Image[]{((Frame) TileArrayTable.getListRows(table)[row]
                .elementAt(TileArrayTable.getFrameIndexes(table)[row])).
                image};
    }

    /**
     * Swaps a row's images and keeps memoryUsed in step: the old images' bytes are removed and the
     * new ones added at 2 bytes per pixel. A null images array simply clears the slot.
     */
    private void storeImages(Image[][] imageRows, int row, Image[] images, int blockIndex) {
        int newBytes = 0;
        synchronized (lock) {
            if (imageRows[row] != null) {
                memoryUsed -= imageBytes(imageRows[row]);
            }
            imageRows[row] = null;
            if (images != null) {
                // An array that alone exceeds the whole budget is not kept, and the row's raw
                // bytes are dropped as well, so it is not decoded again.
                if ((newBytes = imageBytes(images)) <= memoryLimit) {
                    memoryUsed += newBytes;
                    imageRows[row] = images;
                } else {
                    TileArrayTable table;
                    TileArrayTable.getByteRows(table
                            = (TileArrayTable) blocks.elementAt(blockIndex))
                            [row] = null;
                }
            }
        }
        // Outside the lock, a total over budget asks the page to persist down to half the budget;
        // if still over and the slot still holds these images, this store is undone.
        if (images != null && memoryUsed > memoryLimit) {
            page.persistRange(halfMemoryLimit);
            if (memoryUsed > memoryLimit && imageRows[row] == images) {
                memoryUsed -= newBytes;
                imageRows[row] = null;
            }
        }
    }

    /**
     * Clearing through storeImages takes the freed bytes out of memoryUsed.
     */
    private void clearImages(Image[][] imageRows, int row, int blockIndex) {
        storeImages(imageRows, row, null, blockIndex);
    }

    /**
     * Names that are not registered are ignored.
     */
    public final void removeKey(String name) {
        if (keyIndex.containsKey(name)) {
        remove(((Integer) keyIndex.
                get(name)).intValue());
        }
    }

    /**
     * Frees only the decoded images; raw data stays, so getFrames can decode the row again.
     */
    public final void remove(int id) {
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int row = id - TileArrayTable.getFirstId(table);
            clearImages(TileArrayTable.getImageRows(table), row, blockIndex);
        }
    }

    /**
     * Drops the data and images of an id that has no listeners left.
     */
    public final void purge(int id) {
        // Acts only in mode 1, on non-kind-1 rows whose listener vector exists but is empty. It
        // removes raw bytes, kind, images and animation state, and takes the raw bytes and image
        // bytes out of their counters.
        int blockIndex;
        TileArrayTable table;
        if (id > -1 &&
                ((blockIndex = blockIndexFor(id)) != -1) &&
                ((table = (TileArrayTable) blocks.elementAt(blockIndex)) != null)) {
            int row = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getKinds(table)[row] != 1 && page.documentMode == 1 &&
                    TileArrayTable.getVectorRows(table)[row] != null &&
                    TileArrayTable.getVectorRows(table)[row].isEmpty()) {
                byte[][] rawRows;
                if ((rawRows = TileArrayTable.getByteRows(table)) != null && rawRows[row] != null) {
                    rawDataBytes -= rawRows[row].length;
                    rawRows[row] = null;
                }
                TileArrayTable.getKinds(table)[row] = 0;
                Image[][] imageRows;
                if ((imageRows = TileArrayTable.getImageRows(table)) != null && imageRows[row] != null) {
                    memoryUsed -= imageBytes(imageRows[row]);
                    imageRows[row] = null;
                }
                TileArrayTable.getListRows(table)[row] = null;
                TileArrayTable.getFrameIndexes(table)[row] = 0;
                TileArrayTable.getLongValues(table)[row] = -1L;
            }
        }
    }

    /**
     * Estimates 2 bytes per pixel; for example, a 100 by 50 image counts as 10000 bytes. Null
     * entries and a null array count as 0.
     */
    private int imageBytes(Image[] images) {
        int total = 0;
        if (images == null) {
            return 0;
        }
        int i = 0;
        while (i < images.length) {
            Image image;
            if ((image = images[i]) != null) {
                total += image.getWidth() * image.getHeight() * 2;
            }
            i++;
        }
        return total;
    }

    /**
     * Starts the background animation thread if not already running.
     */
    public final void startFrameTimer() {
        // Scheduling the current time right after start makes the thread's first pass refresh the
        // page at once.
        if (frameTimer == null || !frameTimer.isAlive()) {
            frameTimer = new FrameTimer();
            frameTimer.start();
            frameTimer.schedule(System.currentTimeMillis());
        }
    }

    /**
     * Stops the background frame timer thread.
     */
    public final void stopFrameTimer() {
        // This stop does not take the cache lock; stopFrameTimerLocked does the same while holding
        // it.
        if (frameTimer != null && frameTimer.isAlive()) {
            frameTimer.requestStop();
            frameTimer = null;
        }
    }

    /**
     * Drops all decoded images and clears cache indices.
     */
    public final synchronized void clearAll() {
        // Raw data and listeners stay. Names lose their ids, and new names are numbered again from
        // 60000.
        int blockCount = blocks.size();
        int i = 0;
        while (i < blockCount) {
            TileArrayTable table;
            if (TileArrayTable.getImageRows(table = (TileArrayTable) blocks.elementAt(i)) != null) {
                for (int row = 0; row < TileArrayTable.getImageRows(table).length; row++) {
                    TileArrayTable.getImageRows(table)[row] = null;
                    if (TileArrayTable.getAltImageRows(table) != null) {
                        TileArrayTable.getAltImageRows(table)[row] = null;
                    }
                }
            }
            i++;
        }
        memoryUsed = 0;
        keyIndex.clear();
        nextIndex = 60000;
    }

    /**
     * Loads an MNG resource and attaches a widget to its id.
     */
    public final void attachWidget(String url, LayoutWidget widget) {
        // Nothing happens unless loadMng returns an id, which needs a ".mng" URL.
        int index;
        if ((index = loadMng(url)) != -1) {
            attachWidget(index, widget);
        }
    }

    /**
     * Gives the number after the prefix, e.g. 12 for "history-favicon12", or -1 when the key is
     * null or lacks the prefix. Text after the prefix that is not a decimal int makes parseInt
     * throw.
     */
    private static final int parseIndex(String key, String prefix) {
        if (key != null && key.startsWith(prefix)) {
            return Integer.parseInt(key.substring(prefix.length()));
        }
        return -1;
    }

    /**
     * True when the URL carries any of the three favicon prefixes followed by an index of zero or
     * more.
     */
    private static boolean isFaviconName(String url) {
        if (parseIndex(url, "bookmark-favicon") <= -1 && parseIndex(url, "history-favicon") <= -1 && parseIndex(url, "featured-favicon") <= -1) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the favorites, history or featured store by prefix. Featured images are fetched at
     * the placeholder size; the others are read from field 7 of the indexed entry. Returns null
     * when no store matches or it has no image.
     */
    private static Image loadFavicon(String url) {
        HistoryStore store = null;
        boolean featured = false;
        int index;
        if ((index = parseIndex(url, "bookmark-favicon")) > -1) {
            store = screen.getFavoritesStore();
        } else if ((index = parseIndex(url, "history-favicon")) > -1) {
            store = screen.getHistoryStore();
        } else if ((index = parseIndex(url, "featured-favicon")) > -1) {
            featured = true;
            store = screen.getFeaturedStore();
        }
        Image image = null;
        if (store != null) {
            if (featured) {
                image = store.getImage(index, placeholderWidth, placeholderHeight);
            } else {
                image = (Image) store.getField(7, index);
            }
        }
        return image;
    }

    /**
     * Registers an MNG resource and loads its data. Returns the id or -1.
     */
    public final int loadMng(String url) {
        // Non-MNG URLs give -1 and are not registered. For MNG URLs the id is found or made, and
        // reloadEntry then loads the bytes if the row is still empty.
        int index = -1;
        if (url.endsWith(".mng")) {
            index = getOrAllocate(url, 65793, null);
            reloadEntry(url, new Integer(index));
        }
        return index;
    }

    /**
     * Finds or assigns the id for a name; kind 0 gives -1 and registers nothing. Any other kind
     * only marks the call as registering; an image given here is stored with kind 0.
     */
    private int getOrAllocate(String name, int cacheKind, Image img) {
        int id = -1;
        if (cacheKind != 0) {
            if (keyIndex.containsKey(name)) {
                id = ((Integer) keyIndex.get(name)).intValue();
                if (img != null) {
                    storeFrames(id, new Image[]{img});
                }
            } else {
                // In mode 1, ids go in blocks of 300: 60000 to 60299 come from the first block,
                // and asking for 60300 adds a block for 60300 to 60599. In other modes
                // blockIndexFor places every positive id, so only the 60000 allocation adds a
                // block.
                if (nextIndex == 60000 || blockIndexFor(nextIndex) == -1) {
                    addBlock(nextIndex, 300);
                }
                id = nextIndex++;
                if (img != null) {
                    storeFrames(id, new Image[]{img});
                }
                keyIndex.put(name, new Integer(id));
            }
        }
        return id;
    }

    /**
     * With no row given, the name is looked up, and an unknown name does nothing.
     */
    private void reloadEntry(String name, Integer rowRef) {
        if (rowRef == null &&
                (rowRef = (Integer) keyIndex.get(name)) == null) {
            return;
        }
        int row = rowRef.intValue();
        int blockIndex;
        if ((blockIndex = blockIndexFor(row)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = row - TileArrayTable.getFirstId(table);
            // An empty, non-default row is filled from the resource bytes, with its kind taken
            // from the name's extension; a missing resource flags the row as default.
            if (TileArrayTable.getByteRows(table)[slot] == null &&
                    TileArrayTable.getImageRows(table)[slot] == null &&
                    !TileArrayTable.getDefaultFlags(table)[slot]) {
                byte[] raw;
                if ((raw = screen.readResourceBytes(name)) == null) {
                    markDefault(rowRef.intValue());
                } else {
                    putData(row, typeForName(name), raw);
                }
                return;
            }
            // A row that already has bytes and listeners re-decodes only the header and sends the
            // size to each widget again.
            if (TileArrayTable.getByteRows(table)[slot] != null && TileArrayTable.getVectorRows(table)[slot]
                    != null) {
                int cacheKind = typeForName(name);
                DecodedData decoded =
                        ImageUtils.decodeHeader(TileArrayTable.getByteRows(table)[slot],
                                TileArrayTable.getByteRows(table)[slot].length, cacheKind);

                for (int i = 0;
                     i < TileArrayTable.getVectorRows(table)[slot].size(); i++) {
                    ((LayoutWidget) TileArrayTable.getVectorRows(table)[slot].elementAt(i)).updatePosition(decoded.width,
                            decoded.height, false);
                }
            }
        }
    }

    /**
     * Stores data for a registered name unless it already has data, images or a default.
     */
    public final void putData(String name, int cacheKind, byte[] raw) {
        // Names that are not registered are ignored, and filled or defaulted rows are left as they
        // are.
        Integer rowRef;
        if ((rowRef = (Integer) keyIndex.get(name)) == null) {
            return;
        }
        int row = rowRef.intValue();
        int blockIndex;
        if ((blockIndex = blockIndexFor(row)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = rowRef.intValue() - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getByteRows(table)[slot] == null &&
                    TileArrayTable.getImageRows(table)[slot] == null &&
                    !TileArrayTable.getDefaultFlags(table)[slot]) {
                putData(row, cacheKind, raw);
            }
        }
    }

    public final void markDefault(String name) {
        // Null, empty or unregistered names are ignored.
        if (name == null || name.length() == 0) {
            return;
        }
        Integer rowRef;
        if ((rowRef = (Integer) keyIndex.get(name)) == null) {
        } else {
            markDefault(rowRef.intValue());
        }
    }

    public final int getIndex(String name) {
        // Registers the name if needed, using the PNG kind only to pass getOrAllocate's non-zero
        // check.
        return getOrAllocate(name, 65537, null);
    }

    public final void addObserver(String key, LayoutWidget widget) {
        int index = -1;
        if (key != null) {
            // A null key leaves the index at -1, so nothing is attached.
            index = getIndex(key);
        }
        if (index != -1) {
            attachWidget(index, widget);
        }
    }

    /**
     * Only looks up registered names; unlike loadMng it never registers or loads.
     */
    public final Image[] getFrames(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        Integer rowRef;
        if ((rowRef = (Integer) keyIndex.get(key)) == null) {
            return null;
        }
        return getFrames(rowRef.intValue());
    }

    /**
     * Returns 0 for a null, empty or unregistered key, or when no value was stored for its id.
     */
    public final int getValue(String key) {
        if (key == null || key.length() == 0) {
            return 0;
        }
        Integer rowRef;
        if ((rowRef = (Integer) keyIndex.get(key)) == null) {
            return 0;
        }
        return getValue(rowRef.intValue());
    }

    /**
     * Looks in order: the URL cache, then a registered MNG id, then a favicon store, then a direct
     * load through BrowserScreen. Favicon and MNG results are not put in the URL cache.
     */
    public final Image[] getFramesByUrl(String url) {
        Image[] result = null;
        Object faviconFrames = null;
        if (url == null || url.length() == 0) {
            return null;
        }
        if (urlImages == null || (result = (Image[]) urlImages.get(url)) == null) {
            if (url.endsWith(".mng")) {
                Integer row;
                if ((row = (Integer) keyIndex.get(url)) != null) {
                    result = getFrames(row.intValue());
                }
            } else {
                Image favicon;
                if (isFaviconName(url) && (favicon = loadFavicon(url)) != null) {
                    result = new Image[]{favicon};
                } else {
                    if (urlImages == null) {
                        urlImages = new Hashtable();
                    }
                    int oomAttempt = 0;
                    while (true) { try {
                        // A direct load that returns null still gives a one-element array holding
                        // null; only non-null loads are cached.
                        if ((result = new Image[]{BrowserScreen.loadImage(url)})[0] != null) {
                            urlImages.put(url, result);
                        }
                        break;
                    } catch (OutOfMemoryError oom) {
                        // On the first out-of-memory error all pending work is cancelled and the
                        // load is retried once; a second failure returns the result gathered so
                        // far, which may be null.
                        if (oomAttempt == 0) {
                            nWeb.instance.cancelAll();
                            oomAttempt++;
                            continue;
                        }
                        break;
                    }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the alternate images for a registered name, or null when the name is unknown.
     */
    public final Image[] getImages(String key, int selector) {
        Integer rowRef;
        if ((rowRef = (Integer) keyIndex.get(key)) != null) {
            return getFramesFor(rowRef.intValue(), selector);
        }
        return null;
    }

    /**
     * Reverse lookup by linear scan; returns null when no name maps to the id.
     */
    private String nameOf(int id) {
        String resultUrl = null;
        if (keyIndex.contains(new Integer(id))) {
            Enumeration keys = keyIndex.keys();
            while (keys.hasMoreElements()) {
                String candidate = (String) keys.nextElement();
                if (id == ((Integer) keyIndex.get(candidate)).intValue()) {
                    return candidate;
                }
            }
        }
        return resultUrl;
    }

    /**
     * Decodes from the alternate arrays filled by storeDeferred; alternate kind 1 rows, which hold
     * a color, give null.
     */
    public final Image[] getFramesFor(int id, int selector) {
        Image[] frames = null;
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getAltKinds(table)[slot] !=
                    1) {
                frames = loadFrames(TileArrayTable.getAltByteRows(table),
                        TileArrayTable.getAltImageRows(table), slot,
                        TileArrayTable.getAltKinds(table)[slot], blockIndex);
            }
        }
        return frames;
    }

    /**
     * Sets the alternate flag, which lets isComplete(true) treat the row as done without alternate
     * data.
     */
    public final void discard(int id) {
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            TileArrayTable.getAltFlags(table)[slot] = true;
        }
    }

    /**
     * Returns true when every visible cell that needs a payload has one loaded or defaulted.
     */
    public final boolean isComplete(boolean checkAlternate) {
        // Listeners are read as Rect regions here, which is what mode 2 stores. Rows with no
        // listener vector are skipped. The first visible region whose row lacks data or a flag
        // returns false; with nothing to check, the result is true.
        int blockCount;
        int i = 0;
        blockCount = blocks.size();
        while (i < blockCount) {
            TileArrayTable table;
            if (TileArrayTable.getVectorRows(table = (TileArrayTable) blocks.elementAt(i)) != null) {
                for (int row = 0; row < TileArrayTable.getVectorRows(table).length; row++) {
                    if (TileArrayTable.getVectorRows(table)[row] != null) {
                        for (int j = 0, elementCount = TileArrayTable.getVectorRows(table)[row].size();
                             j < elementCount; j++) {
                            Rect rect = (Rect) TileArrayTable.getVectorRows(table)[row].elementAt(j);
                            if (page.isVisibleRect(rect)) {
                                if (checkAlternate) {
                                    // In alternate mode a row counts as done when it is discarded
                                    // or has alternate bytes.
                                    if (TileArrayTable.getAltFlags(table)[row] ||
                                            TileArrayTable.getAltByteRows(table)[row] != null) {
                                        continue;
                                    }
                                    return false;
                                }
                                // Otherwise a row counts as done when it is flagged default or has
                                // raw bytes.
                                if (TileArrayTable.getDefaultFlags(table)[row] || TileArrayTable.getByteRows(table)[row] != null) {
                                    continue;
                                }
                                return false;
                            }
                        }
                    }
                }
            }
            i++;
        }
        return true;
    }

    /**
     * Stops the frame timer thread while holding the cache lock.
     */
    public final synchronized void stopFrameTimerLocked() {
        // Same as stopFrameTimer, but synchronized on the cache, so it waits for any synchronized
        // cache method to finish.
        if (frameTimer != null &&frameTimer.
                isAlive()) {
            frameTimer.requestStop();
            frameTimer = null;
        }
    }

    /**
     * Disposes the cache: stops the frame timer and frees decoded images.
     */
    public final void release() {
        // The timer is stopped inline first, so the following stopFrameTimer call finds it gone
        // and does nothing.
        if (frameTimer != null &&frameTimer.
                isAlive()) {
            frameTimer.requestStop();
            frameTimer = null;
        }
        stopFrameTimer();
        // A large heap frees all decoded images at once; otherwise the page is asked to persist
        // with a target of 0.
        if (ScreenManager.getInstance().isLargeHeap()) {
            clearAll();
        } else if (page != null) {
            page.persistRange(0);
        }
        // Animation state is dropped last, so any later fetch starts with frame 0.
        clearListRows();
    }

    /**
     * Frees decoded images whose listeners lie outside the given viewport
     * while memory use stays above {@code memoryTarget}.
     */
    public final synchronized void setRegion(int x, int y, int width, int height, int memoryTarget, boolean alternate) {
        // Rect helpers are created on first use; layoutRect is only needed in mode 1.
        int mode;
        if (viewportRect == null) {
            viewportRect = new Rect();
        }
        if ((mode = page.documentMode) == 1 &&layoutRect == null) {
            layoutRect = new Rect();
        }
        if (ImageCache.
                scratchRect == null) {
            ImageCache.scratchRect = new Rect();
        }
        viewportRect.x = x;
        viewportRect.y = y;
        viewportRect.width = width;
        viewportRect.height = height;
        int blockCount = blocks.size();

        for (int i = 0; i < blockCount; i++) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(i);
            // The alternate flag decides whether main or alternate images are thinned.
            Image[][] cache = alternate ? TileArrayTable.getAltImageRows(table) : TileArrayTable.getImageRows(table);
            int row = 0;

            boolean listenerVisible;
            while (row < TileArrayTable.getVectorRows(table).length) {
                // Freeing stops once memory use is at or below the target, so rows later in the
                // scan may keep their images.
                if (memoryUsed <= memoryTarget || cache == null) {
                    break;
                }
                if (cache[row] != null) {
                    listenerVisible = false;
                    if (TileArrayTable.getVectorRows(table)[row] != null && !TileArrayTable.getVectorRows(table)[row].isEmpty()) {
                        for (int j = 0, elementCount = TileArrayTable.getVectorRows(table)[row].size(); j < elementCount; j++) {
                            // In mode 2 a row is visible when one of its regions meets the
                            // viewport.
                            if (mode == 2) {
                                if (viewportRect.intersect((Rect) TileArrayTable.getVectorRows(table)[row].elementAt(j), scratchRect)) {
                                    listenerVisible = true;
                                    break;
                                }
                            } else {
                                LayoutWidget widget;
                                // In mode 1 only selected widgets count, placed at their absolute
                                // position and size; rows whose widgets are all unselected are
                                // treated as not visible.
                                if ((widget = (LayoutWidget) TileArrayTable.getVectorRows(table)[row].elementAt(j)).props.isSelected()) {
                                    layoutRect.x = widget.absoluteX(widget.posX);
                                    layoutRect.y = widget.absoluteY(widget.posY);
                                    layoutRect.height = widget.height;
                                    layoutRect.width = widget.width;
                                    if (viewportRect.intersect(layoutRect, scratchRect)) {
                                        listenerVisible = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only images that can be decoded again from raw bytes are freed.
                    if (!listenerVisible && TileArrayTable.getByteRows(table)[row] != null) {
                        clearImages(cache, row, i);
                    }
                }
                row++;
            }
        }
    }

    /**
     * Resets the frame list, frame index and timing of every row in every block.
     */
    public final void clearListRows() {
        int blockCount;
        blockCount = blocks.size();

        for (int i = 0; i < blockCount; i++) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(i);
            for (int j = 0; j < TileArrayTable.getListRows(table).length; j++) {
                TileArrayTable.getListRows(table)[j] = null;
                TileArrayTable.getFrameIndexes(table)[j] = 0;
                TileArrayTable.getLongValues(table)[j] = -1L;
            }
        }
    }

    /**
     * Returns the row's listener vector itself, not a copy; it may be null.
     */
    public final Vector getRegions(int id) {
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            return TileArrayTable.getVectorRows(table)[slot];
        }
        return null;
    }

    /**
     * A listener already in the row is not added again; a new vector costs 36 bytes and each added
     * listener 4.
     */
    public final void attachWidget(int id, Object listener) {
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getVectorRows(table)[slot] == null) {
                TileArrayTable.getVectorRows(table)[slot] = new Vector(1, 1);
                overheadBytes += 36;
            }
            if (!TileArrayTable.getVectorRows(table)[slot].contains(listener)) {
                TileArrayTable.getVectorRows(table)[slot].addElement(listener);
                overheadBytes += 4;
            }
        }
    }

    /**
     * Null listeners and ids that blockIndexFor cannot place are ignored.
     */
    public final void unbind(int id, Object listener) {
        int blockIndex;
        if (listener != null && ((blockIndex = blockIndexFor(id)) != -1)) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            if (TileArrayTable.getVectorRows(table)[slot] != null &&TileArrayTable.getVectorRows(table)[slot].
                    contains(listener)) {
                TileArrayTable.getVectorRows(table)[slot].removeElement(listener);
            }
        }
    }

    /**
     * Names that are not registered are ignored.
     */
    public final void unbindKey(String name, Object listener) {
        if (keyIndex.containsKey(name)) {
            unbind(((Integer) keyIndex.get(name)).intValue(), listener);
        }
    }

    /**
     * Ids of 0 or below, or a missing page, give -1. In mode 1 the block whose range [firstId,
     * firstId + size) holds the id is found by linear search, so id 60150 falls in a block
     * starting at 60000 with size 300, while 60300 does not. Every other mode maps any positive id
     * to block 0.
     */
    private int blockIndexFor(int id) {
        int result = -1;
        if (!(id <= 0 || page == null)) {
            int blockIndex;
            start:
            {
                int blockCount;
                int start;
                int blockSize;
                if (page.documentMode == 1) {
                    if (blocks == null) {
                        break start;
                    }
                    blockIndex = 0;
                    for (blockCount = blocks.size();
                         blockIndex < blockCount; blockIndex++) {
                        start = TileArrayTable.getFirstId((TileArrayTable) blocks.elementAt(blockIndex));
                        blockSize = TileArrayTable.getSize((TileArrayTable) blocks.elementAt(blockIndex));
                        if (id >= start && id < start + blockSize) {
                            return blockIndex;
                        }
                    }
                } else {
                    result = 0;
                }
            }
            return result;
        }
        return -1;
    }

    /**
     * Maps the file extension to a kind: PNG, JPEG (".jpg" or ".jpeg") and MNG each have their
     * own, and anything else gives 0.
     */
    private int typeForName(String name) {
        int result = 0;
        if (name.endsWith(".png")) {
            result = 65537;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            result = 65553;
        } else if (name.endsWith(".mng")) {
            result = 65793;
        }
        return result;
    }

    /**
     * False when blockIndexFor cannot place the id.
     */
    public final boolean isDefaultFlag(int id) {
        boolean isDefault = false;
        int blockIndex;
        if ((blockIndex = blockIndexFor(id)) != -1) {
            TileArrayTable table = (TileArrayTable) blocks.elementAt(blockIndex);
            int slot = id - TileArrayTable.getFirstId(table);
            isDefault = TileArrayTable.getDefaultFlags(table)[slot];
        }
        return isDefault;
    }

    /**
     * False for names that are not registered.
     */
    public final boolean isDefaultFlag(String name) {
        Integer row;
        if ((row = (Integer) keyIndex.get(name)) != null) {
            return isDefaultFlag(row.intValue());
        }
        return false;
    }

    /**
     * Static accessor that lets FrameTimer reach the page.
     */
    public static final BrowserPage getPage(ImageCache cache) {
        return cache.page;
    }

    /**
     * Adds the delta, which may be negative, to the bookkeeping bytes and returns the new total.
     */
    public static final int reserveMemory(ImageCache cache, int delta) {
        cache.overheadBytes += delta;
        return cache.overheadBytes;
    }

    /**
     * Wakes at scheduled times so the page can repaint animated images.
     */
    private final class FrameTimer extends Thread {
        /**
         * Wake time in milliseconds, or -1 when nothing is pending; schedule sets it and run
         * clears it after each refresh.
         */
        public volatile long scheduledAt;
        public volatile boolean stopped;
        private long now;
        private long next;
        private final ImageCache cache;

        FrameTimer() {
            this.cache = ImageCache.this;
            this.scheduledAt = -1L;
            this.stopped = false;
        }

        public final void run() {
            try {
                // Each pass rereads the wake time: with none it waits until notified, with a
                // future time it waits until then, and otherwise it clears the time and refreshes
                // the page.
                while (!this.stopped) {
                    this.now = System.currentTimeMillis();
                    this.next = this.scheduledAt;
                    if (this.next == -1L) {
                        synchronized (this) {
                            try {
                                // Checked again under the monitor so that a schedule or stop that
                                // arrived meanwhile is not missed.
                                if (this.scheduledAt == -1L && !this.stopped) {
                                    this.wait();
                                }
                            } catch (InterruptedException interruptedException) {
                            }
                            continue;
                        }
                    }
                    if (this.now < this.next) {
                        synchronized (this) {
                            try {
                                this.wait(this.next - this.now);
                            } catch (InterruptedException interruptedException) {
                            }
                            continue;
                        }
                    }
                    this.scheduledAt = -1L;
                    if (ImageCache.getPage(this.cache) != null) {
                        ImageCache.getPage(this.cache).refreshLayout();
                        // For that one base URL a repaint is also forced at once after the layout
                        // refresh.
                        if (ImageCache.getPage(this.cache).baseUrl != null && ImageCache.
                                getPage(this.cache).baseUrl.equals("file://appCacheCleanup.html")) {
                            ScreenManager.getInstance().serviceRepaints();
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public final void requestStop() {
            // The flag is set before notifying, so a thread woken from its wait sees it and leaves
            // the loop.
            this.stopped = true;
            synchronized (this) {
                this.notifyAll();
            }
        }

        public final void schedule(long time) {
            // Only an earlier time replaces a pending one: with 2000 pending, schedule(2500) is
            // ignored, while schedule(1500) replaces it and wakes the thread.
            if (this.scheduledAt < 0L || time < this.scheduledAt) {
                this.scheduledAt = time;
                // A thread that is not running keeps the new time but is not notified.
                if (!this.isAlive()) {
                    return;
                }
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
    }

    static {
        Image placeholder;
        // Takes the placeholder image's size and stores it as bytes; with no placeholder image, 16
        // by 16 is used.
        if ((placeholder = ScreenManager.getPlaceholder()) != null) {
            placeholderWidth = (byte) placeholder.getWidth();
            placeholderHeight = (byte) placeholder.getHeight();
        } else {
            placeholderWidth = (byte) 16;
            placeholderHeight = (byte) 16;
        }
    }
}
