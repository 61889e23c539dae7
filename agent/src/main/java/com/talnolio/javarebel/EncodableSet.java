package com.talnolio.javarebel;

import java.util.Vector;

/**
 * Ordered list of values that a sequence or set is built from.
 */
public class EncodableSet {

  private final Vector v = new Vector();

  public void add(ComparableValue obj) {
    v.addElement(obj);
  }

  public ComparableValue get(int i) {
    return (ComparableValue) v.elementAt(i);
  }

  public int size() {
    return v.size();
  }
}
