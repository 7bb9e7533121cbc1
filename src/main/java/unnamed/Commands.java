/*
 * Builds the four shared soft-key commands with labels from StringTable, choosing command types
 * and priorities from BrowserScreen's device maker and model ids; the static fields stay null
 * until initCommands runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Commands {
  public static Command backCommand;
  
  public static Command acceptCommand;
  
  public static Command startCommand;
  
  public static Command cancelCommand;
  
  public static final void initCommands() {
    // MIDP type 2 is BACK and 4 is OK, so by default start and accept are BACK and back is OK; the
    // matched devices get the reverse and priority 1. Example: maker 2, model 11 gives 11 % 5 ==
    // 1, so it swaps.
    int commandType = 2;
    int backType = 4;
    int priority = 0;
    // some devices expect the command types swapped
    if (BrowserScreen.deviceMakerId == 1 && BrowserScreen.deviceModelId < 100 || 
      BrowserScreen.deviceMakerId == 3 || (BrowserScreen.deviceMakerId == 2 && BrowserScreen.deviceModelId % 5 == 1)) {
      commandType = 4;
      backType = 2;
      priority = 1;
    } 
    startCommand = new Command(StringTable.getString(179), commandType, priority);
    backCommand = new Command(StringTable.getString(21), backType, 6);
    acceptCommand = new Command(StringTable.getString(177), commandType, priority);
    if (BrowserScreen.deviceMakerId == 3) {
      // Maker 3 gets cancel priority 0, one step ahead of its other commands, since lower MIDP
      // priority values rank first.
      cancelCommand = new Command(StringTable.getString(89), 4, priority - 1);
    } else {
      cancelCommand = new Command(StringTable.getString(89), 4, priority);
    } 
  }
}
