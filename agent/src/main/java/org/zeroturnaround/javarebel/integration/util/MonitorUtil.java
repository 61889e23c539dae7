package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread reentrant markers keyed by name. {@link #enter(String)} and {@link #exit(String)}
 * must be paired, usually in a try/finally; {@link #isActive(String)} tells whether the current
 * thread is inside at least one enter/exit section for the key. Sections never block other
 * threads.
 */
public class MonitorUtil {

  private static final ThreadLocal counters = new ThreadLocal() {
    protected Object initialValue() {
      return new HashMap();
    }
  };

  /**
   * Marks the key active for the current thread. Nested calls are counted.
   */
  public static void enter(String key) {
    Map map = (Map) counters.get();
    Integer count = (Integer) map.get(key);
    map.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
  }

  /**
   * Ends the innermost section entered for the key. Unmatched calls are ignored.
   */
  public static void exit(String key) {
    Map map = (Map) counters.get();
    Integer count = (Integer) map.get(key);
    if (count == null)
      return;
    if (count.intValue() <= 1)
      map.remove(key);
    else
      map.put(key, Integer.valueOf(count.intValue() - 1));
  }

  /**
   * Whether the current thread has entered the key more often than it exited it.
   */
  public static boolean isActive(String key) {
    return ((Map) counters.get()).containsKey(key);
  }
}
