package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Looks at the loaded superclass of a class being instrumented: which of its methods, constructors
 * and fields the subclass reaches, and which of them need generated delegates or proxies. Only
 * public and protected members count, the ones a subclass in any package reaches.
 */
final class ClassInspector {

  private ClassInspector() {
  }

  /**
   * True when the class, or a superclass, was instrumented and so has the selector method.
   */
  static boolean supportsSelectors(Class c) {
    try {
      c.getMethod("__jr_selector__", new Class[] { Integer.TYPE, Object[].class });
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * The methods that the class and its superclasses declare and a subclass reaches, as
   * MethodDescriptors; an override hides the method it overrides. Bookkeeping methods of
   * instrumentation are left out. The registry is that of the class being instrumented.
   */
  static Set visibleMethods(ClassRegistry registry, Class c) {
    Set result = new HashSet();
    for (Class k = c; k != null; k = k.getSuperclass()) {
      Method[] methods = k.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        Method m = methods[i];
        if (!reachable(m.getModifiers()) || ExcludedMethodNames.names.contains(m.getName())) {
          continue;
        }
        MethodDescriptor d = new MethodDescriptor(m.getModifiers(), m.getName(), JavaType.describe(m),
            internalNames(m.getExceptionTypes()));
        // A subclass's method came first and hides the superclass's one.
        if (!result.contains(d)) {
          result.add(d);
        }
      }
    }
    return result;
  }

  /**
   * The instance methods with a body: these get a delegate that calls the superclass body
   * non-virtually.
   */
  static Set delegatedMethods(Set visibleMethods) {
    Set result = new HashSet();
    for (Iterator it = visibleMethods.iterator(); it.hasNext();) {
      MethodDescriptor d = (MethodDescriptor) it.next();
      if ((d.getAccess() & (Constants.ACC_STATIC | Constants.ACC_ABSTRACT)) == 0) {
        result.add(d);
      }
    }
    return result;
  }

  /**
   * The methods a subclass may override or hide, so that a later version of it may declare them:
   * all but the final ones.
   */
  static Set proxiedMethods(Set visibleMethods) {
    Set result = new HashSet();
    for (Iterator it = visibleMethods.iterator(); it.hasNext();) {
      MethodDescriptor d = (MethodDescriptor) it.next();
      if ((d.getAccess() & Constants.ACC_FINAL) == 0) {
        result.add(d);
      }
    }
    return result;
  }

  /**
   * The constructors of the class that a subclass may call.
   */
  static Set constructors(ClassRegistry registry, Class c) {
    Set result = new HashSet();
    Constructor[] cons = c.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      if (reachable(cons[i].getModifiers())) {
        StringBuffer desc = new StringBuffer("(");
        Class[] params = cons[i].getParameterTypes();
        for (int j = 0; j < params.length; j++) {
          desc.append(JavaType.descriptor(params[j]));
        }
        result.add(new MethodDescriptor(cons[i].getModifiers(), "<init>", desc.append(")V").toString(),
            internalNames(cons[i].getExceptionTypes())));
      }
    }
    return result;
  }

  /**
   * The instance fields of the class and its superclasses that a subclass reaches, by name; a
   * field hides a superclass field of the same name.
   */
  static Map fields(ClassRegistry registry, Class c) {
    Map result = new HashMap();
    for (Class k = c; k != null; k = k.getSuperclass()) {
      Field[] fields = k.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        Field f = fields[i];
        if (reachable(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && !result.containsKey(f.getName())) {
          result.put(f.getName(), f);
        }
      }
    }
    return result;
  }

  private static boolean reachable(int modifiers) {
    return (modifiers & (Constants.ACC_PUBLIC | Constants.ACC_PROTECTED)) != 0;
  }

  private static String[] internalNames(Class[] classes) {
    if (classes.length == 0) {
      return null;
    }
    String[] names = new String[classes.length];
    for (int i = 0; i < classes.length; i++) {
      names[i] = JavaType.internalName(classes[i]);
    }
    return names;
  }
}
