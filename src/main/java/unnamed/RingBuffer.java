package unnamed;

/**
 * A circular window of 32768 bytes, as 16 lazily allocated blocks of 2048. Writing does not look
 * at the read position.
 */
public final class RingBuffer implements UiConstants {

  private byte[][] blocks;
  private byte[] writeBlock, readBlock;
  private int writePos, writeBlockIndex, readPos, readBlockIndex;

  public int readIndex;
  public int writeIndex;

  public RingBuffer() {
    blocks = new byte[16][];

    writeBlock  = new byte[2048];
    readBlock   = writeBlock;

    blocks[0]   = writeBlock;

    writePos        = 0;
    writeBlockIndex = 0;

    readPos         = 0;
    readBlockIndex  = 0;

    readIndex       = 0;
    writeIndex      = 0;
  }

  /**
   * startPos is a window index and wraps at 32768. Bytes are copied one at a time, so a range that
   * reaches the write position repeats bytes just written. After "ab" at 0, copyFromHistory(0, 4)
   * appends "abab".
   */
  public final void copyFromHistory(int startPos, int amount) {
    int indx;

    for (int i = 0; i < amount; i++) {
      indx = (startPos + i) % 32768;
      writeByte(blocks[indx / 2048][indx % 2048]);
    }
  }

  public final int read(byte[] b, int offset, int length) {
    int l = 0,
        chunkSize = 0,
        spaceTillEndOfSubChunk = 0;

    // Available bytes are writeIndex minus readIndex, with wrap, capped at length. Equal indices
    // read nothing.
    int cap = (readIndex <= writeIndex)
        ? (writeIndex - readIndex <= length ? writeIndex - readIndex : length)
        : ((32768 - readIndex + writeIndex) <= length
            ? (32768 - readIndex + writeIndex)
            : length);

    int totalRead = cap;

    while (l < cap) {
      spaceTillEndOfSubChunk = 2048 - readPos;
      chunkSize = cap - l;
      chunkSize = (chunkSize <= spaceTillEndOfSubChunk) ? chunkSize : spaceTillEndOfSubChunk;
      System.arraycopy(readBlock, readPos, b, (l + offset), chunkSize);
      l += chunkSize;
      readPos += chunkSize;
      readIndex += chunkSize;
      readIndex %= 32768;
      advanceReadBlock();
    }

    return totalRead;
  }

  public final int write(byte[] b, int offset, int length) {
    int l = 0,
        chunkSize = 0,
        spaceTillEndOfSubChunk = 0;

    while (l < length) {
      spaceTillEndOfSubChunk = 2048 - writePos;
      chunkSize = length - l;
      chunkSize = (chunkSize <= spaceTillEndOfSubChunk) ? chunkSize : spaceTillEndOfSubChunk;
      System.arraycopy(b, (l + offset), writeBlock, writePos, chunkSize);
      l += chunkSize;
      writePos += chunkSize;
      writeIndex += chunkSize;
      writeIndex %= 32768;
      advanceWriteBlock();
    }

    return 0;
  }

  public final void writeByte(byte b) {
    writeBlock[writePos] = b;
    writePos += 1;
    writeIndex += 1;
    writeIndex %= 32768;
    advanceWriteBlock();
  }

  private void advanceWriteBlock() {
      if (writePos == 2048) {
          writePos = 0;
          writeBlockIndex += 1;
          // Wrapping after block 15 matches the index wrap: 16 × 2048 = 32768.
          if (writeBlockIndex >= blocks.length) {
              writeBlockIndex = 0;
          }
          if (blocks[writeBlockIndex] == null) {
              blocks[writeBlockIndex] = new byte[2048];
          }
          writeBlock = blocks[writeBlockIndex];
      }
  }

  private void advanceReadBlock() {
      if (readPos == 2048) {
          readPos = 0;
          readBlockIndex += 1;
          if (readBlockIndex >= blocks.length) {
              readBlockIndex = 0;
          }
          if (blocks[readBlockIndex] == null) {
              blocks[readBlockIndex] = new byte[2048];
          }
          readBlock = blocks[readBlockIndex];
      }
  }

}
