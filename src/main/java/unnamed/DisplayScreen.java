/*
 * Base class for full screens shown through ScreenManager. show pushes the screen and marks it
 * shown, while onUpdate or setActive removes it and deactivates its soft-key pane. Repaint
 * requests are shifted by the screen origin and forwarded only while shown. The soft-key bar is a
 * ScrollPane loaded from a markup resource, placed along the bottom edge and painted after the
 * body, and the left, right and middle key codes are routed to elements named after those keys. A
 * static timer counts a backlight level down in five-second ticks and switches the light through
 * Nokia's DeviceControl when that class exists.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class DisplayScreen extends Component implements UiConstants
{
    /**
     * Reused by every getBounds call, so a Rect kept by a caller changes on the next call.
     */
    private final Rect bounds = new Rect();
    
     /**
      * Soft-key pane set by loadFromResource; every method here that reads it checks for null
      * first.
      */
     public ScrollPane content;
     public int screenId;
    public int titleBarHeight;
    public int lightCounter = 0;
    public int contentOffsetX;
    public int contentOffsetY;
    /** true while this screen is registered with the screen manager */
    public boolean shown = false;
    /**
     * Milliseconds, turned into backlight ticks by dividing by 5000: 15000 gives 3 ticks and 60000
     * gives 12.
     */
    public static int idleTimeout = 15000;
    public static int lockTimeout = 60000;
    private static final Timer timer;
    
    
    /**
     * Ticks left before the backlight goes off; at 0 the timer task does nothing.
     */
    private static short lightLevel;
    private static boolean lightForced;
    /** 0 = not checked yet, 1 = DeviceControl available, -1 = not available */
    public static byte deviceComponent;
    public static Class browserClass;
    /** A screen to take down when the next page load starts */
    public static DisplayScreen pendingScreen;
    
    static {
        timer = new Timer();
        // counts the backlight down every five seconds
        TimerTask timerTask = new TimerTask() {

            public final void run() {
                // A level of 0 is left alone. Otherwise it is decremented, and a nonzero result
                // re-asserts full brightness. With lightForced set and level 1, the level reaches
                // 0, is refilled to 15000 / 5000 = 3 and the flag clears, so the light stays on
                // for three more ticks.
                if (DisplayScreen.getLightLevel() >= 1) {
                    if (DisplayScreen.decrementLightLevel() == 0) {
                        if (DisplayScreen.isLightForced()) {
                            DisplayScreen.setLightLevel((short)(idleTimeout / 5000));
                            DisplayScreen.setLightForced(false);
                            return;
                        }
                        DisplayScreen.turnOffLights();
                        return;
                    }
                    setLights(100);
                }
            }
            
        };
        timer.schedule(timerTask, 5000L, 5000L);
        lightLevel = 0;
        lightForced = false;
        deviceComponent = 0;
    }
    
  
    public final void show()
    {
        ScreenManager screenManager;
        if ((screenManager = ScreenManager.getInstance()) != null)
        {
                  screenManager.pushScreen(this);
                  this.shown = true;
        }
    }
    
    /**
     * Removes the screen from the manager and deactivates its pane, then clears shown so later
     * repaint requests are dropped.
     */
    public void onUpdate()
    {
        this.setActive(true);
        this.shown = false;
    }
    
    /**
     * Each step is skipped when its target is missing; unlike onUpdate, this leaves shown
     * unchanged.
     */
    public final void setActive(boolean b)
    {
        if (ScreenManager.getInstance() != null)
        {
            ScreenManager.getInstance().removeScreen(this,b);
        }
        if (this.content != null)
        {
            this.content.deactivate();
        }
    }
    
    public static final void setActive(final DisplayScreen screen, final boolean b)
    {
        if (screen != null)
        {
            screen.setActive(b);
        }
    }
    
    public final DisplayScreen getParentScreen()
    {
        return (DisplayScreen)super.parent;
    }
    
    
    public final Rect getBounds()
    {
        bounds.x = super.originX;
        bounds.y = super.originY;
        bounds.width = super.width;
        bounds.height = super.height;
        return bounds;
    }
    
    public final void repaintAll()
    {
        this.invalidateRect(0, 0, super.width, super.height);
    }
    
    /**
     * x and y are relative to this screen, so a rect at (5, 10) on a screen with origin (0, 20) is
     * sent as (5, 30).
     */
    public void invalidateRect(int x, int y, int w, int h)
    {
        if (this.shown)
        {
            ScreenManager.getInstance().invalidateRect(super.originX + x, super.originY + y, w, h);
        }
    }
    
    public final void setCurrent(final Displayable displayable)
    {
        ScreenManager.getInstance().setCurrent(displayable);
    }
    
    public final void setCurrentItem(final Item item)
    {
        ScreenManager.getInstance().setCurrentItem(item);
    }
    
    public final void refresh()
    {
        ScreenManager.getInstance().refresh();
    }
    
    public final void loadFromResource(String resourcePath)
    {
        // The pane is first sized to the manager's width by one font height; updateSoftKeys then
        // positions it, and only after that does onSoftKeysLoaded run.
        this.content = loadContent(this,resourcePath, ScreenManager.getInstance().getWidth(), fontHeight);
        this.updateSoftKeys();
        this.onSoftKeysLoaded();
    }

    /**
     * Resolves the browser class once and caches it in browserClass, then loads the resource
     * through it into a new page whose viewport is sized before parsing. A missing resource gives
     * a null stream, so available() throws inside the try; that failure and any loading failure
     * are printed, and null is returned.
     */
    public static final ScrollPane loadContent(DisplayScreen displayScreen, String resourcePath, int width, int height)
    {
        ScrollPane scrollPane = null;
        final InputStream inputStream = (browserClass == null? browserClass = loadClass("com.velvavio.j2me.browser.nWeb"): browserClass).getResourceAsStream(resourcePath);
        PageState pageState = new PageState();
        pageState.flag = true;
        pageState.url = resourcePath;
        pageState.baseUrl = resourcePath;
        pageState.title = resourcePath;
        final BrowserPage page = BrowserPage.create(4097,0,0,true,pageState);
        if ( page instanceof MarkupPage )
        {
           ((MarkupPage)page).deferred = true;
        }
        page.viewport.onSizeChanged(width, height);
        try
        {
            page.loadStream(inputStream, inputStream.available(), pageState, null);
            page.onShow(true);
            page.zoomLevel = 1;
            scrollPane = page.viewport;
            if (displayScreen != null)
            {
               scrollPane.host = displayScreen;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return scrollPane;
    }
    
    /**
     * Lays the pane out as a full-width strip at the bottom of the screen. Its height is
     * getLayoutFlags, or fontHeight when that value is negative, so a result of 20 on a 320-pixel
     * screen puts it at y = 300.
     */
    public void updateSoftKeys()
    {
        if (this.content != null)
        {
            final MarkupPage page = (MarkupPage)this.content.page;
            int layoutFlags = page.getLayoutFlags();
            if (layoutFlags < 0)
            {
                layoutFlags = fontHeight;
            }
            // For two specific screen ids, a script built from two element names is queued on the
            // page before layout.
            if (this.screenId == 396)
            {
                page.enqueueRequest(TitleBarPage.buildShowHideScript("ok_middlekey", "ok_rightkey"), null, -1);
            }
            else if (this.screenId == 395)
            {
                page.enqueueRequest(TitleBarPage.buildShowHideScript("no_rightkey", "cancel_rightkey"), null, -1);
            }
            this.content.setOrigin(0, ScreenManager.getInstance().screenHeight - layoutFlags);
            this.content.onSizeChanged(ScreenManager.getInstance().screenWidth, layoutFlags);
        }
    }
    
    public final void paintSoftKeys(final Graphics graphics)
    {
        if (this.content != null)
        {
            this.content.paintClipped(graphics);
        }
    }
    
    public void paintClipped(final Graphics graphics)
    {
        // The body is painted first so the soft-key strip ends up on top of it.
        super.paintClipped(graphics);
        this.paintSoftKeys(graphics);
    }
    
    /**
     * Codes 1099, 1100 and 1029 look up the elements for leftkey, rightkey and middlekey. A found
     * element is focused if it is focusable, otherwise the pane is repainted. The method returns
     * true only when an element was found.
     */
    public final boolean dispatchKey(final int keyCode, final int gameAction)
    {
        boolean b = false;
        if (this.content != null)
        {
            final MarkupPage page = (MarkupPage)this.content.page;
            Object o = null;
            String visibleMatch = null;
            if (keyCode == 1099)
            {
                visibleMatch = page.findVisibleMatch("leftkey");
            }
            else if (keyCode == 1100)
            {
                visibleMatch = page.findVisibleMatch("rightkey");
            }
            else if (keyCode == 1029)
            {
                visibleMatch = page.findVisibleMatch("middlekey");
            }
            if ((o = page.lookupElement(visibleMatch)) != null)
            {
                
                if ( ((Element) o).isFocusable())
                {
                    this.content.setFocusTarget((Element)o);
                }
                else
                {
                    this.content.invalidateAll();
                }
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Left and right codes are always reported as handled and reach the pane only when it has a
     * focused element. 1029 is passed on as 1104 and handled only when something has focus.
     */
    public final boolean handleKeyAction(final int keyCode, final int gameAction)
    {
        boolean b = false;
        if (this.content != null)
        {
            if (keyCode != 1099 && keyCode != 1100)
            {
                if (keyCode == 1029 && this.content.getFocusedElement() != null)
                {
                    this.content.onKeyPressed(1104, gameAction);
                    this.content.invalidateAll();
                    b = true;
                }
            }
            else
            {
                if (this.content.getFocusedElement() != null)
                {
                    this.content.onKeyPressed(keyCode, gameAction);
                    this.content.invalidateAll();
                }
                b = true;
            }
        }
        return b;
    }
    
    public void onSoftKeysLoaded()
    {
    }
    
    public void onEvent(final String tag, final String value)
    {
    }
    
    public boolean onKey(final int key, final int action, final int mods)
    {
        return false;
    }
    
    public final void showAlert(final String url)
    {
        new MenuScreen(this, url, 0).show();
    }
    
    public final void showAlertFrom(final DisplayScreen owner, final String url)
    {
        new MenuScreen(owner, url, 0).show();
    }
    
    public final void showNotice(final String url)
    {
        new MenuScreen(this, url, 1).show();
    }
    
    public final void showConfirm(final String url, final String title)
    {
        new MenuScreen(this, url, null, 2, title, null, BrowserScreen.isRightToLeft()).show();
    }
    
    /**
     * Walks the stack from index 0 up to this screen and takes down each MenuScreen on the way.
     * The loop relies on onUpdate removing that screen, which moves the next one into the same
     * index, so i only advances past screens that are kept.
     */
    public final void closeDialogs()
    {
        int i = 0;
        for (DisplayScreen displayScreen = ScreenManager.getInstance().getScreen(0); displayScreen != null && displayScreen != this; displayScreen = ScreenManager.getInstance().getScreen(i))
        {
            if (displayScreen instanceof MenuScreen)
            {
                displayScreen.onDetach();
                displayScreen.onUpdate();
            }
            else
            {
                ++i;
            }
        }
    }
    
    public void onDetach()
    {
        if (this.content != null)
        {
            this.content.onDetach();
        }
    }
    
    public BrowserPage getHostPage(final ScrollPane scrollPane)
    {
        return null;
    }
    
    public void onChildEvent(final Component component, final int n, final int n2)
    {
    }
    
    public static final void setLightsForced()
    {
        lightForced = true;
    }
    
    public static final void resetLightTimer()
    {
        setLightTimeout(lockTimeout, true);
    }
    
    /**
     * Raises the level only above its current value unless force is set. For example, 30000 ms
     * gives 6 ticks, which is ignored while 8 remain.
     */
    public static final synchronized void setLightTimeout(final int timeout, final boolean force)
    {
        final int level = timeout / 5000;
        if (force || level > getLightLevel())
        {
            lightLevel = (short)level;
            setLights(100);
        }
    }
    
    public static final void turnOffLights()
    {
        lightLevel = 0;
        setLights(0);
    }
    
    /**
     * Probes for DeviceControl once and caches 1 or -1, so devices without it ignore light
     * changes. Here lightLevel is a brightness from 0 to 100, not ticks.
     */
    public static final void setLights(final int lightLevel)
    {
        if (deviceComponent == 0)
        {
            try
            {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                deviceComponent = 1;
            }
            catch (ClassNotFoundException ex)
            {
                deviceComponent = -1;
            }
        }
        if (deviceComponent == 1)
        {
            DeviceControl.setLights(0, lightLevel);
        }
    }
    
    /**
     * loadContent calls this before its try block, so a missing class escapes it as an Error.
     */
    public static Class loadClass(final String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    public static final short getLightLevel()
    {
        return lightLevel;
    }
    
    public static final synchronized short decrementLightLevel()
    {
        return --lightLevel;
    }
    
    public static final boolean isLightForced()
    {
        return lightForced;
    }
    
    public static final short setLightLevel(final short lightLevel)
    {
        DisplayScreen.lightLevel = lightLevel;
        return lightLevel;
    }
    
    public static final boolean setLightForced(final boolean lightForced)
    {
        DisplayScreen.lightForced = lightForced;
        return lightForced;
    }
}
