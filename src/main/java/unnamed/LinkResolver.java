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
  
  private LinkResolver(String url, boolean external) {
    this.url = url;
    this.external = external;
  }
  
  /** The url to open. */
  public final String getUrl() {
    return this.url;
  }
  
  /** The resolved link, or null for an ordinary url. */
  public static final LinkResolver resolve(String link) {
    if (link == null)
      return null; 
    String lower = link.trim().toLowerCase();
    if (lower.startsWith("wtai://wp/mc;"))
      return new LinkResolver("tel:" + link.trim().substring(13), true); 
    if (lower.startsWith("wtai://wp/ap;")) {
      // add to phonebook: the number, up to the name
      String rest = link.trim().substring(13);
      int semicolon = rest.indexOf(';');
      return new LinkResolver("tel:" + ((semicolon < 0) ? rest : rest.substring(0, semicolon)), true);
    } 
    if (lower.startsWith("tel:") || lower.startsWith("mailto:") || lower.startsWith("rtsp:") || lower.startsWith("mms:") || lower.startsWith("mmsto:") || lower.startsWith("smsto:"))
      return new LinkResolver(link.trim(), true); 
    return null;
  }
}
