/*
 * Callback given a content length at the start and a byte count at the end.
 */
package unnamed;

public abstract interface RangeListener
{
  public abstract void onStart(long contentLength);
  
  public abstract void onEnd(long bytesRead);
}
