/*
 * Patches WebApplicationObjectSupport so that each construction reports the spring-web package
 * implementation version through VersionStats.
 */
package org.zeroturnaround.javarebel.integration.spring.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 *
 * A CBP to hack the WebApplicationObjectSupport
 *
 */
public class WebApplicationObjectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /*
   * (non-Javadoc)
   * 
   * @see org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(javassist.ClassPool,
   * java.lang.ClassLoader, javassist.CtClass)
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected source name VersionStats without its package.
    cp.importPackage(VersionStats.class.getName());
    
    // The class literal is built from ctClass.getName(), so the report always refers to the
    // patched class, even when a subclass is the one being constructed.
    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("{ VersionStats.reportPackageImplVersion(\"spring-web\", " + ctClass.getName() + ".class); }");
  }
}
