/*
 * Reflection helpers for class hierarchies. One collects a class with its superclasses and their
 * declared interfaces, another collects the types of fields marked Autowired, Value or
 * javax.inject Inject, and a third filters a set by a class-level annotation. The annotation set
 * lives in a nested holder class that is filled on first use. The hierarchy walks stop before
 * Object, and the injection results leave out java.* types.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ClassInspectionUtil {
  /**
   * Holder class, filled on first access. Value and Inject are added only if their classes load,
   * while Autowired is referenced directly and so must be present.
   */
  static class AutowiredTypes {
    static final Set<Class<?>> types = new LinkedHashSet<Class<?>>();
    static {
      types.add(Autowired.class);
      try {
        // initialize=false loads the class without running its static initializers.
        types.add(Class.forName("org.springframework.beans.factory.annotation.Value", false, ClassInspectionUtil.class.getClassLoader()));
      } catch (ClassNotFoundException ignore) {
      }
      try {
        types.add(Class.forName("javax.inject.Inject", false, ClassInspectionUtil.class.getClassLoader()));
      } catch (ClassNotFoundException ignore) {
      }
    }
  }

  public static Collection<Class<?>> getInterfacesAndSuperClasses(Class<?> klass) {
    Set<Class<?>> list = new HashSet<Class<?>>();
    Class<?> current = klass;
    // A null class yields an empty set; the returned set is mutable.
    if (current == null) return list;
    do {
      list.add(current);
      Class<?>[] interfaces = current.getInterfaces();
      // Only interfaces declared directly on each class are added; superinterfaces of those
      // interfaces are not followed.
      list.addAll(Arrays.asList(interfaces));
    } while ((current = current.getSuperclass()) != Object.class && current != null);
    return list;
  }

  public static Collection<Class<?>> getAutoWiredFieldTypesIn(Class<?> klass) {
    Set<Class<?>> list = new HashSet<Class<?>>();
    Class<?> current = klass;
    if (current == null) return list;
    do {
      Field[] fields = current.getDeclaredFields();
      for (Field field : fields) {
        if (contains(field.getAnnotations(), AutowiredTypes.types)) {
          // For collection fields, the element type is recorded instead, e.g. List<OrderService>
          // adds OrderService. A raw collection adds nothing, and a Map field falls to the else
          // branch and is skipped as a java.* type.
          if (Collection.class.isAssignableFrom(field.getType())) {
            Type t = field.getGenericType();
            if (t instanceof ParameterizedType) {
              ParameterizedType pt = (ParameterizedType) t;
              if (pt.getActualTypeArguments().length > 0) {
                // Only the first type argument is used.
                Class<?> c = getRawType(pt.getActualTypeArguments()[0]);
                // java.* types are skipped, so a String field or a List<String> contributes
                // nothing.
                if (c != null && !c.getName().startsWith("java.")) {
                  list.add(c);
                }
              }
            }
          } else if (!field.getType().getName().startsWith("java.")) {
            list.add(field.getType());
          }
        }
      }
    } while ((current = current.getSuperclass()) != Object.class && current != null);
    return list;
  }

  private static Class<?> getRawType(Type t) {
    if (t instanceof Class) {
      Class c = (Class) t;
      // Arrays are unwrapped one level only: Foo[] gives Foo, but Foo[][] gives Foo[].
      if (c.isArray())
        c = c.getComponentType();
      return c;
    } else if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      if (pt.getRawType() instanceof Class) {
        return (Class) pt.getRawType();
      }
    } else if (t instanceof GenericArrayType) {
      GenericArrayType gat = (GenericArrayType) t;
      return getRawType(gat.getGenericComponentType());
    }
    // Type variables and wildcards give null, which the caller skips.
    return null;
  }

  private static boolean contains(Annotation[] annotations, Set<Class<?>> soughtAnnotations) {
    for (Class<?> c : soughtAnnotations) {
      if (contains(annotations, c)) {
        return true;
      }
    }
    return false;
  }

  private static boolean contains(Annotation[] annotations, Class<?> aClass) {
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().equals(aClass)) {
        return true;
      }
    }
    return false;
  }

  public static Set<Class<?>> filterByAnnotationType(Set<Class<?>> classes, Class<? extends Annotation> annotationType) {
    // The result set is created only on the first match; otherwise an immutable empty set is
    // returned, so callers must not add to it.
    Set<Class<?>> annotatedClasses = null;
    for (Class<?> cls : classes) {
      if (cls.isAnnotationPresent(annotationType)) {
        if (annotatedClasses == null) {
          annotatedClasses = new HashSet<Class<?>>();
        }
        annotatedClasses.add(cls);
      }
    }
    if (annotatedClasses == null) {
      annotatedClasses = Collections.emptySet();
    }
    return annotatedClasses;
  }

  public static Collection<Class<?>> getAutoWiredFieldTypesIn(String className, ClassLoader cl) throws ClassNotFoundException {
    // ClassLoader.loadClass does not run static initializers; an unknown name throws
    // ClassNotFoundException.
    return getAutoWiredFieldTypesIn(cl.loadClass(className));
  }
}
