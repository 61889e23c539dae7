/*
 * Patches a Jetty servlet handler so that, after initialize(HttpContext) completes, its servlet
 * context is registered with the servlet integration.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServletHandlerClassBytecodeProcessor extends JavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception
  {
    CtMethod m = ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V");
    // This runs after the original body, so the context is already initialized; the cast throws
    // ClassCastException unless that context implements RebelServletContext.
    m.insertAfter(
      "org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()" +
      "    .registerServletContext((" + RebelServletContext.class.getName() + ") $0.getServletContext());");
  }
}
