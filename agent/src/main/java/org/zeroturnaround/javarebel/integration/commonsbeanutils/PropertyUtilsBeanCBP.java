/*
 * Patches PropertyUtilsBean with Javassist so that each instance becomes a ClassEventListener.
 * Every constructor registers the new instance for class reloads, and the added onClassEvent
 * clears the bean's descriptor caches.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Commons BeanUtils caches property descriptors per class: each PropertyUtilsBean listens to
 * class reloads (held weakly) and drops its caches, so new properties are seen.
 */
public class PropertyUtilsBeanCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // java.lang.ref is imported so WeakReference resolves in the constructor code below.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The interface is added before the two methods it requires, priority and onClassEvent, are
    // added further down.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Running after the constructor body means an instance is registered only once its
      // constructor has completed.
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
        "}", ctClass));
    // eventType and klass are ignored, so every class event clears all cached descriptors, not
    // just those of the reloaded class.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  clearDescriptors();" +
        "}", ctClass));
  }
}
