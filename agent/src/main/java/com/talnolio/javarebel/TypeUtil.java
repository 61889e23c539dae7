/*
 * Converts between JavaType values and Class objects, builds parameter lists and method
 * descriptors as strings, and precomputes two names from classes loaded by name. loadClass handles
 * array types by recursion on the element type and turns other tags into void or primitive
 * classes. The static string fields are computed when the class initializes, and a missing class
 * makes that initialization fail with NoClassDefFoundError.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;

public abstract class TypeUtil {

  /**
   * Loads the class once, caches it in classCacheA and takes its name. The cache fields have no
   * initializers, so a value stored here is not cleared later.
   */
  public final static String typeName =
      JavaType.nameOf(TypeUtil.classCacheA == null ?
                      (TypeUtil.classCacheA = classForName("com.talnolio.javarebel.RebelRuntimeHost")) :
                      TypeUtil.classCacheA);

  /**
   * Wraps the class name as "()L...;", the descriptor form of a method with no parameters
   * returning that type.
   */
  public final static String getterDescriptor = "()L"
      + JavaType.nameOf((TypeUtil.classCacheB == null ? (TypeUtil.classCacheB =
          classForName("com.talnolio.javarebel.RebelRuntime")) :
                                               TypeUtil.classCacheB)) + ";";

  static Class classCacheA;
  static Class classCacheB;

  /**
   * Returns the type names of the given classes.
   *
   * @param classes
   */
  public static String[] getClassNames(Class[] classes) {
    String[] names = new String[classes.length];
    // Fills the array from the end; names[i] still matches classes[i].
    for (int i = classes.length - 1; i >= 0; i--) {
      names[i] = JavaType.nameOf(classes[i]);
    }
    return names;
  }

  /**
   * Holds the eight primitive classes, without void.
   */
  static Class[] PRIMITIVE_TYPES = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
      Float.TYPE, Double.TYPE};

  public static Class[] loadClasses(JavaType[] javaTypes, ClassLoader loader) {
    Class[] classes = new Class[javaTypes.length];
    for (int i = 0; i < javaTypes.length; i++) {
      try {
        classes[i] = loadClass(javaTypes[i], loader);
      }
      catch (ClassNotFoundException ex) {
        // The checked exception is wrapped unchecked, and the first failure stops the loop.
        throw new ResourceNotFoundException(ex);
      }
    }
    return classes;
  }

  public static Class loadClass(JavaType javaType, ClassLoader loader) throws ClassNotFoundException {
    if (javaType.getTag() == 10) {
      return loader.loadClass(javaType.getClassName());
    } else {
      // The tag-9 case loads the element type, then adds one array level per dimension, e.g. int
      // with 2 dimensions gives int[][].
      if (javaType.getTag() == 9) {
        Class clazz = loadClass(javaType.getElementType(), loader);
        for (int i = 0; i < javaType.getDimensions(); i++) {
          clazz = Array.newInstance(clazz, 0).getClass();
        }
        return clazz;
      } else if (javaType.getTag() == 0) {
        return Void.TYPE;
      } else { // primitive type
        // Returns null when the name is not one of PRIMITIVE_TYPES.
        return primitiveByName(javaType.getClassName());
      }
    }
  }

  public static Class primitiveByName(String className) {
    // Names longer than 8 characters skip the scan and return null; no primitive name is that
    // long.
    if (className.length() <= 8) {
      for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
        Class clazz = PRIMITIVE_TYPES[i];
        if (clazz.getName().equals(className)) {
          return clazz;
        }
      }
    }
    return null;
  }

  public static String toParameterString(Class[] parameterTypes) {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if (parameterTypes != null) {
      for (int i = 0; i < parameterTypes.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }

        Class c = parameterTypes[i];
        // Example: {int, String} gives "(int, java.lang.String)"; null entries print "null", and a
        // null array gives "()".
        sb.append((c == null) ? "null" : c.getName());
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   *  Adds a new parameter to the end of a method's parameter list.
   * */
  public static String appendParameter(JavaType parameterType, String descriptor) {
    JavaType[] arr = JavaType.parseParameters(descriptor);
    JavaType[] parameters = new JavaType[arr.length + 1];
    // Copies the parsed parameters into an array one longer, puts the new type last, then rebuilds
    // the descriptor with the original head.
    System.arraycopy(arr, 0, parameters, 0, arr.length);
    parameters[arr.length] = parameterType;
    String head = JavaType.getDescriptorHead(descriptor);
    descriptor = JavaType.buildMethodDescriptor(head, parameters);
    return descriptor;
  }

  /**
   * Prepends a parameter of the given class to a method descriptor, e.g.
   * (Ljava/lang/String;)Ljava/lang/String; -> (Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;
   * */
  public static String buildDescriptor(String className, String descriptor) {
    // Size = className + descriptor + 2: this adds "(L" and ";" but drops the descriptor's own
    // '('. Example: "a/B" with "(I)V" gives "(La/B;I)V", which is 9 chars. The descriptor must
    // start with '('.
    char[] d = new char[className.length() + descriptor.length() + 2];
    d[0] = '(';
    d[1] = 'L';
    System.arraycopy(className.toCharArray(), 0, d, 2, className.length());
    d[className.length() + 2] = ';';
    System.arraycopy(descriptor.toCharArray(), 1, d, className.length() + 3, descriptor.length() - 1);
    return new String(d);
  }

  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrows as an unchecked error with the same message, so the static field initializers can
      // call this.
      NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
      throw error;
    }
  }
}
