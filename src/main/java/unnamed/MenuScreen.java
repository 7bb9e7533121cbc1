/*
 * Builds a menu page from a local markup document, picks a screen id and bar style from its URL,
 * and routes keys and commands for it. The constructor loads the bar resource, opens the URL,
 * copies the page title and sets the title-bar height before layoutPage sizes and places the menu
 * by its mode. Key presses go to dispatchKey, then to the hidden key matcher on the settings
 * screen, then to the content layer; commands in onKey go to a handler chosen by screenId, then
 * the listener, then the superclass. onClose rebuilds the browser menu's button groups as mwl
 * script calls, and getPageVariables fills the values the menu markup reads.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A title-bar page whose screenId decides which command handler runs and which page variables are
 * supplied.
 */
public final class MenuScreen extends TitleBarPage {
    /**
     * Receives commands in onKey that no screen-specific handler consumed, and is the parent for
     * the template list opened by handleTabCommand.
     */
    public DisplayScreen listener;

    // Hidden key sequence: typed on the settings menu it opens dialog 121
    private static final char[] keySequence = "#".concat("5550100199").toCharArray();
    /**
     * Index of the next expected character in keySequence; it drops back to 0 on a mismatch and
     * after the full sequence has opened its dialog.
     */
    private int sequenceIndex;

    /**
     * Type 2 is laid out at the bottom with no soft keys; isPopupMenu counts types 2 and 3 as
     * pop-ups.
     */
    private int menuType;

    public MenuScreen(DisplayScreen parent, String url, MarkupPage oldPage,
                      int type, String title, String style, boolean rightToLeft) {
        // 283 becomes the screenId unless a URL test below replaces it, so unrecognized URLs use
        // the tools command handler.
        super(283, rightToLeft);

        this.menuType = type;
        // The URL sets screenId, which picks the onKey handler and the getPageVariables case; the
        // web app settings and location privacy pages also override any style argument with the
        // web app bar resource.
        if (url.equals("file://menuabout.html")) {
            screenId = 234;
        } else if (url.equals("file://menusettings.html")) {
            screenId = 120;
        } else if (url.equals("file://webapp_settings.html")) {
            screenId = 411;
            style = "/menubarback_webapps.html";
        } else if (url.equals("file://locationPrivacySetting.html")) {
            screenId = 397;
            style = "/menubarback_webapps.html";
        }

        listener = parent;

        // type 2 menus are laid out at the bottom of the screen
        if (menuType == 2) {
            // Image quality is recognized only for type 2 menus; its id 400 makes getPageVariables
            // report the current image quality.
            if (url.equals("file://menuimagequality.html")) {
                screenId = 400;
            }
            // Mode 7 places the menu centred horizontally just above the bottom strip (see
            // layoutContent).
            mode = 7;
        }

        // A null or empty style falls back to the default bar resource.
        if (style != null && style.length() > 0) {
            loadFromResource(style);
        } else {
            this.loadFromResource("/menubarback.html");
        }

        // currentPage may still be null after opening, so zoom and title are copied only when a
        // page was created.
        this.openUrl(url, 0, null, oldPage);
        if (currentPage != null) {
            currentPage.zoomLevel = 1;
            titleText = currentPage.pageTitle;
        }

        // Type 2 gets a 24 px bar with no soft keys; other menus except the browser screen menu
        // get a 35 px bar with soft keys, and the browser screen menu keeps the inherited values.
        if (menuType == 2) {
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
        } else if (!url.equals("file://menubrowserscreen.html")) {
            softKeysVisible = 1;
            titleBarHeight = 35;
        }

        // Layout comes last because it reads the mode and titleBarHeight set above.
        layoutPage();
    }

    public MenuScreen(DisplayScreen parent, String url, int type) {
        // Opens with no old page, title or style, taking the text direction from the browser
        // screen.
        this(parent, url, null, type, null, null, BrowserScreen.getInstance().isRightToLeft());
    }

    public final boolean onKeyPressed(int x, int y) {
        // Order matters: the base key dispatch has first claim, then the hidden sequence on the
        // settings screen, and only unclaimed keys reach the content layer.
        boolean consumed = dispatchKey(x, y);
        if (!consumed && screenId == 120) {
            // Only the settings screen (120) watches for the hidden sequence.
            consumed = matchSecretKey(x);
        }
        if (!consumed) {
            consumed = contentLayer.onKeyPressed(x, y);
        }
        return consumed;
    }

    // Advances through keySequence on each matching key, restarts on a mismatch
    private boolean matchSecretKey(int x) {
        boolean match = false;

        // Key codes 1000 to 1008 stand for digits '1' to '9', 1009 for '0' and 1020 for '#'; any
        // other code leaves match false and so resets the sequence. Example: with sequenceIndex 3,
        // key 1004 matches only if the fourth character is '5'.
        switch (x) {
            case 1000: {
                if (keySequence[sequenceIndex] == '1') {
                    match = true;
                }
                break;
            }
            case 1001: {
                if (keySequence[sequenceIndex] == '2') {
                    match = true;
                }
                break;
            }
            case 1002: {
                if (keySequence[sequenceIndex] == '3') {
                    match = true;
                }
                break;
            }
            case 1003: {
                if (keySequence[sequenceIndex] == '4') {
                    match = true;
                }
                break;
            }
            case 1004: {
                if (keySequence[sequenceIndex] == '5') {
                    match = true;
                }
                break;
            }
            case 1005: {
                if (keySequence[sequenceIndex] == '6') {
                    match = true;
                }
                break;
            }
            case 1006: {
                if (keySequence[sequenceIndex] == '7') {
                    match = true;
                }
                break;
            }
            case 1007: {
                if (keySequence[sequenceIndex] == '8') {
                    match = true;
                }
                break;
            }
            case 1008: {
                if (keySequence[sequenceIndex] == '9') {
                    match = true;
                }
                break;
            }
            case 1009: {
                if (keySequence[sequenceIndex] == '0') {
                    match = true;
                }
                break;
            }
            case 1020: {
                if (keySequence[sequenceIndex] == '#') {
                    match = true;
                }
                break;
            }
        }

        // The sequence has 11 characters, so the 11th consecutive match pushes sequenceIndex to
        // 11, shows dialog 121 and resets to 0 so it can be entered again.
        if (match) {
            sequenceIndex += 1;
            if (sequenceIndex >= keySequence.length) {
                DialogScreen page = new DialogScreen(121, this);
                page.show();
                sequenceIndex = 0;
            }
        } else {
            // A mismatched key is not tested against the first character, so a '#' that breaks a
            // partial entry does not start a new attempt; it must be pressed again.
            sequenceIndex = 0;
        }

        // Returning true consumes each key that fits the sequence, so the content layer does not
        // see it.
        return match;
    }

    public final boolean onKeyReleased(int x, int y) {
        // Releases skip the hidden sequence: the base key action handler is tried first, then the
        // content layer.
        boolean consumed = handleKeyAction(x, y);
        if (!consumed) {
            consumed = contentLayer.onKeyReleased(x, y);
        }
        return consumed;
    }

    public final void onEvent(String tag, String value) {
        // Screen 1 of the screen manager is treated as a title-bar page, and the event is applied
        // to its current page.
        TitleBarPage menu = (TitleBarPage) ScreenManager.getInstance()
                .getScreen(1);

        MarkupPage corner = null;
        if (menu != null) {
            corner = (MarkupPage) menu.currentPage;
        }

        // The settings menu screen is skipped; for others the element named by tag gets focus
        // before anything is written into it.
        if (menu != null && !menu.isMenuSettingsScreen()) {
            Element item = corner.lookupElement(tag);
            corner.viewport.setFocusTarget(item);
            // Only the exact string "true" commits the stored text; any other value just repaints
            // the page before the menu closes.
            if (0 == value.compareTo("true")) {
                // Config entry 52 is trimmed and written into the focused element; when it is null
                // nothing is written, but browser dialogs still close.
                String storedValue = Config.getValue(52);
                if (null != storedValue) {
                    storedValue = storedValue.trim();
                    corner.commitText(item, storedValue);
                }
                TitleBarPage browser = BrowserScreen.getInstance();

                browser.closeDialogs();
            }

            corner.viewport.repaintAll();
        }

        // The menu closes whichever branch ran, including when screen 1 is absent.
        closeMenu();
    }

    public final boolean onKey(int key, int action, int mods) {

        // consumed starts true, so only key 1 is taken by this first switch; every other key
        // resets it to false.
        boolean consumed = true;

        switch (key) {
            case 1: {
                // Closing is synchronized on this menu.
                synchronized (this) {
                    this.closeMenu();
                }
                break;
            }

            default: {
                consumed = false;
                break;
            }
        }

        if (!consumed) {                                                        // Dispatch by menu type
            // Screens without a handler here (such as 234, 397 and 400) go straight to the
            // listener; the 260, 190 and 191 handlers receive action as the selected item index.
            switch (screenId) {
                case 120: {
                    consumed = handlePreferenceCommand(key);
                    break;
                }
                case 283: {
                    consumed = handleToolsCommand(key);
                    break;
                }
                case 260: {
                    consumed = handleTabCommand(key, action);
                    break;
                }
                case 190: {
                    consumed = handleFavoriteCommand(key, action);
                    break;
                }
                case 191: {
                    consumed = handleDialogCommand(key, action);
                    break;
                }
                case 411: {
                    consumed = handleWebCommand(key);
                    break;
                }
            }
        }

        if (!consumed && listener != null) {                                    // Pass key event to registered
            // listener
            consumed = listener.onKey(key, action, mods);
        }

        if (!consumed) {
            consumed = super.onKey(key, action, mods);
        }

        // Title and page are refreshed after every key, whether or not it was consumed.
        refreshTitleAndPage();
        return consumed;

    }

    /**
     * Handles the web app settings menu: key 9 goes back or exits, key 90 opens location privacy
     * dialog 397.
     */
    private boolean handleWebCommand(int key) {
        boolean consumed = true;
        switch (key) {
            case 1: {
                closeMenu();
                break;
            }
            case 9: {
                // Going back closes the menu first, then records whether the previous history
                // entry is a web app before navigating.
                if (PageHistory.instance.canGoBack()) {
                    closeMenu();
                    // back out of the web app, the browser's own pages have Options again, not Close
                    BrowserScreen.getInstance().navigator.pageRedirectSeen = PageHistory.instance.isPreviousWebapp();
                    BrowserScreen.getInstance().navigator.navigateHistory(512);
                } else {
                    // With no history to go back to, key 9 exits the application.
                    nWeb.getInstance()
                            .exit(true);
                }
                break;
            }
            case 90: {
                DialogScreen page = new DialogScreen(397, this);
                page.show();
                break;
            }
            default:
                consumed = false;
        }
        return consumed;
    }

    private boolean handleToolsCommand(int key) {
        boolean consumed = true;
        switch (key) {
            case 11: { // home command
                BrowserScreen browser = BrowserScreen.getInstance();
                browser.openStartPage(true);
                break;
            }
            case 15: {
                int index;
                // lastIndex is the selected favorite; a negative value means no selection, and no
                // dialog is shown.
                if ((index = BrowserScreen.getInstance().lastIndex) >= 0) {

                    HistoryStore store = BrowserScreen.getInstance()
                            .getFavoritesStore();
                    // Dialog 216 receives the favorite's title, URL and index as its arguments.
                    String title = store.getTitle(index);
                    DialogScreen page = new DialogScreen(216, this, -1, null, new Object[]{
                                title, store.getUrl(index), new Integer(index)});

                    page.show();
                }
                break;
            }
            case 21: {
                DialogScreen page = new DialogScreen(369, this);
                page.show();

                break;
            }
           case 73: {
                DialogScreen dlg = new DialogScreen(201, this, 37, StringTable.getString(36));
                dlg.show();
                break;
            }
            case 92: {
                DialogScreen page = new DialogScreen(412, this);
                page.show();
                break;
            }
            default:
                consumed = false;
        }
        return consumed;
    }

    private boolean handlePreferenceCommand(int key) {
        boolean consumed = true;

        // Keys 31, 32 and 33 store "0", "1" or "2" in entry 26 and "2" in entry 25; key 43 stores
        // "1" in entry 25. getPageVariables reads entries 25 and 26 as the current image quality,
        // reporting "NoImages" unless 25 is "2". Each case closes dialogs after saving.
        switch (key) {
            case 31: {
                Config.set(26, "0");
                Config.set(25, "2");
                closeDialogs();
                break;
            }
            case 32: {
                Config.set(26, "1");
                Config.set(25, "2");
                closeDialogs();
                break;
            }
            case 33: {
                Config.set(26, "2");
                Config.set(25, "2");
                closeDialogs();
                break;
            }
            case 43: {
                Config.set(25, "1");
                closeDialogs();
                break;
            }
            // Keys 39/40 and 65/66 store "Enabled" or "Disabled" in entries 6 and 86.
            case 39: {
                Config.set(6, "Enabled");
                closeDialogs();
                break;
            }
            case 40: {
                Config.set(6, "Disabled");
                closeDialogs();
                break;
            }
            case 65: {
                Config.set(86, "Enabled");
                closeDialogs();
                break;
            }
            case 66: {
                Config.set(86, "Disabled");
                closeDialogs();
                break;
            }
            default:
                consumed = false;
        }
        return consumed;
    }

    /**
     * itemIndex is the action value from onKey, the favorite the command applies to.
     */
    private boolean handleFavoriteCommand(int key, int itemIndex) {
        boolean consumed = true;
        switch (key) {
            // Dialogs and the menu are closed before the new dialog is shown; dialog 341 receives
            // only the index.
            case 34: {
                closeDialogs();

                closeMenu();
                DialogScreen page = new DialogScreen(341, this, -1, null, new Object[]{
                            new Integer(itemIndex)});

                page.show();
                break;
            }
            // Opens the same dialog 216 as the tools menu, but for the passed index instead of
            // lastIndex.
            case 35: {
                closeDialogs();
                closeMenu();
                HistoryStore store = BrowserScreen.getInstance()
                        .getFavoritesStore();
                String title = store.getTitle(itemIndex);
                DialogScreen page = new DialogScreen(216, this, -1, null, new Object[]{
                            title, store.getUrl(itemIndex), new Integer(itemIndex)});

                page.show();
                break;
            }
            default:
                consumed = false;
        }
        return consumed;
    }

    private boolean handleDialogCommand(int key, int item) {
        boolean consumed = true;
        switch (key) {
            case 48:
            case 49: {
                // Keys 48 and 49 both open a page selector menu for the chosen item.
                MenuScreen dialog = PageParser.createPageSelector(this, item);
                dialog.show();
                break;

            }
            default:
                consumed = false;
        }
        return consumed;
    }

    private boolean handleTabCommand(int key, int item) {
        // Nothing is consumed when the page has no form view, so those keys continue to the
        // listener.
        boolean consumed = false;
        MarkupPage corner = null;
        if (currentPage instanceof MarkupPage) {
            corner = (MarkupPage) currentPage;
        } else {
            corner = null;
        }
        FormField view = corner.view;
        if (view != null) {
            switch (key) {

                // Item 1 checks every entry; any other item value unchecks them all.
                case 46: {
                    corner.setCheckedAll(item == 1);
                    consumed = true;
                    break;
                }

                // For a multiple-choice field the checkbox state is synced and the menu closes;
                // for a single-choice field the key is consumed but the menu stays open.
                case 2: {
                    if (view.isMultiple()) {
                        corner.syncCheckboxes();
                        closeMenu();
                    }
                    consumed = true;
                    break;
                }

                // The template list is parented to this menu's listener, not to this menu, because
                // this menu closes first.
                case 45: {  // Open item dialog
                    closeMenu();
                    MenuScreen res = PageParser.createTemplateList(listener, view, item);
                    res.show();
                    consumed = true;
                    break;
                }

                // Activates the chosen entry of the form field without closing the menu.
                case 44: {
                    corner.activateItem(item);
                    consumed = true;
                    break;
                }
            }
        }
        return consumed;
    }

    private void updateButtonGroups() {
        // On the browser screen menu, height is reset, every group is hidden and each group's
        // visible child is then chosen again from the browser state.
        if (isMenuBrowserScreen()) {
            setSize(width, 0);
            BrowserScreen browser = BrowserScreen.getInstance();
            appendScript("mwl.replaceGroupClass('#group1_start','visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group_edit','visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group_delete','visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group_tools', 'visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group_settings','visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group3_webpage','visible','invisible');");
            appendScript("mwl.replaceGroupClass('#group4_webpage_forward','visible','invisible');");

            // Each setGroupTarget call is assembled from three pieces, e.g. "mwl.setGroupTarget("
            // + "'#group_tools','#downloads'" + ",'visible','invisible');"; in right-to-left mode
            // the downloads target sits in group_downloads instead of group_tools.
            appendScript("mwl.setGroupTarget(");
            if (BrowserScreen.isRightToLeft()) {
                appendScript("'#group_downloads','#downloads_rtl'");
            } else {
                appendScript("'#group_tools','#downloads'");
            }
            appendScript(",'visible','invisible');");

            appendScript("mwl.setGroupTarget(");
            if (BrowserScreen.isRightToLeft()) {
                appendScript("'#group_tools','#tools_unselected_rtl'");
            } else {
                appendScript("'#group_tools','#tools_unselected'");
            }
            appendScript(",'visible','invisible');");

            appendScript("mwl.setGroupTarget(");
            if (BrowserScreen.isRightToLeft()) {
                appendScript("'#group_settings','#settings_unselected_rtl'");
            } else {
                appendScript("'#group_settings','#settings_unselected'");
            }
            appendScript(",'visible','invisible');");

            appendScript(TitleBarPage.buildShowScript("feedback_unselected"));
            appendScript(TitleBarPage.buildShowScript("exit"));

            // On the browser's own special page the edit and delete buttons depend on the selected
            // tab; with the Featured tab selected they are left hidden.
            if (browser.isSpecialPage()) {
                TitleBarPage wapBrowser = BrowserScreen.getInstance();
                MarkupPage page = (MarkupPage) wapBrowser.currentPage;
                Element element;
                Element tab;
                // count comes from whichever of History or Favorites is selected; a missing store
                // leaves count 0.
                element = page.lookupElement("tabFeatured");
                if (null != element && !element.isSelected()) {
                    boolean hasElements = false;
                    boolean currentItem = false;
                    boolean isFavorites = false;
                    int count = 0;
                    if (null != (tab = page.lookupElement("tabHistory"))
                                && tab.isSelected()) {
                        if (browser.getHistoryStore() != null) {
                            count = browser.getHistoryStore()
                                         .size();
                        }

                    } else if (null != (tab = page.lookupElement("tabFavorites"))
                                       && tab.isSelected()) {
                        if (browser.getFavoritesStore() != null) {
                            count = browser.getFavoritesStore()
                                         .size();
                        }

                        isFavorites = true;
                    }

                    // Example: a History tab with 3 entries makes hasElements true and shows
                    // '#delete_history_unselected'; an empty one shows '_inactive'.
                    hasElements = currentItem = count > 0;

                    // For favorites the selection decides instead: edit needs lastIndex to be a
                    // page, delete needs lastIndex to be a valid index.
                    if (isFavorites) {
                        HistoryStore favStore = browser.getFavoritesStore();
                        currentItem = favStore.isPage(wapBrowser.lastIndex);
                        hasElements = favStore.isValidIndex(wapBrowser.lastIndex);
                    }

                    // Only favorites get an edit button target.
                    if (isFavorites) {
                        appendScript("mwl.setGroupTarget(");
                        appendScript("'#group_edit','#edit_favorites" + (currentItem
                                                                         ? "_unselected" : "_inactive") + "'");
                        appendScript(",'visible','invisible');");
                    }

                    // The delete target name combines the tab and the state, e.g.
                    // '#delete_favorites_inactive'.
                    String target = isFavorites
                            ? "delete_favorites" : "delete_history";
                    appendScript("mwl.setGroupTarget(");
                    appendScript("'#group_delete','#" + target + (hasElements
                                                                  ? "_unselected" : "_inactive") + "'");
                    appendScript(",'visible','invisible');");
                }
                // Special pages never show the web page group or reload.
                appendScript(TitleBarPage.buildHideScript("group3_webpage"));
                appendScript(TitleBarPage.buildHideScript("reload"));
            } else {
                // For an ordinary web page the start page, web page group, reload,
                // add-to-favorites and forward buttons are shown.
                appendScript("mwl.setGroupTarget(");
                appendScript("'#group1_start','#start_page_unselected'");
                appendScript(",'visible','invisible');");

                appendScript(TitleBarPage.buildShowScript("group3_webpage"));
                appendScript(TitleBarPage.buildShowScript("reload"));

                appendScript("mwl.setGroupTarget(");
                appendScript("'#group3_webpage','#add_to_favorites_");
                final TitleBarPage wapBrowser = BrowserScreen.getInstance();
                // A page can be added when its document mode is 2, or mode 1 and not a web app;
                // e.g. a mode 1 web app shows '#add_to_favorites_inactive'.
                int mode = wapBrowser.currentPage.documentMode;
                boolean addable = mode == 2 || (mode == 1 && !((MarkupPage) wapBrowser.currentPage)
                        .isWebApp);
                if (addable) {
                    appendScript("unselected'");
                } else {
                    appendScript("inactive'");
                }
                appendScript(",'visible','invisible');");

                // Forward is shown inactive when the history has no forward entry.
                appendScript("mwl.setGroupTarget(");
                appendScript("'#group4_webpage_forward','#forward_");
                if (PageHistory.instance.canGoForward()) {
                    appendScript("unselected'");
                } else {
                    appendScript("inactive'");
                }
                appendScript(",'visible','invisible');");
            }
        } else {
            // pageRedirectSeen is the flag set when backing out of a web app in handleWebCommand;
            // it decides between showing the location item and scrolling to the exit item.
            if (isSettingsPage()) {
                if (BrowserScreen.getInstance().navigator.pageRedirectSeen) {
                    // show wepbapp's location privacy option only when it is opened from within a webapp
                    appendScript("mwl.switchClass('#webapp_location_setting_item', 'invisible', 'visible');");
                    appendScript("mwl.scrollTo('#webapp_location_setting_item');");
                } else {
                    appendScript("mwl.scrollTo('#exit_webapp');");
                }
            } else if (this.currentPage != null && this.currentPage.baseUrl.endsWith("menutools.html")) {
                appendScript("mwl.setGroupTarget(");
                appendScript("'#data_savings_mode','#data_savings_mode");
                if (this.currentPage == null) {
                    appendScript("2'");
                    appendScript(",'visible','invisible');");
                } else {
                    appendScript("1'");
                    appendScript(",'visible','invisible');");
                    appendScript("mwl.setGroupTarget(");
                    appendScript("'#data_savings_switcher_group1','#switcher_");
                    if (Config.getValue(100)
                              .equals("Disabled")) {
                        appendScript("on'");
                    } else if (Config.getValue(100)
                                     .equals("Enabled")) {
                        appendScript("off'");
                    }
                    appendScript(",'visible','invisible');");
                }
            }
        }

        // The queued script pieces run together only here, so all of the above must be appended
        // first.
        flushScript();
        return;
    }

    public final void paintTitleBar(Graphics g) {
        super.paintTitleBar(g);
    }

    /**
     * The page's view size is used as the content size; without a content layer and page nothing
     * is laid out.
     */
    public final void layoutPage() {
        if (contentLayer != null && currentPage != null) {
            layoutContent(currentPage.getViewWidth(), currentPage.getViewHeight());
        }
    }

    // This may be called when window size changes
    private void layoutContent(int contentWidth, int contentHeight) {
        // The previous height is kept so mode 12 can repaint the strip the menu stops covering
        // when it shrinks.
        int oldh = height;
        if (contentLayer != null && currentPage != null) {
            originX = 0;
            originY = 0;

            // One row is the bold font height plus 12, and the starting height allows at most five
            // rows; e.g. a 16 px font gives rows of 28, so 200 px of content under a 35 px bar
            // gives height 35 + 140 = 175.
            int baseHeight = 12 + BrowserScreen.getBoldFont().getHeight();

            width = getViewportDimension() - 20;

            height = titleBarHeight + Math.min(baseHeight * 5, contentHeight);

            // The mode replaces the starting geometry: 0 fills the screen above a font-height
            // strip, 6 centres, 7 centres horizontally and sits just above that strip, 12 uses a
            // fixed origin, and others get a centred box.
            switch (mode) {
                case 0: {
                    width = ScreenManager.getInstance().screenWidth;
                    height = ScreenManager.getInstance().screenHeight - UiConstants.fontHeight;
                    break;
                }

                case 6: {
                    originX = (ScreenManager.getInstance().screenWidth - width) >> 1;
                    originY = (ScreenManager.getInstance().screenHeight - height) >> 1;
                    break;
                }

                // Example: a 320 px screen, 20 px fontHeight and 175 px menu give originY 320 - 20
                // - 175 = 125.
                case 7: {
                    originX = (ScreenManager.getInstance().screenWidth - width) >> 1;
                    originY = (ScreenManager.getInstance().screenHeight - UiConstants.fontHeight - height);
                    break;
                }

                case 12: {
                    originX = 6;
                    originY = 35;
                    width = getViewportDimension() - 12;

                    // The extra 7 px in the invalidated height also repaints a strip below the old
                    // bottom edge.
                    if (oldh > height && shown) {         // Repaint the area the menu no longer covers
                        ScreenManager.getInstance()
                                .invalidateRect(originX, originY + height, width, oldh - height + 7);
                    }
                    break;
                }

                default: {
                    // The content box is capped at three quarters of the screen minus paddings
                    // (and the bar for height); e.g. a 240x320 screen, paddings of 5 and a 35 px
                    // bar give caps of 172 and 206.
                    int maxWidth = (ScreenManager.getInstance().screenWidth - horizontalPadding * 2) * 3 / 4;
                    int maxHeight = (ScreenManager.getInstance().screenHeight - verticalPadding * 2 - titleBarHeight) * 3 / 4;

                    width = Math.min(maxWidth, contentWidth) + horizontalPadding * 2;
                    height = Math.min(maxHeight, contentHeight) + verticalPadding * 2;

                    // Continuing that example, 150x300 content gives a 160x216 box at (40, 52).
                    originX = (ScreenManager.getInstance().screenWidth - width) / 2;
                    originY = (ScreenManager.getInstance().screenHeight - height) / 2;
                    break;
                }
            }

            // The content layer is resized from the new box before soft keys are updated.
            layoutContent();
            updateSoftKeys();
        }
    }

    public final void onChildEvent(Component child, int contentWidth, int contentHeight) {
        // Only a size change of the content layer triggers relayout; other children are ignored.
        if (child == contentLayer) {
            layoutContent(contentWidth, contentHeight);
        }

    }

    public final void layoutContent() {
        if (contentLayer != null) {
            // The content layer sits below the title bar inside the paddings, so its height is the
            // box height less both vertical paddings and the bar.
            contentLayer.setOrigin(horizontalPadding, titleBarHeight + verticalPadding);
            contentLayer.setSize(width - horizontalPadding * 2, height - verticalPadding * 2 - titleBarHeight);
        }
    }

    public final Hashtable getPageVariables(Hashtable variables) {
        // A given table is filled in place and returned; null gets a new one.
        Hashtable headers = (null == variables) ? new Hashtable() : variables;
        switch (screenId) {
            // The settings menu tells the markup which element to focus: the active form's
            // attribute 1 as an id selector when the current screen shows the settings page,
            // otherwise '#firstItem'.
            case 120: {
                TitleBarPage currentscreen;
                currentscreen = (TitleBarPage) ScreenManager.getInstance()
                        .getCurrentScreen();
                FormField myElement = currentscreen.currentPage.getActiveForm();
                if (currentscreen.currentPage.baseUrl.equals("file://menusettings.html")) {
                    String id = ((Element) myElement).getString((short) 1, null);
                    headers.put("focusedElement", "#" + id);
                } else {
                    headers.put("focusedElement", "#firstItem");
                }
                // The version comes from the application property "Velvavio-Version".
                headers.put("midletVersion", nWeb.getInstance()
                            .getAppProperty("Velvavio-Version"));
                break;
            }
            case 234: {
                headers.put("midletVersion", nWeb.getInstance()
                            .getAppProperty("Velvavio-Version"));
                break;
            }
            // A missing browser title becomes an empty string, since a Hashtable cannot hold null
            // values.
            case 411: {// webapp settings
                TitleBarPage browser = BrowserScreen.getInstance();
                headers.put("webappTitle", browser.titleText != null ? browser.titleText : "");
                break;
            }
            // Entry 26 is reported only when entry 25 is "2", matching the image settings written
            // by handlePreferenceCommand.
            case 400: {
                if ("2".equals(getMessage(25))) {
                    headers.put("currentImgQuality", getMessage(26));
                } else {
                    headers.put("currentImgQuality", "NoImages");
                }
                break;
            }
        }
        return headers;
    }

    public final void onClose() {
        // The browser menu's button groups are rebuilt after the base close handling.
        super.onClose();
        updateButtonGroups();
    }

    // Closes this menu
    public final void closeMenu() {
        // Detaching runs before the update.
        onDetach();
        onUpdate();
    }

    // Lays out and repaints the menu's document after it was changed
    public final void open() {
        // Only markup pages are reloaded; any other page or null does nothing.
        if (currentPage instanceof MarkupPage) {
            ((MarkupPage) currentPage).reload();
        }
    }

    public final boolean isPopupMenu() {
        // Types 2 and 3 are pop-ups; every other type is not.
        if (menuType == 2 || menuType == 3) {
            return true;
        } else {
            return false;
        }
    }

}
