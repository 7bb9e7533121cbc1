/*
 * Holds one entry's value, an optional label and a selection flag, plus position numbers and the
 * owning page. The shorter constructors set all four positions to zero.
 */
package unnamed;

public final class PageElement {
   public String value;
   public String label;
   public boolean selected = false;
   public int start;
   public int end;
   public int line;
   public int span;
   public BrowserPage page;

   public PageElement(String value, int start, int end, int line, int span) {
      this.value = value;
      this.start = start;
      this.end = end;
      this.line = line;
      this.span = span;
   }

   public PageElement(String value) {
      this(value, 0, 0, 0, 0);
   }

   public PageElement(String value, String label, boolean isThisRowSelected) {
      this(value);
      this.label = label;
      this.selected = isThisRowSelected;
   }
}
