/*
 * Iterates a MapTable's buckets in index order, following each bucket's chain. A lookahead entry
 * is kept so hasNext does no work. Subclasses turn the MapEntry from nextEntry into what they
 * return, and remove unlinks the last returned entry, found by identity.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the entries of a MapTable bucket by bucket; remove() unlinks the entry last returned.
 */
public abstract class HashIteratorBase implements Iterator {

  private final MapTable table;
  private int bucket = -1;
  private MapEntry nextEntry;
  private MapEntry current;

  protected HashIteratorBase(MapTable table) {
    this.table = table;
    advance(null);
  }

  private void advance(MapEntry from) {
    nextEntry = from == null ? null : from.next;
    // Moves through later buckets until one is non-empty; when the table is exhausted, bucket ends
    // at buckets.length and nextEntry stays null.
    while (nextEntry == null && ++bucket < table.buckets.length) {
      nextEntry = table.buckets[bucket];
    }
  }

  public boolean hasNext() {
    return nextEntry != null;
  }

  protected MapEntry nextEntry() {
    if (nextEntry == null) {
      throw new NoSuchElementException();
    }
    current = nextEntry;
    advance(current);
    return current;
  }

  protected MapEntry currentEntry() {
    return current;
  }

  public void remove() {
    if (current == null) {
      throw new IllegalStateException("remove() can only be called once after next()");
    }
    // Every bucket is scanned because the entry's bucket index is not kept. Clearing current makes
    // a second remove without a next throw.
    for (int i = 0; i < table.buckets.length; i++) {
      MapEntry prev = null;
      for (MapEntry e = table.buckets[i]; e != null; prev = e, e = e.next) {
        if (e == current) {
          if (prev == null) table.buckets[i] = e.next;
          else prev.next = e.next;
          current = null;
          return;
        }
      }
    }
    current = null;
  }
}
