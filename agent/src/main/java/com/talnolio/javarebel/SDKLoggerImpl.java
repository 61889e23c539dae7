package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * The logger for plugins to use.
 *
 */
public class SDKLoggerImpl implements Logger {

  /**
   * @see RebelLog#isEnabled
   */
  public boolean isEnabled() {
    // All methods delegate directly to RebelLog.
    return RebelLog.isEnabled();
  }

  /**
   * @see RebelLog#echo
   */
  public void echo(String message) {
    RebelLog.echo(message);
  }

  /**
   * @see RebelLog#echo
   */
  public void echo() {
    RebelLog.echo();
  }

  /**
   * @see RebelLog#error
   */
  public void error(Throwable t) {
    RebelLog.error(t);
  }

  /**
   * @see RebelLog#errorEcho
   */
  public void errorEcho(Throwable t) {
    RebelLog.errorEcho(t);
  }

  /**
   * @see RebelLog#log
   */
  public void log(String msg) {
    RebelLog.log(msg);
  }

  private static final StopWatch NO_STOP_WATCH = new StopWatch() {
    public void stop() {
    }
  };

  /**
   * @see Logger#createStopWatch(String)
   */
  public StopWatch createStopWatch(String msg) {
    // Plug-ins call stop() unguarded: without profiling they get a watch that does nothing.
    StopWatch sw = MethodProfiler.start(msg);
    return sw != null ? sw : NO_STOP_WATCH;
  }

  /**
   * @see Logger#trace(String)
   */
  public void trace(String msg) {
    RebelLog.trace(msg);
  }

  /**
   * @see Logger#isTraceEnabled()
   */
  public boolean isTraceEnabled() {
    return RebelLog.isTraceEnabled();
  }

  /**
   * @see Logger#errorTrace(Throwable)
   */
  public void errorTrace(Throwable t) {
    RebelLog.errorTrace(t);
  }

}
