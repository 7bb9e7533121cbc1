/*
 * Base for one HTTP exchange run by its own TimeoutThread: start launches it, and it opens the
 * connection, sets the method, lets the subclass write the request in handle, reads the response
 * code and length, then calls onComplete. Every step goes through setState, which reports it to
 * the request's listener; the accessors check that state so streams and headers are used in the
 * right phase. The worker and its timer reach private members through the static helpers below and
 * coordinate by locking on the TimeoutThread. cancel and a timeout tear the connection down from
 * another thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public abstract class HttpTask {
  private ConnectionManager callback = null;
  
  public HttpConnection connection = null;
  
  public HttpRequest request = null;
  
  private Throwable error = null;
  
  private TimeoutThread timeoutThread = null;
  
  public boolean started = false;
  
  public boolean finished = false;
  
  public boolean cancelled = false;
  
  /**
   * 0 started, 1 connected, 2 after handle returns, 3 response received, 4 headers parsed, 5
   * cancelled, 6 set by finish when the timer fires, 7 failed, 8 failed with retries left, 9
   * worker exited.
   */
  private int state = 0;
  
  /**
   * Counted down once per attempt; maxRetries 2 allows three attempts.
   */
  private int retriesLeft = 0;
  
  private int responseCode = 0;
  
  public int downloadRecordId = 0;
  
  private InputStream inputStream = null;
  
  private OutputStream outputStream = null;
  
  public String message = null;
  
  /**
   * Stays -1 when the header is absent or can't be read.
   */
  public long contentLength = -1L;
  
  public HttpTask(HttpRequest request) throws NullPointerException {
    if (request == null)
      throw new NullPointerException(); 
    this.request = request;
    this.retriesLeft = request.maxRetries;
    this.timeoutThread = new TimeoutThread(this, null);
  }
  
  public final Throwable getError() throws IllegalStateException {
    // Valid only in states 7 and 8; the worker clears the error just after reporting either, so in
    // practice it is read inside the listener callback.
    if (this.state == 7 || this.state == 8)
      return this.error; 
    throw new IllegalStateException("getError can only be called for CONNECTION_STATE_FAILED or CONNECTION_STATE_FAILED_TRY_AGAIN");
  }
  
  public final void start(ConnectionManager manager) throws IllegalThreadStateException {
    this.callback = manager;
    // Same monitor as the worker and finish, so a task already marked finished never launches; a
    // second start throws IllegalThreadStateException from Thread.start.
    synchronized (this.timeoutThread) {
      if (!this.finished) {
        this.timeoutThread.start();
        this.started = true;
      } 
    } 
  }
  
  public String buildUrl(HttpRequest request) throws Throwable {
    return request.getUrl();
  }
  
  private void openConnection(String url) throws IOException {
    int priority = this.request.priority;
    if (priority == HttpRequest.PRIORITY_CACHE) {
      this.connection = HttpCache.getInstance().openConnection(this.request);
      return;
    } 
    // Direct and socket priorities use the socket client and need an explicit Host header. On
    // failure socket priority gives up, while direct priority is rewritten to proxy on the shared
    // request, so later retries go straight to Connector.
    if (priority == HttpRequest.PRIORITY_DIRECT || priority == HttpRequest.PRIORITY_SOCKET) {
      try {
        this.connection = SocketHttpConnection.openConnection(url);
        this.connection.setRequestProperty("Host", this.request.url.host);
        return;
      } catch (IOException iOException) {
        if (priority == HttpRequest.PRIORITY_SOCKET)
          throw iOException; 
        // fall back to the platform connection from now on
        this.request.priority = HttpRequest.PRIORITY_PROXY;
        this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        return;
      } 
    } 
    // Connector.open with timeouts enabled; the path for proxy and any other priority.
    this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
  }
  
  public final void setMethod(String method) throws IOException {
    this.connection.setRequestMethod(method);
  }
  
  private void chooseMethod() throws IOException {
    if (this.request.isGet) {
      this.connection.setRequestMethod("GET");
      return;
    } 
    this.connection.setRequestMethod("POST");
  }
  
  public final OutputStream openDataOutputStream() throws IllegalStateException, IOException {
    if (this.state != 1)
      throw new IllegalStateException("openDataOutputStream can only be called for CONNECTION_STATE_CONNECTED"); 
    // Opened once and cached; platform streams are wrapped in SyncOutputStream, socket streams are
    // used as is.
    if (this.outputStream == null) {
      this.outputStream = this.connection.openOutputStream();
      if (!(this.connection instanceof SocketHttpConnection))
        this.outputStream = new SyncOutputStream(this.outputStream); 
    } 
    return this.outputStream;
  }
  
  public final void setRequestProperty(String key, String value) throws IllegalStateException, IOException {
    if (this.state != 1)
      throw new IllegalStateException("setRequestProperty can only be called for CONNECTION_STATE_CONNECTED"); 
    // Null or empty values are skipped instead of being sent as empty headers.
    if (value != null && value.length() > 0)
      this.connection.setRequestProperty(key, value); 
  }
  
  public abstract void handle(HttpRequest request) throws Throwable;
  
  private void readResponseCode() throws IOException {
    this.responseCode = this.connection.getResponseCode();
  }
  
  public abstract void onFailure();
  
  private void readContentLength() {
    try {
      this.contentLength = getHeaderInt("Content-Length", -1);
    } catch (IOException iOException) {}
  }
  
  public final InputStream openDataInputStream() throws IllegalStateException, IOException {
    if (this.inputStream == null)
      this.inputStream = this.connection.openInputStream(); 
    return this.inputStream;
  }
  
  public final int getResponseCode() throws IllegalStateException {
    if (this.state == 3 || this.state == 4)
      return this.responseCode; 
    throw new IllegalStateException("getReponseCode can only be called for CONNECTION_STATE_RESPONSE_RECEIVED or CONNECTION_STATE_RESPONSE_HEADERS_PARSED. Actual state: " + this.state);
  }
  
  public final String getHeader(String name) throws IllegalStateException, IOException {
    // State 3 covers readLength and the onComplete call, which runs before state 4 is set.
    if (this.state != 3)
      throw new IllegalStateException("getRequestHeader can only be called for CONNECTION_STATE_RESPONSE_RECEIVED"); 
    return this.connection.getHeaderField(name);
  }
  
  public final int getHeaderInt(String name, int def) throws IllegalStateException, IOException {
    if (this.state != 3)
      throw new IllegalStateException("getResponseHeaderInt can only be called for CONNECTION_STATE_RESPONSE_RECEIVED"); 
    return this.connection.getHeaderFieldInt(name, def);
  }
  
  public boolean shouldRetry() {
    return false;
  }
  
  public abstract void onComplete(HttpRequest request) throws Throwable;
  
  /**
   * Close errors are ignored; the stream fields are nulled so a retry opens fresh ones, while the
   * connection field keeps the closed connection until openConnection replaces it.
   */
  private void closeStreams() {
    if (this.inputStream != null) {
      try {
        this.inputStream.close();
      } catch (Throwable throwable) {}
      this.inputStream = null;
    } 
    if (this.outputStream != null) {
      try {
        this.outputStream.close();
      } catch (Throwable throwable) {}
      this.outputStream = null;
    } 
    if (this.connection != null)
      try {
        this.connection.close();
      } catch (Throwable throwable) {} 
  }
  
  private void disconnect() {
    closeStreams();
    if (this.connection != null && this.connection instanceof SocketHttpConnection)
      ((SocketHttpConnection)this.connection).disconnect(); 
  }
  
  private final void finish() {
    // Runs on the timer thread. It disconnects before taking the lock, so the connection closes
    // even while the worker holds it, then waits for the worker's locked section and reports state
    // 6 unless finished. finished stays false, so the worker's resulting failure goes through the
    // retry path.
    disconnect();
    synchronized (this.timeoutThread) {
      if (!this.finished)
        setState(6); 
    } 
  }
  
  public final void resetTimeout(int millis) {
    this.request.timeoutMillis = millis;
    TimeoutThread.restartTimer(this.timeoutThread);
  }
  
  public final void cancelTimeout() {
    TimeoutThread.cancelTimer(this.timeoutThread);
  }
  
  public final void cancel() {
    // State 5 and the flags are set only once; disconnect runs on every call. There is no lock
    // here; the worker checks finished before each locked step.
    if (!this.finished && !this.cancelled) {
      setState(5);
      this.finished = true;
      this.cancelled = true;
    } 
    disconnect();
  }
  
  private void setState(int state) {
    this.state = state;
    // Listener errors are swallowed so a callback failure can't break the worker loop.
    try {
      Listener listener = this.request.listener;
      if (listener != null)
        listener.onEvent(state, this); 
    } catch (Throwable throwable) {}
  }
  
  /**
   * Static bridges for TimeoutThread and its timer task to reach private members.
   */
  public static final void finishConnection(HttpTask paramHttpTask) {
    paramHttpTask.finish();
  }
  
  public static final void setStateOf(HttpTask paramHttpTask, int paramInt) {
    paramHttpTask.setState(paramInt);
  }
  
  public static final boolean isFinished(HttpTask paramHttpTask) {
    return paramHttpTask.finished;
  }
  
  public static final int decrementRetries(HttpTask paramHttpTask) {
    // Returns the count before decrementing, so the loop runs while the old value is 0 or more.
    return paramHttpTask.retriesLeft--;
  }
  
  public static final String setMessage(HttpTask paramHttpTask, String paramString) {
    paramHttpTask.message = paramString;
    return paramString;
  }
  
  public static final String getMessage(HttpTask paramHttpTask) {
    return paramHttpTask.message;
  }
  
  public static final void openConnectionTo(HttpTask paramHttpTask, String paramString) throws IOException {
    paramHttpTask.openConnection(paramString);
  }
  
  public static final void applyMethod(HttpTask paramHttpTask) throws IOException {
    paramHttpTask.chooseMethod();
  }
  
  public static final void readResponse(HttpTask paramHttpTask) throws IOException {
    paramHttpTask.readResponseCode();
  }
  
  public static final void readLength(HttpTask paramHttpTask) {
    paramHttpTask.readContentLength();
  }
  
  public static final boolean setFinished(HttpTask paramHttpTask, boolean paramBoolean) {
    paramHttpTask.finished = paramBoolean;
    return paramBoolean;
  }
  
  public static final Throwable setError(HttpTask paramHttpTask, Throwable paramThrowable) {
    paramHttpTask.error = paramThrowable;
    return paramThrowable;
  }
  
  public static final int getRetries(HttpTask paramHttpTask) {
    return paramHttpTask.retriesLeft;
  }
  
  public static final void disconnectAll(HttpTask paramHttpTask) {
    paramHttpTask.disconnect();
  }
  
  public static final void closeStreamsOf(HttpTask paramHttpTask) {
    paramHttpTask.closeStreams();
  }
  
  public static final ConnectionManager getListener(HttpTask paramHttpTask) {
    return paramHttpTask.callback;
  }
}
