/*
 * Stops the default-package warning from being printed when the resource name is rebel.xml.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Integration for NetBeans ProxyClassLoader.
 * 
 * <p>Makes NetBeans silent when it loads rebel.xml.
 */
public class ProxyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getMethod("printDefaultPackageWarning", "(Ljava/lang/String;)V");
    // $1 is the resource name. Only an exact match returns early; any other name, including null,
    // reaches the original warning code.
    m.insertBefore("{ if (\"rebel.xml\".equals($1)) return; }");
  }
}
