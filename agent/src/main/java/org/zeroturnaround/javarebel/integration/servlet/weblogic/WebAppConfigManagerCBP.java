/*
 * In getResourceReloadCheckSecs, every call to HttpServer.isProductionModeEnabled is replaced by
 * the constant false. That method therefore computes its interval as it would outside production
 * mode. A missing method leaves the class unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the resource reload check ignore production mode.
 */
public class WebAppConfigManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getResourceReloadCheckSecs");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Both the class name and the method name must match, so other calls in the method stay
          // as they are.
          if (m.getClassName().equals("weblogic.servlet.internal.HttpServer")) {
            if (m.getMethodName().equals("isProductionModeEnabled")) {
              // Sets the call's result to false without invoking the original method.
              m.replace("{ $_ = false; }");
            }
          }
        }
      });
    } catch (NotFoundException e) {
      // Method not present; nothing to instrument.
    }
  }

}
