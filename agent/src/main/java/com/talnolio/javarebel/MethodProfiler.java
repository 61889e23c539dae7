package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Times core operations when "-Drebel.profile=true"; otherwise start answers null and callers skip
 * the stop. The counters are kept always.
 */
public class MethodProfiler implements StopWatch {

  private static final boolean ENABLED = Boolean.getBoolean("rebel.profile");

  public static volatile long bytesProcessed;
  public static volatile int lookupCount;
  public static volatile int makeCount;

  private final String name;
  private final long start = System.nanoTime();

  private MethodProfiler(String name) {
    this.name = name;
  }

  public static MethodProfiler start(String name) {
    return ENABLED ? new MethodProfiler(name) : null;
  }

  public void stop() {
    LoggerFactory.getInstance().trace("Profile: '" + name + "' took " + (System.nanoTime() - start) / 1000 + " us (bytes processed "
        + bytesProcessed + ", lookups " + lookupCount + ", caches made " + makeCount + ").");
  }
}
