package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over nothing, which is also its own iterable; subclasses add elements by overriding.
 */
public abstract class AbstractIterable implements Iterator, Iterable {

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
    throw new UnsupportedOperationException();
  }
}
