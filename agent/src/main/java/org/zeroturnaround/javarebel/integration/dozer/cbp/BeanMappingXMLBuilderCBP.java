/*
 * Rewrites the newer Dozer XML mapping builder so that each URL returned by validateURL inside
 * loadFiles is also passed to DozerReloader.addResource. The URL is kept only while a reloader is
 * configuring on that thread.
 */
package org.zeroturnaround.javarebel.integration.dozer.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.dozer.DozerReloader;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanMappingXMLBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(DozerReloader.class.getName());
    ctClass.getDeclaredMethod("loadFiles").instrument(CBPs.replaceMethodCall("validateURL",
        "{  $_ = $proceed($$);  " + DozerReloader.class.getName() + ".addResource($_);}"));
  }
}
