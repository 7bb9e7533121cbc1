package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * HTTP/1.1 over a raw socket:// connection, used instead of the platform
 * HttpConnection when Config 118 (or a "direct" scheme announced by the
 * server) asks for it. The request is sent when the answer is first asked
 * for; the body is read from the socket as the answer's Content-Length or
 * chunked framing says. close() keeps the socket for the next request to the
 * same host and port when the whole answer was read and the server allows
 * it; disconnect() closes it.
 */
public final class SocketHttpConnection implements HttpConnection {
  /** idle sockets by "host:port" */
  private static final Hashtable idle = new Hashtable();
  
  private final String url;
  
  private final String host;
  
  private final int port;
  
  private final String file;
  
  private final String query;
  
  private final String ref;
  
  private String method = "GET";
  
  private final Vector requestKeys = new Vector();
  
  private final Vector requestValues = new Vector();
  
  private ByteArrayOutputStream body = null;
  
  private SocketConnection socket;
  
  private InputStream in;
  
  private OutputStream out;
  
  private boolean reused;
  
  private boolean sent = false;
  
  private int responseCode = -1;
  
  private String responseMessage = null;
  
  private final Vector headerKeys = new Vector();
  
  private final Vector headerValues = new Vector();
  
  private InputStream bodyStream = null;
  
  private boolean keepAlive = false;
  
  private boolean closed = false;
  
  private SocketHttpConnection(String url) throws IOException {
    this.url = url;
    int schemeEnd = url.indexOf("://");
    if (schemeEnd < 0 || !url.substring(0, schemeEnd).equalsIgnoreCase("http"))
      throw new IOException("not an http url: " + url); 
    int hostStart = schemeEnd + 3;
    int hostEnd = hostStart;
    while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0)
      hostEnd++; 
    String authority = url.substring(hostStart, hostEnd);
    int colon = authority.lastIndexOf(':');
    if (colon >= 0) {
      this.host = authority.substring(0, colon);
      try {
        this.port = Integer.parseInt(authority.substring(colon + 1));
      } catch (NumberFormatException numberFormatException) {
        throw new IOException("bad port in " + url);
      } 
    } else {
      this.host = authority;
      this.port = 80;
    } 
    String rest = url.substring(hostEnd);
    int hash = rest.indexOf('#');
    if (hash >= 0) {
      this.ref = rest.substring(hash + 1);
      rest = rest.substring(0, hash);
    } else {
      this.ref = null;
    } 
    int question = rest.indexOf('?');
    if (question >= 0) {
      this.query = rest.substring(question + 1);
      rest = rest.substring(0, question);
    } else {
      this.query = null;
    } 
    this.file = (rest.length() == 0) ? "/" : rest;
  }
  
  /** Opens a connection to url (http only), on an idle socket to its host when there is one. */
  public static final HttpConnection openConnection(String url) throws IOException {
    SocketHttpConnection connection = new SocketHttpConnection(url);
    connection.connect(true);
    return connection;
  }
  
  private String key() {
    return this.host + ":" + this.port;
  }
  
  private void connect(boolean reuseIdle) throws IOException {
    Object[] idleSocket = null;
    if (reuseIdle)
      synchronized (idle) {
        idleSocket = (Object[])idle.remove(key());
      }  
    if (idleSocket != null) {
      this.socket = (SocketConnection)idleSocket[0];
      this.in = (InputStream)idleSocket[1];
      this.out = (OutputStream)idleSocket[2];
      this.reused = true;
      return;
    } 
    this.socket = (SocketConnection)Connector.open("socket://" + key(), Connector.READ_WRITE, true);
    try {
      this.socket.setSocketOption((byte)0, 1);
    } catch (Exception exception) {}
    this.in = this.socket.openInputStream();
    this.out = this.socket.openOutputStream();
    this.reused = false;
  }
  
  private void ensureOpen() throws IOException {
    if (this.closed)
      throw new IOException("connection closed"); 
  }
  
  private void ensureNotSent() throws IOException {
    ensureOpen();
    if (this.sent)
      throw new IOException("request already sent"); 
  }
  
  /* ---- request ---- */
  
  public final void setRequestMethod(String method) throws IOException {
    ensureNotSent();
    this.method = method;
  }
  
  public final String getRequestMethod() {
    return this.method;
  }
  
  private int indexOf(Vector names, String name) {
    for (int i = 0; i < names.size(); i++) {
      if (((String)names.elementAt(i)).equalsIgnoreCase(name))
        return i; 
    } 
    return -1;
  }
  
  public final void setRequestProperty(String key, String value) throws IOException {
    ensureNotSent();
    int index = indexOf(this.requestKeys, key);
    if (index >= 0) {
      this.requestValues.setElementAt(value, index);
    } else {
      this.requestKeys.addElement(key);
      this.requestValues.addElement(value);
    } 
  }
  
  public final String getRequestProperty(String key) {
    int index = indexOf(this.requestKeys, key);
    return (index < 0) ? null : (String)this.requestValues.elementAt(index);
  }
  
  /** The request body; written to the socket, with the headers, when the answer is asked for. */
  public final OutputStream openOutputStream() throws IOException {
    ensureNotSent();
    if (this.body == null)
      this.body = new ByteArrayOutputStream(); 
    return new SafeOutputStream(this.body);
  }
  
  public final DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(openOutputStream());
  }
  
  private byte[] buildRequest() throws IOException {
    byte[] bodyBytes = (this.body == null) ? new byte[0] : this.body.toByteArray();
    boolean chunked = "chunked".equalsIgnoreCase(getRequestProperty("Transfer-Encoding"));
    StringBuffer head = new StringBuffer();
    head.append(this.method).append(' ').append(this.file);
    if (this.query != null)
      head.append('?').append(this.query); 
    head.append(" HTTP/1.1\r\n");
    if (getRequestProperty("Host") == null)
      head.append("Host: ").append(key()).append("\r\n"); 
    for (int i = 0; i < this.requestKeys.size(); i++) {
      String name = (String)this.requestKeys.elementAt(i);
      if (!name.equalsIgnoreCase("Content-Length") || !chunked)
        head.append(name).append(": ").append(this.requestValues.elementAt(i)).append("\r\n"); 
    } 
    if (!chunked && getRequestProperty("Content-Length") == null && (bodyBytes.length > 0 || "POST".equals(this.method)))
      head.append("Content-Length: ").append(bodyBytes.length).append("\r\n"); 
    head.append("\r\n");
    ByteArrayOutputStream request = new ByteArrayOutputStream(head.length() + bodyBytes.length + 16);
    byte[] headBytes = head.toString().getBytes("UTF-8");
    request.write(headBytes, 0, headBytes.length);
    if (chunked) {
      if (bodyBytes.length > 0) {
        byte[] bytes = (Integer.toHexString(bodyBytes.length) + "\r\n").getBytes();
        request.write(bytes, 0, bytes.length);
        request.write(bodyBytes, 0, bodyBytes.length);
        request.write(13);
        request.write(10);
      } 
      byte[] bytes = "0\r\n\r\n".getBytes();
      request.write(bytes, 0, bytes.length);
    } else {
      request.write(bodyBytes, 0, bodyBytes.length);
    } 
    return request.toByteArray();
  }
  
  /** Sends the request and reads the status line and headers, once. */
  private void send() throws IOException {
    ensureOpen();
    if (this.sent)
      return; 
    this.sent = true;
    byte[] request = buildRequest();
    try {
      this.out.write(request);
      this.out.flush();
      readStatusLine();
    } catch (IOException iOException) {
      if (!this.reused)
        throw iOException; 
      // the server dropped the idle socket: once more on a new one
      closeSocket();
      connect(false);
      this.out.write(request);
      this.out.flush();
      readStatusLine();
    } 
    readHeaders();
    setUpBody();
  }
  
  /* ---- answer ---- */
  
  private String readLine(boolean required) throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = this.in.read()) != -1) {
      if (c == 10)
        break; 
      if (c != 13)
        line.append((char)c); 
    } 
    if (c == -1 && (required || line.length() == 0))
      throw new IOException("connection closed by server"); 
    return line.toString();
  }
  
  private void readStatusLine() throws IOException {
    String line = readLine(true);
    while (line.length() == 0)
      line = readLine(true); 
    if (!line.startsWith("HTTP/"))
      throw new IOException("bad status line: " + line); 
    int firstSpace = line.indexOf(' ');
    int secondSpace = (firstSpace < 0) ? -1 : line.indexOf(' ', firstSpace + 1);
    try {
      this.responseCode = Integer.parseInt((secondSpace < 0) ? line.substring(firstSpace + 1).trim() : line.substring(firstSpace + 1, secondSpace));
    } catch (RuntimeException runtimeException) {
      throw new IOException("bad status line: " + line);
    } 
    this.responseMessage = (secondSpace < 0) ? "" : line.substring(secondSpace + 1);
    this.keepAlive = line.startsWith("HTTP/1.1");
  }
  
  private void readHeaders() throws IOException {
    String line;
    while ((line = readLine(false)).length() > 0) {
      int colon = line.indexOf(':');
      if (colon <= 0)
        continue; 
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      int index = indexOf(this.headerKeys, name);
      if (index >= 0 && !name.equalsIgnoreCase("Set-Cookie")) {
        // repeated header: values joined as one
        this.headerValues.setElementAt(this.headerValues.elementAt(index) + ", " + value, index);
        continue;
      } 
      if (index >= 0) {
        this.headerValues.setElementAt(this.headerValues.elementAt(index) + "," + value, index);
        continue;
      } 
      this.headerKeys.addElement(name);
      this.headerValues.addElement(value);
    } 
    String connection = getHeaderField("Connection");
    if (connection != null) {
      if (connection.toLowerCase().indexOf("close") >= 0) {
        this.keepAlive = false;
      } else if (connection.toLowerCase().indexOf("keep-alive") >= 0) {
        this.keepAlive = true;
      } 
    } 
  }
  
  private void setUpBody() {
    String transferEncoding = getHeaderField("Transfer-Encoding");
    if ("HEAD".equals(this.method) || this.responseCode == 204 || this.responseCode == 304 || (this.responseCode >= 100 && this.responseCode < 200)) {
      this.bodyStream = new LimitedInputStream(this.in, 0);
    } else if (transferEncoding != null && transferEncoding.toLowerCase().indexOf("chunked") >= 0) {
      this.bodyStream = new ChunkedInputStream(this.in);
    } else {
      int length = -1;
      try {
        String contentLength = getHeaderField("Content-Length");
        if (contentLength != null)
          length = Integer.parseInt(contentLength.trim()); 
      } catch (NumberFormatException numberFormatException) {}
      if (length >= 0) {
        this.bodyStream = new LimitedInputStream(this.in, length);
      } else {
        // the body runs to the end of the connection
        this.bodyStream = new LimitedInputStream(this.in, 2147483647);
        this.keepAlive = false;
      } 
    } 
  }
  
  private boolean bodyDone() {
    try {
      if (this.bodyStream instanceof LimitedInputStream)
        return (this.bodyStream.available() == 0); 
      if (this.bodyStream instanceof ChunkedInputStream)
        return (this.bodyStream.read() == -1); 
    } catch (IOException iOException) {}
    return false;
  }
  
  public final int getResponseCode() throws IOException {
    send();
    return this.responseCode;
  }
  
  public final String getResponseMessage() throws IOException {
    send();
    return this.responseMessage;
  }
  
  public final String getHeaderField(String name) {
    try {
      send();
    } catch (IOException iOException) {
      return null;
    } 
    int index = indexOf(this.headerKeys, name);
    return (index < 0) ? null : (String)this.headerValues.elementAt(index);
  }
  
  public final String getHeaderField(int n) throws IOException {
    send();
    return (n < 0 || n >= this.headerValues.size()) ? null : (String)this.headerValues.elementAt(n);
  }
  
  public final String getHeaderFieldKey(int n) throws IOException {
    send();
    return (n < 0 || n >= this.headerKeys.size()) ? null : (String)this.headerKeys.elementAt(n);
  }
  
  public final int getHeaderFieldInt(String name, int def) throws IOException {
    send();
    String value = getHeaderField(name);
    if (value == null)
      return def; 
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException numberFormatException) {
      return def;
    } 
  }
  
  public final long getHeaderFieldDate(String name, long def) throws IOException {
    send();
    String value = getHeaderField(name);
    if (value == null)
      return def; 
    long date = parseDate(value);
    return (date < 0L) ? def : date;
  }
  
  /* "Sun, 06 Nov 1994 08:49:37 GMT" */
  private static long parseDate(String date) {
    try {
      String s = date.trim();
      int comma = s.indexOf(',');
      if (comma >= 0)
        s = s.substring(comma + 1).trim(); 
      int space1 = s.indexOf(' ');
      int space2 = s.indexOf(' ', space1 + 1);
      int space3 = s.indexOf(' ', space2 + 1);
      int day = Integer.parseInt(s.substring(0, space1));
      int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(s.substring(space1 + 1, space2)) / 3;
      int year = Integer.parseInt(s.substring(space2 + 1, space3));
      String time = s.substring(space3 + 1, space3 + 9);
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
      calendar.set(Calendar.SECOND, Integer.parseInt(time.substring(6, 8)));
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTime().getTime();
    } catch (RuntimeException runtimeException) {
      return -1L;
    } 
  }
  
  public final long getExpiration() throws IOException {
    return getHeaderFieldDate("Expires", 0L);
  }
  
  public final long getDate() throws IOException {
    return getHeaderFieldDate("Date", 0L);
  }
  
  public final long getLastModified() throws IOException {
    return getHeaderFieldDate("Last-Modified", 0L);
  }
  
  public final String getType() {
    try {
      send();
    } catch (IOException iOException) {
      return null;
    } 
    return getHeaderField("Content-Type");
  }
  
  public final String getEncoding() {
    try {
      send();
    } catch (IOException iOException) {
      return null;
    } 
    return getHeaderField("Content-Encoding");
  }
  
  public final long getLength() {
    try {
      return getHeaderFieldInt("Content-Length", -1);
    } catch (IOException iOException) {
      return -1L;
    } 
  }
  
  public final InputStream openInputStream() throws IOException {
    send();
    return this.bodyStream;
  }
  
  public final DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }
  
  /* ---- url parts ---- */
  
  public final String getURL() {
    return this.url;
  }
  
  public final String getProtocol() {
    return "http";
  }
  
  public final String getHost() {
    return this.host;
  }
  
  public final String getFile() {
    return this.file;
  }
  
  public final String getRef() {
    return this.ref;
  }
  
  public final String getQuery() {
    return this.query;
  }
  
  public final int getPort() {
    return this.port;
  }
  
  /* ---- end ---- */
  
  private void closeSocket() {
    try {
      if (this.in != null)
        this.in.close(); 
    } catch (IOException iOException) {}
    try {
      if (this.out != null)
        this.out.close(); 
    } catch (IOException iOException) {}
    try {
      if (this.socket != null)
        this.socket.close(); 
    } catch (IOException iOException) {}
    this.in = null;
    this.out = null;
    this.socket = null;
  }
  
  /** Ends this exchange; the socket is kept for the next request when it can be. */
  public final void close() throws IOException {
    if (this.closed)
      return; 
    this.closed = true;
    if (this.socket == null)
      return; 
    if (this.sent && this.keepAlive && bodyDone()) {
      Object[] idleSocket = { this.socket, this.in, this.out };
      Object[] previous;
      synchronized (idle) {
        previous = (Object[])idle.put(key(), idleSocket);
      } 
      if (previous != null)
        try {
          ((SocketConnection)previous[0]).close();
        } catch (IOException iOException) {}  
      this.socket = null;
      this.in = null;
      this.out = null;
      return;
    } 
    closeSocket();
  }
  
  /** Closes the socket for good (cancel, timeout, retry). */
  public final void disconnect() {
    this.closed = true;
    closeSocket();
  }
}
