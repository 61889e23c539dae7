package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Drops MethodLookup's cached methods when a class reloads: the class's own caches, and all
 * public method caches, since those also hold the methods of superclasses.
 */
public class ClassReloadHandler implements ClassEventListener {

  public void onClassEvent(int eventType, Class klass) {
    if (eventType != EVENT_RELOADED) return;
    MethodLookup.globalClassToDeclaredMethodCache.remove(klass);
    MethodLookup.globalClassToPublicDeclaredMethodCache.remove(klass);
    MethodLookup.globalClassToPublicMethodCache.clear();
  }

  public int priority() {
    return PRIORITY_CORE;
  }
}
