/*
 * Makes getInstance public when the class declares it. It also makes illegalStateIfContextStarted
 * return at once while JettyReloader reports a reload, so holder state can change on a started
 * context during that reload.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.servlet.JettyReloader;

/**
 * org.eclipse.jetty.servlet.BaseHolder
 */
public class BaseHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Classes without getInstance are left as they are instead of failing the lookup, and only the
    // access modifier changes.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getInstance")) {
      CtMethod getInstance = ctClass.getDeclaredMethod("getInstance");
      getInstance.setModifiers(Modifier.setPublic(getInstance.getModifiers()));
    }
    
    ctClass.getDeclaredMethod("illegalStateIfContextStarted").
      insertBefore(
        "if (" + JettyReloader.class.getName() + ".isReloading()) {" +
        "  return;" +
        "}"
      );
  }
}
