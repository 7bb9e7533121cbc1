package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Uploads a form with files (the fields of BrowserPage.getFieldVectors) after
 * the request envelope, as chunks of at most limit bytes (the request carries
 * Transfer-Encoding: chunked). Each field is a record:
 * <pre>
 *   u8  kind        1 = field (writeField), 2 = file (writeFile)
 *   u16 count       number of values that follow
 *   per value: u16 length (0xFFFF = none), UTF-8 bytes; a Long is 8 bytes
 * </pre>
 * A field carries its id and its urlencoded value; a file its id, name, MIME
 * type and size, and then that many bytes of the file.
 * A chunk starts with the upload id (u16 length + UTF-8), its sequence
 * number (u16) and the length of its data (u32); finish() sends the last
 * chunk, marked by a record of kind 0. The upload dialog (409), when given,
 * shows the file and the bytes sent.
 */
public final class ChunkedWriter {
  private final OutputStream sink;
  
  private final String chunkId;
  
  private final int limit;
  
  private final HttpConnection connection;
  
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();
  
  private int sequence = 0;
  
  /** The upload dialog of the request (PageRequest.dialog), or null. */
  public BrowserPage2 dialog;
  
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
  
  /** One field: its id (or name) and its value. */
  public final void writeField(String paramString1, String paramString2) throws IOException {
    this.pending.write(1);
    writeShort(2);
    writeString(paramString1);
    writeString(paramString2);
    flushFull();
  }
  
  /**
   * One file: the field's id (or name), the file's name, its MIME type, the file:// URL
   * it is read from and its size as picked (the file's own size is sent).
   */
  public final void writeFile(String paramString1, String paramString2, String paramString3, String paramString4, Long paramLong) throws IOException {
    // a file field left empty has no file
    FileConnection fileConnection = paramString4.length() == 0 ? null : (FileConnection)Connector.open(paramString4, Connector.READ);
    InputStream inputStream = null;
    try {
      long l = fileConnection == null ? 0L : fileConnection.fileSize();
      if (this.dialog != null) {
        this.dialog.setFileName(paramString2);
        this.dialog.onTransferStart(l);
      } 
      this.pending.write(2);
      writeShort(4);
      writeString(paramString1);
      writeString(paramString2);
      writeString(paramString3);
      writeShort(8);
      for (int i = 56; i >= 0; i -= 8)
        this.pending.write((int)(l >> i) & 0xFF); 
      if (fileConnection != null)
        inputStream = fileConnection.openInputStream(); 
      byte[] arrayOfByte = new byte[this.limit];
      long l1 = 0L;
      while (l1 < l) {
        int j = inputStream.read(arrayOfByte, 0, (int)Math.min(arrayOfByte.length, l - l1));
        if (j < 0)
          throw new IOException("File ended early: " + paramString4); 
        this.pending.write(arrayOfByte, 0, j);
        l1 += j;
        while (this.pending.size() >= this.limit) {
          sendChunk(this.limit);
          if (this.dialog != null)
            this.dialog.onTransferProgress(this.limit); 
        } 
      } 
      if (this.dialog != null)
        this.dialog.onTransferProgress(this.pending.size()); 
    } finally {
      if (inputStream != null)
        inputStream.close(); 
      if (fileConnection != null)
        fileConnection.close(); 
    } 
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
    for (int i = 24; i >= 0; i -= 8)
      byteArrayOutputStream.write(paramInt >> i & 0xFF); 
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
