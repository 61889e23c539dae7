package com.talnolio.javarebel;

import java.io.File;
import java.security.CodeSource;

/**
 * Error helpers: unchecked rethrow, the agent's location and loader names for the log.
 */
public class ErrorWrapper {

  /**
   * Throws t unchecked: runtime exceptions and errors as they are, checked exceptions wrapped.
   * Declared to return so that callers can write <code>throw ErrorWrapper.wrap(e)</code>.
   */
  public static RuntimeException wrap(Throwable t) {
    if (t instanceof RuntimeException) throw (RuntimeException) t;
    if (t instanceof Error) throw (Error) t;
    RuntimeException re = new RebelException();
    re.initCause(t);
    throw re;
  }

  /**
   * The agent jar (or class directory), or null when it can't be told.
   */
  public static File getLocation() {
    try {
      CodeSource cs = ErrorWrapper.class.getProtectionDomain().getCodeSource();
      return cs == null ? null : new File(cs.getLocation().toURI());
    } catch (Exception e) {
      return null;
    }
  }

  public static String getLoaderName(ClassLoader loader) {
    if (loader == null) return "bootstrap";
    return loader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(loader));
  }
}
