/*
 * Prints each enabled message as "[LEVEL] message" on standard output, with the stack trace after
 * it when one is given.
 */
package org.zeroturnaround.jrebel.client.logger;

/**
 * Writes to standard output; trace and debug messages only when verbose.
 */
public class SystemOutLogger extends Log {

  /**
   * Indexed by Log's level constants, TRACE 0 through ERROR 3.
   */
  private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "ERROR" };

  private final boolean verbose;

  public SystemOutLogger(boolean verbose) {
    this.verbose = verbose;
  }

  protected boolean isEnabled(int level) {
    return verbose || level >= INFO;
  }

  protected void write(int level, String msg, Throwable t) {
    // Holding the stream's lock keeps a line and its stack trace together when several threads log
    // at once.
    synchronized (System.out) {
      System.out.println("[" + LEVELS[level] + "] " + msg);
      if (t != null) {
        t.printStackTrace(System.out);
      }
    }
  }
}
