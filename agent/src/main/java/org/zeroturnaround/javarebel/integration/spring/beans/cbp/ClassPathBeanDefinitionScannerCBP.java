package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.beans.ClassPathComponentScanner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hands each doScan (of &lt;context:component-scan&gt;, @ComponentScan or a context's scan) to ClassPathComponentScanner,
 * which keeps the scan for rescans and watches the directories it visits.
 */
public class ClassPathBeanDefinitionScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("doScan");
    m.insertBefore(ClassPathComponentScanner.class.getName() + ".enter(getRegistry(), this, $1);");
    m.insertAfter(ClassPathComponentScanner.class.getName() + ".exit(getRegistry());", true);
  }
}
