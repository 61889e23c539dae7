/*
 * Keeps a HashMap from IdentityWeakReference keys to values, together with the reference queue
 * that stored keys are registered with. Each public operation first calls expunge, which removes
 * entries whose referents the collector has cleared and enqueued. Lookups build a temporary
 * unregistered reference that finds the stored one through the identity hash and referent
 * identity. A null key is stored as the NULL_KEY sentinel and turned back into null when entries
 * are read. Iteration goes through EntrySet, which also skips keys cleared since the last expunge.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map whose keys are held weakly and compared by identity (<code>==</code> and
 * {@link System#identityHashCode(Object)}) rather than by <code>equals</code>. An entry
 * disappears once its key has been garbage collected. A <code>null</code> key is allowed. Not
 * synchronized; wrap it with {@link java.util.Collections#synchronizedMap(Map)} when shared.
 */
public class WeakIdentityHashMap extends AbstractMap implements Map {

  /**
   * Held by a static field, so it is never collected and a null-key entry lasts until it is
   * removed.
   */
  private static final Object NULL_KEY = new Object();

  private final ReferenceQueue queue = new ReferenceQueue();
  private final Map map = new HashMap();
  private Set entrySet;

  public WeakIdentityHashMap() {
  }

  public WeakIdentityHashMap(Map m) {
    putAll(m);
  }

  public int size() {
    expunge();
    return map.size();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new IdentityWeakReference(mask(key)));
  }

  public Object get(Object key) {
    expunge();
    return map.get(new IdentityWeakReference(mask(key)));
  }

  public Object put(Object key, Object value) {
    expunge();
    // Only keys stored by put are registered with the queue; the lookup references built elsewhere
    // are discarded at once and never need expunging.
    IdentityWeakReference ref = new IdentityWeakReference(mask(key), queue);
    // HashMap.put keeps an existing equal key object, so removing first makes the new queued
    // reference the stored key. The replaced reference, once enqueued, equals only itself, so
    // expunging it leaves the new entry alone.
    Object old = map.remove(ref);
    map.put(ref, value);
    return old;
  }

  public Object remove(Object key) {
    expunge();
    return map.remove(new IdentityWeakReference(mask(key)));
  }

  public void clear() {
    map.clear();
    // Draining drops the references of the entries just cleared, so later expunge calls do not
    // look them up again.
    while (queue.poll() != null)
      ;
  }

  public Set entrySet() {
    if (entrySet == null)
      entrySet = new EntrySet();
    return entrySet;
  }

  private void expunge() {
    Reference ref;
    // A polled reference has a null referent, so remove can find it only through the identity
    // check at the top of equals, which matches the exact stored key.
    while ((ref = queue.poll()) != null)
      map.remove(ref);
  }

  private static Object mask(Object key) {
    return key == null ? NULL_KEY : key;
  }

  private static Object unmask(Object key) {
    return key == NULL_KEY ? null : key;
  }

  /**
   * A weak key that keeps the identity hash of its referent, so it can still be found and
   * removed after the referent is gone.
   */
  private static class IdentityWeakReference extends WeakReference {
    private final int hash;

    IdentityWeakReference(Object referent) {
      super(referent);
      // Taken now because the hash must stay the same after the referent is cleared, or the
      // HashMap could not find the entry to remove it.
      hash = System.identityHashCode(referent);
    }

    IdentityWeakReference(Object referent, ReferenceQueue q) {
      super(referent, q);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof IdentityWeakReference))
        return false;
      Object referent = get();
      // Cleared references are equal only to themselves; for example, a lookup for a collected key
      // cannot match its stale entry.
      return referent != null && referent == ((IdentityWeakReference) o).get();
    }
  }

  /**
   * An entry whose key is held strongly while the entry is in use.
   */
  private static class Entry implements Map.Entry {
    private final Map.Entry inner;
    private final Object key;

    Entry(Map.Entry inner, Object key) {
      this.inner = inner;
      this.key = key;
    }

    public Object getKey() {
      return unmask(key);
    }

    public Object getValue() {
      return inner.getValue();
    }

    public Object setValue(Object value) {
      return inner.setValue(value);
    }

    public boolean equals(Object o) {
      if (!(o instanceof Map.Entry))
        return false;
      Map.Entry e = (Map.Entry) o;
      Object v = getValue();
      // Keys are compared with == to keep the map's identity semantics, while values still use
      // equals.
      return getKey() == e.getKey() && (v == null ? e.getValue() == null : v.equals(e.getValue()));
    }

    public int hashCode() {
      Object v = getValue();
      return System.identityHashCode(getKey()) ^ (v == null ? 0 : v.hashCode());
    }

    public String toString() {
      return getKey() + "=" + getValue();
    }
  }

  private class EntrySet extends AbstractSet {
    public int size() {
      return WeakIdentityHashMap.this.size();
    }

    public void clear() {
      WeakIdentityHashMap.this.clear();
    }

    public Iterator iterator() {
      expunge();
      final Iterator it = map.entrySet().iterator();
      return new Iterator() {
        private Entry next;

        public boolean hasNext() {
          // Holding the key strongly in Entry keeps it reachable until the caller drops the entry,
          // so getKey never sees a cleared key.
          while (next == null && it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Object key = ((IdentityWeakReference) e.getKey()).get();
            if (key != null)
              next = new Entry(e, key);
          }
          return next != null;
        }

        public Object next() {
          if (!hasNext())
            throw new NoSuchElementException();
          Entry result = next;
          next = null;
          return result;
        }

        public void remove() {
          // After hasNext the inner iterator has already moved past the pending entry, so
          // it.remove would delete that entry instead of the one last returned.
          if (next != null)
            throw new IllegalStateException("remove() after hasNext() is not supported");
          it.remove();
        }
      };
    }
  }
}
