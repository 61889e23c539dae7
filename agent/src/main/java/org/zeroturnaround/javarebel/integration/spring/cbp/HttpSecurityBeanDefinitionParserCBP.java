/*
 * Before `registerFilterChainProxy` runs, deletes any definition already registered under
 * `BeanIds.FILTER_CHAIN_PROXY` from the parser context's registry, so a repeated parse adds a new
 * definition in place of the old one.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HttpSecurityBeanDefinitionParserCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // if org.springframework.beans.factory.support.BeanDefinitionRegistry has no removeBeanDefinition method, then don't process
    CtClass beanDefinitionRegistryClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    // The edit is skipped when the registry interface declares no `removeBeanDefinition`, since
    // the inserted code calls it.
    try {
      beanDefinitionRegistryClass.getDeclaredMethod("removeBeanDefinition");
    } catch (NotFoundException e) {
      return;
    }

    CtMethod m;
    // `$1` is the parser context; `containsBeanDefinition` guards the removal, so the edit does
    // nothing on a first parse.
    m = ctClass.getDeclaredMethod("registerFilterChainProxy");
    m.insertBefore(
        " if ($1.getRegistry().containsBeanDefinition(org.springframework.security.config.BeanIds.FILTER_CHAIN_PROXY)) "
            + "       { "
            + "       $1.getRegistry().removeBeanDefinition(org.springframework.security.config.BeanIds.FILTER_CHAIN_PROXY); "
            + "       } ");
  }
}
