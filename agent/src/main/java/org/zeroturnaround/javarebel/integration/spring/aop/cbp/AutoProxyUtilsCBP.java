/*
 * Wraps shouldProxyTargetClass so bean-definition reloading is switched off for the length of the
 * call and switched back on in finally, even if the call throws. The original body lives on as a
 * copy prefixed with two underscores, and $$ forwards every argument to it unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AutoProxyUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the new body name JrBeanReloader without a package.
    cp.importPackage("org.springframework.beans");

    // getDeclaredMethod throws if the method is absent, so this processor requires it.
    CtMethod m = ctClass.getDeclaredMethod("shouldProxyTargetClass");
    ctClass.addMethod(CtNewMethod.copy(m, "__" + m.getName(), ctClass, null));

    m.setBody("{"
      + "  try {"
      + "    JrBeanReloader.disableReloadingBeanDefinitions();"
      + "    return __" + m.getName() + "($$);"
      + "  } finally {"
      + "    JrBeanReloader.enableReloadingBeanDefinitions();"
      + "  }"
      + "}");
  }
}
