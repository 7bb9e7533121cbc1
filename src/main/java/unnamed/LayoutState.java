package unnamed;

public final class LayoutState implements UiConstants {
  public int baseline = 0;
  
  public int column = 0;
  
  public int depth = 0;
  
  public short minWidth = 0;
  
  public short minHeight = 0;
  
  public boolean widthSet = false;
  
  public LayoutWidget prevNode = null;
  
  public LayoutWidget nextNode = null;
  
  public LayoutWidget parentNode = null;
  
  public LayoutWidget firstNode = null;
  
  public boolean laidOut = false;
  
  public int index = -1;
  
  public int flags = 0;
  
  public int paddingTop;
  
  public int paddingBottom;
  
  public int paddingLeft;
  
  public int paddingRight;
  
  public int borderTop;
  
  public int borderBottom;
  
  public int borderLeft;
  
  public int borderRight;
  
  public int marginTop;
  
  public int layoutMode;
  
  public int marginBottom;
  
  public int lineSpacing;
  
  public int fontIndex = -1;
  
  public int colorIndex = -1;
  
  public int styleIndex = -1;
  
  public int backgroundColor = 2055;
  
  public LayoutWidget[][] cells;
  
  public int[] rowHeights;
  
  public int[] columnWidths;
  
  public int[] offsets;
  
  public boolean[] visible;
  
  public Metrics metrics = null;
  
  public final void resetMetrics() {
    this.metrics = new Metrics();
  }
  
  public final void measure(LayoutWidget paramImageObserver) {
    this.borderTop = 0;
    this.borderBottom = 0;
    this.borderLeft = 0;
    this.borderRight = 0;
    this.paddingTop = 0;
    this.paddingBottom = 0;
    this.paddingLeft = 0;
    this.paddingRight = 0;
    this.marginTop = 0;
    this.layoutMode = 0;
    this.marginBottom = 0;
    this.lineSpacing = 0;
    if (paramImageObserver.isProxied()) {
      this.layoutMode = 3;
      return;
    } 
    if (paramImageObserver.props != null) {
      Element element = paramImageObserver.props;
      int tag = element.tag;
      switch (tag) {
        case 11667:
        case 11729:
        case 11844: {
          boolean bordered = (tag == 11729 || tag == 11844);
          if (!bordered && !element.isBlock()) {
            int j = element.getDisplayType();
            bordered = (j == 10 || j == 5 || j == 6 || j == 1 || j == 2 || j == 8);
          } 
          if (bordered) {
            this.borderTop = 1;
            this.borderBottom = 1;
            this.borderLeft = 1;
            this.borderRight = 1;
          } 
          this.layoutMode = 1;
          this.lineSpacing = 1;
          return;
        } 
        case 12022:
        case 12670:
          this.lineSpacing = 30;
          break;
        default:
          break;
      } 
    } 
  }
  
  public final short clampMinWidth(int paramInt) {
    if (this.minWidth > paramInt)
      return this.minWidth; 
    return (short)paramInt;
  }
  
  public final void updateMinWidth(int paramInt) {
    if (paramInt > this.minWidth) {
      this.minWidth = (short)paramInt;
      if (this.minWidth > 0)
        this.widthSet = true; 
    } 
  }
}
