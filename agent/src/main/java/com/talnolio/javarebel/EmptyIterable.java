/*
 * Holds one shared instance that is usable both as a RebelIterable and, through EMPTY_ITERATOR, as
 * an Iterator.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

public class EmptyIterable extends AbstractIterable implements RebelIterable {

  public static final RebelIterable INSTANCE = new EmptyIterable();
  public static final Iterator EMPTY_ITERATOR = INSTANCE;

  protected EmptyIterable() {
  }
}
