package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;

/**
 * Reruns the static initializer of the named class each time that class is reloaded.
 */
public class ReinitListener implements ClassEventListener {

  private final Reloader reloader;
  private final String className;

  public ReinitListener(Reloader reloader, String className) {
    this.reloader = reloader;
    this.className = className;
  }

  public void onClassEvent(int eventType, Class klass) {
    if (eventType == EVENT_RELOADED && className.equals(klass.getName())) {
      reloader.reinitClass(klass);
    }
  }

  public int priority() {
    return PRIORITY_CORE;
  }
}
