/*
 * Translates a device key code into the program's own key codes. mapCanvasKey handles backspace
 * and enter itself. It resolves negative, device-specific codes through the current Canvas's game
 * action, and falls back to a per-device soft-key table when the action is 0 or FIRE. Everything
 * else goes through mapCharCode, which maps digits, star, pound and game actions, and returns 999
 * for anything else.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyCodeMapper {

  public final int mapCanvasKey(int keyCode) {

    // Holds a game action for negative codes and the raw code otherwise, so that mapCharCode can
    // switch on both kinds in one table.
    int ga = 0;

    // backspace and enter character codes
    if (keyCode == 8) {
      return 1100;
    }
    if (keyCode == 10) {
      return 1029;
    }

    if (keyCode < 0) {
      try {
        Canvas c = ScreenManager.getCanvas();
        // getGameAction throws IllegalArgumentException for a code it does not recognise; that
        // case is treated like no action (0).
        ga = c.getGameAction(keyCode);
      } catch (IllegalArgumentException iae) {
        ga = 0; // default
      }

      // fall back to raw key codes when no usable game action is reported
      if (ga == 0 || ga == Canvas.FIRE) {
        // On this maker and model pair the two soft keys are reversed compared with the general
        // mapping below: -7 gives 1099 and -6 gives 1100.
        if (BrowserScreen.deviceMakerId == 7 &&
          (BrowserScreen.deviceModelId == 1 || BrowserScreen.deviceModelId == 2)) {
          if (keyCode == -7)  {
            return 1099;
          }
          else if (keyCode == -6) {
            return 1100;
          }
        }

        if (keyCode == -6) {
          return 1099;
        }
        else if (keyCode == -7) {
          return 1100;
        }

        else if (keyCode == -8) {
          return 1021;
        }

        else if (keyCode == -21 ||
          keyCode == -23 ||
          keyCode == -99 ||
          keyCode == -1) {
          return 1099;
        }
        else if (keyCode == -22 ||
          keyCode == -98 ||
          keyCode == -4) {
          return 1100;
        }
      }
    }
    else ga = keyCode;

    // For example, -5 reported as FIRE returns 1029 here, while an unlisted negative code with ga
    // 0 returns 999.
    return mapCharCode(ga);
  }

  private int mapCharCode(int keyCode) {

    int mappedKey = 999;

    switch (keyCode) {
      case Canvas.KEY_NUM0      : mappedKey = 1009;break;
      case Canvas.KEY_NUM1      : mappedKey = 1000;break;
      case Canvas.KEY_NUM2      : mappedKey = 1001;break;
      case Canvas.KEY_NUM3      : mappedKey = 1002;break;
      case Canvas.KEY_NUM4      : mappedKey = 1003;break;
      case Canvas.KEY_NUM5      : mappedKey = 1004;break;
      case Canvas.KEY_NUM6      : mappedKey = 1005;break;
      case Canvas.KEY_NUM7      : mappedKey = 1006;break;
      case Canvas.KEY_NUM8      : mappedKey = 1007;break;
      case Canvas.KEY_NUM9      : mappedKey = 1008;break;
      case Canvas.KEY_STAR      : mappedKey = 1019;break;
      case Canvas.KEY_POUND     : mappedKey = 1020;break;

      case Canvas.UP            : mappedKey = 1032;break;
      case Canvas.DOWN          : mappedKey = 1033;break;
      case Canvas.LEFT          : mappedKey = 1030;break;
      case Canvas.RIGHT         : mappedKey = 1031;break;

      case Canvas.FIRE          : mappedKey = 1029;break;
    }

    return mappedKey;
  }

}
