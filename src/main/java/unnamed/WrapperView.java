/*
 * Wraps one child view, the viewport of a BrowserPage, which fills the wrapper's whole area and
 * receives its size changes, painting, key events and lifecycle calls; each forward is skipped
 * while no child is attached. The wrapper paints no background of its own, and its layout switches
 * act only when the child is a PageView whose page is a PaintPage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrapperView extends Component implements UiConstants {

    private Component content;

    public WrapperView() {
        this.backgroundColor = -2;
    }

    public final void attachModel(BrowserPage page) {
        // The child takes the wrapper's current host, copied once here, and its size, and sits at
        // (0, 0); parent is set before invalidateAll so the repaint request passes through this
        // wrapper, gaining its origin, rather than going straight to the host.
        this.content = page.viewport;
        this.content.host = this.host;
        this.content.setOrigin(0, 0);
        this.content.setSize(this.width, this.height);
        this.content.parent = this;
        this.content.backgroundColor = 0xFFFFFF;
        this.content.invalidateAll();
    }

    public final BrowserPage getModel() {
        // Only a PageView child exposes a page; any other child yields null, which turns both
        // layout switches into no-ops.
        if (this.content != null && this.content instanceof PageView) {
            return ((PageView) this.content).page;
        }
        return null;
    }

    // The zoomed-out overview of a paint-command page
    public final void showAlternateLayout() {
        BrowserPage page = getModel();
        if (page instanceof PaintPage) {
            ((PaintPage) page).showFirstLayer();
        }
    }

    // The page at its own size again
    public final void showDefaultLayout() {
        BrowserPage page = getModel();
        if (page instanceof PaintPage) {
            ((PaintPage) page).showSecondLayer();
        }
    }

    public final void paintContent(Graphics g) {
        if (this.content == null) {
            return;
        }
        // The child at (0, 0) is clipped to the part of the wrapper that paintClipped has already
        // made current.
        this.content.paintClipped(g);
    }

    public final void setSize(int w, int h) {
        // The wrapper's size is set first; the child's own setSize then ignores a size it already
        // has.
        super.setSize(w, h);
        if (this.content != null) {
            this.content.setSize(w, h);
        }
    }

    public final int getViewWidth() {
        return this.content != null ? this.content.getViewWidth() : 0;
    }

    public final boolean onKeyPressed(int x, int y) {
        return this.content != null ? this.content.onKeyPressed(x, y) : false;
    }

    public final boolean onKeyRepeated(int x, int y) {
        return this.content != null ? this.content.onKeyRepeated(x, y) : false;
    }

    public final boolean onKeyReleased(int x, int y) {
        return this.content != null ? this.content.onKeyReleased(x, y) : false;
    }

    public final void onShow() {
        if (this.content != null) {
            this.content.onShow();
        }
    }

    public final void onHide() {
        if (this.content != null) {
            this.content.onHide();
        }
    }

    /**
     * Reports the current size rather than a measured one.
     */
    public final int getPreferredWidth() {
        return this.width;
    }

    public final int getPreferredHeight() {
        return this.height;
    }

    public final void onUpdate() {
        if (this.content != null) {
            this.content.onUpdate();
        }
    }

    public final void onDetach() {
        if (this.content != null) {
            this.content.onDetach();
        }
    }

    public final void onClose() {
        if (this.content != null) {
            this.content.onClose();
        }
    }
}
