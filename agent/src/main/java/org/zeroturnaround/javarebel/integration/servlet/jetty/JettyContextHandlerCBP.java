package org.zeroturnaround.javarebel.integration.servlet.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the servlet context of a Jetty ContextHandler. The name of
 * the context field differs between Jetty versions.
 */
public class JettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Registers the context after setBaseResource returns, so the base resource is already set.
   * Registration is skipped if the method throws.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Getting the method
    
    CtMethod m = ctClass.getDeclaredMethod("setBaseResource");
    
    // Register ServletContext in the global map
    
    m.insertAfter(
      "org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()" +
      "    .registerServletContext((" + RebelServletContext.class.getName() +
      ") " + getContextFieldName(ctClass) + ");"
    );
  }

  /**
   * getDeclaredField checks only fields declared by this class, not inherited ones. Any class
   * without its own _scontext gets _context.
   */
  private static String getContextFieldName(CtClass ctClass) {
    // Prefer _scontext when the class declares it, otherwise fall back to _context
    String JETTY_60 = "_context";
    String JETTY_61 = "_scontext";
    try {
      ctClass.getDeclaredField(JETTY_61);
      return JETTY_61;
    } catch (NotFoundException e) {
      return JETTY_60;
    }
  }
}
