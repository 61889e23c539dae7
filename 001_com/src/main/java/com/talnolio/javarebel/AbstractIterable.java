package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of iterables that are their own iterator; with nothing overridden it yields no elements.
 */
public abstract class AbstractIterable implements Iterable, Iterator {

  public Iterator iterator() {
    return this;
  }

  public boolean hasNext() {
    return false;
  }

  public Object next() {
    throw new NoSuchElementException();
  }

  public void remove() {
    throw new IllegalStateException();
  }
}
