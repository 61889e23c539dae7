/*
 * Rewrites isClassStale so that each construction of a weblogic.servlet.jsp.JspClassLoader inside
 * it is replaced by that call's second constructor argument. getDeclaredMethod throws
 * NotFoundException when the method is absent, and that exception leaves process unhandled.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ConstructorCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * In the standard implementation of isClassStale() 
 * the parent of the TagFileClassLoader is hard coded.
 * Use a custom parent instead.
 */
public class JavelinxTagFileStaleCheckerCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("isClassStale");
    
    method.instrument(new ExprEditor() {
      public void edit(ConstructorCall c) throws CannotCompileException {
        if (c.getClassName().equals("weblogic.servlet.jsp.JspClassLoader")) {
          // $_ is the constructor expression's result, so no new loader is built and the
          // expression evaluates to the call's second argument.
          c.replace("{ $_ = $2; }");
        }
      }
    });
  }

}
