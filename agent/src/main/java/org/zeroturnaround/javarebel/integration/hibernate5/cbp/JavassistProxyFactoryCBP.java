package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Brings the entity class up to date before Hibernate makes a lazy proxy of it, so the proxy
 * sees the entity's current methods.
 */
public class JavassistProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("getProxy");
    m.insertBefore("if (persistentClass != null) " + ReloaderFactory.class.getName() + ".getInstance().checkAndReload(persistentClass);");
  }

}
