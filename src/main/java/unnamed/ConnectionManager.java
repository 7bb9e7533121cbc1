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
  
  private ConnectionManager(String paramString) {
    this.name = paramString;
  }
  
  /** The manager of that name, made on first use. */
  public static final synchronized ConnectionManager getOrCreate(String paramString) {
    ConnectionManager connectionManager = (ConnectionManager)managers.get(paramString);
    if (connectionManager == null) {
      connectionManager = new ConnectionManager(paramString);
      managers.put(paramString, connectionManager);
    } 
    return connectionManager;
  }
  
  public final synchronized void setMaxConnections(int paramInt) {
    this.maxConnections = (paramInt < 1) ? 1 : paramInt;
    notifyAll();
  }
  
  /**
   * Queues a task to be started. False when it cannot be: it is already
   * queued or running, or it has already been started or finished.
   */
  public final synchronized boolean enqueue(HttpTask paramHttpTask) {
    if (paramHttpTask == null || paramHttpTask.started || HttpTask.isFinished(paramHttpTask) || this.queue.contains(paramHttpTask) || this.running.contains(paramHttpTask))
      return false; 
    this.queue.addElement(paramHttpTask);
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
          HttpTask httpTask = (HttpTask)this.queue.elementAt(0);
          this.queue.removeElementAt(0);
          if (HttpTask.isFinished(httpTask))
            continue; 
          try {
            httpTask.start(this);
            this.running.addElement(httpTask);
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
