package org.zeroturnaround.javarebel.integration.spring.jms.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * The post-processor remembers the bean classes that had no @JmsListener method and never looks at
 * them again. A reloadable class may gain a listener method, so it is looked at each time its bean
 * is processed. A bean that already has its listener containers (a reloaded bean is processed again
 * on the same instance) is passed through: a second container on the same queue would take half
 * of its messages.
 */
public class JmsListenerAnnotationBeanPostProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "postProcessAfterInitialization");
    if (m == null || !JavassistUtil.hasDeclaredField(ctClass, "nonAnnotatedClasses")) {
      return;
    }
    // Keyed weakly and by identity, so two distinct beans that compare equal are both processed.
    ctClass.addField(CtField.make("private final java.util.Map jrListenerBeans ="
        + " java.util.Collections.synchronizedMap(new " + WeakIdentityHashMap.class.getName() + "());", ctClass));
    m.insertBefore(
        "Class jrTargetClass = org.springframework.aop.support.AopUtils.getTargetClass($1);" +
        "if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass(jrTargetClass)) {" +
        "  if (this.jrListenerBeans.containsKey($1)) return $1;" +
        "  this.nonAnnotatedClasses.remove(jrTargetClass);" +
        "}");
    m.insertAfter(
        "Class jrTargetClass = org.springframework.aop.support.AopUtils.getTargetClass($1);" +
        "if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass(jrTargetClass)" +
        "    && !this.nonAnnotatedClasses.contains(jrTargetClass)) {" +
        "  this.jrListenerBeans.put($1, Boolean.TRUE);" +
        "}");
  }
}
