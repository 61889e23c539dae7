package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.util.Comparator;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Orders class event listeners (or References to them) by priority, highest first. A cleared
 * reference sorts last. The sort is stable, so equal priorities keep registration order.
 */
public class ListenerOrderComparator implements Comparator {

  public int compare(Object a, Object b) {
    return priority(b) < priority(a) ? -1 : priority(b) == priority(a) ? 0 : 1;
  }

  private static int priority(Object o) {
    Object l = o instanceof Reference ? ((Reference) o).get() : o;
    return l == null ? Integer.MIN_VALUE : ((ClassEventListener) l).priority();
  }
}
