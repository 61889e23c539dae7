/*
 * Supplies the logger for Spring bean factory messages. When
 * SpringPluginConfiguration.LOG_BEAN_FACTORY_PREFIX is on, each bean factory gets its own cached
 * PerfixLogger that stamps messages with the factory's class name and identity hash; otherwise
 * every caller shares one "Spring" logger. PerfixLogger is a pure decorator holding only the
 * wrapped logger and its prefix, and forwards each call after prefixing the message or format
 * string.
 */
package org.springframework.beans;

import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class BeanFactoryLogger {
  
  private static final Logger LOGGER = LoggerFactory.getLogger("Spring");
  /**
   * One prefixed logger per bean factory. Weak keys let an entry vanish once its factory is
   * garbage collected, and the values hold only a prefix string, not the factory, so they do not
   * keep their key alive. Lookups use the key's equals and hashCode.
   */
  private static Map<Object, Logger> loggers = new WeakHashMap<Object, Logger>();

  /**
   * Synchronized because WeakHashMap is not thread-safe, and the get-then-put below must not
   * interleave with another thread's.
   */
  public static synchronized Logger getLogger(Object beanFactory) {
    // A null factory or a disabled flag falls through to the shared logger, so callers never
    // receive null.
    if (SpringPluginConfiguration.LOG_BEAN_FACTORY_PREFIX && beanFactory != null) {
      Logger logger = loggers.get(beanFactory);
      if (logger == null) {
        // The identity hash separates two factories of the same class whatever their hashCode
        // does; for example an identity hash of 305419896 gives
        // "DefaultListableBeanFactory@12345678".
        String prefix = beanFactory.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(beanFactory));
        logger = new PerfixLogger(LOGGER, prefix);
        loggers.put(beanFactory, logger);        
      }
      return logger;
    }
    else {
      return LOGGER;
    }    
  }
  
  /**
   * Prepends "prefix: " to each message or format string before delegating; arguments, throwables
   * and level checks pass through unchanged.
   */
  static class PerfixLogger implements Logger {
    
    private final Logger logger;
    private final String prefix;
    
    public PerfixLogger(Logger logger, String prefix) {
      this.logger = logger;
      this.prefix = prefix;
    }
    
    /**
     * Only the leading text changes, so placeholders keep their order: "Loaded {}" becomes
     * "DefaultListableBeanFactory@12345678: Loaded {}".
     */
    private String prefixString(String msg) {
      return prefix + ": " + msg;
    }
    
    public void error(String message) {
      logger.error(prefixString(message));
    }
    
    public void error(String format, Object arg) {
      logger.error(prefixString(format), arg);
    }
    
    public void error(String format, Object arg1, Object arg2) {
      logger.error(prefixString(format), arg1, arg2);
    }
    
    /**
     * The varargs array is forwarded as one array, so the wrapped logger sees exactly the caller's
     * arguments.
     */
    public void error(String format, Object... args) {
      logger.error(prefixString(format), args);
    }
    
    public void error(String message, Throwable e) {
      logger.error(prefixString(message), e);
      
    }
    
    public void warn(String message) {
      logger.warn(prefixString(message));
    }
    
    public void warn(String format, Object arg) {
      logger.warn(prefixString(format), arg);
    }
    
    public void warn(String format, Object arg1, Object arg2) {
      logger.warn(prefixString(format), arg1, arg2);
    }
    
    public void warn(String format, Object... args) {
      logger.warn(prefixString(format), args);
    }
    
    public void warn(String message, Throwable e) {
      logger.warn(prefixString(message), e);
    }
    
    public void info(String message) {
      logger.info(prefixString(message));
    }
    
    public void info(String format, Object arg) {
      logger.info(prefixString(format), arg);
    }
    
    public void info(String format, Object arg1, Object arg2) {
      logger.info(prefixString(format), arg1, arg2);
    }
    
    public void info(String format, Object... args) {
      logger.info(prefixString(format), args);
    }
    
    public void info(String message, Throwable e) {
      logger.info(prefixString(message), e);
    }
    
    public void debug(String message) {
      logger.debug(prefixString(message));
    }
    
    public void debug(String format, Object arg) {
      logger.debug(prefixString(format), arg);
    }
    
    public void debug(String format, Object arg1, Object arg2) {
      logger.debug(prefixString(format), arg1, arg2);
    }
    
    public void debug(String format, Object... args) {
      logger.debug(prefixString(format), args);
    }
    
    public void debug(String message, Throwable e) {
      logger.debug(prefixString(message), e);
    }
    
    public void trace(String message) {
      logger.trace(prefixString(message));
    }
    
    public void trace(String format, Object arg) {
      logger.trace(prefixString(format), arg);
    }
    
    public void trace(String format, Object arg1, Object arg2) {
      logger.trace(prefixString(format), arg1, arg2);
    }
    
    public void trace(String format, Object... args) {
      logger.trace(prefixString(format), args);
    }
    
    public void trace(String message, Throwable e) {
      logger.trace(prefixString(message), e);
    }
    
    /**
     * Level checks delegate directly, so a prefixed logger is enabled exactly when the shared one
     * is.
     */
    public boolean isErrorEnabled() {
      return logger.isErrorEnabled();
    }
    
    public boolean isWarnEnabled() {
      return logger.isWarnEnabled();
    }
    
    public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
    }
    
    public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
    }
    
    public boolean isTraceEnabled() {
      return logger.isTraceEnabled();
    }
    
    public void errorEcho(String message) {
      logger.errorEcho(prefixString(message));
    }
    
    public void errorEcho(String message, Object... args) {
      logger.errorEcho(prefixString(message), args);
    }
    
    public void errorEcho(String message, Throwable e) {
      logger.errorEcho(prefixString(message), e);
    }
    
    public void warnEcho(String message) {
      logger.warnEcho(prefixString(message));
    }
    
    public void warnEcho(String message, Object... args) {
      logger.warnEcho(prefixString(message), args);
    }
    
    public void warnEcho(String message, Throwable e) {
      logger.warnEcho(prefixString(message), e);
    }
    
    public void infoEcho(String message) {
      logger.infoEcho(prefixString(message));
    }
    
    public void infoEcho(String message, Object... args) {
      logger.infoEcho(prefixString(message), args);
    }
    
    public void infoEcho(String message, Throwable e) {
      logger.infoEcho(prefixString(message), e);
    }
    
    /**
     * Stopwatches come straight from the wrapped logger and carry no bean factory prefix.
     */
    public StopWatch createStopWatch(String category) {
      return logger.createStopWatch(category);
    }
    
    /**
     * The result is derived from the wrapped logger, so it carries the new prefix but not this
     * wrapper's bean factory prefix.
     */
    public Logger prefix(String prefix) {
      return logger.prefix(prefix);
    }
    
    public Logger productPrefix(String prefix) {
      return logger.productPrefix(prefix);
    }
    
    public void echo() {
      logger.echo();
    }
    
    public void echo(String message) {
      logger.echo(prefixString(message));
    }
    
    public void echoPrefix(String message) {
      logger.echoPrefix(prefixString(message));
    }
    
    /**
     * Throwable-only calls, here and in error(Throwable) and errorTrace, have no message to prefix
     * and are forwarded unchanged.
     */
    public void errorEcho(Throwable e) {
      logger.errorEcho(e);
    }
    
    public void error(Throwable e) {
      logger.error(e);
    }
    
    public void log(String message) {
      logger.log(prefixString(message));
    }
    
    public void errorTrace(Throwable e) {
      logger.errorTrace(e);
    }
    
    public boolean isEnabled() {
      return logger.isEnabled();
    }
    
  }
  
}
