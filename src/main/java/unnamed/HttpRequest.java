package unnamed;

/**
 * One request as the connection layer sees it: the target url, how it is
 * sent (priority) and who is told about its progress (listener).
 */
public class HttpRequest {
  /** priority: raw socket first, then the platform connection */
  public static final int PRIORITY_DIRECT = 0;
  /** priority: the platform (Connector) connection */
  public static final int PRIORITY_PROXY = 1;
  /** priority: raw socket only */
  public static final int PRIORITY_SOCKET = 2;
  /** priority: replayed from HttpCache */
  public static final int PRIORITY_CACHE = 3;

  public ParsedUrl url = null;
  
  public boolean isGet = false;
  
  public int priority = PRIORITY_PROXY;
  
  public int maxRetries = 0;
  
  public long timeoutMillis = 60000L;
  
  /** the owner that receives the connection events */
  public Listener listener = null;
  
  /** true for web-app requests */
  public boolean webappRequest = false;
  
  private String urlString = null;
  
  public HttpRequest(String address, String method) {
    this.isGet = "GET".equals(method);
    parseUrl(address);
  }
  
  private void parseUrl(String address) {
    this.urlString = address;
    try {
      this.url = new ParsedUrl(address);
    } catch (RuntimeException runtimeException) {
      try {
        // an address typed without its scheme ("example.com/a") is an http address
        this.url = new ParsedUrl("http://" + address);
        this.urlString = this.url.url;
      } catch (RuntimeException notAnAddress) {
        this.url = new ParsedUrl(null);
      }
    } 
  }
  
  public void setUrl(String address) {
    parseUrl(address);
  }
  
  public final String getUrl() {
    return this.urlString;
  }
  
  public final void useDirectPath() {
    this.priority = PRIORITY_DIRECT;
  }
  
  public final void useProxyPath() {
    this.priority = PRIORITY_PROXY;
  }
}
