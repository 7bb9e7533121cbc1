/*
 * Text node of the markup tree: it stores its characters as a char array, grows it through append
 * with optional single-space separation, rewrites it through wrap, and renders through a TextBlock
 * view.
 */
package unnamed;

public final class TextSink extends Element {
  /**
   * Shared by every instance as the decode target of wrap, 256 chars long.
   */
  private static char[] buffer = null;
  
  public char[] chars = null;
  
  public TextSink() {
    super((byte)3);
    this.kind = 2;
  }
  
  public TextSink(TextSink source) {
    super(source);
    // The array is shared, not copied; append and wrap install new arrays, so neither changes the
    // source's text.
    this.chars = source.chars;
  }
  
  public final Element copy() {
    return new TextSink(this);
  }
  
  public final void wrap(MarkupPage page, DataSource dataSource) {
    if (dataSource == null)
      return; 
    if (buffer == null)
      buffer = new char[256]; 
    // Needs chars set. When decoding yields 0 characters the old text is kept.
    int i = AttributeMap.decodeInto(dataSource, this.chars, 0, this.chars.length, buffer, true);
    if (i > 0) {
      this.chars = new char[i];
      System.arraycopy(buffer, 0, this.chars, 0, i);
    } 
  }
  
  public final LayoutWidget createView() {
    this.widget = new TextBlock(this);
    this.widget.setFlag(1, true);
    return this.widget;
  }
  
  public final void append(char[] text, int offset, int length, boolean separate) {
    if (this.chars == null) {
      int i = length;
      if (separate)
        i++; 
      this.chars = new char[i];
      if (separate) {
        this.chars[0] = ' ';
        System.arraycopy(text, offset, this.chars, 1, length);
      } else {
        System.arraycopy(text, offset, this.chars, 0, length);
      } 
      return;
    } 
    char[] arrayOfChar = this.chars;
    int i = arrayOfChar.length + length;
    int j = 0;
    // insert a separating space unless the text already ends with whitespace
    if (separate && !StringUtil.isWhitespace(this.chars[arrayOfChar.length - 1])) {
      j = 1;
      i++;
    } 
    this.chars = new char[i];
    System.arraycopy(arrayOfChar, 0, this.chars, 0, arrayOfChar.length);
    if (j != 0)
      this.chars[arrayOfChar.length] = ' '; 
    System.arraycopy(text, offset, this.chars, i - length, length);
  }
  
  public final char[] getChars() {
    String str;
    // A parent of type 11844 that has a value overrides the stored text.
    if (this.parent != null && ((Element)this.parent).type == 11844 && (str = ((Element)this.parent).getValue()) != null)
      return str.toCharArray(); 
    return this.chars;
  }
  
  public final boolean hasBrackets() {
    for (int i = 0; i < this.chars.length; i++) {
      if (this.chars[i] == '(' || this.chars[i] == ')' || this.chars[i] == '{' || this.chars[i] == '}' || this.chars[i] == '[' || this.chars[i] == ']' || this.chars[i] == '>' || this.chars[i] == '<')
        return true; 
    } 
    return false;
  }
  
  public final String toString() {
    return new String(this.chars);
  }
}
