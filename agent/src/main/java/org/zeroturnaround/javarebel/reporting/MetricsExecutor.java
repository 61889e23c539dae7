/*
 * Runs queued DelayedRunnable tasks one at a time on a single daemon thread, each once it comes
 * due. After an initial sleep (20 s by default), the loop takes and runs tasks. A task that throws
 * is queued again after retryDelay until it has failed more than retryCount times, then dropped
 * with a log entry. start must be called once before tasks run; stop clears the flag and
 * interrupts the thread.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This executor can be used to perform operations after a delay.
 */
public class MetricsExecutor implements Runnable {
  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private final DelayQueue<DelayedRunnable> queue = new DelayQueue<DelayedRunnable>();
  private final AtomicBoolean run = new AtomicBoolean();

  private final int retryCount;
  private final long retryDelay;
  private final long initialDelay;
  private volatile Thread active;

  public MetricsExecutor(int retryCount, long retryDelay) {
    this(retryCount, retryDelay, 20000);
  }

  public MetricsExecutor(int retryCount, long retryDelay, long initialDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialDelay = initialDelay;
  }

  public void start() {
    if (run.compareAndSet(false, true)) {
      active = new Thread(this);
      active.setName("rebel-messaging-executor-" + active.getId());
      // As a daemon the thread never keeps the JVM alive, so tasks still queued at exit are lost.
      active.setDaemon(true);
      active.start();
    } else {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
    }
  }

  public void run() {
    try {
      Thread.sleep(initialDelay);
    } catch (InterruptedException e) {
      // Restoring the interrupt lets the check at the top of the loop turn it into a shutdown.
      Thread.currentThread().interrupt();
    }

    while (run.get()) {
      try {
        if (Thread.interrupted()) {
          // clears the interrupted flag and throws exception
          throw new InterruptedException();
        }
        DelayedRunnable task = queue.take();
        try {
          task.run();
        } catch (Exception e) {
          log.error("Exception executing metrics task", e);
          // With a retryCount of 2, the task is retried after its first and second failures and
          // dropped on the third, for at most three runs.
          if (task.incCount() <= retryCount) {
            task.resetDelayTo(retryDelay);
            add(task);
          } else {
            log.error("Metrics message dropped, retry count " + retryCount + " exceeded.");
          }
        }
      } catch (InterruptedException e) {
        // An interrupt, whether flagged beforehand or received while waiting in take, ends the
        // loop.
        run.set(false);
        log.info("Metrics thread interrupted. breaking out of loop.");
      }
    }
  }

  public void stop() {
    if (run.compareAndSet(true, false)) {
      active.interrupt();
    } else {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
    }
  }

  public void add(DelayedRunnable runnable) {
    queue.put(runnable);
  }
}
