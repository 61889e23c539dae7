package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reflection results cached per class; ClassCacheCleaner evicts a class on its events.
 */
class ReflectionCaches {

  /**
   * Class to its looked-up constructors. Weak keys, so a cached class can still be unloaded.
   */
  static final Map globalClassToConstructorCache = Collections.synchronizedMap(new WeakHashMap());
}
