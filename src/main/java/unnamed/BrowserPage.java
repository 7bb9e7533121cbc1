/*
 * Abstract base for one displayed browser page: it holds the page's address and context, a table
 * of upload items, the current values of the page's form fields, and a double-buffered painter.
 * applyContext fills a new page from a PageState, and create chooses PaintPage or MarkupPage for
 * it. Form values live in fieldValues, keyed by each field's key. storeField seeds them;
 * handleFieldEvent, openFieldEditor, commandAction, commitText, toggleField and setFieldValue
 * change them; buildPostBody, buildEncodedBody and buildFieldVectors turn them into a request.
 * When PageHistory has a cache for windowId, most item lookups and the request payload go through
 * that cache. paintBuffered keeps two off-screen images that pass between pages through a static
 * owner, so after a scroll only the newly exposed strips are repainted.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements CommandListener so that the TextBox editor opened by openFieldEditor sends its Accept
 * and Back commands to commandAction.
 */
public abstract class BrowserPage extends Element implements UiConstants, CommandListener {
    public boolean scrollable = false;
    public boolean isWebApp = false;
    /**
     * Byte values written for a true and a false boolean field in buildPostBody and
     * buildEncodedBody; buildFieldVectors decodes the same arrays to strings.
     */
    public static final byte[] ONE_BYTES = { 49 };
    public static final byte[] ZERO_BYTES = { 48 };
    /**
     * Shared Boolean objects stored in fieldValues for two-state fields. Readers compare with
     * equals, so any other Boolean with the same value also matches.
     */
    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);
    public BrowserScreen owner;
    public boolean secure = false;
    public String pageTitle;
    public String pageUrl;
    public String referrerUrl;
    public String baseUrl;
    /**
     * Key into PageHistory. While a cache exists for it, the item and form-payload methods read
     * from that cache. It stays -1 until applyContext copies the context's group id.
     */
    public int windowId = -1;
    public int frameId = -1;
    public boolean ownFrame;
    public boolean topLevel;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean reloadOnShow = false;
    public Image pageImage;
    public byte[] imageBytes;
    public int imageEncoding;
    public long bytesLoaded;
    public String formAction = null;
    public String contentType;
    /**
     * Turned on by applyContext for secure contexts; applyEdit treats it like secure when it flags
     * fast-fill text.
     */
    public boolean dirty = false;
    public TitleBarPage pageHost;
    public boolean layoutPending = false;
    public boolean painted = false;
    public boolean busy = false;
    public ScrollPane viewport;
    public ImageCache imageCache;
    /**
     * Current value of each form field, keyed by the field's key: a String for text-like fields
     * and tag 11844, a Boolean for two-state fields and tags 11729 and 12554. storeField creates
     * it on first use, and many readers return early while it is null.
     */
    public Hashtable fieldValues;
    /**
     * Rough memory estimate for fieldValues: 20 when the table is created, then 36 plus a
     * per-field amount for each storeField call.
     */
    public int fieldBytes = 0;
    /**
     * Field whose editor is open; set by openFieldEditor, then used and cleared by commandAction.
     */
    private FormField pendingField = null;
    /**
     * Themed input form used for the short-text editor path. It is non-null only while that editor
     * is open and is cleared by commandAction and onDestroy.
     */
    private ThemedForm baseForm = null;
    /**
     * Memoised result of resolveLockState. Integer.MIN_VALUE means not yet looked up and -2 means
     * the domain is marked never-save. It is reset after every updateSearchState and by
     * applyContext.
     */
    private int cachedStatus = Integer.MIN_VALUE;
    /**
     * Field that was given an auto-filled value in updateSearchState; validateFields takes the
     * user name from the field that matches it.
     */
    private FormField activeField;
    /**
     * Text field remembered by updateSearchState for the credential lookup; its name is the key
     * passed to findAttrId.
     */
    private FormField selectedField;
    public boolean changed;
    public int zoomLevel;
    public boolean marked = false;
    public String hoverText = null;
    public boolean visible = false;
    /**
     * Two off-screen images used in turn. backIndex marks the one drawn to the screen; after a
     * scroll its overlap is copied into the other one, and then the index flips.
     */
    private Image[] backBuffers = new Image[2];
    /**
     * Page that currently owns a pair of back buffers. When a different page paints, it first
     * clears this one's buffers, so at most one page holds them.
     */
    private static BrowserPage lastPainted = null;
    private int backIndex = 0;
    /**
     * Clip origin of the last buffered paint. It is -1 after new buffers are made, so the first
     * paint redraws the whole view.
     */
    private int lastClipX;
    private int lastClipY;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Set by refreshBuffer; makes the next paint at an unchanged origin redraw the whole clip
     * instead of only drawing the buffer again.
     */
    private boolean regionsDirty = false;
    /**
     * Scratch rectangles reused on every paint; a region put into dirtyRegions is valid only until
     * the next paintBuffered call.
     */
    private Rect currentRect = new Rect();
    private Rect clipRect = new Rect();
    private Rect leftRect = new Rect();
    private Rect topRect = new Rect();
    private Rect rightRect = new Rect();
    private Rect upperStrip = new Rect();
    private Rect lowerStrip = new Rect();
    private Rect leftStrip = new Rect();
    private Rect rightStrip = new Rect();
    private Rect middleStrip = new Rect();
    private Rect previousRect = new Rect();
    private Rect dirtyRect = new Rect();
    private Rect mergedRect = new Rect();
    private Vector dirtyRegions = new Vector();
    /**
     * While true, paintBuffered skips the buffers and paints straight to the screen.
     * clearBuffers(true) and a failed buffer allocation set it; resetRendering clears it.
     */
    private boolean rendering = false;
    /**
     * Upload items keyed by id, each an Object[4] of name, type, Long size and the string passed
     * to the image scaler; created by the first addItem.
     */
    public IntKeyTable pageItems = null;
    /**
     * Image scaler created for the first image item; closeCache closes it, and getCachedUrl
     * reports its output name.
     */
    public ImageScaler pageCache = null;
    public int baseSize = 0;
    public boolean destroyed = false;
    public String sourceName = null;
    /**
     * Mode 1 lets the form builders use the page itself when there is no active form, and lets
     * storeField seed values from the PageHistory cache. Mode 2 sends buffered repaints to
     * paintWithRegions.
     */
    public int documentMode;
    public boolean loadingFlag = false;
    public boolean flagged = false;
    public boolean wideLayout = false;
    public boolean noTableWrap = false;
    public final Options options = new Options();
    public String refererHeader = null;
    public int topLevelFlag = 0;

    /**
     * How the page draws itself.
     */
    public static final class Options {
        /** Form controls drawn with lines instead of the images of the theme. */
        public boolean plainControls = false;
    }

    /**
     * Creates the viewport bound to this page at zoom level 0; scroll position and context come
     * later from applyContext or copyFrom.
     */
    public BrowserPage() {
        super((byte) 1);
        this.zoomLevel = 0;
        this.viewport = new ScrollPane(this);
    }

    /**
     * Empty in this class, like the other hook methods with empty bodies below; a subclass
     * supplies the behaviour.
     */
    public void loadStream(final InputStream inputStream, final int length, final PageState context, final Hashtable headers) throws Exception {
    }

    public void onResize(final int n, final int n2) {
    }

    public void onCommand(final int n) {
    }

    /**
     * Checks the PageHistory cache rows when a cache exists for windowId, and only otherwise the
     * page's own item table; a null table counts as empty.
     */
    public final boolean hasCachedItems() {
        if (PageHistory.instance.isCached(this.windowId)) {
            return !PageHistory.instance.getCache(this.windowId).getOrCreateRows().isEmpty();
        }
        return this.pageItems != null && !this.pageItems.isEmpty();
    }

    /**
     * Accepts only the image subtypes jpeg, pjpeg and png, ignoring case. For "IMAGE/PNG" the text
     * after the first slash is "png", so the result is true; "image/gif" gives false. Without a
     * slash the whole string is compared, and it cannot match because it starts with "image".
     */
    public final boolean isImageType(final String type) {
        final String lowerCase = type.toLowerCase();
        if (lowerCase.startsWith("image")) {
            final String s = lowerCase.substring(lowerCase.indexOf(47) + 1);
            if (s.equals("jpeg") || s.equals("pjpeg") || s.equals("png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the name and size of an existing item in the page's own table only; unknown ids and
     * an empty or missing table are ignored.
     */
    public final void setItemData(final int n, final String s, final long n2) {
        if (this.pageItems != null && !this.pageItems.isEmpty()) {
            final Object[] array = (Object[])this.pageItems.getInt(n);
            if (array != null) {
                array[0] = s;
                array[2] = new Long(n2);
            }
        }
    }

    /**
     * Returns an empty string until an image scaler exists.
     */
    public final String getCachedUrl() {
        String s = "";
        if (this.pageCache != null) {
            s = this.pageCache.outputName;
        }
        return s;
    }

    /**
     * Calls clearAll on the image cache when one is attached; no repaint is requested here.
     */
    public final void repaintPage() {
        if (this.imageCache != null) {
            this.imageCache.clearAll();
        }
    }

    /**
     * Registers an upload item under id n2 after a size check. Image types count at 30%, so a
     * 10,000,000-byte JPEG checks as 3,000,000 and passes. A 6,000,000-byte non-image exceeds the
     * 5,242,880-byte limit, shows the limit dialog and returns false. Accepted items go into
     * pageItems and, when a cache exists, into its rows as well. Images also start scaling and
     * show a note with the unescaped file name after the last slash.
     */
    public final boolean addItem(final String s, final String s2, final String s3, final String s4, final long n, final int n2) {
        // images are counted at 30% of their size against the limit
        long checkedSize = n;
        if (this.isImageType(s4)) {
            checkedSize = (long)(n * 0.3f);
        }
        if (checkedSize > 5242880L) {
            new DialogScreen(350, (TitleBarPage) ScreenManager.getInstance().getCurrentScreen(), 100, StringTable.getFormattedString(96, new String[] {StringUtil.formatSize(5242880L)})).show();
            return false;
        }
        if (this.pageItems == null) {
            this.pageItems = new IntKeyTable();
        }
        // The getters rely on this slot order: 0 name, 1 type, 2 Long size, 3 the string handed to
        // scaleImage.
        final Object[] array = new Object[4];
        array[0] = s;
        array[1] = s4;
        array[2] = new Long(n);
        array[3] = s2;
        this.pageItems.putValue(n2, array);
        if (PageHistory.instance.isCached(this.windowId)) {
            PageHistory.instance.getCache(this.windowId).getOrCreateRows().putValue(n2, array);
        }
        if (this.isImageType(s4)) {
            if (this.pageCache == null) {
                this.pageCache = new ImageScaler(this);
            }
            this.pageHost.showNote(StringTable.getFormattedString(218, new String[] {StringUtil.unescape(s.substring(s.lastIndexOf(47) + 1))}));
            this.pageCache.scaleImage(s2, s3, n2);
        }
        return true;
    }

    /**
     * Reads slot 2 from the cache rows when a cache exists, else from pageItems; returns -1 when
     * the id or the table is missing.
     */
    public final long getItemSize(final int id) {
        IntKeyTable intKeyTable = this.pageItems;
        if (PageHistory.instance.isCached(this.windowId)) {
            intKeyTable = PageHistory.instance.getCache(this.windowId).getOrCreateRows();
        }
        if (intKeyTable != null) {
            final Object item = intKeyTable.getInt(id);
            if (item == null) {
                return -1L;
            }
            return (Long)((Object[])item)[2];
        }
        else {
            return -1L;
        }
    }

    /**
     * Slot 0 of the item, looked up the same way as in getItemSize; null when the item is absent.
     */
    public final String getItemName(final int id) {
        IntKeyTable intKeyTable = this.pageItems;
        if (PageHistory.instance.isCached(this.windowId)) {
            intKeyTable = PageHistory.instance.getCache(this.windowId).getOrCreateRows();
        }
        if (intKeyTable != null) {
            final Object item = intKeyTable.getInt(id);
            if (item == null) {
                return null;
            }
            return (String)((Object[])item)[0];
        }
        else {
            return null;
        }
    }

    /**
     * Slot 1, the content type recorded by addItem; null when the item is absent.
     */
    public final String getItemType(final int id) {
        Object item;
        if (PageHistory.instance.isCached(this.windowId)) {
            item = PageHistory.instance.getCache(this.windowId).getOrCreateRows().getInt(id);
        }
        else {
            if (this.pageItems == null) {
                return null;
            }
            item = this.pageItems.getInt(id);
        }
        if (item == null) {
            return null;
        }
        return (String)((Object[])item)[1];
    }

    /**
     * Drops the page's items and, if a cache exists, its rows; a later cached lookup goes through
     * getOrCreateRows again.
     */
    public final void clearItems() {
        this.pageItems = null;
        if (PageHistory.instance.isCached(this.windowId)) {
            PageHistory.instance.getCache(this.windowId).rows = null;
        }
    }

    /**
     * Sums getItemSize over every key and returns -1 when there are no items. getItemSize repeats
     * the same choice of table for each key.
     */
    public final long getTotalSize() {
        IntKeyTable intKeyTable = this.pageItems;
        if (PageHistory.instance.isCached(this.windowId)) {
            intKeyTable = PageHistory.instance.getCache(this.windowId).getOrCreateRows();
        }
        if (intKeyTable != null && !intKeyTable.isEmpty()) {
            long n = 0L;
            final int[] keyArray = intKeyTable.keyArray();
            for (int i = 0; i < keyArray.length; ++i) {
                n += this.getItemSize(keyArray[i]);
            }
            return n;
        }
        return -1L;
    }

    /**
     * The same sum scaled to 30%, the weighting addItem gives to images: sizes 1,000 and 2,000
     * give 900. Returns -1 when there are no items.
     */
    public final long getEstimatedSize() {
        IntKeyTable intKeyTable = this.pageItems;
        if (PageHistory.instance.isCached(this.windowId)) {
            intKeyTable = PageHistory.instance.getCache(this.windowId).getOrCreateRows();
        }
        if (intKeyTable != null && !intKeyTable.isEmpty()) {
            long n = 0L;
            final int[] keyArray = intKeyTable.keyArray();
            for (int i = 0; i < keyArray.length; ++i) {
                n += this.getItemSize(keyArray[i]);
            }
            return (long)(n * 0.3f);
        }
        return -1L;
    }

    /**
     * Closes the scaler and forgets it, so the next image item creates a new one.
     */
    public final void closeCache() {
        if (this.pageCache != null) {
            this.pageCache.close();
            this.pageCache = null;
        }
    }

    /**
     * Starts a FileSelectClient for an upload field. It stops with the error dialog when the local
     * message protocol connection class is absent or the client has no connection. When items
     * already exist but none uses this field's id, it shows string 98 instead.
     */
    public final void openItem(final FormField list) {
        HeaderRegistry.getInstance().recordPair((short) 11, (short) 0);
        try {
            // file selection needs the Nokia local message protocol
            Class.forName("com.nokia.mid.s40.io.LocalMessageProtocolConnection");
        }
        catch (ClassNotFoundException ex) {
            this.showFileError();
            return;
        }
        final int id = list.getId();
        IntKeyTable pageItems = this.pageItems;
        if (PageHistory.instance.isCached(this.windowId)) {
            pageItems = PageHistory.instance.getCache(this.windowId).getOrCreateRows();
        }
        if (pageItems != null && !pageItems.isEmpty() && !pageItems.containsIntKey(id)) {
            new DialogScreen(350, (TitleBarPage) ScreenManager.getInstance().getCurrentScreen(), 100, StringTable.getString(98)).show();
            return;
        }
        final FileSelectClient fileListNode = new FileSelectClient(this, list);
        if (fileListNode.connection == null) {
            this.showFileError();
            return;
        }
        fileListNode.start();
    }

    /**
     * Records the failure pair and shows string 284 over the current screen.
     */
    private void showFileError() {
        HeaderRegistry.getInstance().recordPair((short) 11, (short) 2);
        new DialogScreen(350, (TitleBarPage) ScreenManager.getInstance().getCurrentScreen(), 100, StringTable.getString(284)).show();
    }

    public abstract void paintContent(final Graphics g, final int scale);

    /**
     * Passes the offset to the image cache; does nothing before a cache is attached.
     */
    public final void scrollBy(final int n, final int n2) {
        if (this.imageCache != null) {
            this.imageCache.addBlock(n, n2);
        }
    }

    /**
     * Keeps the raw bytes and the encoding and decodes frame 0 as pageImage. If decoding fails,
     * pageImage is null but the bytes stay stored.
     */
    public final void setImage(final byte[] imageBytes, final int imageEncoding) {
        try {
            this.imageEncoding = imageEncoding;
            this.imageBytes = imageBytes;
            this.pageImage = ImageUtils.decodeFrames(imageBytes, 0, imageBytes.length, imageEncoding).frames[0];
        }
        catch (Exception ex) {
            this.pageImage = null;
        }
    }

    public final boolean isVisibleRect(final Rect rect) {
        return this.viewport.isVisible(rect);
    }

    /**
     * Copies a PageState into this page; null is ignored. The base URL falls back to context.url.
     * The credential lookup state is cleared so that the next updateSearchState starts a fresh
     * lookup.
     */
    public final void applyContext(final PageState context) {
        if (context == null) {
            return;
        }
        this.secure = context.secure;
        if (this.secure) {
            this.dirty = true;
        }
        this.pageUrl = context.title;
        this.referrerUrl = context.url;
        this.windowId = context.groupId;
        this.frameId = context.status;
        this.formAction = context.summary;
        this.sourceName = context.url;
        this.ownFrame = context.ownFrame;
        this.topLevel = context.cacheable;
        this.flagged = context.visible;
        this.owner = BrowserScreen.getInstance();
        if (context.baseUrl == null) {
            this.setBaseUrl(context.url);
        }
        else {
            this.setBaseUrl(context.baseUrl);
        }
        this.scrollable = context.flag;
        this.contentType = context.fragment;
        this.reloadOnShow = context.partial;
        this.cachedStatus = Integer.MIN_VALUE;
        this.activeField = null;
        this.selectedField = null;
    }

    public final void setBaseUrl(final String baseUrl) {
        if (baseUrl != null) {
            this.baseUrl = baseUrl;
            if (baseUrl.startsWith("file://")) {
                this.scrollable = true;
            }
        }
    }

    /**
     * Falls back to pageUrl before any base is set.
     */
    public final String getBaseUrl() {
        if (this.baseUrl == null) {
            return this.pageUrl;
        }
        return this.baseUrl;
    }

    /**
     * Keeps the host's title text in step when a host is attached.
     */
    public final void setTitle(final String title) {
        this.pageTitle = title;
        if (this.pageHost != null) {
            this.pageHost.titleText = title;
        }
    }

    public final boolean dispatchKey(final int n, final int n2) {
        return this.onKeyPress(n, n2);
    }

    /**
     * Type 4352 gives a PaintPage built from id and b; any other type gives a MarkupPage that also
     * takes flags. Both get the context applied before they are returned.
     */
    public static final BrowserPage create(final int type, final int id, final int flags, final boolean b, final PageState context) {
        if (4352 == type) {
            final PaintPage simplePage = new PaintPage(id, b);
            simplePage.applyContext(context);
            return simplePage;
        }
        final MarkupPage document = new MarkupPage(id, flags, b);
        document.applyContext(context);
        return document;
    }

    /**
     * Marks layout as pending, which paintBuffered requires before it uses the back buffers.
     */
    public void onShow(final boolean b) {
        this.layoutPending = true;
    }

    public void onBeforeShow() {
    }

    public void onPause() {
    }

    public void onLayout() {
    }

    /**
     * Lets paintBuffered use buffers again after clearBuffers(true) or a failed allocation set
     * rendering.
     */
    public synchronized void resetRendering() {
        this.rendering = false;
    }

    public void onHideLayout() {
    }

    /**
     * Releases the image cache only while this page still owns it. Then it drops the editor form,
     * the host and the back buffers, and leaves rendering set.
     */
    public void onDestroy() {
        // a cache handed on to the next page (copyFrom) is that page's now
        if (this.imageCache != null && this.imageCache.page == this) {
            this.imageCache.release();
        }
        this.baseForm = null;
        this.pageHost = null;
        this.clearBuffers(true);
    }

    /**
     * Frees both images. If this page is the static owner, the owner is cleared so the next page
     * can allocate. b becomes the rendering flag, so true keeps this page on direct painting until
     * resetRendering.
     */
    public final synchronized void clearBuffers(final boolean b) {
        this.rendering = b;
        this.backBuffers[0] = null;
        this.backBuffers[1] = null;
        this.backIndex = 0;
        if (BrowserPage.lastPainted == this) {
            BrowserPage.lastPainted = null;
        }
    }

    /**
     * Unlike onDestroy, stops frame timers but keeps the image cache; it also marks the page
     * destroyed.
     */
    public void onRelease() {
        this.pageHost = null;
        if (this.imageCache != null) {
            this.imageCache.stopFrameTimer();
        }
        this.clearBuffers(true);
        this.destroyed = true;
    }

    public void onLoaded(final PageRequest a_1, final boolean a_2) throws IOException {
    }

    /**
     * The default paint goes through the buffered path with scale 10000.
     */
    public void paintPage(final Graphics graphics) {
        this.paintBuffered(graphics, 10000);
    }

    public boolean onKeyPress(final int n, final int n2) {
        return false;
    }

    public FormField getActiveForm() {
        return null;
    }

    public boolean allowsHover() {
        return true;
    }

    public boolean onPointer(final int n, final int n2) {
        return false;
    }

    public int getScrollHeight() {
        return 0;
    }

    public int getContentHeight() {
        return 0;
    }

    public void adjustScroll() {
    }

    public void onStatus(final String s) {
    }

    public boolean hasPendingEdit() {
        return false;
    }

    public boolean canScroll(final int n) {
        return false;
    }

    /**
     * Lays out a region at the origin sized by the two getters, which both return 0 unless
     * overridden.
     */
    public void refreshLayout() {
        this.layoutRect(0, 0, this.getScrollHeight(), this.getContentHeight());
    }

    public final void layoutRect(final int x, final int y, final int width, final int height) {
        this.viewport.layoutRegion(x, y, width, height);
    }

    public final void markPainted() {
        this.painted = true;
    }

    /**
     * Sets the cursor from a_3 and a_4, then moves cursor and focus to a_1 and a_2 with the flag
     * false.
     */
    public final void setViewport(final int a_1, final int a_2, final int a_3, final int a_4) {
        final ScrollPane viewport = this.viewport;
        viewport.setCursor(a_3, a_4);
        viewport.setCursorAndFocus(a_1, a_2, false);
    }

    /**
     * Carries state over from the previous page; null is ignored. With b, the old page's image
     * cache is detached, reset and handed to this page, so the old page's onDestroy no longer
     * releases it. The scroll anchor is always copied and busy is set.
     */
    public void copyFrom(final BrowserPage browserPage, final boolean b) {
        if (browserPage == null) {
            return;
        }
        this.busy = true;
        if (b) {
            browserPage.imageCache.page = null;
            browserPage.imageCache.reset();
            final ImageCache imageCache = browserPage.imageCache;
            imageCache.page = this;
            this.imageCache = imageCache;
        }
        this.scrollX = browserPage.viewport.anchorX;
        this.scrollY = browserPage.viewport.anchorY;
        this.viewport.setAnchor(this.scrollX, this.scrollY);
    }

    public void onAttach(final BrowserPage browserPage) {
    }

    public abstract Rect rectAt(final int x, final int y);

    public abstract int indexAt(final int top, final int range);

    public abstract int getViewWidth();

    public abstract int getViewHeight();

    public void copyStateFrom(final BrowserPage page) {
    }

    public abstract void onFocus(final boolean focused);

    public void onMenuUpdate() {
    }

    public void onHide() {
    }

    public void onResume() {
    }

    public void onPageShown() {
    }

    public void disposeView() {
    }

    public void stopAnimations() {
    }

    public void reset() {
    }

    public void flushLayer() {
    }

    public void setSelection(final Element form, final Element submit) {
    }

    public void setScrollPosition(final int width, final int height) {
    }

    public void setReadOnly(final boolean readOnly) {
    }

    /**
     * Lets go of the images that are out of sight until the image memory is down to the given size.
     */
    public void persistRange(final int memoryTarget) {
    }

    public MwlCommandQueue getRenderer() {
        return null;
    }

    public boolean canSwitchLayer() {
        return false;
    }

    public boolean isFocusable(final int key) {
        return false;
    }

    public void refreshCachedIds() {
    }

    public void setPendingUrl(final String url) {
    }

    public void setPendingUrlIfEmpty(final String url) {
    }

    public final void markFormChanged() {
        this.marked = true;
    }

    public abstract int getSizeEstimate();

    public abstract int getMinSizeEstimate();

    public final void checkMemoryLimit(final int n) {
        if (n > 0 && PageHistory.instance.canAllocate(this, this.getMinSizeEstimate() + n)) {
            throw new OutOfMemoryError("Document too large");
        }
    }

    public String getTitleText() {
        return null;
    }

    public void onHint(final String s) {
    }

    public void onMessage(final String s) {
    }

    /**
     * Uses the back buffers only when layout is pending, the page is visible, rendering is off and
     * the clip is exactly the view size recorded at allocation. In every other case, including
     * allocation failure, it paints straight to g after leaving the lock. The buffered path
     * collects dirty regions in page coordinates, paints each one into the front buffer under its
     * own clip, then draws the buffer at the clip origin. The lock keeps clearBuffers from
     * dropping images during a paint.
     */
    public final void paintBuffered(final Graphics g, final int n) {
        // b2 records that the buffered path ran; b3 to b8 mark which of the strips around the
        // overlap meet the new view.
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        boolean b5 = false;
        boolean b6 = false;
        boolean b7 = false;
        boolean b8 = false;
        synchronized (this) {
            if (this.layoutPending && this.visible && !this.rendering) {
                // Takes the buffers away from the page that painted last, so only one pair of
                // view-sized images exists.
                if (BrowserPage.lastPainted != null && BrowserPage.lastPainted != this) {
                    BrowserPage.lastPainted.clearBuffers(true);
                }
                boolean b = false;
                try {
                    // Buffers are made only when both are missing. Each is 50 pixels larger than
                    // the view in each direction, and bufferWidth and bufferHeight keep the view
                    // size of this moment.
                    if (this.backBuffers[0] == null && this.backBuffers[1] == null) {
                        this.bufferWidth = this.viewport.viewWidth;
                        this.bufferHeight = this.viewport.viewHeight;
                        try {
                            this.backBuffers[0] = Image.createImage(this.bufferWidth + 50, this.bufferHeight + 50);
                            this.backBuffers[1] = Image.createImage(this.bufferWidth + 50, this.bufferHeight + 50);
                        }
                        catch (OutOfMemoryError error) {
                            // On a first allocation failure, calls nWeb.instance.cancelAll and
                            // tries once more; a second failure falls to the outer handler.
                            nWeb.instance.cancelAll();
                            this.backBuffers[0] = Image.createImage(this.bufferWidth + 50, this.bufferHeight + 50);
                            this.backBuffers[1] = Image.createImage(this.bufferWidth + 50, this.bufferHeight + 50);
                        }
                        BrowserPage.lastPainted = this;
                        this.backIndex = 0;
                        this.lastClipX = -1;
                        this.lastClipY = -1;
                    }
                }
                catch (OutOfMemoryError error2) {
                    // Allocation failed twice: drop both buffers, give up ownership, and set
                    // rendering so later paints go direct until resetRendering.
                    this.rendering = true;
                    this.backBuffers[0] = null;
                    this.backBuffers[1] = null;
                    this.backIndex = 0;
                    BrowserPage.lastPainted = null;
                    b = true;
                }
                // Buffered only when the clip exactly matches the size recorded with the buffers;
                // a partial clip or a resized view paints directly.
                if (!b && g.getClipWidth() == this.bufferWidth && g.getClipHeight() == this.bufferHeight) {
                    b2 = true;
                    this.dirtyRegions.removeAllElements();
                    // Unchanged origin: nothing is repainted and the front buffer is drawn again,
                    // unless refreshBuffer asked for a full redraw.
                    if (this.lastClipX == g.getClipX() && this.lastClipY == g.getClipY()) {
                        if (this.regionsDirty) {
                            this.regionsDirty = false;
                            this.dirtyRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                            this.dirtyRegions.addElement(this.dirtyRect);
                        }
                    }
                    else if (this.lastClipX >= 0 && this.lastClipY >= 0 && Rect.intersects(this.lastClipX, this.lastClipY, this.bufferWidth, this.bufferHeight, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) {
                        // the view moved but still overlaps: keep the overlapping part and repaint only the uncovered strips
                        this.previousRect.set(this.lastClipX, this.lastClipY, this.bufferWidth, this.bufferHeight);
                        this.dirtyRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                        // currentRect becomes the part both clips share and clipRect the box
                        // around both. The nine-cell grid that clipRect forms around currentRect
                        // gives three cells above (leftRect, topRect, rightRect), upperStrip to
                        // the left, lowerStrip to the right, and three cells below (leftStrip,
                        // middleStrip, rightStrip). Some of these cells have zero size.
                        this.previousRect.intersect(this.dirtyRect, this.currentRect);
                        this.previousRect.union(this.dirtyRect, this.clipRect);
                        // Example: view 240x320, last origin (0,0), new origin (0,40).
                        // previousRect (0,0,240,320) and dirtyRect (0,40,240,320) give currentRect
                        // (0,40,240,280) and clipRect (0,0,240,360). Every side cell has width 0,
                        // and middleStrip (0,320,240,40) is the newly exposed 40-pixel band that
                        // gets repainted.
                        this.leftRect.set(this.clipRect.x, this.clipRect.y, this.currentRect.x - this.clipRect.x, this.currentRect.y - this.clipRect.y);
                        this.topRect.set(this.currentRect.x, this.clipRect.y, this.currentRect.width, this.currentRect.y - this.clipRect.y);
                        this.rightRect.set(this.currentRect.x + this.currentRect.width, this.clipRect.y, this.clipRect.x + this.clipRect.width - (this.currentRect.x + this.currentRect.width), this.currentRect.y - this.clipRect.y);
                        this.upperStrip.set(this.clipRect.x, this.currentRect.y, this.currentRect.x - this.clipRect.x, this.currentRect.height);
                        this.lowerStrip.set(this.currentRect.x + this.currentRect.width, this.currentRect.y, this.clipRect.x + this.clipRect.width - (this.currentRect.x + this.currentRect.width), this.currentRect.height);
                        this.leftStrip.set(this.clipRect.x, this.currentRect.y + this.currentRect.height, this.currentRect.x - this.clipRect.x, this.clipRect.y + this.clipRect.height - (this.currentRect.y + this.currentRect.height));
                        this.middleStrip.set(this.currentRect.x, this.currentRect.y + this.currentRect.height, this.currentRect.width, this.clipRect.y + this.clipRect.height - (this.currentRect.y + this.currentRect.height));
                        this.rightStrip.set(this.currentRect.x + this.currentRect.width, this.currentRect.y + this.currentRect.height, this.clipRect.x + this.clipRect.width - (this.currentRect.x + this.currentRect.width), this.clipRect.y + this.clipRect.height - (this.currentRect.y + this.currentRect.height));
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.leftRect.x, this.leftRect.y, this.leftRect.width, this.leftRect.height)) {
                            b4 = true;
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.topRect.x, this.topRect.y, this.topRect.width, this.topRect.height)) {
                            b5 = true;
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.rightRect.x, this.rightRect.y, this.rightRect.width, this.rightRect.height)) {
                            b6 = true;
                        }
                        // Adjacent hits in the top row are merged into mergedRect so they paint as
                        // one rectangle; otherwise each hit cell is added on its own.
                        if (b4 && b5) {
                            this.leftRect.union(this.topRect, this.mergedRect);
                            this.dirtyRegions.addElement(this.mergedRect);
                        }
                        else if (b5 && b6) {
                            this.topRect.union(this.rightRect, this.mergedRect);
                            this.dirtyRegions.addElement(this.mergedRect);
                        }
                        else {
                            if (b4) {
                                this.dirtyRegions.addElement(this.leftRect);
                            }
                            if (b5) {
                                this.dirtyRegions.addElement(this.topRect);
                            }
                            if (b6) {
                                this.dirtyRegions.addElement(this.rightRect);
                            }
                        }
                        // The two cells beside the overlap are added on their own when they meet
                        // the new view.
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.upperStrip.x, this.upperStrip.y, this.upperStrip.width, this.upperStrip.height)) {
                            this.dirtyRegions.addElement(this.upperStrip);
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.lowerStrip.x, this.lowerStrip.y, this.lowerStrip.width, this.lowerStrip.height)) {
                            this.dirtyRegions.addElement(this.lowerStrip);
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.leftStrip.x, this.leftStrip.y, this.leftStrip.width, this.leftStrip.height)) {
                            b7 = true;
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.middleStrip.x, this.middleStrip.y, this.middleStrip.width, this.middleStrip.height)) {
                            b8 = true;
                        }
                        if (Rect.intersects(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height, this.rightStrip.x, this.rightStrip.y, this.rightStrip.width, this.rightStrip.height)) {
                            b3 = true;
                        }
                        // The bottom row is merged the same way as the top row.
                        if (b7 && b8) {
                            this.leftStrip.union(this.middleStrip, this.mergedRect);
                            this.dirtyRegions.addElement(this.mergedRect);
                        }
                        else if (b8 && b3) {
                            this.middleStrip.union(this.rightStrip, this.mergedRect);
                            this.dirtyRegions.addElement(this.mergedRect);
                        }
                        else {
                            if (b7) {
                                this.dirtyRegions.addElement(this.leftStrip);
                            }
                            if (b8) {
                                this.dirtyRegions.addElement(this.middleStrip);
                            }
                            if (b3) {
                                this.dirtyRegions.addElement(this.rightStrip);
                            }
                        }
                        // Source offset (n2, n4) in the front buffer and destination (n3, n5) in
                        // the back buffer for copying the overlap; which values are nonzero
                        // depends on the direction of movement. In the example above, moving down
                        // by 40 takes the first branch with n4 = 40, so buffer rows 40 to 319 are
                        // copied to rows 0 to 279.
                        int n2 = 0;
                        int n3 = 0;
                        int n4 = 0;
                        int n5 = 0;
                        if (this.dirtyRect.x >= this.previousRect.x && this.dirtyRect.y >= this.previousRect.y) {
                            n2 = this.dirtyRect.x - this.previousRect.x;
                            n3 = 0;
                            n4 = this.dirtyRect.y - this.previousRect.y;
                            n5 = 0;
                        }
                        else if (this.dirtyRect.x <= this.previousRect.x && this.dirtyRect.y <= this.previousRect.y) {
                            n2 = 0;
                            n3 = this.previousRect.x - this.dirtyRect.x;
                            n4 = 0;
                            n5 = this.previousRect.y - this.dirtyRect.y;
                        }
                        else if (this.dirtyRect.x >= this.previousRect.x && this.dirtyRect.y <= this.previousRect.y) {
                            n2 = this.previousRect.width - this.currentRect.width;
                            n3 = 0;
                            n4 = 0;
                            n5 = this.dirtyRect.height - this.currentRect.height;
                        }
                        else if (this.dirtyRect.x <= this.previousRect.x && this.dirtyRect.y >= this.previousRect.y) {
                            n2 = 0;
                            n3 = this.dirtyRect.width - this.currentRect.width;
                            n4 = this.previousRect.height - this.currentRect.height;
                            n5 = 0;
                        }
                        // Copies the overlap into the other buffer with anchor 20 (TOP|LEFT), then
                        // flips backIndex so the shifted copy becomes the front buffer.
                        final Graphics graphics = this.backBuffers[1 - this.backIndex].getGraphics();
                        graphics.drawRegion(this.backBuffers[this.backIndex], n2, n4, this.currentRect.width, this.currentRect.height, 0, n3, n5, 20);
                        this.backIndex = 1 - this.backIndex;
                    }
                    else {
                        // No previous origin, or no overlap with it: the whole new clip is dirty.
                        this.dirtyRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                        this.dirtyRegions.addElement(this.dirtyRect);
                    }
                    // Translating by minus the clip origin lets the regions and paintContent use
                    // page coordinates while drawing into the buffer from its top-left corner; the
                    // translation is undone after the blit.
                    final Graphics graphics2 = this.backBuffers[this.backIndex].getGraphics();
                    graphics2.translate(-g.getClipX(), -g.getClipY());
                    // Mode 2 hands all regions at once to paintWithRegions, which is empty unless
                    // overridden. Other modes fill each region with the root element's colour
                    // property and paint the content clipped to that region.
                    if (this.documentMode == 2 && this.dirtyRegions.size() > 0) {
                        this.paintWithRegions(graphics2, n, this.dirtyRegions);
                    }
                    else {
                        for (int i = 0; i < this.dirtyRegions.size(); ++i) {
                            final Rect rect = (Rect)this.dirtyRegions.elementAt(i);
                            graphics2.setClip(rect.x, rect.y, rect.width, rect.height);
                            final Element rootElement = ((MarkupPage)this).findRootElement();
                            if (rootElement != null) {
                                graphics2.setColor(rootElement.getColorProp(16868, 16777215));
                                graphics2.fillRect(rect.x, rect.y, rect.width, rect.height);
                            }
                            this.paintContent(graphics2, n);
                        }
                    }
                    g.drawImage(this.backBuffers[this.backIndex], g.getClipX(), g.getClipY(), 20);
                    graphics2.translate(g.getClipX(), g.getClipY());
                    // Stored so the next paint can tell a scroll from a repaint in place.
                    this.lastClipX = g.getClipX();
                    this.lastClipY = g.getClipY();
                }
            }
        }
        // Direct path, run outside the lock: the buffers were not used, so the whole content is
        // painted onto g under its own clip.
        if (!b2) {
            this.paintContent(g, n);
        }
    }

    public void paintWithRegions(final Graphics graphics, final int n, final Vector vector) {
    }

    /**
     * True only when the field's key has a stored Boolean and the input type is 3 or 4; any other
     * type, or a missing key, gives false without reading the value.
     */
    public final boolean isChecked(final FormField list) {
        boolean booleanValue = false;
        final Object key = list.getKey();
        if (this.fieldValues != null && this.fieldValues.containsKey(key)) {
            final int inputType = list.getInputType();
            if (inputType == 4 || inputType == 3) {
                booleanValue = (Boolean)this.fieldValues.get(key);
            }
        }
        return booleanValue;
    }

    /**
     * Like isChecked, but for tag 12554 items, which are the options the body builders scan under
     * a tag 11729 field; null gives false.
     */
    public final boolean isCheckedBox(final FormField list) {
        boolean booleanValue = false;
        if (list != null) {
            final Object key = list.getKey();
            if (this.fieldValues != null && this.fieldValues.containsKey(key) && list.getTag() == 12554) {
                booleanValue = (Boolean)this.fieldValues.get(key);
            }
        }
        return booleanValue;
    }

    /**
     * Stores the flag only for keys that storeField already seeded, then asks for a redraw. A tag
     * 11729 field that is auto-submitting and live also sends command 11 to the host.
     */
    public final void setCheckedFlag(final FormField list, final boolean b) {
        if (list != null) {
            final Object key = list.getKey();
            if (this.fieldValues != null && this.fieldValues.containsKey(key)) {
                if (b) {
                    this.fieldValues.put(key, BrowserPage.TRUE_VALUE);
                }
                else {
                    this.fieldValues.put(key, BrowserPage.FALSE_VALUE);
                }
                this.refreshBuffer();
                if (list.isAutoSubmit() && list.isLive() && list.getTag() == 11729 && this.pageHost != null) {
                    this.pageHost.handleCommand(11, list);
                }
            }
        }
    }

    /**
     * Saves edited text for input types 1, 2, 7 and 8 when the key is stored, and for tag 11844 in
     * any case. Only a real change updates the table, invalidates the field and redraws; a field
     * that is not live is also marked modified. Command 5 goes out for a field with a change
     * handler even when the text is unchanged. An auto-submitting live field sends key 4 when the
     * text is not blank. A null field returns early, and any Throwable is caught and ends the
     * call.
     */
    public final void commitText(final FormField list, final String anObject) {
        try {
            if (list == null) {
                return;
            }
            final Object key = list.getKey();
            final int inputType = list.getInputType();
            if ((this.fieldValues.containsKey(key) && (inputType == 1 || inputType == 7 || inputType == 2 || inputType == 8)) || list.getTag() == 11844) {
                final String anObject2 = (String)this.fieldValues.get(key);
                if (!anObject2.equals(anObject)) {
                    this.fieldValues.put(key, anObject);
                    list.invalidate();
                    if (!list.isLive()) {
                        list.markModified();
                    }
                    this.refreshBuffer();
                }
                if (list.hasChangeHandler() && this.pageHost != null) {
                    this.pageHost.handleCommand(5, list);
                }
                if (list.isAutoSubmit() && list.isLive() && anObject.trim().length() > 0 && this.pageHost != null) {
                    this.pageHost.handleKey(4);
                }
            }
            return;
        }
        catch (Throwable t) {
            return;
        }
    }

    /**
     * Lays out a buffer-sized region at the last clip origin and sets regionsDirty so the next
     * paint at that origin redraws it; does nothing while there is no front buffer.
     */
    public final void refreshBuffer() {
        if (this.backBuffers[this.backIndex] != null) {
            this.layoutRect(this.lastClipX, this.lastClipY, this.backBuffers[this.backIndex].getWidth(), this.backBuffers[this.backIndex].getHeight());
            this.regionsDirty = true;
        }
    }

    /**
     * Returns the stored text for input types 1, 2, 7 and 8 or tag 11844. Returns null for a null
     * field, a missing table or key, or a field of another type.
     */
    public final String getFieldText(final FormField list) {
        if (list == null || this.fieldValues == null) {
            return null;
        }
        final Object key = list.getKey();
        if (!this.fieldValues.containsKey(key)) {
            return null;
        }
        String s = null;
        final int inputType = list.getInputType();
        if (this.fieldValues.containsKey(key) && (inputType == 1 || inputType == 7 || inputType == 2 || inputType == 8 || list.getTag() == 11844)) {
            final Object value = this.fieldValues.get(key);
            if (value != null) {
                s = (String)this.fieldValues.get(key);
            }
        }
        return s;
    }

    /**
     * Overwrites stored text under the same rules as getFieldText, with no redraw or events;
     * fields not yet stored are left alone.
     */
    public final void setFieldText(final FormField list, final String s) {
        if (list == null || this.fieldValues == null) {
            return;
        }
        final Object key = list.getKey();
        if (!this.fieldValues.containsKey(key)) {
            return;
        }
        final int inputType = list.getInputType();
        if (this.fieldValues.containsKey(key) && (inputType == 1 || inputType == 7 || inputType == 2 || inputType == 8 || list.getTag() == 11844)) {
            this.fieldValues.put(key, s);
        }
    }

    /**
     * Routes an event on a field by its tag and returns true when the event is consumed. Most
     * branches act only on event code 1029. Tag 11844, and tag 11667 with input type 1 or 2,
     * instead open the text editor on any code that isNavigationKey accepts. The field's back
     * link, action and target decide whether the host or BrowserScreen gets the command.
     */
    public final boolean handleFieldEvent(final int n, final int n2, final FormField list) {
        boolean b = false;
        switch (list.getTag()) {
            case 3137: {
                if (n == 1029) {
                    if (list.isBackLink()) {
                        BrowserScreen.instance.handleCommand(8, list);
                    }
                    else if (list.hasAction()) {
                        this.pageHost.handleCommand(10, list);
                    }
                    else if (list.hasTarget()) {
                        this.pageHost.handleCommand(3, list);
                    }
                    else {
                        BrowserScreen.instance.handleCommand(5, list);
                    }
                    b = true;
                }
                break;
            }
            case 10621: {
                if (n == 1029 && list.isEnabled()) {
                    BrowserScreen.instance.handleCommand(5, list);
                    b = true;
                }
                break;
            }
            case 11163: {
                if (n == 1029) {
                    if (list.hasTarget()) {
                        this.pageHost.handleCommand(3, list);
                    }
                    else {
                        BrowserScreen.instance.handleCommand(5, list);
                    }
                    b = true;
                }
                break;
            }
            case 11551:
            case 12981: {
                if (n == 1029 && list.hasAction()) {
                    BrowserScreen.instance.handleCommand(10, list);
                    b = true;
                }
                break;
            }
            // Tag 11667 with an input type other than 1 or 2: code 1029 is consumed even for a
            // read-only or disabled field, but only an editable field acts. Type 4 goes to
            // onCheckboxClick and 3 to onFieldEdit. Type 6 clears the PageHistory cache and
            // attaches the field when a cache exists, and otherwise resets the form. Types 5 and 9
            // send command 4. Types 10 and 8 go to the host when it is a DialogScreen, and to
            // BrowserScreen otherwise.
            case 11667: {
                final int inputType = list.getInputType();
                if (inputType != 1 && inputType != 2) {
                    if (n == 1029) {
                        if (!list.isReadOnly() && !list.isDisabled()) {
                            if (inputType == 4) {
                                this.onCheckboxClick(list);
                            }
                            else if (inputType == 3) {
                                this.onFieldEdit(list);
                            }
                            else if (inputType == 6) {
                                if (PageHistory.instance.isCached(this.windowId)) {
                                    PageHistory.instance.getCache(this.windowId).clearAll();
                                    PageHistory.instance.attachListener(this.windowId, list);
                                }
                                else {
                                    this.resetForm(list);
                                }
                            }
                            else if (inputType != 5 && inputType != 9) {
                                if (inputType == 10) {
                                    if (this.pageHost instanceof DialogScreen) {
                                        this.pageHost.handleCommand(10, list);
                                    }
                                    else if (list.isEnabled()) {
                                        BrowserScreen.instance.handleCommand(5, list);
                                    }
                                }
                                else if (inputType == 8) {
                                    if (this.pageHost instanceof DialogScreen) {
                                        this.pageHost.handleCommand(12, list);
                                    }
                                    else {
                                        BrowserScreen.instance.handleCommand(12, list);
                                    }
                                }
                            }
                            else {
                                BrowserScreen.instance.handleCommand(4, list);
                            }
                        }
                        b = true;
                    }
                    break;
                }
                // Input type 1 or 2: a file input opens the item picker on 1029 and still reports
                // the event as not consumed.
                if (list.isFileInput() && n == 1029) {
                    this.openItem(list);
                    break;
                }
                if (!BrowserPage.isNavigationKey(n, n2)) {
                    break;
                }
                this.openFieldEditor(list, inputType);
                b = true;
                break;
            }
            case 11729: {
                if (n == 1029) {
                    PageParser.createTemplateList(ScreenManager.getInstance().getCurrentScreen(), list, -1).show();
                    b = true;
                }
                break;
            }
            case 11844: {
                if (!BrowserPage.isNavigationKey(n, n2)) {
                    break;
                }
                this.openFieldEditor(list, -1);
                b = true;
                break;
            }
            default:
                break;
        }
        return b;
    }

    /**
     * Seeds the stored value of one field and adds to fieldBytes. In mode 1 with a cache for
     * windowId, a value cached under the key element's id wins over the field's own state.
     * Booleans come from isChecked (or TRUE for tag 11729); text comes from the initial value or
     * the text, else "". Example: a type-1 field with initial value "hello" adds 36 + 20 + 12 + 5
     * × 2 = 78; a two-state field adds 36 + 9 = 45; a tag with no case stores nothing but still
     * adds 36.
     */
    public final void storeField(final FormField list) {
        if (this.fieldValues == null) {
            this.fieldValues = new Hashtable();
            this.fieldBytes = 20;
        }
        int n = 0;
        PageCacheEntry cache = null;
        int fieldId = -1;
        final Object key = list.getKey();
        if (this.documentMode == 1 && PageHistory.instance.isCached(this.windowId)) {
            cache = PageHistory.instance.getCache(this.windowId);
            fieldId = ((Element)key).getId();
        }
        final int tag = list.getTag();
        if (tag == 11729) {
            if (cache != null && cache.hasValue(fieldId)) {
                this.fieldValues.put(key, cache.getValue(fieldId));
            }
            else {
                this.fieldValues.put(key, BrowserPage.TRUE_VALUE);
            }
            n = 9;
        }
        else if (tag == 12554) {
            if (cache != null && cache.hasValue(fieldId)) {
                this.fieldValues.put(key, cache.getValue(fieldId));
            }
            else if (list.isChecked()) {
                this.fieldValues.put(key, BrowserPage.TRUE_VALUE);
            }
            else {
                this.fieldValues.put(key, BrowserPage.FALSE_VALUE);
            }
            n = 9;
        }
        else if (tag == 11667) {
            switch (list.getInputType()) {
                case 1:
                case 2:
                case 7:
                case 8: {
                    final String initialValue = list.getInitialValue();
                    if (cache != null && cache.hasValue(fieldId)) {
                        this.fieldValues.put(key, cache.getValue(fieldId));
                    }
                    else if (initialValue != null) {
                        this.fieldValues.put(key, initialValue);
                    }
                    else {
                        this.fieldValues.put(key, "");
                    }
                    n = 20;
                    if (initialValue != null) {
                        n = 20 + (12 + initialValue.length() * 2);
                    }
                    break;
                }
                case 3:
                case 4: {
                    final boolean checked = list.isChecked();
                    if (cache != null && cache.hasValue(fieldId)) {
                        this.fieldValues.put(key, cache.getValue(fieldId));
                    }
                    else if (checked) {
                        this.fieldValues.put(key, BrowserPage.TRUE_VALUE);
                    }
                    else {
                        this.fieldValues.put(key, BrowserPage.FALSE_VALUE);
                    }
                    n = 9;
                    break;
                }
                default:
                    break;
            }
        }
        else if (tag == 11844) {
            final String text = list.getText();
            if (cache != null && cache.hasValue(fieldId)) {
                this.fieldValues.put(key, cache.getValue(fieldId));
            }
            else if (text != null) {
                this.fieldValues.put(key, text);
            }
            else {
                this.fieldValues.put(key, "");
            }
            n = 20;
            if (text != null) {
                n = 20 + (12 + text.length() * 2);
            }
        }
        this.fieldBytes += 36 + n;
    }

    /**
     * Credential fill runs only while config value 86 equals "Enabled", and only for tag 11667
     * with input type 1 or 2. A type-1 field is remembered as selectedField. For a type-2 field,
     * once selectedField exists, the base URL's domain is looked up. A result of 0 or more fills
     * the remembered field if it is empty and this field if its initial value is empty. Any result
     * except -2 sets changed, flags the remembered field as auto-filled and makes it activeField.
     * cachedStatus is reset at the end, so each call looks up again.
     */
    public final void updateSearchState(final FormField selectedField) {
        final int tag = selectedField.getTag();
        final int inputType;
        if (tag == 11667 && ((inputType = selectedField.getInputType()) == 1 || inputType == 2) && Config.getValue(86).equals("Enabled")) {
            if (inputType == 2) {
                if (this.selectedField != null) {
                    final int resolveLockState = this.resolveLockState();
                    if (resolveLockState >= 0) {
                        if (this.selectedField.getValue() == null || this.selectedField.getValue().length() == 0) {
                            this.selectedField.setValue(PasswordManager.getInstance().getAttrValue(resolveLockState));
                        }
                        final String initialValue = selectedField.getInitialValue();
                        if (initialValue == null || initialValue.length() == 0) {
                            selectedField.setValue(PasswordManager.getInstance().getAttrHint(resolveLockState));
                        }
                    }
                    if (resolveLockState != -2) {
                        this.changed = true;
                        this.selectedField.setAutoFilled(true);
                        this.activeField = this.selectedField;
                    }
                }
            }
            else {
                this.selectedField = selectedField.findByKey(selectedField.getKey());
            }
            this.cachedStatus = Integer.MIN_VALUE;
        }
    }

    /**
     * Memoises the lookup in cachedStatus: -2 when the domain is marked never-save, else the id
     * from findAttrId for the selected field's name. Needs selectedField to be set, which
     * updateSearchState checks before calling.
     */
    private int resolveLockState() {
        if (this.cachedStatus == Integer.MIN_VALUE) {
            final String domain = StringUtil.domainOf(this.getBaseUrl());
            if (PasswordManager.getInstance().isNeverSave(domain)) {
                this.cachedStatus = -2;
            }
            else {
                this.cachedStatus = PasswordManager.getInstance().findAttrId(domain, this.selectedField.getName());
            }
        }
        return this.cachedStatus;
    }

    /**
     * Blanks the value of the first tag 11667, input type 2 field met while walking the stored
     * keys, then stops; Hashtable order decides which one when there are several. Keys are
     * resolved through the active form, or used directly as fields when there is none.
     */
    public final void clearPendingField() {
        final FormField activeForm = this.getActiveForm();
        if (this.fieldValues != null) {
            final Enumeration keys = this.fieldValues.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement = keys.nextElement();
                FormField list = null;
                if (activeForm != null) {
                    list = activeForm.findByKey(nextElement);
                }
                else if (nextElement instanceof FormField) {
                    list = (FormField)nextElement;
                }
                if (list != null && list.getTag() == 11667 && list.getInputType() == 2) {
                    list.setValue("");
                    return;
                }
            }
        }
    }

    /**
     * Offers credentials for saving before a submit. Returns true at once when a type-2 field
     * still holds its initial value, including both being null. Otherwise it saves only when the
     * field matching activeField gave a non-empty user and the last type-2 field seen gave a
     * non-empty password, and returns the result of saveCredentials; in every other case it
     * returns true.
     */
    public final boolean validateFields() {
        String name = null;
        String user = null;
        String password = null;
        final FormField activeForm = this.getActiveForm();
        if (activeForm != null && this.fieldValues != null) {
            final Enumeration keys = this.fieldValues.keys();
            while (keys.hasMoreElements()) {
                final FormField list = activeForm.findByKey(keys.nextElement());
                if (list != null && list.getTag() == 11667) {
                    if (list.getInputType() == 2) {
                        password = list.getValue();
                        final String initialValue = list.getInitialValue();
                        if (initialValue != password && (initialValue == null || !initialValue.equals(password))) {
                            continue;
                        }
                        return true;
                    }
                    if (list.matches(this.activeField)) {
                        name = list.getName();
                        user = list.getValue();
                    }
                }
            }
        }
        if (user != null && user.length() > 0 && password != null && password.length() > 0) {
            return PasswordManager.getInstance().saveCredentials(StringUtil.domainOf(this.getBaseUrl()), name, user, password, activeForm);
        }
        return true;
    }

    public final void setWebApp() {
        this.isWebApp = true;
    }

    public FocusArea getFocusArea() {
        return null;
    }

    /**
     * For input type 3, b flips the stored Boolean and b2 is ignored; without b the value is set
     * to b2. Any stored field then gets a relayout and an immediate repaint, even one that is not
     * type 3.
     */
    private void toggleField(final FormField list, final boolean b, final boolean b2) {
        final Object key = list.getKey();
        if (key != null && this.fieldValues != null && this.fieldValues.containsKey(key)) {
            if (list.getInputType() == 3) {
                if (b) {
                    if (((Boolean)this.fieldValues.get(key)).equals(BrowserPage.FALSE_VALUE)) {
                        this.fieldValues.put(key, BrowserPage.TRUE_VALUE);
                    }
                    else {
                        this.fieldValues.put(key, BrowserPage.FALSE_VALUE);
                    }
                }
                else {
                    this.fieldValues.put(key, b2 ? BrowserPage.TRUE_VALUE : BrowserPage.FALSE_VALUE);
                }
            }
            this.refreshLayout();
            ScreenManager.getInstance().serviceRepaints();
        }
    }

    /**
     * Toggle path for input type 3: flips the value and redraws. It then sends key 5 for an
     * enabled field with an action and key 4 for an auto-submit field; both keys can be sent.
     */
    public void onFieldEdit(final FormField list) {
        this.toggleField(list, true, false);
        this.refreshBuffer();
        if (list.hasAction() && list.isEnabled()) {
            this.pageHost.handleKey(5);
        }
        if (list.isAutoSubmit()) {
            this.pageHost.handleKey(4);
        }
    }

    /**
     * Sets the two-state value to b instead of flipping it.
     */
    public final void setFieldFlag(final FormField list, final boolean b) {
        this.toggleField(list, false, b);
    }

    public void onChildChanged(final Element element, final Element element2) {
    }

    /**
     * Only turns a type-4 field on, and only from FALSE, so a click cannot turn it off. Turning it
     * on clears the rest of its named group, then key 5 goes to the host for an enabled field with
     * an action.
     */
    public void onCheckboxClick(final FormField list) {
        if (list != null && this.fieldValues != null) {
            final Object key = list.getKey();
            if (this.fieldValues.containsKey(key) && list.getInputType() == 4 && ((Boolean)this.fieldValues.get(key)).equals(BrowserPage.FALSE_VALUE)) {
                this.setFieldValue(list, key, BrowserPage.TRUE_VALUE);
                this.refreshBuffer();
                if (list.hasAction() && list.isEnabled()) {
                    this.pageHost.handleKey(5);
                }
            }
        }
    }

    // Sets a radio button and clears the others of the same group.
    private void setFieldValue(final FormField list, final Object key, final Boolean b) {
        // Every other stored key whose field has input type 4 and the same name is set to FALSE;
        // with a null name only this field changes. Relayout and repaint follow in both cases.
        this.fieldValues.put(key, b);
        final String name = list.getName();
        if (name != null) {
            final Enumeration keys = this.fieldValues.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement = keys.nextElement();
                if (key.equals(nextElement)) {
                    continue;
                }
                final FormField other = list.findByKey(nextElement);
                if (other.getInputType() != 4 || !name.equals(other.getName())) {
                    continue;
                }
                this.fieldValues.put(nextElement, BrowserPage.FALSE_VALUE);
            }
        }
        this.refreshLayout();
        ScreenManager.getInstance().serviceRepaints();
    }

    /**
     * Records new text for fast fill under the field's name, or under "novDefault" when the field
     * has none. Empty text, or text equal to the field's current value, is not recorded. The entry
     * is flagged when the page is secure or dirty, or when HttpUtil says its URL is https.
     */
    public final void applyEdit(final FormField list, final String s) {
        final String value = list.getValue();
        String name;
        if ((name = list.getName()) == null || name.equals("")) {
            name = "novDefault";
        }
        if (s != null && !s.equals("") && !s.equals(value)) {
            final boolean secureField = this.secure || this.dirty;
            HistoryStore.addFastfill(name, s, secureField || HttpUtil.isHttps(this.pageUrl));
        }
    }

    /**
     * Sets a type-4 field to b when its stored Boolean differs, through setFieldValue, so turning
     * it on clears the rest of its group; equal values and other types are left alone.
     */
    public final void applyRadio(final FormField list, final boolean b) {
        final Object key;
        final Object value;
        if (this.fieldValues != null && list != null && list.getInputType() == 4 && (key = list.getKey()) != null && this.fieldValues.containsKey(key)
                && (value = this.fieldValues.get(key)) instanceof Boolean) {
            final boolean booleanValue = (Boolean)value;
            if (!booleanValue && b) {
                this.setFieldValue(list, key, BrowserPage.TRUE_VALUE);
                return;
            }
            if (booleanValue && !b) {
                this.setFieldValue(list, key, BrowserPage.FALSE_VALUE);
            }
        }
    }

    /**
     * Drops the upload items and re-seeds every stored field through storeField, which restores
     * its initial state and also adds to fieldBytes. It then invalidates each field and redraws.
     */
    public final void resetForm(final FormField list) {
        this.clearItems();
        if (this.fieldValues != null) {
            final Enumeration keys = this.fieldValues.keys();
            while (keys.hasMoreElements()) {
                final FormField field = list.findByKey(keys.nextElement());
                this.storeField(field);
                field.invalidate();
            }
            this.refreshLayout();
            this.refreshBuffer();
        }
    }

    /**
     * True at the first field whose state differs from what the page loaded with. Tag 12554 and
     * types 3 and 4 compare the stored Boolean with isChecked; text types compare the field's
     * value with its initial value; tag 11844 compares value with text. Keys are cast to Element,
     * so every key must be one.
     */
    public final boolean hasChangedFields() {
        if (this.fieldValues != null) {
            final Enumeration keys = this.fieldValues.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement = keys.nextElement();
                final int tag = ((Element)nextElement).type;
                if (tag == 12554) {
                    final Boolean stored = (Boolean)this.fieldValues.get(nextElement);
                    final boolean checked = ((Element)nextElement).isChecked();
                    if (stored.booleanValue() != checked) {
                        return true;
                    }
                    continue;
                }
                if (tag == 11667) {
                    switch (((Element)nextElement).getInputType()) {
                        case 1:
                        case 2:
                        case 7:
                        case 8: {
                            if (!((Element)nextElement).getInitialValue().equals(((Element)nextElement).getValue())) {
                                return true;
                            }
                            continue;
                        }
                        case 3:
                        case 4: {
                            final Boolean stored = (Boolean)this.fieldValues.get(nextElement);
                            final boolean checked = ((Element)nextElement).isChecked();
                            if (stored.booleanValue() != checked) {
                                return true;
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                if (tag == 11844) {
                    final String value = ((Element)nextElement).getValue();
                    final String text = ((Element)nextElement).getText();
                    if (!text.equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void addBytesLoaded(final long n) {
        this.bytesLoaded += n;
    }

    /**
     * When PageHistory caches this window, the cache builds the final payload around the body;
     * otherwise the body is returned as built.
     */
    public final byte[] getPostData() throws IOException {
        final byte[] postBody = this.buildPostBody();
        if (PageHistory.instance.isCached(this.windowId)) {
            return PageHistory.instance.getCache(this.windowId).buildPayload(postBody);
        }
        return postBody;
    }

    /**
     * The same choice for the vector form: when a cache exists, its mergeVectors is applied to the
     * page's vectors.
     */
    public Vector[] getFieldVectors() throws IOException {
        if (PageHistory.instance.isCached(this.windowId)) {
            return PageHistory.instance.getCache(this.windowId).mergeVectors(this.buildFieldVectors());
        }
        return this.buildFieldVectors();
    }

    /**
     * Builds id=value pairs joined by '&', each value URL-encoded, and returns the result as UTF-8
     * bytes. Types 1 and 2 and tag 11844 send their text as UTF-8; types 3 and 4 send the true or
     * false byte value; type 7 sends the Base64 of its text. A tag 11729 field sends one entry per
     * checked option and stops after the first unless it is multiple. Ids of -1 are skipped.
     * Returns null when fieldValues is null, when there is no active form outside mode 1 (in mode
     * 1 the page itself is the form), or when encoding fails.
     */
    public final byte[] buildPostBody() throws IOException {
        FormField activeForm = this.getActiveForm();
        final StringBuffer sb = new StringBuffer();
        if (this.fieldValues == null) {
            return null;
        }
        if (activeForm == null) {
            if (this.documentMode != 1) {
                return null;
            }
            activeForm = this;
        }
        final Enumeration keys = this.fieldValues.keys();
        while (keys.hasMoreElements()) {
            final Object nextElement = keys.nextElement();
            final FormField field = activeForm.findByKey(nextElement);
            boolean b = true;
            switch (field.getTag()) {
                case 11667: {
                    final int inputType = field.getInputType();
                    final int id = field.getId();
                    switch (inputType) {
                        case 1:
                        case 2: {
                            final String s;
                            if ((s = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                                appendIntField(id, StringUtil.toUtf8(s), sb);
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            final byte[] array = ((Boolean)this.fieldValues.get(nextElement)).equals(BrowserPage.TRUE_VALUE) ? BrowserPage.ONE_BYTES : BrowserPage.ZERO_BYTES;
                            if (id != -1) {
                                appendIntField(id, array, sb);
                            }
                            break;
                        }
                        case 7: {
                            final String s2;
                            if ((s2 = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                                appendIntField(id, Base64Util.encode(s2).getBytes(), sb);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 11729: {
                    b = false;
                    final int optionCount = field.getOptionCount();
                    final boolean multiple = field.isMultiple();
                    for (int i = 0; i < optionCount; ++i) {
                        final FormField option = field.getOption(i);
                        final boolean b2;
                        // isCheckedBox is true inside this branch, so the value written is always
                        // the true bytes; unchecked options write nothing.
                        if (b2 = this.isCheckedBox(option)) {
                            final byte[] array2 = b2 ? BrowserPage.ONE_BYTES : BrowserPage.ZERO_BYTES;
                            appendIntField(option.getId(), array2, sb);
                            sb.append('&');
                            if (!multiple) {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 11844: {
                    final int id = field.getId();
                    final String s3;
                    if ((s3 = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                        appendIntField(id, StringUtil.toUtf8(s3), sb);
                    }
                    break;
                }
                default: {
                    b = false;
                    break;
                }
            }
            // Each entry of tag 11667 or 11844 ends with '&', so the body ends with one too: a
            // single text field with id 7 and value "ab" gives "7=ab&".
            if (b) {
                sb.append('&');
            }
        }
        try {
            return StringUtil.toUtf8(sb.toString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * With b false this is buildPostBody. With b true the same walk writes each field's
     * getFieldName in place of its id and skips fields without a name. For options, the '&' is
     * still added when the option has no name.
     */
    public final byte[] buildEncodedBody(final boolean b) throws IOException {
        if (!b) {
            return this.buildPostBody();
        }
        FormField activeForm = this.getActiveForm();
        final StringBuffer sb = new StringBuffer();
        if (this.fieldValues == null) {
            return null;
        }
        if (activeForm == null) {
            if (this.documentMode != 1) {
                return null;
            }
            activeForm = this;
        }
        final Enumeration keys = this.fieldValues.keys();
        while (keys.hasMoreElements()) {
            final Object nextElement = keys.nextElement();
            final FormField field = activeForm.findByKey(nextElement);
            boolean b2 = true;
            switch (field.getTag()) {
                case 11667: {
                    final int inputType = field.getInputType();
                    final String fieldName = field.getFieldName();
                    switch (inputType) {
                        case 1:
                        case 2: {
                            final String anObject;
                            if ((anObject = (String)this.fieldValues.get(nextElement)) != null && fieldName != null) {
                                appendNamedField(fieldName, StringUtil.toUtf8(anObject), sb);
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            final byte[] array = ((Boolean)this.fieldValues.get(nextElement)).equals(BrowserPage.TRUE_VALUE) ? BrowserPage.ONE_BYTES : BrowserPage.ZERO_BYTES;
                            if (fieldName != null) {
                                appendNamedField(fieldName, array, sb);
                            }
                            break;
                        }
                        case 7: {
                            final String s3;
                            if ((s3 = (String)this.fieldValues.get(nextElement)) != null && fieldName != null) {
                                appendNamedField(fieldName, Base64Util.encode(s3).getBytes(), sb);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 11729: {
                    b2 = false;
                    final int optionCount = field.getOptionCount();
                    final boolean multiple = field.isMultiple();
                    for (int i = 0; i < optionCount; ++i) {
                        final FormField option = field.getOption(i);
                        final boolean b3;
                        if (b3 = this.isCheckedBox(option)) {
                            final byte[] array2 = b3 ? BrowserPage.ONE_BYTES : BrowserPage.ZERO_BYTES;
                            final String fieldName;
                            if ((fieldName = option.getFieldName()) != null) {
                                appendNamedField(fieldName, array2, sb);
                            }
                            sb.append('&');
                            if (!multiple) {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 11844: {
                    final String fieldName = field.getFieldName();
                    final String anObject2;
                    if ((anObject2 = (String)this.fieldValues.get(nextElement)) != null && fieldName != null) {
                        appendNamedField(fieldName, StringUtil.toUtf8(anObject2), sb);
                    }
                    break;
                }
                default: {
                    b2 = false;
                    break;
                }
            }
            if (b2) {
                sb.append('&');
            }
        }
        try {
            return StringUtil.toUtf8(sb.toString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns two vectors instead of a body. Index 0 holds String[3] entries of id, field name and
     * URL-encoded value. Index 1 holds file inputs of types 1, 2 and 8 as Object[6]: id, name, raw
     * stored text, and the item's type, name and size from the item table. Types 3 and 4 give the
     * true or false byte value decoded as UTF-8. Returns null under the same conditions as
     * buildPostBody.
     */
    public final Vector[] buildFieldVectors() throws IOException {
        FormField activeForm = this.getActiveForm();
        if (this.fieldValues == null) {
            return null;
        }
        if (activeForm == null) {
            if (this.documentMode != 1) {
                return null;
            }
            activeForm = this;
        }
        final Vector[] array = new Vector[2];
        array[0] = new Vector();
        array[1] = new Vector();
        final Enumeration keys = this.fieldValues.keys();
        while (keys.hasMoreElements()) {
            final Object nextElement = keys.nextElement();
            final FormField field = activeForm.findByKey(nextElement);
            switch (field.getTag()) {
                case 11667: {
                    final int inputType = field.getInputType();
                    final int id = field.getId();
                    switch (inputType) {
                        case 1:
                        case 2:
                        case 8: {
                            if (!field.isFileInput()) {
                                final String value;
                                if ((value = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                                    array[0].addElement(new String[] { String.valueOf(id), field.getName(), StringUtil.urlEncode(value) });
                                }
                                continue;
                            }
                            final String s = (String)this.fieldValues.get(nextElement);
                            array[1].addElement(new Object[] { String.valueOf(id), field.getName(), s, this.getItemType(id), this.getItemName(id), new Long(this.getItemSize(id)) });
                            continue;
                        }
                        case 3:
                        case 4: {
                            final byte[] array2 = ((Boolean)this.fieldValues.get(nextElement)).equals(BrowserPage.TRUE_VALUE) ? BrowserPage.ONE_BYTES : BrowserPage.ZERO_BYTES;
                            final String value2 = new String(array2, "UTF-8");
                            if (id != -1) {
                                array[0].addElement(new String[] { String.valueOf(id), field.getName(), StringUtil.urlEncode(value2) });
                            }
                            continue;
                        }
                        case 7: {
                            final String s2;
                            if ((s2 = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                                array[0].addElement(new String[] { String.valueOf(id), field.getName(), StringUtil.urlEncode(s2) });
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                case 11729: {
                    final int optionCount = field.getOptionCount();
                    final boolean multiple = field.isMultiple();
                    for (int i = 0; i < optionCount; ++i) {
                        final FormField option = field.getOption(i);
                        final boolean b;
                        // A multiple field lists every option with "1" or "0"; a single field
                        // lists only its first checked option.
                        if ((b = this.isCheckedBox(option)) || multiple) {
                            final String s = b ? "1" : "0";
                            array[0].addElement(new String[] { String.valueOf(option.getId()), field.getName(), StringUtil.urlEncode(s) });
                            if (!multiple) {
                                break;
                            }
                        }
                    }
                    continue;
                }
                case 11844: {
                    final int id = field.getId();
                    final String s3;
                    if ((s3 = (String)this.fieldValues.get(nextElement)) != null && id != -1) {
                        array[0].addElement(new String[] { String.valueOf(id), field.getName(), StringUtil.urlEncode(s3) });
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        return array;
    }

    /**
     * Appends n=value, where value is the bytes decoded as UTF-8 and URL-encoded; a null encoding
     * leaves just "n=". Always returns true.
     */
    public static final boolean appendIntField(final int n, final byte[] array, final StringBuffer sb) throws IOException {
        sb.append(Integer.toString(n));
        sb.append('=');
        final String s = new String(array, "UTF-8");
        final String encoded;
        if ((encoded = StringUtil.urlEncode(s)) != null) {
            sb.append(encoded);
        }
        return true;
    }

    /**
     * Same as appendIntField, with a name in place of the id; the name itself is not encoded.
     */
    public static final boolean appendNamedField(final String s, final byte[] array, final StringBuffer sb) throws IOException {
        sb.append(s);
        sb.append('=');
        final String s2 = new String(array, "UTF-8");
        final String encoded;
        if ((encoded = StringUtil.urlEncode(s2)) != null) {
            sb.append(encoded);
        }
        return true;
    }

    /**
     * True for event code 1029, for 1000 to 1008 in steps of two, and for 1009; n2 is not checked.
     */
    public static final boolean isNavigationKey(final int n, final int n2) {
        return n == 1029 || n == 1009 || n == 1000 || n == 1002 || n == 1004 || n == 1006 || n == 1008;
    }

    /**
     * Opens an editor for a field and keeps the field as pendingField for commandAction. Editable
     * fields, other than input type 2 and tag 11844, get the themed form with fast-fill
     * suggestions when their text is short enough. Every other field gets a TextBox with this page
     * as its command listener. A NullPointerException while recording the pair for a field named
     * novSearch is ignored.
     */
    public void openFieldEditor(final FormField field, final int inputType) {
        try {
            if (field.getName().equals("novSearch")) {
                if (BrowserScreen.isStartPageOf(this)) {
                    HeaderRegistry.getInstance().recordPair((short) 2, (short) 1);
                }
                else if (this.pageHost.isMenuBrowserScreen()) {
                    HeaderRegistry.getInstance().recordPair((short) 9, (short) 1);
                }
            }
        }
        catch (NullPointerException ex) {}
        boolean b = false;
        final int maxLength = field.getMaxLength();
        String string = StringTable.getString(91);
        int constraints = 0;
        if (field.isReadOnly()) {
            b = true;
            // TextField.UNEDITABLE
            constraints = 0 | 0x20000;
        }
        this.pendingField = field;
        String s = this.getFieldText(field);
        final String name = field.getName();
        // The short path needs either no limit and at most 1024 characters of text, or a limit of
        // 1 to 2048. Example: no limit and 3000 characters goes to the TextBox; a limit of 100
        // passes and gives a form capacity of 100.
        if (!b && inputType != 2 && (maxLength <= 0 && (s == null || s.length() <= 1024) || maxLength > 0 && maxLength <= 2048) && field.getTag() != 11844) {
            final ThemedForm baseForm = new ThemedForm();
            final String[] fastfillList = HistoryStore.getFastfillList(name);
            // Capacity is the field's limit, or 2048 without one. The starting text is cut to that
            // length, and a field named novSearch always starts empty.
            final int n = maxLength > 0 ? maxLength : 2048;
            String s2 = null;
            if (!"novSearch".equals(name)) {
                s2 = s;
            }
            if (s2 == null) {
                s2 = "";
            }
            else if (s2.length() > n) {
                s2 = s2.substring(0, n);
            }
            baseForm.showInputForm(fastfillList, null, constraints, n, null, s2, this, new Command[] {Commands.acceptCommand, Commands.backCommand}, null, string, null);
            this.baseForm = baseForm;
            return;
        }
        // For this maker and model combination the TextBox gets a single space as its title in
        // place of string 91.
        if (BrowserScreen.deviceMakerId == 2 && BrowserScreen.deviceModelId % 5 == 1) {
            string = " ";
        }
        if (inputType == 2) {
            // TextField.PASSWORD
            constraints |= 0x10000;
        }
        // TextBox capacity is the limit capped at 5000, or 5000 without a limit. The text is cut
        // to it first because TextBox.setString throws IllegalArgumentException for text longer
        // than the maximum size. Example: a limit of 8000 and 6000 characters give capacity 5000
        // and the first 5000 characters.
        int n2;
        if (maxLength > 0) {
            n2 = maxLength < 5000 ? maxLength : 5000;
        }
        else {
            n2 = 5000;
        }
        final TextBox textBox = new TextBox(string, null, n2, constraints);
        textBox.setInitialInputMode(Config.getValue(112));
        textBox.addCommand(Commands.acceptCommand);
        textBox.addCommand(Commands.backCommand);
        textBox.setCommandListener(this);
        if (s != null) {
            if (n2 < s.length()) {
                s = s.substring(0, n2);
            }
            textBox.setString(s);
        }
        else {
            textBox.setString("");
        }
        BrowserScreen.instance.setCurrent(textBox);
    }

    /**
     * Called by either editor on any command. Accept on an editable pending field commits the
     * text: themed-form text is first passed to applyEdit for fast fill, while TextBox text is
     * committed directly. Any other command discards the edit. Both editor references are cleared
     * in every case, then BrowserScreen.instance.refresh is called.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        String string = null;
        if (this.pendingField != null && !this.pendingField.isReadOnly() && command == Commands.acceptCommand) {
            if (!(displayable instanceof TextBox) && this.baseForm != null) {
                string = this.baseForm.getText();
                this.applyEdit(this.pendingField, string);
            }
            if (displayable instanceof TextBox) {
                string = ((TextBox)displayable).getString();
            }
            this.commitText(this.pendingField, string);
        }
        this.baseForm = null;
        this.pendingField = null;
        BrowserScreen.instance.refresh();
    }

}
