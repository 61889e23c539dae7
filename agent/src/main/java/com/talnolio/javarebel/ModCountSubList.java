/*
 * Presents parent indexes offset to offset+size-1 of a ModCountList as a list. Every call locks
 * the parent, checks that the parent still holds the array captured earlier, and shifts indexes by
 * offset. Writes made through this view re-capture the array and adjust size. A parent change made
 * by other means that leaves a different array in place makes later calls throw
 * ConcurrentModificationException.
 */
package com.talnolio.javarebel;

import java.util.AbstractList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ModCountSubList extends AbstractList {

  protected final ModCountList parent;
  protected final int offset;
  protected int size;
  /**
   * Compared with the parent's array by reference, not by content.
   */
  protected Object[] snapshot;

  protected ModCountSubList(ModCountList parent, int fromIndex, int toIndex) {
    this.parent = parent;
    this.snapshot = this.parent.getArray();
    offset = fromIndex;
    // For example, fromIndex 2 and toIndex 5 give size 3, covering parent indexes 2 to 4.
    size = toIndex - fromIndex;
  }

  protected void checkModCount() {
    if (parent.array != snapshot) {
      throw new ConcurrentModificationException();
    }
  }

  protected void checkIndex(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Index: " + index + ",Size: " + size);
    }
  }

  public Object set(int index, Object element) {
    synchronized (parent) {
      checkIndex(index);
      checkModCount();
      Object e = parent.set(index + offset, element);
      // Re-captured because the parent may hold a new array after the write. Without this, the
      // view's own write would make its next call throw.
      snapshot = parent.array;
      return e;
    }
  }

  public Object get(int index) {
    synchronized (parent) {
      checkIndex(index);
      checkModCount();
      return parent.get(index + offset);
    }
  }

  public int size() {
    synchronized (parent) {
      checkModCount();
      return size;
    }
  }

  public void add(int index, Object element) {
    synchronized (parent) {
      checkModCount();
      // Allows index equal to size, which inserts at parent index offset+size, just past the
      // window.
      if (index < 0 || index > size) {
        throw new IndexOutOfBoundsException();
      }
      parent.add(index + offset, element);
      snapshot = parent.array;
      size++;
    }
  }

  public Object remove(int index) {
    synchronized (parent) {
      checkIndex(index);
      checkModCount();
      Object result = parent.remove(index + offset);
      snapshot = parent.array;
      size--;
      return result;
    }
  }

  public Iterator iterator() {
    synchronized (parent) {
      checkModCount();
      return new SubListIterator(this, 0);
    }
  }

  public ListIterator listIterator(int index) {
    synchronized (parent) {
      checkModCount();
      if (index < 0 || index > size) {
        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
      }
      return new SubListIterator(this, index);
    }
  }

  public List subList(int fromIndex, int toIndex) {
    synchronized (parent) {
      checkModCount();
      if (fromIndex < 0 || toIndex > size) {
        throw new IndexOutOfBoundsException();
      }
      // Nested views are built on the parent with offsets added. For example, subList(1,3) of a
      // view at offset 2 covers parent indexes 3 to 4.
      return new ModCountSubList(parent, fromIndex + offset, toIndex
                                                             + offset);
    }
  }

}
