/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves. The browser calls
 * getDirectGraphics(g).setARGBColor(argb) and then g.fillRect(...) for translucent overlays, and getFont(face,
 * style, pixelHeight) when com.nokia.mid.ui.customfontsize is "true" (TextFont).
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // the MIDP colour, which getColor() reports, is the opaque part
                g.setColor(argb & 0xFFFFFF);
                // MicroEmulator's Graphics (J2SEDisplayGraphics) draws on the java.awt.Graphics2D its getGraphics()
                // gives: give that one the alpha, so that the next fillRect blends over what is already drawn.
                // Found by reflection, as the MIDlet's class loader may hold its own copy of MicroEmulator's class.
                // A Graphics without one gets the opaque colour only.
                if ((argb >>> 24) != 0xFF) {
                    try {
                        Object awt = g.getClass().getMethod("getGraphics", new Class[0]).invoke(g, new Object[0]);
                        if (awt instanceof Graphics2D) {
                            ((Graphics2D) awt).setColor(new Color(argb, true));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /** The device font of this face and style whose height is closest to pixelHeight. */
    public static Font getFont(int face, int style, int pixelHeight) {
        Font best = null;
        for (int i = 0; i < SIZES.length; i++) {
            Font font = Font.getFont(face, style, SIZES[i]);
            if (best == null || Math.abs(font.getHeight() - pixelHeight) < Math.abs(best.getHeight() - pixelHeight)) {
                best = font;
            }
        }
        return best;
    }
}
