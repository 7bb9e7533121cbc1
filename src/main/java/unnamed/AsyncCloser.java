/*
 * Closes a stream on its own thread. It locks on that stream, so the close waits for any write or
 * flush that SyncOutputStream is running under the same lock. It then clears the owner's closer
 * field.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class AsyncCloser extends Thread {
	   private OutputStream stream;
	   private final SyncOutputStream owner;

	   public AsyncCloser(SyncOutputStream owner, OutputStream stream) {
	      this.owner = owner;
	      this.stream = stream;
	   }

	   public final void run() {
	      synchronized(this.stream) {
	         try {
	            if(this.stream != null) {
	               this.stream.close();
	            }
	         } catch (IOException ignored) {
	            ;
	         }

	         this.stream = null;
	         SyncOutputStream.setCloser(this.owner, null);
	      }
	   }
}
