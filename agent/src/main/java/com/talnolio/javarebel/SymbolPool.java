package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers each method (name and descriptor) that generated selector code dispatches on. The
 * number is compiled into the caller as a constant, so it stays the same for the life of the
 * process.
 */
final class SymbolPool {

  private static final Map ids = new HashMap();
  private static final List names = new ArrayList();

  private SymbolPool() {
  }

  /**
   * The number of the method, assigned on first use.
   */
  static synchronized int indexOf(String name, String desc) {
    String key = name + desc;
    Integer id = (Integer) ids.get(key);
    if (id == null) {
      id = new Integer(names.size());
      names.add(name);
      ids.put(key, id);
    }
    return id.intValue();
  }

  static Integer intern(String name, String desc) {
    return new Integer(indexOf(name, desc));
  }

  /**
   * The method name that the number was given to.
   */
  static synchronized String getFirst(Integer id) {
    return (String) names.get(id.intValue());
  }
}
