/*
 * Rewrites Logback's ContextInitializer so that each constructor, once it completes, registers the
 * initializer with LogbackUtil under its loggerContext field. autoConfig is also rewritten to
 * reset that context first. Together these let a later reinitialization call back into the same
 * initializer and configure an emptied context.
 */
package org.zeroturnaround.jrebel.integration.logback.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.logback.LogbackUtil;

public class ContextInitializerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor[] cons = ctClass.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      patchConstructor(cons[i]);
    }
    patchAutoConfig(ctClass);
  }

  private void patchConstructor(CtConstructor con) throws CannotCompileException {
    // insertAfter runs the call at each normal return, so loggerContext holds whatever the
    // constructor left in it.
    con.insertAfter(new StringBuffer()
      .append(LogbackUtil.class.getName())
      .append(".rememberContextInitializer(this, this.loggerContext);   ").toString());
  }

  private void patchAutoConfig(CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("autoConfig");
    // getDeclaredMethod throws if autoConfig is absent, which fails the whole process call.
    m.insertBefore("loggerContext.reset(); ");

  }
}
