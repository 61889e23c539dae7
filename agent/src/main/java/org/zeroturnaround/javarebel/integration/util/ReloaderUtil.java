/*
 * Gathers and reloads reloadable classes through one shared Reloader. withParents walks supertypes
 * from a work list with a visited set and drops classes rejected by filter, while
 * getReloadableClassHierarchies filters a hierarchy computed by ClassReflectionUtil. filter
 * excludes names starting with java., javax. and net.sf.cglib. before asking the Reloader.
 * checkAndReload and isReloadingAnyClass query the Reloader once per class.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  public static Set withParents(Class clazz) {
    return withParents(clazz, true, true);
  }

  public static Set getParents(Class clazz) {
    Set parents = withParents(clazz);
    // withParents includes the class itself whenever filter accepts it; removing it leaves only
    // its ancestors.
    parents.remove(clazz);
    return parents;
  }

  public static Set withParentInterfaces(Class clazz) {
    return withParentInterfaces(Arrays.asList(new Class[] { clazz }));
  }

  public static Set withParentInterfaces(Collection coll) {
    return withParents(coll, false, true);
  }

  private static Set withParents(Class clazz, boolean withSuperclasses, boolean withInterfaces) {
    return withParents(Arrays.asList(new Class[] { clazz }), withSuperclasses, withInterfaces);
  }

  /**
   * A rejected class is neither recorded nor expanded, so a reloadable interface reached only
   * through a non-reloadable class is left out of the result.
   */
  private static Set withParents(Collection col, boolean withSuperclasses, boolean withInterfaces) {
    List tmp = new LinkedList(col);
    Set visited = new HashSet();
    while (!tmp.isEmpty()) {
      Class clazz = (Class) tmp.remove(0);
      if (clazz == null || !filter(clazz))
        continue;
      visited.add(clazz);

      if (withSuperclasses) {
        Class superclass = clazz.getSuperclass();
        // A type can still be queued twice before it is visited; the visited Set holds it only
        // once.
        if (superclass != null && !visited.contains(superclass))
          tmp.add(superclass);
      }

      if (withInterfaces) {
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Class intf = interfaces[i];
            if (!visited.contains(intf))
              tmp.add(intf);
          }
        }
      }
    }

    return visited;
  }

  private static boolean filter(Class c) {
    String name = c.getName();
    if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("net.sf.cglib."))
      return false;
    // Checked only after the name prefixes, so classes in the excluded packages never reach the
    // Reloader.
    return reloader.isReloadableClass(c);
  }
  /**
   * Checks each class and reloads it if its class file changed.
   *
   * @return true if any class was reloaded
   */
  public static boolean checkAndReload(Collection classes) {
    boolean reloaded = false;
    for (Iterator it = classes.iterator(); it.hasNext();) {
      // |= rather than || so that every class is checked even after one has already reloaded.
      reloaded |= reloader.checkAndReload((Class) it.next());
    }
    return reloaded;
  }

  /**
   * The reloadable classes among the hierarchies (class, superclasses, interfaces) of the classes.
   */
  public static Set getReloadableClassHierarchies(Collection classes) {
    Set result = ClassReflectionUtil.getClassHierarchies(classes);
    for (Iterator it = result.iterator(); it.hasNext();) {
      // Removes through the iterator, so the set returned by ClassReflectionUtil is filtered in
      // place.
      if (!filter((Class) it.next()))
        it.remove();
    }
    return result;
  }

  public static Set getReloadableClassHierarchies(Class[] classes) {
    return getReloadableClassHierarchies(classes == null ? null : Arrays.asList(classes));
  }

  public static Set getReloadableClassHierarchy(Class clazz) {
    return getReloadableClassHierarchies(new Class[] { clazz });
  }

  public static boolean isReloadableClassHierarchy(Class clazz) {
    return !getReloadableClassHierarchy(clazz).isEmpty();
  }

  public static boolean existsReloadableClassHierarchy(Class[] classes) {
    return !getReloadableClassHierarchies(classes).isEmpty();
  }

  /**
   * Whether a class of the collection other than <code>klass</code> is being reloaded right now
   * (its listeners then act once, after the last of them).
   */
  public static boolean isReloadingAnyClass(Collection classes, Class klass) {
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class c = (Class) it.next();
      // The identity comparison excludes klass itself, even when it is reloading.
      if (c != klass && reloader.isReloadingClass(c))
        return true;
    }
    return false;
  }

  /**
   * Fetched once when the class initializes and shared by filter and the reload queries.
   */
  private static final Reloader reloader = ReloaderFactory.getInstance();
}
