package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What decoding an image part gives: its size (read from the header) and,
 * once decoded, its frames.
 */
public final class DecodedData {
  public int width = 0;
  
  public int height = 0;
  
  public Image[] frames = null;
}
