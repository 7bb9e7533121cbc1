package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parent, firstChild and nextSibling links inherited from TreeNode are cast back to LayoutWidget
 * everywhere, so every node in a widget tree is expected to be a LayoutWidget; props supplies
 * style and type, while the inherited byte data (read and written with getIntOrDefault, findKey
 * and updateLong) holds per-widget values such as text-run bounds and the content box.
 */
public class LayoutWidget
        extends TreeNode
        implements UiConstants {
    /**
     * Shared scratch array for option text: allocated at 256 chars on first use and replaced by an
     * array of exactly the reported length whenever copyOptionText needs more, by both
     * paintCharsBuffer and computeWidth; being static, every widget reuses the same contents.
     */
    private static char[] textBuffer = null;
    // Placeholder for grid slots covered by a row or column span
    private static final LayoutWidget spanMarker = new LayoutWidget();
    /**
     * Loaded once at class initialisation; paintToggle picks one of these eight images from input
     * type 4 versus 3 plus the disabled and checked state, and computeWidth and computeHeight size
     * types 3 and 4 from the unchecked images.
     */
    private static final Image radioImage = BrowserScreen.loadImage("radio.png");
    private static final Image radioCheckedImage = BrowserScreen.loadImage("radioChecked.png");
    private static final Image radioDisabledImage = BrowserScreen.loadImage("radioDisabled.png");
    private static final Image radioDisabledCheckedImage = BrowserScreen.loadImage("radioDisabledChecked.png");
    private static final Image checkboxImage = BrowserScreen.loadImage("checkbox.png");
    private static final Image checkboxCheckedImage = BrowserScreen.loadImage("checkboxChecked.png");
    private static final Image checkboxDisabledImage = BrowserScreen.loadImage("checkboxDisabled.png");
    private static final Image checkboxDisabledCheckedImage = BrowserScreen.loadImage("checkboxDisabledChecked.png");
    private static final Image arrowDownImage = BrowserScreen.loadImage("arrow_down.png");
    /**
     * Width of the dropdown's arrow strip, the arrow image plus 6 pixels; paintDropdown centres
     * the arrow in it and computeWidth reserves it plus 3 pixels beside the option text.
     */
    private static final int arrowWidth = arrowDownImage.getWidth() + 6;
    /**
     * Width of 'X' in the default font; paintCrossMark draws its box only when the area is at
     * least this plus 3 pixels wide.
     */
    private static final int crossWidth = TextFont.getDefaultFont().measureChar('X');
    /**
     * Offset from the parent widget's origin, not from the screen; absoluteX and absoluteY add up
     * the chain. getBounds replaces these with absolute values for element type 11163.
     */
    public short posX;
    public short posY;
    /**
     * -1 means not measured yet (see resetBounds); layoutControl, layoutBlock and relayout skip
     * remeasuring when width is already >= 0 and force is false.
     */
    public short width;
    public short height;
    /**
     * Bits read and written through hasFlag and setFlag: 1 is set by invalidate and cleared when
     * layout finishes; 4 turns isScrollable off; 8 makes paintContent put PREFIX_CHAR before a
     * text run; 16 is set by computeClipBounds when the children reach outside this box, and paint
     * then keeps drawing them.
     */
    public byte stateFlags;
    /**
     * Element supplying type, kind and style; null for the anonymous child of a separator and for
     * spanMarker, and the kind predicates isRootGroup through isSeparator return false for null.
     */
    public Element props = null;
    /**
     * Built on demand by getLayout and dropped by invalidate, clearLayouts and layoutChild, so the
     * next getLayout call remeasures from props.
     */
    public LayoutState layout = null;
    public byte extraFlags;
    /**
     * When nonzero on a scrollable parent, each child run is painted through wrapChars with this
     * value as its first char and SUFFIX_CHAR as its last.
     */
    public short charOffset = 0;
    /**
     * Encoded entries setting keys 10243, 10244 and 10249 to zero; applyStyleFilter appends them
     * to each scrolled child's data, so the run start, run end and truncated flag that
     * placeTextRun writes and paintContent reads begin at zero.
     */
    private static final byte[] defaultStyleBytes = new SharedByteBuffer(20).putValue(10243, 0L).putValue(10244, 0L).putValue(10249, 0L).toByteArray();
    /**
     * Single shared editor: applyStyleFilter reloads it with a widget's bytes through setBytes on
     * each call, adds entries and hands the result back through setData.
     */
    private static final SharedByteBuffer scratchBuffer = new SharedByteBuffer(20);

    /**
     * Starts unmeasured: zero position, width and height -1.
     */
    public LayoutWidget()
    {
        resetBounds();
    }

    /**
     * A separator element gets one anonymous child with null props; isProxied is true for that
     * child, which then measures and paints a list marker through getMarkerWidth and paintMarker
     * instead of content.
     */
    public LayoutWidget(Element props)
    {
        this();
        this.props = props;
        if (isSeparator()) {
            appendChild(new LayoutWidget());
        }
    }

    /**
     * Puts the widget back into the unmeasured state; layout code reads width -1 as measure again,
     * so calling this before layout forces a fresh size even when force is false.
     */
    public void resetBounds()
    {
        this.posX = 0;
        this.posY = 0;
        this.width = -1;
        this.height = -1;
    }

    /**
     * Creates the state once: measure copies values from this widget, then refreshLayout overlays
     * borders, padding, pixel margins and specified sizes from props. Callers rely on this.layout
     * being non-null after the call.
     */
    public final LayoutState getLayout()
    {
        if (this.layout == null) {
            this.layout = new LayoutState();
            this.layout.measure(this);
            refreshLayout();
        }
        return this.layout;
    }

    /**
     * Unlike invalidate it leaves flag 1 alone; it walks getNextDepthFirst from this node until
     * null and clears every node it reaches.
     */
    public final void clearLayouts()
    {
        this.layout = null;
        for (LayoutWidget node = (LayoutWidget) getNextDepthFirst(this); node != null; node = (LayoutWidget) getNextDepthFirst(node)) {
            node.layout = null;
        }
    }

    /**
     * Forces the parent's state to exist; null only for a widget without a parent.
     */
    public final LayoutState getParentLayout()
    {
        LayoutWidget parentWidget;
        if ((parentWidget = (LayoutWidget) this.parent) != null) {
            return parentWidget.getLayout();
        }
        return null;
    }

    /**
     * Chooses the line owner stored in layout.firstNode. A root group, text-like, spacer or
     * separator parent owns its own line; any other parent passes on the owner it uses, so widgets
     * nested in such parents all flow into one ancestor's line. Needs a non-null parent and
     * this.layout already built.
     */
    public final void applyLayout(LayoutState parentLayout)
    {
        LayoutWidget parentWidget;
        if (!(parentWidget = (LayoutWidget) this.parent).isRootGroup() && !parentWidget.isTextLike() && !parentWidget.isSpacer() && !parentWidget.isSeparator()) {
            this.layout.firstNode = parentLayout.firstNode;
            return;
        }
        this.layout.firstNode = parentWidget;
    }

    /**
     * Returns the line owner's state, building it if needed; null until applyLayout has set
     * firstNode.
     */
    public final LayoutState getLinkedLayout()
    {
        if (this.layout.firstNode != null) {
            return this.layout.firstNode.getLayout();
        }
        return null;
    }

    public final void appendChild(LayoutWidget child)
    {
        super.appendChild(child);
    }

    /**
     * Both setters cast to short, so values outside -32768 to 32767 wrap instead of clamping.
     */
    public final void setPosition(int x, int y)
    {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public final void setSize(int width, int height)
    {
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * alignLine moves line items through this. When the parent is a container or scrollable it is
     * cast to TextBlock; moving its first child also shifts the block's indent, and moving its
     * last child shifts the block's cursor.
     */
    public final void shiftX(int delta)
    {
        this.posX += delta;
        LayoutWidget parentWidget;
        if ((parentWidget = (LayoutWidget) this.parent) != null && (parentWidget.isContainer() || parentWidget.isScrollable())) {
            TextBlock block;
            if ((block = (TextBlock) parentWidget).firstChild == this) {
                block.shiftIndent(delta);
            }
            if (this.nextSibling == null) {
                block.shiftCursorX(delta);
            }
        }
    }

    /**
     * Used by vertical alignment; after moving, it walks up through container and scrollable
     * ancestors and grows each one whose height no longer reaches this box's bottom. Example: posY
     * 10 and height 20 shifted by 5 give a bottom of 35, so a parent 30 high becomes 35; the check
     * then repeats with the parent's posY and new height. Heights only grow here.
     */
    public final void shiftY(int delta)
    {
        this.posY += delta;
        int top = this.posY;
        int extent = this.height;
        for (LayoutWidget ancestor = (LayoutWidget) this.parent; ancestor != null && (ancestor.isContainer() || ancestor.isScrollable()); ancestor = (LayoutWidget) ancestor.parent) {
            if (top + extent > ancestor.height) {
                ancestor.setSize(ancestor.width, top + extent);
            }
            top = ancestor.posY;
            extent = ancestor.height;
        }
    }

    /**
     * Adds only the parent's posY, one level up; paint compares it with the clip bottom to skip
     * children starting below the visible area.
     */
    private int getAbsoluteTop()
    {
        return this.posY + (this.parent != null ? ((LayoutWidget) this.parent).posY : 0);
    }

    /**
     * Copies length chars from start into a new array two longer, with prefix first and
     * LayoutUtil.SUFFIX_CHAR last. Example: "abc" with start 0 and length 3 gives [prefix, a, b,
     * c, SUFFIX_CHAR].
     */
    public final char[] wrapChars(char[] chars, int prefix, int start, int length)
    {
        char[] wrapped;
        (wrapped = new char[length + 2])[0] = (char) prefix;
        System.arraycopy(chars, start, wrapped, 1, length);
        wrapped[wrapped.length - 1] = LayoutUtil.SUFFIX_CHAR;
        return wrapped;
    }

    /**
     * Same copy with one extra slot in front for LayoutUtil.PREFIX_CHAR; "abc" becomes
     * [PREFIX_CHAR, a, b, c].
     */
    public final char[] prefixChars(char[] chars, int start, int length)
    {
        char[] prefixed;
        (prefixed = new char[length + 1])[0] = LayoutUtil.PREFIX_CHAR;
        System.arraycopy(chars, start, prefixed, 1, length);
        return prefixed;
    }

    public short getLayoutHeight()
    {
        return this.height;
    }

    /**
     * Falls back to defaultValue when there is no element; grid code reads spans 8202 and 8203
     * through it with default 1.
     */
    public final int getStyleInt(short key, int defaultValue)
    {
        if (this.props == null) {
            return defaultValue;
        }
        return this.props.getIntOrDefault(key, defaultValue);
    }

    /**
     * -1 for widgets without an element, which matches none of the type constants compared against
     * in this class.
     */
    public final int getType()
    {
        if (this.props != null) {
            return this.props.type;
        }
        return -1;
    }

    /**
     * Asks for a repaint of the whole box by passing its own rectangle, in its own coordinates, to
     * drawRegion.
     */
    public void renderFull()
    {
        drawRegion(0, 0, this.width, this.height);
    }

    /**
     * Climbs to the root, adding each widget's offset, then hands the rectangle to the root
     * element's page. Example: region (0, 0) in a widget at (5, 7) whose parent, the root, sits at
     * (10, 0) becomes layoutRect(15, 7, w, h). Empty or negative sizes do nothing.
     */
    public final void drawRegion(int x, int y, int w, int h)
    {
        if (w > 0 && h > 0) {
            if (this.parent == null) {
                this.props.getPage().layoutRect(this.posX + x, this.posY + y, w, h);
                return;
            }
            ((LayoutWidget) this.parent).drawRegion(this.posX + x, this.posY + y, w, h);
        }
    }

    /**
     * Only for positioned elements: when key -32765 holds imageId and the new size differs from
     * the element's width or height values, the size is stored and a relayout runs unless the
     * element is instant; in every other positioned case only a repaint is requested.
     */
    public final void setPositionFromLong(int w, int h, long imageId)
    {
        if (this.props != null && this.props.isPositioned()) {
            if (this.props.getLongOrDefault((short) -32765, -1L) == imageId && (w != this.props.getWidthValue() || h != this.props.getHeightValue())) {
                updatePosition(w, h, !this.props.instant);
                return;
            }
            renderFull();
        }
    }

    public final void setPositionFromString(int w, int h, String path)
    {
        if (this.props != null && this.props.isPositioned()) {
            String source;
            if ((source = this.props.getString((short) 24, null)) != null && source.startsWith("file://")) {
                if (source.substring(7).equals(path) && (w != this.props.getWidthValue() || h != this.props.getHeightValue())) {
                    updatePosition(w, h, false);
                }
            } else {
                setPositionFromLong(w, h, Long.parseLong(path));
            }
        }
    }

    /**
     * Writes w to key 8194 and h to key 8193 of the element; with relayout it marks this widget
     * and asks the parent to lay it out again and display, so the parent must not be null then.
     */
    public final void updatePosition(int w, int h, boolean relayout)
    {
        if (this.props != null) {
            this.props.updateLong((short) 8194, (long) w);
            this.props.updateLong((short) 8193, (long) h);
            if (relayout) {
                setFlag(1, true);
                ((LayoutWidget) this.parent).layoutChild(this, true, false, true);
            }
        }
    }

    /**
     * Marks the whole subtree as needing layout and drops every LayoutState in it, recursing
     * through children.
     */
    public final void invalidate()
    {
        setFlag(1, true);
        this.layout = null;
        for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
            child.invalidate();
        }
    }

    /**
     * Entry point after a child changes: the child's own state is always dropped (clearChildLayout
     * true), and the work then climbs to the root.
     */
    public final void layoutChild(LayoutWidget child, boolean refresh, boolean invalidateChild, boolean display)
    {
        layoutChildInternal(child, true, refresh, invalidateChild, display);
    }

    /**
     * Relays out only what the change can reach, holding the page's monitor for the whole climb,
     * displayPage included. Grids are redone in full. Otherwise it finds the last clean block
     * break before the child, invalidates from there up to the child, the child itself and the
     * following siblings up to the next block end, relays this widget from that break and then
     * repeats the step on the parent with this widget as the changed child.
     */
    private void layoutChildInternal(LayoutWidget child, boolean clearChildLayout, boolean refresh, boolean invalidateChild, boolean display)
    {
        synchronized (this.props.getPage()) {
            // Every cell's width depends on the other cells' column measurements, so the whole
            // grid is invalidated.
            if (isGridLayout()) {
                invalidate();
            } else {
                LayoutWidget node = (LayoutWidget) this.firstChild;
                LayoutWidget lastBreak = null;
                // lastBreak ends as the nearest visible, already laid out sibling before child
                // that is a block end, or any such sibling when the child is itself a root group;
                // null means layout restarts at the first child.
                for (; node != null && node != child; node = (LayoutWidget) node.nextSibling) {
                    if (node.props != null && !node.props.isHidden() && !node.hasFlag(1) && (child.isRootGroup() || node.isBlockEnd())) {
                        lastBreak = node;
                    }
                }
                // Siblings between the break and the child lose their layout, except when the
                // child is a root group.
                for (LayoutWidget sibling = lastBreak == null ? (LayoutWidget) this.firstChild : (LayoutWidget) lastBreak.nextSibling; sibling != null && sibling != child; sibling = (LayoutWidget) sibling.nextSibling) {
                    if (!child.isRootGroup()) {
                        sibling.invalidate();
                    }
                }
                // invalidateChild drops the child's whole subtree; otherwise only the child's own
                // state is dropped when clearChildLayout is set, which the upward recursion turns
                // off so ancestors keep their states.
                if (invalidateChild) {
                    child.invalidate();
                } else if (clearChildLayout) {
                    child.layout = null;
                }
                // Inline siblings after the child can reflow when it changes size, so they are
                // invalidated up to and including the next block end, stopping before any root
                // group.
                if (!child.isBlockEnd()) {
                    for (LayoutWidget next = (LayoutWidget) child.nextSibling; next != null && !next.isRootGroup(); next = (LayoutWidget) next.nextSibling) {
                        next.invalidate();
                        if (next.isBlockEnd()) {
                            break;
                        }
                    }
                }
                // getLayout rebuilds this widget's state if it was dropped; layout.parentNode, the
                // resume point left by layoutSiblings, then decides whether the saved cursor can
                // be reused.
                setFlag(1, true);
                LayoutState ownLayout = getLayout();
                boolean restart = true;
                // Walking forward from the resume node, reaching lastBreak means the saved cursor
                // lies at or before the break and layout can continue from it, so restart becomes
                // false.
                if (this.layout.parentNode != null && lastBreak != null) {
                    LayoutWidget resume;
                    for (resume = this.layout.parentNode; resume != null && resume != lastBreak; resume = (LayoutWidget) resume.nextSibling) {
                    }
                    restart = resume != lastBreak;
                }
                // Restart rewinds the cursor to just below lastBreak, or to the top inset when
                // there is none; cursorX is the left inset only for a root group starting from its
                // first child, otherwise 0.
                if (restart) {
                    this.layout.cursorX = lastBreak == null && isRootGroup() ? this.layout.paddingLeft + this.layout.borderLeft : 0;
                    // The break's margins and auto margins are recomputed against this widget's
                    // content width (its specified width, or width less horizontal padding and
                    // borders), because the cursorY below uses its marginBottom.
                    if (lastBreak != null) {
                        lastBreak.getLayout();
                        int available;
                        if (this.layout.specifiedWidth < 0) {
                            available = this.width - (this.layout.paddingLeft + this.layout.borderLeft + this.layout.borderRight + this.layout.paddingRight);
                        } else {
                            available = this.layout.specifiedWidth;
                        }
                        lastBreak.applyMargins(available, this.layout.specifiedHeight);
                        lastBreak.alignAuto(available);
                    }
                    // Example: a break at posY 40, 20 high, with marginBottom 5 restarts the
                    // cursor at y 65.
                    this.layout.cursorY = lastBreak == null ? ownLayout.borderTop + ownLayout.paddingTop : lastBreak.posY + lastBreak.height + lastBreak.getLayout().marginBottom;
                    // Clears the line without aligning it, and points parentNode at the first
                    // widget after the break so layoutSiblings resumes there.
                    attachTo(this.layout, null, 0, 0);
                    this.layout.parentNode = lastBreak == null ? (LayoutWidget) this.firstChild : (LayoutWidget) lastBreak.nextSibling;
                }
            }
            // After this widget, the parent repeats the step with this widget as the changed
            // child; at the root the page is displayed when display is set.
            LayoutWidget parentWidget;
            if ((parentWidget = (LayoutWidget) this.parent) == null) {
                if (display) {
                    this.props.getPage().displayPage(refresh);
                }
            } else {
                parentWidget.layoutChildInternal(this, false, refresh, false, display);
            }
        }
    }

    /**
     * Adds each offset on the way to the root. Example: x 3 in a widget at posX 10 inside a root
     * at posX 100 returns 113.
     */
    public final int absoluteX(int x)
    {
        if (this.parent == null) {
            return this.posX + x;
        }
        return ((LayoutWidget) this.parent).absoluteX(this.posX + x);
    }

    public final int absoluteY(int y)
    {
        if (this.parent == null) {
            return this.posY + y;
        }
        return ((LayoutWidget) this.parent).absoluteY(this.posY + y);
    }

    /**
     * For type 10688 with a zero dimension, it first copies the position and size of the widget of
     * the element named by key 27, keeping them for later calls; a missing name, element or widget
     * raises NullPointerException, which is swallowed so the test runs on the current bounds.
     */
    public boolean hitTest(int x, int y)
    {
        int left = absoluteX(0);
        int top = absoluteY(0);
        try {
            if (getType() == 10688 && (this.width == 0 || this.height == 0)) {
                String name = this.props.getString((short) 27, null);
                MarkupPage page = this.props.getPage();
                Element target = page.findNamed(name);
                this.posX = target.widget.posX;
                this.posY = target.widget.posY;
                this.width = (short) target.getWidthValue();
                this.height = (short) target.getHeightValue();
                left = absoluteX(0);
                top = absoluteY(0);
            }
        } catch (NullPointerException ignored) {
        }
        // Tests against the absolute rectangle, so x and y must be in root coordinates.
        return Rect.containsPoint(x, y, left, top, this.width, this.height);
    }

    /**
     * The box must be non-empty and overlap a 30 by 30 square centred on (x, y); the result is the
     * squared distance to the box centre, or -1. Example: a 20 by 10 box at absolute (90, 95) has
     * centre (100, 100), so point (100, 104) gives 16.
     */
    public int distanceToCenter(int x, int y)
    {
        int left = absoluteX(0);
        int top = absoluteY(0);
        if (this.width > 0 && this.height > 0 && Rect.intersects(x - 15, y - 15, 30, 30, left, top, this.width, this.height)) {
            int centerX = left + this.width / 2;
            int centerY = top + this.height / 2;
            return (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y);
        }
        return -1;
    }

    /**
     * Elements of type 11163 keep absolute coordinates in posX and posY: while any of the four
     * values is still -1, the rectangle is derived from the owning 10688 element's named image,
     * scaled and clamped, then stored; any NullPointerException along the way yields null. Other
     * widgets return their absolute box.
     */
    public Rect getBounds()
    {
        int left = absoluteX(0);
        int top = absoluteY(0);
        Rect bounds;
        if (this.props != null) {
            if (this.props.type == 11163) {
                try {
                    if (this.posX == -1 || this.posY == -1 || this.width == -1 || this.height == -1) {
                        Element owner = (Element) this.props.parent;
                        if (owner.type == 10688) {
                            String mapName = owner.getString((short) 27, null);
                            Element image;
                            long imageId;
                            // The owner's key 27 names the image element; that element's key
                            // -32765 holds its image id, and -1 leaves the stored bounds as they
                            // are.
                            if ((imageId = (image = this.props.getPage().findNamed(mapName)).getLongOrDefault((short) -32765, -1L)) != -1L) {
                                float scale;
                                // Ids at or above this threshold are looked up by their decimal
                                // string, smaller ones by int; the value read is divided by 100 to
                                // get the ratio, so 50 gives 0.5.
                                if (imageId >= 4294967296000L) {
                                    scale = this.props.getPage().getRecordStore().getValue(Long.toString(imageId));
                                } else {
                                    scale = this.props.getPage().getRecordStore().getValue((int) imageId);
                                }
                                float ratio = scale / 100.0F;
                                long coords = this.props.getLongOrDefault((short) -32767, 0L);
                                int scaleMode = image.getIntOrDefault((short) 4102, -1);
                                // A zero coordinate word leaves the bounds unchanged.
                                if (coords != 0L) {
                                    // Area coordinates are packed as four 16-bit values
                                    int x1 = (int) (coords >> 48) & 0xffff;
                                    int y1 = (int) (coords >> 32) & 0xffff;
                                    int x2 = (int) (coords >> 16) & 0xffff;
                                    int y2 = (int) coords & 0xffff;
                                    // With scale mode 0 each coordinate is divided by the ratio
                                    // and rounded up. Example: word 0x000A0014001E0028 unpacks to
                                    // 10, 20, 30, 40, and a ratio of 0.5 turns these into 20, 40,
                                    // 60, 80.
                                    if (scaleMode == 0 && ratio > 0.0F) {
                                        x1 = (int) Math.ceil(x1 / ratio);
                                        y1 = (int) Math.ceil(y1 / ratio);
                                        x2 = (int) Math.ceil(x2 / ratio);
                                        y2 = (int) Math.ceil(y2 / ratio);
                                    }
                                    // The corners are made absolute, then right and bottom are
                                    // capped at the image widget's width and height before being
                                    // stored.
                                    int absX1 = absoluteX(x1);
                                    int absY1 = absoluteY(y1);
                                    int absX2 = absoluteX(x2);
                                    int absY2 = absoluteY(y2);
                                    short maxX = image.widget.width;
                                    short maxY = image.widget.height;
                                    if (absX2 > maxX) {
                                        absX2 = maxX;
                                    }
                                    if (absY2 > maxY) {
                                        absY2 = maxY;
                                    }
                                    this.posX = (short) absX1;
                                    this.posY = (short) absY1;
                                    this.width = (short) (absX2 - absX1);
                                    this.height = (short) (absY2 - absY1);
                                }
                            }
                        }
                    }
                    bounds = new Rect(this.posX, this.posY, this.width, this.height);
                } catch (NullPointerException e) {
                    bounds = null;
                }
            } else {
                bounds = new Rect(left, top, this.width, this.height);
            }
        } else {
            bounds = new Rect(left, top, this.width, this.height);
        }
        return bounds;
    }

    /**
     * Clips the target to this widget's absolute box, narrowed by computeBounds; type 11163
     * already keeps absolute values in posX and posY, so they are used directly.
     */
    public void drawInto(MarkupPointerNavigator target, int x, int y)
    {
        int left = absoluteX(0);
        int top = absoluteY(0);
        short w = this.width;
        short h = this.height;
        if (this.props != null && this.props.type == 11163) {
            left = this.posX;
            top = this.posY;
        }
        target.setClip(computeBounds(left, top, w, h), false);
    }

    /**
     * Only the nearest ancestor element whose property 9218 is 426 narrows the box, to that
     * element's clamped origin and content size through Rect.intersect writing into bounds; with
     * no such ancestor the box comes back unchanged.
     */
    private Rect computeBounds(int x, int y, int w, int h)
    {
        Rect bounds = new Rect(x, y, w, h);
        if (this.props != null) {
            for (Element ancestor = (Element) this.props.parent; ancestor != null; ancestor = (Element) ancestor.parent) {
                if (ancestor.getIntProp(9218, 3154) == 426) {
                    Rect.intersect(ancestor.clampX(0), ancestor.clampY(0), ancestor.contentWidth(), ancestor.contentHeight(), x, y, w, h, bounds);
                    return bounds;
                }
            }
        }
        return bounds;
    }

    public final void attachProps(Element element)
    {
        if (this.props != null) {
            this.props.attachElement(element);
        }
    }

    /**
     * Returns, in the parent's coordinates, the area this widget and its descendants cover, and
     * records in flag 16 whether the children spill outside this box. Hidden or detached elements
     * return null and add nothing. Only property 9218 at its default 3154 lets children widen the
     * result; any other value still visits children to refresh their flags but returns the own box
     * with flag 16 cleared.
     */
    public final Rect computeClipBounds()
    {
        if (this.props != null && (this.props.isHidden() || this.props.isDetached())) {
            return null;
        }
        if ((this.props != null ? this.props.getIntProp(9218, 3154) : 3154) == 3154) {
            Rect union = null;
            // Grid children are rows, so the cells one level further down are visited; the first
            // non-null child rectangle becomes the running union and is widened in place.
            if (isGridLayout()) {
                for (LayoutWidget row = (LayoutWidget) this.firstChild; row != null; row = (LayoutWidget) row.nextSibling) {
                    for (LayoutWidget cell = (LayoutWidget) row.firstChild; cell != null; cell = (LayoutWidget) cell.nextSibling) {
                        Rect childBounds = cell.computeClipBounds();
                        if (union == null) {
                            union = childBounds;
                        } else if (childBounds != null) {
                            union.union(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
                        }
                    }
                }
            } else {
                for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                    Rect childBounds = child.computeClipBounds();
                    if (union == null) {
                        union = childBounds;
                    } else if (childBounds != null) {
                        union.union(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
                    }
                }
            }
            if (union != null) {
                // Child rectangles are in this widget's coordinates and are tested before the
                // union is moved. Example: a box 100 wide with children reaching 120 wide fails
                // the width test and sets flag 16.
                if (union.width <= this.width && union.height <= this.height && union.x >= 0 && union.y >= 0
                        && union.x + union.width <= this.posX + this.width && union.y + union.height <= this.posY + this.height) {
                    setFlag(16, false);
                } else {
                    setFlag(16, true);
                }
                // Moves the union into the parent's coordinates and adds the own box, so the
                // result always covers this widget.
                union.x += this.posX;
                union.y += this.posY;
                union.union(this.posX, this.posY, this.width, this.height);
            } else {
                // With no visible children the result is just the own box, and flag 16 keeps its
                // earlier value.
                union = new Rect(this.posX, this.posY, this.width, this.height);
            }
            return union;
        }
        if (isGridLayout()) {
            for (LayoutWidget row = (LayoutWidget) this.firstChild; row != null; row = (LayoutWidget) row.nextSibling) {
                for (LayoutWidget cell = (LayoutWidget) row.firstChild; cell != null; cell = (LayoutWidget) cell.nextSibling) {
                    cell.computeClipBounds();
                }
            }
        } else {
            for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                child.computeClipBounds();
            }
        }
        setFlag(16, false);
        return new Rect(this.posX, this.posY, this.width, this.height);
    }

    /**
     * Picks the element whose style applies: a scrollable widget uses its parent's element even
     * when it has its own, and a widget without an element uses its parent's when it is a
     * separator's marker child or its grandparent's when it is a scrolled child. Other
     * element-less widgets get null.
     */
    private Element resolveProps()
    {
        Element element = this.props;
        if (isScrollable() && this.parent != null) {
            element = ((LayoutWidget) this.parent).props;
        } else if (element == null) {
            if (isProxied()) {
                element = ((LayoutWidget) this.parent).props;
            } else if (isScrolledChild() && this.parent.parent != null) {
                element = ((LayoutWidget) this.parent.parent).props;
            }
        }
        return element;
    }

    public final TextFont getFont()
    {
        return fontFor(resolveProps());
    }

    /**
     * Builds the font from element properties: 11967 picks 20 pixels for 795, 16 for 885 and 10
     * for anything else; 9875 at 3632 derives style 2; 9552 at 1708 (its default for type 3137)
     * ORs in style bit 4; 9654 at 645 derives style 1. A null element gives a null font.
     */
    public final TextFont fontFor(Element element)
    {
        TextFont font = null;
        if (element != null) {
            int fontSize;
            int pixels;
            if ((fontSize = element.getIntProp(11967, 3303)) == 795) {
                pixels = 20;
            } else if (fontSize == 885) {
                pixels = 16;
            } else {
                pixels = 10;
            }
            font = BrowserScreen.getFontForSize(pixels, 0);
            if (element.getIntProp(9875, -1) == 3632) {
                font = BrowserScreen.deriveFont(font, 2);
            }
            if (element.getIntProp(9552, element.type == 3137 ? 1708 : 1848) == 1708) {
                font = TextFont.createFont(0, font.fontStyle | 4, font.fontSize);
            }
            if (element.getIntProp(9654, 231) == 645) {
                font = BrowserScreen.deriveFont(font, 1);
            }
        }
        return font;
    }

    /**
     * Sets font and colour only when both the element and font exist; the colour comes from 18243,
     * defaulting to 255 for type 3137 and 0 otherwise, passed straight to Graphics.setColor as an
     * RGB value.
     */
    public final void applyFontAndColor(Graphics g)
    {
        Element element = resolveProps();
        TextFont font;
        if ((font = fontFor(element)) != null && element != null) {
            int color = element.getColorProp(18243, element.type == 3137 ? 255 : 0);
            g.setFont(font.font);
            g.setColor(color);
        }
    }

    /**
     * Hidden or detached elements paint nothing, children included. state is passed down the whole
     * recursion and paintContent refills it per widget; a null state gets a fresh one. The clip is
     * saved in the parent's coordinates before translating, and the finally block restores both,
     * because clipVisible and the children change them on the same Graphics.
     */
    public void paint(Graphics g, LayoutState state, boolean hover)
    {
        if (this.props != null && (this.props.isHidden() || this.props.isDetached())) {
            return;
        }
        if (state == null) {
            state = new LayoutState();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try {
            boolean visible = true;
            // Separator children skip the visibility test. Under a parent whose 9218 is 426, or of
            // type 11844, the clip is narrowed to the parent's area inside its borders and
            // visibility is whatever remains; elsewhere the widget is visible when its box meets
            // the clip.
            if (this.parent != null && !isSeparator()) {
                LayoutWidget parentWidget = (LayoutWidget) this.parent;
                if (parentWidget.props != null && (parentWidget.props.getIntProp(9218, 3154) == 426 || parentWidget.getType() == 11844)) {
                    LayoutState parentLayout;
                    if ((parentLayout = parentWidget.getLayout()) != null) {
                        visible = Rect.clipVisible(parentLayout.borderLeft, parentLayout.borderTop, parentWidget.width - parentLayout.borderLeft - parentLayout.borderRight,
                                parentWidget.height - parentLayout.borderTop - parentLayout.borderBottom, g);
                    }
                } else {
                    visible = Rect.intersects(clipX, clipY, clipWidth, clipHeight, this.posX, this.posY, this.width, this.height);
                }
            }
            g.translate(this.posX, this.posY);
            // The root always paints. A widget outside the clip still recurses when flag 16 says
            // its children spill outside it, but draws its own content only when visible.
            if (this.parent == null || visible || isVisibleChild(this)) {
                if (visible || this.parent == null) {
                    paintContent(g, state, hover);
                }
                // Hover spreads to descendants: it turns on at a widget whose element has flag 1
                // when the page has class "hover" and the element lacks class "nohover".
                if (!hover && this.props != null && this.props.hasFlag(1) && this.props.getPage().hasClass("hover") && !this.props.hasClass("nohover")) {
                    hover = true;
                }
                // Grid children are rows, so cells are painted directly, row by row, and the row
                // widgets are not painted themselves.
                if (isGridLayout()) {
                    for (LayoutWidget row = (LayoutWidget) this.firstChild; row != null; row = (LayoutWidget) row.nextSibling) {
                        for (LayoutWidget cell = (LayoutWidget) row.firstChild; cell != null; cell = (LayoutWidget) cell.nextSibling) {
                            cell.paint(g, state, hover);
                        }
                    }
                } else {
                    // Children starting below the clip bottom are skipped unless flagged as
                    // spilling; the test uses getAbsoluteTop, which adds only the parent's offset.
                    int clipBottom = clipY + clipHeight;
                    for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                        if (isVisibleChild(child) || child.getAbsoluteTop() <= clipBottom) {
                            child.paint(g, state, hover);
                        }
                    }
                }
            }
        } finally {
            g.translate(-this.posX, -this.posY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * True when the child has flag 16, except under a scrollable widget whose parent has zero
     * width or height and property 9218 at 426, where it is false.
     */
    private boolean isVisibleChild(LayoutWidget child)
    {
        boolean overflowing = child.hasFlag(16);
        if (isScrollable()) {
            int overflow = ((LayoutWidget) this.parent).props.getIntProp(9218, 3154);
            if ((((LayoutWidget) this.parent).width == 0 || ((LayoutWidget) this.parent).height == 0) && overflow == 426) {
                overflowing = false;
            }
        }
        return overflowing;
    }

    /**
     * Because one state object travels through the paint recursion, it is measured for this widget
     * before anything reads it. Then come background, borders for non-containers and controls, and
     * one kind of content: font setup for scrollable widgets, a character run for scrolled
     * children, or for controls and text-like widgets a marker, images, a toggle, a dropdown or
     * buffered option text.
     */
    public void paintContent(Graphics g, LayoutState state, boolean hover)
    {
        state.measure(this);
        paintBackground(g);
        if (!isContainer() || isControl()) {
            applyBorders(state);
            paintBorders(g, state);
        }
        // A scrollable widget draws nothing itself and leaves its font and colour on the Graphics.
        // For hover it sets the element's flag 1 only while styling and then puts the earlier
        // value back, so hover never sticks to the element.
        if (isScrollable()) {
            if (!hover) {
                applyFontAndColor(g);
                return;
            }
            Element element;
            if ((element = resolveProps()) != null) {
                boolean wasHover = element.hasFlag(1);
                element.setFlag(1, true);
                applyFontAndColor(g);
                element.setFlag(1, wasHover);
            }
            return;
        }
        if (isScrolledChild()) {
            if (!hover) {
                applyFontAndColor(g);
            } else {
                Element element;
                if ((element = resolveProps()) != null) {
                    boolean wasHover = element.hasFlag(1);
                    element.setFlag(1, true);
                    applyFontAndColor(g);
                    element.setFlag(1, wasHover);
                }
            }
            // The run is a slice of the parent element's characters, bounded by this widget's own
            // keys: 10243 first index, 10244 last index (inclusive), 10249 nonzero when truncated.
            char[] chars = ((TextSink) ((LayoutWidget) this.parent).props).getChars();
            int start = getIntOrDefault((short) 10243, 0);
            int end = getIntOrDefault((short) 10244, 0);
            int truncated = getIntOrDefault((short) 10249, 0);
            int offsetX = 0;
            // A leading space is not drawn, but its width shifts the text. Example: chars "ab cd"
            // with start 2 and end 4 skip index 2, start at 3 and draw "cd" (end - start + 1 = 2
            // chars) one space width in.
            if (chars != null && start >= 0 && start < chars.length && chars[start] == ' ') {
                offsetX = g.getFont().charWidth(' ');
            }
            if (chars != null && start >= 0 && end >= 0 && start < chars.length && end >= start && end - start < chars.length) {
                if (chars != null && chars[start] == ' ') {
                    start++;
                }
                // A nonzero charOffset on the parent frames the run with that value and
                // SUFFIX_CHAR; flag 8 on this widget puts PREFIX_CHAR in front; otherwise the
                // slice is drawn in place. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (((LayoutWidget) this.parent).charOffset != 0) {
                    chars = wrapChars(chars, ((LayoutWidget) this.parent).charOffset, start, end - start + 1);
                    g.drawChars(chars, 0, chars.length, offsetX, 0, 20);
                } else if (hasFlag(8)) {
                    chars = prefixChars(chars, start, end - start + 1);
                    g.drawChars(chars, 0, chars.length, offsetX, 0, 20);
                } else {
                    g.drawChars(chars, start, end - start + 1, offsetX, 0, 20);
                }
            }
            // A truncated run gets an ellipsis placed right after the run's measured width plus
            // offsetX.
            if (truncated != 0 && chars != null) {
                g.drawChar('\u2026', g.getFont().charsWidth(chars, start, end - start + 1) + offsetX, 0, 20);
            }
            return;
        }
        // Separator markers draw and return. The content box comes from keys 10245 to 10248 (x, y,
        // width, height) when layout stored them, otherwise from the state's borders and padding.
        if (isControl() || isTextLike()) {
            if (isProxied()) {
                paintMarker(g);
                return;
            }
            int contentX = getIntOrDefault((short) 10245, -1);
            int contentY = getIntOrDefault((short) 10246, -1);
            int contentWidth = getIntOrDefault((short) 10247, -1);
            int contentHeight = getIntOrDefault((short) 10248, -1);
            // Padding is loaded into state only when some key is missing, since only the fallbacks
            // below read it.
            if (contentX == -1 || contentY == -1 || contentWidth == -1 || contentHeight == -1) {
                applyPadding(state);
            }
            if (contentX == -1) {
                contentX = state.borderLeft + state.paddingLeft;
            }
            if (contentY == -1) {
                contentY = state.borderTop + state.paddingTop;
            }
            if (contentWidth == -1) {
                contentWidth = this.width - (contentX + state.borderRight + state.paddingRight);
            }
            if (contentHeight == -1) {
                contentHeight = this.height - (contentY + state.borderBottom + state.paddingBottom);
            }
            // Images paint their frames; type 11551 with a source and key 23 then also computes a
            // scale factor for its cached frames.
            int type = getType();
            if (this.props != null && this.props.isImage()) {
                paintImages(g, contentX, contentY, contentWidth, contentHeight);
                if (type == 11551 && this.props.hasSource() && this.props.getString((short) 23, null) != null) {
                    long imageId;
                    if ((imageId = this.props.getImageId()) != -1L) {
                        ImageCache cache = this.props.getPage().imageCache;
                        long imageIndex = this.props.getImageId();
                        int frameIndex = -1;
                        Image[] frames;
                        int delay;
                        // The frame stack is as wide as the first frame and as high as all frames
                        // together; when the cache's delay value is at most 100, the factor
                        // fitting this stack into the content box is written back to the cache,
                        // under the string id's index or the int id.
                        if (imageId >= 4294967296000L) {
                            frames = cache.getFrames(Long.toString(imageId));
                            frameIndex = cache.getIndex(Long.toString(imageId));
                            delay = cache.getValue(frameIndex);
                        } else {
                            frames = cache.getFrames((int) imageId);
                            delay = cache.getValue((int) imageIndex);
                        }
                        if (frames != null && delay <= 100) {
                            int frameWidth = frames[0].getWidth();
                            int totalHeight = 0;
                            for (int k = 0; k < frames.length; k++) {
                                totalHeight += frames[k].getHeight();
                            }
                            int factor = ImageUtils.scaleFactor(frameWidth, totalHeight, contentWidth, contentHeight);
                            if (imageId >= 4294967296000L) {
                                cache.putValue(frameIndex, factor);
                            } else {
                                cache.putValue((int) imageIndex, factor);
                            }
                        }
                    }
                }
                return;
            }
            // Type 11667 paints a checkbox, radio or text field, 11729 a dropdown and 268435455
            // option text from the page; other types draw no content.
            if (type == 11667) {
                paintToggle(g, state, contentX, contentY, contentWidth, contentHeight);
                return;
            }
            if (type == 11729) {
                paintDropdown(g, state, contentX, contentY, contentWidth, contentHeight);
                return;
            }
            if (type == 268435455) {
                paintCharsBuffer(g, contentX, contentY, contentWidth, contentHeight);
            }
        }
    }

    /**
     * The grandparent's element is the list; for list type 12022 the parent's key 30 string is
     * drawn as the label. Otherwise style 10885 of the resolved element applies, falling back to
     * the list's value and then 1429: 208 draws a 3-pixel circle centred vertically, 1429 a bullet
     * character, 3357 a 4-pixel filled square, anything else nothing. getMarkerWidth returns the
     * matching widths.
     */
    private void paintMarker(Graphics g)
    {
        applyFontAndColor(g);
        Element listElement = ((LayoutWidget) this.parent.parent).props;
        if (listElement.type == 12022) {
            g.drawString(((LayoutWidget) this.parent).props.getString((short) 30, ""), 0, 0, 20);
            return;
        }
        switch (resolveProps().getIntProp(10885, listElement.getIntProp(10885, 1429))) {
            case 208:
                g.drawArc(0, (this.height - 3) / 2, 3, 3, 0, 360);
                return;
            case 1429:
                g.drawString("\u2022", 0, 0, 20);
                return;
            case 3357:
                g.fillRect(0, (this.height - 4) / 2, 4, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Colour 16868 of -1 or -2 picks a per-type default: 11667 with key 4100 at 1, 2 or 8 uses
     * resolveColor and at 10, 5 or 6 a gradient; 11729 uses the fixed grey 15263976 when state bit
     * 1 or 4 is set, resolveColor when bit 2 is set, else a gradient; 11844 uses resolveColor;
     * every other type gets -2, which paints no fill.
     */
    public void paintBackground(Graphics g)
    {
        if (this.props == null) {
            return;
        }
        String backgroundImage = this.props.getStringProp(1302, null);
        boolean gradient = false;
        int type = getType();
        int color = this.props.getColorProp(16868, -1);
        int inputType = this.props.getIntOrDefault((short) 4100, -1);
        if (color == -1 || color == -2) {
            if (type == 11667) {
                if (inputType > 0 && (inputType == 10 || inputType == 5 || inputType == 6 || inputType == 1 || inputType == 2 || inputType == 8)) {
                    if (inputType != 10 && inputType != 5 && inputType != 6) {
                        color = resolveColor(color);
                    } else {
                        gradient = true;
                    }
                }
            } else if (type == 11729) {
                int state;
                if (((state = this.props.getIntOrDefault((short) 4101, 0)) & 1) == 0 && (state & 4) == 0) {
                    if ((state & 2) == 0) {
                        gradient = true;
                    } else {
                        color = resolveColor(color);
                    }
                } else {
                    color = 15263976;
                }
            } else if (type == 11844) {
                color = resolveColor(color);
            } else {
                color = -2;
            }
        }
        // Key 4100 at 8 splits the box: the field part, width less the label width less 6, is
        // filled, and a gradient strip labelWidth + 4 wide at the right backs string 26, which
        // paintToggle draws. This path ignores any background image but still reaches the
        // foreground images.
        if (inputType == 8) {
            applyFontAndColor(g);
            int labelWidth = g.getFont().stringWidth(StringTable.getString(26));
            g.setColor(resolveColor(-2));
            g.fillRect(0, 0, this.width - labelWidth - 6, this.height);
            g.setColor(-2);
            paintGradientBar(g, this.width - labelWidth - 4, 0, labelWidth + 4, this.height);
        } else {
            // A background image is tiled over the whole box and returns early, so no foreground
            // images are drawn then.
            if (backgroundImage != null) {
                Image[] images = this.props.getBackgroundImages(this.width, this.height);
                ImageUtils.drawTiled(g, new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()), images, 0, 0, this.width, this.height, 0);
                return;
            }
            if (gradient) {
                paintGradientBar(g, 0, 0, this.width, this.height);
            } else if (color != -2) {
                g.setColor(color);
                g.fillRect(0, 0, this.width, this.height);
            }
        }
        Image[] images;
        // Key 11034 (default 411) maps 1831, 3238, 3239 and 411 to drawTiled modes 0, 1, 2 and 3,
        // anything else to -1. Mode 3 uses no offset; mode 1 skips the horizontal and mode 2 the
        // vertical offset taken from text 3816.
        if ((images = this.props.getForegroundImages(this.width, this.height)) != null) {
            int position;
            int mode;
            if ((position = this.props.getIntProp(11034, 411)) == 1831) {
                mode = 0;
            } else if (position == 3238) {
                mode = 1;
            } else if (position == 3239) {
                mode = 2;
            } else if (position == 411) {
                mode = 3;
            } else {
                mode = -1;
            }
            int offsetX = 0;
            int offsetY = 0;
            if (images != null && mode != 3) {
                String positionText;
                if (!(positionText = this.props.getStringProp(3816, "")).equalsIgnoreCase("")) {
                    // The first space-separated word is the horizontal position and the second the
                    // vertical one; the width comes from the first image and the height from all
                    // images stacked.
                    String[] parts = StringUtil.split(positionText.toString().trim(), ' ');
                    int imageWidth = 0;
                    if (images[0] != null) {
                        imageWidth = images[0].getWidth();
                    }
                    int totalHeight = 0;
                    for (int k = 0; k < images.length; k++) {
                        if (images[k] != null) {
                            totalHeight += images[k].getHeight();
                        }
                    }
                    if (mode != 1) {
                        offsetX = resolvePercentString(parts[0], this.width, imageWidth);
                    }
                    if (mode != 2) {
                        // one value: the vertical one is center
                        offsetY = resolvePercentString(parts.length > 1 ? parts[1] : "50%", this.height, totalHeight);
                    }
                } else if (type == 12887) {
                    // Type 12887 without position text is offset by its own posX and posY.
                    offsetX = this.posX;
                    offsetY = this.posY;
                }
            }
            ImageUtils.drawTiled(g, new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()), images, offsetX, offsetY, this.width, this.height, mode);
        }
    }

    /**
     * Turns a position word into an offset. Pixel words return their number unclamped; percent
     * words line up the same percentage point of image and container, then keep the image inside
     * when it fits. Empty, null or unparsable text gives 0.
     */
    private int resolvePercentString(String text, int containerSize, int imageSize)
    {
        int value = 0;
        if (text != null && text.length() != 0) {
            try {
                String trimmed = text.trim();
                // 112 is 'p' (pixels), 37 is '%'
                int unit = 112;
                if (trimmed.endsWith("%")) {
                    unit = 37;
                }
                // The number ends at the first '.', else at the unit char; text with neither
                // returns 0. Example: "1.5%" gives 1, "10px" gives 10, "abc" gives 0, and a
                // non-numeric prefix throws NumberFormatException, caught below with value still
                // 0.
                int end = trimmed.indexOf('.');
                if (-1 == end) {
                    end = trimmed.indexOf(unit);
                }
                if (end == -1) {
                    return 0;
                }
                value = Integer.parseInt(trimmed.substring(0, end));
                // Example: "25%" in a box 200 wide with an image 40 wide gives 50 - 10 = 40. With
                // an image larger than the box, "50%" of 30 and an image of 40 gives -5, raised to
                // 0, and then 0 + 40 > 30 lowers it to -10.
                if (37 == unit) {
                    if ((value = value * containerSize / 100 - value * imageSize / 100) < 0) {
                        value = 0;
                    }
                    if (value + imageSize > containerSize) {
                        value = containerSize - imageSize;
                    }
                }
            } catch (Exception ignored) {
            }
            return value;
        }
        return 0;
    }

    /**
     * State key 4101 with bit 2 or 4 gives the fixed grey 15263976; otherwise -1 becomes 0xFFFFFF
     * and any other colour is kept.
     */
    private int resolveColor(int color)
    {
        int state;
        int result;
        if (((state = this.props.getIntOrDefault((short) 4101, 0)) & 2) == 0 && (state & 4) == 0) {
            result = color == -1 ? 16777215 : color;
        } else {
            result = 15263976;
        }
        return result;
    }

    /**
     * Input types 4 and 3 draw an image chosen by disabled and checked state, centred in the
     * content box. Other types draw text: types 1, 2 and 8 take the page's field text
     * left-aligned, and the rest draw key 28 centred. An empty content box draws nothing.
     */
    private void paintToggle(Graphics g, LayoutState state, int x, int y, int w, int h)
    {
        BrowserPage page = this.props.getPage();
        long inputType = this.props.getInputType();
        int flags;
        boolean disabled = ((flags = this.props.getIntOrDefault((short) 4101, 0)) & 2) != 0 || (flags & 4) != 0;
        boolean centered = true;
        if (w == 0 || h == 0) {
            return;
        }
        if (inputType != 4L && inputType != 3L) {
            char[] text = null;
            if (inputType != 1L && inputType != 2L && inputType != 8L) {
                String value;
                text = (value = this.props.getString((short) 28, "")) == null ? null : value.toCharArray();
            } else {
                centered = false;
                String value;
                if ((value = page.getFieldText(this.props)) != null && !value.equals("")) {
                    // Type 2 shows one '*' per character, so a field text "abc" becomes "***".
                    if (inputType == 2L) {
                        text = new char[value.length()];
                        for (int k = 0; k < text.length; k++) {
                            text[k] = '*';
                        }
                    } else {
                        text = value.toCharArray();
                    }
                }
            }
            if (text != null) {
                // Type 8 narrows the text area by the label width plus 6, then draws string 26
                // centred in a box labelWidth + 4 wide starting labelWidth + 2 from the right
                // edge.
                if (inputType == 8L) {
                    Font font = g.getFont();
                    paintText(g, text, disabled, x, y, w - font.stringWidth(StringTable.getString(26)) - 6, h, centered);
                } else {
                    paintText(g, text, disabled, x, y, w, h, centered);
                }
            }
            if (inputType == 8L) {
                Font font = g.getFont();
                String label = StringTable.getString(26);
                int labelWidth = font.stringWidth(label);
                paintText(g, label.toCharArray(), disabled, this.width - labelWidth - 2, y, labelWidth + 4, h, true);
            }
            return;
        }
        // page.isChecked decides the checked images; disabled here means state bit 2 or 4.
        boolean checked = page.isChecked(this.props);
        Image image;
        if (disabled) {
            if (checked) {
                image = inputType == 4L ? radioDisabledCheckedImage : checkboxDisabledCheckedImage;
            } else {
                image = inputType == 4L ? radioDisabledImage : checkboxDisabledImage;
            }
        } else if (checked) {
            image = inputType == 4L ? radioCheckedImage : checkboxCheckedImage;
        } else {
            image = inputType == 4L ? radioImage : checkboxImage;
        }
        g.drawImage(image, x + (w - image.getWidth()) / 2, y + (h - image.getHeight()) / 2, 20);
    }

    /**
     * Draws a one-pixel divider, a gradient behind the arrow unless state bit 1 or 4 is set, the
     * arrow centred in its strip, and the selected option's text (or the first option's when none
     * is selected) in the remaining width. Property 10079 at 3658 puts the strip on the left
     * instead of the right.
     */
    private void paintDropdown(Graphics g, LayoutState state, int x, int y, int w, int h)
    {
        boolean rightToLeft = this.props.getIntProp(10079, 1994) == 3658;
        int arrowX = rightToLeft ? x : x + w - arrowWidth;
        if (w == 0 || h == 0) {
            return;
        }
        g.setColor(11382704);
        int lineX = rightToLeft ? arrowX + arrowWidth : arrowX - 1;
        g.drawLine(lineX, state.borderTop, lineX, this.height - state.borderBottom - 1);
        int flags;
        boolean disabled;
        if (!(disabled = ((flags = this.props.getIntOrDefault((short) 4101, 0)) & 1) != 0 || (flags & 4) != 0)) {
            paintGradientBar(g, arrowX, state.borderTop, arrowWidth, this.height - state.borderTop - state.borderBottom);
        }
        try {
            // The arrow is drawn in translated coordinates, undone in finally, so the text below
            // uses the original space.
            g.translate(arrowX, y);
            g.drawImage(arrowDownImage, (arrowWidth - arrowDownImage.getWidth()) / 2, (h - arrowDownImage.getHeight()) / 2, 20);
        } finally {
            g.translate(-arrowX, -y);
        }
        char[] text = null;
        Element option;
        if ((option = this.props.getSelectedChild()) == null) {
            option = (Element) this.props.firstChild;
        }
        TreeNode optionText;
        // Only an option of type 12554 with a first child supplies text, read from that child as a
        // TextSink; otherwise paintText gets null and draws nothing.
        if (option != null && option.type == 12554 && (optionText = option.firstChild) != null) {
            text = ((TextSink) optionText).getChars();
        }
        paintText(g, text, disabled, rightToLeft ? arrowWidth + 3 : x, y, w - arrowWidth - 3, h, true);
    }

    /**
     * Draws gradientPalette from the bottom up, one row per entry, with the bottom row one pixel
     * shorter at each end, then fills everything above in the last colour used. Example: 4 entries
     * and h 10 colour rows 9, 8, 7 and 6 and fill rows 0 to 5; with h below the palette length
     * only h rows are drawn and nothing is filled.
     */
    private void paintGradientBar(Graphics g, int x, int y, int w, int h)
    {
        try {
            g.translate(x, y);
            int rows = Math.min(gradientPalette.length, h);
            int fillHeight = h - gradientPalette.length;
            int right = w - 1;
            int bottom = h - 1;
            for (int k = 0; k < rows; k++) {
                g.setColor(gradientPalette[k]);
                if (k == 0) {
                    g.drawLine(1, bottom - k, right - 1, bottom - k);
                } else {
                    g.drawLine(0, bottom - k, right, bottom - k);
                }
            }
            if (fillHeight > 0) {
                g.fillRect(1, 0, right - 1, fillHeight);
            }
        } finally {
            g.translate(-x, -y);
        }
    }

    /**
     * A null text draws nothing. Disabled text turns grey 11382704 unless the element sets 18243
     * or 1859 itself. Text is clipped to the w by h box; centred text is placed in the middle of
     * the clip left by clipVisible, never left of or above its origin, so 40-pixel text in a
     * 60-pixel clip starts at x 10.
     */
    private void paintText(Graphics g, char[] text, boolean disabled, int x, int y, int w, int h, boolean centered)
    {
        if (text == null) {
            return;
        }
        applyFontAndColor(g);
        Font font = g.getFont();
        if (disabled && !this.props.hasProp(18243) && !this.props.hasProp(1859)) {
            g.setColor(11382704);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try {
            g.translate(x, y);
            Rect.clipVisible(0, 0, w, h, g);
            if (centered) {
                int textX = (g.getClipWidth() - font.charsWidth(text, 0, text.length)) / 2;
                int textY = (g.getClipHeight() - font.getHeight()) / 2;
                if (textX < 0) {
                    textX = 0;
                }
                if (textY < 0) {
                    textY = 0;
                }
                g.drawChars(text, 0, text.length, textX, textY, 20);
            } else {
                int textX = 0;
                // Property 10079 at 3658 right-aligns instead, which starts left of 0 when the
                // text is wider than the clip.
                if (this.props.getIntProp(10079, 1994) == 3658) {
                    textX = g.getClipWidth() - font.charsWidth(text, 0, text.length);
                }
                int textY;
                if ((textY = (g.getClipHeight() - font.getHeight()) / 2) < 0) {
                    textY = 0;
                }
                g.drawChars(text, 0, text.length, textX, textY, 20);
            }
        } finally {
            g.translate(-x, -y);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Key 8205 selects option text that the page copies into textBuffer; copyOptionText reports
     * the full length, so a result above capacity reallocates to that exact size and copies again.
     * Example: 300 with the 256-char buffer makes a 300-char buffer. Lengths of 0 or less draw
     * nothing.
     */
    private void paintCharsBuffer(Graphics g, int x, int y, int w, int h)
    {
        int key;
        if ((key = this.props.getIntOrDefault((short) 8205, -1)) < 0) {
            return;
        }
        if (textBuffer == null) {
            textBuffer = new char[256];
        }
        int length;
        if ((length = this.props.getPage().copyOptionText(key, textBuffer)) > textBuffer.length) {
            textBuffer = new char[length];
            length = this.props.getPage().copyOptionText(key, textBuffer);
        }
        if (length <= 0) {
            return;
        }
        applyFontAndColor(g);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try {
            g.translate(x, y);
            Rect.clipVisible(0, 0, w, h, g);
            g.drawChars(textBuffer, 0, length, 0, 0, 20);
        } finally {
            g.translate(-x, -y);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Sources are tried in order: the element's image id in the page cache, a fallback key meaning
     * the screen's page image, the src URL in the cache, then a theme image scaled to w by h.
     * Nothing is looked up while flag 1 is set. A usable stack is drawn and returns; a broken one
     * first gets the cross mark, and broken or missing images end with a black one-pixel outline.
     */
    private void paintImages(Graphics g, int x, int y, int w, int h)
    {
        Image[] images = null;
        boolean broken = false;
        if (w == 0 || h == 0) {
            return;
        }
        BrowserPage page;
        if (!hasFlag(1) && (page = this.props.getPage()) != null) {
            ImageCache cache;
            if ((cache = page.imageCache) != null) {
                long imageId;
                if ((imageId = this.props.getImageId()) != -1L) {
                    if (imageId >= 4294967296000L) {
                        images = cache.getFrames(Long.toString(imageId));
                        broken = cache.isDefaultFlag(Long.toString(imageId));
                    } else {
                        images = cache.getFrames((int) imageId);
                        broken = cache.isDefaultFlag((int) imageId);
                    }
                } else if (this.props.getFallbackKey() != null) {
                    // The array holds the screen's page image, and a null image marks it broken.
                    broken = (images = new Image[] { BrowserScreen.getInstance().getPageImage() })[0] == null;
                } else {
                    String src;
                    if ((src = this.props.getSrcUrl()) != null) {
                        images = cache.getFramesByUrl(src);
                        broken = cache.isDefaultFlag(src);
                    } else {
                        String name;
                        Image image;
                        if ((name = this.props.getImageName()) != null && (image = ThemeResources.getInstance().getScaledImage(name, w, h)) != null) {
                            images = new Image[] { image };
                        }
                    }
                }
            }
        }
        if (images != null && !broken) {
            paintImageStack(g, images, x, y, w, h);
            return;
        }
        if (broken) {
            paintCrossMark(g, x, y, w, h);
        }
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Fills the area white, then, only when there is room for the glyph plus 3 pixels each way,
     * draws a box and a red 'X' with solid stroke; colour and stroke are restored afterwards.
     */
    private void paintCrossMark(Graphics g, int x, int y, int w, int h)
    {
        int color = g.getColor();
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        TextFont font;
        int fontHeight = (font = BrowserScreen.getPlainFont()).getHeight();
        if (w >= crossWidth && h >= fontHeight && w >= 3 + crossWidth && h >= 3 + fontHeight) {
            int stroke = g.getStrokeStyle();
            g.setStrokeStyle(0);
            g.drawRect(3, 3, crossWidth + 3, fontHeight + 3);
            g.setColor(16711680);
            font.drawChar(g, 'X', 5, 5, 20);
            g.setStrokeStyle(stroke);
            g.setColor(color);
        }
    }

    /**
     * Frames are drawn stacked from the top of the box and clipped to it; null frames are skipped
     * and take no height.
     */
    private void paintImageStack(Graphics g, Image[] images, int x, int y, int w, int h)
    {
        if (images == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try {
            g.translate(x, y);
            Rect.clipVisible(0, 0, w, h, g);
            int top = 0;
            for (int k = 0; k < images.length; k++) {
                if (images[k] != null) {
                    g.drawImage(images[k], 0, top, 20);
                    top += images[k].getHeight();
                }
            }
        } finally {
            g.translate(-x, -y);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Boxed controls (types 11729, 11844, and 11667 with input types 10, 5 or 6) draw thin edge
     * lines in borderColor on each side without an explicit width (8389 for all sides, or 9901
     * top, 8353 left, 12165 bottom, 11892 right). Other sides use their own colour (18506, 16958,
     * 16674, 16401) and style (9880, 8332, 12144, 11871) with thickness from state. A colour of -2
     * hides one side, or all sides when it is borderColor.
     */
    private void paintBorders(Graphics g, LayoutState state)
    {
        if (this.props == null) {
            return;
        }
        // highlighted only changes the default border colour from 0 to 11382704.
        boolean boxed = getType() == 11729;
        boolean highlighted = boxed;
        boolean search = false;
        if (!boxed && getType() == 11667 && !this.props.isImage()) {
            int inputType = this.props.getInputType();
            boxed = inputType == 10 || inputType == 5 || inputType == 6;
            highlighted = boxed || inputType == 1 || inputType == 2 || inputType == 8;
            if (inputType == 8) {
                search = true;
            }
        } else if (getType() == 11844) {
            boxed = true;
            highlighted = true;
        }
        int borderColor = this.props.getColorProp(16994, highlighted ? 11382704 : 0);
        short bottom;
        int right;
        // Input type 8 stops the field's edges short of the label strip, at width less label width
        // less 6, and outlines the label box separately at the end.
        if (search) {
            int labelWidth = g.getFont().stringWidth(StringTable.getString(26));
            bottom = this.height;
            right = this.width - labelWidth - 6;
        } else {
            bottom = this.height;
            right = this.width;
        }
        if (borderColor == -2) {
            return;
        }
        if (boxed && !this.props.hasProp(8389) && !this.props.hasProp(9901)) {
            g.setColor(borderColor);
            paintEdgeLine(g, 0, 0, right, 0, 0);
        } else {
            int edgeColor = this.props.getColorProp(18506, -1);
            int style = this.props.getIntProp(9880, -1);
            if (edgeColor != -2) {
                g.setColor(edgeColor != -1 ? edgeColor : borderColor);
                paintBorderEdge(g, style, 0, 0, right, 0, state.borderTop);
            }
        }
        if (boxed && !this.props.hasProp(8389) && !this.props.hasProp(8353)) {
            g.setColor(borderColor);
            paintEdgeLine(g, 0, 0, 0, bottom, 0);
        } else {
            int edgeColor = this.props.getColorProp(16958, -1);
            int style = this.props.getIntProp(8332, -1);
            if (edgeColor != -2) {
                g.setColor(edgeColor != -1 ? edgeColor : borderColor);
                paintBorderEdge(g, style, 0, 0, 0, bottom, state.borderLeft);
            }
        }
        if (boxed && !this.props.hasProp(8389) && !this.props.hasProp(12165)) {
            g.setColor(borderColor);
            paintEdgeLine(g, 0, bottom, right, bottom, 0);
        } else {
            int edgeColor = this.props.getColorProp(16674, -1);
            int style = this.props.getIntProp(12144, -1);
            if (edgeColor != -2) {
                g.setColor(edgeColor != -1 ? edgeColor : borderColor);
                paintBorderEdge(g, style, 0, bottom, right, bottom, state.borderBottom);
            }
        }
        if (boxed && !this.props.hasProp(8389) && !this.props.hasProp(11892)) {
            g.setColor(borderColor);
            paintEdgeLine(g, right, 0, right, bottom, 0);
        } else {
            int edgeColor = this.props.getColorProp(16401, -1);
            int style = this.props.getIntProp(11871, -1);
            if (edgeColor != -2) {
                g.setColor(edgeColor != -1 ? edgeColor : borderColor);
                paintBorderEdge(g, style, right, 0, right, bottom, state.borderRight);
            }
        }
        if (search) {
            int labelWidth;
            int boxWidth = (labelWidth = g.getFont().stringWidth(StringTable.getString(26))) + 4;
            int lastRow = this.height - 1;
            int boxX = this.width - labelWidth - 4;
            g.setColor(borderColor);
            paintEdgeLine(g, boxX, 0, boxX + boxWidth, 0, 0);
            paintEdgeLine(g, boxX, 0, boxX, lastRow, boxX);
            paintEdgeLine(g, boxX, lastRow, boxX + boxWidth, lastRow, 0);
            paintEdgeLine(g, boxX + boxWidth, 0, boxX + boxWidth, lastRow, boxX);
        }
    }

    /**
     * Draws an edge one pixel short at the start and two at the end, with a single dot at each end
     * one pixel off the line. The dot goes inward: a top edge at y 0 puts it at y 1 (1 + inset),
     * and a bottom edge at y = height puts it at height - 1.
     */
    private void paintEdgeLine(Graphics g, int x1, int y1, int x2, int y2, int inset)
    {
        if (y1 == y2) {
            int cornerY = y1 - inset - 1 <= 0 ? 1 + inset : y1 - 1;
            int startX = x1 + 1;
            int endX = x2 - 2;
            g.drawLine(startX, y1, endX, y1);
            g.drawLine(startX, cornerY, startX, cornerY);
            g.drawLine(endX, cornerY, endX, cornerY);
            return;
        }
        if (x1 == x2) {
            int cornerX = x1 - inset - 1 <= 0 ? 1 + inset : x1 - 1;
            int startY = y1 + 1;
            int endY = y2 - 2;
            g.drawLine(x1, startY, x1, endY);
            g.drawLine(cornerX, startY, cornerX, startY);
            g.drawLine(cornerX, endY, cornerX, endY);
        }
    }

    /**
     * Thickness 0 or less draws nothing. Style 3626 draws a one-pixel line with stroke style 1
     * (Graphics.DOTTED), or squares from paintDottedEdge when thicker; 945 draws one dashed line
     * per pixel of thickness; any other style fills a solid band.
     */
    private void paintBorderEdge(Graphics g, int style, int x1, int y1, int x2, int y2, int thickness)
    {
        if (thickness <= 0) {
            return;
        }
        if (y1 == y2) {
            // The band stays inside the box: a top edge at y 0 fills from 0, a bottom edge at y =
            // height fills from height - thickness. Example: height 30 and thickness 2 fill rows
            // 28 and 29.
            int lineY = y1 - 1 < 0 ? 0 : y1 - 1;
            int fillY = y1 - thickness <= 0 ? 0 : y1 - thickness;
            if (style == 3626) {
                if (thickness == 1) {
                    g.setStrokeStyle(1);
                    g.drawLine(x1, lineY, x2 - x1 - 1, lineY);
                    g.setStrokeStyle(0);
                } else {
                    paintDottedEdge(g, x1, x2 - x1, fillY, fillY, thickness);
                }
            } else if (style == 945) {
                for (int k = 0; k < thickness; k++) {
                    drawHorizontalDashes(x1, x2 - x1 - 1, lineY == 0 ? k : lineY - k, g);
                }
            } else {
                g.fillRect(x1, fillY, x2 - x1, thickness);
            }
            return;
        }
        if (x1 == x2) {
            int lineX = x1 - 1 < 0 ? 0 : x1 - 1;
            int fillX = x1 - thickness <= 0 ? 0 : x1 - thickness;
            if (style == 3626) {
                if (thickness == 1) {
                    g.setStrokeStyle(1);
                    g.drawLine(lineX, y1, lineX, y2 - y1 - 1);
                    g.setStrokeStyle(0);
                    return;
                }
                paintDottedEdge(g, fillX, fillX, y1, y2 - y1, thickness);
                return;
            }
            if (style == 945) {
                for (int k = 0; k < thickness; k++) {
                    drawVerticalDashes(thickness > 0 ? thickness : 0, thickness > 0 ? y2 - y1 - thickness - 1 : y2 - y1 - 1, lineX == 0 ? k : lineX - k, g);
                }
                return;
            }
            g.fillRect(fillX, y1, thickness, y2 - y1);
        }
    }

    /**
     * Places square dots of side size along a horizontal or vertical span: one at each end, then
     * an odd count of slots centred in the span with every other slot filled. Example: span 40 and
     * size 4 give a gap of 32 and 8 slots, raised to 9, so start is (40 - 36) / 2 = 2 and squares
     * go at 2, 10, 18, 26 and 34.
     */
    private void paintDottedEdge(Graphics g, int x1, int x2, int y1, int y2, int size)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int startX;
        int startY;
        int endX;
        int endY;
        if (x1 > x2) {
            startX = x2;
            startY = y2;
            endX = x1;
            endY = y1;
        } else {
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
        }
        int offsetX = 0;
        int offsetY = 0;
        if (startX != endX) {
            offsetX = size;
        }
        if (startY != endY) {
            offsetY = size;
        }
        g.fillRect(startX, startY, size, size);
        g.fillRect(endX - offsetX, endY - offsetY, size, size);
        int gap;
        // An even slot count is made odd; an odd count below 3 becomes 1; a larger odd count with
        // leftover pixels gains two slots.
        int dots = (gap = Math.max(absDx, absDy) - 2 * size) / size;
        int remainder = gap % size / 2;
        if (dots % 2 == 0) {
            dots++;
        } else if (dots < 3) {
            dots = 1;
        } else if (remainder > 0) {
            dots += 2;
        }
        int start = (Math.max(absDx, absDy) - dots * size) / 2;
        // With one slot the span is covered by two bars, each half the gap less spacing long,
        // around the middle.
        if (dots == 1) {
            int spacing = 2;
            if (remainder > 2) {
                spacing = remainder;
            }
            int half = gap / 2;
            if (startX == endX) {
                g.fillRect(startX, startY + size, size, half - spacing);
                g.fillRect(startX, startY + size + half + spacing * 2, size, half - spacing);
            } else {
                g.fillRect(startX + size + half + spacing * 2, startY, half - spacing, size);
                g.fillRect(startX + size, startY, half - spacing, size);
            }
            return;
        }
        if (startX == endX) {
            int pos = start;
            for (int k = 0; k < dots; k += 2) {
                g.fillRect(startX, pos, size, size);
                pos += size * 2;
            }
            return;
        }
        int pos = start;
        for (int k = 0; k < dots; k += 2) {
            g.fillRect(pos, startY, size, size);
            pos += size * 2;
        }
    }

    /**
     * Kind 1 elements that are not floating; layout() runs relayout for them and isBlockEnd treats
     * them as breaks.
     */
    public final boolean isRootGroup()
    {
        if (this.props != null && this.props.kind == 1 && !this.props.isFloating()) {
            return true;
        }
        return false;
    }

    /**
     * True for separator markers, kind 3, floating elements and type 11844; layout() sends those
     * that are not controls to layoutBlock.
     */
    public final boolean isTextLike()
    {
        int type = getType();
        if (!isProxied() && (this.props == null || this.props.kind != 3 && !this.props.isFloating()) && type != 11844) {
            return false;
        }
        return true;
    }

    /**
     * Controls are text-like widgets of types 11551, 11667, 11729, 268435455 and 12887, plus
     * separator markers; type 11844 is text-like but never a control.
     */
    public final boolean isControl()
    {
        int type = getType();
        if (isTextLike() && type != 11844 && (type == 11551 || type == 11667 || type == 11729 || type == 268435455 || type == 12887)
                || isProxied()) {
            return true;
        }
        return false;
    }

    /**
     * True only for an element-less child of a separator, such as the one the constructor creates.
     */
    public final boolean isProxied()
    {
        if (this.props == null && this.parent != null && ((LayoutWidget) this.parent).isSeparator()) {
            return true;
        }
        return false;
    }

    public boolean isContainer()
    {
        if (this.props != null && this.props.kind == 2) {
            return true;
        }
        return false;
    }

    public final boolean isGridLayout()
    {
        if (this.props != null && this.props.kind == 4) {
            return true;
        }
        return false;
    }

    public final boolean isRowGroup()
    {
        if (this.props != null && this.props.kind == 5) {
            return true;
        }
        return false;
    }

    public final boolean isSpacer()
    {
        if (this.props != null && this.props.kind == 6) {
            return true;
        }
        return false;
    }

    public final boolean isSeparator()
    {
        if (this.props != null && this.props.kind == 7) {
            return true;
        }
        return false;
    }

    /**
     * Element node type 3 with flag 4 clear; paintContent only sets font and colour for these, and
     * resolveProps gives them their parent's element.
     */
    public final boolean isScrollable()
    {
        if (this.props != null && this.props.nodeType == 3 && !hasFlag(4)) {
            return true;
        }
        return false;
    }

    /**
     * Its children are text runs whose characters come from the parent's element read as a
     * TextSink.
     */
    public final boolean isScrolledChild()
    {
        if (this.parent != null && ((LayoutWidget) this.parent).isScrollable() && !((LayoutWidget) this.parent).hasFlag(4)) {
            return true;
        }
        return false;
    }

    /**
     * Root groups, grids and elements with flag 16 end a block; layoutChild stops invalidation at
     * them and getMaxWidth closes a running line there.
     */
    public final boolean isBlockEnd()
    {
        if (!isRootGroup() && !isGridLayout() && (this.props == null || !this.props.hasFlag(16))) {
            return false;
        }
        return true;
    }

    /**
     * True for the widget of a separator element's first child; such a widget is not pushed below
     * the current line in relayout and never wraps in layoutControl.
     */
    private boolean isLinkedToParent()
    {
        boolean linked = false;
        if (this.parent != null && ((LayoutWidget) this.parent).isSeparator() && ((LayoutWidget) this.parent).props.firstChild == this.props) {
            linked = true;
        }
        return linked;
    }

    /**
     * Prepares this widget's own data before layout places it. Scrolled children get the three
     * zeroed run keys appended. Controls and text-like widgets get content-box keys for each side
     * whose padding the element sets (6129 for all, or 4195, 4441, 7456, 8071): left adds 10245,
     * top 10246, right 10247 and bottom 10248, which layoutControl and layoutBlock then fill and
     * paintContent reads.
     */
    public final void applyStyleFilter()
    {
        byte[] data = super.data;
        if (isScrolledChild()) {
            super.data = ByteCodec.concat(data, defaultStyleBytes);
            return;
        }
        if (isControl() || isTextLike()) {
            boolean leftSet;
            boolean topSet;
            boolean rightSet;
            boolean bottomSet;
            if (this.props.hasProp(6129)) {
                leftSet = true;
                topSet = true;
                rightSet = true;
                bottomSet = true;
            } else {
                leftSet = this.props.hasProp(4195);
                topSet = this.props.hasProp(4441);
                rightSet = this.props.hasProp(7456);
                bottomSet = this.props.hasProp(8071);
            }
            scratchBuffer.setBytes(data);
            if (leftSet) {
                scratchBuffer.putValue(10245, 0L);
            }
            if (topSet) {
                scratchBuffer.putValue(10246, 0L);
            }
            if (rightSet) {
                scratchBuffer.putValue(10247, 0L);
            }
            if (bottomSet) {
                scratchBuffer.putValue(10248, 0L);
            }
            setData(scratchBuffer);
        }
    }

    /**
     * Fixes content and specified size to the same values, so later relayout passes keep them.
     */
    public void setPreferredSize(int width, int height)
    {
        getLayout();
        this.layout.contentWidth = width;
        this.layout.specifiedWidth = width;
        this.layout.contentHeight = height;
        this.layout.specifiedHeight = height;
    }

    /**
     * Hidden or detached elements are reset, unflagged and take no space. A flagged non-root
     * widget is reset so it will be measured again; a flagged root keeps its size by making it the
     * preferred size, from its earlier content size when positive or else its current box.
     * Block-like kinds run relayout and, under a node of type 1 (a BrowserPage), report their size
     * to the viewport; controls use layoutControl and other text-like widgets layoutBlock. Both
     * checks run independently.
     */
    public void layout(boolean force, boolean refresh, boolean track)
    {
        if (this.props != null && (this.props.isHidden() || this.props.isDetached())) {
            resetBounds();
            setFlag(1, false);
            return;
        }
        if (hasFlag(1)) {
            if (this.parent != null) {
                resetBounds();
            } else if (this.layout != null && this.layout.contentWidth > 0) {
                setPreferredSize(this.layout.contentWidth, this.layout.contentHeight);
            } else {
                setPreferredSize(this.width, this.height);
            }
        }
        if (isRootGroup() || isGridLayout() || isRowGroup() || isSpacer() || isSeparator()) {
            relayout(force, refresh, track);
            if (this.parent != null && ((LayoutWidget) this.parent).props != null && ((LayoutWidget) this.parent).props.nodeType == 1) {
                BrowserPage page;
                (page = (BrowserPage) ((LayoutWidget) this.parent).props).viewport.setAnchor(this.width, this.height);
            }
        }
        if (isControl()) {
            layoutControl(force, refresh, getType());
        } else if (isTextLike()) {
            layoutBlock(force, refresh, track);
        }
        // With tracking, a root group that LayoutUtil.canRelayout accepts stays flagged for
        // another pass; every other path clears flag 1.
        if (track && isRootGroup() && LayoutUtil.canRelayout(this)) {
            setFlag(1, true);
            return;
        }
        setFlag(1, false);
    }

    /**
     * Lays out a block-like widget. An already measured widget (width >= 0) without force keeps
     * its position and lays its children out again. Otherwise the box is placed below its line
     * owner's line in progress, sized from the parent's content width and its own box, and its own
     * line reset. Children then run as a grid or in order, the height follows the final cursor and
     * the parent's cursor moves below this box. A NullPointerException anywhere abandons the pass
     * silently.
     */
    public final void relayout(boolean force, boolean refresh, boolean track)
    {
        try {
            LayoutState parentLayout = getParentLayout();
            getLayout();
            // Grids with an automatic horizontal margin get centred after layout
            boolean autoCenter = isGridLayout() && this.layout.specifiedWidth < 0 && (this.layout.marginLeft == 1455 || this.layout.marginRight == 1455);
            // Tracking starts from a reset state and marks the widget through
            // LayoutUtil.markDirty; the line item list is disposed at the end.
            if (track) {
                this.layout.reset();
                LayoutUtil.markDirty(this);
            }
            LayoutState lineLayout = null;
            if (this.width >= 0 && !force) {
                lineLayout = getLinkedLayout();
            } else {
                int x = 0;
                int y = 0;
                if (parentLayout != null) {
                    applyLayout(parentLayout);
                    applyMargins(parentLayout.contentWidth, parentLayout.specifiedHeight);
                    if (!autoCenter) {
                        alignAuto(parentLayout.contentWidth);
                    }
                    // Text alignment comes from 10821 when present, else 2556 when 10079 is 3658,
                    // else 2055.
                    if (this.props.hasProp(10821)) {
                        this.layout.textAlign = this.props.getIntProp(10821, 2055);
                    } else if (this.props.hasProp(10079) && this.props.getIntProp(10079, 1994) == 3658) {
                        this.layout.textAlign = 2556;
                    } else {
                        this.layout.textAlign = 2055;
                    }
                    lineLayout = getLinkedLayout();
                    // Example: parent content width 200 with margins 5 and 5, borders 1 and 1 and
                    // padding 2 and 2 leaves 184. Auto-centred grids leave their margins out here
                    // because alignAuto sets them once the columns are measured. With 5542 (a
                    // percentage width) the specified value includes the box and is reduced by it;
                    // otherwise it is the content width.
                    if (this.layout.specifiedWidth < 0) {
                        this.layout.contentWidth = parentLayout.contentWidth - ((autoCenter ? 0 : this.layout.marginLeft) + this.layout.borderLeft + this.layout.paddingLeft
                                + this.layout.paddingRight + this.layout.borderRight + (autoCenter ? 0 : this.layout.marginRight));
                    } else if (this.props.hasProp(5542)) {
                        this.layout.contentWidth = this.layout.specifiedWidth - ((autoCenter ? 0 : this.layout.marginLeft) + this.layout.borderLeft + this.layout.paddingLeft
                                + this.layout.paddingRight + this.layout.borderRight + (autoCenter ? 0 : this.layout.marginRight));
                    } else {
                        this.layout.contentWidth = this.layout.specifiedWidth;
                    }
                    if (this.layout.specifiedHeight >= 0) {
                        this.layout.contentHeight = this.layout.specifiedHeight;
                        if (this.layout.contentHeight < this.layout.minHeight) {
                            this.layout.contentHeight = this.layout.minHeight;
                        }
                    }
                    // The box starts at the line owner's left inset and below the line in
                    // progress, unless it is linked to its separator parent.
                    x = lineLayout.borderLeft + lineLayout.paddingLeft;
                    y = parentLayout.cursorY + (isLinkedToParent() ? 0 : lineLayout.lineHeight);
                }
                // Position adds the top margin, and the left margin except for auto-centred grids.
                setPosition(x + (autoCenter ? 0 : this.layout.marginLeft), y + this.layout.marginTop);
                // Clears this widget's own line; with no resume point the cursor goes to its
                // top-left inset.
                attachTo(this.layout, null, 0, 0);
                if (this.layout.parentNode == null) {
                    this.layout.cursorX = this.layout.borderLeft + this.layout.paddingLeft;
                    this.layout.cursorY = this.layout.borderTop + this.layout.paddingTop;
                }
            }
            // Forced layout of an unflagged widget only applies specified sizes and leaves
            // children alone; every other case lays the children out.
            if (!hasFlag(1) && force) {
                if (this.layout.specifiedWidth >= 0 || this.layout.specifiedHeight >= 0) {
                    int w = this.width;
                    int h = this.height;
                    if (this.layout.specifiedWidth >= 0) {
                        w = this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight;
                    }
                    if (this.layout.specifiedHeight >= 0) {
                        h = this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom;
                    }
                    setSize(w, h);
                }
            } else {
                if (isGridLayout()) {
                    layoutGridRows(refresh, track);
                    // Once the grid knows its width, its auto margins are resolved against it and
                    // the grid moves right by the left margin.
                    if (autoCenter) {
                        alignAuto(parentLayout.contentWidth, this.layout.contentWidth);
                        setPosition(this.posX + this.layout.marginLeft, this.posY);
                    }
                } else {
                    layoutSiblings(force, refresh, track);
                }
                if (this.layout.specifiedHeight < 0) {
                    this.layout.contentHeight = this.layout.cursorY + this.layout.lineHeight - (this.layout.borderTop + this.layout.paddingTop);
                } else {
                    this.layout.contentHeight = this.layout.specifiedHeight;
                }
                if (this.layout.contentHeight < this.layout.minHeight) {
                    this.layout.contentHeight = this.layout.minHeight;
                }
                setSize(this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight,
                        this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom);
            }
            // The widget's own last line is aligned when more siblings follow or a refresh is
            // asked for.
            if (getNextSibling(this) != null || refresh) {
                alignLine(this.layout);
            }
            // The parent's cursor returns to its left inset below this box and its bottom margin,
            // and the line owner's line is reset so the next sibling starts a fresh one.
            if (parentLayout != null) {
                parentLayout.cursorX = 0 + parentLayout.borderLeft + parentLayout.paddingLeft;
                parentLayout.cursorY = this.posY + this.height + this.layout.marginBottom;
                if (getNextSibling(this) != null || refresh) {
                    attachTo(lineLayout, null, 0, 0);
                }
            }
            if (track) {
                this.layout.lineItems.dispose();
                this.layout.lineItems = null;
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Resumes from layout.parentNode when set, else from the first child, and records each child
     * there before laying it out so layoutChild can find the resume point later. Children run
     * strictly in sibling order because each one advances the cursor the next one reads.
     */
    private void layoutSiblings(boolean force, boolean refresh, boolean track)
    {
        LayoutWidget child;
        if (this.layout.parentNode == null) {
            child = (LayoutWidget) this.firstChild;
        } else {
            child = this.layout.parentNode;
        }
        for (; child != null; child = (LayoutWidget) child.nextSibling) {
            this.layout.parentNode = child;
            child.layout(force, refresh, track);
        }
    }

    /**
     * Places an inline control on the current line. An already measured control without force only
     * handles, once, a pending break after itself. Otherwise it measures the content box, chooses
     * a baseline, wraps when the control would pass the right edge, places it at the cursor,
     * stores the content box in keys prepared by applyStyleFilter, advances the cursor and extends
     * the line.
     */
    public final void layoutControl(boolean force, boolean refresh, int type)
    {
        LayoutState parentLayout;
        if ((parentLayout = getParentLayout()) == null) {
            return;
        }
        getLayout();
        applyLayout(parentLayout);
        LayoutState lineLayout = getLinkedLayout();
        if (this.width >= 0 && !force) {
            // An element with flag 16 ends the line after itself; floatPlaced keeps that break
            // from being applied twice.
            if (this.props != null && this.props.hasFlag(16) && !this.layout.floatPlaced) {
                attachLayout(parentLayout, lineLayout);
                alignLine(lineLayout);
                attachTo(lineLayout, null, 0, 0);
                this.layout.floatPlaced = true;
            }
            return;
        }
        if (!isProxied()) {
            applyStyleFilter();
        }
        applyMargins(parentLayout.contentWidth, parentLayout.specifiedHeight);
        alignAuto(parentLayout.contentWidth);
        // Room for content after the control's margins, borders and padding are taken from the
        // parent's content width.
        int available = parentLayout.contentWidth - (this.layout.marginLeft + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight + this.layout.marginRight);
        this.layout.contentWidth = computeWidth(available, false);
        this.layout.contentHeight = computeHeight(0);
        int outerWidth = this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight;
        int outerHeight;
        int lineExtent = (outerHeight = this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom)
                + this.layout.marginTop + this.layout.marginBottom;
        int baseline = 0;
        int verticalAlign;
        // With vertical-align 10702 at its default 1605, markers sit on the font baseline and
        // other controls put their bottom edge on it (outer height plus top margin); 3477 and 3627
        // mark the line for alignVertically instead.
        if ((verticalAlign = resolveProps().getIntProp(10702, 1605)) == 1605) {
            if (isProxied()) {
                baseline = getFont().getBaseline();
            } else {
                baseline = outerHeight + this.layout.marginTop;
            }
        } else if (verticalAlign == 3477 || verticalAlign == 3627) {
            lineLayout.verticalAlignPending = true;
        }
        // The first item starts the line; later ones wrap when the cursor is past 0 and the box
        // would pass the content width. Example: content width 100, cursorX 80 and a box 30 wide
        // give 110, so the cursor drops a line. Items linked to a separator never wrap.
        if (lineLayout.lineStart == null) {
            attachTo(lineLayout, this, lineExtent, baseline);
        } else if (parentLayout.cursorX > 0 && parentLayout.cursorX + outerWidth > parentLayout.contentWidth && !isLinkedToParent()) {
            attachLayout(parentLayout, lineLayout);
            attachTo(lineLayout, this, lineExtent, baseline);
        }
        int shift = 0;
        // alignBaseline returns the line's baseline after this item, and the control moves down by
        // the difference from its own baseline.
        if (verticalAlign == 1605) {
            this.layout.baseline = lineLayout.alignBaseline(baseline);
            shift = this.layout.baseline - baseline;
        }
        // Markers are placed at minus their own width, left of their parent's origin, and don't
        // advance the cursor.
        setPosition(isProxied() ? -outerWidth : parentLayout.cursorX + this.layout.marginLeft, parentLayout.cursorY + shift + this.layout.marginTop);
        // Content-box keys are updated only when applyStyleFilter created them.
        if (findKey((short) 10245) >= 0) {
            updateLong((short) 10245, (long) (this.layout.borderLeft + this.layout.paddingLeft));
        }
        if (findKey((short) 10246) >= 0) {
            updateLong((short) 10246, (long) (this.layout.borderTop + this.layout.paddingTop));
        }
        if (findKey((short) 10247) >= 0) {
            updateLong((short) 10247, (long) this.layout.contentWidth);
        }
        if (findKey((short) 10248) >= 0) {
            updateLong((short) 10248, (long) this.layout.contentHeight);
        }
        setSize(outerWidth, outerHeight);
        if (!isProxied()) {
            parentLayout.cursorX += outerWidth + this.layout.marginLeft + this.layout.marginRight;
        }
        // Adds the control's margin box to the line, raising line height, baseline and descent as
        // needed.
        attachWithSpan(lineLayout, this, shift, lineExtent, baseline);
        if (this.props != null && this.props.hasFlag(16)) {
            attachLayout(parentLayout, lineLayout);
            alignLine(lineLayout);
            attachTo(lineLayout, null, 0, 0);
            this.layout.floatPlaced = true;
        }
    }

    /**
     * Places a text-like block on the current line like layoutControl, then lays its children out
     * inside it. Floating elements without a specified width shrink to fit: their content width
     * falls back to their widest line, capped at the available width, and their size is set only
     * after their children are placed. Already measured blocks without force return at once.
     */
    public final void layoutBlock(boolean force, boolean refresh, boolean track)
    {
        LayoutState parentLayout;
        if ((parentLayout = getParentLayout()) == null) {
            return;
        }
        getLayout();
        applyLayout(parentLayout);
        LayoutState lineLayout = getLinkedLayout();
        if (this.width >= 0 && !force) {
            return;
        }
        boolean floating = this.props != null && this.props.isFloating();
        if (!isProxied()) {
            applyStyleFilter();
        }
        applyMargins(parentLayout.contentWidth, parentLayout.specifiedHeight);
        alignAuto(parentLayout.contentWidth);
        int available = parentLayout.contentWidth - (this.layout.marginLeft + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight + this.layout.marginRight);
        // Example: 150 pixels available and a widest line of 90 give 90; a widest line of 200
        // gives 150.
        if (floating && this.layout.specifiedWidth < 0) {
            this.layout.contentWidth = computeWidth(available, false);
            if (this.layout.contentWidth <= 0) {
                LayoutWidget widget;
                int maxWidth;
                if ((maxWidth = (widget = this.props.widget).getMaxWidth(available)) > available) {
                    this.layout.contentWidth = available;
                } else {
                    this.layout.contentWidth = maxWidth;
                }
            }
        } else {
            this.layout.contentWidth = computeWidth(available, false);
        }
        this.layout.contentHeight = computeHeight(0);
        int outerWidth = this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight;
        int outerHeight;
        int lineExtent = (outerHeight = this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom)
                + this.layout.marginTop + this.layout.marginBottom;
        applyLayout(parentLayout);
        applyMargins(parentLayout.contentWidth, parentLayout.specifiedHeight);
        alignAuto(parentLayout.contentWidth);
        if (this.props.hasProp(10821)) {
            this.layout.textAlign = this.props.getIntProp(10821, 2055);
        } else if (this.props.hasProp(10079) && this.props.getIntProp(10079, 1994) == 3658) {
            this.layout.textAlign = 2556;
        } else {
            this.layout.textAlign = 2055;
        }
        if (lineLayout.lineStart == null) {
            attachTo(lineLayout, this, lineExtent, 0);
        } else if (parentLayout.cursorX > 0 && parentLayout.cursorX + outerWidth > parentLayout.contentWidth) {
            attachLayout(parentLayout, lineLayout);
            attachTo(lineLayout, this, lineExtent, 0);
        }
        // With no resume point the block's cursor starts at its top-left inset.
        if (this.layout.parentNode == null) {
            this.layout.cursorX = this.layout.borderLeft + this.layout.paddingLeft;
            this.layout.cursorY = this.layout.borderTop + this.layout.paddingTop;
        }
        setPosition(parentLayout.cursorX + this.layout.marginLeft, parentLayout.cursorY + this.layout.marginTop);
        if (findKey((short) 10245) >= 0) {
            updateLong((short) 10245, (long) (this.layout.borderLeft + this.layout.paddingLeft));
        }
        if (findKey((short) 10246) >= 0) {
            updateLong((short) 10246, (long) (this.layout.borderTop + this.layout.paddingTop));
        }
        if (findKey((short) 10247) >= 0) {
            updateLong((short) 10247, (long) this.layout.contentWidth);
        }
        if (findKey((short) 10248) >= 0) {
            updateLong((short) 10248, (long) this.layout.contentHeight);
        }
        // Non-floating blocks take their size now; floating ones wait for their children.
        if (!floating) {
            setSize(outerWidth, outerHeight);
        }
        if (!isProxied()) {
            parentLayout.cursorX += outerWidth + this.layout.marginLeft + this.layout.marginRight;
            if (!floating) {
                this.layout.cursorX += outerWidth + this.layout.marginLeft + this.layout.marginRight;
            }
        }
        attachWithSpan(lineLayout, this, 0, lineExtent, 0);
        // As in relayout, forcing an unflagged block skips its children; otherwise they are laid
        // out and the height follows the cursor, clamped to the minimum height.
        if (!hasFlag(1) && force) {
            if (this.layout.specifiedWidth >= 0 || this.layout.specifiedHeight >= 0) {
                outerWidth = this.width;
                outerHeight = this.height;
                if (this.layout.specifiedWidth >= 0) {
                    outerWidth = this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight;
                }
                if (this.layout.specifiedHeight >= 0) {
                    outerHeight = this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom;
                }
            }
        } else {
            // For type 11844 the first child is flagged so it is laid out again.
            if (this.props != null && this.firstChild != null && this.props.type == 11844) {
                ((LayoutWidget) this.firstChild).setFlag(1, true);
            }
            layoutSiblings(force, refresh, track);
            if (this.layout.specifiedHeight < 0) {
                this.layout.contentHeight = this.layout.cursorY + this.layout.lineHeight - (this.layout.borderTop + this.layout.paddingTop);
            } else {
                this.layout.contentHeight = this.layout.specifiedHeight;
            }
            if (this.layout.contentHeight < this.layout.minHeight) {
                this.layout.contentHeight = this.layout.minHeight;
            }
            outerWidth = this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight;
            outerHeight = this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom;
        }
        // A floating block raises the line height to its margin box and records that extent as the
        // parent's baseline.
        if (floating) {
            setSize(outerWidth, outerHeight);
            int extent = outerHeight + this.layout.marginTop + this.layout.marginBottom;
            if (lineLayout.lineHeight < extent) {
                lineLayout.lineHeight = extent;
            }
            parentLayout.baseline = (short) extent;
        }
        alignLine(this.layout);
        // An element with flag 16 ends the line after this block.
        if (this.props != null && this.props.hasFlag(16)) {
            attachLayout(parentLayout, lineLayout);
            alignLine(lineLayout);
            attachTo(lineLayout, null, 0, 0);
            this.layout.floatPlaced = true;
        }
    }

    /**
     * Places one run of the parent's characters with indices, rectangle and baseline computed by
     * the caller. The first call for a widget links it to the line, takes the parent's content
     * width and adds the run keys. start and end are stored inclusive; the truncated key is
     * written only when truncated is true, so false leaves any earlier value.
     */
    public final void placeTextRun(int start, int end, int x, int y, int w, int h, int baseline, boolean truncated)
    {
        LayoutState parentLayout;
        if ((parentLayout = getParentLayout()) == null) {
            return;
        }
        getLayout();
        if (this.layout.contentWidth < 0) {
            applyLayout(parentLayout);
            this.layout.contentWidth = parentLayout.contentWidth;
            applyStyleFilter();
        }
        updateLong((short) 10243, (long) start);
        updateLong((short) 10244, (long) end);
        if (truncated) {
            updateLong((short) 10249, 1L);
        }
        setPosition(x, y);
        setSize(w, h);
        LayoutState lineLayout = getLinkedLayout();
        if (baseline > 0) {
            this.layout.baseline = lineLayout.alignBaseline(baseline);
        }
        attachToLine(lineLayout, baseline);
    }

    /**
     * A run starting right of the line's left inset joins the current line, moved down when the
     * line's baseline is below its own. Example: line baseline 12 and run baseline 9 shift it by
     * 3. A run at the left inset, or on an empty line, starts a new line.
     */
    public final void attachToLine(LayoutState line, int baseline)
    {
        if (this.posX > line.borderLeft + line.paddingLeft && line.lineStart != null) {
            int shift = 0;
            if (baseline > 0 && line.baseline > baseline) {
                shift = line.baseline - baseline;
            }
            attachWithSpan(line, this, shift, this.height, baseline);
            return;
        }
        attachTo(line, this, this.height, baseline);
    }

    /**
     * Reads a property as a percentage of total, -1 meaning absent. Example: 10 of 300 gives 30.
     */
    private int resolvePercent(int key, int total, int fallback)
    {
        int percent = this.props.getIntProp(key, -1);
        int result = fallback;
        if (percent >= 0) {
            result = total * percent / 100;
        }
        return result;
    }

    /**
     * Uses -666 as the absence marker so negative percentages still apply. Example: -5 of 200
     * gives -10.
     */
    private int resolveMargin(int key, int total, int fallback)
    {
        int percent = this.props.getIntProp(key, -666);
        int result = fallback;
        if (percent != -666) {
            result = percent * total / 100;
        }
        return result;
    }

    private void alignAuto(int available)
    {
        alignAuto(available, this.layout.specifiedWidth);
    }

    // 1455 marks a margin set to "auto"
    private void alignAuto(int available, int specified)
    {
        // Most widgets just turn auto margins (1455) into 0. Root groups, grids, separators,
        // floating elements and type 12887 share out the free width: with a specified width two
        // auto margins take half each, or one takes all; without one they become 0. Example: 300
        // available, width 200, borders 1 and 1 and padding 4 and 4 leave 90, so both margins
        // become 45.
        if (!isRootGroup() && !isGridLayout() && !isSeparator() && (this.props == null || !this.props.isFloating() && this.props.type != 12887)) {
            this.layout.marginTop = this.layout.marginTop == 1455 ? 0 : this.layout.marginTop;
            this.layout.marginBottom = this.layout.marginBottom == 1455 ? 0 : this.layout.marginBottom;
            this.layout.marginLeft = this.layout.marginLeft == 1455 ? 0 : this.layout.marginLeft;
            this.layout.marginRight = this.layout.marginRight == 1455 ? 0 : this.layout.marginRight;
            return;
        }
        boolean unsized = specified < 0;
        if (this.layout.marginLeft == 1455 && this.layout.marginRight == 1455) {
            if (unsized) {
                this.layout.marginLeft = 0;
                this.layout.marginRight = 0;
            } else {
                this.layout.marginLeft = this.layout.marginRight = (available - (this.layout.borderLeft + this.layout.borderRight + this.layout.paddingLeft + this.layout.paddingRight + specified)) / 2;
            }
        } else if (this.layout.marginLeft == 1455) {
            if (unsized) {
                this.layout.marginLeft = 0;
            } else {
                this.layout.marginLeft = available - (this.layout.borderLeft + this.layout.borderRight + this.layout.paddingLeft + this.layout.paddingRight + specified + this.layout.marginRight);
            }
        } else if (this.layout.marginRight == 1455) {
            if (unsized) {
                this.layout.marginRight = 0;
            } else {
                this.layout.marginRight = available - (this.layout.borderLeft + this.layout.borderRight + this.layout.paddingLeft + this.layout.paddingRight + specified + this.layout.marginLeft);
            }
        }
        // An auto top margin on type 12887 is the screen height less its bottom padding and its
        // computed height.
        if (this.props.type == 12887 && this.layout.marginTop == 1455) {
            this.layout.marginTop = ((Displayable) ScreenManager.getInstance()).getHeight() - this.layout.paddingBottom - computeHeight(0);
        } else {
            this.layout.marginTop = this.layout.marginTop == 1455 ? 0 : this.layout.marginTop;
        }
        this.layout.marginBottom = this.layout.marginBottom == 1455 ? 0 : this.layout.marginBottom;
    }

    /**
     * Applies the percentage forms of box properties, relative to available for widths and to
     * availableHeight for heights (only when above 0). Shorthands come first so sides win: margin
     * 6574 then 7318, 7453, 7978, 7366 for top, right, bottom and left; padding 6129 then 4441,
     * 7456, 8071, 4195; width 5542, height 5415, minimum height 6434. Spacers get no margins.
     * Non-control containers, or elements ignoring box style, only have auto margins set to 0.
     */
    public final void applyMargins(int available, int availableHeight)
    {
        if (this.props != null && !this.props.ignoresBoxStyle() && (!isContainer() || isControl())) {
            if (!isSpacer()) {
                int margin;
                if ((margin = resolveMargin(6574, available, -666)) != -666) {
                    this.layout.marginLeft = margin;
                    this.layout.marginBottom = margin;
                    this.layout.marginRight = margin;
                    this.layout.marginTop = margin;
                }
                this.layout.marginTop = resolveMargin(7318, available, this.layout.marginTop);
                this.layout.marginRight = resolveMargin(7453, available, this.layout.marginRight);
                this.layout.marginBottom = resolveMargin(7978, available, this.layout.marginBottom);
                this.layout.marginLeft = resolveMargin(7366, available, this.layout.marginLeft);
            }
            int padding;
            if ((padding = resolvePercent(6129, available, -1)) >= 0) {
                this.layout.paddingLeft = padding;
                this.layout.paddingBottom = padding;
                this.layout.paddingRight = padding;
                this.layout.paddingTop = padding;
            }
            this.layout.paddingTop = resolvePercent(4441, available, this.layout.paddingTop);
            this.layout.paddingRight = resolvePercent(7456, available, this.layout.paddingRight);
            this.layout.paddingBottom = resolvePercent(8071, available, this.layout.paddingBottom);
            this.layout.paddingLeft = resolvePercent(4195, available, this.layout.paddingLeft);
            this.layout.specifiedWidth = resolvePercent(5542, available, this.layout.specifiedWidth);
            if (availableHeight > 0) {
                this.layout.specifiedHeight = resolvePercent(5415, availableHeight, this.layout.specifiedHeight);
                this.layout.minHeight = resolvePercent(6434, availableHeight, this.layout.minHeight);
            }
            return;
        }
        this.layout.marginTop = this.layout.marginTop == 1455 ? 0 : this.layout.marginTop;
        this.layout.marginBottom = this.layout.marginBottom == 1455 ? 0 : this.layout.marginBottom;
        this.layout.marginLeft = this.layout.marginLeft == 1455 ? 0 : this.layout.marginLeft;
        this.layout.marginRight = this.layout.marginRight == 1455 ? 0 : this.layout.marginRight;
    }

    /**
     * Applies the pixel forms once per new state: borders and padding, margin 10670 then 11414,
     * 11549, 12074, 11462 for top, right, bottom and left (not for spacers), specified width 9638,
     * height 9511 and minimum height 10530. The percentage forms in applyMargins can later replace
     * these.
     */
    public final void refreshLayout()
    {
        if (this.props != null && this.layout != null && (!isContainer() || isControl())) {
            applyBorders(this.layout);
            applyPadding(this.layout);
            if (!this.props.ignoresBoxStyle() && this.layout != null) {
                if (!isSpacer()) {
                    int margin;
                    if ((margin = this.props.getIntProp(10670, -666)) != -666) {
                        this.layout.marginLeft = margin;
                        this.layout.marginBottom = margin;
                        this.layout.marginRight = margin;
                        this.layout.marginTop = margin;
                    }
                    this.layout.marginTop = this.props.getIntProp(11414, this.layout.marginTop);
                    this.layout.marginRight = this.props.getIntProp(11549, this.layout.marginRight);
                    this.layout.marginBottom = this.props.getIntProp(12074, this.layout.marginBottom);
                    this.layout.marginLeft = this.props.getIntProp(11462, this.layout.marginLeft);
                }
                this.layout.specifiedWidth = this.props.getIntProp(9638, this.layout.specifiedWidth);
                this.layout.specifiedHeight = this.props.getIntProp(9511, this.layout.specifiedHeight);
                this.layout.minHeight = this.props.getIntProp(10530, this.layout.minHeight);
            }
        }
    }

    /**
     * Grids take a uniform border from their key 8201, and a spacer inside a row group whose grid
     * sets 8201 gets 1 pixel on every side. Unless the element ignores box style, each side whose
     * style is not 1848 (8368 for all sides, side keys overriding) takes its width from the side
     * key or 8389, defaulting to 3; sides with style 1848 keep the earlier value.
     */
    public final void applyBorders(LayoutState state)
    {
        if (this.props == null) {
            return;
        }
        if (isGridLayout()) {
            int border;
            if ((border = this.props.getIntOrDefault((short) 8201, -1)) >= 0) {
                state.borderLeft = border;
                state.borderBottom = border;
                state.borderRight = border;
                state.borderTop = border;
            }
        } else if (isSpacer()) {
            LayoutWidget table = null;
            LayoutWidget parentWidget;
            if ((parentWidget = (LayoutWidget) this.parent) != null && parentWidget.isRowGroup()) {
                table = (LayoutWidget) parentWidget.parent;
            }
            if (table != null && table.props.getIntOrDefault((short) 8201, -1) >= 0) {
                state.borderLeft = 1;
                state.borderBottom = 1;
                state.borderRight = 1;
                state.borderTop = 1;
            }
        }
        if (!this.props.ignoresBoxStyle()) {
            int style = this.props.getIntProp(8368, 1848);
            int bottomStyle = this.props.getIntProp(12144, style);
            int topStyle = this.props.getIntProp(9880, style);
            int leftStyle = this.props.getIntProp(8332, style);
            int rightStyle = this.props.getIntProp(11871, style);
            int borderWidth = this.props.getIntProp(8389, -1);
            int top = state.borderTop;
            if (topStyle != 1848 && (top = this.props.getIntProp(9901, borderWidth)) == -1) {
                top = 3;
            }
            int right = state.borderRight;
            if (rightStyle != 1848 && (right = this.props.getIntProp(11892, borderWidth)) == -1) {
                right = 3;
            }
            int bottom = state.borderBottom;
            if (bottomStyle != 1848 && (bottom = this.props.getIntProp(12165, borderWidth)) == -1) {
                bottom = 3;
            }
            int left = state.borderLeft;
            if (leftStyle != 1848 && (left = this.props.getIntProp(8353, borderWidth)) == -1) {
                left = 3;
            }
            state.borderTop = top;
            state.borderRight = right;
            state.borderBottom = bottom;
            state.borderLeft = left;
        }
    }

    /**
     * A spacer in a row group takes its grid's 8200 as padding on every side. Then, unless box
     * style is ignored, 10225 sets all sides when above 0 and 8537, 11552, 12167 and 8291 override
     * top, right, bottom and left. Needs a non-null element.
     */
    public final void applyPadding(LayoutState state)
    {
        if (isSpacer()) {
            LayoutWidget table = null;
            LayoutWidget parentWidget;
            if ((parentWidget = (LayoutWidget) this.parent) != null && parentWidget.isRowGroup()) {
                table = (LayoutWidget) parentWidget.parent;
            }
            int padding;
            if (table != null && (padding = table.props.getIntOrDefault((short) 8200, -1)) >= 0) {
                state.paddingTop = padding;
                state.paddingRight = padding;
                state.paddingBottom = padding;
                state.paddingLeft = padding;
            }
        }
        if (!this.props.ignoresBoxStyle()) {
            int padding;
            if ((padding = this.props.getIntProp(10225, -1)) > 0) {
                state.paddingLeft = padding;
                state.paddingBottom = padding;
                state.paddingRight = padding;
                state.paddingTop = padding;
            }
            state.paddingTop = this.props.getIntProp(8537, state.paddingTop);
            state.paddingRight = this.props.getIntProp(11552, state.paddingRight);
            state.paddingBottom = this.props.getIntProp(12167, state.paddingBottom);
            state.paddingLeft = this.props.getIntProp(8291, state.paddingLeft);
        }
    }

    public static final void attachLayout(LayoutState target, LayoutState source)
    {
        target.cursorX = source.borderLeft + source.paddingLeft;
        target.cursorY += source.lineHeight;
    }

    /**
     * Replaces the current line with one holding only start, at the given height and baseline,
     * with descent the part below the baseline. The old line is aligned only when a new start is
     * given, so callers ending a line with null call alignLine first. A start whose vertical-align
     * is 3477 or 3627 marks the new line for vertical alignment.
     */
    public static final void attachTo(LayoutState line, LayoutWidget start, int lineHeight, int baseline)
    {
        if (start != null) {
            alignLine(line);
        }
        line.lineStart = start;
        line.lineEnd = start;
        line.lineHeight = lineHeight;
        line.baseline = (short) baseline;
        if (baseline > 0) {
            line.descent = (short) (lineHeight - baseline);
        }
        if (line.lineItems != null) {
            line.lineItems.clear();
        }
        line.verticalAlignPending = false;
        if (start != null) {
            if (line.lineItems != null) {
                line.lineItems.addItem(start);
            }
            int verticalAlign;
            if ((verticalAlign = start.resolveProps().getIntProp(10702, 1605)) == 3477 || verticalAlign == 3627) {
                line.verticalAlignPending = true;
            }
        }
    }

    public static final void attachWithSpan(LayoutState line, LayoutWidget end, int shift, int extent, int baseline)
    {
        if (line.lineItems != null && line.lineEnd != end) {
            line.lineItems.addItem(end);
        }
        line.lineEnd = end;
        int bottom = shift + extent;
        int descent = 0;
        if (baseline > 0) {
            descent = extent - baseline;
        } else {
            int verticalAlign;
            if ((verticalAlign = end.resolveProps().getIntProp(10702, 1605)) == 3627) {
                if (bottom > line.baseline) {
                    line.extendBaseline(bottom - line.descent);
                }
            } else if (verticalAlign == 3477) {
                int middle = shift + extent / 2;
                int fontHeight = 0;
                TextFont font;
                if ((font = end.getFont()) != null) {
                    fontHeight = font.getHeight();
                }
                if (middle > line.baseline - fontHeight / 4) {
                    line.extendBaseline(middle + fontHeight / 4);
                }
            }
        }
        if (bottom > line.lineHeight) {
            line.lineHeight = bottom;
            if (baseline > 0 && line.descent > descent) {
                line.lineHeight += line.descent - descent;
            }
        }
        if (baseline > 0) {
            if (descent > line.descent) {
                line.descent = (short) descent;
            }
            line.extendBaseline(baseline);
        }
    }

    /**
     * Shifts the items from lineStart to lineEnd, walking depth-first, right by the free space for
     * right alignment or half of it for centring, and aligns them vertically when the line is
     * marked. Example: content width 200 and a last item ending at 120 give 80, or 40 when
     * centred. A line wider than the content (negative free space) is not shifted.
     */
    public static final void alignLine(LayoutState line)
    {
        if (line == null) {
            return;
        }
        // 85 centres the line, 2556 aligns it right
        boolean horizontalShift;
        if (((horizontalShift = line.textAlign == 85 || line.textAlign == 2556) || line.verticalAlignPending) && line.lineEnd != null) {
            int offset = 0;
            if (horizontalShift) {
                int lineRight = line.lineEnd.posX + line.lineEnd.width;
                if (line.lineEnd.isControl()) {
                    lineRight += line.lineEnd.getLayout().marginRight;
                }
                offset = line.contentWidth - lineRight;
                if (line.textAlign == 85) {
                    offset /= 2;
                }
            }
            for (LayoutWidget node = line.lineStart; node != null; node = (LayoutWidget) node.getNextDepthFirst(node)) {
                if (node.isScrolledChild() || node.isControl() || node.isTextLike()) {
                    if (horizontalShift && offset >= 0) {
                        node.shiftX(offset);
                    }
                    if (line.verticalAlignPending) {
                        node.alignVertically(line);
                    }
                }
                if (node == line.lineEnd) {
                    return;
                }
            }
        }
    }

    public final void alignVertically(LayoutState line)
    {
        Element element = this.props;
        if (isScrolledChild()) {
            element = ((LayoutWidget) this.parent.parent).props;
        }
        int shift = 0;
        if (element == null) {
            return;
        }
        int verticalAlign;
        if ((verticalAlign = element.getIntProp(10702, 1605)) == 1605) {
            if (this.layout == null) {
                this.layout = getLayout();
            }
            shift = line.baseline - this.layout.baseline;
            this.layout.baseline += shift;
        } else if (verticalAlign == 3477 || verticalAlign == 3627) {
            shift = line.lineHeight - this.height;
            if (verticalAlign == 3477) {
                shift /= 2;
            }
        }
        shiftY(shift);
    }

    /**
     * Called by layoutGrid for each cell once its size is fixed: 3477 (the default for spacers)
     * centres the children in the space below the lowest child and 3627 moves them to the bottom;
     * other values, including the default 1333, leave them. Example: a cell 50 high whose lowest
     * child ends at 30 moves children down 10 or 20.
     */
    public final void alignChildrenVertically()
    {
        Element element;
        if ((element = this.props) != null) {
            int fallback = 1333;
            if (isSpacer()) {
                fallback = 3477;
            }
            int verticalAlign;
            if ((verticalAlign = element.getIntProp(10702, fallback)) == 3477 || verticalAlign == 3627) {
                int bottom = 0;
                for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                    int childBottom;
                    if ((childBottom = child.posY + child.height) > bottom) {
                        bottom = childBottom;
                    }
                }
                int shift = this.height - bottom;
                if (verticalAlign == 3477) {
                    shift /= 2;
                }
                if (shift > 0) {
                    for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                        child.shiftY(shift);
                    }
                }
            }
        }
    }

    /**
     * Widest extent among this widget and the descendants overlapping the vertical band from top
     * to top + range, in this widget's coordinates. Grids, text-like widgets and elements whose
     * 9218 is not 3154 return their own width. The loop stops at the first child starting at the
     * band's end, so children are expected in increasing posY order.
     */
    public final int maxWidthInRange(int top, int range)
    {
        int maxWidth = this.width;
        if (!isGridLayout() && !isTextLike() && (this.props == null || this.props.getIntProp(9218, 3154) == 3154)) {
            for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null && child.posY < top + range; child = (LayoutWidget) child.nextSibling) {
                int childWidth;
                if (child.posY <= top + range && top <= child.posY + child.height && (childWidth = child.maxWidthInRange(top - child.posY, range)) > maxWidth) {
                    maxWidth = childWidth;
                }
            }
        }
        return maxWidth;
    }

    /**
     * Runs only when the element's flag -128 is set. Columns are measured against the content
     * width less spacing on both sides of every column; example: 300 wide with 3 columns and
     * spacing 2 leaves 292. A table that still doesn't fit is wrapped over several lines unless
     * the page turns that off or is wide.
     */
    private void layoutGridRows(boolean refresh, boolean track)
    {
        if (this.props != null && this.props.hasFlag(-128)) {
            initGrid();
            int rows = this.props.getIntOrDefault((short) 8198, 0);
            int columns = this.props.getIntOrDefault((short) 8197, 0);
            int spacing = this.props.getIntOrDefault((short) 8199, 2);
            int available = this.layout.contentWidth - spacing * (columns + 1);
            measureColumns(rows, columns, available);
            int total = 0;
            for (int col = 0; col < columns; col++) {
                total += this.layout.columnWidths[col];
            }
            BrowserPage page;
            if (!(page = this.props.getPage()).noTableWrap && !BrowserScreen.isWideScreen(page) && !page.wideLayout && total + spacing * (columns + 1) > this.layout.contentWidth * 1) {
                layoutWrappedGrid(rows, columns, this.layout.contentWidth * 1, refresh, track);
                return;
            }
            layoutGrid(rows, columns, spacing, total, 0, available, refresh, track);
            // With tracking and 10079 at 3658 the cells are mirrored inside the grid, and unless a
            // horizontal margin is auto the grid moves to the right end of the parent's content
            // area.
            if (track && this.props.getIntProp(10079, 1994) == 3658) {
                int gridRight = this.layout.contentWidth + this.layout.borderLeft + this.layout.borderRight;
                mirrorGrid(rows, columns, gridRight);
                int left = this.props.getIntProp(11462, this.layout.marginLeft);
                int right = this.props.getIntProp(11549, this.layout.marginRight);
                if (left != 1455 && right != 1455) {
                    LayoutState parentLayout;
                    setPosition((parentLayout = getParentLayout()).contentWidth - gridRight - this.layout.marginRight, this.posY);
                }
            }
        }
    }

    /**
     * Builds the cell matrix and the column and row arrays once per LayoutState; a new state after
     * invalidation builds them again. A grid with no rows or columns keeps cells null.
     * Integer.MAX_VALUE in columnMaxWidths means no maximum yet.
     */
    private void initGrid()
    {
        if (this.layout.cells == null) {
            int rows = this.props.getIntOrDefault((short) 8198, 0);
            int columns = this.props.getIntOrDefault((short) 8197, 0);
            if (rows <= 0 || columns <= 0) {
                return;
            }
            this.layout.cells = new LayoutWidget[rows][columns];
            this.layout.columnWidths = new int[columns];
            this.layout.rowHeights = new int[rows];
            this.layout.columnMaxWidths = new int[columns];
            this.layout.fixedColumns = new boolean[columns];
            for (int row = 0; row < rows; row++) {
                this.layout.rowHeights[row] = 0;
            }
            for (int col = 0; col < columns; col++) {
                this.layout.columnWidths[col] = 0;
                this.layout.columnMaxWidths[col] = Integer.MAX_VALUE;
                this.layout.fixedColumns[col] = false;
            }
            fillGridCells();
        }
    }

    /**
     * Maps row and cell children into the matrix, left to right, skipping slots covered by earlier
     * spans. Rows must be type 13258 and cells 11635; any other cell ends its row, and any other
     * row ends the fill. Example: with 3 columns, a first-row cell spanning 2 columns and 2 rows
     * takes [0][0] and marks [0][1], [1][0] and [1][1], so the second row's first cell lands in
     * [1][2].
     */
    private void fillGridCells()
    {
        int rows = this.props.getIntOrDefault((short) 8198, 0);
        int columns = this.props.getIntOrDefault((short) 8197, 0);
        LayoutWidget rowWidget = (LayoutWidget) this.firstChild;
        int row = 0;
        for (; rowWidget != null && row < rows; rowWidget = (LayoutWidget) rowWidget.nextSibling, row++) {
            if (rowWidget.getType() != 13258) {
                return;
            }
            LayoutWidget cell = (LayoutWidget) rowWidget.firstChild;
            int col = 0;
            while (cell != null) {
                Element cellProps = cell.props;
                if (col >= columns || cellProps == null || cellProps.type != 11635) {
                    break;
                }
                for (; col < columns && this.layout.cells[row][col] == spanMarker; col++) {
                }
                if (col >= columns) {
                    break;
                }
                this.layout.cells[row][col] = cell;
                int rowSpan = cellProps.getIntOrDefault((short) 8202, 1);
                int colSpan = cellProps.getIntOrDefault((short) 8203, 1);
                // A span reaching past the grid's edge ends the row, leaving that cell and later
                // ones unmapped.
                if (rowSpan > rows - row || colSpan > columns - col) {
                    break;
                }
                for (int k = 1; k < rowSpan; k++) {
                    this.layout.cells[row + k][col] = spanMarker;
                }
                for (int k = 1; k < colSpan; k++) {
                    this.layout.cells[row][col + k] = spanMarker;
                }
                for (int k = 1; k < rowSpan; k++) {
                    for (int m = 1; m < colSpan; m++) {
                        this.layout.cells[row + k][col + m] = spanMarker;
                    }
                }
                cell = (LayoutWidget) cell.nextSibling;
                col += colSpan;
            }
        }
    }

    /**
     * First pass: each single-column cell raises its column's minimum to its preferred minimum and
     * its maximum to its widest line (capped at available), and a cell with a specified width
     * fixes its column. Second pass: a spanning cell wider than its columns' maxima adds the
     * excess to the last spanned column that has both a width and a maximum, and one wider than
     * their minima widens them through distributeWidth.
     */
    private void measureColumns(int rows, int columns, int available)
    {
        int cellCount = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                LayoutWidget cell;
                if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                    cellCount++;
                    if (cell.props.getIntOrDefault((short) 8203, 1) <= 1) {
                        int maxWidth = cell.getMaxWidth(available);
                        int minWidth = cell.clampPreferredWidth(available, maxWidth);
                        this.layout.columnWidths[col] = Math.max(this.layout.columnWidths[col], minWidth);
                        if (cell.layout.specifiedWidth >= 0) {
                            this.layout.fixedColumns[col] = true;
                        }
                        if (this.layout.columnMaxWidths[col] == Integer.MAX_VALUE) {
                            this.layout.columnMaxWidths[col] = Math.min(Math.max(maxWidth, minWidth), available);
                        } else {
                            this.layout.columnMaxWidths[col] = Math.max(Math.min(Math.max(maxWidth, minWidth), available), this.layout.columnMaxWidths[col]);
                        }
                        if (!this.layout.fixedColumns[col] && cell.isDirty()) {
                            this.layout.fixedColumns[col] = true;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                LayoutWidget cell = this.layout.cells[row][col];
                int colSpan = 0;
                if (cell != null && cell != spanMarker) {
                    colSpan = cell.props.getIntOrDefault((short) 8203, 1);
                }
                if (colSpan > 1) {
                    int spanMin = 0;
                    int spanMax = 0;
                    int spanEnd = col + colSpan;
                    for (int k = col; k < spanEnd; k++) {
                        spanMin += this.layout.columnWidths[k];
                        spanMax += this.layout.columnMaxWidths[k] == Integer.MAX_VALUE ? 0 : this.layout.columnMaxWidths[k];
                    }
                    int maxWidth;
                    if ((maxWidth = cell.getMaxWidth(available)) > spanMax) {
                        int target;
                        for (int k = target = spanEnd - 1; k >= col
                                && (this.layout.columnWidths[k] == 0 || this.layout.columnMaxWidths[k] == Integer.MAX_VALUE); k--) {
                            target--;
                        }
                        if (target < col) {
                            target = col;
                        }
                        if (this.layout.columnMaxWidths[target] == Integer.MAX_VALUE) {
                            this.layout.columnMaxWidths[target] = maxWidth;
                        } else {
                            this.layout.columnMaxWidths[target] += maxWidth - spanMax;
                        }
                        spanMax = maxWidth;
                    }
                    int minWidth = cell.getMinWidth(available);
                    if (spanMin < minWidth) {
                        // Columns grow only up to their maxima when those can hold the cell and
                        // already have width; a cell alone in the table or spanning every column
                        // pulls its columns toward its widest line instead.
                        if (cellCount != 1 && colSpan != columns) {
                            if (spanMax >= minWidth && spanMin != 0) {
                                distributeWidth(col, spanEnd - 1, minWidth, true);
                            } else {
                                distributeWidth(col, spanEnd - 1, minWidth, false);
                            }
                        } else {
                            distributeWidth(col, spanEnd - 1, maxWidth, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a specified width, when the widest line exceeds available and the minimum content is
     * below half of available, the minimum becomes half. Example: available 200, maximum 350 and
     * minimum 60 with a 10-pixel box give 100.
     */
    public final int clampPreferredWidth(int available, int maxWidth)
    {
        int minWidth = getMinWidth(available);
        if (this.layout.specifiedWidth < 0 && maxWidth > available) {
            int half = available >> 1;
            if (minWidth - (this.layout.marginLeft + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight + this.layout.marginRight) < half) {
                minWidth = half;
            }
        }
        return minWidth;
    }

    /**
     * Narrowest width including the own box, auto margins counted as 0: the widest child minimum
     * (controls through controlMinWidth) measured against available less the box, or the specified
     * width. Hidden elements give 0. A specified width also sets contentWidth. Example: a widest
     * child of 80 with margins 5 and 5, borders 1 and 1 and padding 2 and 2 gives 96.
     */
    public int getMinWidth(int available)
    {
        getLayout();
        applyMargins(available, -1);
        if (this.props != null && this.props.isHidden()) {
            return 0;
        }
        if (this.layout.specifiedWidth < 0) {
            available -= (this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight
                    + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0);
        } else if (this.props.hasProp(5542)) {
            this.layout.contentWidth = this.layout.specifiedWidth - ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                    + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
        } else {
            this.layout.contentWidth = this.layout.specifiedWidth;
        }
        int widest = 0;
        if (this.layout.specifiedWidth < 0) {
            for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                if (child.props != null && !child.props.isHidden()) {
                    int childWidth;
                    if (child.isControl()) {
                        childWidth = child.controlMinWidth(available);
                    } else {
                        childWidth = child.getMinWidth(available);
                    }
                    widest = Math.max(widest, childWidth);
                }
            }
        } else if (this.props.hasProp(5542)) {
            widest = this.layout.specifiedWidth - ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                    + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
        } else {
            widest = this.layout.specifiedWidth;
        }
        return widest + ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
    }

    /**
     * Content width of a replaced item, 0 when the specified width or height is 0. Markers use the
     * marker width, images the specified or intrinsic width, unspecified controls a type-specific
     * width, and any specified width is used as it is. With useDefault an empty text field or
     * 11844 area counts 40 pixels instead of all of available.
     */
    public final int computeWidth(int available, boolean useDefault)
    {
        int result = 0;
        if (this.layout.specifiedWidth != 0 && this.layout.specifiedHeight != 0) {
            if (isProxied()) {
                result = getMarkerWidth();
            } else if (this.props.isImage()) {
                result = this.layout.specifiedWidth >= 0 ? this.layout.specifiedWidth : this.props.getWidthValue();
            } else if (this.layout.specifiedWidth < 0) {
                switch (getType()) {
                    case 11667: {
                        switch (this.props.getInputType()) {
                            case 3:
                                result = Math.min(checkboxImage.getWidth(), available);
                                break;
                            case 4:
                                result = Math.min(radioImage.getWidth(), available);
                                break;
                            case 7:
                                result = 0;
                                break;
                            default: {
                                TextFont font = getFont();
                                int limit = available;
                                int size;
                                // Input size 8196 counts 'W' widths, capped at available. Example:
                                // size 20 with an 8-pixel 'W' and 120 available gives 120; without
                                // a size the key 28 value is measured.
                                if ((size = this.props.getIntOrDefault((short) 8196, 0)) > 0) {
                                    result = Math.min(limit, size * font.measureChar('W'));
                                    break;
                                }
                                String value;
                                if ((value = this.props.getString((short) 28, "")).length() > 0) {
                                    result = Math.min(font.measureString(value), limit);
                                    break;
                                }
                                if (useDefault) {
                                    result = 40;
                                    break;
                                }
                                result = limit;
                                break;
                            }
                        }
                        break;
                    }
                    // Widest option text, capped at the room beside the arrow strip, plus the
                    // strip and 3 pixels. Example: available 100 with a 16-pixel strip leaves 81;
                    // options 50 and 90 wide cap at 81, giving 100.
                    case 11729: {
                        TextFont font = getFont();
                        int space;
                        if ((space = available - arrowWidth - 3) < 0) {
                            space = 0;
                        }
                        int widest = 0;
                        if (space > 0) {
                            for (TreeNode option = this.props.firstChild; option != null; option = option.nextSibling) {
                                TreeNode optionText;
                                char[] chars;
                                int textWidth;
                                if (((Element) option).type == 12554 && (optionText = option.firstChild) != null
                                        && (chars = ((TextSink) optionText).getChars()) != null && chars.length > 0
                                        && (textWidth = font.measureChars(chars, 0, chars.length)) > widest) {
                                    widest = textWidth;
                                    if (textWidth >= space) {
                                        widest = space;
                                        break;
                                    }
                                }
                            }
                        }
                        result = widest + arrowWidth + 3;
                        break;
                    }
                    case 11844: {
                        TextFont font = getFont();
                        int limit = available;
                        int columns;
                        // Column count 8197 times the width of 'q', capped at available.
                        if ((columns = this.props.getIntOrDefault((short) 8197, 0)) > 0) {
                            result = Math.min(limit, columns * font.measureChar('q'));
                            break;
                        }
                        if (useDefault) {
                            result = 40;
                            break;
                        }
                        result = limit;
                        break;
                    }
                    case 12887:
                        result = available;
                        break;
                    // Same buffer handling as paintCharsBuffer: the page reports the full length,
                    // and a short buffer is regrown and refilled.
                    case 268435455: {
                        int key;
                        if ((key = this.props.getIntOrDefault((short) 8205, -1)) >= 0) {
                            if (textBuffer == null) {
                                textBuffer = new char[256];
                            }
                            int length;
                            if ((length = this.props.getPage().copyOptionText(key, textBuffer)) > textBuffer.length) {
                                textBuffer = new char[length];
                                length = this.props.getPage().copyOptionText(key, textBuffer);
                            }
                            if (length > 0) {
                                result = Math.min(getFont().measureChars(textBuffer, 0, length), available);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                result = this.layout.specifiedWidth;
            }
            return result;
        }
        return 0;
    }

    /**
     * Widths matching paintMarker: the label width for list type 12022, 3 for style 208, the
     * bullet's width for 1429, 4 for 3357 and 0 otherwise.
     */
    private int getMarkerWidth()
    {
        Element listElement = ((LayoutWidget) this.parent.parent).props;
        int markerWidth;
        if (listElement.type == 12022) {
            String label = ((LayoutWidget) this.parent).props.getString((short) 30, "");
            markerWidth = getFont().measureString(label);
        } else {
            switch (resolveProps().getIntProp(10885, listElement.getIntProp(10885, 1429))) {
                case 208:
                    markerWidth = 3;
                    break;
                case 1429:
                    markerWidth = getFont().measureString("\u2022");
                    break;
                case 3357:
                    markerWidth = 4;
                    break;
                default:
                    markerWidth = 0;
                    break;
            }
        }
        return markerWidth;
    }

    /**
     * Content height mirroring computeWidth: markers and text controls use the font height,
     * checkboxes and radios their image height, 11844 the font height times rows 8198 (one line
     * when rows is 0 or less), 12887 the caller's fallback; images and specified heights work as
     * in computeWidth.
     */
    public final int computeHeight(int fallback)
    {
        int result = 0;
        if (this.layout.specifiedHeight != 0 && this.layout.specifiedWidth != 0) {
            if (isProxied()) {
                result = getFont().getHeight();
            } else if (this.props.isImage()) {
                result = this.layout.specifiedHeight >= 0 ? this.layout.specifiedHeight : this.props.getHeightValue();
            } else if (this.layout.specifiedHeight < 0) {
                switch (getType()) {
                    case 11667: {
                        switch (this.props.getInputType()) {
                            case 3:
                                result = checkboxImage.getHeight();
                                break;
                            case 4:
                                result = radioImage.getHeight();
                                break;
                            default:
                                result = getFont().getHeight();
                                break;
                        }
                        break;
                    }
                    case 11729:
                        result = getFont().getHeight();
                        break;
                    case 11844: {
                        int rows;
                        if ((rows = this.props.getIntOrDefault((short) 8198, 1)) > 0) {
                            result = getFont().getHeight() * rows;
                            break;
                        }
                        result = getFont().getHeight();
                        break;
                    }
                    case 12887:
                        result = fallback;
                        break;
                    case 268435455:
                        result = fontFor(this.props).getHeight();
                        break;
                    default:
                        break;
                }
            } else {
                result = this.layout.specifiedHeight;
            }
            return result;
        }
        return 0;
    }

    /**
     * Both this and controlMaxWidth measure with useDefault, so in grid measuring an empty field
     * counts 40 pixels rather than all of available.
     */
    public final int controlMinWidth(int available)
    {
        getLayout();
        applyMargins(available, -1);
        return computeWidth(available, true);
    }

    public final int controlMaxWidth(int available)
    {
        getLayout();
        applyMargins(available, -1);
        return computeWidth(available, true);
    }

    /**
     * Widest single-line width including the own box. Without a specified width, inline children
     * add up along a line; block-level children (root groups, grids, spacers), or all children of
     * a floating element, compete on their own, and a block end closes the running line. Hidden
     * elements return available. Example: children 30 and 40, then a root group 100 wide, then 20,
     * give max(100, 70, 20) = 100.
     */
    public int getMaxWidth(int available)
    {
        getLayout();
        applyMargins(available, -1);
        if (this.props != null && this.props.isHidden()) {
            return available;
        }
        if (this.layout.specifiedWidth < 0) {
            available -= (this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight
                    + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0);
        } else if (this.props.hasProp(5542)) {
            this.layout.contentWidth = this.layout.specifiedWidth - ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                    + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
        } else {
            this.layout.contentWidth = this.layout.specifiedWidth;
        }
        int widest = 0;
        int total;
        if (this.layout.specifiedWidth < 0) {
            int lineWidth = 0;
            for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                if (child.props != null && !child.props.isHidden()) {
                    int childWidth;
                    if (child.isControl()) {
                        childWidth = child.controlMaxWidth(available);
                    } else {
                        childWidth = child.getMaxWidth(available);
                    }
                    if (!child.isRootGroup() && !child.isGridLayout() && !child.isSpacer() && (this.props == null || !this.props.isFloating())) {
                        lineWidth += childWidth;
                    } else {
                        widest = Math.max(widest, childWidth);
                    }
                    if (child.isBlockEnd()) {
                        widest = Math.max(widest, lineWidth);
                        lineWidth = 0;
                    }
                }
            }
            total = Math.max(widest, lineWidth);
        } else if (this.props.hasProp(5542)) {
            total = this.layout.specifiedWidth - ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                    + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
        } else {
            total = this.layout.specifiedWidth;
        }
        return total + ((this.layout.marginLeft != 1455 ? this.layout.marginLeft : 0) + this.layout.borderLeft + this.layout.paddingLeft
                + this.layout.paddingRight + this.layout.borderRight + (this.layout.marginRight != 1455 ? this.layout.marginRight : 0));
    }

    public final boolean isDirty()
    {
        return false;
    }

    /**
     * Widens columns first to last until their total reaches target and returns the new total.
     * Columns below a known maximum grow first by an even share, at least 1 and never past their
     * maximum; without any, non-fixed columns grow freely unless limitToMax. It recurses until
     * target is reached or nothing can grow. Example: widths 40 and 40 with maxima 100 and 60 and
     * target 150 become 75 and 60, then 90 and 60.
     */
    public final int distributeWidth(int first, int last, int target, boolean limitToMax)
    {
        int total = 0;
        int growable = 0;
        int flexible = 0;
        for (int col = first; col <= last; col++) {
            total += this.layout.columnWidths[col];
            if (this.layout.columnMaxWidths[col] != Integer.MAX_VALUE && this.layout.columnWidths[col] < this.layout.columnMaxWidths[col]) {
                growable++;
            }
            if (!limitToMax && !this.layout.fixedColumns[col]) {
                flexible++;
            }
        }
        if (total < target && (!limitToMax || growable != 0) && (limitToMax || growable != 0 || flexible != 0)) {
            if (growable > 0) {
                int step;
                if ((step = (target - total) / growable) == 0) {
                    step = 1;
                }
                for (int col = first; col <= last; col++) {
                    if (this.layout.columnMaxWidths[col] != Integer.MAX_VALUE) {
                        int room;
                        if ((room = this.layout.columnMaxWidths[col] - this.layout.columnWidths[col]) >= step) {
                            this.layout.columnWidths[col] += step;
                            total += step;
                        } else if (room > 0) {
                            this.layout.columnWidths[col] += room;
                            total += room;
                        }
                        if (total >= target) {
                            return total;
                        }
                    }
                }
            } else if (flexible > 0) {
                int step;
                if ((step = (target - total) / flexible) == 0) {
                    step = 1;
                }
                for (int col = first; col <= last; col++) {
                    if (!this.layout.fixedColumns[col]) {
                        this.layout.columnWidths[col] += step;
                        total += step;
                    }
                    if (total >= target) {
                        return total;
                    }
                }
            }
            if (growable <= 0 && flexible <= 0) {
                return total;
            }
            return distributeWidth(first, last, target, limitToMax);
        }
        return total;
    }

    /**
     * Used when the columns can't sit side by side. Columns are grouped into bands that fit
     * maxWidth with 2 pixels per column, and each band's widths grow toward maxWidth. Each row's
     * cells are then laid out at their spanned width (capped at maxWidth) and flowed left to
     * right, wrapping to a new visual line when the next cell doesn't fit; cells on a visual line
     * share its height, and lines are 2 pixels apart.
     */
    private void layoutWrappedGrid(int rows, int columns, int maxWidth, boolean refresh, boolean track)
    {
        int widest = 0;
        int rowWidth = 0;
        int first = 0;
        int count = 0;
        for (int col = 0; col < columns; col++) {
            int colWidth = this.layout.columnWidths[col];
            // Example: maxWidth 200 and columns 120, 100 and 50: adding the 100 column would make
            // 222, so column 0 forms a band and columns 1 and 2 (152) the next. A band is limited
            // to its maxima only when its free space per column exceeds 5.
            if (rowWidth + colWidth > maxWidth && count > 0) {
                widest = Math.max(widest, Math.min(distributeWidth(first, first + count - 1, maxWidth - count * 2, (maxWidth - rowWidth) / count > 5), maxWidth));
                count = 0;
                first = col;
                rowWidth = 0;
            }
            rowWidth += colWidth + 2;
            count++;
        }
        if (count > 0) {
            Math.max(widest, Math.min(distributeWidth(first, first + count - 1, maxWidth - count * 2, (maxWidth - rowWidth) / count > 5), maxWidth));
        }
        int[][] widths = new int[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                LayoutWidget cell;
                if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                    widths[row][col] = cell.clampPreferredWidth(maxWidth, cell.getMaxWidth(maxWidth));
                } else {
                    widths[row][col] = 0;
                }
            }
        }
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int lineStart = 0;
            int lineWidth = 0;
            int lineCount = 0;
            int lineHeight = 0;
            for (int col = 0; col < columns; col++) {
                LayoutWidget cell;
                if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                    int cellWidth = 0;
                    int spanEnd = col + cell.props.getIntOrDefault((short) 8203, 1);
                    for (int k = col; k < spanEnd; k++) {
                        cellWidth += this.layout.columnWidths[k];
                    }
                    if (cellWidth > maxWidth) {
                        cellWidth = maxWidth;
                    }
                    // Each cell is invalidated and laid out at its capped width before its height
                    // counts toward the line height.
                    cell.invalidate();
                    cell.getLayout();
                    cell.applyMargins(maxWidth, -1);
                    cell.layoutCell(cellWidth, 0, refresh, track);
                    widths[row][col] = cellWidth;
                    // A cell that doesn't fit closes the current visual line: the cells already on
                    // it get the line's height and consecutive x positions, 2 pixels apart unless
                    // a span reaches the line's end, and y moves down by the line height plus 2.
                    if (lineWidth + cellWidth > maxWidth) {
                        int x = 0;
                        int lineEnd = lineStart + lineCount;
                        for (int k = lineStart; k < lineEnd; k++) {
                            LayoutWidget placed = this.layout.cells[row][k];
                            if (placed != null && placed != spanMarker) {
                                int placedWidth = widths[row][k];
                                placed.setSize(placedWidth, lineHeight);
                                placed.setPosition(x, y);
                                x += placedWidth;
                                if (k + placed.props.getIntOrDefault((short) 8203, 1) < lineEnd) {
                                    x += 2;
                                }
                            }
                        }
                        lineStart = col;
                        lineCount = 0;
                        lineWidth = 0;
                        lineHeight += 2;
                        y += lineHeight;
                        lineHeight = 0;
                    }
                    lineWidth += cellWidth + 2;
                    if (lineHeight < cell.height) {
                        lineHeight = cell.height;
                    }
                }
                lineCount++;
            }
            if (lineCount > 0) {
                int x = 0;
                int lineEnd = lineStart + lineCount;
                for (int k = lineStart; k < lineEnd; k++) {
                    LayoutWidget placed;
                    if ((placed = this.layout.cells[row][k]) != null && placed != spanMarker) {
                        int placedWidth = widths[row][k];
                        placed.setSize(placedWidth, lineHeight);
                        placed.setPosition(x, y);
                        x += placedWidth;
                        if (k + placed.props.getIntOrDefault((short) 8203, 1) < lineEnd) {
                            x += 2;
                        }
                    }
                }
                lineHeight += 2;
                y += lineHeight;
            }
        }
        // lineHeight holds the total height so the enclosing relayout counts it in the content
        // height.
        this.layout.lineHeight = y;
    }

    /**
     * Columns first grow to fill the available width, limited to their maxima when the grid has no
     * specified width. Each cell is laid out at its spanned width including inner spacing, columns
     * widen to the cells' real widths, rows take their tallest single-row cell, and row-spanning
     * cells share any missing height. Finally cells are sized, placed from the cursor with spacing
     * around them, and their children aligned vertically.
     */
    private void layoutGrid(int rows, int columns, int spacing, int total, int offset, int available, boolean refresh, boolean track)
    {
        if (this.layout != null && this.layout.cells != null && this.layout.columnWidths != null && this.layout.rowHeights != null) {
            if (columns > 0 && total < available) {
                distributeWidth(0, columns - 1, available, this.layout.specifiedWidth < 0);
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    LayoutWidget cell;
                    if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                        // Example: columns 50 and 60 with spacing 2 give a two-column cell 112
                        // pixels wide.
                        int colEnd = col + cell.getStyleInt((short) 8203, 1);
                        int cellWidth = 0;
                        for (int k = col; k < colEnd; k++) {
                            cellWidth += this.layout.columnWidths[k];
                            if (spacing != 0 && k < colEnd - 1) {
                                cellWidth += spacing;
                            }
                        }
                        cell.layoutCell(cellWidth, 0, refresh, track);
                        if (cell.getStyleInt((short) 8202, 1) == 1 && this.layout.rowHeights[row] < cell.height) {
                            this.layout.rowHeights[row] = cell.height;
                        }
                    }
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    LayoutWidget cell;
                    if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                        int colSpan;
                        if ((colSpan = cell.getStyleInt((short) 8203, 1)) == 1) {
                            if (this.layout.columnWidths[col] < cell.width) {
                                this.layout.columnWidths[col] = cell.width;
                            }
                        } else {
                            int spanWidth = 0;
                            int gaps = 0;
                            int colEnd = col + colSpan;
                            for (int k = col; k < colEnd; k++) {
                                spanWidth += this.layout.columnWidths[k];
                                if (spacing != 0 && k < colEnd - 1) {
                                    gaps += spacing;
                                }
                            }
                            if (spanWidth + gaps < cell.width) {
                                distributeWidth(col, colEnd - 1, cell.width - gaps, false);
                            }
                        }
                    }
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    LayoutWidget cell;
                    int rowSpan;
                    if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker && (rowSpan = cell.getStyleInt((short) 8202, 1)) > 1) {
                        int rowEnd = row + rowSpan;
                        short cellHeight = cell.height;
                        int spanHeight = 0;
                        for (int k = row; k < rowEnd; k++) {
                            spanHeight += this.layout.rowHeights[k];
                        }
                        if (cellHeight > spanHeight) {
                            // Missing height is split evenly and the remainder goes one pixel each
                            // to the first rows. Example: 7 pixels over 3 rows add 3, 2 and 2.
                            int step = (cellHeight - spanHeight) / rowSpan;
                            int remainder = (cellHeight - spanHeight) % rowSpan;
                            for (int k = row; k < rowEnd; k++) {
                                this.layout.rowHeights[k] += step;
                                if (remainder > 0) {
                                    this.layout.rowHeights[k]++;
                                    remainder--;
                                }
                            }
                        }
                    }
                }
            }
            int startX = this.layout.cursorX + spacing;
            int y = this.layout.cursorY + spacing;
            int x = 0;
            for (int row = 0; row < rows; row++) {
                x = startX;
                for (int col = 0; col < columns; col++) {
                    LayoutWidget cell;
                    if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                        int rowEnd = row + cell.getStyleInt((short) 8202, 1);
                        int cellHeight = 0;
                        for (int k = row; k < rowEnd; k++) {
                            cellHeight += this.layout.rowHeights[k];
                            if (spacing != 0 && k < rowEnd - 1) {
                                cellHeight += spacing;
                            }
                        }
                        int cellWidth = 0;
                        int colEnd = col + cell.getStyleInt((short) 8203, 1);
                        for (int k = col; k < colEnd; k++) {
                            cellWidth += this.layout.columnWidths[k];
                            if (spacing != 0 && k < colEnd - 1) {
                                cellWidth += spacing;
                            }
                        }
                        cell.setSize(cellWidth, cellHeight);
                        cell.setPosition(x, y);
                        cell.alignChildrenVertically();
                    }
                    // x advances by every column's width, empty slots and span markers included,
                    // so later cells line up with their columns.
                    x += this.layout.columnWidths[col];
                    if (spacing != 0) {
                        x += spacing;
                    }
                }
                y += this.layout.rowHeights[row];
                if (spacing != 0) {
                    y += spacing;
                }
            }
            // The width includes the trailing spacing, and lineHeight takes the grid's height so
            // relayout's content height (cursorY plus lineHeight) covers the table.
            int gridWidth = x - this.layout.cursorX;
            this.layout.lineHeight = y - this.layout.cursorY;
            this.layout.contentWidth = gridWidth;
        }
    }

    /**
     * Reflects each cell's x inside the grid: new x is originX + gridRight - (old x + width).
     * Example: gridRight 300 and origin 0 move a cell 50 wide from 10 to 240.
     */
    public final void mirrorGrid(int rows, int columns, int gridRight)
    {
        short originX = this.props.widget.posX;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                LayoutWidget cell;
                if ((cell = this.layout.cells[row][col]) != null && cell != spanMarker) {
                    short cellX = cell.posX;
                    short cellY = cell.posY;
                    cell.setPosition(originX + (gridRight - (cellX + cell.width)), cellY);
                }
            }
        }
    }

    /**
     * Lays out one grid cell at a width chosen by the grid: content width is that width less
     * borders and padding (margins are not taken off), the cell starts a fresh line, its children
     * run from the resume point without force, and its height follows the final cursor and minimum
     * height. The grid sets the position afterwards.
     */
    public final void layoutCell(int availableWidth, int availableHeight, boolean refresh, boolean track)
    {
        resetBounds();
        if (track) {
            this.layout.reset();
            LayoutUtil.markDirty(this);
        }
        if (this.layout.specifiedWidth < 0) {
            this.layout.contentWidth = availableWidth - (this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight);
        } else if (this.props.hasProp(5542)) {
            this.layout.contentWidth = this.layout.specifiedWidth - (this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight);
        } else {
            this.layout.contentWidth = this.layout.specifiedWidth;
        }
        if (this.layout.specifiedHeight >= 0) {
            this.layout.contentHeight = this.layout.specifiedHeight;
            if (this.layout.contentHeight < this.layout.minHeight) {
                this.layout.contentHeight = this.layout.minHeight;
            }
        }
        if (this.props.hasProp(10821)) {
            this.layout.textAlign = this.props.getIntProp(10821, 2055);
        } else if (this.props.hasProp(10079) && this.props.getIntProp(10079, 1994) == 3658) {
            this.layout.textAlign = 2556;
        } else {
            this.layout.textAlign = 2055;
        }
        attachTo(this.layout, null, 0, 0);
        if (this.layout.parentNode == null) {
            this.layout.cursorX = this.layout.borderLeft + this.layout.paddingLeft;
        }
        layoutSiblings(false, refresh, track);
        if (this.layout.specifiedHeight < 0) {
            this.layout.contentHeight = this.layout.cursorY + this.layout.lineHeight;
            if (this.layout.contentHeight < this.layout.minHeight) {
                this.layout.contentHeight = this.layout.minHeight;
            }
        }
        setSize(this.layout.contentWidth + this.layout.borderLeft + this.layout.paddingLeft + this.layout.paddingRight + this.layout.borderRight,
                this.layout.contentHeight + this.layout.borderTop + this.layout.paddingTop + this.layout.paddingBottom + this.layout.borderBottom);
        if (getNextSibling(this) != null || refresh) {
            alignLine(this.layout);
        }
        if (track) {
            this.layout.lineItems.dispose();
            this.layout.lineItems = null;
        }
    }

    /**
     * Absolute right edge of the rightmost control, grid or scrolled child in this subtree; other
     * widgets only pass on their children's maximum, so a childless one of those gives 0.
     */
    public final int getRightmostEdge()
    {
        int right = 0;
        if (!isControl() && !isGridLayout() && !isScrolledChild()) {
            for (LayoutWidget child = (LayoutWidget) this.firstChild; child != null; child = (LayoutWidget) child.nextSibling) {
                int childRight;
                if ((childRight = child.getRightmostEdge()) > right) {
                    right = childRight;
                }
            }
        } else {
            right = absoluteX(this.width);
        }
        return right;
    }

    /**
     * Draws 3-pixel dashes every 6 pixels with solid stroke, cutting the last at end, then
     * restores the stroke. Example: start 0 and end 10 draw 0 to 3 and 6 to 9.
     */
    private void drawHorizontalDashes(int start, int end, int y, Graphics g)
    {
        int x = start;
        int stroke = g.getStrokeStyle();
        g.setStrokeStyle(0);
        for (; x < end; x += 6) {
            if (x + 3 > end) {
                g.drawLine(x, y, end, y);
            } else {
                g.drawLine(x, y, x + 3, y);
            }
        }
        g.setStrokeStyle(stroke);
    }

    /**
     * Vertical counterpart of drawHorizontalDashes along column x from start to end.
     */
    private void drawVerticalDashes(int start, int end, int x, Graphics g)
    {
        int y = start;
        int stroke = g.getStrokeStyle();
        g.setStrokeStyle(0);
        for (; y < end; y += 6) {
            if (y + 3 > end) {
                g.drawLine(x, y, x, end);
            } else {
                g.drawLine(x, y, x, y + 3);
            }
        }
        g.setStrokeStyle(stroke);
    }

    /**
     * Does nothing here; being public and not final, subclasses can override it.
     */
    public void onChange()
    {
    }

    /**
     * True when any bit of flag is set in stateFlags.
     */
    public final boolean hasFlag(int flag)
    {
        if ((this.stateFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * stateFlags is a byte, so only its eight bits exist. Example: setting 16 on 0b00000001 gives
     * 0b00010001, and clearing 1 then leaves 0b00010000.
     */
    public final void setFlag(int flag, boolean value)
    {
        if (value) {
            this.stateFlags |= flag;
            return;
        }
        this.stateFlags &= ~flag;
    }

    /**
     * A page element is told it is hidden before the link is dropped; afterwards the widget has no
     * element, so the kind predicates all return false.
     */
    public final void release()
    {
        if (this.props instanceof MarkupPage) {
            ((MarkupPage) this.props).onHide();
        }
        this.props = null;
    }
}
