package unnamed;

/**
 * Links that are not web pages: calls (tel:, wtai://wp/mc;), mail,
 * streams and messages. They are handed to the phone (external) instead of
 * being fetched through the proxy.
 */
public final class LinkResolver {
  /** True when the phone, not the browser, opens the link. */
  public boolean external = false;
  
  private final String url;
  
  private LinkResolver(String paramString, boolean paramBoolean) {
    this.url = paramString;
    this.external = paramBoolean;
  }
  
  /** The url to open. */
  public final String getUrl() {
    return this.url;
  }
  
  /** The resolved link, or null for an ordinary url. */
  public static final LinkResolver resolve(String paramString) {
    if (paramString == null)
      return null; 
    String str = paramString.trim().toLowerCase();
    if (str.startsWith("wtai://wp/mc;"))
      return new LinkResolver("tel:" + paramString.trim().substring(13), true); 
    if (str.startsWith("wtai://wp/ap;")) {
      // add to phonebook: the number, up to the name
      String str1 = paramString.trim().substring(13);
      int i = str1.indexOf(';');
      return new LinkResolver("tel:" + ((i < 0) ? str1 : str1.substring(0, i)), true);
    } 
    if (str.startsWith("tel:") || str.startsWith("mailto:") || str.startsWith("rtsp:") || str.startsWith("mms:") || str.startsWith("mmsto:") || str.startsWith("smsto:"))
      return new LinkResolver(paramString.trim(), true); 
    return null;
  }
}
