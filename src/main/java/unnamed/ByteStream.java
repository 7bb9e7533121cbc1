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
  
  public ByteStream(InputStream paramInputStream, int paramInt) throws IOException {
    if (paramInt < 0) {
      // unknown length: take the whole stream now
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] arrayOfByte = new byte[1024];
      int i;
      while ((i = paramInputStream.read(arrayOfByte, 0, arrayOfByte.length)) > 0)
        byteArrayOutputStream.write(arrayOfByte, 0, i); 
      this.data = byteArrayOutputStream.toByteArray();
      this.filled = this.data.length;
      this.source = null;
      return;
    } 
    this.data = new byte[paramInt];
    this.source = paramInputStream;
  }
  
  private void fill(int paramInt) throws IOException {
    if (paramInt > this.data.length)
      throw new EOFException(); 
    while (this.filled < paramInt) {
      if (this.source == null)
        throw new EOFException(); 
      int i = this.source.read(this.data, this.filled, this.data.length - this.filled);
      if (i < 0) {
        this.source = null;
        throw new EOFException();
      } 
      this.filled += i;
    } 
  }
  
  private void ensure(int paramInt) {
    if (paramInt > this.filled)
      try {
        fill(paramInt);
      } catch (IOException iOException) {
        throw new ArrayIndexOutOfBoundsException("dv body ends before " + paramInt);
      }  
  }
  
  /** Makes the record of paramInt2 bytes at paramInt1 available in data. */
  public final void setSize(int paramInt1, int paramInt2) throws IOException {
    fill(paramInt1 + paramInt2);
  }
  
  /** Makes the control record of paramInt2 bytes at paramInt1 available in data. */
  public final void setEntryOffset(int paramInt1, int paramInt2) throws IOException {
    fill(paramInt1 + paramInt2);
  }
  
  public final byte readByte(int paramInt) {
    ensure(paramInt + 1);
    return this.data[paramInt];
  }
  
  public final byte readByteAt(int paramInt) {
    return readByte(paramInt);
  }
  
  public final short readShort(int paramInt) {
    ensure(paramInt + 2);
    return (short)((this.data[paramInt] & 0xFF) << 8 | this.data[paramInt + 1] & 0xFF);
  }
  
  public final short readShortAt(int paramInt) {
    return readShort(paramInt);
  }
  
  public final int readInt(int paramInt) {
    ensure(paramInt + 4);
    return (this.data[paramInt] & 0xFF) << 24 | (this.data[paramInt + 1] & 0xFF) << 16 | (this.data[paramInt + 2] & 0xFF) << 8 | this.data[paramInt + 3] & 0xFF;
  }
  
  /** The opcode of the paint operation at paramInt. */
  public final byte readType(int paramInt) {
    return readByte(paramInt);
  }
  
  /** The kind of the operation at paramInt, as hit-testing compares it (text 13, images 6/7). */
  public final byte readSubtype(int paramInt) {
    return readByte(paramInt);
  }
  
  /** Reads x, y, width and height (four shorts) at paramInt. */
  public final void readRect(int paramInt, Rect paramRect) {
    paramRect.x = readShort(paramInt);
    paramRect.y = readShort(paramInt + 2);
    paramRect.width = readShort(paramInt + 4);
    paramRect.height = readShort(paramInt + 6);
  }
  
  /**
   * Decodes paramInt2 UTF-8 bytes at paramInt1 into paramArrayOfchar and
   * returns the number of chars; a result equal to the buffer length means
   * the buffer was too small.
   */
  public final int readChars(int paramInt1, int paramInt2, char[] paramArrayOfchar) {
    ensure(paramInt1 + paramInt2);
    int i = paramInt1;
    int j = paramInt1 + paramInt2;
    int k = 0;
    while (i < j) {
      if (k >= paramArrayOfchar.length)
        return paramArrayOfchar.length; 
      int m = this.data[i++] & 0xFF;
      if (m < 128) {
        paramArrayOfchar[k++] = (char)m;
        continue;
      } 
      if ((m & 0xF0) == 224 && i + 1 < j) {
        paramArrayOfchar[k++] = Utf8Util.decodeThreeBytes(m, this.data[i] & 0xFF, this.data[i + 1] & 0xFF);
        i += 2;
        continue;
      } 
      if (i < j) {
        paramArrayOfchar[k++] = Utf8Util.decodeTwoBytes(m, this.data[i] & 0xFF);
        i++;
        continue;
      } 
      paramArrayOfchar[k++] = '?';
    } 
    return k;
  }
  
  public final int readCharsAt(int paramInt1, int paramInt2, char[] paramArrayOfchar) {
    return readChars(paramInt1, paramInt2, paramArrayOfchar);
  }
  
  /** Reads paramInt2 UTF-8 bytes at paramInt1 as a String. */
  public final String readString(int paramInt1, int paramInt2) {
    if (paramInt2 <= 0)
      return ""; 
    char[] arrayOfChar = new char[paramInt2];
    int i = readChars(paramInt1, paramInt2, arrayOfChar);
    return new String(arrayOfChar, 0, i);
  }
  
  public final String readStringAt(int paramInt1, int paramInt2) {
    return readString(paramInt1, paramInt2);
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
