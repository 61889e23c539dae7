package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process-wide table of strings (class names, method names, descriptors) that gives each
 * distinct string one Integer id. Keys made of ids compare and hash cheaply; the id maps back to
 * its string.
 */
final class ConstantPool {

  private static final Map ids = new HashMap();
  private static final List strings = new ArrayList();

  private ConstantPool() {
  }

  /**
   * The id of the string, assigned on first use.
   */
  static synchronized Integer getId(String s) {
    Integer id = (Integer) ids.get(s);
    if (id == null) {
      id = new Integer(strings.size());
      strings.add(s);
      ids.put(s, id);
    }
    return id;
  }

  static Integer intern(String s) {
    return getId(s);
  }

  /**
   * The string that the id was given to.
   */
  static synchronized String getString(Integer id) {
    return (String) strings.get(id.intValue());
  }

  static String intern(Integer id) {
    return getString(id);
  }

  static String[] getStrings(Integer[] ids) {
    String[] result = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = getString(ids[i]);
    }
    return result;
  }
}
