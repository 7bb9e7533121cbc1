package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an answer as the page code reads it: counts the bytes read
 * and, while reportingEnabled is set, moves the progress bar of the browser
 * screen every interval bytes.
 */
public final class ProgressInputStream extends InputStream {
  public int bytesRead = 0;
  
  /** Expected number of bytes, 0 when not known. */
  public int knownTotal = 0;
  
  public boolean reportingEnabled = false;
  
  /** Set when reading failed: the count no longer tells the size of the body. */
  public boolean failed = false;
  
  private final InputStream source;
  
  private final int interval;
  
  private int sinceReport = 0;
  
  public ProgressInputStream(InputStream source, int interval) {
    this.source = source;
    this.interval = (interval > 0) ? interval : 1;
  }
  
  private void count(int n) {
    if (n <= 0)
      return; 
    this.bytesRead += n;
    this.sinceReport += n;
    if (this.reportingEnabled && this.sinceReport >= this.interval) {
      int reports = this.sinceReport / this.interval;
      this.sinceReport %= this.interval;
      int percent = (this.knownTotal > 0) ? (int)((long)this.bytesRead * 100L / (long)this.knownTotal) : 0;
      try {
        BrowserScreen.getInstance().onProgressUpdate(false, percent, reports);
      } catch (RuntimeException runtimeException) {}
    } 
  }
  
  public final int read() throws IOException {
    int b;
    try {
      b = this.source.read();
    } catch (IOException iOException) {
      this.failed = true;
      throw iOException;
    } 
    if (b >= 0)
      count(1); 
    return b;
  }
  
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int read;
    try {
      read = this.source.read(buffer, offset, length);
    } catch (IOException iOException) {
      this.failed = true;
      throw iOException;
    } 
    count(read);
    return read;
  }
  
  public final int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }
  
  public final long skip(long n) throws IOException {
    long skipped = this.source.skip(n);
    count((int)skipped);
    return skipped;
  }
  
  public final int available() throws IOException {
    return this.source.available();
  }
  
  /** Closes the body (a cache copy being written is committed by its own close). */
  public final void close() throws IOException {
    this.source.close();
  }
}
