/*
 * Reads the rebel.log settings once, when the class initializes, and turns them into flags that
 * decide where each message goes. Echo methods print to stdout and also pass the text on, while
 * the log, trace and error methods write only to the log. All text output goes through the private
 * log(msg, crypt), which hands it to LogWriter when FILE_ENABLED is set. dump() writes the
 * bytecode of matching classes as a binary attachment.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RebelLog{

  /**
   * Checks if the given value reflects a valid logging level. 
   *
   * @param level 
   * @return            True if log level was valid.
   */
  static boolean isLogLevel(String level) {
    // Matches the exact, case-sensitive strings only, and a null value gives false.
    return LOG_LEVEL_ECHO.equals(level) || LOG_LEVEL_LOG.equals(level) || LOG_LEVEL_TRACE.equals(level);
  }

  /**
   * Values of rebel.log:
   * <ul>
   * <li>echo, true, trace - logging levels.
   * <li>all - dump all classes outside the JDK and JavaRebel packages.
   * <li>anything else - comma separated list of class name prefixes to dump.
   * </ul>
   */
  static final String LOG_LEVEL_ECHO = "echo";
  static final String LOG_LEVEL_LOG = "true";
  static final String LOG_LEVEL_TRACE = "trace";

  /**
   * These initializers run in textual order, so every flag below may read SYS_PROP_REBEL_LOG and
   * the flags declared before it.
   */
  static volatile String SYS_PROP_REBEL_LOG = RebelConfig.getProperty("rebel.log");
  /**
   * Stdout is turned off only when the value is exactly "false"; if the property is absent or has
   * any other value, stdout stays on.
   */
  static volatile boolean STDOUT_DISABLED = RebelConfig.getProperty("rebel.log.stdout") == null
    ? false : RebelConfig.getProperty("rebel.log.stdout").equals("false");
  /**
   * With rebel.log=echo, FILE_ENABLED is still true, so echo text reaches the log, but plain log()
   * calls are dropped.
   */
  static volatile boolean LOG_ENABLED = SYS_PROP_REBEL_LOG != null && !LOG_LEVEL_ECHO.equals(SYS_PROP_REBEL_LOG);
  static volatile boolean TRACE_ENABLED = LOG_LEVEL_TRACE.equals(SYS_PROP_REBEL_LOG) || RebelConfig.getBooleanProperty("rebel.log.trace");
  static volatile boolean FILE_ENABLED = SYS_PROP_REBEL_LOG != null || TRACE_ENABLED;

  private static volatile boolean dumpAll = false;

  private static volatile String[] dumps;
  /**
   * Dumping is on for any value that is not a level name, for example "all" or "com.foo,org.bar".
   */
  private static volatile boolean DUMP_ENABLED = SYS_PROP_REBEL_LOG != null
      && !isLogLevel(SYS_PROP_REBEL_LOG);

  static volatile boolean ENCRYPTION_ENABLED = DUMP_ENABLED
      || TRACE_ENABLED;

  static {
    // This block comes after the dumpAll initializer, so the "= false" there cannot overwrite the
    // value set here.
    String logValue = SYS_PROP_REBEL_LOG;
    if (logValue != null) {
      // Dots become slashes so the prefixes match slash-separated class names, e.g.
      // "com.foo,org.bar" gives ["com/foo", "org/bar"].
      if (logValue.equals("all")) dumpAll = true;
      else dumps = logValue.replace('.', '/').split(",");
    }
  }

  public static boolean isEnabled() {
    return FILE_ENABLED;
  }

  public static void echo() {
    if (!STDOUT_DISABLED) System.out.println();
    log("", false);
  }

  public static void echoPrefix(String message) {
    echo(LogNames.getLogPrefix() + ": " + message);
  }

  public static void echo(String message) {
    if (!STDOUT_DISABLED) System.out.println(message);
    log(message, false);
  }

  public static void errorEcho(Throwable e) {
    // Skips building the stack trace when stdout is off and FILE_ENABLED is false.
    if (STDOUT_DISABLED && !FILE_ENABLED) return;
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    e.printStackTrace(pw);
    echo(writer.getBuffer().toString());
  }

  public static void log(String message) {
    if (!LOG_ENABLED) return;
    log(message, false);
  }

  public static void error(Throwable e) {
    // The stack trace goes only to the log, never to stdout.
    if (!LOG_ENABLED) return;
    if (!isEnabled()) return;
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    e.printStackTrace(pw);
    log(writer.getBuffer().toString(), false);
  }

  public static boolean isTraceEnabled() {
    return TRACE_ENABLED;
  }

  public static void trace(String message) {
    if (!TRACE_ENABLED) return;
    log(message, false);
  }

  public static void traceCrypt(String message) {
    if (!TRACE_ENABLED) return;
    // Same gating as trace(), but LogWriter receives the crypt flag set to true.
    log(message, true);
  }

  public static void errorTrace(Throwable e) {
    if (!TRACE_ENABLED) return;
    // This delegates to error(), which also needs LOG_ENABLED. With only rebel.log.trace set,
    // rebel.log is null, so nothing is written.
    error(e);
  }

  public static boolean isDumpable(String className) {
    // In "all" mode the exclusions are prefixes, so "java" also rejects names such as "javax/..."
    // or "javassist/...". Only the exact name "refl" is rejected as a whole.
    if (dumpAll) {
      if (className.equals("refl")) return false;
      return !className.startsWith("java")
          && !className.startsWith("javax")
          && !className.startsWith("sun")
          && !className.startsWith("org/zeroturnaround")
          && !className.startsWith("com/talnolio");
    } else if (dumps == null) return false;
    for (int i = 0; i < dumps.length; i++) {
      // This is a plain prefix match, so "com/foo" also matches "com/foobar/X".
      if (className.startsWith(dumps[i])) return true;
    }
    return false;
  }

  public static void dump(String className, byte[] bytecode) {
    if (!isEnabled()) return;
    if (!isDumpable(className)) return;
    log("Dumping class '" + className + "'", false);
    attachment(className + ".class", bytecode);
  }

  private static void log(String msg, boolean crypt) {
    if (!isEnabled()) return;
    LogWriter.logText(msg, crypt);
  }

  /**
   * The method is synchronized, so binary attachments from different threads are written one at a
   * time.
   */
  private static synchronized void attachment(String name, byte[] bytes) {
    if (!DUMP_ENABLED) return;

    LogWriter.logBinary(name, bytes);
  }
}
