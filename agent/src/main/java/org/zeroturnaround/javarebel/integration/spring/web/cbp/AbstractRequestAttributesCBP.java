/*
 * Makes sure AbstractRequestAttributes declares a requestActive field, adding it if it is missing.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds the requestActive field if it is not already present.
 * 
 */
public class AbstractRequestAttributesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredField throws NotFoundException when the field is absent, and that exception is
    // the test. A field that already exists is left untouched.
    try {
      ctClass.getDeclaredField("requestActive");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("No field 'requestActive' found in 'AbstractRequestAttributes', adding.");
      // The field is added as volatile and starts as true. New instances therefore begin with the
      // flag set, and later writes are visible across threads.
      ctClass.addField(CtField.make("private volatile boolean requestActive = true;", ctClass));
    }
  }

}
