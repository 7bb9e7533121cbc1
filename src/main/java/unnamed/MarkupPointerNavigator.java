package unnamed;

/**
 * The pointer navigator of a markup page (MarkupPage): the focusable
 * element under the pointer becomes the current one, and the boxes of its
 * view (drawn into this navigator by LayoutWidget.drawInto) are the
 * highlight. Paint-command pages use PaintPointerNavigator instead.
 */
public final class MarkupPointerNavigator extends Widget {
  /** The focusable element under the pointer, or null. */
  public Element current = null;
  
  /** Whether FIRE is held (onKeyAction), the element it was pressed on (or null) and its game action. */
  private boolean firePressed = false;
  
  private Element pressed = null;
  
  private int pressedAction;
  
  public MarkupPointerNavigator(BrowserPage page) {
    super(page);
  }
  
  /**
   * Finds the focusable element at page point (x, y). Returns true when it
   * is the current one already, so a pointer moving in steps goes on until
   * it reaches something new; with select the found one becomes current.
   */
  public final boolean handleEvent(int x, int y, boolean select) {
    Element element = elementAt(x, y);
    if (element == this.current)
      return true; 
    if (select)
      setCurrent(element); 
    return false;
  }
  
  /* the last (innermost, topmost) focusable element whose view holds the point */
  private Element elementAt(int x, int y) {
    TreeNode treeNode = this.host.firstChild;
    Element element = null;
    while (treeNode != null) {
      if (treeNode instanceof Element) {
        Element candidate = (Element)treeNode;
        // an element inside a hidden one keeps the boxes of its last layout: it is not there
        if (candidate.widget != null && candidate.isFocusable() && !candidate.isDetached() && candidate.widget.hitTest(x, y))
          element = candidate; 
      } 
      treeNode = this.host.getNextDepthFirst(treeNode);
    } 
    return element;
  }
  
  private void setCurrent(Element element) {
    Element previous = this.current;
    this.current = element;
    this.rects.removeAllElements();
    if (element != null && element.widget != null)
      element.widget.drawInto(this, 0, 0); 
    if (previous != element) {
      if (previous != null)
        runEvent(previous, (short)13); 
      if (element != null)
        runEvent(element, (short)12); 
    } 
  }
  
  /* queues the script the element keeps under the key (12 onfocus, 13 onblur, 14-17 navleft, navright, navup, navdown) */
  private boolean runEvent(Element element, short key) {
    String script = element.getString(key, null);
    if (script == null)
      return false; 
    ((MarkupPage)this.host).enqueueRequest(script, element.getString((short)18, null), key);
    return true;
  }
  
  /** Adds a box of the current element to the highlight. */
  public final void setClip(Rect rect, boolean markNew) {
    if (rect != null && rect.width > 0 && rect.height > 0)
      subtractRect(rect, markNew); 
  }
  
  /** Lays the highlight again over the current element (its boxes may have moved). */
  public final void onDetach() {
    setCurrent(this.current);
  }
  
  /** Lets go of the current element; the next pointer move finds a new one. */
  public final void onAttach() {
    setCurrent(null);
  }
  
  /** Makes a field the current element (ScrollPane.setFocusTarget). */
  public final void onEvent(FormField field, int x, int y) {
    if (field instanceof Element) {
      setCurrent((Element)field);
      return;
    } 
    handleEvent(x, y, true);
  }
  
  /**
   * FIRE on the page, or a soft key on a soft-key bar (1099, 1100, and 1104
   * for the middle key, DisplayScreen.handleKeyAction), activates the current
   * element: its onclick script is queued like the page's other event scripts
   * (MarkupPage.enqueueRequest; sendEvent is the run-once path of a page
   * being hidden, which drops loadURL and callbacks); links and form
   * fields go the way of the fields of paint-command pages
   * (BrowserPage.handleFieldEvent, as PaintPointerNavigator does). A bar key lets go of
   * the element after its press. An arrow key runs the element's navleft,
   * navright, navup or navdown script instead of moving the focus, when it has one.
   * FIRE itself acts when it is let go (isHeld): held for a long press, it
   * offers the link or image instead (isTouched, Widget.fireEvent).
   */
  public final boolean onKeyAction(int key, int action) {
    super.onKeyAction(key, action);
    Element element = this.current;
    if (key == 1029) {
      this.firePressed = true;
      this.pressed = element;
      this.pressedAction = action;
      return (element != null);
    } 
    if (element == null)
      return false; 
    if (key == 1099 || key == 1100 || key == 1104) {
      // a page under a bar gets the soft keys too (TitleBarPage.onKeyPressed): only a bar, loaded from a
      // resource path (DisplayScreen.loadContent), presses its element
      if (this.host.baseUrl == null || !this.host.baseUrl.startsWith("/"))
        return false; 
      setCurrent(null);
      key = 1029;
    } 
    if (key == 1029 && runEvent(element, (short)3))
      return true; 
    if (key >= 1030 && key <= 1033)
      return runEvent(element, (short)((key == 1030) ? 14 : ((key == 1031) ? 15 : ((key == 1032) ? 16 : 17)))); 
    return this.host.handleFieldEvent(key, action, element);
  }
  
  public final Element getChild() {
    return this.current;
  }
  
  public final boolean isModal() {
    return (this.current != null);
  }
  
  public final boolean checkSlot(int slot) {
    return false;
  }
  
  public final boolean isHidden() {
    return (this.current == null);
  }
  
  /** Text fields and text areas show the edit pointer. */
  public final boolean isHovered() {
    if (this.current == null)
      return false; 
    if (this.current.type == 11844)
      return true; 
    if (this.current.type != 11667)
      return false; 
    int inputType = this.current.getInputType();
    return (inputType == 1 || inputType == 2);
  }
  
  public final boolean isPressedOnly() {
    return (this.current != null);
  }
  
  /** FIRE let go: a short press activates the element it was pressed on, a long one offers it. */
  public final boolean isHeld(int key, int action) {
    Element element = this.pressed;
    if (key == 1029 && this.firePressed) {
      this.firePressed = false;
      this.pressed = null;
      if (consumeHold(key, action)) {
        offer(element);
        return true;
      } 
      this.holdStartTime = -1L;
      if (element == null)
        return false; 
      if (!runEvent(element, (short)3))
        this.host.handleFieldEvent(key, this.pressedAction, element); 
      return true;
    } 
    return consumeHold(key, action);
  }
  
  /** FIRE repeated while held: once held long enough, the element is offered. */
  public final boolean isTouched(int key, int action) {
    Element element = this.pressed;
    if (key == 1029 && this.firePressed && consumeHold(key, action)) {
      this.firePressed = false;
      this.pressed = null;
      offer(element);
      return true;
    } 
    return isHoldReady(key, action);
  }
  
  /**
   * A long press: the link and the image under the pointer (the address
   * ImageCache.getItemAt gives) are offered to open or download (dialog 206).
   */
  private void offer(Element element) {
    ScrollPane scrollPane = this.host.viewport;
    this.dragPayload = (scrollPane == null) ? null : getAttribute(scrollPane.cursorX, scrollPane.cursorY);
    fireEvent(element);
  }
}
