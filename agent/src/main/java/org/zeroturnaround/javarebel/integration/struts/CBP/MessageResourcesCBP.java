/*
 * Patches the three-argument getMessage(Locale, String, Object[]). Before the method runs, any
 * instance that implements JrUpdatable is told to check its message files. This lets lookups
 * through that overload reach the checkUpdate method added by PropertyMessageResourcesCBP, and
 * instances without the interface are left alone.
 */
package org.zeroturnaround.javarebel.integration.struts.CBP;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MessageResourcesCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // The method is found by its parameter types. If the class declares no such overload, the
    // NotFoundException propagates out of process.
    ctClass.getDeclaredMethod("getMessage", cp.get(new String[]{(localeClassRef == null ? (localeClassRef = loadClass("java.util.Locale")) : localeClassRef).getName(),
    (stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName(),
    (objectArrayClassRef == null ? (objectArrayClassRef = loadClass("[Ljava.lang.Object;")) : objectArrayClassRef).getName()})).insertBefore(
        "if ($0 instanceof " + (jrUpdatableClassRef == null ? (jrUpdatableClassRef = loadClass("org.zeroturnaround.javarebel.integration.struts.JrUpdatable")) : jrUpdatableClassRef).getName() + ") {" +
        "  ((" + (jrUpdatableClassRef == null ? (jrUpdatableClassRef = loadClass("org.zeroturnaround.javarebel.integration.struts.JrUpdatable")) : jrUpdatableClassRef).getName() + ")$0).checkUpdate();" +
        "}"
    );
  }
  static Class jrUpdatableClassRef;
  static Class localeClassRef;
  static Class stringClassRef;
  static Class objectArrayClassRef;

  /**
   * Turns a Class.forName failure into NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
