/*
 * Patches the Hibernate archive scanner for reloads: during a reload buildArchiveDescriptor drops
 * its cached descriptor first, and scan decides after each descriptor build whether the following
 * archive visits run inside PersistenceUnitURLUtil's scan-disable monitor. scan is also timed
 * under the Hibernate5#scan stopwatch label.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractScannerImplCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod m = ctClass.getDeclaredMethod("buildArchiveDescriptor");
    // Removing the cache entry for the first argument forces a fresh descriptor during a reload;
    // outside a reload the cache is used as before.
    m.insertBefore("if (" + ReloadContext.class.getName() + "#isReloading()) {  archiveDescriptorCache.remove($1);}");

    patchScanMethod(cp, ctClass);

    JavassistUtil.createMethodStopWatch(JavassistUtil.getDeclaredMethod(ctClass, "scan"), "Hibernate5", "Hibernate5#scan");
  }

  private void patchScanMethod(ClassPool cp, CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    // The flag tested below is the last parameter: with three parameters the generated code tests
    // $3.
    int buildArchiveDescriptorsParameterCount = ctClass.getDeclaredMethod("buildArchiveDescriptor").getParameterTypes().length;

    CtMethod scanMethod = ctClass.getDeclaredMethod("scan");
    // Local flag shared by both replacements: written after each buildArchiveDescriptor call and
    // read at each visitArchive call.
    scanMethod.addLocalVariable("ignoreScannedClasses", CtClass.booleanType);

    // Reset to false after every build, so only a build whose last argument is true can turn on
    // suppression; the root URL is read between enterOriginalURLMonitor and
    // exitOriginalURLMonitor, with the exit in finally so it runs even if getRootUrl throws.
    scanMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("buildArchiveDescriptor", "{  $_ = $proceed($$);    ignoreScannedClasses = false;    if ($" + buildArchiveDescriptorsParameterCount + " == true) {" + 
      "    URL originalURL; " + 
      "    try {" + 
      "      " + PersistenceUnitURLUtil.class.getName() + ".enterOriginalURLMonitor(); " + 
      "     originalURL =  environment.getRootUrl();" + 
      "    } finally {" + 
      "      " + PersistenceUnitURLUtil.class.getName() + ".exitOriginalURLMonitor();" + 
      "    }" + 
      "    ignoreScannedClasses = " + PersistenceUnitURLUtil.class.getName() + ".checkForRootURLScanningBug(originalURL, $_); " + 
      " }  " + 
      " }") {  } );

    // With the flag set, the archive is still visited, but inside the scan-disable monitor, which
    // is exited in finally; otherwise the call is unchanged.
    scanMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("visitArchive", "{  if (ignoreScannedClasses) {" + 
      "    try {" + 
      "      " + PersistenceUnitURLUtil.class.getName() + ".enterScanDisableMonitor();" + 
      "      $_ = $proceed($$);" + 
      "    } finally {" + 
      "      " + PersistenceUnitURLUtil.class.getName() + ".exitScanDisableMonitor();" + 
      "    }" + 
      "  } else {" + 
      "    $_ = $proceed($$);" + 
      "  }" + 
      "}"));
  }
}
