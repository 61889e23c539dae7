/*
 * Before `registerDelegatingMethodDefinitionSource` runs, deletes any definition already
 * registered under `BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE` from the parser context's
 * registry, so each parse registers its own definition.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlobalMethodSecurityBeanDefinitionParserCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // if org.springframework.beans.factory.support.BeanDefinitionRegistry has no removeBeanDefinition method, then don't process
    CtClass beanDefinitionRegistryClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    // If `removeBeanDefinition` cannot be found on the registry interface, the injected call would
    // not compile, so the class is left unchanged.
    try {
      beanDefinitionRegistryClass.getDeclaredMethod("removeBeanDefinition");
    } catch (NotFoundException e) {
      return;
    }

    CtMethod m;
    // `$1` is the parser context passed to the method; its registry is checked first, so removal
    // happens only when the id is present.
    m = ctClass.getDeclaredMethod("registerDelegatingMethodDefinitionSource");
    m.insertBefore(
        " if ($1.getRegistry().containsBeanDefinition(org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE)) "
            + "     { "
            + "     $1.getRegistry().removeBeanDefinition(org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE); "
            + "}");
  }
}
