package org.zeroturnaround.javarebel;

/**
 * Measures one operation; created by {@link Logger#createStopWatch(String)}.
 */
public interface StopWatch {

  void stop();

}
