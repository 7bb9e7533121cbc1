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
  
  private SocketHttpConnection(String paramString) throws IOException {
    this.url = paramString;
    int i = paramString.indexOf("://");
    if (i < 0 || !paramString.substring(0, i).equalsIgnoreCase("http"))
      throw new IOException("not an http url: " + paramString); 
    int j = i + 3;
    int k = j;
    while (k < paramString.length() && "/?#".indexOf(paramString.charAt(k)) < 0)
      k++; 
    String str1 = paramString.substring(j, k);
    int m = str1.lastIndexOf(':');
    if (m >= 0) {
      this.host = str1.substring(0, m);
      try {
        this.port = Integer.parseInt(str1.substring(m + 1));
      } catch (NumberFormatException numberFormatException) {
        throw new IOException("bad port in " + paramString);
      } 
    } else {
      this.host = str1;
      this.port = 80;
    } 
    String str2 = paramString.substring(k);
    int n = str2.indexOf('#');
    if (n >= 0) {
      this.ref = str2.substring(n + 1);
      str2 = str2.substring(0, n);
    } else {
      this.ref = null;
    } 
    int i1 = str2.indexOf('?');
    if (i1 >= 0) {
      this.query = str2.substring(i1 + 1);
      str2 = str2.substring(0, i1);
    } else {
      this.query = null;
    } 
    this.file = (str2.length() == 0) ? "/" : str2;
  }
  
  /** Opens a connection to url (http only), on an idle socket to its host when there is one. */
  public static final HttpConnection openConnection(String paramString) throws IOException {
    SocketHttpConnection socketHttpConnection = new SocketHttpConnection(paramString);
    socketHttpConnection.connect(true);
    return socketHttpConnection;
  }
  
  private String key() {
    return this.host + ":" + this.port;
  }
  
  private void connect(boolean paramBoolean) throws IOException {
    Object[] arrayOfObject = null;
    if (paramBoolean)
      synchronized (idle) {
        arrayOfObject = (Object[])idle.remove(key());
      }  
    if (arrayOfObject != null) {
      this.socket = (SocketConnection)arrayOfObject[0];
      this.in = (InputStream)arrayOfObject[1];
      this.out = (OutputStream)arrayOfObject[2];
      this.reused = true;
      return;
    } 
    this.socket = (SocketConnection)Connector.open("socket://" + key(), 3, true);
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
  
  public final void setRequestMethod(String paramString) throws IOException {
    ensureNotSent();
    this.method = paramString;
  }
  
  public final String getRequestMethod() {
    return this.method;
  }
  
  private int indexOf(Vector paramVector, String paramString) {
    for (int i = 0; i < paramVector.size(); i++) {
      if (((String)paramVector.elementAt(i)).equalsIgnoreCase(paramString))
        return i; 
    } 
    return -1;
  }
  
  public final void setRequestProperty(String paramString1, String paramString2) throws IOException {
    ensureNotSent();
    int i = indexOf(this.requestKeys, paramString1);
    if (i >= 0) {
      this.requestValues.setElementAt(paramString2, i);
    } else {
      this.requestKeys.addElement(paramString1);
      this.requestValues.addElement(paramString2);
    } 
  }
  
  public final String getRequestProperty(String paramString) {
    int i = indexOf(this.requestKeys, paramString);
    return (i < 0) ? null : (String)this.requestValues.elementAt(i);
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
    byte[] arrayOfByte1 = (this.body == null) ? new byte[0] : this.body.toByteArray();
    boolean bool = "chunked".equalsIgnoreCase(getRequestProperty("Transfer-Encoding"));
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(this.method).append(' ').append(this.file);
    if (this.query != null)
      stringBuffer.append('?').append(this.query); 
    stringBuffer.append(" HTTP/1.1\r\n");
    if (getRequestProperty("Host") == null)
      stringBuffer.append("Host: ").append(key()).append("\r\n"); 
    for (int i = 0; i < this.requestKeys.size(); i++) {
      String str = (String)this.requestKeys.elementAt(i);
      if (!str.equalsIgnoreCase("Content-Length") || !bool)
        stringBuffer.append(str).append(": ").append(this.requestValues.elementAt(i)).append("\r\n"); 
    } 
    if (!bool && getRequestProperty("Content-Length") == null && (arrayOfByte1.length > 0 || "POST".equals(this.method)))
      stringBuffer.append("Content-Length: ").append(arrayOfByte1.length).append("\r\n"); 
    stringBuffer.append("\r\n");
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(stringBuffer.length() + arrayOfByte1.length + 16);
    byte[] arrayOfByte2 = stringBuffer.toString().getBytes("UTF-8");
    byteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
    if (bool) {
      if (arrayOfByte1.length > 0) {
        byte[] arrayOfByte = (Integer.toHexString(arrayOfByte1.length) + "\r\n").getBytes();
        byteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
        byteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
        byteArrayOutputStream.write(13);
        byteArrayOutputStream.write(10);
      } 
      byte[] arrayOfByte = "0\r\n\r\n".getBytes();
      byteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    } else {
      byteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
    } 
    return byteArrayOutputStream.toByteArray();
  }
  
  /** Sends the request and reads the status line and headers, once. */
  private void send() throws IOException {
    ensureOpen();
    if (this.sent)
      return; 
    this.sent = true;
    byte[] arrayOfByte = buildRequest();
    try {
      this.out.write(arrayOfByte);
      this.out.flush();
      readStatusLine();
    } catch (IOException iOException) {
      if (!this.reused)
        throw iOException; 
      // the server dropped the idle socket: once more on a new one
      closeSocket();
      connect(false);
      this.out.write(arrayOfByte);
      this.out.flush();
      readStatusLine();
    } 
    readHeaders();
    setUpBody();
  }
  
  /* ---- answer ---- */
  
  private String readLine(boolean paramBoolean) throws IOException {
    StringBuffer stringBuffer = new StringBuffer();
    int i;
    while ((i = this.in.read()) != -1) {
      if (i == 10)
        break; 
      if (i != 13)
        stringBuffer.append((char)i); 
    } 
    if (i == -1 && (paramBoolean || stringBuffer.length() == 0))
      throw new IOException("connection closed by server"); 
    return stringBuffer.toString();
  }
  
  private void readStatusLine() throws IOException {
    String str = readLine(true);
    while (str.length() == 0)
      str = readLine(true); 
    if (!str.startsWith("HTTP/"))
      throw new IOException("bad status line: " + str); 
    int i = str.indexOf(' ');
    int j = (i < 0) ? -1 : str.indexOf(' ', i + 1);
    try {
      this.responseCode = Integer.parseInt((j < 0) ? str.substring(i + 1).trim() : str.substring(i + 1, j));
    } catch (RuntimeException runtimeException) {
      throw new IOException("bad status line: " + str);
    } 
    this.responseMessage = (j < 0) ? "" : str.substring(j + 1);
    this.keepAlive = str.startsWith("HTTP/1.1");
  }
  
  private void readHeaders() throws IOException {
    String str;
    while ((str = readLine(false)).length() > 0) {
      int i = str.indexOf(':');
      if (i <= 0)
        continue; 
      String str1 = str.substring(0, i).trim();
      String str2 = str.substring(i + 1).trim();
      int j = indexOf(this.headerKeys, str1);
      if (j >= 0 && !str1.equalsIgnoreCase("Set-Cookie")) {
        // repeated header: values joined as one
        this.headerValues.setElementAt(this.headerValues.elementAt(j) + ", " + str2, j);
        continue;
      } 
      if (j >= 0) {
        this.headerValues.setElementAt(this.headerValues.elementAt(j) + "," + str2, j);
        continue;
      } 
      this.headerKeys.addElement(str1);
      this.headerValues.addElement(str2);
    } 
    String str3 = getHeaderField("Connection");
    if (str3 != null) {
      if (str3.toLowerCase().indexOf("close") >= 0) {
        this.keepAlive = false;
      } else if (str3.toLowerCase().indexOf("keep-alive") >= 0) {
        this.keepAlive = true;
      } 
    } 
  }
  
  private void setUpBody() {
    String str = getHeaderField("Transfer-Encoding");
    if ("HEAD".equals(this.method) || this.responseCode == 204 || this.responseCode == 304 || (this.responseCode >= 100 && this.responseCode < 200)) {
      this.bodyStream = new LimitedInputStream(this.in, 0);
    } else if (str != null && str.toLowerCase().indexOf("chunked") >= 0) {
      this.bodyStream = new ChunkedInputStream(this.in);
    } else {
      int i = -1;
      try {
        String str1 = getHeaderField("Content-Length");
        if (str1 != null)
          i = Integer.parseInt(str1.trim()); 
      } catch (NumberFormatException numberFormatException) {}
      if (i >= 0) {
        this.bodyStream = new LimitedInputStream(this.in, i);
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
  
  public final String getHeaderField(String paramString) {
    try {
      send();
    } catch (IOException iOException) {
      return null;
    } 
    int i = indexOf(this.headerKeys, paramString);
    return (i < 0) ? null : (String)this.headerValues.elementAt(i);
  }
  
  public final String getHeaderField(int paramInt) throws IOException {
    send();
    return (paramInt < 0 || paramInt >= this.headerValues.size()) ? null : (String)this.headerValues.elementAt(paramInt);
  }
  
  public final String getHeaderFieldKey(int paramInt) throws IOException {
    send();
    return (paramInt < 0 || paramInt >= this.headerKeys.size()) ? null : (String)this.headerKeys.elementAt(paramInt);
  }
  
  public final int getHeaderFieldInt(String paramString, int paramInt) throws IOException {
    send();
    String str = getHeaderField(paramString);
    if (str == null)
      return paramInt; 
    try {
      return Integer.parseInt(str.trim());
    } catch (NumberFormatException numberFormatException) {
      return paramInt;
    } 
  }
  
  public final long getHeaderFieldDate(String paramString, long paramLong) throws IOException {
    send();
    String str = getHeaderField(paramString);
    if (str == null)
      return paramLong; 
    long l = parseDate(str);
    return (l < 0L) ? paramLong : l;
  }
  
  /* "Sun, 06 Nov 1994 08:49:37 GMT" */
  private static long parseDate(String paramString) {
    try {
      String str = paramString.trim();
      int i = str.indexOf(',');
      if (i >= 0)
        str = str.substring(i + 1).trim(); 
      int j = str.indexOf(' ');
      int k = str.indexOf(' ', j + 1);
      int m = str.indexOf(' ', k + 1);
      int n = Integer.parseInt(str.substring(0, j));
      int i1 = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(str.substring(j + 1, k)) / 3;
      int i2 = Integer.parseInt(str.substring(k + 1, m));
      String str1 = str.substring(m + 1, m + 9);
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.set(Calendar.YEAR, i2);
      calendar.set(Calendar.MONTH, i1);
      calendar.set(Calendar.DAY_OF_MONTH, n);
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str1.substring(0, 2)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(str1.substring(3, 5)));
      calendar.set(Calendar.SECOND, Integer.parseInt(str1.substring(6, 8)));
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
      Object[] arrayOfObject = { this.socket, this.in, this.out };
      Object[] arrayOfObject2;
      synchronized (idle) {
        arrayOfObject2 = (Object[])idle.put(key(), arrayOfObject);
      } 
      if (arrayOfObject2 != null)
        try {
          ((SocketConnection)arrayOfObject2[0]).close();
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
