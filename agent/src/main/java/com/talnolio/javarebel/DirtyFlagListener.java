/*
 * Sets the shared ClassState's dirty flag on every class event, ignoring the action and the class,
 * and reports priority 0.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class DirtyFlagListener implements ClassEventListener {
  private final ClassState state;

  DirtyFlagListener(ClassState state) {
    this.state = state;
  }

  public void onClassEvent(int action, Class cls) {
    state.dirty = true;
  }
  
  public int priority() {
    return 0;
  }
}
