/*
 * Paints a scroll thumb whose length and offset scale with the ratio of track size to range: along
 * the y axis for orientation 1, otherwise along the x axis. setRange asks the target to repaint
 * the bar when the thumb moves or resizes. The thumb is filled with an ARGB color through
 * DirectGraphics when that is available; otherwise a prebuilt pixel tile is repeated with drawRGB.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends LayoutWidget
{
    private Component target;
    private int thumbPos;
    private int value;
    private int thumbLength;
    private int range;
    private int orientation;
    private int trackSize;
    private int trackLength;
    private static final int patternSize;
    private static final int[] pattern;
    
    static {
        // Must be set before createPattern, which sizes its tile as patternSize squared; it equals
        // the thumb width inside a one-pixel outline.
        patternSize = TitleBarPage.scrollBarWidth - 2;
        pattern = createPattern();
    }
    
    public ScrollBar(final Component target, final int orientation)
    {
        this.thumbPos = 0;
        this.value = 0;
        this.target = target;
        this.orientation = orientation;
    }
    
    public final void setPreferredSize(final int newWidth, final int newHeight)
    {
        // The update methods read the current height and width rather than their arguments, so
        // they have to run after setSize.
        this.setSize((short)newWidth, (short)newHeight);
        this.updateHorizontal(newHeight);
        this.updateVertical(newWidth);
    }
    
    public final void updateHorizontal(final int newHeight)
    {
        this.trackSize = super.height;
        if (this.range != 0 && this.orientation == 1)
        {
            // Height 100 and range 400 give length 100 * 99 / 400 + 3 = 27 and, at value 200,
            // offset 200 * 100 / 400 + 1 = 51.
            this.thumbLength = this.trackSize * (super.height - 1) / this.range + 3;
            this.thumbPos = this.value * this.trackSize / this.range + 1;
        }
    }
    
    public final void updateVertical(final int newWidth)
    {
        this.trackLength = super.width;
        if (this.range != 0 && this.orientation == 0)
        {
            this.thumbLength = this.trackLength * (super.width - 1) / this.range + 1;
            this.thumbPos = this.value * this.trackLength / this.range + 1;
        }
    }
    
    public final void setValue(final int value)
    {
        // An unchanged value returns early. With range 0 only the value is stored, and no repaint
        // is requested in either case.
        if (value == this.value)
        {
            return;
        }
        this.value = value;
        if (this.range != 0)
        {
            if (this.orientation == 1)
            {
                this.thumbPos = value * this.trackSize / this.range + 1;
                return;
            }
            this.thumbPos = value * this.trackLength / this.range + 1;
        }
    }
    
    public final void setRange(final int range)
    {
        if (range == this.range)
        {
            return;
        }
        // A range of 0 is ignored and the old range kept, so the divisions below never divide by
        // zero.
        if (range != 0)
        {
            this.range = range;
            final int thumbLength = this.thumbLength;
            final int thumbPos = this.thumbPos;
            if (this.orientation == 1)
            {
                this.thumbLength = this.trackSize * (super.height - 1) / this.range + 3;
                this.thumbPos = this.value * this.trackSize / this.range + 1;
            }
            else
            {
                this.thumbLength = this.trackLength * (super.width - 1) / this.range + 1;
                this.thumbPos = this.value * this.trackLength / this.range + 1;
            }
            if (this.thumbLength != thumbLength || this.thumbPos != thumbPos)
            {
                this.renderFull();
            }
        }
    }
    
    public final void renderFull()
    {
        this.target.invalidateRect(super.posX, super.posY, super.width, super.height);
    }
    
    public final void paintContent(final Graphics graphics, final LayoutState layoutState, final boolean b)
    {
        // The caller's color and stroke are restored afterwards; stroke 0 is Graphics.SOLID.
        final int color = graphics.getColor();
        final int strokeStyle = graphics.getStrokeStyle();
        graphics.setStrokeStyle(0);
        if (this.orientation == 1)
        {
            // With orientation 1 the thumb is hidden when it would fill the whole track.
            if (this.thumbLength < this.trackSize)
            {
                drawHorizontalThumb(graphics, this.thumbPos - 1, super.height, this.thumbLength);
            }
        }
        else
        {
            drawVerticalThumb(graphics, this.thumbPos - 1, super.width, this.thumbLength);
        }
        graphics.setColor(color);
        graphics.setStrokeStyle(strokeStyle);
    }
    
    private static void drawHorizontalThumb(final Graphics graphics, int start, final int trackEnd, int length)
    {
        // Keeps the thumb inside the track. A start at or past the end moves back by length, and
        // length is trimmed to end at trackEnd, so start 90 with length 20 and end 100 leaves
        // length 10.
        if (start < 0)
        {
            start = 0;
        }
        else if (start >= trackEnd)
        {
            start = trackEnd - length;
        }
        if (length + start >= trackEnd)
        {
            length -= length + start - trackEnd;
        }
        graphics.setColor(16777215);
        graphics.drawRect(0, start, TitleBarPage.scrollBarWidth - 1, length - 1);
        if (TitleBarPage.hasDirectGraphics)
        {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1150917018);
            graphics.fillRect(1, start + 1, TitleBarPage.scrollBarWidth - 2, length - 2);
        }
        else if (pattern != null)
        {
            // Square tiles run along the track, and the last one is cut to the remainder; length
            // 27 with a 6-pixel tile gives 4 tiles and a 1-pixel row. Passing true to drawRGB
            // makes the tile's alpha blend.
            final int tiles = (length - 2) / patternSize;
            final int rest = (length - 2) % patternSize;
            int i = start + 1;
            for (int tile = 0; tile < tiles; ++tile)
            {
                graphics.drawRGB(pattern, 0, patternSize, 1, i, patternSize, patternSize, true);
                i += patternSize;
            }
            if (rest > 0)
            {
                graphics.drawRGB(pattern, 0, patternSize, 1, i, patternSize, rest, true);
            }
        }
    }
    
    private static void drawVerticalThumb(final Graphics graphics, int start, final int trackEnd, int length)
    {
        // Same clamping, outline and tiling as drawHorizontalThumb, with x and y swapped.
        if (start < 0)
        {
            start = 0;
        }
        else if (start >= trackEnd)
        {
            start = trackEnd - length;
        }
        if (length + start >= trackEnd)
        {
            length -= length + start - trackEnd;
        }
        graphics.setColor(16777215);
        graphics.drawRect(start, 0, length - 1, TitleBarPage.scrollBarWidth - 1);
        if (TitleBarPage.hasDirectGraphics)
        {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1150917018);
            graphics.fillRect(start + 1, 1, length - 2, TitleBarPage.scrollBarWidth - 2);
        }
        else if (pattern != null)
        {
            final int tiles = (length - 2) / patternSize;
            final int rest = (length - 2) % patternSize;
            int i = start + 1;
            for (int tile = 0; tile < tiles; ++tile)
            {
                graphics.drawRGB(pattern, 0, patternSize, i, 1, patternSize, patternSize, true);
                i += patternSize;
            }
            if (rest > 0)
            {
                graphics.drawRGB(pattern, 0, patternSize, i, 1, rest, patternSize, true);
            }
        }
    }
    
    // translucent fill tile, only needed without DirectGraphics
    private static synchronized int[] createPattern()
    {
        // With DirectGraphics present the tile stays null and is never read; each pixel holds the
        // ARGB value that path uses.
        if (!TitleBarPage.hasDirectGraphics)
        {
            final int[] array = new int[ScrollBar.patternSize * ScrollBar.patternSize];
            for (int i = 0; i < array.length; ++i)
            {
                array[i] = -1150917018;
            }
            return array;
        }
        return null;
    }
}
