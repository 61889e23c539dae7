/*
 * Rewrites a Jetty servlet handler class with Javassist. After its initialize(HttpContext) method
 * returns, the handler's servlet context is cast to RebelServletContext and registered with
 * ServletIntegrationFactory.getInstance().
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServletHandlerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Filled on the first process call and reused afterwards; only its name goes into the injected
   * source.
   */
  static Class rebelServletContextClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Register the handler's servlet context once initialize has run
    CtMethod m = ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V");

    // insertAfter appends the source at the method's normal return, and $0 is the handler
    // instance.
    m.insertAfter(
      new StringBuffer()
        .append("org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()")
        .append("    .registerServletContext((").append(((rebelServletContextClass == null) ? (rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext")) : rebelServletContextClass).getName()).append(") $0.getServletContext());")
        .toString()
    );
  }

  /**
   * Wraps a ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the message.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
