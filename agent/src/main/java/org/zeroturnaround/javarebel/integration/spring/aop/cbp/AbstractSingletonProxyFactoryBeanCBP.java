/*
 * Rewrites a class's bytecode with Javassist so it implements JrProxyTargetProvider and gains a
 * jrGetTargetBean method that returns its target field.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.springframework.beans.JrProxyTargetProvider;

public class AbstractSingletonProxyFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets callers that use JrProxyTargetProvider read the target field.
    ctClass.addInterface(cp.get(JrProxyTargetProvider.class.getName()));
    // The method body is Javassist source compiled against ctClass, so it compiles only if that
    // class has a field named target that it can read.
    ctClass.addMethod(CtNewMethod.make(""
      + "public Object jrGetTargetBean() {"
      + "  return target;"
      + "}", ctClass));
  }
}
