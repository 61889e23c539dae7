/*
 * Makes the class a RebelServletContext if it is not one yet, then prepends one guard to each of
 * the three lookups the class declares itself. The guard passes the path to the integration only
 * when the path is non-null and reported as replaced; otherwise the original method body runs
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a servlet context implementation a RebelServletContext and lets the resource lookups it
 * declares (getResource, getResourceAsStream, getRealPath) answer from the rebel.xml web roots
 * for every path the servlet integration has replaced. Other paths take the original lookup.
 */
public class BaseServletContextImplClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String ctx = RebelServletContext.class.getName();
    // Skipped when a supertype already implements the interface, so it is not added twice.
    if (!ctClass.subtypeOf(cp.get(ctx)))
      ctClass.addInterface(cp.get(ctx));

    String integration = ServletIntegrationFactory.class.getName() + ".getInstance()";
    // The cast of $0 relies on the interface added above; a null path never reaches the
    // integration.
    String replaced = "if ($1 != null && " + integration + ".isResourceReplaced((" + ctx + ") $0, $1)) ";

    CtMethod m = declared(ctClass, "getResource", "(Ljava/lang/String;)Ljava/net/URL;");
    if (m != null)
      m.insertBefore(replaced + "return " + integration + ".getResource((" + ctx + ") $0, $1);");

    m = declared(ctClass, "getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
    // A replaced path with no URL, or whose stream fails to open, yields null rather than an
    // exception.
    if (m != null)
      m.insertBefore(replaced + "{"
          + "  java.net.URL url = " + integration + ".getResource((" + ctx + ") $0, $1);"
          + "  try { return url == null ? null : url.openStream(); }"
          + "  catch (java.io.IOException e) { return null; }"
          + "}");

    m = declared(ctClass, "getRealPath", "(Ljava/lang/String;)Ljava/lang/String;");
    if (m != null)
      m.insertBefore(replaced + "return " + integration + ".getRealPath((" + ctx + ") $0, $1);");
  }

  /**
   * getMethod also finds inherited methods; those give null here, so only bodies this class
   * declares get the guard.
   */
  private static CtMethod declared(CtClass ctClass, String name, String desc) {
    try {
      CtMethod m = ctClass.getMethod(name, desc);
      return m.getDeclaringClass() == ctClass ? m : null;
    } catch (NotFoundException e) {
      return null;
    }
  }
}
