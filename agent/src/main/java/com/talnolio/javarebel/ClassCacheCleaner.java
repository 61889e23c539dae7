/*
 * On every class event, whatever the action, removes the class from the shared constructor cache,
 * and reports the highest int priority.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ClassCacheCleaner implements ClassEventListener {
  public void onClassEvent(int action, Class cls) {
    ReflectionCaches.globalClassToConstructorCache.remove(cls);
  }
  
  public int priority() {
    return Integer.MAX_VALUE;
  }
}
