package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleBarPage extends DisplayScreen implements UiConstants, ProgressListener {

    /**
     * Loaded once when the class initialises and shared by every instance.
     */
    public static Image padlockSecureImage = BrowserScreen.loadImage("padlockSecure.png");
    public static Image padlockInsecureImage = BrowserScreen.loadImage("padlockNotSecure.png");

    public BrowserPage currentPage;
    /**
     * Inset applied on both sides of the content layer, so layoutContent and attachContent
     * subtract it twice from the width.
     */
    public short horizontalPadding = 0;
    /**
     * Inset applied above and below the content layer, so it is subtracted twice from the height
     * and also added to the origin below the title bar.
     */
    public short verticalPadding = 0;
    /**
     * Text pushed into the shared title bar's TITLE_TEXT state by refreshTitleBar, and drawn
     * directly by paintTitleBackground when barStyle is 1.
     */
    public String titleText = "";
    /**
     * Static, so every instance shares one title bar; createTitleBar builds it once, and onClose
     * and onDetach move its viewport host between screens.
     */
    public static MarkupPage titleBarScreen = null;
    public static byte scrollBarWidth;
    /**
     * Component painted under the title bar that receives key events; attachToPage replaces it
     * with the attached page's viewport.
     */
    public Component contentLayer;
    /**
     * Incoming layer during a slide; it is non-null only while a transition runs, and
     * cancelTransition clears it.
     */
    private Component pendingLayer;
    /**
     * In paintContent a value of 3 slides the layers one way, and any other value slides them the
     * opposite way.
     */
    private int transitionType;
    /**
     * Pixels slid so far, from 0 up to width, set by onProgress.
     */
    private int transitionOffset;
    /**
     * Drives the slide and calls back into onProgress; cancelTransition stops it but leaves the
     * reference in place.
     */
    private AnimationThread transitionAnimator;
    /**
     * Computed once at class load, before the static block runs, so createTransparentOverlay can
     * read it.
     */
    public static final boolean hasDirectGraphics = checkDirectGraphics();
    public boolean rightToLeft = false;
    /**
     * Modes 6 to 12 select framed backgrounds in paintBackground; 6, 7, 9, 10 and 12 also count as
     * option-menu mode, which dims the screen and skips the title tiles.
     */
    public int mode;
    /**
     * 0 paints the shared markup title bar, 1 paints tiled background and plain text; any other
     * value paints no title.
     */
    public int barStyle;
    /** title font: 0 plain, 1 bold, 2 underlined */
    public int fontStyle;
    /** 1 while the soft-key bar shows a back key */
    public int softKeysVisible;
    /** the item focused first */
    public int initialFocus;
    /**
     * Created lazily by scheduleClose and cancelled in onUpdate.
     */
    private Timer closeTimer;
    public int lastIndex = -1;
    private static final Image titleBarBackground;
    private static final Image borderTopLeft;
    private static final Image borderTopCenter;
    private static final Image borderLeft;
    private static final Image borderBottomLeft;
    private static final Image borderBottom;
    /**
     * Nine entries per frame with a null centre, passed together with the matching offsets array
     * to ImageUtils.drawNineSlice; the popup set also has a null bottom row.
     */
    private static final Image[] optionMenuImages;
    private static final int[] optionMenuOffsets;
    private static final Image[] popupImages;
    private static final int[] popupOffsets;
    private static final Image[] dropdownImages;
    private static final int[] dropdownOffsets;
    /**
     * Keys of images held in ThemeResources that clearFaviconKeys removes on update; null when
     * none are recorded.
     */
    private Vector pendingFaviconKeys;
    /**
     * Null when DirectGraphics is present, because paintClipped then fills with an ARGB colour
     * instead of tiling.
     */
    private static final Image[] transparentOverlay;
    /**
     * Null while nothing is queued; appendScript creates it on first use.
     */
    private StringBuffer pendingScript;
    /**
     * Armed by key code 1019 in handleSoftKeyCode and cleared by whichever key code comes next.
     */
    public boolean awaitingSecondKey;

    /**
     * Probes both Nokia classes by name and returns false if either one fails to load, so the
     * DirectUtils call in paintClipped only runs when both are present.
     */
    private static synchronized boolean checkDirectGraphics() {
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            Class.forName("com.nokia.mid.ui.DirectUtils");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Semi-transparent tile used to dim the screen when DirectGraphics is unavailable
    private static Image[] createTransparentOverlay() {
        // No tile is needed here, because paintClipped fills the screen through DirectGraphics
        // with the same colour.
        if (hasDirectGraphics) {
            return null;
        }
        // 225 pixels make one 15 by 15 tile, each set to the same ARGB value that paintClipped
        // passes to setARGBColor.
        int[] pixels = new int[225];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = -1694498816;
        }
        // The alpha flag is true so the tile keeps its per-pixel transparency when drawn.
        return new Image[]{Image.createRGBImage(pixels, 15, 15, true)};
    }

    /**
     * Appends with no separator, so each snippet must end its own statements, as the builder
     * methods below do with a trailing semicolon.
     */
    public final void appendScript(String script) {
        if (pendingScript == null) {
            pendingScript = new StringBuffer();
        }
        pendingScript.append(script);
    }

    /**
     * Sends everything appended so far to the current page as one request and resets the buffer;
     * when nothing was appended it does nothing.
     */
    public final void flushScript() {
        if (pendingScript != null) {
            ((MarkupPage) this.currentPage).enqueueRequest(pendingScript.toString(), null, 0);
            pendingScript = null;
        }
    }

    /**
     * For ids a and b it yields mwl.show('#a');mwl.hide('#b'); with the ids inserted as given,
     * unescaped.
     */
    public static final String buildShowHideScript(String showId, String hideId) {
        return "mwl.show('#" + showId + "');mwl.hide('#" + hideId + "');";
    }

    public static final String buildShowScript(String id) {
        return "mwl.show('#" + id + "');";
    }

    public static final String buildHideScript(String id) {
        return "mwl.hide('#" + id + "');";
    }

    /**
     * Fields are set before createContentLayer and layoutPage because layoutContent reads the
     * padding and titleBarHeight values.
     */
    public TitleBarPage(int screenId, boolean rightToLeft) {
        this.lastIndex = -1;
        this.pendingFaviconKeys = null;
        this.pendingScript = null;
        this.horizontalPadding = 0;
        this.verticalPadding = 0;
        this.titleText = "";
        this.awaitingSecondKey = false;
        this.rightToLeft = rightToLeft;
        super.screenId = screenId;
        this.mode = 0;
        this.backgroundColor = 16777215;
        PageHistory.instance.ensureMemory();
        // The layer must exist before layoutPage, otherwise layoutContent has nothing to size.
        createContentLayer();
        layoutPage();
    }

    /**
     * Matches the file name anywhere in baseUrl, so query strings or fragments after it do not
     * matter.
     */
    public final boolean isMenuBrowserScreen() {
        if (this.currentPage != null && this.currentPage.baseUrl != null) {
            return this.currentPage.baseUrl.indexOf("menubrowserscreen.html") >= 0;
        }
        return false;
    }

    public final boolean isMenuSettingsScreen() {
        if (this.currentPage != null && this.currentPage.baseUrl != null) {
            return this.currentPage.baseUrl.indexOf("menusettings.html") >= 0;
        }
        return false;
    }

    public final void refreshContent() {
        if (this.currentPage != null) {
            this.currentPage.repaint();
        }
    }

    public boolean isSpecialPage() {
        return BrowserScreen.isStartPageOf(this.currentPage);
    }

    /**
     * True only when the current page's baseUrl contains the settings file name anywhere.
     */
    public final boolean isSettingsPage() {
        if (this.currentPage == null || this.currentPage.baseUrl.indexOf("webapp_settings.html") < 0) {
            return false;
        }
        return true;
    }

    /**
     * Five of the framed modes; mode 8 (dropdown) and mode 11 are framed in paintBackground but
     * are not dimmed.
     */
    public final boolean isOptionMenuMode() {
        return (this.mode == 7 || this.mode == 6 || this.mode == 12 || this.mode == 9 || this.mode == 10) ? true : false;
    }

    /**
     * The default layer is a plain PageView until attachToPage swaps in a real page's viewport.
     */
    public void createContentLayer() {
        this.contentLayer = new PageView();
    }

    /**
     * Returns the screen height in landscape and the width otherwise.
     */
    public final int getViewportDimension() {
        if (ScreenManager.getInstance().isLandscape()) {
            return ScreenManager.getInstance().screenHeight;
        }
        return ScreenManager.getInstance().screenWidth;
    }

    /**
     * The title bar height is reset to 0, so the content starts at the top; one font height is
     * then taken off the bottom of the screen height.
     */
    public void layoutPage() {
        this.titleBarHeight = 0;
        this.originY = 0;
        this.width = ScreenManager.getInstance().screenWidth;
        this.height = ScreenManager.getInstance().screenHeight;
        this.height -= UiConstants.fontHeight;
        // Content is sized first, then soft keys and the shared title bar are laid out, each from
        // the dimensions set just above.
        layoutContent();
        updateSoftKeys();
        updateTitleBarLayout();
    }

    /**
     * Static, and independent of any instance: the shared bar always spans the full screen width
     * at 35 pixels.
     */
    public static final void updateTitleBarLayout() {
        if (titleBarScreen != null) {
            Component viewport;
            (viewport = titleBarScreen.viewport).setOrigin(0, 0);
            viewport.setSize(ScreenManager.getInstance().screenWidth, 35);
        }
    }

    /**
     * Example: width 240, height 300, horizontal padding 4, vertical padding 2 and a 35-pixel bar
     * give origin (contentOffsetX+4, contentOffsetY+37) and size 232 by 261.
     */
    public void layoutContent() {
        if (this.contentLayer != null) {
            this.contentLayer.setOrigin(this.contentOffsetX + this.horizontalPadding, this.contentOffsetY + this.titleBarHeight + this.verticalPadding);
            this.contentLayer.setSize(this.width - this.horizontalPadding * 2, this.height - this.verticalPadding * 2 - this.titleBarHeight);
        }
    }

    public final int getBarHeight() {
        return this.titleBarHeight;
    }

    /**
     * Only the first call does any work: it loads /titlebar.html at full width and 35 pixels,
     * registers an empty TITLE_TEXT map, and binds a variable grid inside the titlebarText element
     * to that map.
     */
    public static final void createTitleBar() {
        if (titleBarScreen == null) {
            ScrollPane scrollPane;
            titleBarScreen = (MarkupPage) (scrollPane = DisplayScreen.loadContent(null, "/titlebar.html", ScreenManager.getInstance().screenWidth, 35)).page;
            titleBarScreen.putStateMap("TITLE_TEXT", new Hashtable());
            PageParser.insertVarGrid(titleBarScreen, titleBarScreen.lookupElement("titlebarText"), "titlebarTextGrid", "TITLE_TEXT");
            // States and animations are cleared after setup, so the bar stays static until
            // updateTitleText renders a title.
            titleBarScreen.clearStates();
            titleBarScreen.stopAnimations();
        }
    }

    /**
     * A null title becomes a single space; a fresh map replaces the old one on each call, and only
     * the grid element is re-rendered.
     */
    private static void updateTitleText(String title) {
        if (title == null) {
            title = " ";
        }
        if (titleBarScreen != null) {
            Hashtable hashtable;
            (hashtable = new Hashtable()).put("title", title);
            titleBarScreen.putStateMap("TITLE_TEXT", hashtable);
            Element element;
            if ((element = titleBarScreen.lookupElement("titlebarTextGrid")) != null) {
                element.render(titleBarScreen);
            }
            titleBarScreen.clearStates();
        }
    }

    /**
     * Shows the favicon element once the navigator has seen a page redirect and hides it
     * otherwise; paintTitleBar skips the title text in that same case.
     */
    private void updateFavicon() {
        if (titleBarScreen != null) {
            Element favicon = titleBarScreen.lookupElement("favicon");
            if (BrowserScreen.getInstance().navigator.pageRedirectSeen) {
                favicon.swapClass("hidden", "shown");
            } else {
                favicon.swapClass("shown", "hidden");
            }
        }
    }

    /**
     * Acts only for barStyle 0, when the bar has height, exists, and its viewport is hosted by a
     * screen (onClose sets the host and onDetach clears it).
     */
    public final void refreshTitleBar() {
        if (this.barStyle == 0) {
            if (this.titleBarHeight > 0 && titleBarScreen != null && titleBarScreen.viewport.host != null) {
                updateTitleText(this.titleText);
                updateFavicon();
                titleBarScreen.repaint();
                return;
            }
            return;
        }
    }

    /**
     * Keeps the old title when no page is attached.
     */
    public final void syncTitleFromPage() {
        if (this.currentPage == null) {
            return;
        }
        this.titleText = this.currentPage.pageTitle;
    }

    /**
     * Because titleBarScreen is static, whichever screen ran onClose last hosts it; the host is
     * set before refreshTitleBar, which needs it.
     */
    public void onClose() {
        if (this.currentPage != null) {
            this.currentPage.pageHost = this;
        }
        if (this.contentLayer != null) {
            this.contentLayer.onClose();
        }
        if (titleBarScreen != null) {
            titleBarScreen.viewport.host = this;
        }
        refreshTitleBar();
    }

    /**
     * Clearing the host makes refreshTitleBar on any screen skip the repaint until some screen
     * runs onClose again.
     */
    public void onDetach() {
        super.onDetach();
        if (this.contentLayer != null) {
            this.contentLayer.onDetach();
        }
        if (super.content != null) {
            super.content.onDetach();
        }
        if (titleBarScreen != null) {
            titleBarScreen.viewport.host = null;
        }
    }

    /**
     * Forwards the press to the content layer and reports it as consumed whatever the layer did
     * with it.
     */
    public boolean onKeyPressed(int x, int y) {
        this.contentLayer.onKeyPressed(x, y);
        return true;
    }

    /**
     * The inherited handleKeyAction gets the first chance; the content layer only sees the release
     * when that returns false.
     */
    public boolean onKeyReleased(int x, int y) {
        boolean handled;
        if (!(handled = handleKeyAction(x, y))) {
            handled = this.contentLayer.onKeyReleased(x, y);
        }
        return handled;
    }

    public final boolean onKeyRepeated(int x, int y) {
        return this.contentLayer.onKeyRepeated(x, y);
    }

    /**
     * Two-step check: a call with 1019 arms the flag and returns false, and the next call disarms
     * it and returns true only for a navigation code. Example: 1019 then 1003 gives false then
     * true; 1019 then 1019 gives false twice and leaves the flag off.
     */
    public final boolean handleSoftKeyCode(int keyCode) {
        if (!this.awaitingSecondKey) {
            if (keyCode == 1019) {
                this.awaitingSecondKey = true;
            }
            return false;
        }
        this.awaitingSecondKey = false;
        return isNavigationKey(keyCode);
    }

    /**
     * Accepts 1000 to 1003 and 1005 to 1008; 1004 and every other code return false.
     */
    public final boolean isNavigationKey(int keyCode) {
        if (keyCode != 1001 && keyCode != 1003 && keyCode != 1005 && keyCode != 1007 && keyCode != 1008 && keyCode != 1000 && keyCode != 1002 && keyCode != 1006) {
            return false;
        }
        return true;
    }

    public boolean handleKey(int keyCode) {
        return handleCommand(keyCode, null);
    }

    /**
     * With no page the command counts as handled; otherwise only the href branch sets the result
     * to true, so commands 5, 10 and 12 return false even when they act.
     */
    public boolean handleCommand(int commandId, FormField target) {
        if (this.currentPage == null) {
            return true;
        }
        boolean handled = false;
        try {
            try {
                FormField field;
                // The field is the given target or the page's active form; the index is -1 when
                // neither exists.
                int fieldType = (field = target != null ? target : this.currentPage.getActiveForm()) == null ? -1 : field.getIndex();
                if (commandId == 3 && field != null && field.getHref() != null) {
                    handleUrlRequest(field);
                    handled = true;
                } else if (commandId != 5 && commandId != 10) {
                    if (commandId == 12) {
                        submitForm(field);
                    }
                } else {
                    handleLinkClick(field, fieldType, commandId);
                }
                return handled;
            } catch (Throwable e) {
                // Any failure is swallowed; an out-of-memory error also cancels all activity in
                // nWeb before returning.
                if (e instanceof OutOfMemoryError) {
                    nWeb.getInstance().cancelAll();
                }
                return handled;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Delegates the item opening to the current page.
     */
    public final void submitForm(FormField field) {
        this.currentPage.openItem(field);
    }

    /**
     * Finds the nearest ancestor Element of type 11440 and branches on its attributes; when there
     * is no such ancestor, only a positive index leads to a submit.
     */
    public final void handleLinkClick(FormField field, int index, int action) throws IOException {
        TreeNode node = null;
        if (field instanceof Element) {
            // The empty loop body is intended: the loop just climbs parent links until it reaches
            // a type-11440 Element or runs out of parents.
            for (node = (Element) field; node != null && (!(node instanceof Element) || ((Element) node).type != 11440); node = node.parent) {
                }
        }
        // This branch needs attribute 4101 equal to 2 and attribute 4103 equal to 1; attribute 29
        // supplies the target, and without it nothing happens.
        if (node != null && node.getIntOrDefault((short) 4101, 0) == 2 && node.getIntOrDefault((short) 4103, 2) == 1) {
            String href;
            if ((href = node.getString((short) 29, null)) == null) {
                return;
            }
            // the action as the page gives it, relative to the page (the stand-in proxy passes pages unchanged)
            href = HttpUtil.resolveUrl(this.currentPage.getBaseUrl(), href);
            this.currentPage.setSelection((Element) node, (Element) field);
            // Large pages ask for confirmation first: while the cache is converting, the estimated
            // size replaces the total. Example: 620000 bytes opens dialog 398 with the formatted
            // size, and 400000 submits directly.
            if (this.currentPage.hasCachedItems()) {
                long totalSize;
                long bytes = totalSize = this.currentPage.getTotalSize();
                ImageScaler cache;
                if ((cache = this.currentPage.pageCache) != null) {
                    synchronized (cache) {
                        if (cache.converting) {
                            bytes = this.currentPage.getEstimatedSize();
                        }
                    }
                }
                if (bytes > 500000L) {
                    String sizeText = StringUtil.formatSize(bytes);
                    String message = StringTable.getFormattedString(139, new String[]{sizeText});
                    new DialogScreen(398, BrowserScreen.getInstance(), -1, null, new Object[]{BrowserScreen.getInstance().navigator, field, new Integer(index), new Integer(action), href, message}).show();
                } else {
                    BrowserScreen.getInstance().navigator.submitForm(field, index, action, href);
                }
            } else {
                BrowserScreen.getInstance().navigator.submitForm(field, index, action, href);
            }
            return;
        }
        // With attribute 4101 equal to 1, the form is sent as a GET by encoding its descendant
        // fields into a query string.
        if (node != null && node.getIntOrDefault((short) 4101, 0) == 1) {
            TreeNode cursor = node;
            StringBuffer buffer = new StringBuffer();
            if (node.firstChild != null) {
                // Pre-order walk: descend to the first child, else step to the next sibling, else
                // climb until an ancestor has a sibling; the walk ends when it returns to node.
                do {
                    if (cursor.firstChild != null) {
                        cursor = cursor.firstChild;
                    } else if (cursor.nextSibling != null) {
                        cursor = cursor.nextSibling;
                    } else {
                        while ((cursor = cursor.parent).nextSibling == null && cursor != node && cursor != null) {
                            }
                        if (cursor != node && cursor.nextSibling != null) {
                            cursor = cursor.nextSibling;
                        }
                    }
                    Element element;
                    // Only elements of type 11667 or 11729, or of type 11844 without flag 2, are
                    // considered.
                    if (cursor instanceof Element && ((element = (Element) cursor).type == 11667 || element.type == 11729 || element.type == 11844 && !element.hasFlag(2))) {
                        int mode = element.getIntOrDefault((short) 4100, 0);
                        String fieldName;
                        // Type-11667 elements count in modes 1, 2 and 7, in modes 3 and 4 only
                        // when checked, and in mode 5 only if it is the activated field; elements
                        // without a name (attribute 27) are skipped.
                        if ((element.type == 11667 && (mode == 1 || mode == 2 || mode == 7 || (mode == 3 || mode == 4) && this.currentPage.isChecked(element) || mode == 5 && element == field) || element.type == 11729 || element.type == 11844) && (fieldName = element.getString((short) 27, (String) null)) != null) {
                            buffer.append(StringUtil.urlEncode(fieldName));
                            buffer.append("=");
                            buffer.append(StringUtil.urlEncode(element.getSubmitValue()));
                            buffer.append("&");
                        }
                    }
                } while (cursor != null && cursor != node);
                // Drops the trailing ampersand, so the pairs q=cat and n=2 become q=cat&n=2.
                if (buffer.length() > 0) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                StringBuffer url;
                (url = new StringBuffer(node.getString((short) 29, ""))).append('?');
                url.append(buffer.toString());
                String name;
                // The field named novSearch opens with a search target chosen by the current page,
                // writes its value back to itself, and refreshes screen 0 when that is not a
                // BrowserScreen.
                if ((name = field.getName()) != null && name.equals("novSearch")) {
                    String target = field.getTarget();
                    String searchTarget = null;
                    String pageUrl;
                    if ((pageUrl = this.currentPage.pageUrl) != null && pageUrl.equals("file://menubrowserscreen.html")) {
                        searchTarget = "menu#search";
                    } else if (((BrowserScreen) this).isSpecialPage()) {
                        searchTarget = "startpage.html#search";
                    }
                    BrowserScreen.getInstance().openUrl(url.toString(), searchTarget, true, target);
                    field.setValue(field.getValue());
                    DisplayScreen screen;
                    if (!((screen = ScreenManager.getInstance().getScreen(0)) instanceof BrowserScreen)) {
                        screen.onUpdate();
                    }
                    return;
                }
                BrowserScreen.getInstance().openUrlWithFlags(url.toString(), 0);
                return;
            }
            return;
        }
        // Same size confirmation as above, but with a null href, so the navigator works out the
        // target itself.
        if (index > 0) {
            if (this.currentPage.hasCachedItems()) {
                long totalSize;
                long bytes = totalSize = this.currentPage.getTotalSize();
                ImageScaler cache;
                if ((cache = this.currentPage.pageCache) != null) {
                    synchronized (cache) {
                        if (cache.converting) {
                            bytes = this.currentPage.getEstimatedSize();
                        }
                    }
                }
                if (bytes > 500000L) {
                    String sizeText = StringUtil.formatSize(bytes);
                    String message = StringTable.getFormattedString(139, new String[]{sizeText});
                    new DialogScreen(398, BrowserScreen.getInstance(), -1, null, new Object[]{BrowserScreen.getInstance().navigator, field, new Integer(index), new Integer(action), null, message}).show();
                } else {
                    BrowserScreen.getInstance().navigator.submitForm(field, index, action, null);
                }
                return;
            }
            BrowserScreen.getInstance().navigator.submitForm(field, index, action, null);
        }
    }

    /**
     * Tries the handlers in order; isSpecialUrl is final and returns false, so a fragment match is
     * tried next and a plain load comes last.
     */
    private boolean handleUrlRequest(FormField field) throws IOException {
        String url = field.getHref();
        boolean handled;
        if (this.isSpecialUrl(url)) {
            handled = true;
        } else if (this.handleFragmentLink(field)) {
            handled = true;
        } else {
            handled = this.loadPlainUrl(field);
        }
        return handled;
    }

    /**
     * Opens the href with flags 0 and returns true even if the load later fails.
     */
    public boolean loadPlainUrl(FormField field) throws IOException {
        BrowserScreen.getInstance().openUrlWithFlags(field.getHref(), 0);
        return true;
    }

    /**
     * The field's fragment must contain a hash sign (char code 35) before the href is examined.
     */
    private boolean handleFragmentLink(FormField field) throws IOException {
        String fragment;
        if ((fragment = field.getFragment()) == null) {
            return false;
        }
        int hashIndex;
        if ((hashIndex = fragment.indexOf(35)) < 0) {
            return false;
        }
        String currentUrl;
        int currentLength = (currentUrl = field.getHref()).length();
        int currentHashIndex;
        // The href needs a hash sign that is not its last character; the text after it goes to the
        // page's onStatus.
        if ((currentHashIndex = currentUrl.indexOf(35)) >= 0 && currentHashIndex < currentLength - 1) {
            String hash = currentUrl.substring(currentHashIndex + 1);
            if (currentUrl.substring(0, currentHashIndex).equals(this.currentPage.pageUrl) || fragment.startsWith("#")) {
                if (this.currentPage != null) {
                    this.currentPage.onStatus(hash);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for every URL.
     */
    public final boolean isSpecialUrl(String url) {
        return false;
    }

    /**
     * Links page and host both ways, adopts the page's viewport as the content layer, and re-runs
     * layoutContent so the viewport gets the current padding.
     */
    public void attachToPage(BrowserPage page, int position) {
        this.currentPage = page;
        page.pageHost = this;
        this.contentLayer = this.currentPage.viewport;
        this.contentLayer.host = this;
        layoutContent();
    }

    public final void attachContent(Component layer, int type) {
        // Any running slide is stopped first, so only one pending layer exists at a time.
        cancelTransition();
        layer.parent = this;
        this.pendingLayer = layer;
        this.transitionType = type;
        this.transitionOffset = 0;
        layer.setOrigin(this.horizontalPadding, this.titleBarHeight + this.verticalPadding);
        // Web app pages are sized from the full screen rather than from this screen's reduced
        // height.
        if (this.currentPage != null && this.currentPage.isWebApp) {
            layer.setSize(ScreenManager.getInstance().screenWidth - this.horizontalPadding * 2, ScreenManager.getInstance().screenHeight - this.verticalPadding * 2 - this.titleBarHeight);
        } else {
            layer.setSize(this.width - this.horizontalPadding * 2, this.height - this.verticalPadding * 2 - this.titleBarHeight);
        }
        // A new animator is made for each transition and reports its progress through onProgress.
        this.transitionAnimator = new AnimationThread();
        this.transitionAnimator.configure(this, 200L, 600L, BezierEasing.CUSTOM);
        this.transitionAnimator.start();
    }

    /**
     * On completion the pending layer's model is read before cancelTransition clears the layer,
     * and that page is destroyed after the navigator flushes its queued page.
     */
    public final void onProgress(float progress, boolean done) {
        if (done) {
            BrowserPage page = this.pendingLayer != null ? this.pendingLayer.getModel() : null;
            BrowserScreen.getInstance().navigator.flushQueuedPage();
            cancelTransition();
            if (page != null) {
                page.onDestroy();
            }
        } else {
            // Progress is scaled to pixels and rounded; for example 0.5 across a width of 240
            // gives an offset of 120.
            this.transitionOffset = (int) Math.floor(progress * this.width + 0.5);
        }
        // serviceRepaints forces each frame to paint before the next callback arrives.
        repaintAll();
        ScreenManager.getInstance().serviceRepaints();
    }

    /**
     * Stops the animator but keeps its reference; onProgress and paintContent test pendingLayer,
     * not the animator.
     */
    private void cancelTransition() {
        this.pendingLayer = null;
        if (this.transitionAnimator != null) {
            this.transitionAnimator.stop();
        }
    }

    /**
     * The response's referrer becomes the page title, and a backup stream, when present, is read
     * instead of the live input stream.
     */
    public final boolean loadFromResponse(PageRequest response, int position, BrowserPage fromPage, BrowserPage toPage, Hashtable hashtable) {
        PageState context;
        (context = new PageState()).flag = true;
        context.url = response.getUrl();
        context.fragment = null;
        context.baseUrl = response.baseUrl;
        context.title = response.referrer;
        InputStream stream;
        if ((stream = response.backupStream) == null) {
            stream = response.inputStream;
        }
        return this.loadStream(stream, response.length, fromPage, toPage, context, hashtable, position);
    }

    public boolean openUrl(String url, int position, BrowserPage fromPage, BrowserPage toPage) {
        if (url != null && (url.startsWith("file://") || url.startsWith("application://"))) {
            BrowserPage target;
            // The menu page prepared by loadStream is reused from history, focusing its urlInput
            // element instead of reloading.
            if (url.equals("file://menubrowserscreen.html") && (target = PageHistory.instance.getNextPage()) != null) {
                this.attachToPage(target, position);
                Element urlInput = ((MarkupPage) target).lookupElement("urlInput");
                target.viewport.setFocusTarget(urlInput);
                return true;
            }
            // History, favorites and featured lists come from getListMarkup; all other local URLs
            // are read as bundled resources.
            int historyFlag = !url.startsWith("application://history") && !url.startsWith("application://favorites")
                    && !url.startsWith("application://featured") ? 0 : 1;
            InputStream inputStream = null;
            Hashtable hashtable = null;
            String fragment = null;
            String listMarkup = "";
            if (historyFlag != 0) {
                // A result of two slashes means the list has not changed since the page last built
                // it, so no stream is opened.
                if ((listMarkup = this.getListMarkup(url, false, fromPage)) != null && !listMarkup.equals("//")) {
                    try {
                        inputStream = new ByteArrayInputStream(listMarkup.getBytes("UTF-8"));
                    } catch (Exception e) {
                    }
                }
            } else {
                String fileName;
                int hashIndex = (fileName = url.substring(url.indexOf(47) + 1)).indexOf(35);
                int queryIndex = fileName.indexOf(63);
                // In that example the hash comes first: fragment top, query ?x=1, name /help.html.
                // If the question mark comes first, the whole name goes to parseQuery and
                // everything from the question mark on is cut.
                if (hashIndex != -1 && queryIndex != -1) {
                    if (hashIndex < queryIndex) {
                        fragment = fileName.substring(hashIndex + 1, queryIndex);
                        hashtable = StringUtil.parseQuery(fileName.substring(queryIndex));
                        fileName = fileName.substring(0, hashIndex);
                    } else {
                        hashtable = StringUtil.parseQuery(fileName);
                        fileName = fileName.substring(0, queryIndex);
                    }
                } else if (hashIndex != -1 && hashIndex < fileName.length() - 1) {
                    fragment = fileName.substring(hashIndex + 1);
                    fileName = fileName.substring(0, hashIndex);
                } else if (queryIndex != -1) {
                    hashtable = StringUtil.parseQuery(fileName);
                    fileName = fileName.substring(0, queryIndex);
                }
                // Null when the resource is missing, which leads to the retry branch below.
                inputStream = this.getClass().getResourceAsStream(fileName);
            }
            // The URL serves as url, base and title, and available() supplies the length.
            if (inputStream != null) {
                PageState context;
                (context = new PageState()).flag = true;
                context.url = url;
                context.fragment = fragment;
                context.baseUrl = url;
                context.title = url;
                try {
                    return this.loadStream(inputStream, inputStream.available(), fromPage, toPage, context, hashtable, position);
                } catch (IOException e) {
                    return false;
                }
            }
            // Without a stream, the source page's renderer retries: retryPending when the list was
            // unchanged, retryFallback otherwise; its exceptions are ignored and true is returned.
            MwlCommandQueue loader;
            if (fromPage != null && (loader = ((MarkupPage) fromPage).getRenderer()) != null) {
                try {
                    if (historyFlag != 0 && listMarkup != null && listMarkup.equals("//")) {
                        loader.retryPending();
                    } else {
                        loader.retryFallback();
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false on any exception and true otherwise, including when the stream is null.
     */
    public final boolean loadStream(InputStream stream, int length, BrowserPage fromPage, BrowserPage toPage, PageState context, Hashtable transformation, int position) {
        try {
            this.backgroundColor = 0;
            // Right-to-left screens or read-only current or source pages mark the load context as
            // flagged.
            if (context != null && (this.rightToLeft || this.currentPage != null && this.currentPage.isReadOnly() || fromPage != null && fromPage.isReadOnly())) {
                context.flagged = true;
            }
            MwlCommandQueue loader;
            // A source page with a renderer loads the stream in place, and no new page is
            // attached.
            if (fromPage != null && (loader = ((MarkupPage) fromPage).getRenderer()) != null) {
                loader.loadStreamIntoTarget(stream, length, context);
            } else {
                // Otherwise a new page is created, attached, made read-only under the same
                // conditions as above, and marked deferred before loading.
                BrowserPage newPage = BrowserPage.create(4097, 0, 0, true, context);
                this.attachToPage(newPage, position);
                if (this.rightToLeft || this.currentPage != null && this.currentPage.isReadOnly() || fromPage != null && fromPage.isReadOnly()) {
                    newPage.setReadOnly(true);
                }
                if (newPage instanceof MarkupPage) {
                    ((MarkupPage) newPage).deferred = true;
                }
                this.titleText = this.currentPage.pageTitle;
                newPage.viewport.backgroundColor = 15724527;
                if (stream != null) {
                    // State is copied from toPage before loading, then the page is loaded with the
                    // page variables and shown.
                    this.currentPage.copyStateFrom(toPage);
                    this.currentPage.loadStream(stream, length, context, this.getPageVariables(transformation));
                    this.currentPage.onShow(true);
                    // The menu page is kept as PageHistory.nextPage so that openUrl can reuse it
                    // later.
                    if (context.url.equals("file://menubrowserscreen.html")) {
                        PageHistory.instance.nextPage = this.currentPage;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Option-menu modes dim the whole screen before the normal painting runs.
     */
    public final void paintClipped(Graphics graphics) {
        if (this.isOptionMenuMode()) {
            ScreenManager browser = ScreenManager.getInstance();
            // The colour is saved and restored around the DirectGraphics fill because it changes
            // the colour of the Graphics object.
            if (hasDirectGraphics) {
                int color = graphics.getColor();
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1694498816);
                graphics.fillRect(0, 0, browser.screenWidth, browser.screenHeight);
                graphics.setColor(color);
            } else if (transparentOverlay != null) {
                Rect frame = new Rect(0, 0, browser.screenWidth, browser.screenHeight);
                ImageUtils.drawTiled(graphics, frame, transparentOverlay, frame.x, frame.y, frame.width, frame.height, 3);
            }
        }
        super.paintClipped(graphics);
    }

    /**
     * Modes without an image set use the default background; the others draw a frame reaching 7
     * pixels beyond each edge.
     */
    public void paintBackground(Graphics graphics) {
        Image[] images = null;
        int[] offsets = null;
        switch (this.mode) {
        case 6:
        case 10:
        case 11:
        case 12:
            images = optionMenuImages;
            offsets = optionMenuOffsets;
            break;
        case 7:
        case 9:
            images = popupImages;
            offsets = popupOffsets;
            break;
        case 8:
            images = dropdownImages;
            offsets = dropdownOffsets;
            break;
        }
        if (images == null) {
            super.paintBackground(graphics);
        } else {
            // Mode 12 extends the clip and the frame by 3 pixels at the bottom.
            int extra = this.mode == 12 ? 3 : 0;
            Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() + extra);
            Rect frame = new Rect(-7, -7, this.width + 14, this.height + 14 + extra);
            if (this.mode == 12) {
                ThemeResources cache;
                Image background = (cache = ThemeResources.getInstance()).getImage("OptionMenuBackground");
                // Source rectangles (x, y, width, height) for a 3 by 3 split of a 228 by 129
                // themed image.
                int[][] rects = {{0, 0, 5, 5}, {5, 0, 218, 5}, {223, 0, 5, 5}, {0, 5, 5, 119}, {5, 5, 218, 119}, {223, 5, 5, 119}, {0, 124, 5, 5}, {5, 124, 218, 5}, {223, 124, 5, 5}};
                // Scaled strips are cached under keys that encode the source rectangle and target
                // height, so each size is scaled once; a clip height of 200 becomes 203, giving a
                // key ending in _5_5_5_119_5_193.
                String topKey = "OptionMenuBackground_"+rects[4][0]+"_"+rects[4][1]+"_"+5+"_"+rects[4][3]+"_"+5+"_"+(clip.height-rects[1][3]-rects[7][3]);
                Image top;
                if ((top = cache.getCachedImage(topKey)) == null) {
                    Image src1;
                    top = PixelScaler.scale(src1 = Image.createImage(background, rects[4][0], rects[4][1], 5, rects[4][3], 0), src1.getWidth(), clip.height - rects[1][3] - rects[7][3]);
                    cache.putImage(topKey, top);
                }
                // Example: a height of 200 with the extra 3 gives an inner height of 200 - 10 + 3
                // = 193 for both side strips.
                int innerHeight = this.height - rects[0][3] * 2 + extra;
                String middleKey = "OptionMenuBackground_"+rects[3][0]+"_"+rects[3][1]+"_"+rects[3][2]+"_"+rects[3][3]+"_"+rects[3][2]+"_"+innerHeight;
                Image middle;
                if ((middle = cache.getCachedImage(middleKey)) == null) {
                    Image src2;
                    middle = PixelScaler.scale(src2 = Image.createImage(background, rects[3][0], rects[3][1], rects[3][2], rects[3][3], 0), rects[3][2], innerHeight);
                    cache.putImage(middleKey, middle);
                }
                String bottomKey = "OptionMenuBackground_"+rects[5][0]+"_"+rects[5][1]+"_"+rects[5][2]+"_"+rects[5][3]+"_"+rects[5][2]+"_"+innerHeight;
                Image bottom;
                if ((bottom = cache.getCachedImage(bottomKey)) == null) {
                    Image src3;
                    bottom = PixelScaler.scale(src3 = Image.createImage(background, rects[5][0], rects[5][1], rects[5][2], rects[5][3], 0), rects[5][2], innerHeight);
                    cache.putImage(bottomKey, bottom);
                }
                ImageUtils.drawNineSliceBorders(graphics, clip, background, top, middle, bottom, rects);
                Image arrow;
                // The arrow is anchored BOTTOM|LEFT (36) at the clip top, 10 pixels right of the
                // clip x, so it sits just above the menu.
                int arrowHeight = (arrow = ThemeResources.getInstance().getImage("PopupArrowUp")).getHeight();
                int arrowX = clip.x + 1;
                arrowX += 9;
                graphics.setClip(arrowX, clip.y - arrowHeight, arrow.getWidth(), arrowHeight);
                graphics.drawImage(arrow, arrowX, clip.y, 36);
            } else {
                // Other framed modes draw the nine-slice border from the image and offset arrays
                // chosen above.
                ImageUtils.drawNineSlice(graphics, frame, images, offsets, this.titleBarHeight + 7, frame.x, frame.y, frame.width, frame.height, 1);
            }
            // Restores the clip, because the arrow code narrowed it.
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }

    /**
     * The title bar is painted only when its strip intersects the current clip.
     */
    public void paintContent(Graphics graphics) {
        if (ScreenManager.isClipVisible(0, 0, this.width, this.titleBarHeight, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())) {
            this.paintTitleBar(graphics);
        }
        if (this.contentLayer != null) {
            Component layer;
            if ((layer = this.pendingLayer) != null) {
                // Type 3: at offset 0 the current layer sits one width to the left and the pending
                // one covers the screen; with width 240 and offset 60, the current layer is at
                // -180 and the pending one at 60.
                if (this.transitionType == 3) {
                    graphics.translate(-(this.width - this.transitionOffset), 0);
                    this.contentLayer.paintClipped(graphics);
                    graphics.translate(this.width - this.transitionOffset, 0);
                    graphics.translate(this.transitionOffset, 0);
                    layer.paintClipped(graphics);
                    graphics.translate(-this.transitionOffset, 0);
                } else {
                    // Other types move the pending layer left by the offset and bring the current
                    // layer in from the right; each translate is undone straight away to restore
                    // the origin.
                    graphics.translate(-this.transitionOffset, 0);
                    layer.paintClipped(graphics);
                    graphics.translate(this.transitionOffset, 0);
                    graphics.translate(this.width - this.transitionOffset, 0);
                    this.contentLayer.paintClipped(graphics);
                    graphics.translate(-(this.width - this.transitionOffset), 0);
                }
            } else {
                this.contentLayer.paintClipped(graphics);
            }
        }
    }

    /**
     * Skips the text on the start page while loading is in progress.
     */
    public final void paintTitleText(Graphics graphics) {
        BrowserScreen.getInstance();
        if (!(this instanceof BrowserScreen) || !((BrowserScreen) this).isSpecialPage() || BrowserScreen.getInstance().loadPercent <= 0) {
            graphics.setFont(this.getTitleFont().font);
            // The y position centres the font in the 35-pixel bar, less 1; a 15-pixel font gives
            // (35-15)/2-1 = 9.
            ScreenManager.getInstance().drawTitle(graphics, (35 - this.getTitleFont().getHeight()) / 2 - 1);
        }
    }

    /**
     * With barStyle 0 the shared bar is painted first, and the title text goes over it only when
     * no redirect has been seen.
     */
    public void paintTitleBar(Graphics graphics) {
        if (this.barStyle == 0) {
            if (this.titleBarHeight == 0) {
                return;
            }
            if (titleBarScreen != null) {
                titleBarScreen.viewport.paintClipped(graphics);
            }
            if (!BrowserScreen.getInstance().navigator.pageRedirectSeen) {
                this.paintTitleText(graphics);
                return;
            }
        } else if (this.barStyle == 1) {
            this.paintTitleBackground(graphics);
        }
    }

    public final TextFont getTitleFont() {
        switch (this.fontStyle) {
        case 1:
            return BrowserScreen.getBoldFont();
        case 2:
            return BrowserScreen.getUnderlineFont();
        default:
            return BrowserScreen.getPlainFont();
        }
    }

    /**
     * Tiles are skipped in option-menu mode, but the title text is still drawn.
     */
    public final void paintTitleBackground(Graphics graphics) {
        if (this.titleBarHeight == 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (!this.isOptionMenuMode() && Rect.clipVisible(0, 0, this.width - this.horizontalPadding * 2, this.titleBarHeight, graphics)) {
            // The loop draws count + 1 tiles to cover any remainder; for width 240, no padding and
            // 50-pixel tiles, five tiles reach x = 250.
            int count = (this.width - this.horizontalPadding * 2) / titleBarBackground.getWidth();
            int x = this.horizontalPadding;
            for (int tile = 0; tile <= count; ++tile) {
                graphics.drawImage(titleBarBackground, x, 0, 20);
                x += titleBarBackground.getWidth();
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (this.titleText != null) {
            TextFont font = this.getTitleFont();
            // Vertically centres the font in the bar, shifted down by the vertical padding.
            int textY = this.verticalPadding + this.titleBarHeight / 2 - font.getHeight() / 2;
            graphics.setColor(16777215);
            BrowserScreen.getInstance();
            // Right-to-left text is anchored TOP|RIGHT (24) 5 pixels from the right edge;
            // otherwise TOP|LEFT (20) at x = 5.
            if (BrowserScreen.isRightToLeft()) {
                font.drawString(graphics, this.titleText, this.width - 5, textY, 24);
            } else {
                font.drawString(graphics, this.titleText, 5, textY, 20);
            }
        }
    }

    /**
     * Index of the last pixel column.
     */
    public final int getRightEdge() {
        return this.width - 1;
    }

    /**
     * Reads the configuration value stored at the given index.
     */
    public final String getMessage(int index) {
        return Config.getValue(index);
    }

    /**
     * Detaches first, then stops the close timer and any slide before updating the content layer
     * and dropping cached favicon images.
     */
    public void onUpdate() {
        this.onDetach();
        if (this.closeTimer != null) {
            this.closeTimer.cancel();
        }
        super.onUpdate();
        this.cancelTransition();
        if (this.contentLayer != null) {
            this.contentLayer.onUpdate();
        }
        this.clearFaviconKeys();
    }

    /**
     * Removes every recorded key from the theme cache and then forgets the list.
     */
    private void clearFaviconKeys() {
        if (this.pendingFaviconKeys != null) {
            ThemeResources cache = ThemeResources.getInstance();
            int size = this.pendingFaviconKeys.size();
            for (int index = 0; index < size; ++index) {
                cache.removeImage((String) this.pendingFaviconKeys.elementAt(index));
            }
            this.pendingFaviconKeys = null;
        }
    }

    /**
     * Returns the table unchanged; loadStream passes the result to the page as its variables.
     */
    public Hashtable getPageVariables(Hashtable hashtable) {
        return hashtable;
    }

    public final String getListMarkup(String url, boolean refresh, BrowserPage page) {
        String result = "";
        String host = url.substring(url.indexOf("//") + 2);
        String path = "";
        int slash;
        if ((slash = host.indexOf(47)) != -1) {
            path = host.substring(slash + 1);
            host = host.substring(0, slash);
        }
        BrowserScreen settings = BrowserScreen.getInstance();
        MarkupPage doc = null;
        if (page instanceof MarkupPage) {
            doc = (MarkupPage) page;
        }
        // History is rebuilt when there is no page, or when the store changed after the page's
        // endTimestamp; otherwise the result is two slashes, meaning unchanged.
        if (host.equalsIgnoreCase("history")) {
            result = "//";
            if (doc == null) {
                result = this.buildListMarkup(settings.getHistoryStore(), host, path, "history-favicon");
            } else if (doc.endTimestamp < settings.getHistoryStore().lastUpdated) {
                result = this.buildListMarkup(settings.getHistoryStore(), host, path, "history-favicon");
                doc.endTimestamp = System.currentTimeMillis();
            }
        } else if (!host.equalsIgnoreCase("favorites") && !host.equalsIgnoreCase("favoriteslist")) {
            if (host.equalsIgnoreCase("featured")) {
                result = "//";
                if (doc == null || !path.equals("")) {
                    result = this.buildListMarkup(settings.getFeaturedStore(), host, path, "featured-favicon");
                } else if (doc.startTimestamp < settings.getFeaturedStore().lastUpdated) {
                    result = this.buildListMarkup(settings.getFeaturedStore(), host, path, "featured-favicon");
                    doc.startTimestamp = System.currentTimeMillis();
                }
            }
        } else {
            result = "//";
            if (doc == null || !path.equals("")) {
                result = this.buildListMarkup(settings.getFavoritesStore(), host, path, "bookmark-favicon");
            } else if (doc.lastTimestamp < settings.getFavoritesStore().lastUpdated) {
                result = this.buildListMarkup(settings.getFavoritesStore(), host, path, "bookmark-favicon");
                doc.lastTimestamp = System.currentTimeMillis();
            }
        }
        return result;
    }

    /**
     * Returns null here, so openUrl opens no stream for the list and falls back to retryFallback.
     */
    public String buildListMarkup(HistoryStore store, String host, String path, String iconName) {
        return null;
    }

    /**
     * Key 3 closes dialogs and key 9 exits the application; every key, handled or not, then stops
     * page animations.
     */
    public boolean onKey(int keyCode, int action, int mods) {
        boolean handled = true;
        switch (keyCode) {
        case 3: {
            this.closeDialogs();
            break;
        }
        case 9: {
            nWeb.instance.exit(true);
            break;
        }
        default: {
            handled = false;
            break;
        }
        }
        this.refreshTitleAndPage();
        return handled;
    }

    /**
     * The note dialog belongs to the parent screen and closes itself through scheduleClose.
     */
    public final void showNote(String message) {
        DialogScreen dialog = new DialogScreen(380, (TitleBarPage) this.getParentScreen(), -1, null, new Object[]{message});
        dialog.scheduleClose();
        dialog.show();
    }

    /**
     * After 3000 ms the task calls onUpdate on this screen, from the timer's own thread.
     */
    public final void scheduleClose() {
        TimerTask task = new TimerTask() {
            private final TitleBarPage owner = TitleBarPage.this;

            public final void run() {
                this.owner.onUpdate();
            }
        };
        // One timer is reused across calls, so several closes can be pending at once.
        if (this.closeTimer == null) {
            this.closeTimer = new Timer();
        }
        this.closeTimer.schedule(task, 3000L);
    }

    /**
     * Maps a scroll pane to its page: this screen's content gives the content layer's model, and
     * the content layer gives screen 1's current page when that is a TitleBarPage; otherwise null.
     */
    public final BrowserPage getHostPage(ScrollPane layer) {
        if (layer == super.content && this.contentLayer instanceof WrapperView) {
            return ((WrapperView) this.contentLayer).getModel();
        }
        if (layer == super.content && this.contentLayer instanceof ScrollPane) {
            return ((ScrollPane) this.contentLayer).page;
        }
        DisplayScreen screen;
        if (layer == this.contentLayer && (screen = ScreenManager.getInstance().getScreen(1)) != null && screen instanceof TitleBarPage) {
            return ((TitleBarPage) screen).currentPage;
        }
        return null;
    }

    /**
     * Stops animations on the current page, the content's page and the content layer's model,
     * skipping any that are missing.
     */
    public void refreshTitleAndPage() {
        if (this.currentPage != null) {
            this.currentPage.stopAnimations();
        }
        if (super.content != null && super.content.page != null) {
            super.content.page.stopAnimations();
        }
        if (this.contentLayer != null && this.contentLayer.getModel() != null) {
            this.contentLayer.getModel().stopAnimations();
        }
    }

    static {
        // Border images load before the arrays below, which refer to them.
        titleBarBackground = BrowserScreen.loadImage("title_bar_background.png");
        borderTopLeft = BrowserScreen.loadImage("border_t_l.png");
        borderTopCenter = BrowserScreen.loadImage("border_t_c.png");
        borderLeft = BrowserScreen.loadImage("border_left.png");
        borderBottomLeft = BrowserScreen.loadImage("border_b_l.png");
        borderBottom = BrowserScreen.loadImage("border_b.png");
        optionMenuImages = new Image[]{TitleBarPage.borderTopLeft, TitleBarPage.borderTopCenter, TitleBarPage.borderTopLeft, TitleBarPage.borderLeft, null, TitleBarPage.borderLeft, TitleBarPage.borderBottomLeft, TitleBarPage.borderBottom, TitleBarPage.borderBottomLeft};
        optionMenuOffsets = new int[]{0, 0, 2, 0, 0, 2, 0, 0, 2};
        popupImages = new Image[]{TitleBarPage.borderTopLeft, TitleBarPage.borderTopCenter, TitleBarPage.borderTopLeft, TitleBarPage.borderLeft, null, TitleBarPage.borderLeft, null, null, null};
        popupOffsets = new int[]{0, 0, 2, 0, 0, 2, 0, 0, 0};
        dropdownImages = new Image[]{TitleBarPage.borderBottomLeft, TitleBarPage.borderBottom, TitleBarPage.borderBottomLeft, TitleBarPage.borderLeft, null, TitleBarPage.borderLeft, TitleBarPage.borderBottomLeft, TitleBarPage.borderBottom, TitleBarPage.borderBottomLeft};
        dropdownOffsets = new int[]{1, 3, 3, 0, 0, 2, 0, 0, 2};
        // Runs last; it relies on hasDirectGraphics, which was initialised earlier in class-load
        // order.
        transparentOverlay = createTransparentOverlay();
    }
}
