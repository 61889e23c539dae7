/*
 * Calls methods and reads or writes fields by name, bypassing access modifiers. The invoke
 * overloads all forward to invokeByArgs, which uses findDeclaredMethod to pick exactly one method
 * by name and by the runtime types of the arguments, searching the class and then its
 * superclasses. It then makes that method accessible and calls it. The field accessors walk up the
 * same superclass chain to the first field with the given name; they log failures instead of
 * throwing. setAccessible runs through a privileged action when a security manager is installed.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Commonly used reflection methods
 * 
 */
public class ReflectionUtil {
  public static Object invoke(Object o, String method, Object p1, Object p2, Object p3) {
    return invokeByArgs(o, method, p1, p2, p3);
  }

  public static Object invoke(Object o, String method, Object p1, Object p2) {
    return invokeByArgs(o, method, p1, p2);
  }

  public static Object invoke(Object o, String method, Object p1) {
    return invokeByArgs(o, method, p1);
  }

  public static Object invoke(Object o, String method) {
    return invokeByArgs(o, method);
  }

  public static Object invokeByArgs(Object o, String method, Object... args) {
    try {
      // The target o must be non-null. Every checked failure is wrapped in a RuntimeException,
      // including a lookup error and an exception thrown by the called method, which arrives as an
      // InvocationTargetException.
      Method m = findDeclaredMethod(o.getClass(), method, args);
      setAccessible(m);
      return m.invoke(o, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Method findDeclaredMethod(Class<?> klass, String methodName, Object... args) throws NoSuchMethodException {
    List<Method> result = new ArrayList<Method>();
    Set<String> nonPrivateSignatures = new HashSet<String>();

    for (Class<?> curr = klass; curr != null; curr = curr.getSuperclass()) {
      for (Method method : curr.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && acceptsParameters(method, args)) {
          // Subclasses are scanned first, so an override's signature is recorded and the
          // overridden superclass method with the same signature is skipped. Private methods are
          // always added. Different declared types still count twice: m(Object) in a subclass and
          // m(String) in its superclass both accept "x", which gives an ambiguous match.
          if (Modifier.isPrivate(method.getModifiers()) || nonPrivateSignatures.add(sig(method))) {
            result.add(method);
          }
        }
      }
    }

    if (result.size() > 1) {
      throw new NoSuchMethodException("ambiguous match: " + methodName + " on class " + klass.getName());
    } else if (result.isEmpty()) {
      throw new NoSuchMethodException("no such method: " + methodName + " on class " + klass.getName());
    } else {
      return result.get(0);
    }
  }

  private static String sig(Method method) {
    return method.getName() + MiscUtil.toString(method.getParameterTypes());
  }

  /**
   * Checks that each argument fits its parameter type; null matches any type and boxed values match primitives.
   */
  private static boolean acceptsParameters(Method method, Object[] args) {
    Class<?>[] parameterTypes = method.getParameterTypes();

    // The argument count must match exactly, so a varargs method must be passed its array as a
    // single argument.
    if (parameterTypes.length != args.length) {
      return false;
    }

    for (int i = 0; i < parameterTypes.length; i++) {
      // A null argument matches any parameter, including a primitive one. Method.invoke then
      // rejects null for a primitive with IllegalArgumentException.
      if (args[i] != null && !parameterTypes[i].isInstance(args[i]) && !isBoxed(parameterTypes[i], args[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the exact wrapper type matches, with no widening: an Integer argument does not match a
   * long parameter.
   */
  private static boolean isBoxed(Class<?> expectedType, Object arg) {
    if (boolean.class.equals(expectedType)) {
      return arg instanceof Boolean;
    } else if (byte.class.equals(expectedType)) {
      return arg instanceof Byte;
    } else if (char.class.equals(expectedType)) {
      return arg instanceof Character;
    } else if (short.class.equals(expectedType)) {
      return arg instanceof Short;
    } else if (int.class.equals(expectedType)) {
      return arg instanceof Integer;
    } else if (long.class.equals(expectedType)) {
      return arg instanceof Long;
    } else if (float.class.equals(expectedType)) {
      return arg instanceof Float;
    } else if (double.class.equals(expectedType)) {
      return arg instanceof Double;
    }
    return false;
  }

  public static Object getFieldValue(Object o, String string) {
    try {
      Class<?> k = o.getClass();
      // The first declaration found wins, so a subclass field hides a superclass field with the
      // same name.
      while (k != null) {
        try {
          Field f = k.getDeclaredField(string);
          setAccessible(f);
          return f.get(o);
        } catch (NoSuchFieldException nsfe) {
          k = k.getSuperclass();
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(o) + "." + string + " but got:" + e.getMessage(), e);
    }
    return null;
  }

  public static Object getFieldValue(Class<?> orig, String string) {
    try {
      Class<?> k = orig;
      while (k != null) {
        try {
          Field f = k.getDeclaredField(string);
          setAccessible(f);
          // This passes null as the instance, so it reads static fields only. An instance field
          // fails here and is logged.
          return f.get(null);
        } catch (NoSuchFieldException nsfe) {
          k = k.getSuperclass();
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + orig.getName() + "." + string + " but got:" + e.getMessage(), e);
    }
    return null;
  }

  public static void setFieldValue(Object handler, String string, Object newValue) {
    try {
      Class<?> k = handler.getClass();
      while (k != null) {
        try {
          Field f = k.getDeclaredField(string);
          setAccessible(f);
          f.set(handler, newValue);
          // Returning here stops the search after the first matching field. If no class declares
          // the field, the method does nothing and reports nothing.
          return;
        } catch (NoSuchFieldException nsfe) {
          k = k.getSuperclass();
        }
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(handler) + "." + string + " but got:" + e.getMessage(), e);
    }
  }

  public static void setAccessible(final AccessibleObject m) {
    if (System.getSecurityManager() == null) {
      m.setAccessible(true);
    } else {
      // Under a security manager, the access change is done with this class's own permissions
      // through doPrivileged.
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          m.setAccessible(true);
          return null;
        }
      });
    }
  }

  public static Constructor<?> getDeclaredConstructor(Class<?> klass, Class<?>... constructorParameters) {
    try {
      return klass.getDeclaredConstructor(constructorParameters);
    } catch (NoSuchMethodException e) {
      // A missing constructor returns null instead of throwing; a SecurityException still
      // propagates.
      return null;
    }
  }
}
