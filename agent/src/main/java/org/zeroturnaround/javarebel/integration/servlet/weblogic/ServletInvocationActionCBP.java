/*
 * Wraps WebLogic's servlet dispatch method with request events. It uses doIt when present and
 * otherwise falls back to run. The original body is copied to a method with a "__" prefix. The
 * replaced body first fires a raw-request event, and if that reports the request as handled, it
 * returns null without running the original. Otherwise it fires a before event, calls the copy
 * with all original arguments, and fires a finally event even when the copy throws.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServletInvocationActionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Works both on versions of Weblogic that have a doIt() method
    // and on those that only have run().

    CtMethod m = null;
    // Selects where the generated body finds the context, request and response.
    boolean WL6 = false;

    try {
      m = ctClass.getDeclaredMethod("doIt");
    } catch (NotFoundException e) {
    }

    // No doIt(), fall back to run()
    if (m == null) {
      WL6 = true;
      // Throws NotFoundException out of process if neither method exists.
      m = ctClass.getDeclaredMethod("run");
    }

    // For example, doIt is kept as "__doIt" and run as "__run".
    String methodName = "__" + m.getName();
    CtMethod copyMethod = CtNewMethod.copy(m, methodName, ctClass, null);
    ctClass.addMethod(copyMethod);

    // doIt() implementation
    if (!WL6) {
      // Takes the context from the first argument's getContext() and the request and response from
      // the second and third arguments.
      m.setBody(
          "{" +
          /**/"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          /**/"  RebelServletContext __sc = (RebelServletContext) $1.getContext();" +
          /**/"  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);" +
          /**/"  if (__raw)" +
          /**/"    return null;" +
          /**/"  __ri.fireBeforeRequest(__sc);" +
          /**/"  try {" +
          /**/"    return " + methodName + "($$);" +
          /**/"  }" +
          /**/"  finally {" +
          /**/"    __ri.fireRequestFinally(__sc);" +
          /**/"  }" +
          "}"
          );
    }

    // run() implementation
    else {
      // Takes the context from the synthetic this$0 field and the request and response from the
      // req and rsp fields, because run has no such parameters.
      m.setBody(
          "{" +
          /**/"  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          /**/"  RebelServletContext __sc = (RebelServletContext) this$0;" +
          /**/"  boolean __raw = __ri.fireRawRequest(__sc, req, rsp);" +
          /**/"  if (__raw)" +
          /**/"    return null;" +
          /**/"  __ri.fireBeforeRequest(__sc);" +
          /**/"  try {" +
          /**/"    return " + methodName + "($$);" +
          /**/"  }" +
          /**/"  finally {" +
          /**/"    __ri.fireRequestFinally(__sc);" +
          /**/"  }" +
          "}"
          );
    }
  }

}
