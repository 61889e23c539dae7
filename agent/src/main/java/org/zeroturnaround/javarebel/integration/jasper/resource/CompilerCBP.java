/*
 * Adds logging around JSP compilation and changes how Jasper's compiler handles a JSP whose source
 * was removed. The compile method with two boolean parameters is preferred, with the one-boolean
 * form as fallback; if neither exists, compilation is left unlogged. isOutDated(boolean) must
 * exist, or process fails with NotFoundException. The removal handling relies on
 * JspCompilationContextCBP having given the compilation context the JspCompilationContextExtra
 * interface.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    processCompile(cp, ctClass);
    processIsOutdated(cp, ctClass);
  }

  private void processCompile(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean", "boolean" }));
    } catch (NotFoundException e) {}
    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("compile", cp.get(new String[] { "boolean" }));
      } catch (NotFoundException e) {}
    }

    if (m != null) {
      // ctxt is the compiler's compilation context field. insertAfter runs only on normal return,
      // so a compile that throws logs the start but not the finish.
      m.insertBefore("LoggerFactory.getInstance().productPrefix(\"Jasper\").log(\"Starting to compile JSP '\" + ctxt.getJspFile() + \"'\");");
      m.insertAfter("LoggerFactory.getInstance().productPrefix(\"Jasper\").log(\"Finished compiling JSP '\" + ctxt.getJspFile() + \"'\");");
    }
  }

  private void processIsOutdated(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("isOutDated", cp.get(new String[] { "boolean" }));

    // On a removed JSP, clean up its generated files and wrapper, then signal the removal
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException
      {
        if ("incrementRemoved".equals(m.getMethodName())) {
          // The original incrementRemoved call runs first via $proceed. Cleanup then deletes
          // generated files and asks the runtime context to drop the wrapper for this JSP path. If
          // the context lacks the added interface or any step throws, the failure is logged and
          // isOutDated continues as usual. On success, JspRemovedError is thrown carrying the
          // path, so isOutDated does not return.
          m.replace("{" +
                       "  $proceed($$);" +
                       "  Logger log = LoggerFactory.getInstance().productPrefix(\"Jasper\");" +
                       "  String jsp = null;" +
                       "  boolean jspRemoved = false;" +
                       "  try {" +
                       "    jsp = ctxt.getJspFile();" +
                       "    if (log.isEnabled())" +
                       "      log.log(\"Detected removed JSP '\" + jsp + \"'\");" +
                       "    removeGeneratedFiles();" +
                       "    " + JspCompilationContextExtra.class.getName() + " extra = (" + JspCompilationContextExtra.class.getName() + ") ctxt;" +
                       "    org.apache.jasper.compiler.JspRuntimeContext rctxt =" +
                       "      (org.apache.jasper.compiler.JspRuntimeContext) extra.__getRuntimeContext();" +
                       "    if (rctxt != null)" +
                       "      rctxt.removeWrapper(jsp);" +
                       "    jspRemoved = true;" +
                       "  }" +
                       "  catch (Throwable t) {" +
                       "    log.log(\"Could not handle removed JSP '\" + jsp + \"'\");" +
                       "    log.error(t);" +
                       "  }" +
                       "  if (jspRemoved)" +
                       "    throw new " + JspRemovedError.class.getName() + "(jsp);" +
                       "}");
        }
      }
    });
  }

}
