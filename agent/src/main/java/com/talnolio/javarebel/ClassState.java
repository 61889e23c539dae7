package com.talnolio.javarebel;

/**
 * Whether anything was loaded or reloaded since the state was last looked at: a DirtyFlagListener
 * sets dirty on every class event, the owner clears it when it has caught up.
 */
public class ClassState {

  public volatile boolean dirty;
}
