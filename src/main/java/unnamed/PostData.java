package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Form fields to post: name=value pairs written out as an
 * application/x-www-form-urlencoded body.
 */
public final class PostData {
  private String[] names;
  
  private String[] values;
  
  /** Number of fields held. */
  public int count = 0;
  
  public PostData(int capacity) {
    if (capacity < 1)
      capacity = 1; 
    this.names = new String[capacity];
    this.values = new String[capacity];
  }
  
  public final void add(String name, String value) {
    if (this.count == this.names.length) {
      String[] newNames = new String[this.count * 2];
      String[] newValues = new String[this.count * 2];
      System.arraycopy(this.names, 0, newNames, 0, this.count);
      System.arraycopy(this.values, 0, newValues, 0, this.count);
      this.names = newNames;
      this.values = newValues;
    } 
    this.names[this.count] = name;
    this.values[this.count] = value;
    this.count++;
  }
  
  private static void encode(StringBuffer out, String text) {
    byte[] bytes;
    if (text == null)
      return; 
    try {
      bytes = text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException unsupportedEncodingException) {
      bytes = text.getBytes();
    } 
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      if ((b >= 97 && b <= 122) || (b >= 65 && b <= 90) || (b >= 48 && b <= 57) || b == 45 || b == 95 || b == 46 || b == 42) {
        out.append((char)b);
      } else if (b == 32) {
        out.append('+');
      } else {
        out.append('%');
        out.append("0123456789ABCDEF".charAt(b >> 4));
        out.append("0123456789ABCDEF".charAt(b & 0xF));
      } 
    } 
  }
  
  /** The fields as name1=value1&name2=value2, each part url-encoded. */
  public final String toString() {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < this.count; i++) {
      if (i > 0)
        out.append('&'); 
      encode(out, this.names[i]);
      out.append('=');
      encode(out, this.values[i]);
    } 
    return out.toString();
  }
}
