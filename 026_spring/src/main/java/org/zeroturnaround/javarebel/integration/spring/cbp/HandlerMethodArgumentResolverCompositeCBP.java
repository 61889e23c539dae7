/*
 * Rewrites the bytecode of a class holding an argumentResolverCache so its instances listen for
 * class reloads and empty that cache when one happens. Constructors that call super get code
 * appended that wraps the instance through WeakUtil, registers the wrapper with the reloader and
 * adds a class loader destruction listener. onDestroy later removes the reload listener through
 * the same stored wrapper.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HandlerMethodArgumentResolverCompositeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the generated source strings below name ClassEventListener, WeakUtil and
    // collections without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));

    // Added before the constructors are patched, because the inserted constructor code and
    // onDestroy both compile against this field.
    ctClass.addField(CtField.make("private final ClassEventListener weakCel;", ctClass));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only super-calling constructors are patched; a constructor that delegates through
      // this(...) ends in a super-calling one, so the registration still runs for each instance.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("weakCel = WeakUtil.weakCEL(this);" 
            + IntegrationFactory.class.getName() + ".getInstance().addClassLoaderDestructionListener(getClass().getClassLoader(), WeakUtil.weakCDL(this));"
            + ReloaderFactory.class.getName() + ".getInstance().addClassReloadListener(weakCel);");
      }

      ctClass.addMethod(CtNewMethod
          .make(
              "public int priority() {" 
            + "  return ClassEventListener.PRIORITY_WEB;" 
            + "}", ctClass));

      // Events other than EVENT_RELOADED return early, so only a reload empties the target class's
      // argumentResolverCache field.
      ctClass.addMethod(CtNewMethod
          .make(
              "public void onClassEvent(int eventType, Class clazz) {" 
            + "  if (eventType != ClassEventListener.EVENT_RELOADED) return; " 
            + "  argumentResolverCache.clear();"
            + "}", ctClass));

      ctClass
          .addMethod(CtNewMethod
              .make(
                  "public void onDestroy(ClassLoader cl) {" 
                + "  " + ReloaderFactory.class.getName() + ".getInstance().removeClassReloadListener(weakCel);" 
                + "}", ctClass));
    }
  }

}
