package unnamed;

/**
 * The area of a page that holds the focus (BrowserPage.getFocusArea()); a page without one returns null.
 */
public final class FocusArea {
}
