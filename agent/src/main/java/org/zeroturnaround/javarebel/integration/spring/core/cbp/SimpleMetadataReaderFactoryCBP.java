/*
 * Makes sure the processed class exposes its resourceLoader field through a public final
 * getResourceLoader, adding that getter only when the class does not declare one.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds a getResourceLoader() getter when the class does not declare one.
 */
public class SimpleMetadataReaderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.core.io");

    // getDeclaredMethod throws NotFoundException when the class itself lacks the method, and only
    // then is the getter added, so an existing declaration is never duplicated.
    try {
      ctClass.getDeclaredMethod("getResourceLoader");
    } catch (NotFoundException nfe) {
      ctClass.addMethod(CtNewMethod.make(
          "public final ResourceLoader getResourceLoader() {" +
              "  return resourceLoader;" +
              "}", ctClass));
    }
  }
}
