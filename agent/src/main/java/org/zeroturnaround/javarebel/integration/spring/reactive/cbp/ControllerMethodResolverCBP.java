/*
 * Rewrites the class with Javassist so every instance registers itself with the reloader and,
 * through an added run method, empties its init-binder, model-attribute and exception-handler
 * caches before each reload check.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ControllerMethodResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source name ReloaderFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    // The added run method implements this interface, so the instance itself serves as the reload
    // callback.
    ctClass.addInterface(cp.get(Runnable.class.getName()));

    // Register each instance to run before every reload check
    for (CtConstructor c : ctClass.getConstructors()) {
      // Skipping constructors that delegate to this(...) keeps each instance from registering
      // twice.
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
      }
    }

    //Add method run
    ctClass.addMethod(
        CtNewMethod.make(
            "public void run() { " +
                " initBinderMethodCache.clear();" +
                "  modelAttributeMethodCache.clear();" +
                "  exceptionHandlerCache.clear();" +
                "}",
            ctClass)
    );
  }
}
