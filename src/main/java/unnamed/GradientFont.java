/*
 * Text renderer that ignores which characters it is asked to draw. At build time it renders a
 * fixed sentence, scales it into a strip of stripWidth by height pixels and keeps eight colored
 * copies. Every glyph is charWidth wide, so the measure methods are plain multiplications. Drawing
 * picks the copy matching the Graphics color and blits strip slices whose start depends on the
 * target x and y.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientFont extends TextFont {
  private final int stripWidth;
  
  private final int height;
  
  private final int charWidth;
  
  private final int[][] palettes;
  
  public GradientFont(int face, int style, int size, int charWidth, int height) {
    super(face, style, size, (byte)3, true, null);
    this.palettes = new int[8][];
    this.height = height;
    this.charWidth = charWidth;
    // Monospace, plain, small system font; the sentence is drawn top-left (anchor 20) into a
    // mutable image and read back as ARGB pixels.
    Font font = Font.getFont(32, 0, 8);
    String text = "Now we sing the wondrous legends, Songs of wedding-feasts and dances.";
    int length = text.length();
    int imageWidth = length * font.charWidth('X');
    int imageHeight = font.getHeight();
    Image image = Image.createImage(imageWidth, imageHeight);
    image.getGraphics().drawString(text, 0, -1, 20);
    int[] pixels = new int[imageWidth * imageHeight];
    image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    // white background becomes transparent
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] & 0xFFFFFF) == 16777215)
        pixels[i] = 0; 
    } 
    // Only the top halfHeight rows receive pixels; the lower rows stay 0, which drawRGB with alpha
    // processing shows as transparent.
    this.stripWidth = length * charWidth;
    int halfWidth = this.stripWidth / 2;
    int halfHeight = height / 2;
    int[] scaled = PixelScaler.scale(pixels, imageWidth, imageWidth, imageHeight, halfWidth, halfHeight);
    // the scaled text fills the upper half of the strip twice, side by side
    int[] strip = new int[height * this.stripWidth];
    for (int y = 0; y < halfHeight; y++) {
      for (int x = 0; x < halfWidth; x++) {
        strip[y * charWidth * length + x] = scaled[y * charWidth * length / 2 + x];
        strip[y * charWidth * length + x + charWidth * length / 2] = scaled[y * charWidth * length / 2 + x];
      } 
    } 
    this.palettes[0] = strip;
    // Copy k ORs full intensity, in the channels picked by k's bits, into every non-transparent
    // pixel; copy 0 keeps the original rendering.
    for (int k = 1; k < this.palettes.length; k++) {
      int[] palette = this.palettes[k] = new int[strip.length];
      System.arraycopy(strip, 0, palette, 0, strip.length);
      int color = 0xFFFFFF & colorOf(k);
      for (int m = 0; m < palette.length; m++) {
        if (palette[m] != 0)
          palette[m] = palette[m] | color; 
      } 
    } 
  }
  
  public final int measureChar(char ch) {
    return this.charWidth;
  }
  
  public final int measureChars(char[] chars, int startIdx, int len) {
    return len * this.charWidth;
  }
  
  public final int measureString(String s) {
    if (s == null)
      return 0; 
    return s.length() * this.charWidth;
  }
  
  public final int measureSubstring(String s, int startIdx, int len) {
    return len * this.charWidth;
  }
  
  public final int getBaseline() {
    return this.height;
  }
  
  public final int getHeight() {
    return this.height;
  }
  
  /**
   * Bit 2 of the index turns on red (0xFF0000), bit 1 green (0xFF00), bit 0 blue (0xFF); for
   * example 5 gives 0xFF00FF, and colorIndex(0xFF00FF) maps back to 5.
   */
  private static final int colorOf(int paramInt) {
    return 16711680 * (paramInt >> 2) | 65280 * (paramInt >> 1 & 0x1) | 255 * (paramInt & 0x1);
  }
  
  // maps an RGB color to a palette index from the top bit of each channel
  private static final int colorIndex(int paramInt) {
    return paramInt >> 21 & 0x4 | paramInt >> 14 & 0x2 | paramInt >> 7 & 0x1;
  }
  
  public final void drawStringClipped(Graphics g, String s, int startIdx, int len, int x, int y, int anchor) {
    drawCharsClipped(g, (char[])null, startIdx, len, x, y, anchor);
  }
  
  public final void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
    int[] palette = this.palettes[colorIndex(g.getColor())];
    int width = length * this.charWidth;
    int clipWidth = g.getClipWidth();
    // The run is capped at the clip width only, so a long run never draws more than that many
    // pixels.
    int remaining = (width <= clipWidth) ? width : clipWidth;
    while (remaining > 0) {
      // Example: with stripWidth 300, x 10, y 5, start is (20 + 20 + 55) % 300 = 95; 250 pixels go
      // out as 205 up to the strip end, then 45 from start 205. Chars, offset and anchor are
      // unused, and the drawn height is height - 1.
      int start = (x * 2 + y * 4 + 55) % this.stripWidth;
      int part = (remaining <= this.stripWidth - start) ? remaining : (this.stripWidth - start);
      g.drawRGB(palette, start, this.stripWidth, x, y, part, this.height - 1, true);
      remaining -= part;
      x += part;
    } 
  }
  
  public final void drawCharsAtBaseline(Graphics g, char[] chars, int start, int count, int x, int y) {
    drawCharsClipped(g, chars, start, count, x, y, 20);
  }
  
  public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
    drawCharsClipped(g, (char[])null, 0, 1, x, y, anchor);
  }
}
