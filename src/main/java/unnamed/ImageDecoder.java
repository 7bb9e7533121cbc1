package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes an MNG (animated) image part into its frames. Each frame is one
 * embedded PNG (the IHDR ... IEND chunks, with the global PLTE/tRNS of the
 * MNG when the PNG has none) made into an Image; the frame delay comes from
 * the FRAM chunks, in ticks of the MHDR.
 */
public final class ImageDecoder {
  private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
  
  private static final int DEFAULT_DELAY = 100;
  
  private final byte[] data;
  
  private int position = 8;
  
  private boolean headerParsed = false;
  
  public int width = 0;
  
  public int height = 0;
  
  /** MNG ticks per second (MHDR); 0 when not given. */
  private int ticksPerSecond = 0;
  
  private int delay = DEFAULT_DELAY;
  
  private byte[] globalPalette = null;
  
  private byte[] globalTransparency = null;
  
  /** Frames decoded so far. */
  public Vector frames = new Vector();
  
  public int frameCount = 0;
  
  public ImageDecoder(byte[] paramArrayOfbyte) {
    this.data = paramArrayOfbyte;
  }
  
  private int readInt(int paramInt) {
    return (this.data[paramInt] & 0xFF) << 24 | (this.data[paramInt + 1] & 0xFF) << 16 | (this.data[paramInt + 2] & 0xFF) << 8 | this.data[paramInt + 3] & 0xFF;
  }
  
  private boolean isType(int paramInt, String paramString) {
    for (int i = 0; i < 4; i++) {
      if (this.data[paramInt + 4 + i] != paramString.charAt(i))
        return false; 
    } 
    return true;
  }
  
  /** Reads the MHDR and decodes the first frame. */
  public final void parseHeader() {
    if (this.headerParsed)
      return; 
    this.headerParsed = true;
    if (this.data == null || this.data.length < 8)
      return; 
    if (this.data[1] == 80 && this.data[2] == 78 && this.data[3] == 71) {
      // a plain PNG: one frame
      try {
        addFrame(Image.createImage(this.data, 0, this.data.length));
      } catch (RuntimeException runtimeException) {}
      this.position = this.data.length;
      return;
    } 
    nextFrame();
  }
  
  /** Decodes every frame. */
  public final void decode() {
    parseHeader();
    while (nextFrame());
  }
  
  /* reads chunks up to the end of the next embedded PNG; false at the end of the image */
  private boolean nextFrame() {
    ByteArrayOutputStream byteArrayOutputStream = null;
    boolean bool1 = false;
    boolean bool2 = false;
    while (this.position + 12 <= this.data.length) {
      int i = this.position;
      int j = readInt(i);
      if (j < 0 || i + 12 + j > this.data.length)
        break; 
      this.position = i + 12 + j;
      if (isType(i, "MEND"))
        break; 
      if (isType(i, "MHDR")) {
        if (j >= 12) {
          this.width = readInt(i + 8);
          this.height = readInt(i + 12);
          this.ticksPerSecond = readInt(i + 16);
        } 
        continue;
      } 
      if (isType(i, "FRAM")) {
        readFram(i + 8, j);
        continue;
      } 
      if (byteArrayOutputStream == null) {
        if (isType(i, "PLTE")) {
          this.globalPalette = copy(i, j);
          continue;
        } 
        if (isType(i, "tRNS")) {
          this.globalTransparency = copy(i, j);
          continue;
        } 
        if (!isType(i, "IHDR"))
          continue; 
        byteArrayOutputStream = new ByteArrayOutputStream(j + 64);
        byteArrayOutputStream.write(PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
        byteArrayOutputStream.write(this.data, i, 12 + j);
        continue;
      } 
      if (isType(i, "PLTE"))
        bool1 = true; 
      if (isType(i, "tRNS"))
        bool2 = true; 
      if (isType(i, "IDAT") && !bool1 && this.globalPalette != null) {
        byteArrayOutputStream.write(this.globalPalette, 0, this.globalPalette.length);
        bool1 = true;
        if (!bool2 && this.globalTransparency != null) {
          byteArrayOutputStream.write(this.globalTransparency, 0, this.globalTransparency.length);
          bool2 = true;
        } 
      } 
      byteArrayOutputStream.write(this.data, i, 12 + j);
      if (isType(i, "IEND")) {
        byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
        try {
          addFrame(Image.createImage(arrayOfByte, 0, arrayOfByte.length));
        } catch (RuntimeException runtimeException) {}
        return true;
      } 
    } 
    this.position = this.data.length;
    return false;
  }
  
  private byte[] copy(int paramInt1, int paramInt2) {
    byte[] arrayOfByte = new byte[12 + paramInt2];
    System.arraycopy(this.data, paramInt1, arrayOfByte, 0, arrayOfByte.length);
    return arrayOfByte;
  }
  
  /* FRAM: mode, name, 0, four change flags, then the interframe delay when its flag is set */
  private void readFram(int paramInt1, int paramInt2) {
    if (paramInt2 <= 1)
      return; 
    int i = paramInt1 + 1;
    int j = paramInt1 + paramInt2;
    while (i < j && this.data[i] != 0)
      i++; 
    i++;
    if (i + 4 > j)
      return; 
    int k = this.data[i];
    i += 4;
    if (k != 0 && i + 4 <= j) {
      int m = readInt(i);
      this.delay = (this.ticksPerSecond > 0) ? (int)((long)m * 1000L / (long)this.ticksPerSecond) : m;
    } 
  }
  
  private void addFrame(Image paramImage) {
    Frame frame = new Frame();
    frame.image = paramImage;
    frame.delay = this.delay;
    this.frames.addElement(frame);
    this.frameCount = this.frames.size();
    if (this.width == 0) {
      this.width = paramImage.getWidth();
      this.height = paramImage.getHeight();
    } 
  }
  
  /** Frame i, or null when there is none. */
  public final Frame getFrame(int paramInt) {
    if (paramInt < 0 || paramInt >= this.frames.size())
      return null; 
    return (Frame)this.frames.elementAt(paramInt);
  }
  
  /** The pictures of all decoded frames. */
  public final Image[] getImages() {
    Image[] arrayOfImage = new Image[this.frames.size()];
    for (int i = 0; i < arrayOfImage.length; i++)
      arrayOfImage[i] = ((Frame)this.frames.elementAt(i)).image; 
    return arrayOfImage;
  }
}
