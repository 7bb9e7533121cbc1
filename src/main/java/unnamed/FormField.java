package unnamed;

/**
 * A form field or link of a page, as seen by the form code of BrowserPage:
 * an Element of a markup page, or a RecordCursor over the records of a
 * binary page. Select boxes expose their options through getOption(int).
 */
public interface FormField {
    /** Key of the field in BrowserPage.fieldValues */
    public Object getKey();

    /** The field of the same page that is stored under the given key */
    public FormField findByKey(Object key);

    /** Tag code: 3137 a, 11667 input, 11729 select, 11844 textarea, 12554 option... */
    public int getTag();

    /** Input type: 1 text, 2 password, 3 checkbox, 4 radio, 5/6 submit/reset, 7-10 others */
    public int getInputType();

    /** Numeric id used when the form is submitted */
    public int getId();

    /** Index of the link, -1 if none */
    public int getIndex();

    public String getName();

    public String getFieldName();

    /** Current value of a text field */
    public String getValue();

    public void setValue(String value);

    /** Initial contents of an input */
    public String getInitialValue();

    /** Initial contents of a textarea */
    public String getText();

    public int getMaxLength();

    public long getSizeHint();

    public boolean isReadOnly();

    public boolean isDisabled();

    /** Initial checked/selected state */
    public boolean isChecked();

    /** True for a select box that accepts several options */
    public boolean isMultiple();

    public int getOptionCount();

    /** @param index zero based option index */
    public FormField getOption(int index);

    /** @param index zero based option index */
    public boolean isSelected(int index);

    /** @param index zero based option index */
    public void setSelected(int index, boolean selected);

    /**
     * Copies the text of an option into the buffer.
     *
     * @return the length of the text
     */
    public int copyValue(int index, char[] buffer);

    public int getX(int index);

    public int getY(int index);

    /** Whether this field is the one that was auto-filled */
    public boolean matches(FormField other);

    public void setAutoFilled(boolean state);

    /** Called after the value of the field changed */
    public void invalidate();

    public void markModified();

    public String getHref();

    public String getTarget();

    public String getFragment();

    public String getAction();

    public boolean isEnabled();

    public boolean hasAction();

    public boolean isLive();

    public boolean isAutoSubmit();

    public boolean isFileInput();

    public boolean hasTarget();

    public boolean hasChangeHandler();

    public boolean isActive();

    public boolean isBackLink();

    public boolean isExternal();

    public boolean isReload();

    public boolean isDownloadable();

    public boolean isActionable();
}
