package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A node of the page tree: the document (node type 1, BrowserPage), a markup element (node type 2) or a run of
 * text (node type 3, TextSink).
 * <p>
 * The attributes of an element live in the TreeNode data under short keys whose top four bits give the
 * size of the value (see SharedByteBuffer): 0 a string, 1 a byte, 2 a short, 4 an int, 8 a long. The
 * constructor turns the markup attributes (AttributeMap, named by CharMapper.attributeCode) into these
 * keys with the table below. Its style is the list of classes it carries (key 2), looked up in the
 * style sheet of its document (MarkupPage.getAttributes()), and read with PropertyParser.
 * <p>
 * An element is also a form field of the markup page (FormField): its key is the element itself, its
 * current value lives in BrowserPage.fieldValues.
 */
public class Element extends TreeNode implements FormField {
    /** Markup attribute names and the short key each is kept under. */
    private static final String[] ATTRIBUTE_NAMES = {
        "id", "class", "onclick", "href", "target", "onshow", "onload", "onchange", "onfirstshow", "oninit",
        "onfocus", "onblur", "navleft", "navright", "navup", "navdown", "path", "template", "usemap", "src",
        "name", "value", "action", "oncancel", "alt",
        "type", "checked", "selected", "disabled", "readonly", "multiple", "method", "scale", "enctype",
        "height", "width", "size", "cols", "rows", "cellspacing", "cellpadding", "border", "rowspan", "colspan",
        "maxlength", "optindex", "mode", "fid", "coords", "bgid", "imgid"
    };
    private static final short[] ATTRIBUTE_KEYS = {
        1, 2, 3, 4, 5, 6, 7, 9, 10, 11,
        12, 13, 14, 15, 16, 17, 18, 19, 23, 24,
        27, 28, 29, 35, 36,
        4100, 4101, 4101, 4101, 4101, 4101, 4101, 4102, 4103,
        8193, 8194, 8196, 8197, 8198, 8199, 8200, 8201, 8202, 8203,
        8204, 8205, 8207, 16387, -32767, -32766, -32765
    };
    /** Input types, in the order of their codes (1 text ... 10 button). */
    private static final String[] INPUT_TYPES = {
        "text", "password", "checkbox", "radio", "submit", "reset", "hidden", "file", "image", "button"
    };
    /** Style properties a child takes from its parent when it does not set them. */
    private static final int[] INHERITED = { 1859, 3775, 1462, 1683, 1360, 2629, 1887, 1570, 2693, 3858, 3360 };
    /**
     * The code PageParser.insertVarGrid and MwlCommandQueue.insertGrid give the template of a repeater (tag
     * 11851; "id" is 3394 and the data source "src" 11420 there).
     */
    private static final int TEMPLATE_CODE = 10728;
    private static int[] attributeCodes;
    private static char[] wrapBuffer;

    public int type;
    public byte kind;
    public LayoutWidget widget;
    public boolean instant;
    public Rect focusRect;
    private byte flags;
    private boolean completed;
    private MarkupPage document;
    private byte[][] styles;
    private Vector template;
    /** Number and state attributes of a repeater template whose "&$name;" a row fills (wrap). */
    private AttributeMap pending;

    public Element(byte nodeType) {
        super(nodeType);
        if (nodeType == 1) {
            this.kind = 1;
            this.completed = true;
        }
    }

    public Element(Element source) {
        super(source.nodeType);
        this.data = source.data;
        this.type = source.type;
        this.kind = source.kind;
        this.flags = source.flags;
        this.instant = source.instant;
        this.document = source.document;
        this.pending = source.pending;
        this.completed = true;
    }

    public Element(byte nodeType, int type, MarkupPage page, AttributeMap attributes) {
        super(nodeType);
        this.type = type;
        this.document = page;
        if (attributes != null) {
            readAttributes(attributes);
            if (page != null) {
                number(page);
            }
        }
        if (type == 11667 || type == 11844) {
            setFlag(2, (getIntOrDefault((short) 4101, 0) & 2) != 0);
        } else if (type == 11729) {
            setFlag(1, (getIntOrDefault((short) 4101, 0) & 1) != 0);
        }
        this.instant = attributes != null && attributes.has(codeOf("width")) && attributes.has(codeOf("height"));
        this.kind = boxKind();
        if (type == 11851 && page != null) {
            this.completed = true;
            expand(page);
        }
    }

    /**
     * The proxy addresses the form controls of a page it passes on, and the images it sends after it as
     * parts, by their number in document order: controls (input, select, option, textarea) counted from 1
     * (fid: the field ids of a posted form, the index of the pressed button), images by address counted
     * from 1 (imgid). A number the markup gives is kept.
     */
    private void number(MarkupPage page) {
        if (this.type == 11667 || this.type == 11729 || this.type == 12554 || this.type == 11844) {
            page.elementCount++;
            if (findKey((short) 16387) < 0) {
                putLong((short) 16387, page.elementCount);
            }
        } else if (this.type == 11551) {
            String src = getSource();
            if (src != null && src.trim().length() > 0 && !src.trim().toLowerCase().startsWith("file:")) {
                page.imageCount++;
                if (findKey((short) -32765) < 0) {
                    putLong((short) -32765, page.imageCount);
                }
            }
        }
    }

    /**
     * The rows and columns of a table (attributes rows and cols, which its grid layout reads) when the
     * markup does not give them: its tr children, and the cells of the widest row with their spans.
     */
    private void countGrid() {
        int rows = 0;
        int columns = 0;
        int[] spanned = new int[8];
        for (TreeNode row = this.firstChild; row != null; row = row.nextSibling) {
            if (!(row instanceof Element) || ((Element) row).type != 13258) {
                continue;
            }
            int col = 0;
            for (TreeNode cell = row.firstChild; cell != null; cell = cell.nextSibling) {
                if (!(cell instanceof Element) || ((Element) cell).type != 11635) {
                    continue;
                }
                while (col < spanned.length && spanned[col] > 0) {
                    col++;
                }
                int colSpan = Math.max(1, cell.getIntOrDefault((short) 8203, 1));
                if (col + colSpan > spanned.length) {
                    int[] grown = new int[col + colSpan + 8];
                    System.arraycopy(spanned, 0, grown, 0, spanned.length);
                    spanned = grown;
                }
                for (int k = col; k < col + colSpan; k++) {
                    spanned[k] = Math.max(1, cell.getIntOrDefault((short) 8202, 1));
                }
                col += colSpan;
            }
            for (int k = 0; k < spanned.length; k++) {
                if (spanned[k] > 0) {
                    columns = Math.max(columns, k + 1);
                    spanned[k]--;
                }
            }
            rows++;
        }
        putLong((short) 8198, rows);
        putLong((short) 8197, columns);
    }

    private static int codeOf(String name) {
        if (attributeCodes == null) {
            int[] codes = new int[ATTRIBUTE_NAMES.length];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = CharMapper.attributeCode(ATTRIBUTE_NAMES[i]);
            }
            attributeCodes = codes;
        }
        for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
            if (ATTRIBUTE_NAMES[i].equals(name)) {
                return attributeCodes[i];
            }
        }
        return -1;
    }

    private void readAttributes(AttributeMap attributes) {
        codeOf("id");
        SharedByteBuffer buffer = getBuffer();
        int state = 0;
        boolean hasState = false;
        for (int i = 0; i < attributes.size(); i++) {
            int code = attributes.getCodeAt(i);
            String text = attributes.getStringAt(i);
            if (code == TEMPLATE_CODE && this.type == 11851 && text != null) {
                buffer.putUtf8(19, text);
                continue;
            }
            for (int j = 0; j < ATTRIBUTE_NAMES.length; j++) {
                if (attributeCodes[j] != code || text == null) {
                    continue;
                }
                short key = ATTRIBUTE_KEYS[j];
                String name = ATTRIBUTE_NAMES[j];
                if ((key >> 12 & 0xF) != 0 && text.indexOf("&$") >= 0) {
                    // read when a repeater row fills it in (wrap)
                    if (this.pending == null) {
                        this.pending = new AttributeMap();
                    }
                    this.pending.put(code, text);
                } else if (key == 4101) {
                    state |= stateBit(name, text);
                    hasState = true;
                } else if (key == 4100) {
                    buffer.putValue(key, inputType(text));
                } else if (key == 4103) {
                    buffer.putValue(key, text.toLowerCase().indexOf("multipart") >= 0 ? 1 : 2);
                } else if ((key >> 12 & 0xF) == 0) {
                    buffer.putUtf8(key, text);
                } else {
                    long number = parseNumber(key, text);
                    if (number != Long.MIN_VALUE) {
                        buffer.putValue(key, number);
                    }
                }
                break;
            }
        }
        setData(buffer);
        if (hasState) {
            putLong((short) 4101, getIntOrDefault((short) 4101, 0) | state);
        }
        if (isImage()) {
            // the size of an image is updated in place when it arrives (LayoutWidget.updatePosition)
            if (findKey((short) 8194) < 0) {
                putLong((short) 8194, 0L);
            }
            if (findKey((short) 8193) < 0) {
                putLong((short) 8193, 0L);
            }
        }
    }

    private int stateBit(String name, String text) {
        if (name.equals("method")) {
            return text.equalsIgnoreCase("post") ? 2 : 1;
        }
        if (name.equals("checked") || name.equals("selected")) {
            // the pages built from a data source write the state as "1" or "0"
            return text.trim().equals("0") ? 0 : 1;
        }
        if (name.equals("disabled")) {
            return this.type == 11729 ? 1 : 2;
        }
        if (name.equals("multiple")) {
            return 2;
        }
        return 4;
    }

    private static int inputType(String text) {
        for (int i = 0; i < INPUT_TYPES.length; i++) {
            if (INPUT_TYPES[i].equalsIgnoreCase(text.trim())) {
                return i + 1;
            }
        }
        return 1;
    }

    private static long parseNumber(short key, String text) {
        text = text.trim();
        try {
            if (key == -32767) {
                // area coordinates: four 16-bit values
                long packed = 0L;
                int start = 0;
                for (int i = 0; i < 4; i++) {
                    int end = text.indexOf(',', start);
                    String part = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
                    packed = packed << 16 | (Integer.parseInt(part) & 0xffff);
                    start = end + 1;
                    if (end < 0 && i < 3) {
                        return Long.MIN_VALUE;
                    }
                }
                return packed;
            }
            int end = 0;
            while (end < text.length() && (Character.isDigit(text.charAt(end)) || end == 0 && text.charAt(0) == '-')) {
                end++;
            }
            return Long.parseLong(text.substring(0, end));
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    private byte boxKind() {
        int display = getIntProp(9378, -1);
        if (display == 3181 || display == 3105) {
            return 1;
        }
        if (display == 1689 && this.type != 11551 && this.type != 11667 && this.type != 11729 && this.type != 11844
                && this.type != 12887) {
            // inline: its content flows in the lines of its parent (TextBlock); images and form controls stay boxes
            return 2;
        }
        if (display == 1689 || display == 57) {
            return 3;
        }
        if (display == 3810) {
            return 7;
        }
        if (display == 942) {
            return 4;
        }
        if (display == 3867) {
            return 5;
        }
        switch (this.type) {
            case 10621:
            case 10981:
            case 10982:
            case 11440:
            case 11851:
            case 12022:
            case 12177:
            case 12670:
                return 1;
            case 11355:
                return 4;
            case 13258:
                return 5;
            case 11635:
                return 6;
            case 11374:
                return 7;
            case 3137:
            case 9914:
            case 12981:
                return 2;
            default:
                return 3;
        }
    }

    // ---------------------------------------------------------------- tree and document

    /**
     * The document the element belongs to: the page at the root of its tree, else the one it was parsed for.
     */
    public final MarkupPage getPage() {
        TreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        if (node instanceof MarkupPage) {
            return (MarkupPage) node;
        }
        return this.document;
    }

    /**
     * The address relative references of this element resolve against.
     */
    public String getAnchorUrl() {
        MarkupPage page = getPage();
        return page == null ? null : page.getBaseUrl();
    }

    public final boolean isComplete() {
        return this.completed;
    }

    /**
     * Called when the parser is done with the element: registers it with its document and its form, and
     * puts its view into the view of its parent (a document without a view gets one).
     */
    public final void complete() {
        this.completed = true;
        MarkupPage page = getPage();
        if (page != null && this.nodeType == 2) {
            String key;
            if ((key = getString((short) 23, null)) != null) {
                page.registerNamed(key.startsWith("#") ? key.substring(1) : key, this);
            }
            int id;
            if ((id = getIntOrDefault((short) 16387, -1)) >= 0) {
                page.registerKeyed(Integer.toString(id), this);
            }
            if (isStoredField()) {
                page.storeField(this);
                // as the fields of paint-command pages (ControlList): a password field after a text field fills
                // both from the password store
                if (!page.scrollable) {
                    page.updateSearchState(this);
                }
            }
            if (this.type == 11374 && this.parent instanceof Element && ((Element) this.parent).type == 12022) {
                int number = 1;
                for (TreeNode node = this.parent.firstChild; node != null && node != this; node = node.nextSibling) {
                    if (node instanceof Element && ((Element) node).type == 11374) {
                        number++;
                    }
                }
                putString((short) 30, number + ". ");
            }
            if (this.type == 11355) {
                if (findKey((short) 8198) < 0) {
                    countGrid();
                }
                // the grid is known: its layout may place the cells
                setFlag(-128, true);
            }
        }
        if (page != null && this.parent == page && page.widget == null) {
            // a page loaded into a screen that sizes itself to its content later (a menu) has no view yet
            page.createView();
        }
        attachView();
    }

    /**
     * Gives the element (and the elements above it that lack one) a view, e.g. for a fragment parsed
     * outside a shown page.
     */
    public final void finish() {
        if (this.widget == null) {
            createView();
        }
        if (this.parent instanceof Element && ((Element) this.parent).widget == null) {
            ((Element) this.parent).finish();
        }
        attachView();
    }

    private void attachView() {
        Element parentElement;
        if (this.parent instanceof Element && (parentElement = (Element) this.parent).widget != null) {
            if (this.widget == null) {
                createView();
            }
            if (this.widget.parent == null) {
                parentElement.widget.appendChild(this.widget);
            }
        }
    }

    /**
     * Appends the element and, when it is complete (one a script or the Java code inserts into a page on
     * show), gives it a view inside this one; one still being parsed gets it when complete.
     */
    public final void attachElement(Element element) {
        appendChild(element);
        if (this.widget != null && element.completed) {
            element.attachView();
            this.widget.layoutChild(element.widget, true, true, true);
        }
    }

    /**
     * Makes the view of the element and of its children, marked as not laid out.
     */
    public LayoutWidget createView() {
        if (this.type == 12887) {
            this.widget = new SplashProgressBar(this);
        } else if (this.kind == 2) {
            this.widget = new TextBlock(this);
        } else {
            this.widget = new LayoutWidget(this);
        }
        // a new view has not been laid out yet (a forced layout pass skips clean views)
        this.widget.setFlag(1, true);
        MarkupPage page = getPage();
        if (page != null && page.imageCache != null) {
            long id;
            if ((id = getImageId()) != -1L) {
                observe(page.imageCache, id);
            }
            if ((id = getBackgroundImageId()) != -1L) {
                observe(page.imageCache, id);
            }
            String key;
            if ((key = getImageKey()) != null) {
                page.imageCache.addObserver(key, this.widget);
            }
            if ((key = getSrcUrl()) != null && key.endsWith(".mng")) {
                // a bundled animation: loaded into the cache, whose frames the view plays (getFramesByUrl)
                page.imageCache.attachWidget(key, this.widget);
            }
            if ((key = getBackgroundImageKey()) != null) {
                page.imageCache.addObserver(key, this.widget);
            }
        }
        for (TreeNode node = this.firstChild; node != null; node = node.nextSibling) {
            Element child = (Element) node;
            if (child.widget == null) {
                child.createView();
            }
            if (child.widget.parent == null) {
                this.widget.appendChild(child.widget);
            }
        }
        return this.widget;
    }

    final void observe(ImageCache cache, long id) {
        if (id >= 4294967296000L) {
            String key = Long.toString(id);
            // an image of a web app that its app cache (WebAppCache) keeps is shown from there: the proxy does not send it
            MarkupPage page = getPage();
            byte[] data;
            if (cache.getFrames(key) == null && page != null && page.hasCachedId(id)
                    && (data = page.readCachedBytes(id)) != null) {
                // as a part received (MarkupPage.onLoaded): loaded, then its bytes
                cache.bind(cache.getIndex(key), null);
                cache.putData(key, page.getCachedSize(id), data);
            }
            cache.addObserver(key, this.widget);
            // the image is there already (the cache is the previous page's, or the app cache's): the view takes its
            // size now, as it does when the image arrives later (ImageCache.storeTile)
            Image[] frames;
            if (isPositioned() && (frames = cache.getFrames(key)) != null) {
                this.widget.updatePosition(frames[0].getWidth(), frames[0].getHeight(), false);
            }
        } else {
            cache.attachWidget((int) id, this.widget);
        }
    }

    /**
     * A copy of the element without its children.
     */
    public Element copy() {
        return new Element(this);
    }

    /**
     * Puts the values of a repeater row into the "&$name;" references of the string attributes.
     */
    public void wrap(MarkupPage page, DataSource source) {
        if (source == null || this.data == null) {
            return;
        }
        if (wrapBuffer == null) {
            wrapBuffer = new char[256];
        }
        byte[] bytes = this.data;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 32);
        int offset = 0;
        try {
            while (offset < bytes.length) {
                int key = (bytes[offset] << 8 | bytes[offset + 1] & 0xFF) & 0xFFFF;
                int size = key >> 12 & 0xF;
                int start = offset + 2;
                if (size == 0) {
                    size = (bytes[start] << 8 | bytes[start + 1] & 0xFF) + 2;
                    char[] chars = SharedByteBuffer.readUtf8(key, offset, bytes).toCharArray();
                    int length = AttributeMap.decodeInto(source, chars, 0, chars.length, wrapBuffer, true);
                    if (length > 0) {
                        byte[] text = new String(wrapBuffer, 0, length).getBytes("UTF-8");
                        out.write(key >> 8);
                        out.write(key);
                        out.write(text.length >> 8);
                        out.write(text.length);
                        out.write(text);
                        offset = start + size;
                        continue;
                    }
                }
                out.write(bytes, offset, start + size - offset);
                offset = start + size;
            }
        } catch (IOException e) {
            return;
        }
        this.data = out.toByteArray();
        this.styles = null;
        if (this.pending != null) {
            AttributeMap filled = new AttributeMap();
            for (int i = 0; i < this.pending.size(); i++) {
                char[] chars = this.pending.getStringAt(i).toCharArray();
                int length = AttributeMap.decodeInto(source, chars, 0, chars.length, wrapBuffer, false);
                filled.put(this.pending.getCodeAt(i), new String(wrapBuffer, 0, length));
            }
            AttributeMap template = this.pending;
            this.pending = null;
            readAttributes(filled);
            this.pending = template;
        }
    }

    /**
     * A repeater (tag 11851) fills itself with a copy of the children of its template element (attribute
     * 19) for every row of its data source (attribute 24).
     */
    private void expand(MarkupPage page) {
        String source = getString((short) 24, null);
        String templateId = getString((short) 19, null);
        if (source == null || templateId == null) {
            return;
        }
        if (this.template == null) {
            Element templateElement = page.lookupElement(templateId);
            if (templateElement == null) {
                return;
            }
            this.template = new Vector();
            for (TreeNode node = templateElement.firstChild; node != null; node = node.nextSibling) {
                this.template.addElement(node);
            }
        }
        DataSource rows;
        try {
            page.removeResource(source);
            rows = page.getResource(source);
        } catch (Exception e) {
            return;
        }
        clearChildren();
        int first = 0;
        int last = rows.size();
        if (rows.hasPaging()) {
            first = rows.getOffset();
            if (rows.getEndOffset() < last) {
                last = rows.getEndOffset();
            }
        }
        for (int row = first; row < last; row++) {
            rows.index = row;
            for (int i = 0; i < this.template.size(); i++) {
                appendChild(copyTree((Element) this.template.elementAt(i), page, rows));
            }
        }
    }

    private static Element copyTree(Element source, MarkupPage page, DataSource rows) {
        Element copy = source.copy();
        copy.wrap(page, rows);
        if (page != null && copy.isStoredField()) {
            // a form field of a row is a field of the page, as a parsed one is (complete)
            page.storeField(copy);
        }
        for (TreeNode node = source.firstChild; node != null; node = node.nextSibling) {
            copy.appendChild(copyTree((Element) node, page, rows));
        }
        return copy;
    }

    /**
     * Brings the element up to date with the state of its document (a repeater reads its rows again) and
     * lays its view out anew.
     */
    public final void render(MarkupPage page) {
        if (this.type == 11851) {
            expand(page);
        }
        if (this.widget != null) {
            LayoutWidget old = this.widget;
            LayoutWidget parentWidget = (LayoutWidget) old.parent;
            clearViews(this);
            createView();
            if (parentWidget != null) {
                parentWidget.replaceChild(old, this.widget);
                parentWidget.layoutChild(this.widget, true, true, true);
            }
        } else {
            attachView();
        }
    }

    private static void clearViews(Element element) {
        element.widget = null;
        for (TreeNode node = element.firstChild; node != null; node = node.nextSibling) {
            clearViews((Element) node);
        }
    }

    /**
     * Evaluates an expression (a fragment kept in the document variables): a copy of its content is put
     * into the context element, its text also into the given text run.
     */
    public static final void resolve(MarkupPage page, Element context, Element expression, TextSink text) {
        if (expression == null) {
            return;
        }
        for (TreeNode node = expression.firstChild; node != null; node = node.nextSibling) {
            Element copy = copyTree((Element) node, page, null);
            if (context != null) {
                page.replaceElement(context, copy);
                page.disposeElement(copy);
            }
            if (text != null && copy instanceof TextSink && ((TextSink) copy).chars != null) {
                char[] chars = ((TextSink) copy).chars;
                text.append(chars, 0, chars.length, false);
            }
        }
    }

    /**
     * Repaints the view of the element.
     */
    public final void repaint() {
        if (this.widget != null && this.widget.width > 0 && this.widget.height > 0) {
            this.widget.renderFull();
        }
    }

    private void relayout() {
        this.styles = null;
        if (this.nodeType == 2) {
            this.kind = boxKind();
        }
        if (this.widget != null) {
            LayoutWidget parentWidget = (LayoutWidget) this.widget.parent;
            if (parentWidget != null) {
                parentWidget.layoutChild(this.widget, true, true, true);
            } else {
                this.widget.invalidate();
                repaint();
            }
        }
    }

    // ---------------------------------------------------------------- attributes

    /**
     * Sets a string attribute, replacing the one held under the key.
     */
    private void putString(short key, String text) {
        byte[] bytes = this.data;
        int offset = bytes == null ? -1 : SharedByteBuffer.findAttribute(key, bytes, bytes.length);
        if (offset >= 0) {
            int length = bytes[offset + 2] << 8 | bytes[offset + 3] & 0xFF;
            int end = offset + 4 + length;
            byte[] rest = new byte[bytes.length - (end - offset)];
            System.arraycopy(bytes, 0, rest, 0, offset);
            System.arraycopy(bytes, end, rest, offset, bytes.length - end);
            this.data = rest.length == 0 ? null : rest;
        }
        if (text != null) {
            setData(getBuffer().putUtf8(key, text));
        }
    }

    public final int getWidthValue() {
        return getIntOrDefault((short) 8194, 0);
    }

    public final int getHeightValue() {
        return getIntOrDefault((short) 8193, 0);
    }

    public final long getImageId() {
        return getLongOrDefault((short) -32765, -1L);
    }

    public final long getBackgroundImageId() {
        return getLongOrDefault((short) -32766, -1L);
    }

    private String getSource() {
        return getString((short) 24, null);
    }

    /** A bundled image or one the page loads by address: src="file://name". */
    public final String getSrcUrl() {
        String src = getSource();
        if (src != null && src.startsWith("file://")) {
            return src.substring(7);
        }
        return null;
    }

    /** The image of the page itself (an image document): src="page://". */
    public final String getFallbackKey() {
        String src = getSource();
        if (src != null && src.startsWith("page://")) {
            return src;
        }
        return null;
    }

    /** An image of the theme, by name: a src without a scheme. */
    public final String getImageName() {
        String src = getSource();
        if (src != null && src.indexOf("://") < 0) {
            return src;
        }
        return null;
    }

    /** The name the page image cache keeps the image under. */
    public final String getImageKey() {
        return getImageName();
    }

    /** The name of the background image, which the page image cache may deliver. */
    public final String getBackgroundImageKey() {
        return getStringProp(3036, null);
    }

    public final boolean hasSource() {
        return getSource() != null || getImageId() != -1L;
    }

    public final boolean isImage() {
        return this.type == 11551 || this.type == 11667 && getInputType() == 9;
    }

    /**
     * Whether images that arrive for the element change its view.
     */
    public final boolean isPositioned() {
        return isImage() || getBackgroundImageId() != -1L || getBackgroundImageKey() != null;
    }

    // ---------------------------------------------------------------- style

    private byte[][] getStyles() {
        if (this.styles == null) {
            MarkupPage page = getPage();
            Vector found = new Vector();
            String classes = getString((short) 2, null);
            if (page != null && page.attributes != null) {
                if (classes != null) {
                    int start = 0;
                    int length = classes.length();
                    while (start < length) {
                        int end = classes.indexOf(' ', start);
                        if (end < 0) {
                            end = length;
                        }
                        if (end > start) {
                            Object style = page.attributes.get(classes.substring(start, end));
                            if (style instanceof byte[]) {
                                found.addElement(style);
                            }
                        }
                        start = end + 1;
                    }
                }
                if ((this.flags & 1) != 0 && this.type != 11729 && !hasClass("nohover")) {
                    Object style = page.attributes.get("hover");
                    if (style instanceof byte[]) {
                        found.addElement(style);
                    }
                }
            }
            byte[][] list = new byte[found.size()][];
            found.copyInto(list);
            if (page == null || page.attributes == null) {
                return list;
            }
            this.styles = list;
        }
        return this.styles;
    }

    private static boolean isInherited(int key) {
        int id = key & 0xFFF;
        for (int i = 0; i < INHERITED.length; i++) {
            if (INHERITED[i] == id) {
                return true;
            }
        }
        return false;
    }

    private Element parentElement() {
        return this.parent instanceof Element ? (Element) this.parent : null;
    }

    public final boolean hasProp(int key) {
        return PropertyParser.hasKey(key, getStyles());
    }

    public final int getIntProp(int key, int defaultValue) {
        if ((this.flags & 4) != 0) {
            MarkupPage page = getPage();
            MarkupPage.AnimationEntry animation;
            if (page != null && (animation = page.getAnimation(this, key)) != null) {
                return animation.currentValue;
            }
        }
        byte[][] list = getStyles();
        Element parentElement;
        if (!PropertyParser.hasKey(key, list) && isInherited(key) && (parentElement = parentElement()) != null) {
            return parentElement.getIntProp(key, defaultValue);
        }
        return PropertyParser.getInt(key, list, defaultValue);
    }

    /**
     * A colour, also when the style names one of the theme.
     */
    public final int getColorProp(int key, int defaultValue) {
        byte[][] list = getStyles();
        Element parentElement;
        if (!PropertyParser.hasKey(key, list) && !PropertyParser.hasKey(key & 0xFFF, list) && isInherited(key)
                && (parentElement = parentElement()) != null) {
            return parentElement.getColorProp(key, defaultValue);
        }
        return PropertyParser.lookupInt(key, list, defaultValue);
    }

    public final String getStringProp(int key, String defaultValue) {
        return PropertyParser.getString(key, getStyles(), defaultValue);
    }

    private Image[] imagesFor(int key, int width, int height, boolean scaled) {
        String name = getStringProp(key, null);
        if (name == null) {
            return null;
        }
        MarkupPage page = getPage();
        Image[] frames = null;
        if (page != null && page.imageCache != null) {
            frames = page.imageCache.getFrames(name);
        }
        if (frames == null) {
            Image image;
            if (scaled && width > 0 && height > 0) {
                image = ThemeResources.getInstance().getScaledImage(name, width, height);
            } else {
                image = ThemeResources.getInstance().getImage(name);
            }
            if (image != null) {
                frames = new Image[] { image };
            } else if (page != null && page.imageCache != null) {
                frames = page.imageCache.getFramesByUrl(name.startsWith("file://") ? name.substring(7) : name);
            }
        }
        return frames;
    }

    /** The skin of the element (property 1302), stretched over its box. */
    public final Image[] getBackgroundImages(short width, short height) {
        return imagesFor(1302, width, height, true);
    }

    /** The background-image of the element, placed by background-position and background-repeat. */
    public final Image[] getForegroundImages(short width, short height) {
        return imagesFor(3036, width, height, false);
    }

    /** display: none, or the HideClass of the scripts. */
    public final boolean isHidden() {
        return getIntProp(9378, 1455) == 1848;
    }

    /** Not in a document tree, or inside a hidden element. */
    public final boolean isDetached() {
        if (this.nodeType != 1 && this.parent == null) {
            return true;
        }
        for (Element node = parentElement(); node != null; node = node.parentElement()) {
            if (node.isHidden()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the view of the element is to be left out of layout. */
    public final boolean needsLayout() {
        return isHidden() || isDetached();
    }

    /** Whether the element is shown: neither it nor an element above it is hidden. */
    public final boolean isSelected() {
        for (Element node = this; node != null; node = node.parentElement()) {
            if (node.isHidden()) {
                return false;
            }
        }
        return true;
    }

    public final boolean isFloating() {
        int side = getIntProp(10812, 1848);
        return side == 2055 || side == 2556;
    }

    /** The document and text runs have no margins, borders and padding of their own. */
    public final boolean ignoresBoxStyle() {
        return this.nodeType != 2;
    }

    // ---------------------------------------------------------------- geometry of the view

    public final int contentWidth() {
        return this.widget == null || this.widget.width < 0 ? 0 : this.widget.width;
    }

    public final int contentHeight() {
        return this.widget == null || this.widget.height < 0 ? 0 : this.widget.height;
    }

    /** A horizontal offset into the view, in page coordinates. */
    public final int clampX(int x) {
        return this.widget == null ? x : this.widget.absoluteX(x);
    }

    /** A vertical offset into the view, in page coordinates. */
    public final int clampY(int y) {
        return this.widget == null ? y : this.widget.absoluteY(y);
    }

    /** Room for lines inside the view (a textarea adds no line below it). */
    public final int getInnerWidth() {
        if (this.widget == null || this.widget.height < 0) {
            return Integer.MAX_VALUE;
        }
        LayoutState state = this.widget.getLayout();
        return this.widget.height - state.borderTop - state.paddingTop - state.borderBottom - state.paddingBottom;
    }

    /**
     * What a long press on the element's image offers to download (ImageCache.getItemAt, Widget.fireEvent, dialog
     * 206): the address of the image, resolved against the page; null for a bundled image.
     */
    public final Object getBounds() {
        String src = getSource();
        if (src == null || src.trim().length() == 0 || src.trim().startsWith("file:")) {
            return null;
        }
        return HttpUtil.resolveUrl(getAnchorUrl(), src.trim());
    }

    /** Whether the focus of the element is drawn as the outlines of its rectangles. */
    public final boolean usesFocusRects() {
        return this.focusRect != null && (this.type == 3137 || this.type == 11163);
    }

    // ---------------------------------------------------------------- flags and classes

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void setFlag(int flag, boolean on) {
        byte old = this.flags;
        if (on) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
        if (((old ^ this.flags) & 1) != 0) {
            this.styles = null;
        }
    }

    public boolean hasClass(String name) {
        String classes = getString((short) 2, null);
        if (classes == null || name == null) {
            return false;
        }
        int start = 0;
        while ((start = classes.indexOf(name, start)) >= 0) {
            int end = start + name.length();
            if ((start == 0 || classes.charAt(start - 1) == ' ') && (end == classes.length() || classes.charAt(end) == ' ')) {
                return true;
            }
            start = end;
        }
        return false;
    }

    public final void addClass(String name) {
        if (name == null || hasClass(name)) {
            return;
        }
        String classes = getString((short) 2, null);
        putString((short) 2, classes == null || classes.length() == 0 ? name : classes + " " + name);
        relayout();
    }

    public boolean removeClass(String name) {
        if (!hasClass(name)) {
            return false;
        }
        String classes = getString((short) 2, "");
        StringBuffer rest = new StringBuffer();
        int start = 0;
        int length = classes.length();
        while (start < length) {
            int end = classes.indexOf(' ', start);
            if (end < 0) {
                end = length;
            }
            String item = classes.substring(start, end);
            if (item.length() > 0 && !item.equals(name)) {
                if (rest.length() > 0) {
                    rest.append(' ');
                }
                rest.append(item);
            }
            start = end + 1;
        }
        putString((short) 2, rest.length() == 0 ? null : rest.toString());
        relayout();
        return true;
    }

    /**
     * Puts class newName in the place of class oldName.
     */
    public final void swapClass(String oldName, String newName) {
        removeClass(oldName);
        addClass(newName);
    }

    /**
     * Which of the classes base0 .. base(count-1) the element carries, -1 for none.
     */
    public final int indexOfClass(String base, int count) {
        for (int i = 0; i < count; i++) {
            if (hasClass(base + i)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isFocusable() {
        if (isHidden() || isDisabled()) {
            return false;
        }
        switch (this.type) {
            case 3137:
            case 11163:
            case 11729:
            case 11844:
                return true;
            case 11667:
                return getInputType() != 7;
            default:
                return hasAction();
        }
    }

    public final void setEnabled(boolean enabled) {
        setFlag(this.type == 11729 ? 1 : 2, !enabled);
        repaint();
    }

    // ---------------------------------------------------------------- form field

    public final Object getKey() {
        return this;
    }

    public final FormField findByKey(Object key) {
        return key instanceof Element ? (Element) key : null;
    }

    public final int getTag() {
        return this.type;
    }

    public final int getInputType() {
        return getIntOrDefault((short) 4100, this.type == 11667 ? 1 : -1);
    }

    public final int getId() {
        return getIntOrDefault((short) 16387, -1);
    }

    public final int getIndex() {
        return getId();
    }

    public final String getName() {
        return getString((short) 27, null);
    }

    public final String getFieldName() {
        return getName();
    }

    /**
     * Input, select and option: the fields a page keeps to post (MarkupPage.storeField); PageParser stores a
     * textarea once its text is read.
     */
    private boolean isStoredField() {
        return this.type == 11667 || this.type == 11729 || this.type == 12554;
    }

    private boolean isTextField() {
        if (this.type == 11844) {
            return true;
        }
        int inputType;
        return this.type == 11667 && ((inputType = getInputType()) == 1 || inputType == 2 || inputType == 7 || inputType == 8);
    }

    /**
     * The current value: what the user typed into a text field, else the value attribute.
     */
    public final String getValue() {
        if (isTextField()) {
            MarkupPage page = getPage();
            String text;
            if (page != null && (text = page.getFieldText(this)) != null) {
                return text;
            }
            return this.type == 11844 ? getText() : getInitialValue();
        }
        return getString((short) 28, null);
    }

    public final void setValue(String text) {
        MarkupPage page = getPage();
        if (page != null) {
            page.commitText(this, text);
        }
    }

    /**
     * The value the form sends for the field.
     */
    public final String getSubmitValue() {
        if (this.type == 11729) {
            for (int i = 0; i < getOptionCount(); i++) {
                if (isSelected(i)) {
                    Element option = (Element) getOption(i);
                    String value = option.getString((short) 28, null);
                    return value != null ? value : option.getText();
                }
            }
            return "";
        }
        String value = getValue();
        if (value == null) {
            int inputType = getInputType();
            value = inputType == 3 || inputType == 4 ? "on" : "";
        }
        return value;
    }

    public final String getInitialValue() {
        return getString((short) 28, "");
    }

    /**
     * The text the element holds (a textarea's initial text, an option's label); an input's value.
     */
    public final String getText() {
        if (this.type == 11667) {
            return getString((short) 28, null);
        }
        StringBuffer text = new StringBuffer();
        appendText(this, text);
        return text.toString();
    }

    private static void appendText(TreeNode node, StringBuffer text) {
        for (TreeNode child = node.firstChild; child != null; child = child.nextSibling) {
            if (child instanceof TextSink) {
                char[] chars = ((TextSink) child).chars;
                if (chars != null) {
                    text.append(chars);
                }
            } else {
                appendText(child, text);
            }
        }
    }

    public final int getMaxLength() {
        return getIntOrDefault((short) 8204, -1);
    }

    public final long getSizeHint() {
        return -1L;
    }

    public boolean isReadOnly() {
        return (getIntOrDefault((short) 4101, 0) & 4) != 0;
    }

    public final boolean isDisabled() {
        return hasFlag(this.type == 11729 ? 1 : 2);
    }

    public final boolean isChecked() {
        return (this.type == 11667 || this.type == 12554) && (getIntOrDefault((short) 4101, 0) & 1) != 0;
    }

    public final boolean isMultiple() {
        return this.type == 11729 && (getIntOrDefault((short) 4101, 0) & 2) != 0;
    }

    public final int getOptionCount() {
        int count = 0;
        for (TreeNode node = this.firstChild; node != null; node = node.nextSibling) {
            if (node instanceof Element && ((Element) node).type == 12554) {
                count++;
            }
        }
        return count;
    }

    public final FormField getOption(int index) {
        for (TreeNode node = this.firstChild; node != null; node = node.nextSibling) {
            if (node instanceof Element && ((Element) node).type == 12554 && index-- == 0) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The option of a select box that is on, null for none. */
    public final Element getSelectedChild() {
        MarkupPage page = getPage();
        for (TreeNode node = this.firstChild; node != null; node = node.nextSibling) {
            if (node instanceof Element && ((Element) node).type == 12554 && page != null && page.isCheckedBox((Element) node)) {
                return (Element) node;
            }
        }
        return null;
    }

    public final boolean isSelected(int index) {
        MarkupPage page = getPage();
        FormField option = getOption(index);
        return option != null && page != null && page.isCheckedBox(option);
    }

    public final void setSelected(int index, boolean selected) {
        MarkupPage page = getPage();
        if (page == null) {
            return;
        }
        if (selected && !isMultiple()) {
            for (int i = getOptionCount() - 1; i >= 0; i--) {
                if (i != index) {
                    page.setCheckedFlag(getOption(i), false);
                }
            }
        }
        page.setCheckedFlag(getOption(index), selected);
        repaint();
    }

    /**
     * Copies the label of option index into the buffer; returns its length (which may exceed the buffer).
     */
    public final int copyValue(int index, char[] buffer) {
        FormField option = getOption(index);
        if (option == null) {
            return 0;
        }
        String text = option.getText();
        int length = text.length();
        if (length <= buffer.length) {
            text.getChars(0, length, buffer, 0);
        }
        return length;
    }

    public final int getX(int index) {
        return clampX(0);
    }

    public final int getY(int index) {
        return clampY(0);
    }

    public final boolean matches(FormField other) {
        return other == this;
    }

    public final void setAutoFilled(boolean state) {
        if (state) {
            repaint();
        }
    }

    /** The value changed: the view follows. */
    public final void invalidate() {
        relayout();
    }

    public final void markModified() {
        MarkupPage page = getPage();
        if (page != null) {
            page.changed = true;
        }
    }

    public final String getHref() {
        return getString((short) 4, null);
    }

    public final String getTarget() {
        return getString((short) 5, null);
    }

    public final String getFragment() {
        String href = getHref();
        return href != null && href.indexOf('#') >= 0 ? href : null;
    }

    /** The script run when the element is activated. */
    public final String getAction() {
        return getString((short) 3, null);
    }

    public final boolean isEnabled() {
        return !isDisabled();
    }

    public final boolean hasAction() {
        return getAction() != null;
    }

    public final boolean isLive() {
        return hasChangeHandler();
    }

    public final boolean isAutoSubmit() {
        return false;
    }

    public final boolean isFileInput() {
        return this.type == 11667 && getInputType() == 8;
    }

    /**
     * A link (or map area) with an address the browser opens itself (TitleBarPage.loadPlainUrl); one without
     * is a click the proxy resolves by the element's index (BrowserPage.handleFieldEvent).
     */
    public final boolean hasTarget() {
        return getHref() != null;
    }

    public final boolean hasChangeHandler() {
        return getString((short) 9, null) != null;
    }

    public final boolean isActive() {
        return isFocusable();
    }

    /** A link the phone opens itself (BrowserScreen.openExternal): mail, calls, streams, messages (LinkResolver). */
    public final boolean isBackLink() {
        String href = getHref();
        return href != null && (href.equals("mwl:back") || LinkResolver.resolve(href) != null);
    }

    public final boolean isExternal() {
        String target = getTarget();
        return target != null && target.equals("_blank");
    }

    /** Whether openExternal hands the address on as it is, not as a download through the proxy. */
    public final boolean isReload() {
        String href = getHref();
        return href != null && (href.equals(getAnchorUrl()) || LinkResolver.resolve(href) != null);
    }

    public final boolean isDownloadable() {
        return false;
    }

    public final boolean isActionable() {
        return hasAction() || getHref() != null;
    }
}
