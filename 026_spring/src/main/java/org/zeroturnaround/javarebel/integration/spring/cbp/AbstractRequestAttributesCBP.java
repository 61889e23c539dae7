/*
 * Makes sure the processed class has a field named requestActive before it is loaded, compiling
 * and adding one when the lookup reports it missing.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds the field 'requestActive' to AbstractRequestAttributes when the class does not declare it.
 */
public class AbstractRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      // The returned field is discarded; the lookup serves only as an existence probe, and a
      // NotFoundException is what signals absence.
      ctClass.getDeclaredField("requestActive");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("No field 'requestActive' found in 'AbstractRequestAttributes', adding.");
      // Javassist compiles the declaration against ctClass, and the initializer means new
      // instances start with the flag true.
      ctClass.addField(CtField.make("private volatile boolean requestActive = true;", ctClass));
    }
  }
  
}
