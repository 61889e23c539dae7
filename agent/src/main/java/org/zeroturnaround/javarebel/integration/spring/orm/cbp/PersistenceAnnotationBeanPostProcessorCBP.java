/*
 * Rewrites the loaded class so each instance clears one of its metadata caches through the
 * reloader: the class is made Runnable, its no-argument constructor registers the new instance
 * with addBeforeReloadCheck, and an added run() clears whichever candidate cache field the class
 * declares.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The interface lets the constructor pass the instance itself as `this` to
    // addBeforeReloadCheck, with the run() added below as its body.
    ctClass.addInterface(cp.get(Runnable.class.getName()));

    // Only the no-argument constructor is patched; if the class lacks one, NotFoundException fails
    // the whole process call.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    init.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
    // Names are tried in this order, so the first one the class declares is the one cleared.
    String[] cacheFields = new String[] {
        "injectionMetadataCache",
        "annotationMetadataCache",
        "classMetadata"
    };
    String cacheField = findExistingField(ctClass, cacheFields);
    ctClass.addMethod(CtNewMethod.make("public void run() {" +
        "  " + cacheField + ".clear();" +
        "}",
        ctClass));
  }

  /**
   * Returns the first name the class declares itself, since getDeclaredField skips inherited
   * fields; if none match, the last lookup's NotFoundException is rethrown and run() is never
   * added.
   */
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (int i = 0; i < cacheFields.length; i++) {
      try {
        return ctClass.getDeclaredField(cacheFields[i]).getName();
      } catch (NotFoundException e) {
        exception = e;
      }
    }
    throw exception;
  }

}
