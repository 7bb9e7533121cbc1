package unnamed;

import javax.microedition.lcdui.Command;

public final class Commands {
  public static Command backCommand;
  
  public static Command acceptCommand;
  
  public static Command startCommand;
  
  public static Command cancelCommand;
  
  public static final void initCommands() {
    int commandType = 2;
    int backType = 4;
    int priority = 0;
    // some devices expect the command types swapped
    if (Settings.deviceMakerId == 1 && Settings.deviceModelId < 100 || 
      Settings.deviceMakerId == 3 || (Settings.deviceMakerId == 2 && Settings.deviceModelId % 5 == 1)) {
      commandType = 4;
      backType = 2;
      priority = 1;
    } 
    startCommand = new Command(StringTable.getString(179), commandType, priority);
    backCommand = new Command(StringTable.getString(21), backType, 6);
    acceptCommand = new Command(StringTable.getString(177), commandType, priority);
    if (Settings.deviceMakerId == 3) {
      cancelCommand = new Command(StringTable.getString(89), 4, priority - 1);
    } else {
      cancelCommand = new Command(StringTable.getString(89), 4, priority);
    } 
  }
}
