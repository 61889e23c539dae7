package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FileXmlSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Registers the file of each XML mapping source with MonitoredResourceManager before it is
   * bound, as UrlXmlSourceCBP does for URL sources.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    CtMethod m = ctClass.getDeclaredMethod("doBind", cp.get(new String[]{"org.hibernate.boot.jaxb.spi.Binder"}));
    m.insertBefore("MonitoredResourceManager.registerConf(file.toURI().toURL());");
  }

}
