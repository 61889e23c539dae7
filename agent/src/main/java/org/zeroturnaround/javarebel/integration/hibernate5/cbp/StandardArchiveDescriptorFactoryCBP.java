/*
 * Injects code at the start of buildArchiveDescriptor(URL, String), before Hibernate builds the
 * descriptor, so the URL being scanned is turned into a file and registered as a scanned directory
 * with MonitoredResourceManager.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardArchiveDescriptorFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets ResourceUtil be written unqualified in the injected code.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod m = ctClass.getDeclaredMethod("buildArchiveDescriptor", cp.get(new String[] { URL.class.getName(), String.class.getName() }));
    // $1 is the URL argument of buildArchiveDescriptor.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".registerScannedDir(ResourceUtil.getFileFromURL($1));");
  }
}
