package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Reflection over class hierarchies.
 */
public class ClassReflectionUtil {

  /**
   * The class itself, all its superclasses and all interfaces it implements directly or through
   * its ancestors, each once, starting with the class. <code>null</code> gives an empty set.
   */
  public static Set getClassHierarchy(Class clazz) {
    return getClassHierarchies(Arrays.asList(new Class[] { clazz }));
  }

  /**
   * The union of {@link #getClassHierarchy(Class)} over the classes; <code>null</code> elements
   * are skipped.
   */
  public static Set getClassHierarchies(Class[] classes) {
    if (classes == null)
      return new LinkedHashSet();
    return getClassHierarchies(Arrays.asList(classes));
  }

  /**
   * The union of {@link #getClassHierarchy(Class)} over the classes in the collection;
   * <code>null</code> elements are skipped.
   */
  public static Set getClassHierarchies(Collection classes) {
    Set result = new LinkedHashSet();
    if (classes == null)
      return result;
    List queue = new LinkedList();
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o != null)
        queue.add(o);
    }
    while (!queue.isEmpty()) {
      Class c = (Class) queue.remove(0);
      if (!result.add(c))
        continue;
      Class superclass = c.getSuperclass();
      if (superclass != null)
        queue.add(superclass);
      queue.addAll(Arrays.asList(c.getInterfaces()));
    }
    return result;
  }
}
