/*
 * After a servlet handler's initialize(HttpContext) returns, registers the handler's servlet
 * context with the servlet integration. Classes that lack that exact method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServletHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Getting the method

    try {
      // The descriptor matches only an initialize taking org.mortbay.http.HttpContext and
      // returning void. Without the finally flag, insertAfter runs the cast and registration only
      // when the method returns normally, and the cast relies on the context implementing
      // RebelServletContext.
      CtMethod m = ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V");

      // Register ServletContext in the global map
      
      m.insertAfter(
        "org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()" +
        "    .registerServletContext((" + RebelServletContext.class.getName() +
        ") getServletContext());"
      );
    } catch (NotFoundException e) {
      // Ignore as no method to intercept
    }
  }
}
