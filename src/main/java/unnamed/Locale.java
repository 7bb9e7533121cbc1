package unnamed;

/**
 * The languages the browser offers. Only the current language is kept:
 * slot 0 of each array is rewritten when the phone's locale changes.
 */
public final class Locale {
    /**
     * Language codes, e.g. "en": at first the phone's locale, so that the strings loaded while the browser
     * starts (before nWeb.openStartPage reads the locale again) come from its table
     */
    public static final String[] languageCodes = {
        System.getProperty("microedition.locale") != null ? System.getProperty("microedition.locale") : "en" };

    /** Names shown to the user */
    public static final String[] languageNames = { "English" };

    /** Text direction of each language, "LTR" or "RTL" */
    public static final String[] textDirections = { "LTR" };

    /** Unicode ranges each language needs */
    public static final String[] characterRanges = { "[0020-00FF]" };
}
