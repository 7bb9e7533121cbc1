/*
 * Holds one parsed markup page as a tree of elements and drives its layout, script events, image
 * cache, form submission and animations. Elements are indexed in three lazily created tables, and
 * replaceElement feeds a change counter so that a layout pass runs only on every twentieth change
 * once no incomplete elements remain. Script commands read from the root element go to an
 * MwlCommandQueue that is created on first use or taken over from another page by attachTo. Loaded
 * resources are bound into the image cache by onLoaded, and getFieldVectors builds submit
 * parameters from the subtree set by setSelection. Animation entries are scheduled on an
 * AnimationThread, with the page itself as a listener that relays out and repaints after marked
 * changes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MarkupPage
        extends BrowserPage implements ProgressListener {

    /**
     * Maps string keys to elements; replaceElement registers each element under its property 27
     * and property 1 strings. Created on first registration, so null means nothing has been
     * registered yet.
     */
    private Hashtable elementsByName;
    /**
     * Filled under caller-supplied keys, but unregisterById removes by the decimal string of
     * property 16387, so removal only matches entries stored under that string.
     */
    private Hashtable elementsById;
    /**
     * Filled by registerNamed and cleared per element through its property 23 string.
     */
    private Hashtable elementsByKey;
    /**
     * Counts replaceElement calls and non-pending displayPage calls; maybeRecalc lays out only
     * when this is a multiple of 20.
     */
    private int changeCount;
    /**
     * Elements inserted while not yet complete, minus those finished through disposeElement; the
     * incremental layout in maybeRecalc waits until it is zero.
     */
    private int incompleteCount;
    /**
     * Target of option selection in activateItem, syncCheckboxes and copyOptionText; shared by
     * reference through copyStateFrom.
     */
    public FormField view;
    /**
     * While true, scrollToElement only stores its target, and maybeRecalc and setScrollPosition
     * skip layout; onShow clears it and runs flushFocus.
     */
    public boolean deferred;
    /**
     * Last element whose scroll was requested while deferred; onShow scrolls to it once and then
     * drops it.
     */
    private Element deferredElement;
    /**
     * Passed to every layout call, and a true value stops maybeRecalc from laying out.
     */
    public boolean readOnly;
    public Hashtable attributes;
    public Hashtable properties;
    /**
     * Named Hashtables kept by putStateMap and returned by getStateMap.
     */
    private Hashtable stateMaps;
    /**
     * One DataSource per key, created on first request by getResource.
     */
    private Hashtable resources;
    /**
     * Created lazily by getRenderer; attachTo may take it from another page instead, leaving that
     * page without one.
     */
    private MwlCommandQueue renderer;
    /**
     * Makes refreshCurrent read the root's property 11 command only once per page.
     */
    private boolean initialized;
    /**
     * Set on a page whose renderer another page took over in attachTo; sendEvent then does nothing
     * on it.
     */
    private boolean suppressNav;
    /**
     * Starts at 70000 and grows by 100 per advanceTime call; onLoaded adds it to the ids of scaled
     * entries with method 0.
     */
    public int timeOffset;
    public long lastTimestamp;
    public long startTimestamp;
    public long endTimestamp;
    /**
     * Element registered under the current contentType; clearFocusIfMatch scrolls to it once it
     * has been laid out.
     */
    private Element focusTarget;
    /**
     * Two integers joined by '/', read by getKeyMajor and getKeyMinor.
     */
    public String pageKey;
    /**
     * Becomes false after the first failed WebAppCache save, so later string-keyed loads on this
     * page skip saving.
     */
    private boolean cacheValid;
    /**
     * Decimal id strings listed by WebAppCache for baseUrl; filled by refreshCachedIds and
     * searched by hasCachedId.
     */
    private Vector cachedIds;
    /**
     * When non-null, getFieldVectors collects form controls from this element's subtree instead of
     * calling the base method, then clears this field and selectionEnd.
     */
    public Element selectionStart;
    public Element selectionEnd;
    /**
     * Notified and emptied by clearListeners, so each added listener gets one onChange call.
     */
    private Vector listeners;
    /**
     * AnimationEntry objects that compare equal on element and property; addAnimation keeps at
     * most one entry per such pair.
     */
    public Vector animations;
    public AnimationThread animator;
    /**
     * Set by markAnimated; onProgress consumes it with one relayout and repaint.
     */
    public boolean animationPending;
    /**
     * One entry reused as the search key for every getAnimation lookup; only element and property
     * are overwritten, which are exactly what equals compares.
     */
    private AnimationEntry animationPrototype;
    /** Elements numbered as the proxy numbers them: form controls and links, images (Element.number). */
    public int elementCount;
    public int imageCount;

    /**
     * Parses the integer before the first '/' of pageKey, or returns -1 when there is no key; for
     * "3/7" it gives 3. A key without '/' makes substring(0, -1) throw.
     */
    public int getKeyMajor() {
        if (pageKey == null) {
            return -1;
        }
        int keyMajor = pageKey.indexOf("/");
        return Integer.parseInt(pageKey.substring(0, keyMajor));
    }

    /**
     * Parses the text after the first '/', so "3/7" gives 7; a key with no '/' has its whole text
     * parsed.
     */
    public int getKeyMinor() {
        if (pageKey == null) {
            return -1;
        }
        int keyMinor = pageKey.indexOf("/");
        return Integer.parseInt(pageKey.substring(keyMinor + 1));
    }

    /**
     * Stores every Boolean and String field value under its element's id, skipping other value
     * types, and then writes page data only when the major and minor parts of the key differ.
     */
    public void writeTo(PageCacheEntry pageCacheEntry) {
        String postBody;
        if (super.fieldValues == null) {
            return;
        }
        for (Enumeration elements = super.fieldValues.keys();
             elements.hasMoreElements();) {

            Element fieldElement = (Element) elements.nextElement();
            int key = fieldElement.getId();

            Object fieldValue = super.fieldValues.get(fieldElement);
            if (fieldValue instanceof Boolean) {
                pageCacheEntry.putBoolean(key, ((Boolean) fieldValue).booleanValue());
                continue;
            }
            if (fieldValue instanceof String) {
                pageCacheEntry.putString(key, (String) fieldValue);
            }
        }

        // An IOException from building the body ends the write, but the field values stored above
        // are kept.
        try {
            if (getKeyMajor() != getKeyMinor()) {
                postBody = new String(buildPostBody());
                // With cached items, the field vectors are stored under the major key, and for
                // major key 1 the page rows as well; otherwise the post body text is stored as a
                // chunk under the major key.
                if (hasCachedItems()) {
                    pageCacheEntry.putVectors(getKeyMajor(), buildFieldVectors());
                    if (getKeyMajor() == 1) {
                        pageCacheEntry.rows = super.pageItems;
                    }
                } else {
                    pageCacheEntry.setChunk(getKeyMajor(), postBody);
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns null for a null name or when nothing has been registered yet.
     */
    public Element findElement(String elementName) {
        Element element = null;
        if (elementsByName != null && elementName != null) {
            element = (Element) elementsByName.get(elementName);
        }
        return element;
    }

    public Element lookupElement(String key) {
        return findElement(key);
    }

    /**
     * A later registration under the same key replaces the earlier element. A key equal to
     * contentType marks the element as focusTarget, so that it can be scrolled to once laid out.
     */
    public void registerElement(String key, Element element) {
        if (elementsByName == null) {
            elementsByName = new Hashtable();
        }
        elementsByName.put(key, element);
        if (super.contentType != null && key.equals(super.contentType)) {
            focusTarget = element;
        }
    }

    /**
     * Removes whatever is mapped under the element's property 27 and property 1 strings, the same
     * two keys replaceElement registers it under.
     */
    public void unregisterElement(Element element) {
        if (elementsByName == null) {
            return;
        }
        String elementNameI = element.getString((short) 27, null);
        if (elementNameI != null) {
            elementsByName.remove(elementNameI);
        }
        String elementNameB = element.getString((short) 1, null);
        if (elementNameB != null) {
            elementsByName.remove(elementNameB);
        }
    }

    public void registerKeyed(String key, Element element) {
        if (elementsById == null) {
            elementsById = new Hashtable();
        }
        elementsById.put(key, element);
    }

    /**
     * Elements whose property 16387 is missing (default -1) or negative are left alone.
     */
    public void unregisterById(Element element) {
        if (elementsById == null) {
            return;
        }
        int id = element.getIntOrDefault((short) 16387, -1);
        if (id >= 0) {
            elementsById.remove(Integer.toString(id));
        }
    }

    public void registerNamed(String key, Element element) {
        if (elementsByKey == null) {
            elementsByKey = new Hashtable();
        }
        elementsByKey.put(key, element);
    }

    /**
     * Removal uses the element's property 23 string; elements without it stay in the table.
     */
    public void unregisterNamed(Element element) {
        if (elementsByKey == null) {
            return;
        }
        String name = element.getString((short) 23, null);
        if (name != null) {
            elementsByKey.remove(name);
        }
    }

    public Element findNamed(String key) {
        Element namedElement = null;
        if (elementsByKey != null && key != null) {
            namedElement = (Element) elementsByKey.get(key);
        }
        return namedElement;
    }

    /**
     * Returns the key of the first registered element that has the given class and is selected.
     * Hashtable enumeration order is unspecified, so with several matches which key comes back is
     * not fixed.
     */
    public String findVisibleMatch(String prefix) {
        String result = null;
        if (elementsByName != null) {
            for (Enumeration keys = elementsByName.keys();
                 keys.hasMoreElements();) {

                Object key = keys.nextElement();
                Element element = (Element) elementsByName.get(key);
                if (element.hasClass(prefix) && element.isSelected()) {
                    result = (String) key;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Parses the raw "hover" attribute bytes through PropertyParser with code 9250; only a result
     * of 1848 disables hover, and a missing attribute or any other value allows it.
     */
    public boolean allowsHover() {
        if (attributes != null && attributes.containsKey("hover")) {
            byte[] hoverValue = (byte[]) attributes.get("hover");
            int hoverStyle = PropertyParser.getInt(9250, new byte[][]{hoverValue}, -1);
            if (hoverStyle == 1848) {
                return false;
            }
        }
        return true;
    }

    public void addListener(LayoutWidget listener) {
        listeners.addElement(listener);
    }

    /**
     * Delegates to view, which copies the option value at index into buffer and returns its
     * result.
     */
    public int copyOptionText(int index, char[] buffer) {
        return view.copyValue(index, buffer);
    }

    /**
     * Sets every field value whose element has property 4100 equal to 3 (the default is 1) to the
     * given Boolean; other entries are left unchanged, and the result is always true.
     */
    public boolean setCheckedAll(boolean value) {
        Boolean boolValue = value ? Boolean.TRUE : Boolean.FALSE;
        for (Enumeration elements = super.fieldValues.keys();
             elements.hasMoreElements();) {

            Element element = (Element) elements.nextElement();
            int formType = element.getIntOrDefault((short) 4100, 1);
            if (formType == 3) {
                super.fieldValues.put(element, boolValue);
            }
        }
        return true;
    }

    /**
     * For a multiple-choice view, the checkbox with that id goes through onFieldEdit so its change
     * event fires; false means no checkbox matched. Otherwise the option is selected directly and
     * the host refreshed.
     */
    public boolean activateItem(int key) {
        if (view.isMultiple()) {
            Element checkbox = findCheckableById(key);
            if (checkbox == null) {
                return false;
            }
            onFieldEdit(checkbox);
        } else {
            view.setSelected(key, true);
            super.pageHost.refresh();
        }
        return true;
    }

    public void openFieldEditor(FormField field, int formCode) {
        boolean handledUrl = false;
        String fieldName;
        // A field named "site" edited with form code 1 opens the browser's address input instead
        // of the normal editor.
        if (field != null && formCode == 1 && (fieldName = field.getName()) != null && fieldName.equals("site")) {
            BrowserScreen.instance.openAddressInput();
            handledUrl = true;
        }
        if (!handledUrl) {
            super.openFieldEditor(field, formCode);
        }
    }

    /**
     * Returns the first field with property 4100 equal to 3 whose property 8205 equals key, or
     * null; with duplicate ids the pick depends on enumeration order.
     */
    private Element findCheckableById(int key) {
        Element checkable = null;
        for (Enumeration elements = super.fieldValues.keys();
             elements.hasMoreElements();) {

            Element element = (Element) elements.nextElement();
            int formType = element.getIntOrDefault((short) 4100, 1);
            if (formType != 3) {

                continue;
            }
            int fieldId = element.getIntOrDefault((short) 8205, -1);
            if (fieldId == key) {
                checkable = element;
                break;
            }
        }
        return checkable;
    }

    /**
     * Runs the base edit handling first, then the element's change event.
     */
    public void onFieldEdit(FormField field) {
        super.onFieldEdit(field);
        if (field instanceof Element) {
            fireChangeEvent((Element) field);
        }
    }

    public void onCheckboxClick(FormField field) {
        super.onCheckboxClick(field);
        if (field instanceof Element) {
            fireChangeEvent((Element) field);
        }
    }

    /**
     * A null property 9 script does nothing. A non-empty script other than "nov_change" is queued
     * with the property 18 handler under event 28. An empty script or "nov_change" reopens the
     * current URL with a query built from the field id; id 42 gives "42=1".
     */
    public void fireChangeEvent(Element field) {
        String script = field.getString((short) 9, null);
        if (script == null) {

            return;
        }
        if (script.length() > 0 && !script.equals("nov_change")) {
            String handler = field.getString((short) 18, null);
            enqueueRequest(script, handler, 28);
            return;
        }

        BrowserScreen.getInstance().openUrlInCurrent(BrowserScreen.getInstance().navigator.getCurrentUrl(), field.getId(), field.getId() + "=1");
    }

    /**
     * Pushes each checkbox value from fieldValues into view under its property 8205 id; a missing
     * or false value unselects, and negative ids are skipped.
     */
    public void syncCheckboxes() {
        for (Enumeration elements = super.fieldValues.keys();
             elements.hasMoreElements();) {

            Element element = (Element) elements.nextElement();
            int formType = element.getIntOrDefault((short) 4100, 1);
            if (formType != 3) {

                continue;
            }
            int fieldId = element.getIntOrDefault((short) 8205, -1);
            if (fieldId < 0) {

                continue;
            }
            Boolean currentValue = (Boolean) super.fieldValues.get(element);
            view.setSelected(fieldId, currentValue != null && currentValue.booleanValue());
        }
    }

    /**
     * Does nothing while a layout is pending. Layout runs first, before releaseResources and the
     * deferred scroll, because scrollToElement reads widget positions that only layout fills in.
     */
    public void onShow(boolean reload) {
        if (super.layoutPending) {

            return;
        }

        if (deferred) {
            deferred = false;
            flushFocus();
        } else {
            repaintIfNeeded(false);
        }

        releaseResources(reload);

        if (deferredElement != null) {
            scrollToElement(deferredElement);
            deferredElement = null;
        }

        // On reload, the root's property 10 and property 6 commands are queued under events 502
        // and 505, landscape handlers run when the screen is in landscape, and waitForIdle is
        // called after all of them are queued.
        if (reload) {

            Element root = findRootElement();
            if (root != null) {
                String shortcutCommand = root.getString((short) 10, null);
                if (shortcutCommand != null) {
                    enqueueRequestEx(shortcutCommand, root.getString((short) 18, null), 502, super.loadingFlag);
                }
                String onShowCommand = root.getString((short) 6, null);
                if (onShowCommand != null) {
                    enqueueRequestEx(onShowCommand, root.getString((short) 18, null), 505, super.loadingFlag);
                }
            }
            if (ScreenManager.getInstance().isLandscape()) {
                showOrientation(2);
            }

            getRenderer().waitForIdle();
        }

        BrowserScreen.refreshSearchBar(this);
        // Config value 114 is parsed as an int, so a non-numeric value throws here. When it is 0,
        // a non-web-app page hosted by BrowserScreen that is neither scrollable nor the start page
        // is made visible.
        if (Integer.parseInt(Config.getValue(114)) == 0) {
            if (!super.isWebApp && super.pageHost instanceof BrowserScreen) {
                if (!super.scrollable && !BrowserScreen.isStartPageOf(this)) {
                    super.visible = true;
                }
            }
        }
    }

    /**
     * Fits the viewport when it is a ScrollPane, starts the image frame timer and clears widget
     * layouts before the base onShow runs; the view is repainted afterwards if reloadOnShow is
     * set.
     */
    private void releaseResources(boolean reload) {
        if (super.viewport != null) {
            if (super.viewport instanceof ScrollPane) {
                ScrollPane viewport = (ScrollPane) super.viewport;
                viewport.scrollToFit();
            }
        }
        if (super.imageCache != null) {
            super.imageCache.startFrameTimer();
        }

        stopAnimations();

        super.onShow(reload);

        if (super.reloadOnShow) {
            refreshView();
        }
    }

    public MarkupPage() {
        // Equivalent to a page whose image cache is built as ImageCache(this, 1).
        this(0, 0, true);
    }

    public MarkupPage(int intParam, int appVersion, boolean prefetch) {
        super();

        changeCount = 0;
        incompleteCount = 0;

        view = null;
        deferred = false;
        deferredElement = null;
        readOnly = false;
        properties = null;
        suppressNav = false;
        timeOffset = 70000;
        lastTimestamp = 0;
        startTimestamp = 0;
        endTimestamp = 0;
        focusTarget = null;
        pageKey = null;
        cacheValid = true;
        cachedIds = null;
        selectionStart = null;
        selectionEnd = null;

        listeners = new Vector(1);
        animations = new Vector(1);

        // 200 << 10 is 204800, the fixed part that getSizeEstimate and getMinSizeEstimate start
        // from.
        super.baseSize = 200 << 10;
        // attachTo checks documentMode 1 before treating a page as a MarkupPage.
        super.documentMode = 1;
        // The image cache is created only when prefetch is set: intParam 0 selects the one-level
        // cache, a positive appVersion the three-argument form, and otherwise intParam alone.
        // persistRange, advanceTime and onLoaded use the cache without a null check.
        if (prefetch) {
            if (intParam == 0) {
                super.imageCache = new ImageCache(this, 1);
            } else if (appVersion > 0) {
                super.imageCache = new ImageCache(this, intParam, appVersion);
            } else {
                super.imageCache = new ImageCache(this, intParam);
            }
        }
    }

    public ImageCache getRecordStore() {
        return super.imageCache;
    }

    /**
     * Passes the viewport's current bounds, the range type and false to the image cache's
     * setRegion.
     */
    public void persistRange(int rangeType) {
        Rect viewportBounds = new Rect();
        super.viewport.getBounds(viewportBounds);
        super.imageCache.setRegion(viewportBounds.x, viewportBounds.y, viewportBounds.width, viewportBounds.height, rangeType, false);
    }

    /**
     * Each listener gets onChange in insertion order before the list is emptied. A page hosted in
     * a MenuScreen then runs refreshCurrent, and the root's property 7 command is queued under
     * event 506.
     */
    public void clearListeners() {
        if (listeners != null) {
            int s = 0;
            while (s < listeners.size()) {
                LayoutWidget listener = (LayoutWidget) listeners.elementAt(s);
                listener.onChange();
                ++s;
            }

            listeners.removeAllElements();
        }
        if (super.viewport.host instanceof MenuScreen) {
            refreshCurrent(true);
        }
        Element root = findRootElement();
        if (root != null) {
            String onsClickScript;
            if ((onsClickScript = root.getString((short) 7, null)) != null) {
                enqueueRequest(onsClickScript, root.getString((short) 18, null), 506);
            }
        }
    }

    public void onPageShown() {
        if (getRenderer() != null) {
            // getRenderer creates a queue when none exists, so processing is always started here.
            getRenderer().startProcessing();
        }
        if (super.isWebApp) {
            // back on a web app's page: the cache handed to the next page (copyFrom) is this page's again, and its
            // images come from the app cache again (the next page's release dropped them)
            super.imageCache.page = this;
            refreshCachedIds();
            // Depth-first walk over the whole tree, observing again every element that has a
            // widget and an image id other than -1.
            for (TreeNode n = firstChild; n != null; n = getNextDepthFirst(n)) {
                long id;
                if (n instanceof Element && ((Element) n).widget != null && (id = ((Element) n).getImageId()) != -1L) {
                    ((Element) n).observe(super.imageCache, id);
                }
            }
        }
        // The root's property 6 command is queued under event 505, the same event onShow uses for
        // it on reload.
        Element root = findRootElement();
        if (root != null) {
            String onShowCommand;
            if ((onShowCommand = root.getString((short) 6, null)) != null) {
                enqueueRequest(onShowCommand, root.getString((short) 18, null), 505);
            }
        }
    }

    /**
     * Queues the root's property 35 command under event 507 with the root's property 18 handler;
     * nothing happens without a root or that property.
     */
    public void onCancelAction() {
        Element root = findRootElement();
        if (root != null) {
            String cancelScript;
            if ((cancelScript = root.getString((short) 35, null)) != null) {
                enqueueRequest(cancelScript, root.getString((short) 18, null), 507);
            }
        }
    }

    public void onResume() {
        super.onResume();
        refreshCurrent(true);
    }

    /**
     * Applies only when the root box is narrower or shorter than the viewport. A root color equal
     * to the default 0xFFFFFF counts as unset; any other color becomes the viewport background and
     * the whole viewport is invalidated.
     */
    public void adjustScroll() {
        if (super.viewport != null) {
            Element root = findRootElement();
            if (root != null) {
                LayoutWidget box = root.widget;
                if (box != null && (box.height < super.viewport.height || box.width < super.viewport.width)) {
                    int backgroundColor;
                    if ((backgroundColor = root.getColorProp(16868, 0xFFFFFF)) != 0xFFFFFF) {
                        super.viewport.backgroundColor = backgroundColor;
                        super.viewport.invalidateRect(0, 0, super.viewport.width, super.viewport.height);
                    }
                }
            }
        }
    }

    /**
     * refreshCurrent runs before the base onHide.
     */
    public void onHide() {
        refreshCurrent(true);
        super.onHide();
    }

    /**
     * The root's property 11 command is read only on the first call that finds a root. An existing
     * renderer is reset; then the command, if one was read, is run against the root, and otherwise
     * the renderer's worker is stopped.
     */
    private void refreshCurrent(boolean reload) {
        if (reload) {
            Element element = findRootElement();
            String onShowCommand = null;
            if (!initialized) {
                if (element != null) {
                    onShowCommand = element.getString((short) 11, null);
                    initialized = true;
                }
            }
            if (renderer != null) {
                getRenderer().reset();
            }

            if (onShowCommand != null) {
                sendEvent(onShowCommand, element);
            } else if (renderer != null) {
                renderer.stopWorker();
            }
            Hashtable properties = getProperties();
            Enumeration name = properties.elements();
            while (name.hasMoreElements()) {
                Object value = name.nextElement();
                if (value instanceof Element) {
                }
            }
        }
    }

    /**
     * The renderer is restarted only if one already exists, unlike onPageShown, which creates one.
     */
    public void disposeView() {
        super.disposeView();
        if (renderer != null) {
            getRenderer().startProcessing();
        }
    }

    /**
     * Always returns null.
     */
    public Rect rectAt(int x, int y) {
        return null;
    }

    /**
     * The message is treated as a registered element name; unknown names are ignored.
     */
    public void onStatus(String message) {
        Element element;
        if ((element = findElement(message)) != null) {
            scrollToElement(element);
        }
    }

    /**
     * When not deferred, the viewport cursor moves to the absolute origin of the element's widget,
     * which must therefore be non-null. When deferred, only the last requested element is kept for
     * onShow.
     */
    public void scrollToElement(Element element) {
        if (!deferred) {
            LayoutWidget box = element.widget;
            int elementOffsetX = box.absoluteX(0);
            int elementOffsetY = box.absoluteY(0);
            if (super.viewport != null) {
                super.viewport.setCursor(elementOffsetX, elementOffsetY);
            }
        } else {
            this.deferredElement = element;
        }
    }

    /**
     * Acts only on the registered focus target once its widget exists and has a width other than
     * -1; it then scrolls by the contentType name and clears both fields, so this happens once.
     */
    private void clearFocusIfMatch(Element field) {
        if (field != focusTarget || field.widget == null || field.widget.width == -1) {

            return;
        }
        onStatus(super.contentType);
        focusTarget = null;
        super.contentType = null;
    }

    /**
     * Attachment holds the page lock that layout and painting also take, so neither sees a
     * half-attached element.
     */
    public void replaceElement(Element oldElement, Element newElement) {
        if (oldElement != null) {
            synchronized (this) {
                oldElement.attachElement(newElement);
            }
        }

        // Counting comes before maybeRecalc so the new element is included in its every-twentieth
        // check.
        changeCount++;
        if (!newElement.isComplete()) {
            incompleteCount++;
        }
        maybeRecalc(false);

        // Names are registered before clearFocusIfMatch, because registerElement is what makes the
        // element the focus target when its name equals contentType.
        String newName;
        if ((newName = newElement.getString((short) 27, null)) != null) {
            registerElement(newName, newElement);
        }
        String recordId;
        if ((recordId = newElement.getString((short) 1, null)) != null) {
            registerElement(recordId, newElement);
        }
        clearFocusIfMatch(newElement);
    }

    /**
     * Skips unless changeCount is a multiple of 20, and skips while a layout is pending, in
     * read-only or deferred mode. Outside the full path it also waits for incompleteCount to reach
     * zero. For example, a count of 40 with nothing incomplete lays out, while 41 does not.
     */
    private synchronized void maybeRecalc(boolean clearScreenImage) {
        if ((changeCount % 20 != 0) ||
                (incompleteCount != 0 && !clearScreenImage) ||
                super.layoutPending || readOnly || deferred) {

            return;
        }
        // The old root height is captured before layout so that only the newly grown strip is
        // redrawn.
        int previousHeight = 0;
        LayoutWidget box = null;
        if (!clearScreenImage) {
            if ((box = getLayoutBox()) != null) {
                previousHeight = box.height;
            }
        }
        // Exceptions thrown during layout are swallowed, and the method carries on with whatever
        // sizes the widgets have.
        try {
            widget.layout(clearScreenImage, false, readOnly);
            widget.computeClipBounds();
        } catch (Throwable runtimeException) {
        }

        if (clearScreenImage) {
            refreshView();

            return;
        }
        if (box == null) {
            box = getLayoutBox();
        }
        if (box != null) {
            int postLayoutWidth = box.width;
            int newHeight = box.height;

            if (previousHeight < 0) {
                previousHeight = 0;
            }
            // For an old height of 300 and a new height of 480, the rectangle starts at y 300 and
            // is 180 high across the full width; a negative old height counts as 0.
            layoutRect(0, previousHeight, postLayoutWidth, newHeight - previousHeight);
        }
    }

    /**
     * Balances the increment in replaceElement: the count drops only if the element was still
     * incomplete before complete() is called.
     */
    public void disposeElement(Element element) {
        if (!element.isComplete()) {
            --incompleteCount;
        }
        element.complete();
    }

    /**
     * A width different from xMin invalidates the widget, and a missing widget is created first.
     * When not deferred, that width change forces layout even while a layout is pending; for
     * example, a width of 240 and an xMin of 320 forces it.
     */
    public synchronized void setScrollPosition(int xMin, int yMin) {
        boolean layoutRecalculated;
        if ((widget != null) && xMin != widget.width) {
            widget.invalidate();
        }
        if (widget == null) {
            createView();
        }
        int previousHeight = widget.width;
        widget.setPreferredSize(xMin, yMin);

        if (!deferred) {
            layoutRecalculated = (previousHeight != xMin);
            repaintIfNeeded(layoutRecalculated);
        }
    }

    /**
     * Runs a layout with true for both flags and fits the viewport, unless a layout is pending and
     * compactLayout is false; layout exceptions are swallowed.
     */
    private synchronized void repaintIfNeeded(boolean compactLayout) {
        if (!super.layoutPending || compactLayout) {
            try {
                widget.layout(true, true, readOnly);
                widget.computeClipBounds();
            } catch (Throwable runtimeException) {
            }
            super.viewport.scrollToFit();
        }
    }

    /**
     * Same as repaintIfNeeded but with false as the first layout flag and no forcing; widget
     * layouts are cleared afterwards in either case.
     */
    private synchronized void flushFocus() {
        if (!super.layoutPending) {
            try {
                widget.layout(false, true, readOnly);
                widget.computeClipBounds();
            } catch (Throwable runtimeException) {
            }
            super.viewport.scrollToFit();
        }
        stopAnimations();
    }

    public void reload() {
        displayPage(true);
    }

    /**
     * With a layout pending, the page is laid out at once and focus moves to the first item,
     * unless the page is zoomed or is "/menubar.html"; baseUrl must be non-null here. Otherwise
     * the call counts as a change, and maybeRecalc does the full layout only when the new count is
     * a multiple of 20.
     */
    public synchronized void displayPage(boolean triggerTransition) {
        if (super.layoutPending) {
            widget.layout(true, true, readOnly);
            widget.computeClipBounds();

            if (super.viewport.hasFocusable() && super.zoomLevel == 1 && !super.baseUrl.equals("/menubar.html")) {
                super.viewport.moveFocus(0);
            }

            if (triggerTransition) {
                super.viewport.repaintAll();
            }
        } else {
            changeCount++;
            maybeRecalc(true);
        }
    }

    /**
     * The viewport is deactivated before a PageParser bound to this page reads the stream.
     */
    public void loadStream(InputStream inputStream, int bytesAvailable, PageState prevState, Hashtable httpHeader) throws Exception {
        if (super.viewport != null) {
            super.viewport.deactivate();
        }
        PageParser parser = new PageParser();
        parser.attach(this);
        parser.parseStream(inputStream, bytesAvailable, prevState, httpHeader);
    }

    public void enqueueRequest(String method, String target, int eventId) {
        enqueueRequestEx(method, target, eventId, false);
    }

    /**
     * The event id's decimal string is passed as the event key, so 505 is queued under "505".
     */
    public void enqueueRequestEx(String method, String target, int eventId, boolean accessFlag) {
        String eventKey = Integer.toString(eventId);
        getRenderer().queueScript(method, target, eventId, eventKey, false, accessFlag);
    }

    /**
     * Does nothing on a page whose renderer was handed over, or for a null script; exceptions from
     * running the script are swallowed.
     */
    public void sendEvent(String script, Element source) {
        if (suppressNav) {

            return;
        }
        if (script == null) {

            return;
        }
        try {
            getRenderer().runScript(script, source);
        } catch (Exception error) {
        }
    }

    /**
     * Never consumes a key.
     */
    public boolean onKeyPress(int action, int keyCode) {

        return false;
    }

    /**
     * Returns the root box's widest child width in the given range, or 0 without a root box.
     */
    public int indexAt(int top, int range) {
        int maxChildWidth = 0;
        LayoutWidget box;
        if ((box = getLayoutBox()) != null) {
            maxChildWidth = box.maxWidthInRange(top, range);
        }
        return maxChildWidth;
    }

    public int getViewWidth() {
        int maxWidth = 0;
        LayoutWidget box;
        if ((box = getLayoutBox()) != null) {
            maxWidth = box.getRightmostEdge();
        }
        return maxWidth;
    }

    public int getViewHeight() {
        int layoutWidth = 0;
        LayoutWidget box;
        if ((box = getLayoutBox()) != null) {
            layoutWidth = box.height;
        }
        return layoutWidth;
    }

    /**
     * The root element's widget, or null when there is no root or it has not been laid out.
     */
    private LayoutWidget getLayoutBox() {
        LayoutWidget box = null;
        Element element;

        if ((element = findRootElement()) != null) {
            box = element.widget;
        }
        return box;
    }

    /**
     * Only direct children of the page are checked; the first one with type 10982 is the root.
     */
    public Element findRootElement() {
        Element child = (Element) firstChild;
        while (child != null) {
            if (child.type == 10982) {

                return child;
            }
            child = (Element) child.nextSibling;
        }
        return null;
    }

    /**
     * Needs a root element; returns its property 9511, or -1 when it is not set.
     */
    public int getLayoutFlags() {
        return findRootElement().getIntProp(9511, -1);
    }

    public int getContentHeight() {
        short contentHeight = 0;
        LayoutWidget box;
        if ((box = getLayoutBox()) != null) {
            contentHeight = box.height;
        }
        return contentHeight;
    }

    public int getScrollHeight() {
        short scrollHeight = 0;
        LayoutWidget box;
        if ((box = getLayoutBox()) != null) {
            scrollHeight = box.width;
        }
        return scrollHeight;
    }

    /**
     * Painting holds the page lock so it never runs in the middle of a layout or element
     * attachment.
     */
    public void paintContent(Graphics graphics, int renderMode) {
        if (widget == null) {

            return;
        }
        synchronized (this) {
            widget.paint(graphics, null, false);
        }
    }

    /**
     * Null without a viewport or when nothing is focused.
     */
    public FormField getActiveForm() {
        Element activeElement = null;
        if (super.viewport != null) {
            activeElement = super.viewport.getFocusedElement();
        }

        return activeElement;
    }

    /**
     * Lays out unless deferred, then notifies the owner, then scrolls to any element still named
     * by contentType and clears it so that it is not used again.
     */
    public void onDetach() {
        if (!deferred) {
            flushFocus();
        }
        if (super.owner != null) {
            super.owner.onPageChanged(this);
        }

        if (super.contentType != null) {
            onStatus(super.contentType);
            super.contentType = null;
        }
    }

    public synchronized void stopAnimations() {
        if (widget != null) {
            widget.clearLayouts();
        }
    }

    public void refreshView() {
        if (super.viewport != null) {
            super.viewport.repaintAll();
        }
    }

    public Hashtable getAttributes() {
        if (attributes == null) {
            attributes = new Hashtable();
        }
        return attributes;
    }

    public boolean hasAttributes() {
        if (attributes != null) {

            return true;
        }

        return false;
    }

    public Hashtable getProperties() {
        if (properties == null) {
            properties = new Hashtable();
        }
        return properties;
    }

    /**
     * Dropping a key means the next getResource call for it builds a new DataSource.
     */
    public void removeResource(String key) {
        if (resources == null) {

            return;
        }
        resources.remove(key);
    }

    public DataSource getResource(String key) throws Exception {
        if (resources == null) {
            resources = new Hashtable();
        }
        DataSource resource;
        if ((resource = (DataSource) resources.get(key)) == null) {
            resource = new DataSource(this, key);
            resources.put(key, resource);
        }
        return resource;
    }

    /**
     * The table is created on demand, but an unknown key still returns null.
     */
    public Hashtable getStateMap(String mapKey) {
        if (stateMaps == null) {
            stateMaps = new Hashtable();
        }
        Hashtable stateMap = (Hashtable) stateMaps.get(mapKey);

        return stateMap;
    }

    public void putStateMap(String key, Hashtable map) {
        if (stateMaps == null) {
            stateMaps = new Hashtable();
        }
        stateMaps.put(key, map);
    }

    public void clearStates() {
        if (stateMaps == null) {

            return;
        }
        stateMaps.clear();
    }

    /**
     * Checks the page's attributes table only, not any element's classes.
     */
    public boolean hasClass(String name) {
        if (attributes != null) {
            if (attributes.containsKey(name)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the attribute was present before it was removed.
     */
    public boolean removeClass(String name) {
        boolean hasAttribute;
        if (hasAttribute = hasClass(name)) {
            attributes.remove(name);
        }
        return hasAttribute;
    }

    /**
     * Double-checked under the page lock, so concurrent first calls share a single queue; the
     * result is never null.
     */
    public MwlCommandQueue getRenderer() {
        if (renderer == null) {
            synchronized (this) {
                if (renderer == null) {
                    renderer = new MwlCommandQueue(this);
                }
            }
        }
        return renderer;
    }

    /**
     * Takes over the other page's queue only when this page has none, checking again under the
     * lock. A shared MarkupPage loses its queue and is marked so that its sendEvent calls do
     * nothing.
     */
    public void attachTo(BrowserPage sharedPage) {
        if (renderer == null && sharedPage != null) {
            synchronized (this) {
                MwlCommandQueue sharedRenderer;
                if (renderer != null || sharedPage == null ||
                        (sharedRenderer = sharedPage.getRenderer()) == null) {

                    return;
                }
                renderer = sharedRenderer;
                renderer.executeEvent(this);
                if (sharedPage.documentMode == 1) {
                    ((MarkupPage) sharedPage).renderer = null;
                    ((MarkupPage) sharedPage).suppressNav = true;
                }
            }
        }
    }

    /**
     * Each call moves the offset by 100, so the first call from 70000 adds a block at 70100 with
     * quality qualityParam + 1.
     */
    public void advanceTime(int qualityParam) {
        timeOffset += 100;
        super.imageCache.addBlock(timeOffset, qualityParam + 1);
    }

    public void onLoaded(PageRequest sourceEntry, boolean cacheDelta) throws IOException {
        int payloadSize = sourceEntry.length;
        // The memory check runs before anything is bound or read.
        checkMemoryLimit(payloadSize);
        long timestamp = sourceEntry.imageIndex;
        // ids at or above this threshold are addressed by their string form
        boolean stringKey = (timestamp >= 4294967296000L);
        int delta = -1;
        // Whether the id is a string key is decided from the raw id, before the offset is added. A
        // scaled entry with method 0 and raw id 5 becomes 70105 when the offset is 70100.
        if (sourceEntry.scaled) {
            if (sourceEntry.method == 0) {
                timestamp += this.timeOffset;
            }
        }
        if (stringKey) {
            delta = super.imageCache.getIndex(Long.toString(timestamp));
        }
        // A replacing entry with a positive id first unbinds whatever is bound under that id.
        if (sourceEntry.replace) {
            if (timestamp > 0) {
                if (stringKey) {
                    super.imageCache.bind(delta, null);
                } else {
                    super.imageCache.bind((int) timestamp, null);
                }
            }
        }
        // A cache delta only marks the id as default and returns without reading the stream.
        if (cacheDelta) {
            if (stringKey) {
                super.imageCache.markDefault(Long.toString(timestamp));
            } else {
                super.imageCache.markDefault((int) timestamp);
            }
            return;
        }
        if (stringKey) {
            super.imageCache.bind(delta, sourceEntry.getUrl());
        } else {
            super.imageCache.bind((int) timestamp, sourceEntry.getUrl());
        }
        // Reads exactly the declared payload length from the stream.
        byte[] result = new byte[payloadSize];
        ByteCodec.readFully(sourceEntry.inputStream, result, 0, payloadSize);
        // String-keyed data is stored only when baseUrl yields a WebAppCache key. A failed save
        // removes that key and stops later saves for this page, but the bytes still go into the
        // image cache.
        if (stringKey) {
            String cacheKey;
            if ((cacheKey = WebAppCache.getInstance().extractKey(super.baseUrl)) != null) {
                if (cacheValid && !WebAppCache.getInstance().saveEntry(cacheKey, timestamp, sourceEntry.contentTypeFlags, result)) {
                    WebAppCache.getInstance().removeKey(cacheKey);
                    cacheValid = false;
                }
                super.imageCache.putData(Long.toString(timestamp), sourceEntry.contentTypeFlags, result);
            }
        } else {
            super.imageCache.putData((int) timestamp, sourceEntry.contentTypeFlags, result);
        }
        // Id 0 also becomes the page image.
        if (timestamp == 0) {
            setImage(result, sourceEntry.contentTypeFlags);
        }
    }

    /**
     * Reuses the same vector and refills it from WebAppCache for baseUrl.
     */
    public void refreshCachedIds() {
        if (cachedIds == null) {
            cachedIds = new Vector();
        } else {
            cachedIds.removeAllElements();
        }
        WebAppCache.getInstance().listEntries(cachedIds, super.baseUrl, true);
    }

    public String getTitleText() {
        return WebAppCache.getInstance().loadText(super.baseUrl);
    }

    /**
     * Compares the id's decimal string, so 12 matches "12"; before the first refresh it is always
     * false.
     */
    public boolean hasCachedId(long cacheId) {
        String longId = "" + cacheId;
        boolean cachedId = false;
        if (cachedIds != null) {
            if (cachedIds.contains(longId)) {
                cachedId = true;
            }
        }
        return cachedId;
    }

    public byte[] readCachedBytes(long byteCount) {
        return WebAppCache.getInstance().loadEntry(byteCount, super.baseUrl, this);
    }

    public int getCachedSize(long size) {
        return WebAppCache.getInstance().getContentType(size, super.baseUrl);
    }

    public void setPendingUrl(String baseUrl) {
        WebAppCache.getInstance().overwriteText(super.baseUrl, baseUrl);
    }

    public void setPendingUrlIfEmpty(String url) {
        WebAppCache.getInstance().saveText(super.baseUrl, url);
    }

    /**
     * Repeatedly removes the first leaf until only the root is left, so each parent becomes a leaf
     * and is removed after its children. Focus is read once, before the loop.
     */
    public void removeChildren(Element root) {
        Element focusElement = null;
        if (super.viewport != null) {
            focusElement = super.viewport.getFocusedElement();
        }
        Element child;
        while ((child = (Element) root.getFirstLeaf()) != root && child != null) {
            removeElement(child, focusElement, true);
        }
    }

    /**
     * Clears focus if the target holds it, then drops the target from all three lookup tables and
     * from the field values.
     */
    public void removeElement(Element target, Element focusElement, boolean removeFromTree) {
        if (target == focusElement && super.viewport != null) {
            super.viewport.clearFocus();
        }

        unregisterElement(target);
        unregisterById(target);
        unregisterNamed(target);

        if (super.fieldValues != null && super.fieldValues.containsKey(target)) {
            super.fieldValues.remove(target);
        }
        // Image and background ids at or above the string-key threshold are released by their
        // string form, smaller ids by int and also purged for web apps. Image keys are only
        // unbound, and all of this uses target.widget before it is cleared below.
        if (super.imageCache != null) {
            long imageId;
            if ((imageId = target.getImageId()) != -1) {
                if (imageId >= 4294967296000L) {
                    super.imageCache.unbindKey(Long.toString(imageId), target.widget);
                    super.imageCache.removeKey(Long.toString(imageId));
                } else {
                    super.imageCache.unbind((int) imageId, target.widget);
                    super.imageCache.remove((int) imageId);
                    if (super.isWebApp) {
                        super.imageCache.purge((int) imageId);
                    }
                }
            }
            long backgroundId;
            if ((backgroundId = target.getBackgroundImageId()) != -1) {
                if (backgroundId >= 4294967296000L) {
                    super.imageCache.unbindKey(Long.toString(backgroundId), target.widget);
                    super.imageCache.removeKey(Long.toString(backgroundId));
                } else {
                    super.imageCache.unbind((int) backgroundId, target.widget);
                    super.imageCache.remove((int) backgroundId);
                    if (super.isWebApp) {
                        super.imageCache.purge((int) backgroundId);
                    }
                }
            }

            String imageKey = target.getImageKey();
            if (imageKey != null) {
                super.imageCache.unbindKey(imageKey, target.widget);
            }
            String backgroundKey = target.getBackgroundImageKey();
            if (backgroundKey != null) {
                super.imageCache.unbindKey(backgroundKey, target.widget);
            }
        }
        // Detaches the widget from its parent widget and clears it, then removes the node from its
        // parent element.
        if (removeFromTree) {
            if (target.widget != null && target.widget.parent != null) {
                target.widget.parent.removeChild(target.widget);
                target.widget = null;
            }
            if (target.parent != null) {
                target.parent.removeChild(target);
            }
        }
    }

    /**
     * params[0] holds String[3] entries of name, name and value, and params[1] holds Object[6]
     * file entries. The selection is used once and then cleared, so the next call goes to the base
     * method.
     */
    public Vector[] getFieldVectors() throws IOException {
        if (selectionStart != null) {
            Vector[] params = new Vector[2];
            params[0] = new Vector();
            params[1] = new Vector();

            Vector formQuery = null;
            if ((formQuery = collectFormControls()) != null) {
                buildSubmitList(formQuery, params);
            }

            selectionStart = null;
            selectionEnd = null;

            return params;
        }

        return super.getFieldVectors();
    }

    public void setSelection(Element start, Element end) {
        selectionStart = start;
        selectionEnd = end;
    }

    /**
     * Walks the subtree below selectionStart depth-first and returns null when it has no children.
     * After a leaf without a next sibling, the walk climbs until an ancestor has a next sibling or
     * selectionStart is reached, and the loop ends back at selectionStart.
     */
    private Vector collectFormControls() {
        Vector formFields = null;
        if (selectionStart.firstChild != null) {
            formFields = new Vector();

            TreeNode loopNode = selectionStart;
            do {
                if (loopNode.firstChild != null) {
                    loopNode = loopNode.firstChild;
                } else if (loopNode.nextSibling != null) {
                    loopNode = loopNode.nextSibling;
                } else {
                    while ((loopNode = loopNode.parent) != null) {
                        if (loopNode.nextSibling == null) {
                            if (loopNode != selectionStart) {

                                continue;
                            }
                        }
                        break;
                    }
                    if (loopNode != null) {
                        if (loopNode != selectionStart) {
                            if (loopNode.nextSibling != null) {
                                loopNode = loopNode.nextSibling;
                            }
                        }
                    }
                }

                if (loopNode != null) {
                    Element element = (Element) loopNode;
                    int nameCode = element.type;
                    // Type 11667 and 11844 elements need flag 2 clear, and type 11729 needs flag 1
                    // clear. For 11667, form types 1, 2, 7 and 8 always count, 3 and 4 only when
                    // checked, and 5 and 9 only when the element is selectionEnd.
                    if (nameCode == 11667 && !element.hasFlag(2) ||
                            nameCode == 11844 && !element.hasFlag(2) ||
                            nameCode == 11729 && !element.hasFlag(1)) {

                        int elementFormType = element.getIntOrDefault((short) 4100, 0);
                        if (nameCode == 11667) {
                            if (elementFormType == 1 ||
                                    elementFormType == 2 ||
                                    elementFormType == 7 ||
                                    elementFormType == 8 ||
                                    (elementFormType == 3 || elementFormType == 4)
                                    && element.isChecked() ||
                                    (elementFormType == 5 ||
                                    elementFormType == 9)
                                    && element == selectionEnd) {
                                formFields.addElement(element);
                            }
                        } else if (nameCode == 11844 ||
                                nameCode == 11729) {
                            formFields.addElement(element);
                        }
                    }
                }
            } while (loopNode != null && loopNode != selectionStart);
        }
        return formFields;
    }

    /**
     * Entries are built from the property 27 name. Nameless elements contribute nothing, except
     * type 9 of 11667, which adds plain "x" and "y" with value "0".
     */
    private void buildSubmitList(Vector formFields, Vector[] params) {
        if (formFields != null) {
            Element element;
            int elementCount = formFields.size();
            for (int i = 0; i < elementCount; i++) {
                element = (Element) formFields.elementAt(i);
                int nameCode = element.type;
                int elementFormType = element.getIntOrDefault((short) 4100, 0);
                String name = element.getString((short) 27, null);
                String value = null;
                if (name != null) {
                    if (nameCode == 11667) {
                        switch (elementFormType) {
                            case 1:
                            case 2:
                            case 7:
                                if ((value = element.getValue()) != null) {
                                    params[0].addElement(
                                            new String[]{name, name, value});
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                // A checked box or the selected button without a value sends "on",
                                // or "Submit" for form type 5.
                                if ((value = element.getValue()) == null) {
                                    value = elementFormType == 5 ? "Submit" : "on";
                                }
                                params[0].addElement(
                                        new String[]{name, name, value});
                                break;
                            // A file field needs a value and an id; an empty value sends an
                            // octet-stream entry with an empty name and size 0, and otherwise the
                            // item's type, name and size are looked up by id.
                            case 8:
                                value = element.getValue();
                                int itemId = element.getId();
                                if (value == null || itemId == -1) {
                                    break;
                                }
                                if (value.equals("")) {
                                    params[1].addElement(
                                            new Object[]{name, name, value, "application/octet-stream",
                                                    "", new Long(0L)});
                                } else {
                                    params[1].addElement(
                                            new Object[]{name, name, value, getItemType(itemId),
                                                    getItemName(itemId), new Long(getItemSize(itemId))});
                                }
                                break;
                            // Name "go" produces "go.x" and "go.y", both "0".
                            case 9:
                                params[0].addElement(
                                        new String[]{name + ".x", name + ".x", "0"});
                                params[0].addElement(
                                        new String[]{name + ".y", name + ".y", "0"});
                                break;
                        }
                    } else if (nameCode == 11844) {
                        value = element.getValue();
                        if (value != null) {
                            params[0].addElement(
                                    new String[]{name, name, value});
                        }
                    } else if (nameCode == 11729) {
                        // Each selected option sends property 28, or its text when that is
                        // missing. A single-select list stops after the first selected option, so
                        // with B and C selected only B is sent.
                        int optionCount = element.getOptionCount();
                        boolean multiple = element.isMultiple();
                        int j = 0;
                        while (j < optionCount) {
                            Element option = (Element) element.getOption(j);
                            boolean selected = isCheckedBox(option);
                            if (selected) {
                                value = option.getString((short) 28, null);
                                if (value == null) {
                                    value = option.getText();
                                }
                                if (value != null) {
                                    params[0].addElement(
                                            new String[]{name, name, value});
                                }
                                if (!multiple) {

                                    break;
                                }
                            }
                            ++j;
                        }
                    }
                } else if (nameCode == 11667 &&
                        elementFormType == 9) {

                    params[0].addElement(
                            new String[]{"x", "x", "0"});
                    params[0].addElement(
                            new String[]{"y", "y", "0"});
                }
            }
        }
    }

    /**
     * An equal entry (same element and property) is cancelled on the animator and then replaced in
     * place; either way the element's flag 4 is set.
     */
    public void addAnimation(AnimationEntry animationEntry) {
        int animationOffset;
        if ((animationOffset = animations.indexOf(animationEntry)) == -1) {
            animations.addElement(animationEntry);
        } else {
            if (animator != null) {
                animator.cancel((ProgressListener) animations.elementAt(animationOffset));
            }
            animations.setElementAt(animationEntry, animationOffset);
        }
        animationEntry.element.setFlag(4, true);
    }

    /**
     * Returns true when no other entry for the same element remains, which is when callers clear
     * the element's flag 4.
     */
    public boolean removeAnimation(AnimationEntry animationEntry) {
        boolean remainingAnimations = true;
        animations.removeElement(animationEntry);

        int index = 0;
        while (index < animations.size()) {
            AnimationEntry currentEntry = (AnimationEntry) animations.elementAt(index);
            if (currentEntry.element == animationEntry.element) {
                remainingAnimations = false;
                break;
            }
            ++index;
        }

        return remainingAnimations;
    }

    /**
     * Returns the stored entry for that element and property, or null.
     */
    public AnimationEntry getAnimation(Element element, int elementType) {
        if (animationPrototype == null) {
            animationPrototype = new AnimationEntry(element, elementType);
        } else {
            animationPrototype.element = element;
            animationPrototype.property = elementType;
        }

        int animationOffset;
        AnimationEntry animation = null;
        if ((animationOffset = animations.indexOf(animationPrototype)) != -1) {
            animation = (AnimationEntry) animations.elementAt(animationOffset);
        }

        return animation;
    }

    /**
     * Lays the entry's widget out again inside its parent's widget; property 9638 passes true for
     * the third argument. Entries without a parent element are skipped.
     */
    private void startAnimation(AnimationEntry animation) {
        Element entryElement = animation.element;
        Element parentElement = (Element) entryElement.parent;
        if (parentElement != null) {
            boolean finalPosition = isInstantAnimation(animation);
            parentElement.widget.layoutChild(entryElement.widget, true, finalPosition, false);
        }
    }

    private boolean isInstantAnimation(AnimationEntry animationEntry) {
        if (animationEntry.property == 9638) {
            return true;
        }

        return false;
    }

    /**
     * Creates a new AnimationThread when none exists or it is no longer alive. Each unscheduled
     * entry is laid out once and then scheduled with its delay, duration and priority.
     */
    public void runAnimations() {
        if (animations.isEmpty()) {

            return;
        }
        if (animator == null || !animator.isAlive()) {
            animator = new AnimationThread();
        }
        // The list is non-empty here, so this always ends as the last entry's priority.
        int finalPriority = 805;

        int ix = 0;
        while (ix < animations.size()) {
            AnimationEntry animationEntry = (AnimationEntry) animations.elementAt(ix);
            finalPriority = animationEntry.priority;
            if (!animator.isScheduled(animationEntry)) {
                startAnimation(animationEntry);
                animator.schedule(animationEntry, animationEntry.delay,
                        animationEntry.duration, animationEntry.priority);
            }
            ++ix;
        }
        // The page is scheduled with the longest possible duration so its onProgress keeps running
        // for as long as entries remain.
        if (!animator.isScheduled(this)) {
            animator.schedule(this, Long.MAX_VALUE, finalPriority);
        }

        // run() is called directly, so the animation loop executes on the calling thread, and
        // layouts are cleared under the screen lock when it returns.
        animator.run();
        synchronized (BrowserScreen.getInstance()) {
            stopAnimations();
        }
    }

    /**
     * Cancels everything and snaps each unfinished entry to its end value with a relayout. Flags
     * are cleared, the list is emptied, and the page's own listener is cancelled.
     */
    public void resetAnimations() {
        if (animator != null) {
            animator.cancelAll();
        }

        AnimationEntry animationEntry;
        int ix = 0;
        while (true) {
            if (ix >= animations.size()) {
                break;
            }
            animationEntry = (AnimationEntry) animations.elementAt(ix);
            if (animationEntry.currentValue != animationEntry.endValue) {
                animationEntry.currentValue = animationEntry.endValue;
                markAnimated(animationEntry);
            }
            ++ix;
        }

        ix = 0;
        while (ix < animations.size()) {
            animationEntry = (AnimationEntry) animations.elementAt(ix);
            if (animationEntry.element != null) {
                animationEntry.element.setFlag(4, false);
            }
            if (animator != null) {
                animator.cancel((ProgressListener) animations.elementAt(ix));
            }
            ++ix;
        }

        animations.removeAllElements();
        if (animator != null) {
            animator.cancel(this);
        }
    }

    /**
     * While entries remain or on the last frame, a pending change triggers one relayout and a
     * screen repaint; once no entries remain before the last frame, the page cancels its own
     * listener.
     */
    public void onProgress(float complete, boolean lastFrame) {
        if (lastFrame || !animations.isEmpty()) {
            if (animationPending) {
                animationPending = false;
                displayPage(false);
                ScreenManager.getInstance().repaint();
            }

            return;
        }
        if (animator != null) {
            animator.cancel(this);
        }
    }

    /**
     * The relayout runs now, and the screen update waits for the page's next onProgress.
     */
    public void markAnimated(AnimationEntry animationEntry) {
        animationPending = true;
        startAnimation(animationEntry);
    }

    /**
     * A MarkupPage source shares its attributes, properties, state maps and view by reference, so
     * later changes show in both pages; a PaintPage source supplies only its active form.
     */
    public void copyStateFrom(BrowserPage page) {
        if (page == null) {

            return;
        }
        if (page instanceof MarkupPage) {
            MarkupPage template = (MarkupPage) page;
            attributes = template.attributes;
            properties = template.properties;
            stateMaps = template.stateMaps;
            view = template.view;

            return;
        }
        if (page instanceof PaintPage) {
            PaintPage pageX = (PaintPage) page;
            view = pageX.getActiveForm();
        }
    }

    public void onFocus(boolean focused) {
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * The fixed base size (204800 from the constructor) plus the image cache's estimate when a
     * cache exists.
     */
    public int getSizeEstimate() {
        int size = super.baseSize;
        if (super.imageCache != null) {
            size += super.imageCache.getSizeEstimate();
        }
        return size;
    }

    public int getMinSizeEstimate() {
        int size = super.baseSize;
        if (super.imageCache != null) {
            size += super.imageCache.getMinSizeEstimate();
        }
        return size;
    }

    /**
     * Displays 1 and 3 use the "onportrait" element and 2 and 4 "onlandscape"; other values do
     * nothing. The element's property 3 is queued under event 8 with this page's property 18
     * handler.
     */
    public void showOrientation(int display) {
        Element orientationChangeHandler = null;
        if (display == 1 || display == 3) {
            orientationChangeHandler = lookupElement("onportrait");
        } else if (display == 2 || display == 4) {
            orientationChangeHandler = lookupElement("onlandscape");
        }
        String handlerUrl;
        if (orientationChangeHandler != null) {
            if ((handlerUrl = orientationChangeHandler.getString((short) 3, null)) != null) {
                enqueueRequestEx(handlerUrl, getString((short) 18, null), 8, super.loadingFlag);
            }
        }
    }

    /**
     * One animated property of one element, stepped by the animator; equality uses the element's
     * identity and the property only.
     */
    public static final class AnimationEntry implements ProgressListener {

        public Element element;
        public int startValue;
        public int endValue;
        public int currentValue;
        public int property;
        public int duration;
        public int delay;
        public int priority;

        public AnimationEntry(Element element, int elementType) {
            this.element = element;
            this.property = elementType;
        }

        /**
         * Start, end, current value, timing and priority are ignored, so entries for the same
         * element and property are equal even when their values differ.
         */
        public boolean equals(Object anotherObject) {
            if (anotherObject instanceof AnimationEntry) {
                AnimationEntry animation = (AnimationEntry) anotherObject;

                if (animation.element == element && animation.property == property) {
                    return true;
                }

                return false;
            }
            return false;
        }

        /**
         * Interpolates with rounding: from 0 to 100 at 0.255 complete, floor(25.5 + 0.5) gives 26.
         * A forced update snaps to the end value and removes the entry, clearing flag 4 when none
         * remain for the element; any change in value marks the page for relayout.
         */
        public void onProgress(float completed, boolean forceUpdate) {
            int previousValue = currentValue;
            currentValue = (int) Math.floor(startValue + (endValue - startValue) * completed + 0.5);
            MarkupPage currentPage = null;
            if (forceUpdate) {
                currentValue = endValue;
            }
            if (forceUpdate) {
                if ((currentPage = element.getPage()).removeAnimation(this)) {
                    element.setFlag(4, false);
                }
            }

            if (previousValue != currentValue) {
                if (currentPage == null) {
                    currentPage = element.getPage();
                }
                currentPage.markAnimated(this);
            }
        }

        /**
         * Lists every field in braces, for logging.
         */
        public String toString() {
            return "{element=" + element + " s=" + startValue + " e=" + endValue + " c=" + currentValue + " delay=" + delay + " duration=" + duration + " property=" + property + "}";
        }
    }
}
