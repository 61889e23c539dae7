/*
 * Rewrites calls named scan inside loadBeanDefinitions. When the context's beanFactory is a
 * JrDefaultListableBeanFactory, the scanner and its first argument are recorded as a component
 * scanner in the factory's data, and the factory is entered as the active scanner before the
 * original call runs.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the component scan of loadBeanDefinitions with the bean factory data.
 * 
 */
public class AnnotationConfigWebApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the replacement source use the two helper classes by their simple names.
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations.ComponentScannerWebApplicationInitializer");
    
    CtMethod method = ctClass.getDeclaredMethod("loadBeanDefinitions");
    // The editor visits every method call in loadBeanDefinitions. It matches on the name alone, so
    // any call named scan is wrapped, whatever its receiver or signature.
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        
        if (m.getMethodName().equals("scan")) {
          // In the replacement, $0 is the scanner being called, $1 is its first argument,
          // $proceed($$) runs the original scan with all of its arguments, and $_ receives its
          // result. exitScanner sits in finally, so it runs when scan throws and also when the
          // factory check failed and enterScanner was never called.
          m.replace(
              "try {" +
                  "  if (beanFactory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {" +
                  "    ((" + JrDefaultListableBeanFactory.class.getName() + ")beanFactory).getBeanFactoryData()" +
                  ".addComponentScanner(" +
                  "            new ComponentScannerWebApplicationInitializer($0, $1));" +
                  "    AnnotationBeanDefinitionManager.enterScanner(beanFactory);" +
                  "  }" +
                  "  $_ = $proceed($$);" +
                  "} finally {" +
                  "  AnnotationBeanDefinitionManager.exitScanner();" +
                  "}");
        }
      }
    });
  }

}
