/*
 * Rewrites adjustPropertyPlaceholder so that each postProcessBeanFactory call inside it first
 * hands its target, as a PropertyResourceConfigurer, to the reloader of a
 * JrDefaultListableBeanFactory argument. Factories of other types are passed straight to the
 * original call. The original call then runs unchanged with the same arguments.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Register the properties with the reloader.
 */
public class HybrisWebApplicationBeanFactoryPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short type names in the replacement source resolve.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");

    CtMethod adjustPropertyPlaceholder = ctClass.getDeclaredMethod("adjustPropertyPlaceholder");

    adjustPropertyPlaceholder.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("postProcessBeanFactory".equals(m.getMethodName())) {
          // $1 is the factory argument and $0 the object receiving the call. The cast assumes that
          // receiver is a PropertyResourceConfigurer. Registration happens before $proceed runs
          // the original post-processing.
          m.replace("if ($1 instanceof JrDefaultListableBeanFactory) {"
              + "  JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1;"
              + "  jrFactory.getReloader().registerPropertyResourceConfigurer((PropertyResourceConfigurer) $0);"
              + "}"
              + "$_ = $proceed($$);");
        }
      }
    });
  }
}
