package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link Logger} instance. The agent start sets the core's instance.
 */
public class LoggerFactory {

  private static volatile Logger instance;

  public static Logger getInstance() {
    return instance;
  }

  /**
   * Sets the implementation. Meant for the agent core only.
   */
  public static void setInstance(Logger impl) {
    instance = impl;
  }

  /**
   * @return a logger whose messages start with "&lt;product&gt;-name: "
   */
  public static Logger getLogger(String name) {
    return instance.productPrefix(name);
  }

  /**
   * Writes the formatted message to the log, then a trailing Throwable argument.
   */
  static void logFormatted(Logger log, String msg, Object[] args) {
    log.log(format(msg, args));
    Throwable t = throwableOf(msg, args);
    if (t != null) {
      log.error(t);
    }
  }

  /**
   * Replaces each "{}" in the message with the next argument.
   */
  static String format(String msg, Object[] args) {
    if (msg == null || args == null || args.length == 0) {
      return msg;
    }
    StringBuffer sb = new StringBuffer();
    int from = 0;
    int i = 0;
    int at;
    while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
      sb.append(msg, from, at).append(String.valueOf(args[i++]));
      from = at + 2;
    }
    sb.append(msg.substring(from));
    return sb.toString();
  }

  /**
   * @return the last argument if it is a Throwable that no placeholder uses, otherwise null
   */
  static Throwable throwableOf(String msg, Object[] args) {
    if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
      return null;
    }
    int placeholders = 0;
    if (msg != null) {
      for (int at = msg.indexOf("{}"); at >= 0; at = msg.indexOf("{}", at + 2)) {
        placeholders++;
      }
    }
    return placeholders < args.length ? (Throwable) args[args.length - 1] : null;
  }

  /**
   * Puts a fixed prefix in front of every message of the wrapped logger.
   */
  static class PrefixLogger implements Logger {

    private final Logger delegate;
    private final String prefix;

    PrefixLogger(Logger delegate, String prefix) {
      // Prefixes replace each other instead of stacking.
      this.delegate = delegate instanceof PrefixLogger ? ((PrefixLogger) delegate).delegate : delegate;
      this.prefix = prefix;
    }

    public boolean isEnabled() {
      return delegate.isEnabled();
    }

    public boolean isTraceEnabled() {
      return delegate.isTraceEnabled();
    }

    public void log(String msg) {
      delegate.log(prefix + msg);
    }

    public void trace(String msg) {
      delegate.trace(prefix + msg);
    }

    public void error(Throwable t) {
      delegate.error(t);
    }

    public void errorTrace(Throwable t) {
      delegate.errorTrace(t);
    }

    public void echo(String msg) {
      delegate.echo(prefix + msg);
    }

    public void echo() {
      delegate.echo();
    }

    public void echoPrefix(String msg) {
      echo(msg);
    }

    public void errorEcho(Throwable t) {
      delegate.errorEcho(t);
    }

    public StopWatch createStopWatch(String msg) {
      return delegate.createStopWatch(msg);
    }
  }

}
