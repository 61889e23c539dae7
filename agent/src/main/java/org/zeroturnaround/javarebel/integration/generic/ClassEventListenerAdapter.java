package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * A class event listener with a fixed priority that ignores all events; subclasses override
 * {@link #onClassEvent(int, Class)}.
 */
public class ClassEventListenerAdapter implements ClassEventListener {

  private final int priority;

  public ClassEventListenerAdapter() {
    this(PRIORITY_DEFAULT);
  }

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public void onClassEvent(int eventType, Class klass) throws Exception {
  }

  public int priority() {
    return priority;
  }
}
