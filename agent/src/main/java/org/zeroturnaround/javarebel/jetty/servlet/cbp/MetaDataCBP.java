/*
 * Makes MetaData implement JrMetaData. Unless the class already declares getFragments, it adds one
 * that returns the _webFragmentRoots field as a raw List.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.servlet.JrMetaData;

/**
 * org.eclipse.jetty.webapp.MetaData
 */
public class MetaDataCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is added even when the method is skipped, so in that case the class's own
    // getFragments must satisfy JrMetaData.
    ctClass.addInterface(cp.get(JrMetaData.class.getName()));
    // Prevent duplicate method generation when the class already declares it
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getFragments")) {
      return;
    }
    cp.importPackage("java.util");
    ctClass.addMethod(CtNewMethod.make(
      "public List getFragments() {" +
      "  return _webFragmentRoots;" +
      "}", ctClass
    ));
  }
  
}
