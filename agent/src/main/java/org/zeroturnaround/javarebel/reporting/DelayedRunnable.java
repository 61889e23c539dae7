/*
 * Stores a task's due time as an absolute millisecond timestamp so a DelayQueue releases it once
 * getDelay reaches zero or below. It also counts failed runs for retry decisions. resetDelayTo
 * moves the due time forward from now, which lets a failed task be queued again.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Some operations need to be performed after a given delay.
 *
 */
public abstract class DelayedRunnable implements Runnable, Delayed {
  private final AtomicLong startTime = new AtomicLong();
  private final AtomicInteger count = new AtomicInteger();
  private final long creationTime;

  public DelayedRunnable(long timeInMillis) {
    resetDelayTo(timeInMillis);
    this.creationTime = System.currentTimeMillis();
  }

  public int incCount() {
    return count.incrementAndGet();
  }

  public int getCount() {
    return count.get();
  }

  public void resetDelayTo(long timeInMillis) {
    startTime.set(timeInMillis + System.currentTimeMillis());
  }

  public long getDelay(TimeUnit unit) {
    return unit.convert(startTime.get() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  /**
   * Orders tasks by due time, earliest first, and breaks ties by creation time so the older task
   * comes first.
   */
  public int compareTo(Delayed dr) {
    if (this.startTime.get() < ((DelayedRunnable)dr).startTime.get()) {
      return -1;
    } else if (this.startTime.get() > ((DelayedRunnable)dr).startTime.get()) {
      return 1;
    }
    return Long.valueOf(creationTime).compareTo(((DelayedRunnable)dr).creationTime);
  }

  public abstract void run();
}
