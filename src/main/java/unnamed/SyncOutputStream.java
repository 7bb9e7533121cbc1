/*
 * Wraps an output stream so each write and flush holds the target stream's lock, and turns close
 * into an AsyncCloser thread. close detaches the target at once, so later calls throw IOException.
 * The closer takes the same lock, so it closes only after a write already under way finishes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class SyncOutputStream extends OutputStream {
	   public OutputStream target;
	   private AsyncCloser closer;

	   public SyncOutputStream(OutputStream target) {
	      this.target = target;
	   }

	   public static final AsyncCloser setCloser(SyncOutputStream stream, AsyncCloser closer) {
	      return stream.closer = closer;
	   }

	   public final void write(int b) throws IOException {
	      // The field is read once because close may null it at any time, and the lock and the
	      // write must use the same object; the check inside the lock catches a close that slipped
	      // in between.
	      OutputStream out = this.target;
	      if(out == null) {
	         throw new IOException();
	      }

	      synchronized(out) {
	         if(this.target == null) {
	            throw new IOException();
	         }

	         out.write(b);
	      }
	   }

	   public final void write(byte[] data) throws IOException {
	      OutputStream out = this.target;
	      if(out == null) {
	         throw new IOException();
	      }

	      synchronized(out) {
	         if(this.target == null) {
	            throw new IOException();
	         }

	         out.write(data);
	      }
	   }

	   public final void write(byte[] data, int off, int len) throws IOException {
	      OutputStream out = this.target;
	      if(out == null) {
	         throw new IOException();
	      }

	      synchronized(out) {
	         if(len < 0 || off + len > data.length || off < 0) {
	            throw new IndexOutOfBoundsException();
	         }

	         if(this.target == null) {
	            throw new IOException();
	         }

	         out.write(data, off, len);
	      }
	   }

	   public final synchronized void close() throws IOException {
	      // A second close, or one while a closer is pending, does nothing; close locks this
	      // object, not the target, so it does not wait for writes.
	      if(this.closer == null && this.target != null) {
	         this.closer = new AsyncCloser(this, this.target);
	         this.target = null;
	         this.closer.start();
	      }

	   }

	   public final void flush() throws IOException {
	      OutputStream out = this.target;
	      if(out == null) {
	         throw new IOException();
	      }

	      synchronized(out) {
	         if(this.target == null) {
	            throw new IOException();
	         } else {
	            out.flush();
	         }
	      }
	   }
	}
