package com.talnolio.javarebel;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A list that replaces its array on every change, so iterators walk the array they started with
 * and registration during iteration is safe. Sub lists detect a replaced array as a concurrent
 * change (see ModCountSubList).
 */
public class ModCountList extends AbstractList {

  volatile Object[] array = new Object[0];

  Object[] getArray() {
    return array;
  }

  public Object get(int index) {
    Object[] a = array;
    if (index < 0 || index >= a.length) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + a.length);
    return a[index];
  }

  public int size() {
    return array.length;
  }

  public synchronized Object set(int index, Object element) {
    Object[] a = (Object[]) array.clone();
    Object old = a[index];
    a[index] = element;
    array = a;
    return old;
  }

  public synchronized void add(int index, Object element) {
    Object[] a = array;
    if (index < 0 || index > a.length) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + a.length);
    Object[] b = new Object[a.length + 1];
    System.arraycopy(a, 0, b, 0, index);
    b[index] = element;
    System.arraycopy(a, index, b, index + 1, a.length - index);
    array = b;
  }

  public synchronized Object remove(int index) {
    Object[] a = array;
    Object old = a[index];
    Object[] b = new Object[a.length - 1];
    System.arraycopy(a, 0, b, 0, index);
    System.arraycopy(a, index + 1, b, index, a.length - index - 1);
    array = b;
    return old;
  }

  /**
   * Walks the array as it was when the iteration started.
   */
  public Iterator iterator() {
    return Arrays.asList(array).iterator();
  }

  public synchronized List subList(int fromIndex, int toIndex) {
    if (fromIndex < 0 || toIndex > array.length || fromIndex > toIndex) throw new IndexOutOfBoundsException();
    return new ModCountSubList(this, fromIndex, toIndex);
  }
}
