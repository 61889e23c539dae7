package com.talnolio.javarebel;

/**
 * Helper class to run tasks with a timeout.
 * <p>
 * Also uses a separate thread to execute the task.
 */
public final class TaskRunner implements Callback {
  private final ResourceHandle target;

  private TaskRunner() {
    this(null);
  }

  TaskRunner(ResourceHandle target) {
    this.target = target;
  }

  @Override
  public void execute() {
    // Executing only releases the held handle.
    target.release();
  }

  /**
   * Starts the thread itself, so it must be passed unstarted. A timeout of 0 waits without limit.
   */
  public static void joinWithTimeout(Thread task, long timeout) throws TaskTimeoutException {
    task.start();
    try {
      task.join(timeout);
    } catch (InterruptedException e) {
      // that's ok, we'll just check the isAlive() bit
    }
    if (task.isAlive()) {
      // The task is only interrupted; it keeps running if it ignores interrupts.
      task.interrupt();
      throw new TaskTimeoutException();
    }
  }

  /**
   * Runs given task in separate thread with timeout.
   * 
   * @param task the task
   * @param timeout timeout in milliseconds
   * @throws TaskTimeoutException if timeout has consumed
   */
  public static void runWithTimeout(Runnable task, long timeout) throws TaskTimeoutException {
    Thread sleeper = new Thread(task, "Timeout guard");
    // Daemon, so a task that outlives its timeout does not keep the JVM alive.
    sleeper.setDaemon(true);
    joinWithTimeout(sleeper, timeout);
  }
}
