/*
 * Rewrites Spring's post-processor delegate so that, inside
 * invokeBeanFactoryPostProcessors(Collection, ConfigurableListableBeanFactory), each
 * postProcessBeanFactory call first registers the post-processor with the factory's reloader
 * registry when both are Jr types.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PostProcessorRegistrationDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Parameter types picking out the one overload to instrument.
   */
  static final private String[] INVOKE_ARGS = new String[] {
      "java.util.Collection",
      "org.springframework.beans.factory.config.ConfigurableListableBeanFactory"
  };

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source below refer to the Jr types by simple name.
    cp.importPackage("org.springframework.beans");

    CtMethod invokePostProcesors = ctClass.getDeclaredMethod("invokeBeanFactoryPostProcessors", cp.get(INVOKE_ARGS));

    // $0 is the post-processor receiving the call and $1 its factory argument; $_ = $proceed($$)
    // still makes the original call, so registration is added, not substituted.
    invokePostProcesors.instrument(new JavassistUtil.MethodCallReplaceEditor("postProcessBeanFactory", "{" +
        "  if ($0 instanceof JrBeanFactoryPostProcessor && $1 instanceof JrDefaultListableBeanFactory ) {" +
        "    JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1; " +
        "    JrBeanFactoryPostProcessor jrPostProcessor = (JrBeanFactoryPostProcessor) $0; " +
        "    jrFactory.getReloader().getPostProcessorRegistry().registerPostProcessor(jrPostProcessor); " +
        "  } " +
        "  $_ = $proceed($$); " +
      "}"));
  }
}
