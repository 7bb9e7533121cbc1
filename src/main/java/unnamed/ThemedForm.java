package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The native text-input Form: a text field (always item 0 of the Form) and,
 * under it, the earlier entries the user can pick instead of typing. Picking
 * one puts it in the text field and accepts the Form. As the user types, the
 * list shows the entries that fit the text (UrlSuggester).
 */
public final class ThemedForm implements ItemCommandListener, ItemStateListener
{
    /** Marks the live entries of a suggestion list (the address history). */
    private static final char LIVE_MARK = '\u001e';

    /** Set for the address form: only the marked suggestions are listed. */
    public boolean searchMode = false;

    /** When set, text that looks like a URL is still searched for. */
    public boolean urlAllowed = false;

    public TextField textBox;

    private Form form;
    private CommandListener listener;
    private Command pickCommand;
    private final Vector choiceItems = new Vector();
    private final Vector choiceValues = new Vector();
    private String[] entries;
    private int firstChoice;

    public ThemedForm()
    {
    }

    /**
     * Builds and shows the Form.
     *
     * @param suggestions earlier entries, or null; null entries are skipped
     * @param icons an icon for each suggestion, or null
     * @param constraints TextField constraints
     * @param maxSize the text field's maximum size
     * @param iconName image shown beside the text field, or null
     * @param text the initial text
     * @param commandListener gets the commands, with the Form as Displayable
     * @param commands the Form's commands; the first also accepts a picked suggestion
     * @param title the Form title
     */
    public final void showInputForm(String[] suggestions, Image[] icons, int constraints, int maxSize, String iconName,
            String text, CommandListener commandListener, Command[] commands, Object unused1, String title, Object unused2)
    {
        listener = commandListener;
        form = new Form(title);
        if (text != null && text.length() > maxSize)
        {
            text = text.substring(0, maxSize);
        }
        textBox = new TextField("", text, maxSize, constraints);
        form.append(textBox);

        if (iconName != null)
        {
            Image icon = BrowserScreen.loadImage(iconName);
            if (icon != null)
            {
                form.append(new ImageItem(null, icon, Item.LAYOUT_LEFT, null));
            }
        }

        if (commands != null)
        {
            for (int i = 0; i < commands.length; i++)
            {
                if (commands[i] != null)
                {
                    form.addCommand(commands[i]);
                    if (pickCommand == null)
                    {
                        pickCommand = commands[i];
                    }
                }
            }
        }

        firstChoice = form.size();
        if (suggestions != null)
        {
            Vector known = new Vector();
            for (int i = 0; i < suggestions.length; i++)
            {
                if (suggestions[i] != null && suggestions[i].length() > 0)
                {
                    known.addElement(suggestions[i]);
                }
            }
            entries = new String[known.size()];
            known.copyInto(entries);
        }
        appendChoices(suggestions, icons);
        if (suggestions != null && pickCommand != null)
        {
            form.setItemStateListener(this);
        }

        form.setCommandListener(commandListener);
        ScreenManager.getInstance().setCurrent(form);
    }

    /** Lists the entries to pick; in search mode (the address Form) only the marked ones. */
    private void appendChoices(String[] suggestions, Image[] icons)
    {
        if (suggestions != null && pickCommand != null)
        {
            for (int i = 0; i < suggestions.length; i++)
            {
                String value = suggestions[i];
                if (value == null)
                {
                    continue;
                }
                boolean live = value.length() > 0 && value.charAt(value.length() - 1) == LIVE_MARK;
                if (live)
                {
                    value = value.substring(0, value.length() - 1);
                }
                else if (searchMode)
                {
                    continue;
                }
                if (value.length() == 0)
                {
                    continue;
                }
                Image icon = (icons != null && i < icons.length) ? icons[i] : null;
                if (icon != null)
                {
                    form.append(new ImageItem(null, icon, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE, null));
                }
                StringItem item = new StringItem(null, value, Item.HYPERLINK);
                item.setLayout(icon != null ? Item.LAYOUT_LEFT : (Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE));
                item.setDefaultCommand(pickCommand);
                item.setItemCommandListener(this);
                form.append(item);
                choiceItems.addElement(item);
                choiceValues.addElement(value);
            }
        }
    }

    /** The text changed: the list shows the suggestions for it. */
    public final void itemStateChanged(Item item)
    {
        if (item != textBox || entries == null)
        {
            return;
        }
        UrlSuggester.Suggestions found = new UrlSuggester(entries, searchMode).suggest(textBox.getString());
        while (form.size() > firstChoice)
        {
            form.delete(form.size() - 1);
        }
        choiceItems.removeAllElements();
        choiceValues.removeAllElements();
        if (found != null)
        {
            String[] values = new String[found.results.size()];
            for (int i = 0; i < values.length; i++)
            {
                // what the suggester found is listed, marked or not
                String value = (String) found.results.elementAt(i);
                values[i] = value.charAt(value.length() - 1) == LIVE_MARK ? value : value + LIVE_MARK;
            }
            appendChoices(values, null);
        }
    }

    /** A suggestion was picked: it becomes the text and the Form is accepted. */
    public final void commandAction(Command command, Item item)
    {
        int index = choiceItems.indexOf(item);
        if (index < 0 || textBox == null)
        {
            return;
        }
        String value = (String) choiceValues.elementAt(index);
        if (value.length() > textBox.getMaxSize())
        {
            value = value.substring(0, textBox.getMaxSize());
        }
        try
        {
            textBox.setString(value);
        }
        catch (IllegalArgumentException e)
        {
            return;
        }
        if (listener != null)
        {
            listener.commandAction(command, form);
        }
    }

    public final String getText()
    {
        return textBox != null ? textBox.getString() : null;
    }
}
