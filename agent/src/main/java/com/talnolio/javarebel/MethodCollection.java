/*
 * Holds a LinkedHashMap of methods and returns its values as a Method array, in the map's
 * insertion order.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

class MethodCollection {
  private LinkedHashMap methods;

  public MethodCollection(LinkedHashMap methods) {
    this.methods = methods;
  }

  public Method[] getMethods() {
    return (Method[])methods.values().toArray(new Method[methods.values().size()]);
  }
}
