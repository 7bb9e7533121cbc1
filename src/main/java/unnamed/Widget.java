/*
 * Base for an on-page pointer overlay bound to a BrowserPage: it draws one of three cursor images,
 * tracks a press-and-hold on key 1029, and keeps a list of rectangles it outlines. subtractRect
 * feeds new rectangles through a work queue that drops, merges, trims or splits them against the
 * stored list, and may flag new entries in a 64-bit dirty mask. paintAt draws those outlines with
 * paintRects and then the cursor, which appears only while the page zoom level is 0. Subclasses
 * supply hit tests and state queries through the abstract methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    /**
     * Loaded once by the static block; any may be null, in which case the size falls back to 8 and
     * the cursor is drawn with lines.
     */
    public static Image pointerImage;
    public static Image handImage;
    public static Image editImage;
    public BrowserPage host;
    /**
     * Starts with all 64 bits set; markDirty only ever adds bits.
     */
    public long dirtyMask = -1;
    /**
     * -1 means no hold is running; startHold sets it and consumeHold clears it.
     */
    public long holdStartTime = -1;

    /**
     * Scratch pixel rows for the top (A) and bottom (B) outline edges, kept between paints and
     * replaced only by longer arrays; the v masks do the same for the left and right columns.
     */
    private int[] hMaskA = null;
    private int[] hMaskB = null;

    private int[] vMaskA = null;
    private int[] vMaskB = null;
    public Vector rects = new Vector();

    /**
     * Passed to the dialog in fireEvent; a non-null value allows the dialog even without an
     * actionable target.
     */
    public Object dragPayload;

    static {
        pointerImage = BrowserScreen.loadImage("mouse_pointer.png");
        handImage = BrowserScreen.loadImage("mouse_hand.png");
        editImage = BrowserScreen.loadImage("mouse_edit.png");
    }

    public Widget(BrowserPage host) {
        super();
        this.host = host;
    }

    /**
     * Pointer input always goes through handleEvent with the flag set to true.
     */
    public final boolean handlePointer(int x, int y) {
        return this.handleEvent(x, y, true);
    }

    public abstract boolean handleEvent(int x, int y, boolean flag);

    public abstract boolean checkSlot(int slot);

    public abstract boolean isHidden();

    public abstract boolean isHovered();

    public abstract boolean isPressedOnly();

    /**
     * Key 1029 starts the hold timer; the base class never reports a key as handled.
     */
    public boolean onKeyAction(int key, int flag) {
        if (key == 1029) {
            this.startHold();
        }

        return false;
    }

    public final void startHold() {
        this.holdStartTime = System.currentTimeMillis();
    }

    public abstract boolean isHeld(int hold, int flag);

    public abstract boolean isTouched(int key, int flag);

    /**
     * Succeeds once per hold: after 500 ms it clears the start time, so a second call returns
     * false until startHold runs again. With a hold started at t=1000, a call at 1400 gives false
     * and one at 1500 gives true.
     */
    public final boolean consumeHold(int key, int flag) {
        if (key == 1029 && this.holdStartTime != -1 && System.currentTimeMillis() - this.holdStartTime >= 500) {
            this.holdStartTime = -1;
            return true;
        }

        return false;
    }

    /**
     * Same 500 ms test as consumeHold but leaves the hold running, so it can be polled repeatedly.
     */
    public final boolean isHoldReady(int key, int flag) {
        if (key == 1029 && this.holdStartTime != -1 && System.currentTimeMillis() - this.holdStartTime >= 500) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only for key 1029 while no hold is running; any other key, or 1029 during a
     * hold, gives true.
     */
    public final boolean isNotHolding(int key, int flag) {
        if (key == 1029 && this.holdStartTime == -1) {
            return false;
        }

        return true;
    }

    /**
     * The cursor size comes from the pointer image even when the hand or edit image is the one
     * shown.
     */
    public int getWidth() {
        if (Widget.pointerImage != null) {
            return Widget.pointerImage.getWidth();
        }

        return 8;
    }

    public int getHeight() {
        if (Widget.pointerImage != null) {
            return Widget.pointerImage.getHeight();
        }

        return 8;
    }

    /**
     * Takes rectangles from a queue one at a time and compares each with the stored list; a
     * rectangle that survives every comparison with both sides over 2 px is appended, and markNew
     * flags its index in dirtyMask. The cases below may change stored rectangles in place, remove
     * them, or push new pieces back onto the queue.
     */
    public final void subtractRect(Rect rect, boolean markNew) {
        Vector pending = new Vector();
        pending.addElement(rect);
        Rect overlap = new Rect();
        while (pending.size() != 0) {
            Rect current = (Rect) pending.elementAt(0);
            pending.removeElementAt(0);
            for (int i = 0; i < this.rects.size(); ++i) {
                Rect other = (Rect) this.rects.elementAt(i);
                if (current.intersect(other, overlap)) {
                    // The pending rectangle lies wholly inside a stored one, so it adds nothing
                    // and is dropped.
                    if (current.x == overlap.x && current.y == overlap.y && current.width == overlap.width && current.height == overlap.height) {
                        current = null;
                        break;
                    }

                    // A stored rectangle lies wholly inside the pending one; it is removed and i
                    // steps back so the element moved into index i is still checked.
                    if (other.x == overlap.x && other.y == overlap.y && other.width == overlap.width && other.height == overlap.height) {
                        this.rects.removeElementAt(i);
                        --i;
                        continue;
                    }

                    // Both share a full width or full height along the overlap, so
                    // current.union(other) replaces the pair and is itself queued for checking.
                    if (current.width == other.width && current.width == overlap.width || current.height == other.height && current.height == overlap.height) {
                        Rect merged = current.union(other);
                        this.rects.removeElementAt(i);
                        pending.addElement(merged);
                        current = null;
                        break;
                    }

                    // The overlap spans a full side of the stored rectangle: trim it and queue it again
                    if (overlap.width == other.width || overlap.height == other.height) {
                        if (overlap.width == other.width) {
                            if (overlap.y == other.y) {
                                other.y = overlap.y + overlap.height;
                            }

                            other.height = other.height - overlap.height;
                        } else if (overlap.height == other.height) {
                            if (overlap.x == other.x) {
                                other.x = overlap.x + overlap.width;
                            }

                            other.width = other.width - overlap.width;
                        }

                        this.rects.removeElementAt(i);
                        --i;
                        pending.addElement(other);
                        continue;
                    }

                    // The overlap spans the pending rectangle's full width or height: it is
                    // trimmed the same way and requeued, so it meets the whole list again on its
                    // next pass.
                    if (overlap.width == current.width || overlap.height == current.height) {
                        if (overlap.width == current.width) {
                            if (overlap.y == current.y) {
                                current.y = overlap.y + overlap.height;
                            }

                            current.height = current.height - overlap.height;
                        } else if (overlap.height == current.height) {
                            if (overlap.x == current.x) {
                                current.x = overlap.x + overlap.width;
                            }

                            current.width = current.width - overlap.width;
                        }

                        pending.addElement(current);
                        break;
                    }

                    // Overlaps that reach a full side of either rectangle leave the pair unchanged
                    // here.
                    if (overlap.width >= current.width || overlap.height >= current.height) {
                        continue;
                    }

                    if (overlap.width >= other.width || overlap.height >= other.height) {
                        continue;
                    }

                    // Two rectangles crossing at a corner are split into three: the upper one
                    // keeps the rows above the overlap, the lower one the rows below, and a band
                    // across both widths takes the overlap rows. For example (0,0,10,10) and
                    // (5,5,10,10) overlap at (5,5,5,5) and become (0,0,10,5), (5,10,10,5) and the
                    // band (0,5,15,5).
                    overlap.x = Math.min(current.x, other.x);
                    overlap.width = Math.max(current.x + current.width, other.x + other.width) - overlap.x;
                    Rect upper = current.y >= other.y ? other : current;
                    Rect lower = upper == current ? other : current;
                    upper.height = upper.height - overlap.height;
                    lower.y = overlap.y + overlap.height;
                    lower.height = lower.height - overlap.height;
                    pending.addElement(current);
                    pending.addElement(other);
                    pending.addElement(new Rect(overlap.x, overlap.y, overlap.width, overlap.height));
                    current = null;
                    this.rects.removeElementAt(i);
                    break;
                }
            }

            // Drops a pending rectangle that was absorbed, or one 2 px or less wide or tall, so a
            // 3 by 3 remainder is kept but a 2 by 40 strip is not.
            if (current == null || (current.width <= 2 || current.height <= 2)) {
                continue;
            }

            this.rects.addElement(current);
            if (!markNew) {
                continue;
            }

            this.markDirty(this.rects.size() - 1);
        }
    }

    /**
     * The outline is skipped when hidden or not visible, but the cursor is still attempted;
     * paintCursor applies its own enabled check.
     */
    public void paintAt(Graphics g, int x, int y) {
        if (!this.isHidden() && this.isVisible()) {
            this.paintRects(g);
        }

        this.paintCursor(g, x, y);
    }

    /**
     * Hovered wins over pressed-only; anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's
     * top-left corner sits at the pointer point.
     */
    public final void paintCursor(Graphics g, int x, int y) {
        if (this.isEnabled()) {
            Image cursor = this.isHovered() ? Widget.editImage :
                    (this.isPressedOnly() ? Widget.handImage : Widget.pointerImage);
            if (cursor != null) {
                g.drawImage(cursor, x, y, 20);
                return;
            }

            // Without an image, five short lines form a small arrow with its tip at (x, y).
            g.drawLine(x, y, x + 4, y);
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x, y, x + 4, y + 4);
            g.drawLine(x + 1, y, x + 5, y + 4);
            g.drawLine(x, y + 1, x + 4, y + 5);
        }
    }

    // Draws the outline of each rectangle, leaving gaps where it touches another one
    public final void paintRects(Graphics g) {
        if (this.isHidden()) {
            return;
        }

        // The clip and translation are saved so the finally block can restore both whatever
        // happens while drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The translation is reset to 0 for drawClipped, and translateX and translateY are added
        // back to each drawn position, so outlines land where they would under the caller's
        // translation.
        g.translate(-translateX, -translateY);

        try {
            int count = this.rects.size();
            Rect overlap = new Rect();
            int i;
            for (i = 0; i < count; ++i) {
                Rect rect = (Rect) this.rects.elementAt(i);
                int x = rect.x;
                int y = rect.y;
                int width = rect.width;
                int height = rect.height;
                int hLength = width + 4;
                int vLength = height + 4;
                // The arrays are refilled for every rectangle, so earlier gaps never carry over
                // into the next outline.
                if (this.hMaskA == null || this.hMaskA.length < hLength) {
                    this.hMaskA = new int[hLength];
                    this.hMaskB = new int[hLength];
                }

                if (this.vMaskB == null || this.vMaskB.length < vLength) {
                    this.vMaskB = new int[vLength];
                    this.vMaskA = new int[vLength];
                }

                int j;
                for (j = 0; j < hLength; ++j) {
                    // Every pixel starts as the outline colour; an entry set to 0 below becomes
                    // fully transparent because drawRGB is called with processAlpha true, which is
                    // how gaps are cut.
                    this.hMaskA[j] = this.hMaskB[j] = -16471819;
                }

                for (j = 0; j < vLength; ++j) {
                    this.vMaskA[j] = this.vMaskB[j] = -16471819;
                }

                for (j = 0; j < count; ++j) {
                    if (i == j) {
                        continue;
                    }

                    Rect other = (Rect) this.rects.elementAt(j);
                    // Only neighbours that intersectionWithMargin reports within the 4 px margin
                    // open gaps in this outline.
                    if (!rect.intersectionWithMargin(other.x, other.y, other.width, other.height, overlap, 4)) {
                        continue;
                    }

                    // A zero or negative overlap width is treated as a distance: the outline grows
                    // by it toward the neighbour, moving x left when the overlap starts at the
                    // left edge or widening the rectangle otherwise, and the gap becomes a 1 px
                    // column there. For example, a width of -3 at left edge 10 moves x to 7.
                    if (overlap.width <= 0) {
                        if (overlap.x == x) {
                            x += overlap.width;
                            overlap.x = x;
                        } else {
                            overlap.x = x + (width -= overlap.width);
                        }

                        overlap.width = 1;
                    }

                    // The same handling vertically, moving y up or growing the height.
                    if (overlap.height <= 0) {
                        if (overlap.y == y) {
                            y += overlap.height;
                            overlap.y = y;
                        } else {
                            overlap.y = y + (height -= overlap.height);
                        }

                        overlap.height = 1;
                    }

                    int right = x + width;
                    int bottom = y + height;
                    int overlapRight = overlap.x + overlap.width;
                    int overlapBottom = overlap.y + overlap.height;
                    // Where the neighbour spans the top edge, the top mask is cleared from 2 px
                    // inside the overlap's left end to 2 px before its right end, so the corner
                    // pixels stay drawn.
                    if (overlap.y <= y && y <= overlapBottom) {
                        int k = overlap.x + 2;
                        while (k < overlapRight - 2) {
                            this.hMaskA[k - x] = 0;
                            ++k;
                        }
                    }

                    if (overlap.y <= bottom && bottom <= overlapBottom) {
                        int k = overlap.x + 2;
                        while (k < overlapRight - 2) {
                            this.hMaskB[k - x] = 0;
                            ++k;
                        }
                    }

                    // Left-side gaps open only when the left edges differ, so rectangles stacked
                    // with aligned left sides keep that side; the right-side test compares right
                    // edges the same way.
                    if (overlap.x <= x && x <= overlapRight && x != other.x) {
                        int k = overlap.y + 1;
                        while (k < overlapBottom - 2) {
                            this.vMaskA[k - y] = 0;
                            ++k;
                        }
                    }

                    if (overlap.x <= right && right <= overlapRight && right != other.x + other.width) {
                        int k = overlap.y + 1;
                        while (k < overlapBottom - 2) {
                            this.vMaskB[k - y] = 0;
                            ++k;
                        }
                    }
                }

                // Each edge is drawn two pixels thick: the top from hMaskA, the bottom from
                // hMaskB, the left from vMaskA and the right from vMaskB; columns use a scan
                // length of 1, so row r reads mask entry r.
                int drawX = x + translateX;
                int drawY = y + translateY;
                drawClipped(g, this.hMaskA, width, drawX, drawY, width, 1);
                drawClipped(g, this.hMaskA, width, drawX, drawY + 1, width, 1);
                int bottomY = drawY + height - 1;
                drawClipped(g, this.hMaskB, width, drawX, bottomY, width, 1);
                drawClipped(g, this.hMaskB, width, drawX, --bottomY, width, 1);
                drawClipped(g, this.vMaskA, 1, drawX, drawY, 1, height);
                drawClipped(g, this.vMaskA, 1, drawX + 1, drawY, 1, height);
                int rightX = drawX + width - 1;
                drawClipped(g, this.vMaskB, 1, rightX, drawY, 1, height);
                drawClipped(g, this.vMaskB, 1, --rightX, drawY, 1, height);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            g.translate(translateX, translateY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * drawRGB of the part of a mask row or column inside the clip (the translation is 0 here): drawRGB
     * writes no pixel outside the clip, and MicroEmulator's throws for one outside its image.
     */
    private static void drawClipped(Graphics g, int[] mask, int scan, int x, int y, int width, int height) {
        // For example, a row starting at x 10 with the clip starting at 15 begins drawing at 15
        // with mask offset 5, so each pixel still matches its mask entry.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            g.drawRGB(mask, left - x + (top - y) * scan, scan, left, top, right - left, bottom - top, true);
        }
    }

    /**
     * A long shift uses only the low six bits of bit, so bit 64 sets bit 0 again.
     */
    public final void markDirty(int bit) {
        this.dirtyMask |= 1L << bit;
    }

    /**
     * These default hooks do nothing, report no child, and report not modal and visible.
     */
    public Element getChild() {
        return null;
    }

    public void onDetach() {
    }

    public void onAttach() {
    }

    public boolean isModal() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    /**
     * The cursor drawing depends on this: only zoom level 0 counts as enabled.
     */
    public final boolean isEnabled() {
        if (this.host.zoomLevel == 0) {
            return true;
        }

        return false;
    }

    public void onEvent(FormField field, int x, int y) {
    }

    /**
     * Delegates the lookup at (x, y) to the page's image cache.
     */
    public final Object getAttribute(int x, int y) {
        return this.host.imageCache.getItemAt(x, y);
    }

    /**
     * Opens dialog 206 with the target and the drag payload only when there is an actionable
     * target or a payload, the page's base URL is not empty, and the page is not a web app; a null
     * target is still placed in the array.
     */
    public final void fireEvent(FormField target) {
        boolean emptyUrl = StringUtil.isEmpty(this.host.getBaseUrl());
        boolean hasAction = target != null && (target.isActionable() || (target.getAction() != null));

        if ((hasAction || this.dragPayload != null) && (!emptyUrl && !this.host.isWebApp)) {
            new DialogScreen(206, BrowserScreen.getInstance(), null, null, new Object[]{target, dragPayload}).show();
        }
    }
}
