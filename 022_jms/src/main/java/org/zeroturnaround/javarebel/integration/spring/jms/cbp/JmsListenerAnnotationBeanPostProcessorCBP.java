package org.zeroturnaround.javarebel.integration.spring.jms.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The post-processor remembers the bean classes that had no @JmsListener method and never looks at
 * them again. A reloadable class may gain a listener method, so it is looked at each time its bean
 * is processed.
 */
public class JmsListenerAnnotationBeanPostProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "postProcessAfterInitialization");
    if (m == null || !JavassistUtil.hasDeclaredField(ctClass, "nonAnnotatedClasses")) {
      return;
    }
    m.insertBefore(
        "Class jrTargetClass = org.springframework.aop.support.AopUtils.getTargetClass($1);" +
        "if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass(jrTargetClass)) {" +
        "  this.nonAnnotatedClasses.remove(jrTargetClass);" +
        "}");
  }
}
