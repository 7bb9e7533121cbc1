/*
 * Runs the browser's main screen: shared fonts and device settings, the address bar, the soft
 * keys, the load-progress display and the routing of every navigation request. The static
 * initialiser reads configuration and app properties once. getInstance creates the single screen,
 * and initialize wires in the HTTP cache, the PageLoader navigator and the address-bar markup
 * page. Commands from keys, menus, the address dialog and page scripts arrive through onKey,
 * handleCommand, commandAction and submitAddress. Most of them end in openUrlFull, which rewrites
 * the URL, hands it to the platform, serves it as a local page or starts a PageRequest on the
 * navigator. Load state flows back through lockMenu/unlockMenu, the menu-mode, progress and
 * animation methods, which share menuLocked, menuVisible, animating and the progress fields; they
 * queue soft-key scripts into the bar page and repaint the status strip drawn over the content.
 */
package unnamed;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.ui.DirectUtils;
import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main screen: address bar, status icons and top-level navigation.
 */
public final class BrowserScreen extends TitleBarPage implements UiConstants, CommandListener
{
   /** The last URL manually entered by the user. */
   public String lastTypedUrl = null;

   /** Packed font size settings, one nibble per font index. */
   private static int fontSizeSettings = 0x421;

   /**
    * Start page address. The static initialiser replaces the built-in file URL with the app
    * property when one is set, and moves a saved-page address onto the configured host.
    * isStartPageOf and isStartPageUrl accept either this value or the built-in file URL.
    */
   public static String startPageUrl;

   /**
    * Read once from a configuration value "true". When set, deriveFont drops a bold request (style
    * 1), and the bold flag used for the device fonts becomes 0.
    */
   public static final boolean disableBoldFont;

   /**
    * Same as the bold option, for italic (style 2) and the italic flag.
    */
   public static final boolean disableItalicFont;

   /**
    * When set, small-size fonts are not requested: deriveFont turns the size flag 8 into 0, and
    * the static initialiser passes 0 instead of 8 for the plain fonts.
    */
   public static final boolean disableSmallFont;

   /**
    * Parsed from the leading number of the device maker ID app property. Stays 0 when the property
    * is absent or its number cannot be parsed; deviceModelId is read the same way.
    */
   public static int deviceMakerId;
   public static int deviceModelId;

   /**
    * Counts navigation requests started from this screen: link opens, geo posts, and openUrlFull
    * loads without flag 0x2000. Volatile, so a write from one thread is seen by others.
    */
   public volatile int pendingKeyEvents = 0;

   /**
    * Single instance, created lazily by getInstance.
    */
   public static BrowserScreen instance;

   public static boolean instantiated;

   public static boolean cancelAvailable;

   /** Set while the security checks are disabled (the developer settings dialog). */
   public static boolean busy;

   /** Set once a page came through the configured proxy host; cleared when the host changes. */
   public static boolean active;

   /**
    * Request whose title or URL last filled the address bar. onPageChanged uses its flags to
    * decide whether to restore the saved viewport, then clears it.
    */
   public PageRequest lastRequest = null;

   /**
    * Pages counted in this session. incrementSessionCount bumps it together with the persisted
    * total in config value 56; resetSession zeroes it.
    */
   public int sessionCounter = 0;

   /**
    * Bytes counted this session. addBytesTransferred also adds them to the persisted total in
    * config value 57.
    */
   public long bytesTransferred = 0L;

   /**
    * Loader created in initialize. Most navigation and all load-state checks here go through it,
    * so they need initialize to have run first.
    */
   public PageLoader navigator;

   public static boolean rightToLeftMode;

   /**
    * One third of the screen width (set by resetProgressState). It is the limit of the creeping
    * bar while animating and the start of the determinate part in updateProgressPosition.
    */
   public int progressOffset = 0;
   /**
    * Pixels added per paint while animating: progressOffset / 39, but at least 1.
    */
   private int stepSize = 0;
   /**
    * Paints counted while animating since the last resetProgressState.
    */
   private int stepCount = 0;

   /**
    * Top-left corner of the status-icon strip, computed in paintStatusIcons. advanceSpinner uses
    * it to invalidate only that strip.
    */
   public int addressBarOriginX = 0;
   public int addressBarOriginY = 0;
   /**
    * Total width of the visible status icons, including a 2-pixel gap after each. It is 0 when
    * nothing shows, which turns advanceSpinner into a no-op.
    */
   private int addressBarWidth = 0;

   /**
    * Left x of each status icon in left-to-right coordinates. The paint methods mirror these
    * values in right-to-left mode.
    */
   private int leftIconX = 0;
   private int progressX = 0;
   private int bookmarkIconX = 0;
   private int spinnerX = 0;
   /**
    * Icon and text widths cached from the last paint. They are used to place the next icon to the
    * right.
    */
   private int activeIconWidth = 0;
   private int progressTextWidth = 0;
   private int favIconWidth = 0;
   private int spinnerWidth = 0;

   /**
    * Null when the image resource is missing. paintStatusIcons then reserves no width for it.
    */
   private Image activeDownloadIcon = loadImage("activeDownload.png");
   /**
    * Refreshed from the download manager on every invalidateRect call.
    */
   private boolean showActiveIcon = false;

   /**
    * Frames of the web-app spinner. The animation timer steps spinnerFrameIndex through them.
    */
   private static Image[] spinnerFrames;

   /**
    * spinnerFrameOffset is the drawRegion transform applied to the current frame. The timer
    * changes it once per full pass through the frames.
    */
   private int spinnerFrameIndex = 0;
   private int spinnerFrameOffset = 0;

   /**
    * Chosen in initialize. It draws the progress text and sets progressBarPosition.
    */
   public TextFont addressFont = null;

   /**
    * Formatted load amount drawn in the status strip; resetProgressState empties it.
    */
   public String progressText = null;

   /**
    * Vertical offset that centres addressFont in the 35-pixel bar.
    */
   public int progressBarPosition = 0;

   /**
    * Timer from startPulseTimer that hides the progress about a second after it starts. pulseTick
    * counts its runs.
    */
   private Timer pulseTimer = null;
   private int pulseTick = 0;

   /**
    * Whether load progress is shown. enterMenuMode sets it, and the pulse timer clears it.
    */
   public boolean showProgress = false;

   /**
    * A 5 × 5 tile of half-transparent grey pixels for fillBackground. It is built only when direct
    * graphics is unavailable, and is null otherwise.
    */
   private static final int[] backgroundPixels;

   /**
    * Makes paintFavIcon draw the secure padlock image rather than the insecure one.
    */
   public static boolean useAltIcon;

   /**
    * Markup page loaded from the address-bar resource, 35 pixels high across the screen.
    * addressBarVisible decides whether paintAddressBar draws it.
    */
   private ScrollPane addressBar;
   private boolean addressBarVisible = false;

   /**
    * Text after the maker and model IDs, joined with ';'. buildVersionString appends it to the
    * version.
    */
   public static String deviceInfoString;

   /**
    * App version, followed by deviceInfoString unless config value 109 is 1.
    */
   public static String versionString;

   /**
    * Fonts made in the static initialiser. getFontForSize picks fontPlain, fontBold or
    * fontUnderline by size; getFontByStyle picks fontSmall, fontMedium or fontLarge.
    */
   public static TextFont fontPlain;
   public static TextFont fontBold;
   public static TextFont fontUnderline;
   public static TextFont fontItalic;
   public static TextFont fontSmall;
   public static TextFont fontMedium;
   public static TextFont fontLarge;
   /** Font of the values shown in the controls of paint-command pages. */
   public static TextFont labelFont;

   /**
    * Layout that handleCommandId 1001 switches to next; it flips on each use.
    */
   private boolean alternateLayout = true;

   /**
    * Stores created lazily by their getters. initialize also creates previousAddressesStore early
    * when the app version has changed.
    */
   private HistoryStore favoritesStore;
   private HistoryStore historyStore;
   private HistoryStore featuredStore;
   private HistoryStore previousAddressesStore;

   /** The currently active input dialog, or null. */
   public ThemedForm inputDialog;

   /**
    * Set by enterMenuMode and cleared by exitMenuMode. It selects the menu/stop soft-key group and
    * the determinate progress in updateProgressPosition.
    */
   private boolean menuVisible = false;

   /**
    * Set by exitMenuMode. After that, updateProgressPosition fills the bar to the full width.
    */
   private boolean menuDismissed = false;

   /**
    * Fill end while the menu bar is active and no block counts have arrived yet.
    */
   private int progressValue = 0;

   /**
    * Fill end once block counts arrive, capped at the screen width.
    */
   private int progressBoundary = 0;

   /**
    * Total number of blocks expected, set by computeProgressBlocks. onProgressUpdate clamps
    * progressCount to it.
    */
   private int progressMax = 0;

   private int progressCount = 0;

   /**
    * When set, the bar jumps to progressOffset + progressChunk instead of following loadPercent.
    */
   private boolean progressPulsing = false;

   /**
    * Divisor of loadPercent, or pixels per block. setProgressLayout and computeProgressBlocks keep
    * it at least 1.
    */
   private int progressStep = 0;

   /**
    * Width of the determinate part of the bar.
    */
   private int progressChunk = 0;

   /**
    * Load amount passed to setProgressLayoutOn. It is drawn as text through StringUtil.formatSize
    * and divided by progressStep to place the bar.
    */
   public int loadPercent = 0;

   /**
    * Current right end of the progress fill, rewritten on each paint by updateProgressPosition.
    */
   public int progressFill = 0;

   /**
    * Set by lockMenu while a load owns the screen. While it is set, updateSoftKeys does nothing
    * and getActiveBrowserPage always returns the address-bar page.
    */
   private boolean menuLocked = false;

   /**
    * True between startProgressAnimation and stopProgressAnimation or unlockMenu. It shows the
    * stop soft key and drives the creeping bar.
    */
   private boolean animating = false;

   private Timer animTimer = null;

   /**
    * Empty array used only as the monitor guarding animTimer and animating.
    */
   private int[] timerLock = new int[0];

   /**
    * Set by onPageChanged so that finishPendingLoad records the new page exactly once.
    */
   private boolean needsReload = false;

   /**
    * Key held back when field validation deferred a form action; handleUrlRequest replays it.
    */
   private int pendingKeyCode;

   /**
    * Runs once when the class loads: it reads configuration and app properties, then builds all
    * shared fonts. Errors while parsing the properties are swallowed, so the class still loads
    * with defaults.
    */
   static 
   {
      startPageUrl = "file://startpage.html";
      disableBoldFont = nWeb.getConfig("disableBold", "").equals("true");
      disableItalicFont = nWeb.getConfig("disableItalic", "").equals("true");
      disableSmallFont = nWeb.getConfig("disableSmallFont", "").equals("true");
      deviceMakerId = 0;
      deviceModelId = 0;
      instantiated = false;
      cancelAvailable = false;
      rightToLeftMode = false;

      // A frame whose image cannot be loaded is null. paintStatusIcons then adds no width for the
      // spinner.
      spinnerFrames = new Image[]
         { loadImage("webapp_spinner_frame1.png"), loadImage("webapp_spinner_frame2.png")
         };
      backgroundPixels = createBackgroundPixels();
      useAltIcon = true;
      deviceMakerId = 0;
      deviceModelId = 0;
      try
      {
         String forceNoChunking;
         if ((forceNoChunking = nWeb.instance.getAppProperty("Velvavio-Force-No-Chunking")) != null)
         {
            forceNoChunking.equals("true");
         }
         String forceUnderline;
         if ((forceUnderline = nWeb.instance.getAppProperty("Velvavio-Force-Underline-Anchor")) != null)
         {
            forceUnderline.equals("true");
         }
         // The property is a number, optionally followed by a space and more text. For "12 abc"
         // the maker ID is 12 and verBuf starts as "abc"; with no space, indexOf gives -1 and
         // verBuf holds the whole value.
         String propDeviceMakerId = nWeb.instance.getAppProperty("Velvavio-Device-Maker-ID");
         if (propDeviceMakerId != null)
         {
            propDeviceMakerId = propDeviceMakerId.trim();
            int splitIdx = propDeviceMakerId.indexOf(' ');

            StringBuffer verBuf = new StringBuffer(propDeviceMakerId.substring(splitIdx + 1));
            if (splitIdx >= 0)
            {
               propDeviceMakerId = propDeviceMakerId.substring(0, splitIdx);
            }
            deviceMakerId = Integer.parseInt(propDeviceMakerId);

            // Parsed the same way: a model value "34 def" gives deviceInfoString "abc;def" and
            // model ID 34. A missing model property or a non-numeric ID throws into the catch
            // below, which also skips the three font-size settings, leaving the 0x421 defaults.
            String propDeviceModelId = nWeb.instance.getAppProperty("Velvavio-Device-Model-ID").trim();
            int modelSplitIdx = propDeviceModelId.indexOf(' ');

            verBuf.append(';').append(propDeviceModelId.substring(modelSplitIdx + 1));
            deviceInfoString = verBuf.toString();
            // Needs deviceInfoString, so it can only run after both properties are read.
            buildVersionString();
            if (modelSplitIdx >= 0)
            {
               propDeviceModelId = propDeviceModelId.substring(0, modelSplitIdx);
            }
            if (propDeviceModelId != null)
            {
               deviceModelId = Integer.parseInt(propDeviceModelId);
            }
         }
         
         // Each value small, medium, large or custom overrides one nibble of fontSizeSettings. Any
         // other value, or an absent property, keeps the default.
         applyFontSetting(0, TextFont.getAppPropertyName("DV-Font-Small"));
         applyFontSetting(1, TextFont.getAppPropertyName("DV-Font-Medium"));
         applyFontSetting(2, TextFont.getAppPropertyName("DV-Font-Large"));
      }
      catch (Throwable error) { }

      System.getProperty("microedition.platform");

      // Style and size flags for the fonts: 1 bold, 2 italic, 8 small. Each becomes 0 when its
      // option disables it.
      int boldFlag = disableBoldFont ? 0 : 1;
      int italicFlag = disableItalicFont ? 0 : 2;
      int nativeFlag = disableSmallFont ? 0 : 8;

      // The third argument carries the size flag. fontPlain gets 8 unless small fonts are
      // disabled, fontBold gets 0 and fontUnderline gets 16, so getFontForSize grades sizes across
      // these three.
      fontPlain = TextFont.createFont(0, 0, nativeFlag);
      fontBold = TextFont.createFont(0, 0, 0);
      fontUnderline = TextFont.createFont(0, 0, 16);
      TextFont.createFont(0, boldFlag, nativeFlag);
      fontItalic = TextFont.createFont(0, italicFlag, nativeFlag);
      TextFont.createFont(0, boldFlag, 0);
      TextFont.createFont(0, boldFlag, 16);
      TextFont.createFont(0, 3, nativeFlag);

      // Bold and italic combined (3), with each bit dropped when its option disables it.
      int deviceFlag = 0;
      if (!disableBoldFont)
      {
         deviceFlag = 1;
      }
      if (!disableItalicFont)
      {
         deviceFlag |= 2;
      }

      // For each slot, the configured code picks the size flag: 1 gives 8, 2 gives 0 and 4 gives
      // 16, the MIDP Font small, medium and large constants. Code 8 (custom) takes the default
      // bold font instead. With the default 0x421, this small slot reads 1 and keeps flag 8.
      int sizeVal = fontSizeFor(0);
      int headingPaddingFlag = 8;

      if (sizeVal == 8)
      {
         fontSmall = TextFont.getDefaultBoldFont();
      }
      else if (sizeVal == 4)
      {
         headingPaddingFlag = 16;
      }
      else if (sizeVal == 2)
      {
         headingPaddingFlag = 0;
      }

      if (sizeVal != 8)
      {
         fontSmall = TextFont.createDeviceFont(0, 0, headingPaddingFlag);
         TextFont.createDeviceFont(0, boldFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, italicFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, deviceFlag, headingPaddingFlag);
      }
      
      // The medium slot starts from flag 0, so its default code 2 keeps the medium size.
      sizeVal = fontSizeFor(1);
      headingPaddingFlag = 0;

      if (sizeVal == 8)
      {
         fontMedium = TextFont.getDefaultBoldFont();
      }
      else if (sizeVal == 4)
      {
         headingPaddingFlag = 16;
      }
      else if (sizeVal == 1)
      {
         headingPaddingFlag = 8;
      }

      if (sizeVal != 8)
      {
         fontMedium = TextFont.createDeviceFont(0, 0, headingPaddingFlag);
         TextFont.createDeviceFont(0, boldFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, italicFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, deviceFlag, headingPaddingFlag);
      }

      // The large slot starts from flag 16, matching its default code 4.
      sizeVal = fontSizeFor(2);
      headingPaddingFlag = 16;

      if (sizeVal == 8)
      {
         fontLarge = TextFont.getDefaultBoldFont();
      }
      else if (sizeVal == 1)
      {
         headingPaddingFlag = 8;
      }
      else if (sizeVal == 2)
      {
         headingPaddingFlag = 0;
      }
      if (sizeVal != 8)
      {
         fontLarge = TextFont.createDeviceFont(0, 0, headingPaddingFlag);
         TextFont.createDeviceFont(0, boldFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, italicFlag, headingPaddingFlag);
         TextFont.createDeviceFont(0, deviceFlag, headingPaddingFlag);
      }
      // Paint-command pages label their controls with the small-slot font.
      labelFont = fontSmall;
      
      startPageUrl = nWeb.instance.getAppProperty("Velvavio-Start-PageUrl");
      if (startPageUrl == null)
      {
         startPageUrl = "file://startpage.html";
      }
      else if (startPageUrl.startsWith("http://novsaved/") && (Config.getValue(1) != null))
      {
         StringBuffer updated = new StringBuffer("http://" + Config.getValue(1) + "/");
         updated.append(startPageUrl.substring("http://".length()));
         startPageUrl = updated.toString();
      }
   }

   /**
    * Stores a font-size word in the nibble for setting 0, 1 or 2, using the codes small 1, medium
    * 2, large 4, custom 8; other words are ignored. For setting 1 and "large", mask 0xf0f clears
    * the middle nibble and 4 << 4 is ORed in, turning 0x421 into 0x441.
    */
   private static void applyFontSetting(int setting, String fontSize)
   {
      if (fontSize != null)
      {
         int sizeCode = 0;
         if (fontSize.equals("small"))
         {
            sizeCode = 1;
         }
         else if (fontSize.equals("medium"))
         {
            sizeCode = 2;
         }
         else if (fontSize.equals("large"))
         {
            sizeCode = 4;
         }
         else if (fontSize.equals("custom"))
         {
            sizeCode = 8;
         }
         if (sizeCode != 0)
         {
            if (setting == 0)
            {
               fontSizeSettings &= 0xff0;
            }
            else if (setting == 1)
            {
               fontSizeSettings &= 0xf0f;
               sizeCode = sizeCode << 4;
            }
            else if (setting == 2)
            {
               fontSizeSettings &= 0xff;
               sizeCode = sizeCode << 8;
            }
            fontSizeSettings |= sizeCode;
         }
      }
   }

   /**
    * Reads back nibble idx. With the default 0x421, index 0 gives 1, index 1 gives 2 and index 2
    * gives 4; any index other than 1 or 2 reads the low nibble.
    */
   public static final int fontSizeFor(int idx)
   {
      if (idx == 2)
      {
         return (fontSizeSettings & 0xf00) >> 8;
      }
      if (idx == 1)
      {
         return (fontSizeSettings & 0xf0) >> 4;
      }
      return fontSizeSettings & 0xf;
   }

   /**
    * Builds the fallback tile for fillBackground only when direct graphics is unavailable; the
    * null result tells fillBackground that direct graphics will be used.
    */
   private static synchronized int[] createBackgroundPixels()
   {
      if (!TitleBarPage.hasDirectGraphics)
      {
         int[] pixels = new int[25];
         for (int i = 0; i < pixels.length; i++)
         {
            pixels[i] = 0x80555555;
         }
         return pixels;
      }
      return null;
   }

   /**
    * Creates the instance under the class lock, checking null again inside the lock. The private
    * constructor runs only here, and the navigator stays null until initialize runs.
    */
   public static final BrowserScreen getInstance()
   {
      if (instance == null)
      {
         synchronized (BrowserScreen.class)
         {
            if (instance == null)
            {
               instance = new BrowserScreen();
            }
         }
      }
      return instance;
   }

   /**
    * Called from the static initialiser after deviceInfoString is set. When config value 109 is
    * not 1, the result is the version, a space, then that string.
    */
   public static final void buildVersionString()
   {
      versionString = nWeb.instance.getAppProperty("Velvavio-Version");
      if (Config.getInt(109) != 1)
      {
         versionString = new StringBuffer(versionString).append(" ").append(deviceInfoString).toString();
      }
   }

   /**
    * Sizes up to 10 use fontSmall, up to 16 fontMedium, and larger fontLarge; a non-zero style
    * goes through deriveFont. For example, size 12 with style 2 gives fontMedium with italic
    * added, or fontMedium's own style when italic is disabled.
    */
   public static final TextFont getFontByStyle(int fontSize, int fontStyle)
   {
      if (fontSize <= 10)
      {
         if (fontStyle != 0)
         {
            return deriveFont(fontSmall, fontStyle);
         }
         return fontSmall;
      }
      if (fontSize <= 16)
      {
         if (fontStyle != 0)
         {
            return deriveFont(fontMedium, fontStyle);
         }
         return fontMedium;
      }
      if (fontStyle != 0)
      {
         return deriveFont(fontLarge, fontStyle);
      }
      return fontLarge;
   }

   /**
    * Same thresholds as getFontByStyle, over fontPlain, fontBold and fontUnderline.
    */
   public static final TextFont getFontForSize(int fontSize, int fontStyle)
   {
      if (fontSize <= 10)
      {
         if (fontStyle != 0)
         {
            return deriveFont(fontPlain, fontStyle);
         }
         return fontPlain;
      }
      if (fontSize <= 16)
      {
         if (fontStyle != 0)
         {
            return deriveFont(fontBold, fontStyle);
         }
         return fontBold;
      }
      if (fontStyle != 0)
      {
         return deriveFont(fontUnderline, fontStyle);
      }
      return fontUnderline;
   }

   /**
    * ORs style into the font's own style after dropping a disabled bold (1) or italic (2) request,
    * and turns size flag 8 into 0 when small fonts are disabled. A combined style such as 3 passes
    * through unchanged.
    */
   public static final TextFont deriveFont(TextFont font, int style)
   {
      if ((disableBoldFont && style == 1) || (disableItalicFont && style == 2))
      {
         style = 0;
      }
      int sizeMask = font.fontSize;
      if (disableSmallFont && sizeMask == 8)
      {
         sizeMask = 0;
      }
      return font.deriveFont(font.fontStyle | style, sizeMask);
   }

   public static final TextFont getBoldFont()
   {
      return fontBold;
   }

   public static final TextFont getUnderlineFont()
   {
      return fontUnderline;
   }

   public static final TextFont getPlainFont()
   {
      return fontPlain;
   }

   public static final boolean isRightToLeft()
   {
      return rightToLeftMode;
   }

   /**
    * Keeps the inherited instance flag and the static flag read by isRightToLeft in step.
    */
   public final void setRightToLeft(boolean rightToLeft)
   {
      super.rightToLeft = rightToLeft;
      rightToLeftMode = rightToLeft;
   }

   /**
    * Handles the address dialog. Back refreshes the screen. Accept stores non-empty text as config
    * value 52 and submits it, closing the dialogs only when submitAddress returns true; it returns
    * false while the search-engine selector is shown. Empty text just refreshes, and the dialog
    * reference is dropped after any command.
    */
   public final void commandAction(Command command, Displayable displayable)
   {
      if (inputDialog != null)
      {
         if (command == Commands.backCommand)
         {
            refresh();
         }
         else if (command == Commands.acceptCommand)
         {
            String urlText = ((TextField) ((Form) displayable).get(0)).getString();
            if (urlText != null && urlText.length() != 0)
            {
               Config.set(52, urlText);
               if (submitAddress(false))
               {
                  closeDialogs();
               }
            }
            else
            {
               refresh();
            }
         }

         inputDialog = null;
      }
   }

   public final boolean handleKey(int key)
   {
      return handleCommand(key, (FormField) null);
   }

   /**
    * Key 2 opens the field's link and key 8 hands its href to openExternal. Keys 3, 6, 9, 10 and
    * 12 go to the superclass, and every other key is consumed here. Any Throwable is swallowed; an
    * OutOfMemoryError first calls cancelAll.
    */
   public final boolean handleCommand(int key, FormField f)
   {
      try
      {
         FormField field = (f != null) ? f : currentPage.getActiveForm();
         if (key == 4 || key == 5 || key == 11 || (key == 3 && field != null && field.getHref() == null))
         {
            int idx = (field == null) ? -1 : field.getIndex();
            // Form actions (keys 4, 5, 11, or 3 on a field without a link) wait for validation.
            // When config 86 is "Enabled" and the changed page fails validation, the key is saved
            // for handleUrlRequest and reported as handled.
            if (Config.getValue(86).equals("Enabled") && currentPage.changed && !currentPage.validateFields())
            {
               pendingKeyCode = key;
               return true;
            }
            if (field != null)
            {
               handleLinkClick(field, idx, key);
            }
            return true;
         }
         if (key == 2)
         {
            pendingKeyEvents++;
            navigator.openLink(field);
            return true;
         }
         if (key != 3 && key != 10 && key != 6 && key != 9 && key != 12)
         {
            if (key == 8)
            {
               openExternal(field.getHref(), field.isExternal(), field.isReload());
            }
            return true;
         }
         return super.handleCommand(key, field);
      }
      catch (Throwable t)
      {
         if (t instanceof OutOfMemoryError)
         {
            nWeb.instance.cancelAll();
         }
         return true;
      }
   }

   /**
    * Stops the loader before asking the MIDlet to exit.
    */
   public final void closeSession()
   {
      navigator.stop();
      nWeb.instance.exit(true);
   }

   /**
    * Screen id 199 is the one getPageVariables checks for. The scroll-bar width comes from an app
    * property, defaulting to 7 on screens at least 177 pixels wide and 5 otherwise. An even value
    * is lowered by one, so 6 becomes 5.
    */
   private BrowserScreen()
   {
      super(199, isRightToLeft());
      super.barStyle = 2;
      int barHeight;
      if (super.width >= 177)
      {
         barHeight = 7;
      }
      else
      {
         barHeight = 5;
      }
      TitleBarPage.scrollBarWidth = (byte) StringUtil.parseIntOrDefault(nWeb.instance.getAppProperty("Velvavio-SB-Width"), barHeight);
      if ((TitleBarPage.scrollBarWidth & 0x1) == 0)
      {
         TitleBarPage.scrollBarWidth--;
      }
      super.titleBarHeight = 0;
   }

   /**
    * On a version change the configured host, the font hash and the HTTP cache are reset as well.
    * The navigator must exist before createAddressBar, because its updateAddressBar call asks the
    * navigator about background loading.
    */
   public final void initialize()
   {
      String appVersion = nWeb.instance.getAppProperty("Velvavio-Version");
      HttpCache.setConfig(Config.getInstance());
      if (appVersion != null && !getMessage(80).equals(appVersion))
      {
         // Created before config value 80 takes the new version, so createStore still sees the
         // change and reseeds the store from the app property.
         previousAddressesStore = getAddressStore();
         Config.set(80, appVersion);
         Config.set(1, nWeb.getConfig("Host", "proxy.example"));
         String fontHash = nWeb.getConfig("DVFontHash", "");
         if (TextFont.customFontSize)
         {
            Config.set(101, fontHash);
         }
         else
         {
            Config.set(101, "Nokia-S40-native");
         }
         HttpCache.getInstance().reset();
      }
      String mnc;
      // A changed mobile network code, read from the system property, invalidates every cache
      // entry and is stored for later comparison.
      if ((mnc = System.getProperty("com.nokia.mid.mnc")) != null && !mnc.equals(Config.getValue(113)))
      {
         HttpCache.getInstance().invalidateAll();
         Config.set(113, mnc);
      }
      Commands.initCommands();
      if (nWeb.getConfig("disableItalic", "").equals("true"))
      {
         addressFont = fontItalic;
      }
      else
      {
         addressFont = fontPlain;
      }
      // Centres the font in the 35-pixel bar: a 15-pixel font gives (35 - 15) / 2 = 10.
      progressBarPosition = (35 - addressFont.getHeight()) / 2;

      PageLoader.initializeCache();
      navigator = new PageLoader((WrapperView) super.contentLayer);
      addressBarVisible = false;
      createAddressBar("/menuaddressbar.html");
      // Registers this screen as the download manager's listener.
      DownloadManager.getInstance().listener = this;
      DownloadManager.setMidlet(nWeb.instance);
   }

   public final void createContentLayer()
   {
      super.contentLayer = new WrapperView();
      super.contentLayer.host = this;
   }

   public final boolean hasLoadedPage()
   {
      if (currentPage != null && currentPage.loadingFlag)
      {
         return true;
      }
      return false;
   }

   /**
    * Runs once per onPageChanged, and only for pages with flagged set. A page whose referrer is
    * https while its base URL is not is recorded under the referrer, and a web app's URL gets its
    * webapp type. The page image goes into the history entry and is attached to the last typed
    * address and any favorite with the same URL; top-level pages also add to the session count.
    */
   public final void finishPendingLoad()
   {
      if (needsReload)
      {
         needsReload = false;
         if (currentPage != null && currentPage.flagged)
         {
            String baseUrl = currentPage.getBaseUrl();
            String historyUrl = baseUrl;
            if (HttpUtil.isHttps(currentPage.referrerUrl) && !HttpUtil.isHttps(historyUrl))
            {
               historyUrl = currentPage.referrerUrl;
            }
            if (currentPage.isWebApp)
            {
               historyUrl = PageRequest.withWebappType(historyUrl, null);
            }
            byte[] imageData = currentPage.imageBytes;
            getHistoryStore().addWithData(currentPage.pageTitle, historyUrl, 1, imageData, currentPage.imageEncoding, false);
            getAddressStore().setEntryData(lastTypedUrl, imageData);
            getFavoritesStore().setEntryData(baseUrl, imageData);
            if (currentPage.topLevel)
            {
               incrementSessionCount();
            }
         }
      }
   }

   /**
    * The viewport saved in PageHistory is restored when the same page is shown again and either it
    * scrolls (and is not the start page with the bar showing) or the last request carried flag
    * 0x400 or 0x200.
    */
   public final void onPageChanged(BrowserPage newPage)
   {
      needsReload = true;
      if (currentPage != null && currentPage == newPage
         && (lastRequest != null || currentPage.scrollable && (!isSpecialPage() || !addressBarVisible)))
      {
         boolean restoreViewport = false;
         if (currentPage.scrollable && (!isSpecialPage() || !addressBarVisible))
         {
            restoreViewport = true;
         }
         else
         {
            int flags = lastRequest.flags;
            if ((flags & 0x400) != 0 || (flags & 0x200) != 0)
            {
               restoreViewport = true;
            }
         }
         if (restoreViewport)
         {
            int scrollX = PageHistory.instance.getActiveScrollX();
            int scrollY = PageHistory.instance.getActiveScrollY();
            int pgWidth = PageHistory.instance.getActiveWidth();
            int pgHeight = PageHistory.instance.getActiveHeight();
            currentPage.setViewport(scrollX, scrollY, pgWidth, pgHeight);
         }
      }
      // After a redirect the search menu screen may need a rebuild. lastRequest is cleared so the
      // next page decides afresh.
      if (navigator != null && navigator.pageRedirectSeen)
      {
         refreshSearchBar(currentPage);
      }
      flushScript();
      lastRequest = null;
   }

   /**
    * Replaces any running animation timer. Ordinary pages tick every 200 ms after a 750 ms delay;
    * web apps start at once and tick every 100 ms, with the spinner reset to its first frame.
    */
   public final void startProgressAnimation()
   {
      synchronized (timerLock)
      {
         if (animTimer != null)
         {
            animTimer.cancel();
            animTimer = null;
         }
         ScreenManager.setAnimating(true);
         animTimer = new Timer();
         int delay = 750;
         int period = 200;
         if (currentPage != null && currentPage.isWebApp)
         {
            spinnerFrameIndex = 0;
            delay = 0;
            period = 100;
         }
         animTimer.schedule(new TimerTask()
         {
            public final void run()
            {
               // Steps the shared frame counter through 1..frameCount, wrapping back to 1.
               if (ScreenManager.frameIndex >= ScreenManager.frameCount)
               {
                  ScreenManager.frameIndex = 1;
               }
               else
               {
                  ScreenManager.frameIndex++;
               }
               // Web apps repaint the status strip for the spinner. Other pages repaint only the
               // strip during background loads, and otherwise the whole 35-pixel bar.
               if (currentPage != null && currentPage.isWebApp)
               {
                  advanceSpinner();
                  // one write, so that a paint never reads an index past the frames
                  spinnerFrameIndex = (spinnerFrameIndex + 1) % spinnerFrames.length;
                  // The transform advances only after the last frame wraps to 0. As MIDP Sprite
                  // transform codes, 0, 5, 3 and 6 are no rotation and rotations by 90, 180 and
                  // 270 degrees, so each pass through the frames turns the spinner a further
                  // quarter.
                  if (spinnerFrameIndex == 0)
                  {
                     // cycle the spinner through its drawing transforms
                     if (spinnerFrameOffset == 0)
                     {
                        spinnerFrameOffset = 5;
                        return;
                     }
                     if (spinnerFrameOffset == 5)
                     {
                        spinnerFrameOffset = 3;
                        return;
                     }
                     if (spinnerFrameOffset == 3)
                     {
                        spinnerFrameOffset = 6;
                        return;
                     }
                     if (spinnerFrameOffset == 6)
                     {
                        spinnerFrameOffset = 0;
                        return;
                     }
                  }
               }
               else
               {
                  if (navigator.isBackgroundLoading())
                  {
                     advanceSpinner();
                     return;
                  }
                  resetBarBounds();
               }
            }
         }, delay, period);
         animating = true;
      }
      // outside timerLock: refreshSoftKeys locks this screen, which a key handler holds while it takes timerLock
      refreshSoftKeys();
   }

   /**
    * Clears the global animating state even when this screen's timer is already gone. Soft keys
    * are refreshed here only after a redirect.
    */
   public final void stopProgressAnimation()
   {
      synchronized (timerLock)
      {
         if (animTimer != null || ScreenManager.isAnimating())
         {
            ScreenManager.setAnimating(false);
            if (animTimer != null)
            {
               animTimer.cancel();
               animTimer = null;
            }
         }
         animating = false;
      }
      if (navigator.pageRedirectSeen)
      {
         refreshSoftKeys();
      }
   }

   /**
    * Paints the content first, then draws the status strip and address bar over it.
    * updateProgressPosition advances the creeping bar by one step on each paint.
    */
   public final void paintContent(Graphics g)
   {
      super.paintContent(g);
      updateProgressPosition();
      paintStatusIcons(g);
      paintAddressBar(g);
   }

   /**
    * The content layer paints its own area, so the screen background is drawn only when the clip
    * reaches outside it. For a layer at (0,35) sized 240×285, a clip starting at y 0 draws the
    * background.
    */
   public final void paintBackground(Graphics g)
   {
      if (super.contentLayer != null)
      {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int contentX = super.contentLayer.originX;
         int contentY = super.contentLayer.originY;
         if (clipX < contentX || clipX + clipWidth > contentX + super.contentLayer.width 
            || clipY < contentY || clipY + clipHeight > contentY + super.contentLayer.height)
         {
            super.paintBackground(g);
         }
      }
   }

   /**
    * Synchronized on the screen, as refreshSoftKeys is. Ids 48, 49 and 61 match the commands that
    * buildListMarkup writes into list markup, with the entry index as action. Unmatched ids go to
    * the superclass, and soft keys are updated after every call.
    */
   public final synchronized boolean onKey(int key, int action, int mods)
   {
      boolean handled = true;
      switch (key)
      {
         case 0:
         {
            // After the menu page opens, the new current screen scrolls to its URL input.
            showAlert("file://menubrowserscreen.html");
            TitleBarPage newPage = (TitleBarPage) ScreenManager.getInstance().getCurrentScreen();
            newPage.appendScript("mwl.scrollTo('#urlInput');");
            newPage.flushScript();
            break;
         }
         case 1:
            navigator.navigateHistory(512);
            break;
         case 8:
            navigator.stop();
            break;
         case 9:
            // After a redirect this key only cancels queued loads; otherwise it closes overlays
            // and ends the session.
            if (navigator.pageRedirectSeen)
            {
               navigator.cancelQueued();
               break;
            }
            closeOverlays();
            closeSession();
            break;
         case 10:
            openAddressInput();
            closeOverlays();
            break;
         case 11:
            openStartPage(true);
            break;
         case 12:
         {
            String url;
            if (navigator != null && (url = navigator.getCurrentUrl()) != null)
            {
               new DialogScreen(217, this, -1, null, new Object[] { currentPage.pageTitle, url }).show();
            }
            break;
         }
         case 13:
            reloadPage();
            closeOverlays();
            break;
         case 14:
            navigator.navigateHistory(1024);
            closeOverlays();
            break;
         case 16:
            if (currentPage != null)
            {
               // Toggles config value 100 between Enabled and Disabled, shows a note with the new
               // state, and reloads unless the start page is shown.
               String modeText = new StringBuffer().append(StringTable.getString(48)).append(": ").toString();
               String msg;
               if (Config.getValue(100).equals("Enabled"))
               {
                  Config.set(100, "Disabled");
                  msg = new StringBuffer().append(modeText).append(StringTable.getString(178)).toString();
               }
               else
               {
                  Config.set(100, "Enabled");
                  msg = new StringBuffer().append(modeText).append(StringTable.getString(176)).toString();
               }
               showNote(msg);
               if (!isStartPageOf(currentPage))
               {
                  reloadPage();
               }
            }
            closeOverlays();
            break;
         case 17:
            showAlert("file://menusettings.html");
            break;
         case 18:
            new DialogScreen(233, this).show();
            break;
         case 19:
         {
            closeOverlays();
            // A platform string "X/2.1" gives maker "X" and version "2.1". Without a slash, or
            // with the slash first, the defaults stay. A null platform throws inside the try, and
            // the URL still opens with the defaults because that happens in finally.
            String platform = System.getProperty("microedition.platform");
            String maker = "Vendor";
            String swVersion = "0.00";
            try
            {
               int slashIdx;
               if ((slashIdx = platform.indexOf('/')) > -1)
               {
                  if (slashIdx > 0)
                  {
                     maker = platform.substring(0, slashIdx);
                  }
                  if (slashIdx + 1 <= platform.length())
                  {
                     swVersion = platform.substring(slashIdx + 1);
                  }
               }
            }
            catch (Exception e)
            {
            }
            finally
            {
               openConfiguredUrl("Velvavio-Beta-FeedbackUrl",
                  new StringBuffer()
                     .append("http://feedback.example/widget/s40/nps/scripts/s40_nps.php?project_name=Browser%20Beta%20-%20Mobile&device=")
                     .append(maker).append("&SW=").append(swVersion).toString());
            }
            break;
         }
         case 20:
            closeOverlays();
            openConfiguredUrl("Velvavio-Beta-ReportIssueUrl", "http://support.example/Feedback/index.asp");
            break;
         case 22:
            navigator.navigateHistory(512);
            break;
         case 23:
            closeOverlays();
            openUrlWithFlags(nWeb.instance.getAppProperty("Velvavio-Tips-PageUrl"), 0);
            break;
         case 24:
            new DialogScreen(230, this).show();
            break;
         case 29:
            new DialogScreen(368, this).show();
            break;
         case 30:
            new DialogScreen(382, this).show();
            break;
         case 36:
            // Full reset: stops a locked load, stores "1" in config 110, clears the page, the
            // history and the loader, resets the bar text, and calls the MIDlet's
            // initialize(false).
            if (menuLocked)
            {
               navigator.stop();
            }
            Config.set(110, "1");
            content.page.reset();
            PageHistory.instance.reset();
            navigator.clearAll();
            updateAddressBar((PageRequest) null, currentPage.pageUrl);
            nWeb.instance.initialize(false);
            break;
         case 37:
            closeOverlays();
            openConfiguredUrl("Velvavio-TermsUrl", "http://terms.example/privacy/browser");
            break;
         case 38:
            showAlert("file://menuabout.html");
            break;
         case 41:
            new DialogScreen(383, this).show();
            break;
         case 42:
            new DialogScreen(384, this).show();
            break;
         case 47:
         case 49:
            PageParser.createPageSelector(this, action).show();
            break;
         case 48:
            openUrlWithFlags(getFavoritesStore().getUrl(action), 0);
            break;
         case 60:
            if (lastIndex >= 0)
            {
               new DialogScreen(341, this, -1, null, new Object[] { new Integer(lastIndex) }).show();
            }
            break;
         case 61:
            // Remembers the focused favorite, which openUrlFull marks as accessed when its URL
            // opens; -1, sent on blur of the first entry, means none.
            lastIndex = action;
            break;
         case 64:
            new DialogScreen(394, this).show();
            break;
         case 69:
            HeaderRegistry.getInstance().recordPair((short) action, (short) mods);
            break;
         case 70:
            new DialogScreen(204, this).show();
            break;
         case 91:
            showAlertFrom(this, "file://webapp_settings.html");
            break;
         case 94:
         case 95:
            // Id 94 shows the address bar only while a load has locked the menu and neither kind
            // of load is running; 95 always hides it. appendSoftKeyScript decides which of the two
            // the page script sends back.
            addressBarVisible = key == 94 && menuLocked && !navigator.isBackgroundLoading() && !navigator.isForegroundLoad();
            if (addressBarVisible)
            {
               setInputThemeForMode(!menuLocked);
            }
            resetZoomState();
            layoutContent();
            repaintAll();
            break;
         default:
            handled = false;
            break;
      }
      if (!handled)
      {
         handled = super.onKey(key, action, mods);
      }
      updateSoftKeys();
      return handled;
   }

   /**
    * While a load has locked the menu, the soft keys come from the scripts built by
    * refreshSoftKeys instead.
    */
   public final void updateSoftKeys()
   {
      if (menuLocked)
      {
         return;
      }
      super.updateSoftKeys();
   }

   /**
    * Detaches and updates whichever screen is current until the manager reports this screen or
    * none. The loop ends only if those calls change the current screen.
    */
   public final void closeOverlays()
   {
      for (DisplayScreen current = ScreenManager.getInstance().getCurrentScreen(); current != null && current != this; current = ScreenManager.getInstance().getCurrentScreen())
      {
         current.onDetach();
         current.onUpdate();
      }
   }

   /** Whether the page is shown wider than high, so that wide tables need not be wrapped. */
   public static final boolean isWideScreen(BrowserPage page)
   {
      Component view = page != null ? page.viewport : null;
      if (view != null && view.width > 0)
      {
         return view.width > view.height;
      }
      return ScreenManager.getInstance().isLandscape();
   }

   /** The history of the pages shown in this screen. */
   public final PageHistory getPageHistory()
   {
      return PageHistory.instance;
   }

   public final boolean isSpecialPage()
   {
      return isStartPageOf(currentPage);
   }

   public static final void refreshSearchBar(BrowserPage page)
   {
      maybeUpdateSearchMenu(page, false);
   }

   /**
    * Refreshes screen 280 when it is current, the page is the start page or a web app (or force is
    * set), its layout is pending (or forced), and its renderer has no pending work.
    */
   public static final void maybeUpdateSearchMenu(BrowserPage activePage, boolean force)
   {
      DisplayScreen current;
      if ((current = ScreenManager.getInstance().getCurrentScreen()) != null && current.screenId == 280
         && (isStartPageOf(activePage) || activePage.isWebApp || force)
         && (activePage.layoutPending || force)
         && !((MarkupPage) activePage).getRenderer().hasPendingWork())
      {
         current.onUpdate();
         getInstance().refreshSoftKeys();
      }
   }

   public static final boolean isTermsPage(BrowserPage activePage)
   {
      if (activePage != null && activePage.referrerUrl != null)
      {
         return activePage.referrerUrl.equals("file://menuterms.html");
      }
      return false;
   }

   /**
    * True when the page's referrer URL is the built-in start page or the configured one; false for
    * a null page or a null referrer.
    */
   public static final boolean isStartPageOf(BrowserPage aPage)
   {
      if (aPage != null && aPage.referrerUrl != null)
      {
         if (!aPage.referrerUrl.equals("file://startpage.html") && !aPage.referrerUrl.equals(startPageUrl))
         {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Same test applied directly to a URL, which must not be null.
    */
   public static final boolean isStartPageUrl(String url)
   {
      if (!url.equals("file://startpage.html") && !url.equals(startPageUrl))
      {
         return false;
      }
      return true;
   }

   /**
    * Finds the page holding the urlInput element. While the menu is unlocked, the current screen's
    * markup page is used if it has one, except when the current screen is this one showing an
    * ordinary page. Otherwise the address-bar page is used, or null before createAddressBar.
    */
   public final MarkupPage getActiveBrowserPage()
   {
      if (!menuLocked)
      {
         MarkupPage inputPage = null;
         TitleBarPage current;
         if ((current = (TitleBarPage) ScreenManager.getInstance().getCurrentScreen()) != null
            && current.currentPage instanceof MarkupPage)
         {
            inputPage = (current instanceof BrowserScreen && !isSpecialPage()) ? null : (MarkupPage) current.currentPage;
         }
         if (inputPage != null && inputPage.lookupElement("urlInput") != null)
         {
            return inputPage;
         }
      }
      if (addressBar != null)
      {
         return (MarkupPage) addressBar.page;
      }
      return null;
   }

   /**
    * Enables or disables the URL input and swaps its class between inputBlack and inputTheme. It
    * also swaps the progress foreground between pbarWhite and pbarBlack; elements missing from the
    * page are skipped.
    */
   private void setInputThemeForMode(boolean forAddressBar)
   {
      MarkupPage browserPage;
      Element inputElement;
      if ((inputElement = (browserPage = getActiveBrowserPage()).lookupElement("urlInput")) != null)
      {
         inputElement.setEnabled(forAddressBar);
         if (forAddressBar)
         {
            inputElement.swapClass("inputBlack", "inputTheme");
         }
         else
         {
            inputElement.swapClass("inputTheme", "inputBlack");
         }
      }
      Element pbarElement;
      if ((pbarElement = browserPage.lookupElement("pbarFg")) != null)
      {
         if (forAddressBar)
         {
            pbarElement.swapClass("pbarWhite", "pbarBlack");
            return;
         }
         pbarElement.swapClass("pbarBlack", "pbarWhite");
      }
   }

   /**
    * Shows the named button out of buttonNone and buttonSearch and hides the other; a name
    * matching neither hides both.
    */
   private void setButtonVisibility(String activeButtonId)
   {
      MarkupPage browserPage = getActiveBrowserPage();
      String[] defaultButtonIds = { "buttonNone", "buttonSearch" };
      for (int i = 0; i < defaultButtonIds.length; i++)
      {
         Element buttonElement;
         if ((buttonElement = browserPage.lookupElement(defaultButtonIds[i])) != null)
         {
            if (defaultButtonIds[i].equals(activeButtonId))
            {
               buttonElement.swapClass("hidden", "shown");
            }
            else
            {
               buttonElement.swapClass("shown", "hidden");
            }
         }
      }
   }

   /**
    * Does nothing during a background load. The text is the request's referrer, else its URL, else
    * a web app's name, and the start page shows string 158. Empty text or a start-page URL shows
    * the search button and string 6. The normalized text is queued to the bar as an escaped
    * mwl.setInputValue script, skipped when it contains the configured host.
    */
   public final void updateAddressBar(PageRequest srcRequest, String urlIfNoRequest)
   {
      if (!navigator.isBackgroundLoading())
      {
         String addressText = null;
         if (srcRequest != null)
         {
            lastRequest = srcRequest;
            String title = srcRequest.referrer;
            String url = srcRequest.getUrl();
            addressText = title;
            if (title == null)
            {
               addressText = url;
            }
            if (StringUtil.isEmpty(addressText) && srcRequest.isWebapp())
            {
               addressText = srcRequest.appName;
            }
            if (url != null && url.equals(startPageUrl))
            {
               addressText = StringTable.getString(158);
            }
         }
         else if (urlIfNoRequest != null)
         {
            addressText = urlIfNoRequest;
         }
         if (StringUtil.isEmpty(addressText) || isStartPageUrl(addressText))
         {
            setButtonVisibility("buttonSearch");
            addressText = StringTable.getString(6);
         }
         String urlText;
         if ((urlText = StringUtil.normalize(addressText, false)) != null && urlText.indexOf(Config.getValue(1)) < 0)
         {
            MarkupPage browserPage = (MarkupPage) addressBar.page;
            StringBuffer script = new StringBuffer();
            script.append("mwl.setInputValue('#urlInput','").append(StringUtil.escapeScript(urlText)).append("');");
            browserPage.enqueueRequest(script.toString(), null, 0);
         }
      }
   }

   /**
    * Runs only while this screen is current, and only once the content holder, if present, has a
    * page. The script sets three soft-key groups: stop while animating; menu and stop while the
    * menu bar shows and the loader is not in state 3 or 4; otherwise menu plus a back key. The
    * back key is grey when there is no history and no layer switch.
    */
   public final synchronized void refreshSoftKeys()
   {
      if (ScreenManager.getInstance().getCurrentScreen() != this)
      {
         return;
      }
      MarkupPage bp = null;
      if (content != null && (bp = (MarkupPage) content.page) == null)
      {
         return;
      }
      if (navigator.pageRedirectSeen)
      {
         refreshSoftKeysForPage(bp);
         return;
      }
      StringBuffer skbuf = new StringBuffer();
      boolean zoomedOut = false;
      if (animating)
      {
         appendGroupTarget(skbuf, "#centerkeys", "#blank_center", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#leftkey", "#blank_left", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#rightkey", "#stop", ",'visible','invisible');");
      }
      else if (menuVisible && navigator.loadState != 3 && navigator.loadState != 4)
      {
         appendGroupTarget(skbuf, "#leftkey", "#menu", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#centerkeys", "#blank_center", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#rightkey", "#stop", ",'visible','invisible');");
      }
      else
      {
         appendGroupTarget(skbuf, "#leftkey", "#menu", ",'visible','invisible');");
         if (!PageHistory.instance.canGoBack() && (currentPage == null || !currentPage.canSwitchLayer()))
         {
            appendGroupTarget(skbuf, "#rightkey", "#back-grey", ",'visible','invisible');");
         }
         else
         {
            // A page with documentMode 2 is handled as a PaintPage; outside layer 2 and in zoom,
            // the back key becomes the zoom-out variant.
            if (currentPage != null && currentPage.documentMode == 2
               && ((PaintPage) currentPage).getActiveLayerIndex() != 2
               && ((PaintPage) currentPage).isShowInZoom())
            {
               zoomedOut = true;
            }
            if (zoomedOut)
            {
               appendGroupTarget(skbuf, "#rightkey", "#back-mag-minus", ",'visible','invisible');");
            }
            else
            {
               appendGroupTarget(skbuf, "#rightkey", "#back", ",'visible','invisible');");
            }
         }
      }
      appendSoftKeyScript(skbuf);
      if (bp != null && skbuf.length() > 0)
      {
         bp.enqueueRequest(skbuf.toString(), null, 0);
      }
   }

   /**
    * Variant used after a redirect. Web apps get the web-apps menu and a blank right key, and
    * other pages a close key. The back key appears only when the history can go back to a page
    * that is not a web app, or a layer switch is possible.
    */
   private void refreshSoftKeysForPage(MarkupPage page)
   {
      StringBuffer skbuf = new StringBuffer();
      boolean zoomedOut = false;
      if (animating)
      {
         appendGroupTarget(skbuf, "#centerkeys", "#blank_center", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#leftkey", "#blank_left", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#rightkey", "#stop", ",'visible','invisible');");
      }
      else if (menuVisible && navigator.loadState != 3 && navigator.loadState != 4)
      {
         if (currentPage.isWebApp)
         {
            appendGroupTarget(skbuf, "#leftkey", "#webapps_menu", ",'visible','invisible');");
         }
         appendGroupTarget(skbuf, "#centerkeys", "#blank_center", ",'visible','invisible');");
         appendGroupTarget(skbuf, "#rightkey", "#stop", ",'visible','invisible');");
      }
      else
      {
         if (currentPage.isWebApp)
         {
            appendGroupTarget(skbuf, "#leftkey", "#webapps_menu", ",'visible','invisible');");
            appendGroupTarget(skbuf, "#rightkey", "#blank_right", ",'visible','invisible');");
         }
         else if (navigator.pageRedirectSeen)
         {
            appendGroupTarget(skbuf, "#leftkey", "#close", ",'visible','invisible');");
            if (PageHistory.instance.isPreviousWebapp())
            {
               appendGroupTarget(skbuf, "#rightkey", "#blank_right", ",'visible','invisible');");
            }
         }
         if (PageHistory.instance.canGoBack() && !currentPage.isWebApp && !PageHistory.instance.isPreviousWebapp()
            || currentPage != null && currentPage.canSwitchLayer())
         {
            if (currentPage != null && currentPage.documentMode == 2
               && ((PaintPage) currentPage).getActiveLayerIndex() != 2
               && ((PaintPage) currentPage).isShowInZoom())
            {
               zoomedOut = true;
            }
            if (zoomedOut)
            {
               appendGroupTarget(skbuf, "#rightkey", "#back-mag-minus", ",'visible','invisible');");
            }
            else
            {
               appendGroupTarget(skbuf, "#rightkey", "#back", ",'visible','invisible');");
            }
         }
      }
      appendSoftKeyScript(skbuf);
      if (page != null && skbuf.length() > 0)
      {
         page.enqueueRequest(skbuf.toString(), null, 0);
      }
   }

   /**
    * For "#leftkey", "#menu" and the usual tail, appends
    * mwl.setGroupTarget('#leftkey','#menu','visible','invisible');.
    */
   private void appendGroupTarget(StringBuffer skbuf, String group, String target, String tail)
   {
      skbuf.append("mwl.setGroupTarget(");
      skbuf.append("'" + group + "',");
      skbuf.append("'" + target + "'");
      skbuf.append(tail);
   }

   public final void onUpdate()
   {
      super.onUpdate();
      if (addressBar != null)
      {
         addressBar.onUpdate();
      }
   }

   /**
    * Every repaint request also refreshes whether the download icon should show.
    */
   public final void invalidateRect(int x, int y, int w, int h)
   {
      showActiveIcon = DownloadManager.hasActiveDownloads();
      super.invalidateRect(x, y, w, h);
   }

   private void resetZoomState()
   {
      if (isStartPageOf(currentPage))
      {
         return;
      }
      if (menuLocked && !navigator.isBackgroundLoading() && !navigator.isForegroundLoad())
      {
         super.contentOffsetY = 0;
         return;
      }
      super.contentOffsetY = 0;
   }

   /**
    * Ends every soft-key script with a browser command that returns through onKey: 94 asks it to
    * show the address bar, 95 to hide it. 94 is sent on the start page, or during a locked, idle
    * load while the menu or the animation is up.
    */
   private void appendSoftKeyScript(StringBuffer skbuf)
   {
      if (isSpecialPage())
      {
         skbuf.append("mwl.execBrowserCommand('94');");
         return;
      }
      if (menuLocked && !navigator.isBackgroundLoading() && !navigator.isForegroundLoad() && (menuVisible || animating))
      {
         skbuf.append("mwl.execBrowserCommand('94');");
         return;
      }
      skbuf.append("mwl.execBrowserCommand('95');");
   }

   /**
    * Invalidates the top 35 pixels, the height of the address bar.
    */
   public final void resetBarBounds()
   {
      invalidateRect(0, 0, ScreenManager.getInstance().getWidth(), 35);
   }

   /**
    * Loads the bar page only once, at full width and 35 pixels high with this screen as host, but
    * lays it out on every call.
    */
   private void createAddressBar(String addressBarUrl)
   {
      if (addressBar == null)
      {
         addressBar = loadContent(this, addressBarUrl, ScreenManager.getInstance().getWidth(), 35);
         addressBar.page.pageHost = this;
         addressBar.host = this;
         updateAddressBar((PageRequest) null, addressBarUrl);
      }
      layoutAddressBar();
   }

   private void layoutAddressBar()
   {
      if (addressBar != null)
      {
         addressBar.setOrigin(0, 0);
         addressBar.onSizeChanged(ScreenManager.getInstance().screenWidth, 35);
      }
   }

   /**
    * The screen's own key mapping gets the key first, then the content layer.
    */
   public final boolean onKeyReleased(int keyCode, int gameAction)
   {
      boolean handled;
      if (!(handled = handleKeyAction(keyCode, gameAction)))
      {
         handled = super.contentLayer.onKeyReleased(keyCode, gameAction);
      }
      return handled;
   }

   public final void openAddressInput()
   {
      showAddressInput(Config.getValue(52));
   }

   /**
    * Fills the dialog with the stored addresses and their images, appending a U+001E marker to
    * each entry not marked deleted. The label is empty, the icon is the selected search engine's
    * favicon, and the text box starts in lower-case Latin input.
    */
   public final void showAddressInput(String defaultValue)
   {
      String label = "";
      Command[] localCmds = new Command[2];
      localCmds[0] = Commands.acceptCommand;
      localCmds[1] = Commands.backCommand;
      inputDialog = new ThemedForm();
      inputDialog.searchMode = true;

      HistoryStore addressStore = getAddressStore();
      String[] urls = addressStore.getUrls();
      for (int i = 0; i < urls.length; i++)
      {
         if (!addressStore.isDeleted(i))
         {
            urls[i] = new StringBuffer(urls[i]).append('\u001e').toString();
         }
      }
      inputDialog.showInputForm(urls, addressStore.getImages(), 524288, 2048, findSearchEngineFavicon(), label, this,
         localCmds, null, StringTable.getString(180), null);
      inputDialog.textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
   }

   /**
    * When the superclass's awaitingSecondKey is set, this key is treated as a command id for
    * handleCommandId and the flag is cleared. Otherwise soft-key codes are handled first, then the
    * screen, then the content layer, and last key 1101, which goes back in history.
    */
   public final boolean onKeyPressed(int keyCode, int gameAction)
   {
      boolean handled = false;
      boolean secondKey = awaitingSecondKey;
      if (!awaitingSecondKey)
      {
         handleSoftKeyCode(keyCode);
      }
      if (!secondKey)
      {
         if (!(handled = dispatchKey(keyCode, gameAction)))
         {
            handled = super.contentLayer.onKeyPressed(keyCode, gameAction);
         }
         if (!handled && keyCode == 1101)
         {
            navigator.navigateHistory(512);
            handled = true;
         }
      }
      else
      {
         handleCommandId(keyCode);
         awaitingSecondKey = false;
      }
      return handled;
   }

   /**
    * Replays the key that validation held back in handleCommand. Errors are swallowed; an
    * OutOfMemoryError calls cancelAll.
    */
   public final void handleUrlRequest(FormField f)
   {
      int fieldIndex = (f != null) ? f.getIndex() : -1;
      try
      {
         handleLinkClick(f, fieldIndex, pendingKeyCode);
      }
      catch (Throwable t)
      {
         if (t instanceof OutOfMemoryError)
         {
            nWeb.instance.cancelAll();
         }
      }
   }

   public final boolean submitAddress(boolean bParsePlus)
   {
      boolean result = true;
      try
      {
         ScreenManager.getInstance().flush();
         String addressText;
         if ((addressText = Config.getValue(52).trim()).equals("about://build"))
         {
            return true;
         }
         if (handleHiddenCommand(addressText))
         {
            return true;
         }
         if (!addressText.equals("http://") && addressText.length() > 0)
         {
            HistoryStore addressStore = getAddressStore();
            int idx;
            if ((idx = addressStore.indexOfField(3, addressText)) != -1)
            {
               addressStore.markAccessed(idx, false);
            }
            else
            {
               addressStore.addWithData(addressText, addressText, 1, null, -1, false);
            }
            lastTypedUrl = addressText;
            if (StringUtil.looksLikeUrl(addressText) && !inputDialog.urlAllowed)
            {
               openUrlInCurrent(addressText, 32, (String) null);
            }
            else
            {
               BrowserPage page = ((TitleBarPage) ScreenManager.getInstance().getCurrentScreen()).currentPage;
               String engine = MwlCommandQueue.getItem("searchEngineST");
               // With no engine selected, the selector page opens and false keeps the address
               // dialog open.
               if (0 == engine.compareTo("nov_mwl_null"))
               {
                  showConfirm("file://searchselectorunified.html", "seng");
                  result = false;
               }
               else
               {
                  Element searchElement = null;
                  // On the start page the search form on the page itself takes the text; elsewhere
                  // the address-bar page's form does.
                  if (isSpecialPage())
                  {
                     searchElement = ((MarkupPage) page).lookupElement("novSearch-".concat(engine));
                     page.commitText(searchElement, addressText);
                  }
                  else if (addressBar != null)
                  {
                     MarkupPage barPage = getActiveBrowserPage();
                     searchElement = barPage.lookupElement("novSearch-".concat(engine));
                     barPage.pageHost = this;
                     barPage.commitText(searchElement, addressText);
                  }
                  Element actionElement;
                  // The element after the search element supplies the text shown in the bar
                  // afterwards.
                  if ((actionElement = (Element) (searchElement != null ? searchElement.nextSibling : null)) != null)
                  {
                     updateAddressBar((PageRequest) null, StringUtil.normalize(actionElement.getText(), false));
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Returns the first attribute 24 found among the children of the engine's stfavicon- element,
    * or null when no engine is set or no child carries it. The element is read from the current
    * page on start or menu screens, and from the address bar otherwise.
    */
   private String findSearchEngineFavicon()
   {
      String favicon = null;
      TitleBarPage current;
      BrowserPage page = (current = (TitleBarPage) ScreenManager.getInstance().getCurrentScreen()).currentPage;
      String engine = MwlCommandQueue.getItem("searchEngineST");
      if (0 != engine.compareTo("nov_mwl_null"))
      {
         String prefix = "stfavicon-";
         TreeNode node = null;
         if (!current.isSpecialPage() && !current.isMenuBrowserScreen())
         {
            if (addressBar != null)
            {
               node = getActiveBrowserPage().lookupElement(prefix.concat(engine));
            }
         }
         else
         {
            node = ((MarkupPage) page).lookupElement(prefix.concat(engine));
         }
         if (null != node)
         {
            TreeNode child = (Element) node.firstChild;
            while (child != null)
            {
               favicon = child.getString((short) 24, null);
               if (null == favicon)
               {
                  child = (Element) child.nextSibling;
                  continue;
               }
               child = null;
            }
         }
      }
      return favicon;
   }

   /**
    * Two fixed strings open dialog screens 121 and 370 instead of loading anything.
    */
   private boolean handleHiddenCommand(String cmd)
   {
      if (cmd.equals("#".concat("6307730000")))
      {
         new DialogScreen(121, this).show();
         return true;
      }
      if (cmd.equals("showphoneinfo"))
      {
         new DialogScreen(370, this).show();
         return true;
      }
      return false;
   }

   public final boolean loadPlainUrl(FormField element) throws IOException
   {
      String linkUrl;
      if ((linkUrl = element.getHref()) != null && !linkUrl.startsWith("tab://"))
      {
         PageHistory history = PageHistory.instance;
         if (linkUrl.startsWith("http://more") || linkUrl.startsWith("https://more"))
         {
            MarkupPage linkedPage;
            int pageId = (linkedPage = ((Element) element).getPage()).windowId;
            if (!history.isCached(pageId))
            {
               history.createCache(pageId, linkedPage.getKeyMinor());
               history.updateMoreUrl(pageId);
            }
            linkedPage.writeTo(history.getCache(pageId));
         }
         PageHistory.instance.pruneUnreferenced();
      }
      openUrlFull(linkUrl, 0, navigator.getCurrentUrl(), null, 0, false, null);
      return true;
   }

   /**
    * Opens the home address in config value 0, with flag 32, the same flag used for typed URLs.
    */
   public final void openHome()
   {
      openUrlWithFlags(Config.getValue(0), 32);
   }

   public final String getCurrentUrl()
   {
      return PageHistory.instance.getActiveUrl();
   }

   /**
    * Reloads the history's active URL with flags 12 and the loader's referer; nothing happens when
    * the history has no active URL.
    */
   public final void reloadPage()
   {
      String url;
      if ((url = getCurrentUrl()) != null)
      {
         refresh();
         openUrlInCurrent(url, 12, navigator.getCurrentRefer());
      }
   }

   /**
    * Returning to this screen restores the global animating flag if a load animation is still
    * running. Soft keys refresh before the superclass and the bar react.
    */
   public final void onClose()
   {
      if (animating)
      {
         ScreenManager.setAnimating(true);
      }
      refreshSoftKeys();
      super.onClose();
      if (addressBar != null)
      {
         addressBar.onClose();
      }
      // the start page's lists read their stores again (its onshow, as when shown from the history) when a dialog
      // over it closes
      if (isStartPageOf(currentPage))
      {
         currentPage.onPageShown();
      }
   }

   /**
    * Leaving the screen clears the global animating state.
    */
   public final void onDetach()
   {
      if (ScreenManager.isAnimating())
      {
         ScreenManager.setAnimating(false);
      }
      if (addressBar != null)
      {
         addressBar.onDetach();
      }
      super.onDetach();
   }

   public final void openUrl(String newPage, String refer, boolean external, String baseUrl)
   {
      openUrlFull(newPage, 0, refer, null, 0, external, baseUrl);
   }

   /**
    * A missing or empty property falls back to defaultUrl.
    */
   public final void openConfiguredUrl(String property, String defaultUrl)
   {
      String appUrl;
      if ((appUrl = nWeb.instance.getAppProperty(property)) == null || appUrl.equals(""))
      {
         appUrl = defaultUrl;
      }
      openUrlWithFlags(appUrl, 0);
   }

   public final void openUrlWithFlags(String pageUrl, int flags)
   {
      openUrlFull(pageUrl, flags, null, null, 0, false, null);
   }

   /**
    * Sends the geo preference for the last status (89 Deny, 88 Allow, anything else Ask) as a new
    * request that replaces the current load. Returns false if building or starting it throws.
    */
   public final boolean showGeoPrompt()
   {
      boolean result = true;
      try
      {
         String geoUpdateUrl = "http://servlet/userprof?p=geo&v=";
         String requestUrl;
         if (navigator.lastStatusCode == 89)
         {
            requestUrl = new StringBuffer().append(geoUpdateUrl).append("Deny").toString();
         }
         else if (navigator.lastStatusCode == 88)
         {
            requestUrl = new StringBuffer().append(geoUpdateUrl).append("Allow").toString();
         }
         else
         {
            requestUrl = new StringBuffer().append(geoUpdateUrl).append("Ask").toString();
         }
         PageRequest request = new PageRequest(navigator, 1, 0, requestUrl, null, currentPage.getBaseUrl(), 30,
            ((WrapperView) super.contentLayer).getPreferredWidth(), ((WrapperView) super.contentLayer).getPreferredHeight(),
            currentPage.windowId, -1);
         navigator.stopLoading(true);
         navigator.startLoad(request);
      }
      catch (Exception e)
      {
         result = false;
      }
      return result;
   }

   /**
    * Posts a geo-enabled form, or asks the user first. Returns false when no target URL is left or
    * anything throws; an OutOfMemoryError also cancels all loading and shows error dialog 350.
    */
   public final boolean handleGeoPrompt(BrowserPage page, int requestFlags, String geoUrl, String userAllowedGeoUpdate,
      String postUrl, String postData, int status, boolean disallowGeoUpdates)
   {
      int eventStatus = navigator.lastStatusCode;
      boolean userPrompted;
      // When the user's consent is to be asked, the whole request goes to dialog 395 and nothing
      // loads yet.
      if (userPrompted = userAllowedGeoUpdate.equalsIgnoreCase("true"))
      {
         String refer = page.refererHeader;
         new DialogScreen(395, this, -1, null, new Object[]
            { page, new Integer(requestFlags), refer, geoUrl, postUrl, postData
            }).show();
         return true;
      }
      if (disallowGeoUpdates)
      {
         new DialogScreen(396, this).show();
      }
      try
      {
         pendingKeyEvents++;
         byte[] parsedData = null;
         String prefix = "";
         PostData posts;
         // Status 6, or a denied event (89), posts a reject prefix with a new empty body. Status 5
         // adds the allow prefix and records 88 unless the event is 87. Other statuses add the
         // allow prefix only when the event is already 88.
         if (status != 6 && eventStatus != 89)
         {
            if (status == 5)
            {
               if (eventStatus != 87)
               {
                  navigator.lastStatusCode = 88;
                  prefix = "GeoPrivacy=Allow&";
               }
               posts = GeoParser.parse(postData);
            }
            else
            {
               if (!userPrompted && eventStatus == 88)
               {
                  prefix = "GeoPrivacy=Allow&";
               }
               posts = GeoParser.parse(postData);
            }
         }
         else
         {
            prefix = "GeoPrivacy=Reject&";
            posts = new PostData(1);
         }
         String targetUrl;
         // A body with fields posts to postUrl and an empty one to geoUrl; a null parse posts
         // nothing, to postUrl. An empty or null target returns false.
         if (posts != null)
         {
            if (posts.count > 0)
            {
               targetUrl = postUrl;
            }
            else
            {
               targetUrl = geoUrl;
            }
            parsedData = new StringBuffer().append(prefix).append(posts.toString()).toString().getBytes();
         }
         else
         {
            targetUrl = postUrl;
         }
         if (targetUrl == null || targetUrl.equals(""))
         {
            return false;
         }
         String encodedUrl = ParsedUrl.percentEncode(targetUrl);
         logMessage(new StringBuffer().append("POST URL: ").append(encodedUrl).toString());
         PageRequest request = new PageRequest(navigator, 28, 1, encodedUrl, parsedData, page.getBaseUrl(),
            requestFlags, ((WrapperView) super.contentLayer).getPreferredWidth(),
            ((WrapperView) super.contentLayer).getPreferredHeight(), page.windowId, -1);
         if (page != null && page.isWebApp)
         {
            request.setWebappTypeFromUrl("webapp");
         }
         request.formSubmission = true;
         // Flag 0x2000 lets the current load continue.
         if ((requestFlags & 0x2000) == 0)
         {
            navigator.stopLoading(true);
         }
         navigator.startLoad(request);
         return true;
      }
      catch (Throwable t)
      {
         if (t instanceof OutOfMemoryError)
         {
            nWeb.getInstance().cancelAll();
            new DialogScreen(350, null, 287, StringTable.getString(146)).show();
         }
         return false;
      }
   }

   public final boolean openUrlInPage(String pageUrl, int flags, String referer, int navigationType,
      BrowserPage referrerPage)
   {
      return openUrlFull(pageUrl, flags, referer, referrerPage, navigationType, false, null);
   }

   public final void openUrlInCurrent(String pageUrl, int flags, String referer)
   {
      openUrlFull(pageUrl, flags, referer, null, 0, false, null);
   }

   /**
    * Connection types 4 to 8 close screen 204 if it is current. Types 6, 7 and 8 are also recorded
    * as 0, 1 and 2 under key 1. The status strip is repainted in every case.
    */
   public final void handleNetworkEvent(int netEvent, int connectionType)
   {
      boolean showPrompt = false;
      int typeIdx = -1;
      if (connectionType != 4 && connectionType != 5)
      {
         if (connectionType == 6)
         {
            typeIdx = 0;
            showPrompt = true;
         }
         else if (connectionType == 7)
         {
            typeIdx = 1;
            showPrompt = true;
         }
         else if (connectionType == 8)
         {
            typeIdx = 2;
            showPrompt = true;
         }
      }
      else
      {
         showPrompt = true;
      }
      DisplayScreen current;
      if (showPrompt && (current = ScreenManager.getInstance().getCurrentScreen()) != null && current.screenId == 204)
      {
         current.onClose();
      }
      if (typeIdx != -1)
      {
         HeaderRegistry.getInstance().recordPair((short) 1, (short) typeIdx);
      }
      advanceSpinner();
   }

   public final void addBytesForEvent(int eventId, int event)
   {
      addBytesTransferred(event);
   }

   /**
    * Opens a finished download with the platform content handler. Returns false when the launcher
    * class is absent, when the file is missing (its record is then removed after a message) or
    * when anything throws. Unless keepRunning is set, the MIDlet exits after launching, and the
    * connection is closed in every case.
    */
   public final boolean viewDownloadedContent(int contentId, boolean keepRunning)
   {
      Connection connection = null;
      try
      {
         if (Class.forName("com.nokia.mid.impl.jms.core.Launcher") == null)
         {
            return false;
         }
         DownloadManager manager = DownloadManager.getInstance();
         if (manager.getFileName(contentId) == null)
         {
            throw new Exception("Missing file name when trying to view content");
         }
         // The path joins the value of the system property named by the download's directory with
         // the file name.
         String path = new StringBuffer().append(System.getProperty(manager.getDirectory(contentId)))
            .append(manager.getFileName(contentId)).toString();
         FileConnection fileConnection = (FileConnection) Connector.open(path);
         connection = fileConnection;
         if (!fileConnection.exists())
         {
            String fileNotFound = StringTable.getFormattedString(173, new String[] { manager.getFileName(contentId) });
            new DialogScreen(350, null, 100, fileNotFound).show();
            manager.removeRecord(contentId);
            return false;
         }
         if (path.indexOf("file:///") != -1)
         {
            path = path.substring("file:///".length());
         }
         Launcher.handleContent(path);
         if (!keepRunning)
         {
            nWeb.instance.exit(false);
         }
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         try
         {
            if (connection != null)
            {
               connection.close();
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Common navigational method.
    */
   public final boolean openUrlFull(String newPage, int contentType, String referer, BrowserPage referrerPage,
      int navigationType, boolean external, String baseUrl)
   {
      if (newPage != null && !newPage.equals(""))
      {
         // A URL equal to the focused favorite marks that favorite as accessed.
         if (lastIndex >= 0)
         {
            HistoryStore favorites = getFavoritesStore();
            if (newPage.equals(favorites.getUrl(lastIndex)))
            {
               favorites.markAccessed(lastIndex, true);
            }
         }
         boolean urlHandled = false;
         if (newPage.startsWith("sms:"))
         {
            int queryIndex;
            if ((queryIndex = newPage.indexOf("?body")) > -1)
            {
               newPage = new StringBuffer().append(newPage.substring(0, queryIndex)).append(";")
                  .append(newPage.substring(queryIndex + 1)).toString();
            }
            String sms;
            if (newPage.startsWith("sms:;body"))
            {
               sms = newPage.substring(4);
            }
            else
            {
               sms = new StringBuffer().append("to=").append(newPage.substring(4)).toString();
            }
            String composeUrl = new StringBuffer().append("localapp://sms/compose?").append(sms).toString();
            try
            {
               nWeb.instance.platformRequest(composeUrl);
            }
            catch (ConnectionNotFoundException e)
            {
            }
            return false;
         }

         LinkResolver resolver;
         // The resolver may mark the link for the platform and replace the URL.
         if ((resolver = LinkResolver.resolve(newPage)) != null)
         {
            urlHandled = resolver.external;
            newPage = resolver.getUrl();
         }
         // With the whitelist filter enabled, a URL that is not local and not on the configured
         // host's saved pages goes to the platform when it is whitelisted.
         if (!urlHandled && newPage != null 
            && !newPage.startsWith("file://") 
            && !newPage.startsWith("application://")
            && !newPage.startsWith("http://novsaved/") 
            && !newPage.startsWith(new StringBuffer().append("http://").append(getMessage(1)).append("/novsaved/").toString())
            && !newPage.startsWith(new StringBuffer().append("https://").append(getMessage(1)).append("/novsaved/").toString()) 
            && !newPage.startsWith("localapp://")
            && !urlHandled
            && WhitelistFilter.getInstance().enabled)
         {
            urlHandled = WhitelistFilter.isWhitelisted(newPage);
         }
         if (newPage != null && newPage.length() != 0)
         {
            if (!newPage.startsWith("http://novsaved/") && !newPage.startsWith("http://htdocs/") 
               && !newPage.startsWith("http://more/") && !newPage.startsWith("http://jscallback/"))
            {
               if (newPage.startsWith("https://novsaved/") || newPage.startsWith("https://htdocs/") 
                  || newPage.startsWith("https://more/") || newPage.startsWith("https://jscallback/"))
               {
                  StringBuffer fixed = new StringBuffer("https://" + getMessage(1) + "/");
                  fixed.append(newPage.substring("https://".length()));
                  newPage = fixed.toString();
               }
            }
            else
            {
               StringBuffer fixed = new StringBuffer("http://" + getMessage(1) + "/");
               fixed.append(newPage.substring("http://".length()));
               newPage = fixed.toString();
            }
            if (urlHandled)
            {
               try
               {
                  HeaderRegistry.getInstance().recordPair((short) 10, (short) 1);
                  String externalUrl = (newPage.indexOf("://") < 0) ? new StringBuffer("http://").append(newPage)
                     .toString() : newPage;
                  if (nWeb.instance.platformRequest(externalUrl))
                  {
                     nWeb.instance.exit(false);
                  }
                  return false;
               }
               catch (ConnectionNotFoundException e)
               {
               }
            }
            if (openUrl(newPage, contentType, navigationType != 0 ? referrerPage : null, null))
            {
               return true;
            }
            try
            {
               // Loads with flag 0x2000 are not counted and do not stop the current load; flag
               // 0x800000 also keeps the current load.
               if (contentType != 8192)
               {
                  pendingKeyEvents++;
               }
               String encodedUrl = ParsedUrl.percentEncode(newPage);
               boolean webapp = false;
               if (encodedUrl.indexOf("type=webapp") != -1)
               {
                  webapp = true;
               }
               // Form navigation uses request kind 28 instead of 1. Navigation type 2 sends method
               // 1 with the referrer's encoded form body and its window id. Web apps get the title
               // bar's height added to the page height.
               PageRequest request = new PageRequest(navigator, navigationType != 0 ? 28 : 1,
                  navigationType == 2 ? 1 : 0, encodedUrl,
                  navigationType == 2 && referrerPage != null ? referrerPage.buildEncodedBody(false) : null,
                  referer, contentType, ((WrapperView) super.contentLayer).getPreferredWidth(),
                  webapp ? ((WrapperView) super.contentLayer).getPreferredHeight() + titleBarHeight
                     : ((WrapperView) super.contentLayer).getPreferredHeight(),
                  navigationType == 2 && referrerPage != null ? referrerPage.windowId : -1, -1);
               if (referrerPage != null && referrerPage.isWebApp)
               {
                  request.setWebappTypeFromUrl("webapp");
                  WebAppCache cache = WebAppCache.getInstance();
                  String baseWebappUrl;
                  if ((baseWebappUrl = referrerPage.getBaseUrl()) != null)
                  {
                     request.appCacheImageList = cache.loadText(baseWebappUrl);
                     request.appCacheImageListText = cache.describeEntries(baseWebappUrl);
                  }
               }
               if (navigationType != 0)
               {
                  request.formSubmission = true;
               }
               request.currentPageId = navigator.getCurrentPageType();
               if ((contentType & 0x2000) == 0 && (contentType & 0x800000) == 0)
               {
                  navigator.stopLoading(true);
               }
               // Asking again for the start page while it is already the active page reopens it
               // from history with flag 4194304, instead of loading it.
               if (request.getUrl() != null && request.getUrl().equals(startPageUrl)
                  && PageHistory.instance.getActivePage() != null
                  && startPageUrl.equals(PageHistory.instance.getActivePage().referrerUrl)
                  && (contentType & 0x2000) == 0)
               {
                  request.addFlags(4194304);
                  openHistoryItem(request.flags);
                  return true;
               }
               navigator.startLoad(request);
            }
            catch (Throwable t)
            {
               if (t instanceof OutOfMemoryError)
               {
                  nWeb.instance.cancelAll();
                  new DialogScreen(350, null, 287, StringTable.getString(146)).show();
               }
            }
            return false;
         }
         return false;
      }
      return false;
   }

   /**
    * Blocks soft-key updates while a load runs, and the address bar shows neither button.
    */
   public final void lockMenu()
   {
      menuLocked = true;
      setButtonVisibility("buttonNone");
      refreshSoftKeys();
   }

   /**
    * Ends a load. The start page shows the search button, and other pages neither button. The bar
    * text is reset, menu mode ends, the animation flag and fill are cleared, and then the loaded
    * page is recorded.
    */
   public final void unlockMenu()
   {
      menuLocked = false;
      if (!isStartPageOf(currentPage))
      {
         setButtonVisibility("buttonNone");
      }
      else
      {
         setButtonVisibility("buttonSearch");
      }
      updateAddressBar((PageRequest) null, currentPage.pageUrl);
      refreshSoftKeys();
      exitMenuMode();
      animating = false;
      progressFill = 0;
      finishPendingLoad();
   }

   /**
    * Same as unlockMenu, except the buttons on the start page are left as they are.
    */
   public final void unlockMenuPreservingButtons()
   {
      menuLocked = false;
      if (!isSpecialPage())
      {
         setButtonVisibility("buttonNone");
      }
      updateAddressBar((PageRequest) null, currentPage.pageUrl);
      refreshSoftKeys();
      exitMenuMode();
      animating = false;
      progressFill = 0;
      finishPendingLoad();
   }

   /**
    * Builds the HTML for one list of the start page and queues scripts that show or hide its
    * folders. Returns null for a null store.
    */
   public final String buildListMarkup(HistoryStore store, String listType, String folderId, String linkId)
   {
      boolean favoritesList = false;
      boolean historyList = false;
      boolean featuredList = false;
      // A non-empty folderId lists only entries filed in that folder; an empty one lists only
      // entries with no folder.
      boolean inFolder = !folderId.equals("");
      if (listType.equals("featured"))
      {
         featuredList = true;
      }
      else if (!listType.equals("favorites") && !listType.equals("favoriteslist"))
      {
         if (listType.equals("history"))
         {
            historyList = true;
         }
      }
      else
      {
         favoritesList = true;
      }
      if (store == null)
      {
         return null;
      }
      int count;
      if ((count = store.size()) == 0)
      {
         // An empty store hides the folder (featured) or the web-app folder toggles (favorites).
         // Otherwise it shows the string-table message 39 for history or 38 for favorites, or
         // gives an empty string.
         if (inFolder)
         {
            if (featuredList)
            {
               appendScript(new StringBuffer().append("mwl.hide('#").append(folderId).append("');").toString());
            }
            else if (favoritesList)
            {
               appendScript("mwl.switchClass('#webAppsFolders_closed', 'shown', 'hidden');mwl.switchClass('#webAppsFolders_open', 'shown', 'hidden');");
            }
            return "";
         }
         if (historyList)
         {
            return new StringBuffer("<div class=\"emptyList &$css_dir_ALIGNMENT;\"><span class=\"span_item\">&$")
               .append(39).append("_STR; </span></div>").toString();
         }
         if (favoritesList)
         {
            return new StringBuffer("<div class=\"emptyList &$css_dir_ALIGNMENT;\"><span class=\"span_item\">&$")
               .append(38).append("_STR; </span></div>").toString();
         }
         return "";
      }
      if (favoritesList && inFolder)
      {
         if (store.hasWebapp())
         {
            appendScript("mwl.switchClass('#webAppsFolders_closed', 'hidden', 'shown');mwl.switchClass('#webAppsFolders_open', 'shown', 'hidden');");
         }
         else
         {
            appendScript("mwl.switchClass('#webAppsFolders_closed', 'shown', 'hidden');");
         }
         appendScript("mwl.scrollTo('#content');");
      }
      StringBuffer sb = new StringBuffer();
      boolean hasContent = false;
      for (int i = 0; i < count; i++)
      {
         String entryFolder;
         if (((entryFolder = (String) store.getField(19, i)) == null || inFolder && folderId.equals(entryFolder))
            && (entryFolder != null || !inFolder))
         {
            if (inFolder)
            {
               hasContent = true;
            }
            // The featured list's oprfolder shows only its first entry, swaps the folder headers
            // and returns at once.
            if (featuredList && folderId.equals("oprfolder") && entryFolder.equals(folderId))
            {
               sb.append("<div class=\"folder_skin &$css_dir_ALIGNMENT;\">");
               appendBookmarkItem(sb, store, i, linkId, historyList, inFolder);
               sb.append("</div>");
               appendScript("mwl.show('#oprfolder_open');mwl.show('#oprfolder_closed');mwl.hide('#oprfolderDefault_open');mwl.hide('#oprfolderDefault_closed');");
               return sb.toString();
            }
            sb.append("<div ");
            if (!historyList && inFolder)
            {
               sb.append("class=\"div_item_folder &$css_dir_ALIGNMENT;\" ");
            }
            else
            {
               sb.append("class=\"div_item &$css_dir_ALIGNMENT;\" ");
            }
            // Favorites call browser commands with the entry index: 48 opens the entry, 49 opens a
            // page selector, and 61 tracks focus (the first entry sends -1 on blur). Other lists
            // load the escaped URL directly.
            if (favoritesList)
            {
               sb.append("onclick=\"mwl.execBrowserCommand('").append(48).append("', '").append(i)
                  .append("');\" ");
               sb.append("onclick=\"mwl.execBrowserCommand('").append(49).append("', '").append(i)
                  .append("');\" ");
               if (i == 0)
               {
                  sb.append("onblur=\"mwl.execBrowserCommand('").append(61).append("', '-1").append("')\" ");
               }
               sb.append("onfocus=\"mwl.execBrowserCommand('").append(61).append("', '").append(i)
                  .append("')\" ");
            }
            else
            {
               sb.append("onclick=\"mwl.loadURL('").append(StringUtil.escapeMarkup(StringUtil.escapeScript(store.getUrl(i))))
                  .append("')\" ");
            }
            // Left and right keys move between the tabs in the order history, featured, favorites.
            if (historyList)
            {
               sb.append("navright=\"mwl.setGroupTarget('#tabControl','#tabFeatured','shown','hidden');mwl.setGroupTarget('#cPaneTabs','#tabFeaturedActive','shown','hidden');mwl.setGroupTarget('#cPaneContent','#paneFeaturedContent','shown','hidden');mwl.scrollTo('#content');mwl.scrollTo('#paneFeaturedContent');\"");
            }
            else if (featuredList)
            {
               sb.append("navleft=\"mwl.setGroupTarget('#tabControl','#tabHistory','shown','hidden');mwl.setGroupTarget('#cPaneTabs','#tabHistoryActive','shown','hidden');mwl.setGroupTarget('#cPaneContent','#paneHistoryContent','shown','hidden');mwl.scrollTo('#content');mwl.scrollTo('#paneHistoryContent');\" navright=\"mwl.setGroupTarget('#tabControl','#tabFavorites','shown','hidden');mwl.setGroupTarget('#cPaneTabs','#tabFavoritesActive','shown','hidden');mwl.setGroupTarget('#cPaneContent','#paneFavoritesContent','shown','hidden');mwl.scrollTo('#content');mwl.scrollTo('#paneFavoritesContent');\"");
            }
            else if (favoritesList)
            {
               sb.append("navleft=\"mwl.setGroupTarget('#tabControl','#tabFeatured','shown','hidden');mwl.setGroupTarget('#cPaneTabs','#tabFeaturedActive','shown','hidden');mwl.setGroupTarget('#cPaneContent','#paneFeaturedContent','shown','hidden');mwl.scrollTo('#content');mwl.scrollTo('#paneFeaturedContent');\"");
            }
            sb.append("> ");
            appendBookmarkItem(sb, store, i, linkId, historyList, inFolder);
            sb.append("</div>");
         }
      }

      // A folder with no matching entries is hidden, except the oprfolder.
      if (inFolder && !hasContent && !folderId.equals("oprfolder"))
      {
         appendScript(new StringBuffer("mwl.hide('#").append(folderId).append("');").toString());
      }
      return sb.toString();
   }

   /**
    * On the start page of screen 199, homelink_visibility is set to hidden, creating the table if
    * needed.
    */
   public final Hashtable getPageVariables(Hashtable headers)
   {
      if (isStartPageOf(currentPage))
      {
         if (headers == null)
         {
            headers = new Hashtable();
         }
         if (screenId == 199)
         {
            headers.put("homelink_visibility", "hidden");
         }
      }
      return headers;
   }

   private void appendBookmarkItem(StringBuffer sb, HistoryStore store, int index, String linkId, boolean historyList,
      boolean inFolder)
   {
      if (!store.hasData(index))
      {
         String type;
         if ((type = store.getType(index)) == null || !type.equals("oprfolder"))
         {
            sb.append("<img src=\"file://");
            sb.append("icon.png");
            sb.append("\" width=\"");
            Image defaultFavicon = ScreenManager.getInstance().defaultFavicon;
            sb.append(defaultFavicon.getWidth());
            sb.append("\" height=\"");
            sb.append(defaultFavicon.getHeight());
            sb.append("\" class=\"fav_img\" />");
         }
      }
      else
      {
         sb.append("<img src=\"file://");
         sb.append(new StringBuffer().append(linkId).append(index).toString());
         sb.append("\" width=\"");
         Image defaultFavicon = ScreenManager.getInstance().defaultFavicon;
         sb.append(defaultFavicon.getWidth());
         sb.append("\" height=\"");
         sb.append(defaultFavicon.getHeight());
         sb.append("\" class=\"fav_img\" />");
      }
      if (!historyList && inFolder)
      {
         sb.append("<span class=\"span_item_folder no_wrap\">");
      }
      else
      { 
         sb.append("<span class=\"span_item no_wrap\">");
      }
      sb.append(StringUtil.escapeMarkup(store.getTitle(index)));
      sb.append("</span>");
   }

   /**
    * Start pages are marked top level once attached.
    */
   public final void attachToPage(BrowserPage newPage, int pos)
   {
      navigator.navigateTo(newPage, pos);
      currentPage = newPage;
      if (isStartPageOf(currentPage))
      {
         currentPage.topLevelFlag = 1;
      }
   }

   public final boolean openUrl(String pageUrl, int navigationType, BrowserPage page, BrowserPage targetPage)
   {
      if (pageUrl != null && (pageUrl.startsWith("file://") || pageUrl.startsWith("application://")))
      {
         if ((0x2000 & navigationType) != 0)
         {
            return true;
         }
         boolean handled;
         if ((handled = super.openUrl(pageUrl, navigationType, page, targetPage)) && page == null)
         {
            refreshSoftKeys();
         }
         return handled;
      }
      return false;
   }

   /**
    * Reads a JAR resource in 1 KB chunks. A missing resource or a read error gives null.
    */
   public final byte[] readResourceBytes(String shortName)
   {
      byte[] result;
      try
      {
         ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         InputStream input = getClass().getResourceAsStream(new StringBuffer("/").append(shortName).toString());
         try
         {
            for (int amount = input.read(buffer); amount > 0; amount = input.read(buffer))
            {
               bufferStream.write(buffer, 0, amount);
            }
            result = bufferStream.toByteArray();
         }
         finally
         {
            input.close();
            bufferStream.close();
         }
      }
      catch (Exception e)
      {
         result = null;
      }
      return result;
   }

   private String buildDownloadUrl(String externalUrl)
   {
      boolean secure = false;
      if (!externalUrl.startsWith("http://") && externalUrl.startsWith("https://"))
      {
         secure = true;
      }
      StringBuffer urlBuf = new StringBuffer();
      if (secure)
      {
         urlBuf.append("https://");
      }
      else
      {
         urlBuf.append("http://");
      }
      urlBuf.append(Config.getValue(1)).append(':');
      if (secure)
      {
         urlBuf.append(Config.getValue(3));
      }
      else
      {
         urlBuf.append(Config.getValue(2));
      }
      urlBuf.append("/acadownload");
      String goodBehavior = "";
      if ("".equals(""))
      {
         goodBehavior = "fff";
      }
      urlBuf.append("/").append(goodBehavior).append("/").append(externalUrl.substring(secure ? 8 : 7));
      return urlBuf.toString();
   }

   /**
    * Content links go to the platform unchanged, and other links through buildDownloadUrl. rtsp
    * and mailto requests are counted on success and on failure. The MIDlet exits when the platform
    * asks for it or external is set; a failure shows error dialog 350.
    */
   public final void openExternal(String pageUrl, boolean external, boolean isContent)
   {
      try
      {
         if (!isContent)
         {
            pageUrl = buildDownloadUrl(pageUrl);
         }
         if ((pageUrl = StringUtil.normalizeScheme(pageUrl = ParsedUrl.percentEncode(pageUrl))).startsWith("rtsp"))
         {
            HeaderRegistry.getInstance().recordPair((short) 10, (short) 2);
         }
         else if (pageUrl.startsWith("mailto"))
         {
            HeaderRegistry.getInstance().recordPair((short) 10, (short) 3);
         }
         if (nWeb.instance.platformRequest(pageUrl) || external)
         {
            nWeb.instance.exit(false);
         }
      }
      catch (Exception e)
      {
         if (pageUrl.startsWith("rtsp"))
         {
            HeaderRegistry.getInstance().recordPair((short) 10, (short) 4);
         }
         else if (pageUrl.startsWith("mailto"))
         {
            HeaderRegistry.getInstance().recordPair((short) 10, (short) 5);
         }
         new DialogScreen(350, null, 287, StringTable.getString(119)).show();
      }
   }

   public final void onAction(int widgetId, int action, String data)
   {
      navigator.openFrame(widgetId, action, data);
   }

   /**
    * Adds the current page, with its image, as a favorite unless the pair is already stored. A
    * null label adds nothing.
    */
   public final boolean addFavorite(String url, String label)
   {
      if (label == null)
      {
         return false;
      }
      HistoryStore favorites;
      if ((favorites = getFavoritesStore()).indexOfTitleAndUrl(url, label) == -1)
      {
         favorites.addWithData(url, label, 0, currentPage.imageBytes, currentPage.imageEncoding, false);
         return true;
      }
      return false;
   }

   /**
    * Soft keys refresh before every id, matched or not. Unknown ids return false, and 1004 and
    * 1005 are accepted without effect.
    */
   public final boolean handleCommandId(int cmdId)
   {
      refreshSoftKeys();
      switch (cmdId)
      {
         case 1000:
            reloadPage();
            break;
         case 1001:
            if (alternateLayout)
            {
               ((WrapperView) super.contentLayer).showAlternateLayout();
            }
            else
            {
               ((WrapperView) super.contentLayer).showDefaultLayout();
            }
            alternateLayout = !alternateLayout;
            break;
         case 1002:
            new DialogScreen(217, this, -1, null, new Object[] { currentPage.pageTitle, navigator.getCurrentUrl() }).show();
            break;
         case 1003:
            new DialogScreen(210, this).show();
            break;
         case 1004:
         case 1005:
            break;
         case 1006:
            navigator.navigateHistory(1024);
            break;
         case 1007:
            openHome();
            break;
         case 1008:
            showAlert("file://menusettings.html");
            break;
         default:
            return false;
      }
      return true;
   }

   /**
    * Entering menu mode resets the progress counters once; repeated calls do nothing.
    */
   public final void enterMenuMode()
   {
      if (!menuVisible)
      {
         menuVisible = true;
         showProgress = true;
         progressValue = 0;
         progressPulsing = false;
         progressMax = 0;
         loadPercent = 0;
         progressCount = 0;
         refreshSoftKeys();
         repaintAll();
      }
   }

   /**
    * Marks the menu as dismissed, so the bar fills to the full width, and repaints the bar area.
    */
   public final void exitMenuMode()
   {
      if (menuVisible)
      {
         menuDismissed = true;
         resetBarBounds();
         menuVisible = false;
         refreshSoftKeys();
         repaintAll();
      }
   }

   /**
    * The task runs at once and then every second. The second run, about one second after start,
    * hides the progress and cancels the timer. A call while the timer exists does nothing.
    */
   public final void startPulseTimer()
   {
      if (null == pulseTimer)
      {
         TimerTask pulseTask = new TimerTask()
         {
            public final void run()
            {
               pulseTick++;
               if (pulseTick > 1)
               {
                  showProgress = false;
                  loadPercent = 0;
                  if (pulseTimer != null)
                  {
                     pulseTimer.cancel();
                     pulseTimer = null;
                  }
                  repaintAll();
                  ScreenManager.getInstance().serviceRepaints();
               }
            }
         };
         pulseTick = 0;
         pulseTimer = new Timer();
         pulseTimer.schedule(pulseTask, 0L, 1000L);
      }
   }

   /**
    * While screen 280 is in front, the menu-bar progress is suppressed.
    */
   private boolean isMenuBarActive()
   {
      DisplayScreen current;
      if ((current = ScreenManager.getInstance().getCurrentScreen()) != null && current.screenId == 280)
      {
         return false;
      }
      return menuVisible;
   }

   /**
    * Background loads show no fill. While animating, the bar creeps by stepSize per paint up to
    * progressOffset: at width 240 the offset is 80 and the step 2, so it is full after 40 paints.
    * With the menu bar up and no blocks yet, the fill is progressOffset + loadPercent /
    * progressStep, capped at progressOffset + progressChunk. Once blocks arrive it is
    * progressValue + progressStep × progressCount, capped at the width, and the full width once
    * dismissed or complete.
    */
   private void updateProgressPosition()
   {
      if (navigator.isBackgroundLoading())
      {
         progressFill = 0;
         return;
      }
      if (animating)
      {
         stepCount++;
         progressValue = stepCount * stepSize;
         progressValue = (progressValue < progressOffset) ? progressValue : progressOffset;
         progressFill = progressValue;
         return;
      }
      if (isMenuBarActive())
      {
         if (progressCount == 0)
         {
            if (!progressPulsing)
            {
               progressValue = progressOffset + loadPercent / progressStep;
               if (progressValue > progressOffset + progressChunk)
               {
                  progressValue = progressOffset + progressChunk;
               }
            }
            else
            {
               progressValue = progressOffset + progressChunk;
            }
            progressFill = progressValue;
            return;
         }
         if (!menuDismissed && progressCount != progressMax)
         {
            if (progressCount < progressMax)
            {
               progressBoundary = progressValue + progressStep * progressCount;
               if (progressBoundary > super.width)
               {
                  progressBoundary = super.width;
               }
            }
         }
         else
         {
            progressBoundary = super.width;
         }
         progressFill = progressBoundary;
      }
   }

   /**
    * Pulsing changes only while the menu bar shows. A positive percentage is stored and the strip
    * is repainted at once.
    */
   public final void setProgressLayoutOn(boolean pulsing, int percentComplete)
   {
      if (menuVisible)
      {
         progressPulsing = pulsing;
         resetBarBounds();
      }
      if (showProgress && percentComplete > 0)
      {
         loadPercent = percentComplete;
         advanceSpinnerAndRepaint();
      }
   }

   /**
    * Adds received blocks, clamped to progressMax. It repaints on forced updates, when fewer than
    * 10 blocks are expected, or at each tenth: with 50 expected, every 5 blocks.
    */
   public final void onProgressUpdate(boolean show, int percentComplete, int additionalData)
   {
      if (menuVisible || showProgress)
      {
         progressCount += additionalData;
         if (progressCount > progressMax)
         {
            progressCount = progressMax;
         }
         if (show || progressMax < 10 || progressCount % (progressMax / 10) == 0)
         {
            setProgressLayoutOn(show, percentComplete);
         }
      }
   }

   /**
    * Repaints only the 20-pixel status strip, and only after paintStatusIcons has found something
    * to show.
    */
   public final void advanceSpinner()
   {
      if (addressBarWidth > 0)
      {
         invalidateRect(addressBarOriginX, addressBarOriginY, addressBarWidth, 20);
      }
   }

   public final void advanceSpinnerAndRepaint()
   {
      if (addressBarWidth > 0)
      {
         invalidateRect(addressBarOriginX, addressBarOriginY, addressBarWidth, 20);
         ScreenManager.getInstance().serviceRepaints();
      }
   }

   /**
    * Width 128 gives an offset of 42 and a step of 1 (42 / 39).
    */
   public final void resetProgressState()
   {
      progressOffset = super.width / 3;
      stepSize = progressOffset / 39;
      stepSize = (stepSize < 1) ? 1 : stepSize;
      stepCount = 0;
      progressText = "";
   }

   /**
    * Faster layouts with config value 25 set to "2" use a sixth of the width. At width 240 that is
    * a 40-pixel chunk, and 1000 units give a step of 25; both values stay at least 1.
    */
   public final void setProgressLayout(boolean faster, int totalCount)
   {
      int progressFactor = 1;
      if (faster && "2".equals(Config.getValue(25)))
      {
         progressFactor = 6;
      }
      progressChunk = super.width / progressFactor;
      if (progressChunk == 0)
      {
         progressChunk = 1;
      }
      progressStep = totalCount / progressChunk;
      if (progressStep == 0)
      {
         progressStep = 1;
      }
   }

   /**
    * Sets up block progress while the menu bar is active and returns the blocks that do not fit.
    * With width 240, offset 80 and chunk 40, 120 pixels remain: 60 blocks get 2 pixels each, and
    * 150 blocks get 1 pixel with 30 extra. Zero blocks make the chunk cover the rest, so nothing
    * remains and the step is 1.
    */
   public final int computeProgressBlocks(int totalCount)
   {
      if (isMenuBarActive())
      {
         progressMax = totalCount;
         int extraValue = 0;
         if (totalCount == 0)
         {
            progressChunk = super.width - progressOffset;
         }
         setProgressLayoutOn(true, 0);
         int maxProgressChunk = super.width - (progressOffset + progressChunk);
         if (totalCount >= maxProgressChunk)
         {
            extraValue = totalCount - maxProgressChunk;
            progressStep = 1;
         }
         else
         {
            progressStep = maxProgressChunk / totalCount;
         }
         return extraValue;
      }
      return 0;
   }

   private void paintAddressBar(Graphics g)
   {
      if (addressBar != null && addressBarVisible)
      {
         addressBar.paintClipped(g);
      }
   }

   /**
    * Icons are placed right-aligned, left to right: download, spinner, progress text, padlock,
    * each taking its width plus 2. The product of the factors tells which are present; download
    * and progress give 3 × 5 = 15. With view width 240, a 10-pixel icon and 30-pixel text,
    * addressBarWidth is 44, leftIconX 198 and progressX 210.
    */
   private void paintStatusIcons(Graphics g)
   {
      if (!isStartPageOf(currentPage) && !isTermsPage(currentPage))
      {
         // each visible icon contributes a distinct prime factor; the product selects the layout
         int activeFactor = 1;
         int spinnerFactor = 1;
         int progressFactor = 1;
         int secureFactor = 1;
         addressBarWidth = 0;
         if (showActiveIcon)
         {
            activeFactor = 3;
            if (activeDownloadIcon != null)
            {
               activeIconWidth = activeDownloadIcon.getWidth();
               addressBarWidth += activeIconWidth + 2;
            }
         }
         Image frame = spinnerFrames[spinnerFrameIndex];
         if (animating && (currentPage != null && currentPage.isWebApp || navigator.isBackgroundLoading()))
         {
            spinnerFactor = 9;
            if (frame != null)
            {
               spinnerWidth = frame.getWidth();
               addressBarWidth += spinnerWidth + 2;
            }
         }
         if (loadPercent > 0)
         {
            progressFactor = 5;
            if (addressFont != null)
            {
               progressText = StringUtil.formatSize(loadPercent);
               if (progressText != null)
               {
                  progressTextWidth = addressFont.measureString(progressText);
                  addressBarWidth += progressTextWidth + 2;
               }
            }
         }
         if (currentPage != null && currentPage.secure)
         {
            secureFactor = 7;
            if (TitleBarPage.padlockSecureImage != null)
            {
               favIconWidth = TitleBarPage.padlockSecureImage.getWidth();
               addressBarWidth += favIconWidth + 2;
            }
         }
         int layout;
         // Nothing to show: the width is zeroed, so advanceSpinner does no work.
         if ((layout = activeFactor * progressFactor * secureFactor * spinnerFactor) == 1)
         {
            addressBarWidth = 0;
            return;
         }
         int viewWidth = getViewWidth();
         if (layout == 3)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
         }
         else if (layout == 9)
         {
            spinnerX = viewWidth - addressBarWidth + 2;
         }
         else if (layout == 5)
         {
            progressX = viewWidth - addressBarWidth + 2;
         }
         else if (layout == 7)
         {
            bookmarkIconX = viewWidth - addressBarWidth + 2;
         }
         else if (layout == 27)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            spinnerX = leftIconX + activeIconWidth + 2;
         }
         else if (layout == 15)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            progressX = leftIconX + activeIconWidth + 2;
         }
         else if (layout == 21)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            bookmarkIconX = leftIconX + activeIconWidth + 2;
         }
         else if (layout == 45)
         {
            spinnerX = viewWidth - addressBarWidth + 2;
            progressX = spinnerX + spinnerWidth + 2;
         }
         else if (layout == 63)
         {
            spinnerX = viewWidth - addressBarWidth + 2;
            bookmarkIconX = spinnerX + spinnerWidth + 2;
         }
         else if (layout == 35)
         {
            progressX = viewWidth - addressBarWidth + 2;
            bookmarkIconX = progressX + progressTextWidth + 2;
         }
         else if (layout == 135)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            spinnerX = leftIconX + activeIconWidth + 2;
            progressX = spinnerX + spinnerWidth + 2;
         }
         else if (layout == 189)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            spinnerX = leftIconX + activeIconWidth + 2;
            bookmarkIconX = spinnerX + spinnerWidth + 2;
         }
         else if (layout == 105)
         {
            leftIconX = viewWidth - addressBarWidth + 2;
            progressX = leftIconX + activeIconWidth + 2;
            bookmarkIconX = progressX + progressTextWidth + 2;
         }
         else if (layout == 315)
         {
            spinnerX = viewWidth - addressBarWidth + 2;
            progressX = spinnerX + spinnerWidth + 2;
            bookmarkIconX = progressX + progressTextWidth + 2;
         }
         else
         {
            // 945 means all four icons.
            if (layout != 945)
            {
               return;
            }
            leftIconX = viewWidth - addressBarWidth + 2;
            spinnerX = leftIconX + activeIconWidth + 2;
            progressX = spinnerX + spinnerWidth + 2;
            bookmarkIconX = progressX + progressTextWidth + 2;
         }

         addressBarOriginX = viewWidth - addressBarWidth;
         // The strip sits just under the address bar while the bar is visible, otherwise at the
         // top.
         addressBarOriginY = (addressBarVisible && addressBar != null) ? addressBar.viewHeight : 0;
         // Saves the caller's colour, stroke and clip and restores them after drawing, because the
         // strip uses its own clip over the content.
         int colorStored = g.getColor();
         int strokeStyleStored = g.getStrokeStyle();
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(addressBarOriginX, addressBarOriginY, addressBarWidth, 20);
         fillBackground(g, addressBarOriginX, addressBarOriginY, addressBarWidth, 20);
         if (activeFactor == 3)
         {
            paintActiveIcon(g, leftIconX, addressBarOriginY);
         }
         if (spinnerFactor == 9)
         {
            paintSpinner(g, spinnerX, addressBarOriginY);
         }
         if (secureFactor == 7)
         {
            paintFavIcon(g, bookmarkIconX, addressBarOriginY);
         }
         if (progressFactor == 5)
         {
            paintProgressText(g, progressX, addressBarOriginY, viewWidth, progressText);
         }
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.setColor(colorStored);
         g.setStrokeStyle(strokeStyleStored);
      }
   }

   /**
    * Mirrors x in right-to-left mode. Direct graphics fills with colour 0x80555555 (alpha 0x80,
    * about half opaque). Otherwise the 5 × 5 tile is blended repeatedly across the area, and the
    * clip trims tiles that overrun.
    */
   private void fillBackground(Graphics g, int x, int y, int w, int h)
   {
      if (isRightToLeft())
      {
         x = getViewWidth() - x - w;
      }
      if (TitleBarPage.hasDirectGraphics)
      {
         DirectUtils.getDirectGraphics(g).setARGBColor(0x80555555);
         g.fillRect(x, y, w, h);
         return;
      }
      if (backgroundPixels != null)
      {
         for (int tileX = x; tileX < x + w; tileX += 5)
         {
            for (int tileY = 0; tileY < h; tileY += 5)
            {
               g.drawRGB(backgroundPixels, 0, 5, tileX, tileY + y, 5, 5, true);
            }
         }
      }
   }

   /**
    * In right-to-left mode x is measured from the right edge, so the icon's right side lands at
    * viewWidth - x.
    */
   private void paintActiveIcon(Graphics g, int x, int y)
   {
      if (isRightToLeft())
      {
         g.drawImage(activeDownloadIcon, getViewWidth() - x, y, Graphics.RIGHT | Graphics.TOP);
         return;
      }
      g.drawImage(activeDownloadIcon, x, y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws the current frame with spinnerFrameOffset as its transform, mirrored in the same way as
    * the other icons.
    */
   private void paintSpinner(Graphics g, int x, int y)
   {
      if (isRightToLeft())
      {
         g.drawRegion(spinnerFrames[spinnerFrameIndex], 0, 0, spinnerFrames[spinnerFrameIndex].getWidth(), spinnerFrames[spinnerFrameIndex].getHeight(), 
            spinnerFrameOffset, x, y, Graphics.RIGHT | Graphics.TOP);
         return;
      }
      g.drawRegion(spinnerFrames[spinnerFrameIndex], 0, 0, spinnerFrames[spinnerFrameIndex].getWidth(), spinnerFrames[spinnerFrameIndex].getHeight(), 
         spinnerFrameOffset, x, y, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The width was reserved using the secure image, but useAltIcon decides which padlock is drawn.
    */
   private void paintFavIcon(Graphics g, int x, int y)
   {
      Image icon;
      if ((icon = useAltIcon ? TitleBarPage.padlockSecureImage : TitleBarPage.padlockInsecureImage) != null)
      {
         g.setColor(0x0);
         if (isRightToLeft())
         {
            g.drawImage(icon, getViewWidth() - x, y, Graphics.RIGHT | Graphics.TOP);
            return;
         }
         g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   /**
    * White text. In right-to-left mode the text also moves down 3 pixels.
    */
   private void paintProgressText(Graphics g, int x, int y, int width, String text)
   {
      if (text != null && !text.equals(""))
      {
         g.setColor(0xffffff);
         if (rightToLeftMode)
         {
            addressFont.drawString(g, text, getViewWidth() - x, y + 3, Graphics.RIGHT | Graphics.TOP);
            return;
         }
         addressFont.drawString(g, text, x, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   /**
    * The page is prepared, handed to the loader, the screen laid out, and then the page is
    * notified of the layout, in that order.
    */
   public final void openHistoryItem(int flags)
   {
      BrowserPage activePage;
      if ((activePage = PageHistory.instance.getActivePage()) != null)
      {
         activePage.onBeforeShow();
         navigator.navigateTo(activePage, flags);
         layoutPage();
         activePage.onLayout();
      }
   }

   /**
    * The bar shows the start page before the load begins.
    */
   public final void openStartPage(boolean clearOverlay)
   {
      if (clearOverlay)
      {
         closeOverlays();
      }
      updateAddressBar((PageRequest) null, startPageUrl);
      openUrlWithFlags(startPageUrl, 0);
   }

   /**
    * The address bar is laid out after the content.
    */
   public final void layoutPage()
   {
      super.layoutPage();
      layoutAddressBar();
   }

   public final void layoutContent()
   {
      if (super.contentLayer != null)
      {
         super.layoutContent();
      }
   }

   public final void logMessage(String message)
   {
      System.out.println(message);
   }

   /**
    * Created on first use.
    */
   public final HistoryStore getHistoryStore()
   {
      if (historyStore == null)
      {
         historyStore = new HistoryStore("history", 30, 0);
      }
      return historyStore;
   }

   /**
    * The first call after a version change seeds the store from the app property (see
    * createStore).
    */
   public final HistoryStore getAddressStore()
   {
      if (previousAddressesStore == null)
      {
         previousAddressesStore = createStore("previousAddresses", "Velvavio-Previous-Addresses", 0);
      }
      return previousAddressesStore;
   }

   public final HistoryStore getFavoritesStore()
   {
      if (favoritesStore == null)
      {
         favoritesStore = createStore("favorites", "Velvavio-Favorites", 0);
      }
      return favoritesStore;
   }

   public final HistoryStore getFeaturedStore()
   {
      if (featuredStore == null)
      {
         featuredStore = createStore("featured", "Nokia-Featured-Bookmarks", 1);
      }
      return featuredStore;
   }

   private HistoryStore createStore(String storeName, String sourcePropertyName, int options)
   {
      boolean favorites = sourcePropertyName.equals("Velvavio-Favorites");
      boolean featured = sourcePropertyName.equals("Nokia-Featured-Bookmarks");

      HistoryStore store;
      if (!favorites)
      {
         store = new HistoryStore(storeName, 60, 100, options);
      }
      else
      {
         store = new HistoryStore(storeName, 60, options);
      }
      String appVersion;
      if ((appVersion = nWeb.instance.getAppProperty("Velvavio-Version")) != null
         && !getMessage(80).equals(appVersion) || favorites)
      {
         if (!favorites)
         {
            store.purgeDeleted();
         }
         String entries;
         if (!favorites && !featured 
            && (entries = nWeb.instance.getAppProperty(sourcePropertyName)) != null
            && entries.length() > 0)
         {
            String[] items;
            int count = (items = StringUtil.split(entries, ',')).length;
            if (!favorites && count > 100)
            {
               count = 100;
            }
            for (int entryIdx = 0; entryIdx < count; entryIdx++)
            {
               String[] pair = StringUtil.split(items[entryIdx], '=');
               store.addWithData(pair[0], pair[pair.length - 1], favorites ? 1 : 0, null, -1, !favorites);
            }
         }
      }
      return store;
   }

   public static final Image loadImage(String resource)
   {
      Image image = null;
      try
      {
         if (resource.startsWith("file://"))
         {
            resource = resource.substring("file://".length());
         }
         image = Image.createImage(new StringBuffer("/").append(resource).toString());
      }
      catch (Exception error)
      {
      }
      return image;
   }

   /**
    * Adds to the current page's loaded byte count; ignored when there is no page.
    */
   public final void setPageSize(int size)
   {
      if (currentPage != null)
      {
         currentPage.addBytesLoaded((long) size);
      }
   }

   /**
    * Keeps the session count and the persisted total in config value 56 in step.
    */
   public final void incrementSessionCount()
   {
      sessionCounter++;
      Config.set(56, Integer.toString(Config.getInt(56) + 1));
   }

   /**
    * The persisted total in config value 57 is read as an int and rewritten with the new length
    * added.
    */
   public final void addBytesTransferred(int length)
   {
      bytesTransferred += (long) length;
      Config.set(57, Long.toString(Config.getInt(57) + length));
   }

   public final void resetSession()
   {
      sessionCounter = 0;
      bytesTransferred = 0L;
   }

   public final Image getPageImage()
   {
      if (currentPage == null)
      {
         return null;
      }
      return currentPage.pageImage;
   }
}
