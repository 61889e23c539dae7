/*
 * Rewrites each constructor of the target class that calls its superclass constructor so that,
 * once it has finished, every explicitly listed mapping file is resolved to a URL and handed to
 * MonitoredResourceManager.registerConf. The injected code runs only while
 * MonitoredResourceManager.getConf() returns non-null. It resolves names through the persistence
 * unit descriptor's class loader and falls back to the context class loader when that is null.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardJpaScanEnvironmentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.net");

    // Only constructors that call super are patched, because a constructor that delegates with
    // this(...) would otherwise run the injected block a second time for the same object.
    for (CtConstructor constructor : ctClass.getConstructors()) {
      if (constructor.callsSuper()) {
        // The java.net import above lets the injected source name URL without qualification, and
        // mapping file names that resolve to no resource are skipped.
        constructor.insertAfter("Object conf = " + MonitoredResourceManager.class.getName() + ".getConf();" +
                "if (conf != null) { " +
                "  ClassLoader cl = persistenceUnitDescriptor.getClassLoader(); " +
                "  if (cl == null) { " +
                "    cl = org.zeroturnaround.javarebel.integration.util.MiscUtil.getContextClassLoader(); " +
                "  } " +
                "  for (int i = 0; i < explicitlyListedMappingFiles.size(); i++) { " +
                "    URL url = cl.getResource((String) explicitlyListedMappingFiles.get(i)); " +
                "    if (url != null) { " +
                "      " + MonitoredResourceManager.class.getName() + ".registerConf(url); " +
                "    } " +
                "  } " +
                "}");
      }
    }
  }
}
