package unnamed;

/**
 * The attributes of one start tag, as the tokenizer hands them to the page
 * parser: a small list of (name code, value) pairs. The name code is the
 * hash CharMapper gives an attribute name (see CharMapper.attributeCode);
 * values are kept as the strings written in the markup, entities already
 * decoded. The tokenizer reuses one map for every tag.
 */
public final class AttributeMap {
  private int[] codes = new int[8];
  
  private String[] values = new String[8];
  
  private int count = 0;
  
  public AttributeMap() {}
  
  /**
   * Sets the value of attribute paramInt. An attribute written twice in one tag keeps its first value, as
   * HTML parsers do (BrowserScreen.getFaviconKey writes onclick twice on a favourite: open, then its menu).
   */
  public final void put(int paramInt, String paramString) {
    for (int i = 0; i < this.count; i++) {
      if (this.codes[i] == paramInt)
        return; 
    } 
    if (this.count == this.codes.length) {
      int[] arrayOfInt = new int[this.count * 2];
      String[] arrayOfString = new String[this.count * 2];
      System.arraycopy(this.codes, 0, arrayOfInt, 0, this.count);
      System.arraycopy(this.values, 0, arrayOfString, 0, this.count);
      this.codes = arrayOfInt;
      this.values = arrayOfString;
    } 
    this.codes[this.count] = paramInt;
    this.values[this.count] = paramString;
    this.count++;
  }
  
  public final void set(int paramInt, String paramString) {
    put(paramInt, paramString);
  }
  
  public final int indexOf(int paramInt) {
    for (int i = 0; i < this.count; i++) {
      if (this.codes[i] == paramInt)
        return i; 
    } 
    return -1;
  }
  
  /** The value of attribute paramInt, or null when the tag lacks it. */
  public final String getString(int paramInt) {
    int i = indexOf(paramInt);
    return (i < 0) ? null : this.values[i];
  }
  
  public final boolean has(int paramInt) {
    return (indexOf(paramInt) >= 0);
  }
  
  /** Whether attribute paramInt is present and equals paramString. */
  public final boolean matches(int paramInt, String paramString, boolean paramBoolean) {
    String str = getString(paramInt);
    if (str == null || paramString == null)
      return false; 
    return paramBoolean ? str.equals(paramString) : str.equalsIgnoreCase(paramString);
  }
  
  /** Number of attributes held. */
  public final int size() {
    return this.count;
  }
  
  /** Name code of the attribute at position paramInt (0 .. size()-1). */
  public final int getCodeAt(int paramInt) {
    return this.codes[paramInt];
  }
  
  /** Value of the attribute at position paramInt, or null when out of range. */
  public final String getStringAt(int paramInt) {
    if (paramInt < 0 || paramInt >= this.count)
      return null; 
    return this.values[paramInt];
  }
  
  public final void clear() {
    for (int i = 0; i < this.count; i++)
      this.values[i] = null; 
    this.count = 0;
  }
  
  /**
   * Copies paramInt2 chars of paramArrayOfchar1 from paramInt1 into
   * paramArrayOfchar2, replacing every "&$name;" with the value the data
   * source (a repeater row) has for name. References the source does not
   * know are copied as written. The result is cut at the output length.
   * Returns the number of chars written; when paramBoolean is set and no
   * reference was replaced, returns 0 so the caller keeps its own text.
   */
  public static final int decodeInto(DataSource paramDataSource, char[] paramArrayOfchar1, int paramInt1, int paramInt2, char[] paramArrayOfchar2, boolean paramBoolean) {
    if (paramArrayOfchar1 == null)
      return 0; 
    int i = paramInt1 + paramInt2;
    int j = 0;
    boolean bool = false;
    int k = paramInt1;
    while (k < i && j < paramArrayOfchar2.length) {
      char c = paramArrayOfchar1[k];
      if (c == '&' && k + 1 < i && paramArrayOfchar1[k + 1] == '$') {
        int m = k + 2;
        while (m < i && paramArrayOfchar1[m] != ';' && paramArrayOfchar1[m] != '&' && m - k < 64)
          m++; 
        if (m < i && paramArrayOfchar1[m] == ';' && m > k + 2) {
          String str = (paramDataSource == null) ? null : paramDataSource.getValue(new String(paramArrayOfchar1, k + 2, m - k - 2));
          if (str != null) {
            int n = str.length();
            if (n > paramArrayOfchar2.length - j)
              n = paramArrayOfchar2.length - j; 
            str.getChars(0, n, paramArrayOfchar2, j);
            j += n;
            k = m + 1;
            bool = true;
            continue;
          } 
        } 
      } 
      paramArrayOfchar2[j++] = c;
      k++;
    } 
    if (paramBoolean && !bool)
      return 0; 
    return j;
  }
}
