package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List iterator over a ModCountSubList; changes go through the view, so they keep its snapshot.
 */
public class SubListIterator implements ListIterator {

  private final ModCountSubList list;
  private int cursor;
  /**
   * Index of the element last returned by next or previous, or -1 when there is none; remove and
   * set require it.
   */
  private int last = -1;

  public SubListIterator(ModCountSubList list, int index) {
    this.list = list;
    this.cursor = index;
  }

  public boolean hasNext() {
    return cursor < list.size();
  }

  public Object next() {
    if (!hasNext()) throw new NoSuchElementException();
    last = cursor;
    return list.get(cursor++);
  }

  public boolean hasPrevious() {
    return cursor > 0;
  }

  public Object previous() {
    if (!hasPrevious()) throw new NoSuchElementException();
    last = --cursor;
    return list.get(cursor);
  }

  public int nextIndex() {
    return cursor;
  }

  public int previousIndex() {
    return cursor - 1;
  }

  public void remove() {
    if (last < 0) throw new IllegalStateException();
    list.remove(last);
    // After next, the removed element was before the cursor, so the cursor steps back. After
    // previous, it was at the cursor, which then stays. For example, cursor 3 after next (last 2)
    // becomes 2 after remove.
    if (last < cursor) cursor--;
    last = -1;
  }

  public void set(Object o) {
    if (last < 0) throw new IllegalStateException();
    list.set(last, o);
  }

  public void add(Object o) {
    // Inserts before the cursor and steps past the new element, so a later next returns the
    // element that would have come anyway.
    list.add(cursor++, o);
    last = -1;
  }
}
