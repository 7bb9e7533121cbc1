package unnamed;

import javax.microedition.lcdui.Image;

/**
 * In-memory nearest-neighbour image scaler; the alpha channel is kept.
 */
public final class PixelScaler {

    /**
     * Returns a copy of src scaled to width x height.
     */
    public static final Image scale(Image src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int[] argb = new int[srcWidth * srcHeight];
        src.getRGB(argb, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] scaled = scale(argb, srcWidth, srcWidth, srcHeight, width, height);
        return Image.createRGBImage(scaled, width, height, true);
    }

    /**
     * Scales the srcWidth x srcHeight ARGB pixels of argb (rows scanLength
     * apart) to a new array of dstWidth x dstHeight pixels, rows dstWidth apart.
     */
    public static final int[] scale(int[] argb, int scanLength, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] out = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            int row = (y * srcHeight / dstHeight) * scanLength;
            int dst = y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                out[dst + x] = argb[row + x * srcWidth / dstWidth];
            }
        }
        return out;
    }
}
