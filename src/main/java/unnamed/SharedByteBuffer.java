/*
 * Builds and parses a flat list of key-tagged entries, and lends one growable array to one thread
 * at a time. Each entry starts with a two-byte key, high byte first when read; the key's top four
 * bits give a fixed value size, and zero means a two-byte length followed by that many bytes. A
 * writer calls setBytes, which takes ownership, then appends with putValue, putBytes, putUtf8 or
 * putPoolString, then calls toByteArray, which copies the result out and gives ownership back. The
 * static read methods work on any array in this layout, using findAttribute to locate an entry
 * before decoding it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class SharedByteBuffer
{
  /**
   * Backing array; only the first length bytes are meaningful, and it is replaced by a larger copy
   * when an append would overflow it.
   */
  private byte[] data;
  private int length = 0;
  /**
   * Thread that currently holds the buffer, or null when it is free; acquire sets it and release
   * clears it.
   */
  private Thread owner = null;
  
  /**
   * Succeeds when the buffer is free or already held by the caller, so the owning thread can
   * acquire again without blocking. Only the synchronized acquire calls it.
   */
  private final boolean tryAcquire()
  {
    Thread thread = Thread.currentThread();
    if ((this.owner == null) || (this.owner == thread))
    {
      this.owner = thread;
      return true;
    }
    return false;
  }
  
  public final synchronized SharedByteBuffer acquire()
  {
    // Re-checks at least every three seconds even without a notify, and an interrupt only leads to
    // another check rather than ending the wait.
    while (!tryAcquire())
    {
      try
      {
        wait(3000L);
      }
      catch (InterruptedException localInterruptedException) {}
    }
    return this;
  }
  
  /**
   * Clears ownership and wakes one waiting thread; the code does not check that the caller is the
   * owner.
   */
  public final void release()
  {
    this.owner = null;
    synchronized (this)
    {
      notify();
    }
  }
  
  public SharedByteBuffer(int size)
  {
    this.data = new byte[size];
  }
  
  public final void setBytes(byte[] newData)
  {
    // Blocks until this thread owns the buffer; ownership stays held, even on the empty path,
    // until toByteArray releases it.
    acquire();
    if ((newData == null) || (newData.length == 0))
    {
      // Null or empty input just resets the buffer, so the following appends start from nothing.
      this.length = 0;
      return;
    }
    ensureCapacity(newData.length);
    System.arraycopy(newData, 0, this.data, 0, newData.length);
    this.length = newData.length;
  }
  
  public final byte[] toByteArray()
  {
    byte[] copy = null;
    if (this.length > 0)
    {
      copy = new byte[this.length];
      System.arraycopy(this.data, 0, copy, 0, this.length);
    }
    // Resetting length before release hands the next owner an empty buffer. Returns null, not an
    // empty array, when nothing was written.
    this.length = 0;
    release();
    return copy;
  }
  
  private final void ensureCapacity(int size)
  {
    // Grows to size plus 10 spare bytes and copies only the used part; for example, length 98
    // appending a 6-byte entry to a 100-byte array needs 104 and gets a 114-byte array.
    if (size > this.data.length)
    {
      byte[] buff = new byte[size + 10];
      System.arraycopy(this.data, 0, buff, 0, this.length);
      this.data = buff;
    }
  }
  
  public final SharedByteBuffer putValue(int key, long value)
  {
    key &= 0xFFFF;
    // The top nibble of the key is the value size: key 0x4001 gives 4, so the entry takes 2 + 4 =
    // 6 bytes. A zero size writes nothing, since such keys need a length prefix.
    int size = key >> 12 & 0xF;
    if (size > 0)
    {
      int newLength = this.length + 2 + size;
      ensureCapacity(newLength);
      // The value is written at the position returned after writing the key; length moves to the
      // entry's end only after the value is in place.
      this.length = ByteCodec.writeShort(key, this.data, this.length);
      switch (size)
      {
      case 1: 
        this.data[this.length] = ((byte)(int)value);
        break;
      case 2: 
        ByteCodec.writeShort((short)(int)value, this.data, this.length);
        break;
      case 4: 
        ByteCodec.writeInt((int)value, this.data, this.length);
        break;
      case 8: 
        ByteCodec.writeLong(value, this.data, this.length);
      }
      this.length = newLength;
    }
    return this;
  }
  
  public final SharedByteBuffer putUtf8(int key, String value)
  {
    key &= 0xFFFF;
    try
    {
      // An encoding failure is ignored and leaves the buffer unchanged.
      putBytes(key, value.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {}
    return this;
  }
  
  public final SharedByteBuffer putBytes(int key, byte[] value)
  {
    key &= 0xFFFF;
    // The layout is key, two-byte length, then the raw bytes. This is the size-zero form, so the
    // key needs a zero top nibble for findAttribute to skip the entry by its length prefix.
    ensureCapacity(this.length + 2 + 2 + value.length);
    ByteCodec.writeShort(key, this.data, this.length);
    this.length += 2;
    ByteCodec.writeShort(value.length, this.data, this.length);
    this.length += 2;System.arraycopy(value, 0, this.data, this.length, value.length);
    this.length += value.length;
    return this;
  }
  
  /**
   * Uses the same layout as putBytes, with the text taken from the pool at index; returns false
   * and writes nothing when the pool has no string there.
   */
  public final boolean putPoolString(int key, int index, AttributeMap pool)
  {
    byte[] buffer = null;
    String str = pool.getStringAt(index);
    if (str == null) {
      return false;
    }
    try
    {
      buffer = str.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      return false;
    }
    int size = buffer.length;
    ensureCapacity(this.length + 2 + 2 + size);
    ByteCodec.writeShort(key & 0xFFFF, this.data, this.length);
    this.length += 2;
    ByteCodec.writeShort(size, this.data, this.length);
    this.length += 2;
    System.arraycopy(buffer, 0, this.data, this.length, size);
    this.length += size;
    
    return true;
  }
  
  /**
   * offset must point at the entry's key, as findAttribute returns it. Returns -1 for a key with
   * size zero and 0 when the key stored there differs.
   */
  public static final int readInt(int key, int offset, byte[] data)
  {
    key &= 0xFFFF;
    int size = key >> 12 & 0xF;
    if (size <= 0) {
      return -1;
    }
    int ref = data[(offset++)] << 8 | data[(offset++)] & 0xFF;
    
    int value = 0;
    if (ref == key) {
      switch (size)
      {
      case 4: 
        value = ByteCodec.readInt(data, offset);
        break;
      case 1: 
        // One- and two-byte values are sign-extended, so a stored byte 0xFF reads back as -1.
        value = data[offset];
        break;
      case 2: 
        value = data[(offset++)] << 8 | data[offset] & 0xFF;
      }
    }
    return value;
  }
  
  /**
   * Returns defaultValue when data is null or holds no entry for key.
   */
  public static final int readIntOrDefault(int key, byte[] data, int defaultValue)
  {
    int offs = -1;
    if (data != null) {
      offs = findAttribute(key, data, data.length);
    }
    if (offs < 0) {
      return defaultValue;
    }
    return readInt(key, offs, data);
  }
  
  public static final long readLongOrDefault(int key, byte[] data, long defaultValue)
  {
    int offs = -1;
    if (data != null) {
      offs = findAttribute(key, data, data.length);
    }
    if (offs < 0) {
      return defaultValue;
    }
    return readLong(key, offs, data);
  }
  
  public static final long readLong(int key, int offset, byte[] data)
  {
    key &= 0xFFFF;
    int size = key >> 12 & 0xF;
    // Only keys whose top nibble is 8 or more read a long; smaller sizes give -1.
    if (size < 8) {
      return -1L;
    }
    int ref = data[(offset++)] << 8 | data[(offset++)] & 0xFF;
    long value = 0L;
    if ((ref & 0xFFFF) == key) {
      value = ByteCodec.readLong(data, offset);
    }
    return value;
  }
  
  public static final String readUtf8(int key, int offset, byte[] data)
  {
    key &= 0xFFFF;
    String value = null;
    
    int ref = data[(offset++)] << 8 | data[(offset++)] & 0xFF;
    
    // The two-byte length after the key gives the number of bytes to decode; a key mismatch gives
    // null.
    int size = data[(offset++)] << 8 | data[(offset++)] & 0xFF;
    if (ref == key) {
      try
      {
        value = new String(data, offset, size, "UTF-8");
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException)
      {
        value = new String(data, offset, size);
      }
    }
    return value;
  }
  
  public static final String readUtf8OrDefault(int key, byte[] data, String defaultValue)
  {
    int offs = -1;
    if (data != null) {
      offs = findAttribute(key, data, data.length);
    }
    if (offs < 0) {
      return defaultValue;
    }
    return readUtf8(key, offs, data);
  }
  
  /**
   * Scans entries from the start, skipping each one by its size, and returns the offset of the
   * matching key or -1. Example: in 20 05 00 07 00 01 00 03 01 02 03, key 0x0001 is found at
   * offset 4 after skipping the two-byte value of key 0x2005.
   */
  public static final int findAttribute(int key, byte[] data, int length)
  {
    if (data != null)
    {
      key &= 0xFFFF;
      int ref = 0;
      int size = 0;
      for (int offs = 0; offs < length;)
      {
        ref = data[offs] << 8 | data[(offs + 1)] & 0xFF;
        if ((ref & 0xFFFF) == key) {
          return offs;
        }
        offs += 2;
        // the top four bits of a key give the value size; 0 means a length-prefixed value
        size = ref >> 12 & 0xF;
        if (size == 0)
        {
          size = data[offs] << 8 | data[(offs + 1)] & 0xFF;
          offs += 2;
        }
        offs += size;
      }
    }
    return -1;
  }
  
  /**
   * True only when every entry's key appears in attrs; a null or empty data array counts as true.
   */
  public static final boolean hasAttributes(short[] attrs, byte[] data, int length)
  {
    if ((data != null) && (length > 0)) {
      for (int offs = 0; offs < length;)
      {
        int code = data[offs] << 8 | data[(offs + 1)] & 0xFF;
        code &= 0xFFFF;
        int size = code >> 12 & 0xF;
        boolean found = false;
        for (int i = 0; i < attrs.length; i++) {
          if ((attrs[i] & 0xFFFF) == code)
          {
            offs += 2;
            
            found = true;
            
            break;
          }
        }
        if (!found) {
          return false;
        }
        if (size == 0)
        {
          size = data[offs] << 8 | data[(offs + 1)] & 0xFF;
          offs += 2;
        }
        offs += size;
      }
    }
    return true;
  }
  
  /**
   * Overwrites the value of an existing fixed-size entry in place without changing the array
   * length, and does nothing when the key is absent.
   */
  public static final void writeValue(int key, long value, byte[] data)
  {
    key &= 0xFFFF;
    int offs = -1;
    if (data != null) {
      offs = findAttribute(key, data, data.length);
    }
    if (offs < 0) {
      return;
    }
    // Skips the two key bytes to reach the value.
    offs += 2;
    int size = key >> 12 & 0xF;
    switch (size)
    {
    case 1: 
      data[offs] = ((byte)(int)value);
      break;
    case 2: 
      ByteCodec.writeShort((short)(int)value, data, offs);
      break;
    case 4: 
      ByteCodec.writeInt((int)value, data, offs);
      break;
    case 8: 
      ByteCodec.writeLong(value, data, offs);
    }
  }
}
