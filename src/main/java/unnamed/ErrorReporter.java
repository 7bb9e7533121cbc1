package unnamed;

import java.util.Vector;

/**
 * Tracks the background requests (flag 0x2000), which refresh cached
 * pages such as the start page without disturbing the page on screen.
 * Requests are queued by report() and started one at a time by flush(),
 * which the PageLoader calls whenever a load has completed. While such a
 * request runs, the PageLoader keeps its load state here instead of in
 * its own field.
 */
public final class ErrorReporter {
    /** Request flag of a background load */
    private static final int BACKGROUND = 0x2000;

    private static ErrorReporter instance;

    /**
     * Load state of the background request: -1 when none was started,
     * 0 while one is loading, 3 when it completed.
     */
    public byte state = -1;

    /** Queued URLs, each followed by its flags as an Integer */
    private final Vector queue = new Vector();

    private ErrorReporter() {
    }

    public static final synchronized ErrorReporter getInstance() {
        if (instance == null)
            instance = new ErrorReporter();

        return instance;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    /**
     * Queues a background load of the given URL, unless it is queued
     * already.
     */
    public final synchronized void report(String url, int flags) {
        if (url == null)
            return;

        for (int i = 0; i < queue.size(); i += 2) {
            if (url.equals(queue.elementAt(i)))
                return;
        }

        queue.addElement(url);
        queue.addElement(new Integer(flags));
    }

    /**
     * Starts the next queued background load, unless one is loading.
     */
    public final void flush() {
        String url;
        int flags;

        synchronized (this) {
            if (state == 0 || queue.isEmpty())
                return;

            url = (String) queue.elementAt(0);
            flags = ((Integer) queue.elementAt(1)).intValue();
            queue.removeElementAt(0);
            queue.removeElementAt(0);
        }

        BrowserScreen.getInstance().openUrlWithFlags(url, flags | BACKGROUND);
    }
}
