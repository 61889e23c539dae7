package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Class hierarchy helpers for the method lookups.
 */
public class ClassHierarchyUtil {

  /**
   * The class, its superclasses up to Object, then every interface of them (breadth first), each
   * once: the order in which public methods are looked up.
   */
  public static LinkedList getClassHierarchy(Class clazz) {
    LinkedList result = new LinkedList();
    Set seen = new HashSet();
    for (Class c = clazz; c != null; c = c.getSuperclass()) {
      if (seen.add(c)) result.add(c);
    }
    LinkedList queue = new LinkedList(result);
    while (!queue.isEmpty()) {
      Class[] ifaces = ((Class) queue.removeFirst()).getInterfaces();
      for (int i = 0; i < ifaces.length; i++) {
        if (seen.add(ifaces[i])) {
          result.add(ifaces[i]);
          queue.add(ifaces[i]);
        }
      }
    }
    return result;
  }

  /**
   * Reloads every class of the hierarchy whose class file changed.
   */
  public static void checkAndReloadClassHierarchy(Class clazz) {
    LinkedList classes = getClassHierarchy(clazz);
    for (int i = classes.size() - 1; i >= 0; i--) {
      Class c = (Class) classes.get(i);
      ReloaderFactory.getInstance().checkAndReload(c);
    }
  }

  /**
   * Runs the static initializer if it has not run yet.
   */
  public static void initClass(Class clazz) {
    try {
      Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw ErrorWrapper.wrap(e);
    }
  }

  /**
   * Name as Java source writes it: "int[]", "java.lang.String[][]".
   */
  public static String getTypeName(Class clazz) {
    StringBuffer dims = new StringBuffer();
    while (clazz.isArray()) {
      dims.append("[]");
      clazz = clazz.getComponentType();
    }
    return clazz.getName() + dims;
  }

  /**
   * The first class on the stack, from frame <code>depth</code> of the method calling this on,
   * that is neither core nor reflection code; null when there is none or when it is a JDK class
   * (bootstrap loader), whose calls are not checked. <code>loader</code> is the declaring class's
   * loader: a caller of that same loader is returned as found.
   */
  public static Class getCaller(int depth, ClassLoader loader) {
    Class[] stack = StackTracer.getStackClasses();
    // [0] StackTracer, [1] this class, [2] the method calling this
    for (int i = depth - 1 + 2; i < stack.length; i++) {
      Class c = stack[i];
      if (c.getClassLoader() != loader) {
        String n = c.getName();
        if (n.startsWith("com.talnolio.javarebel.") || n.startsWith("java.lang.reflect.")
            || n.startsWith("sun.reflect.") || n.startsWith("jdk.internal.reflect.")) continue;
      }
      return c.getClassLoader() == null ? null : c;
    }
    return null;
  }

  /**
   * Whether code in <code>caller</code> may name <code>target</code>: public, or in the same
   * package of the same loader.
   */
  public static boolean isAccessibleClass(Class caller, Class target) {
    if (Modifier.isPublic(target.getModifiers())) return true;
    return caller.getClassLoader() == target.getClassLoader() && packageOf(caller).equals(packageOf(target));
  }

  private static String packageOf(Class c) {
    String n = c.getName();
    int i = n.lastIndexOf('.');
    return i < 0 ? "" : n.substring(0, i);
  }
}
