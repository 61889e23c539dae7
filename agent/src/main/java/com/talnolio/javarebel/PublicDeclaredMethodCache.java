package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The public methods a class declares itself, by MethodKey.
 */
public class PublicDeclaredMethodCache {

  private final Map methods;

  public PublicDeclaredMethodCache(Map methods) {
    this.methods = methods;
  }

  public Method get(MethodKey key) {
    return (Method) methods.get(key);
  }
}
