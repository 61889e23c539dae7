/*
 * Read-only ListIterator over an Object array, where cursor is the index of the element that
 * next() returns. next() and previous() move the cursor by one, and every mutating operation
 * throws UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements ListIterator {
  protected final Object[] array;
  protected int cursor;

  /**
   * The cursor is not range-checked here; a start value outside 0..length makes the first next()
   * or previous() throw NoSuchElementException.
   */
  protected ArrayIterator(Object[] array, int cursor) {
    this.array = array;
    this.cursor = cursor;
  }

  public boolean hasNext() {
    return cursor < array.length;
  }

  public boolean hasPrevious() {
    return cursor > 0;
  }

  public Object next() {
    try {
      // Post-increment returns array[cursor] and leaves the cursor on the following index; reading
      // past the end turns the array index error into the NoSuchElementException that ListIterator
      // requires.
      return array[cursor++];
    } catch (IndexOutOfBoundsException ioob) {
      // Trying to follow the spec
      throw new NoSuchElementException();
    }
  }

  public Object previous() {
    try {
      // Pre-decrement: with cursor 3, this returns array[2] and leaves cursor at 2, so a following
      // next() returns the same element again.
      return array[--cursor];
    } catch (IndexOutOfBoundsException ioob) {
      // Trying to follow the spec
      throw new NoSuchElementException();
    }
  }

  public int nextIndex() {
    return cursor;
  }

  public int previousIndex() {
    // Returns -1 at the start of the array, as ListIterator specifies.
    return cursor - 1;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public void set(Object value) {
    throw new UnsupportedOperationException();
  }

  public void add(Object value) {
    throw new UnsupportedOperationException();
  }
}
