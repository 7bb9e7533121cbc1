/*
 * Draws a splash-screen progress bar in a style chosen by an integer property: a scrolling tile
 * strip, a tick that steps or follows download progress, a solid fill, or a tick driven by
 * RangeListener byte counts. The constructor loads the images for that style and starts a 120 ms
 * Timer that repaints through renderFull, except in modes 4 and 6; onChange paints once more and
 * stops it. Right-to-left layout mirrors each style. The static accessors expose private state to
 * the anonymous timer task.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashProgressBar extends LayoutWidget
    implements RangeListener
{
    /**
     * Replaced in the constructor by the property value, which defaults to 0; modes 0 and 5 load
     * no images, and paintProgress draws nothing for 0.
     */
    private int mode = 1;
    private int frame = 0;
    private int segmentWidth;
    private int leftCapWidth;
    private boolean reversed = false;
    /**
     * Bytes reported through onEnd and the total from onStart; mode 6 places its tick at their
     * ratio.
     */
    private long accumulated = 0L;
    private long maxValue = 0L;
    private int downloadIndex = -1;
    private long lastPaintTime = 0L;
    /**
     * Tick offset from the last mode 2 paint, which the timer compares against to skip small
     * moves.
     */
    private int lastOffset = 0;
    private Timer refreshTimer;
    private Image tickBackImage;
    private Image tickImage;
    private Image fillImage;
    private Image leftImage;
    private Image rightImage;

    private SplashProgressBar()
    {
        resetBounds();
    }

    public SplashProgressBar(Element props)
    {
        this();
        this.props = props;
        // Text direction is applied before the right-to-left flag is read, and the flag then stays
        // fixed for the life of the bar.
        nWeb.getInstance().applyTextDirection();
        BrowserScreen.getInstance();
        reversed = BrowserScreen.isRightToLeft();

        mode = this.props.getIntOrDefault((short) 8207, 0);
        switch (mode)
        {
        case 1:
            fillImage = BrowserScreen.loadImage("splashProgressBarCont.png");
            leftImage = BrowserScreen.loadImage("splashProgressBarContL.png");
            rightImage = BrowserScreen.loadImage("splashProgressBarContR.png");
            segmentWidth = fillImage.getWidth();
            break;

        case 2:
            // Falls through to load the same tick images as modes 3 and 6.
            readDownloadIndex();

        case 3:
        case 6:
            tickImage = BrowserScreen.loadImage("splashProgressBarTick.png");
            tickBackImage = BrowserScreen.loadImage("splashProgressBarTickB.png");
            fillImage = BrowserScreen.loadImage("splashProgressBarTickF.png");
            leftImage = BrowserScreen.loadImage("splashProgressBarTickL.png");
            rightImage = BrowserScreen.loadImage("splashProgressBarTickR.png");
            leftCapWidth = leftImage.getWidth();
            segmentWidth = fillImage.getWidth();
            break;

        case 4:
            readDownloadIndex();

            fillImage = BrowserScreen.loadImage("splashProgressBarTickFPD.png");
            tickImage = BrowserScreen.loadImage("splashProgressBarTickPD.png");
            tickBackImage = BrowserScreen.loadImage("splashProgressBarTickB.png");
            leftImage = BrowserScreen.loadImage("splashProgressBarTickL.png");
            rightImage = BrowserScreen.loadImage("splashProgressBarTickR.png");
            leftCapWidth = leftImage.getWidth();
            segmentWidth = fillImage.getWidth();
            break;

        default:
            break;
        }

        startRefreshTimer();
    }

    public final void startRefreshTimer()
    {
        // No refresh timer for modes 4 and 6
        if (mode == 4 || mode == 6)
            return;

        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            private final SplashProgressBar progressBar;

            public final void run()
            {
                // Every Throwable is caught, because an uncaught exception in a TimerTask ends the
                // Timer's thread and stops all later refreshes.
                try
                {
                    boolean shouldRepaint = true;
                    // In mode 2 the bar repaints only after the tick has moved at least 5 percent
                    // of the width: width 200, last offset 40, new offset 52 gives 12 * 100 / 200
                    // = 6. A width of 0 throws on the division, which is swallowed.
                    if (SplashProgressBar.getMode(progressBar) == 2)
                    {
                        int tickOffset = SplashProgressBar.tickOffsetOf(progressBar, progressBar.width);
                        int progressPercent = (tickOffset - SplashProgressBar.getLastOffset(progressBar)) * 100 / progressBar.width;
                        shouldRepaint = progressPercent >= 5;
                    }
                    // Also throttled to one paint per 120 ms, measured from the lastPaintTime that
                    // paintContent records.
                    if (shouldRepaint && System.currentTimeMillis() - SplashProgressBar.getLastPaintTime(progressBar) >= 120L)
                        progressBar.renderFull();

                } catch (Throwable throwable) { }
            }

            {
                // Instance initializer capturing the enclosing bar for the task.
                progressBar = SplashProgressBar.this;
            }
        };

        // Runs at once and then every 120 ms until onChange cancels the timer.
        refreshTimer.schedule(task, 0L, 120L);
    }

    public final void onChange()
    {
        renderFull();
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public final void paint(Graphics g, LayoutState s, boolean b)
    {
        // If suppressed, don't paint
        if (props.isHidden())
            return;

        paintContent(g, s, b);
    }

    public final void paintContent(Graphics g, LayoutState s, boolean b)
    {
        paintBackground(g);
        int progressType;
        if ((progressType = getType()) == 12887)
            paintProgress(g);

        // Recorded even when no progress was drawn.
        lastPaintTime = System.currentTimeMillis();
    }

    private void paintProgress(Graphics g)
    {
        int progressWidth = 0;
        int modeDir = 0;

        // Mode 1: horizontal scroll marquee
        if (mode == 1)
        {
            // frame cycles from 0 to segmentWidth - 1, shifting the first tile right by one pixel
            // per paint so the strip appears to scroll.
            frame = ++frame % segmentWidth;
            // Tiles are anchored at their right edge and laid from there leftwards, one tile width
            // apart, until they pass posX.
            paintTiles(g, posX + width + frame, -segmentWidth);
            return;
        }

        // Mode 2: tick at download progress
        if (mode == 2)
        {
            progressWidth = getTickOffset(width);
            lastOffset = progressWidth;
            // A negative step for left to right lays fill tiles leftwards from the tick,
            // overlapping by 5 pixels; right to left flips the sign.
            paintTick(g, posX + progressWidth, -(segmentWidth - 5) * (reversed ? -1 : 1));
            return;
        }

        // Mode 3: tick stepping across the bar
        if (mode == 3)
        {
            // Step between tick positions: segmentWidth 15 gives -10 left to right, and with width
            // 100 the modulus is 2 - 100 / -10 = 12, so frame runs 0 to 11 and the tick reaches
            // posX + 110, where paintTick clamps it. Right to left the step is +10 and the modulus
            // -12; Java's % keeps the sign of the positive frame, so frame still runs 0 to 11 and
            // positions go leftwards.
            progressWidth = -((segmentWidth - 5) * (reversed ? -1 : 1));
            frame = ++frame % ((reversed ? -2 : 2) - width / progressWidth);
            paintTick(g, posX + -progressWidth * frame, progressWidth);
            return;
        }

        // Mode 4: progress marquee based on download
        if (mode == 4)
        {
            // Same drawing as mode 2 without recording lastOffset; mode 4 has no timer, so it
            // moves only when something else repaints it.
            paintTick(g, posX + getTickOffset(width), -(segmentWidth - 5) * (reversed ? -1 : 1));
            return;
        }

        // Mode 5: fill bar
        if (mode == 5)
        {
            // A shared position from BrowserScreen; once posX + pos is positive, 7 percent of the
            // width is added (14 px for width 200), otherwise the fill starts empty.
            int pos = BrowserScreen.getInstance().progressBarPosition;
            if (posX + pos > 0)
                pos += (int) ((float) width * 0.07F);
            else
                pos = 0;
            paintFillBar(g, pos, -(segmentWidth - 5) * (reversed ? -1 : 1));
            return;
        }

        // Mode 6: tick at accumulated progress
        if (mode == 6)
        {
            // Scaled in long arithmetic so large byte counts do not overflow: 3000 of 12000 on
            // width 200 gives 50; with no total yet it stays 0.
            progressWidth = maxValue > 0 ? (int) ((long) width * accumulated / maxValue) : 0;
            paintTick(g, posX + progressWidth, -(segmentWidth - 5) * (reversed ? -1 : 1));
        }
    }

    private void paintTiles(Graphics g, int startX, int direction)
    {
        // The clip leaves out the left cap and twice the right cap's width; the caps are drawn
        // afterwards under the full clip, the left anchored top-left at posX and the right
        // anchored top-right at posX + width.
        g.setClip(posX + leftImage.getWidth(), posY, width - rightImage.getWidth()*2 + 1, height);
        for (int x = startX; x >= posX; x += direction)
        {
            g.drawImage(fillImage, x, posY, 24);
        }
        g.setClip(posX, posY, width, height);
        g.drawImage(leftImage, posX, posY, 20);
        g.drawImage(rightImage, posX + width, posY, 24);
    }

    private void paintTick(Graphics g, int pos, int direction)
    {
        paintTickBackground(g);
        int tickWidth = tickImage.getWidth();

        if (!reversed)
        {
            // Until the tick is fully inside the bar only the background shows.
            if (pos < posX + tickWidth)
                return;
            // The tick is anchored by its right edge at pos; fill tiles run leftwards from half a
            // tick behind it down to posX, clipped past the left cap, and a second tick image
            // closes the left end.
            pos = clamp(pos, posX, posX + width);
            g.drawImage(tickImage, pos, posY, 24);
            g.setClip(posX + leftCapWidth, posY, width - leftCapWidth, height);
            for (int x = pos - (tickWidth >> 1); x > posX; x += direction)
                g.drawImage(fillImage, x, posY, 24);

            g.setClip(posX, posY, width, height);
            g.drawImage(tickImage, posX, posY, 20);
            return;
        }

        // Mirrored case: pos counts leftwards from posX and must lie at least a tick width to its
        // left; adding width after clamping moves it into the bar, fill then runs rightwards, and
        // the closing tick sits at the right edge.
        if (pos > posX - tickWidth)
            return;

        pos = clamp(pos, posX - width, posX);
        pos += width;
        g.drawImage(tickImage, pos, posY, 20);
        g.setClip(posX, posY, width - leftCapWidth, height);

        for (int x = pos + (tickWidth >> 1); x < posX + width; x += direction)
            g.drawImage(fillImage, x, posY, 20);

        g.setClip(posX, posY, width, height);
        g.drawImage(tickImage, posX + width, posY, 24);
    }

    private void paintFillBar(Graphics g, int pos, int direction)
    {
        // Both colours come from properties with -1 as default; the whole bar is filled with
        // barColor, then the reached span with fillColor.
        int fillColor = props.getColorProp(18243, -1);
        int barColor = props.getColorProp(16868, -1);
        g.setClip(posX, posY, width, height);

        if (!reversed)
        {
            if (pos < posX)
                return;
            pos = clamp(pos, posX, posX + width);
            g.setColor(barColor);
            g.fillRect(posX, posY, width, height);
            g.setColor(fillColor);
            g.fillRect(posX, posY, pos - posX, height);
            return;
        }
        if (-pos > posX)
            return;
        pos = clamp(-pos, posX - width, posX);
        pos += width;
        g.setColor(barColor);
        g.fillRect(posX, posY, width, height);
        g.setColor(fillColor);
        g.fillRect(pos, posY, (posX + width) - pos, height);
    }

    public final void paintTickBackground(Graphics g)
    {
        // Back tiles start after the left cap and repeat every segmentWidth up to the right edge,
        // clipped short of the last leftCapWidth pixels, where the right cap is then drawn.
        g.setClip(posX, posY, width - leftCapWidth, height);
        g.drawImage(leftImage, posX, posY, 20);
        for (int x = posX + leftCapWidth; x <= posX + width; x += segmentWidth)
            g.drawImage(tickBackImage, x, posY, 20);

        g.setClip(posX, posY, width, height);
        g.drawImage(rightImage, posX + width - leftCapWidth, posY, 20);
    }

    private int getTickOffset(int totalWidth)
    {
        // Scales getBytesDone against the getPriority value of the same download: 512 of 2048 on
        // width 200 gives 50. Returns 0 with no index, a total of 0 or less, or a count outside 0
        // to total.
        if (downloadIndex >= 0)
        {
            int currentSize = DownloadManager.getInstance().getBytesDone(downloadIndex);
            int totalSize;
            if ((totalSize = DownloadManager.getInstance().getPriority(downloadIndex)) > 0 && currentSize >= 0 && currentSize <= totalSize)
            {
                return (int) ((long) currentSize * totalWidth / totalSize);
            }
        }
        return 0;
    }

    private void readDownloadIndex()
    {
        String downloadId;
        if ((downloadId = props.getString((short) 24, null)) != null &&
            downloadId.startsWith("download.current"))
        {
            // Takes the number after the prefix, so download.current3 gives 3; an empty or
            // non-numeric suffix throws NumberFormatException out of the constructor.
            downloadIndex = Integer.parseInt(downloadId.substring("download.current".length()));
        }
    }

    private int clamp(int value, int lower, int upper)
    {
        if (value > upper)
            return upper;

        if (value < lower)
            return lower;
        else
            return value;
    }

    public final void onStart(long contentLength)
    {
        // RangeListener callbacks: onStart sets the total without resetting accumulated, and each
        // onEnd adds to the running count.
        maxValue = contentLength;
    }

    public final void onEnd(long add)
    {
        accumulated += add;
    }

    public static final int getMode(SplashProgressBar progressBar)
    {
        return progressBar.mode;
    }

    public static final int tickOffsetOf(SplashProgressBar progressBar, int i)
    {
        return progressBar.getTickOffset(i);
    }

    public static final int getLastOffset(SplashProgressBar progressBar)
    {
        return progressBar.lastOffset;
    }

    public static final long getLastPaintTime(SplashProgressBar progressBar)
    {
        return progressBar.lastPaintTime;
    }
}
