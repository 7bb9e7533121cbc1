/*
 * InputStream that fills callers' buffers from a RingBuffer window and, whenever the window is
 * empty, has BlockReader decode the next block into it. The header is read once, before the first
 * block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends InputStream {
  public RingBuffer window = new RingBuffer();
  
  public BlockReader input;
  
  public byte[] singleByte = new byte[1];
  
  public InflateInputStream(InputStream source, int length) {
    this.input = new BlockReader(source, this.window, length);
  }
  
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    return readInto(buffer, offset, length);
  }
  
  public final int available() throws IOException {
    // Always reports 32768, not a measured count.
    return 32768;
  }
  
  private int readInto(byte[] buffer, int offset, int length) throws IOException {
    int total = 0;
    while (length > 0) {
      int read;
      // Each refill asks for at most 32768 bytes, or fewer when the caller wants less.
      int blockLength = Math.min(length, 32768);
      if (this.window.readIndex != this.window.writeIndex) {
        if ((read = this.window.read(buffer, offset, length)) > 0) {
          offset += read;
          length -= read;
          total += read;
          continue;
        } 
        // A zero-byte read loops again; a negative one ends the loop, returning -1 only if nothing
        // was copied.
        if (read >= 0)
          continue; 
        if (total == 0)
          total = -1; 
        break;
      } 
      // buffer drained: decode the next block unless input is exhausted
      if (!this.input.done) {
        if (!this.input.headerRead)
          this.input.readHeader(); 
        this.input.blockLength = blockLength;
        this.input.readBlock();
        continue;
      } 
      if (total == 0)
        total = -1; 
      break;
    } 
    return total;
  }
  
  public final int read() throws IOException {
    this.singleByte[0] = 0;
    int i = readInto(this.singleByte, 0, 1);
    if (i == -1)
      return -1; 
    // Masking turns the signed byte into 0 to 255, so 0xFF returns 255 rather than -1, which means
    // end of stream.
    i = this.singleByte[0];
    return i & 0xFF;
  }
  
  public final void close() throws IOException {
    this.input.source.close();
  }
}
