package com.talnolio.javarebel;

/**
 * The global check counter. A daemon thread advances it once a second ("rebel.check_interval" in
 * ms changes the period) and Reloader.forceCheck advances it at once; class watchers recheck
 * their files only after it changed.
 */
public class Clock {

  /** Starts above zero: the licence check contacts the server from the first call on. */
  public static volatile int counter = 1;

  static {
    final long interval = Long.getLong("rebel.check_interval", 1000L).longValue();
    Thread t = new Thread("rebel-clock") {
      public void run() {
        while (true) {
          try {
            Thread.sleep(interval);
          } catch (InterruptedException e) {
            return;
          }
          counter++;
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
