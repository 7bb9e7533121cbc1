package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle in page or screen coordinates, used for clipping, dirty regions and hit areas.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setFrom(Rect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public final void clear() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    public final boolean contains(int px, int py) {
        return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
    }

    /**
     * Stores the common part of this rectangle and the given one in out; true if it is not empty.
     */
    public final boolean intersect(int x, int y, int width, int height, Rect out) {
        return intersect(this.x, this.y, this.width, this.height, x, y, width, height, out);
    }

    public final boolean intersect(Rect other, Rect out) {
        return intersect(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height, out);
    }

    /**
     * Like intersect, but also accepts rectangles that are apart by less than margin pixels;
     * out then gets a width or height of zero or less (the gap, negated).
     */
    public final boolean intersectionWithMargin(int x, int y, int width, int height, Rect out, int margin) {
        int left = this.x > x ? this.x : x;
        int top = this.y > y ? this.y : y;
        int right = this.x + this.width < x + width ? this.x + this.width : x + width;
        int bottom = this.y + this.height < y + height ? this.y + this.height : y + height;
        out.x = left;
        out.y = top;
        out.width = right - left;
        out.height = bottom - top;
        return out.width > -margin && out.height > -margin;
    }

    /**
     * Stores the bounding box of this rectangle and the given one in out.
     */
    public final void union(Rect other, Rect out) {
        int left = this.x < other.x ? this.x : other.x;
        int top = this.y < other.y ? this.y : other.y;
        int right = this.x + this.width > other.x + other.width ? this.x + this.width : other.x + other.width;
        int bottom = this.y + this.height > other.y + other.height ? this.y + this.height : other.y + other.height;
        out.set(left, top, right - left, bottom - top);
    }

    /**
     * Grows this rectangle to cover the given one.
     */
    public final void union(int x, int y, int width, int height) {
        int right = this.x + this.width > x + width ? this.x + this.width : x + width;
        int bottom = this.y + this.height > y + height ? this.y + this.height : y + height;
        if (x < this.x) {
            this.x = x;
        }
        if (y < this.y) {
            this.y = y;
        }
        this.width = right - this.x;
        this.height = bottom - this.y;
    }

    /**
     * Grows this rectangle to cover the given one (or takes it over if this one is empty) and returns this.
     */
    public final Rect union(Rect other) {
        if (this.width == 0 || this.height == 0) {
            setFrom(other);
        } else {
            union(other.x, other.y, other.width, other.height);
        }
        return this;
    }

    /**
     * True if the two rectangles overlap.
     */
    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True if the point (px, py) lies inside the rectangle.
     */
    public static final boolean containsPoint(int px, int py, int x, int y, int width, int height) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Stores the common part of the two rectangles in out; true if it is not empty.
     */
    public static final boolean intersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, Rect out) {
        int left = x1 > x2 ? x1 : x2;
        int top = y1 > y2 ? y1 : y2;
        int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
        int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
        if (right <= left || bottom <= top) {
            out.set(left, top, 0, 0);
            return false;
        }
        out.set(left, top, right - left, bottom - top);
        return true;
    }

    /**
     * Narrows the clip of g to the rectangle; true if something of it is left to paint.
     * The caller saves and restores the clip.
     */
    public static final boolean clipVisible(int x, int y, int width, int height, Graphics g) {
        g.clipRect(x, y, width, height);
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }
}
