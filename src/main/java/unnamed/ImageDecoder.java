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
  
  public ImageDecoder(byte[] data) {
    this.data = data;
  }
  
  private int readInt(int offset) {
    return (this.data[offset] & 0xFF) << 24 | (this.data[offset + 1] & 0xFF) << 16 | (this.data[offset + 2] & 0xFF) << 8 | this.data[offset + 3] & 0xFF;
  }
  
  private boolean isType(int offset, String type) {
    for (int i = 0; i < 4; i++) {
      if (this.data[offset + 4 + i] != type.charAt(i))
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
    ByteArrayOutputStream png = null;
    boolean hasPalette = false;
    boolean hasTransparency = false;
    while (this.position + 12 <= this.data.length) {
      int chunk = this.position;
      int length = readInt(chunk);
      if (length < 0 || chunk + 12 + length > this.data.length)
        break; 
      this.position = chunk + 12 + length;
      if (isType(chunk, "MEND"))
        break; 
      if (isType(chunk, "MHDR")) {
        if (length >= 12) {
          this.width = readInt(chunk + 8);
          this.height = readInt(chunk + 12);
          this.ticksPerSecond = readInt(chunk + 16);
        } 
        continue;
      } 
      if (isType(chunk, "FRAM")) {
        readFram(chunk + 8, length);
        continue;
      } 
      if (png == null) {
        if (isType(chunk, "PLTE")) {
          this.globalPalette = copy(chunk, length);
          continue;
        } 
        if (isType(chunk, "tRNS")) {
          this.globalTransparency = copy(chunk, length);
          continue;
        } 
        if (!isType(chunk, "IHDR"))
          continue; 
        png = new ByteArrayOutputStream(length + 64);
        png.write(PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
        png.write(this.data, chunk, 12 + length);
        continue;
      } 
      if (isType(chunk, "PLTE"))
        hasPalette = true; 
      if (isType(chunk, "tRNS"))
        hasTransparency = true; 
      if (isType(chunk, "IDAT") && !hasPalette && this.globalPalette != null) {
        png.write(this.globalPalette, 0, this.globalPalette.length);
        hasPalette = true;
        if (!hasTransparency && this.globalTransparency != null) {
          png.write(this.globalTransparency, 0, this.globalTransparency.length);
          hasTransparency = true;
        } 
      } 
      png.write(this.data, chunk, 12 + length);
      if (isType(chunk, "IEND")) {
        byte[] bytes = png.toByteArray();
        try {
          addFrame(Image.createImage(bytes, 0, bytes.length));
        } catch (RuntimeException runtimeException) {}
        return true;
      } 
    } 
    this.position = this.data.length;
    return false;
  }
  
  private byte[] copy(int offset, int length) {
    byte[] chunk = new byte[12 + length];
    System.arraycopy(this.data, offset, chunk, 0, chunk.length);
    return chunk;
  }
  
  /* FRAM: mode, name, 0, four change flags, then the interframe delay when its flag is set */
  private void readFram(int offset, int length) {
    if (length <= 1)
      return; 
    int i = offset + 1;
    int end = offset + length;
    while (i < end && this.data[i] != 0)
      i++; 
    i++;
    if (i + 4 > end)
      return; 
    int delayChanged = this.data[i];
    i += 4;
    if (delayChanged != 0 && i + 4 <= end) {
      int ticks = readInt(i);
      this.delay = (this.ticksPerSecond > 0) ? (int)((long)ticks * 1000L / (long)this.ticksPerSecond) : ticks;
    } 
  }
  
  private void addFrame(Image image) {
    Frame frame = new Frame();
    frame.image = image;
    frame.delay = this.delay;
    this.frames.addElement(frame);
    this.frameCount = this.frames.size();
    if (this.width == 0) {
      this.width = image.getWidth();
      this.height = image.getHeight();
    } 
  }
  
  /** Frame index, or null when there is none. */
  public final Frame getFrame(int index) {
    if (index < 0 || index >= this.frames.size())
      return null; 
    return (Frame)this.frames.elementAt(index);
  }
  
  /** The pictures of all decoded frames. */
  public final Image[] getImages() {
    Image[] images = new Image[this.frames.size()];
    for (int i = 0; i < images.length; i++)
      images[i] = ((Frame)this.frames.elementAt(i)).image; 
    return images;
  }
}
