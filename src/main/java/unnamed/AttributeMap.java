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
   * Sets the value of attribute code. An attribute written twice in one tag keeps its first value, as
   * HTML parsers do (BrowserScreen.buildListMarkup writes onclick twice on a favourite: open, then its menu).
   */
  public final void put(int code, String value) {
    for (int i = 0; i < this.count; i++) {
      if (this.codes[i] == code)
        return; 
    } 
    if (this.count == this.codes.length) {
      int[] grownCodes = new int[this.count * 2];
      String[] grownValues = new String[this.count * 2];
      System.arraycopy(this.codes, 0, grownCodes, 0, this.count);
      System.arraycopy(this.values, 0, grownValues, 0, this.count);
      this.codes = grownCodes;
      this.values = grownValues;
    } 
    this.codes[this.count] = code;
    this.values[this.count] = value;
    this.count++;
  }
  
  public final void set(int code, String value) {
    put(code, value);
  }
  
  public final int indexOf(int code) {
    for (int i = 0; i < this.count; i++) {
      if (this.codes[i] == code)
        return i; 
    } 
    return -1;
  }
  
  /** The value of attribute code, or null when the tag lacks it. */
  public final String getString(int code) {
    int i = indexOf(code);
    return (i < 0) ? null : this.values[i];
  }
  
  public final boolean has(int code) {
    return (indexOf(code) >= 0);
  }
  
  /** Whether attribute code is present and equals value. */
  public final boolean matches(int code, String value, boolean caseSensitive) {
    String str = getString(code);
    if (str == null || value == null)
      return false; 
    return caseSensitive ? str.equals(value) : str.equalsIgnoreCase(value);
  }
  
  /** Number of attributes held. */
  public final int size() {
    return this.count;
  }
  
  /** Name code of the attribute at position index (0 .. size()-1). */
  public final int getCodeAt(int index) {
    return this.codes[index];
  }
  
  /** Value of the attribute at position index, or null when out of range. */
  public final String getStringAt(int index) {
    if (index < 0 || index >= this.count)
      return null; 
    return this.values[index];
  }
  
  public final void clear() {
    for (int i = 0; i < this.count; i++)
      this.values[i] = null; 
    this.count = 0;
  }
  
  /**
   * Copies length chars from chars[offset] on into
   * out, replacing every "&$name;" with the value the data
   * source (a repeater row) has for name. References the source does not
   * know are copied as written. The result is cut at the output length.
   * Returns the number of chars written; when onlyIfReplaced is set and no
   * reference was replaced, returns 0 so the caller keeps its own text.
   */
  public static final int decodeInto(DataSource source, char[] chars, int offset, int length, char[] out, boolean onlyIfReplaced) {
    if (chars == null)
      return 0; 
    int end = offset + length;
    int written = 0;
    boolean replaced = false;
    int pos = offset;
    while (pos < end && written < out.length) {
      char c = chars[pos];
      if (c == '&' && pos + 1 < end && chars[pos + 1] == '$') {
        int nameEnd = pos + 2;
        while (nameEnd < end && chars[nameEnd] != ';' && chars[nameEnd] != '&' && nameEnd - pos < 64)
          nameEnd++; 
        if (nameEnd < end && chars[nameEnd] == ';' && nameEnd > pos + 2) {
          String value = (source == null) ? null : source.getValue(new String(chars, pos + 2, nameEnd - pos - 2));
          if (value != null) {
            int n = value.length();
            if (n > out.length - written)
              n = out.length - written; 
            value.getChars(0, n, out, written);
            written += n;
            pos = nameEnd + 1;
            replaced = true;
            continue;
          } 
        } 
      } 
      out[written++] = c;
      pos++;
    } 
    if (onlyIfReplaced && !replaced)
      return 0; 
    return written;
  }
}
