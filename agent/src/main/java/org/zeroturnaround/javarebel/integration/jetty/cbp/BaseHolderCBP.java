/*
 * Widens getInstance to public where the class declares it. It also makes
 * illegalStateIfContextStarted return immediately while JettyReloader reports a reload in
 * progress, so the check in that method's body does not run during a reload.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.jetty.JettyReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BaseHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The guard is needed because getDeclaredMethod throws for a missing method, so classes
    // without getInstance skip only the widening.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getInstance")) {
      CtMethod getInstance = ctClass.getDeclaredMethod("getInstance");
      getInstance.setModifiers(Modifier.setPublic(getInstance.getModifiers()));
    }
    
    // Unlike getInstance, this lookup is unguarded, so process fails for a class that lacks
    // illegalStateIfContextStarted.
    CtMethod illegalStateIfContextStarted = ctClass.getDeclaredMethod("illegalStateIfContextStarted");
    illegalStateIfContextStarted.insertBefore("if (" + JettyReloader.class.getName() + ".isReloading()) { " +
    		" return;}");
  }

}
