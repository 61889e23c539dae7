/*
 * For classes that declare metadataReaderCache, each instance becomes a Runnable that registers
 * itself to run before every reload check, and run empties the cache.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Clears CachingMetadataReaderFactory internal cache before each reload check.
 */
public class CachingMetadataReaderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "metadataReaderCache")) return;

    cp.importPackage("org.zeroturnaround.javarebel");

    // The interface is added so "this" can be passed to addBeforeReloadCheck in the injected
    // constructor code.
    ctClass.addInterface(cp.get(Runnable.class.getName()));

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Only constructors that call super register, so a constructor that delegates through
      // this(...) does not register the same instance a second time.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
      }
    }

    // The null check lets run tolerate an instance whose cache field is unset.
    ctClass.addMethod(CtNewMethod.make(
      "public void run() {" +
      "  if (metadataReaderCache != null)" +
      "    metadataReaderCache.clear();" +
      "}",
      ctClass
    ));
  }
}
