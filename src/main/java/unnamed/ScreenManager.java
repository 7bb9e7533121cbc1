package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * The browser's one Canvas. It runs full screen and holds the stack of screens:
 * index 0 is the top screen, which gets the keys; the stack is painted from the
 * bottom up, so popups show the screen they cover underneath. Native Forms and
 * TextBoxes are shown through it, and it comes back with a refresh of the top
 * screen when they are closed.
 */
public final class ScreenManager extends Canvas
{
    private static ScreenManager instance;

    /** Canvas size in full-screen mode. */
    public int screenWidth;
    public int screenHeight;

    /** The default page icon, "icon.png"; favicons are shown at its size. */
    public Image defaultFavicon;

    /** The busy animation: the frame shown (1..frameCount) while animating. */
    public static int frameIndex = 1;
    public static int frameCount = 1;
    private static boolean animating = false;
    private static Image waitingAnimation;

    /** Heaps at least this big get larger image caches. */
    private static final long LARGE_HEAP = 2097152L;

    /** Delay before the top screen is refreshed after a native Form returns. */
    private static final long REFRESH_DELAY = 300L;

    /** The screens, top first. */
    private final Vector screens = new Vector();
    private final KeyCodeMapper keyMapper = new KeyCodeMapper();
    private Timer timer;
    private boolean splashShown = false;
    private boolean nativeShown = false;
    private DisplayScreen paintingScreen;

    private ScreenManager()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try
        {
            defaultFavicon = Image.createImage("/icon.png");
        }
        catch (IOException e)
        {
        }
    }

    public static final synchronized ScreenManager getInstance()
    {
        if (instance == null)
        {
            instance = new ScreenManager();
        }
        return instance;
    }

    public static final Canvas getCanvas()
    {
        return getInstance();
    }

    public static final Image getPlaceholder()
    {
        return getInstance().defaultFavicon;
    }

    public final boolean isLandscape()
    {
        return screenWidth > screenHeight;
    }

    public final boolean isLargeHeap()
    {
        return Runtime.getRuntime().totalMemory() >= LARGE_HEAP;
    }

    /** The screen at depth i (0 = top), or null past the bottom. */
    public final DisplayScreen getScreen(int i)
    {
        synchronized (screens)
        {
            if (i < 0 || i >= screens.size())
            {
                return null;
            }
            return (DisplayScreen) screens.elementAt(i);
        }
    }

    public final DisplayScreen getCurrentScreen()
    {
        return getScreen(0);
    }

    /** Puts a screen on top; the screen it covers is deactivated. */
    public final void pushScreen(DisplayScreen screen)
    {
        DisplayScreen covered;
        synchronized (screens)
        {
            covered = getScreen(0);
            screens.removeElement(screen);
            screens.insertElementAt(screen, 0);
            splashShown = false;
        }
        if (covered != null && covered != screen)
        {
            covered.onDetach();
        }
        screen.onClose();
        repaint();
    }

    /** Takes a screen off the stack; if it was on top, the new top is activated. */
    public final void removeScreen(DisplayScreen screen, boolean activate)
    {
        boolean wasTop;
        DisplayScreen top;
        synchronized (screens)
        {
            wasTop = getScreen(0) == screen;
            if (!screens.removeElement(screen))
            {
                return;
            }
            top = getScreen(0);
        }
        if (wasTop && activate && top != null)
        {
            top.onClose();
        }
        repaint();
    }

    /** Makes a screen the base of the stack, under any screen already shown. */
    public final void setScreen(DisplayScreen screen)
    {
        boolean top;
        synchronized (screens)
        {
            if (!screens.contains(screen))
            {
                screens.addElement(screen);
            }
            top = getScreen(0) == screen;
            splashShown = false;
        }
        screen.shown = true;
        if (top)
        {
            screen.onClose();
        }
        refresh();
    }

    /** Activates a screen again and repaints it. */
    public final void showScreen(DisplayScreen screen)
    {
        if (screen != null)
        {
            screen.onClose();
        }
        repaint();
    }

    /** Paints the splash until a screen is shown. */
    public final void showSplash()
    {
        splashShown = true;
        repaint();
        serviceRepaints();
    }

    /** Makes the canvas current again and repaints it. */
    public final void refresh()
    {
        Display display = getDisplay();
        if (display != null && display.getCurrent() != this)
        {
            display.setCurrent(this);
        }
        repaint();
    }

    /** Brings the canvas back and paints it at once. */
    public final void flush()
    {
        refresh();
        serviceRepaints();
    }

    public final void invalidateRect(int x, int y, int w, int h)
    {
        repaint(x, y, w, h);
    }

    /** Shows a native Form or TextBox in place of the canvas. */
    public final void setCurrent(Displayable displayable)
    {
        Display display = getDisplay();
        if (display != null)
        {
            nativeShown = true;
            synchronized (this)
            {
                // a refresh still due from the canvas' last return would put the canvas over this one
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }
            }
            display.setCurrent(displayable);
        }
    }

    public final void setCurrentItem(Item item)
    {
        Display display = getDisplay();
        if (display != null)
        {
            nativeShown = true;
            display.setCurrentItem(item);
        }
    }

    /** Cancels the timers and the animation and deactivates the top screen. */
    public final void release()
    {
        synchronized (this)
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
        setAnimating(false);
        DisplayScreen top = getCurrentScreen();
        if (top != null)
        {
            top.onDetach();
        }
    }

    public static final void setAnimating(boolean on)
    {
        if (on && waitingAnimation == null)
        {
            waitingAnimation = ThemeResources.getInstance().getImage("WaitingAnimation");
            if (waitingAnimation != null && waitingAnimation.getHeight() > 0)
            {
                frameCount = Math.max(1, waitingAnimation.getWidth() / waitingAnimation.getHeight());
            }
        }
        if (animating != on)
        {
            animating = on;
            frameIndex = 1;
            if (instance != null)
            {
                instance.repaint(0, 0, instance.screenWidth, 35);
            }
        }
    }

    public static final boolean isAnimating()
    {
        return animating;
    }

    public static final boolean isClipVisible(int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH)
    {
        return Rect.intersects(x, y, w, h, clipX, clipY, clipW, clipH);
    }

    /** Draws the title of the screen being painted into its 35-pixel title bar. */
    public final void drawTitle(Graphics g, int y)
    {
        DisplayScreen screen = paintingScreen != null ? paintingScreen : getCurrentScreen();
        if (!(screen instanceof TitleBarPage))
        {
            return;
        }
        TitleBarPage page = (TitleBarPage) screen;
        String title = page.titleText;
        if (title == null || title.length() == 0)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(5, 0, page.width - 10, 35);
        g.setColor(16777215);
        if (BrowserScreen.isRightToLeft())
        {
            g.drawString(title, page.width - 5, y, Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            g.drawString(title, 5, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected final void paint(Graphics g)
    {
        int count;
        DisplayScreen[] stack;
        synchronized (screens)
        {
            count = screens.size();
            stack = new DisplayScreen[count];
            screens.copyInto(stack);
        }
        if (count == 0 || splashShown)
        {
            paintSplash(g);
            return;
        }
        // screens under one that covers the whole canvas are not seen
        int bottom = count - 1;
        for (int i = 0; i < count; i++)
        {
            if (coversCanvas(stack[i]))
            {
                bottom = i;
                break;
            }
        }
        try
        {
            for (int i = bottom; i >= 0; i--)
            {
                paintingScreen = stack[i];
                stack[i].paintClipped(g);
            }
        }
        finally
        {
            paintingScreen = null;
        }
        if (animating)
        {
            paintBusyIndicator(g);
        }
    }

    /**
     * A full-screen page with its own background and soft-key bar; popups
     * (modes 6-12) need the screen they cover painted under them.
     */
    private boolean coversCanvas(DisplayScreen screen)
    {
        if (!(screen instanceof TitleBarPage) || ((TitleBarPage) screen).mode != 0)
        {
            return false;
        }
        return screen.content != null && screen.backgroundColor != -2
                && screen.originX <= 0 && screen.originY <= 0
                && screen.originX + screen.width >= screenWidth
                && screen.originY + screen.height >= screenHeight - UiConstants.fontHeight;
    }

    private void paintSplash(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (defaultFavicon != null)
        {
            g.drawImage(defaultFavicon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** One frame of the waiting animation strip, in the title bar. */
    private void paintBusyIndicator(Graphics g)
    {
        Image strip = waitingAnimation;
        if (strip == null)
        {
            return;
        }
        int size = strip.getHeight();
        int frame = (frameIndex - 1) % frameCount;
        if (frame < 0)
        {
            frame = 0;
        }
        int x = BrowserScreen.isRightToLeft() ? screenWidth - size - 2 : 2;
        int y = (35 - size) / 2;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, size, size);
        g.drawImage(strip, x - frame * size, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected final void keyPressed(int keyCode)
    {
        dispatchKey(keyCode, 0);
    }

    protected final void keyRepeated(int keyCode)
    {
        dispatchKey(keyCode, 1);
    }

    protected final void keyReleased(int keyCode)
    {
        dispatchKey(keyCode, 2);
    }

    /**
     * Maps the key and hands it to the top screen's key hooks.
     */
    private void dispatchKey(int keyCode, int type)
    {
        DisplayScreen.resetLightTimer();
        DisplayScreen screen = getCurrentScreen();
        if (screen == null)
        {
            return;
        }
        int code = keyMapper.mapCanvasKey(keyCode);
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }
        if (type == 0)
        {
            screen.onKeyPressed(code, gameAction);
        }
        else if (type == 1)
        {
            screen.onKeyRepeated(code, gameAction);
        }
        else
        {
            screen.onKeyReleased(code, gameAction);
        }
    }

    protected final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        int count;
        DisplayScreen[] stack;
        synchronized (screens)
        {
            count = screens.size();
            stack = new DisplayScreen[count];
            screens.copyInto(stack);
        }
        for (int i = 0; i < count; i++)
        {
            if (stack[i] instanceof TitleBarPage)
            {
                ((TitleBarPage) stack[i]).layoutPage();
            }
            else
            {
                stack[i].updateSoftKeys();
            }
        }
        if (count > 0)
        {
            TitleBarPage.updateTitleBarLayout();
        }
        repaint();
    }

    /** After a native Form or TextBox, the top screen is refreshed once the canvas is back. */
    protected final void showNotify()
    {
        if (nativeShown)
        {
            nativeShown = false;
            synchronized (this)
            {
                if (timer == null)
                {
                    timer = new Timer();
                }
                timer.schedule(new RefreshTask(this), REFRESH_DELAY);
            }
        }
    }

    private static Display getDisplay()
    {
        if (nWeb.display != null)
        {
            return nWeb.display;
        }
        if (nWeb.instance != null)
        {
            return Display.getDisplay(nWeb.instance);
        }
        return null;
    }
}
