package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The pointer navigator of a paint-command page (PaintPage). In the page's
 * own layer it tracks the focus area under the pointer: its control becomes
 * the active one (getCursorIndex()), the area's rectangles are the highlight,
 * and keys go to the control. In the zoomed-out layer (scaled) the pointer is
 * a frame of the size of the zoomed-in view.
 */
public final class PaintPointerNavigator extends Widget
{
    /** Focus-area opcodes: a list of rectangles, and a single rectangle. */
    private static final int AREA_RECTS = 101;
    private static final int AREA_RECT = 103;

    /** Size of the zoomed-in view in the scaled layer's coordinates. */
    public int scaledWidth;
    public int scaledHeight;

    /** The page's controls. */
    public ControlList controls;

    /** The focus area under the pointer, or -1. */
    public int cursor = -1;

    /** -1 while the paint pass adds the active control's images to the highlight. */
    public long sequenceId = 0L;

    /** The control of the focus area under the pointer; > -1 while a control is active. */
    public int activeIndex = -1;

    private final boolean scaled;
    private long paintCount = 0L;

    public PaintPointerNavigator(BrowserPage page, boolean scaled)
    {
        super(page);
        this.scaled = scaled;
    }

    public final int getCursorIndex()
    {
        return activeIndex;
    }

    /** Adds a painted region of the active control to the highlight. */
    public final void addRegion(int x, int y, int w, int h)
    {
        subtractRect(new Rect(x, y, w, h), true);
    }

    /**
     * Finds what is under the pointer. Returns true when that did not change,
     * so that a pointer moving in steps goes on until it reaches something new.
     */
    public final boolean handleEvent(int x, int y, boolean update)
    {
        if (scaled)
        {
            return true;
        }
        int area = areaAt(x, y);
        if (area == cursor)
        {
            return true;
        }
        if (update)
        {
            setArea(area);
        }
        return false;
    }

    private void setArea(int area)
    {
        cursor = area;
        activeIndex = -1;
        rects.removeAllElements();
        if (area < 0)
        {
            return;
        }
        PaintPage page = (PaintPage) host;
        ByteStream stream = page.sectionReader;
        try
        {
            int offset = page.focusAreas.getRecordOffset(area);
            int tag = stream.readByte(offset) & 0xFF;
            activeIndex = stream.readShort(offset + 1);
            if (tag == AREA_RECT)
            {
                Rect rect = new Rect();
                stream.readRect(offset + 3, rect);
                subtractRect(rect, true);
            }
            else if (tag == AREA_RECTS)
            {
                int count = stream.readShortAt(offset + 3);
                for (int i = 0; i < count; i++)
                {
                    Rect rect = new Rect();
                    stream.readRect(offset + 5 + i * 8, rect);
                    subtractRect(rect, true);
                }
            }
        }
        catch (RuntimeException e)
        {
        }
        // the next paint adds the control's images to the highlight
        sequenceId = -1L;
    }

    /** The focus area whose rectangles contain the point, or -1. */
    private int areaAt(int x, int y)
    {
        PaintPage page = (PaintPage) host;
        if (page.focusAreas == null || page.sectionReader == null)
        {
            return -1;
        }
        ByteStream stream = page.sectionReader;
        Rect rect = new Rect();
        try
        {
            int offset;
            for (int i = 0; (offset = page.focusAreas.getRecordOffset(i)) > 0; i++)
            {
                int tag = stream.readByte(offset) & 0xFF;
                if (tag == AREA_RECT)
                {
                    stream.readRect(offset + 3, rect);
                    if (rect.contains(x, y))
                    {
                        return i;
                    }
                }
                else if (tag == AREA_RECTS)
                {
                    int count = stream.readShortAt(offset + 3);
                    for (int j = 0; j < count; j++)
                    {
                        stream.readRect(offset + 5 + j * 8, rect);
                        if (rect.contains(x, y))
                        {
                            return i;
                        }
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            // past the last focus area
        }
        return -1;
    }

    public final void paintAt(Graphics g, int x, int y)
    {
        if (scaled)
        {
            // the part of the page that zooming in shows
            int color = g.getColor();
            g.setColor(0x0000FF);
            g.drawRect(x, y, scaledWidth - 1, scaledHeight - 1);
            g.setColor(color);
            return;
        }
        super.paintAt(g, x, y);
        if (sequenceId == -1L)
        {
            sequenceId = ++paintCount;
        }
    }

    public final int getWidth()
    {
        return scaled ? scaledWidth : super.getWidth();
    }

    public final int getHeight()
    {
        return scaled ? scaledHeight : super.getHeight();
    }

    /** Keys go to the active control first. */
    public final boolean onKeyAction(int key, int flag)
    {
        super.onKeyAction(key, flag);
        if (activeIndex > -1 && controls != null)
        {
            return controls.dispatchEvent(activeIndex, cursor, key, flag);
        }
        return false;
    }

    public final boolean checkSlot(int slot)
    {
        return false;
    }

    public final boolean isHidden()
    {
        return scaled || cursor < 0;
    }

    public final boolean isHovered()
    {
        if (activeIndex < 0 || controls == null)
        {
            return false;
        }
        // text fields and text areas take typing
        FormField field = controls.createCursor(activeIndex, cursor);
        int inputType = field.getInputType();
        return inputType == 1 || inputType == 2 || field.getTag() == 11844;
    }

    public final boolean isPressedOnly()
    {
        return activeIndex > -1;
    }

    public final boolean isHeld(int key, int flag)
    {
        return consumeHold(key, flag);
    }

    public final boolean isTouched(int key, int flag)
    {
        return isHoldReady(key, flag);
    }
}
