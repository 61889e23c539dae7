package org.zeroturnaround.javarebel.integration.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * A set that keeps nothing: put in place of a loader's negative cache, so a resource that was
 * missing once is looked up again.
 */
public class NopSet extends AbstractSet {

  public boolean add(Object o) {
    return false;
  }

  public Iterator iterator() {
    return Collections.EMPTY_SET.iterator();
  }

  public int size() {
    return 0;
  }
}
