/*
 * Patches an XML source so that its url field is passed to MonitoredResourceManager.registerConf
 * each time doBind starts. The monitor package import lets the injected line use the short class
 * name.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UrlXmlSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Registers the URL of each XML source with MonitoredResourceManager before it is bound.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    // Only the overload taking org.hibernate.boot.jaxb.spi.Binder is patched, and
    // getDeclaredMethod throws if that overload is absent, which stops the processing.
    CtMethod m = ctClass.getDeclaredMethod("doBind", cp.get(new String[]{"org.hibernate.boot.jaxb.spi.Binder"}));
    m.insertBefore("MonitoredResourceManager.registerConf(url);");
  }

}
