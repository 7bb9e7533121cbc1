package unnamed;

/**
 * The pointer navigator of a markup page (BrowserPage3): the focusable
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
  
  public MarkupPointerNavigator(BrowserPage paramBrowserPage) {
    super(paramBrowserPage);
  }
  
  /**
   * Finds the focusable element at page point (x, y). Returns true when it
   * is the current one already, so a pointer moving in steps goes on until
   * it reaches something new; with paramBoolean the found one becomes current.
   */
  public final boolean handleEvent(int paramInt1, int paramInt2, boolean paramBoolean) {
    Element element = elementAt(paramInt1, paramInt2);
    if (element == this.current)
      return true; 
    if (paramBoolean)
      setCurrent(element); 
    return false;
  }
  
  /* the last (innermost, topmost) focusable element whose view holds the point */
  private Element elementAt(int paramInt1, int paramInt2) {
    TreeNode treeNode = this.host.firstChild;
    Element element = null;
    while (treeNode != null) {
      if (treeNode instanceof Element) {
        Element element1 = (Element)treeNode;
        // an element inside a hidden one keeps the boxes of its last layout: it is not there
        if (element1.widget != null && element1.isFocusable() && !element1.isDetached() && element1.widget.hitTest(paramInt1, paramInt2))
          element = element1; 
      } 
      treeNode = this.host.getNextDepthFirst(treeNode);
    } 
    return element;
  }
  
  private void setCurrent(Element paramElement) {
    Element element = this.current;
    this.current = paramElement;
    this.rects.removeAllElements();
    if (paramElement != null && paramElement.widget != null)
      paramElement.widget.drawInto(this, 0, 0); 
    if (element != paramElement) {
      if (element != null)
        runEvent(element, (short)13); 
      if (paramElement != null)
        runEvent(paramElement, (short)12); 
    } 
  }
  
  /* queues the script the element keeps under the key (12 onfocus, 13 onblur, 14-17 navleft, navright, navup, navdown) */
  private boolean runEvent(Element paramElement, short paramShort) {
    String str = paramElement.getString(paramShort, null);
    if (str == null)
      return false; 
    ((BrowserPage3)this.host).enqueueRequest(str, paramElement.getString((short)18, null), paramShort);
    return true;
  }
  
  /** Adds a box of the current element to the highlight. */
  public final void setClip(Rect paramRect, boolean paramBoolean) {
    if (paramRect != null && paramRect.width > 0 && paramRect.height > 0)
      subtractRect(paramRect, paramBoolean); 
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
  public final void onEvent(FileList paramFileList, int paramInt1, int paramInt2) {
    if (paramFileList instanceof Element) {
      setCurrent((Element)paramFileList);
      return;
    } 
    handleEvent(paramInt1, paramInt2, true);
  }
  
  /**
   * FIRE on the page, or a soft key on a soft-key bar (1099, 1100, and 1104
   * for the middle key, DisplayScreen.handleKeyAction), activates the current
   * element: its onclick script is queued like the page's other event scripts
   * (BrowserPage3.enqueueRequest; sendEvent is the run-once path of a page
   * being hidden, which drops loadURL and callbacks); links and form
   * fields go the way of the fields of paint-command pages
   * (BrowserPage.handleFieldEvent, as PaintPointerNavigator does). A bar key lets go of
   * the element after its press. An arrow key runs the element's navleft,
   * navright, navup or navdown script instead of moving the focus, when it has one.
   * FIRE itself acts when it is let go (isHeld): held for a long press, it
   * offers the link or image instead (isTouched, Widget.fireEvent).
   */
  public final boolean onKeyAction(int paramInt1, int paramInt2) {
    super.onKeyAction(paramInt1, paramInt2);
    Element element = this.current;
    if (paramInt1 == 1029) {
      this.firePressed = true;
      this.pressed = element;
      this.pressedAction = paramInt2;
      return (element != null);
    } 
    if (element == null)
      return false; 
    if (paramInt1 == 1099 || paramInt1 == 1100 || paramInt1 == 1104) {
      // a page under a bar gets the soft keys too (TitleBarPage.onPointerPressed): only a bar, loaded from a
      // resource path (DisplayScreen.loadContent), presses its element
      if (this.host.baseUrl == null || !this.host.baseUrl.startsWith("/"))
        return false; 
      setCurrent(null);
      paramInt1 = 1029;
    } 
    if (paramInt1 == 1029 && runEvent(element, (short)3))
      return true; 
    if (paramInt1 >= 1030 && paramInt1 <= 1033)
      return runEvent(element, (short)((paramInt1 == 1030) ? 14 : ((paramInt1 == 1031) ? 15 : ((paramInt1 == 1032) ? 16 : 17)))); 
    return this.host.handleFieldEvent(paramInt1, paramInt2, element);
  }
  
  public final Element getChild() {
    return this.current;
  }
  
  public final boolean isModal() {
    return (this.current != null);
  }
  
  public final boolean checkSlot(int paramInt) {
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
    int i = this.current.getInputType();
    return (i == 1 || i == 2);
  }
  
  public final boolean isPressedOnly() {
    return (this.current != null);
  }
  
  /** FIRE let go: a short press activates the element it was pressed on, a long one offers it. */
  public final boolean isHeld(int paramInt1, int paramInt2) {
    Element element = this.pressed;
    if (paramInt1 == 1029 && this.firePressed) {
      this.firePressed = false;
      this.pressed = null;
      if (consumeHold(paramInt1, paramInt2)) {
        offer(element);
        return true;
      } 
      this.holdStartTime = -1L;
      if (element == null)
        return false; 
      if (!runEvent(element, (short)3))
        this.host.handleFieldEvent(paramInt1, this.pressedAction, element); 
      return true;
    } 
    return consumeHold(paramInt1, paramInt2);
  }
  
  /** FIRE repeated while held: once held long enough, the element is offered. */
  public final boolean isTouched(int paramInt1, int paramInt2) {
    Element element = this.pressed;
    if (paramInt1 == 1029 && this.firePressed && consumeHold(paramInt1, paramInt2)) {
      this.firePressed = false;
      this.pressed = null;
      offer(element);
      return true;
    } 
    return isHoldReady(paramInt1, paramInt2);
  }
  
  /**
   * A long press: the link and the image under the pointer (the address
   * ImageCache.getItemAt gives) are offered to open or download (dialog 206).
   */
  private void offer(Element paramElement) {
    ScrollPane scrollPane = this.host.viewport;
    this.dragPayload = (scrollPane == null) ? null : getAttribute(scrollPane.cursorX, scrollPane.cursorY);
    fireEvent(paramElement);
  }
}
