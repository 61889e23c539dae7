package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.jetty.servlet.JrAnnotationHandler;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * CBP for modifying AnnotationParser$DiscoverableAnnotationHandler
 * 
 * handleClass (or handle) method gets modified: if the handler is a JrAnnotationHandler
 * and it returns true for given classname, the method returns and the rest of the
 * method code is ignored.
 * 
 */
public class DiscoverableAnnotationHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  // instrument the class from jetty 8 impl
  private void patchJetty8(CtClass ct) throws CannotCompileException, NotFoundException {
    // Inserted at method entry, where $0 is the handler and $1 the class name. A true result from
    // jrHandlesClass returns at once, so Jetty's own handling of that class is skipped.
    ct.getDeclaredMethod("handleClass").insertBefore(
        "if ($0 instanceof " + JrAnnotationHandler.class.getName() + ") {" +
            "  " + JrAnnotationHandler.class.getName() + " jrHandler = (" + JrAnnotationHandler.class.getName() + ")$0;" +
            "  if (jrHandler.jrHandlesClass($1)) {" +
            "    return;" +
            "  }" +
            "}");
  }

  // instrument the class from jetty 9 impl
  private void patchJetty9(CtClass ct, ClassPool pool) throws CannotCompileException, NotFoundException {
    // The parameter types select the handle(ClassInfo, String) overload. Here $1 is a ClassInfo,
    // so the class name comes from getClassName().
    CtClass[] params = { pool.get("org.eclipse.jetty.annotations.AnnotationParser$ClassInfo"), pool.get("java.lang.String") };
    ct.getDeclaredMethod("handle", params).insertBefore(
        "if ($0 instanceof " + JrAnnotationHandler.class.getName() + ") {" +
            "  " + JrAnnotationHandler.class.getName() + " jrHandler = (" + JrAnnotationHandler.class.getName() + ")$0;" +
            "  if (jrHandler.jrHandlesClass($1.getClassName())) {" +
            "    return;" +
            "  }" +
            "}");
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ct) throws Exception {

    // Lets the inserted source resolve names from this package when it is compiled.
    pool.importPackage("org.zeroturnaround.javarebel");

    // If handleClass is declared, the class is treated as Jetty 8. Otherwise the Jetty 9 overload
    // must exist, or NotFoundException is thrown.
    if (JavassistUtil.hasDeclaredMethod(ct, "handleClass")) {
      // jetty 8
      patchJetty8(ct);
    } else {
      // jetty 9
      patchJetty9(ct, pool);
    }
  }

}
