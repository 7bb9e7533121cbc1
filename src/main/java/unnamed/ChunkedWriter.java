package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Uploads the pending operations of a web-app cache after the request
 * envelope, as HTTP chunks of at most limit bytes (the request carries
 * Transfer-Encoding: chunked). Each operation is a record:
 * <pre>
 *   u8  kind        1 = item (writeHeader), 2 = image (writeFields)
 *   u16 count       number of values that follow
 *   per value: u16 length (0xFFFF = none), UTF-8 bytes; a Long is 8 bytes
 * </pre>
 * A chunk starts with the upload id (u16 length + UTF-8) and its sequence
 * number (u16); finish() sends the last chunk, marked by a record of kind 0.
 */
public final class ChunkedWriter {
  private final OutputStream sink;
  
  private final String chunkId;
  
  private final int limit;
  
  private final HttpConnection connection;
  
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();
  
  private int sequence = 0;
  
  public ChunkedWriter(OutputStream paramOutputStream, String paramString, int paramInt, HttpConnection paramHttpConnection) {
    this.sink = paramOutputStream;
    this.chunkId = paramString;
    this.limit = (paramInt > 64) ? paramInt : 4096;
    this.connection = paramHttpConnection;
  }
  
  private void writeShort(int paramInt) {
    this.pending.write(paramInt >> 8 & 0xFF);
    this.pending.write(paramInt & 0xFF);
  }
  
  private void writeString(String paramString) throws IOException {
    if (paramString == null) {
      writeShort(65535);
      return;
    } 
    byte[] arrayOfByte = paramString.getBytes("UTF-8");
    writeShort(arrayOfByte.length);
    this.pending.write(arrayOfByte, 0, arrayOfByte.length);
  }
  
  /** One cached item: its key and its value. */
  public final void writeHeader(String paramString1, String paramString2) throws IOException {
    this.pending.write(1);
    writeShort(2);
    writeString(paramString1);
    writeString(paramString2);
    flushFull();
  }
  
  /** One cached image: url, key, type, hash and the time it was stored. */
  public final void writeFields(String paramString1, String paramString2, String paramString3, String paramString4, Long paramLong) throws IOException {
    this.pending.write(2);
    writeShort(5);
    writeString(paramString1);
    writeString(paramString2);
    writeString(paramString3);
    writeString(paramString4);
    long l = (paramLong == null) ? 0L : paramLong.longValue();
    writeShort(8);
    for (int i = 56; i >= 0; i -= 8)
      this.pending.write((int)(l >> i) & 0xFF); 
    flushFull();
  }
  
  private void flushFull() throws IOException {
    while (this.pending.size() >= this.limit)
      sendChunk(this.limit); 
  }
  
  private void sendChunk(int paramInt) throws IOException {
    byte[] arrayOfByte1 = this.pending.toByteArray();
    if (paramInt > arrayOfByte1.length)
      paramInt = arrayOfByte1.length; 
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(paramInt + 32);
    byte[] arrayOfByte2 = this.chunkId.getBytes("UTF-8");
    byteArrayOutputStream.write(arrayOfByte2.length >> 8 & 0xFF);
    byteArrayOutputStream.write(arrayOfByte2.length & 0xFF);
    byteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
    byteArrayOutputStream.write(this.sequence >> 8 & 0xFF);
    byteArrayOutputStream.write(this.sequence & 0xFF);
    byteArrayOutputStream.write(arrayOfByte1, 0, paramInt);
    this.sequence++;
    this.sink.write(byteArrayOutputStream.toByteArray());
    this.sink.flush();
    this.pending = new ByteArrayOutputStream();
    this.pending.write(arrayOfByte1, paramInt, arrayOfByte1.length - paramInt);
  }
  
  /** Sends what is left and the end mark. */
  public final void finish() throws IOException {
    this.pending.write(0);
    flushFull();
    sendChunk(this.pending.size());
    this.sink.flush();
  }
}
