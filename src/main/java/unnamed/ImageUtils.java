/*
 * Reads image sizes from raw bytes, builds Image objects from those bytes, and draws images as
 * tiled fills and nine-slice frames on a MIDP Graphics. readDimensions and createFrames both
 * switch on the same three numeric type codes, and decodeHeader and decodeFrames are thin entry
 * points onto them. drawNineSlice and drawNineSliceBorders place corners and repeat edges
 * themselves, then hand their centre to drawTiled in repeat-both mode 3. Each drawing method
 * narrows the clip while it works and resets it from the caller's clip Rect on exit, so the
 * Graphics clip is expected to match that Rect when they are called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils implements UiConstants {

    public static final DecodedData decodeHeader(byte[] buffer, int length, int type) {
        return readDimensions(buffer, length, type);
    }

    /**
     * Returns the percentage by which the larger overshoot exceeds its limit, and never less than
     * 100. Example: 300x100 into 200x200 gives widthScale 300*100/200 = 150 and heightScale 100,
     * so the result is 150. Integer division truncates, so a width of 201 against a limit of 200
     * still yields 100.
     */
    public static final int scaleFactor(int width, int height, int maxWidth, int maxHeight) {
        int widthScale = 100;
        int heightScale = 100;
        if(width > maxWidth) {
            widthScale = width * 100 / maxWidth;
        }

        if(height > maxHeight) {
            heightScale = height * 100 / maxHeight;
        }

        return Math.max(widthScale, heightScale);
    }

    /**
     * The three type checks are separate ifs, not a chain. Fields keep whatever DecodedData starts
     * with when the type is none of the three codes or the bytes run out before a size is found.
     */
    private static DecodedData readDimensions(byte[] data, int length, int type) {
        DecodedData header = new DecodedData();
        if(type == 65537 && length > 23) {
            // These are big-endian 16-bit values, with data[18] as the high byte and data[19] as
            // the low byte, so bytes 0x01 0x40 give 320. The length > 23 test keeps index 23 in
            // range.
            header.width = toUnsignedShort(data[19], data[18]);
            header.height = toUnsignedShort(data[23], data[22]);
        }

        if(type == 65553) {
            int i = 0;
            int limit = length;

            // find the JPEG start-of-image marker (FF D8 FF)
            while((i >= limit - 3 || data[i] != -1 || data[i + 1] != -40 || data[i + 2] != -1) && i < limit - 10) {
                ++i;
            }

            // Steps past FF D8 so that i sits on the third byte, which is the FF that opens the
            // first segment.
            i += 2;
            if(i >= limit - 10) {
                return header;
            }

            // walk the segments until a start-of-frame marker that carries the size
            while(i < limit - 10) {
                // Only an FF followed by a non-FF byte counts as a marker. FF FF padding and
                // payload bytes fall to the else branch and advance one byte at a time.
                if(i < limit - 3 && data[i] == -1 && data[i + 1] != -1) {
                    if(i >= limit - 10) {
                        return header;
                    }

                    // Despite its name, chunkLen is the index of the marker byte, not a length.
                    int chunkLen = i + 1;
                    int marker = data[chunkLen];
                    // Bytes are signed, so -64..-61 are 0xC0..0xC3, -59..-57 are 0xC5..0xC7,
                    // -55..-53 are 0xC9..0xCB and -51..-49 are 0xCD..0xCF. These are the
                    // start-of-frame codes, leaving out 0xC4, 0xC8 and 0xCC. Any other marker has
                    // its segment skipped.
                    if((marker < -64 || marker > -61) && (marker < -59 || marker > -57) && (marker < -55 || marker > -53) && (marker < -51 || marker > -49)) {
                        // The big-endian segment length counts its own two bytes, so marker index
                        // plus length lands on the segment's last byte, and the else branch then
                        // steps onto the next FF. Example: a marker at 20 with length 16 sets i =
                        // 36, and the next FF is at 37.
                        i = chunkLen + toUnsignedShort(data[chunkLen + 2], data[chunkLen + 1]);
                        if(i >= limit - 10) {
                            return header;
                        }
                    } else {
                        // In a start-of-frame segment, the byte at marker + 3 is skipped. The
                        // height is read from +4..+5 and the width from +6..+7, both big-endian,
                        // with the height coming first.
                        header.height = toUnsignedShort(data[chunkLen + 5], data[chunkLen + 4]);
                        header.width = toUnsignedShort(data[chunkLen + 7], data[chunkLen + 6]);
                        break;
                    }
                } else {
                    ++i;
                }
            }
        }

        if(type == 65793) {
            // toUnsignedInt takes its least significant byte first, so these calls read big-endian
            // 32-bit values from offsets 16..19 and 20..23.
            header.width = toUnsignedInt(data[19], data[18], data[17], data[16]);
            header.height = toUnsignedInt(data[23], data[22], data[21], data[20]);
        }

        return header;
    }

    public static final int toUnsignedShort(byte low, byte high) {
        // Masking with 0xff undoes sign extension, so a byte of -1 contributes 255. For example,
        // toUnsignedShort((byte)0x34, (byte)0x12) gives 0x1234.
        return low & 0xff | (high & 0xff) << 8;
    }

    public static final int toUnsignedInt(byte byte0, byte byte1, byte byte2, byte byte3) {
        return byte0 & 0xff | (byte1 & 0xff) << 8 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 24;
    }

    /**
     * Replaces the RGB of every pixel with color while keeping each pixel's alpha, giving a
     * single-colour copy of the image's shape. On any exception the trace is printed. The result
     * is then null if loading failed, or the untinted image if a later step failed.
     */
    public static final Image loadTintedImage(String path, int color) {
        Image image = null;

        try {
            image = Image.createImage(path);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] imgData = new int[width * height];
            image.getRGB(imgData, 0, width, 0, 0, width, height);

            for(int i = 0; i < imgData.length; ++i) {
                // The mask keeps only the top alpha byte. color is ORed in whole, so any alpha
                // bits it carries also raise every pixel's alpha.
                imgData[i] = imgData[i] & -16777216 | color;
            }

            // Passing true keeps the per-pixel alpha when the new image is built.
            image = Image.createRGBImage(imgData, width, height, true);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * Types 65537 and 65553 go through the platform decoder over data[offset, offset + length).
     * Type 65793 goes through ImageDecoder, which is handed the whole array, so offset and length
     * are not applied, and only frame 0 is kept. For any other type, frames is never assigned.
     */
    public static final DecodedData createFrames(int offset, int length, int type, int unusedParam, byte[] data) {
        DecodedData result = new DecodedData();
        if(type != 65537 && type != 65553) {
            if(type == 65793) {
                ImageDecoder decoder = new ImageDecoder(data);
                decoder.parseHeader();
                Image frame = decoder.getFrame(0).image;
                result.frames = new Image[1];
                result.frames[0] = frame;
            }
        } else {
            Image image = Image.createImage(data, offset, length);
            result.frames = new Image[1];
            result.frames[0] = image;
        }

        return result;
    }

    public static final DecodedData decodeFrames(byte[] buffer, int offset, int length, int type) {
        // Reorders the arguments for createFrames and passes -1 as its fourth parameter.
        return createFrames(offset, length, type, -1, buffer);
    }

    /**
     * Tiles a vertical strip: the images are stacked top to bottom into one tile, whose width is
     * the first image's width and whose height is the sum of the non-null heights. Mode 0 draws a
     * single tile, mode 1 repeats it across only, mode 2 repeats it down only, and any other mode
     * repeats it both ways.
     */
    public static final void drawTiled(Graphics g, Rect clip, Image[] images, int x, int y, int width, int height, int mode) {
        Rect area = new Rect();
        if(images != null && images.length != 0) {
            if(!clip.intersect(x, y, width, height, area)) {
                return;
            }

            int count = images.length;
            if(images[0] == null) {
                return;
            }

            int tileWidth = images[0].getWidth();
            int tileHeight = 0;

            int tileX;
            for(tileX = 0; tileX < count; ++tileX) {
                if(images[tileX] != null) {
                    tileHeight += images[tileX].getHeight();
                }
            }

            // A tile that is at most 2 pixels in both directions is not drawn.
            if(tileWidth <= 2 && tileHeight <= 2) {
                return;
            }

            // Clamping the height to one tile stops vertical repetition, and clamping the width
            // stops horizontal repetition. The visible area is then recomputed for the shrunken
            // rectangle.
            if((mode == 0 || mode == 1) && height > tileHeight) {
                height = tileHeight;
            }

            if((mode == 0 || mode == 2) && width > tileWidth) {
                width = tileWidth;
            }

            if(mode != 3 && !clip.intersect(x, y, width, height, area)) {
                return;
            }

            // Aligns the first tile to the grid that starts at x, at or to the left of the visible
            // area. Example: x = 10, tileWidth = 16 and area.x = 40 give 40 - 30 % 16 = 26,
            // matching tiles at 10, 26 and 42.
            tileX = area.x - (area.x - x) % tileWidth;
            int startY = area.y - (area.y - y) % tileHeight;

            try {
                // Clipping to the visible area cuts off tiles that begin before it.
                g.setClip(area.x, area.y, area.width, area.height);
                int endX = area.x + area.width;
                int endY = area.y + area.height;
                int nextY;
                int tileY;
                if(tileX < endX) {
                    while(tileX < endX) {
                        for(tileY = startY; tileY < endY; tileY += tileHeight) {
                            int drawY = tileY;

                            for(int i = 0; i < count; ++i) {
                                Image image = images[i];
                                if(image != null) {
                                    nextY = drawY + image.getHeight();
                                    // Pieces that end above area.y are skipped. Once a piece ends
                                    // below endY, the rest of the strip is left out.
                                    if(nextY >= area.y) {
                                        // The anchor 20 is Graphics.TOP | Graphics.LEFT.
                                        g.drawImage(image, tileX, drawY, 20);
                                    }

                                    if((drawY = nextY) > endY) {
                                        break;
                                    }
                                }
                            }
                        }

                        tileX += tileWidth;
                    }
                }
            } finally {
                // Restores the caller's clip even if drawing throws.
                g.setClip(clip.x, clip.y, clip.width, clip.height);
            }

        }
    }

    /**
     * images and transforms are 3x3 grids in row-major order, indexed as row * 3 + column, with
     * index 4 as the centre. Column widths come from the top row and row heights from the left
     * column. A topHeight from 0 up to, but not including, the top-left height crops the top row
     * to that height.
     */
    public static final void drawNineSlice(Graphics g, Rect clip, Image[] images, int[] transforms, int topHeight, int x, int y, int width, int height, int mode) {
        int totalWidth;
        int totalHeight;
        int[] widths;
        int[] heights;
        int i;
        Rect inner;
        Rect outer;
        Rect visible;
        try {
            if(images == null || transforms == null || images.length != 9 || transforms.length != 9) {
                return;
            }

            totalWidth = 0;
            totalHeight = 0;
            widths = new int[3];
            heights = new int[3];
            inner = new Rect();
            outer = new Rect();
            visible = new Rect();

            for(i = 0; i < 3; ++i) {
                widths[i] = images[i] != null?images[i].getWidth():0;
                heights[i] = images[i * 3] != null?images[i * 3].getHeight():0;
                if(i == 0 && topHeight >= 0 && topHeight < heights[0]) {
                    heights[0] = topHeight;
                }

                totalWidth += widths[i];
                totalHeight += heights[i];
            }

            if(mode == 0) {
                // borders straddle the given rectangle by half their size
                int halfLeft = widths[0] >> 1;
                int halfRight = widths[2] >> 1;
                int halfTop = heights[0] >> 1;
                int halfBottom = heights[2] >> 1;
                // The rectangle is enlarged to at least fit the borders. Example: widths 8, 4, 8
                // give halves of 4 and 4 and minWidth 20 - 8 = 12. A 50-wide rectangle at x = 0
                // then gets outer x -4 and width 58, and inner x 4 and width 42.
                int minWidth = totalWidth - (halfLeft + halfRight);
                int minHeight = totalHeight - (halfTop + halfBottom);
                if(width < minWidth) {
                    width = minWidth;
                }

                if(height < minHeight) {
                    height = minHeight;
                }

                outer.set(x - halfLeft, y - halfTop, width + halfLeft + halfRight, height + halfTop + halfBottom);
                inner.set(x + halfLeft, y + halfTop, width - halfLeft - halfRight, height - halfTop - halfBottom);
            } else if(mode == 1) {
                // Mode 1 keeps the borders inside the rectangle, growing it to fit all three
                // columns and all three rows.
                if(width < totalWidth) {
                    width = totalWidth;
                }

                if(height < totalHeight) {
                    height = totalHeight;
                }

                outer.set(x, y, width, height);
                inner.set(x + widths[0], y + heights[0], width - widths[0] - widths[2], height - heights[0] - heights[2]);
            } else {
                // Mode 2 puts the borders outside the rectangle, which becomes the inner area. Any
                // other mode draws nothing, but the finally block still restores the clip.
                if(mode != 2) {
                    return;
                }

                outer.set(x - widths[0], y - heights[0], width + widths[0] + widths[2], height + heights[0] + heights[2]);
                inner.set(x, y, width, height);
            }

            if(clip.intersect(outer, visible)) {
                if(images[4] != null) {
                    // The centre is drawn first so that corners and edges paint over it. Mode 3
                    // repeats it across the whole inner area.
                    drawTiled(g, clip, new Image[]{images[4]}, inner.x, inner.y, inner.width, inner.height, 3);
                }

                // The top corners are clipped to heights[0], so a smaller topHeight crops them.
                g.setClip(visible.x, visible.y, visible.width, heights[0]);
                drawFrame(g, images[0], transforms[0], outer.x, outer.y, 20);
                drawFrame(g, images[2], transforms[2], inner.x + inner.width, outer.y, 20);
                g.setClip(visible.x, visible.y, visible.width, visible.height);
                drawFrame(g, images[6], transforms[6], outer.x, inner.y + inner.height, 20);
                drawFrame(g, images[8], transforms[8], inner.x + inner.width, inner.y + inner.height, 20);
                if(clip.intersect(inner.x, outer.y, inner.width, outer.height, visible)) {
                    g.setClip(visible.x, visible.y, visible.width, visible.height);
                    int edgeX = inner.x;
                    int endX = inner.x + inner.width;
                    int bottomY = inner.y + inner.height;

                    // The top and bottom edge images repeat from the inner left edge in steps of
                    // the top-centre width, clipped to the band between the corners. The widths[1]
                    // > 0 test stops the loop when that image is missing.
                    while(edgeX < endX && widths[1] > 0) {
                        drawFrame(g, images[1], transforms[1], edgeX, outer.y, 20);
                        drawFrame(g, images[7], transforms[7], edgeX, bottomY, 20);
                        edgeX += widths[1];
                    }
                }

                if(clip.intersect(outer.x, inner.y, outer.width, inner.height, visible)) {
                    g.setClip(visible.x, visible.y, visible.width, visible.height);
                    int edgeY = inner.y;
                    int endY = inner.y + inner.height;
                    int rightX = inner.x + inner.width;

                    // The left and right edges repeat in the same way, stepping by the middle-left
                    // height.
                    while(edgeY < endY && heights[1] > 0) {
                        drawFrame(g, images[3], transforms[3], outer.x, edgeY, 20);
                        drawFrame(g, images[5], transforms[5], rightX, edgeY, 20);
                        edgeY += heights[1];
                    }
                }
            }
        } finally {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
        }

    }

    /**
     * Draws a frame from one atlas image, where cells[i] holds the source x, y, width and height
     * for cell i in the same row-major 3x3 order. The frame fills the clip rectangle itself.
     * Column widths and row heights are both taken from cells 0..2, the top row.
     */
    public static final void drawNineSliceBorders(Graphics g, Rect clip, Image image, Image centerImage, Image leftImage, Image rightImage, int[][] cells) {
        int totalWidth;
        int totalHeight;
        int[] widths;
        int[] heights;
        int x;
        Rect inner;
        Rect outer;
        Rect visible;
        try {
            if(image == null || cells == null || cells.length != 9) {
                return;
            }

            totalWidth = 0;
            totalHeight = 0;
            widths = new int[3];
            heights = new int[3];
            x = clip.x;
            int y = clip.y;
            int width = clip.width;
            int height = clip.height;
            inner = new Rect();
            outer = new Rect();
            visible = new Rect();

            for(int i = 0; i < 3; ++i) {
                widths[i] = cells[i][2];
                heights[i] = cells[i][3];
                totalWidth += widths[i];
                totalHeight += heights[i];
            }

            if(width < totalWidth) {
                width = totalWidth;
            }

            if(height < totalHeight) {
                height = totalHeight;
            }

            outer.set(x, y, width, height);
            inner.set(x + widths[0], y + heights[0], width - widths[0] - widths[2], height - heights[0] - heights[2]);
            if(clip.intersect(outer, visible)) {
                // The centre is tiled two pixels wider than the inner area. A null centerImage
                // draws nothing, since drawTiled returns when its first image is null.
                drawTiled(g, clip, new Image[]{centerImage}, inner.x, inner.y, inner.width + 2, inner.height, 3);
                g.setClip(visible.x, visible.y, visible.width, heights[0]);
                drawCell(g, image, cells, 0, outer.x, outer.y, 20);
                drawCell(g, image, cells, 2, inner.x + inner.width, outer.y, 20);
                g.setClip(visible.x, visible.y, visible.width, visible.height);
                drawCell(g, image, cells, 6, outer.x, inner.y + inner.height, 20);
                drawCell(g, image, cells, 8, inner.x + inner.width, inner.y + inner.height, 20);
                int edgeX;
                if(clip.intersect(inner.x, outer.y, inner.width, outer.height, visible)) {
                    g.setClip(visible.x, visible.y, visible.width, visible.height);
                    edgeX = inner.x;
                    int endX = inner.x + inner.width;
                    int bottomY = inner.y + inner.height;

                    while(edgeX < endX) {
                        drawCell(g, image, cells, 1, edgeX, outer.y, 20);
                        drawCell(g, image, cells, 7, edgeX, bottomY, 20);
                        edgeX += widths[1];
                    }
                }

                if(clip.intersect(outer.x, inner.y, outer.width, inner.height, visible)) {
                    g.setClip(visible.x, visible.y, visible.width, visible.height);
                    // The sides are single images rather than repeated cells. The left one is
                    // placed top-left at cell 3's source coordinates. The right one is anchored by
                    // its top-right corner (24 = TOP | RIGHT) at x = width and cell 5's source y.
                    g.drawImage(leftImage, cells[3][0], cells[3][1], 20);
                    g.drawImage(rightImage, width, cells[5][1], 24);
                }
            }
        } finally {
            g.setClip(clip.x, clip.y, clip.width, clip.height);
        }

    }

    /**
     * Returns false only for a null image; a transform of -1 draws nothing but still returns true.
     * Values 1..7 go through drawRegion as Sprite transform codes, and anything else, including 0,
     * is a plain drawImage.
     */
    private static boolean drawFrame(Graphics g, Image image, int transform, int x, int y, int anchor) {
        if(image != null) {
            switch(transform) {
            case -1:
                return true;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
                return true;
            default:
                g.drawImage(image, x, y, anchor);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the cell's source rectangle without a transform. A null image draws nothing, and true
     * is returned either way.
     */
    private static boolean drawCell(Graphics g, Image image, int[][] cells, int index, int x, int y, int anchor) {
        if(image != null) {
            g.drawRegion(image, cells[index][0], cells[index][1], cells[index][2], cells[index][3], 0, x, y, anchor);
        }

        return true;
    }
}
