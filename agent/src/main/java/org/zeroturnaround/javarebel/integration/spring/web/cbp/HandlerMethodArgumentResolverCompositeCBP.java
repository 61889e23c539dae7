/*
 * Makes the resolver composite clear its argumentResolverCache before every reload check. The
 * class is made to implement Runnable, with a run method that clears the cache. Each instance
 * registers itself with the reloader as a before-reload-check hook when it is constructed.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HandlerMethodArgumentResolverCompositeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    //clear the argument resolver cache before each reload check
    ctClass.addInterface(cp.get(Runnable.class.getName()));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // A constructor calls either this(...) or super, so patching only super-calling constructors
      // registers each instance once.
      if (c.callsSuper()) {
        c.insertAfter(ReloaderFactory.class.getName() + ".getInstance().addBeforeReloadCheck(this);");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void run() {" +
        "  argumentResolverCache.clear();" +
        "}", ctClass));
  }

}
