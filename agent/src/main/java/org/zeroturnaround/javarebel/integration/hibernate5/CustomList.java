package org.zeroturnaround.javarebel.integration.hibernate5;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An ArrayList whose contains() looks up a count per element instead of walking the list. It
 * stands in for the lists Hibernate builds while ordering entity hierarchies, where contains() is
 * called for every class and made the ordering quadratic in the number of entities.
 */
public class CustomList extends ArrayList {

  private final Map counts = new HashMap();

  public CustomList() {
  }

  public CustomList(int initialCapacity) {
    super(initialCapacity);
  }

  public CustomList(Collection c) {
    addAll(c);
  }

  public boolean contains(Object o) {
    return counts.containsKey(o);
  }

  public boolean add(Object o) {
    super.add(o);
    count(o, 1);
    return true;
  }

  public void add(int index, Object o) {
    super.add(index, o);
    count(o, 1);
  }

  public boolean addAll(Collection c) {
    for (Object o : c)
      add(o);
    return !c.isEmpty();
  }

  public boolean addAll(int index, Collection c) {
    super.addAll(index, c);
    for (Object o : c)
      count(o, 1);
    return !c.isEmpty();
  }

  public Object remove(int index) {
    Object o = super.remove(index);
    count(o, -1);
    return o;
  }

  public boolean remove(Object o) {
    if (!super.remove(o))
      return false;
    count(o, -1);
    return true;
  }

  public Object set(int index, Object o) {
    Object old = super.set(index, o);
    count(old, -1);
    count(o, 1);
    return old;
  }

  public void clear() {
    super.clear();
    counts.clear();
  }

  public boolean removeAll(Collection c) {
    return recount(super.removeAll(c));
  }

  public boolean retainAll(Collection c) {
    return recount(super.retainAll(c));
  }

  public boolean removeIf(java.util.function.Predicate filter) {
    return recount(super.removeIf(filter));
  }

  private boolean recount(boolean changed) {
    counts.clear();
    for (Object o : this)
      count(o, 1);
    return changed;
  }

  private void count(Object o, int delta) {
    Integer n = (Integer) counts.get(o);
    int m = (n == null ? 0 : n.intValue()) + delta;
    if (m > 0)
      counts.put(o, Integer.valueOf(m));
    else
      counts.remove(o);
  }
}
