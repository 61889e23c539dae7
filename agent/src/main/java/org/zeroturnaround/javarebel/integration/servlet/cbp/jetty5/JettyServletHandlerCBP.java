/*
 * Adds code to the end of a Jetty handler's initialize(HttpContext) method that registers the
 * handler's servlet context with the ServletIntegrationFactory instance. The context is cast to
 * RebelServletContext by name. Classes that lack that method are left unchanged, because the
 * NotFoundException is swallowed.
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp.jetty5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This is intended to be used with Jetty 5.
 * It registers the handler's servlet context once the handler is initialized.
 */
public class JettyServletHandlerCBP extends JavassistClassBytecodeProcessor {
    
  /**
   * Holds the RebelServletContext class. It stays null until the first process call loads it
   * through classForName, and later calls reuse it.
   */
  static Class rebelServletContextClass;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      CtMethod m = ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V");
      StringBuffer sb = new StringBuffer();
      sb.append("org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()");
      sb.append("    .registerServletContext((");
      // Only the class name goes into the injected source, so the cast is resolved in the target
      // class's loader. The lookup here only checks that the agent can load it.
      sb.append(((rebelServletContextClass != null) ? rebelServletContextClass : (rebelServletContextClass = classForName("org.zeroturnaround.javarebel.RebelServletContext"))).getName());
      sb.append(") $0.getServletContext());");
      // insertAfter places the code on normal returns only, so registration is skipped if
      // initialize throws.
      m.insertAfter(sb.toString());
    } catch (NotFoundException ignore) {}
  }
  
  /**
   * Turns a failed Class.forName lookup, done through this class's own loader, into a
   * NoClassDefFoundError.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
