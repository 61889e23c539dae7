/*
 * Makes an argument-resolver class clear its namedValueInfoCache on every class reload event.
 * After construction, each instance registers itself, wrapped in a WeakReference, as a
 * ClassEventListener with a fixed priority offset from PRIORITY_CORE.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractNamedValueArgumentResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The weak reference lets the listener registry hold the resolver without keeping it alive.
    // Any event type and any class empties the whole cache.
    CBPs
        .process(cp, ctClass)
        .importPackage("java.lang.ref")
        .importPackage("org.zeroturnaround.javarebel")
        .addInterface(ClassEventListener.class)
        .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));")
        .addMethod("public int priority() {" + "  return PRIORITY_CORE + 9800;" + "}")
        .addMethod("public void onClassEvent(int eventType, Class clazz) {" + "  namedValueInfoCache.clear();" + "}");
  }
}
