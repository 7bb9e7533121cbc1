package unnamed;

import java.util.Hashtable;

/**
 * Turns the names met in markup into the numbers the page code works with.
 * <ul>
 * <li>Tag names (STATE_TAG): c0*c1+c2+len of the lower-case name, a space
 * standing for each missing letter ("a" = 97*32+32+1 = 3137, "div" = 10621).
 * A few names have a fixed code instead (see TAG_NAMES).</li>
 * <li>Attribute names (STATE_ATTRIBUTE): c0*c2+c3+len of the lower-case name,
 * the same cheap hash DataSource uses for field names ("id" = 3394,
 * "src" = 11420). A few names have a fixed code (see ATTRIBUTE_NAMES).</li>
 * <li>Character references (STATE_ENTITY): "&amp;name;", "&amp;#N;" or
 * "&amp;#xH;" (the whole token, '&amp;' and ';' included) give the character,
 * or -1 when the reference is unknown.</li>
 * </ul>
 */
public final class CharMapper {
  public static final int STATE_TAG = 0;
  
  public static final int STATE_ATTRIBUTE = 1;
  
  public static final int STATE_ENTITY = 2;
  
  /** Tag names whose code is not the plain hash: table cells and the page root. */
  private static final String[] TAG_NAMES = new String[] { "td", "th", "page" };
  
  private static final int[] TAG_CODES = new int[] { 11635, 11635, 10981 };
  
  /**
   * Attribute names whose code is not the plain hash: those the page code
   * reads by a fixed number (the repeater template, the page direction, the
   * secure-page mark) and those that would share a code with another one
   * (cols / cellspacing / cellpadding, navright / navup).
   */
  private static final String[] ATTRIBUTE_NAMES = new String[] { "template", "dir", "security", "cellspacing", "cellpadding", "navup" };
  
  private static final int[] ATTRIBUTE_CODES = new int[] { 10728, 11437, 12871, 10812, 10813, 13103 };
  
  private static final String[] ENTITY_NAMES = new String[] { 
      "amp", "lt", "gt", "quot", "apos", "nbsp", "shy", "copy", "reg", "trade", 
      "euro", "pound", "yen", "cent", "curren", "sect", "para", "middot", "bull", "hellip", 
      "ndash", "mdash", "lsquo", "rsquo", "sbquo", "ldquo", "rdquo", "bdquo", "laquo", "raquo", 
      "lsaquo", "rsaquo", "iexcl", "iquest", "deg", "plusmn", "times", "divide", "micro", "frac12", 
      "frac14", "frac34", "sup1", "sup2", "sup3", "not", "ordf", "ordm", "acute", "uml", 
      "cedil", "macr", "brvbar", "dagger", "Dagger", "permil", "larr", "uarr", "rarr", "darr", 
      "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", 
      "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", 
      "Ocirc", "Otilde", "Ouml", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", 
      "szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", 
      "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", 
      "oacute", "ocirc", "otilde", "ouml", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", 
      "thorn", "yuml" };
  
  private static final char[] ENTITY_CHARS = new char[] { 
      '&', '<', '>', '"', '\'', '\u00a0', '\u00ad', '\u00a9', '\u00ae', '\u2122', 
      '\u20ac', '\u00a3', '\u00a5', '\u00a2', '\u00a4', '\u00a7', '\u00b6', '\u00b7', '\u2022', '\u2026', 
      '\u2013', '\u2014', '\u2018', '\u2019', '\u201a', '\u201c', '\u201d', '\u201e', '\u00ab', '\u00bb', 
      '\u2039', '\u203a', '\u00a1', '\u00bf', '\u00b0', '\u00b1', '\u00d7', '\u00f7', '\u00b5', '\u00bd', 
      '\u00bc', '\u00be', '\u00b9', '\u00b2', '\u00b3', '\u00ac', '\u00aa', '\u00ba', '\u00b4', '\u00a8', 
      '\u00b8', '\u00af', '\u00a6', '\u2020', '\u2021', '\u2030', '\u2190', '\u2191', '\u2192', '\u2193', 
      '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c6', '\u00c7', '\u00c8', '\u00c9', 
      '\u00ca', '\u00cb', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00d0', '\u00d1', '\u00d2', '\u00d3', 
      '\u00d4', '\u00d5', '\u00d6', '\u00d8', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00dd', '\u00de', 
      '\u00df', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e4', '\u00e5', '\u00e6', '\u00e7', '\u00e8', 
      '\u00e9', '\u00ea', '\u00eb', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '\u00f0', '\u00f1', '\u00f2', 
      '\u00f3', '\u00f4', '\u00f5', '\u00f6', '\u00f8', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '\u00fd', 
      '\u00fe', '\u00ff' };
  
  private static CharMapper instance = null;
  
  private final Hashtable entities;
  
  private final Hashtable tags;
  
  private final Hashtable attributes;
  
  private CharMapper() {
    this.entities = new Hashtable(ENTITY_NAMES.length * 2);
    for (int i = 0; i < ENTITY_NAMES.length; i++)
      this.entities.put(ENTITY_NAMES[i], new Integer(ENTITY_CHARS[i])); 
    this.tags = new Hashtable(TAG_NAMES.length * 2);
    for (int i = 0; i < TAG_NAMES.length; i++)
      this.tags.put(TAG_NAMES[i], new Integer(TAG_CODES[i])); 
    this.attributes = new Hashtable(ATTRIBUTE_NAMES.length * 2);
    for (int i = 0; i < ATTRIBUTE_NAMES.length; i++)
      this.attributes.put(ATTRIBUTE_NAMES[i], new Integer(ATTRIBUTE_CODES[i])); 
  }
  
  public static final synchronized CharMapper getInstance() {
    if (instance == null)
      instance = new CharMapper(); 
    return instance;
  }
  
  private static int charAt(char[] chars, int offset, int length, int index) {
    if (index >= length)
      return 32; 
    return Character.toLowerCase(chars[offset + index]);
  }
  
  /** Code of a tag name, ignoring case. */
  public static final int tagCode(String name) {
    return getInstance().map(STATE_TAG, name.toCharArray(), 0, name.length());
  }
  
  /** Code of an attribute name, ignoring case. */
  public static final int attributeCode(String name) {
    return getInstance().map(STATE_ATTRIBUTE, name.toCharArray(), 0, name.length());
  }
  
  /**
   * Maps length chars of chars from offset according to
   * state (STATE_TAG, STATE_ATTRIBUTE or STATE_ENTITY); -1 when there
   * is nothing to map.
   */
  public final int map(int state, char[] chars, int offset, int length) {
    if (length <= 0)
      return -1; 
    switch (state) {
      case STATE_TAG:
        if (length <= 4) {
          Integer integer = (Integer)this.tags.get(new String(chars, offset, length).toLowerCase());
          if (integer != null)
            return integer.intValue(); 
        } 
        return charAt(chars, offset, length, 0) * charAt(chars, offset, length, 1) + charAt(chars, offset, length, 2) + length;
      case STATE_ATTRIBUTE:
        if (length >= 3 && length <= 11) {
          Integer integer = (Integer)this.attributes.get(new String(chars, offset, length).toLowerCase());
          if (integer != null)
            return integer.intValue(); 
        } 
        return charAt(chars, offset, length, 0) * charAt(chars, offset, length, 2) + charAt(chars, offset, length, 3) + length;
      case STATE_ENTITY:
        return mapEntity(chars, offset, length);
    } 
    return -1;
  }
  
  private int mapEntity(char[] chars, int offset, int length) {
    if (length < 3 || chars[offset] != '&' || chars[offset + length - 1] != ';')
      return -1; 
    int pos = offset + 1;
    int end = offset + length - 1;
    if (chars[pos] == '#') {
      int radix = 10;
      pos++;
      if (pos < end && (chars[pos] == 'x' || chars[pos] == 'X')) {
        radix = 16;
        pos++;
      } 
      if (pos >= end)
        return -1; 
      int value = 0;
      for (; pos < end; pos++) {
        int digit = Character.digit(chars[pos], radix);
        if (digit < 0)
          return -1; 
        value = value * radix + digit;
        if (value > 65535)
          return -1; 
      } 
      return value;
    } 
    Integer integer = (Integer)this.entities.get(new String(chars, pos, end - pos));
    return (integer == null) ? -1 : integer.intValue();
  }
}
