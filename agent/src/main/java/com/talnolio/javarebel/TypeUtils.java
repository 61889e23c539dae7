package com.talnolio.javarebel;

/**
 * Class names in the form that bytecode instructions use.
 */
final class TypeUtils {

  private TypeUtils() {
  }

  /**
   * The internal name of a class: its dotted name with slashes, "java/lang/reflect/Constructor".
   */
  static String internalName(Class c) {
    return JavaType.getInternalName(c);
  }
}
