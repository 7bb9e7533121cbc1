package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The gzip (RFC 1952) / deflate (RFC 1951) decoder behind InflateInputStream.
 * It reads exactly the compressed length from the source, so whatever
 * follows the body in the stream stays in place, and writes what it decodes
 * into the window (a 32 KB ring that is also the history for back-references).
 * readBlock() decodes about blockLength bytes and keeps its place, so the
 * output can be taken in parts.
 */
public final class BlockReader {
  public InputStream source;
  
  public boolean done = false;
  
  public boolean headerRead = false;
  
  /** How many bytes the next readBlock() should produce (at most 32 KB). */
  public int blockLength = 32768;
  
  private final RingBuffer window;
  
  /** compressed bytes not yet taken from the source; negative when unknown */
  private int remaining;
  
  private final byte[] inBuffer = new byte[1024];
  
  private int inPos = 0;
  
  private int inLen = 0;
  
  private int bitBuffer = 0;
  
  private int bitCount = 0;
  
  private boolean gzip = false;
  
  /* decoder state, kept between calls */
  private boolean inBlock = false;
  
  private boolean lastBlock = false;
  
  private int blockType = 0;
  
  private int storedLeft = 0;
  
  private short[] lengthCount;
  
  private short[] lengthSymbol;
  
  private short[] distanceCount;
  
  private short[] distanceSymbol;
  
  private static short[] fixedLengthCount;
  
  private static short[] fixedLengthSymbol;
  
  private static short[] fixedDistanceCount;
  
  private static short[] fixedDistanceSymbol;
  
  private static final short[] LENGTH_BASE = new short[] { 
      3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 
      15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 
      67, 83, 99, 115, 131, 163, 195, 227, 258 };
  
  private static final short[] LENGTH_EXTRA = new short[] { 
      0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 
      1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
      4, 4, 4, 4, 5, 5, 5, 5, 0 };
  
  private static final short[] DISTANCE_BASE = new short[] { 
      1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 
      33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 
      1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
  
  private static final short[] DISTANCE_EXTRA = new short[] { 
      0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 
      4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 
      9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
  
  private static final int[] CODE_LENGTH_ORDER = new int[] { 
      16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 
      11, 4, 12, 3, 13, 2, 14, 1, 15 };
  
  public BlockReader(InputStream source, RingBuffer window, int compressedLength) {
    this.source = source;
    this.window = window;
    this.remaining = compressedLength;
  }
  
  /* ---- input ---- */
  
  private int nextByte() throws IOException {
    if (this.inPos == this.inLen) {
      int want = this.inBuffer.length;
      if (this.remaining >= 0) {
        if (this.remaining == 0)
          throw new IOException("compressed body ends early"); 
        if (want > this.remaining)
          want = this.remaining; 
      } 
      int read = this.source.read(this.inBuffer, 0, want);
      if (read <= 0)
        throw new IOException("compressed body ends early"); 
      if (this.remaining >= 0)
        this.remaining -= read; 
      this.inPos = 0;
      this.inLen = read;
    } 
    return this.inBuffer[this.inPos++] & 0xFF;
  }
  
  private int bits(int count) throws IOException {
    while (this.bitCount < count) {
      this.bitBuffer |= nextByte() << this.bitCount;
      this.bitCount += 8;
    } 
    int value = this.bitBuffer & (1 << count) - 1;
    this.bitBuffer >>>= count;
    this.bitCount -= count;
    return value;
  }
  
  private void alignToByte() {
    this.bitBuffer = 0;
    this.bitCount = 0;
  }
  
  /** Reads the gzip header (a zlib header or a bare deflate stream are taken too). */
  public final void readHeader() throws IOException {
    this.headerRead = true;
    int i = nextByte();
    if (i == 31) {
      if (nextByte() != 139 || nextByte() != 8)
        throw new IOException("not a gzip body"); 
      int j = nextByte();
      for (int k = 0; k < 6; k++)
        nextByte(); 
      if ((j & 0x4) != 0) {
        int k = nextByte() | nextByte() << 8;
        for (int m = 0; m < k; m++)
          nextByte(); 
      } 
      if ((j & 0x8) != 0)
        while (nextByte() != 0); 
      if ((j & 0x10) != 0)
        while (nextByte() != 0); 
      if ((j & 0x2) != 0) {
        nextByte();
        nextByte();
      } 
      this.gzip = true;
      return;
    } 
    if ((i & 0xF) == 8 && (i >> 4) <= 7) {
      // zlib: a second header byte, checked by the modulo rule
      int j = nextByte();
      if ((i << 8 | j) % 31 == 0) {
        if ((j & 0x20) != 0)
          for (int k = 0; k < 4; k++)
            nextByte();  
        return;
      } 
      this.bitBuffer = i | j << 8;
      this.bitCount = 16;
      return;
    } 
    this.bitBuffer = i;
    this.bitCount = 8;
  }
  
  /* ---- Huffman tables (canonical codes, as counts per length and symbols) ---- */
  
  private static void build(short[] counts, short[] symbols, int[] lengths, int offset, int n) {
    for (int i = 0; i < 16; i++)
      counts[i] = 0; 
    for (int i = 0; i < n; i++)
      counts[lengths[offset + i]] = (short)(counts[lengths[offset + i]] + 1); 
    short[] offsets = new short[16];
    offsets[1] = 0;
    for (int i = 1; i < 15; i++)
      offsets[i + 1] = (short)(offsets[i] + counts[i]); 
    for (int i = 0; i < n; i++) {
      int length = lengths[offset + i];
      if (length != 0) {
        symbols[offsets[length]] = (short)i;
        offsets[length] = (short)(offsets[length] + 1);
      } 
    } 
  }
  
  private int decode(short[] counts, short[] symbols) throws IOException {
    int code = 0;
    int first = 0;
    int index = 0;
    for (int m = 1; m < 16; m++) {
      code |= bits(1);
      short count = counts[m];
      if (code - count < first)
        return symbols[index + code - first]; 
      index += count;
      first += count;
      first <<= 1;
      code <<= 1;
    } 
    throw new IOException("bad deflate code");
  }
  
  private static synchronized void buildFixed() {
    if (fixedLengthCount != null)
      return; 
    int[] lengths = new int[320];
    int i;
    for (i = 0; i < 144; i++)
      lengths[i] = 8; 
    for (; i < 256; i++)
      lengths[i] = 9; 
    for (; i < 280; i++)
      lengths[i] = 7; 
    for (; i < 288; i++)
      lengths[i] = 8; 
    short[] litCount = new short[16];
    short[] litSymbol = new short[288];
    build(litCount, litSymbol, lengths, 0, 288);
    for (i = 0; i < 30; i++)
      lengths[i] = 5; 
    short[] distCount = new short[16];
    short[] distSymbol = new short[30];
    build(distCount, distSymbol, lengths, 0, 30);
    fixedLengthSymbol = litSymbol;
    fixedDistanceCount = distCount;
    fixedDistanceSymbol = distSymbol;
    fixedLengthCount = litCount;
  }
  
  private void readDynamicTables() throws IOException {
    int literalCodes = bits(5) + 257;
    int distanceCodes = bits(5) + 1;
    int codeLengthCodes = bits(4) + 4;
    if (literalCodes > 286 || distanceCodes > 30)
      throw new IOException("bad deflate table sizes"); 
    int[] lengths = new int[320];
    for (int m = 0; m < codeLengthCodes; m++)
      lengths[CODE_LENGTH_ORDER[m]] = bits(3); 
    short[] codeCount = new short[16];
    short[] codeSymbol = new short[19];
    build(codeCount, codeSymbol, lengths, 0, 19);
    int index = 0;
    while (index < literalCodes + distanceCodes) {
      int symbol = decode(codeCount, codeSymbol);
      if (symbol < 16) {
        lengths[index++] = symbol;
        continue;
      } 
      int value = 0;
      int repeat;
      if (symbol == 16) {
        if (index == 0)
          throw new IOException("bad deflate repeat"); 
        value = lengths[index - 1];
        repeat = 3 + bits(2);
      } else if (symbol == 17) {
        repeat = 3 + bits(3);
      } else {
        repeat = 11 + bits(7);
      } 
      if (index + repeat > literalCodes + distanceCodes)
        throw new IOException("bad deflate repeat"); 
      while (repeat-- > 0)
        lengths[index++] = value; 
    } 
    this.lengthCount = new short[16];
    this.lengthSymbol = new short[literalCodes];
    build(this.lengthCount, this.lengthSymbol, lengths, 0, literalCodes);
    int[] distanceLengths = new int[distanceCodes];
    System.arraycopy(lengths, literalCodes, distanceLengths, 0, distanceCodes);
    this.distanceCount = new short[16];
    this.distanceSymbol = new short[distanceCodes];
    build(this.distanceCount, this.distanceSymbol, distanceLengths, 0, distanceCodes);
  }
  
  /* ---- blocks ---- */
  
  private void startBlock() throws IOException {
    this.lastBlock = (bits(1) == 1);
    this.blockType = bits(2);
    if (this.blockType == 0) {
      alignToByte();
      int length = nextByte() | nextByte() << 8;
      int lengthComplement = nextByte() | nextByte() << 8;
      if ((length ^ 0xFFFF) != lengthComplement)
        throw new IOException("bad stored block"); 
      this.storedLeft = length;
    } else if (this.blockType == 1) {
      buildFixed();
      this.lengthCount = fixedLengthCount;
      this.lengthSymbol = fixedLengthSymbol;
      this.distanceCount = fixedDistanceCount;
      this.distanceSymbol = fixedDistanceSymbol;
    } else if (this.blockType == 2) {
      readDynamicTables();
    } else {
      throw new IOException("bad deflate block type");
    } 
    this.inBlock = true;
  }
  
  private void endStream() throws IOException {
    this.done = true;
    alignToByte();
    if (this.gzip)
      for (int i = 0; i < 8; i++)
        nextByte();  
    // take the rest of the body off the stream
    while (this.remaining > 0 || this.inPos < this.inLen) {
      if (this.inPos < this.inLen) {
        this.inPos = this.inLen;
        continue;
      } 
      int i = this.source.read(this.inBuffer, 0, Math.min(this.inBuffer.length, this.remaining));
      if (i <= 0)
        break; 
      this.remaining -= i;
    } 
  }
  
  /**
   * Decodes into the window until about blockLength bytes are there (never
   * so many that unread output would be overwritten) or the stream ends.
   */
  public final void readBlock() throws IOException {
    if (this.done)
      return; 
    if (!this.headerRead)
      readHeader(); 
    int target = this.blockLength;
    if (target > 32768 - 300)
      target = 32768 - 300; 
    if (target < 1)
      target = 1; 
    int produced = 0;
    while (produced < target) {
      if (!this.inBlock) {
        if (this.lastBlock) {
          endStream();
          return;
        } 
        startBlock();
      } 
      if (this.blockType == 0) {
        while (this.storedLeft > 0 && produced < target) {
          this.window.writeByte((byte)nextByte());
          this.storedLeft--;
          produced++;
        } 
        if (this.storedLeft == 0)
          this.inBlock = false; 
        continue;
      } 
      int symbol = decode(this.lengthCount, this.lengthSymbol);
      if (symbol < 256) {
        this.window.writeByte((byte)symbol);
        produced++;
        continue;
      } 
      if (symbol == 256) {
        this.inBlock = false;
        continue;
      } 
      symbol -= 257;
      if (symbol >= 29)
        throw new IOException("bad deflate length"); 
      int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
      int distanceCode = decode(this.distanceCount, this.distanceSymbol);
      if (distanceCode >= 30)
        throw new IOException("bad deflate distance"); 
      int distance = DISTANCE_BASE[distanceCode] + bits(DISTANCE_EXTRA[distanceCode]);
      this.window.copyFromHistory((this.window.writeIndex - distance + 32768) % 32768, length);
      produced += length;
    } 
    if (!this.inBlock && this.lastBlock)
      endStream(); 
  }
}
