package com.talnolio.javarebel;

/**
 * The classes on the current call stack, innermost first: [0] is StackTracer itself, [1] its
 * caller and so on.
 */
public class StackTracer extends SecurityManager {

  private static final StackTracer INSTANCE = new StackTracer();

  public static Class[] getStackClasses() {
    Class[] ctx = INSTANCE.getClassContext();
    return ctx;
  }
}
