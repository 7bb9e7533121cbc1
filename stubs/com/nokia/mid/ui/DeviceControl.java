/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves. The browser keeps
 * the phone's backlight on with setLights(0, 100) from a timer and lets it go with setLights(0, 0) (DisplayScreen).
 * A desktop has no backlight to drive: the level asked for is kept, and nothing else happens.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel = 100;

    /** num: which light (0 = the display's backlight); level: 0 (off) to 100 (full). */
    public static void setLights(int num, int level) {
        if (num == 0) {
            lightLevel = level;
        }
    }
}
