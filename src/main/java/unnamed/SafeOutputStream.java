/*
 * Wraps an output stream and forwards writes to it until close. Close detaches the target without
 * closing it, and every later write or flush throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class SafeOutputStream extends OutputStream {
	
	public OutputStream out;
	
	public SafeOutputStream(OutputStream destination) {
		out = destination;
	}
	
	public final void write(int b) throws IOException {
		if (out == null) { throw new IOException(); }
		out.write(b);
	}
	
	public final void write(byte[] buff) throws IOException {
		if (out == null) { throw new IOException(); }
		out.write(buff);
	}
	
	public final void write(byte[] buff, int off, int len) throws IOException {
		// The bounds are checked before the null check, so bad arguments throw
		// IndexOutOfBoundsException even after close.
		if ((len < 0) || ((off + len) > buff.length) || (off < 0)) { throw new IndexOutOfBoundsException(); }
		if (out != null) {
			out.write(buff, off, len);
		} else {
			throw new IOException();
		}
	}
	
	/**
	 * The wrapped stream is left open, and its owner must close it.
	 */
	public final void close() throws IOException {
		out = null;
	}
	
	public final void flush() throws IOException {
		if (out == null) { throw new IOException(); }
		out.flush();
	}
}
