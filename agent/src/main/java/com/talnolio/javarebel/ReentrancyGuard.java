package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-thread markers of what the core is doing, so that work it triggers itself is not processed
 * again: reflective lookups (the reflection monitor), reflective invocations, and the classes being
 * instrumented.
 */
public class ReentrancyGuard {

  private static final ThreadLocal reflection = new ThreadLocal();
  private static final ThreadLocal invoke = new ThreadLocal();
  private static final ThreadLocal instrument = new ThreadLocal();

  private static int depth(ThreadLocal t) {
    Integer i = (Integer) t.get();
    return i == null ? 0 : i.intValue();
  }

  private static void add(ThreadLocal t, int d) {
    int n = depth(t) + d;
    if (n <= 0) t.remove();
    else t.set(new Integer(n));
  }

  public static void enter() {
    add(reflection, 1);
  }

  public static void exit() {
    add(reflection, -1);
  }

  /**
   * True inside a reflective lookup of this thread.
   */
  public static boolean isActive() {
    return depth(reflection) > 0;
  }

  /**
   * Resources looked up while a reflective lookup runs (the lookup loading classes) are served
   * unreplaced.
   */
  public static boolean isResourceActive() {
    return depth(reflection) > 0;
  }

  public static void enterInvoke() {
    add(invoke, 1);
  }

  public static void exitInvoke() {
    add(invoke, -1);
  }

  public static void enterInstrument(String className) {
    Set s = (Set) instrument.get();
    if (s == null) instrument.set(s = new HashSet());
    s.add(className);
  }

  public static void exitInstrument(String className) {
    Set s = (Set) instrument.get();
    if (s == null) return;
    s.remove(className);
    if (s.isEmpty()) instrument.remove();
  }

  public static boolean isInstrumentActive(String className) {
    Set s = (Set) instrument.get();
    return s != null && s.contains(className);
  }
}
