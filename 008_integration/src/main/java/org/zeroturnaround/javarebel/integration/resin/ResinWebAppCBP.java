/*
 * Makes the web application class implement RebelServletContext and register itself with the
 * servlet integration once init() completes. For replaced resources, getRealPath is answered by
 * the integration, and all other paths go to the original method.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinWebAppCBP extends JavassistClassBytecodeProcessor {

  public void process(
      ClassPool cp,
      ClassLoader cl,
      CtClass result
  ) throws Exception {
    // The import lets the injected source name ServletIntegrationFactory and ServletIntegration
    // without packages; the casts to RebelServletContext hold because the interface is added next.
    cp.importPackage("org.zeroturnaround.javarebel");

    // implement RebelServletContext
    result.addInterface(cp.get(RebelServletContext.class.getName()));

    // register ServletContext to the reload agent
    result.getMethod("init", "()V").insertAfter(
      "ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);"
    );

    // return the real path of replaced resources
    result.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;").insertBefore(
      "{" +
      "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "  RebelServletContext sc = (RebelServletContext) $0;" +
      "  if (integration.isResourceReplaced(sc, $1))" +
      "    return integration.getRealPath(sc, $1);" +
      "}"
    );
  }
}
