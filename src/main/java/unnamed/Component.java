/*
 * Base for a tree of rectangular views: each has an origin relative to its parent and a size, and
 * paints through paintClipped, which narrows the clip to its own area and translates so that
 * paintBackground and paintContent draw in local coordinates. Repaint requests climb the parent
 * chain, each level adding its own origin, until a component with no parent hands them to its host
 * screen. Key handlers return false and lifecycle hooks do nothing until a subclass overrides
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Component
{
    public Component parent;
    public DisplayScreen host;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public int backgroundColor;
    /**
     * Scratch rectangle reused on every paint to receive the overlap of this component and the
     * current clip.
     */
    private final Rect clipBounds = new Rect();

    public final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    public void setSize(int w, int h)
    {
        // onSizeChanged runs before the fields are assigned, so an override still sees the old
        // width and height in the fields and the new ones in its arguments; an unchanged size
        // calls nothing.
        if (w != width || h != height)
        {
            onSizeChanged(w, h);
            width = w;
            height = h;
        }
    }

    public int getViewWidth()
    {
        return width;
    }

    public BrowserPage getModel()
    {
        return null;
    }

    public void setAnchor(int x, int y)
    {
        anchorX = x;
        anchorY = y;
    }

    public void onSizeChanged(int w, int h)
    {
        width = w;
        height = h;
    }

    public void paintClipped(Graphics g)
    {
        // Save current clip
        int oldClipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Component's area
        int compX = originX;
        int compY = originY;
        int compW = width;
        int compH = height;

        // Check intersection
        if (!Rect.intersect(
                compX, compY, compW, compH,
                oldClipX, clipY, clipWidth, clipHeight,
                clipBounds))
        {
            return; // Nothing visible to paint
        }

        // Get translation
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();

        // Apply clip
        g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

        // Apply translation
        g.translate(compX, compY);

        try
        {
            paintBackground(g);
            paintContent(g);
        }
        finally
        {
            // Restore translation
            g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());

            // Restore clip
            g.setClip(oldClipX, clipY, clipWidth, clipHeight);
        }
    }

    public void paintBackground(Graphics g)
    {
        // -2 means no background fill
        if (backgroundColor != -2)
        {
            g.setColor(backgroundColor);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void paintContent(Graphics g) { }

    public void invalidateRect(int x, int y, int w, int h)
    {
        if (parent != null)
        {
            // Offsets the area into parent space: a child at origin (10, 20) invalidating (0, 0,
            // 5, 5) passes (10, 20, 5, 5) up; with neither parent nor host the request is dropped.
            parent.invalidateRect(originX+x, originY+y, w, h);
        }
        else if (host != null)
        {
            host.invalidateRect(originX+x, originY+y, w, h);
        }
    }

    public void invalidateAll()
    {
        invalidateRect(0, 0, width, height);
    }

    public boolean onKeyPressed(int x, int y)
    {
        return false;
    }

    public boolean onKeyReleased(int x, int y)
    {
        return false;
    }

    public boolean onKeyRepeated(int x, int y)
    {
        return false;
    }

    public void onShow() { }

    public void onHide() { }

    public void onUpdate() { }

    public void onClose() { }

    public void onDetach() { }
}
