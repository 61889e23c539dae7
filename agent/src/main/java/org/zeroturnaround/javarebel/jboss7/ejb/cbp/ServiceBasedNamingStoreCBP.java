/*
 * Rewrites add so that every call to a method named contains inside it evaluates to false, so add
 * no longer sees an entry as already present.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes add() skip its contains check so that existing bindings can be added again.
 */
public class ServiceBasedNamingStoreCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("add");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Matching is by name only, so any contains call in add is replaced whatever its receiver
        // or arguments. The original call is never made because the replacement does not use
        // $proceed.
        if ("contains".equals(mc.getMethodName())) {
          mc.replace(" $_ = false;");
        }
      }
    });
  }
}
