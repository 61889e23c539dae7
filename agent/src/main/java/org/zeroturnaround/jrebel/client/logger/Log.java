package org.zeroturnaround.jrebel.client.logger;

/**
 * Logger of the IDE client code. Messages may hold "{}" placeholders, filled from the arguments in
 * order; a trailing Throwable that no placeholder takes is logged with its stack trace.
 */
public abstract class Log {

  protected static final int TRACE = 0;
  protected static final int DEBUG = 1;
  protected static final int INFO = 2;
  protected static final int ERROR = 3;

  /**
   * The logger used where no client adapter gives its own.
   */
  public static Log getInstance(Class<?> klass) {
    return new SystemOutLogger(false);
  }

  protected abstract boolean isEnabled(int level);

  protected abstract void write(int level, String msg, Throwable t);

  public void trace(String msg, Object... args) {
    log(TRACE, msg, args);
  }

  public void debug(String msg, Object... args) {
    log(DEBUG, msg, args);
  }

  public void info(String msg, Object... args) {
    log(INFO, msg, args);
  }

  public void error(String msg, Object... args) {
    log(ERROR, msg, args);
  }

  private void log(int level, String msg, Object[] args) {
    if (!isEnabled(level)) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int i = 0;
    int at;
    while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
      sb.append(msg, from, at).append(args[i++]);
      from = at + 2;
    }
    sb.append(msg.substring(from));
    Throwable t = i < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    write(level, sb.toString(), t);
  }
}
