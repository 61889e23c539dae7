/*
 * Keeps weak references to cache entries for each class and marks those entries expired when the
 * reloader reports an event for that class. register finds or creates the EntryList for the class,
 * then adds the entry. The Listener, registered in the constructor, walks the same list. It drops
 * cleared references and calls setExpired on live ones. Both register and the Listener lock the
 * list object itself, so adding and expiring never interleave on one class.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class StandardCacheEntryImplHelper {

  private final Logger logger = LoggerFactory.getLogger("Hibernate-StandardCacheEntryImplHelper");

  private final Map<Class<?>, List<WeakReference<JrCacheEntry>>> cachedEntries =
    Collections.synchronizedMap(new HashMap<Class<?>, List<WeakReference<JrCacheEntry>>>());

  /**
   * Holding the listener in a field keeps it reachable for as long as this helper is.
   */
  private final Listener listener;

  public StandardCacheEntryImplHelper() {
    listener = new Listener();
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(listener));
  }

  public void register(Class<?> klass, JrCacheEntry entry) {
    logger.trace("registering {} to class {}", entry, klass);
    EntryList list = getOrCreateList(klass);
    synchronized (list) {
      list.pruneIfDue();
      list.add(new WeakReference<JrCacheEntry>(entry));
    }
  }

  /**
   * Locks the helper, so two threads registering the first entry for a class get the same list
   * rather than each storing its own.
   */
  private synchronized EntryList getOrCreateList(Class<?> klass) {
    EntryList list = (EntryList) cachedEntries.get(klass);
    if (list == null) {
      list = new EntryList();
      cachedEntries.put(klass, list);
    }
    return list;
  }

  /**
   * Drops cleared references once the list has doubled since the last sweep, so a register costs
   * O(1) amortized however many live entries the class has.
   */
  private static class EntryList extends ArrayList<WeakReference<JrCacheEntry>> {
    private int pruneAt = 16;

    void pruneIfDue() {
      if (size() < pruneAt) {
        return;
      }
      for (Iterator<WeakReference<JrCacheEntry>> it = iterator(); it.hasNext();) {
        if (it.next().get() == null) {
          it.remove();
        }
      }
      // Example: at 16 entries, if 10 are cleared, 6 remain and the next sweep waits until max(16,
      // 12) = 16. If 40 stay live, it waits until 80.
      pruneAt = Math.max(16, 2 * size());
    }
  }

  private class Listener implements ClassEventListener {

    @Override
    public void onClassEvent(int event, Class<?> klass) throws Exception {
      // Returns null for a class that never had an entry registered, so that event is ignored.
      List<WeakReference<JrCacheEntry>> list = cachedEntries.get(klass);
      if (list != null) {
        synchronized (list) {
          // References that have been cleared are removed from the list.
          for (Iterator<WeakReference<JrCacheEntry>> it = list.iterator(); it.hasNext();) {
            JrCacheEntry entry = it.next().get();
            if (entry == null) {
              it.remove();
            } else {
              logger.trace("setting {} of {} to expired state.", entry, klass);
              entry.setExpired();
            }
          }
        }
      }
    }

    @Override
    public int priority() {
      return 1;
    }

  }

}
