/*
 * After findMatchingResources returns, reports the location it searched to
 * JrScannerManager.scannedDirUrl, taking the URL from the method's first argument when that
 * argument is a URL or a Resource.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VfsResourceMatchingDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.springframework.core.annotation");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // insertAfter code runs only on a normal return. If the argument is neither type,
    // scannedDirUrl receives null. Any exception, including one from getURL, is swallowed, so the
    // method's own result is still returned.
    ctClass.getDeclaredMethod("findMatchingResources").insertAfter(
      "try {" +
      "  URL url = null;" +
      "  if ($1 instanceof URL) {" +
      "    url = (URL) $1;" +
      "  }" +
      "  else if ($1 instanceof Resource) {" +
      "    url = ((Resource) $1).getURL();" +
      "  }" +
      "  " + JrScannerManager.class.getName() + ".scannedDirUrl(url);" +
      "} catch (Exception e) {}");
  }
}
