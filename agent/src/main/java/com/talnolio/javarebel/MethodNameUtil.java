package com.talnolio.javarebel;

/**
 * Names of the members and classes that instrumentation generates. Class names are internal
 * (slash-separated); generated method names carry the class and descriptor they stand for, mangled
 * into characters a JVM method name may hold.
 */
public class MethodNameUtil {

  private static final String SELECTOR = "__jr_selector__";
  private static final String STATIC_SELECTOR = "__jr_static_selector__";
  private static final String SUPER_SELECTOR = "__jr_super_selector__";

  /**
   * The accessor type of a class: "a/B" gives "a/B$$A$".
   */
  public static String accessorName(String className) {
    return className + "$$A$";
  }

  /**
   * The companion class of a class entry, dotted: "a.B" gives "a.B$$I".
   */
  public static String toRuntimeName(String className) {
    return className.replace('/', '.') + "$$I";
  }

  /**
   * Constructor and static initializer names.
   */
  public static boolean isInit(String name) {
    return "<init>".equals(name) || "<clinit>".equals(name);
  }

  public static boolean isSelector(String name) {
    return name.startsWith(SELECTOR) || name.startsWith(SUPER_SELECTOR);
  }

  public static boolean isStaticSelector(String name) {
    return name.startsWith(STATIC_SELECTOR);
  }

  /**
   * Whether a class name is that of a managed version ("a.B$$M$2").
   */
  public static boolean isVersionedName(String className) {
    return className.indexOf("$$M$") != -1;
  }

  public static String selectorName(String className) {
    return SELECTOR + mangle(className);
  }

  public static String superSelectorName(String className) {
    return SUPER_SELECTOR + mangle(className);
  }

  /**
   * The accessor method standing for a static method.
   */
  public static String staticName(String name) {
    return "__jr_static__" + mangle(name);
  }

  /**
   * The accessor method telling whether a method is present in the current version.
   */
  public static String availabilityName(String name, String desc) {
    return "__jr_has__" + mangle(name) + "__" + mangle(desc);
  }

  public static String getterName(String fieldName, String fieldDesc, String className) {
    return "__jr_get__" + fieldName + "__" + mangle(fieldDesc) + "__" + mangle(className);
  }

  public static String setterName(String fieldName, String fieldDesc, String className) {
    return "__jr_set__" + fieldName + "__" + mangle(fieldDesc) + "__" + mangle(className);
  }

  /**
   * The method in a class that calls the superclass's version of a method.
   */
  public static String superDelegateName(String name, String desc, String className) {
    return "__jr_super__" + mangle(name) + "__" + mangle(desc) + "__" + mangle(className);
  }

  /**
   * Keeps the name a Java identifier, which tools that generate subclasses (CGLIB) require: any
   * other character (. ; [ / ( ) &lt; &gt;) becomes '$' and its hex code.
   */
  private static String mangle(String s) {
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isJavaIdentifierPart(c)) b.append(c);
      else b.append('$').append(Integer.toHexString(c));
    }
    return b.toString();
  }
}
