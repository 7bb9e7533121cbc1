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
  
  public BlockReader(InputStream paramInputStream, RingBuffer paramRingBuffer, int paramInt) {
    this.source = paramInputStream;
    this.window = paramRingBuffer;
    this.remaining = paramInt;
  }
  
  /* ---- input ---- */
  
  private int nextByte() throws IOException {
    if (this.inPos == this.inLen) {
      int i = this.inBuffer.length;
      if (this.remaining >= 0) {
        if (this.remaining == 0)
          throw new IOException("compressed body ends early"); 
        if (i > this.remaining)
          i = this.remaining; 
      } 
      int j = this.source.read(this.inBuffer, 0, i);
      if (j <= 0)
        throw new IOException("compressed body ends early"); 
      if (this.remaining >= 0)
        this.remaining -= j; 
      this.inPos = 0;
      this.inLen = j;
    } 
    return this.inBuffer[this.inPos++] & 0xFF;
  }
  
  private int bits(int paramInt) throws IOException {
    while (this.bitCount < paramInt) {
      this.bitBuffer |= nextByte() << this.bitCount;
      this.bitCount += 8;
    } 
    int i = this.bitBuffer & (1 << paramInt) - 1;
    this.bitBuffer >>>= paramInt;
    this.bitCount -= paramInt;
    return i;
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
  
  private static void build(short[] paramArrayOfshort1, short[] paramArrayOfshort2, int[] paramArrayOfint, int paramInt1, int paramInt2) {
    for (int i = 0; i < 16; i++)
      paramArrayOfshort1[i] = 0; 
    for (int i = 0; i < paramInt2; i++)
      paramArrayOfshort1[paramArrayOfint[paramInt1 + i]] = (short)(paramArrayOfshort1[paramArrayOfint[paramInt1 + i]] + 1); 
    short[] arrayOfShort = new short[16];
    arrayOfShort[1] = 0;
    for (int i = 1; i < 15; i++)
      arrayOfShort[i + 1] = (short)(arrayOfShort[i] + paramArrayOfshort1[i]); 
    for (int i = 0; i < paramInt2; i++) {
      int j = paramArrayOfint[paramInt1 + i];
      if (j != 0) {
        paramArrayOfshort2[arrayOfShort[j]] = (short)i;
        arrayOfShort[j] = (short)(arrayOfShort[j] + 1);
      } 
    } 
  }
  
  private int decode(short[] paramArrayOfshort1, short[] paramArrayOfshort2) throws IOException {
    int i = 0;
    int j = 0;
    int k = 0;
    for (int m = 1; m < 16; m++) {
      i |= bits(1);
      short s = paramArrayOfshort1[m];
      if (i - s < j)
        return paramArrayOfshort2[k + i - j]; 
      k += s;
      j += s;
      j <<= 1;
      i <<= 1;
    } 
    throw new IOException("bad deflate code");
  }
  
  private static synchronized void buildFixed() {
    if (fixedLengthCount != null)
      return; 
    int[] arrayOfInt = new int[320];
    int i;
    for (i = 0; i < 144; i++)
      arrayOfInt[i] = 8; 
    for (; i < 256; i++)
      arrayOfInt[i] = 9; 
    for (; i < 280; i++)
      arrayOfInt[i] = 7; 
    for (; i < 288; i++)
      arrayOfInt[i] = 8; 
    short[] arrayOfShort1 = new short[16];
    short[] arrayOfShort2 = new short[288];
    build(arrayOfShort1, arrayOfShort2, arrayOfInt, 0, 288);
    for (i = 0; i < 30; i++)
      arrayOfInt[i] = 5; 
    short[] arrayOfShort3 = new short[16];
    short[] arrayOfShort4 = new short[30];
    build(arrayOfShort3, arrayOfShort4, arrayOfInt, 0, 30);
    fixedLengthSymbol = arrayOfShort2;
    fixedDistanceCount = arrayOfShort3;
    fixedDistanceSymbol = arrayOfShort4;
    fixedLengthCount = arrayOfShort1;
  }
  
  private void readDynamicTables() throws IOException {
    int i = bits(5) + 257;
    int j = bits(5) + 1;
    int k = bits(4) + 4;
    if (i > 286 || j > 30)
      throw new IOException("bad deflate table sizes"); 
    int[] arrayOfInt = new int[320];
    for (int m = 0; m < k; m++)
      arrayOfInt[CODE_LENGTH_ORDER[m]] = bits(3); 
    short[] arrayOfShort1 = new short[16];
    short[] arrayOfShort2 = new short[19];
    build(arrayOfShort1, arrayOfShort2, arrayOfInt, 0, 19);
    int n = 0;
    while (n < i + j) {
      int i1 = decode(arrayOfShort1, arrayOfShort2);
      if (i1 < 16) {
        arrayOfInt[n++] = i1;
        continue;
      } 
      int i2 = 0;
      int i3;
      if (i1 == 16) {
        if (n == 0)
          throw new IOException("bad deflate repeat"); 
        i2 = arrayOfInt[n - 1];
        i3 = 3 + bits(2);
      } else if (i1 == 17) {
        i3 = 3 + bits(3);
      } else {
        i3 = 11 + bits(7);
      } 
      if (n + i3 > i + j)
        throw new IOException("bad deflate repeat"); 
      while (i3-- > 0)
        arrayOfInt[n++] = i2; 
    } 
    this.lengthCount = new short[16];
    this.lengthSymbol = new short[i];
    build(this.lengthCount, this.lengthSymbol, arrayOfInt, 0, i);
    int[] arrayOfInt2 = new int[j];
    System.arraycopy(arrayOfInt, i, arrayOfInt2, 0, j);
    this.distanceCount = new short[16];
    this.distanceSymbol = new short[j];
    build(this.distanceCount, this.distanceSymbol, arrayOfInt2, 0, j);
  }
  
  /* ---- blocks ---- */
  
  private void startBlock() throws IOException {
    this.lastBlock = (bits(1) == 1);
    this.blockType = bits(2);
    if (this.blockType == 0) {
      alignToByte();
      int i = nextByte() | nextByte() << 8;
      int j = nextByte() | nextByte() << 8;
      if ((i ^ 0xFFFF) != j)
        throw new IOException("bad stored block"); 
      this.storedLeft = i;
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
    int i = this.blockLength;
    if (i > 32768 - 300)
      i = 32768 - 300; 
    if (i < 1)
      i = 1; 
    int j = 0;
    while (j < i) {
      if (!this.inBlock) {
        if (this.lastBlock) {
          endStream();
          return;
        } 
        startBlock();
      } 
      if (this.blockType == 0) {
        while (this.storedLeft > 0 && j < i) {
          this.window.writeByte((byte)nextByte());
          this.storedLeft--;
          j++;
        } 
        if (this.storedLeft == 0)
          this.inBlock = false; 
        continue;
      } 
      int k = decode(this.lengthCount, this.lengthSymbol);
      if (k < 256) {
        this.window.writeByte((byte)k);
        j++;
        continue;
      } 
      if (k == 256) {
        this.inBlock = false;
        continue;
      } 
      k -= 257;
      if (k >= 29)
        throw new IOException("bad deflate length"); 
      int m = LENGTH_BASE[k] + bits(LENGTH_EXTRA[k]);
      int n = decode(this.distanceCount, this.distanceSymbol);
      if (n >= 30)
        throw new IOException("bad deflate distance"); 
      int i1 = DISTANCE_BASE[n] + bits(DISTANCE_EXTRA[n]);
      this.window.copyFromHistory((this.window.writeIndex - i1 + 32768) % 32768, m);
      j += m;
    } 
    if (!this.inBlock && this.lastBlock)
      endStream(); 
  }
}
