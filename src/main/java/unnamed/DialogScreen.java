/*
 * Builds one dialog-style screen whose look and key handling are picked by its numeric id. The
 * main constructor maps the id to a soft-key bar resource, a page URL or a page request, a layout
 * mode, a title-bar height and padding. It then loads them and lays the window out twice. At run
 * time, onKey sends each key to the handler for the current screen id and falls back to the
 * superclass when that handler does not claim the key. getPageVariables fills the page template
 * for the same id from the shared arguments array, and several handlers read that same array by
 * fixed positions. The ProgressListener callbacks drive an upload page through progressState.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;


/**
 * Implements ProgressListener for transfer callbacks. Only id 409 allocates progressState, which
 * onTransferStart and onTransferProgress write into.
 */
public final class DialogScreen extends TitleBarPage
    implements ProgressListener
{

    /**
     * A titleId of -1 makes the main constructor pass a null title instead of looking one up in
     * StringTable.
     */
    public DialogScreen(int id, TitleBarPage parentScreen)
    {
        this(id, parentScreen, -1, null);
    }

    public DialogScreen(int id, TitleBarPage parentScreen, int titleId, String title)
    {
        this(id, parentScreen, titleId, title, null);
    }

    /**
     * Resolves titleId through StringTable unless it is -1. The second string parameter lands in
     * the main constructor's message slot, so new DialogScreen(205, this, 37,
     * StringTable.getString(36)) gets string 37 as its title and string 36 as its message.
     */
    public DialogScreen(int id, TitleBarPage parentScreen, int titleId, String title, Object args[])
    {
        this(id, parentScreen, ( (titleId == -1) ? null : StringTable.getString(titleId) ), title, args);
    }

    public DialogScreen(int id, TitleBarPage parentScreen, String title, String message, Object args[])
    {
        // Starts with full-screen defaults: mode 0, soft keys shown and a 35-pixel title bar. The
        // id branches below override them. arguments is stored before any page load so the per-id
        // setup can read or replace it.
        super(id, BrowserScreen.isRightToLeft());
        parent = parentScreen;
        softKeysVisible = 1;
        titleBarHeight = 35;
        mode = 0;
        arguments = args;
        // httprequest2 holds a request whose response is rendered directly, s2 the soft-key bar
        // resource, and s3 the page URL. At most one of s3 or httprequest2 drives the content load
        // further down.
        PageRequest httprequest2 = null;
        String s2 = null;
        String s3 = null;
        // Ids with no case here keep the defaults, load no resources and get no layout pass from
        // the constructor.
        switch(id)
        {
        case 120:
            s2 = "/menubarback.html";
            s3 = "file://menusettings.html";
            break;

        case 121:
            // Id 121 sets its own titleText from string 225 but hides the title bar (height 0).
            titleText = StringTable.getString(225);
            s2 = "/menubarsaveclose.html";
            s3 = "file://advanceSettings.html";
            titleBarHeight = 0;
            break;

        case 201:
        case 202:
        case 342:
        {
            // Mode 7 puts the box above the bottom strip (see layoutPage). The Integer that
            // callers pass in args[0] is carried into a fixed three-slot layout.
            mode = 7;
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
            s3 = "file://templateMessage.html";
            s2 = "/menubaryesno.html";
            // keep the passed download index next to title and message
            Integer integer = arguments != null && arguments.length > 0 ? (Integer)arguments[0] : new Integer(-1);
            // Repacks arguments as {title, message, index}. getPageVariables reads slots 0 and 1,
            // and handleClearDownloadsKey and handleDeleteItemKey read slot 2. Example:
            // handleDownloadMenuKey creates id 342 with titleId 60, message s and args
            // {Integer(j)}, giving {string 60, s, Integer(j)}. With no args the index becomes -1,
            // which handleClearDownloadsKey treats as cancel all.
            arguments = new Object[3];
            arguments[0] = title;
            arguments[1] = message;
            arguments[2] = integer;
            break;
        }

        case 203:
            s2 = "/menubaryesno.html";
            // Id 203 requires args[0] to be a PageRequest, and handleYesNoKey later also needs
            // arguments[1] to be a Boolean. s3 stays null, so the content comes from
            // loadFromResponse.
            httprequest2 = (PageRequest)args[0];
            initialFocus = 0;
            mode = 7;
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
            horizontalPadding = 0;
            verticalPadding = 0;
            break;

        case 204:
            s3 = "file://downloadHistory.html";
            if(args != null)
                content = (ScrollPane)args[0];
            s2 = "/menubaroptionback.html";
            break;

        case 205:
            s3 = "file://menudownloads.html";
            s2 = "/menubarback.html";
            break;

        case 206:
        case 404:
        case 405:
        case 406:
        case 407:
        case 408:
            // Mode 9 is a bottom sheet sized to about three and a half rows (see layoutPage).
            // These ids reach onKey as handleSendKey (206) or handleDownloadMenuKey (404 to 408).
            mode = 9;
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
            if(id == 206)
                s3 = "file://imagedownloadoptions.html";
            else
                s3 = "file://filedownloadoptions.html";
            s2 = "/menubarback.html";
            break;

        case 216:
            s2 = "/selectokcancel.html";
            // The fragment names the title field that handleEditFavoriteKey reads back with
            // lookupElement.
            s3 = "file://editFavorite.html#nov_favorite_title";
            break;

        case 217:
            s2 = "/selectokcancel.html";
            s3 = "file://addFavorite.html#nov_favorite_title";
            break;

        case 230:
            s2 = "/menubarbackonly.html";
            s3 = "file://menupageinfo.html";
            break;

        case 233:
            s2 = "/menubarback.html";
            s3 = "file://menudatausage.html";
            break;

        case 240:
        case 341:
        case 345:
        case 352:
        case 368:
        case 369:
        case 381:
        case 382:
        case 383:
        case 384:
        case 392:
        case 393:
        case 394:
        case 395:
        case 398:
        case 412:
            // A shared confirmation template: mode 7, templateMessage.html and a yes/no bar. Id
            // 392 swaps in a three-button bar and ids 240 and 352 a close bar. getPageVariables
            // supplies each id's title and message, and onKey gives most of these ids their own
            // handler.
            initialFocus = 0;
            mode = 7;
            s2 = "/menubaryesno.html";
            if(id == 392)
                s2 = "/menubaryesnonever.html";
            if(id == 240)
                s2 = "/menubarclose.html";
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
            s3 = "file://templateMessage.html";
            if(id == 352)
                s2 = "/menubarclose.html";
            break;

        case 280:
            titleBarHeight = 0;
            s3 = "file://splash.html";
            // The web-app splash is used only when args[0] is a PageRequest with webappRequest
            // set. getPageVariables then reads the app name from arguments[1].
            if(arguments != null && arguments.length > 0)
            {
                PageRequest httprequest3 = (PageRequest)arguments[0];
                if(httprequest3.webappRequest)
                    s3 = "file://splash_webapps.html";
            }
            break;

        case 350:
            mode = 7;
            softKeysVisible = 0;
            titleBarHeight = 24;
            barStyle = 1;
            s3 = "file://templateMessage.html";
            s2 = "/menubarclose.html";
            // Id 350 keeps only title and message, so callers need no args. handleAddFavoriteKey
            // and handleEditFavoriteKey use it for an error note.
            arguments = new String[2];
            arguments[0] = title;
            arguments[1] = message;
            break;

        case 370:
            s2 = "/menuPhoneInfoNT.html";
            s3 = "file://showphoneinfo.html";
            break;

        case 380:
            s3 = "file://templateMessage.html";
            titleBarHeight = 0;
            // Mode 8 with no soft-key bar (s2 stays null). onKeyPressed calls onUpdate for this id
            // on any key press.
            mode = 8;
            break;

        case 396:
            mode = 7;
            titleBarHeight = 0;
            s3 = "file://templateMessage.html";
            s2 = "/menubarok.html";
            break;

        case 397:
            s3 = "file://locationPrivacySetting.html";
            s2 = "/menubarback_webapps.html";
            break;

        case 409:
            s3 = "file://upload.html";
            s2 = "/menubarstop.html";
            // Three slots: total size, amount sent so far, and the time of the last text refresh
            // in milliseconds. They are filled by onTransferStart and onTransferProgress.
            progressState = new Object[3];
            break;

        case 410:
            s3 = "file://appCacheCleanup.html";
            // Mode 11 is a fixed 40 by 40 box centred on the screen.
            mode = 11;
            titleBarHeight = 0;
            break;

        default:
            break;
        }
        // Modes 6, 7, 8 and 11 drop the padding, so in layoutPage their height depends only on the
        // title bar and contentLayer.anchorY. Mode 9 keeps its padding.
        if(mode == 8 || mode == 6 || mode == 7 || mode == 11)
        {
            verticalPadding = 0;
            horizontalPadding = 0;
        }
        // The soft-key bar loads before the first layout pass. updateSoftKeys at the end of
        // layoutPage then has it to position.
        if(s2 != null)
            loadFromResource(s2);
        if(s3 != null || httprequest2 != null)
        {
            // The first layout gives the page a size to load into. The second, after flushScript,
            // lets the content-dependent heights of modes 1 and 6 to 10, which read contentLayer
            // and currentPage, take in what was loaded.
            layoutPage();
            if(s3 != null)
                openUrl(s3, 0, null, null);
            else
            if(httprequest2 != null)
                loadFromResponse(httprequest2, 0, null, null, null);
            // Every id that loads content except 121 is set to zoom level 1.
            if(121 != id)
                currentPage.zoomLevel = 1;
            flushScript();
            layoutPage();
        }
    }

    public DialogScreen(int id, TitleBarPage parentScreen, Object args[])
    {
        this(id, parentScreen, -1, null, args);
        // Assigned after delegation, so arguments ends up as the caller's array even for ids whose
        // constructor branch built a new one.
        arguments = args;
    }

    /**
     * Sets originX, originY, width and height from mode, then lays out the content and soft keys
     * inside that box. Mode 3, and any mode without a case, keep the previous geometry.
     */
    public final void layoutPage()
    {
        switch(mode)
        {
        case 0:
            originX = 0;
            originY = 0;
            width = ScreenManager.getInstance().screenWidth;
            height = ScreenManager.getInstance().screenHeight;
            break;

        case 1:
            // Mode 1 is centred, two thirds of the viewport wide. Its height starts at a quarter
            // of the screen and grows to fit the content, up to three quarters. Example with
            // screenHeight 320: the minimum is 80 and the cap 240. A 24-pixel title, 0 padding and
            // anchorY 100 give 124, so originY is (320 - 124) / 2 = 98.
            originX = getViewportDimension() / 6;
            width = (2 * getViewportDimension()) / 3;
            height = ScreenManager.getInstance().screenHeight / 4;
            if(contentLayer != null)
            {
                int i = titleBarHeight + 2 * verticalPadding + contentLayer.anchorY;
                if(i > height)
                {
                    height = i;
                    if(height > (3 * ScreenManager.getInstance().screenHeight) / 4)
                        height = (3 * ScreenManager.getInstance().screenHeight) / 4;
                }
            }
            originY = (ScreenManager.getInstance().screenHeight - height) / 2;
            break;

        case 3:
            if(screenId == 260);
            break;

        case 6:
        case 7:
            // 90 percent of the viewport wide with the same quarter-to-three-quarters height rule
            // as mode 1. Mode 6 is centred vertically. Mode 7 sits on top of a strip one font
            // height tall at the bottom of the screen.
            width = (90 * getViewportDimension()) / 100;
            originX = (ScreenManager.getInstance().screenWidth - width) / 2;
            height = ScreenManager.getInstance().screenHeight / 4;
            if(contentLayer != null)
            {
                int j = titleBarHeight + 2 * verticalPadding + contentLayer.anchorY;
                if(j > height)
                {
                    height = j;
                    if(height > (3 * ScreenManager.getInstance().screenHeight) / 4)
                        height = (3 * ScreenManager.getInstance().screenHeight) / 4;
                }
            }
            if(mode == 6)
            {
                originY = (ScreenManager.getInstance().screenHeight - height) / 2;
            } else
            {
                originY = ScreenManager.getInstance().getHeight() - UiConstants.fontHeight - height;
            }
            break;

        case 8:
            // Mode 8 has no title-bar term. Its height starts at a tenth of ScreenManager's height
            // and grows to the content, capped at a quarter of screenHeight. The box ends 5 pixels
            // above the bottom font-height strip.
            width = getViewportDimension() - 20;
            originX = (ScreenManager.getInstance().screenWidth - width) / 2;
            height = ScreenManager.getInstance().getHeight() / 10;
            if(contentLayer != null)
            {
                int k = 2 * verticalPadding + contentLayer.anchorY;
                if(k > height)
                {
                    height = k;
                    if(height > ScreenManager.getInstance().screenHeight / 4)
                        height = ScreenManager.getInstance().screenHeight / 4;
                }
            }
            originY = (ScreenManager.getInstance().getHeight() - height) - UiConstants.fontHeight - 5;
            break;

        case 9:
            // l is one row: the bold font height plus 12. (7 * l) / 2 + l % 2 rounds 3.5 rows up.
            // For l = 26 it is 91, and for l = 27 it is 94 + 1 = 95. The page's own view height
            // caps it when the page is shorter.
            int l = 12 + BrowserScreen.getBoldFont().getHeight();
            width = getViewportDimension() - 20;
            originX = (ScreenManager.getInstance().screenWidth - width) / 2;
            height = ScreenManager.getInstance().getHeight() / 2;
            if(contentLayer != null && currentPage != null)
            {
                height = titleBarHeight + Math.min((7 * l) / 2 + l % 2, currentPage.getViewHeight());
                // originY is set only when both contentLayer and currentPage exist. Otherwise mode
                // 9 keeps whatever originY it had.
                originY = (ScreenManager.getInstance().getHeight() - UiConstants.fontHeight) - height;
            }
            break;

        case 10:
            int i1 = 12 + BrowserScreen.getBoldFont().getHeight();
            width = getViewportDimension() - 20;
            originX = (ScreenManager.getInstance().screenWidth - width) / 2;
            height = ScreenManager.getInstance().getHeight() / 2;
            if(contentLayer != null && currentPage != null)
            {
                height = titleBarHeight + Math.min((7 * i1) / 2 + i1 % 2, currentPage.getViewHeight());
                // Mode 10 uses mode 9's height rule but centres the box vertically.
                originY = (ScreenManager.getInstance().getHeight() - height) / 2;
            }
            break;

        case 11:
            width = 40;
            height = 40;
            originX = (ScreenManager.getInstance().screenWidth - width) / 2;
            originY = (ScreenManager.getInstance().screenHeight - height) / 2;
            break;

        default:
            break;
        }
        // Runs after the geometry is set, because both calls work from originX, originY, width and
        // height.
        layoutContent();
        updateSoftKeys();
    }

    /**
     * Outside mode 6 the superclass places the soft keys. In mode 6 the soft-key pane is moved to
     * a strip along the bottom edge of the dialog box.
     */
    public final void updateSoftKeys()
    {
        if(mode != 6)
        {
            super.updateSoftKeys();
            return;
        }
        if(content == null)
            return;
        MarkupPage browserpage3 = (MarkupPage)content.page;
        int i = browserpage3.getLayoutFlags();
        // A negative value from getLayoutFlags means no usable height, so one font height is used
        // for the strip.
        if(i < 0)
            i = UiConstants.fontHeight;
        // Ids 396 and 395 each queue a script built from two element ids of their bar at once
        // (delay -1) before the pane is resized.
        if(screenId == 396)
            browserpage3.enqueueRequest(buildShowHideScript("ok_middlekey", "ok_rightkey"), null, -1);
        else
        if(screenId == 395)
            browserpage3.enqueueRequest(buildShowHideScript("no_rightkey", "cancel_rightkey"), null, -1);
        // The strip's top is the dialog's bottom edge minus the strip height, so the pane lies
        // inside the box.
        content.setOrigin(originX, (originY + height) - i);
        content.onSizeChanged(width, i);
    }

    /**
     * Each handler returns whether it consumed the key. An unconsumed key goes on to the
     * superclass, and refreshTitleAndPage runs after every key either way.
     */
    public final boolean onKey(int i, int j, int k)
    {
        boolean flag = true;
        switch(screenId)
        {
        case 121:
            flag = handleSettingsSaveKey(i);
            break;

        case 201:
            flag = handleConfirmClearKey(i);
            break;

        case 202:
            flag = handleClearDownloadsKey(i);
            break;

        case 203:
            flag = handleYesNoKey(i);
            break;

        case 204:
            flag = handleDownloadsKey(i, j, k);
            break;

        case 205:
            flag = handleOptionsKey(i);
            break;

        case 206:
            // The return value is not used here, so flag stays true and super.onKey is not reached
            // for id 206.
            handleSendKey(i);
            break;

        case 216:
            flag = handleEditFavoriteKey(i);
            break;

        case 217:
            flag = handleAddFavoriteKey(i);
            break;

        case 230:
        case 370:
            flag = handleBackKey(i);
            break;

        case 233:
            flag = handlePageInfoKey(i);
            break;

        case 240:
            flag = handleAdvancedKey(i);
            break;

        case 341:
            flag = handleDeleteBookmarkKey(i);
            break;

        case 342:
            // Reads the index from slot 2 of the array the constructor packed for id 342.
            flag = handleDeleteItemKey(i, arguments[2] != null ? ((Integer)arguments[2]).intValue() : -1);
            break;

        case 384:
            flag = handleResetSettingsKey(i);
            break;

        case 350:
            flag = handleSingleButtonKey(i);
            break;

        case 352:
            flag = handleLowMemoryKey(i);
            break;

        case 368:
            flag = handleResetKey(i);
            break;

        case 369:
            flag = handleClearCacheKey(i);
            break;

        case 381:
            flag = handleDataUsageKey(i);
            break;

        case 382:
            flag = handleSettingsKey(i);
            break;

        case 383:
            flag = handleSimpleConfirmKey(i);
            break;

        case 392:
            flag = handleFileActionKey(i);
            break;

        case 393:
            flag = handleListKey(i);
            break;

        case 394:
            flag = handleClearSessionKey(i);
            break;

        case 395:
            flag = handleStartDialogKey(i);
            break;

        case 396:
            flag = handleOkKey(i);
            break;

        case 397:
            flag = handleAllowModeKey(i);
            break;

        case 398:
            flag = handleTransferKey(i);
            break;

        case 404:
        case 405:
        case 406:
        case 407:
        case 408:
            // Ids 404 to 408 get their index as a String in arguments[0] from handleDownloadsKey
            // code 77. A null slot gives -1. handleDownloadMenuKey returns false, so these keys
            // also reach super.onKey.
            flag = handleDownloadMenuKey(i, arguments[0] != null ? StringUtil.parseIntOrDefault((String)arguments[0], -1) : -1);
            break;

        case 409:
            flag = handleForwardKey(i);
            break;

        case 412:
            flag = handleClearCookiesKey(i);
            break;

        default:
            flag = false;
            break;
        }
        if(!flag)
            flag = super.onKey(i, j, k);
        refreshTitleAndPage();
        return flag;
    }

    /**
     * Both handled codes call onUpdate first. syncTitleFromPage runs for every code, handled or
     * not.
     */
    private boolean handleYesNoKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        case 5:
            onUpdate();
            // arguments[1] decides the route: true starts a browser download of the request's URL,
            // and false opens that URL through PageConnection. Either way the downloads list (204)
            // is shown on the browser screen afterwards.
            PageRequest httprequest2 = (PageRequest)arguments[0];
            boolean flag1 = ((Boolean)arguments[1]).booleanValue();
            if(flag1)
                PageConnection.startBrowserDownload(httprequest2.targetUrl, (BrowserScreen)null);
            else
                PageConnection.openByUrl(httprequest2.targetUrl);
            (new DialogScreen(204, BrowserScreen.getInstance())).show();
            break;

        case 6:
            onUpdate();
            break;

        default:
            flag = false;
            break;
        }
        BrowserScreen.getInstance().syncTitleFromPage();
        return flag;
    }

    /**
     * j is the download index and k the id of a follow-up dialog. Both are passed through from
     * onKey.
     */
    private boolean handleDownloadsKey(int i, int j, int k)
    {
        boolean flag = true;
        switch(i)
        {
        case 1:
            onUpdate();
            break;

        case 71:
            // Cancel applies only to downloads in state 3 or 4. Any other state leaves the
            // download alone and still counts the key as handled.
            byte byte0 = DownloadManager.getInstance().getState(j);
            if(byte0 != 3 && byte0 != 4)
                break;
            DownloadManager.getInstance().cancelDownload(j);
            break;

        case 72:
            (new DialogScreen(205, this, 37, StringTable.getString(36))).show();
            break;

        case 74:
            BrowserScreen.getInstance().viewDownloadedContent(j, true);
            break;

        case 77:
            // The index is passed as a decimal String, which handleDownloadMenuKey parses back
            // with parseIntOrDefault. k picks which of ids 404 to 408 opens.
            Object aobj[] = {
                Integer.toString(j)
            };
            (new DialogScreen(k, this, aobj)).show();
            break;

        case 78:
            DownloadManager.getInstance().pauseDownload(j);
            break;

        case 79:
            PageConnection.openById(j);
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    private boolean handleOptionsKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            onUpdate();
            break;

        case 73:
            (new DialogScreen(201, this, 37, StringTable.getString(36))).show();
            break;
        }
        return flag;
    }

    private boolean handleClearDownloadsKey(int i)
    {
        DownloadManager downloadmanager = DownloadManager.getInstance();
        // Read before the switch, so slot 2 has to hold an Integer for every key. The
        // constructor's repacking for id 202 guarantees this.
        int j = ((Integer)arguments[2]).intValue();
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 6:
            break;

        case 5:
            // -1 cancels every download after refreshing the parent, and an index of 0 or more
            // cancels just that one. Anything below -1 cancels nothing but still closes through
            // onUpdate.
            if(j == -1)
            {
                DisplayScreen displayscreen = getParentScreen();
                if(displayscreen != null)
                    displayscreen.onUpdate();
                downloadmanager.cancelAll();
            } else
            if(j >= 0)
                downloadmanager.cancelDownload(j);
            break;
        }
        if(flag)
            onUpdate();
        return flag;
    }

    private boolean handleConfirmClearKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            // Removes inactive downloads, then refreshes the parent screen before this dialog's
            // own onUpdate.
            DownloadManager.getInstance().removeInactive();
            DisplayScreen displayscreen = getParentScreen();
            if(displayscreen != null)
                displayscreen.onUpdate();
            onUpdate();
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleDeleteItemKey(int i, int j)
    {
        boolean flag = true;
        switch(i)
        {
        case 6:
            onUpdate();
            break;

        default:
            flag = false;
            break;

        case 5:
            DownloadManager downloadmanager = DownloadManager.getInstance();
            // The name is read before deleteFile so the note can still show it. The note appears
            // only when deleteFile returns true.
            String s = downloadmanager.getFileName(j);
            if(downloadmanager.deleteFile(j))
                showNote(StringTable.getFormattedString(61, new String[] {
                    s
                }));
            onUpdate();
            break;
        }
        return flag;
    }

    /**
     * Every action is followed by onUpdate, and the method returns false for every code, so onKey
     * also passes each key to super.onKey.
     */
    private boolean handleDownloadMenuKey(int i, int j)
    {
        switch(i)
        {
        default:
            break;

        case 1:
            onUpdate();
            break;

        case 78:
            DownloadManager.getInstance().pauseDownload(j);
            onUpdate();
            break;

        case 81:
            DownloadManager.getInstance().cancelDownload(j);
            onUpdate();
            break;

        case 79:
            PageConnection.openById(j);
            onUpdate();
            break;

        case 74:
            BrowserScreen.getInstance().viewDownloadedContent(j, true);
            onUpdate();
            break;

        case 80:
            DownloadManager downloadmanager = DownloadManager.getInstance();
            // A record whose file still exists needs the id 342 confirmation, with message string
            // 14 naming the file and the index in args. A record without a file is removed at
            // once.
            if(downloadmanager.fileExists(j))
            {
                String s = StringTable.getFormattedString(14, new String[] {
                    downloadmanager.getFileName(j)
                });
                (new DialogScreen(342, this, 60, s, new Object[] {
                    new Integer(j)
                })).show();
            } else
            {
                downloadmanager.removeRecord(j);
            }
            onUpdate();
            break;
        }
        return false;
    }

    /**
     * Reads the same two slots as getPageVariables case 206: a FormField in slot 0 and a URL
     * String in slot 1. The method returns false for every code.
     */
    private boolean handleSendKey(int i)
    {
        switch(i)
        {
        default:
            break;

        case 1:
            onUpdate();
            break;

        case 75:
            FormField actionablefieldset = (FormField)arguments[0];
            if(actionablefieldset != null)
            {
                BrowserPage browserpage = BrowserScreen.getInstance().currentPage;
                // Hands the field to the browser's current page as event 1029 with 0x7fffffff as
                // its second value.
                browserpage.handleFieldEvent(1029, 0x7fffffff, actionablefieldset);
            }
            onUpdate();
            break;

        case 76:
            onUpdate();
            String s = (String)arguments[1];
            if(s != null)
            {
                // Only a non-null URL is opened, and the downloads list (204) follows it.
                PageConnection.openByUrl(s);
                (new DialogScreen(204, this)).show();
            }
            break;
        }
        return false;
    }

    /**
     * Used by ids 230 and 370. Only code 1 is handled, by onUpdate.
     */
    private boolean handleBackKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleResetKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            onUpdate();
            // Code 5 flushes fastfill data and the address store, then shows note 15.
            HistoryStore.flushFastfill();
            BrowserScreen.getInstance().getAddressStore().clearAll();
            showNote(StringTable.getString(15));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleDataUsageKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            // cancelTransition zeroes the stored totals that screen 233 displays. The new 233 is
            // therefore built after the reset and shows zeros, while the parent is refreshed and
            // this dialog closes. This is the end of the chain 233, key 25, 381, key 5.
            cancelTransition();
            DialogScreen browserpage = new DialogScreen(233, this);
            browserpage.show();
            DisplayScreen displayscreen = getParentScreen();
            if(displayscreen != null)
                displayscreen.onUpdate();
            onUpdate();
            showNote(StringTable.getString(56));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleSettingsKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            // Config.reset comes first so that restoreMenuChoices and applySettings work from
            // default values. The parent then reopens the settings menu page.
            Config.reset();
            restoreMenuChoices();
            DisplayScreen displayscreen = getParentScreen();
            if(displayscreen != null)
            {
                displayscreen.closeDialogs();
                displayscreen.showAlert("file://menusettings.html");
            }
            onUpdate();
            showNote(StringTable.getString(58));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    /** The settings menu's stored choices back to the defaults that the settings now hold (nWeb.applySettings). */
    private static void restoreMenuChoices()
    {
        MwlCommandQueue.storeItem("searchEngineST", "nov_mwl_null");
        MwlCommandQueue.storeItem("imageQualityST", "nov_mwl_null");
        MwlCommandQueue.storeItem("cookiesST", "nov_mwl_null");
        MwlCommandQueue.storeItem("pwdMgrST", "nov_mwl_null");
        nWeb.instance.applySettings();
    }

    /**
     * Code 5 resets stored data, caches, whitelist, page history, passwords, inactive downloads
     * and several Config entries, then reopens the settings menu. Codes 5 and 6 return true, and
     * other codes go to the superclass.
     */
    private boolean handleResetSettingsKey(int i)
    {
        if(i == 5)
        {
            // Config 111 gets the current time in whole seconds, the same stamp
            // handleSimpleConfirmKey writes.
            Config.set(111, String.valueOf(System.currentTimeMillis() / 1000L));
            HistoryStore.flushFastfill();
            BrowserScreen browserscreen = BrowserScreen.getInstance();
            browserscreen.getAddressStore().clearAll();
            browserscreen.getFavoritesStore().clearAll();
            browserscreen.getHistoryStore().clearAll();
            // Config 12 and 26 are restored from the application's DeviceId and BitDepth settings,
            // with "" and "1" as fallbacks.
            Config.set(12, nWeb.getConfig("DeviceId", ""));
            Config.set(26, nWeb.getConfig("BitDepth", "1"));
            HttpCache.getInstance().reset();
            WhitelistFilter.getInstance().clearEntries();
            // All history entries are released (-1 excludes none), then the current one is
            // retained.
            PageHistory.instance.releaseAllExcept(-1);
            PageHistory.instance.retainCurrent();
            MwlCommandQueue.storeItem("clearPwdsST", "nov_mwl_null");
            Config.set(6, "Enabled");
            cancelTransition();
            Config.set(86, "Enabled");
            restoreMenuChoices();
            PasswordManager.getInstance().resetStore();
            DownloadManager.getInstance().removeInactive();
            onUpdate();
            showAlertFrom(browserscreen, "file://menusettings.html");
            // Screen 1 is fetched from ScreenManager and refreshed when it exists.
            DisplayScreen displayscreen = ScreenManager.getInstance().getScreen(1);
            if(displayscreen != null)
                displayscreen.onUpdate();
            showNote(StringTable.getString(195));
            return true;
        }
        if(i == 6)
        {
            onUpdate();
            return true;
        } else
        {
            return false;
        }
    }

    private boolean handleSimpleConfirmKey(int i)
    {
        if(i == 5)
        {
            Config.set(111, String.valueOf(System.currentTimeMillis() / 1000L));
            onUpdate();
            showNote(StringTable.getString(54));
            return true;
        }
        if(i == 6)
        {
            onUpdate();
            return true;
        } else
        {
            return false;
        }
    }

    private boolean handleSingleButtonKey(int i)
    {
        boolean flag = false;
        // Used by id 350. Codes 3 and 5 both close it, and other codes fall through to the
        // superclass.
        if(i == 3 || i == 5)
        {
            onUpdate();
            flag = true;
        }
        return flag;
    }

    private boolean handleLowMemoryKey(int i)
    {
        boolean flag = false;
        // Code 3 calls nWeb.instance.exit(false). Every other code goes on to the superclass.
        if(i == 3)
        {
            nWeb.instance.exit(false);
            flag = true;
        }
        return flag;
    }

    /**
     * Serves id 233. Code 25 opens confirmation 381, whose code 5 (handleDataUsageKey) zeroes the
     * totals this screen shows.
     */
    private boolean handlePageInfoKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            onUpdate();
            break;

        case 25:
            DialogScreen browserpage2 = new DialogScreen(381, this);
            browserpage2.show();
            break;
        }
        return flag;
    }

    private boolean handleAddFavoriteKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            onUpdate();
            break;

        case 2:
            MarkupPage browserpage3 = (MarkupPage)currentPage;
            // An empty or null URL field shows error dialog 350 with title string 100 and message
            // 286. Otherwise addFavorite's result picks note 7 on success or 88 on failure.
            // closeDialogs runs on both paths.
            String s = browserpage3.lookupElement("nov_favorite_url").getValue();
            if(s != null && !s.equals(""))
            {
                String s1 = browserpage3.lookupElement("nov_favorite_title").getValue();
                boolean flag1 = BrowserScreen.getInstance().addFavorite(s1, s);
                onUpdate();
                int j = flag1 ? 7 : 88;
                showNote(StringTable.getString(j));
            } else
            {
                DialogScreen browserpage2 = new DialogScreen(350, this, 100, StringTable.getString(286));
                browserpage2.show();
            }
            closeDialogs();
            break;
        }
        return flag;
    }

    private boolean handleEditFavoriteKey(int i)
    {
        boolean flag = true;
        // The caller's args for id 216 hold the title in slot 0, the URL in slot 1 and the
        // favorite's index as an Integer in slot 2. The constructor does not repack them.
        DisplayScreen displayscreen = getParentScreen();
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            if(displayscreen != null)
                displayscreen.closeDialogs();
            onUpdate();
            break;

        case 2:
            MarkupPage browserpage3 = (MarkupPage)currentPage;
            String s = browserpage3.lookupElement("nov_favorite_url").getValue();
            if(s != null && !s.equals(""))
            {
                int j = ((Integer)arguments[2]).intValue();
                String s1 = BrowserScreen.getInstance().getFavoritesStore().getTitle(j);
                String s2 = BrowserScreen.getInstance().getFavoritesStore().getUrl(j);
                String s3 = browserpage3.lookupElement("nov_favorite_title").getValue();
                // Note 24 is the default and stays when nothing changed. A changed pair is saved
                // and marked accessed only if indexOfTitleAndUrl finds no favorite with it.
                // Example: editing favorite 3 to a title and URL already held at index 7 returns
                // 7, nothing is written, and note 88 is shown.
                int k = 24;
                if(s1.equals(s3) && s2.equals(s));
                else
                {
                    int l = BrowserScreen.getInstance().getFavoritesStore().indexOfTitleAndUrl(s3, s);
                    if(l == -1)
                    {
                        BrowserScreen.getInstance().getFavoritesStore().updateTitles(j, s3, s);
                        BrowserScreen.getInstance().getFavoritesStore().markAccessed(j, true);
                    } else
                    {
                        k = 88;
                    }
                }
                if(displayscreen != null)
                    displayscreen.closeDialogs();
                onUpdate();
                showNote(StringTable.getString(k));
            } else
            {
                DialogScreen browserpage2 = new DialogScreen(350, this, 100, StringTable.getString(286));
                browserpage2.show();
            }
            break;
        }
        return flag;
    }

    private boolean handleClearCacheKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            onUpdate();
            // Code 5 empties both the history and address stores, then shows note 40.
            BrowserScreen.getInstance().getHistoryStore().clearAll();
            BrowserScreen.getInstance().getAddressStore().clearAll();
            showNote(StringTable.getString(40));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleClearCookiesKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            // Code 5 removes web-app entries from the favorites store and shows note 289.
            BrowserScreen.getInstance().getFavoritesStore().removeWebapps();
            onUpdate();
            showNote(StringTable.getString(289));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleDeleteBookmarkKey(int i)
    {
        boolean flag = true;
        DisplayScreen displayscreen = getParentScreen();
        // Slot 0 holds the favorite's Integer index and is read for every key. A negative index
        // makes code 5 do nothing and not close, and makes code 6 close without marking.
        int j = ((Integer)arguments[0]).intValue();
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            if(j >= 0)
            {
                BrowserScreen.getInstance().getFavoritesStore().removeAt(j);
                if(displayscreen != null)
                    displayscreen.closeDialogs();
                onUpdate();
                showNote(StringTable.getString(108));
            }
            break;

        case 6:
            if(displayscreen != null)
                displayscreen.closeDialogs();
            if(j >= 0)
                BrowserScreen.getInstance().getFavoritesStore().markAccessed(j, true);
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleTransferKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
            onUpdate();
            // Id 398 expects {PageLoader, FormField, Integer, Integer, String, message}, and
            // getPageVariables shows slot 5. Any Throwable from submitForm is caught and dropped,
            // so the key still counts as handled. Code 6 refreshes the loader instead.
            PageLoader pageloader = (PageLoader)arguments[0];
            FormField actionablefieldset = (FormField)arguments[1];
            int j = ((Integer)arguments[2]).intValue();
            int k = ((Integer)arguments[3]).intValue();
            String s = (String)arguments[4];
            try
            {
                pageloader.submitForm(actionablefieldset, j, k, s);
            }
            catch(Throwable throwable) { }
            break;

        case 6:
            onUpdate();
            PageLoader pageloader1 = (PageLoader)arguments[0];
            pageloader1.refresh();
            break;
        }
        return flag;
    }

    private boolean handleForwardKey(int i)
    {
        boolean flag = false;
        if(i == 8)
        {
            // Code 8 is passed to the parent, which must be a DisplayScreen, after this dialog's
            // onUpdate. The parent's result becomes the result here.
            DisplayScreen displayscreen = (DisplayScreen) parent;
            onUpdate();
            flag = displayscreen.onKey(i, 0, 0);
        }
        return flag;
    }

    private boolean handleSettingsSaveKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 3:
            onUpdate();
            break;

        case 4:
            // Code 4 writes the form back to Config through updateFavicon only when some field
            // changed, then closes either way.
            if(currentPage.hasChangedFields())
                updateFavicon();
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleAdvancedKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 3:
        case 6:
            onUpdate();
            try
            {
                // Restores the browser's title from its current page. A NullPointerException when
                // there is no current page is caught, and the dialog still closes.
                BrowserScreen.getInstance().titleText = BrowserScreen.getInstance().currentPage.pageTitle;
                break;
            }
            catch(NullPointerException nullpointerexception) {}
            break;

        case 5:
            BrowserScreen.getInstance();
            // Code 5 clears useAltIcon and opens the URL of the PageRequest in arguments[0] in the
            // current view, with the navigator's current referrer.
            BrowserScreen.useAltIcon = false;
            BrowserScreen.getInstance().openUrlInCurrent(((PageRequest)arguments[0]).getUrl(), 0, BrowserScreen.getInstance().navigator.getCurrentRefer());
            onUpdate();
            break;
        }
        return flag;
    }

    /**
     * Id 392 uses a three-button bar. Codes 6, 63 and 5 call requestLoad, markNeverSave and
     * requestSave on the FormField in arguments[0], and record pairs (0, 1), (0, 2) and (0, 0).
     * Code 63 marks the field before onUpdate, while the other two close first.
     */
    private boolean handleFileActionKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 6:
            onUpdate();
            PasswordManager.getInstance().requestLoad((FormField)arguments[0]);
            HeaderRegistry.getInstance().recordPair((short)0, (short)1);
            break;

        case 63:
            PasswordManager.getInstance().markNeverSave((FormField)arguments[0]);
            onUpdate();
            HeaderRegistry.getInstance().recordPair((short)0, (short)2);
            break;

        case 5:
            onUpdate();
            PasswordManager.getInstance().requestSave((FormField)arguments[0]);
            HeaderRegistry.getInstance().recordPair((short)0, (short)0);
            break;
        }
        return flag;
    }

    private boolean handleListKey(int i)
    {
        switch(i)
        {
        default:
            break;

        case 5:
            onUpdate();
            PasswordManager.getInstance().requestSave((FormField)arguments[0]);
            break;

        case 6:
            onUpdate();
            PasswordManager.getInstance().requestLoad((FormField)arguments[0]);
            break;
        }
        // Returns true for every code, so super.onKey never sees keys on id 393.
        return true;
    }

    private boolean handleClearSessionKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        // Code 5 resets the password store and shows note 189.
        case 5:
            onUpdate();
            PasswordManager.getInstance().resetStore();
            showNote(StringTable.getString(189));
            break;

        case 6:
            onUpdate();
            break;
        }
        return flag;
    }

    private boolean handleStartDialogKey(int i)
    {
        boolean flag = true;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 5:
        case 6:
            onUpdate();
            // Id 395 expects {BrowserPage, Integer, title or null, String, String, String}.
            // getPageVariables reads slots 0 and 2. Both codes forward the pressed code and
            // "false", and the last argument is true unless lastStatusCode is 87.
            BrowserPage browserpage = (BrowserPage)arguments[0];
            int j = ((Integer)arguments[1]).intValue();
            String s = (String)arguments[3];
            String s1 = (String)arguments[4];
            String s2 = (String)arguments[5];
            BrowserScreen.getInstance().handleGeoPrompt(browserpage, j, s, "false", s1, s2, i, BrowserScreen.getInstance().navigator.lastStatusCode != 87);
            break;
        }
        return flag;
    }

    /**
     * Every key closes id 396 and counts as handled.
     */
    private boolean handleOkKey(int i)
    {
        onUpdate();
        return true;
    }

    private boolean handleAllowModeKey(int i)
    {
        boolean flag = true;
        // Codes 87, 88 and 89 store a new status and show the prompt only when they differ from
        // the current one. Example: with 87 stored, pressing 88 stores 88 and returns
        // showGeoPrompt's result, while pressing 87 changes nothing and returns true.
        // getPageVariables case 397 maps the same three values to radio groups.
        int j = BrowserScreen.getInstance().navigator.lastStatusCode;
        int k = -1;
        switch(i)
        {
        default:
            flag = false;
            break;

        case 1:
            onUpdate();
            break;

        case 9: // Exit (menubarback_webapps.html): leaves the web app as the web app's menu under it does
            onUpdate();
            flag = getParentScreen().onKey(9, 0, 0);
            break;

        case 87:
        case 88:
        case 89:
            k = i;
            break;
        }
        if(k != -1 && k != j)
        {
            BrowserScreen.getInstance().navigator.lastStatusCode = k;
            flag = BrowserScreen.getInstance().showGeoPrompt();
        }
        return flag;
    }

    public final boolean onKeyPressed(int i, int j)
    {
        FormField actionablefieldset = null;
        // dispatchKey runs before the superclass so both see every press. The checks below then
        // decide whether the dialog closes.
        dispatchKey(i, j);
        boolean flag = super.onKeyPressed(i, j);
        if(i == 1029)
        {
            switch(screenId)
            {
            case 210:
            case 215:
            case 235:
                // On event 1029, ids 210, 215 and 235 close only when the page's active form
                // exists and reports itself active. Id 350 closes on that event unconditionally.
                actionablefieldset = currentPage.getActiveForm();
                if(actionablefieldset != null && actionablefieldset.isActive())
                    onUpdate();
                break;

            case 350:
                onUpdate();
                break;

            default:
                break;
            }
        }
        // Id 380, which has no soft-key bar, closes on any key press.
        if(screenId == 380)
            onUpdate();
        return flag;
    }

    /**
     * Creates the table when null. Values are filled for the current screen id, and some ids queue
     * show or hide scripts instead of, or as well as, putting values.
     */
    public final Hashtable getPageVariables(Hashtable hashtable)
    {
        if(hashtable == null)
            hashtable = new Hashtable();
        String as[] = null;
        switch(screenId)
        {
        case 120:
        case 121:
        {
            hashtable.put("hostAddress", getMessage(1));
            hashtable.put("hostPort", getMessage(2));
            hashtable.put("hostSecurePort", getMessage(3));
            hashtable.put("animationP1P2", getMessage(116));
            hashtable.put("chunkSizeValue", (new StringBuffer()).append("").append(nWeb.instance.chunkSize).toString());
            hashtable.put("timeOutValue", (new StringBuffer()).append("").append(getMessage(119)).toString());
            hashtable.put("disableSecuritySelected", (new StringBuffer()).append("").append(BrowserScreen.busy ? 1 : 0).toString());
            hashtable.put("forceDirectSocket", Config.getValue(118).equals("Enabled") ? "1" : "0");
            // The network-code field prefers PageConnection.networkCode when it is non-empty, then
            // the device property, then "". sim_mnc shows the raw property or "Not found".
            String s = System.getProperty("com.nokia.mid.mnc");
            String s1 = PageConnection.networkCode;
            if(s1 != null && !s1.equals(""))
                hashtable.put("mncValue", s1);
            else
                hashtable.put("mncValue", s != null ? s : "");
            hashtable.put("sim_mnc", s != null ? s : "Not found");
            hashtable.put("unsecureConnVal", PageConnection.getHttpScheme());
            hashtable.put("unsecurePortVal", PageConnection.getHttpPort());
            hashtable.put("secureConnVal", PageConnection.getHttpsScheme());
            hashtable.put("securePortVal", PageConnection.getHttpsPort());
            hashtable.put("overrideModeVal", PageConnection.isDirect() ? "Yes" : "No");
            hashtable.put("fallbackVal", PageConnection.isClosed() ? "Yes" : "No");
            // The stored value must parse as an int, or parseInt throws. Exactly one of the three
            // selection flags is "1" for 0, 1 or 2. For example 1 gives visionSelected 0,
            // oviBrowserSelected 1 and velvavioSelected 0.
            int j = Integer.parseInt(getMessage(109));
            hashtable.put("visionSelected", (new StringBuffer()).append("").append(j != 0 ? 0 : 1).toString());
            hashtable.put("oviBrowserSelected", (new StringBuffer()).append("").append(j != 1 ? 0 : 1).toString());
            hashtable.put("velvavioSelected", (new StringBuffer()).append("").append(j != 2 ? 0 : 1).toString());
            hashtable.put("deviceIDValue", getMessage(12));
            String s2 = PageConnection.getSessionId();
            if(s2 == null)
                s2 = " ";
            hashtable.put("sessionIDValue", s2);
            // The stored sizes are divided by 1024 for display, and updateFavicon multiplies by
            // 1024 on save. 65536 shows as 64 and saves back as 65536, while a remainder below
            // 1024 is lost in the round trip.
            hashtable.put("cacheSize", (new StringBuffer()).append("").append(Integer.parseInt(Config.getValue(96)) / 1024).toString());
            hashtable.put("cacheRecordSize", (new StringBuffer()).append("").append(Integer.parseInt(Config.getValue(97)) / 1024).toString());
            // The one-shot action boxes are offered as "0" each time, so updateFavicon acts on
            // them only when the user checks them again.
            hashtable.put("cleanCacheSelected", "0");
            hashtable.put("showZoomOutSelected", (new StringBuffer()).append("").append(PaintPage.zoomEnabled ? 1 : 0).toString());
            hashtable.put("clearFontHashSelected", "0");
            hashtable.put("numOfFocusMov", Config.getValue(108));
            hashtable.put("disableDoubleBufSel", getMessage(114));
            hashtable.put("clearWhiteListSelected", "0");
            hashtable.put("clearAppCacheSelected", "0");
            hashtable.put("appCacheSize", (new StringBuffer()).append("").append(Integer.parseInt(Config.getValue(120)) / 1024).toString());
            break;
        }

        case 201:
        case 202:
        case 342:
        case 350:
            hashtable.put("title", arguments[0]);
            hashtable.put("message", arguments[1]);
            break;

        case 205:
            // No downloads shows the inactive clear item. Otherwise the active one is shown.
            if(DownloadManager.getInstance().getCount() == 0)
            {
                appendScript("mwl.hide('#clearDownloadsActive');");
                appendScript("mwl.show('#clearDownloadsInactive');");
            } else
            {
                appendScript("mwl.show('#clearDownloadsActive');");
                appendScript("mwl.hide('#clearDownloadsInactive');");
            }
            break;

        case 206:
        {
            FormField actionablefieldset = (FormField)arguments[0];
            String s2 = (String)arguments[1];
            // A URL with no field hides Open link and starts on download. A field with no URL
            // shows Open link and hides download, but only when the field is downloadable or has
            // an href. Both present starts on Open link. Neither present puts nothing.
            if(actionablefieldset == null && s2 != null)
            {
                hashtable.put("openlink_visibility", "hidden");
                hashtable.put("firstItem", "download");
            } else
            if(actionablefieldset != null && s2 == null)
            {
                if(actionablefieldset.isDownloadable() || actionablefieldset.getHref() != null)
                {
                    hashtable.put("openlink_visibility", "shown");
                    hashtable.put("download_visibility", "hidden");
                    hashtable.put("firstItem", "openLink");
                }
            } else
            {
                hashtable.put("firstItem", "openLink");
            }
            break;
        }

        case 216:
        case 217:
            // A null title falls back to the URL. Both are escaped with escapeMarkup before going
            // into the page.
            if(arguments[0] != null)
                hashtable.put("favorite_title", StringUtil.escapeMarkup((String)arguments[0]));
            else
                hashtable.put("favorite_title", StringUtil.escapeMarkup((String)arguments[1]));
            hashtable.put("favorite_url", StringUtil.escapeMarkup((String)arguments[1]));
            break;

        case 230:
            hashtable.put("document_name_value", StringUtil.escapeMarkup(BrowserScreen.getInstance().currentPage.pageTitle));
            hashtable.put("document_size_value", StringUtil.formatSize(BrowserScreen.getInstance().currentPage.bytesLoaded));
            hashtable.put("document_url_value", StringUtil.escapeMarkup(BrowserScreen.getInstance().currentPage.getBaseUrl()));
            if(PageParser.segment != null)
            {
                // Splits the segment at its first slash when the slash is past position 0.
                // "abc/def" gives i = 3, then "abc" and "def" fill string 175. A null segment
                // hides #segment, and a segment without such a slash leaves it as it is.
                int i = PageParser.segment.indexOf("/");
                if(i > 0)
                {
                    hashtable.put("document_segment_value", StringTable.getFormattedString(175, new String[] {
                        PageParser.segment.substring(0, i), PageParser.segment.substring(i + 1)
                    }));
                }
            } else
            {
                appendScript("mwl.hide('#segment');");
            }
            break;

        case 233:
            // The session figures come from the browser screen, and the totals from Config 56 and
            // 57, which cancelTransition sets to "0".
            hashtable.put("sessionBytes", StringUtil.formatSize("", BrowserScreen.getInstance().sessionCounter, BrowserScreen.getInstance().bytesTransferred));
            hashtable.put("totalBytes", StringUtil.formatSize("", Config.getInt(56), (long)Config.getInt(57)));
            break;

        case 240:
        case 345:
        case 352:
        case 368:
        case 369:
        case 381:
        case 382:
        case 383:
        case 384:
        case 392:
        case 393:
        case 394:
        case 412:
            // Each id in this list maps to a pair of string-table entries for title and message.
            // The arguments fallback applies only when the looked-up array is not two entries
            // long.
            if(screenId == 369)
                as = StringTable.getStrings(new int[] {
                    122, 41
                });
            else
            if(screenId == 392)
                as = StringTable.getStrings(new int[] {
                    216, 215
                });
            else
            if(screenId == 393)
                as = StringTable.getStrings(new int[] {
                    216, 25
                });
            else
            if(screenId == 394)
                as = StringTable.getStrings(new int[] {
                    65, 64
                });
            else
            if(screenId == 368)
                as = StringTable.getStrings(new int[] {
                    31, 32
                });
            else
            if(screenId == 412)
                as = StringTable.getStrings(new int[] {
                    267, 46
                });
            else
            if(screenId == 381)
                as = StringTable.getStrings(new int[] {
                    34, 35
                });
            else
            if(screenId == 382)
                as = StringTable.getStrings(new int[] {
                    209, 44
                });
            else
            if(screenId == 383)
                as = StringTable.getStrings(new int[] {
                    33, 29
                });
            else
            if(screenId == 384)
                as = StringTable.getStrings(new int[] {
                    30, 43
                });
            else
            if(screenId == 240)
                as = StringTable.getStrings(new int[] {
                    100, 76
                });
            else
            if(screenId == 352)
                as = StringTable.getStrings(new int[] {
                    100, 68
                });
            else
            if(screenId == 345)
                as = StringTable.getStrings(new int[] {
                    287, 226
                });
            if(as != null && as.length == 2)
            {
                hashtable.put("title", as[0]);
                hashtable.put("message", as[1]);
            } else
            if(arguments != null && arguments.length == 2)
            {
                hashtable.put("title", arguments[0]);
                hashtable.put("message", arguments[1]);
            }
            break;

        case 280:
            if(arguments != null)
            {
                // The web-app name is read only for web-app splash requests. It needs arguments[1]
                // and uses "Web Apps" when that slot is null or empty.
                boolean flag = false;
                if(arguments.length > 0)
                {
                    PageRequest httprequest2 = (PageRequest)arguments[0];
                    flag = httprequest2.webappRequest;
                }
                if(flag)
                {
                    Object obj = arguments[1];
                    String s3 = "Web Apps";
                    String s4;
                    if(obj != null && (s4 = (String)arguments[1]) != null && s4.length() > 0)
                        s3 = s4;
                    hashtable.put("webAppName", s3);
                }
            }
            break;

        case 341:
        {
            // arguments[0] is the favorite's Integer index. Its escaped title becomes the heading,
            // with string 62 as the message.
            int k = ((Integer)arguments[0]).intValue();
            hashtable.put("title", StringUtil.escapeMarkup(BrowserScreen.getInstance().getFavoritesStore().getTitle(k)));
            hashtable.put("message", StringTable.getString(62));
            break;
        }

        case 370:
        {
            // Device system properties fill these keys, with "" for missing values, except
            // nokia_custom_fonts, which defaults to "false".
            String s5 = System.getProperty("com.nokia.mid.imei");
            hashtable.put("imei", s5 == null ? "" : s5);
            String s6 = System.getProperty("com.nokia.mid.imsi");
            hashtable.put("imsi", s6 == null ? "" : s6);
            String s7 = System.getProperty("com.nokia.mid.msisdn");
            hashtable.put("msisdn", s7 == null ? "" : s7);
            String s8 = System.getProperty("com.nokia.mid.mnc");
            hashtable.put("mnc", s8 == null ? "" : s8);
            String s9 = System.getProperty("com.nokia.mid.ons");
            hashtable.put("ons", s9 == null ? "" : s9);
            String s10 = System.getProperty("com.nokia.mid.lac");
            hashtable.put("lac", s10 == null ? "" : s10);
            String s11 = System.getProperty("com.nokia.mid.networkID");
            hashtable.put("networkID", s11 == null ? "" : s11);
            String s12 = System.getProperty("com.nokia.mid.impl.isa.launch_URI");
            hashtable.put("launch_uri", s12 == null ? "" : s12);
            String s13 = System.getProperty("com.nokia.mid.timeformat");
            hashtable.put("timeformat", s13 == null ? "" : s13);
            String s14 = System.getProperty("com.nokia.mid.impl.isa.supports.options");
            hashtable.put("mailto_rtsp", s14 == null ? "" : s14);
            String s15 = System.getProperty("microedition.locale");
            hashtable.put("locale", s15 == null ? "" : s15);
            String s16 = System.getProperty("microedition.platform");
            hashtable.put("platform", s16 == null ? "" : s16);
            String s17 = nWeb.getInstance().getAppProperty("Language-Pack");
            hashtable.put("langPack", s17 == null ? "" : s17);
            hashtable.put("nokia_touchscreen", "false");
            hashtable.put("deeplink_feature", "true");
            String s18 = System.getProperty("com.nokia.mid.ui.customfontsize");
            hashtable.put("nokia_custom_fonts", s18 == null ? "false" : s18);
            String s19 = System.getProperty("fileconn.dir.private");
            hashtable.put("private_dir_loc", s19 == null ? "" : s19);
            String s20 = System.getProperty("fileconn.dir.bookmarks");
            hashtable.put("private_bookmarks_dir_loc", s20 == null ? "" : s20);
            // setLights(100) is called before deviceComponent is read, and deviceComponent equal
            // to 1 is reported as the backlight API being available.
            DisplayScreen.setLights(100);
            String s21 = DisplayScreen.deviceComponent == 1 ? "true" : "false";
            hashtable.put("backlightAPI_available", s21);
            // received bookmarks file inside the private directory
            String s22 = s19 == null ? null : (!s19.endsWith("/") ? (new StringBuffer()).append(s19).append("/recv_bmk.tmp").toString()
                    : (new StringBuffer()).append(s19).append("recv_bmk.tmp").toString());
            hashtable.put("private_file_loc", s22 == null ? "" : s22);
            break;
        }

        case 380:
            hashtable.put("message", arguments[0]);
            break;

        case 395:
        {
            // A null title in slot 2 falls back to the title of the page in slot 0. That name is
            // then formatted into string 10.
            String s23 = (String)arguments[2];
            if(s23 == null)
            {
                MarkupPage browserpage3 = (MarkupPage)arguments[0];
                s23 = browserpage3.pageTitle;
            }
            hashtable.put("title", StringTable.getString(296));
            hashtable.put("message", StringTable.getFormattedString(10, new String[] {
                s23
            }));
            break;
        }

        case 396:
            hashtable.put("message", StringTable.getString(144));
            break;

        case 397:
        {
            int l = BrowserScreen.getInstance().navigator.lastStatusCode;
            if(l == 88)
            {
                appendScript("mwl.setGroupTarget('#always_allow_radio','#always_allow_radio_checked','visible','invisible');");
                appendScript("mwl.scrollTo('#always_allow');");
            } else
            if(l == 89)
            {
                appendScript("mwl.setGroupTarget('#never_allow_radio','#never_allow_radio_checked','visible','invisible');");
                appendScript("mwl.scrollTo('#never_allow');");
            } else
            if(l == 87)
            {
                appendScript("mwl.setGroupTarget('#always_ask_radio','#always_ask_radio_checked','visible','invisible');");
                appendScript("mwl.scrollTo('#always_ask');");
            }
            break;
        }

        case 398:
            hashtable.put("title", StringTable.getString(229));
            hashtable.put("message", (String)arguments[5]);
            break;

        case 404:
            hashtable.put("twoItemVisibility", "shown");
            hashtable.put("oneItemVisibility", "hidden");
            // Each of ids 404 to 407 switches #downloadOptions to one two-item group and focuses
            // its first action. Id 408 uses the one-item layout with only delete.
            appendScript("mwl.setGroupTarget('#downloadOptions','#downloadPauseDelete','shown','hidden');");
            hashtable.put("firstItem", "downloadPauseDelete_pause");
            break;

        case 405:
            hashtable.put("twoItemVisibility", "shown");
            hashtable.put("oneItemVisibility", "hidden");
            appendScript("mwl.setGroupTarget('#downloadOptions','#downloadOpenDelete','shown','hidden');");
            hashtable.put("firstItem", "downloadOpenDelete_view");
            break;

        case 406:
            hashtable.put("twoItemVisibility", "shown");
            hashtable.put("oneItemVisibility", "hidden");
            appendScript("mwl.setGroupTarget('#downloadOptions','#downloadContinueDelete','shown','hidden');");
            hashtable.put("firstItem", "downloadContinueDelete_resume");
            break;

        case 407:
            hashtable.put("twoItemVisibility", "shown");
            hashtable.put("oneItemVisibility", "hidden");
            appendScript("mwl.setGroupTarget('#downloadOptions','#downloadStopDelete','shown','hidden');");
            hashtable.put("firstItem", "downloadStopDelete_stop");
            break;

        case 408:
            hashtable.put("oneItemVisibility", "shown");
            hashtable.put("twoItemVisibility", "hidden");
            appendScript("mwl.setGroupTarget('#downloadOptions','#downloadDelete','shown','hidden');");
            hashtable.put("firstItem", "downloadDelete_delete");
            break;

        case 409:
            // Compares the dialog's own size as set by layoutPage, so equal sides count as
            // landscape.
            if(height > width)
                hashtable.put("css_orientation", "ori_portrait");
            else
                hashtable.put("css_orientation", "ori_landscape");
            break;

        default:
            break;
        }
        return hashtable;
    }

    /**
     * Copies the settings form (id 121) back into Config and live objects in form order. A field
     * that fails Integer.parseInt throws after the earlier settings have already been written.
     */
    private void updateFavicon()
    {
        MarkupPage browserpage3 = (MarkupPage)currentPage;
        String s = browserpage3.lookupElement("nov_hostAddress").getValue();
        // A changed host address clears BrowserScreen.active before the new address is stored. The
        // same compare-then-store order applies the animation curve only when its value changed.
        if(!Config.getValue(1).equals(s))
            BrowserScreen.active = false;
        Config.set(1, browserpage3.lookupElement("nov_hostAddress").getValue());
        Config.set(2, browserpage3.lookupElement("nov_hostPort").getValue());
        Config.set(3, browserpage3.lookupElement("nov_hostSecurePort").getValue());
        Config.set(119, browserpage3.lookupElement("nov_timeOut").getValue());
        String s1 = browserpage3.lookupElement("nov_animationP1P2").getValue();
        if(!Config.getValue(116).equals(s1))
            BezierEasing.getInstance().setCustomCurve(s1);
        Config.set(116, s1);
        nWeb.instance.setChunkSize(Integer.parseInt(browserpage3.lookupElement("nov_chunkSize").getValue()));
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_disableSecuritySelection")))
            BrowserScreen.busy = true;
        else
            BrowserScreen.busy = false;
        Config.set(109, browserpage3.lookupElement("nov_selectUserAgentString").getSubmitValue());
        Config.set(12, browserpage3.lookupElement("nov_deviceID").getValue());
        Config.set(118, browserpage3.isChecked(browserpage3.lookupElement("nov_forceDirectSocket")) ? "Enabled" : "Disabled");
        PageConnection.networkCode = browserpage3.lookupElement("nov_mnc").getValue();
        Config.set(96, Integer.toString(Integer.parseInt(browserpage3.lookupElement("nov_cacheSize").getValue()) * 1024));
        // The cache record size is saved in Config and also applied at once to HttpCache's
        // bufferSize.
        int i = Integer.parseInt(browserpage3.lookupElement("nov_cacheRecordSize").getValue()) * 1024;
        Config.set(97, Integer.toString(i));
        HttpCache.getInstance().bufferSize = i;
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_cleanCacheSelection")))
            HttpCache.getInstance().reset();
        PaintPage.zoomEnabled = browserpage3.isChecked(browserpage3.lookupElement("nov_showZoomOutSelection"));
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_clearFontHashSelection")))
            Config.set(101, "");
        Config.set(108, browserpage3.lookupElement("nov_numOfFocusMov").getValue());
        // The double-buffer flag is stored as "1" or "0", the form that getPageVariables shows
        // through getMessage(114).
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_disableDoubleBuf")))
            Config.set(114, "1");
        else
            Config.set(114, "0");
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_clearWhiteListSelection")))
            WhitelistFilter.getInstance().clearEntries();
        if(browserpage3.isChecked(browserpage3.lookupElement("nov_clearAppCache")))
            WebAppCache.getInstance().removeKey("All");
        Config.set(120, Integer.toString(Integer.parseInt(browserpage3.lookupElement("nov_AppCacheSize").getValue()) * 1024));
    }

    /**
     * Zeroes Config 56 and 57, the totals that screen 233 displays, and resets the browser
     * screen's session through resetSession.
     */
    private void cancelTransition()
    {
        Config.set(56, "0");
        Config.set(57, "0");
        BrowserScreen.getInstance().resetSession();
    }

    public final void showScaleProgress()
    {
        MarkupPage browserpage3 = (MarkupPage)currentPage;
        // Swaps the two progress bars the other way from onTransferStart.
        browserpage3.enqueueRequest(buildShowHideScript("scale_progress_bar", "progress_bar"), null, 0);
    }

    public final void dismiss()
    {
        onUpdate();
    }

    /**
     * Sets the page title to string 283, starts the progress widget with total l, and shows the
     * plain progress bar. progressState[0] is written even when there is no markup page, so
     * progressState must be allocated, as it is only for id 409.
     */
    public final void onTransferStart(long l)
    {
        if(currentPage != null)
            if(currentPage instanceof MarkupPage)
            {
                currentPage.setTitle(StringTable.getString(283));
                MarkupPage browserpage3 = (MarkupPage)currentPage;
                Element element = browserpage3.lookupElement("progress_bar");
                if(element != null && element.widget != null && (element.widget instanceof RangeListener))
                    ((RangeListener)element.widget).onStart(l);
                browserpage3.enqueueRequest(buildShowHideScript("progress_bar", "scale_progress_bar"), null, 0);
            }
        progressState[0] = new Long(l);
    }

    public final void onTransferProgress(long l)
    {
        if(currentPage != null)
            if(currentPage instanceof MarkupPage)
            {
                MarkupPage browserpage3 = (MarkupPage)currentPage;
                Element element = browserpage3.lookupElement("progress_bar");
                if(element != null && element.widget != null && (element.widget instanceof RangeListener))
                    ((RangeListener)element.widget).onEnd(l);
                // l is an increment, added to the running total in slot 1 and clamped at the total
                // in slot 0. With a total of 1000 and three steps of 400, slot 1 goes 400, 800,
                // then 1000. onTransferStart must have run first, or slot 0 is null.
                long l1 = ((Long)progressState[0]).longValue();
                long l2 = l;
                if(progressState[1] != null)
                    l2 += ((Long)progressState[1]).longValue();
                if(l2 > l1)
                    l2 = l1;
                progressState[1] = new Long(l2);
                long l3 = progressState[2] == null ? 0L : ((Long)progressState[2]).longValue();
                long l4 = System.currentTimeMillis();
                // refresh the text at most every 500 ms, and always once complete
                if(progressState[2] == null || l4 - l3 >= 500L || l1 == l2)
                {
                    progressState[2] = new Long(l4);
                    String s = StringUtil.formatSize(l1);
                    String s1 = StringUtil.formatSize(l2);
                    String s2 = (new StringBuffer()).append("mwl.insertHTML('#upload_progress','").append(s1).append("/").append(s).append("');").toString();
                    browserpage3.enqueueRequest(s2, null, 0);
                }
            }
    }

    public final void setFileName(String s)
    {
        if(currentPage != null)
            if(currentPage instanceof MarkupPage)
            {
                MarkupPage browserpage3 = (MarkupPage)currentPage;
                // The name is URL-encoded before being inserted into the script. The renderer
                // worker is started so the queued script runs, and show() is called whether or not
                // a markup page exists.
                String s1 = (new StringBuffer()).append("mwl.insertHTML('#filename','").append(StringUtil.urlEncode(s)).append("');").toString();
                browserpage3.enqueueRequest(s1, null, 0);
                browserpage3.getRenderer().startWorker();
            }
        show();
    }

    public void onClose()
    {
        // the download list reads the downloads again when one of them changes (BrowserScreen.handleNetworkEvent)
        if(screenId == 204 && (currentPage instanceof MarkupPage))
            ((MarkupPage)currentPage).enqueueRequest("mwl.updateGrid('#downloadsStats');mwl.updateGrid('#downloadsCurrent');mwl.updateGrid('#downloadsHistory');", null, 0);
        super.onClose();
    }

    public final synchronized void onSoftKeysLoaded()
    {
        // Does nothing unless ScreenManager reports this dialog as the current screen.
        if(ScreenManager.getInstance().getCurrentScreen() != this)
        {
            return;
        } else
        {
            MarkupPage browserpage3 = null;
            if(content != null)
                browserpage3 = (MarkupPage)content.page;
            StringBuffer stringbuffer = new StringBuffer();
            if(browserpage3 != null && stringbuffer.length() > 0)
                browserpage3.enqueueRequest(stringbuffer.toString(), null, 0);
            return;
        }
    }

    /**
     * Layout depends on the screen id. For example it is {title, message, index} for ids 201, 202
     * and 342, and {field, URL} for 206. Handlers and getPageVariables cast slots by position, so
     * callers must match them.
     */
    public Object arguments[];
    /**
     * Null except for id 409, which holds {total, sent, last refresh time in ms} as Long values.
     */
    public Object progressState[];
}
