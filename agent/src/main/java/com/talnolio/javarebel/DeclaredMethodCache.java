package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * The declared methods of a class as they stand after its reloads (MethodSignature to Method), and
 * the methods of its latest version class.
 */
public class DeclaredMethodCache {

  private final Map methods;
  private final Map lastVersionMap;

  public DeclaredMethodCache(Map methods, Map lastVersionMap) {
    this.methods = methods;
    this.lastVersionMap = lastVersionMap;
  }

  public Method[] getMethods() {
    return (Method[]) methods.values().toArray(new Method[methods.size()]);
  }

  /**
   * The method with that name and parameter types; of several (bridges), the one with the most
   * specific return type.
   */
  public Method findByKey(MethodKey key) {
    Method found = null;
    for (Iterator it = methods.values().iterator(); it.hasNext();) {
      Method m = (Method) it.next();
      if (key.equals(new MethodKey(m)) && (found == null || found.getReturnType().isAssignableFrom(m.getReturnType()))) {
        found = m;
      }
    }
    return found;
  }

  public Map getLastVersionMap() {
    return lastVersionMap;
  }
}
