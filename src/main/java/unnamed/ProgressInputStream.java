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
  
  public ProgressInputStream(InputStream paramInputStream, int paramInt) {
    this.source = paramInputStream;
    this.interval = (paramInt > 0) ? paramInt : 1;
  }
  
  private void count(int paramInt) {
    if (paramInt <= 0)
      return; 
    this.bytesRead += paramInt;
    this.sinceReport += paramInt;
    if (this.reportingEnabled && this.sinceReport >= this.interval) {
      int i = this.sinceReport / this.interval;
      this.sinceReport %= this.interval;
      int j = (this.knownTotal > 0) ? (int)((long)this.bytesRead * 100L / (long)this.knownTotal) : 0;
      try {
        BrowserScreen.getInstance().onProgressUpdate(false, j, i);
      } catch (RuntimeException runtimeException) {}
    } 
  }
  
  public final int read() throws IOException {
    int i;
    try {
      i = this.source.read();
    } catch (IOException iOException) {
      this.failed = true;
      throw iOException;
    } 
    if (i >= 0)
      count(1); 
    return i;
  }
  
  public final int read(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws IOException {
    int i;
    try {
      i = this.source.read(paramArrayOfbyte, paramInt1, paramInt2);
    } catch (IOException iOException) {
      this.failed = true;
      throw iOException;
    } 
    count(i);
    return i;
  }
  
  public final int read(byte[] paramArrayOfbyte) throws IOException {
    return read(paramArrayOfbyte, 0, paramArrayOfbyte.length);
  }
  
  public final long skip(long paramLong) throws IOException {
    long l = this.source.skip(paramLong);
    count((int)l);
    return l;
  }
  
  public final int available() throws IOException {
    return this.source.available();
  }
  
  /** Closes the body (a cache copy being written is committed by its own close). */
  public final void close() throws IOException {
    this.source.close();
  }
}
