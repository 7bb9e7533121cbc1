/*
 * Wraps a stream so that at most a given number of bytes can be read or skipped, with end of
 * stream reported once the count is used up. available() reports that count, mark and reset save
 * and restore it, and close only blocks further calls on the wrapper.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream
{
    private InputStream source;
    private int remaining;
    private int markedRemaining;
    private boolean closed;
    
    /**
     * The source stream stays open; later read and skip calls on this wrapper throw.
     */
    public final void close() throws IOException
    {
        this.closed = true;
    }
    
    public LimitedInputStream(final InputStream source, final int remaining)
    {
        this.source = source;
        this.remaining = remaining;
        this.closed = false;
    }
    
    public final int read() throws IOException
    {
        if (this.closed)
        {
            throw new IOException("Stream closed");
        }
        if (this.remaining <= 0)
        {
            return -1;
        }
        --this.remaining;
        return this.source.read();
    }
    
    public final int read(final byte[] array) throws IOException
    {
        if (this.closed)
        {
            throw new IOException("Stream closed");
        }
        return this.read(array, 0, array.length);
    }
    
    public final int read(final byte[] array, final int n, final int n2) throws IOException
    {
        if (this.closed)
        {
            throw new IOException("Stream closed");
        }
        if (this.remaining <= 0)
        {
            return -1;
        }
        // A 512-byte request with 100 bytes remaining reads at most 100; only a positive count
        // reduces remaining.
        final int min = (n2 > this.remaining) ? this.remaining : n2;
        final int read = this.source.read(array, n, min);
        if (read > 0)
        {
            this.remaining -= read;
        }
        return read;
    }
    
    /**
     * This is the bytes left in the limit, not what the source can deliver without blocking.
     */
    public final int available() throws IOException
    {
        return this.remaining;
    }
    
    public final void mark(final int n)
    {
        this.source.mark(n);
        this.markedRemaining = this.remaining;
    }
    
    public final boolean markSupported()
    {
        return this.source.markSupported();
    }
    
    public final void reset() throws IOException
    {
        this.source.reset();
        // Restoring the count saved by mark lets the re-read bytes count against the limit again.
        this.remaining = this.markedRemaining;
    }
    
    public final long skip(final long n) throws IOException
    {
        if (this.closed)
        {
            throw new IOException("Stream closed");
        }
        if (this.remaining <= 0)
        {
            return 0L;
        }
        // Clamping to remaining before the cast keeps a large long from overflowing the int.
        final int count = (n > this.remaining) ? this.remaining : (int) n;
        final long skip = this.source.skip(count);
        this.remaining -= (int)skip;
        return skip;
    }
}
