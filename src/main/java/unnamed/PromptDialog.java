/*
 * Shows a dialog on the browser screen and hands the user's answer back to the caller: a message,
 * a yes/no confirmation, a single text prompt, or a name and password prompt. Each public entry
 * point calls show on the one shared instance. show builds a Form, makes it current, then polls
 * until commandAction (the Form's listener) reads the fields, stores result or confirmed and sets
 * done. All dialog state is static, so overlapping calls would overwrite each other.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PromptDialog implements CommandListener {

  /**
   * Set only by commandAction; show keeps waiting until it is true.
   */
  private static boolean done;

  private static PromptDialog instance = new PromptDialog();
  private static Form form;
  private static TextField singleField;
  private static TextField firstField, secondField;
  // 0 message, 1 confirmation, 2 text prompt, 3 credentials prompt
  private static int mode;

  private static String initialValue;
  /**
   * Answer of a text or credentials prompt; it is null after Back.
   */
  private static String result;
  /**
   * Answer of a message or confirmation; true means accept.
   */
  private static boolean confirmed;

  private PromptDialog() {
  }

  public static final void showMessage(String text) {
    instance.show(0, text);
  }

  public static final boolean confirm(String text) {
    instance.show(1, text);
    return confirmed;
  }

  public static final String prompt(String text, String defaultInput) {
    // Must be stored before show runs, because show reads it when building the text field.
    initialValue = defaultInput;
    instance.show(2, text);
    return result;
  }

  public static final String promptCredentials(String text) {
    instance.show(3, text);
    return result;
  }

  private void show(int dialogType, String query) {
    mode = dialogType;
    form = new Form("");
    result = null;
    done = false;

    form.append(query);

    if (mode == 2) {
    singleField = new TextField("", initialValue, 1024, TextField.NON_PREDICTIVE);
    singleField.setInitialInputMode(Config.getValue(112)); // p
    form.append(singleField);
    }
    else if (mode == 3) {
    firstField  = new TextField(StringTable.getString(136), "", 1024, TextField.NON_PREDICTIVE);
    secondField = new TextField(StringTable.getString(135), "", 1024, TextField.PASSWORD | TextField.NON_PREDICTIVE);

    firstField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    secondField.setInitialInputMode("MIDP_LOWERCASE_LATIN");

    form.append(firstField);
    form.append(secondField);
    }

    form.addCommand(Commands.acceptCommand);
    // A message offers only accept, so it can only end with confirmed true.
    if (dialogType != 0) { form.addCommand(Commands.backCommand); }
    form.setCommandListener(this);

    DisplayScreen scr = BrowserScreen.getInstance();

    scr.setCurrent(form);

    // focus the first credentials field
    if (mode == 3 && firstField != null) {
      Display d = Display.getDisplay(nWeb.getInstance());
      d.setCurrentItem(firstField);
    }

    // Blocks the calling thread. If show runs on the thread that delivers command events,
    // commandAction can never run and this loop never ends.
    while (!done) {
      try { Thread.sleep(200); } catch (InterruptedException ie) {}
    }
    scr.refresh();
  }

  public final void commandAction(Command c, Displayable d) {
    // Any other command is ignored and the dialog keeps waiting.
    if (c == Commands.acceptCommand || c == Commands.backCommand) {
      String input, password;

      switch (mode) {
        case 0:
        case 1:
          confirmed = (c == Commands.acceptCommand);
        break;
        case 2:
          input = singleField.getString();

          // On maker id 1, one leading space is removed from the entry before use.
          if (BrowserScreen.deviceMakerId == 1 && input != null && input.length() > 0) {
            if (input.charAt(0) == ' ') {
              input = input.substring(1, input.length());
            }
          }

          // Back yields null even when text was typed.
          result = (c == Commands.acceptCommand) ? input : null;
        break;
        case 3:
          input = firstField.getString();

          if (BrowserScreen.deviceMakerId == 1 && input != null && input.length() > 0) {
            if (input.charAt(0) == ' ') {
              input = input.substring(1, input.length());
            }
          }
          password = secondField.getString();

          if (BrowserScreen.deviceMakerId == 1 && password != null && password.length() > 0) {
            if (password.charAt(0) == ' ') {
              password = password.substring(1, password.length());
            }
          }

          // The two entries are joined as "name:password" and passed through StringUtil.normalize.
          result = (c == Commands.acceptCommand) ?
            StringUtil.normalize(new StringBuffer().append(input).append(':').append(password).toString()) : null;
        break;
      }

      done = true;
    }
  }

}
