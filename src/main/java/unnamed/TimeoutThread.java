/*
 * Worker thread for one HttpTask plus a Timer that ends the task when a step outlasts the
 * request's timeout. run repeats attempts until one succeeds, the task is finished or retries run
 * out, locking on itself around each step so cancel, timeout and start see consistent state. On
 * exit it reports state 9, stops the timer and wakes threads waiting on the task's
 * ConnectionManager.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutThread extends Thread {
  private Timer timer;
  
  private TimerTask timerTask;
  
  private final HttpTask owner;
  
  private TimeoutThread(HttpTask paramHttpTask) {
    this.owner = paramHttpTask;
    this.timer = new Timer();
    this.timerTask = null;
  }
  
  public TimeoutThread(HttpTask paramHttpTask, TimeoutMarker paramTimeoutMarker) {
    this(paramHttpTask);
  }
  
  private void restart() {
    cancelTimeout();
    scheduleTimeout();
  }
  
  private void scheduleTimeout() {
    // Each new task replaces the old one, so only the latest timeout can fire; firing calls finish
    // on the owner.
    if (this.timerTask != null)
      this.timerTask.cancel(); 
    this.timerTask = new TimerTask() {
        public final void run() {
          HttpTask.finishConnection(TimeoutThread.getOwner(TimeoutThread.this));
        }
      };
    long l = this.owner.request.timeoutMillis;
    // a negative timeout disables the timer
    if (l >= 0L)
      this.timer.schedule(this.timerTask, l); 
  }
  
  private void cancelTimeout() {
    if (this.timerTask != null) {
      this.timerTask.cancel();
      this.timerTask = null;
    } 
  }
  
  public final void run() {
    HttpTask.setStateOf(this.owner, 0);
    while (!HttpTask.isFinished(this.owner) && HttpTask.decrementRetries(this.owner) >= 0) {
      try {
        // If shouldRetry is false the timer covers connecting and handle; if true it starts only
        // after handle, covering just the response read.
        if (!this.owner.shouldRetry())
          scheduleTimeout(); 
        try {
          synchronized (this) {
            if (!HttpTask.isFinished(this.owner)) {
              HttpTask.setMessage(this.owner, this.owner.buildUrl(this.owner.request));
              HttpTask.openConnectionTo(this.owner, HttpTask.getMessage(this.owner));
              HttpTask.applyMethod(this.owner);
              HttpTask.setStateOf(this.owner, 1);
              this.owner.handle(this.owner.request);
              HttpTask.setStateOf(this.owner, 2);
            } 
          } 
          if (this.owner.shouldRetry())
            scheduleTimeout(); 
          synchronized (this) {
            if (!HttpTask.isFinished(this.owner)) {
              HttpTask.readResponse(this.owner);
              HttpTask.setStateOf(this.owner, 3);
              HttpTask.readLength(this.owner);
            } 
          } 
        } catch (Exception exception) {
          this.owner.onFailure();
          throw exception;
        } 
        // The timer stops before onComplete, so that call has no deadline unless resetTimeout
        // restarts it; an exception from onComplete takes the failure path below.
        cancelTimeout();
        synchronized (this) {
          if (!HttpTask.isFinished(this.owner)) {
            this.owner.onComplete(this.owner.request);
            HttpTask.setStateOf(this.owner, 4);
          } 
          HttpTask.setFinished(this.owner, true);
        } 
      } catch (Throwable throwable) {
        // Example with maxRetries 1: the first failure leaves retriesLeft 0, giving state 8 and
        // another attempt; the second leaves -1, giving state 7 and ending. The listener sees
        // either event while the error is still set.
        HttpTask.setError(this.owner, throwable);
        cancelTimeout();
        synchronized (this) {
          if (!HttpTask.isFinished(this.owner)) {
            // retries remain: report a retryable failure and try again
            if (HttpTask.getRetries(this.owner) >= 0) {
              HttpTask.setStateOf(this.owner, 8);
              HttpTask.setError(this.owner, null);
              HttpTask.disconnectAll(this.owner);
              continue;
            } 
            HttpTask.setStateOf(this.owner, 7);
            HttpTask.setError(this.owner, null);
            HttpTask.setFinished(this.owner, true);
          } 
        } 
      } 
      // Reached after success or final failure; the retry path skips it with continue.
      HttpTask.closeStreamsOf(this.owner);
      break;
    } 
    HttpTask.setStateOf(this.owner, 9);
    this.timer.cancel();
    this.timer = null;
    // notifyAll needs the monitor, hence the block synchronized on the manager.
    if (HttpTask.getListener(this.owner) != null)
      synchronized (HttpTask.getListener(this.owner)) {
        HttpTask.getListener(this.owner).notifyAll();
      }  
  }
  
  public static final void restartTimer(TimeoutThread paramTimeoutThread) {
    paramTimeoutThread.restart();
  }
  
  public static final void cancelTimer(TimeoutThread paramTimeoutThread) {
    paramTimeoutThread.cancelTimeout();
  }
  
  public static final HttpTask getOwner(TimeoutThread paramTimeoutThread) {
    return paramTimeoutThread.owner;
  }
}
