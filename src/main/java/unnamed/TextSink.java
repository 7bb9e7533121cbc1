package unnamed;

public final class TextSink extends Element {
  private static char[] buffer = null;
  
  public char[] chars = null;
  
  public TextSink() {
    super((byte)3);
    this.kind = 2;
  }
  
  public TextSink(TextSink paramTextSink) {
    super(paramTextSink);
    this.chars = paramTextSink.chars;
  }
  
  public final Element copy() {
    return new TextSink(this);
  }
  
  public final void wrap(MarkupPage paramDocument, DataSource paramDataSource) {
    if (paramDataSource == null)
      return; 
    if (buffer == null)
      buffer = new char[256]; 
    int i = AttributeMap.decodeInto(paramDataSource, this.chars, 0, this.chars.length, buffer, true);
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
  
  public final void append(char[] paramArrayOfchar, int paramInt1, int paramInt2, boolean paramBoolean) {
    if (this.chars == null) {
      int i = paramInt2;
      if (paramBoolean)
        i++; 
      this.chars = new char[i];
      if (paramBoolean) {
        this.chars[0] = ' ';
        System.arraycopy(paramArrayOfchar, paramInt1, this.chars, 1, paramInt2);
      } else {
        System.arraycopy(paramArrayOfchar, paramInt1, this.chars, 0, paramInt2);
      } 
      return;
    } 
    char[] arrayOfChar = this.chars;
    int i = arrayOfChar.length + paramInt2;
    int j = 0;
    // insert a separating space unless the text already ends with whitespace
    if (paramBoolean && !StringUtil.isWhitespace(this.chars[arrayOfChar.length - 1])) {
      j = 1;
      i++;
    } 
    this.chars = new char[i];
    System.arraycopy(arrayOfChar, 0, this.chars, 0, arrayOfChar.length);
    if (j != 0)
      this.chars[arrayOfChar.length] = ' '; 
    System.arraycopy(paramArrayOfchar, paramInt1, this.chars, i - paramInt2, paramInt2);
  }
  
  public final char[] getChars() {
    String str;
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
