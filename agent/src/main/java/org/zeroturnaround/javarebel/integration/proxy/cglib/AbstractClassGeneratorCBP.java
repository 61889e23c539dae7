package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * cglib AbstractClassGenerator caches each generated class by its key, so a proxy of a class that
 * was reloaded would keep the old methods. A generator whose subject is reloadable (decided by
 * jrReloadable, overridden in the generators) skips the cache and generates anew.
 */
public class AbstractClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("protected boolean jrReloadable() { return false; }", ctClass));
    CtMethod create = ctClass.getDeclaredMethod("create", cp.get(new String[] { "java.lang.Object" }));
    create.insertBefore("if (jrReloadable()) setUseCache(false);");
  }

  /**
   * The source of a check that any of the given class expressions is reloadable.
   */
  static String reloadableCheck(String classesExpr) {
    return "protected boolean jrReloadable() {" +
        "  Class[] classes = " + classesExpr + ";" +
        "  for (int i = 0; i < classes.length; i++)" +
        "    if (classes[i] != null && org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadableClass(classes[i]))" +
        "      return true;" +
        "  return false;" +
        "}";
  }
}
