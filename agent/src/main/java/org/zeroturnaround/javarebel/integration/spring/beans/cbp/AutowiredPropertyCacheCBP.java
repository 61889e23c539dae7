package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * An autowired field or method element caches what it resolved on the first injection and reuses
 * it for later beans. After a reload the dependency may be another bean, so the cache is dropped
 * before each injection.
 */
public class AutowiredPropertyCacheCBP extends JavassistClassBytecodeProcessor {

  /**
   * The element's cache field: cachedFieldValue or cachedMethodArguments.
   */
  private final String cacheField;

  public AutowiredPropertyCacheCBP(String cacheField) {
    this.cacheField = cacheField;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "cached") || !JavassistUtil.hasDeclaredField(ctClass, cacheField)) {
      return;
    }
    CtMethod inject = JavassistUtil.getDeclaredMethod(ctClass, "inject");
    if (inject != null) {
      inject.insertBefore("this.cached = false; this." + cacheField + " = null;");
    }
  }
}
