/*
 * Small character helpers: a whitespace scan over a range, and bit assembly of two- and three-byte
 * UTF-8 sequences into a char.
 */
package unnamed;

public final class Utf8Util {
  public static final boolean hasNonBlank(char[] paramArrayOfchar, int paramInt1, int paramInt2) {
    for (int i = paramInt1; i < paramInt2; i++) {
      char c;
      if (!StringUtil.isWhitespace(c = paramArrayOfchar[i]))
        return true; 
    } 
    return false;
  }
  
  public static final char decodeThreeBytes(int paramInt1, int paramInt2, int paramInt3) {
    // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC; marker bits are masked off, not
    // checked.
    return (char)(((paramInt1 & 0xF) << 12 | (paramInt2 & 0x3C) << 6 | (paramInt2 & 0x3) << 6) | paramInt3 & 0x3F);
  }
  
  public static final char decodeTwoBytes(int paramInt1, int paramInt2) {
    // Example: C3 A9 gives 0xC0 | 0x29 = 0xE9.
    return (char)((paramInt1 & 0x1C) >> 2 << 8 | (paramInt1 & 0x3) << 6 | paramInt2 & 0x3F);
  }
}
