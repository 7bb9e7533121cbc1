/*
 * Loads a binary page of paint commands and shows it in one of two ScrollPane layers. loadStream
 * reads a global section of id, length and value records (page size, jump position, list sizes,
 * title, background, zoom flags), then skips an optional data section whose offset readString uses
 * later. It then sends command bytes to paintList, focusAreas or controls according to
 * ElementMetrics.classifyTag. Images arriving through onLoaded go into the image cache, and the
 * visible areas they cover are gathered in dirtyRect2 and laid out again in batches. switchLayer
 * makes mainLayer (index 1) or zoomLayer (index 2) the viewport.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PaintPage extends BrowserPage {
    public static boolean zoomEnabled = true;

    /**
     * A base of 41 plus each part present, with 4 bytes per layerFlags entry. It differs from
     * getMinSizeEstimate only in the image cache term.
     */
    public int getSizeEstimate() {
        int i = 41;
        if(paintList != null)
            i += paintList.estimatedSize;
        if(focusAreas != null)
            i += focusAreas.sizeInBytes();
        if(controls != null)
            i += controls.sizeInBytes();
        if(super.imageCache != null)
            i += super.imageCache.getSizeEstimate();
        if(sectionReader != null)
            i += sectionReader.size();
        if(layerFlags != null)
            i += layerFlags.length << 2;
        return i + super.fieldBytes;
    }

    public int getMinSizeEstimate() {
        int i = 41;
        if(paintList != null)
            i += paintList.estimatedSize;
        if(focusAreas != null)
            i += focusAreas.sizeInBytes();
        if(controls != null)
            i += controls.sizeInBytes();
        if(super.imageCache != null)
            i += super.imageCache.getMinSizeEstimate();
        if(sectionReader != null)
            i += sectionReader.size();
        if(layerFlags != null)
            i += layerFlags.length << 2;
        return i + super.fieldBytes;
    }

    public PaintPage() {
        this(0, true);
    }

    public PaintPage(int cacheSize, boolean hasViewport) {
        bgColor = 0xffffff;
        dataOffset = 0;
        dirtyCount = 0;
        showInZoom = 1;
        // mainLayer is taken from the viewport at construction, so getActiveLayerIndex returns 1
        // until switchLayer changes the viewport.
        mainLayer = super.viewport;
        super.documentMode = 2;
        layerFlags = new int[2];
        for(int i = 0; i < layerFlags.length; i++)
            layerFlags[i] = 0;

        layerState = -1;
        if(hasViewport)
            super.imageCache = new ImageCache(this, cacheSize);
        // A configured value of 0 makes the page visible from the start.
        int viewportMode = Integer.parseInt(Config.getValue(114));
        if(viewportMode == 0)
            super.visible = true;
    }

    public PaintPointerNavigator getNavigator() {
        return (PaintPointerNavigator) mainLayer.navigator;
    }

    public void flushLayer() {
        super.viewport.repaintAll();
    }

    public void onDestroy() {
        super.onDestroy();
        if(paintList != null)
            paintList.clearDirty();
        dirtyRect2 = null;
    }

    /**
     * Registers, for image i, an entry with all-zero bounds and one with the viewport bounds. The
     * boolean each gets is swapped by layer: in the zoom layer the viewport bounds get true.
     */
    public void persistRange(int i) {
        if(zoomLayer == null && mainLayer == null || super.imageCache == null)
            return;
        Rect rect = new Rect();
        super.viewport.getBounds(rect);
        if(getActiveLayerIndex() == 2) {
            super.imageCache.setRegion(0, 0, 0, 0, i, false);
            super.imageCache.setRegion(rect.x, rect.y, rect.width, rect.height, i, true);
        } else {
            super.imageCache.setRegion(0, 0, 0, 0, i, true);
            super.imageCache.setRegion(rect.x, rect.y, rect.width, rect.height, i, false);
        }
    }

    public void reset() {
        super.reset();
        if(paintList != null)
            paintList = null;
    }

    public void onResume() {
    }

    public void refresh(boolean flag) {
        refreshLayout();
    }

    /**
     * i is the byte length of the stream; it feeds the memory check and bounds the command loop.
     * The stream must start with section id 1, followed by an int byte count k. Each record is a
     * short id, a short length and a body, and k is reduced by every byte consumed.
     */
    public void loadStream(InputStream inputstream, int i, PageState context, Hashtable hashtable)
            throws Exception {
        try {
            if(super.viewport != null)
                super.viewport.scheduleRedraw();
            checkMemoryLimit(i);
            super.baseSize += i;
            sectionReader = new ByteStream(inputstream, i);
            short jumpX = 0;
            short jumpY = 0;
            short startZoomedIn = 0;
            short sectionId = 0;
            int j = 0;
            if((sectionId = sectionReader.readShort(j)) != 1)
                throw new IOException("SectionIdPageGlobal expected");
            j += 2;
            int k = sectionReader.readInt(j);
            j += 4;
            while(k > 0) {
                short globalId = sectionReader.readShort(j);
                j += 2;
                k -= 2;
                short length = sectionReader.readShort(j);
                j += 2;
                k -= 2;
                switch(globalId) {
                    case 1: // '\001'
                        if(length != 4)
                            throw new IOException("PageGlobalPageDimentionsId length expected 4");
                        // The page size is kept in scrollX and scrollY, which getViewWidth and
                        // getViewHeight return, and it becomes mainLayer's anchor.
                        super.scrollX = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        super.scrollY = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        mainLayer.setAnchor(super.scrollX, super.scrollY);
                        refresh(true);
                        break;

                    case 2: // '\002'
                        if(length != 4)
                            throw new IOException("PageGlobalJumpToPositionId length expected 4");
                        jumpX = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        jumpY = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        break;

                    case 3: // '\003'
                        if(length != 2)
                            throw new IOException("PageGlobalNumPaintingCommandsId length expected 2");
                        short paintCount = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        paintList = new PaintList(paintCount, this);
                        break;

                    case 4: // '\004'
                        if(length != 2)
                            throw new IOException("PageGlobalNumFocusableAreasId length expected 2");
                        short focusAreaCount = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        focusAreas = new FocusAreaList(focusAreaCount, this);
                        break;

                    case 5: // '\005'
                        if(length != 2)
                            throw new IOException("PageGlobalNumControlsId length expected 2");
                        short controlCount = sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        controls = new ControlList(controlCount, this);
                        getNavigator().controls = controls;
                        break;

                    case 6: // '\006'
                        if(length != 2)
                            throw new IOException("PageGlobalNumImagesId length expected 2");
                        // The image count is read only to advance past it.
                        sectionReader.readShort(j);
                        j += 2;
                        k -= 2;
                        break;

                    case 7: // '\007'
                        setTitle(sectionReader.readString(j, length));
                        j += length;
                        k -= length;
                        break;

                    case 8: // '\b'
                        if(length != 4)
                            throw new IOException("PageGlobalBgColorId length expected 4");
                        bgColor = sectionReader.readInt(j);
                        j += length;
                        k -= length;
                        break;

                    case 12: // '\f'
                        if(length != 1)
                            throw new IOException("PageGlobalShowInZoomInId length expected 1");
                        showInZoom = sectionReader.readByte(j);
                        j += length;
                        k -= length;
                        break;

                    case 13: // '\r'
                        if(length != 1)
                            throw new IOException("PageGlobalShowInZoomInId length expected 1");
                        startZoomedIn = sectionReader.readByte(j);
                        j += length;
                        k -= length;
                        break;
                }
            }

            short code;
            // Optional section 2: dataOffset keeps the position of its id, and its int length is
            // used to jump to the following section id.
            if((code = sectionReader.readShort(j)) == 2) {
                dataOffset = j;
                j += 2;
                int l = sectionReader.readInt(j);
                j += 4;
                j += l;
                code = sectionReader.readShort(j);
            }
            if(code == 3) {
                // When the page may be shown zoomed, the starting layer depends on zoomEnabled and
                // startZoomedIn, and both layers are flagged; otherwise only the first flag is set
                // and layerState stays 0.
                if(showInZoom == 1) {
                    if(zoomEnabled && startZoomedIn == 0) {
                        showFirstLayer();
                        layerState = 0;
                    } else {
                        // Both jump coordinates equal to 0xFFFF, the short -1, while busy clear
                        // the jump and leave the cursor where it is.
                        if(super.busy && (jumpX & 65535) == 65535 && (jumpY & 65535) == 65535) {
                            jumpX = 0;
                            jumpY = 0;
                        } else {
                            super.viewport.setCursor(0, 0);
                        }
                        layerState = 1;
                    }
                    layerFlags[0] = 2;
                    layerFlags[1] = 1;
                } else {
                    layerFlags[0] = 1;
                    layerFlags[1] = 0;
                    layerState = 0;
                }
                if(jumpX != 0 || jumpY != 0)
                    super.viewport.setCursor(jumpX, jumpY);
                refreshLayout();
                j += 2;
                int i1 = sectionReader.readInt(j);
                j += 4;
                boolean flag = false;
                // Commands are read until opcode byte 12 appears, offset j reaches i, or the
                // section's byte count i1 runs out. Each handler returns the bytes it consumed,
                // and a negative count ends the loop. The list for a kind must already exist from
                // records 3 to 5.
                while(!flag)
                    if((code = (short) (sectionReader.readByte(j) & 255)) == 12 || j >= i || i1 <= 0) {
                        flag = true;
                    } else {
                        int i2 = 0;
                        int kind = ElementMetrics.classifyTag(code);
                        if(kind == 0)
                            i2 = paintList.addOperation(code, j);
                        else if(kind == 1)
                            i2 = focusAreas.parseEntry(code, j);
                        else if(kind == 2)
                            i2 = controls.addRecord(code, j);
                        else
                            throw new IOException("Invalid opcode command");
                        if(i2 < 0)
                            break;
                        j += i2;
                        i1 -= i2;
                        if(j >= i || i1 <= 0)
                            flag = true;
                    }
            }
            if(super.owner != null)
                super.owner.onPageChanged(this);
            super.viewport.repaintAll();
        } finally {
            if(sectionReader != null)
                sectionReader.close();
        }
    }

    public void onLoaded(PageRequest request, boolean flag)
            throws IOException {
        // imageIndex picks the cache slot; index 0 is also passed to setImage.
        int i = (int) request.imageIndex;
        int j = request.length;
        checkMemoryLimit(j);
        if(request.downloadable && i > 0)
            super.imageCache.bind(i, request.getUrl());
        // flag true stores no data: a deferred slot is discarded, otherwise it is marked as
        // default.
        if(flag) {
            if(request.deferred) {
                super.imageCache.discard(i);
                return;
            }
            super.imageCache.markDefault(i);
            return;
        }
        String s = request.convertedToColor;
        byte data[];
        // A colour given as hex text is stored as 4 bytes with content type 1 instead of image
        // data.
        if(s != null) {
            data = new byte[4];
            ByteCodec.writeInt(HexParser.parseHex(s), data, 0);
            if(request.deferred)
                super.imageCache.storeDeferred(i, 1, data);
            else
                super.imageCache.putData(i, 1, data);
        } else {
            // A zero length stores nothing and ends the call before any region tracking.
            if(j == 0)
                return;
            data = new byte[j];
            ByteCodec.readFully(request.inputStream, data, 0, j);
            if(request.deferred)
                super.imageCache.storeDeferred(i, request.contentTypeFlags, data);
            else {
                // Index 1 sets dirtyCount to 21, which forces a layout at the end of this call.
                if(request.imageIndex == 1L)
                    dirtyCount = 21;
                super.imageCache.putData(i, request.contentTypeFlags, data);
            }
            if(i == 0)
                setImage(data, request.contentTypeFlags);
        }
        if(dirtyRect2 == null)
            dirtyRect2 = new Rect();
        // Regions are collected only when the request's deferred flag matches whether the zoom
        // layer is active. An empty dirtyRect2 takes the first rectangle, and later ones are
        // merged into it.
        if(request.deferred == (getActiveLayerIndex() == 2)) {
            Vector vector = super.imageCache.getRegions(i);
            if(vector != null) {
                for(int k = 0; k < vector.size(); k++) {
                    Rect rect = (Rect) vector.elementAt(k);
                    if(isVisibleRect(rect)) {
                        if(dirtyRect2.width == 0 || dirtyRect2.height == 0)
                            dirtyRect2.union(rect);
                        else
                            dirtyRect2.union(rect.x, rect.y, rect.width, rect.height);
                        dirtyCount++;
                    }
                }

            }
        }
        // When the cache reports everything complete for the active layer, the request is marked
        // and a layout is forced.
        if(!request.completeFlag && super.imageCache.isComplete(getActiveLayerIndex() == 2)) {
            request.markDeferred();
            dirtyCount = 21;
        }
        // Layout runs once more than 20 visible areas have been gathered, for example at the 21st,
        // and then the rectangle and count start over.
        if(dirtyCount > 20) {
            super.viewport.layoutRegion(dirtyRect2.x, dirtyRect2.y, dirtyRect2.width, dirtyRect2.height);
            dirtyRect2.clear();
            dirtyCount = 0;
        }
    }

    public void onShow(boolean flag) {
        super.onShow(flag);
        if(super.viewport != null && super.viewport instanceof ScrollPane)
            super.viewport.scrollToFit();
        super.viewport.repaintAll();
    }

    public int indexAt(int i, int j) {
        return super.scrollX;
    }

    public void setScrollPosition(int i, int j) {
        super.viewport.setAnchor(super.scrollX, super.scrollY);
    }

    public int getViewWidth() {
        return super.scrollX;
    }

    public int getViewHeight() {
        return super.scrollY;
    }

    /**
     * zoomLayer is created on first use; the call does nothing when the zoom layer is already
     * active.
     */
    public void showFirstLayer() {
        if(getActiveLayerIndex() == 2)
            return;
        if(zoomLayer == null)
            zoomLayer = new ScrollPane(this, true);
        layerFlags[0] = 2;
        layerState = 0;
        clearBuffers(false);
        switchLayer(2);
    }

    public void showSecondLayer() {
        if(getActiveLayerIndex() == 1)
            return;
        layerFlags[1] = 1;
        layerState = 1;
        clearBuffers(false);
        switchLayer(1);
    }

    /**
     * Only event 512, and only when canSwitchLayer allows it, moves to the zoom layer, copying the
     * previous view's state when the viewport actually changed.
     */
    public boolean isFocusable(int i) {
        ScrollPane prevView = super.viewport;
        if(i == 512 && canSwitchLayer()) {
            showFirstLayer();
            if(prevView != super.viewport && prevView != null && super.viewport != null)
                super.viewport.copyFrom(prevView);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when layerState is positive and, for state 1, when layerFlags[0] is nonzero.
     */
    public boolean canSwitchLayer() {
        return layerState > 0 && (layerState != 1 || layerFlags[0] != 0);
    }

    public void paintContent(Graphics g, int order) {
        try {
            PaintList list;
            if((list = paintList) != null)
                list.paintScaled(g, order, false, null);
        } catch(Exception _exc) {
        }
    }

    public void paintWithRegions(Graphics g, int order, Vector vector) {
        try {
            if(paintList != null)
                paintList.paintScaled(g, order, false, vector);
        } catch(Exception _exc) {
        }
    }

    /**
     * The page is painted directly only while the main layer is active.
     */
    public void paintPage(Graphics g) {
        if(getActiveLayerIndex() != 1 || paintList == null)
            return;
        try {
            paintList.paint(g);
            return;
        }
        catch(Throwable _ex) {
            return;
        }
    }

    public void dispatchPointer(int x, int y, boolean flag) {
        mainLayer.setCursor(x, y);
    }

    public void copyFrom(BrowserPage other, boolean flag) {
        super.copyFrom(other, flag);
        if(other instanceof PaintPage) {
            bgColor = ((PaintPage) other).bgColor;
            super.viewport.copyFrom(other.viewport);
        }
    }

    /**
     * offset is relative to the start of section 2: a short length followed by that many bytes of
     * string.
     */
    public String readString(int offset) throws IOException {
        short size = sectionReader.readShort(dataOffset + offset);
        return sectionReader.readString(dataOffset + offset + 2, size);
    }

    public boolean onKeyPress(int keyCode, int keyFlag) {
        return false;
    }

    public boolean onPointer(int keyCode, int keyFlag) {
        // In the zoom layer, pointer code 1029 is consumed.
        if(getActiveLayerIndex() == 2) {
            if(keyCode == 1029) {
                return true;
            }
        }
        return false;
    }

    public FormField getActiveForm() {
        return controls.createCursor(getNavigator().getCursorIndex(), getNavigator().cursor);
    }

    /**
     * Any viewport other than mainLayer, null included, counts as layer 2.
     */
    public int getActiveLayerIndex() {
        if(super.viewport == mainLayer)
            return 1;
        else
            return 2;
    }

    public Rect rectAt(int i, int j) {
        Rect rect = null;
        // Controls are hit-tested before the paint list.
        rect = controls.findRange(i, j);
        if(rect == null)
            rect = paintList.hitTest(i, j);
        return rect;
    }

    /**
     * Any value other than 1 selects zoomLayer. The page is then attached again through
     * mainLayer's parent, cast to WrapperView.
     */
    public void switchLayer(int i) {
        if(1 == i)
            super.viewport = mainLayer;
        else
            super.viewport = zoomLayer;
        ((WrapperView)((Component) mainLayer).parent).attachModel(this);
    }

    public boolean isShowInZoom() {
        if(showInZoom == 1)
            return true;
        return false;
    }

    public void attach(BrowserPage browserpage) {
    }

    public void onFocus(boolean flag) {
    }

    private int dataOffset;
    private PaintList paintList;
    public ControlList controls;
    public ByteStream sectionReader;
    public FocusAreaList focusAreas;
    public int bgColor;
    private ScrollPane mainLayer;
    private ScrollPane zoomLayer;
    private int layerFlags[];
    /**
     * -1 before loading, then 0 or 1 as set by loadStream and the layer switches.
     */
    private int layerState;
    private Rect dirtyRect2;
    private int dirtyCount;
    private byte showInZoom;
}
