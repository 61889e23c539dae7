/*
 * Appends a call to AnnotationsUtilsCacheClearer.init at the end of the processed class's static
 * initializer, passing its annotatedInterfaceCache and findAnnotationCache static fields. If
 * annotatedInterfaceCache is absent, nothing is injected and only an info line is logged.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.core.AnnotationsUtilsCacheClearer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationsUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (JavassistUtil.hasDeclaredField(ctClass, "annotatedInterfaceCache")) {

      try {
        // This lookup is made only for the NotFoundException it throws, which picks the branch
        // that passes null for the missing cache.
        ctClass.getDeclaredField("findAnnotationCache");
        // insertAfter places the call after the existing static setup, so the fields are assigned
        // before init receives them.
        ctClass.getClassInitializer().insertAfter(AnnotationsUtilsCacheClearer.class.getName() + ".init(annotatedInterfaceCache, findAnnotationCache);");
      } catch (NotFoundException e) {
        LoggerFactory.getLogger("Spring").info("findAnnotationCache does not exist in AnnotationUtils");
        ctClass.getClassInitializer().insertAfter(AnnotationsUtilsCacheClearer.class.getName() + ".init(annotatedInterfaceCache, null);");
      }

    } else {
      LoggerFactory.getLogger("Spring").info("annotatedInterfaceCache does not exist in AnnotationUtils");
    }
  }
}
