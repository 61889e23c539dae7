/*
 * Turns each named-value argument resolver into a Runnable that registers itself to run before
 * reload checks, emptying its namedValueInfoCache each time.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers a Runnable that clears the internal cache for Spring Web named value resolvers.
 * 
 */
public class AbstractNamedValueMethodArgumentResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Order matters here. Runnable must already be an interface when the constructor code is
    // compiled, because that code passes this to addBeforeReloadCheck. The added run() also
    // depends on the class having a namedValueInfoCache field with a clear() method.
    CBPs.process(cp, ctClass)
        .importPackage("org.zeroturnaround.javarebel")
        .addInterface(Runnable.class)
        .insertAfterLeafCtors("ReloaderFactory.getInstance().addBeforeReloadCheck(this);")
        .addMethod("public void run() {  namedValueInfoCache.clear();}");
  }

}
