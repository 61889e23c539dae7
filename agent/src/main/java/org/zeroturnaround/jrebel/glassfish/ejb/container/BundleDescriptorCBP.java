/*
 * Makes each instance of a deployment bundle descriptor class a weakly held class reload listener
 * that clears its injectionInfos collection on every class event, so that cached injection data is
 * dropped.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // add ClassEventListener interface - regardless whether used or not
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Only constructors that call super get the registration, so an instance built through a
    // this(...) chain registers once. Registering a WeakReference keeps the listener list from
    // holding the descriptor alive.
    final CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter(
                "ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));"
        );
      }
    }

    ctClass.addMethod(CtNewMethod.make(
            "public int priority() {"+
            "  return PRIORITY_DEFAULT + 100;"+
            "}", ctClass));
    // Clears the cache for any event type and any class; eventType and klass are not examined.
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) {"+
            "  injectionInfos.clear();"+
            "}", ctClass));
  }
}
