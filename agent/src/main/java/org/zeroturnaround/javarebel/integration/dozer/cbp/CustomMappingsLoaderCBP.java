/*
 * Makes CustomMappingsLoader.loadFromFiles pass every URL returned by validateURL to
 * DozerReloader.addResource, so mapping files loaded there are watched by whichever reloader is
 * configuring on the thread. A class without loadFromFiles is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.dozer.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.dozer.DozerReloader;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CustomMappingsLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "loadFromFiles")) {
      ctClass.getDeclaredMethod("loadFromFiles").instrument(CBPs.replaceMethodCall("validateURL",
          "{  $_ = $proceed($$);  " + DozerReloader.class.getName() + ".addResource($_);}"));
    }
  }

}
