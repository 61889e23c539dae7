package com.talnolio.javarebel.conf;

/**
 * Reads settings through a resolver and expands <code>${name}</code> in their values from settings,
 * system properties and environment variables.
 */
public class PropertyManager {

  private static final int MAX_DEPTH = 10;

  private static PropertyManager instance;

  private final RebelPropertyResolver resolver;

  public PropertyManager(RebelPropertyResolver resolver) {
    this.resolver = resolver;
  }

  /**
   * The manager over the running JVM, made on first use.
   */
  public static synchronized PropertyManager getInstance() {
    if (instance == null) {
      instance = new PropertyManager(new PropertyResolver());
    }
    return instance;
  }

  public static String getenv(String name) {
    try {
      return System.getenv(name);
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * The setting with every <code>${name}</code> that names a known setting or environment variable
   * replaced; unknown names stay as written.
   */
  public String getProperty(String key) {
    return resolve(resolver.getProperty(key), 0);
  }

  public boolean getBoolean(String key) {
    return "true".equalsIgnoreCase(getProperty(key));
  }

  /**
   * The value with <code>${name}</code> expanded as in {@link #getProperty(String)}.
   */
  public String resolve(String value) {
    return resolve(value, 0);
  }

  private String resolve(String value, int depth) {
    if (value == null || depth > MAX_DEPTH) {
      return value;
    }
    StringBuffer out = new StringBuffer();
    int pos = 0;
    while (true) {
      int start = value.indexOf("${", pos);
      int end = start < 0 ? -1 : value.indexOf('}', start + 2);
      if (end < 0) {
        break;
      }
      String name = value.substring(start + 2, end);
      String replacement = resolver.getProperty(name);
      if (replacement == null) {
        replacement = getenv(name);
      }
      out.append(value.substring(pos, start));
      out.append(replacement == null ? value.substring(start, end + 1) : resolve(replacement, depth + 1));
      pos = end + 1;
    }
    out.append(value.substring(pos));
    return out.toString();
  }
}
