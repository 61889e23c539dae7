package org.zeroturnaround.javarebel.spring;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Drops references to collected beans from the sets of bean references, in one daemon thread.
 */
public class BackgroundCleanThread extends Thread {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final LinkedList<Map> queue = new LinkedList<Map>();

  private static BackgroundCleanThread thread;

  private BackgroundCleanThread() {
    super("rebel-spring-bean-cleaner");
    setDaemon(true);
  }

  /**
   * Removes the references whose bean was collected.
   */
  public static void cleanBeanSet(Collection beans) {
    synchronized (beans) {
      for (Iterator it = beans.iterator(); it.hasNext();) {
        if (((Reference) it.next()).get() == null) {
          it.remove();
        }
      }
    }
  }

  /**
   * Queues a map whose values are sets of references; the map is cleaned later under its own lock.
   */
  public static synchronized void queueCleanup(Map beanMap) {
    synchronized (queue) {
      if (!queue.contains(beanMap)) {
        queue.add(beanMap);
      }
      queue.notifyAll();
    }
    if (thread == null) {
      thread = new BackgroundCleanThread();
      thread.start();
    }
  }

  public void run() {
    while (true) {
      Map beanMap;
      synchronized (queue) {
        while (queue.isEmpty()) {
          try {
            queue.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        beanMap = queue.removeFirst();
      }
      try {
        List sets;
        synchronized (beanMap) {
          sets = new ArrayList(beanMap.values());
        }
        for (Object set : sets) {
          cleanBeanSet((Collection) set);
        }
      } catch (RuntimeException e) {
        log.error(e);
      }
    }
  }
}
