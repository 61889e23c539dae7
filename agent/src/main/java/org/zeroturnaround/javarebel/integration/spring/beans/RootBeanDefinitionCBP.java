package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Lets a root bean definition forget the constructor and arguments it resolved, so a singleton
 * made again after a reload resolves them anew (a changed constructor or new arguments).
 */
public class RootBeanDefinitionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    StringBuffer body = new StringBuffer("public void clearResolvedConstructorArguments() {");
    body.append("synchronized (constructorArgumentLock) {");
    if (JavassistUtil.hasDeclaredField(ctClass, "resolvedConstructorOrFactoryMethod")) {
      body.append("resolvedConstructorOrFactoryMethod = null;");
    }
    body.append("constructorArgumentsResolved = false;");
    body.append("resolvedConstructorArguments = null;");
    body.append("preparedConstructorArguments = null;");
    body.append("}}");
    ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));
  }
}
