package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random-access reader over the body of a binary "dv" page. All offsets are
 * absolute from the start of the body. The bytes are pulled from the stream
 * only as far as a read (or a record registered with setSize /
 * setEntryOffset) needs them, so a page can be laid out while it arrives.
 * Numbers are big-endian, strings UTF-8.
 */
public final class ByteStream {
  /** the body; valid up to the filled length */
  public byte[] data;
  
  private InputStream source;
  
  private int filled = 0;
  
  public ByteStream(InputStream source, int length) throws IOException {
    if (length < 0) {
      // unknown length: take the whole stream now
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = source.read(buffer, 0, buffer.length)) > 0)
        all.write(buffer, 0, read); 
      this.data = all.toByteArray();
      this.filled = this.data.length;
      this.source = null;
      return;
    } 
    this.data = new byte[length];
    this.source = source;
  }
  
  private void fill(int end) throws IOException {
    if (end > this.data.length)
      throw new EOFException(); 
    while (this.filled < end) {
      if (this.source == null)
        throw new EOFException(); 
      int read = this.source.read(this.data, this.filled, this.data.length - this.filled);
      if (read < 0) {
        this.source = null;
        throw new EOFException();
      } 
      this.filled += read;
    } 
  }
  
  private void ensure(int end) {
    if (end > this.filled)
      try {
        fill(end);
      } catch (IOException iOException) {
        throw new ArrayIndexOutOfBoundsException("dv body ends before " + end);
      }  
  }
  
  /** Makes the record of length bytes at offset available in data. */
  public final void setSize(int offset, int length) throws IOException {
    fill(offset + length);
  }
  
  /** Makes the control record of length bytes at offset available in data. */
  public final void setEntryOffset(int offset, int length) throws IOException {
    fill(offset + length);
  }
  
  public final byte readByte(int offset) {
    ensure(offset + 1);
    return this.data[offset];
  }
  
  public final byte readByteAt(int offset) {
    return readByte(offset);
  }
  
  public final short readShort(int offset) {
    ensure(offset + 2);
    return (short)((this.data[offset] & 0xFF) << 8 | this.data[offset + 1] & 0xFF);
  }
  
  public final short readShortAt(int offset) {
    return readShort(offset);
  }
  
  public final int readInt(int offset) {
    ensure(offset + 4);
    return (this.data[offset] & 0xFF) << 24 | (this.data[offset + 1] & 0xFF) << 16 | (this.data[offset + 2] & 0xFF) << 8 | this.data[offset + 3] & 0xFF;
  }
  
  /** The opcode of the paint operation at offset. */
  public final byte readType(int offset) {
    return readByte(offset);
  }
  
  /** The kind of the operation at offset, as hit-testing compares it (text 13, images 6/7). */
  public final byte readSubtype(int offset) {
    return readByte(offset);
  }
  
  /** Reads x, y, width and height (four shorts) at offset. */
  public final void readRect(int offset, Rect rect) {
    rect.x = readShort(offset);
    rect.y = readShort(offset + 2);
    rect.width = readShort(offset + 4);
    rect.height = readShort(offset + 6);
  }
  
  /**
   * Decodes length UTF-8 bytes at offset into chars and
   * returns the number of chars; a result equal to the buffer length means
   * the buffer was too small.
   */
  public final int readChars(int offset, int length, char[] chars) {
    ensure(offset + length);
    int pos = offset;
    int end = offset + length;
    int count = 0;
    while (pos < end) {
      if (count >= chars.length)
        return chars.length; 
      int b = this.data[pos++] & 0xFF;
      if (b < 128) {
        chars[count++] = (char)b;
        continue;
      } 
      if ((b & 0xF0) == 224 && pos + 1 < end) {
        chars[count++] = Utf8Util.decodeThreeBytes(b, this.data[pos] & 0xFF, this.data[pos + 1] & 0xFF);
        pos += 2;
        continue;
      } 
      if (pos < end) {
        chars[count++] = Utf8Util.decodeTwoBytes(b, this.data[pos] & 0xFF);
        pos++;
        continue;
      } 
      chars[count++] = '?';
    } 
    return count;
  }
  
  public final int readCharsAt(int offset, int length, char[] chars) {
    return readChars(offset, length, chars);
  }
  
  /** Reads length UTF-8 bytes at offset as a String. */
  public final String readString(int offset, int length) {
    if (length <= 0)
      return ""; 
    char[] chars = new char[length];
    int count = readChars(offset, length, chars);
    return new String(chars, 0, count);
  }
  
  public final String readStringAt(int offset, int length) {
    return readString(offset, length);
  }
  
  /** Bytes held, for the page's memory estimate. */
  public final int size() {
    return this.data.length;
  }
  
  /**
   * Reads the rest of the body, so that whatever follows it in the stream
   * (the image parts) starts at the right place, and lets go of the stream.
   */
  public final void close() {
    try {
      fill(this.data.length);
    } catch (IOException iOException) {}
    this.source = null;
  }
}
