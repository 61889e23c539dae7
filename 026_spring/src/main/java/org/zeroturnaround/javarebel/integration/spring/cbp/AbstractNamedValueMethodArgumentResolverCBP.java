/*
 * Rewrites a resolver class so each new instance registers itself as a class reload listener and
 * empties its namedValueInfoCache on every class event.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the resolver listen for class events and
 * clear its cache.
 */
public class AbstractNamedValueMethodArgumentResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Registration runs after leaf constructors, and $0 is the new instance, handed over wrapped
    // in a WeakReference. The added priority method returns PRIORITY_CORE + 9800. The added
    // onClassEvent ignores its event type and class and always clears the whole cache.
    CBPs.process(cp, ctClass)
        .importPackage("java.lang.ref")
        .importPackage("org.zeroturnaround.javarebel")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));")
        .addMethod("public int priority() {" +
                   "  return PRIORITY_CORE + 9800;" +
                   "}")
        .addMethod("public void onClassEvent(int eventType, Class clazz) {" +
                   "  namedValueInfoCache.clear();" +
                   "}");
  }
}
