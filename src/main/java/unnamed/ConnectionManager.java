package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named queue of connections ("CM_BRW" for pages, "DLMGR" for downloads).
 * Its dispatcher thread starts the queued tasks, at most maxConnections at
 * a time, and waits on the manager; a task that ends (TimeoutThread.run)
 * notifies it so the next one can start.
 */
public final class ConnectionManager implements Runnable {
  private static final Hashtable managers = new Hashtable();
  
  private final String name;
  
  private final Vector queue = new Vector();
  
  private final Vector running = new Vector();
  
  private int maxConnections = 1;
  
  private Thread dispatcher = null;
  
  private ConnectionManager(String name) {
    this.name = name;
  }
  
  /** The manager of that name, made on first use. */
  public static final synchronized ConnectionManager getOrCreate(String name) {
    ConnectionManager manager = (ConnectionManager)managers.get(name);
    if (manager == null) {
      manager = new ConnectionManager(name);
      managers.put(name, manager);
    } 
    return manager;
  }
  
  public final synchronized void setMaxConnections(int count) {
    this.maxConnections = (count < 1) ? 1 : count;
    notifyAll();
  }
  
  /**
   * Queues a task to be started. False when it cannot be: it is already
   * queued or running, or it has already been started or finished.
   */
  public final synchronized boolean enqueue(HttpTask task) {
    if (task == null || task.started || HttpTask.isFinished(task) || this.queue.contains(task) || this.running.contains(task))
      return false; 
    this.queue.addElement(task);
    if (this.dispatcher == null) {
      this.dispatcher = new Thread(this);
      this.dispatcher.start();
    } 
    notifyAll();
    return true;
  }
  
  public final void run() {
    synchronized (this) {
      while (true) {
        // forget the tasks that have ended
        for (int i = this.running.size() - 1; i >= 0; i--) {
          if (HttpTask.isFinished((HttpTask)this.running.elementAt(i)))
            this.running.removeElementAt(i); 
        } 
        while (this.running.size() < this.maxConnections && !this.queue.isEmpty()) {
          HttpTask task = (HttpTask)this.queue.elementAt(0);
          this.queue.removeElementAt(0);
          if (HttpTask.isFinished(task))
            continue; 
          try {
            task.start(this);
            this.running.addElement(task);
          } catch (IllegalThreadStateException illegalThreadStateException) {}
        } 
        try {
          // a task that ends notifies; the timeout catches a task cancelled before it ran
          wait(this.running.isEmpty() && this.queue.isEmpty() ? 0L : 1000L);
        } catch (InterruptedException interruptedException) {}
      } 
    } 
  }
  
  public final String toString() {
    return this.name;
  }
}
