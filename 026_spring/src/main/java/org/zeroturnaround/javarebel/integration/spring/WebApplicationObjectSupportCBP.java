/*
 * Rewrites a class's bytecode so each of its leaf constructors ends by reporting the spring-web
 * implementation version to VersionStats, passing the rewritten class itself.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class WebApplicationObjectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imported first so the injected constructor source can name VersionStats without its package.
    cp.importPackage(VersionStats.class.getName());

    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors("{ VersionStats.reportPackageImplVersion(\"spring-web\", " + ctClass.getName() + ".class); }");
  }
}
