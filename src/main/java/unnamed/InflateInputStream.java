package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends InputStream {
  public RingBuffer decoder = new RingBuffer();
  
  public BlockReader input;
  
  public byte[] singleByte = new byte[1];
  
  public InflateInputStream(InputStream paramInputStream, int paramInt) {
    this.input = new BlockReader(paramInputStream, this.decoder, paramInt);
  }
  
  public final int read(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws IOException {
    return readInto(paramArrayOfbyte, paramInt1, paramInt2);
  }
  
  public final int available() throws IOException {
    return 32768;
  }
  
  private int readInto(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws IOException {
    int total = 0;
    while (paramInt2 > 0) {
      int j;
      int i = Math.min(paramInt2, 32768);
      if (this.decoder.readIndex != this.decoder.writeIndex) {
        if ((j = this.decoder.read(paramArrayOfbyte, paramInt1, paramInt2)) > 0) {
          paramInt1 += j;
          paramInt2 -= j;
          total += j;
          continue;
        } 
        if (j >= 0)
          continue; 
        if (total == 0)
          total = -1; 
        break;
      } 
      // buffer drained: decode the next block unless input is exhausted
      if (!this.input.done) {
        if (!this.input.headerRead)
          this.input.readHeader(); 
        this.input.blockLength = i;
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
    i = this.singleByte[0];
    return i & 0xFF;
  }
  
  public final void close() throws IOException {
    this.input.source.close();
  }
}
