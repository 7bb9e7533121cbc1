/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves: the browser takes
 * one from DirectUtils.getDirectGraphics(Graphics) and sets a colour with alpha before it fills a translucent
 * overlay with the MIDP Graphics' own fillRect (TitleBarPage, ScrollBar, BrowserScreen).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the colour of the Graphics behind it, alpha included, for what it draws next. */
    void setARGBColor(int argb);
}
