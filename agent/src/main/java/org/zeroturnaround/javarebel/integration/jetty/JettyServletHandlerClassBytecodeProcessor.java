/*
 * Registers the handler's servlet context with the servlet integration once
 * initialize(HttpContext) has finished.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ClassBytecodeProcessor for the Jetty ServletHandler.
 * <p>
 * Registers the ServletContext in JavaRebel once the handler is initialized.
 */
public class JettyServletHandlerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // ServletHandler.initialize(HttpContext context)
    CtMethod m = ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V");

    // insertAfter runs only when initialize returns normally. The context is cast to
    // RebelServletContext, so a context without that interface fails here with a
    // ClassCastException.
    m.insertAfter("org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()" +
            "    .registerServletContext((" + RebelServletContext.class.getName() + ") $0.getServletContext());");
  }
}
