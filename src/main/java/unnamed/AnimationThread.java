package unnamed;

import java.util.Vector;

/**
 * Drives timed animations. Each scheduled ProgressListener gets one
 * onProgress(fraction, last) call per frame, with the eased fraction of its
 * duration that has passed since its delay ran out; the last call has
 * last = true and drops the listener. run() returns when no listener is left.
 * It runs either on its own thread (start()) or in the caller's (run()).
 * It is not a Thread subclass: it has its own stop().
 */
public final class AnimationThread implements Runnable
{
    /** Time between two frames, in milliseconds. */
    private static final long FRAME_DELAY = 50L;

    private final Vector entries = new Vector();
    private Thread thread;
    private volatile boolean stopped = false;
    private volatile int running = 0;

    /** One scheduled listener. */
    private static final class Entry
    {
        ProgressListener listener;
        long startTime;
        long delay;
        long duration;
        int easing;
    }

    /** Sets the one listener of this animator, before start(). */
    public final void configure(ProgressListener listener, long delay, long duration, int easing)
    {
        cancelAll();
        schedule(listener, delay, duration, easing);
    }

    public final synchronized void schedule(ProgressListener listener, long delay, long duration, int easing)
    {
        Entry entry = find(listener);
        if (entry == null)
        {
            entry = new Entry();
            entry.listener = listener;
            entries.addElement(entry);
        }
        entry.startTime = System.currentTimeMillis();
        entry.delay = delay;
        entry.duration = duration;
        entry.easing = easing;
        notifyAll();
    }

    public final void schedule(ProgressListener listener, long duration, int easing)
    {
        schedule(listener, 0L, duration, easing);
    }

    public final synchronized boolean isScheduled(ProgressListener listener)
    {
        return find(listener) != null;
    }

    public final synchronized void cancel(ProgressListener listener)
    {
        Entry entry = find(listener);
        if (entry != null)
        {
            entries.removeElement(entry);
        }
    }

    public final synchronized void cancelAll()
    {
        entries.removeAllElements();
    }

    private Entry find(ProgressListener listener)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            Entry entry = (Entry) entries.elementAt(i);
            if (entry.listener == listener)
            {
                return entry;
            }
        }
        return null;
    }

    /** Runs the animation on a thread of its own. */
    public final synchronized void start()
    {
        // a thread still in its frame sleep after stop() carries on with the new entries
        stopped = false;
        if (thread != null && thread.isAlive())
        {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    /** True while the animation is running, on its own thread or in a caller's. */
    public final boolean isAlive()
    {
        Thread t = thread;
        return running > 0 || (t != null && t.isAlive());
    }

    /** Ends the animation without a last call to the listeners. */
    public final void stop()
    {
        stopped = true;
        cancelAll();
    }

    public final void run()
    {
        synchronized (this)
        {
            running++;
        }
        try
        {
            while (!stopped)
            {
                Entry[] frame;
                synchronized (this)
                {
                    if (entries.isEmpty())
                    {
                        break;
                    }
                    frame = new Entry[entries.size()];
                    entries.copyInto(frame);
                }
                long now = System.currentTimeMillis();
                for (int i = 0; i < frame.length && !stopped; i++)
                {
                    Entry entry = frame[i];
                    long elapsed = now - entry.startTime - entry.delay;
                    if (elapsed < 0L)
                    {
                        continue;
                    }
                    boolean last = elapsed >= entry.duration;
                    float fraction = (last || entry.duration <= 0L) ? 1f : (float) elapsed / (float) entry.duration;
                    synchronized (this)
                    {
                        if (!entries.contains(entry))
                        {
                            continue;
                        }
                        if (last)
                        {
                            entries.removeElement(entry);
                        }
                    }
                    entry.listener.onProgress(BezierEasing.getInstance().ease(entry.easing, fraction), last);
                }
                try
                {
                    Thread.sleep(FRAME_DELAY);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        finally
        {
            synchronized (this)
            {
                running--;
            }
        }
    }
}
