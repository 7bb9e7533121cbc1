package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One frame of an animated image: the picture and how long it stays up.
 */
public final class Frame
{
    /** The decoded picture of this frame. */
    public Image image;

    /** How long the frame is shown, in milliseconds. */
    public int delay;
}
