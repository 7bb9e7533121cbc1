/*
 * Callback that receives a progress percentage and whether an error occurred.
 */
package unnamed;

public abstract interface ProgressListener
{
  public abstract void onProgress(float percent, boolean isError);
}
