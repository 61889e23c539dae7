/*
 * Rewrites the loadBeanDefinitions method of the processed class so that every call named scan
 * inside it first registers a ComponentScannerWebApplicationInitializer with a
 * JrDefaultListableBeanFactory. The scan is also bracketed by AnnotationBeanDefinitionManager
 * enterScanner and exitScanner calls.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationConfigWebApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source below name both classes without their package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations.AnnotationBeanDefinitionManager");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.annotations.ComponentScannerWebApplicationInitializer");
    CtMethod method = ctClass.getDeclaredMethod("loadBeanDefinitions");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        // Matching is by method name only, so any call named scan in loadBeanDefinitions is
        // rewritten, whatever its owner or signature.
        if(m.getMethodName().equals("scan")) {
          // Here $0 is the scan target, $1 its first argument, $proceed($$) runs the original call
          // and $_ keeps its result, while beanFactory resolves in the instrumented method's
          // scope; finally runs exitScanner even when the scan throws.
          m.replace("try {"
              + "  if (beanFactory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {"
              + "    ((" + JrDefaultListableBeanFactory.class.getName() + ")beanFactory).getBeanFactoryData().addComponentScanner("
              + "            new ComponentScannerWebApplicationInitializer($0, $1));"
              + "    AnnotationBeanDefinitionManager.enterScanner(beanFactory);"
              + "  }"
              + "  $_ = $proceed($$);"
              + "} finally {"
              + "  AnnotationBeanDefinitionManager.exitScanner();"
              + "}");
        }
      }
    });
  }

}
