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
  
  public PostData(int paramInt) {
    if (paramInt < 1)
      paramInt = 1; 
    this.names = new String[paramInt];
    this.values = new String[paramInt];
  }
  
  public final void add(String paramString1, String paramString2) {
    if (this.count == this.names.length) {
      String[] arrayOfString1 = new String[this.count * 2];
      String[] arrayOfString2 = new String[this.count * 2];
      System.arraycopy(this.names, 0, arrayOfString1, 0, this.count);
      System.arraycopy(this.values, 0, arrayOfString2, 0, this.count);
      this.names = arrayOfString1;
      this.values = arrayOfString2;
    } 
    this.names[this.count] = paramString1;
    this.values[this.count] = paramString2;
    this.count++;
  }
  
  private static void encode(StringBuffer paramStringBuffer, String paramString) {
    byte[] arrayOfByte;
    if (paramString == null)
      return; 
    try {
      arrayOfByte = paramString.getBytes("UTF-8");
    } catch (UnsupportedEncodingException unsupportedEncodingException) {
      arrayOfByte = paramString.getBytes();
    } 
    for (int i = 0; i < arrayOfByte.length; i++) {
      int j = arrayOfByte[i] & 0xFF;
      if ((j >= 97 && j <= 122) || (j >= 65 && j <= 90) || (j >= 48 && j <= 57) || j == 45 || j == 95 || j == 46 || j == 42) {
        paramStringBuffer.append((char)j);
      } else if (j == 32) {
        paramStringBuffer.append('+');
      } else {
        paramStringBuffer.append('%');
        paramStringBuffer.append("0123456789ABCDEF".charAt(j >> 4));
        paramStringBuffer.append("0123456789ABCDEF".charAt(j & 0xF));
      } 
    } 
  }
  
  /** The fields as name1=value1&name2=value2, each part url-encoded. */
  public final String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < this.count; i++) {
      if (i > 0)
        stringBuffer.append('&'); 
      encode(stringBuffer, this.names[i]);
      stringBuffer.append('=');
      encode(stringBuffer, this.values[i]);
    } 
    return stringBuffer.toString();
  }
}
