/*
 * Component that shows a BrowserPage, passing painting, resize, update, detach and close events to
 * the page while one is set; with page null, nothing happens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PageView extends Component {
    public final BrowserPage getModel() {
        return page;
    }

    public PageView(BrowserPage model) {
        page = model;
    }

    public PageView() {
    }

    public void onSizeChanged(int w, int h) {
        // Width is compared before super updates it, so the page is told only when the width
        // actually changes.
        boolean widthChanged = w != width;
        super.onSizeChanged(w, h);
        if(widthChanged && page != null)
            page.setScrollPosition(w, h);
    }

    public void paintContent(Graphics g) {
        if(page == null)
            return;
        page.paintPage(g);
    }

    public final void repaintAll() {
        layoutRegion(0, 0, anchorX, anchorY);
    }

    public void layoutRegion(int x, int y, int width, int height) {
    }

    public final void onUpdate() {
        if(page != null)
            page.reset();
    }

    public final void onDetach() {
        if(page != null)
            page.flushLayer();
    }

    public void onClose() {
        if(page != null)
            page.refreshBuffer();
    }

    public BrowserPage page;
}
