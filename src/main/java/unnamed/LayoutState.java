/*
 * Mutable scratch record for laying out one box: the line cursor and baseline, the current line's
 * widgets, the box's padding, border and margin, and table row and column arrays. measure
 * overwrites the edge values for each widget, and the baseline helpers keep the line's baseline at
 * its maximum.
 */
package unnamed;

public final class LayoutState implements UiConstants {
  public int cursorX = 0;
  
  public int cursorY = 0;
  
  public int lineHeight = 0;
  
  public short baseline = 0;
  
  public short descent = 0;
  
  public boolean verticalAlignPending = false;
  
  public LayoutWidget lineStart = null;
  
  public LayoutWidget lineEnd = null;
  
  public LayoutWidget parentNode = null;
  
  public LayoutWidget firstNode = null;
  
  public boolean floatPlaced = false;
  
  public int contentWidth = -1;
  
  public int contentHeight = 0;
  
  public int paddingTop;
  
  public int paddingBottom;
  
  public int paddingLeft;
  
  public int paddingRight;
  
  public int borderTop;
  
  public int borderBottom;
  
  public int borderLeft;
  
  public int borderRight;
  
  public int marginTop;
  
  public int marginRight;
  
  public int marginBottom;
  
  public int marginLeft;
  
  public int specifiedWidth = -1;
  
  public int specifiedHeight = -1;
  
  public int minHeight = -1;
  
  public int textAlign = 2055;
  
  public LayoutWidget[][] cells;
  
  public int[] rowHeights;
  
  public int[] columnWidths;
  
  public int[] columnMaxWidths;
  
  public boolean[] fixedColumns;
  
  public ReorderList lineItems = null;
  
  /**
   * Only the line item list is replaced; cursor, baseline and edges keep their values.
   */
  public final void reset() {
    this.lineItems = new ReorderList();
  }
  
  public final void measure(LayoutWidget widget) {
    // Every edge is zeroed first, so values from the previous widget never carry over. Proxied
    // widgets get only a right margin of 3.
    this.borderTop = 0;
    this.borderBottom = 0;
    this.borderLeft = 0;
    this.borderRight = 0;
    this.paddingTop = 0;
    this.paddingBottom = 0;
    this.paddingLeft = 0;
    this.paddingRight = 0;
    this.marginTop = 0;
    this.marginRight = 0;
    this.marginBottom = 0;
    this.marginLeft = 0;
    if (widget.isProxied()) {
      this.marginRight = 3;
      return;
    } 
    if (widget.props != null) {
      Element element = widget.props;
      int tag = element.type;
      switch (tag) {
        case 11667:
        case 11729:
        case 11844: {
          // Tags 11729 and 11844 are always bordered; 11667 is bordered only when it is not an
          // image and its input type is 10, 5, 6, 1, 2 or 8. All three get 1-pixel left and right
          // margins and return early.
          boolean bordered = (tag == 11729 || tag == 11844);
          if (!bordered && !element.isImage()) {
            int inputType = element.getInputType();
            bordered = (inputType == 10 || inputType == 5 || inputType == 6 || inputType == 1 || inputType == 2 || inputType == 8);
          } 
          if (bordered) {
            this.borderTop = 1;
            this.borderBottom = 1;
            this.borderLeft = 1;
            this.borderRight = 1;
          } 
          this.marginRight = 1;
          this.marginLeft = 1;
          return;
        } 
        case 12022:
        case 12670:
          this.marginLeft = 30;
          break;
        default:
          break;
      } 
    } 
  }
  
  /**
   * Returns the larger baseline without storing it.
   */
  public final short alignBaseline(int newBaseline) {
    if (this.baseline > newBaseline)
      return this.baseline; 
    return (short)newBaseline;
  }
  
  public final void extendBaseline(int newBaseline) {
    // Example: baseline 10, extendBaseline(14) stores 14 and sets verticalAlignPending; a later 8
    // changes nothing. The flag is not cleared here.
    if (newBaseline > this.baseline) {
      this.baseline = (short)newBaseline;
      if (this.baseline > 0)
        this.verticalAlignPending = true; 
    } 
  }
}
