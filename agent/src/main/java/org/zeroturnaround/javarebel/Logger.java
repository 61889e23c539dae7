package org.zeroturnaround.javarebel;

/**
 * The logger for plugins. Messages go to the agent log when logging is enabled; the echo methods
 * also print to the console. Parameterized messages use "{}" placeholders; a trailing Throwable
 * argument that no placeholder uses is logged with its stack trace.
 *
 * @see LoggerFactory#getInstance()
 */
public interface Logger {

  /**
   * @return true if the agent log is enabled
   */
  boolean isEnabled();

  boolean isTraceEnabled();

  default boolean isDebugEnabled() {
    return isEnabled();
  }

  default boolean isInfoEnabled() {
    return isEnabled();
  }

  default boolean isWarnEnabled() {
    return isEnabled();
  }

  default boolean isErrorEnabled() {
    return isEnabled();
  }

  /**
   * Writes the message to the log.
   */
  void log(String msg);

  /**
   * Writes the message to the log when tracing is enabled.
   */
  void trace(String msg);

  /**
   * Fixed arity form, for code compiled by javassist (which has no varargs).
   */
  default void trace(String msg, Object arg) {
    trace(msg, new Object[] { arg });
  }

  default void trace(String msg, Object arg1, Object arg2) {
    trace(msg, new Object[] { arg1, arg2 });
  }

  default void trace(String msg, Object... args) {
    if (isTraceEnabled()) {
      trace(LoggerFactory.format(msg, args));
      Throwable t = LoggerFactory.throwableOf(msg, args);
      if (t != null) {
        error(t);
      }
    }
  }

  default void debug(String msg) {
    if (isDebugEnabled()) {
      log(msg);
    }
  }

  /**
   * Fixed arity form, for code compiled by javassist (which has no varargs).
   */
  default void debug(String msg, Object arg) {
    debug(msg, new Object[] { arg });
  }

  default void debug(String msg, Object... args) {
    if (isDebugEnabled()) {
      LoggerFactory.logFormatted(this, msg, args);
    }
  }

  default void info(String msg) {
    if (isInfoEnabled()) {
      log(msg);
    }
  }

  /**
   * Fixed arity forms of the calls above, for code compiled by javassist (which has no varargs).
   */
  default void info(String msg, Object arg) {
    info(msg, new Object[] { arg });
  }

  default void info(String msg, Object arg1, Object arg2) {
    info(msg, new Object[] { arg1, arg2 });
  }

  default void info(String msg, Object... args) {
    if (isInfoEnabled()) {
      LoggerFactory.logFormatted(this, msg, args);
    }
  }

  default void warn(String msg) {
    if (isWarnEnabled()) {
      log(msg);
    }
  }

  /**
   * Fixed arity form, for code compiled by javassist (which has no varargs).
   */
  default void warn(String msg, Object arg) {
    warn(msg, new Object[] { arg });
  }

  default void warn(String msg, Object... args) {
    if (isWarnEnabled()) {
      LoggerFactory.logFormatted(this, msg, args);
    }
  }

  /**
   * Writes the stack trace to the log.
   */
  void error(Throwable t);

  default void error(String msg) {
    if (isErrorEnabled()) {
      log(msg);
    }
  }

  /**
   * Fixed arity form, for code compiled by javassist (which has no varargs).
   */
  default void error(String msg, Object arg) {
    error(msg, new Object[] { arg });
  }

  default void error(String msg, Object... args) {
    if (isErrorEnabled()) {
      LoggerFactory.logFormatted(this, msg, args);
    }
  }

  /**
   * Writes the stack trace to the log when tracing is enabled.
   */
  void errorTrace(Throwable t);

  /**
   * Prints the message to the console and the log.
   */
  void echo(String msg);

  /**
   * Prints an empty line.
   */
  void echo();

  /**
   * Prints the message with the product name in front.
   */
  default void echoPrefix(String msg) {
    echo(ConfigurationFactory.getInstance().getProductName() + ": " + msg);
  }

  default void infoEcho(String msg) {
    echo(msg);
  }

  default void infoEcho(String msg, Object... args) {
    echo(LoggerFactory.format(msg, args));
    Throwable t = LoggerFactory.throwableOf(msg, args);
    if (t != null) {
      error(t);
    }
  }

  default void warnEcho(String msg) {
    echo(msg);
  }

  default void warnEcho(String msg, Object... args) {
    echo(LoggerFactory.format(msg, args));
    Throwable t = LoggerFactory.throwableOf(msg, args);
    if (t != null) {
      error(t);
    }
  }

  /**
   * Prints the stack trace to the console and the log.
   */
  void errorEcho(Throwable t);

  default void errorEcho(String msg) {
    echo(msg);
  }

  default void errorEcho(String msg, Object... args) {
    echo(LoggerFactory.format(msg, args));
    Throwable t = LoggerFactory.throwableOf(msg, args);
    if (t != null) {
      errorEcho(t);
    }
  }

  /**
   * @return a logger that puts "prefix: " in front of every message
   */
  default Logger prefix(String prefix) {
    return new LoggerFactory.PrefixLogger(this, prefix + ": ");
  }

  /**
   * @return a logger that puts "&lt;product&gt;-name: " in front of every message
   */
  default Logger productPrefix(String name) {
    return prefix(ConfigurationFactory.getInstance().getProductName() + "-" + name);
  }

  /**
   * @return a started stop watch, or null when profiling is off
   */
  StopWatch createStopWatch(String msg);

}
