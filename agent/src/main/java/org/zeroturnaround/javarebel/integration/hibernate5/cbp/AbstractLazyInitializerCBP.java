/*
 * Rewrites a lazy initializer class so that each instance listens for class reloads and, when the
 * class of its loaded target is reloaded, drops the target and marks itself uninitialized, so the
 * next access loads a fresh object. The generated code relies on fields named target and
 * initialized in the processed class.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractLazyInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Only constructors that call super register; one that delegates to this() ends in such a
      // constructor, so each instance registers once.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak($0));");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {return ClassEventListener.PRIORITY_DEFAULT + 10000;}", 
      ctClass));

    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " +
      " if (target != null && clazz.equals(target.getClass())) { " +
      "   target = null;" +
      "    initialized = false;" +
      "  }" +
      "}", ctClass));
  }
}
