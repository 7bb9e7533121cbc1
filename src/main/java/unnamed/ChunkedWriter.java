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
  public DialogScreen dialog;
  
  public ChunkedWriter(OutputStream sink, String chunkId, int limit, HttpConnection connection) {
    this.sink = sink;
    this.chunkId = chunkId;
    this.limit = (limit > 64) ? limit : 4096;
    this.connection = connection;
  }
  
  private void writeShort(int value) {
    this.pending.write(value >> 8 & 0xFF);
    this.pending.write(value & 0xFF);
  }
  
  private void writeString(String value) throws IOException {
    if (value == null) {
      writeShort(65535);
      return;
    } 
    byte[] bytes = value.getBytes("UTF-8");
    writeShort(bytes.length);
    this.pending.write(bytes, 0, bytes.length);
  }
  
  /** One field: its id (or name) and its value. */
  public final void writeField(String id, String value) throws IOException {
    this.pending.write(1);
    writeShort(2);
    writeString(id);
    writeString(value);
    flushFull();
  }
  
  /**
   * One file: the field's id (or name), the file's name, its MIME type, the file:// URL
   * it is read from and its size as picked (the file's own size is sent).
   */
  public final void writeFile(String id, String name, String type, String url, Long pickedSize) throws IOException {
    // a file field left empty has no file
    FileConnection fileConnection = url.length() == 0 ? null : (FileConnection)Connector.open(url, Connector.READ);
    InputStream inputStream = null;
    try {
      long size = fileConnection == null ? 0L : fileConnection.fileSize();
      if (this.dialog != null) {
        this.dialog.setFileName(name);
        this.dialog.onTransferStart(size);
      } 
      this.pending.write(2);
      writeShort(4);
      writeString(id);
      writeString(name);
      writeString(type);
      writeShort(8);
      for (int shift = 56; shift >= 0; shift -= 8)
        this.pending.write((int)(size >> shift) & 0xFF); 
      if (fileConnection != null)
        inputStream = fileConnection.openInputStream(); 
      byte[] buffer = new byte[this.limit];
      long sent = 0L;
      while (sent < size) {
        int read = inputStream.read(buffer, 0, (int)Math.min(buffer.length, size - sent));
        if (read < 0)
          throw new IOException("File ended early: " + url); 
        this.pending.write(buffer, 0, read);
        sent += read;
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
  
  private void sendChunk(int length) throws IOException {
    byte[] pendingBytes = this.pending.toByteArray();
    if (length > pendingBytes.length)
      length = pendingBytes.length; 
    ByteArrayOutputStream chunk = new ByteArrayOutputStream(length + 32);
    byte[] idBytes = this.chunkId.getBytes("UTF-8");
    chunk.write(idBytes.length >> 8 & 0xFF);
    chunk.write(idBytes.length & 0xFF);
    chunk.write(idBytes, 0, idBytes.length);
    chunk.write(this.sequence >> 8 & 0xFF);
    chunk.write(this.sequence & 0xFF);
    for (int shift = 24; shift >= 0; shift -= 8)
      chunk.write(length >> shift & 0xFF); 
    chunk.write(pendingBytes, 0, length);
    this.sequence++;
    this.sink.write(chunk.toByteArray());
    this.sink.flush();
    this.pending = new ByteArrayOutputStream();
    this.pending.write(pendingBytes, length, pendingBytes.length - length);
  }
  
  /** Sends what is left and the end mark. */
  public final void finish() throws IOException {
    this.pending.write(0);
    flushFull();
    sendChunk(this.pending.size());
    this.sink.flush();
  }
}
